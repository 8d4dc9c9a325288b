import javax.microedition.lcdui.TextBox;

/**
 * The page text view; its static text is the URL kept by the download manager's save command.
 */
public final class Clipboard extends TextBox {
    public static String text = "";
    // The byte offset in the page where the shown part of the full text starts.
    public int start = 0;

    public Clipboard(String title, String text, int maxSize, int constraints) {
        super(title, text, maxSize, constraints);
    }
}
