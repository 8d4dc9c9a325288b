/*
 * Moves bookmarks between the shared list in StringTable.savedBookmarks and files in the current
 * directory, and imports entries from the profile's bookmark data. Export turns each entry into
 * one line of a Netscape-style HTML file, plus an optional numbered PNG per entry. Importing an
 * .htm file parses those lines back and reads the icons again from the numbered files. Opera data
 * is decoded by readOperaBookmarks, shown 25 entries per page in a multiple-choice List, and the
 * checked entries are appended to the saved list. Long runs first call showStatus, which clears
 * the cancelled flag that the stop command sets and that the loops poll.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

/**
 * Serves as the command listener for both the status form and the paging list, so commandAction
 * tells them apart by the Command instance alone.
 */
public final class BookmarkManager implements CommandListener {
    private javax.microedition.lcdui.Command saveCommand;
    private javax.microedition.lcdui.Command closeCommand;
    private javax.microedition.lcdui.Command nextCommand;
    private javax.microedition.lcdui.Command previousCommand;
    private javax.microedition.lcdui.Command stopCommand;
    private StringItem statusItem;
    /**
     * Opera entries from the last import, each a two-string array of URL and title; null until
     * importOperaBookmarks runs.
     */
    private Vector bookmarks;
    private List bookmarkList;
    private FileBrowser app;
    /**
     * When true, exportBookmarks also writes one numbered PNG per entry next to the HTML file.
     */
    public boolean exportImages;
    /**
     * Index of the first entry on the shown page, moved only in steps of 25; pageEnd is one past
     * the last shown entry.
     */
    private int pageOffset;
    private int pageEnd;
    private int bookmarkCount;
    /**
     * Check state per imported entry, indexed like bookmarks so that choices survive moving
     * between pages.
     */
    private boolean[] selected;
    /**
     * Set by the stop command and cleared by showStatus; the import and export loops return early
     * when they see it.
     */
    private boolean cancelled;

    public BookmarkManager(FileBrowser app) {
        // The numeric command types are the MIDP constants: OK for save, CANCEL for close, SCREEN
        // for the paging commands and BACK for stop.
        this.saveCommand = new javax.microedition.lcdui.Command(StringTable.get(154), 4, 1);
        this.closeCommand = new javax.microedition.lcdui.Command(StringTable.get(155), 3, 0);
        this.nextCommand = new javax.microedition.lcdui.Command(StringTable.get(295), 1, 0);
        this.previousCommand = new javax.microedition.lcdui.Command(StringTable.get(296), 1, 0);
        this.stopCommand = new javax.microedition.lcdui.Command(StringTable.get(206), 2, 0);
        this.bookmarks = null;
        this.app = app;
    }

