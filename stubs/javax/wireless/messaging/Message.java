package javax.wireless.messaging;

/**
 * Stand-in for the Wireless Messaging API: a message.
 */
public interface Message {
}
