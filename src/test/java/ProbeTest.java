import static org.junit.Assert.*;

import java.net.ServerSocket;

import javax.microedition.lcdui.Alert;

import org.junit.Test;

/** DelayedTask's server probe (action 9): answer, error status, no server. */
public class ProbeTest {
    @Test
    public void probeAlertFollowsTheServersAnswer() throws Exception {
        PageLoadTest.rootStatus = 200;
        AppMain m = PageLoadTest.start("probe", "");
        assertEquals(StringTable.get(108), PageLoadTest.alert().getString());
        PageLoadTest.dismiss();
        assertSame(AppMain.canvas, MidletDriver.current(m));

        PageLoadTest.rootStatus = 500;
        new DelayedTask(AppMain.canvas, 9).run();
        assertSame(AppMain.canvas, MidletDriver.current(m));

        ServerSocket closed = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
        closed.close();
        StringTable.baseUrl = "http://127.0.0.1:" + closed.getLocalPort() + "/";
        new DelayedTask(AppMain.canvas, 9).run();
        String text = ((Alert) MidletDriver.current(m)).getString();
        assertTrue(text, text.startsWith(StringTable.get(109).substring(0, StringTable.get(109).indexOf("%s"))));
        assertTrue(text, text.endsWith(StringTable.baseUrl));
    }
}
