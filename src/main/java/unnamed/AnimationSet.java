/*
 * Holds frame records for one sprite pattern and uses them to step and draw actors. The
 * constructor fills a Hashtable from the pattern string. advance and draw both look up the record
 * by actor.animator, so an actor whose key matches no record is neither stepped nor drawn. advance
 * moves actor.ticks once every speedCode calls. draw adds ticks to the record's base cell and
 * draws that cell from the sheet named by actor.sheetName.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

public final class AnimationSet {
	/**
	 * Maps a KeyedItem built from a record's first two shorts to the record itself. In each
	 * record, [2] is the frame count and [3] the first sheet cell. [4] is zero to wrap around, or
	 * nonzero to run back and forth.
	 */
	private Hashtable frames = new Hashtable();

	public String pattern;

	public AnimationSet(String pattern) {
		this.pattern = pattern;
		if (pattern.equals("1*1*1")) {
			addFrame(new short[] { 0, 0, 1, 0, 0 });
			addFrame(new short[] { 1, 0, 1, 0, 0 });
			addFrame(new short[] { 2, 0, 1, 0, 0 });
			addFrame(new short[] { 3, 0, 1, 0, 0 });
			addFrame(new short[] { 0, 1, 1, 0, 0 });
			addFrame(new short[] { 1, 1, 1, 0, 0 });
			addFrame(new short[] { 2, 1, 1, 0, 0 });
			addFrame(new short[] { 3, 1, 1, 0, 0 });
		} else if (pattern.equals("1*1*2")) {
			addFrame(new short[] { 0, 0, 2, 0, 0 });
			addFrame(new short[] { 1, 0, 2, 0, 0 });
			addFrame(new short[] { 2, 0, 2, 0, 0 });
			addFrame(new short[] { 3, 0, 2, 0, 0 });
			addFrame(new short[] { 0, 1, 2, 0, 0 });
			addFrame(new short[] { 1, 1, 2, 0, 0 });
			addFrame(new short[] { 2, 1, 2, 0, 0 });
			addFrame(new short[] { 3, 1, 2, 0, 0 });
		} else if (pattern.equals("4*1*1")) {
			addFrame(new short[] { 0, 0, 1, 0, 0 });
			addFrame(new short[] { 1, 0, 1, 1, 0 });
			addFrame(new short[] { 2, 0, 1, 2, 0 });
			addFrame(new short[] { 3, 0, 1, 3, 0 });
			addFrame(new short[] { 0, 1, 1, 0, 0 });
			addFrame(new short[] { 1, 1, 1, 1, 0 });
			addFrame(new short[] { 2, 1, 1, 2, 0 });
			addFrame(new short[] { 3, 1, 1, 3, 0 });
		} else if (pattern.equals("4*2*2")) {
			addFrame(new short[] { 0, 0, 2, 0, 0 });
			addFrame(new short[] { 1, 0, 2, 2, 0 });
			addFrame(new short[] { 2, 0, 2, 4, 0 });
			addFrame(new short[] { 3, 0, 2, 6, 0 });
			addFrame(new short[] { 0, 1, 2, 0, 0 });
			addFrame(new short[] { 1, 1, 2, 2, 0 });
			addFrame(new short[] { 2, 1, 2, 4, 0 });
			addFrame(new short[] { 3, 1, 2, 6, 0 });
		} else if (pattern.equals("4*2*3")) {
			addFrame(new short[] { 0, 0, 1, 1, 0 });
			addFrame(new short[] { 1, 0, 1, 4, 0 });
			addFrame(new short[] { 2, 0, 1, 7, 0 });
			addFrame(new short[] { 3, 0, 1, 10, 0 });
			addFrame(new short[] { 0, 1, 3, 0, 1 });
			addFrame(new short[] { 1, 1, 3, 3, 1 });
			addFrame(new short[] { 2, 1, 3, 6, 1 });
			addFrame(new short[] { 3, 1, 3, 9, 1 });
		}
	}

	private void addFrame(short[] config) {
		// The key number is first*100+second, so {3, 1, ...} gives 301.
		KeyedItem key = new KeyedItem(config[0] * 100 + config[1], false, false, null);
		frames.put(key, config);
	}

	public final void advance(Actor actor) {
		short[] frame = (short[]) frames.get(actor.animator);
		// Records with a count of one or less never advance, and every "1*1*1" record has a count
		// of 1.
		if (frame == null || frame[2] <= 1)
			return;
		actor.frameTicks++;
		if (actor.frameTicks >= actor.speedCode) {
			actor.frameTicks = 0;
			actor.ticks += actor.scale;
			// In wrap mode with count 2, ticks runs 0, 1, 0, 1. Forcing scale back to 1 undoes a
			// -1 left by a bounce record.
			if (frame[4] == 0) {
				if (actor.ticks >= frame[2])
					actor.ticks = 0;
				actor.scale = 1;
			} else {
				// In bounce mode with count 3, as in "4*2*3", ticks runs 0, 1, 2, 1, 0, 1, turning
				// at the last frame and at zero.
				if (actor.ticks >= frame[2] - 1) {
					actor.ticks = (byte) (frame[2] - 1);
					actor.scale = -1;
				}
				if (actor.ticks <= 0) {
					actor.ticks = 0;
					actor.scale = 1;
				}
			}
		}
	}

	public final void draw(Graphics g, int x, int y, Actor actor) {
		short[] frame = (short[]) frames.get(actor.animator);
		TileSheet sheet = Assets.getSheet(actor.sheetName);
		if (frame == null || sheet == null)
			return;
		// The cell is the base cell plus ticks, except that "1*1*1" uses speedCode-1. The offsets
		// centre the sheet's width on a 16-pixel tile and line up its bottom with the tile's
		// bottom, so a 32 by 32 sheet is drawn 8 left and 16 up.
		sheet.drawCell(g,
				pattern.equals("1*1*1") ? actor.speedCode - 1 : frame[3]
						+ ((int) actor.ticks), x
						- (sheet.getWidth() - 16) / 2, y - sheet.getHeight()
						+ 16);
	}
}
