package unnamed;

/**
 * Game keys from the device's key codes: 0 up, 1 right, 2 down, 3 left, 4 confirm, 5 cancel, and
 * 6, 7, 8 for the keys 1, 3 and 7. A key counts while it is held, and a key pressed and released
 * between two frames still counts once.
 */
public final class KeyInput {

    private static boolean[] held = new boolean[9];
    /**
     * Remembers a press that was released before any read.
     */
    private static boolean[] unread = new boolean[9];

    private KeyInput() {}

    private static int gameKey(int keyCode) {
        switch (keyCode) {
        case -1: case '2': return 0;
        case -4: case '6': return 1;
        case -2: case '8': return 2;
        case -3: case '4': return 3;
        case -5: case -6: case '5': return 4;
        case -7: case '0': return 5;
        case '1': return 6;
        case '3': return 7;
        case '7': return 8;
        default: return -1;
        }
    }

    public static void setKey(boolean pressed, int keyCode) {
        int key = gameKey(keyCode);
        if (key >= 0) {
            held[key] = pressed;
            if (pressed) {
                unread[key] = true;
            }
        }
    }

    public static boolean isPressed(int key) {
        // A read clears the press, so a tap reports once while a held key keeps reporting.
        boolean pressed = held[key] || unread[key];
        unread[key] = false;
        return pressed;
    }

    /** Drops every key seen so far; a held key counts again only after a new press. */
    public static void consume() {
        for (int i = 0; i < held.length; i++) {
            held[i] = unread[i] = false;
        }
    }

    public static void reset() {
        consume();
    }

    public static byte currentKey() {
        // The lowest key wins. The other keys keep their unread presses for a later call.
        for (byte key = 0; key < held.length; key++) {
            if (isPressed(key)) {
                return key;
            }
        }
        return -1;
    }

    public static int pollDirection() {
        for (int key = 0; key < 4; key++) {
            // Only held keys count, so a tap released before the frame moves nothing. Up wins over
            // right, down and left.
            if (held[key]) {
                return key;
            }
        }
        return -1;
    }
}
