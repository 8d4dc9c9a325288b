/*
 * Browses directories through one FileStorage backend, chosen in the constructor from
 * AppMain.storageType, and shows each listing as an LCDUI List whose commands copy, move, paste,
 * delete, create folders, rename, show info, preview, run scripts, or do save and load actions
 * that depend on the mode. commandAction runs on the UI thread and records what the user picked in
 * pendingAction, pendingPath, pendingName and selectedName. It then shows a form or a confirm
 * alert, or hands the IO to run() through startTask. startTask allows one worker thread at a time.
 * AppMain.currentPath and AppMain.pathStack hold the location, and the storage key is reset before
 * each operation because every storage call acts on it. Some handlers spin on the UI thread until
 * the worker clears, either to read fileData or to keep their own task from being dropped.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

/**
 * File browser over several storage backends and browsing modes.
 */
public final class FileBrowser implements CommandListener, Runnable {

    /**
     * Icons are decoded once in the constructor and reused for every listing. showListing picks
     * one per entry from whether it is a directory and from its lowercase extension.
     */
    private Image folderIcon;
    private Image fileIcon;
    private Image backIcon;
    private Image txtIcon;
    private Image gzIcon;
    private Image picIcon;
    private Image omsIcon;
    private Image keyIcon;
    private Image driveIcon;

    /**
     * The List that last delivered a command, set at the top of commandAction. Cancel, the info OK
     * and copy/move/paste alerts return here, and toggleHidden removes its command from it.
     */
    public Displayable currentScreen;
    /**
     * Shown by back in every mode but 1, and used as the return screen for the alert when reading
     * the filesystem roots fails.
     */
    public Displayable previousScreen;
    /**
     * Single backend shared by all tasks. Its key works as a cursor: setKey is called before
     * exists, read, write, rename, deleteStore and the size queries, and those calls act on the
     * key last set.
     */
    public FileStorage storage;
    /**
     * Controls three things: which files showListing includes, which extra commands
     * addListCommands adds, and what extraCommand does in commandAction. The default of 2 shows
     * every file and adds no extra command.
     */
    public int browseMode = 2;
    /**
     * Replaced by each name form. The OK handler reads the latest one, and a select in modes 4 to
     * 8 writes the base file name into it.
     */
    private TextField nameField;

    /**
     * Full source path ("/" + directory + name) saved when copy or move is chosen. run() reads it
     * when paste starts the task, so the user can change directory in between.
     */
    private String pendingPath;
    /**
     * New name built by the OK handler for rename and for the save actions. rename() reads it in
     * run().
     */
    private String pendingName;

    // Pending operation type
    private int pendingAction;

    /**
     * Rebuilt by addListCommands for every listing. commandAction compares commands by identity,
     * so only the instance on the newest listing matches. Modes with no extra command leave the
     * previous instance here.
     */
    private Command extraCommand;
    /**
     * Set only for mode 3. It is the second export command and runs the export with exportImages
     * false.
     */
    private Command secondaryCommand;

    // Commands
    private Command backCommand = new Command(StringTable.get(151), StringTable.uiMode == 3 ? Command.ITEM : Command.BACK, 0);
    private Command selectCommand = new Command(StringTable.get(148), Command.OK, 1);
    private Command copyCommand = new Command(StringTable.get(232), Command.ITEM, 4);
    private Command moveCommand = new Command(StringTable.get(233), Command.ITEM, 5);
    private Command pasteCommand = new Command(StringTable.get(234), Command.ITEM, 3);
    private Command deleteCommand = new Command(StringTable.get(182), Command.ITEM, 6);
    private Command newFolderCommand = new Command(StringTable.get(235), Command.ITEM, 7);
    private Command renameCommand = new Command(StringTable.get(236), Command.ITEM, 8);
    private Command infoCommand = new Command(StringTable.get(183), Command.ITEM, 10);
    private Command okCommand = new Command(StringTable.get(149), Command.OK, 1);
    private Command cancelCommand = new Command(StringTable.get(155), Command.BACK, 0);
    /**
     * Both run commands load the selected file the same way. They differ only in the
     * ScriptRunner.alternate flag set before AppMain.runScript.
     */
    private Command runCommand = new Command(StringTable.get(299), Command.ITEM, 9);
    private Command runAltCommand = new Command(StringTable.get(300), Command.ITEM, 9);
    private Command previewCommand = new Command(StringTable.get(301), Command.ITEM, 9);
    /**
     * The confirm and cancel pair attached to every confirmation alert. The confirm branch of
     * commandAction starts the task recorded in pendingAction.
     */
    private Command confirmCommand = new Command(StringTable.get(152), Command.OK, 1);
    private Command cancelAlertCommand = new Command(StringTable.get(153), Command.CANCEL, 0);
    private Command toggleHiddenCommand = new Command(StringTable.get(309), Command.ITEM, 9);

    /**
     * Text of the List entry the last command came from. Directory entries end in "/" or "\\",
     * ".." means the parent, and anything else is handled as a file.
     */
    private String selectedName = "";
    /**
     * Non-null while a task runs. startTask ignores new requests while it is set. refresh, preview
     * and run spin until it returns to null, which run() does in its finally block, or
     * showRootList does early.
     */
    private Thread worker;
    /**
     * Task code handed to the worker. It is written before Thread.start, so the new thread sees
     * it.
     */
    private int pendingTask = 0;

