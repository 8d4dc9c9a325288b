import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The MIDlet: reads the phone's settings from the application attributes and the user's from RMS,
 * makes the browser screen and its menu, and opens the add-on screens.
 */
public final class AppMain extends MIDlet implements AlertHost {
    public static AppMain instance;
    public static BrowserPage canvas;

    // Phone settings, from the application attributes.
    // 1 Motorola, 2 Siemens, 3 JSR-75; others have no downloads.
    public static int platform = 3;
    // File browser storage: 1 Siemens, 2 Motorola, 3 JSR-75, 4 RMS.
    public static int storageType = 3;
    // 2: the Siemens light API.
    public static int lightApi = 0;
    public static int sunVariant = 0;
    public static String basePath = "";
    public static int networkMode = 1;
    public static boolean storageEnabled = true;
    public static String[] serverHosts = null;
    public static String loginName = "", loginPassword = "";
    public static boolean mediumFont = false;

    // User settings, kept in RMS.
    public static boolean proxyEnabled = false;
    public static String proxyAddress = "";
    public static String customHost = "";

    // Download state.
    public static volatile boolean busy = false;
    // Option 198: resume, and don't ask about an existing file.
    public static boolean resume = false;
    // Option 199: download in the background.
    public static boolean dirty = false;
    public static boolean exitWhenDone = false;
    // Option 193.
    public static boolean useProxy = false;
    // The download history changed.
    public static boolean bookmarksChanged = false;

    // File browser state.
    public static String currentPath = "";
    public static Vector pathStack = new Vector();
    public static boolean sourceViewOpen = false;
    public static boolean receivedMessage = false;

    public Display display;
    public FileBrowser files;
    public DownloadController downloads;
    public SmsSender smsSender;
    public BookmarkManager bookmarks;
    public BrowserMenu menu;

    public AppMain() {
        instance = this;
    }

    protected void startApp() {
        if (canvas != null) {
            show(canvas);
            return;
        }
        display = Display.getDisplay(this);
        platform = attribute("Platform", platform);
        storageType = attribute("Storage", storageType);
        lightApi = attribute("Light-Api", lightApi);
        sunVariant = attribute("Sun-Variant", sunVariant);
        networkMode = attribute("Network-Mode", networkMode);
        storageEnabled = attribute("Storage-Enabled", 1) != 0;
        mediumFont = attribute("Medium-Font", 0) != 0;
        basePath = attribute("Base-Path", basePath);
        loginName = attribute("Login-Name", loginName);
        loginPassword = attribute("Login-Password", loginPassword);
        String hosts = attribute("Server-Hosts", "");
        if (!hosts.equals("")) {
            Vector list = new Vector();
            for (int start = 0; start <= hosts.length(); ) {
                int end = hosts.indexOf(',', start);
                if (end == -1) end = hosts.length();
                list.addElement(hosts.substring(start, end).trim());
                start = end + 1;
            }
            serverHosts = new String[list.size()];
            list.copyInto(serverHosts);
            StringTable.baseUrl = "http://" + serverHosts[0] + "/";
        }
        StringTable.userAgent = attribute("User-Agent", "");
        StringTable.load();
        StringTable.loadBookmarks();
        discardSettings(true);
        discardSettings(false);
        BacklightController.setBlinking(BacklightController.active);
        canvas = new BrowserPage(this);
        menu = new BrowserMenu(this);
        show(canvas);
        canvas.scheduler.schedule(new DelayedTask(canvas, 9), 1000);
    }

    private String attribute(String name, String otherwise) {
        String value = getAppProperty(name);
        return value == null ? otherwise : value.trim();
    }

    private int attribute(String name, int otherwise) {
        try {
            return Integer.parseInt(attribute(name, String.valueOf(otherwise)));
        } catch (NumberFormatException e) {
            return otherwise;
        }
    }

