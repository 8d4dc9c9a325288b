import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

/**
 * The texts of /strings.txt, the user settings kept in RMS, the saved bookmark list and the UTF-8
 * codec the bookmark and page formats use.
 */
public final class StringTable {
    public static String userAgent = "";
    // Server URL, "http://host/".
    public static String baseUrl = "";
    // The three dotted parts edited by menu entry 274.
    public static String domainA, domainB, domainC;
    // Browser traffic counters: bytes in and bytes out.
    public static int cacheUsed = 0, cacheFree = 0;
    // Memory figure shown by the statistics, and whether it is a fixed heap.
    public static long memoryLimit = Runtime.getRuntime().totalMemory();
    public static boolean staticMemory = false;
    // UI mode: 3 makes close commands ITEM commands.
    public static int uiMode = 0;
    // Least time between two progress ticks while a reload is pending, in ms.
    public static long pollInterval = 500;
    // Saved bookmarks: Object[] {url, title, icon bytes or null, Byte favourite}.
    public static Vector savedBookmarks = new Vector();
    public static boolean dirty = false;

    private static String[] texts = new String[0];

    static {
        try {
            byte[] raw = readAll(StringTable.class.getResourceAsStream("/strings.txt"));
            char[] chars = new char[raw.length];
            String all = new String(chars, 0, decodeChars(raw, 0, raw.length, chars, 0));
            int start = 0;
            while (start < all.length()) {
                int end = all.indexOf('\n', start);
                if (end == -1) end = all.length();
                String line = all.substring(start, end);
                start = end + 1;
                int eq = line.indexOf('=');
                if (eq <= 0) continue;
                int id = Integer.parseInt(line.substring(0, eq));
                if (id >= texts.length) {
                    String[] grown = new String[id + 64];
                    System.arraycopy(texts, 0, grown, 0, texts.length);
                    texts = grown;
                }
                StringBuffer text = new StringBuffer(line.substring(eq + 1));
                for (int i = 0; i < text.length() - 1; i++) {
                    if (text.charAt(i) == '\\' && text.charAt(i + 1) == 'n') {
                        text.deleteCharAt(i);
                        text.setCharAt(i, '\n');
                    }
                }
                texts[id] = text.toString();
            }
        } catch (Exception e) {
        }
    }

    public static String get(int id) {
        return id >= 0 && id < texts.length && texts[id] != null ? texts[id] : "";
    }

    // The text of id with arg put in place of its %s.
    public static String get(int id, String arg) {
        String text = get(id);
        int at = text.indexOf("%s");
        return at == -1 ? text + arg : text.substring(0, at) + arg + text.substring(at + 2);
    }

    // Reads size bytes of a resource of the application.
    public static byte[] loadResource(String name, int size) {
        byte[] data = new byte[size];
        try {
            InputStream in = StringTable.class.getResourceAsStream(name);
            int got = 0, n;
            while (got < size && (n = in.read(data, got, size - got)) > 0) got += n;
            in.close();
        } catch (Exception e) {
        }
        return data;
    }

