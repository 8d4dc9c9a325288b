import com.siemens.mp.io.File;

/**
 * Storage 1: files through the Siemens file API. A key is "/" plus a Siemens path such as
 * "0:/dir/file"; rename takes the full new path.
 */
public final class LocalStorage extends WholeFileStorage {
    private String key;

    public final void setKey(String key) {
        this.key = key;
    }

    public final String getKey() {
        return key;
    }

    // The Siemens path: the key without its leading "/".
    private String path() {
        return key.substring(1);
    }

    public final boolean exists() {
        return File.exists(path());
    }

    // The whole file, or null when it cannot be read.
    public final byte[] read() {
        try {
            File f = new File(path(), false);
            byte[] data = new byte[(int) File.length(path())];
            try {
                f.read(data, 0, data.length);
            } finally {
                f.close();
            }
            return data;
        } catch (Exception e) {
            return null;
        }
    }

    public final boolean write(byte[] data) {
        return writeRange(data, 0, data.length);
    }

    public final boolean writeRange(byte[] data, int offset, int length) {
        try {
            File f = new File(path(), true);
            try {
                f.write(data, offset, length);
            } finally {
                f.close();
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public final long getStoreSize() {
        return File.length(path());
    }

    // The sizes of the folder's files, with those of its sub-folders when includeSubDirs.
    public final long getTotalSize(boolean includeSubDirs) {
        return folderSize(path(), includeSubDirs);
    }

    private static long folderSize(String folder, boolean includeSubDirs) {
        String[] names = File.list(folder);
        long size = 0;
        for (int i = 0; names != null && i < names.length; i++) {
            if (!names[i].endsWith("/")) {
                size += File.length(folder + names[i]);
            } else if (includeSubDirs) {
                size += folderSize(folder + names[i], true);
            }
        }
        return size;
    }

    public final long getLastModified() {
        return File.lastModified(path());
    }

    // Free space on the key's drive.
    public final long getAvailableSize() {
        return File.freeSpace(path());
    }

    // Used space on the key's drive.
    public final long getUsedSize() {
        return File.totalSpace(path()) - File.freeSpace(path());
    }

    public final String[] getEntryNames() {
        return File.list(path());
    }

    public final String[] getRootPaths() {
        return File.drives();
    }

    public final boolean createDirectory() {
        return File.mkdir(path());
    }

    // newName is the full new path with a leading "/".
    public final boolean rename(String newName) {
        return File.rename(path(), newName.substring(1));
    }

    public final boolean copy(String src, String dst) {
        return File.copy(src.substring(1), dst.substring(1));
    }

    public final boolean move(String src, String dst) {
        return File.rename(src.substring(1), dst.substring(1));
    }

    public final boolean deleteStore() {
        return File.delete(path());
    }

    // The Siemens API has no hidden files: FileBrowser offers no show-hidden command here.
    public final void setEnabled(boolean on) {
    }

    public final boolean isEnabled() {
        return false;
    }

}
