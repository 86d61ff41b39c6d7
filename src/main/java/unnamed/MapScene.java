package unnamed;

import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Scene 4: the map of one scene file, its actors and the camera. A scene file holds the tile sheet
 * path, "width height save" and the no-save points, the drawn cells and the walk values of every
 * tile (walk values under 7 are free), the step events, each "col row;script", and the enter
 * events.
 */
public final class MapScene extends Scene {

    public Actor cameraTarget;
    public Object[] enterEvents;
    public int mapWidth;
    public int mapHeight;
    public int mapState;
    public int sceneId;
    public int scrollX;
    public int scrollY;
    public short[] noSavePoints;
    public boolean saveAllowed;
    public Vector spriteNames = new Vector();
    public byte[] tileData;
    private byte[] tiles;
    private Object[][] stepEvents;
    private Vector actors = new Vector();
    private boolean visible = true;
    private int cameraX;
    private int cameraY;
    private int panX;
    private int panY;
    private int panSpeed;

    public MapScene(GameController game) {
        super(game);
    }

    public final void load(DataInputStream in, int sceneId, int col, int row, int dir) {
        try {
            // The sprite sheets of the previous scene are dropped before the next one is read.
            for (int i = 0; i < spriteNames.size(); i++) {
                Assets.unloadImage((String) spriteNames.elementAt(i));
            }
            spriteNames.removeAllElements();
            actors.removeAllElements();
            this.sceneId = sceneId;
            this.mapState = 0;
            String sheet = GameUtils.readString(in);
            short[] size = GameUtils.readShortArray(in);
            mapWidth = size[0];
            mapHeight = size[1];
            saveAllowed = size[2] != 0;
            noSavePoints = GameUtils.readShortArray(in);
            // Tiles are row-major: with a width of 20, column 3 in row 2 is index 43.
            tiles = new byte[mapWidth * mapHeight];
            tileData = new byte[tiles.length];
            in.readFully(tiles);
            in.readFully(tileData);
            stepEvents = new Object[in.readInt()][];
            for (int i = 0; i < stepEvents.length; i++) {
                stepEvents[i] = GameUtils.readStringArray(in);
            }
            enterEvents = GameUtils.readStringArray(in);
            // The edits are applied again on every load, in order, so a change outlasts leaving
            // the scene and the latest edit of a tile wins.
            for (int i = 0; i < Assets.mapEdits.size(); i++) {
                short[] edit = (short[]) Assets.mapEdits.elementAt(i);
                if (edit[0] == sceneId) {
                    tiles[edit[2] * mapWidth + edit[1]] = (byte) edit[3];
                    tileData[edit[2] * mapWidth + edit[1]] = (byte) edit[4];
                }
            }
            Assets.loadTiles(sheet, "maptiles", 16, 16);
            // Needs at least one active member. An empty party throws, which is only printed and
            // leaves the scene half loaded.
            String name = ((Combatant) game.activeMembers.elementAt(0)).name;
            Actor leader = new Actor(0, name, col, row, (byte) dir, (byte) 0, (byte) 2, (byte) 1,
                    Assets.getAnimation(game.animationName), game.spriteName, Assets.getMover("manual"), null, (byte) 0, null);
            // The leader has id 0, and the camera follows it.
            cameraTarget = leader;
            actors.addElement(leader);
            leader.setMap(mapWidth, mapHeight, tileData);
            setPlayerSprite(game.spriteName);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final Actor getActor(int id) {
        for (int i = 0; i < actors.size(); i++) {
            Actor actor = (Actor) actors.elementAt(i);
            if (actor.id == id) {
                return actor;
            }
        }
        return null;
    }

    public final void addActor(Actor actor) {
        actors.addElement(actor);
    }

    public final void removeActor(int id) {
        // An unknown id throws NullPointerException.
        Actor actor = getActor(id);
        actor.storeTile();
        actors.removeElement(actor);
    }

    /** Sets the drawn cell and the walk value of a tile, for good: the edit is kept with the save. */
    public final void editMap(int col, int row, int tile, int walk) {
        tiles[row * mapWidth + col] = (byte) tile;
        // An actor standing on the tile puts the new walk value back when it leaves.
        Actor standing = getActor(tileData[row * mapWidth + col] - 10);
        // From 10 up, a walk value names the actor standing there, as id value - 10.
        if (standing != null) {
            standing.tileValue = (short) walk;
        } else {
            tileData[row * mapWidth + col] = (byte) walk;
        }
        // Appended even if the tile was edited before; loading replays them all.
        Assets.mapEdits.addElement(new short[] {(short) sceneId, (short) col, (short) row, (short) tile, (short) walk});
    }

    /** Moves the camera to a pixel point, speed pixels a frame; the script waits until it is there. */
    public final void panTo(int x, int y, int speed) {
        // Clearing the target stops the following. The script's block is released in update when
        // the camera arrives.
        cameraTarget = null;
        panX = x;
        panY = y;
        panSpeed = speed;
        game.blockCount++;
    }

    public final Object[] eventAt(int col, int row) {
        for (int i = 0; i < stepEvents.length; i++) {
            String[] at = (String[]) stepEvents[i][0];
            if (Integer.parseInt(at[0]) == col && Integer.parseInt(at[1]) == row) {
                // A copy of the script without the leading "col row" row.
                Object[] script = new Object[stepEvents[i].length - 1];
                System.arraycopy(stepEvents[i], 1, script, 0, script.length);
                return script;
            }
        }
        return null;
    }

    private static int follow(int camera, int size, int screen) {
        // A map narrower than the screen is centered: 10 cells (160 px) on 240 gives 40.
        if (size <= screen) {
            return (screen - size) / 2;
        }
        // On a map 640 px wide, camera 600 gives min(480, 400), so the scroll is -400.
        return -Math.max(0, Math.min(camera - screen / 2, size - screen));
    }

    /** Puts the camera on its target at once. */
    public final void refresh() {
        if (cameraTarget != null) {
            // Adding 8 aims at the middle of the 16-pixel cell.
            cameraX = cameraTarget.pixelX + 8;
            cameraY = cameraTarget.pixelY + 8;
        }
        // The screen is 240 x 320.
        scrollX = follow(cameraX, mapWidth * 16, 240);
        scrollY = follow(cameraY, mapHeight * 16, 320);
    }

    /** After each step of the leader: actors lower on the map are drawn later. */
    public final void tick() {
        // Insertion sort, so actors on the same pixelY keep their order.
        for (int i = 1; i < actors.size(); i++) {
            for (int j = i; j > 0 && ((Actor) actors.elementAt(j - 1)).pixelY > ((Actor) actors.elementAt(j)).pixelY; j--) {
                Object actor = actors.elementAt(j);
                actors.setElementAt(actors.elementAt(j - 1), j);
                actors.setElementAt(actor, j - 1);
            }
        }
    }

    /** A hidden map stands still: its actors neither move nor animate. */
    public final void setVisible(boolean visible) {
        this.visible = visible;
    }

    public final void setPlayerSprite(String name) {
        if (Assets.getSheet(name) == null) {
            Assets.loadTiles("/sprite.bin", name, 16, 24);
        }
        Actor leader = getActor(0);
        if (leader != null) {
            leader.sheetName = name;
        }
    }

    public final void update() {
        if (visible) {
            for (int i = 0; i < actors.size(); i++) {
                ((Actor) actors.elementAt(i)).tick();
            }
        }
        // The camera pan runs even while the map is hidden.
        if (cameraTarget == null && panSpeed > 0) {
            // The camera moves at most panSpeed a frame on each axis and never overshoots: from
            // 100 toward 105 at speed 8 it lands on 105.
            cameraX += GameUtils.sign(panX - cameraX) * Math.min(panSpeed, Math.abs(panX - cameraX));
            cameraY += GameUtils.sign(panY - cameraY) * Math.min(panSpeed, Math.abs(panY - cameraY));
            if (cameraX == panX && cameraY == panY) {
                panSpeed = 0;
                game.blockCount--;
            }
        }
        refresh();
    }

    public final void paint(Graphics g) {
        g.setClip(0, 0, 240, 320);
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        TileSheet sheet = Assets.getSheet("maptiles");
        // Only the cells on screen are drawn: scrollY -40 starts at row 2, and drawing stops at
        // the bottom edge.
        for (int row = Math.max(0, -scrollY / 16); row < mapHeight && row * 16 + scrollY < 320; row++) {
            for (int col = Math.max(0, -scrollX / 16); col < mapWidth && col * 16 + scrollX < 240; col++) {
                sheet.drawCell(g, tiles[row * mapWidth + col], col * 16 + scrollX, row * 16 + scrollY);
            }
        }
        g.setClip(0, 0, 240, 320);
        for (int i = 0; i < actors.size(); i++) {
            ((Actor) actors.elementAt(i)).paint(g, scrollX, scrollY);
        }
        g.setClip(0, 0, 240, 320);
    }
}
