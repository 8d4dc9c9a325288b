import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Comparator;
import java.util.concurrent.Executors;

import javax.microedition.lcdui.*;

import org.junit.Test;

/**
 * The file manager (mode 2) and a download on a vendor phone; the subclasses start the phone.
 */
public abstract class VendorPhoneTest {
    static AppMain midlet;
    static String base;
    static final byte[] BODY = new byte[10240];

    // Serves BODY at any path but "/" (404, so the start probe shows no alert); "/slow..." sends
    // 1 KB every 200 ms.
    static void startPhone(String name, String attributes, File root, String... args) throws Exception {
        for (int i = 0; i < BODY.length; i++) BODY[i] = (byte) i;
        if (root.exists()) Files.walk(root.toPath()).sorted(Comparator.reverseOrder()).map(java.nio.file.Path::toFile).forEach(File::delete);
        root.mkdirs();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            ex.sendResponseHeaders(path.equals("/") ? 404 : 200, path.equals("/") ? -1 : BODY.length);
            try (OutputStream out = ex.getResponseBody()) {
                for (int i = 0; !path.equals("/") && i < BODY.length; i += 1024) {
                    out.write(BODY, i, 1024);
                    out.flush();
                    if (path.startsWith("/slow")) Thread.sleep(200);
                }
            } catch (Exception e) {
            }
        });
        server.start();
        base = "127.0.0.1:" + server.getAddress().getPort();
        File jad = new File("target/" + name + ".jad");
        Files.write(jad.toPath(), (attributes + "Server-Hosts: " + base + "\n").getBytes());
        java.util.List<String> all = new java.util.ArrayList<>(Arrays.asList(args));
        all.addAll(Arrays.asList("--propertiesjad", jad.getPath()));
        midlet = (AppMain) MidletDriver.start("AppMain", all.toArray(new String[0]));
    }

    // Where the file manager's first root and the download folder are on disk, and their names.
    abstract File root();
    abstract String rootName();

    @Test
    public void fileManagerCommands() throws Exception {
        File docs = new File(root(), "docs");
        docs.mkdirs();
        Files.write(new File(docs, "a.txt").toPath(), "hello".getBytes());
        List top = open((List) menu(127, 136), rootName());
        // Show hidden is offered on storage 2 only.
        assertEquals(AppMain.storageType == 2, MidletDriver.labels(top).contains(StringTable.get(309)));
        List made = (List) name(press(top, null, 235), "new");
        assertEquals(rootName() + "new/", made.getTitle());
        assertTrue(new File(root(), "new").isDirectory());
        List list = open(open(made, ".."), "docs/");
        list = (List) press(name(press(list, "a.txt", 236), "b.txt"), null, 152);
        assertEquals(Arrays.asList("..", "b.txt"), AppMainTest.items(list));
        press(list, "b.txt", 232);
        list = (List) press(open(open(list, ".."), "new/"), null, 234);
        press(list, "b.txt", 233);
        top = (List) press(open(list, ".."), null, 234);
        assertTrue(AppMainTest.items(top).containsAll(Arrays.asList("docs/", "new/", "b.txt")));
        assertTrue(new File(docs, "b.txt").exists() && !new File(root(), "new/b.txt").exists());
        Form info = (Form) press(top, "docs/", 183);
        assertEquals(Arrays.asList(StringTable.get(246) + "=" + rootName() + "docs/", StringTable.get(201) + "=5" + StringTable.get(158)),
                MidletDriver.formText(info).subList(0, 2));
        press(press(press(info, null, 149), "b.txt", 182), null, 152);
        assertFalse(new File(root(), "b.txt").exists());
    }

    @Test
    public void downloadAsksProgressesPausesAndCancels() throws Exception {
        File target = new File(root(), "data.bin");
        Files.write(target.toPath(), "old".getBytes());
        Form form = (Form) menu(125, 131);
        go(form, "/data.bin");
        press(alert(273), null, 152);
        Form progress = finished();
        assertArrayEquals(BODY, Files.readAllBytes(target.toPath()));
        assertEquals(StringTable.get(207) + "100%", progress.getTitle());
        assertEquals(10, ((Gauge) progress.get(1)).getValue());

        File slow = new File(root(), "slow.bin");
        go(form, "/slow.bin");
        press(running(slow), null, 205);
        finished();
        assertTrue(slow.length() > 0 && slow.length() < BODY.length);

        go(form, "/slow.bin");
        press(alert(273), null, 152);
        press(running(slow), null, 206);
        assertSame(form, MidletDriver.current(midlet));
        assertFalse(AppMain.busy);
        assertTrue(slow.length() < BODY.length);
    }

    // Opens the menu, its entry (text id) and that submenu's entry; returns the screen shown.
    static Displayable menu(int entry, int subEntry) throws Exception {
        AppMain.show(AppMain.canvas);
        List menu = (List) press(MidletDriver.current(midlet), null, 124);
        // The menu opens where it was left; Back leads to the main menu.
        if (!menu.getTitle().equals(StringTable.get(124))) menu = open(menu, StringTable.get(130));
        List sub = open(menu, StringTable.get(entry));
        return open(sub, StringTable.get(subEntry));
    }

    // Selects the named item of a list; returns the screen shown then.
    @SuppressWarnings("unchecked")
    static <T extends Displayable> T open(List list, String item) throws Exception {
        MidletDriver.select(midlet, list, AppMainTest.items(list).indexOf(item));
        return (T) settle();
    }

    // Fires command id on d, with the named item selected first; returns the screen shown then.
    static Displayable press(Displayable d, String item, int id) throws Exception {
        if (item != null) ((List) d).setSelectedIndex(AppMainTest.items((List) d).indexOf(item), true);
        MidletDriver.fire(midlet, d, MidletDriver.command(d, StringTable.get(id)));
        return settle();
    }

    // Types a name into the form and fires OK.
    static Displayable name(Displayable form, String name) throws Exception {
        ((TextField) ((Form) form).get(0)).setString(name);
        return press(form, null, 149);
    }

    // Waits until the file browser's task is done, then returns the current screen.
    static Displayable settle() throws Exception {
        Field worker = FileBrowser.class.getDeclaredField("worker");
        worker.setAccessible(true);
        long end = System.currentTimeMillis() + 5000;
        while (midlet.files != null && worker.get(midlet.files) != null) {
            assertTrue(System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
        return MidletDriver.current(midlet);
    }

    static Alert alert(int title) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        Displayable d;
        while (!((d = MidletDriver.current(midlet)) instanceof Alert) || !StringTable.get(title).equals(d.getTitle())) {
            assertTrue("at " + d.getTitle(), System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
        return (Alert) d;
    }

    // Waits until the download has written to f; returns its progress form.
    static Displayable running(File f) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        Displayable d;
        while (f.length() == 0 || !MidletDriver.labels(d = MidletDriver.current(midlet)).contains(StringTable.get(206))) {
            assertTrue(System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
        return d;
    }

    // Waits until the download ends: its progress form offers only Close; returns that form.
    static Form finished() throws Exception {
        long end = System.currentTimeMillis() + 5000;
        Form f;
        // Each progress update makes a new form, and the field is null for a moment.
        while ((f = midlet.downloads.progressForm) == null || !MidletDriver.labels(f).equals(Arrays.asList(StringTable.get(151)))) {
            assertTrue(System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
        return f;
    }

    // Types the URL, which makes the file name, and fires Go; then waits for the first kilobyte.
    static void go(Form form, String path) throws Exception {
        TextField url = (TextField) form.get(0);
        url.setString("http://" + base + path);
        midlet.downloads.itemStateChanged(url);
        MidletDriver.fire(midlet, form, MidletDriver.command(form, StringTable.get(178)));
    }
}
