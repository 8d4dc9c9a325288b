/*
 * Tests bookmark import and export through the JSR-75 file storage, rooted at a new folder under
 * target and started on Storage 3. browse() goes from the browser canvas's Bookmarks command to
 * the bookmarks page, then to the c/ file list, and waits for the file browser's worker to end.
 * storage() and put() write files directly through the app's FileBrowser storage. saved() turns
 * StringTable.savedBookmarks into one comparable line per entry. All tests share one app and one
 * drive, so files written by one test stay for the next.
 */
import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Vector;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import org.junit.BeforeClass;
import org.junit.Test;

/** Bookmark files: import (file manager mode 4), export (mode 3), the parsing rules, Stop. */
public class BookmarkFileTest {
    static AppMain app;
    static String root = "c/";
    /**
     * saved() compares only the first seven bytes of an entry's icon with these, so any icon that
     * begins with them shows as "icon".
     */
    static final byte[] ICON = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};

    @BeforeClass
    public static void begin() throws Exception {
        // Storage 3: JSR-75 files, the drive c/ in a new folder.
        File fs = new File("target/bookmarkfs" + System.currentTimeMillis());
        // The drive folder c/ is made before registration, so that it exists as a drive when the
        // file browser lists roots.
        new File(fs, root).mkdirs();
        // The absolute folder, with a trailing "/", becomes the fsRoot of the emulated file
        // system.
        new org.microemu.cldc.file.FileSystem().registerImplementation(Collections.singletonMap("fsRoot", fs.getAbsolutePath() + "/"));
        app = start(3);
    }

    // Starts the program on storage type storage; the server it probes answers 404, so no alert.
    static AppMain start(int storage, String... args) throws Exception {
        // Port 0 lets the system pick a free port, and the JAD's Server-Hosts line then names that
        // port.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Every path answers 404 with length -1, meaning a response with no body.
        server.createContext("/", x -> { x.sendResponseHeaders(404, -1); x.close(); });
        server.start();
        File jad = new File("target/bookmarks" + storage + ".jad");
        // The JAD file name carries the storage type, so BookmarkListTest's start(4) writes its
        // own file rather than this one.
        Files.write(jad.toPath(), ("MIDlet-1: Browser, , AppMain\nStorage: " + storage + "\nServer-Hosts: 127.0.0.1:"
                + server.getAddress().getPort() + "\n").getBytes());
        ArrayList<String> a = new ArrayList<>(Arrays.asList(args));
        // The caller's extra arguments come first, followed by --propertiesjad and the JAD path.
        a.addAll(Arrays.asList("--propertiesjad", jad.getPath()));
        return (AppMain) MidletDriver.start("AppMain", a.toArray(new String[0]));
    }

    // The browser's bookmarks page, from the browser screen's Bookmarks command.
    static BookmarksScreen page() throws Exception {
        // The canvas is shown first, so the Bookmarks command works whatever screen the previous
        // test ended on.
        AppMain.show(AppMain.canvas);
        MidletDriver.fire(app, AppMain.canvas, MidletDriver.command(AppMain.canvas, "Bookmarks"));
        return (BookmarksScreen) until(d -> d instanceof BookmarksScreen);
    }

    // Fires command on the bookmarks page and opens the first drive (the file browser keeps the
    // folder between uses): the file list of mode 3 or 4.
    static List browse(String command) throws Exception {
        BookmarksScreen page = page();
        MidletDriver.fire(app, page, MidletDriver.command(page, command));
        // The command leads either to the drive list (title text 237) or straight to the
        // remembered c/ folder. Both titles are substrings of root + text 237, so both pass.
        Displayable list = until(d -> d != page && d instanceof List && (root + StringTable.get(237)).contains(d.getTitle()));
        // On the drive list, entry 0 is taken to be drive c/.
        if (list.getTitle().equals(StringTable.get(237))) MidletDriver.select(app, (List) list, 0);
        List files = (List) until(d -> d != page && root.equals(d.getTitle()));
        // The file browser's worker shows the list and ends just after; until then it takes no task.
        java.lang.reflect.Field worker = FileBrowser.class.getDeclaredField("worker");
        worker.setAccessible(true);
        while (worker.get(app.files) != null) Thread.sleep(10);
        return files;
    }

    static Displayable until(java.util.function.Predicate<Displayable> test) throws Exception {
        // Polls the current screen every 20 ms for up to 20 s, then fails with "timeout".
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            Displayable d = MidletDriver.current(app);
            if (test.test(d)) return d;
        }
        throw new AssertionError("timeout");
    }

    // Imports name from the drive; returns the bookmarks page shown afterwards.
    static BookmarksScreen importFile(String name) throws Exception {
        List files = browse("Import");
        // If name is not listed, indexOf gives -1 and the select gets that index.
        MidletDriver.select(app, files, AppMainTest.items(files).indexOf(name));
        return (BookmarksScreen) until(d -> d instanceof BookmarksScreen);
    }

    static FileStorage storage(String name) {
        // A FileBrowser is made when the app has none, so files can be written before any
        // browsing.
        if (app.files == null) app.files = new FileBrowser(app);
        // The key is "/" + root + name, for example "/c/in.htm" for in.htm.
        app.files.storage.setKey("/" + root + name);
        return app.files.storage;
    }

    static void put(String name, String text) throws Exception {
        storage(name).write(text.getBytes("UTF-8"));
    }

    // The saved list, a line per bookmark: URL, title, icon (- none, icon: ICON, other) and favourite.
    static java.util.List<String> saved() {
        Vector<String> r = new Vector<>();
        for (Object o : StringTable.savedBookmarks) {
            Object[] b = (Object[]) o;
            // Arrays.copyOf cuts longer icons to seven bytes and pads shorter ones with zeros, so
            // only the start of the icon decides "icon" or "other".
            r.add(b[0] + " " + b[1] + " " + (b[2] == null ? "-" : Arrays.equals(ICON, Arrays.copyOf((byte[]) b[2], 7)) ? "icon" : "other") + " " + b[3]);
        }
        return r;
    }

    @Test
    public void importStoresEntriesIconsAndFavourites() throws Exception {
        // The icon file is written first, because the bookmark file names it by the relative src
        // "a1.png".
        storage("a1.png").write(ICON);
        // The first entry has an img and PARAM fav 1. The second entry has no img and an ADD_DATE
        // attribute. Expected: the icon from a1.png and favourite 1, then a null icon and
        // favourite 0.
        put("in.htm", "<DL><p>\n<DT><img src=\"a1.png\" /><A HREF=\"http://a.org/\">Alpha \uD83D\uDE00</A><PARAM NAME=\"fav\" VALUE=\"1\">\n"
                + "<DT><A HREF=\"http://b.org/x?y=1\" ADD_DATE=\"0\">Beta</A>\n</DL>");
        BookmarksScreen page = importFile("in.htm");
        // The page lists titles with the emoji's surrogate pair kept whole.
        assertEquals(Arrays.asList("Alpha \uD83D\uDE00", "Beta"), AppMainTest.items(page));
        assertEquals(Arrays.asList("http://a.org/ Alpha \uD83D\uDE00 icon 1", "http://b.org/x?y=1 Beta - 0"), saved());
        // A listed file that is gone when chosen: the import ends on the bookmarks page.
        put("gone.htm", "x");
        // gone.htm is listed first and deleted before it is chosen, so the import meets a missing
        // file.
        List files = browse("Import");
        storage("gone.htm").deleteStore();
        MidletDriver.select(app, files, AppMainTest.items(files).indexOf("gone.htm"));
        until(d -> d instanceof BookmarksScreen);
    }

    @Test
    public void entriesWithoutUrlOrTitleAreLeftOutAndMissingIconsAreNull() throws Exception {
        // The cases are an empty HREF, an empty title, an img whose file does not exist, a fav
        // VALUE of 12 and a fav VALUE of "-". The saved list afterwards holds only Gamma (null
        // icon, favourite 1) and Delta (favourite 0), whatever an earlier test left.
        put("rules.htm", "<DT><A HREF=\"\">No address</A>\n<DT><A HREF=\"http://n.org/\"></A>\n"
                + "<DT><img src=\"gone.png\" /><A HREF=\"http://c.org/\">Gamma</A><PARAM NAME=\"fav\" VALUE=\"12\">\n"
                + "<DT><A HREF=\"http://d.org/\">Delta</A><PARAM NAME=\"fav\" VALUE=\"-\">\n</DL>");
        importFile("rules.htm");
        assertEquals(Arrays.asList("http://c.org/ Gamma - 1", "http://d.org/ Delta - 0"), saved());
    }

    @Test
    public void exportWithAndWithoutIconsImportsBackTheSameList() throws Exception {
        // The first title mixes two-byte and three-byte UTF-8 and a surrogate pair, with ICON and
        // favourite 2. The second entry has no icon and favourite 0.
        StringTable.savedBookmarks = new Vector<Object>(Arrays.asList(new Object[] {"http://x.org/", "Zürich – Привет \uD83D\uDE00", ICON, (byte) 2},
                new Object[] {"http://y.org/a?b=c", "plain", null, (byte) 0}));
        java.util.List<String> before = saved();
        // Removing 1.png first lets the check after this export show that the command with text
        // 302 writes no icon file.
        storage("1.png").deleteStore();
        export(StringTable.get(302), d -> root.equals(d.getTitle()));
        // The written HTML must hold the title as UTF-8 between > and <.
        assertTrue(new String(storage("bookmark.htm").read(), "UTF-8").contains(">Zürich – Привет \uD83D\uDE00<"));
        assertFalse(storage("1.png").exists());
        export(StringTable.get(240), d -> root.equals(d.getTitle()));
        // With text 240, icon files are written, and 2.png (the entry without an icon) begins with
        // the first 177 bytes of resource /df.
        assertArrayEquals(StringTable.loadResource("/df", 177), Arrays.copyOf(storage("2.png").read(), 177));
        importFile("bookmark.htm");
        // After re-import, the second entry carries that written icon, which does not start with
        // ICON, so it reads "other".
        before.set(1, "http://y.org/a?b=c plain other 0");
        assertEquals(before, saved());
    }

    // Exports the saved list with the mode 3 command labelled command; waits for a screen that passes test.
    static Displayable export(String command, java.util.function.Predicate<Displayable> test) throws Exception {
        List files = browse("Export");
        MidletDriver.fire(app, files, MidletDriver.command(files, command));
        // d != files keeps the listing left behind from passing for the screen that follows the
        // export.
        return until(d -> d != files && test.test(d));
    }

    @Test
    public void stopEndsALongExport() throws Exception {
        Vector<Object> list = new Vector<Object>();
        // 400 entries, each with an icon, make an export long enough for Stop to arrive while it
        // runs.
        for (int i = 0; i < 400; i++) list.addElement(new Object[] {"http://s.org/" + i, "s" + i, ICON, (byte) 0});
        StringTable.savedBookmarks = list;
        // Waits for the status Form whose text holds text 257, then fires text 206 on it.
        Form status = (Form) export(StringTable.get(240), d -> d instanceof Form && MidletDriver.formText((Form) d).toString().contains(StringTable.get(257)));
        MidletDriver.fire(app, status, MidletDriver.command(status, StringTable.get(206)));
        until(d -> d instanceof BookmarksScreen);
        // The first icon file was written before Stop and the last one was not, so the export
        // ended early.
        assertTrue(storage("1.png").exists());
        assertFalse(storage("400.png").exists());
    }
}