    // Task types
    private static final int TASK_LOAD = 100;
    /**
     * The task codes below 100 equal the priorities of their matching commands: copy 4, move 5,
     * delete 6, new folder 7, rename 8, preview 9, info 10. Codes from 100 up have no command.
     */
    private static final int TASK_DELETE = 6;
    private static final int TASK_RENAME = 8;
    private static final int TASK_MKDIR = 7;
    private static final int TASK_FILE_INFO = 10;
    private static final int TASK_SHOW_FS_ROOTS = 101;
    private static final int TASK_OPEN_AS_KEY = 1001;
    private static final int TASK_SAVE_SCRIPT = 1002;
    private static final int TASK_LOAD_SCRIPT = 1003;
    private static final int TASK_CREATE_KEY = 1000;
    private static final int TASK_MOVE_FILE = 5;
    private static final int TASK_COPY_FILE = 4;
    private static final int TASK_PREVIEW = 9;
    private static final int TASK_IMPORT_CONTACTS = 1007;
    private static final int TASK_EXPORT_CONTACTS = 1006;
    private static final int TASK_SAVE_MESSAGE = 1004;

    private AppMain owner;
    /**
     * Filled by TASK_PREVIEW with the selected file's bytes, or null when the read fails.
     * TASK_SAVE_MESSAGE writes its first lineIndex bytes.
     */
    public byte[] fileData;
    /**
     * Carries script text between the UI and the worker: read from the address field before a
     * save, and filled by a load before it is copied back.
     */
    private String textContent;
    /**
     * -1 means no message length is set. In that state the save-message OK does nothing.
     */
    public int lineIndex = -1;
    /**
     * Copied into owner.bookmarks just before export runs. The extra command in mode 3 sets it
     * true and the secondary command sets it false.
     */
    private boolean exportImages;
    /**
     * The folder name from the form plus a trailing "/". On success run() appends it to
     * currentPath, so the new folder opens.
     */
    public String newFolderName;

    /**
     * Determines whether a path represents a file (not a directory).
     */
    private static boolean isFile(String path) {
        // Examples: "a.txt" is true, "docs/" and "C:\\" are false, and ".." is false. An empty
        // string has no separator suffix, so it counts as a file.
        return !path.equals("..")
                && !(path.endsWith("/") || path.endsWith("\\"));
    }

    public FileBrowser(AppMain app) {
        // Keeps the owning app, which supplies the menu, bookmarks, downloads and the transfer
        // start used by the tasks.
        this.owner = app;

        // Each resource is read by StringTable.loadResource and decoded with offset 0 and the same
        // byte count passed to loadResource.
        backIcon = Image.createImage(StringTable.loadResource("/back.png", 142), 0, 142);
        fileIcon = Image.createImage(StringTable.loadResource("/file.png", 175), 0, 175);
        txtIcon = Image.createImage(StringTable.loadResource("/txt.png", 213), 0, 213);
        gzIcon = Image.createImage(StringTable.loadResource("/gz.png", 275), 0, 275);
        picIcon = Image.createImage(StringTable.loadResource("/pic.png", 295), 0, 295);
        omsIcon = Image.createImage(StringTable.loadResource("/oms.png", 452), 0, 452);
        keyIcon = Image.createImage(StringTable.loadResource("/key.png", 363), 0, 363);
        driveIcon = Image.createImage(StringTable.loadResource("/drive.png", 204), 0, 204);
        folderIcon = Image.createImage(StringTable.loadResource("/folder.png", 203), 0, 203);

        // A storageType of 1 to 4 picks the backend. Any other value leaves storage null, and
        // nearly every method here dereferences it.
        switch (AppMain.storageType) {
            case 1:
                storage = new LocalStorage();
                break;
            case 2:
                storage = new RemoteStorage();
                break;
            case 3:
                storage = new JsrStorage();
                break;
            case 4:
                storage = new RmsStorage();
                break;
        }

        // Zero means no copy, move, form or confirm is pending, so addListCommands leaves out
        // paste.
        pendingAction = 0;
    }

    /**
     * Starts a background task thread to perform IO off the event dispatch
     * thread.
     *
     * @param task the task identifier
     */
    private void startTask(int task) {
        // Drops the request when a worker is already running. Callers that need their task to run,
        // such as refresh, wait for worker to become null first.
        if (worker == null) {
            worker = new Thread(this);
            pendingTask = task;
            worker.start();
        }
    }

