import static org.junit.Assert.*;

import java.io.*;
import java.net.*;
import java.util.*;
import java.util.concurrent.*;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.*;
import javax.microedition.lcdui.List;

import org.junit.*;

import com.sun.net.httpserver.HttpServer;

/** Page loading and the server probe through DelayedTask; also the helpers the browser tests share. */
public class DelayedTaskTest {
    /**
     * Set by start. cur() and alert() read the current screen from it.
     */
    static AppMain m;
    /**
     * Has no trailing slash, so paths are appended as "/a.html".
     */
    static String base;
    /**
     * Read on each request, so a test can change the answer for "/" between probes. The body for
     * "/" is always "ok", whatever the status.
     */
    static int rootStatus = 404;
    static final Map<String, String> PAGES = new HashMap<String, String>();
    /**
     * A one-shot latch: every "/slow" request blocks until countDown, and every later one passes
     * at once.
     */
    static final CountDownLatch SLOW = new CountDownLatch(1);

    // Serves PAGES ("/" answers rootStatus, "/slow" waits); starts the program with it as
    // Server-Hosts, RMS storage and the extra JAD lines.
    static AppMain start(String jad) throws Exception {
        // Port 0 lets the OS choose a free port, which is read back for base.
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        s.createContext("/", x -> {
            // An unknown path leaves body null, which gives a 404 with an empty body.
            String path = x.getRequestURI().getPath(), body = path.equals("/") ? "ok" : PAGES.get(path);
            if (path.equals("/slow")) try { SLOW.await(); } catch (InterruptedException e) { }
            // A length of 0 makes HttpServer send the body chunked, so its size need not be known
            // in advance.
            x.sendResponseHeaders(path.equals("/") ? rootStatus : body == null ? 404 : 200, 0);
            try (OutputStream o = x.getResponseBody()) { if (body != null) o.write(body.getBytes("UTF-8")); }
        });
        // Each request gets its own thread, so a request blocked on SLOW does not hold up other
        // pages or the probe.
        s.setExecutor(Executors.newCachedThreadPool());
        s.start();
        base = "http://127.0.0.1:" + s.getAddress().getPort();
        try (FileWriter w = new FileWriter("target/test.jad")) { w.write("Storage: 4\nServer-Hosts: " + base.substring(7) + "\n" + jad); }
        return m = (AppMain) MidletDriver.start("AppMain", "--propertiesjad", "target/test.jad");
    }

    static void open(String url) {
        // Returns while the load still runs, so callers wait with waitFor or check flags such as
        // pendingReload.
        AppMain.canvas.view.open(url, false, false, null, null);
    }

    // Follows a link to url; waits until its page (or the error page) is shown.
    static void load(String url) throws Exception {
        open(url);
        waitFor(() -> AppMain.canvas.view.page.getTitle().equals(url) && !AppMain.canvas.loading);
    }

    static Displayable cur() {
        return MidletDriver.current(m);
    }

    static void waitFor(BooleanSupplier done) throws Exception {
        // Checks before each 20 ms sleep, so a condition that already holds returns at once. After
        // 5 s the assertion fails the test.
        for (long end = System.currentTimeMillis() + 5000; !done.getAsBoolean(); Thread.sleep(20))
            assertTrue("timed out", System.currentTimeMillis() < end);
    }

    // Menu (up from the submenu it reopens when the first entry is not there), then the entries.
    static Displayable menu(int... ids) {
        MidletDriver.fire(m, AppMain.canvas, MidletDriver.command(AppMain.canvas, StringTable.get(124)));
        List l = (List) cur();
        // When ids[0] is missing from the list, the last entry is selected.
        if (index(l, ids[0]) < 0) MidletDriver.select(m, l, l.size() - 1);
        // Each select replaces the screen, so the list is read again before each id is looked up.
        for (int id : ids) MidletDriver.select(m, l = (List) cur(), index(l, id));
        return cur();
    }

