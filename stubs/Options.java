import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Stand-in for the browser engine's server connection: probe() makes a real HTTP request.
 */
public class Options {
    public static String httpProxyHost, httpProxyPort;
    // Title and raw bytes of the page whose source is shown.
    public static String sourceTitle;
    public static byte[] rawSource;

    public boolean failed;
    private String url = "";
    private int mode;

    public Options(BrowserPage page, PageView view, Object a, Object b, Object c) {
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public String getUrl() {
        return url;
    }

    // Requests url plus path; failed is set on an error status, no connection throws.
    public void probe(String path, boolean post, boolean quiet, String url) throws IOException {
        this.url = url + path;
        HttpConnection connection = (HttpConnection) Connector.open(this.url);
        try {
            StringTable.cacheFree += this.url.length() + 120;
            failed = connection.getResponseCode() >= 400;
            StringTable.cacheUsed += 200;
        } finally {
            connection.close();
        }
    }

    public void dispose() {
    }
}