    /**
     * Executes the pending background task.
     */
    public final void run() {
        // The code is read once so that a later change to pendingTask cannot switch the task part
        // way through.
        int tsk = pendingTask;
        
        try {
        switch (tsk) {
            case TASK_COPY_FILE:
                // The destination is the current directory at paste time ("/" + currentPath)
                // followed by KeyEncoder.decode of the saved source path. The source stays as
                // pendingPath.
                boolean copied = storage.copy(pendingPath,
                        new StringBuffer().append("/").append(AppMain.currentPath)
                        .append(KeyEncoder.decode(pendingPath)).toString());
                
                // A failed copy only raises an alert over the listing. The UI thread's refresh
                // after paste still reloads the directory.
                if (!copied) {
                    AppMain.showAlert(StringTable.get(187), StringTable.get(251),
                            currentScreen);
                }
                break;

            case TASK_LOAD:
                showListing();
                break;

            case TASK_MOVE_FILE:
                boolean moved = storage.move(pendingPath,
                        new StringBuffer().append("/").append(AppMain.currentPath)
                        .append(KeyEncoder.decode(pendingPath)).toString());
                
                if (!moved) {
                    AppMain.showAlert(StringTable.get(187), StringTable.get(250),
                            currentScreen);
                }
                break;

            case TASK_DELETE:
                // Deletes whatever the key points at. The confirm handler set it to the selected
                // entry just before starting this task.
                storage.deleteStore();
                showListing();
                break;

            case TASK_PREVIEW:
                // Clearing both caches first means a failed or throwing read leaves fileData null,
                // and the waiting preview and run handlers check for that and stop.
                fileData = null;
                ScriptRunner.cachedData = null;
                storage.setKey(new StringBuffer()
                        .append("/").append(AppMain.currentPath).append(selectedName).toString());
                fileData = storage.read();
                break;

            case TASK_MKDIR:
                // The OK handler set the key to the new folder's path. Only on success does the
                // path grow, for example "E:/" + "new/" becomes "E:/new/", and get pushed on
                // pathStack before the new folder is listed.
                if (storage.createDirectory()) {
                    AppMain.currentPath = new StringBuffer().append(AppMain.currentPath).append(newFolderName).toString();
                    AppMain.pathStack.addElement(AppMain.currentPath);
                    showListing();
                }
                break;

            case TASK_RENAME:
                // The key still names the selected item. pendingName is a full "/"-prefixed path
                // on storage type 1 and a bare name otherwise.
                storage.rename(pendingName);
                showListing();
                break;

            case TASK_FILE_INFO:
                // The key was set before the task started: to the current directory for "..",
                // otherwise to the selected entry.
                showInfo(isFile(selectedName));
                break;

            case TASK_CREATE_KEY:
                // Writes the current page's elements to the ".oms" key built by the OK handler,
                // then reloads the listing to show the new file.
                storage.write(AppMain.canvas.view.page.elements);
                showListing();
                break;

            case TASK_IMPORT_CONTACTS:
                // Import and export both call owner.beginTransfer before handing the work to the
                // bookmarks object.
                owner.beginTransfer();
                owner.bookmarks.importFile(selectedName);
                break;

            case TASK_EXPORT_CONTACTS:
                owner.beginTransfer();
                owner.bookmarks.exportImages = exportImages;
                owner.bookmarks.exportBookmarks();
                break;

            case TASK_OPEN_AS_KEY:
                // Clears the message-received flag, points the key at the selected file, then
                // opens the view with the "fromfile" source and switches to the canvas.
                AppMain.receivedMessage = false;
                storage.setKey(new StringBuffer().append("/").append(AppMain.currentPath)
                        .append(selectedName).toString());
                AppMain.canvas.view.open("fromfile", false, true, "",
                        null);
                AppMain.show(AppMain.canvas);
                break;

            case TASK_SAVE_SCRIPT:
                // Uses the platform default encoding. The key is the ".key" name built by the OK
                // handler.
                storage.write(textContent.getBytes());
                showListing();
                break;

            case TASK_LOAD_SCRIPT:
                // Reads the whole selected file. The text goes into the menu's address field, and
                // the info form is shown only when both the menu and the field exist.
                storage.setKey(new StringBuffer().append("/")
                        .append(AppMain.currentPath).append(selectedName).toString());
                byte[] content = storage.read();
                textContent = new String(content);
                
                if (owner.menu != null) {
                    TextField tf = owner.menu.addressField;
                    
                    if (tf != null) {
                        tf.setString(textContent);
                        AppMain.show(owner.menu.infoForm);
                    }
                }
                break;

            case TASK_SAVE_MESSAGE:
                // Saves only the first lineIndex bytes of fileData under the ".txt" key built by
                // the OK handler.
                storage.writeRange(fileData, 0, lineIndex);
                showListing();
                break;

            case TASK_SHOW_FS_ROOTS:
                showRootList();
                break;
        }
        } finally {
            // A task that throws frees the worker too. The roots list frees it early, and a task
            // started after that keeps its own worker.
            if (worker == Thread.currentThread()) {
                pendingTask = 0;
                worker = null;
            }
        }
    }

    /**
     * Refreshes the current directory listing.
     */
    public final void refresh() {
        // Flashing starts before the wait below, so it covers the time spent waiting on a running
        // task.
        BacklightController.startFlash();
        
        // Waits on the calling thread until any running task, such as a paste or delete started
        // just before, has finished. Otherwise startTask would silently drop the reload.
        while (worker != null) {
            Thread.yield();
        }

        // An empty path stack means no root is open, so the roots list is shown in place of a
        // directory.
        if (!AppMain.pathStack.isEmpty()) {
            startTask(TASK_LOAD);
        } else {
            startTask(TASK_SHOW_FS_ROOTS);
        }
    }

