package unnamed;

/**
 * The "serial" mover: walks its actor through the steps of its queue, each a direction and a
 * number of cells, then stands.
 */
public final class SerialAction extends EntityMover {

    public SerialAction(GameController controller) { super(controller); }

    public final void onStart(Actor actor) {
        // With no steps left the actor stands on frame 0 and nothing is taken from the queue.
        if (actor.steps.count == 0) {
            actor.setFrame((byte) 0);
            return;
        }
        // Each step is a String array: direction first, then cell count, both parsed as integers.
        String[] step = (String[]) actor.steps.removeFirst();
        actor.dir = (byte) Integer.parseInt(step[0]);
        actor.stepCount = (byte) Integer.parseInt(step[1]);
        actor.setAnimIndex(actor.dir);
        actor.setFrame((byte) 1);
    }
}
