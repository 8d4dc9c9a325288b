import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;

/**
 * Storage 3: files through the JSR-75 FileConnection. The key "/c/dir/a.txt" is the file
 * "file:///c/dir/a.txt"; names ending in "/" are directories.
 */
public class JsrStorage implements FileStorage {
    private String key = "";
    // True: listings include hidden files.
    private boolean enabled;
    // The connection behind the stream opened last.
    private FileConnection streamConnection;

    // Every connection is opened here.
    FileConnection open(String key) throws IOException {
        return (FileConnection) Connector.open("file://" + key);
    }

    public final void setKey(String key) {
        this.key = key;
    }

    public final String getKey() {
        return key;
    }

    public final boolean exists() {
        FileConnection fc = null;
        try {
            fc = open(key);
            return fc.exists();
        } catch (Exception e) {
            return false;
        } finally {
            close(fc);
        }
    }

    public final byte[] read() {
        return read(key);
    }

    // The whole file, or null when it can't be read.
    private byte[] read(String k) {
        FileConnection fc = null;
        InputStream in = null;
        try {
            fc = open(k);
            in = fc.openInputStream();
            return StringTable.readAll(in);
        } catch (Exception e) {
            return null;
        } finally {
            try { in.close(); } catch (Exception e) { }
            close(fc);
        }
    }

    public final boolean write(byte[] data) {
        return writeRange(data, 0, data.length);
    }

    public final boolean writeRange(byte[] data, int offset, int length) {
        return store(key, data, offset, length);
    }

    // Replaces the file's content, making the file when it is missing.
    private boolean store(String k, byte[] data, int offset, int length) {
        FileConnection fc = null;
        OutputStream out = null;
        try {
            fc = open(k);
            out = create(fc);
            out.write(data, offset, length);
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            try { out.close(); } catch (Exception e) { }
            close(fc);
        }
    }

    private static OutputStream create(FileConnection fc) throws IOException {
        if (fc.exists()) {
            fc.truncate(0);
        } else {
            fc.create();
        }
        return fc.openOutputStream();
    }

    public final long getStoreSize() {
        return figure(0, false);
    }

    // The size of the directory's files, with those of its sub-directories when includeSubDirs.
    public final long getTotalSize(boolean includeSubDirs) {
        return figure(1, includeSubDirs);
    }

    public final long getLastModified() {
        return figure(2, false);
    }

    // Free space on the key's file system.
    public final long getAvailableSize() {
        return figure(3, false);
    }

    // Used space on the key's file system.
    public final long getUsedSize() {
        return figure(4, false);
    }

    // One figure of the current item: 0 file size, 1 directory size, 2 last modified, 3 free
    // space, 4 used space; -1 when it can't be had.
    private long figure(int which, boolean includeSubDirs) {
        FileConnection fc = null;
        try {
            fc = open(key);
            switch (which) {
                case 0:
                    return fc.fileSize();
                case 1:
                    return fc.directorySize(includeSubDirs);
                case 2:
                    return fc.lastModified();
                case 3:
                    return fc.availableSize();
                default:
                    return fc.usedSize();
            }
        } catch (Exception e) {
            return -1;
        } finally {
            close(fc);
        }
    }

    public final String[] getEntryNames() {
        FileConnection fc = null;
        try {
            fc = open(key);
            return toArray(fc.list("*", enabled));
        } catch (Exception e) {
            return null;
        } finally {
            close(fc);
        }
    }

    public final String[] getRootPaths() {
        return toArray(FileSystemRegistry.listRoots());
    }

    private static String[] toArray(Enumeration names) {
        Vector all = new Vector();
        while (names.hasMoreElements()) {
            all.addElement(names.nextElement());
        }
        String[] res = new String[all.size()];
        all.copyInto(res);
        return res;
    }

    public final boolean createDirectory() {
        return change(key, 0, null);
    }

    // newName is the bare new name, in the same directory.
    public final boolean rename(String newName) {
        return change(key, 1, newName);
    }

    // src and dst are full keys of files.
    public final boolean copy(String src, String dst) {
        byte[] data = read(src);
        return data != null && store(dst, data, 0, data.length);
    }

    // A file moved onto itself stays.
    public final boolean move(String src, String dst) {
        return src.equals(dst) || copy(src, dst) && change(src, 2, null);
    }

    public final boolean deleteStore() {
        return change(key, 2, null);
    }

    // Makes the directory k (0), renames it to newName (1) or deletes it (2).
    private boolean change(String k, int how, String newName) {
        FileConnection fc = null;
        try {
            fc = open(k);
            if (how == 0) {
                fc.mkdir();
            } else if (how == 1) {
                fc.rename(newName);
            } else {
                fc.delete();
            }
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            close(fc);
        }
    }

    public final void setEnabled(boolean on) {
        enabled = on;
    }

    public final boolean isEnabled() {
        return enabled;
    }

    // Streams over the current item; the close calls close the connection too.
    public final InputStream openInputStream() {
        try {
            streamConnection = open(key);
            return streamConnection.openInputStream();
        } catch (Exception e) {
            close(streamConnection);
            return null;
        }
    }

    public final OutputStream openOutputStream() {
        try {
            streamConnection = open(key);
            return create(streamConnection);
        } catch (Exception e) {
            close(streamConnection);
            return null;
        }
    }

    public final void closeInput(InputStream in) {
        try { in.close(); } catch (Exception e) { }
        close(streamConnection);
    }

    public final void closeOutput(OutputStream out) {
        try { out.close(); } catch (Exception e) { }
        close(streamConnection);
    }

    private static void close(FileConnection fc) {
        try { fc.close(); } catch (Exception e) { }
    }
}