    /**
     * Lists the filesystem roots.
     */
    private void showRootList() {
        // Holds the same lock as showListing, so building and showing a roots list and a directory
        // listing never overlap.
        synchronized (this) {
            List rootsList = new List("", List.IMPLICIT);
            
            rootsList.setSelectCommand(selectCommand);
            rootsList.addCommand(backCommand);
            // Removing commands a fresh List never had is ignored by LCDUI. The roots list keeps
            // only select and back.
            removeListCommands(rootsList);
            rootsList.setCommandListener(this);

            try {
                String[] roots = storage.getRootPaths();

                if (roots == null) {
                    return;
                }

                for (int i = 0; i < roots.length; i++) {
                    rootsList.append(roots[i], driveIcon);
                }

                // The title is set only after every root was appended without an exception.
                rootsList.setTitle(StringTable.get(237));
            } catch (Exception e1) {
                // A failure raises an alert that returns to previousScreen. Execution still goes
                // on below and shows the list with whatever roots were added.
                AppMain.showAlert(StringTable.get(187), StringTable.get(238),
                        previousScreen);
            }

            // Clears the worker state before showing the list, and run() clears it again after
            // this returns unless a new task started. A null root array returns early and leaves
            // the current screen shown.
            pendingTask = 0;
            worker = null;
            AppMain.show(rootsList);
        }
    }

    /**
     * Opens a selected filesystem root.
     *
     * @param rootList the list of filesystem roots
     */
    private void openSelected(List rootList) {
        // A selection made while a task runs is ignored, so the path state stays consistent with
        // the running task.
        if (worker != null) {
            return;
        }

        // The chosen root becomes both currentPath and the only element of pathStack, so going up
        // from it returns to the roots list.
        AppMain.currentPath = rootList.getString(rootList.getSelectedIndex());
        AppMain.pathStack.removeAllElements();
        AppMain.pathStack.addElement(AppMain.currentPath);
        startTask(TASK_LOAD);
    }

    /**
     * Displays the file listing for the current directory.
     */
    public final void showListing() {
        synchronized (this) {
            // The key is "/" + currentPath, for example "/E:/Music/" for currentPath "E:/Music/".
            // Every path built in this file has this form, which is why showInfo strips one
            // character.
            storage.setKey(new StringBuffer().append("/").append(AppMain.currentPath).toString());

            // A null or empty result leaves a list holding only "..".
            String[] filenames = storage.getEntryNames();
            List list = new List("", List.IMPLICIT);
            
            list.setSelectCommand(selectCommand);
            list.addCommand(backCommand);
            addListCommands(list);
            list.setCommandListener(this);
            // ".." is always the first entry. commandAction handles it as going up, not as a file.
            list.append("..", backIcon);

            if (filenames != null && filenames.length > 0) {
                int fileCount = 0;
                int len = filenames.length;
                String[] files = new String[len];

                // Directories are appended in backend order during this pass. Files are held back
                // so that they all follow the directories.
                for (int i = 0; i < len; i++) {
                    if (!isFile(filenames[i])) {
                        list.append(filenames[i], folderIcon);
                    } else {
                        files[fileCount++] = filenames[i];
                    }
                }

                for (int i = 0; i < fileCount; i++) {
                    // The lowercase form is used only for matching extensions, so "PIC.JPG" gets
                    // picIcon. The original name is what is shown.
                    String lower = files[i].toLowerCase();
                    String name = files[i];

                    // Modes 1, 2 and 9 show every file with an icon matched to its type. Modes 3
                    // and 4 show only .png and .htm, modes 5 and 6 only .oms, and modes 7 and 8
                    // only .key. Any other mode shows directories but no files.
                    switch (browseMode) {
                        case 1:
                        case 2:
                        case 9:
                            if (lower.endsWith(".oms")) {
                                list.append(name, omsIcon);
                            } else if (lower.endsWith(".key")) {
                                list.append(name, keyIcon);
                            } else if (lower.endsWith(".txt")) {
                                list.append(name, txtIcon);
                            } else if (lower.endsWith(".gz")) {
                                list.append(name, gzIcon);
                            } else if (lower.endsWith(".jpg")
                                    || lower.endsWith(".jpeg")
                                    || lower.endsWith(".png")
                                    || lower.endsWith(".gif")
                                    || lower.endsWith(".bmp")) {
                                list.append(name, picIcon);
                            } else {
                                list.append(name, fileIcon);
                            }
                            break;

                        case 3:
                        case 4:
                            if (lower.endsWith(".png")) {
                                list.append(name, picIcon);
                            } else if (lower.endsWith(".htm")) {
                                list.append(name, fileIcon);
                            }
                            break;

                        case 5:
                        case 6:
                            if (lower.endsWith(".oms")) {
                                list.append(name, omsIcon);
                            }
                            break;

                        case 7:
                        case 8:
                            if (lower.endsWith(".key")) {
                                list.append(name, keyIcon);
                            }
                            break;
                    }
                }

            }

            // The title is currentPath without the leading "/" that the storage key has.
            list.setTitle(AppMain.currentPath);
            AppMain.show(list);
        }
    }

    /**
     * Navigates to the parent directory.
     */
    private void goUp() {
        // Reached only from the select handler when pathStack is non-empty, so the removal below
        // always has an element to remove.
        if (worker != null) {
            return;
        }

        // Pops the current directory, and the new top becomes currentPath. For example, ["E:/",
        // "E:/a/"] becomes ["E:/"] with currentPath "E:/". Popping the last root leads back to the
        // roots list.
        AppMain.pathStack.removeElementAt(AppMain.pathStack.size() - 1);

        if (!AppMain.pathStack.isEmpty()) {
            AppMain.currentPath = AppMain.pathStack.lastElement().toString();
            startTask(TASK_LOAD);
        } else {
            startTask(TASK_SHOW_FS_ROOTS);
        }
    }

