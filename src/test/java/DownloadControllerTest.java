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
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import javax.microedition.lcdui.*;
import javax.microedition.rms.RecordStore;
import org.junit.BeforeClass;
import org.junit.Test;

/** The download manager (menu Network > Downloads) on a JSR-75 phone, against an HTTP server on 127.0.0.1. */
public class DownloadControllerTest {
    static AppMain midlet;
    static String base;
    static File root = new File("target/dl5fs/c");
    static byte[] body = new byte[8192];
    // Paths with "/g" send their download (a request with Range) 1 KB per permit.
    static volatile Semaphore gate = new Semaphore(0);

    @BeforeClass
    public static void start() throws Exception {
        midlet = start("dl5");
        for (File old : root.listFiles()) old.delete();
        try {
            RecordStore.deleteRecordStore("modsdh");
        } catch (Exception e) {
        }
    }

    static AppMain start(String id) throws Exception {
        new java.util.Random(5).nextBytes(body);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", DownloadControllerTest::serve);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        root.mkdirs();
        new org.microemu.cldc.file.FileSystem().registerImplementation(Collections.singletonMap("fsRoot", root.getParentFile().getAbsolutePath() + "/"));
        File jad = new File("target/dl5.jad");
        Files.write(jad.toPath(), ("MIDlet-1: B, , AppMain\nMIDlet-Name: B\nMIDlet-Vendor: B\nMIDlet-Version: 1.0\n"
                + "Sun-Variant: 1\nServer-Hosts: " + base.substring(7, base.length() - 1) + "\n").getBytes());
        return (AppMain) MidletDriver.start("AppMain", "--rms", "file", "--id", id, "--propertiesjad", jad.getPath());
    }

