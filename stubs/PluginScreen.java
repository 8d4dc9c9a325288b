import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

/**
 * Stand-in for the browser's plugin screen: a plain form whose Back returns to the browser.
 */
public class PluginScreen implements CommandListener {
    private BrowserPage canvas;

    public PluginScreen(BrowserPage canvas) {
        this.canvas = canvas;
    }

    public void show(boolean visible) {
        if (!visible) {
            AppMain.show(canvas);
            return;
        }
        Form form = new Form(StringTable.get(128));
        form.append("No plugins installed.");
        form.addCommand(BrowserPage.backCommand);
        form.setCommandListener(this);
        AppMain.show(form);
    }

    public void commandAction(Command command, Displayable displayable) {
        AppMain.show(canvas);
    }
}
