package unnamed;

/**
 * Free-roaming NPC movement: walks a few steps in a random direction, then pauses.
 * Each walk is kept within {@code layer} tiles of the start cell.
 */
public final class WanderMover extends EntityMover {

    public WanderMover(GameController controller) { super(controller); }

    public final void onStart(Actor actor) {
        // Alternate between pausing (direction 4) and walking in a random direction.
        actor.dir = (byte) ((actor.dir == 4) ? GameUtils.randomInt(4) : 4);
        actor.animating = true;
        actor.stepCount = (byte) (GameUtils.randomInt(4) + 1);

        if (actor.dir == 4) {
            // A pause lasts twice as long as a walk, 2 to 8 ticks instead of 1 to 4.
            actor.stepCount = (byte) (actor.stepCount * 2);
            actor.setFrame((byte) 0);
            return;
        }

        actor.setAnimIndex(actor.dir);
        int slack;
        // Directions 0 and 2 move along rows (0 up, 2 down); 1 and 3 move along columns (1 right,
        // 3 left).
        if (actor.dir != 1 && actor.dir != 3) {
            int sign = actor.dir == 0 ? -1 : 1;
            // Example: layer 3, row 5, cellY 4, walking down 4 steps: slack = 3 - |5+4-4| = -2, so
            // the walk is cut to 2 steps.
            slack = actor.layer - Math.abs(actor.row + sign * actor.stepCount - actor.cellY);
        } else {
            int sign = actor.dir == 1 ? 1 : -1;
            slack = actor.layer - Math.abs(actor.col + sign * actor.stepCount - actor.cellX);
        }
        // Shorten the walk so it stays within range of the start cell
        if (slack < 0) actor.stepCount = (byte) (actor.stepCount + slack);
        actor.setFrame((byte) 1);
    }
}