    // The rest of a stream, which is then closed.
    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int n;
        while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
        in.close();
        return out.toByteArray();
    }

    public static String getProperty(String name) {
        String value = System.getProperty(name);
        return value == null ? "" : value;
    }

    // Big-endian two-byte length of the tagged formats.
    public static short readShort(byte[] data, int pos) {
        return (short) (((data[pos] & 0xFF) << 8) | (data[pos + 1] & 0xFF));
    }

    // Decodes length bytes of UTF-8, as many characters as fit in out; returns the count.
    public static int decodeChars(byte[] data, int offset, int length, char[] out, int outOffset) {
        int end = offset + length, n = outOffset;
        while (offset < end && n < out.length) {
            int b = data[offset++] & 0xFF;
            if (b >= 0xF0 && offset + 2 < end && n + 1 < out.length) {
                // Four bytes: a character outside the 16-bit range, kept as a surrogate pair.
                b = ((b & 0x07) << 18) | ((data[offset] & 0x3F) << 12) | ((data[offset + 1] & 0x3F) << 6) | (data[offset + 2] & 0x3F);
                offset += 3;
                out[n++] = (char) (0xD7C0 + (b >> 10));
                b = 0xDC00 | (b & 0x3FF);
            } else if (b >= 0xE0 && offset + 1 < end) {
                b = ((b & 0x0F) << 12) | ((data[offset] & 0x3F) << 6) | (data[offset + 1] & 0x3F);
                offset += 2;
            } else if (b >= 0xC0 && offset < end) {
                b = ((b & 0x1F) << 6) | (data[offset++] & 0x3F);
            }
            out[n++] = (char) b;
        }
        return n - outOffset;
    }

    // Encodes chars as UTF-8; with modified set, a NUL character becomes two non-zero bytes and a
    // surrogate pair two three-byte sequences.
    public static int encodeChars(char[] chars, int offset, int length, byte[] out, int outOffset, boolean modified) {
        int n = outOffset;
        for (int i = offset; i < offset + length; i++) {
            char c = chars[i];
            if (c < 0x80 && (c != 0 || !modified)) {
                out[n++] = (byte) c;
            } else if (!modified && c >= 0xD800 && c < 0xDC00 && i + 1 < offset + length && chars[i + 1] >= 0xDC00
                    && chars[i + 1] < 0xE000) {
                // A surrogate pair: four bytes of standard UTF-8.
                int code = 0x10000 + ((c - 0xD800) << 10) + (chars[++i] - 0xDC00);
                out[n++] = (byte) (0xF0 | (code >> 18));
                out[n++] = (byte) (0x80 | ((code >> 12) & 0x3F));
                out[n++] = (byte) (0x80 | ((code >> 6) & 0x3F));
                out[n++] = (byte) (0x80 | (code & 0x3F));
            } else if (c < 0x800) {
                out[n++] = (byte) (0xC0 | (c >> 6));
                out[n++] = (byte) (0x80 | (c & 0x3F));
            } else {
                out[n++] = (byte) (0xE0 | (c >> 12));
                out[n++] = (byte) (0x80 | ((c >> 6) & 0x3F));
                out[n++] = (byte) (0x80 | (c & 0x3F));
            }
        }
        return n - outOffset;
    }

    // Makes a URL safe inside a quoted HTML attribute.
    public static String escape(String url) {
        StringBuffer out = new StringBuffer();
        for (int i = 0; i < url.length(); i++) {
            char c = url.charAt(i);
            if (c == '"' || c == '<' || c == '>' || c < ' ') {
                out.append(c < 16 ? "%0" : "%").append(Integer.toHexString(c).toUpperCase());
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }

    // Keeps the server URL, the 274 parts and the proxy settings.
    public static void save() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeUTF(baseUrl);
            out.writeUTF(domainA == null ? "" : domainA);
            out.writeUTF(domainB == null ? "" : domainB);
            out.writeUTF(domainC == null ? "" : domainC);
            out.writeBoolean(AppMain.proxyEnabled);
            out.writeUTF(AppMain.proxyAddress);
            out.writeUTF(AppMain.customHost);
            AppMain.writeRecord("settings", bytes.toByteArray());
        } catch (Exception e) {
        }
    }

    static void load() {
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(AppMain.readRecord("settings")));
            baseUrl = in.readUTF();
            domainA = in.readUTF();
            domainB = in.readUTF();
            domainC = in.readUTF();
            AppMain.proxyEnabled = in.readBoolean();
            AppMain.proxyAddress = in.readUTF();
            AppMain.customHost = in.readUTF();
        } catch (Exception e) {
        }
    }

    // Keeps the saved bookmark list in RMS.
    public static void refresh() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(savedBookmarks.size());
            for (int i = 0; i < savedBookmarks.size(); i++) {
                Object[] entry = (Object[]) savedBookmarks.elementAt(i);
                out.writeUTF((String) entry[0]);
                out.writeUTF((String) entry[1]);
                byte[] icon = (byte[]) entry[2];
                out.writeInt(icon == null ? -1 : icon.length);
                if (icon != null) out.write(icon);
                out.writeByte(((Byte) entry[3]).byteValue());
            }
            AppMain.writeRecord("bookmarks", bytes.toByteArray());
        } catch (Exception e) {
        }
    }

    static void loadBookmarks() {
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(AppMain.readRecord("bookmarks")));
            Vector list = new Vector();
            for (int count = in.readInt(); count > 0; count--) {
                String url = in.readUTF();
                String title = in.readUTF();
                int size = in.readInt();
                byte[] icon = size < 0 ? null : new byte[size];
                if (icon != null) in.readFully(icon);
                list.addElement(new Object[] {url, title, icon, new Byte(in.readByte())});
            }
            savedBookmarks = list;
        } catch (Exception e) {
        }
    }
}
