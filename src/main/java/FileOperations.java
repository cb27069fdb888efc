import java.io.IOException;
import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;

/**
 * This class is responsible for all file system accesses
 *
 */
public final class FileOperations {

  /** reference to the file browser */
  public FileBrowser browser;

  /**
   * The constructor
   */
  public FileOperations(FileBrowser browser) {
    this.browser = browser;
  }

  /**
   * Populates list of directory entries
   */
  public final void listDirectory(String dir) throws IOException {
    Enumeration items = null;

      FileConnection fc = null;
      System.out.println("Getting dir content: " + dir);
      boolean rootListing = false;
      try {
        // "/" means the filesystem roots; no connection is opened for it.
        if (dir.equals("/")) {
          items = FileSystemRegistry.listRoots();
          rootListing = true;
        } else if ((fc = (FileConnection) Connector.open("file://" +
            dir, Connector.READ)) != null) {
          items = fc.list();
        }
      } finally {
        /*
         * whenever any exception occurs, release the focus from any file
         * connection
         */
        try {
          if (fc != null) {
            fc.close();
          }
        } catch (IOException ioe) {
          ioe.printStackTrace();
        }
        // Called in finally, so the browser always receives a listing. On failure items is still
        // null and the folder shows empty, and the exception still propagates afterwards.
        browser.setListing(items, rootListing);
      }
  }

  /**
   * Creates folder on MS
   * @param path the path to the folder to create
   * @throws java.io.IOException
   */
  public static void createFolder(String path) throws IOException {
    System.out.println("Creating new folder: " + path);
    // Opened in the default read-write mode, as mkdir requires.
    FileConnection fc = (FileConnection) Connector.open(path);

    try {
      if (!fc.exists()) {
        fc.mkdir();
      }
    } finally {
      fc.close();
    }
  }

  /**
   * Deletes file on MS
   * @param path the path to the file to delete
   * @throws java.io.IOException
   */
  public static void deleteFile(String path) throws IOException {
    FileConnection fc = null;
    try {
      fc = (FileConnection)Connector.open(path);
      //recursively delete directories' contents
      if(fc.isDirectory()) FileOperations.deleteRecursively(path);
      fc.delete();
    } finally {
            if(fc != null) {
              fc.close();
            }
    }
  }

  /**
   * Deletes whole file tree starting from given folder
   * @param path the path to file which's children are to be deleted
   * @throws java.io.IOException
   */
  private static void deleteRecursively(String path) throws IOException {
    FileConnection parentFC = null;
    try {
      parentFC = (FileConnection)Connector.open(path);
      Enumeration children = parentFC.list();
      while(children.hasMoreElements()) {
        FileConnection childFC  = null;
        try {
          // Names from list() are relative and directories end with '/', so path must end with '/'
          // to form a child URL.
          childFC = (FileConnection)Connector.open(path +
              children.nextElement());
          if(childFC.isDirectory()) deleteRecursively(childFC.getURL());
          childFC.delete();
        } finally {
          if(childFC != null) childFC.close();
        }
      }
    } finally {
      if(parentFC != null) parentFC.close();
    }
  }
}
