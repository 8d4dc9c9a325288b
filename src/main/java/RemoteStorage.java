import java.io.IOException;

import javax.microedition.io.file.FileConnection;

/**
 * Storage 2: files through the Motorola FileConnection. It works as JsrStorage, on the
 * connections that a Motorola phone's Connector gives for "file:///" URLs.
 */
public final class RemoteStorage extends JsrStorage {
    FileConnection open(String key) throws IOException {
        return (com.motorola.io.FileConnection) super.open(key);
    }
}
