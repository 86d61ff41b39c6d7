package unnamed;

import javax.microedition.lcdui.Font;

public final class Fonts {

    /**
     * Made once when the class loads and shared by all drawing.
     */
    public static Font defaultFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);

    /** Walking speed codes to pixels per frame; each divides the 16-pixel cell. */
    public static byte[] walkSpeeds = {1, 2, 4, 8};

    /** Animation speed codes to frames per animation step. */
    public static byte[] speedCodes = {1, 2, 3, 4, 6};

    private Fonts() {}
}
