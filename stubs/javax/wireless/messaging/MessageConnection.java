package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

/** The Wireless Messaging API (JSR 120), which no registry serves: the members the game calls. */
public interface MessageConnection extends Connection {

    String TEXT_MESSAGE = "text";

    Message newMessage(String type);

    /**
     * JSR 120 also declares receive and more; only these are here.
     */
    void send(Message message) throws IOException;
}
