/**
 * Stand-in for the browser engine's store of loaded pages: counts the pages loaded in this run.
 */
public class PageStore {
    static int loaded = 0;

    public static int count() {
        return loaded;
    }
}