    static void serve(HttpExchange x) {
        try {
            String p = x.getRequestURI().getPath(), q = x.getRequestURI().getQuery(), r = x.getRequestHeaders().getFirst("Range");
            if (q != null) {
                x.getResponseHeaders().add("Location", q.length() > 1 ? base + "x.txt?" + q.substring(1) : "sub" + p);
                x.sendResponseHeaders(302, -1);
            } else if (p.equals("/")) {
                x.sendResponseHeaders(404, -1);
            } else {
                // "big" names claim 2 GB - 1 and send body after body until the client leaves.
                int from = r == null ? 0 : Integer.parseInt(r.substring(6, r.length() - 1)), n = p.contains("big") ? Integer.MAX_VALUE : body.length;
                x.getResponseHeaders().add("Accept-Ranges", "bytes");
                if (from > 0) x.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + (n - 1) + "/" + n);
                x.sendResponseHeaders(from > 0 ? 206 : 200, n - from);
                OutputStream o = x.getResponseBody();
                for (int i = from; i < n; i += 1024) {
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
        idle();
        AppMain.show(AppMain.canvas);
        fire(124);
        // The menu reopens where it was left: the main menu or Network.
        if (now().getTitle().equals(StringTable.get(124))) MidletDriver.select(midlet, (List) now(), 0);
        MidletDriver.select(midlet, (List) now(), 0);
        return (Form) now();
    }

    static Displayable now() {
        return MidletDriver.current(midlet);
    }

    static void until(java.util.function.BooleanSupplier c) throws Exception {
        for (int i = 0; i < 250 && !c.getAsBoolean(); i++) Thread.sleep(20);
        assertTrue(now().getTitle() + (now() instanceof Alert ? ((Alert) now()).getString() : ""), c.getAsBoolean());
    }

    // No transfer thread is running (the next Go reuses the transfer object).
    static void idle() throws Exception {
        until(() -> Thread.getAllStackTraces().values().stream().noneMatch(t -> Arrays.stream(t).anyMatch(e -> e.getClassName().equals("HttpDownloader"))));
    }

    static Form progress(String percent) throws Exception {
        until(() -> now().getTitle().equals(StringTable.get(207) + percent));
        return (Form) now();
    }

    // The text of the alert titled id, once it shows.
    static String alert(int id) throws Exception {
        until(() -> now() instanceof Alert && now().getTitle().equals(StringTable.get(id)));
        return ((Alert) now()).getString();
    }

    static void fire(int id) {
        MidletDriver.fire(midlet, StringTable.get(id));
    }

    // A user types url: the form's ItemStateListener hears it on the event thread.
    static void type(Form f, String url) throws Exception {
        TextField t = (TextField) f.get(0);
        t.setString(url);
        Field l = Form.class.getDeclaredField("itemStateListener");
        l.setAccessible(true);
        ItemStateListener s = (ItemStateListener) l.get(f);
        Display.getDisplay(midlet).callSerially(() -> s.itemStateChanged(t));
        MidletDriver.sync(midlet);
    }

    static void go(Form f, String name, boolean resume, boolean background) throws Exception {
        type(f, base + name);
        ((ChoiceGroup) f.get(3)).setSelectedIndex(0, resume);
        ((ChoiceGroup) f.get(3)).setSelectedIndex(1, background);
        idle();
        gate.drainPermits();
        fire(178);
    }

    static byte[] file(String name) throws Exception {
        return Files.readAllBytes(new File(root, name).toPath());
    }

    static void done() throws Exception {
        assertEquals(StringTable.get(224), alert(207));
        MidletDriver.fire(midlet, "OK");
    }

    @Test
    public void typingUrlFillsPath() throws Exception {
        Form f = open();
        type(f, base + "dir/a.txt?x=1");
        assertEquals("c/a.txt", ((TextField) f.get(1)).getString());
    }

    @Test
    public void copyAndPasteUrl() throws Exception {
        Form f = open();
        type(f, base + "kept.txt");
        fire(304);
        type(f, base + "other.txt");
        fire(305);
        assertEquals(base + "kept.txt", Clipboard.text);
        assertEquals(base + "kept.txt", ((TextField) f.get(0)).getString());
    }

    @Test
    public void goFollowsRedirectShowsProgressAndCounts() throws Exception {
        int in = DownloadController.fetchCount, out = DownloadController.bytesTransferred;
        go(open(), "g1.bin?r", false, false);
        progress("12%");
        gate.release();
        progress("25%");
        gate.release(99);
        done();
        assertArrayEquals(body, file("g1.bin"));
        assertEquals(in + body.length + 300, DownloadController.fetchCount);
        assertTrue(DownloadController.bytesTransferred > out);
    }

    @Test
    public void existingFileIsOverwrittenOnlyWhenAllowed() throws Exception {
        Files.write(new File(root, "old.bin").toPath(), "old".getBytes());
        Form f = open();
        go(f, "old.bin", false, false);
        assertEquals(StringTable.get(272), alert(273));
        fire(153);
        assertSame(f, now());
        assertEquals("old", new String(file("old.bin")));
        go(f, "old.bin", false, false);
        alert(273);
        fire(152);
        done();
        assertArrayEquals(body, file("old.bin"));
    }

    @Test
    public void lengthOverFreeSpaceAsks() throws Exception {
        Form f = open();
        go(f, "gbig.bin", false, false);
        alert(215);
        fire(153);
        assertSame(f, now());
        new File(root, "gbig.bin").delete();
        go(f, "gbig.bin", false, false);
        alert(215);
        fire(152);
        progress("0%");
        fire(205);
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
        assertTrue(kept >= 1024 && kept < body.length);
        fire(151);
        assertSame(f, now());
        go(f, "g2.bin", true, false);
        gate.release(99);
        done();
        assertArrayEquals(body, file("g2.bin"));
    }

    @Test
    public void stopCancelsDownload() throws Exception {
        Form f = open();
        go(f, "g3.bin", false, false);
        Displayable p = progress("12%");
        Display.getDisplay(midlet).callSerially(() -> MidletDriver.listener(p).commandAction(MidletDriver.command(p, StringTable.get(206)), p));
        // The server sends a block each 50 ms until Stop has taken the user back to the form.
        while (Display.getDisplay(midlet).getCurrent() != f) {
            gate.release();
            Thread.sleep(50);
        }
        assertFalse(AppMain.busy);
        assertTrue(file("g3.bin").length < body.length);
    }

    @Test
    public void infoFollowsRedirects() throws Exception {
        Form f = open();
        type(f, base + "i.txt?rr");
        fire(180);
        String info = alert(216);
        assertTrue(info.startsWith(StringTable.get(264) + base + "sub/x.txt\n"));
        assertTrue(info.contains(StringTable.get(268) + "200\n"));
        assertEquals(base + "sub/x.txt", ((TextField) f.get(0)).getString());
    }

    @Test
    public void infoOnUnreachableUrlShowsError() throws Exception {
        type(open(), "http://127.0.0.1:1/x.txt");
        fire(180);
        assertEquals(StringTable.get(188), alert(187));
    }

    @Test
    public void backgroundDownloadReturnsAndShowsProgressWhenReopened() throws Exception {
        go(open(), "g4.bin", false, true);
        List menu = (List) now();
        assertEquals(StringTable.get(125), menu.getTitle());
        MidletDriver.select(midlet, menu, 0);
        gate.release();
        assertEquals("g4.bin", ((StringItem) (progress("25%")).get(0)).getText());
        gate.release(99);
        done();
        assertArrayEquals(body, file("g4.bin"));
    }

    @Test
    public void historyKeeps30SelectsShowsRemovesAndIsSavedOnExit() throws Exception {
        Form f = open();
        for (int i = 0; i <= 30; i++) {
            go(f, "h" + i + ".txt", false, false);
            done();
        }
        fire(181);
        List h = (List) now();
        assertEquals(30, h.size());
        assertEquals(base + "h1.txt", h.getString(0));
        MidletDriver.select(midlet, h, 1);
        assertEquals("[URL: =" + base + "h2.txt, Save as=c/h2.txt]", MidletDriver.formText(f).subList(0, 2).toString());
        fire(181);
        fire(183);
        assertEquals(StringTable.get(189) + base + "h1.txt" + StringTable.get(218) + "c/h1.txt", ((Alert) now()).getString());
        MidletDriver.fire(midlet, "OK");
        fire(181);
        fire(182);
        assertEquals(base + "h2.txt", ((List) now()).getString(0));
        midlet.destroyApp(true);
    }
}