    /**
     * Scans the HTML one line at a time and yields four-slot entries of URL, title, icon bytes and
     * a favourite Byte. The current entry is stored at a newline only when both its URL and its
     * title are non-empty, so a line with only an image is ignored and a last line without a
     * newline is not stored. Returns null for empty input or when the stop command was used.
     */
    private Vector parseBookmarks(char[] html) {
        if (html != null && html.length != 0) {
            int length = html.length;
            Vector result = new Vector();
            int pos = 0;
            String url = "";
            String title = "";
			String iconName = "";
            // The slots start as empty strings, no icon and favourite 0; a fresh array is made
            // after each newline because the stored one is kept by reference.
            Object[] entry = new Object[]{url, title, (byte[])null, new Byte((byte)0)};

            do {
                if (this.cancelled) {
                    return null;
                }

                label154: {
                    char ch = html[pos];
                
                    if (ch == '\n') {
                        if (!url.equals("") && !title.equals("")) result.addElement(entry);
                        title = "";
                        url = "";
                        iconName = "";
                        entry = new Object[]{url, title, (byte[])null, new Byte((byte)0)};
                    }

                    // Only the character after '<' picks the branch; other tags, such as DT, fall
                    // through to the default.
                    if (ch == '<') {
                        switch(html[pos + 1]) {
                        case 'A':
                        case 'a':
                            // The URL is the text between the first pair of quotes, and the title
                            // runs from the next '>' to the next '<'; for example <A
                            // HREF="x.org">X</A> gives url x.org and title X.
                            if (html[pos + 2] == ' ' && html[pos + 3] != '\n') {
                                for(; html[pos] != '"' && html[pos] != '\n'; ++pos) {
                                }

                                ++pos;

                                while(html[pos] != '"' && html[pos] != '\n') {
                                    url = url + html[pos];
                                    ++pos;
                                }

                                entry[0] = url;

                                for(; html[pos] != '>'; ++pos) {
                                }

                                ++pos;

                                while(html[pos] != '<') {
                                    title = title + html[pos];
                                    ++pos;
                                }

                                entry[1] = title;
                            }
                            break label154;
                        case 'I':
                        case 'i':
                            if ((html[pos + 2] != 'm' && html[pos + 2] != 'M' || html[pos + 3] != 'g' && html[pos + 3] != 'G') && (html[pos + 2] != 'M' || html[pos + 3] != 'G')) {
                                break label154;
                            }

                            for(; html[pos] != 's' && html[pos + 1] != 'r' && html[pos + 2] != 'c' && html[pos] != 'S' && html[pos + 1] != 'R' && html[pos + 2] != 'C' && html[pos + 3] != '\n'; ++pos) {
                            }

                            for(; html[pos] != '"' && html[pos] != '\n'; ++pos) {
                            }

                            ++pos;

                            while(html[pos] != '"' && html[pos] != '\n') {
                                iconName = iconName + html[pos];
                                ++pos;
                            }

                            // loadIcon yields null for names shorter than five characters.
                            entry[2] = this.loadIcon(iconName);
                            break label154;
                        case 'P':
                        case 'p':
                            // Handles the tag that export writes as <PARAM NAME="fav" VALUE="n">:
                            // it jumps 15 characters past the tag start, moves on towards the
                            // value, and reads the single character after the opening quote.
                            if ((html[pos + 2] != 'a' && html[pos + 2] != 'A' || html[pos + 3] != 'r' && html[pos + 3] != 'R') && (html[pos + 2] != 'A' || html[pos + 3] != 'R')) {
                                break label154;
                            }

                            for(pos += 15; html[pos] != 'v' && html[pos + 1] != 'a' && html[pos + 2] != 'l' && html[pos] != 'V' && html[pos + 1] != 'A' && html[pos + 2] != 'L' && html[pos + 3] != '\n'; ++pos) {
                            }

                            pos += 4;

                            while(html[pos] != '"' && html[pos] != '\n') {
                                ++pos;
                            }

                            ++pos;

                            try {
                                // Only one character is read, so VALUE="1" gives 1 while a
                                // non-digit gives 0 through the catch.
                                entry[3] = new Byte((byte)Integer.parseInt(String.valueOf(html[pos])));
                            } catch (NumberFormatException e) {
                                entry[3] = new Byte((byte)0);
                            }
                        // The PARAM case falls into default, which only leaves the switch.
                        default:
                            break label154;
                        }
                    }
                }

                ++pos;
            } while(pos < length);

            return result;
        } else {
            return null;
        }
    }

