package org.microemu.cldc.sms;

import java.io.IOException;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

/**
 * Stand-in for the phone's SMS together with the operator's premium billing, which can't be had
 * here; MicroEmulator opens "sms://number" with it. Account sync's activation text (the "act"
 * command) is free and is sent. Every other text is a charge, and the billing answers unpaid: the
 * send fails. Only a test's own call sets paid.
 */
public final class Connection implements ClosedConnection, MessageConnection {

    public static boolean paid;

    public javax.microedition.io.Connection open(String name) {
        return this;
    }

    /**
     * Ignores type; JSR 120 throws IllegalArgumentException for an unknown one.
     */
    public Message newMessage(String type) {
        return new TextMessage() {
            private String text;

            public String getPayloadText() {
                return text;
            }

            public void setPayloadText(String text) {
                this.text = text;
            }
        };
    }

    public void send(Message message) throws IOException {
        if (!paid && ((TextMessage) message).getPayloadText().indexOf("actI") < 0) {
            throw new IOException("unpaid");
        }
    }

    public void close() {
    }
}
