/*
 * Drives the game at a target of 14 frames a second. The thread running run() creates a
 * GameController when none exists, calls its update, then repaints and waits out the rest of the
 * frame. paint hands drawing to the controller, or shows a loading screen. Key events go to
 * KeyInput, and hiding the canvas pauses the loop and stops sound. The static volume level and
 * proxy flag are read from the "config" record in the constructor and written back by stop; other
 * screens change them in between.
 */
package unnamed;

import engine.GameMIDlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Canvas that runs the game loop on its own thread and holds the volume and connection settings
 * that are saved in the "config" record.
 */
public final class MainCanvas extends Canvas implements Runnable {

    private GameMIDlet midlet;
    private GameController game;

    public static boolean ready;
    /**
     * Volume step from 0 to 3; the sound player is given it times 33, so 2 gives 66.
     */
    public static int volumeLevel = 2;
    public static boolean proxyMode = true;
    private boolean running;
    private boolean paused;
    private boolean loading;
    private int frameCount;
    private int fps = 14;

    public MainCanvas(GameMIDlet midlet) {
        this.midlet = midlet;
        SmsMessageBuilder.init(midlet);
        setFullScreenMode(true);
        this.running = true;
        loadConfig();
        SoundPlayer.getInstance().setVolume(volumeLevel * 33);
        HttpClient.setProxyMode(proxyMode);
    }

    public final void keyPressed(int keyCode) {
        KeyInput.setKey(true, keyCode);
    }

    public final void keyReleased(int keyCode) {
        KeyInput.setKey(false, keyCode);
    }

    public final void hideNotify() {
        paused = true;
        KeyInput.reset();
        SoundPlayer.getInstance().stop();
    }

    public final void showNotify() {
        paused = false;
        KeyInput.reset();
    }

    public final void run() {
        try {
            while (running) {
                if (!paused) {
                    long startTime = System.currentTimeMillis();
                    // The controller is created lazily on the loop thread, and again after
                    // restart sets it to null.
                    if (this.game == null) {
                        this.game = new GameController(this);
                    }
                    this.game.update();
                    repaint();
                    serviceRepaints();
                    // With fps at 14 a frame is 1000 / 14 = 71 ms. If update and paint took 30 ms,
                    // sleepTime is 41 and the thread sleeps 34, keeping 7 ms in reserve; a frame
                    // that overruns gets no sleep.
                    long frame = 1000 / fps;
                    long sleepTime = frame - System.currentTimeMillis() + startTime;
                    if (sleepTime - 7L > 0L) {
                        try {
                            Thread.sleep(sleepTime - 7L);
                        } catch (Exception ignored) {
                        }
                    }
                } else {
                    try {
                        Thread.sleep(100L);
                    } catch (Exception e) {
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached when stop clears running or an exception ends the loop; either way the MIDlet is
        // shut down.
        midlet.notifyDestroyed();
        midlet.destroyApp(true);
    }

    public final void paint(Graphics g) {
        g.setFont(Fonts.defaultFont);
        // The loading screen also covers the frames before the loop thread has built the
        // controller.
        if (!loading && this.game != null) {
            this.game.render(g);
        } else {
            g.setColor(0);
            g.fillRect(0, 0, 240, 320);
            g.setColor(0xffffff);
            g.drawString("LOADING", 183, 299, Graphics.TOP | Graphics.LEFT);
        }
        // frameCount counts paints, so garbage collection runs every 140 paints, about every ten
        // seconds at 14 frames a second.
        if (++frameCount == fps * 10) {
            frameCount = 0;
            System.gc();
        }
    }

    public final void setLoading(boolean loading) {
        this.loading = loading;
        // Painting at once lets the loading screen appear before the caller continues on the same
        // thread.
        if (loading) {
            repaint();
            serviceRepaints();
        }
    }

    public final void restart() {
        Assets.releaseAll();
        // With the controller cleared, the next pass of the loop builds a fresh one.
        this.game = null;
        System.gc();
    }

    public final void stop() {
        // The loop finishes its current pass and then leaves run.
        this.running = false;
        saveConfig();
    }


    private static void saveConfig() {
        // Stored as two bytes: the volume level, then 1 or 0 for proxyMode.
        byte[] config = new byte[]{(byte) volumeLevel, (byte) (proxyMode ? 1 : 0)};
        GameUtils.saveRecord("config", config, config.length);
    }

    private static void loadConfig() {
        byte[] buf = GameUtils.loadRecord("config");
        if (buf != null && buf.length > 0) {
            // Byte 0 is the volume level and byte 1 the proxy flag, matching saveConfig; with no
            // record the field defaults stay.
            volumeLevel = buf[0];
            proxyMode = buf[1] != 0;
        }
    }

    public final boolean openUrl(String url) {
        try {
            // Returns what platformRequest reports, or false when the request throws.
            return this.midlet.platformRequest(url);
        } catch (Exception e) {
            return false;
        }
    }
}
