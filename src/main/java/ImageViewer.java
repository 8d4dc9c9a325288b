/*
 * Decodes an image from a file's bytes and draws it centred on a white screen; any key press or
 * the Back command returns to the file browser's current screen.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Shows an image file; any key or Back returns to the file list.
 */
public final class ImageViewer extends Canvas implements CommandListener {
    private AppMain owner;
    private Image image;

    public ImageViewer(AppMain owner, byte[] data) {
        this.owner = owner;
        // Bytes that are not a decodable image leave image null, so paint only clears the screen
        // to white.
        try {
            image = Image.createImage(data, 0, data.length);
        } catch (IllegalArgumentException e) {
            image = null;
        }
        addCommand(new Command(StringTable.get(130), Command.BACK, 0));
        setCommandListener(this);
    }

    protected void paint(Graphics g) {
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, getWidth(), getHeight());
        if (image != null) {
            g.drawImage(image, getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    protected void keyPressed(int keyCode) {
        // Any key at all leaves, so the viewer needs no key mapping of its own.
        AppMain.show(owner.files.currentScreen);
    }

    public void commandAction(Command command, Displayable displayable) {
        AppMain.show(owner.files.currentScreen);
    }
}
