import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Maps keys to RMS record store names through an entry list kept as the only record of the
 * "FatRms" store. Each stored file is its own record store holding one record: a 'P' byte, an int
 * length, then the data. Lookups return "-" when no entry matches.
 */
public final class RmsStorage extends WholeFileStorage {

    // Fields
    private String key;
    private boolean enabled;
    /**
     * Each element is an Object[2] of {store name, encoded key}. The list is re-sorted after every
     * insertion, and it is null when "FatRms" held a record with an unknown header.
     */
    private Vector entries = null;  // storeName/key pairs

    // Index of the entry last found by findStoreName().
    private int index = -1;

    // The name, as a time, of the last store made by writeRange().
    private static long lastStoreTime = 0;
    
    public RmsStorage() {
        enabled = false;
        // The entry list is loaded once here. Later changes are written back through
        // saveEntries().
        if (entries == null)
            reloadEntries();
        key = "";
    }

    // Set the current file storage item
    public final void setKey(String k) { 
        key = k;
    }

    public final String getKey() {
        return key;
    }

    // Return available RMS space
    public final long getAvailableSize() {
        RecordStore r = null;
        long res = -1;
        try {
            // Opened without create, so this returns -1 while no entry list has been saved yet.
            r = RecordStore.openRecordStore("FatRms",false);
            res = r.getSizeAvailable();
        }
        catch (RecordStoreException e) { }
        finally {
            // When opening failed, r is null and the exception from closing it is swallowed here,
            // as in the other methods.
            try { r.closeRecordStore(); } catch (Exception e) { }
        }
        return res;        
    }

    // Delete current file storage.
    public final boolean deleteStore() {
        // Entries hold encoded keys, so the current key is encoded before the lookup.
        String st = findStoreName(KeyEncoder.encode(key));

        // Not found.
        if (st.equals("-"))
            return false;
        
        // Remove a store.
        boolean res = false;
        try {
            // The store is deleted before the entry is dropped, so a failed delete leaves the
            // entry in place.
            RecordStore.deleteRecordStore(st);
            res = true;

            // Remove it from the list.
            if (index != -1) {
                // index was set by the findStoreName() call above.
                entries.removeElementAt(index);
                saveEntries();
            }
        }
        catch (RecordStoreNotFoundException e) { }
        catch (RecordStoreException e) { }
        return res;
    }

    // Return total size of the specified folder
    public final long getTotalSize(boolean bCountImgOnly) {
        // Not implementable.
        return 0L;
    }

    public final boolean exists() {
        RecordStore r = null;
        boolean res = false;
        String st = findStoreName(KeyEncoder.encode(key));
        
        // Not found.
        if (st.equals("-"))
            return false;

        // Check the presence of a store.
        try {
            r = RecordStore.openRecordStore(st,false);
            // openRecordStore either returns a store or throws, so res is true exactly when
            // opening succeeded.
            res = r != null;
        }
        catch (RecordStoreException e) { }
        finally {
            try { r.closeRecordStore(); } catch (Exception e) { }
        }
        return res;
    }

    // Returns file size of current file storage item.
    // -1 will be returned when the specified file is not available.
    public final long getStoreSize() {
        RecordStore r = null;
        long res = -1;
        String st = findStoreName(KeyEncoder.encode(key));
        
        // Not found.
        if (st.equals("-"))
            return -1;

        // Request.
        try {
            r = RecordStore.openRecordStore(st, false);
            // getSize() counts the space the record store occupies, including RMS overhead and the
            // 5-byte header, not just the payload.
            res = r.getSize();
        }
        catch (RecordStoreException e) { }
        finally {
            try { r.closeRecordStore(); } catch (Exception e) { }
        }
        return res;
    }

    // Return last modified date of current file storage item.
    // -1 will be returned when failed to access the RMS.
    public final long getLastModified() {
        RecordStore r = null;
        long res = -1;
        String st = findStoreName(KeyEncoder.encode(key));
        
        // Not found.
        if (st.equals("-"))
            return -1;

        // Request.
        try {
            r = RecordStore.openRecordStore(st, false);
            res = r.getLastModified();
        }
        catch (RecordStoreException e) { }
        finally {
            try { r.closeRecordStore(); } catch (Exception e) { }
        }
        return res;
    }

    // Returns substorage names in an array
    public final String[] getEntryNames() {
        // Is there any entries?
        if (entries == null)
            reloadEntries();

        // Return stored values.
        String[] res = new String[entries.size()];

        // Retrieve the entry.
        int len = entries.size();
        for (int i=0; i<len; i++) {
            Object[] ar = (Object[])entries.elementAt(i);
            // Returns the key half (index 1) of each pair, not the store name.
            res[i] = (String)ar[1];
        }

        // Finish.
        return res;
    }

    // Returns roots in an array
    public final String[] getRootPaths() {
        String[] res = new String[1];
        res[0] = "RMS:/";
        return res;
    }

    // RMS has no folders, so creating one always fails.
    public final boolean createDirectory() {
        return false;
    }