    /**
     * Enters the currently selected directory.
     */
    private void enterDirectory() {
        if (worker != null) {
            return;
        }

        // The caller has already appended the selected directory name to currentPath, so the
        // pushed value is the new directory.
        AppMain.pathStack.addElement(AppMain.currentPath);
        startTask(TASK_LOAD);
    }

    /**
     * Adds mode-specific commands to the file listing.
     *
     * @param list the file listing
     */
    private void addListCommands(List list) {
        // Each mode that has one gets an extra command with its own label. Mode 3 also gets a
        // second command. Modes 2 and others outside 1 to 9 add none.
        switch (browseMode) {
            case 1:
                extraCommand = new Command(StringTable.get(239), Command.SCREEN, 3);
                list.addCommand(extraCommand);
                break;

            case 3:
                extraCommand = new Command(StringTable.get(240),
                        Command.SCREEN, 3);
                list.addCommand(extraCommand);
                secondaryCommand = new Command(StringTable.get(302),
                        Command.SCREEN, 3);
                list.addCommand(secondaryCommand);
                break;

            case 4:
                extraCommand = new Command(StringTable.get(241),
                        Command.SCREEN, 3);
                list.addCommand(extraCommand);
                break;

            case 5:
                extraCommand = new Command(StringTable.get(242),
                        Command.SCREEN, 3);
                list.addCommand(extraCommand);
                break;

            case 6:
                extraCommand = new Command(StringTable.get(243),
                        Command.SCREEN, 3);
                list.addCommand(extraCommand);
                break;

            case 7:
            case 9:
                extraCommand = new Command(StringTable.get(242),
                        Command.SCREEN, 3);
                list.addCommand(extraCommand);
                break;

            case 8:
                extraCommand = new Command(StringTable.get(243),
                        Command.SCREEN, 3);
                list.addCommand(extraCommand);
                break;
        }

        // Paste appears on new listings while any action is pending. The copy and move handlers
        // also add it to the current list straight away.
        if (pendingAction != 0) {
            list.addCommand(pasteCommand);
        }

        // Storage type 4 is offered neither copy, move nor folder creation. Delete, rename, run,
        // preview and info are added for every backend.
        if (AppMain.storageType != 4) {
            list.addCommand(copyCommand);
            list.addCommand(moveCommand);
        }

        list.addCommand(deleteCommand);

        if (AppMain.storageType != 4) {
            list.addCommand(newFolderCommand);
        }

        list.addCommand(renameCommand);
        list.addCommand(runCommand);
        list.addCommand(runAltCommand);
        list.addCommand(previewCommand);
        list.addCommand(infoCommand);

        // Offered only on storage types other than 1 and 4, and only while the backend reports it
        // is not enabled. The handler enables it, so later listings leave it out.
        if (AppMain.storageType != 1
                && AppMain.storageType != 4
                && !storage.isEnabled()) {
            list.addCommand(toggleHiddenCommand);
        }
    }

    /**
     * Used only on the roots list. The extra commands are removed only in modes 1, 3 and 4, and
     * LCDUI ignores removals of commands a list never had.
     */
    private void removeListCommands(List list) {
        if (extraCommand != null) {
            switch (browseMode) {
                case 1:
                case 3:
                case 4:
                    list.removeCommand(extraCommand);
                    if (secondaryCommand != null) {
                        list.removeCommand(secondaryCommand);
                    }
                    break;
            }
        }

        if (pendingAction != 0) {
            list.removeCommand(pasteCommand);
        }

        list.removeCommand(copyCommand);
        list.removeCommand(moveCommand);
        list.removeCommand(deleteCommand);
        list.removeCommand(newFolderCommand);
        list.removeCommand(renameCommand);
        list.removeCommand(runCommand);
        list.removeCommand(runAltCommand);
        list.removeCommand(previewCommand);
        list.removeCommand(infoCommand);
        list.removeCommand(toggleHiddenCommand);
    }

    /**
     * Shows a confirmation alert.
     *
     * @param name the name of the selected item
     * @param title the dialog title
     * @param message the dialog message
     */
    private void showConfirm(String name, String title, String message) {
        // The alert text is the message, a space, then the item name. The title comes from the
        // caller.
        Alert dialog = new Alert(title, new StringBuffer().append(message)
                .append(" ").append(name).toString(), null,
                AlertType.CONFIRMATION);

        // FOREVER keeps the alert up until a command is chosen. Its listener then runs the confirm
        // or cancel branch of commandAction.
        dialog.setTimeout(Alert.FOREVER);
        dialog.addCommand(confirmCommand);
        dialog.addCommand(cancelAlertCommand);
        dialog.setCommandListener(this);
        AppMain.show(dialog);
        BacklightController.startFlash();
    }

