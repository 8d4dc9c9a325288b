/*
 * Downloads one HTTP resource into a Siemens file on its own thread. start sets AppMain.busy and
 * launches run, which calls download and turns any failure into an alert over the controller's
 * main form. download opens the connection through the controller, asks before overwriting and
 * again with the free space and size, checks the HTTP status, then copies the body in 3072-byte
 * chunks while counting bytes and reporting progress. Its finally block always closes the file,
 * stream and connection, clears busy, marks the transfer finished and shows the controller's
 * finished commands.
 */
import com.siemens.mp.io.File;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.HttpConnection;

/**
 * Downloads one HTTP resource into a file through the Siemens file API (platform 2): the flow of
 * DownloadTask, on a Siemens path such as "0:/name".
 */
public final class SiemensTransfer implements Cancellable, Runnable {
    private DownloadController owner;
    private Thread worker;
    private String fileName;
    /**
     * Volatile because the worker thread and the calling thread both read and write these flags.
     */
    private volatile boolean cancelled, finished, active;
    private HttpConnection conn;
    private InputStream input;
    private File file;

    public SiemensTransfer(DownloadController c) {
        owner = c;
    }

    public final void start(String fileName) {
        // busy is already true when start returns; closeStreams clears it when download ends.
        AppMain.busy = true;
        this.fileName = fileName;
        worker = new Thread(this);
        worker.start();
    }

    public final void run() {
        cancelled = false;
        finished = false;
        active = true;
        try {
            download();
        } catch (SecurityException e) {
            AppMain.showAlert(StringTable.get(187), StringTable.get(226), owner.mainForm);
        } catch (Exception e) {
            AppMain.showAlert(StringTable.get(187), StringTable.get(227) + e.getMessage(), owner.mainForm);
        }
    }

    // Progress shows unless the download runs in the background.
    private void progress(boolean connecting, boolean sizeKnown, long startTime, long size, long got) {
        if (!AppMain.dirty || DownloadController.stopped)
            owner.showProgress(connecting, sizeKnown, startTime, size, got, 0L);
    }

    // Shows the controller's question and waits for the answer; false when the user declined.
    private boolean ask(int free, long size, boolean ranges) {
        DownloadController.alertShowing = true;
        owner.showErrorAlert(free, size, ranges);
        // Spins with yield until alertShowing turns false; the answer is then read from active,
        // which setActive sets.
        while (DownloadController.alertShowing) {
            Thread.yield();
        }
        // A declined question also marks the transfer cancelled, so the read loop and the error
        // handling see it.
        if (!active) cancel();
        return active;
    }

    // step is the last step reached, as DownloadTask's errCode.
    private void download() throws Exception {
        int step = 0;
        progress(true, false, 0L, 0L, 0L);
        try {
            step = 1;
            conn = owner.openConnection();
            // A null connection after a cancel ends quietly; otherwise it fails with text 219.
            if (conn == null) {
                if (!cancelled) throw new IOException(StringTable.get(219));
                return;
            }
            step = 3;
            // The overwrite question passes -1 for free space and size; it is skipped when
            // resuming or when no file exists yet.
            if (!AppMain.resume && File.exists(fileName) && !ask(-1, -1L, false)) return;
            // Opening for writing creates the file, or empties an existing one.
            step = 5;
            try {
                file = new File(fileName, true);
            } catch (IOException e) {
                throw new Exception(StringTable.get(222) + e.toString());
            }
            step = 6;
            // Less a 1024-byte reserve; more than an int holds counts as the most it holds.
            int free = (int) Math.min(File.freeSpace(fileName) - 1024, Integer.MAX_VALUE);
            step = 10;
            long size = conn.getLength();
            step = 11;
            if (!ask(free, size, owner.rangeSupported)) return;
            long startTime = System.currentTimeMillis();
            progress(false, true, startTime, size, 0L);
            input = conn.openInputStream();
            step = 12;
            owner.responseCode = conn.getResponseCode();
            // 206 is the partial-content reply to a range request.
            if (owner.responseCode != 200 && owner.responseCode != 206) {
                throw new Exception("HTTP " + owner.responseCode + ": " + conn.getResponseMessage());
            }
            step = 14;
            byte[] buffer = new byte[3072];
            long got = 0L;
            // Stops at end of stream or at a cancel seen between reads; each chunk is counted in
            // got and fetchCount before it is written.
            for (int n; !cancelled && (n = input.read(buffer, 0, buffer.length)) != -1; ) {
                got += n;
                DownloadController.fetchCount += n;
                file.write(buffer, 0, n);
                progress(false, false, startTime, size, got);
                Thread.yield();
            }
            step = 15;
            // The 300 is added after the loop whether or not the download was cancelled.
            DownloadController.fetchCount += 300;
            if (!cancelled && !AppMain.exitWhenDone) {
                AppMain.showAlert(StringTable.get(207), StringTable.get(224), owner.mainForm);
            }
            // With exitWhenDone, a foreground download that was not cancelled runs the cancel
            // command on the main form, as if the user chose it.
            if (!AppMain.dirty && !cancelled && AppMain.exitWhenDone) {
                owner.commandAction(owner.cancelCommand, owner.mainForm);
            }
        } catch (Exception e) {
            // A cancelled download's failure is dropped; any other is rethrown with the step, so a
            // failure while reading ends in " errcode=14".
            if (!cancelled) throw new Exception(e.toString() + " errcode=" + step);
        } finally {
            closeStreams();
            finished = true;
            owner.showFinishedCommands();
        }
    }

    public final void cancel() {
        cancelled = true;
    }

    // The thread runs on; only its priority and the reference change.
    public final void stop() {
        worker.setPriority(Thread.MIN_PRIORITY);
        worker = null;
    }

    // Each close has its own try, so one failure does not skip the rest.
    public final void closeStreams() {
        try {
            if (file != null) {
                file.close();
                file = null;
            }
        } catch (Exception e) {
            AppMain.showAlert(StringTable.get(187), StringTable.get(228) + e + StringTable.get(229), owner.mainForm);
        }
        try {
            if (input != null) {
                input.close();
                input = null;
            }
        } catch (Exception e) {
            AppMain.showAlert(StringTable.get(187), StringTable.get(230) + e, owner.mainForm);
        }
        try {
            if (conn != null) {
                conn.close();
                conn = null;
            }
        } catch (Exception e) {
            AppMain.showAlert(StringTable.get(187), StringTable.get(231) + e, owner.mainForm);
        }
        // busy is cleared even when a close failed and showed its alert.
        AppMain.busy = false;
        System.gc();
    }

    public final void setActive(boolean active) {
        this.active = active;
    }

    public final boolean isCancelled() {
        return cancelled;
    }

    public final boolean isFinished() {
        return finished;
    }
}
