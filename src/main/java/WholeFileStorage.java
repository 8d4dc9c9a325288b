import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A storage whose items are read and written whole: its input stream holds the item's bytes, and
 * what is put into its output stream is written when that stream is closed.
 */
public abstract class WholeFileStorage implements FileStorage {
    public final InputStream openInputStream() {
        byte[] data = read();
        return data == null ? null : new ByteArrayInputStream(data);
    }

    public final OutputStream openOutputStream() {
        return new ByteArrayOutputStream();
    }

    public final void closeInput(InputStream in) {
    }

    public final void closeOutput(OutputStream out) {
        write(((ByteArrayOutputStream) out).toByteArray());
    }
}
