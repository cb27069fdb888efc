import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;

/**
 * A file browser class. It scans all available access points (such as "C:/" and
 * "E:/") and has different modes: for selecting one file, one folder or
 * several files. It is possible to specify a list of file extensions that
 * can be handled by the application to make the browser display only those
 * files that can be really used.
 *
 */
public final class FileBrowser extends Canvas implements Runnable,
        CommandListener {

    /* reference to the Entagger app */
    private Entagger entagger;

    /* reference to the display */
    private Display display;

    /* alert for the access error */
    public static Alert accessErrorAlert = new Alert("Access Error",
        "Program needs access to file system in order to operate properly. " +
        "Please, restart the program and grant the necessary rights.", null,
        AlertType.ERROR);

    /* alert for restricted symbols */
    private Alert restrictedSymbolsAlert = new Alert("Restricted symbols",
        "The name contains symbols that are not allowed in the name. They " +
        "will be replaced", null, AlertType.WARNING);

    /* box asking confirmation of file deletion */
    private Form deleteForm = new Form("Delete file");
    /**
     * commandAction matches commands by identity, so these exact instances must be the ones added
     * to deleteForm.
     */
    private Command yesCommand = new Command("Yes", Command.OK, 1);
    private Command noCommand  = new Command("No", Command.BACK, 2);

    /* width of the screen */
    private final int width;

    /* height of the screen */
    private final int height;

    /* path separator */
    private static char separator = '/';

    /* path to the parent directory */
    private static String parentPath = "..";

    /* index of the current selected item */
    private int selectedIndex = 0;

    /* current path to the directory */
    private String currentPath = "/";

    /* header text to display */
    private String headerText = "/";

    /* real directory depth (i. e. ignoring the "/" entry) */
    private int folderDepth = 0;

    /*
     * vector for storing entries of current folder (e.g., "../", "My Music/",
     * "Love.mp3", etc.)
     */
    private Vector entries = new Vector();

    /*
     * vector for storing displaynames of current folder (e.g., "../",
     * "My Music/", "Love.mp3", etc.)
     */
    private Vector displayNames = new Vector();

    /* storage for total entries number */
    private int entryCount = 0;

    /* storage for total folder number */
    private int folderCount = 0;

    /*
     * when the list of files is sorted by the supported extensions, here the
     * boundaries of different extensions are saved to easy and quickly find out
     * the type of the selected file
     */
    private int[] typeBoundaries;

    /*
     * if we work in "pack" mode we need a boolean array to save if an entry was
     * marked and now he is to be selected or not
     */
    private boolean[] marked;

    /* true if all files from the list are marked, false otherwise */
    private boolean allMarked = false;

    /** some UI icons */
    private Image folderIcon, fileIcon, downArrowIcon, upArrowIcon,
                  selectionBar, traversingIcon, tickIcon, phoneIcon,
                  memoryCardIcon; 

    /* mode of the file browser */
    private int mode;

    /* font used for rendering data */
    private Font smallFont  = Font.getFont(
        Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    private Font mediumFont = Font.getFont(
        Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);

    /* font metrics */
    private int mediumFontHeight;
    
    private int smallFontHeight;

    /* scroll offset (in items) */
    private int scrollOffset;
    
    /* index of the last item displayed on the current screen's page */
    private int visibleEnd;
    
    /* rows per page */
    private int rowsPerPage;
    /* thread used for non user triggered repaints */
    private Thread repaintThread = null;

    /* boolean indicating whether the browser has finished its work */
    private boolean finished = false;

    /* boolean indicating whether the directory is being traversed or not */
    private boolean loading = false;

    /*
     * boolean indicating whether the receving of directory listing is busy or
     * not
     */
    private boolean busy = false;

    /* boolean indicating whether the current entry can be selected */
    private boolean selectable = false;

    /*
     * list of supported file extensions. If no filetypes are specified, then
     * shows all files
     */
    private String[] supportedExtensions;

    /* the list of icons for every supported file type */
    private Image[] supportedIcons;

    /* operation responsible for access to file system */
    private FileOperations fileOperations = null;

    /**
     * Rule: supportedExtensions and supportedIcons are both null or both non-null with equal
     * length, and icon i belongs to extension i. The steps below depend on their order.
     * Full-screen mode is set before the size is read. Width and height are needed by the font
     * metrics. Those metrics are needed by the selection bar in loadIcons. loadDirectory comes
     * last because it needs fileOperations.
     */
    public FileBrowser(Entagger entagger, int mode, Display display,
        String[] supportedExtensions, Image[] supportedIcons) {
          /* check that extensions and icons are both set or unset */
          if ((supportedExtensions == null) ^ (supportedIcons == null)) {
            throw new IllegalArgumentException("Supported files' and icons " +
                "must be both either null, either not");
          }

          /* check that both arrays' sizes are equal */
          if (supportedExtensions != null && (supportedExtensions.length !=
                supportedIcons.length) ) {
            throw new IllegalArgumentException("Supported files' list must be " +
                "equal icons' list");
          }
          this.display = display;
          this.entagger = entagger;
          this.supportedExtensions = supportedExtensions;
          this.supportedIcons = supportedIcons;
      // Timeout in milliseconds; the alert closes itself after three seconds.
      restrictedSymbolsAlert.setTimeout(3000);

      deleteForm.addCommand(yesCommand);
      deleteForm.addCommand(noCommand);
      deleteForm.setCommandListener(this);

      setFullScreenMode(true);

      this.mode = mode;

      // FileOperations keeps this browser so it can hand each listing back through setListing.
      fileOperations = new FileOperations(this);

      width = getWidth();
      height = getHeight();

      initFontMetrics();

      loadIcons();

      loadDirectory();
    }

    /**
     * Method, initializing all UI icons
     */
    private void loadIcons() {
      // An IOException stops the remaining images from loading at that point; the error is only
      // printed.
      try {
        folderIcon   = Image.createImage("/res/folder.png");
        fileIcon     = Image.createImage("/res/file.png");
        downArrowIcon = Image.createImage("/res/downArrow.png");
        upArrowIcon   = Image.createImage("/res/upArrow.png");
        // One small-font row high and the full screen wide, so it covers exactly one list row.
        selectionBar = ImageUtil.createBar(0x00ADFBFF, width,
            smallFontHeight);

        traversingIcon = Image.createImage("/res/traversing.png");

        tickIcon = Image.createImage("/res/tick.png");
        phoneIcon = Image.createImage("/res/phone.png");
        memoryCardIcon = Image.createImage("/res/ms.png");
      } catch (IOException ioe) {
        ioe.printStackTrace();
      }
    }

    /**
     * Inits font metrics - font heights, list geometry, etc.
     */
    private void initFontMetrics() {
      mediumFontHeight = mediumFont.getHeight();
      smallFontHeight  = smallFont.getHeight();
      System.out.println("fontMediumHeight: " + mediumFontHeight);
      System.out.println("fontSmallHeight: " + smallFontHeight);
      scrollOffset = 0;

      // Three medium-font heights are kept free of list rows. Integer division floors: height 320,
      // medium 20, small 16 gives (320 - 60) / 16 = 16 rows.
      this.rowsPerPage = (height - 3 * mediumFontHeight) /
          this.smallFontHeight;

      // visibleEnd is an exclusive end index into entries, so a fresh page shows indices 0 to
      // rowsPerPage - 1.
      visibleEnd = rowsPerPage;
      this.currentPath = "/";
    }

    /**
     * Nothing is drawn while loading is true, so a half-built listing is never shown.
     */
    public final void paint(Graphics g) {
      /* show browser only after loading */
      if (!loading) {
        g.setColor(0x000000);
        g.fillRect(0, 0, width, height);
        /* draw the current path */
        g.setColor(0x000EFCFF);
        g.setFont(mediumFont);
        g.drawString(headerText, 0, 0, 0);

        /* draw directory entries */
        g.setFont(smallFont);
        int k = 1;

        // Clamped so that a list shorter than one page never indexes past displayNames.
        int end = (visibleEnd < entryCount) ? visibleEnd : entryCount;
        for (int i = this.scrollOffset; i < end; ++i) {
          // k starts at 1, so the first visible row begins below the header. With small 16 and
          // medium 20, row one is at y = 36.
          int y = (k * this.smallFontHeight + mediumFontHeight);
          if (selectedIndex == i) {
            g.setColor(0x00033C3C);
            g.drawImage(this.selectionBar, 0, y, Graphics.TOP |Graphics.LEFT);
          }
          // displayNames is index-aligned with entries; the name here is the truncated one,
          // without a folder's trailing slash.
          String fileName = (String) this.displayNames.elementAt(i);
          g.drawString(fileName, folderIcon.getWidth() + 2, y, 0);
          g.setColor(0x000DEAED);

          /* draw icon */
          Image img = fileIcon;
          /* the roots "c:" and "e:" get the phone and memory card icons */
          if (i < folderCount) {
            // The phone and card icons apply only in the root listing. The match is
            // case-sensitive, on the name after setListing removed the slash.
            if (currentPath.equals("/")) {
              if (fileName.equals("c:")) {
                img = phoneIcon;
              } else if (fileName.equals("e:")) {
                img = memoryCardIcon;
              } else {
                img = folderIcon;
              }
            } else {
              img = folderIcon;
            }

          } else { // if we have files behind folders, show their icons
            // typeBoundaries is read here as exclusive end indices into entries, one per
            // extension. Example: boundaries {5, 8} give icon 0 to entries 3 and 4 and icon 1 to
            // entries 5 to 7. Files at or past the last boundary keep fileIcon.
            if (supportedExtensions != null) {
              for (int ie = 0; ie < typeBoundaries.length; ++ie) {
                if (i < typeBoundaries[ie]) {
                  img = supportedIcons[ie];
                  break;
                }
              }
            }
          }

          g.drawImage(img, 0, y + this.smallFontHeight / 2,
              Graphics.LEFT | Graphics.VCENTER);

          /* if the entry is marked, draw tick */
          if (marked != null) {
            // marked may be shorter than entries, since it is sized to the last type boundary,
            // hence the index check.
            if (i < marked.length) {
              if (marked[i]) {
                /* draw the sign that the entry is marked */
                g.drawImage(tickIcon, width, y + this.smallFontHeight / 2,
                    Graphics.RIGHT | Graphics.VCENTER);
              }
            }
          }

          /* increment the row counter */
          k++;
        }

        if (visibleEnd < entryCount) {
          g.drawImage(downArrowIcon, width - 20,
              height - mediumFontHeight - 20, 0);
        }

        if (this.scrollOffset > 0) {
          g.drawImage(upArrowIcon, width - 20, mediumFontHeight, 0);
        }

        g.setColor(0x000EFCFF);
        g.drawLine(0, height - mediumFontHeight, width,
            height - mediumFontHeight);

        /* draw options */
        switch (mode) { //mode specific
          // Mode 0 is single file, 1 is folder and 2 is file pack, matching the branches in
          // keyPressed.
          case 0:
            /* if user selected file, display "Select file" option */
            if (selectedIndex >= folderCount && selectable) {
              g.drawString(
                  "Select file", width, height, Graphics.BOTTOM |
                      Graphics.RIGHT);
            }
            break;
          case 1:
            /* if user selected folder, display "Select folder" option */
            if (!entries.isEmpty()) {
              String foldName = (String) entries.elementAt(selectedIndex);
              if (!foldName.equals(parentPath)) {
                g.drawString("Select folder", width, height,
                    Graphics.BOTTOM | Graphics.RIGHT);
              }
            }
            break;
          case 2:
            /* if there is at least one file, display "Finish" option */
            if (entryCount > folderCount) {
              g.drawString(
                  "Finish", width, height, Graphics.BOTTOM | Graphics.RIGHT);
              /* toggle for marking all files */
              g.drawString(allMarked ? "Unmark all" : "Mark all", 0,
                  height, Graphics.BOTTOM | Graphics.LEFT);
            }
            break;
        }

        /*
         * unless it is pack mode, display 'create new folder'
         * command
         */
        if (mode != 2 && folderDepth > 1) {
          g.drawString(
              "New folder", 0, height, Graphics.BOTTOM | Graphics.LEFT);
        }

        /* if we can select entries, we need to put a notation for user */
        if (mode != 1 && selectable) {
          g.drawImage(
              tickIcon, width / 2, height - mediumFontHeight / 2,
                  Graphics.HCENTER | Graphics.VCENTER);
        }

        if (busy) {
          g.drawImage(traversingIcon, width, 0, Graphics.TOP | Graphics.RIGHT);
        }
      }
    }

    /**
     * Method responsable for catching key-inputs.
     *
     * @param keyCode the integer code of the pressed key, from
     *    {@link javax.microedition.lcdui.Canvas}
     */
    public final void keyPressed(int keyCode) {
      // While finished or loading, every key except -11 (the Cancel case) is ignored.
      if ((keyCode == -11) || !(finished || loading)) {
        switch (keyCode) {
          /* handle Fire action */
          case -5:
          case KEY_NUM5:
            // Every index below folderCount is a folder, including "..".
            if (selectedIndex < folderCount) {
              openFolder();
            } else { /* user selected an entry */
              if (selectable) {
                /* in pack mode toggle the marking, else select the file */
                if (mode == 2) {
                  // No files in the listing, so there is nothing to mark.
                  if (entryCount == folderCount) {
                    return;
                  }

                  if (marked[selectedIndex]) {
                    marked[selectedIndex] = false;
                    if (allMarked) {
                      allMarked = false;
                    }
                    return;
                  } else {
                    /*
                     * check the status of all list elements:
                     * they are marked or not?
                     */
                    marked[selectedIndex] = true;
                    boolean all = true;

                    // Only the file range from folderCount is checked; folders are never marked.
                    for (int i = this.folderCount; i < marked.length; ++i) {
                      if (!marked[i]) {
                        all = false;
                        break;
                      }
                    }
                    /* mark as all-marked if case */
                    allMarked = all;
                  }
                } else {
                  selectFile();
                }
              }
            }
            break;
              /* handle right soft key action */
            case -7:
              // The right soft key selects only when a selectable file is highlighted; on a folder
              // it does nothing.
              if (mode == 0) { //"file call"
                if (entryCount == folderCount) {
                  break;
                }

                if (selectable) {
                  selectFile();
                  break;
                }
              } else if (mode == 1) { //"folder call"
                String foldName = (String) entries.elementAt(selectedIndex);
                if (!foldName.equals(parentPath)) {
                  entagger.consumeFolderPath(currentPath + foldName);
                  finished = true;
                }

                break;
              } else if (mode == 2) { //"file pack call"
                selectFilePack();
                break;
              }
              break;

              /* handle left soft key action */
            case -6:
              if (mode == 2) { //"file pack call"
                if (entryCount == folderCount) {
                  break;
                }

                if (allMarked) {
                  /* unmark them all */
                  for (int i = this.folderCount; i < marked.length; ++i) {
                    marked[i] = false;
                  }
                  allMarked = false;
                } else {
                  /* mark them all */
                  for (int i = this.folderCount;
                      i < marked.length; ++i) {
                    marked[i] = true;
                  }
                  allMarked = true;
                }
              } else {
                if (folderDepth > 1) {
                  // The box gets this browser as its listener, so OK and Cancel arrive in
                  // commandAction.
                  display.setCurrent(new NewFolderBox(this));
                }
              }
              break;
              /* move the selection down */
            case -37:
            case -2:
            case KEY_NUM8:
              selectNext();
              break;
              /* move the selection up */
            case -36:
            case -1:
            case KEY_NUM2:
              selectPrevious();
              break;
              /* handle Cancel action */
            case -11:
              // finished stops the repaint loop and blocks all further keys except this one.
              finished = true;
              entagger.resume();
              return;
              /* delete key (such as the C key on the keypad) */
            case -8:
              if (folderDepth > 1) {
                boolean folder = false;
                String delEntry = (String) entries.elementAt(selectedIndex);

                /* the parent entry can't be deleted */
                if (delEntry.equalsIgnoreCase(parentPath)) {
                  break;
                }

                /* remove "/" tail from directory entries */
                if (delEntry.charAt(delEntry.length() - 1) == separator) {
                  folder = true;
                  delEntry = delEntry.substring(0, delEntry.length() - 1);
                }

                StringItem message = new StringItem("",
                    "Are sure you wish to delete " + (folder ? "folder \"" :
                     "file \"") + delEntry + "\"?");
                message.setLayout(Item.LAYOUT_CENTER | Item.LAYOUT_VCENTER);

                deleteForm.deleteAll();
                deleteForm.append(message);
                display.setCurrent(deleteForm);
              }
              break;
          }
        }
    }

    /**
     * Only navigation repeats; Fire and the soft keys act once per press, so a held key never
     * toggles marks repeatedly.
     */
    public final void keyRepeated(int keyCode) {
        if (finished || loading) {
            return;
        }

        /* we want repeatable Up/Down key actions */
        switch (keyCode) {
            case -37:
            case -2:
            case KEY_NUM8:
                selectNext();
                break;

            case -36:
            case -1:
            case KEY_NUM2:
                selectPrevious();

                break;
        }
    }

    /* handles user call to decrement the index */
    private void selectPrevious() {
        if (entries.isEmpty()) {
            return;
        }
        /* decrement the index */
        if (selectedIndex == 0) {
            /* cycle through rows */
            selectedIndex = entries.size() - 1;
            selectable = isSelectable((String) entries.elementAt(selectedIndex));

            /*
            * if there are more items than can fit on one screen,
            *  part of them will be hidden - so we need to scroll
            */
            if (entries.size() > this.rowsPerPage) {
                visibleEnd = entries.size();
                scrollOffset = visibleEnd - this.rowsPerPage;
            }
        } else {
            selectedIndex--;
            selectable = isSelectable((String) entries.elementAt(selectedIndex));
            /*
             * if we need to scroll items up because there are
             * more items than we can see
             */
            if (scrollOffset != 0 && selectedIndex - scrollOffset < 2) {
                scrollOffset--;
                visibleEnd--;
            }
        }
    }

    /* handles user call to increment the index */
    private void selectNext() {
        // Wrapping to index 0 also rewinds the page. Entry 0 is ".." or a folder, so it is not
        // selectable.
        if (selectedIndex >= entries.size() - 1) {
            selectedIndex = 0;
            selectable = false;
            if (entries.size() > this.rowsPerPage) {
                visibleEnd = this.rowsPerPage;
                scrollOffset = 0;
            }
        } else {
            selectedIndex++;
            selectable = isSelectable((String) entries.elementAt(selectedIndex));
            if (visibleEnd < entries.size()) {
                // Scrolls down one row once the selection is fewer than three rows above
                // visibleEnd.
                if (visibleEnd - selectedIndex < 3) {
                    visibleEnd++;
                    scrollOffset++;
                }
            }
        }
    }

    /**
     * Called by FileOperations in order to refresh the current directory
     * listing displayed to user
     *
     * @param list the enumeration of directory entries
     * @param rootList is the current directory the root of filesystem or not
     */
    public final void setListing(Enumeration list, boolean rootList) {
        /* a folder that could not be listed is shown empty */
        if (list == null) {
            list = new Vector().elements();
        }

        this.entries.removeAllElements();
        this.displayNames.removeAllElements();
        /* init new entries */
        folderCount = 0;
        this.scrollOffset = 0;
        this.visibleEnd = this.rowsPerPage;
        this.selectedIndex = 0;
        Vector filevect = new Vector();

        /* add presumable parent folder */
        if (!rootList) {
            entries.addElement(parentPath);
            displayNames.addElement(parentPath);
            folderCount++;
        }

        /* split items into 2 parts - dirs & files */
        while (list.hasMoreElements()) {
            String element = (String) list.nextElement();
            // Directory names end with '/'; the raw name, with its slash, stays in entries for
            // building paths.
            if (element.endsWith("/")) {
                this.entries.addElement(element);
                /*
                 * pass name without last char (slash) and trancate it to fit
                 * width
                 */
                displayNames.addElement(this.truncateName(
                    element.substring(0, element.length() - 1)));
                folderCount++;
            } else {
                /* remember the file only if not in "folder call" mode */
                if (this.mode != 1) {
                    filevect.addElement(element);
                }
            }
        }

        // Only files are sorted or grouped; folders keep the order in which they were listed.
        if (this.supportedExtensions == null) {
            VectorUtil.sortStrings(filevect);
        } else {
            typeBoundaries = VectorUtil.groupByExtension(filevect,
                    this.supportedExtensions, true);
            // paint and marked read the boundaries as indices into entries, where files begin at
            // folderCount.
            IntArrayAccumulator.accumulate(typeBoundaries, folderCount);
        }

        Enumeration filelist = filevect.elements();
        while (filelist.hasMoreElements()) {
            String element = (String) filelist.nextElement();
            this.entries.addElement(element);
            this.displayNames.addElement(this.truncateName(element));
        }

        this.entryCount = this.entries.size();

        /* the first entry is selected, which can't be a selectable file yet */
        selectable = false;

        /*
         * If same entries are marked on the list - remove the marking as new
         * entries has come
         */
        if (mode == 2) {
            /*
             * create new array of size of the current list and nullify marked
             * values
             */
            marked = new boolean[typeBoundaries == null ? entryCount
                    : typeBoundaries[typeBoundaries.length - 1]];
            for (int i = 0; i < marked.length; ++i) {
                marked[i] = false;
            }

            allMarked = false;
        }
        // Clearing loading re-enables painting and key handling.
        busy = false;
        loading = false;

        // The repaint thread is started once, on the first listing, and runs until finished.
        if (repaintThread == null) {
          repaintThread = new Thread(this);
          repaintThread.start();
        }
    }

    /* method processes user's phone key '5' actions on folders */
    private void openFolder() {
      // busy is painted synchronously before loading is set, because paint draws nothing while
      // loading. This makes the traversing icon appear first.
      busy = true;
      repaint();
      serviceRepaints();

      loading = true;
      String dirName = (String) entries.elementAt(this.selectedIndex);

      /*
       * get filesystem roots if clicked on ../ and we came to root recently
       * else get the new listing
       */
      if (dirName.equals(parentPath)) {
        int lastSlash;
        // Searches for the slash before the trailing one. "/c:/Music/" gives index 3 and becomes
        // "/c:/"; "/c:/" gives index 0 and becomes "/".
        if ((lastSlash = currentPath.lastIndexOf('/',
            currentPath.length() - 2)) != -1) {
          currentPath = currentPath.substring(0, lastSlash + 1);
        } else {
          currentPath = "/";
        }

        folderDepth--;
      } else if (selectedIndex < folderCount) { //user has clicked on ordinary dir
        currentPath += dirName;
        folderDepth++;
      }
      // The header shows a shortened form; currentPath itself keeps the full path.
      headerText = shortenPath(currentPath);
      loadDirectory();
    }

    /* lists the current directory in a separate thread */
    private void loadDirectory() {
        // Listing runs off the event thread so file access does not hold up painting or keys.
        // FileOperations always calls setListing, so loading is cleared even after an error.
        new Thread(new Runnable() {
            public final void run() {
                try {
                    fileOperations.listDirectory(currentPath);
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (SecurityException e) {
                    showAccessError();
                }
            }
        }).start();
    }

    /**
     * Shows the access error alert and stops the browser
     */
    public final void showAccessError() {
        // Setting finished ends the repaint loop and leaves only the Cancel key working.
        display.setCurrent(accessErrorAlert);
        finished = true;
    }

    /**
     * Repaint loop, running until the browser has finished.
     */
    public final void run() {
        // Polls every 10 ms and skips repaints while a listing is loading.
        while (!finished) {
            if (!loading) {
                repaint();
            }

            try {
                Thread.sleep(10);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Truncates name to fit the screen width
     *
     * @param name the name to fit to the screen width
     */
    private String truncateName(String name) {
        String truncatedName = name;
        /* measure how many symbols to cut */
        int cutoffSymbols = 1; /* we start cutting at the very end */
        final int dotsLength = smallFont.stringWidth("...");
        int freeLength;
        // In pack mode the width of the icon plus gap is reserved a second time for the tick at
        // the right edge.
        if (mode == 2) {
            /* in this mode the tick is shown as well */
            freeLength = width - (folderIcon.getWidth() + 2) * 2;
        } else {
            freeLength = width - (folderIcon.getWidth() + 2);
        }
        int pixNeeded;
        if ((pixNeeded = smallFont.stringWidth(name)) > freeLength) {
            /* anyway, cut off the file/folder name */
            pixNeeded += dotsLength;
            pixNeeded -= freeLength;
            /* count the symbols at the end whose width fits into pixNeeded */
            for (int i = truncatedName.length() - 1;
                    i > 0 && smallFont.substringWidth(truncatedName,
                    i, cutoffSymbols) <= pixNeeded; ++cutoffSymbols, --i) {
            }

            /*
             * if the cutoff fits into the extension, cut the extension off
             */
            int extBeginning;
            // If the extension, dot included, is at least as long as the cut, the whole extension
            // is dropped instead. Example: "Love song.mp3" with a cut of 3 becomes "Love song...".
            if ((extBeginning = truncatedName.lastIndexOf('.')) != -1
                    && truncatedName.length() - extBeginning >= cutoffSymbols) {
                truncatedName = truncatedName.substring(0, extBeginning);
            } else { /* else - cut some last symbols */
                truncatedName = truncatedName.substring(0,
                        truncatedName.length() - cutoffSymbols);
            }
            /* and append dots to show there is more */
            truncatedName = truncatedName.concat("...");
        }
        return truncatedName;
    }

    private String shortenPath(String path) {
        String finalPath = path;

        // Keeps the first four characters and the last segment. "/e:/Music/Rock/Old/" becomes
        // "/e:/.../Old/".
        if (mediumFont.stringWidth(path) > width) {
            finalPath = path.substring(0, 4).concat("...").concat(path.
                    substring(path.lastIndexOf('/', path.length() - 2)));
        }

        return finalPath;
    }

    /**
     * Evaluates whether the filename can be selected, i. e. whether its format
     * is suppoerted.
     *
     * @param name the name of the file (not including the path)
     */
    private boolean isSelectable(String name) {
        if (this.supportedExtensions == null) {
            return true;
        }

        // Counts the characters after the last dot. No dot gives extLen equal to the length; a
        // trailing dot gives 0; both are rejected. Example: "a.mp3" yields "mp3".
        int extLen = name.length() - name.lastIndexOf('.') - 1;

        /* check that object's extension is initially not lower than 1 symbol */
        if (extLen < 1 || extLen == name.length()) {
            return false;
        }

        /*
         * compare object's extension with supported extension(s) and return a
         * boolean according to the comparison
         */
        return ArrayUtil.containsIgnoreCase(name.substring(name.length() -
                extLen, name.length()), this.supportedExtensions);
    }

    /* handles user call to select one file */
    private void selectFile() {
        String filePath = "file://" + currentPath,
                file = (String) entries.elementAt(selectedIndex);

        filePath += file;
        entagger.consumeFilePath(filePath);
        finished = true;
    }

    /* handles user call to select several files */
    private void selectFilePack() {
        String[] filePack = null;
        String fileName;
        Vector filePackVec = new Vector();

        if (this.entryCount > this.folderCount) {
            for (int i = this.folderCount; i < marked.length; ++i) {
                if (marked[i]) {
                    fileName = "file://" + currentPath + entries.
                            elementAt(i);
                    filePackVec.addElement(fileName);
                }
            }
            if (filePackVec.size() != 0) {
                filePack = new String[filePackVec.size()];
                filePackVec.copyInto(filePack);
            }
        }
        // filePack is null when nothing is marked or there are no files, and the consumer receives
        // that null.
        entagger.consumeFilePack(filePack);

        finished = true;
    }

    /*
     * The method performing user interaction, i. e. commands of the new
     * folder box and the delete confirmation form
     */
    public final void commandAction(Command c, Displayable d) {
      // The box is recognised by type; its commands are static, so they are compared by identity.
      if (d instanceof NewFolderBox) {
        if (c == NewFolderBox.cancelCommand) {
          display.setCurrent(this);
        } else if (c == NewFolderBox.okCommand) {
          String folderName = ((NewFolderBox) d).getString();

          boolean restricted = false;

          // Only a name containing the separator is sanitized. Then every character in
          // NewFolderBox's invalid list is replaced.
          if (folderName.indexOf(separator) != -1) {
            folderName = NewFolderBox.sanitizeName(folderName);
            restricted = true;
          }
          // The trailing separator makes this a directory URL, as FileConnection expects for
          // mkdir.
          final String path = "file://" + currentPath + folderName +
              separator;

          //create folder
          new Thread(new Runnable() {
            public final void run() {
              try {
                FileOperations.createFolder(path);
              } catch (IOException ioe) {
                ioe.printStackTrace();
              } catch (SecurityException s) {
                showAccessError();
              }
              // Reloads even after a failure, so the listing shows the real state and loading is
              // cleared.
              reloadDirectory();
            }
          }).start();

          if (restricted) display.setCurrent(restrictedSymbolsAlert, this);
          else display.setCurrent(this);
        }
      } else if (d == deleteForm) {
        if (c == noCommand) {
          display.setCurrent(this);
        } else if (c == yesCommand) {
          // Uses the raw entry, so a folder path keeps its trailing slash.
          final String path = "file://" + currentPath + entries.
              elementAt(selectedIndex);
          new Thread(new Runnable() {
            public final void run() {
              try {
                FileOperations.deleteFile(path);
              } catch (IOException ioe) {
                ioe.printStackTrace();
              } catch (SecurityException s) {
                showAccessError();
              }
              reloadDirectory();
            }
          }).start();
          // The browser returns at once; the list refreshes when the delete thread finishes.
          display.setCurrent(this);
        }
      }
    }

  public final void sizeChanged(int w, int h) {
    // Full-screen mode is reasserted; width and height stay as read in the constructor.
    setFullScreenMode( true );
}

  /**
   * @return the current path of the given browser
   */
    public static String getCurrentPath(FileBrowser browser) {
    return browser.currentPath;
  }

  /**
   * @return the file operations of the given browser
   */
  public static FileOperations getFileOperations(FileBrowser browser) {
    return browser.fileOperations;
  }

  /**
   * Simply issues to reload current directory - at the moment it will be used
   * to refresh folder contents after creating / deleting folder.
   */
  private void reloadDirectory() {
    // loading hides the list and blocks keys until the next setListing.
    loading = true;
    loadDirectory();
  }
}