    /**
     * Shows the new folder creation form.
     */
    private void showNewFolderForm() {
        // Replaces nameField with an empty field. On OK the text is cut to 32 characters and "/"
        // is appended.
        Form form = new Form(StringTable.get(235));
        
        nameField = new TextField(StringTable.get(244), "", 256, 
                TextField.ANY);
        form.append(nameField);
        form.addCommand(okCommand);
        form.addCommand(cancelCommand);
        form.setCommandListener(this);
        AppMain.show(form);
    }

    /**
     * Shows the save form, prefilled with a file name derived from the
     * current message.
     */
    private void showSaveForm() {
        // Suggests a name from KeyEncoder.encode of the current page title. On OK the text is cut
        // to 32 characters, encoded again, and given the extension for the pending action.
        String currentName = KeyEncoder.encode(AppMain.canvas.view.page.getTitle());
        Form form = new Form(StringTable.get(190));
        
        nameField = new TextField(StringTable.get(244), currentName, 256, 
                TextField.ANY);
        form.append(nameField);
        form.addCommand(okCommand);
        form.addCommand(cancelCommand);
        form.setCommandListener(this);
        AppMain.show(form);
    }

    /**
     * Shows the rename form for a selected item.
     */
    private void showNameForm(String defaultName) {
        // Prefilled with the selected entry's name. On OK the edited text becomes pendingName.
        Form form = new Form(StringTable.get(236));
        
        nameField = new TextField(StringTable.get(244), defaultName, 256, 
                TextField.ANY);
        form.append(nameField);
        form.addCommand(okCommand);
        form.addCommand(cancelCommand);
        form.setCommandListener(this);
        AppMain.show(form);
    }

    /**
     * Displays information about the current entry.
     *
     * @param isFile whether the entry is a file
     */
    private void showInfo(boolean isFile) {
        // substring(1) drops the "/" that every key built here starts with.
        Form form = new Form(StringTable.get(183));
        
        form.append(new StringItem(StringTable.get(246), storage.getKey().substring(1)));
    
        // Files report their own store size. Directories use getTotalSize(true). Both values are
        // followed by a unit label from StringTable.
        if (isFile) {
            form.append(new StringItem(StringTable.get(201),
                    new StringBuffer().append(storage.getStoreSize()).append(StringTable.get(158)).toString()));
        } else {
            form.append(new StringItem(StringTable.get(201),
                    new StringBuffer().append(storage.getTotalSize(true)).append(StringTable.get(158)).toString()));
        }

        form.append(new StringItem(StringTable.get(247),
                DownloadController.formatDate(storage.getLastModified())));
        // Free and used space are divided by 1024 with integer division, so 5000 bytes shows as 4.
        form.append(new StringItem(StringTable.get(248),
                new StringBuffer().append(storage.getAvailableSize() / 1024L).append(StringTable.get(159)).toString()));
        form.append(new StringItem(StringTable.get(249),
                new StringBuffer().append(storage.getUsedSize() / 1024L).append(StringTable.get(159)).toString()));
        form.addCommand(okCommand);
        form.setCommandListener(this);
        AppMain.show(form);
    }

