package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileSheet {
    private Image image;
    private boolean tiled;
    private int cellWidth;
    private int cellHeight;
    private short[] cellOffsetX;
    private short[] cellOffsetY;

    /**
     * Cells are numbered row by row from the top left; a partial cell at the right or bottom edge
     * is left out.
     */
    private void buildCells() {
        int cols = this.image.getWidth()  / this.cellWidth;
        int rows = this.image.getHeight() / this.cellHeight;
        this.cellOffsetX = new short[cols * rows];
        this.cellOffsetY = new short[cols * rows];
        int idx = 0;
        for (int y = 0; y < rows; y++)
            for (int x = 0; x < cols; x++) {
                // Offsets are stored as short, so an image wider or taller than 32767 pixels would
                // wrap.
                this.cellOffsetX[idx] = (short) (x * this.cellWidth);
                this.cellOffsetY[idx] = (short) (y * this.cellHeight);
                idx++;
            }
    }

    /** Single-image constructor. */
    public TileSheet(DataInputStream stream, int length) {
        this.image = readImage(stream, length);
    }

    /** Grid sprite sheet with explicit cell size. */
    public TileSheet(DataInputStream stream, int length, int cellW, int cellH) {
        this.tiled = true;
        this.cellWidth  = cellW;
        this.cellHeight = cellH;
        this.image = readImage(stream, length);
        buildCells();
    }

    /** Grid sprite sheet, derives cell size from column count. */
    public TileSheet(DataInputStream stream, int length, int cols) {
        this.tiled = true;
        this.image = readImage(stream, length);
        this.cellWidth  = this.image.getWidth() / cols;
        this.cellHeight = this.image.getHeight();
        buildCells();
    }

    /**
     * The image is decoded from the shared GameUtils.readBuffer, so two sheets must not be read at
     * once; length 0 or less reads to the end of the stream, at most as much as the buffer holds.
     * A stream may hand its bytes over in several reads.
     */
    private static Image readImage(DataInputStream stream, int length) {
        int read = 0;
        try {
            if (length > 0) {
                stream.readFully(GameUtils.readBuffer, 0, length);
                read = length;
            } else {
                int n;
                while (read < GameUtils.readBuffer.length
                        && (n = stream.read(GameUtils.readBuffer, read, GameUtils.readBuffer.length - read)) > 0)
                    read += n;
            }
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
        return Image.createImage(GameUtils.readBuffer, 0, read);
    }

    public final int getWidth() {
        return this.tiled ? this.cellWidth : this.image.getWidth();
    }

    public final int getHeight() {
        return this.tiled ? this.cellHeight : this.image.getHeight();
    }

    /** Draw whole image at (x, y). */
    public final void draw(Graphics g, int x, int y) {
        // Resets the clip a previous drawCell may have narrowed.
        g.setClip(0, 0, 240, 320);
        g.drawImage(this.image, x, y, 0);
    }

    /** Draw a single cell at (x, y). */
    public final void drawCell(Graphics g, int cellIdx, int x, int y) {
        // The clip limits drawing to one cell; the whole image is shifted so that cell lands at
        // (x, y).
        g.setClip(x, y, this.cellWidth, this.cellHeight);
        g.drawImage(this.image, x - this.cellOffsetX[cellIdx],
                                 y - this.cellOffsetY[cellIdx], 0);
    }
}
