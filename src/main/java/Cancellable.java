/**
 * A file transfer that the download manager starts, pauses and cancels.
 */
public interface Cancellable {
    void start(String fileName);
    void cancel();
    void stop();
    void closeStreams();
    void setActive(boolean active);
    boolean isCancelled();
    boolean isFinished();
}
