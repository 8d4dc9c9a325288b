/**
 * Stand-in for the browser's profile: its bookmark file, in the tagged format ('L' URL records
 * followed by 'T' title records), kept in the record store "profile".
 */
public class Profile {
    public final DataFile bookmarkFile = new DataFile(AppMain.readRecord("profile"));

    public static class DataFile {
        public byte[] data;

        DataFile(byte[] data) {
            this.data = data;
        }
    }
}
