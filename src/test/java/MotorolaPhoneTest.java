/*
 * Runs the shared vendor phone checks on a Motorola setup: platform 1, storage 2, the
 * MotoFileSystem implementation, and the emulator's filesystem/a folder as the root, named a/.
 */
import java.io.File;

import org.junit.BeforeClass;

/** A Motorola phone: file manager on storage 2, downloads on platform 1. */
public class MotorolaPhoneTest extends VendorPhoneTest {
    static final File ROOT = new File(System.getProperty("user.home"), ".microemulator/filesystem/a");

    @BeforeClass
    public static void start() throws Exception {
        startPhone("motorola", "Platform: 1\nStorage: 2\n", ROOT, "--impl", "com.motorola.io.MotoFileSystem");
    }

    File root() {
        return ROOT;
    }

    String rootName() {
        return "a/";
    }
}
