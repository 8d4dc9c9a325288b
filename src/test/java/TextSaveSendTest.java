/*
 * Saves the text view's content through the file manager and sends it by SMS twice. saveAs is the
 * shared route through the file manager's save: the RMS root, the save command, a name, then OK.
 * It is also used by SavePageTest. The sends are checked by their alert and by the file the first
 * one writes to the outbox folder.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

/** The text view's save (file manager mode 9, name.txt) and send (PhoneTextBox, then SmsSender). */
public class TextSaveSendTest {
    // In the file manager: into the RMS root, the mode's save command, the name, OK.
    static void saveAs(AppMain m, String name) throws Exception {
        // An empty pathStack means the file manager opened on its list of roots (title 237); item
        // 0 is then entered first.
        if (AppMain.pathStack.isEmpty()) {
            DelayedTaskTest.waitFor(() -> DelayedTaskTest.cur().getTitle().equals(StringTable.get(237)));
            MidletDriver.select(m, (List) DelayedTaskTest.cur(), 0);
        }
        DelayedTaskTest.waitFor(() -> MidletDriver.labels(DelayedTaskTest.cur()).contains(StringTable.get(242)));
        MidletDriver.fire(m, StringTable.get(242));
        ((TextField) ((Form) DelayedTaskTest.cur()).get(0)).setString(name);
        MidletDriver.fire(m, StringTable.get(149));
        // The task is finished once a List is back on screen, so callers can read the storage
        // right away.
        DelayedTaskTest.waitFor(() -> DelayedTaskTest.cur() instanceof List);
    }

    @Test
    public void textIsSavedAndSentBySms() throws Exception {
        DelayedTaskTest.PAGES.put("/a.html", "Hello\nWorld");
        AppMain m = DelayedTaskTest.start("");
        DelayedTaskTest.load(DelayedTaskTest.base + "/a.html");
        TextBox text = (TextBox) DelayedTaskTest.menu(126, 308);
        MidletDriver.fire(m, "Save");
        saveAs(m, "notes");
        m.files.storage.setKey("/RMS:/notes.txt");
        // The saved file holds the view's text, "Hello World ", not the page's raw "Hello\nWorld".
        assertEquals("Hello World ", new String(m.files.storage.read()));

        File outbox = new File("target/outbox");
        outbox.mkdirs();
        for (File f : outbox.listFiles()) f.delete();
        System.setProperty("sms.outbox", outbox.getPath());
        // The first send, with sms.outbox pointing at the cleared folder, must alert 82; the
        // property is then set to target/none, so the second send must alert 83.
        for (int result : new int[] {82, 83}) {
            MidletDriver.fire(m, text, MidletDriver.command(text, "Send"));
            ((TextBox) DelayedTaskTest.cur()).setString("+1555.1234");
            MidletDriver.fire(m, "OK");
            assertEquals(StringTable.get(result), DelayedTaskTest.alert());
            System.setProperty("sms.outbox", "target/none");
        }
        // Only the first send wrote a file, 1.txt: the SMS address on one line, then the text.
        assertEquals("sms://+15551234:5000\nHello World ", new String(Files.readAllBytes(new File(outbox, "1.txt").toPath())));
    }
}
