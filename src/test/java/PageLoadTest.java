import static org.junit.Assert.*;

import java.io.File;
import java.io.FileWriter;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/** Page loading through DelayedTask; also the helpers the other browser tests drive with. */
public class PageLoadTest {
    static AppMain m;
    static String base;
    static int rootStatus = 404;
    static final Map<String, String> PAGES = new HashMap<String, String>();
    static final CountDownLatch SLOW = new CountDownLatch(1);

    // Serves PAGES on 127.0.0.1 ("/" answers rootStatus, "/slow" waits for SLOW) and starts the
    // program with the server as Server-Hosts, RMS storage and the extra JAD lines.
    static AppMain start(String name, String jad) throws Exception {
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        s.createContext("/", x -> {
            String path = x.getRequestURI().getPath();
            if (path.equals("/slow")) try { SLOW.await(); } catch (InterruptedException e) { }
            String body = path.equals("/") ? "ok" : PAGES.get(path);
            x.sendResponseHeaders(path.equals("/") ? rootStatus : body == null ? 404 : 200, 0);
            try (OutputStream o = x.getResponseBody()) { if (body != null) o.write(body.getBytes("UTF-8")); }
        });
        s.setExecutor(Executors.newCachedThreadPool());
        s.start();
        base = "http://127.0.0.1:" + s.getAddress().getPort();
        File f = new File("target/" + name + ".jad");
        try (FileWriter w = new FileWriter(f)) {
            w.write("MIDlet-1: Browser, , AppMain\nMIDlet-Name: Browser\nMIDlet-Version: 1.0\nStorage: 4\nServer-Hosts: "
                    + base.substring(7) + "\n" + jad);
        }
        return m = (AppMain) MidletDriver.start("AppMain", "--propertiesjad", f.getPath());
    }

    // Follows a link to url and waits until its page (or the error page) is shown.
    static void load(String url) throws Exception {
        AppMain.canvas.view.open(url, false, false, null, null);
        waitFor(() -> AppMain.canvas.view.page.getTitle().equals(url) && !AppMain.canvas.loading);
    }

    static void waitFor(java.util.function.BooleanSupplier done) throws Exception {
        for (long end = System.currentTimeMillis() + 5000; !done.getAsBoolean(); Thread.sleep(20))
            assertTrue("timed out", System.currentTimeMillis() < end);
    }

    // Opens the browser's Menu and picks the entries with these texts.
    static Displayable menu(int... ids) {
        MidletDriver.fire(m, AppMain.canvas, MidletDriver.command(AppMain.canvas, StringTable.get(124)));
        for (int id : ids) {
            List l = (List) MidletDriver.current(m);
            for (int i = 0; i < l.size(); i++) if (l.getString(i).equals(StringTable.get(id))) { MidletDriver.select(m, l, i); break; }
        }
        return MidletDriver.current(m);
    }

    static Alert alert() throws Exception {
        waitFor(() -> MidletDriver.current(m) instanceof Alert);
        return (Alert) MidletDriver.current(m);
    }

    static void dismiss() throws Exception {
        MidletDriver.fire(m, alert(), Alert.DISMISS_COMMAND);
    }

    @BeforeClass
    public static void startProgram() throws Exception {
        PAGES.put("/a.html", "<html><body><p>Hello</p>\n<p>World</p></body></html>");
        start("load", "");
    }

    @Test
    public void httpPageIsFetchedShownAndCounted() throws Exception {
        int in = StringTable.cacheUsed, out = StringTable.cacheFree;
        load(base + "/a.html");
        assertEquals("Hello World ", AppMain.canvas.view.page.getText(0, 1024));
        assertFalse(AppMain.canvas.view.page.isLocal());
        assertEquals(in + PAGES.get("/a.html").length(), StringTable.cacheUsed);
        assertTrue(StringTable.cacheFree > out);
    }

    @Test
    public void failedLoadShowsTheErrorPage() throws Exception {
        load(base + "/missing.html");
        assertEquals(StringTable.get(187) + " ", AppMain.canvas.view.page.getText(0, 1024));
    }

    @Test
    public void telLinkGoesToThePhoneAndLeavesThePage() throws Exception {
        String title = AppMain.canvas.view.page.getTitle();
        AppMain.canvas.view.open("tel:+15551234", false, false, null, null);
        Thread.sleep(300);
        assertEquals("tel:+15551234", AppMain.canvas.url);
        assertEquals(title, AppMain.canvas.view.page.getTitle());
        assertFalse(AppMain.canvas.loading);
    }

    // Ticks of a load asked for while one runs wait pollInterval; leaving the page ends the
    // loading state, and ticks stop 20 s after it.
    @Test
    public void pendingReloadAndLeavingThePage() throws Exception {
        BrowserPage c = AppMain.canvas;
        c.view.open(base + "/slow", false, false, null, null);
        long asked = System.currentTimeMillis();
        c.view.open(base + "/slow", false, false, null, null);
        assertTrue(c.pendingReload);
        waitFor(() -> !c.pendingReload);
        assertTrue(c.lastTick - asked >= StringTable.pollInterval);
        assertTrue(c.loading);
        menu();
        waitFor(() -> !c.loading);
        assertNotNull(c.pollTask);
        c.lastTick -= 20000;
        waitFor(() -> c.pollTask == null);
        AppMain.show(c);
        SLOW.countDown();
        waitFor(() -> c.view.page.getTitle().equals(base + "/slow") && !c.loading);
        Thread.sleep(200);
    }
}
