package unnamed;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

import engine.GameMIDlet;

/**
 * The phone for the tests: MicroEmulator's device without a window, records kept in memory, and
 * the game joined as GameMIDlet joins it, its frames run one by one.
 */
public final class Phone implements EmulatorContext {

    /** The last address handed to the phone, which answers that the MIDlet must quit first. */
    public static String requested;
    /**
     * Made once in the static block and shared by every test, as are the canvas, controller and
     * screen below.
     */
    public static GameMIDlet midlet;
    public static MainCanvas canvas;
    public static GameController game;
    public static Image screen;

    private DisplayComponent displayComponent = new NoUiDisplayComponent();
    private InputMethod inputMethod = new J2SEInputMethod();
    private DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
    private FontManager fontManager = new J2SEFontManager();

    static {
        // The --rms memory option keeps record stores in memory, so runs leave nothing on disk;
        // they still outlive a single test, which is why start() deletes them.
        List params = new ArrayList();
        params.add("--rms");
        params.add("memory");
        // This sets up the MicroEmulator device that the screen image below is created on, so it
        // has to come first.
        new Common(new Phone()).initParams(params, new DeviceEntry("Default device", null,
                "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        midlet = new GameMIDlet();
        // Makes this the MIDlet that MicroEmulator routes MIDlet-wide calls for.
        MIDletBridge.setCurrentMIDlet(midlet);
        // 240 by 320, the size shows() and the tests read the screen at.
        screen = Image.createImage(240, 320);
    }

    public DisplayComponent getDisplayComponent() { return displayComponent; }
    public InputMethod getDeviceInputMethod() { return inputMethod; }
    public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
    public FontManager getDeviceFontManager() { return fontManager; }

    public InputStream getResourceAsStream(String name) {
        // Looked up through the game's own class, so resources come from the loader PhoneRunner
        // loaded it with.
        return midlet.getClass().getResourceAsStream(name);
    }

    public boolean platformRequest(String url) {
        requested = url;
        // In MIDP, true means the MIDlet must exit before the request is served; TitleTest expects
        // the game to stop running after it.
        return true;
    }

    /** A phone with no records, the game started on it from its intro. */
    public static GameController start() throws Exception {
        // MIDP gives null when there are no stores, hence the null check below.
        String[] stores = RecordStore.listRecordStores();
        for (int i = 0; stores != null && i < stores.length; i++) {
            RecordStore.deleteRecordStore(stores[i]);
        }
        // These statics outlive a test, since every test class shares one loader; fixed values
        // here keep one test's settings out of the next.
        MainCanvas.volumeLevel = 2;
        MainCanvas.proxyMode = true;
        MainCanvas.ready = false;
        // Private statics of TitleScreen, put back by reflection.
        field(TitleScreen.class, "gameStarted").setBoolean(null, false);
        field(TitleScreen.class, "musicStarted").setBoolean(null, false);
        // A fixed seed, so every test sees the same rolls from its start.
        seed(1);
        return restart();
    }

    /** Starts the game again as the canvas's loop does, on a new canvas that reads its settings. */
    public static GameController restart() throws Exception {
        Assets.releaseAll();
        GameConfig.load();
        canvas = new MainCanvas(midlet);
        game = new GameController(canvas);
        // The canvas's own loop isn't running, so its private game field is set directly; frames()
        // then drives this same controller.
        setCanvasGame(game);
        return game;
    }

    /** The controller the canvas runs; null once a reset has dropped it. */
    public static GameController canvasGame() {
        try {
            // Reflection's checked exceptions are wrapped, so frames() and the others can call
            // this without a throws clause.
            return (GameController) field(MainCanvas.class, "game").get(canvas);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static void setCanvasGame(GameController controller) {
        try {
            field(MainCanvas.class, "game").set(canvas, controller);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static Field field(Class type, String name) throws Exception {
        // getDeclaredField sees only fields the class itself declares, not inherited ones.
        Field field = type.getDeclaredField(name);
        // Needed to read and write private fields.
        field.setAccessible(true);
        return field;
    }

    /** Moves the open menu's cursor down by the given rows and confirms. */
    public static void choose(int rows) {
        // Each down press is two frames and the confirm three; choose(3) runs 3 × 2 + 3 = 9
        // frames.
        for (int i = 0; i < rows; i++) {
            press(-2, 1);
        }
        press(-5, 2);
    }

    /** Runs frames as the canvas's loop does: a new controller after a reset, update, paint. */
    public static void frames(int n) {
        for (int i = 0; i < n; i++) {
            // A reset leaves the canvas without a controller; a new one takes its place before the
            // update, and Phone.game follows it.
            if (canvasGame() == null) {
                game = new GameController(canvas);
                setCanvasGame(game);
            }
            // Update before paint, so the screen always shows the frame just run.
            game.update();
            canvas.paint(screen.getGraphics());
        }
    }

    /** Presses a device key for one frame, then runs the given frames. */
    public static void press(int keyCode, int frames) {
        // So press(k, 3) runs four frames: one with the key down, three after its release.
        hold(keyCode, 1);
        frames(frames);
    }

    public static void hold(int keyCode, int frames) {
        // The key is down for every one of the frames and is released with no frame run after it.
        canvas.keyPressed(keyCode);
        frames(frames);
        canvas.keyReleased(keyCode);
    }

    /** Whether the screen is black but for the text, drawn as the end screen draws it. */
    public static boolean shows(String text) {
        Image expected = Image.createImage(240, 320);
        Graphics g = expected.getGraphics();
        // Black background, white text in the default font at y 151, centred: a text 100 pixels
        // wide starts at x 70.
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        g.setColor(0xffffff);
        g.setFont(Fonts.defaultFont);
        // Anchor 0 counts as TOP|LEFT in MIDP.
        g.drawString(text, (240 - GameUtils.textWidth(text)) / 2, 151, 0);
        int[] want = new int[240 * 320];
        int[] have = new int[240 * 320];
        expected.getRGB(want, 0, 240, 0, 0, 240, 320);
        screen.getRGB(have, 0, 240, 0, 0, 240, 320);
        // Every pixel must match, so any other mark on the screen makes this false.
        return java.util.Arrays.equals(want, have);
    }

    public static int pixel(int x, int y) {
        int[] rgb = new int[1];
        screen.getRGB(rgb, 0, 1, x, y, 1, 1);
        // The mask drops alpha, so results compare with 0xRRGGBB constants.
        return rgb[0] & 0xffffff;
    }

    /** From a new controller through the intro and the sound prompt to the title's main menu. */
    public static GameController title() throws Exception {
        start();
        // Relies on the intro reaching the sound prompt within 120 frames; the two confirms then
        // pass the prompt and reach the menu.
        frames(120);
        press(-5, 3);
        press(-5, 3);
        return game;
    }

    /** Starts a new game from the title menu and runs until the first map is shown. */
    public static GameController newGame() throws Exception {
        title();
        // Twenty frames after the confirm are taken as enough to reach the first map.
        press(-5, 20);
        return game;
    }

    /** Back to the title as the game's reset does, keeping the phone's records. */
    public static GameController toTitle() throws Exception {
        // Unlike start(), this deletes no records and resets no statics, so saved settings are
        // read again.
        restart();
        frames(5);
        return game;
    }

    public static Combatant member(int index) {
        return (Combatant) game.activeMembers.elementAt(index);
    }

    /** Makes the game's dice repeat: the same seed gives the same rolls. */
    public static void seed(long seed) throws Exception {
        // Replaces GameUtils's private Random; rolls made before this call are not affected.
        field(GameUtils.class, "random").set(null, new Random(seed));
    }

    public static BattleScreen battle() throws Exception {
        return (BattleScreen) field(GameController.class, "battleScene").get(game);
    }

    /** The fighters of the battle, party first, then the enemies. */
    public static Combatant fighter(int index) throws Exception {
        return (Combatant) ((ObjectQueue) field(BattleScreen.class, "fighters").get(battle())).get(index);
    }

    /** Presses the key every few frames until the battle is over or the presses run out. */
    public static void fight(int keyCode, int presses) throws Exception {
        for (int i = 0; i < presses && battle().active; i++) {
            // Each press is five frames, and battle() is read again before every press.
            press(keyCode, 4);
        }
    }

    /** Presses a direction key for one step of the leader. */
    public static void step(int keyCode) {
        // Seven frames in all, taken as the length of one step.
        press(keyCode, 6);
    }

    public static Actor leader() {
        // Actor 0 of the map is the leader.
        return game.map.getActor(0);
    }

    /** Confirms the message boxes shown until none is left. */
    public static void confirmAll() {
        // At most 20 boxes of 31 frames each, so a box that never closes can't hang a test.
        for (int i = 0; i < 20 && !game.messageBox.isHidden(); i++) {
            press(-5, 30);
        }
    }

    /** Runs a script as the game's events do. */
    public static void run(String script) {
        // Split into records at ';' and fields at spaces; the one frame after it lets the game act
        // on the script.
        game.pushScript(GameUtils.splitRecords(script, ';', ' '), false);
        frames(1);
    }
}
