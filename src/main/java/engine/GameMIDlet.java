package engine;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameConfig;
import unnamed.HttpClient;
import unnamed.MainCanvas;

/**
 * Start class: loads the configuration, points the network client at the servers named in the
 * application properties, then shows the canvas and starts its game loop once.
 */
public final class GameMIDlet extends MIDlet {

    public MainCanvas canvas;

    protected void startApp() {
        // startApp is called again after every pause, so an existing canvas means the game is
        // already running and nothing is built twice.
        if (canvas != null) {
            return;
        }
        // A failed configuration load is only printed; the game still starts.
        try {
            GameConfig.load();
        } catch (Exception e) {
            e.printStackTrace();
        }
        HttpClient.setServers(getAppProperty("Server-URL"), getAppProperty("Gateway-Host"));
        canvas = new MainCanvas(this);
        Display.getDisplay(this).setCurrent(canvas);
        // The canvas runs its own game loop on this thread, which is started only on the first
        // call.
        new Thread(canvas).start();
    }

    protected void pauseApp() {
    }

    /** Ends the game loop; the canvas keeps the settings in the "config" record as it stops. */
    public void destroyApp(boolean unconditional) {
        if (canvas != null) {
            canvas.stop();
        }
    }
}
