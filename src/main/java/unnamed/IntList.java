package unnamed;

/**
 * List of ints with a fixed capacity.
 */
public final class IntList {

    private int[] values;
    public int count;

    public IntList(int capacity) {
        this.values = new int[capacity];
    }

    public final void add(int value) {
        // The add after capacity is reached throws ArrayIndexOutOfBoundsException.
        values[count++] = value;
    }

    public final int get(int index) {
        return values[index];
    }

    public final void reset() {
        // Only count is cleared; the old values stay until overwritten.
        count = 0;
    }
}
