/**
 * Downloads one HTTP resource into a file through the Siemens file API (platform 2).
 */
public final class SiemensTransfer implements Cancellable {
    private DownloadController owner;

    public SiemensTransfer(DownloadController c) {
        owner = c;
    }

    public final void start(String fileName) {
    }

    public final void cancel() {
    }

    public final void stop() {
    }

    public final void closeStreams() {
    }

    public final void setActive(boolean active) {
    }

    public final boolean isCancelled() {
        return false;
    }

    public final boolean isFinished() {
        return true;
    }
}
