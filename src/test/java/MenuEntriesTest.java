/*
 * Walks four menu entries in turn and checks that each leaves the canvas as the current screen.
 * The plugins list closes with Back, the start page loads asynchronously, login shows an alert,
 * and clearing the cache empties PageStore.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Menu entries 128 (plugins), 132 (start page), 138 (clear cache), 280 (login): each returns to the browser. */
public class MenuEntriesTest {
    @Test
    public void entriesDoTheirPartAndReturnToTheBrowser() throws Exception {
        // The start attributes set the login name that entry 280's alert later shows as "ann".
        AppMain m = DelayedTaskTest.start("Login-Name: ann\nLogin-Password: secret\n");

        assertEquals(StringTable.get(128), DelayedTaskTest.menu(128).getTitle());
        MidletDriver.fire(m, "Back");
        assertSame(AppMain.canvas, DelayedTaskTest.cur());

        DelayedTaskTest.menu(125, 132);
        // The start page loads asynchronously, so wait for both its title and the end of loading.
        DelayedTaskTest.waitFor(() -> AppMain.canvas.view.page.getTitle().equals(StringTable.get(132)) && !AppMain.canvas.loading);
        assertSame(AppMain.canvas, DelayedTaskTest.cur());

        assertEquals(StringTable.get(280), DelayedTaskTest.menu(125, 280).getTitle());
        assertEquals("ann", DelayedTaskTest.alert());
        assertSame(AppMain.canvas, DelayedTaskTest.cur());

        // The cache must hold pages first, so that a count of 0 afterwards shows the clearing
        // worked.
        assertTrue(PageStore.count() > 0);
        assertEquals(StringTable.get(138), DelayedTaskTest.menu(127, 138).getTitle());
        MidletDriver.fire(m, StringTable.get(152));
        assertEquals(0, PageStore.count());
        assertSame(AppMain.canvas, DelayedTaskTest.cur());
    }
}
