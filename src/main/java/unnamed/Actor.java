/*
 * Holds one map actor: its pixel position, the cell it started from, its heading and its animation
 * keys. The attached EntityMover moves it, and the AnimationSet advances and draws it. tick runs
 * the mover before the renderer, and paint draws the actor at the screen offset plus its pixel
 * position. setMap must be called before moveTo or storeTile, because both write into mapData at
 * the col and row cell.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Actor {
    public boolean visible = true;
    public int pixelX;
    public int pixelY;
    public int mapWidth;
    public int mapHeight;
    public byte[] mapData;
    public Object[] args;
    public int id;
    public String name;
    public byte walkSpeed;
    public boolean solid;
    private EntityMover mover;
    public ObjectQueue steps;
    public byte layer;
    public boolean moving;
    public boolean active = true;
    public boolean turnRequested;
    public short cellX;
    public short cellY;
    public short startX;
    public short startY;
    public short col;
    public short row;
    public short moveX;
    public short moveY;
    public boolean animating;
    public boolean reversing;
    public byte pendingDir;
    public short moveFrames;
    public short tileValue;
    public byte stepCount;
    public byte dir;
    public boolean dirSet;
    public byte lastDirIndex;
    public byte prevDir;
    public boolean idle;
    public boolean enabled = true;
    private AnimationSet renderer;
    public String sheetName;
    public byte animIndex;
    private byte frame;
    public byte speedCode;
    public byte ticks;
    public byte frameTicks;
    public byte scale = 1;
    /**
     * Its key packs the animation index and frame as animIndex * 100 + frame and is rebuilt by
     * resetTimer, so index 2 with frame 1 gives 201.
     */
    public KeyedItem animator = new KeyedItem(0, false, false, null);

    public Actor(int id, String name, int cellX, int cellY, byte dir, byte frame, byte walkSpeed, byte speedVal,
            AnimationSet renderer, String sheetName, EntityMover state, ObjectQueue steps, byte layer, Object[] args) {
        this.id = id;
        this.name = name;
        // Cells are 16 pixels square, so cell (3, 5) starts at pixel (48, 80).
        this.pixelX = cellX * 16;
        this.pixelY = cellY * 16;
        // setAnimIndex ignores values outside 0 to 3. A dir of 4 is still stored in dir on the
        // next line, while the animation index keeps its old value.
        setAnimIndex(dir);
        this.dir = dir;
        setFrame(frame);
        setRenderer(renderer);
        // Codes are used as given for the "1*1*1" pattern, otherwise mapped through lookup tables
        if (renderer.pattern.equals("1*1*1")) {
            this.walkSpeed = walkSpeed;
            this.speedCode = speedVal;
        } else {
            // The given codes act as indexes into the Fonts tables, so they must fall within those
            // arrays.
            this.walkSpeed = Fonts.walkSpeeds[walkSpeed];
            this.speedCode = Fonts.speedCodes[speedVal];
        }
        this.sheetName = sheetName;
        setState(state);
        setSteps(steps);
        this.layer = layer;
        this.args = args;
        this.mover = state;
    }

    public final void setMap(int w, int h, byte[] data) {
        this.mapWidth = w;
        this.mapHeight = h;
        this.mapData = data;
        this.mover.initPosition(this);
    }

    public final void setState(EntityMover newState) {
        this.mover = newState;
        // The start cell comes from the pixel position at the moment a mover is set and holds
        // until the next setState. Integer division truncates, so pixel 50 gives cell 3.
        this.cellX = (short) (this.pixelX / 16);
        this.cellY = (short) (this.pixelY / 16);
        this.stepCount = 0;
    }

    public final void setSteps(ObjectQueue steps) {
        this.steps = steps;
        this.moving = false;
    }

    public final void setRenderer(AnimationSet renderer) {
        this.renderer = renderer;
        this.resetTimer();
    }

    public final void markDirection(int dirIndex) {
        this.dirSet = true;
        this.lastDirIndex = (byte) dirIndex;
        this.prevDir = this.dir;
    }

    /** Writes the saved tile value back into the map at the current cell. */
    public final void storeTile() {
        // The map is row-major: with mapWidth 20, row 2 and col 5 write index 45. This throws
        // NullPointerException if setMap has not been called.
        this.mapData[this.row * this.mapWidth + this.col] = (byte) this.tileValue;
    }

    public final void moveTo(int cellX, int cellY, byte dir) {
        // The tile at the old cell is written back before the pixel position changes. The mover's
        // initPosition then runs for the new cell.
        this.storeTile();
        this.pixelX = cellX * 16;
        this.pixelY = cellY * 16;
        this.mover.initPosition(this);
        this.dir = dir;
        this.setAnimIndex(dir);
    }

    public final void requestTurn() {
        this.turnRequested = true;
    }

    private void resetTimer() {
        this.animator.key = this.animIndex * 100 + this.frame;
        this.ticks = 0;
        this.scale = 1;
    }

    public final void setAnimIndex(byte index) {
        // A repeated index or one out of range leaves the timer untouched, so only a real change
        // restarts it. setFrame below works the same way for frames 0 and 1.
        if (index != this.animIndex && index >= 0 && index < 4) {
            this.animIndex = index;
            this.resetTimer();
        }
    }

    public final void setFrame(byte frame) {
        if (frame != this.frame && frame >= 0 && frame < 2) {
            this.frame = frame;
            this.resetTimer();
        }
    }

    public final void tick() {
        // A disabled actor skips its mover, but its renderer still advances.
        if (this.enabled && this.mover != null) {
            this.mover.update(this);
        }
        if (this.renderer != null) {
            this.renderer.advance(this);
        }
    }

    public final void paint(Graphics g, int offsetX, int offsetY) {
        if (this.visible && this.renderer != null) {
            this.renderer.draw(g, offsetX + this.pixelX, offsetY + this.pixelY, this);
        }
    }
}
