package unnamed;

/**
 * Player-controlled movement: reads input, turns around corners
 * and handles reversing.
 */
public final class PlayerSteering extends EntityMover {

    public PlayerSteering(GameController controller) { super(controller); }

    /**
     * Clears all turn and reverse state so a moved or re-mapped player starts standing still.
     */
    public final boolean initPosition(Actor actor) {
        actor.turnRequested = false;
        actor.idle = true;
        owner.updateMap();
        actor.reversing = false;
        actor.pendingDir = -1;
        return super.initPosition(actor);
    }

    public final void onStart(Actor actor) {
        // A requested turn reverses the direction for one step.
        if (actor.turnRequested) {
            actor.stepCount = 1;
            actor.dir = (byte) ((actor.dir + 2) % 4);
            actor.setAnimIndex(actor.dir);
            actor.setFrame((byte) 1);
            actor.turnRequested = false;
            return;
        }

        byte key = KeyInput.currentKey();
        byte previousDir = actor.dir;
        actor.stepCount = 1;

        // Key 5 switches scene only for actor 0 and leaves it standing.
        if (key == 5 && actor.id == 0) {
            owner.switchScene(1, 0);
            actor.stepCount = 0;
        } else if (key == 0) {
            actor.dir = 0;
        } else if (key == 1) {
            actor.dir = 1;
        } else if (key == 2) {
            actor.dir = 2;
        } else if (key == 3) {
            actor.dir = 3;
        } else if (!actor.reversing) {
            actor.stepCount = 0;
        }

        // While reversing, turning back to the opposite direction stops in place
        if (actor.reversing && actor.dir == (previousDir + 2) % 4) {
            actor.reversing = false;
            actor.dir = previousDir;
            actor.stepCount = 0;
            KeyInput.consume();
        }

        // Apply a queued direction
        if (actor.pendingDir >= 0) {
            actor.dir = actor.pendingDir;
            actor.stepCount = 1;
            actor.pendingDir = -1;
        }

        // No step: show the idle frame.
        if (actor.stepCount == 0) {
            actor.setFrame((byte) 0);
            return;
        }

        actor.setFrame((byte) 1);
        actor.setAnimIndex(actor.dir);
        actor.idle = false;
    }

    /**
     * A negative blockerId means the way is blocked without a sprite; then a single open side
     * turns the actor and saves the old heading in pendingDir.
     */
    public final boolean shouldStop(Actor actor, int blockerId) {
        byte turn = -1;
        if (blockerId < 0 && (turn = findTurn(actor)) >= 0) {
            actor.pendingDir = actor.dir;
            actor.dir = turn;
            actor.animating = false;
            actor.setAnimIndex(turn);
            return true;
        }
        // Reached when a sprite blocks the way or no single turn exists; the actor stops and shows
        // the idle frame.
        if (blockerId >= 0 || turn < 0) {
            actor.reversing = false;
            actor.idle = true;
            actor.setFrame((byte) 0);
        }
        if (blockerId >= 0) {
            // The sprite is passed the direction facing back toward the player.
            owner.talkTo(blockerId, (actor.dir + 2) % 4);
        }
        return false;
    }

    public final void onFinish(Actor actor) {
        if (!actor.idle) {
            actor.idle = true;
            // When the cell's step event runs, queued movement and the pending key are dropped so
            // the player does not walk on.
            if (owner.stepOn(actor.col, actor.row)) {
                actor.reversing = false;
                actor.pendingDir = -1;
                KeyInput.consume();
                return;
            }
            owner.tickMap();
        }
    }

    /** Returns the only open side turn, or -1 when neither or both sides are open. */
    private static byte findTurn(Actor actor) {
        short col = actor.col;
        short row = actor.row;
        int leftTurn = -1;
        int rightTurn = -1;
        switch (actor.dir) {
            case 0:
                if (GameUtils.isWalkable(actor, col - 1, row)
                        && GameUtils.isWalkable(actor, col - 1, row - 1))
                    leftTurn = 3;
                if (GameUtils.isWalkable(actor, col + 1, row)
                        && GameUtils.isWalkable(actor, col + 1, row - 1))
                    rightTurn = 1;
                break;
            case 1:
                if (GameUtils.isWalkable(actor, col, row - 1)
                        && GameUtils.isWalkable(actor, col + 1, row - 1))
                    leftTurn = 0;
                if (GameUtils.isWalkable(actor, col, row + 1)
                        && GameUtils.isWalkable(actor, col + 1, row + 1))
                    rightTurn = 2;
                break;
            case 2:
                if (GameUtils.isWalkable(actor, col + 1, row)
                        && GameUtils.isWalkable(actor, col + 1, row + 1))
                    leftTurn = 1;
                if (GameUtils.isWalkable(actor, col - 1, row)
                        && GameUtils.isWalkable(actor, col - 1, row + 1))
                    rightTurn = 3;
                break;
            case 3:
                if (GameUtils.isWalkable(actor, col, row + 1)
                        && GameUtils.isWalkable(actor, col - 1, row + 1))
                    leftTurn = 2;
                if (GameUtils.isWalkable(actor, col, row - 1)
                        && GameUtils.isWalkable(actor, col - 1, row - 1))
                    rightTurn = 0;
                break;
        }
        // Two open sides are ambiguous, so no turn is taken.
        if (leftTurn >= 0 && rightTurn >= 0) return -1;
        return (byte) Math.max(leftTurn, rightTurn);
    }
}
