import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * Stand-in for the browser's page screen, the host the add-on screens live in. It draws the
 * current page's title and text, opens the settings menu and the bookmarks page, holds the key
 * map, and handles the commands of the page text view.
 */
public class BrowserPage extends Canvas implements CommandListener {
    public static int state = 0;
    public static boolean probing = false;

    // The key map: an action index per digit key, and for '#' plus the digit.
    public static final String[] actions = {"Back", "Forward", "Reload", "Start page", "Bookmarks", "Menu", "Page up", "Page down"};
    public static int[] keyActions = {-1, 0, 1, 2, 3, 4, 5, 6, 7, -1};
    public static int[] altKeyActions = {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1};

    public static final Command backCommand = new Command("Back", Command.BACK, 0);
    public static final Command openCommand = new Command("Go to", Command.SCREEN, 1);
    public static final Command pasteCommand = new Command("Paste", Command.SCREEN, 2);
    public static final Command searchCommand = new Command("Find", Command.SCREEN, 3);
    public static final Command sendCommand = new Command("Send", Command.SCREEN, 4);
    public static final Command nextCommand = new Command("Next", Command.SCREEN, 5);
    public static final Command previousCommand = new Command("Previous", Command.SCREEN, 6);
    public static final Command saveCommand = new Command("Save", Command.SCREEN, 7);
    private final Command menuCommand = new Command(StringTable.get(124), Command.SCREEN, 1);
    private final Command bookmarksCommand = new Command("Bookmarks", Command.SCREEN, 2);
    private final Command okCommand = new Command("OK", Command.OK, 1);

    public PageView view = new PageView(this);
    public Display display;
    public AppMain midlet;
    public Timer scheduler = new Timer();
    public PluginScreen pluginScreen = new PluginScreen(this);
    public Profile profile = new Profile();

    // Load state, driven by DelayedTask.
    public String url = "";
    public boolean loading, pendingReload, suppressed, menuVisible, keyMapChanged;
    public long lastTick, startTime, baseTime;
    public int progressStep = 1;
    public TimerTask pollTask;
    private int progress = -1;

    public BrowserPage(AppMain midlet) {
        this.midlet = midlet;
        this.display = midlet.display;
        addCommand(menuCommand);
        addCommand(bookmarksCommand);
        setCommandListener(this);
    }

    public static String actionName(int index) {
        return index >= 0 && index < actions.length ? actions[index] : null;
    }

    public int getKeyAction(int keyCode, boolean alt) {
        return (alt ? altKeyActions : keyActions)[keyCode - 48];
    }

    // Starts loading canvas.url: load steps and progress ticks.
    void startLoad() {
        loading = true;
        startTime = baseTime = lastTick = System.currentTimeMillis();
        progress = 0;
        scheduler.schedule(new DelayedTask(this, 0), 0);
        if (pollTask == null) {
            pollTask = new DelayedTask(this, 2);
            scheduler.schedule(pollTask, 100, 100);
        }
    }

    // Fetches the page on its own thread, so progress ticks run meanwhile; then the next load step.
    public void prepareLoad() {
        new Thread() {
            public void run() {
                view.next = view.fetch(url);
                scheduler.schedule(new DelayedTask(BrowserPage.this, view.next == null ? 3 : 0), 0);
            }
        }.start();
    }

    public void resetState() {
        view.next = Page.text(url, StringTable.get(187), false);
    }

    public void finishLoad() {
        view.install();
        loading = false;
        progress = -1;
        scheduler.schedule(new DelayedTask(this, 1), 0);
    }

    public void refreshPage() {
        repaint();
    }

    public void updateProgress(int step, int elapsed) {
        progress = elapsed;
        repaint();
    }

    public void login() {
        AppMain.showAlert(StringTable.get(280), AppMain.loginName, this);
    }

    protected void paint(Graphics g) {
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setColor(0);
        Font font = Font.getDefaultFont();
        g.setFont(font);
        g.drawString(view.page.getTitle() + (progress >= 0 ? " ..." : ""), 2, 2, Graphics.TOP | Graphics.LEFT);
        String text = view.page.getText(view.scrollPosition, Page.PART);
        int y = font.getHeight() + 4;
        for (int start = 0; start < text.length() && y < getHeight(); y += font.getHeight()) {
            int end = start + 1;
            while (end < text.length() && font.substringWidth(text, start, end - start + 1) < getWidth() - 4) end++;
            g.drawString(text.substring(start, end), 2, y, Graphics.TOP | Graphics.LEFT);
            start = end;
        }
    }

    // The page up and page down keys move the scroll position a part of the text back or on.
    protected void keyPressed(int keyCode) {
        int action = keyCode >= 48 && keyCode <= 57 ? getKeyAction(keyCode, false) : -1;
        if (action == 6) view.scrollPosition = view.page.previousPart(view.scrollPosition);
        if (action == 7) view.scrollPosition = view.page.nextPart(view.scrollPosition);
        repaint();
    }

    public void commandAction(Command command, Displayable displayable) {
        if (command == menuCommand) {
            menuVisible = true;
            midlet.menu.showCurrentMenu();
        } else if (command == bookmarksCommand) {
            view.open("opera:bookmarks", false, false, null, null);
        } else if (command == backCommand) {
            AppMain.sourceViewOpen = false;
            if (displayable == this) {
                view.back();
                repaint();
            }
            AppMain.show(this);
        } else if (command == saveCommand) {
            if (midlet.files == null) midlet.files = new FileBrowser(midlet);
            midlet.files.fileData = ((TextBox) displayable).getString().getBytes();
            midlet.files.lineIndex = midlet.files.fileData.length;
            midlet.openScreen(9, displayable);
        } else if (command == sendCommand) {
            final String text = ((TextBox) displayable).getString();
            final PhoneTextBox number = new PhoneTextBox("Number", "", 20, TextField.PHONENUMBER, null);
            number.owner = new InputOwner() {
                public void done() {
                    midlet.smsSender = new SmsSender(midlet, number.getString(), text, true);
                    midlet.smsSender.start2();
                }
            };
            number.addCommand(okCommand);
            number.setCommandListener(this);
            AppMain.show(number);
        } else if (command == okCommand) {
            DelayedTask task = new DelayedTask(this, 4);
            task.payload = (PhoneTextBox) displayable;
            scheduler.schedule(task, 0);
        } else if (command == nextCommand || command == previousCommand) {
            Clipboard box = (Clipboard) displayable;
            box.start = command == nextCommand ? view.page.nextPart(box.start) : view.page.previousPart(box.start);
            box.setString(view.page.getText(box.start, box.getMaxSize()));
        } else if (command == pasteCommand) {
            TextBox box = (TextBox) displayable;
            // The view grows to take the URL.
            box.setMaxSize(box.size() + Clipboard.text.length());
            box.insert(Clipboard.text, box.getCaretPosition());
        }
    }
}
