/**
 * Holds a file's bytes for the browser view to open: as a page in the tagged format, or with
 * alternate set as plain text.
 */
public final class ScriptRunner {
    public static byte[] cachedData;
    public static boolean alternate;
}
