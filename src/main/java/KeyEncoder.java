/**
 * File names from keys, paths and URLs.
 */
public final class KeyEncoder {
    // The part after the last '/'.
    public static String decode(String s) {
        return s.substring(s.lastIndexOf('/') + 1);
    }

    // The part after the last '/', cut at '?' or '#', with characters that file names refuse
    // replaced by '_'.
    public static String encode(String s) {
        StringBuffer name = new StringBuffer(decode(s));
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if (c == '?' || c == '#') {
                name.setLength(i);
            } else if (c == '\\' || c == ':' || c == '*' || c == '"' || c == '<' || c == '>' || c == '|' || c < ' ') {
                name.setCharAt(i, '_');
            }
        }
        return name.toString();
    }

    // Up to and with the last '/'.
    public static String baseUrl(String s) {
        return s.substring(0, s.lastIndexOf('/') + 1);
    }
}
