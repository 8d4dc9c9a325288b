/*
 * Tests the settings menus against a JAD that sets Platform, Light-Api, Storage 4 and two server
 * hosts, with record stores kept in files under the id browsermenu. open() walks from the browser
 * into menu entries by text id, and home() backs out by choosing each List's last entry until the
 * browser page shows. restart() drops AppMain.canvas and launches again. Before a restart, tests
 * overwrite the static state (backlight, parts, proxy, key map) so that the values seen afterwards
 * must come from RMS.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.TimerTask;

import javax.microedition.lcdui.*;

import org.junit.BeforeClass;
import org.junit.Test;

import com.siemens.mp.game.Light;

// The settings menu's entries, from the program's start; "restart" starts the MIDlet again on the same RMS files.
public class BrowserMenuTest {
    static AppMain midlet;
    static String[] args;

    @BeforeClass
    public static void start() throws Exception {
        // The record store folder of earlier runs is deleted, so no saved settings are there at
        // start.
        File home = new File(System.getProperty("user.home"), ".microemulator/browsermenu");
        delete(home);
        File jad = new File("target/browsermenu.jad");
        FileWriter w = new FileWriter(jad);
        w.write("Platform: 2\nLight-Api: 2\nStorage: 4\nServer-Hosts: 127.0.0.1:9, 127.0.0.1:7\n");
        w.close();
        args = new String[] {"--rms", "file", "--id", "browsermenu", "--propertiesjad", jad.getPath()};
        launch();
    }

    static void delete(File f) {
        File[] in = f.listFiles();
        if (in != null) for (File g : in) delete(g);
        f.delete();
    }

    // Starts the MIDlet and dismisses the server probe's alert (the hosts can't be reached).
    static void launch() throws Exception {
        midlet = (AppMain) MidletDriver.start("AppMain", args);
        long end = System.currentTimeMillis() + 5000;
        // Fails the assertion if no Alert shows within 5 s, polling every 20 ms.
        while (!(MidletDriver.current(midlet) instanceof Alert)) {
            assertTrue(System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
        MidletDriver.fire(midlet, MidletDriver.current(midlet), Alert.DISMISS_COMMAND);
        assertTrue(MidletDriver.current(midlet) instanceof BrowserPage);
    }

    // A new program start: the browser screen and the settings are made again.
    static void restart() throws Exception {
        // Only the canvas is cleared; the other statics keep whatever the test set before calling.
        AppMain.canvas = null;
        launch();
    }

    @Test
    public void statisticsShowsCountersAndClearResetsThem() throws Exception {
        // 204800 bytes are 200 KB (204800 / 1024), shown as "200 KB/0 B" under text 163. cacheUsed
        // 300 and cacheFree 7 show as "300 B/7 B" under text 162.
        DownloadController.fetchCount = 204800;
        StringTable.cacheUsed = 300;
        StringTable.cacheFree = 7;
        // Giving the app a FileBrowser lets the test check that clearing also sets it back to
        // null.
        midlet.files = new FileBrowser(midlet);
        Form f = (Form) open(127, 137);
        java.util.List<String> text = MidletDriver.formText(f);
        assertTrue(text.toString(), text.contains(StringTable.get(162) + "=300 B/7 B") && text.contains(StringTable.get(163) + "=200 KB/0 B"));
        // staticMemory is false here, so the memory line shows memoryLimit followed by
        // "(Dynamic)".
        assertTrue(text.contains(StringTable.get(290) + "=" + StringTable.memoryLimit + " B (Dynamic)"));
        // The command with text 150 zeroes both counter pairs and fetchCount and drops the
        // FileBrowser. Text 149 then closes the form.
        MidletDriver.fire(midlet, StringTable.get(150));
        assertTrue(MidletDriver.formText((Form) MidletDriver.current(midlet)).contains(StringTable.get(162) + "=0 B/0 B"));
        assertEquals(0, DownloadController.fetchCount);
        assertNull(midlet.files);
        MidletDriver.fire(midlet, StringTable.get(149));
        home();
    }

    @Test
    public void blinkSavedIsRunningAfterRestart() throws Exception {
        // The light is switched off first, so lit() can only pass if the blink task turns it on.
        BacklightController.setLight(false);
        Form f = (Form) open(126, 135);
        Gauge g = (Gauge) f.get(0);
        g.setValue(3);
        // The form's listener is told of the change, and it raises the gauge value 3 to 10.
        midlet.menu.itemStateChanged(g);
        assertEquals(10, g.getValue());
        check(f, true, 154);
        assertTrue(lit());   // the blink task lit it
        home();
        BacklightController.setBlinking(false);
        BacklightController.setLight(false);
        // 95 is set so that reading back 10 after the restart shows that the saved period was
        // loaded.
        BacklightController.flashPeriod = 95;
        restart();
        assertEquals(10, BacklightController.flashPeriod);
        assertTrue(lit());
        // Cancel (text 155) with the box cleared leaves blinking on, while Save (text 154) with
        // the box cleared stops it.
        check(open(126, 135), false, 155);
        assertTrue(BacklightController.active);   // Cancel discarded
        check(open(135), false, 154);
        assertFalse(BacklightController.active);  // Save stopped it
        home();
    }

    @Test
    public void timeoutLightsAndSchedulesOff() throws Exception {
        BacklightController.setLight(false);
        Form f = (Form) open(129);
        ((Gauge) f.get(0)).setValue(2);
        check(f, true, 154);
        assertTrue(Light.on);
        Field off = BacklightController.class.getDeclaredField("offTask");
        off.setAccessible(true);
        TimerTask task = (TimerTask) off.get(null);
        // The off task must be due about 2 × 60000 ms from now, within 3 s. Running it directly
        // turns the light off without waiting.
        assertEquals(System.currentTimeMillis() + 2 * 60000, task.scheduledExecutionTime(), 3000);
        task.run();
        assertFalse(Light.on);
        home();
        // 30 is set before the restart, so reading back 2 shows the saved timeout was loaded.
        BacklightController.timeoutMinutes = 30;
        restart();
        assertEquals(2, BacklightController.timeoutMinutes);
    }

    @Test
    public void proxySettingsAreKept() throws Exception {
        Form f = (Form) open(127, 287);
        ChoiceGroup toggle = (ChoiceGroup) f.get(0);
        TextField address = (TextField) f.get(1);
        // The proxy address stays uneditable until the toggle is checked and the listener has run,
        // and then it takes URL input.
        assertEquals(TextField.UNEDITABLE, address.getConstraints());
        toggle.setSelectedIndex(0, true);
        midlet.menu.itemStateChanged(toggle);
        assertEquals(TextField.URL, address.getConstraints());
        address.setString("127.0.0.1:3128");
        ChoiceGroup hosts = (ChoiceGroup) f.get(5);
        assertEquals("127.0.0.1:7", hosts.getString(1));
        hosts.setSelectedIndex(2, true);
        ((TextField) f.get(6)).setString("127.0.0.1:5");
        MidletDriver.fire(midlet, f, MidletDriver.command(f, StringTable.get(154)));
        assertEquals("http://127.0.0.1:5/", StringTable.baseUrl);
        home();
        // Clearing the proxy statics and baseUrl before the restart means the form's values must
        // come from RMS.
        AppMain.proxyEnabled = false;
        AppMain.proxyAddress = AppMain.customHost = StringTable.baseUrl = "";
        restart();
        f = (Form) open(127, 287);
        assertTrue(((ChoiceGroup) f.get(0)).isSelected(0));
        assertEquals(TextField.URL, ((TextField) f.get(1)).getConstraints());
        assertEquals("127.0.0.1:3128", ((TextField) f.get(1)).getString());
        // Form text entries 5 and 6 must read as the host choice (label 289) showing text 297, and
        // the custom host.
        assertEquals(Arrays.asList(StringTable.get(289) + "=" + StringTable.get(297), "=127.0.0.1:5"), MidletDriver.formText(f).subList(5, 7));
        MidletDriver.fire(midlet, f, MidletDriver.command(f, StringTable.get(155)));
        home();
    }

    @Test
    public void partsAreKeptAndSavedToKeyFile() throws Exception {
        Form f = (Form) open(127, 274);
        // A three-part value is taken, and the two-part "x.y" leaves the kept parts as a, b and c.
        edit(f, "a.b.c", 154);
        edit(f, "x.y", 154);
        assertEquals("a.b.c", StringTable.domainA + "." + StringTable.domainB + "." + StringTable.domainC);
        home();
        StringTable.domainA = StringTable.domainB = StringTable.domainC = null;
        restart();
        f = (Form) open(127, 274);
        assertEquals("a.b.c", ((TextField) f.get(0)).getString());
        // The command with text 277 opens the file manager to save a key file, and text 242 on the
        // RMS:/ listing asks for a name.
        MidletDriver.fire(midlet, f, MidletDriver.command(f, StringTable.get(277)));
        MidletDriver.fire(midlet, rmsFolder(), MidletDriver.command(MidletDriver.current(midlet), StringTable.get(242)));
        Form name = (Form) MidletDriver.current(midlet);
        ((TextField) name.get(0)).setString("k1");
        MidletDriver.fire(midlet, name, MidletDriver.command(name, StringTable.get(149)));
        List dir = (List) MidletDriver.waitForTitle(midlet, "RMS:/", 3000);
        // The typed name k1 is listed as k1.key, the second entry of the listing.
        assertEquals("k1.key", dir.getString(1));
        MidletDriver.fire(midlet, dir, MidletDriver.command(dir, StringTable.get(151)));
        // An empty value is accepted and makes domainA empty, so the load that follows must bring
        // a.b.c back.
        edit(f, "", 154);
        assertEquals("", StringTable.domainA);
        f = (Form) open(274);
        MidletDriver.fire(midlet, f, MidletDriver.command(f, StringTable.get(278)));
        // The command with text 278 loads a key file, and entry 1 is the k1.key saved above.
        MidletDriver.select(midlet, rmsFolder(), 1);
        MidletDriver.waitForTitle(midlet, StringTable.get(274), 3000);
        assertEquals("a.b.c", ((TextField) f.get(0)).getString());
        MidletDriver.fire(midlet, f, MidletDriver.command(f, StringTable.get(155)));
        home();
    }

    @Test
    public void keyFileLoadTakesAnyCaseAndAVanishedFileLeavesTheFileManagerWorking() throws Exception {
        FileStorage s = midlet.fileBrowser().storage;
        // The name is upper case, and its contents still load into the form.
        s.setKey("/RMS:/UP.KEY");
        s.write("u.v.w".getBytes());
        s.setKey("/RMS:/gone.key");
        s.write("g.h.i".getBytes());
        Form f = (Form) open(127, 274);
        MidletDriver.fire(midlet, f, MidletDriver.command(f, StringTable.get(278)));
        List dir = rmsFolder();
        MidletDriver.select(midlet, dir, AppMainTest.items(dir).indexOf("UP.KEY"));
        MidletDriver.waitForTitle(midlet, StringTable.get(274), 3000);
        assertEquals("u.v.w", ((TextField) f.get(0)).getString());
        MidletDriver.fire(midlet, f, MidletDriver.command(f, StringTable.get(278)));
        dir = rmsFolder();
        // The listed file is gone before it is chosen: its load fails, and the next listing still shows.
        s.setKey("/RMS:/gone.key");
        s.deleteStore();
        MidletDriver.select(midlet, dir, AppMainTest.items(dir).indexOf("gone.key"));
        // After the failed load, closing with text 151 and opening with text 278 again must still
        // give a listing that holds UP.KEY.
        MidletDriver.fire(midlet, dir, MidletDriver.command(dir, StringTable.get(151)));
        MidletDriver.fire(midlet, f, MidletDriver.command(f, StringTable.get(278)));
        assertTrue(AppMainTest.items(rmsFolder()).contains("UP.KEY"));
        MidletDriver.fire(midlet, MidletDriver.current(midlet), MidletDriver.command(MidletDriver.current(midlet), StringTable.get(151)));
        MidletDriver.fire(midlet, f, MidletDriver.command(f, StringTable.get(155)));
        home();
    }

    // The file manager's listing of the RMS storage, through its drive list.
    static List rmsFolder() throws Exception {
        Displayable d = MidletDriver.current(midlet);
        // When the drive list (text 237) shows, entry 0 is chosen as the RMS drive. The loop waits
        // at most 3 s for the "RMS:/" title.
        for (long end = System.currentTimeMillis() + 3000; !"RMS:/".equals(d.getTitle()); d = MidletDriver.current(midlet)) {
            if (StringTable.get(237).equals(d.getTitle())) MidletDriver.select(midlet, (List) d, 0);
            assertTrue(System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
        return (List) d;
    }

    @Test
    public void keyMapAssignsKeepsAndCancels() throws Exception {
        // Cancel (text 155) after assigning keeps key 3 at action 2. Save (text 154) and a restart
        // keep action 5.
        assign(7);
        List keys = (List) MidletDriver.current(midlet);
        assertEquals("3: " + BrowserPage.actions[7], keys.getString(2));
        MidletDriver.fire(midlet, keys, MidletDriver.command(keys, StringTable.get(155)));
        assertEquals(2, BrowserPage.keyActions[3]);   // no map kept yet: the first one
        home();
        assign(5);
        MidletDriver.fire(midlet, StringTable.get(154));
        MidletDriver.fire(midlet, StringTable.get(151));   // Close: tools menu, then main menu
        assertEquals(StringTable.get(124), MidletDriver.current(midlet).getTitle());
        MidletDriver.fire(midlet, StringTable.get(151));
        // Resetting the entry before the restart means the 5 read afterwards must come from RMS.
        BrowserPage.keyActions[3] = 2;
        restart();
        assertEquals(5, BrowserPage.keyActions[3]);
    }

    // Key 3 (third entry) gets action a: the action list shows the current one, Back assigns.
    static void assign(int a) {
        // Entry 32 of the tools menu lists keys, and entry 2 is key 3.
        MidletDriver.select(midlet, (List) open(127, 32), 2);
        List actions = (List) MidletDriver.current(midlet);
        // The action list opens with the key's current action selected.
        assertEquals(BrowserPage.keyActions[3], actions.getSelectedIndex());
        actions.setSelectedIndex(a, true);
        MidletDriver.fire(midlet, actions, MidletDriver.command(actions, StringTable.get(149)));
    }

    static boolean lit() throws InterruptedException {
        // Waits at most 100 × 20 ms, 2 s, for the light to turn on.
        for (int i = 0; !Light.on && i < 100; i++) Thread.sleep(20);
        return Light.on;
    }

    // Sets the check box of a backlight form, then fires the command with that text.
    static void check(Displayable f, boolean on, int command) {
        ((ChoiceGroup) ((Form) f).get(1)).setSelectedIndex(0, on);
        MidletDriver.fire(midlet, f, MidletDriver.command(f, StringTable.get(command)));
    }

    static void edit(Form f, String text, int command) {
        ((TextField) f.get(0)).setString(text);
        MidletDriver.fire(midlet, f, MidletDriver.command(f, StringTable.get(command)));
    }

    // Back (text 130) on each menu up to the browser.
    static void home() {
        Displayable d;
        while ((d = MidletDriver.current(midlet)) instanceof List) MidletDriver.select(midlet, (List) d, ((List) d).size() - 1);
        assertTrue(d instanceof BrowserPage);
    }

    // From the browser (Menu) or a menu, the entries with these texts.
    static Displayable open(int... ids) {
        Displayable d = MidletDriver.current(midlet);
        // From the browser page, Menu (text 124) is fired first, so ids begin inside the main
        // menu.
        if (d instanceof BrowserPage) MidletDriver.fire(midlet, d, MidletDriver.command(d, StringTable.get(124)));
        for (int id : ids) {
            List l = (List) MidletDriver.current(midlet);
            int i = 0;
            while (i < l.size() && !l.getString(i).equals(StringTable.get(id))) i++;
            assertTrue(l.getTitle() + " " + AppMainTest.items(l), i < l.size());
            MidletDriver.select(midlet, l, i);
        }
        return MidletDriver.current(midlet);
    }
}