    /**
     * Walks a tagged byte stream from index start; each tag byte is followed either by a fixed
     * number of skipped bytes or by a short length and that many bytes. A string from tag L, W or
     * m becomes the pending URL, and the next T text completes the entry as a two-string array of
     * URL and trimmed title. With textOnly set, each T text is collected as a plain String
     * instead, and reading stops once their lengths add up to 1024 or more. Any exception,
     * including reading past the end of data, returns null.
     */
    public static final Vector readOperaBookmarks(int start, byte[] data, boolean textOnly) {
        Vector result = new Vector();
        int textLength = 0;

        try {
            int pos = start;
            int length = data.length;
            char[] buffer = null;

            try {
                // One 512-char buffer is reused for every decoded string; on OutOfMemoryError the
                // allocation is tried once more after a garbage collection.
                buffer = new char[512];
            } catch (OutOfMemoryError oom) {
                System.gc();
                buffer = new char[512];
            }

            String[] entry = new String[]{"", ""};

            do {
                char tag = (char)data[pos];
                ++pos;
                int count;
                short size;
                switch(tag) {
                case 'D':
                    pos += 2;
                    break;
                case 'F':
                    size = StringTable.readShort(data, pos);
                    pos += 2;
                    pos += size;
                    ++pos;
                    break;
                case 'I':
                case 'K':
                    pos += 7;
                    if (tag == 'I') {
                        size = StringTable.readShort(data, pos);
                        pos += 2 + size;

                        count = StringTable.readShort(data, pos);
                        pos += 2 + count;
                    }
                    break;
                case 'J':
                    pos += 4;
                    break;
                case 'L':
                case 'P':
                case 'W':
                case 'm':
                    count = StringTable.readShort(data, pos);
                    // The returned value is used as the number of chars filled; P strings are
                    // decoded but never kept.
                    count = StringTable.decodeChars(data, pos + 2, count, buffer, 0);
                    if (!textOnly && tag != 'P') {
                        entry[0] = new String(buffer, 0, count);
                    }

                    // The length is read again so that pos moves past both the 2-byte prefix and
                    // the field.
                    pos += StringTable.readShort(data, pos) + 2;
                    break;
                case 'O':
                    pos += 2;
                    break;
                case 'R':
                    pos += 2;
                    break;
                case 'T':
                    ++pos;
                    size = StringTable.readShort(data, pos);
                    pos += 2;
                    count = StringTable.decodeChars(data, pos, size, buffer, 0);
                    pos += size;
                    String text = new String(buffer, 0, count);
                    if (!textOnly) {
                        // A T text with no pending URL is dropped; otherwise its leading spaces
                        // are trimmed, so "  Home" becomes "Home".
                        if (!entry[0].equals("")) {
                            while(text.length() > 0 && text.charAt(0) == ' ') {
                                text = text.substring(1);
                            }

                            entry[1] = text;
                            result.addElement(entry);
                            // A nonzero start reads a single entry: the result returns as soon as
                            // the first entry is complete.
                            if (start != 0) {
                                return result;
                            }

                            // A new array is needed because the stored one stays referenced from
                            // the result.
                            entry = new String[]{"", ""};
                        }
                    } else {
                        result.addElement(text);
                        textLength += text.length();
                    }
                // Unknown tags advance by the tag byte alone; T also ends up here once it is
                // handled.
                default:
                    break;
                case 'Y':
                    ++pos;
                    break;
                case 'c':
                case 'i':
                case 'p':
                case 'r':
                case 's':
                case 'u':
                case 'x':
                    pos += 2;
                    break;
                case 'h':
                    pos += 2;
                    break;
                case 'y':
                    pos += 2;
                }
            } while(pos < length && textLength < 1024);

            return result;
        } catch (Exception e) {
            return null;
        }
    }

    private byte[] loadIcon(String name) {
        return this.loadIconFile(name);
    }

