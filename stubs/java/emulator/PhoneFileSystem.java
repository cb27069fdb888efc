package emulator;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Map;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.file.FileSystemListener;

import org.microemu.cldc.file.FileSystemRegistryDelegate;
import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.Implementation;
import org.microemu.microedition.ImplementationInitialization;
import org.microemu.microedition.io.ConnectorAdapter;

/**
 * Stand-in for MicroEmulator's JSR-75 file system (org.microemu.cldc.file.FileSystem), whose
 * FileConnection truncates a file when an output stream is opened on it. Loaded with
 * {@code --impl emulator.PhoneFileSystem}; it serves {@code file:///<root>/<path>} connections and
 * FileSystemRegistry.listRoots() from the folder named by the system property {@code entagger.root}
 * (default {@code phone}), each of its subfolders being one root. The phone has its own.
 */
public class PhoneFileSystem extends ConnectorAdapter
        implements ImplementationInitialization, FileSystemRegistryDelegate, Implementation {

    /** The folder on this machine that holds the roots. */
    static File folder() {
        return new File(System.getProperty("entagger.root", "phone"));
    }

    public void registerImplementation(Map parameters) {
        ImplFactory.registerGCF("file", this);
        ImplFactory.register(FileSystemRegistryDelegate.class, this);
    }

    public void notifyMIDletStart() {
    }

    public void notifyMIDletDestroyed() {
    }

    public Connection open(String name, int mode, boolean timeouts) throws IOException {
        return new PhoneFileConnection(name);
    }

    public Enumeration listRoots() {
        Vector roots = new Vector();
        File[] files = folder().listFiles();
        if (files != null) {
            Arrays.sort(files);
            for (int i = 0; i < files.length; i++) {
                if (files[i].isDirectory()) {
                    roots.addElement(files[i].getName() + "/");
                }
            }
        }
        return roots.elements();
    }

    public boolean addFileSystemListener(FileSystemListener listener) {
        return false;
    }

    public boolean removeFileSystemListener(FileSystemListener listener) {
        return false;
    }
}
