import com.motorola.io.FileConnection;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Downloads one HTTP resource into a local file on its own thread. The streams live in fields so
 * that closeStreams() can release them from outside.
 */
public final class DownloadTask implements Cancellable, Runnable {
    // Threading facilities.
    private Thread worker;

    // This is the controller.
    private DownloadController owner;

    // File name to store
    private String fileName;
    
    // State variables.
    private volatile boolean bCancelled,dataFinished;
    public boolean active;

    // Streams
    private HttpConnection conn;
    private InputStream input;
    private FileConnection fileConn;
    private OutputStream output;
    
    // Set active status.
    public final void setActive(boolean o) { active = o; }

    // Constructor
    public DownloadTask(DownloadController c) {
        worker = null;
        active = false;
        owner = c;
        conn = null;
        input = null;
        fileConn = null;
        output = null;
    }

    // Start downloading into the specified file on a background thread.
    public final void start(String fl) {
        // Cleared again at the end of closeStreams().
        AppMain.busy = true;
        fileName = fl;
        worker = new Thread(this);
        worker.start();
    }

    // Routine that actually does the work in the background.
    public final void run() {
        // Perform the download operation.
        String t,x;
        try {
            // Start download.
            reset();
            // A normal finish returns here and skips the alert below.
            download();
            return;
        }
        catch (SecurityException se) {
            // Connector.open throws SecurityException when the platform refuses network or file
            // access.
            t = StringTable.get(187);
            x = StringTable.get(226);
        }
        catch (Exception e) {
            t = StringTable.get(187);
            x = StringTable.get(227) +
                    e.getMessage();
        }

        // Exception relay.
        AppMain.showAlert(t,x,owner.mainForm);
    }

    // Reset condition (called at start of run())
    private void reset() {
        bCancelled = false;
        dataFinished = false;
        active = true;
    }

    // Performs cancellation
    public final void cancel() {
        // Only sets the flag. The read loop checks it after each chunk, so one more buffer may be
        // written.
        bCancelled = true;
    }

    // Stop current fetcher.
    public final void stop() {
        // Force interruption.
        worker.setPriority(Thread.MIN_PRIORITY);

        // Discard the thread..
        worker = null;
    }

    // Status variable
    public final boolean isCancelled() { return bCancelled; }
    public final boolean isFinished() { return dataFinished; }

