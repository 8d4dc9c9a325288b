import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;

/** The page text view (Save menu 282, 308): parts of 1024 characters, next/previous, paste, back. */
public class PageTextTest {
    @Test
    public void textViewPagesThroughTheWholePage() throws Exception {
        StringBuffer page = new StringBuffer();
        for (int i = 0; i < 30; i++) page.append("Line " + (i < 10 ? "0" : "") + i + " abcdefghijabcdefghijabcdefghijabcdefghijabcdefghijabcdefghij\n");
        PageLoadTest.PAGES.put("/long.html", page.toString());
        AppMain m = PageLoadTest.start("text", "");
        PageLoadTest.load(PageLoadTest.base + "/long.html");

        TextBox full = (TextBox) PageLoadTest.menu(126, 308);
        assertTrue(full.getString().startsWith("Line 00 ") && full.size() == 1024);
        assertFalse(MidletDriver.labels(full).contains("Paste"));
        String[] starts = {"Line 14 ", "Line 28 ", "Line 28 ", "Line 14 ", "Line 00 ", "Line 00 "};
        for (int i = 0; i < starts.length; i++) {
            MidletDriver.fire(m, i < 3 ? "Next" : "Previous");
            assertTrue(full.getString(), full.getString().startsWith(starts[i]));
        }
        MidletDriver.fire(m, "Back");
        assertSame(AppMain.canvas, MidletDriver.current(m));

        Display.getDisplay(m).callSerially(() -> AppMain.canvas.keyPressed('8'));
        TextBox preview = (TextBox) PageLoadTest.menu(126, 282);
        assertTrue(preview.getString().startsWith("Line 14 "));
        assertFalse(MidletDriver.labels(preview).contains("Next"));
        MidletDriver.fire(m, "Back");

        Clipboard.text = "http://127.0.0.1/x";
        full = (TextBox) PageLoadTest.menu(126, 308);
        MidletDriver.fire(m, "Paste");
        assertTrue(full.getString().contains(Clipboard.text) && full.size() == 1024 + Clipboard.text.length());
    }
}
