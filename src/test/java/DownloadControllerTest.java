/*
 * Tests the download manager against a local HTTP server whose handler, serve, fakes redirects,
 * ranged replies and bodies that are paced or endless. fresh clears the drive folder and the
 * program's record folder, then start seeds body, starts the server, registers target/dl5fs as the
 * JSR-75 root and starts the program. Transfers and file manager tasks run on other threads, so
 * the helpers poll screens (until, at, progress, alert) and thread stacks (running, idle). The
 * gate semaphore paces downloads of "/g" paths one 1 KB block at a time, which lets a test observe
 * each progress percentage. All tests share one program and reach the download form through open.
 */
import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import javax.microedition.lcdui.*;
import org.junit.BeforeClass;
import org.junit.Test;

/** The download manager (Network > Downloads) on a JSR-75 phone, against an HTTP server on 127.0.0.1. */
public class DownloadControllerTest {
    /**
     * The running program, set by start and read by now().
     */
    static AppMain midlet;
    /**
     * Ends with "/", so file names are appended directly, as in base + "g1.bin".
     */
    static String base;
    /**
     * The folder the program lists as drive "c/". Its parent folder is registered as fsRoot.
     */
    static File root = new File("target/dl5fs/c");
    /**
     * Filled from Random(5) at every start, so each run serves the same bytes and saved files can
     * be compared with body.
     */
    static byte[] body = new byte[8192];
    // A download (a request with Range) of a path with "/g" sends 1 KB, then 1 KB per permit.
    static Semaphore gate = new Semaphore(0);

    @BeforeClass
    public static void fresh() throws Exception {
        // Sorting in reverse deletes children before their parent folders, so files and download
        // history from an earlier run are gone.
        for (File d : new File[] {root, new File(System.getProperty("user.home"), ".microemulator/dl5")})
            if (d.exists()) Files.walk(d.toPath()).sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        start();
    }

    static void start() throws Exception {
        new java.util.Random(5).nextBytes(body);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", DownloadControllerTest::serve);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        root.mkdirs();
        new org.microemu.cldc.file.FileSystem().registerImplementation(Collections.singletonMap("fsRoot", root.getParent() + "/"));
        File jad = new File("target/dl5.jad");
        Files.write(jad.toPath(), ("Sun-Variant: 1\nServer-Hosts: " + base.substring(7, base.length() - 1) + "\n").getBytes());
        // "--rms file" with "--id dl5" keeps the records in the dl5 folder that fresh clears, so
        // they survive a restart.
        midlet = (AppMain) MidletDriver.start("AppMain", "--rms", "file", "--id", "dl5", "--propertiesjad", jad.getPath());
    }

