package unnamed;

/**
 * First-in first-out queue of objects.
 */
public final class ObjectQueue {

    private Object[] items;
    private int head;
    public int count;

    public ObjectQueue(int capacity) {
        this.items = new Object[capacity];
    }

    /**
     * Wraps the given array as a full queue: head stays 0, so records come out in array order.
     */
    public ObjectQueue(Object[] records) {
        this.items = records;
        this.count = records.length;
    }

    public final void add(Object item) {
        // Writes after the last item, wrapping around; capacity 4, head 3, count 2 writes index 1.
        items[(head + count) % items.length] = item;
        count++;
    }

    public final Object removeFirst() {
        if (count == 0) {
            return null;
        }
        Object item = items[head];
        // Clears the slot so the queue holds no reference to a removed item.
        items[head] = null;
        head = (head + 1) % items.length;
        count--;
        return item;
    }

    /**
     * The index counts from the head, not from the start of the array.
     */
    public final Object get(int index) {
        return items[(head + index) % items.length];
    }

    public final void clear() {
        while (count > 0) {
            removeFirst();
        }
        head = 0;
    }
}
