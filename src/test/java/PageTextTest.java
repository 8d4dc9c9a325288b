/*
 * Loads a 30-line page and pages through it in the text view: Next and Previous stop at the ends,
 * Back returns to the canvas, and view 282 starts where the canvas scrolled to. Paste grows the
 * view to take the clipboard.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;

/** The page text view (Save menu 282, 308): parts of 1024 characters, next/previous, paste, back. */
public class PageTextTest {
    @Test
    public void textViewPagesThroughTheWholePage() throws Exception {
        StringBuffer page = new StringBuffer();
        // Each line is "Line NN ", 60 x characters and a line separator, so a 1024-character part
        // covers about 14 lines.
        for (int i = 0; i < 30; i++) page.append(String.format("Line %02d %s%n", i, new String(new char[60]).replace('\0', 'x')));
        DelayedTaskTest.PAGES.put("/long.html", page.toString());
        AppMain m = DelayedTaskTest.start("");
        DelayedTaskTest.load(DelayedTaskTest.base + "/long.html");

        TextBox full = (TextBox) DelayedTaskTest.menu(126, 308);
        assertTrue(full.getString().startsWith("Line 00 ") && full.size() == 1024);
        assertFalse(MidletDriver.labels(full).contains("Paste"));
        int[] starts = {14, 28, 28, 14, 0, 0};
        for (int i = 0; i < 6; i++) {
            MidletDriver.fire(m, i < 3 ? "Next" : "Previous");
            assertTrue(full.getString().startsWith(String.format("Line %02d ", starts[i])));
        }
        MidletDriver.fire(m, "Back");
        assertSame(AppMain.canvas, DelayedTaskTest.cur());

        Display.getDisplay(m).callSerially(() -> AppMain.canvas.keyPressed('8'));
        TextBox part = (TextBox) DelayedTaskTest.menu(126, 282);
        assertTrue(part.getString().startsWith("Line 14 ") && !MidletDriver.labels(part).contains("Next"));
        MidletDriver.fire(m, "Back");

        Clipboard.text = "http://127.0.0.1/x";
        full = (TextBox) DelayedTaskTest.menu(126, 308);
        MidletDriver.fire(m, "Paste");
        // The size limit grows by exactly the clipboard length, so the pasted URL fits next to the
        // full 1024 characters.
        assertTrue(full.getString().contains(Clipboard.text) && full.size() == 1024 + Clipboard.text.length());
    }
}
