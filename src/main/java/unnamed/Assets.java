package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Everything loaded from the resources: image sheets, animations, movers, the event, property,
 * item and battle effect tables, and the inventory kept in the items' counts.
 */
public final class Assets {

    private static Hashtable sheets = new Hashtable();
    private static Hashtable animations = new Hashtable();
    private static Hashtable movers = new Hashtable();
    private static Hashtable properties = new Hashtable();
    private static Hashtable itemsById = new Hashtable();
    private static Vector items = new Vector();
    private static Object[] events;
    private static Object[] effects;

    /** Map edits of the "map" command, short[] {scene, col, row, tile, walk}, kept with the save. */
    public static Vector mapEdits = new Vector();

    private Assets() {}

    public static void registerAnimation(String name, AnimationSet animation) {
        animations.put(name, animation);
    }

    public static AnimationSet getAnimation(String name) {
        return (AnimationSet) animations.get(name);
    }

    public static void registerMover(String name, EntityMover mover) {
        movers.put(name, mover);
    }

    public static EntityMover getMover(String name) {
        return (EntityMover) movers.get(name);
    }

    /** An int count, then one script string an event; event N is row N. */
    public static void loadEventTable(DataInputStream in) {
        try {
            // The array is sized before any row is read, so a read error leaves the later rows
            // null.
            events = new Object[in.readInt()];
            for (int i = 0; i < events.length; i++) {
                events[i] = GameUtils.readStringArray(in);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static Object[] getEvent(int id) {
        // Throws if the table was never loaded or the id is past its end.
        return (Object[]) events[id];
    }

    /** An int count, then a short id and a row string a member or enemy. */
    public static void loadPropertyTable(DataInputStream in) {
        try {
            for (int i = in.readInt(); i > 0; i--) {
                // A later row with an id already seen replaces the earlier one.
                properties.put(new Integer(in.readShort()), GameUtils.readStringArray(in));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static Object[] getProperty(int id) {
        return (Object[]) properties.get(new Integer(id));
    }

    public static void loadItemTable(DataInputStream in) {
        try {
            for (int i = in.readInt(); i > 0; i--) {
                addItem(readItem(in));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** One item row: id, type, name, description, price, stats and icons. */
    public static Item readItem(DataInputStream in) throws Exception {
        return new Item(in.readShort(), in.readByte(), GameUtils.readString(in), GameUtils.readString(in),
                in.readShort(), GameUtils.readShortArray(in), GameUtils.readShortArray(in));
    }

    private static void open(String path, String name) {
        // Only ".bin" paths get the number after the underscore in name; every other path passes
        // -1.
        GameUtils.openResource(path, path.endsWith(".bin") ? GameUtils.getNumberAfterUnderscore(name) : -1);
    }

    public static void loadTiles(String path, String name, int cellWidth, int cellHeight) {
        open(path, name);
        sheets.put(name, new TileSheet(GameUtils.resourceStream, 0, cellWidth, cellHeight));
        GameUtils.closeResource();
    }

    public static void loadImage(String path, String name) {
        open(path, name);
        sheets.put(name, new TileSheet(GameUtils.resourceStream, 0));
        GameUtils.closeResource();
    }

    public static void unloadImage(String name) {
        sheets.remove(name);
    }

    public static TileSheet getSheet(String name) {
        return (TileSheet) sheets.get(name);
    }

    /**
     * The map edits go too, so a save has to be read again to bring them back.
     */
    public static void releaseAll() {
        sheets.clear();
        animations.clear();
        movers.clear();
        properties.clear();
        itemsById.clear();
        items.removeAllElements();
        mapEdits.removeAllElements();
        events = null;
        effects = null;
    }

    /** The item of that id, or null for an unknown id. */
    public static Item getItem(int id) {
        return (Item) itemsById.get(new Integer(id));
    }

    /** Changes the count held, which stays within 0 and 9. */
    public static void addItem(int id, int n) {
        // An unknown id throws NullPointerException. The byte cast keeps the count, because it is
        // clamped first.
        Item item = getItem(id);
        item.count = (byte) GameUtils.clamp(item.count + n, 9);
    }

    public static void addItem(Item item) {
        // itemsById keeps the last item of an id, while items keeps every one in load order;
        // listing and saving follow the items order.
        itemsById.put(new Integer(item.id), item);
        items.addElement(item);
    }

    private static boolean contains(short[] values, int value) {
        for (int i = 0; i < values.length; i++) {
            if (values[i] == value) {
                return true;
            }
        }
        return false;
    }

    /** Lists the held items of the given types, each opening the list target when chosen. */
    public static void collectItems(short[] types, Vector list, int target) {
        list.removeAllElements();
        for (int i = 0; i < items.size(); i++) {
            Item item = (Item) items.elementAt(i);
            if (item.count > 0 && contains(types, item.type)) {
                // targetId lives on the shared Item, so the list built last decides where choosing
                // that item leads.
                item.targetId = (byte) target;
                list.addElement(new KeyedItem(item.id, false, false, null));
            }
        }
    }

    /** Lists the known skills, each opening the list target when chosen. */
    public static void collectSkills(short[] ids, Vector list, int target) {
        list.removeAllElements();
        for (int i = 0; i < ids.length; i++) {
            // Zero marks an empty skill slot. An unknown id throws.
            if (ids[i] > 0) {
                getItem(ids[i]).targetId = (byte) target;
                list.addElement(new KeyedItem(ids[i], false, false, null));
            }
        }
    }

    /** Map edits are this game's own, so a save from elsewhere (remote) carries none. */
    public static void writeVariables(DataOutputStream out, boolean remote) throws Exception {
        // A remote save writes a count of 0, so reading it back clears the edits.
        out.writeInt(remote ? 0 : mapEdits.size());
        for (int i = 0; !remote && i < mapEdits.size(); i++) {
            GameUtils.writeShortArray(out, (short[]) mapEdits.elementAt(i));
        }
    }

    public static void readVariables(DataInputStream in, boolean remote) throws Exception {
        // Cleared first so that loading twice does not stack the same edits.
        mapEdits.removeAllElements();
        for (int i = in.readInt(); i > 0; i--) {
            mapEdits.addElement(GameUtils.readLengthPrefixedShorts(in));
        }
    }

    /** Writes id, count and copies in use of every item held or worn. */
    public static void writeItems(DataOutputStream out) throws Exception {
        Vector held = new Vector();
        for (int i = 0; i < items.size(); i++) {
            Item item = (Item) items.elementAt(i);
            // A worn item with none left in the bag is still written, so the equipment survives a
            // load.
            if (item.count > 0 || item.inUse > 0) {
                held.addElement(item);
            }
        }
        out.writeInt(held.size());
        for (int i = 0; i < held.size(); i++) {
            Item item = (Item) held.elementAt(i);
            out.writeShort(item.id);
            out.writeByte(item.count);
            out.writeByte(item.inUse);
        }
    }

    /** Every load replaces the bag and the worn counts with those saved beside the members. */
    public static void readItems(DataInputStream in, boolean remote) throws Exception {
        // Every count is zeroed first, so an item missing from the save ends up with none.
        for (int i = 0; i < items.size(); i++) {
            Item item = (Item) items.elementAt(i);
            item.count = item.inUse = 0;
        }
        for (int i = in.readInt(); i > 0; i--) {
            Item item = getItem(in.readShort());
            // Going through addItem clamps the saved count to 0..9 again. An id unknown to the
            // table throws.
            addItem(item.id, in.readByte());
            // The worn count is added as saved, with no clamp.
            item.inUse += in.readByte();
        }
    }

    /** Nothing of the bag waits for a save: the counts are written as they stand. */
    public static void onSaved() {
    }

    /**
     * The battle effect table "/fx.bin": an int count and a "path width height" string a cell
     * sheet, then an int count and one string an effect: "kind target", then a record a step,
     * "value" and five numbers a cell drawn (sheet, cell, x, y, layer).
     */
    private static String[][] effect(int id) {
        // Loaded once, on first use. If loading fails, effects stays null and effects[id] throws;
        // the next call tries again.
        if (effects == null) {
            try {
                GameUtils.openResource("/fx.bin", -1);
                DataInputStream in = GameUtils.resourceStream;
                String[][] sheetRows = new String[in.readInt()][];
                for (int i = 0; i < sheetRows.length; i++) {
                    // Each sheet entry is a single row "path width height".
                    sheetRows[i] = (String[]) GameUtils.readStringArray(in)[0];
                }
                Object[] table = new Object[in.readInt()];
                for (int i = 0; i < table.length; i++) {
                    Object[] steps = GameUtils.readStringArray(in);
                    String[][] rows = new String[steps.length][];
                    // Copying into a String[][] lets the later cast succeed; a step that is not a
                    // String[] throws ArrayStoreException.
                    System.arraycopy(steps, 0, rows, 0, steps.length);
                    table[i] = rows;
                }
                GameUtils.closeResource();
                // The sheets are loaded only after closeResource, because loadTiles opens its own
                // resource.
                for (int i = 0; i < sheetRows.length; i++) {
                    loadTiles(sheetRows[i][0], "fx" + i, Integer.parseInt(sheetRows[i][1]), Integer.parseInt(sheetRows[i][2]));
                }
                effects = table;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return (String[][]) effects[id];
    }

    public static int getEffectCount(int id) {
        // Row 0 is the "kind target" header, so the step count is rows minus 1.
        return effect(id).length - 1;
    }

    public static int getEffectKind(int id) {
        return Integer.parseInt(effect(id)[0][0]);
    }

    public static int getEffectTarget(int id) {
        return Integer.parseInt(effect(id)[0][1]);
    }

    public static byte[] getEffectData(int id, int step) {
        // Step 0 is row 1. The row "5 0 3 -8 12 1" gives value 5 and data {0, 3, -8, 12, 1}; each
        // number must fit in a byte.
        String[] row = effect(id)[step + 1];
        byte[] data = new byte[row.length - 1];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) Integer.parseInt(row[i + 1]);
        }
        return data;
    }

    public static int getEffectValue(int id, int step) {
        return Integer.parseInt(effect(id)[step + 1][0]);
    }

    public static TileSheet getEffectSheet(int index) {
        return getSheet("fx" + index);
    }
}
