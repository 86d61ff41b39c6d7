package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;

import engine.GameMIDlet;

@RunWith(PhoneRunner.class)
public class TitleTest {

    /**
     * Colour of a menu row as Phone.pixel returns it.
     */
    private static final int MENU_ROW = 0xa86820;

    private static boolean seen(MainCanvas canvas, int x, int y, int colour, long millis) throws Exception {
        // After startApp the game runs on its own, so this polls by wall-clock time, repainting
        // every 20 ms, instead of driving frames.
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(20)) {
            canvas.paint(Phone.screen.getGraphics());
            if (Phone.pixel(x, y) == colour) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void startShowsTheIntroTheSoundPromptAndTheTitleMenu() throws Exception {
        Phone.start();
        // startApp is protected in MIDlet, hence reflection.
        Method start = GameMIDlet.class.getDeclaredMethod("startApp");
        start.setAccessible(true);
        start.invoke(Phone.midlet);
        MainCanvas canvas = Phone.midlet.canvas;
        try {
            // Each colour has to appear in turn at the given point within its time limit.
            assertTrue(seen(canvas, 120, 160, 0x283c78, 5000));
            assertTrue(seen(canvas, 120, 160, 0x3c7828, 5000));
            assertTrue(seen(canvas, 120, 160, 0x78283c, 5000));
            assertTrue(seen(canvas, 120, 160, 0x5c2301, 8000));
            canvas.keyPressed(-5);
            assertTrue(seen(canvas, 2, 2, 0xaac8e6, 2000));
            canvas.keyReleased(-5);
            canvas.keyPressed(-5);
            assertTrue(seen(canvas, 80, 217, MENU_ROW, 2000));
            canvas.keyReleased(-5);
        } finally {
            // In finally, so the started game stops even when an assertion fails.
            Phone.midlet.destroyApp(true);
        }
    }

    @Test
    public void theSoundPromptPreselectsSoundOffOnlyForAStoredLevelOfZero() throws Exception {
        for (int level = 0; level < 2; level++) {
            Phone.start();
            // Set after start(), which resets it to 2, and read by the new canvas that restart()
            // makes.
            MainCanvas.volumeLevel = level;
            Phone.restart();
            Phone.frames(120);
            Phone.press(-5, 3);
            // Level 0 gives a sound level of 0, level 1 gives 33.
            assertEquals(level * 33, Phone.field(SoundPlayer.class, "level").getInt(SoundPlayer.getInstance()));
        }
    }

    @Test
    public void volumeAndConnectionAreKeptInTheConfigRecordAfterQuitting() throws Exception {
        Phone.title();
        Phone.choose(3);
        Phone.press(-2, 1);
        Phone.press(-5, 2);
        assertEquals(3, MainCanvas.volumeLevel);
        Phone.choose(1);
        Phone.press(-1, 1);
        Phone.press(-5, 2);
        assertFalse(MainCanvas.proxyMode);
        Phone.choose(4);
        assertFalse(Phone.field(MainCanvas.class, "running").getBoolean(Phone.canvas));

        // Overwritten before the restart, so the asserted values can only come from the record
        // written on quitting.
        MainCanvas.volumeLevel = 2;
        MainCanvas.proxyMode = true;
        Phone.restart();
        assertEquals(3, MainCanvas.volumeLevel);
        assertFalse(MainCanvas.proxyMode);
    }

    @Test
    public void helpPageScrollsAndClosesOnConfirm() throws Exception {
        Phone.title();
        Phone.choose(6);
        int[] top = new int[240 * 320];
        Phone.screen.getRGB(top, 0, 240, 0, 0, 240, 320);
        Phone.hold(-2, 30);
        int[] scrolled = new int[240 * 320];
        Phone.screen.getRGB(scrolled, 0, 240, 0, 0, 240, 320);
        // Holding down for 30 frames has to change at least one pixel.
        assertFalse(Arrays.equals(top, scrolled));
        Phone.press(-5, 2);
        assertEquals(MENU_ROW, Phone.pixel(80, 271));
    }

    @Test
    public void quitEntriesEndTheGameTheVersionEntryAfterHandingOnItsAddress() throws Exception {
        Phone.title();
        // Cleared so the assert proves this entry set it.
        Phone.requested = null;
        Phone.choose(7);
        assertEquals(GameConfig.moreGamesUrl, Phone.requested);
        assertFalse(Phone.field(MainCanvas.class, "running").getBoolean(Phone.canvas));

        // title() calls start() again, which deletes the records and resets the statics.
        Phone.title();
        Phone.choose(8);
        assertFalse(Phone.field(MainCanvas.class, "running").getBoolean(Phone.canvas));
    }
}
