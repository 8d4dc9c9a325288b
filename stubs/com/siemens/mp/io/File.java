package com.siemens.mp.io;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;

/**
 * Stand-in for the Siemens file API, over java.io. Paths look like "0:/dir/file" ("dir/" with a
 * slash is a folder); drive "N:" is the folder N under the root that the system property
 * "siemens.root" names (default: ${user.home}/.microemulator/siemens). Drive 0 always exists.
 */
public class File {
    private static final java.io.File root = new java.io.File(System.getProperty("siemens.root",
            System.getProperty("user.home") + "/.microemulator/siemens"));

    static {
        new java.io.File(root, "0").mkdirs();
    }

    private RandomAccessFile file;

    // Opens a file to read, or to write: a missing file is created, an existing one emptied.
    public File(String path, boolean write) throws IOException {
        file = new RandomAccessFile(real(path), write ? "rw" : "r");
        if (write) file.setLength(0);
    }

    public int read(byte[] b, int off, int len) throws IOException {
        return file.read(b, off, len);
    }

    public void write(byte[] b, int off, int len) throws IOException {
        file.write(b, off, len);
    }

    public void close() throws IOException {
        file.close();
    }

    private static java.io.File real(String path) {
        int colon = path.indexOf(':');
        return new java.io.File(root, path.substring(0, colon) + path.substring(colon + 1));
    }

    public static boolean exists(String path) {
        return real(path).exists();
    }

    // Size of a file in bytes, 0 when there is none.
    public static long length(String path) {
        return real(path).length();
    }

    public static long lastModified(String path) {
        return real(path).lastModified();
    }

    // Free and total bytes of the path's drive.
    public static long freeSpace(String path) {
        return real(path.substring(0, path.indexOf(':') + 1)).getUsableSpace();
    }

    public static long totalSpace(String path) {
        return real(path.substring(0, path.indexOf(':') + 1)).getTotalSpace();
    }

    // The drives, as "0:/"; each folder under the root is one.
    public static String[] drives() {
        java.io.File[] all = root.listFiles(java.io.File::isDirectory);
        String[] names = new String[all.length];
        for (int i = 0; i < all.length; i++) names[i] = all[i].getName() + ":/";
        java.util.Arrays.sort(names);
        return names;
    }

    // The names in a folder, sorted, folders with a trailing "/"; null when it is no folder.
    public static String[] list(String path) {
        java.io.File[] all = real(path).listFiles();
        if (all == null) return null;
        String[] names = new String[all.length];
        for (int i = 0; i < all.length; i++) names[i] = all[i].getName() + (all[i].isDirectory() ? "/" : "");
        java.util.Arrays.sort(names);
        return names;
    }

    public static boolean mkdir(String path) {
        return real(path).mkdir();
    }

    // Both paths full, so this renames and moves.
    public static boolean rename(String from, String to) {
        return real(from).renameTo(real(to));
    }

    public static boolean copy(String from, String to) {
        try {
            Files.copy(real(from).toPath(), real(to).toPath());
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    // A folder must be empty.
    public static boolean delete(String path) {
        return real(path).delete();
    }
}
