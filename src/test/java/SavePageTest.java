import static org.junit.Assert.*;

import javax.microedition.lcdui.List;

import org.junit.Test;

/** Save page (Save menu 133, file manager mode 5, name.oms) and open page (134, mode 6). */
public class SavePageTest {
    @Test
    public void pageIsSavedAndOpenedFromItsFile() throws Exception {
        DelayedTaskTest.PAGES.put("/a.html", "Hello\nWorld");
        AppMain m = DelayedTaskTest.start("");
        DelayedTaskTest.load(DelayedTaskTest.base + "/a.html");
        byte[] page = AppMain.canvas.view.page.elements;
        DelayedTaskTest.menu(126, 133);
        TextSaveSendTest.saveAs(m, "pg");
        m.files.storage.setKey("/RMS:/pg.oms");
        assertArrayEquals(page, m.files.storage.read());

        DelayedTaskTest.menu(126, 134);
        DelayedTaskTest.waitFor(() -> MidletDriver.labels(DelayedTaskTest.cur()).contains(StringTable.get(243)));
        assertEquals("pg.oms", ((List) DelayedTaskTest.cur()).getString(1));
        MidletDriver.select(m, (List) DelayedTaskTest.cur(), 1);
        // The file manager's task shows the browser after it asked for the page: wait for both.
        DelayedTaskTest.waitFor(() -> AppMain.canvas.view.page.getTitle().equals("pg.oms") && !AppMain.canvas.loading
                && DelayedTaskTest.cur() == AppMain.canvas);
        assertTrue(AppMain.canvas.view.page.isLocal());
        assertArrayEquals(page, AppMain.canvas.view.page.elements);
        assertEquals(-1, DelayedTaskTest.index((List) DelayedTaskTest.menu(126), 133));
    }
}
