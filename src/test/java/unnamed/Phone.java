package unnamed;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

import engine.GameMIDlet;

/**
 * The phone for the tests: MicroEmulator's headless device with records kept in memory, and the
 * game joined as GameMIDlet joins it, its frames run one by one.
 */
public final class Phone {

    static {
        try {
            Field field = Headless.class.getDeclaredField("emulator");
            field.setAccessible(true);
            Common emulator = (Common) field.get(new Headless());
            List params = new ArrayList();
            params.add("--rms");
            params.add("memory");
            emulator.initParams(params, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static GameMIDlet midlet;
    public static MainCanvas canvas;
    public static GameController game;

    private Phone() {}

    /** A new game controller on the canvas, run until the given scene is shown. */
    public static GameController start() throws Exception {
        if (midlet == null) {
            midlet = new GameMIDlet();
            MIDletBridge.setCurrentMIDlet(midlet);
            GameConfig.load();
            canvas = new MainCanvas(midlet);
        }
        MainCanvas.ready = false;
        game = new GameController(canvas);
        return game;
    }

    public static void frames(int n) {
        for (int i = 0; i < n; i++) {
            game.update();
            game.render(GameUtils.screenGraphics[1]);
        }
    }

    public static void press(int keyCode, int frames) {
        canvas.keyPressed(keyCode);
        frames(1);
        canvas.keyReleased(keyCode);
        frames(frames);
    }
}
