/*
 * Moves an actor across a tile map one 16-pixel cell per step. initPosition snaps the actor to its
 * cell and writes id+10 into mapData, keeping the overwritten value in tileValue. update runs once
 * per tick: it ends a step when moveFrames runs out and starts the next one in actor.dir while
 * stepCount is positive. It then moves the map mark and adds moveX/moveY to the pixel position.
 * canMoveTo and update share blockerId, and onStart, shouldStop and onFinish are empty hooks for
 * subclasses.
 */
package unnamed;

public class EntityMover {
	public GameController owner;

	private int blockerId;

	/**
	 * Becomes true once KeyInput.pollDirection returns a negative value, and is cleared when
	 * onStart begins a new run of steps.
	 */
	private boolean wasKeyDown;

	public EntityMover(GameController controller) {
		this.owner = controller;
	}

	public boolean initPosition(Actor actor) {
		actor.cellX = (short) (actor.pixelX / 16);
		actor.cellY = (short) (actor.pixelY / 16);
		actor.col = actor.cellX;
		actor.row = actor.cellY;
		actor.startX = actor.cellX;
		actor.startY = actor.cellY;
		actor.animating = false;
		actor.prevDir = -1;
		/* Mark Actor in map */
		actor.tileValue = (short) actor.mapData[actor.row * actor.mapWidth
				+ actor.col];
		actor.mapData[actor.row * actor.mapWidth + actor.col] = (byte) (actor.id + 10);
		return false;
	}

	public final boolean update(Actor actor) {
		/* Finish the current step once its frames run out */
		if (actor.animating && --actor.moveFrames < 0) {
			actor.animating = false;
			onFinish(actor);
		}
		/* Start the next step */
		if (!actor.animating) {
			// A pending dirSet ends movement: cancelMove queues the actor's script, and prevDir
			// restores the facing at the next step start.
			if (actor.dirSet) {
				cancelMove(actor);
				actor.dirSet = false;
				return false;
			}
			if (actor.prevDir != -1) {
				actor.setAnimIndex(actor.prevDir);
				actor.prevDir = -1;
			}
			blockerId = -1;
			actor.moveY = actor.moveX = 0;
			if (actor.stepCount <= 0) {
				onStart(actor);
				wasKeyDown = false;
			}
			if (actor.stepCount > 0) {
				actor.animating = true;
				// With walkSpeed 4, moveFrames starts at 3. The starting call and the next three
				// each move 4 pixels, 16 in all, and the fifth call ends the step and may start
				// another in the same call.
				actor.moveFrames = (short) (16 / actor.walkSpeed - 1);
				switch (actor.dir) {
				case 0:
					if (canMoveTo(actor, actor.col, actor.row - 1)) {
						actor.row--;
						actor.moveY = (short) -actor.walkSpeed;
					}
					break;
				case 1:
					if (canMoveTo(actor, actor.col + 1, actor.row)) {
						actor.col++;
						actor.moveX = (short) actor.walkSpeed;
					}
					break;
				case 2:
					if (canMoveTo(actor, actor.col, actor.row + 1)) {
						actor.row++;
						actor.moveY = (short) actor.walkSpeed;
					}
					break;
				case 3:
					if (canMoveTo(actor, actor.col - 1, actor.row)) {
						actor.col--;
						actor.moveX = (short) -actor.walkSpeed;
					}
					break;
				}
				if (actor.moveX != 0 || actor.moveY != 0) {
					/* Unmark Actor in map */
					actor.mapData[actor.startY * actor.mapWidth + actor.startX] = (byte) actor.tileValue;
					/* Mark Actor in map */
					actor.tileValue = (short) actor.mapData[actor.row
							* actor.mapWidth + actor.col];
					actor.mapData[actor.row * actor.mapWidth + actor.col] = (byte) (actor.id + 10);
					/* Update reference coordinate */
					actor.startX = actor.col;
					actor.startY = actor.row;

					--actor.stepCount;
				} else {
					// A blocked step still waits moveFrames ticks. It counts against stepCount
					// unless shouldStop returns true for directions 0 to 3, in which case the same
					// step is tried again. Directions 4 and up never move and always use up a
					// step.
					if (actor.dir >= 4 || !shouldStop(actor, blockerId))
						--actor.stepCount;
				}
			}
		}
		// check reverse state
		if (wasKeyDown) {
			if (!actor.reversing
					&& KeyInput.pollDirection() == actor.dir)
				actor.reversing = true;
		} else {
			wasKeyDown = KeyInput.pollDirection() < 0;
		}
		/* Move actor sprite */
		if (actor.moveX != 0 || actor.moveY != 0) {
			actor.pixelX += actor.moveX;
			actor.pixelY += actor.moveY;
			return true;
		}
		return false;
	}

	public final boolean canMoveTo(Actor actor, int x, int y) {
		if (x < 0 || x >= actor.mapWidth || y < 0
				|| y >= actor.mapHeight)
			return false;
		// A solid actor accepts any in-bounds cell without reading the map.
		if (actor.solid)
			return true;
		int index = y * actor.mapWidth + x;
		// Map values of 7 and above block movement. Values from 10 up are actors, and blockerId
		// receives the blocker's id.
		if (actor.mapData[index] >= 7) {
			// Map values 7 to 9 give blockerId -3 to -1, and a value of 12 gives 2.
			blockerId = actor.mapData[index] - 10;
			return false;
		}
		return true;
	}

	public void onStart(Actor actor) {

	}

	public boolean shouldStop(Actor actor, int blockerId) {
		return false;
	}

	public void onFinish(Actor actor) {

	}

	public final void cancelMove(Actor actor) {
		actor.prevDir = actor.dir;
		actor.setAnimIndex(actor.lastDirIndex);
		owner.pushScript(actor.args, false);
	}
}
