import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Links the phone handles (DelayedTask action 7): tel: keeps the program, a .jad link ends it. */
public class LinkTest {
    @Test
    public void phoneLinksGoToPlatformRequest() throws Exception {
        AppMain m = DelayedTaskTest.start("");
        DelayedTaskTest.open("tel:+15551234");
        Thread.sleep(300);
        assertEquals("tel:+15551234", AppMain.canvas.url);
        assertEquals("", AppMain.canvas.view.page.getTitle());
        assertSame(m, MIDletBridge.getCurrentMIDlet());

        DelayedTaskTest.open(DelayedTaskTest.base + "/app.jad");
        DelayedTaskTest.waitFor(() -> MIDletBridge.getCurrentMIDlet() != m);
    }
}
