import java.io.File;

import org.junit.BeforeClass;

/** A Siemens phone: file manager on storage 1, downloads on platform 2. */
public class SiemensPhoneTest extends VendorPhoneTest {
    static final File DRIVE = new File(System.getProperty("user.home"), ".microemulator/siemens/0");

    @BeforeClass
    public static void start() throws Exception {
        startPhone("siemens", "Platform: 2\nStorage: 1\n", DRIVE);
    }

    File root() {
        return DRIVE;
    }

    String rootName() {
        return "0:/";
    }
}