    // Download stuff
    private void download()
    throws Exception {
        
        // Extra info
        int errCode;
        
        // errCode records the last step reached and is appended to the rethrown message. 7 and 8
        // are not used.
        errCode = 0;

        // Show progress status.
        if (!AppMain.dirty ||
            DownloadController.stopped)
            owner.showProgress(true,false,0L,0,0,0);
        
        // Anything required.
        try {
            // Build up connection, etc.
            errCode = 1;
            conn = owner.openConnection();
            if (conn == null) {
                // Could it be a cancel?
                if (!bCancelled)
                    throw new IOException(StringTable.get(219));
                else
                    return;
            }

            // Open the file now.
            errCode = 2;
            // READ_WRITE is needed for the exists, delete, create and openOutputStream calls
            // below.
            fileConn = (FileConnection)Connector.open("file:///" + fileName,Connector.READ_WRITE);
            if (fileConn == null) {
                throw new Exception(StringTable.get(220));
            }

            // See if the file exists.
            errCode = 3;
            boolean exists = fileConn.exists();

            // Determine if the file exists.
            errCode = 4;
            // The file exists and overwriting is off, so the user is asked. If active is still
            // true after the dialog, the old file is deleted.
            if (!AppMain.resume && exists) {
                // Show alert status.
                DownloadController.alertShowing = true;
                owner.showErrorAlert(-1,-1,false);

                // Wait for either cancellation or user interaction.
                do {
                    // Busy-waits until alertShowing is cleared elsewhere. active being false
                    // afterwards ends the download as cancelled.
                    Thread.yield();
                }
                while (DownloadController.alertShowing);

                // Active?
                if (!active) {
                    cancel();
                    return;
                }

                // Try to erase the existing file.
                try {
                    // Delete and clear the existence flag.
                    fileConn.delete();
                    exists = false;
                }
                catch (Exception e) {
                    throw new Exception(StringTable.get(221) +
                                        e.toString());
                }
            }

            // If it doesn't exist, we must create it.
            errCode = 5;
            if (!exists) {
                try {
                    fileConn.create();
                }
                catch (Exception e) {
                    throw new Exception(StringTable.get(222) +
                                        e.toString());

                }
            }
            else {
                // The output stream writes from the start and doesn't shorten the file, so an
                // existing one is emptied first.
                fileConn.truncate(0);
            }

            // Free space on the file system, less a reserve.
            errCode = 6;
            // A 1024-byte reserve is subtracted from the free space. For example, 500000 free
            // bytes give 498976.
            int available = (int)Math.min(fileConn.availableSize() - 1024, Integer.MAX_VALUE);
            
            // Open the output stream.
            errCode = 9;
            output = fileConn.openOutputStream();
            errCode = 10;

            // Get data length.
            long ln = conn.getLength();

            // Let alert show up.
            errCode = 11;
            DownloadController.alertShowing = true;
            // Shows the free space and content length for confirmation. HttpConnection.getLength()
            // returns -1 when the length is unknown.
            owner.showErrorAlert(available,ln,owner.rangeSupported);

            // Wait for either cancellation or user interaction.
            do {
                Thread.yield();
            }
            while (DownloadController.alertShowing);

            // Active?
            if (!active) {
                cancel();
                return;
            }

            // Transfer start time.
            long startTime = System.currentTimeMillis();

            // Show progress.
            if (!AppMain.dirty ||
                DownloadController.stopped)
                owner.showProgress(false,true,startTime,ln,0L,0L);

            // Open the input stream.
            input = conn.openInputStream();
            errCode = 12;

            // Check the response code as well.
            owner.responseCode = conn.getResponseCode();
            // 206 (Partial Content) is accepted alongside 200 so that range requests count as
            // success.
            if (owner.responseCode != 200 && owner.responseCode != 206) {
                throw new Exception("HTTP " + owner.responseCode + ": " + conn.getResponseMessage());
            }

            // Construct a 3kb buffer, falling back to 1kb when memory is short.
            byte[] received;
            errCode = 13;
            // If the 3072-byte buffer cannot be allocated, a collection is forced and 1024 bytes
            // are tried. A second OutOfMemoryError propagates.
            try { received = new byte[3072]; }
            catch (OutOfMemoryError e) {
                // Get the garbage.
                System.gc();

                // Allocate a smaller block.
                received = new byte[1024];
            }
            int cap = received.length;
            errCode = 14;

            // Data.
            int got;
            long transferred = 0L;
            
            // Transfer data.
            while ((got = input.read(received,0,cap)) != -1) {
                // Increment count.
                transferred += got;
                // fetchCount is static and accumulates across downloads.
                DownloadController.fetchCount += got;

                // Write to file.
                output.write(received,0,got);
                // Flushing each chunk keeps the bytes received so far in the file if the transfer
                // stops early.
                output.flush();

                // Update the progress status.
                if (!AppMain.dirty ||
                    DownloadController.stopped)
                    owner.showProgress(false,false,startTime,ln,transferred,0L);
                // Yields so other threads, including the UI, can run between chunks.
                Thread.yield();

                // Terminate downloading now.
                if (bCancelled)
                    break;
            }
            errCode = 15;

            // Over 300 added.
            DownloadController.fetchCount += 300;

            // Display a message?
            if (!bCancelled && !AppMain.exitWhenDone) {
                AppMain.showAlert(StringTable.get(207),
                          StringTable.get(224),
                          owner.mainForm);
            }
            
            // Exit now if requested.
            if (!AppMain.dirty &&
                !bCancelled && AppMain.exitWhenDone)
                owner.commandAction(owner.cancelCommand,owner.mainForm);
        }
        catch (Exception e) {
            // After a cancel, errors are swallowed and the download ends quietly.
            if (!bCancelled) {
                // Rethrow, add some kind of a hint.
                throw new Exception(e.toString() +
                                    " errcode=" + errCode);
            }
            else {
                // Close.
                bCancelled = true;
            }
        }
        finally {
            // Runs on the early cancel returns as well, so streams are always closed and
            // dataFinished set.
            closeStreams();

            dataFinished = true;
            owner.showFinishedCommands();
        }
    }

    // Utility method, destroy streams when the system goes down.
    public final void closeStreams() {
        // Free all streams.
        try {
            // Each close has its own try, so one failure does not skip the rest. The output is
            // closed before its file connection, and the input before its HTTP connection.
            if (output != null) {
                output.close();
                output = null;
            }
        }
        catch (Exception e1) {
            AppMain.showAlert
                (StringTable.get(187),
                 StringTable.get(225) +
                 e1.toString(),
                 owner.mainForm);
        }
        try {
            if (fileConn != null) {
                fileConn.close();
                fileConn = null;
            }
        }
        catch (Exception e1) {
            AppMain.showAlert
                (StringTable.get(187),
                 StringTable.get(228) +
                 e1.toString() +
                 StringTable.get(229),
                 owner.mainForm);
        }
        try {
            if (input != null) {
                input.close();
                input = null;
            }
        }
        catch (Exception e1) {
            AppMain.showAlert
                (StringTable.get(187),
                 StringTable.get(230) +
                 e1.toString(),
                 owner.mainForm);
        }
        try {
            if (conn != null) {
                conn.close();
                conn = null;
            }
        }
        catch (Exception e1) {
            AppMain.showAlert
                (StringTable.get(187),
                 StringTable.get(231) +
                 e1.toString(),
                 owner.mainForm);
        }
        // Cleared even when a close above failed.
        AppMain.busy = false;

        // Ensure we could keep the space.
        System.gc();
    }
}
