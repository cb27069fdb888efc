package emulator;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.channels.Channels;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.file.FileConnection;

/**
 * Stand-in for MicroEmulator's JSR-75 FileConnection: a file or folder under PhoneFileSystem's
 * folder, with JSR-75's rules. openOutputStream() writes over the file from its start and
 * openOutputStream(long) from the offset (or its end), both keeping the rest of the file.
 */
public class PhoneFileConnection implements FileConnection {
    private static final String PROTOCOL = "file://";

    private String path;
    private File file;
    private boolean open = true;

    PhoneFileConnection(String url) throws IOException {
        if (!url.startsWith(PROTOCOL + "/")) {
            throw new IllegalArgumentException("Not a file URL: " + url);
        }
        setPath(url.substring(PROTOCOL.length()));
    }

    private void setPath(String newPath) {
        path = newPath;
        file = new File(PhoneFileSystem.folder(), newPath.substring(1));
    }

    private File checkedFile() throws IOException {
        if (!open) {
            throw new IOException("Connection is closed");
        }
        return file;
    }

    /** The path without the slash that ends a directory's. */
    private String trimmedPath() {
        return path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
    }

    public Enumeration list() throws IOException {
        String[] names = checkedFile().list();
        if (names == null) {
            throw new IOException("Not a directory: " + path);
        }
        Arrays.sort(names);
        Vector entries = new Vector();
        for (int i = 0; i < names.length; i++) {
            entries.addElement(names[i] + (new File(file, names[i]).isDirectory() ? "/" : ""));
        }
        return entries.elements();
    }

    /**
     * Unlike JSR-75, which throws ConnectionClosedException on a closed connection, this answers
     * even after close().
     */
    public boolean exists() {
        return file.exists();
    }

    public boolean isDirectory() {
        return file.isDirectory();
    }

    public void create() throws IOException {
        if (!checkedFile().createNewFile()) {
            throw new IOException("Cannot create " + path);
        }
    }

    public void mkdir() throws IOException {
        if (!checkedFile().mkdir()) {
            throw new IOException("Cannot create directory " + path);
        }
    }

    public void delete() throws IOException {
        if (!checkedFile().delete()) {
            throw new IOException("Cannot delete " + path);
        }
    }

    public void rename(String newName) throws IOException {
        if (newName.indexOf('/') != -1) {
            throw new IllegalArgumentException("Name contains a path: " + newName);
        }
        File renamed = new File(checkedFile().getParentFile(), newName);
        if (renamed.exists() || !file.renameTo(renamed)) {
            throw new IOException("Cannot rename " + path + " to " + newName);
        }
        setPath(getPath() + newName);
    }

    public void truncate(long byteOffset) throws IOException {
        RandomAccessFile raf = new RandomAccessFile(checkedFile(), "rw");
        try {
            if (byteOffset < raf.length()) {
                raf.setLength(byteOffset);
            }
        } finally {
            raf.close();
        }
    }

    public long fileSize() throws IOException {
        if (checkedFile().isDirectory()) {
            throw new IOException("Not a file: " + path);
        }
        return file.exists() ? file.length() : -1;
    }

    public String getName() {
        String trimmed = trimmedPath();
        return trimmed.substring(trimmed.lastIndexOf('/') + 1) + (file.isDirectory() ? "/" : "");
    }

    public String getURL() {
        return PROTOCOL + trimmedPath() + (file.isDirectory() ? "/" : "");
    }

    public InputStream openInputStream() throws IOException {
        return new FileInputStream(checkedFile());
    }

    public DataInputStream openDataInputStream() throws IOException {
        return new DataInputStream(openInputStream());
    }

    public OutputStream openOutputStream() throws IOException {
        return openOutputStream(0);
    }

    public OutputStream openOutputStream(long byteOffset) throws IOException {
        if (!checkedFile().isFile()) {
            throw new IOException("No such file: " + path);
        }
        RandomAccessFile raf = new RandomAccessFile(file, "rw");
        return Channels.newOutputStream(raf.getChannel().position(Math.min(byteOffset, raf.length())));
    }

    public DataOutputStream openDataOutputStream() throws IOException {
        return new DataOutputStream(openOutputStream());
    }

    public void close() {
        open = false;
    }

    public boolean isOpen() { return open; }
    public long totalSize() { return file.getTotalSpace(); }
    public long availableSize() { return file.getUsableSpace(); }
    public long usedSize() { return totalSize() - availableSize(); }
    /**
     * JSR-75's directorySize sums the sizes of a directory's files; this stub always throws
     * instead.
     */
    public long directorySize(boolean includeSubDirs) throws IOException { throw new IOException("Not supported"); }
    public boolean canRead() { return file.canRead(); }
    public boolean canWrite() { return file.canWrite(); }
    public boolean isHidden() { return file.isHidden(); }
    public void setReadable(boolean readable) { file.setReadable(readable); }
    public void setWritable(boolean writable) { file.setWritable(writable); }
    public void setHidden(boolean hidden) throws IOException { throw new IOException("Not supported"); }
    /**
     * The filter and includeHidden arguments are ignored here, so every entry is listed, unlike
     * JSR-75, which lists only the names that match the filter.
     */
    public Enumeration list(String filter, boolean includeHidden) throws IOException { return list(); }
    /**
     * JSR-75 resets this connection to the named file or directory; this stub always throws.
     */
    public void setFileConnection(String name) throws IOException { throw new IOException("Not supported"); }
    public String getPath() { return trimmedPath().substring(0, trimmedPath().lastIndexOf('/') + 1); }
    public long lastModified() { return file.lastModified(); }
}
