package javax.wireless.messaging;

/** The Wireless Messaging API (JSR 120), which no registry serves: a message. */
public interface Message {
}
