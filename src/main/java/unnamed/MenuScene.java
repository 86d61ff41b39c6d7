package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Scene 0: shows the menu-side screen of its stage.
 */
public final class MenuScene extends Scene {

    private Scene[] screens;

    public MenuScene(GameController game) {
        super(game);
        // The order of this array is the stage numbering: each scene call picks screens[stage], so
        // moving an entry re-numbers every stage after it.
        screens = new Scene[] {new StageIntro(game), new TitleScreen(game), new EndScreen(game), new StoreScreen(game),
                new ArchiveScene(game, true), new ArchiveScene(game, false), null, new AccountSyncScreen(game)};
    }

    /**
     * The stage is passed on so the screen knows which stage made it active.
     */
    public final void onActiveChanged(boolean active) {
        screens[stage].setActive(active, stage);
    }

    public final void update() {
        screens[stage].update();
    }

    public final void paint(Graphics g) {
        screens[stage].paint(g);
    }
}