    /**
     * Builds the export as one Vector: an icon byte array per entry in entry order, then, as the
     * last element, a String[] of HTML lines. lines[0] is the header, lines[size+1] closes the
     * list, and entry i goes to lines[i+1] with an img naming (i+1).png, so three entries refer to
     * 1.png, 2.png and 3.png. Entries without icon bytes get the /df resource. Returns null for a
     * null or empty list or when stopped.
     */
    private Vector buildBookmarkHtml(Vector bookmarks) {
        if (bookmarks != null && !bookmarks.isEmpty()) {
            int size = bookmarks.size();
            Vector result = new Vector();
            String[] lines = new String[size + 2];
            byte[] defaultIcon = StringTable.loadResource("/df", 177);
            lines[0] = "<!DOCTYPE NETSCAPE-Bookmark-file-1>\n<TITLE>Bookmarks</TITLE>\n<H1>Bookmarks</H1>\n<DL><p>\n";
            lines[lines.length - 1] = "</DL>";

            try {
                for(int i = 0; i < size; ++i) {
                    if (this.cancelled) {
                        return null;
                    }

                    Object[] entry = (Object[])bookmarks.elementAt(i);
                    // The URL goes through StringTable.escape, while the title is written as
                    // stored.
                    String url = StringTable.escape((String)entry[0]);
                    String title = (String)entry[1];
                    byte[] icon = (byte[])entry[2];
                    if (icon == null || icon.length <= 0) {
                        icon = defaultIcon;
                    }

                    Byte favourite = (Byte)entry[3];
                    result.addElement(icon);
                    StringBuffer line = new StringBuffer();
                    line.append("<DT><img src=\"");
                    line.append(i + 1);
                    line.append(".png\"");
                    line.append(" alt=\"\" width=\"12\" height=\"12\" /><A HREF=\"");
                    line.append(url);
                    line.append("\" a>");
                    line.append(title);
                    line.append("</A>");
                    line.append("<PARAM NAME=\"fav\" VALUE=\"");
                    // The Byte is written as its decimal text, which parseBookmarks reads back as
                    // a single digit.
                    line.append(favourite);
                    line.append("\">");
                    line.append("\n");
                    lines[i + 1] = line.toString();
                }

                result.addElement(lines);
            } catch (Exception e) {
            }

            return result;
        } else {
            return null;
        }
    }

    /**
     * Writes bookmark.htm in the current directory from the last element of buildBookmarkHtml's
     * result, then, when exportImages is set, writes each earlier element as (i+1).png. A missing
     * list, a failed HTML write or a stop during the images returns to the previous screen;
     * otherwise the file listing is shown.
     */
    public final void exportBookmarks() {
        this.statusItem = new StringItem(StringTable.get(254), StringTable.get(255));
        this.showStatus();
        Vector files = this.buildBookmarkHtml(StringTable.savedBookmarks);
        if (files != null && !files.isEmpty()) {
            int count = files.size();
            this.statusItem.setText(StringTable.get(256));
            // Mode 1 makes writeFile treat the object as a String[] of lines.
            if (!this.writeFile(files.elementAt(count - 1), "/" + AppMain.currentPath + "bookmark" + ".htm", 1)) {
                AppMain.show(this.app.previousScreen);
            } else {
                int i;
                if (this.exportImages) {
                    for(i = 0; i < count - 1; ++i) {
                        if (this.cancelled) {
                            AppMain.show(this.app.previousScreen);
                            return;
                        }

                        StringBuffer status = new StringBuffer();
                        status.append(StringTable.get(257));
                        // Progress reads like 2/5 for the second of five icons, since count-1 is
                        // the number of icons.
                        status.append(Integer.toString(i + 1));
                        status.append("/");
                        status.append(Integer.toString(count - 1));
                        this.statusItem.setText(status.toString());
                        // Mode 2 writes the byte array as it is, and writeFile writes nothing for
                        // an empty one.
                        this.writeFile(files.elementAt(i), "/" + AppMain.currentPath + (i + 1) + ".png", 2);
                    }
                }

                this.app.showListing();
            }
        } else {
            AppMain.show(this.app.previousScreen);
        }
    }