    // Read the file
    public final byte[] read() {
        // Return value.
        byte[] res = null;

        // Generate file name.
        RecordStore r = null;
        String st = findStoreName(KeyEncoder.encode(key));
        
        // Not found.
        if (st.equals("-"))
            return null;

        // Perform the operation.
        try {
            // Open the file.
            r = RecordStore.openRecordStore(st,false);

            // Query the available size.
            r.getSizeAvailable();

            // Locate the record to read.
            RecordEnumeration re = r.enumerateRecords(null,null,false);
            // Only the first record is read. writeRange() recreates the store for each write, so
            // it never holds more than one.
            if (re.hasNextElement()) {
                byte[] b = re.nextRecord();
                ByteArrayInputStream bai = new ByteArrayInputStream(b);
                DataInputStream dat = new DataInputStream(bai);

                // Read the header byte.
                if (dat.readUnsignedByte() == 'P') {
                    // The length comes from the header. A negative value throws a
                    // RuntimeException, which is caught, so read() returns null.
                    res = new byte[dat.readInt()];
                    // A short read still returns the buffer.
                    dat.read(res);
                }
            }
        }
        catch (IOException e) {}
        catch (RuntimeException e) { }
        catch (RecordStoreException e) { }
        finally {
            try { r.closeRecordStore(); } catch (Exception e) { }
        }

        // Return.
        return res;
    }

    // Write the file
    public final boolean write(byte[] raw) {
        return writeRange(raw,0,raw.length);
    }

    // Write the file
    public final boolean writeRange(byte[] raw, int i, int l) {
        // Return value.
        boolean res = false;

        // Generate file name.
        RecordStore r = null;
        // True only when no entry exists yet. The new pair is registered only after the record was
        // written.
        boolean added = false;
        Object[] ar = null;
        String encoded = KeyEncoder.encode(key);
        // An existing store is deleted and recreated so that it holds a single record. If the
        // write then fails, the old data is gone and the entry still names the store.
        String st = findStoreName(encoded);

        // Not found, we'll need a new store name.
        if (st.equals("-")) {
            // Create a new store.
            lastStoreTime = Math.max(System.currentTimeMillis(), lastStoreTime + 1);
            st = String.valueOf(lastStoreTime);
            // The current time in milliseconds, in decimal, serves as the new store name.
            // A second new store in the same millisecond takes the next number.
            ar = new Object[2];
            ar[0] = st;
            ar[1] = encoded;
            added = true;
        }
        
        // Try to delete the existing record.
        try { if (!added) RecordStore.deleteRecordStore(st); }
        catch (RecordStoreNotFoundException e) { }
        catch (RecordStoreException e) { }

        // Perform the operation.
        try {
            // Open the file.
            r = RecordStore.openRecordStore(st,true);

            // Make sure we opened.
            if (r == null)
                return false;

            // Encode the data.
            ByteArrayOutputStream bao = new ByteArrayOutputStream();
            DataOutputStream dat = new DataOutputStream(bao);

            // Write the header, which is (P:int:data).
            dat.writeByte('P');
            // The record is 1 + 4 + l bytes. With l = 100 it is 105 bytes.
            dat.writeInt(l);
            // i and l must lie within raw. An out-of-range value throws an
            // IndexOutOfBoundsException, which is not caught here.
            dat.write(raw,i,l);

            // Get a byte array.
            raw = bao.toByteArray();

            // Write the data.
            r.addRecord(raw,0,raw.length);

            // Done.
            res = true;
        }
        catch (IOException e) { res = false; }
        catch (RecordStoreException e) { res = false; }
        finally {

            // Register to the entry.
            if (res && added) {
                // Reached only when addRecord succeeded, so a failed first write adds no entry.
                entries.addElement(ar);
                // The list is kept sorted after each insertion.
                BookmarkManager.sortBookmarks(entries,0,entries.size());
                saveEntries();
            }
            
            // Flush it.
            try { r.closeRecordStore(); } catch (Exception e) { }
        }

        // Return.
        return res;
    }

    // Get size of the entry list record.
    public final long getUsedSize() {
        // Open an RMS.
        RecordStore r = null;
        int ll = -1;
        try {
            r = RecordStore.openRecordStore("FatRms",true);
            // persistEntries() recreates "FatRms" before adding its one record, so the list is
            // record 1. Opening with create on an empty store makes getRecordSize(1) throw, and -1
            // is returned.
            ll = r.getRecordSize(1);
        }
        catch (RecordStoreException e) { }
        finally {
            try { r.closeRecordStore(); } catch (Exception e) { }
        }
        return (long)ll;
    }

    // Request copy the file
    public final boolean copy(String src, String dst) {
        // Copy is not supported and always reports failure.
        return false;
    }

    // Request move the file
    public final boolean move(String src, String dst) {
        // Move is not supported and always reports failure.
        return false;
    }

