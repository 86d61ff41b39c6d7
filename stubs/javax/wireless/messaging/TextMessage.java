package javax.wireless.messaging;

/** The Wireless Messaging API (JSR 120), which no registry serves: a text message. */
public interface TextMessage extends Message {

    String getPayloadText();

    void setPayloadText(String text);
}