    // mode 1 writes an array of HTML lines, any other mode writes raw bytes
    private boolean writeFile(Object data, String path, int mode) {
        // Storage is keyed by the path before any stream is opened, and every opened stream is
        // closed in finally. The method returns false when no stream can be opened or a write
        // throws.
        System.gc();
        this.app.storage.setKey(path);
        OutputStream binaryOut;
        int count;
        if (mode == 1) {
            String[] lines = (String[])data;
            count = lines.length;
            OutputStream out = this.app.storage.openOutputStream();
            if (out == null) {
                return false;
            }

            try {
                for(int i = 0; i < count; ++i) {
                    StringBuffer status = new StringBuffer();
                    status.append(StringTable.get(256));
                    // The header and closing lines show no counter; entry line i shows
                    // i/(count-2), so with 10 entries the lines show 1/10 up to 10/10.
                    if (i == 0 || i == count - 1) {
                        status.append("");
                    } else {
                        status.append(Integer.toString(i));
                        status.append("/");
                        status.append(count - 2);
                    }

                    this.statusItem.setText(status.toString());
                    char[] chars = lines[i].toCharArray();
                    int charCount = chars.length;
                    // Three bytes per char bounds the encoded size; the returned length tells how
                    // much of the buffer was filled.
                    byte[] encoded = new byte[charCount * 3];
                    int encodedLength = StringTable.encodeChars(chars, 0, chars.length, encoded, 0, false);
                    byte[] bytes = new byte[encodedLength];
                    int written = 0;

                    // Zero bytes are dropped before writing, so no NUL byte reaches the file.
                    for(int j = 0; j < encodedLength; ++j) {
                        if (encoded[j] != 0) {
                            bytes[written++] = encoded[j];
                        }
                    }
                    out.write(bytes);
                    out.flush();
                }
            } catch (Exception e) {
                return false;
            } finally {
                this.app.storage.closeOutput(out);

            }

            
            return true;
        } else {
            byte[] bytes = (byte[])data;
            count = bytes.length;
            // An empty array writes nothing and still counts as success.
            if (count > 0) {
                binaryOut = this.app.storage.openOutputStream();
                if (binaryOut == null) {
                    return false;
                }

                try {
                    binaryOut.write(bytes);
                } catch (Exception e) {
                    return false;
                } finally {
                    this.app.storage.closeOutput(binaryOut);
                }
            }

            
            return true;
        }
    }

    /**
     * Reads every entry of the profile's bookmark data from offset 0 and shows the first page with
     * nothing checked; an empty or unreadable result goes back to the canvas.
     */
    public final void importOperaBookmarks() {
        this.statusItem = new StringItem(StringTable.get(254), StringTable.get(258));
        this.showStatus();
        this.bookmarks = readOperaBookmarks(0, AppMain.canvas.profile.bookmarkFile.data, false);
        this.pageOffset = 0;
        if (this.bookmarks != null && !this.bookmarks.isEmpty()) {
            this.selected = new boolean[this.bookmarks.size()];
            this.bookmarkCount = this.bookmarks.size();
            this.showBookmarkPage();
        } else {
            AppMain.show(AppMain.canvas);
        }
    }

    /**
     * Rebuilds the List for indices pageOffset to pageEnd-1 and restores their checks from
     * selected. With 60 entries and pageOffset 25, pageEnd is 50, the title ends in 26-50/60, and
     * both next and previous are offered. Next appears only while pageEnd is below the count, and
     * previous only after the first page.
     */
    private void showBookmarkPage() {
        this.bookmarkCount = this.bookmarks.size();
        this.pageEnd = Math.min(this.pageOffset + 25, this.bookmarkCount);
        // Type 2 is List.MULTIPLE, so each row carries its own check.
        this.bookmarkList = new List("", 2);

        for(int i = this.pageOffset; i < this.pageEnd; ++i) {
            Object[] entry = (Object[])this.bookmarks.elementAt(i);
            String url = (String)entry[0];
            String title = (String)entry[1];
            this.bookmarkList.append(title + " " + url, null);
            this.bookmarkList.setSelectedIndex(i - this.pageOffset, this.selected[i]);
        }

        this.bookmarkList.setTitle(StringTable.get(259) + (this.pageOffset + 1) + "-" + this.pageEnd + "/" + this.bookmarkCount);
        this.bookmarkList.addCommand(this.saveCommand);
        this.bookmarkList.addCommand(this.closeCommand);
        if (this.pageEnd != this.bookmarkCount) {
            this.bookmarkList.addCommand(this.nextCommand);
        }

        if (this.pageOffset != 0) {
            this.bookmarkList.addCommand(this.previousCommand);
        }

        this.bookmarkList.setCommandListener(this);
        AppMain.show(this.bookmarkList);
    }

    /**
     * Copies the shown rows' checks into selected; it has to run before pageOffset changes, since
     * row r maps to index pageOffset+r.
     */
    private void updateSelection() {
        for(int index = this.pageOffset; index < this.pageEnd; ++index) {
            int row = index - this.pageOffset;
            this.selected[index] = this.bookmarkList.isSelected(row);
        }

    }

