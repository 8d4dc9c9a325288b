import java.io.InputStream;
import java.io.OutputStream;

/**
 * Storage 3: files through the JSR-75 FileConnection.
 */
public final class JsrStorage implements FileStorage {
    public final void setKey(String key) {
    }

    public final String getKey() {
        return null;
    }

    public final boolean exists() {
        return false;
    }

    public final byte[] read() {
        return null;
    }

    public final boolean write(byte[] data) {
        return false;
    }

    public final boolean writeRange(byte[] data, int offset, int length) {
        return false;
    }

    public final long getStoreSize() {
        return -1;
    }

    public final long getTotalSize(boolean countImagesOnly) {
        return -1;
    }

    public final long getLastModified2() {
        return -1;
    }

    public final long getAvailableSize() {
        return -1;
    }

    public final long getRecordSize2() {
        return -1;
    }

    public final String[] getEntryNames() {
        return null;
    }

    public final String[] getRootPaths() {
        return null;
    }

    public final boolean createDirectory() {
        return false;
    }

    public final boolean rename(String newName) {
        return false;
    }

    public final boolean copy(String src, String dst) {
        return false;
    }

    public final boolean move(String src, String dst) {
        return false;
    }

    public final boolean deleteStore() {
        return false;
    }

    public final void setEnabled(boolean on) {
    }

    public final boolean isEnabled() {
        return false;
    }

    public final InputStream openInputStream() {
        return null;
    }

    public final OutputStream openOutputStream() {
        return null;
    }

    public final void closeInput(InputStream in) {
    }

    public final void closeOutput(OutputStream out) {
    }
}
