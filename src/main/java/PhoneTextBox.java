/*
 * Wraps a TextBox so that, for phone-number input, getString returns the text with every character
 * other than digits, parentheses, hyphen, plus and space removed; owner is kept as a public field
 * for callers.
 */
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public final class PhoneTextBox extends TextBox {
    public InputOwner owner;

    public PhoneTextBox(String title, String text, int maxSize, int constraints, InputOwner owner) {
        super(title, text, maxSize, constraints);
        this.owner = owner;
    }

    public final String getString() {
        String text = super.getString();
        // Filters only when the constraints equal exactly TextField.PHONENUMBER. Added modifier
        // flags change the value, and then the text comes back unfiltered.
        if (text != null && text.length() != 0 && this.getConstraints() == TextField.PHONENUMBER) {
            StringBuffer buffer = new StringBuffer(text);
            int i = 0;

            while(true) {
                if (i >= buffer.length()) {
                    return new String(buffer);
                }

                char ch = buffer.charAt(i);
                // Deleting does not advance i, so the character that moves into slot i is checked
                // too; "+7 (12) 3-4#*" becomes "+7 (12) 3-4".
                if (!Character.isDigit(ch) && ch != '(' && ch != ')' && ch != '-' && ch != '+' && ch != ' ') {
                    buffer.deleteCharAt(i);
                } else {
                    ++i;
                }
            }
        } else {
            return text;
        }
    }
}
