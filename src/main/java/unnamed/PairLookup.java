/*
 * Returns the whole values array when any short[] key starts with roleId and typeId, and null
 * otherwise.
 */
package unnamed;

public final class PairLookup {
	private Object[] keys;

	private Object[] values;

	public PairLookup(Object[] pairs, Object[] values) {
		this.keys = pairs;
		this.values = values;
	}

	public final Object[] find(int roleId, int typeId) {
		for (int i = 0; i < keys.length; ++i) {
			short[] tuple = (short[]) keys[i];
			if (tuple[0] == roleId && tuple[1] == typeId)
				return values;
		}
		return null;
	}
}