    /**
     * Handles UI commands from the MIDlet.
     */
    public final void commandAction(Command cmd, Displayable screen) {
        // list stays null for forms and alerts. The copy, move and paste branches use it, and only
        // List screens carry those commands.
        List list = null;

        if (screen instanceof List) {
            list = (List) screen;
            currentScreen = list;
            selectedName = list.getString(list.getSelectedIndex());
        }

        if (cmd == selectCommand) {
            // With an empty path stack the screen is the roots list, so a select opens a root and
            // not an entry.
            if (AppMain.pathStack.size() == 0) {
                openSelected(list);
            } else if (selectedName.equals("..")) {
                goUp();
            } else {
                storage.setKey(new StringBuffer()
                        .append("/").append(AppMain.currentPath).append(selectedName).toString());
                if (isFile(selectedName) || selectedName.equals("..")) {
                    // In modes 4 to 8, selecting a file with the mode's extension acts like
                    // pressing the extra command. The name field is then filled with the name
                    // before its last '.', for example "notes.key" becomes "notes". Such a '.'
                    // always exists because the extension matched.
                    if ((browseMode == 4 && selectedName.toLowerCase().endsWith(".htm"))
                            || (browseMode == 6 && selectedName.toLowerCase().endsWith(".oms"))
                            || (browseMode == 5 && selectedName.toLowerCase().endsWith(".oms"))
                            || (browseMode == 7 && selectedName.toLowerCase().endsWith(".key"))
                            || (browseMode == 8 && selectedName.toLowerCase().endsWith(".key"))) {
                        commandAction(extraCommand, screen);
                        if (nameField != null) {
                            nameField.setString(selectedName.substring(0,
                                    selectedName.lastIndexOf('.')));
                        }
                    }
                } else {
                    // Directory names keep their trailing separator, so appending gives a valid
                    // folder path. For example, "E:/" + "docs/" gives "E:/docs/".
                    AppMain.currentPath = new StringBuffer().append(AppMain.currentPath).append(selectedName).toString();
                    enterDirectory();
                }
            }
        } else if (cmd == previewCommand) {
            // Needs an idle worker, a file entry and an existing canvas view. Otherwise the
            // command does nothing.
            if (worker != null
                    || !isFile(selectedName)
                    || AppMain.canvas.view == null) {
                return;
            }
            
            // Asks for a collection before loading a whole file into memory for the viewer.
            System.gc();
            startTask(TASK_PREVIEW);
            
            // Blocks the UI thread until TASK_PREVIEW finishes. fileData then holds the bytes, or
            // null if the read failed.
            while (worker != null) {
                Thread.yield();
            }

            if (fileData == null || fileData.length <= 0) {
                return;
            }

            ImageViewer viewer = new ImageViewer(owner, fileData);
            AppMain.show(viewer);
            viewer.repaint();
            return;
        }

        if (cmd == backCommand) {
            // In mode 1, back passes null to the downloads controller. Every other mode returns to
            // previousScreen.
            if (browseMode == 1) {
                owner.downloads.appendUrl((String) null);
            } else {
                AppMain.show(previousScreen);
            }
            return;
        }

        if (cmd == extraCommand) {
            if (browseMode == 1) {
                // Mode 1 passes the current directory, not a file, to the downloads controller.
                owner.downloads.appendUrl(AppMain.currentPath);
            } else if (browseMode == 3) {
                // This command exports with exportImages set to true. The secondary command exports
                // with it false.
                exportImages = true;
                startTask(TASK_EXPORT_CONTACTS);
            } else if (browseMode == 4) {
                startTask(TASK_IMPORT_CONTACTS);
            } else if (browseMode == 5) {
                // Save modes 5, 7 and 9 only record the task and show the name form. The OK
                // handler builds the file name and checks whether the file already exists.
                pendingAction = TASK_CREATE_KEY;
                showSaveForm();
            } else if (browseMode == 6) {
                // In mode 6 only .oms files are opened. Other selections do nothing.
                if (selectedName.toLowerCase().endsWith(".oms")) {
                    startTask(TASK_OPEN_AS_KEY);
                }
            } else if (browseMode == 7) {
                pendingAction = TASK_SAVE_SCRIPT;
                showSaveForm();
            } else if (browseMode == 8) {
                if (selectedName.toLowerCase().endsWith(".key")) {
                    startTask(TASK_LOAD_SCRIPT);
                }
            } else if (browseMode == 9) {
                pendingAction = TASK_SAVE_MESSAGE;
                showSaveForm();
            }
        } else if (cmd == secondaryCommand) {
            if (browseMode == 3) {
                exportImages = false;
                startTask(TASK_EXPORT_CONTACTS);
            }
        } else if (cmd == newFolderCommand) {
            // The folder is created only after OK. The form's name is turned into a key there.
            pendingAction = TASK_MKDIR;
            showNewFolderForm();
        } else if (cmd == renameCommand) {
            pendingAction = TASK_RENAME;
            showNameForm(selectedName);
        } else if (cmd == deleteCommand) {
            pendingAction = TASK_DELETE;
            showConfirm(selectedName, StringTable.get(156), StringTable.get(245));
        } else if (cmd == copyCommand) {
            // Copy refuses names ending in "/". Move has no such check.
            if (selectedName.endsWith("/")) {
                return;
            }

            pendingAction = TASK_COPY_FILE;
            AppMain.showAlert("", StringTable.get(252),
                    currentScreen);
            // The source path is saved now. The paste command added below triggers the task from
            // any directory later.
            pendingPath = new StringBuffer().append("/").append(AppMain.currentPath)
                    .append(selectedName).toString();
            list.addCommand(pasteCommand);
        } else if (cmd == moveCommand) {
            pendingAction = TASK_MOVE_FILE;
            AppMain.showAlert("", StringTable.get(252),
                    currentScreen);
            pendingPath = new StringBuffer().append("/").append(AppMain.currentPath)
                    .append(selectedName).toString();
            list.addCommand(pasteCommand);
        } else if (cmd == pasteCommand) {
            // Starts the saved copy or move, then clears the pending state. refresh waits for that
            // task to finish before it reloads the listing.
            if (pendingAction == TASK_MOVE_FILE) {
                startTask(TASK_MOVE_FILE);
            } else if (pendingAction == TASK_COPY_FILE) {
                startTask(TASK_COPY_FILE);
            }

            pendingAction = 0;
            list.removeCommand(pasteCommand);
            refresh();
        } else if (cmd == infoCommand) {
            // Only runs when no task is running. ".." shows info about the current directory and
            // not its parent.
            if (worker == null) {
                pendingAction = TASK_FILE_INFO;
                storage.setKey(selectedName.equals("..")
                        ? new StringBuffer().append("/").append(AppMain.currentPath).toString() :
                        new StringBuffer().append("/").append(AppMain.currentPath)
                        .append(selectedName).toString());
                startTask(TASK_FILE_INFO);
            }
        } else if (cmd == runCommand || cmd == runAltCommand) {
            if (worker != null || !isFile(selectedName)
                    || AppMain.canvas.view == null) {
                return;
            }

            startTask(TASK_PREVIEW);
            
            while (worker != null) {
                Thread.yield();
            }

            if (fileData == null || fileData.length <= 0) {
                return;
            }

            // The alternate flag must be set before runScript, because that is the only difference
            // between the two run commands.
            ScriptRunner.alternate = cmd == runAltCommand;
            AppMain.runScript();
        } else if (cmd == okCommand) {
            String input = "";

            if (nameField != null) {
                String text = nameField.getString();
                // Names are capped at 32 characters before any extension is added.
                input = text.length() > 32 ? text.substring(0, 32) : text;
            }

            switch (pendingAction) {
                case TASK_CREATE_KEY:
                    // For example, input "page" gives KeyEncoder.encode("page") + ".oms". If the
                    // key exists, an overwrite confirm is shown. Otherwise the handler calls
                    // itself with confirmCommand to start the write at once.
                    pendingName = new StringBuffer().append(KeyEncoder.encode(input)).append(".oms").toString();

                    storage.setKey(new StringBuffer().append("/").append(AppMain.currentPath)
                            .append(pendingName).toString());

                    if (storage.exists()) {
                        showConfirm(pendingName, StringTable.get(273), StringTable.get(272));
                    } else {
                        commandAction(confirmCommand, currentScreen);
                    }
                    return;

                case TASK_MKDIR:
                    // Falls through to refresh after startTask. refresh waits for the create task,
                    // which has already listed the new folder on success, and then lists it again.
                    newFolderName = new StringBuffer().append(input).append("/").toString();
                    storage.setKey(new StringBuffer().append("/").append(AppMain.currentPath)
                            .append(newFolderName).toString());
                    startTask(TASK_MKDIR);
                    break;

                case TASK_RENAME:
                    // Storage type 1 gets the full target path and the other backends get only the
                    // new name. The key is set to the existing item.
                    pendingName = AppMain.storageType == 1
                            ? new StringBuffer().append("/").append(AppMain.currentPath).append(input).toString() : input;

                    storage.setKey(new StringBuffer()
                            .append("/").append(AppMain.currentPath).append(selectedName).toString());

                    // The key names the selected item, so this check tests the source. The confirm
                    // alert appears whenever that item exists.
                    if (storage.exists()) {
                        showConfirm(pendingName, StringTable.get(273), StringTable.get(272));
                    } else {
                        commandAction(confirmCommand, currentScreen);
                    }
                    return;

                case TASK_SAVE_SCRIPT:
                    TextField textField;

                    // Without a menu address field there is no script text to save. The method
                    // returns with pendingAction still set.
                    if (owner.menu == null) {
                        return;
                    }
                    
                    textField = owner.menu.addressField;
                    
                    if (textField == null) {
                        return;
                    }

                    pendingName = new StringBuffer().append(KeyEncoder.encode(input)).append(".key").toString();
                    storage.setKey(new StringBuffer().append("/").append(AppMain.currentPath)
                            .append(pendingName).toString());
                    // The text is captured now on the UI thread. run() only writes textContent.
                    textContent = textField.getString();
                    
                    if (storage.exists()) {
                        showConfirm(pendingName, StringTable.get(273), StringTable.get(272));
                    } else {
                        commandAction(confirmCommand, currentScreen);
                    }
                    return;

                case TASK_SAVE_MESSAGE:
                    // Saving needs message bytes and a length. Otherwise OK does nothing and the
                    // form stays on screen.
                    if (fileData != null && lineIndex != -1) {
                        pendingName = new StringBuffer().append(KeyEncoder.encode(input)).append(".txt").toString();
                        storage.setKey(new StringBuffer().append("/").append(AppMain.currentPath)
                                .append(pendingName).toString());
                        
                        if (storage.exists()) {
                            showConfirm(pendingName, StringTable.get(273), StringTable.get(272));
                        } else {
                            commandAction(confirmCommand, currentScreen);
                        }
                    }
                    return;

                // OK on the info form just clears the pending action and returns to the listing.
                case TASK_FILE_INFO:
                    pendingAction = 0;
                    AppMain.show(currentScreen);
                    return;

                default:
                    break;
            }

            // Reached for folder creation and for unhandled actions. Clearing first keeps paste
            // off the listing that refresh builds.
            pendingAction = 0;
            refresh();

        } else if (cmd == cancelCommand || cmd == cancelAlertCommand) {
            // Both the form cancel and the alert cancel drop the pending action without any
            // storage call.
            pendingAction = 0;
            AppMain.show(currentScreen);

        } else if (cmd == confirmCommand) {
            if (pendingAction == TASK_DELETE) {
                // The key is rebuilt from selectedName because a form or an existence check may
                // have moved it since delete was chosen.
                storage.setKey(new StringBuffer()
                        .append("/").append(AppMain.currentPath).append(selectedName).toString());
                startTask(TASK_DELETE);
                pendingAction = 0;
                refresh();
                return;
            } else if (pendingAction == TASK_RENAME) {
                startTask(TASK_RENAME);
            } else if (pendingAction == TASK_CREATE_KEY) {
                startTask(TASK_CREATE_KEY);
            } else if (pendingAction == TASK_SAVE_SCRIPT) {
                startTask(TASK_SAVE_SCRIPT);
            } else if (pendingAction == TASK_SAVE_MESSAGE) {
                startTask(TASK_SAVE_MESSAGE);
            } else {
                // Any other pending action leaves the state untouched and does nothing.
                return;
            }
            pendingAction = 0;

        } else if (cmd == toggleHiddenCommand) {
            // Enables the backend, removes this command from the current screen, and reloads the
            // directory.
            storage.setEnabled(true);

            if (currentScreen != null) {
                currentScreen.removeCommand(toggleHiddenCommand);
            }

            startTask(TASK_LOAD);
            pendingAction = 0;
        }
    }
}
