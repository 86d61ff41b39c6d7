/*
 * An abstract scene that shows a wrapped block of text in a framed box with a vertical scrollbar.
 * handleInput turns keys 0 and 2 into a scroll direction and a hold count. drawList then draws the
 * text shifted by scrollY, applies a one-pixel scroll when the count allows it, and draws the bar
 * and border. Both are meant to run once per frame, input first.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;

/**
 * Scrollable text view with a scrollbar indicator.
 */
public abstract class ScrollView extends Scene {
    public int scrollPos;
    public String title;

    public int width       = 232;
    public int height      = 312;
    public int originX     = 4;
    public int originY     = 4;
    /**
     * Field initializers run in order, so barX is 4 + 232 - 3 = 233 and lineHeight is 312 / 18 =
     * 17.
     */
    public int barX        = originX + width - 3;
    public int lineHeight  = height / 18;
    public int cornerRadius = 2;
    public ByteArrayOutputStream buffer = new ByteArrayOutputStream(1024);
    public int scrollY;
    public int scrollDir;
    public int holdTicks;

    // softkey labels
    public String leftLabel  = "(LEFT SOFTKEY)";
    public String rightLabel = "(RIGHT SOFTKEY)";

    public ScrollView(GameController c) {
        super(c);
        new DataOutputStream(this.buffer);
    }

    public final void handleInput() {
        if (KeyInput.isPressed(0)) {
            // A new direction sets the count to 3, and the increment below raises it to 4.
            // drawList therefore scrolls at once and resets the count to 1, after which it scrolls
            // every third frame while the key is held.
            if (this.scrollDir != 1) this.holdTicks = 3;
            this.scrollDir = 1;
        } else if (KeyInput.isPressed(2)) {
            if (this.scrollDir != -1) this.holdTicks = 3;
            this.scrollDir = -1;
        } else {
            this.scrollDir = 0;
        }
        if (this.scrollDir != 0) this.holdTicks++;
        else this.holdTicks = 0;
    }

    public final void drawList(Graphics g, String text) {
        ItemListView.drawBackground(g, this.originX, this.originY, this.width, this.height, this.cornerRadius);
        int totalH = GameUtils.drawWrappedText(text, this.width - 4, -this.scrollY, 11, g,
                                               this.originX + 2, this.originY + 2);
        if (this.holdTicks > 3) {
            this.scrollY += this.scrollDir;
            // scrollY is clamped between lineHeight - totalH and 0. With totalH 500 the lowest
            // value is -483, which leaves the last 17 pixels visible.
            if (this.scrollY < this.lineHeight - totalH) this.scrollY = this.lineHeight - totalH;
            if (this.scrollY > 0) this.scrollY = 0;
            this.holdTicks = 1;
        }
        // scrollbar
        g.setClip(0, 0, 240, 320);
        g.setColor(0x666666);
        g.fillRect(this.barX, this.originY, 3, this.height);
        if (totalH > this.lineHeight) {
            g.setColor(0xAAAAAA);
            int barY = -this.scrollY * this.height / totalH;
            int barH = this.lineHeight * this.height / totalH;
            // Integer division can leave a gap at the bottom. At scrollY -483 and totalH 500, barY
            // is 301 and barH is 10, ending 1 pixel short of 312, so barH is stretched to 11.
            if (Math.abs(barY + barH - this.height) < 2) barH = this.height - barY;
            g.fillRect(this.barX, this.originY + barY, 3, barH);
        }
        ItemListView.drawBorder(g, this.originX, this.originY, this.width, this.height, this.cornerRadius);
    }
}
