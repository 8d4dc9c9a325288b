/**
 * Stand-in for the browser engine's page: a title and the page's bytes in the tagged format that
 * BookmarkManager's reader walks ('T' text records, 'L' link records).
 */
public class Page {
    public byte[] elements;
    private String title;
    private boolean local;

    public Page(String title, byte[] elements, boolean local) {
        this.title = title;
        this.elements = elements;
        this.local = local;
    }

    // A page of one text record.
    public static Page text(String title, String text, boolean local) {
        char[] chars = text.toCharArray();
        byte[] utf = new byte[chars.length * 3];
        int length = StringTable.encodeChars(chars, 0, chars.length, utf, 0, true);
        byte[] data = new byte[length + 4];
        data[0] = 'T';
        data[2] = (byte) (length >> 8);
        data[3] = (byte) length;
        System.arraycopy(utf, 0, data, 4, length);
        return new Page(title, data, local);
    }

    public String getTitle() {
        return title;
    }

    public boolean isLocal() {
        return local;
    }

    // The page's text, for drawing.
    public String getText() {
        java.util.Vector lines = BookmarkManager.readOperaBookmarks(0, elements, true);
        StringBuffer text = new StringBuffer();
        for (int i = 0; lines != null && i < lines.size(); i++) text.append(lines.elementAt(i)).append(' ');
        return text.toString();
    }
}
