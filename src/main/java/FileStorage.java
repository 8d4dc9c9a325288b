import java.io.InputStream;
import java.io.OutputStream;

/**
 * One storage backend of the file browser. The current item is named by a key: "/" plus the root
 * and path, where names ending in "/" are directories.
 */
public interface FileStorage {
    void setKey(String key);
    String getKey();
    boolean exists();
    byte[] read();
    boolean write(byte[] data);
    boolean writeRange(byte[] data, int offset, int length);
    long getStoreSize();
    long getTotalSize(boolean countImagesOnly);
    long getLastModified();
    long getAvailableSize();
    long getUsedSize();
    String[] getEntryNames();
    String[] getRootPaths();
    boolean createDirectory();
    boolean rename(String newName);
    boolean copy(String src, String dst);
    boolean move(String src, String dst);
    boolean deleteStore();
    void setEnabled(boolean on);
    boolean isEnabled();
    InputStream openInputStream();
    OutputStream openOutputStream();
    void closeInput(InputStream in);
    void closeOutput(OutputStream out);
}
