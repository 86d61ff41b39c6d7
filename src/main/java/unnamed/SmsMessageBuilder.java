/*
 * Builds an outgoing SMS as a destination URL plus a space-separated body, using values from an
 * SMS library instance and a serial counter saved under "serial". init must run first: it creates
 * the instance and restores the counter, and buildMessage would otherwise dereference a null
 * instance.
 */
package unnamed;

import com.qq.sms.QQSMS;

import javax.microedition.midlet.MIDlet;

public final class SmsMessageBuilder {

    private static QQSMS instance;

    public static void init(MIDlet midlet) {
        instance = new QQSMS(midlet);
        serial = GameUtils.loadInt("serial");
    }

    /**
     * Restored in init, then incremented and saved by each buildMessage call.
     */
    private static int serial;

    public static String[] buildMessage(int mode) {
        // The first element becomes the first body token and the second the destination number.
        String[] number = instance.requestSMS(mode);
        
        String spCode = "42";
        String serviceCode = "004";
        String channelCode1 = instance.getChannelFirst();
        String channelCode2 = instance.getChannelSecond();
        String interChannel = instance.getInterChannel();
        String term = instance.getTerm();
        String subChannelCode = instance.getQQ();
        String version = "17";

        // The counter is saved before the message is built, so each call uses up a serial whether
        // or not the message is sent.
        serial++;
        GameUtils.saveInt("serial", serial);

        // serial number, padded to at least two digits
        String serialText = String.valueOf(serial);
        // A serial of 7 becomes "07", while 12 stays "12".
        if (serial < 10) {
        	serialText = "0" + serialText;
        }
       
        String contentCode = "Z600";
        
        // The body has twelve tokens, and contentCode appears as both the fourth and the last.
        StringBuffer sb = new StringBuffer();
        sb.append(number[0]).append(" ");
        sb.append(spCode).append(" ");
        sb.append(serviceCode).append(" ");
        sb.append(contentCode).append(" ");
        sb.append(channelCode1).append(" ");
        sb.append(channelCode2).append(" ");
        sb.append(interChannel).append(" ");
        sb.append(term).append(" ");
        sb.append(subChannelCode).append(" ");
        sb.append(version).append(" ");
        sb.append(serialText).append(" ");
        sb.append(contentCode);
        
        String[] mo = new String[2];
        
        mo[0] = "sms://" + number[1];
        mo[1] = sb.toString();
        return mo;
    }

}