    /**
     * Collects the checked Opera entries and widens each two-string array to the four-slot form
     * with no icon and favourite 0. They are then appended to the saved list and the bookmarks
     * page is opened.
     */
    private void saveSelectedBookmarks() {
        Vector chosen = new Vector();

        for(int i = 0; i < this.bookmarkCount; ++i) {
            if (this.selected[i]) {
                Object[] entry = new Object[]{((String[])this.bookmarks.elementAt(i))[0], ((String[])this.bookmarks.elementAt(i))[1], (byte[])null, new Byte((byte)0)};
                chosen.addElement(entry);
            }
        }

        // The check array is dropped here; the next import allocates a new one.
        this.selected = null;
        this.storeBookmarks(chosen, true);
        AppMain.canvas.view.open("opera:bookmarks", false, false, null, null);
    }

    /**
     * Handles only names ending in .htm, in any letter case, and ignores the rest. The file is
     * read as characters, parsed, and the result replaces the saved list; a failed read, a stop or
     * a null parse returns to the previous screen.
     */
    public final void importFile(String fileName) {
        if (fileName.toLowerCase().endsWith(".htm")) {
            this.statusItem = new StringItem(StringTable.get(254), StringTable.get(260));
            this.showStatus();
            char[] content = (char[])this.readFile("/" + AppMain.currentPath + fileName, 1);
            if (content == null) {
                AppMain.show(this.app.previousScreen);
                return;
            }

            if (this.cancelled) {
                AppMain.show(this.app.previousScreen);
                return;
            }

            this.statusItem.setText(StringTable.get(255));
            Vector parsed = this.parseBookmarks(content);
            if (parsed == null) {
                AppMain.show(this.app.previousScreen);
                return;
            }

            this.statusItem.setText(StringTable.get(261));
            this.storeBookmarks(parsed, false);
            AppMain.canvas.view.open("opera:bookmarks", false, false, null, null);
        }

    }

    /**
     * Names shorter than five characters give null without touching storage; otherwise the file is
     * read as raw bytes from the current directory.
     */
    private byte[] loadIconFile(String name) {
        if (name != null && name.length() >= 5) {
            return (byte[])this.readFile("/" + AppMain.currentPath + name, 2);
        } else {
            return null;
        }
    }

    // mode 1 returns the decoded characters, any other mode the raw bytes
    private Object readFile(String path, int mode) {
        // Paths shorter than four characters, a missing key or a stream that cannot be opened all
        // give null.
        if (path != null && path.length() >= 4) {
            System.gc();
            this.app.storage.setKey(path);
            if (!this.app.storage.exists()) {
                return null;
            } else {
                InputStream in = this.app.storage.openInputStream();
                if (in == null) {
                    return null;
                } else {
                    // The buffers are sized from the reported file size, and reads go on until a
                    // buffer is full or the stream ends.
                    int size = (int)this.app.storage.getStoreSize();
                    if (mode == 1) {
                        char[] chars = new char[size];
                        byte[] bytes = new byte[size];

                                  try {
                            for (int got = 0, n; got < size
                                    && (n = in.read(bytes, got, size - got)) > 0; ) got += n;
                            // The whole byte array is decoded into a char array of the same
                            // length, and any chars that decoding does not fill stay zero.
                            StringTable.decodeChars(bytes, 0, bytes.length, chars, 0);
                            return chars;
                        } catch (Exception e) {
                            return null;
                        } finally {
                            this.app.storage.closeInput(in);
                        }

                    } else {
                        byte[] data = new byte[size];

                                  try {
                            for (int got = 0, n; got < size
                                    && (n = in.read(data, got, size - got)) > 0; ) got += n;
                            return data;
                        } catch (IOException e) {
                            return null;
                        } finally {
                            this.app.storage.closeInput(in);
                        }

                    }
                }
            }
        } else {
            return null;
        }
    }

