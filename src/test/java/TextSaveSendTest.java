import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

/** The text view's save (file manager mode 9, name.txt) and send (PhoneTextBox, SmsSender). */
public class TextSaveSendTest {
    // In the file manager: into the RMS root, the mode's command, the name, OK.
    static void saveAs(AppMain m, String name) throws Exception {
        if (AppMain.pathStack.isEmpty()) {
            PageLoadTest.waitFor(() -> StringTable.get(237).equals(MidletDriver.current(m).getTitle()));
            MidletDriver.select(m, (List) MidletDriver.current(m), 0);
        }
        PageLoadTest.waitFor(() -> MidletDriver.labels(MidletDriver.current(m)).contains(StringTable.get(242)));
        MidletDriver.fire(m, StringTable.get(242));
        ((TextField) ((Form) MidletDriver.current(m)).get(0)).setString(name);
        MidletDriver.fire(m, StringTable.get(149));
        PageLoadTest.waitFor(() -> MidletDriver.current(m) instanceof List && ((List) MidletDriver.current(m)).size() > 1);
    }

    @Test
    public void textIsSavedAndSentBySms() throws Exception {
        PageLoadTest.PAGES.put("/a.html", "Hello\nWorld");
        AppMain m = PageLoadTest.start("textsave", "");
        PageLoadTest.load(PageLoadTest.base + "/a.html");
        TextBox text = (TextBox) PageLoadTest.menu(126, 308);
        MidletDriver.fire(m, "Save");
        saveAs(m, "notes");
        m.files.storage.setKey("/RMS:/notes.txt");
        assertEquals("Hello World ", new String(m.files.storage.read(), "UTF-8"));

        File outbox = new File("target/outbox");
        outbox.mkdirs();
        for (File f : outbox.listFiles()) f.delete();
        System.setProperty("sms.outbox", outbox.getPath());
        assertEquals(StringTable.get(82), send(m, text));
        assertEquals("sms://+15551234:5000\nHello World ", new String(Files.readAllBytes(new File(outbox, "1.txt").toPath()), "UTF-8"));
        System.setProperty("sms.outbox", "target/no-such-folder");
        assertEquals(StringTable.get(83), send(m, text));
    }

    static String send(AppMain m, TextBox text) throws Exception {
        AppMain.show(text);
        MidletDriver.fire(m, MidletDriver.current(m), MidletDriver.command(text, "Send"));
        Displayable number = MidletDriver.current(m);
        ((TextBox) number).setString("+1555.1234");
        MidletDriver.fire(m, "OK");
        String sent = PageLoadTest.alert().getString();
        PageLoadTest.dismiss();
        return sent;
    }
}
