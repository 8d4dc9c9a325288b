/*
 * Runs the app on storage type 4 with record stores kept on disk under a new id, so data survives
 * restart(). begin() writes a "profile" record of 60 URL/title pairs, then restarts, because the
 * profile is read at start. The tests use BookmarkFileTest's helpers by putting this app into its
 * static app field, so page(), until() and saved() act on it.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Arrays;
import java.util.Vector;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import org.junit.BeforeClass;
import org.junit.Test;

/** The saved bookmark list: import from the browser's profile, sort, and keeping it over a restart. */
public class BookmarkListTest {
    // Record stores on disk, new for each run.
    static final String[] ARGS = {"--rms", "file", "--id", "bookmarks" + System.currentTimeMillis()};

    @BeforeClass
    public static void begin() throws Exception {
        // The first start creates the record stores that the profile record is then written into.
        BookmarkFileTest.app = BookmarkFileTest.start(4, ARGS);
        // The browser's bookmark file: 60 'L' URL and 'T' title records; the profile is read at start.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        for (int i = 1; i <= 60; i++) {
            // Each bookmark is written as 'L' plus a UTF URL, then 'T', a zero byte and a UTF
            // title.
            data.writeByte('L');
            data.writeUTF("http://p.org/" + i);
            data.writeByte('T');
            data.writeByte(0);
            // The last title is all spaces: kept, as an empty title.
            data.writeUTF(i == 60 ? "  " : (i < 10 ? " P0" : " P") + i);
        }
        AppMain.writeRecord("profile", bytes.toByteArray());
        restart();
    }

    // A new start of the program over the same record stores; static state is what a new process has.
    static void restart() throws Exception {
        // The old canvas's scheduler is stopped so its timer does not keep running next to the new
        // one, and the null canvas makes the start build a new one.
        AppMain.canvas.scheduler.cancel();
        AppMain.canvas = null;
        // Emptying the list means anything shown after the start must come from RMS.
        StringTable.savedBookmarks = new Vector<Object>();
        BookmarkFileTest.app = BookmarkFileTest.start(4, ARGS);
    }

    static Displayable fire(Displayable d, String label) throws Exception {
        MidletDriver.fire(BookmarkFileTest.app, d, MidletDriver.command(d, label));
        return MidletDriver.current(BookmarkFileTest.app);
    }

    static List profilePage(String range) throws Exception {
        return (List) BookmarkFileTest.until(d -> (StringTable.get(259) + range).equals(d.getTitle()));
    }

    @Test
    public void importFromBrowserKeepsChecksAcrossPagesAndSavesTheCheckedOnes() throws Exception {
        java.util.List<String> saved = BookmarkFileTest.saved();
        fire(BookmarkFileTest.page(), "From browser");
        // Pages show 25 entries: 1-25, 26-50 and 51-60 of 60. Titles are shown without their
        // leading space, as "P01".
        List list = profilePage("1-25/60");
        assertEquals("P01 http://p.org/1", list.getString(0));
        list.setSelectedIndex(0, true);
        list.setSelectedIndex(2, true);
        // The command with text 295 moves to the next page, and the checks made on the page before
        // are kept.
        fire(list, StringTable.get(295));
        list = profilePage("26-50/60");
        list.setSelectedIndex(4, true);
        fire(list, StringTable.get(295));
        list = profilePage("51-60/60");
        assertEquals(" http://p.org/60", list.getString(9));
        // The last page has no next-page command. The one with text 296 goes back a page, where
        // entry 4 (p.org/30) is still checked.
        assertFalse(MidletDriver.labels(list).contains(StringTable.get(295)));
        fire(list, StringTable.get(296));
        list = profilePage("26-50/60");
        assertTrue(list.isSelected(4));
        // The command with text 154 appends the checked entries, in list order, with no icon and
        // favourite 0.
        fire(list, StringTable.get(154));
        BookmarkFileTest.until(d -> d instanceof BookmarksScreen);
        saved.addAll(Arrays.asList("http://p.org/1 P01 - 0", "http://p.org/3 P03 - 0", "http://p.org/30 P30 - 0"));
        assertEquals(saved, BookmarkFileTest.saved());

        fire(BookmarkFileTest.page(), "From browser");
        list = profilePage("1-25/60");
        list.setSelectedIndex(1, true);
        // The command with text 155 returns straight to the canvas, and the saved list does not
        // change.
        assertSame(AppMain.canvas, fire(list, StringTable.get(155)));
        assertEquals(saved, BookmarkFileTest.saved());
    }

    @Test
    public void sortOrdersByTitleIgnoringCase() throws Exception {
        StringTable.savedBookmarks = list("banana", "Ель", "Apple", "ёлка", "apricot");
        fire(BookmarkFileTest.page(), "Sort");
        BookmarksScreen page = (BookmarksScreen) BookmarkFileTest.until(d -> d instanceof BookmarksScreen);
        // The expected order fits comparing upper-cased titles: Ё (U+0401) is below Е (U+0415), so
        // ёлка comes before Ель, and APPLE comes before APRICOT at P against R.
        assertEquals(Arrays.asList("Apple", "apricot", "banana", "ёлка", "Ель"), AppMainTest.items(page));
    }

    @Test
    public void savedListSurvivesARestart() throws Exception {
        StringTable.savedBookmarks = list("Kept");
        ((Object[]) StringTable.savedBookmarks.elementAt(0))[2] = BookmarkFileTest.ICON;
        // Sort makes the program store the list, which the restart then reads back from RMS.
        fire(BookmarkFileTest.page(), "Sort");
        restart();
        assertEquals(Arrays.asList("Kept"), AppMainTest.items(BookmarkFileTest.page()));
        assertEquals(Arrays.asList("http://Kept/ Kept icon 3"), BookmarkFileTest.saved());
    }

    static Vector<Object> list(String... titles) {
        Vector<Object> list = new Vector<Object>();
        for (String t : titles) list.addElement(new Object[] {"http://" + t + "/", t, null, (byte) 3});
        return list;
    }
}
