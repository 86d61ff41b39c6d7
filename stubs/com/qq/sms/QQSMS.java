package com.qq.sms;

import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the QQ SMS billing SDK, which can't be had here. It hands out the order text's
 * channel fields from the MIDlet's application properties (or empty ones) and never reports a
 * payment: the game stays unpaid.
 */
public final class QQSMS {

    private MIDlet midlet;

    public QQSMS(MIDlet midlet) {
        this.midlet = midlet;
    }

    private String property(String name) {
        String value = midlet.getAppProperty(name);
        return value == null ? "" : value;
    }

    /** [0] opens the order text, [1] is the address it goes to. */
    public String[] requestSMS(int mode) {
        return new String[] {property("SMS-Head") + mode, property("SMS-Address")};
    }

    public String getChannelFirst() {
        return property("SMS-Channel-1");
    }

    public String getChannelSecond() {
        return property("SMS-Channel-2");
    }

    public String getInterChannel() {
        return property("SMS-Inter-Channel");
    }

    public String getTerm() {
        return property("SMS-Term");
    }

    public String getQQ() {
        return property("SMS-QQ");
    }
}
