/**
 * Shows a result alert; the title of the screen it comes from is the last argument.
 */
public interface AlertHost {
    void showAlert(String title, String text, String source);
}
