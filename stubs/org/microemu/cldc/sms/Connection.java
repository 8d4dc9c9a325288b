package org.microemu.cldc.sms;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.io.ConnectionImplementation;

/**
 * Stand-in for the phone's sms:// connection (Wireless Messaging API), which MicroEmulator's
 * Connector finds by the scheme's name. Each sent text message becomes a file in the folder the
 * system property "sms.outbox" names: "1.txt", "2.txt", ..., holding the address, a line break
 * and the text in UTF-8. Without that folder sending fails.
 */
public class Connection implements ConnectionImplementation, MessageConnection {
    private String address;

    public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts) {
        Connection connection = new Connection();
        connection.address = name;
        return connection;
    }

    public Message newMessage(String type) {
        return new Text();
    }

    public void send(Message message) throws IOException {
        String[] sent = new File(System.getProperty("sms.outbox", "")).list();
        if (sent == null) throw new IOException("no outbox folder");
        OutputStream out = new FileOutputStream(new File(System.getProperty("sms.outbox"), (sent.length + 1) + ".txt"));
        try {
            out.write((address + "\n" + ((TextMessage) message).getPayloadText()).getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }

    public void close() {
    }

    static class Text implements TextMessage {
        private String text;

        public void setPayloadText(String text) {
            this.text = text;
        }

        public String getPayloadText() {
            return text;
        }
    }
}
