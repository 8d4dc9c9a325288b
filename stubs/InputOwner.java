/**
 * Stand-in for a browser input field that a PhoneTextBox edits; the view hands it back with
 * done() once the text box is closed.
 */
public interface InputOwner {
    void done();
}