    protected void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        if (bookmarksChanged) {
            DownloadController.saveBookmarks();
            bookmarksChanged = false;
        }
    }

    public static void show(Displayable screen) {
        instance.display.setCurrent(screen);
    }

    public static void showAlert(String title, String text, final Displayable next) {
        final Alert alert = new Alert(title, text, null, AlertType.INFO);
        alert.setTimeout(Alert.FOREVER);
        // Queued like show(), so a screen asked for earlier (a download's progress) can't cover it.
        instance.display.callSerially(new Runnable() {
            public void run() {
                instance.display.setCurrent(alert, next != null ? next : canvas);
            }
        });
    }

    // The SMS result, over the browser screen.
    public void showAlert(String title, String text, String source) {
        showAlert(title, text, canvas);
    }

    // Opens the file browser in mode: 1 pick a download folder, 2 files, 3 export bookmarks,
    // 4 import them, 5 save the page, 6 open a page, 7 save the 274 text, 8 load it, 9 save text.
    public void openScreen(int mode, Displayable back) {
        fileBrowser();
        files.browseMode = mode;
        files.previousScreen = back;
        files.refresh();
    }

    // Shows the download manager; a background download shows its progress again.
    public void openConnectionScreen(Displayable back) {
        if (downloads == null) {
            downloads = new DownloadController(this);
            downloads.initialize();
        }
        DownloadController.returnScreen = back;
        if (busy) {
            DownloadController.stopped = true;
            if (downloads.progressForm != null) show(downloads.progressForm);
        } else {
            downloads.restoreForm();
        }
    }

    public void beginTransfer() {
        if (bookmarks == null) bookmarks = new BookmarkManager(fileBrowser());
    }

    // The file browser, made when first needed; a new one gets a new BookmarkManager too.
    FileBrowser fileBrowser() {
        if (files == null) {
            files = new FileBrowser(this);
            bookmarks = null;
        }
        return files;
    }

    // Opens the file browser's file in the browser view.
    public static void runScript() {
        ScriptRunner.cachedData = instance.files.fileData;
        canvas.view.open("script:", false, true, null, null);
        show(canvas);
    }

    public static void openStartPage() {
        canvas.view.open(PageView.START_PAGE, false, false, null, null);
        show(canvas);
    }

    // Keeps the backlight settings (true) or the key map (false).
    public static void saveSettings(boolean backlight) {
        writeRecord(backlight ? "backlight" : "keys", settingBytes(backlight));
    }

    private static byte[] settingBytes(boolean backlight) {
        int[] values = backlight
                ? new int[] {BacklightController.flashPeriod, BacklightController.active ? 1 : 0,
                        BacklightController.timeoutMinutes, BacklightController.enabled ? 1 : 0}
                : join(BrowserPage.keyActions, BrowserPage.altKeyActions);
        byte[] data = new byte[values.length];
        for (int i = 0; i < values.length; i++) data[i] = (byte) values[i];
        return data;
    }

    // The key map as it was before any was kept.
    private static final byte[] defaultKeys = settingBytes(false);

    // Puts back the kept backlight settings (true) or key map (false; the first one if none is kept).
    public static void discardSettings(boolean backlight) {
        byte[] data = readRecord(backlight ? "backlight" : "keys");
        if (!backlight && data.length == 0) data = defaultKeys;
        if (backlight && data.length == 4) {
            BacklightController.flashPeriod = data[0] & 0xFF;
            BacklightController.active = data[1] != 0;
            BacklightController.timeoutMinutes = data[2];
            BacklightController.enabled = data[3] != 0;
        } else if (!backlight && data.length == 2 * BrowserPage.keyActions.length) {
            for (int i = 0; i < BrowserPage.keyActions.length; i++) {
                BrowserPage.keyActions[i] = data[i];
                BrowserPage.altKeyActions[i] = data[i + BrowserPage.keyActions.length];
            }
        }
    }

    private static int[] join(int[] first, int[] second) {
        int[] all = new int[first.length + second.length];
        System.arraycopy(first, 0, all, 0, first.length);
        System.arraycopy(second, 0, all, first.length, second.length);
        return all;
    }

    // One record store per setting group, holding one record.
    static void writeRecord(String name, byte[] data) {
        try {
            try {
                RecordStore.deleteRecordStore(name);
            } catch (Exception e) {
            }
            RecordStore store = RecordStore.openRecordStore(name, true);
            store.addRecord(data, 0, data.length);
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    static byte[] readRecord(String name) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, false);
            byte[] data = store.getRecord(1);
            store.closeRecordStore();
            return data == null ? new byte[0] : data;
        } catch (Exception e) {
            return new byte[0];
        }
    }
}
