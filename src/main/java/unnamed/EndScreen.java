package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Game-over / ending screen. Shows a line of text, then
 * resets the game after a short pause.
 */
public final class EndScreen extends Scene {
    private int endType;
    private int timer;

    public EndScreen(GameController c) { super(c); }

    public final void onActiveChanged(boolean active) {
        // Sound stops both on entering and on leaving this screen.
        SoundPlayer.getInstance().stop();
        if (active) {
            Combatant item;
            // Item 0 decides the text: dead shows GAME OVER, otherwise THE END.
            if ((item = (Combatant)game.activeMembers.elementAt(0)).dead) this.endType = 0;
            if (!item.dead) this.endType = 1;
        }
    }

    public final void update() {
        // Equality test, so the reset fires once, on the 29th update.
        if (this.endType == 0 && this.timer == 28) game.pushScript(new String[]{"reset"}, true);
        if (this.endType == 1 && this.timer == 28) game.pushScript(new String[]{"reset"}, true);
        this.timer++;
    }

    public final void paint(Graphics g) {
        g.setClip(0, 0, 240, 320);
        g.setColor(0x000000);
        g.fillRect(0, 0, 240, 320);
        if (this.endType == 0) {
            g.setColor(0xFFFFFF);
            String text = "GAME OVER";
            // 151 is a fixed baseline; x centres the text on the 240-pixel width.
            g.drawString(text, (240 - GameUtils.textWidth(text)) / 2, 151, 0);
        }
        if (this.endType == 1) {
            g.setColor(0xFFFFFF);
            String text = "THE END";
            g.drawString(text, (240 - GameUtils.textWidth(text)) / 2, 151, 0);
        }
    }
}
