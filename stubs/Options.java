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
        failed = request(this.url) == null;
    }

    // Gets url: the body, or null on an error status; no connection throws. The request line and
    // the body go into the traffic counters.
    static byte[] request(String url) throws IOException {
        HttpConnection connection = (HttpConnection) Connector.open(url);
        try {
            StringTable.cacheFree += ("GET " + url + " HTTP/1.1\r\n").length();
            if (connection.getResponseCode() >= 400) return null;
            byte[] body = StringTable.readAll(connection.openInputStream());
            StringTable.cacheUsed += body.length;
            return body;
        } finally {
            connection.close();
        }
    }

    public void dispose() {
    }
}
