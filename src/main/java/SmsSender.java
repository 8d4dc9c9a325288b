import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class SmsSender implements Runnable {
    private String address = null;
    private String message = null;
    AlertHost callback = null;
    private boolean confirmation = false;

    public SmsSender(AlertHost callback, String number, String message, boolean confirmation) {
        this.callback = callback;
        this.confirmation = confirmation;
        StringBuffer buffer = new StringBuffer();
        buffer.append("sms://");
        // A null number is appended as the text null.
        buffer.append(number);
        buffer.append(":5000");
        this.address = buffer.toString();
        this.message = message;
    }

    public final void start2() {
        (new Thread(this)).start();
    }

    /**
     * Any exception while sending gives the failure alert. Errors on close are ignored.
     */
    public final void run() {
        MessageConnection connection = null;

        try {
            connection = (MessageConnection)Connector.open(this.address);
            TextMessage textMessage = null;
            textMessage = (TextMessage)connection.newMessage("text");
            textMessage.setPayloadText(this.message);
            connection.send(textMessage);
            // The confirmation flag only chooses which success text is shown.
            this.callback.showAlert("SMS", this.confirmation ? StringTable.get(82) : StringTable.get(123), "SMS");
        } catch (Exception e) {
            this.callback.showAlert("SMS", StringTable.get(83), "SMS");
        } finally {
            if (connection != null) {
                try {
                    connection.close();
                } catch (Exception e) {
                }
            }

        }
    }
}
