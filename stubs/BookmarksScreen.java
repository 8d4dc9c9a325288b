/*
 * Lists each saved bookmark's title (entry[1]); selecting one opens its URL (entry[0]) on the
 * canvas. Import and export open screens 4 and 3, and From browser and Sort start a transfer.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/**
 * Stand-in for the browser's bookmarks page: lists StringTable.savedBookmarks and offers import,
 * export, import from the browser and sort.
 */
public class BookmarksScreen extends List implements CommandListener {
    static final Command importCommand = new Command("Import", Command.SCREEN, 1);
    static final Command exportCommand = new Command("Export", Command.SCREEN, 2);
    static final Command profileCommand = new Command("From browser", Command.SCREEN, 3);
    static final Command sortCommand = new Command("Sort", Command.SCREEN, 4);

    public BookmarksScreen() {
        super("Bookmarks", List.IMPLICIT);
        for (int i = 0; i < StringTable.savedBookmarks.size(); i++) {
            Object[] entry = (Object[]) StringTable.savedBookmarks.elementAt(i);
            append((String) entry[1], null);
        }
        addCommand(importCommand);
        addCommand(exportCommand);
        addCommand(profileCommand);
        addCommand(sortCommand);
        addCommand(BrowserPage.backCommand);
        setCommandListener(this);
    }

    public void commandAction(Command command, Displayable displayable) {
        AppMain app = AppMain.instance;
        if (command == importCommand) {
            app.openScreen(4, this);
        } else if (command == exportCommand) {
            app.openScreen(3, this);
        } else if (command == profileCommand || command == sortCommand) {
            app.beginTransfer();
            if (command == profileCommand) {
                app.bookmarks.importOperaBookmarks();
            } else {
                app.bookmarks.saveBookmarks(StringTable.savedBookmarks);
            }
        } else if (command == List.SELECT_COMMAND && getSelectedIndex() >= 0) {
            Object[] entry = (Object[]) StringTable.savedBookmarks.elementAt(getSelectedIndex());
            AppMain.canvas.view.open((String) entry[0], false, false, null, null);
            AppMain.show(AppMain.canvas);
        } else {
            AppMain.show(AppMain.canvas);
        }
    }
}