    static void serve(HttpExchange x) {
        try {
            // Range is expected in the form "bytes=N-". For example, "bytes=2048-" gives from =
            // 2048.
            String p = x.getRequestURI().getPath(), q = x.getRequestURI().getQuery(), r = x.getRequestHeaders().getFirst("Range");
            if (q != null) {
                // A one-character query such as "?r" redirects to the relative "sub" + p. A longer
                // one drops its first character and redirects to x.txt. For example, "i.txt?rr"
                // goes to x.txt?r and then to sub/x.txt.
                x.getResponseHeaders().add("Location", q.length() > 1 ? base + "x.txt?" + q.substring(1) : "sub" + p);
                x.sendResponseHeaders(302, -1);
            } else if (p.equals("/")) {
                x.sendResponseHeaders(404, -1);
            } else {
                // "big" names claim 2 GB - 1 and send body after body until the client leaves.
                int from = r == null ? 0 : Integer.parseInt(r.substring(6, r.length() - 1)), n = p.contains("big") ? Integer.MAX_VALUE : body.length;
                x.getResponseHeaders().add("Accept-Ranges", "bytes");
                // A resumed request gets 206 with range from-(n-1) of n, and a length of n - from.
                if (from > 0) x.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + (n - 1) + "/" + n);
                x.sendResponseHeaders(from > 0 ? 206 : 200, n - from);
                OutputStream o = x.getResponseBody();
                // Writes 1 KB blocks. i % body.length repeats body for the endless bodies, and the
                // last block may be shorter.
                for (int i = from; i < n; i += 1024) {
                    // Only requests that carry Range are gated. A block waits at most 5 s for a
                    // permit and is sent anyway when the wait times out.
                    if (i > from && r != null && p.contains("/g")) gate.tryAcquire(5, TimeUnit.SECONDS);
                    o.write(body, i % body.length, Math.min(1024, n - i));
                    o.flush();
                }
            }
        } catch (Exception e) {
        } finally {
            x.close();
        }
    }

    static Form open() throws Exception {
        // Waits for any earlier transfer to end so the form starts from an idle state.
        idle();
        AppMain.show(AppMain.canvas);
        fire(124);
        // The menu reopens where it was left: the main menu or Network.
        if (now().getTitle().equals(StringTable.get(124))) MidletDriver.select(midlet, (List) now(), 0);
        // Entry 0 of that list opens the download form.
        MidletDriver.select(midlet, (List) now(), 0);
        return (Form) now();
    }

    static Displayable now() {
        return MidletDriver.current(midlet);
    }

    static void until(java.util.function.BooleanSupplier c) throws Exception {
        // Polls for at most 250 × 20 ms, about 5 s. The failure message is the current screen's
        // title.
        for (int i = 0; i < 250 && !c.getAsBoolean(); i++) Thread.sleep(20);
        assertTrue(now().getTitle(), c.getAsBoolean());
    }

    // A transfer or a file manager task runs.
    static boolean running() {
        // Scans every thread's stack, so a transfer is seen whichever thread runs it.
        return Thread.getAllStackTraces().values().stream().anyMatch(t -> Arrays.toString(t).matches(".*(HttpDownloader|FileBrowser.run).*"));
    }

    // No transfer thread runs (the next Go reuses the transfer object).
    static void idle() throws Exception {
        until(() -> !running());
    }

    static Displayable at(String title) throws Exception {
        until(() -> now().getTitle().equals(title));
        return now();
    }

    static Form progress(String percent) throws Exception {
        // For example, after 1 KB of the 8 KB body the title is string 207 followed by "12%".
        return (Form) at(StringTable.get(207) + percent);
    }

    static String alert(int title) throws Exception {
        until(() -> now() instanceof Alert && now().getTitle().equals(StringTable.get(title)));
        return ((Alert) now()).getString();
    }

    // Selects item in the file manager's list titled title, once its task has ended.
    static void pick(String title, String item) throws Exception {
        until(() -> now().getTitle().equals(title) && AppMainTest.items((List) now()).contains(item) && !running());
        MidletDriver.select(midlet, (List) now(), AppMainTest.items((List) now()).indexOf(item));
    }

    static void fire(int label) {
        MidletDriver.fire(midlet, StringTable.get(label));
    }

    // A user types url: the form's ItemStateListener hears it on the event thread.
    static void type(Form f, String url) throws Exception {
        TextField t = (TextField) f.get(0);
        // setString alone does not call the form's ItemStateListener, which is why the listener is
        // fetched by reflection and called here.
        t.setString(url);
        Field l = Form.class.getDeclaredField("itemStateListener");
        l.setAccessible(true);
        ItemStateListener s = (ItemStateListener) l.get(f);
        // Runs the listener on the event thread, as a user's edit would. MidletDriver.sync then
        // comes before the form is read.
        Display.getDisplay(midlet).callSerially(() -> s.itemStateChanged(t));
        MidletDriver.sync(midlet);
    }

    static void go(Form f, String name, boolean resume, boolean background) throws Exception {
        type(f, base + name);
        ((ChoiceGroup) f.get(3)).setSelectedIndex(0, resume);
        ((ChoiceGroup) f.get(3)).setSelectedIndex(1, background);
        idle();
        // Permits left over from an earlier test's release(99) would let blocks through unpaced,
        // which would skip the percentages a test waits for.
        gate.drainPermits();
        fire(178);
    }

    // Go, then the button (152 Yes, 153 No) on the question titled title; returns its text.
    static String answer(Form f, String name, boolean resume, int title, int button) throws Exception {
        go(f, name, resume, false);
        String text = alert(title);
        fire(button);
        return text;
    }

    static String path(Form f) {
        return ((TextField) f.get(1)).getString();
    }

    static byte[] file(String name) throws Exception {
        return Files.readAllBytes(new File(root, name).toPath());
    }

    static void done() throws Exception {
        // The done alert has title 207 and text 224, and "OK" closes it.
        assertEquals(StringTable.get(224), alert(207));
        MidletDriver.fire(midlet, "OK");
    }

    // The rest of the body comes; the done alert shows and the file holds the body.
    static void complete(String name) throws Exception {
        // 99 permits cover the seven gated blocks of an 8 KB body.
        gate.release(99);
        done();
        assertArrayEquals(body, file(name));
    }

    @Test
    public void typingUrlFillsPath() throws Exception {
        Form f = open();
        // The saved name is the last path segment without its query: "dir/a.txt?x=1" gives
        // "c/a.txt".
        type(f, base + "dir/a.txt?x=1");
        assertEquals("c/a.txt", path(f));
    }

    @Test
    public void browseChoosesFolderBackKeepsPath() throws Exception {
        new File(root, "sub").mkdir();
        Form f = open();
        type(f, base + "a.txt");
        // Opens the folder chooser at the drives list, titled with string 237. Command 239 takes
        // the folder that is shown.
        fire(179);
        pick(StringTable.get(237), "c/");
        pick("c/", "sub/");
        at("c/sub/");
        fire(239);
        assertEquals("c/sub/a.txt", path(f));
        type(f, base + "b.txt");
        // A new URL changes only the name and keeps the chosen folder.
        assertEquals("c/sub/b.txt", path(f));
        fire(179);
        pick("c/sub/", "..");
        at("c/");
        // Leaving the chooser with 151 keeps the path as it was.
        fire(151);
        assertSame(f, now());
        assertEquals("c/sub/b.txt", path(f));
        fire(179);
        at("c/");
        fire(239);
        assertEquals("c/b.txt", path(f));
    }

    @Test
    public void copyAndPasteUrl() throws Exception {
        Form f = open();
        type(f, base + "kept.txt");
        // Copy (304) takes the URL field into Clipboard.text, and paste (305) writes it back over
        // the newly typed URL.
        fire(304);
        type(f, base + "other.txt");
        fire(305);
        assertEquals(base + "kept.txt", Clipboard.text);
        assertEquals(base + "kept.txt", ((TextField) f.get(0)).getString());
    }

    @Test
    public void goFollowsRedirectShowsProgressAndCounts() throws Exception {
        int in = DownloadController.fetchCount, out = DownloadController.bytesTransferred;
        // "?r" redirects to sub/g1.bin, which still contains "/g" and is therefore gated. One
        // block gives 12% and a second gives 25%.
        go(open(), "g1.bin?r", false, false);
        progress("12%");
        gate.release();
        progress("25%");
        complete("g1.bin");
        assertEquals(in + body.length + 300, DownloadController.fetchCount);
        assertTrue(DownloadController.bytesTransferred > out);
    }

    @Test
    public void existingFileIsOverwrittenOnlyWhenAllowed() throws Exception {
        Files.write(new File(root, "old.bin").toPath(), "old".getBytes());
        Form f = open();
        // Answering No (153) returns to the form and leaves the file's bytes untouched.
        assertEquals(StringTable.get(272), answer(f, "old.bin", false, 273, 153));
        assertSame(f, now());
        assertEquals("old", new String(file("old.bin")));
        // Yes (152) downloads over the file, and complete checks that the body replaced it.
        answer(f, "old.bin", false, 273, 152);
        complete("old.bin");
    }

    @Test
    public void lengthOverFreeSpaceAsks() throws Exception {
        Form f = open();
        // Free space over 2 GB counts as 2 GB - 1; less the 1 KB reserve, 2 GB - 1 doesn't fit.
        answer(f, "gbig.bin", true, 215, 153);
        assertSame(f, now());
        answer(f, "gbig.bin", true, 215, 152);
        // 1 KB of 2 GB - 1 rounds down to 0%.
        progress("0%");
        fire(205);
        // The permits let the server's loop move on until it notices that the client has gone.
        gate.release(99);
    }

    @Test
    public void pauseThenResumeWithRange() throws Exception {
        Form f = open();
        go(f, "g2.bin", false, false);
        progress("12%");
        fire(205);
        gate.release(99);
        idle();
        int kept = file("g2.bin").length;
        // The partial file keeps at least the first block but not the whole body.
        assertTrue(kept >= 1024 && kept < body.length);
        fire(151);
        // With resume on, the request carries Range from the kept length. complete then proves the
        // rest was appended to match body.
        go(f, "g2.bin", true, false);
        complete("g2.bin");
    }

    @Test
    public void stopCancelsDownload() throws Exception {
        Form f = open();
        go(f, "g3.bin", false, false);
        Displayable p = progress("12%");
        // Stop (206) goes through the progress screen's listener on the event thread.
        Display.getDisplay(midlet).callSerially(() -> MidletDriver.listener(p).commandAction(MidletDriver.command(p, StringTable.get(206)), p));
        // Stop waits for the read under way: a block each 50 ms until the transfer has ended.
        for (int i = 0; i < 100 && running(); i++) {
            gate.release();
            Thread.sleep(50);
        }
        // A progress shown just before Stop took effect covers the form; Close leaves it.
        if (now() != f) fire(151);
        assertSame(f, now());
        assertFalse(AppMain.busy);
        // The download was stopped part way, so the file is shorter than the body.
        assertTrue(file("g3.bin").length < body.length);
    }

    @Test
    public void infoFollowsRedirects() throws Exception {
        type(open(), base + "i.txt?rr");
        fire(180);
        String info = alert(216);
        // Two redirects are followed: i.txt?rr, then x.txt?r, then sub/x.txt, which answers 200.
        assertTrue(info.startsWith(StringTable.get(264) + base + "sub/x.txt\n"));
        assertTrue(info.contains(StringTable.get(268) + "200\n"));
    }

    @Test
    public void infoOnUnreachableUrlShowsError() throws Exception {
        // Nothing is expected to listen on port 1, so the connection fails.
        type(open(), "http://127.0.0.1:1/x.txt");
        fire(180);
        assertEquals(StringTable.get(188), alert(187));
    }

    @Test
    public void backgroundDownloadReturnsAndShowsProgressWhenReopened() throws Exception {
        Form f = open();
        go(f, "g4.bin", false, true);
        // A background Go returns to the list titled 125. Selecting its entry 0 reopens the
        // progress screen.
        MidletDriver.select(midlet, (List) at(StringTable.get(125)), 0);
        gate.release();
        // 2 KB of 8 KB shows as 25%, and the screen names the file.
        assertEquals("g4.bin", ((StringItem) progress("25%").get(0)).getText());
        complete("g4.bin");
        // The next background download, after one watched to its end, stays unseen until reopened.
        assertSame(f, now());
        go(f, "g5.bin", false, true);
        List network = (List) at(StringTable.get(125));
        gate.release();
        // Two blocks arrived while the list stayed on screen.
        until(() -> new File(root, "g5.bin").length() == 2048);
        assertSame(network, now());
        MidletDriver.select(midlet, network, 0);
        assertSame(network, now());
        gate.release();
        // The third block (3 KB of 8 KB, 37%) brings up the progress screen.
        assertEquals("g5.bin", ((StringItem) progress("37%").get(0)).getText());
        complete("g5.bin");
    }

    @Test
    public void historyKeeps30SelectsShowsRemovesAndIsSavedOnExit() throws Exception {
        Form f = open();
        // Downloads h0 to h30, 31 in all, so the oldest, h0, drops out of the 30-entry history.
        for (int i = 0; i <= 30; i++) {
            go(f, "h" + i + ".txt", false, false);
            done();
        }
        fire(181);
        List h = (List) now();
        assertEquals(30, h.size());
        assertEquals(base + "h1.txt", h.getString(0));
        MidletDriver.select(midlet, h, 1);
        // Selecting an entry fills the form's URL and save path from it.
        assertEquals("[URL: =" + base + "h2.txt, Save as=c/h2.txt]", MidletDriver.formText(f).subList(0, 2).toString());
        fire(181);
        fire(183);
        // Command 183 shows the first entry's URL and path.
        assertEquals(StringTable.get(189) + base + "h1.txt" + StringTable.get(218) + "c/h1.txt", ((Alert) now()).getString());
        MidletDriver.fire(midlet, "OK");
        fire(181);
        fire(182);
        // Command 182 removed h1, so h2 is now first, and 29 entries remain for the restart test.
        assertEquals(base + "h2.txt", ((List) now()).getString(0));
        // Ends the program so that it saves the history.
        midlet.destroyApp(true);
    }
}
