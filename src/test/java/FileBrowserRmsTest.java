/*
 * Checks the file manager on storage 4, where files are RMS records. It seeds two records through
 * RmsStorage, lists the RMS root, renames one, shows its info, deletes the other and opens the
 * last one as a page. Each step is checked both on screen and in storage. FileBrowserJsrTest
 * starts the app and does the navigation; the steps must run in this order, since each one acts on
 * the screen the one before it left.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.*;

import org.junit.Test;

/** The file manager (Tools, File manager) on storage 4: files kept in RMS. */
public class FileBrowserRmsTest {
    /**
     * Points a new RmsStorage at key /RMS:/name and writes data only when it is non-null; with
     * null it just selects the record, so read or exists can be checked.
     */
    static RmsStorage file(String name, String data) {
        RmsStorage s = new RmsStorage();
        s.setKey("/RMS:/" + name);
        if (data != null) s.write(data.getBytes());
        return s;
    }

    @Test
    public void listsRenamesDescribesRunsAndDeletes() throws Exception {
        AppMain m = FileBrowserJsrTest.open(4);
        file("a.txt", "first");
        file("b.txt", "second");
        FileBrowserJsrTest.fileManager(m);
        assertEquals(StringTable.get(237) + " [RMS:/]", FileBrowserJsrTest.listing(MidletDriver.current(m)));
        List l = (List) FileBrowserJsrTest.on(m, "RMS:/", -1);
        assertEquals("RMS:/ [.., a.txt, b.txt]", FileBrowserJsrTest.listing(l));
        for (int id : new int[] {232, 233, 235, 309}) assertFalse(MidletDriver.labels(l).contains(StringTable.get(id)));
        ((TextField) ((Form) FileBrowserJsrTest.on(m, "a.txt", 236)).get(0)).setString("c.txt");
        FileBrowserJsrTest.fire(m, 149);
        // After the rename's OK, firing 152 gives the refreshed list, with c.txt listed after
        // b.txt.
        assertEquals("RMS:/ [.., b.txt, c.txt]", FileBrowserJsrTest.listing(FileBrowserJsrTest.fire(m, 152)));
        // The rename kept the record's bytes: c.txt still holds a.txt's "first".
        assertEquals("first", new String(file("c.txt", null).read()));
        Form info = (Form) FileBrowserJsrTest.on(m, "c.txt", 183);
        assertEquals(StringTable.get(246) + "=RMS:/c.txt", MidletDriver.formText(info).get(0));
        FileBrowserJsrTest.fire(m, 149);
        FileBrowserJsrTest.on(m, "b.txt", 182);
        assertEquals("RMS:/ [.., c.txt]", FileBrowserJsrTest.listing(FileBrowserJsrTest.fire(m, 152)));
        assertFalse(file("b.txt", null).exists());
        Page start = AppMain.canvas.view.page;
        FileBrowserJsrTest.on(m, "c.txt", 300);
        // The opened file shows as page text: its content followed by a space.
        assertEquals("first ", FileBrowserJsrTest.page(m, start).getText(0, 1024));
        // New files saved one right after another, as an export's icons, keep their own data.
        RmsStorage s = file("x", null);
        // One RmsStorage is moved with setKey to 0.png through 19.png, one byte each; reading
        // every key back must give its own index.
        for (int i = 0; i < 20; i++) {
            s.setKey("/RMS:/" + i + ".png");
            s.write(new byte[] {(byte) i});
        }
        for (int i = 0; i < 20; i++) assertEquals(i, file(i + ".png", null).read()[0]);
    }
}
