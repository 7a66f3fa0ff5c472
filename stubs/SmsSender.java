// Stand-in for the SMS billing SDK, which cannot be had here.
// It sends nothing and charges nothing: send() only schedules the SDK's
// report of a send (RefreshTask) and answers whether the purchase is paid.
import java.util.Timer;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class SmsSender {
    static boolean finished = false;
    static boolean pending = false;
    static String response = null;
    static int errorCode = 0;
    // false: every purchase is unpaid; only a test's own call sets it
    static boolean paid = false;

    private static Timer timer = null;

    private SmsSender() {
    }

    static boolean send(Display display, MIDlet midlet, String prompt, int slot, int x,
            String gameName, String code) {
        if (timer == null) {
            timer = new Timer();
        }
        finished = false;
        pending = true;
        timer.schedule(new RefreshTask(), 0);
        return paid;
    }
}