    // Register the current store under a new key.
    public final boolean rename(String nk) {
        // Get the name of the store.
        String st = findStoreName(KeyEncoder.encode(key));
        
        // Not found.
        if (st.equals("-"))
            return false;

        // Register the item.
        Object[] ar = new Object[2];
        // The same store gets a second key. nk is stored as given, while lookups compare with
        // KeyEncoder.encode(key), so nk must already be in encoded form to be found again.
        ar[0] = st;
        ar[1] = nk;

        // Delete the current entry.
        if (index != -1)
            entries.removeElementAt(index);

        // Add the entry.
        entries.addElement(ar);

        // Resort.
        BookmarkManager.sortBookmarks(entries,0,entries.size());

        // Update.
        saveEntries();

        // Success.
        return true;
    }

    // Load the key→storename mapping from RMS.
    private void reloadEntries() {
        // loadEntries() returns null on an unknown header. saveEntries() then does nothing and
        // every lookup returns "-".
        entries = loadEntries();
    }

    // Save the key→storename mapping to RMS.
    private void saveEntries() {
        // Nothing to save.
        if (entries == null)
            return;

        // Backup to RMS
        persistEntries();
    }

    // Persist entries.
    private void persistEntries() {
        RecordStore r = null;

        // The whole store is dropped so the new list becomes record 1 and the only record. If the
        // steps below fail, no list remains stored until the next save.
        try { RecordStore.deleteRecordStore("FatRms"); }
        catch (RecordStoreNotFoundException e) { }
        catch (RecordStoreException e) { }

        try {
            // Open RMS.
            r = RecordStore.openRecordStore("FatRms",true);

            // Make sure we opened.
            if (r == null)
                return;

            // Encode the entry list.
            ByteArrayOutputStream bao = new ByteArrayOutputStream();
            DataOutputStream dat = new DataOutputStream(bao);

            // Header byte.
            dat.writeByte('F');
            // Layout is 'F', an int count, then for each entry the store name and key via
            // writeUTF: a 2-byte length plus modified UTF-8, at most 65535 bytes. A longer string
            // throws an IOException, which is caught, and nothing is added.
            dat.writeInt(entries.size());

            // Write entries.
            int len = entries.size();
            for (int i=0; i<len; i++) {
                // Write entry.
                Object[] ar = (Object[])entries.elementAt(i);
                // Nulls are written as "", so they read back as empty strings.
                dat.writeUTF(ar[0] != null ? (String)ar[0] : "");
                dat.writeUTF(ar[1] != null ? (String)ar[1] : "");
            }

            // Get a byte array.
            byte[] raw = bao.toByteArray();

            // Write the data.
            r.addRecord(raw,0,raw.length);
        }
        catch (IOException e) { }
        catch (RecordStoreException e) { }
        finally {
            // Close us.
            try { r.closeRecordStore(); } catch (Exception e) { }
        }
    }

    // Load entries.
    private static Vector loadEntries() {
        // Return value.
        RecordStore r = null;
        // Stays empty when the store is missing or has no record. If the record is truncated, the
        // entries read before the EOFException are kept.
        Vector res = new Vector();
        try {
            // Reply value.
            Object[] ar;
            
            // Open RMS.
            r = RecordStore.openRecordStore("FatRms",false);

            // Query the available size.
            r.getSizeAvailable();

            // Locate the record to read.
            RecordEnumeration re = r.enumerateRecords(null,null,false);
            if (re.hasNextElement()) {
                // Variables
                byte[] b = re.nextRecord();
                ByteArrayInputStream bai = new ByteArrayInputStream(b);
                DataInputStream dat = new DataInputStream(bai);

                // Read the header byte.
                if (dat.readUnsignedByte() == 'F') {
                    // A zero or negative count yields an empty list.
                    int size = dat.readInt();

                    // Read entries.
                    for (int i=0; i<size; i++) {
                        // Create a new array.
                        ar = new Object[2];
                        ar[0] = dat.readUTF();
                        ar[1] = dat.readUTF();

                        // Add to the vector.
                        res.addElement(ar);
                    }
                }
                else {
                    // Unknown header.
                    return null;
                }
            }
        }
        catch (IOException e) { }
        catch (RuntimeException e) { }
        catch (RecordStoreException e) { }
        finally {
            try { r.closeRecordStore(); } catch (Exception e) { }
        }

        // Keep it.
        return res;
    }

    // Find store name by the specified key
    private String findStoreName(String k) {
        // No entries.
        if (entries == null)
            return "-";

        // Return value.
        String res = "-";

        // Retrieve the entry.
        int len = entries.size();
        for (int i=0; i<len; i++) {
            Object[] ar = (Object[])entries.elementAt(i);
            // The scan is linear and the first match wins. ar[1] is never null for loaded entries
            // because readUTF never returns null.
            if (ar[1].equals(k)) {
                // Keep the index to allow immediate modification.
                index = i;
                res = (String)ar[0];
                break;
            }
        }

        // Finish.
        return res;
    }

    // Set/get enabled status
    public final void setEnabled(boolean on) { enabled = on; }
    public final boolean isEnabled() { return enabled; }
}
