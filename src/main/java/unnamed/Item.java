package unnamed;

/**
 * One row of the item table: consumables (types 0-7), equipment (10-14), spells (20-25) and key
 * items (30). count is the number held and inUse the number equipped.
 */
public final class Item {

    public int id;
    public byte type;
    public String name;
    public String description;
    public short price;
    /**
     * Kept within 0..9 by Assets.addItem.
     */
    public byte count;
    public byte inUse;
    /**
     * Stays -1 until a list built by Assets sets it.
     */
    public byte targetId = -1;
    public short[] stats;
    public short[] iconIds;

    public Item(int id, byte type, String name, String description, short price, short[] stats, short[] iconIds) {
        this.id = id;
        this.type = type;
        this.name = name;
        this.description = description;
        this.price = price;
        this.stats = stats;
        this.iconIds = iconIds;
    }
}
