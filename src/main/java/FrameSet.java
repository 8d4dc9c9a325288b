import javax.microedition.lcdui.Image;

// Frame container.
public final class FrameSet {
    // Index of the current frame, total number of frames, and images
    // as well as delays.
    public int index,count;
    /**
     * The fields stay unset until filled. The constructor is private, so only this class creates
     * instances.
     */
    public int[] delays;
    public Image[] frames;
    public Object[] data;
    public boolean[] flags;

    // Constructor, intended to be private
    private FrameSet() {
    }
}
