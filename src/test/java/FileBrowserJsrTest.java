/*
 * Tests the file manager on storage 3 against real files under target/fs3/c, through the program's
 * JSR-75 file system. start clears the drive, creates dir/sub, registers target/fs3 as fsRoot,
 * starts the program with that storage and opens the file manager once. Before each test, atDrives
 * climbs back to the drives list, and the test then moves through the list screens by label text
 * with MidletDriver. The helpers on, fire and after wait for the screen to change, because
 * listings and file tasks do not finish inside the call that starts them. Each test makes its own
 * folders, but all tests share the program m and the drive.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import javax.microedition.lcdui.*;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The file manager (Tools, File manager) on storage 3: JSR-75 files under target/fs3. */
public class FileBrowserJsrTest {
    static AppMain m;
    /**
     * The folder the program lists as drive "c/".
     */
    static File c = new File("target/fs3/c");

    @BeforeClass
    public static void start() throws Exception {
        // Reverse order deletes files before the folders that hold them.
        if (c.exists()) Files.walk(c.toPath()).sorted(java.util.Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        new File(c, "dir/sub").mkdirs();
        Map<String, String> cfg = new HashMap<>();
        // The absolute path with a trailing "/" becomes the root of the JSR-75 drives.
        cfg.put("fsRoot", new File("target/fs3").getAbsolutePath() + "/");
        new org.microemu.cldc.file.FileSystem().registerImplementation(cfg);
        m = open(3);
        fileManager(m);
    }

    // Starts the program with "Storage: n" and dismisses the start's server alert.
    static AppMain open(int storage) throws Exception {
        File jad = new File("target/storage" + storage + ".jad");
        write(jad, ("MIDlet-1: Browser, , AppMain\nMIDlet-Name: Browser\nStorage: " + storage + "\n").getBytes());
        AppMain a = (AppMain) MidletDriver.start("AppMain", "--propertiesjad", jad.getPath());
        Displayable d = after(a, null);
        while (!(d instanceof Alert)) d = after(a, d);
        MidletDriver.fire(a, d, Alert.DISMISS_COMMAND);
        return a;
    }

    // Menu, Tools (the menu reopens there), File manager.
    static void fileManager(AppMain a) throws Exception {
        MidletDriver.fire(a, StringTable.get(124));
        List tools = (List) MidletDriver.current(a);
        // The menu reopens where it was left. Unless Tools (string 127) is shown, entry 2 of the
        // main menu leads there.
        if (!tools.getTitle().equals(StringTable.get(127))) {
            MidletDriver.select(a, tools, 2);
            tools = (List) MidletDriver.current(a);
        }
        MidletDriver.select(a, tools, 0);
        after(a, tools);
    }

    static void write(File f, byte[] data) throws Exception {
        Files.write(f.toPath(), data);
    }

    // The next screen other than old, once no task changes it any more.
    static Displayable after(AppMain a, Displayable old) throws Exception {
        Displayable d = MidletDriver.current(a);
        // Waits at most 5 s for a screen that is neither old nor null.
        for (long end = System.currentTimeMillis() + 5000; d == old || d == null; d = MidletDriver.current(a)) {
            assertTrue("no new screen", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
        // The body runs once: after 150 ms the screen current then is returned, so one that a task
        // shows just afterwards is taken instead.
        for (Displayable e = null; e != d; d = e) {
            Thread.sleep(150);
            e = MidletDriver.current(a);
        }
        return d;
    }

    // Chooses the list item name with the command whose text is id (-1: select), returns the next screen.
    static Displayable on(AppMain a, String name, int id) throws Exception {
        List l = (List) MidletDriver.current(a);
        int i = AppMainTest.items(l).indexOf(name);
        // Fails with the list's items when name is missing.
        assertTrue(name + " not in " + AppMainTest.items(l), i >= 0);
        if (id < 0) {
            MidletDriver.select(a, l, i);
        } else {
            // Marks the item before firing, since the command acts on the selected item.
            l.setSelectedIndex(i, true);
            MidletDriver.fire(a, l, MidletDriver.command(l, StringTable.get(id)));
        }
        return after(a, l);
    }

    // Fires the command with text id on the current screen (an alert or a form), returns the next one.
    static Displayable fire(AppMain a, int id) throws Exception {
        Displayable d = MidletDriver.current(a);
        MidletDriver.fire(a, d, MidletDriver.command(d, StringTable.get(id)));
        return after(a, d);
    }

    static String listing(Displayable d) {
        return d.getTitle() + " " + AppMainTest.items((List) d);
    }

    static Image icon(String field) throws Exception {
        // Reads the private icon from m.files, so assertSame can check that the list uses that
        // very Image.
        java.lang.reflect.Field f = FileBrowser.class.getDeclaredField(field);
        f.setAccessible(true);
        return (Image) f.get(m.files);
    }

    // A new folder c/name/ with the files given (name, content, ...), entered from the drives list.
    static List dir(String name, String... files) throws Exception {
        new File(c, name).mkdir();
        // files holds pairs of name and content, so i steps by 2.
        for (int i = 0; i < files.length; i += 2) write(new File(c, name + "/" + files[i]), files[i + 1].getBytes());
        on(m, "c/", -1);
        return (List) on(m, name + "/", -1);
    }

    // Up to the drives list.
    static void top() throws Exception {
        // After a run the canvas is current, so the file manager is opened again first.
        if (MidletDriver.current(m) == AppMain.canvas) fileManager(m);
        while (MidletDriver.current(m).getTitle().indexOf('/') != -1) on(m, "..", -1);
    }

    @Before
    public void atDrives() throws Exception {
        top();
    }

    @Test
    public void browsesRootsFoldersAndUp() throws Exception {
        List roots = (List) MidletDriver.current(m);
        // The drives list shows only c/, with the drive icon.
        assertEquals(StringTable.get(237) + " [c/]", listing(roots));
        assertSame(icon("driveIcon"), roots.getImage(0));
        List d = dir("dir", "b.gz", "", "a.txt", "");
        java.util.List<String> names = AppMainTest.items(d);
        // ".." comes first and folders come before files.
        assertEquals("[.., sub/]", names.subList(0, 2).toString());
        assertSame(icon("txtIcon"), d.getImage(names.indexOf("a.txt")));
        assertSame(icon("gzIcon"), d.getImage(names.indexOf("b.gz")));
        assertSame(icon("folderIcon"), d.getImage(1));
        assertEquals("c/dir/sub/ [..]", listing(on(m, "sub/", -1)));
        assertEquals(listing(d), listing(on(m, "..", -1)));
        assertTrue(listing(on(m, "..", -1)).startsWith("c/ [.., "));
        assertSame(roots.getTitle(), on(m, "..", -1).getTitle());
    }

    @Test
    public void newFolderGrowsThePathAndRenameRenames() throws Exception {
        dir("nf", "a.txt", "hello");
        // Command 235 on ".." gives a form for the new folder's name, and 149 confirms it.
        Form f = (Form) on(m, "..", 235);
        ((TextField) f.get(0)).setString("made");
        assertEquals("c/nf/made/ [..]", listing(fire(m, 149)));
        assertTrue(new File(c, "nf/made").isDirectory());
        on(m, "..", 235);
        // A second folder with the same name leads into the existing one without an error.
        assertEquals("c/nf/made/ [..]", listing(fire(m, 149)));
        on(m, "..", -1);
        f = (Form) on(m, "a.txt", 236);
        ((TextField) f.get(0)).setString("r.txt");
        fire(m, 149);
        // Rename (236) asks again, and 152 confirms. The file keeps its content under the new
        // name.
        assertEquals("c/nf/ [.., made/, r.txt]", listing(fire(m, 152)));
        assertArrayEquals("hello".getBytes(), Files.readAllBytes(new File(c, "nf/r.txt").toPath()));
        on(m, "r.txt", 236);
        ((TextField) ((Form) MidletDriver.current(m)).get(0)).setString("");
        fire(m, 149);
        // An empty name leaves the listing unchanged.
        assertEquals("c/nf/ [.., made/, r.txt]", listing(fire(m, 152)));
    }

    @Test
    public void copyAndMovePasteIntoAnotherFolder() throws Exception {
        dir("cp", "c.txt", "copied", "m.txt", "moved");
        new File(c, "to").mkdir();
        // Copy (232) shows an alert that is dismissed. Paste (234) on ".." of "to/" puts the copy
        // there.
        MidletDriver.fire(m, on(m, "c.txt", 232), Alert.DISMISS_COMMAND);
        on(m, "..", -1);
        on(m, "to/", -1);
        assertEquals("c/to/ [.., c.txt]", listing(on(m, "..", 234)));
        on(m, "..", -1);
        on(m, "cp/", -1);
        MidletDriver.fire(m, on(m, "m.txt", 233), Alert.DISMISS_COMMAND);
        on(m, "..", -1);
        // After a move (233), paste is offered in the target folder.
        assertTrue(MidletDriver.labels(on(m, "to/", -1)).contains(StringTable.get(234)));
        assertTrue(listing(on(m, "..", 234)).contains("m.txt"));
        assertArrayEquals("copied".getBytes(), Files.readAllBytes(new File(c, "to/c.txt").toPath()));
        assertArrayEquals("moved".getBytes(), Files.readAllBytes(new File(c, "to/m.txt").toPath()));
        // The moved file is gone from its source.
        assertFalse(new File(c, "cp/m.txt").exists());
    }

    @Test
    public void deleteAfterConfirmingAndInfo() throws Exception {
        dir("del", "d.txt", "12345678");
        File f = new File(c, "del/d.txt");
        String info = MidletDriver.formText((Form) on(m, "d.txt", 183)).toString();
        String at = StringTable.get(247) + "=" + DownloadController.formatDate(f.lastModified());
        // The info form (183) lists path, size ("8 B") and the date in DownloadController's
        // format, then two sizes in KB.
        assertTrue(info, info.startsWith("[" + StringTable.get(246) + "=c/del/d.txt, " + StringTable.get(201) + "=8 B, " + at));
        assertTrue(info, info.matches(".*" + StringTable.get(248) + "=\\d+ KB, " + StringTable.get(249) + "=\\d+ KB]"));
        fire(m, 149);
        // Delete (182) asks first, and 152 confirms.
        Alert confirm = (Alert) on(m, "d.txt", 182);
        assertTrue(confirm.getString().endsWith("d.txt"));
        assertFalse(listing(fire(m, 152)).contains("d.txt"));
        assertFalse(f.exists());
    }

    @Test
    public void previewDrawsTheImageAndAKeyReturns() throws Exception {
        // Type 1 is TYPE_INT_RGB, so the one pixel holds 0xFF0000 without alpha.
        java.awt.image.BufferedImage red = new java.awt.image.BufferedImage(1, 1, 1);
        red.setRGB(0, 0, 0xFF0000);
        new File(c, "img").mkdir();
        javax.imageio.ImageIO.write(red, "png", new File(c, "img/red.png"));
        List l = dir("img");
        assertSame(icon("picIcon"), l.getImage(1));
        // Command 301 opens the picture in an ImageViewer.
        ImageViewer v = (ImageViewer) on(m, "red.png", 301);
        Image shot = Image.createImage(v.getWidth(), v.getHeight());
        // Painting into an offscreen image lets the test read the centre pixel.
        v.paint(shot.getGraphics());
        int[] px = new int[1];
        shot.getRGB(px, 0, 1, v.getWidth() / 2, v.getHeight() / 2, 1, 1);
        assertEquals(0xFF0000, px[0] & 0xFFFFFF);
        // A key press on the event thread returns to the list.
        Display.getDisplay(m).callSerially(() -> v.keyPressed(Canvas.KEY_NUM5));
        assertSame(l, after(m, v));
        on(m, "red.png", 301);
        // Command 130 also returns to the list.
        assertSame(l, fire(m, 130));
    }

    @Test
    public void runOpensTheFileAsPageAndRunAltAsText() throws Exception {
        dir("run", "page.oms", "T\0\0\5hello", "plain.txt", "plain text");
        Page start = AppMain.canvas.view.page;
        // Command 299 opens the file as a page, and 300 opens it as plain text.
        on(m, "page.oms", 299);
        assertEquals("hello ", (start = page(m, start)).getText(0, 1024));
        fileManager(m);
        on(m, "plain.txt", 300);
        assertEquals("plain text ", page(m, start).getText(0, 1024));
    }

    // The browser view's page once the run's load ended.
    static Page page(AppMain a, Page before) throws Exception {
        // Waits up to 5 s for the view's page to change, then for the canvas to be the screen.
        for (long end = System.currentTimeMillis() + 5000; AppMain.canvas.view.page == before; Thread.sleep(20)) {
            assertTrue(System.currentTimeMillis() < end);
        }
        assertSame(AppMain.canvas, after(a, null));
        return AppMain.canvas.view.page;
    }

    @Test
    public void showHiddenListsHiddenFilesOnce() throws Exception {
        List l = dir("hid", ".secret", "s", "seen.txt", "x");
        // ".secret" is hidden by default.
        assertEquals("c/hid/ [.., seen.txt]", listing(l));
        // Command 309 on ".." lists hidden files as well: "..", ".secret" and seen.txt.
        List all = (List) on(m, "..", 309);
        assertEquals(3, all.size());
        assertTrue(AppMainTest.items(all).contains(".secret"));
        // Once hidden files are shown, command 309 is no longer offered.
        assertFalse(MidletDriver.labels(all).contains(StringTable.get(309)));
    }
}
