/*
 * Shows three images from "/other.bin" one after another, centred on a white screen. The images
 * are loaded when the scene becomes active and unloaded when it leaves. After the last image's
 * wait, the scene pushes the "stage" script.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class StageIntro extends Scene {
    private int ticks;
    private int imageIndex;
    private String[] imageNames = {"other_0", "other_1", "other_2"};

    public StageIntro(GameController c) { super(c); }

    public final void onActiveChanged(boolean active) {
        if (active) {
            for (int i = 0; i < this.imageNames.length; i++)
                Assets.loadImage("/other.bin", this.imageNames[i]);
            this.imageIndex = 0;
            this.ticks  = 0;
        } else {
            for (int i = 0; i < this.imageNames.length; i++)
                Assets.unloadImage(this.imageNames[i]);
        }
    }

    public final void update() {
        // The check runs before the increment, so the first two images stay for 30 updates (until
        // ticks reaches 29 > 28) and the last for 58 (until ticks reaches 57 > 56).
        int wait = this.imageIndex == 2 ? 4 : 2;
        if (this.ticks > wait * 14) {
            if (this.imageIndex < this.imageNames.length - 1) {
                this.imageIndex++;
                this.ticks = 0;
            } else {
                game.pushScript(new String[]{"stage", "0", "1"}, false);
            }
        }
        this.ticks++;
    }

    public final void paint(Graphics g) {
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, 240, 320);
        TileSheet img = Assets.getSheet(this.imageNames[this.imageIndex]);
        img.draw(g, (240 - img.getWidth()) / 2, (320 - img.getHeight()) / 2);
    }
}
