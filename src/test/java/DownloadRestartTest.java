import static org.junit.Assert.*;

import javax.microedition.lcdui.List;
import org.junit.Test;

/** Runs after DownloadControllerTest (alphabetical order), whose history test ended the program. */
public class DownloadRestartTest {
    @Test
    public void historySurvivesRestart() throws Exception {
        DownloadControllerTest.start();
        DownloadControllerTest.open();
        DownloadControllerTest.fire(181);
        List h = (List) DownloadControllerTest.now();
        assertEquals(29, h.size());
        assertTrue(h.getString(0).endsWith("/h2.txt"));
    }
}
