import java.io.ByteArrayOutputStream;
import java.util.Vector;

/**
 * Stand-in for the browser engine's page: a title and the page's bytes in the tagged format that
 * BookmarkManager's reader walks ('T' text records, 'L' link records).
 */
public class Page {
    // The most text the reader gives and the text view shows at once.
    static final int PART = 1024;

    public byte[] elements;
    private String title;
    private boolean local;

    public Page(String title, byte[] elements, boolean local) {
        this.title = title;
        this.elements = elements;
        this.local = local;
    }

    // A page of text records, one per line of text; lines longer than 500 characters are cut, as
    // the reader decodes at most 512 characters of a record.
    public static Page text(String title, String text, boolean local) {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        byte[] utf = new byte[1500];
        for (int start = 0; start < text.length(); ) {
            int end = text.indexOf('\n', start);
            if (end == -1 || end - start > 500) end = Math.min(start + 500, text.length());
            char[] chars = text.substring(start, end).trim().toCharArray();
            start = end < text.length() && text.charAt(end) == '\n' ? end + 1 : end;
            if (chars.length == 0) continue;
            int length = StringTable.encodeChars(chars, 0, chars.length, utf, 0, true);
            data.write('T');
            data.write(0);
            data.write(length >> 8);
            data.write(length);
            data.write(utf, 0, length);
        }
        return new Page(title, data.toByteArray(), local);
    }

    public String getTitle() {
        return title;
    }

    public boolean isLocal() {
        return local;
    }

    // The text the reader gives from the byte offset start, each record followed by a space, cut
    // at max characters.
    public String getText(int start, int max) {
        Vector lines = BookmarkManager.readOperaBookmarks(start, elements, true);
        StringBuffer text = new StringBuffer();
        for (int i = 0; lines != null && i < lines.size(); i++) text.append(lines.elementAt(i)).append(' ');
        return text.length() > max ? text.toString().substring(0, max) : text.toString();
    }

    // Where the part after the one from start begins: at the first record not wholly shown in
    // PART characters. start itself when no text follows.
    public int nextPart(int start) {
        Vector lines = BookmarkManager.readOperaBookmarks(start, elements, true);
        int end = start;
        for (int i = 0, shown = 0; lines != null && i < lines.size(); i++) {
            shown += ((String) lines.elementAt(i)).length();
            if (shown > PART) break;
            shown++;
            end += 4 + StringTable.readShort(elements, end + 2);
        }
        return end < elements.length ? end : start;
    }

    // Where the part before the one from start begins; 0 at the first part.
    public int previousPart(int start) {
        int at = 0;
        for (int next; (next = nextPart(at)) < start && next != at; ) at = next;
        return at;
    }
}
