/*
 * Starts AppMain once and checks its main menu from the browser page. The Menu command (text 124)
 * opens a List with five entries. Each of the first three entries opens a submenu whose last entry
 * (text 130) leads back to the main menu. The main menu's last entry returns to the browser page.
 * items() copies a List's strings into a java.util.List so whole menus compare with assertEquals,
 * and the other test classes reuse it.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.junit.BeforeClass;
import org.junit.Test;

public class AppMainTest {
    static AppMain midlet;

    @BeforeClass
    public static void start() throws Exception {
        // The MIDlet starts once for the class, and the test expects the browser page to be
        // showing right after the start.
        midlet = (AppMain) MidletDriver.start("AppMain");
    }

    @Test
    public void menuOpensEachSubmenuAndReturnsToBrowser() throws Exception {
        Displayable d = MidletDriver.current(midlet);
        assertTrue(d instanceof BrowserPage);
        MidletDriver.fire(midlet, d, MidletDriver.command(d, StringTable.get(124)));
        List menu = (List) MidletDriver.current(midlet);
        assertEquals(StringTable.get(124), menu.getTitle());
        assertEquals(Arrays.asList(StringTable.get(125), StringTable.get(126), StringTable.get(127), StringTable.get(128), StringTable.get(130)), items(menu));
        // Only entries 0 to 2 are opened, and their submenu titles are expected to be texts 125 +
        // i, that is 125, 126 and 127, the same texts as the entries chosen.
        for (int i = 0; i < 3; i++) {
            MidletDriver.select(midlet, menu, i);
            List sub = (List) MidletDriver.current(midlet);
            assertEquals(StringTable.get(125 + i), sub.getTitle());
            assertEquals(StringTable.get(130), sub.getString(sub.size() - 1));
            MidletDriver.select(midlet, sub, sub.size() - 1);
            menu = (List) MidletDriver.current(midlet);
            assertEquals(StringTable.get(124), menu.getTitle());
        }
        MidletDriver.select(midlet, menu, menu.size() - 1);
        assertTrue(MidletDriver.current(midlet) instanceof BrowserPage);
    }

    /**
     * The strings come out in display order, so assertEquals also checks the order of the entries.
     */
    static java.util.List<String> items(List l) {
        java.util.List<String> r = new java.util.ArrayList<String>();
        for (int i = 0; i < l.size(); i++) r.add(l.getString(i));
        return r;
    }
}
