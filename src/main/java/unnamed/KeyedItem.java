package unnamed;

/**
 * An object-list entry keyed by a unique integer.
 * equals and hashCode are based solely on the key field,
 * making this suitable for use in Hashtable / HashSet.
 */
public final class KeyedItem {
	// Unique item identifier
	public int key;
	// General-purpose boolean flags
	public boolean secondFlag;
	public boolean firstFlag;
	// Raw data array (interpretation varies by context)
	public Object[] values;

	public KeyedItem(int key, boolean firstFlag, boolean secondFlag, Object[] values) {
		this.key = key;
		this.firstFlag = firstFlag;
		this.secondFlag = secondFlag;
		this.values = values;
	}

	/** Returns the key, so two KeyedItems with the same key hash identically */
	public final int hashCode() {
		// Consistent with equals: equal keys give equal hashes.
		return this.key;
	}

	/** Two KeyedItems are equal if and only if their keys are equal */
	public final boolean equals(Object other) {
		// Flags and values take no part in equality, so items differing only there are
		// interchangeable as keys.
		if (!(other instanceof KeyedItem)) {
			return false;
		} else {
			KeyedItem that;
			if ((that = (KeyedItem) other).key == this.key) {
				return true;
			} else {
				return false;
			}
		}
	}
}