    /**
     * Sorts the given list by title in place, makes that Vector the saved list, and opens the
     * bookmarks page.
     */
    public final void saveBookmarks(Vector list) {
        this.sortBookmarks(list, 0, list.size());
        this.storeBookmarks(list, false);
        AppMain.canvas.view.open("opera:bookmarks", false, false, null, null);
    }

    /**
     * Bubble sort on the title slot, compared in lower case; two neighbours are swapped only when
     * compareTitles returns 1, so equal titles keep their order.
     */
    static void sortBookmarks(Vector list, int from, int to) {
        for(int pass = from; pass < to; ++pass) {
            for(int j = from; j < to - pass - 1; ++j) {
                Object[] current = (Object[])list.elementAt(j);
                Object[] next = (Object[])list.elementAt(j + 1);
                String currentTitle = (String)current[1];
                String nextTitle = (String)next[1];
                if (compareTitles(currentTitle.toLowerCase(), nextTitle.toLowerCase()) == 1) {
                    Object swap = list.elementAt(j);
                    list.setElementAt(list.elementAt(j + 1), j);
                    list.setElementAt(swap, j + 1);
                }
            }
        }

    }

    /**
     * Compares char by char and returns 1, -1 or 0; when one string is a prefix of the other, the
     * shorter sorts first, so "ab" against "abc" gives -1. A null on either side counts as equal.
     */
    static int compareTitles(String first, String second) {
        if (first != null && second != null) {
            char[] chars1 = first.toCharArray();
            char[] chars2 = second.toCharArray();
            int len1 = chars1.length;
            int len2 = chars2.length;
            int min = Math.min(len1, len2);

            for(int i = 0; i < min; ++i) {
                char c1 = chars1[i];
                char c2 = chars2[i];
                // Cyrillic yo sorts as ye
                if (c1 == 1105) {
                    c1 = 1077;
                }

                if (c2 == 1105) {
                    c2 = 1077;
                }

                if (c1 > c2) {
                    return 1;
                }

                if (c1 < c2) {
                    return -1;
                }
            }

            if (len1 > len2) {
                return 1;
            } else {
                return len1 < len2 ? -1 : 0;
            }
        } else {
            return 0;
        }
    }

    /**
     * With append set, the entries are added to the end of StringTable.savedBookmarks, which is
     * created if needed; without it, the given Vector itself becomes the saved list. A null or
     * empty list changes nothing. Afterwards dirty is cleared and StringTable.refresh is called.
     */
    private void storeBookmarks(Vector list, boolean append) {
        if (list != null && !list.isEmpty()) {
            if (StringTable.savedBookmarks == null) {
                StringTable.savedBookmarks = new Vector();
            }

            if (append) {
                int size = list.size();

                for(int i = 0; i < size; ++i) {
                    StringTable.savedBookmarks.addElement(list.elementAt(i));
                }
            } else {
                StringTable.savedBookmarks = list;
            }

            StringTable.dirty = false;
            StringTable.refresh();
        }
    }

    /**
     * Callers must set statusItem first. Resetting cancelled here keeps a stop from an earlier run
     * from ending this one.
     */
    private void showStatus() {
        Form form = new Form(StringTable.get(253));
        form.append(this.statusItem);
        form.addCommand(this.stopCommand);
        form.setCommandListener(this);
        this.cancelled = false;
        AppMain.show(form);
    }

    /**
     * Save and both paging commands first copy the shown page's checks into selected, so checks
     * made on that page are kept. Paging then moves by 25. Stop only sets the flag, and the
     * running loop sees it at its next check.
     */
    public final void commandAction(Command command, Displayable displayable) {
        if (command == this.saveCommand) {
            this.updateSelection();
            this.saveSelectedBookmarks();
        } else if (command == this.closeCommand) {
            AppMain.show(AppMain.canvas);
        } else if (command == this.nextCommand) {
            this.updateSelection();
            this.pageOffset += 25;
            this.showBookmarkPage();
        } else if (command == this.previousCommand) {
            this.updateSelection();
            this.pageOffset -= 25;
            this.showBookmarkPage();
        } else if (command == this.stopCommand) {
            this.cancelled = true;
        }

    }
}