    static int index(List l, int id) {
        // Matches the exact label text and returns the first hit, or -1.
        for (int i = 0; i < l.size(); i++) if (l.getString(i).equals(StringTable.get(id))) return i;
        return -1;
    }

    // Waits for an alert, dismisses it, gives its text.
    static String alert() throws Exception {
        waitFor(() -> cur() instanceof Alert);
        Alert a = (Alert) cur();
        MidletDriver.fire(m, a, Alert.DISMISS_COMMAND);
        // The text is read from the Alert object after it has been dismissed.
        return a.getString();
    }

    @BeforeClass
    public static void startProgram() throws Exception {
        PAGES.put("/a.html", "<p>Hello</p>\n<b>World</b>");
        // Set before start so that the probe at startup gets 200 and shows the alert with string
        // 108. Dismissing it leaves the canvas current for the tests.
        rootStatus = 200;
        start("");
        assertEquals(StringTable.get(108), alert());
    }

    @Test
    public void httpPageIsFetchedShownAndCounted() throws Exception {
        // The counters are taken before the load, so the checks hold whatever earlier tests
        // loaded.
        int in = StringTable.cacheUsed, out = StringTable.cacheFree;
        load(base + "/a.html");
        assertEquals("Hello World ", AppMain.canvas.view.page.getText(0, 1024));
        assertFalse(AppMain.canvas.view.page.isLocal());
        // The body is 25 ASCII characters (12 + 1 newline + 12), so cacheUsed must grow by exactly
        // 25.
        assertEquals(in + PAGES.get("/a.html").length(), StringTable.cacheUsed);
        assertTrue(StringTable.cacheFree > out);
        load(base + "/missing.html");
        // The path is not in PAGES, so the server answers 404 and the view shows string 187.
        assertEquals(StringTable.get(187) + " ", AppMain.canvas.view.page.getText(0, 1024));
    }

    @Test
    public void probeShowsNoAlertOnAnErrorAnd109WithoutServer() throws Exception {
        rootStatus = 500;
        // run() is called on the test thread, so the probe has finished when it returns. A 500
        // status shows no alert, so the canvas stays current.
        new DelayedTask(AppMain.canvas, 9).run();
        assertSame(AppMain.canvas, cur());
        // Binding and closing a socket leaves a port with no listener, so the probe's connection
        // is refused.
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        closed.close();
        StringTable.baseUrl = "http://127.0.0.1:" + closed.getLocalPort() + "/";
        new DelayedTask(AppMain.canvas, 9).run();
        String text = alert(), help = StringTable.get(109);
        // Compares the part of string 109 before "%s" and requires the text to end with the probed
        // baseUrl.
        assertTrue(text, text.startsWith(help.substring(0, help.indexOf("%s"))) && text.endsWith(StringTable.baseUrl));
    }

    // Ticks of a load asked for while one runs wait pollInterval; leaving the page ends the
    // loading, and ticks stop 20 s after it.
    @Test
    public void pendingReloadAndLeavingThePage() throws Exception {
        BrowserPage c = AppMain.canvas;
        long asked = System.currentTimeMillis();
        open(base + "/slow");
        // The second open comes while the first is blocked on SLOW.
        open(base + "/slow");
        assertTrue(c.pendingReload);
        waitFor(() -> !c.pendingReload);
        // The reload tick came at least pollInterval after the request, and /slow is still held,
        // so loading stays true.
        assertTrue(c.loading && c.lastTick - asked >= StringTable.pollInterval);
        menu(125);
        waitFor(() -> !c.loading);
        // Moving the last tick back 20 s is enough for the ticks to end, which the wait on
        // pollTask then confirms.
        c.lastTick -= 20000;
        waitFor(() -> c.pollTask == null);
        AppMain.show(c);
        // Releases the held /slow request, so the following wait can see that page.
        SLOW.countDown();
        waitFor(() -> c.view.page.getTitle().equals(base + "/slow") && !c.loading);
        Thread.sleep(200);
    }
}
