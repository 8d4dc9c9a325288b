import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

/**
 * Stand-in for the browser engine's page view. It always holds a page; open() loads the next one
 * through DelayedTask's load steps.
 */
public class PageView implements CommandListener {
    public static final String START_PAGE = "about:start";

    public Page page = new Page("", new byte[0], true);
    public int scrollPosition = 0;
    public Options options;
    // The page being loaded, set once it has been fetched.
    Page next;
    private Page previous;
    private final BrowserPage canvas;
    private final Command yesCommand = new Command(StringTable.get(152), Command.OK, 1);
    private final Command noCommand = new Command(StringTable.get(153), Command.CANCEL, 1);

    public PageView(BrowserPage canvas) {
        this.canvas = canvas;
    }

    public boolean isReady() {
        return next != null;
    }

    // Hands a closed text box's field back to it.
    public void show(InputOwner owner) {
        owner.done();
    }

    public void open(String url, boolean post, boolean local, Object data, Object frame) {
        if (url.equals("opera:bookmarks")) {
            AppMain.show(new BookmarksScreen());
            return;
        }
        if (url.equals("opera:clearcacheddialog")) {
            final Alert dialog = new Alert(StringTable.get(138), StringTable.get(138) + "?", null, AlertType.CONFIRMATION);
            dialog.setTimeout(Alert.FOREVER);
            dialog.addCommand(yesCommand);
            dialog.addCommand(noCommand);
            dialog.setCommandListener(this);
            // Shown after the screen change the caller queues next (the menu shows the browser).
            canvas.display.callSerially(new Runnable() {
                public void run() {
                    AppMain.show(dialog);
                }
            });
            return;
        }
        canvas.url = url;
        if (url.startsWith("tel:") || url.indexOf(".jad") != -1 || url.indexOf(".jar") != -1) {
            canvas.scheduler.schedule(new DelayedTask(canvas, 7), 0);
            return;
        }
        next = null;
        // A load asked for while one runs is a pending reload.
        canvas.pendingReload = canvas.loading;
        canvas.startLoad();
    }

    // Fetches the page named by the canvas's URL; returns null when that fails.
    Page fetch(String url) {
        try {
            if (url.equals("fromfile")) {
                FileStorage storage = AppMain.instance.files.storage;
                return new Page(KeyEncoder.decode(storage.getKey()), storage.read(), true);
            }
            if (url.equals("script:")) {
                byte[] data = ScriptRunner.cachedData;
                return ScriptRunner.alternate ? Page.text(url, new String(data, "UTF-8"), true) : new Page(url, data, true);
            }
            if (url.equals(START_PAGE)) {
                return Page.text(StringTable.get(132), StringTable.get(132), true);
            }
            byte[] body = Options.request(url);
            return body == null ? null : Page.text(url, stripTags(new String(body, "UTF-8")), false);
        } catch (Exception e) {
            return null;
        }
    }

    private static String stripTags(String html) {
        StringBuffer text = new StringBuffer();
        boolean inTag = false;
        for (int i = 0; i < html.length(); i++) {
            char c = html.charAt(i);
            if (c == '<') inTag = true;
            else if (c == '>') inTag = false;
            else if (!inTag) text.append(c);
        }
        return text.toString().trim();
    }

    void install() {
        if (next != null) {
            previous = page;
            page = next;
            next = null;
            scrollPosition = 0;
            PageStore.loaded++;
        }
    }

    // History back: the page shown before the current one.
    void back() {
        if (previous != null) {
            page = previous;
            previous = null;
            scrollPosition = 0;
        }
    }

    public void commandAction(Command command, Displayable displayable) {
        if (command == yesCommand) {
            PageStore.loaded = 0;
        }
        AppMain.show(canvas);
    }
}
