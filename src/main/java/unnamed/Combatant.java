package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;

/**
 * A party member or, with enemy set, an enemy, built from its row of the property table. stats holds
 * one row per attribute (0 level, 1 exp, 2 max HP, 3 HP, 4 max MP, 5 MP, 6 ATK, 7 MATK, 8 DEF,
 * 9 MDEF, 10 SPD, 11 critical %, 12 dodge %, 13 flee %, 18 gold) and the columns base, bonus,
 * percent, value and running.
 */
public final class Combatant {

    /** Cell offsets of the battle animations that animate(n) plays, x and y a frame. */
    private static final byte[][] moves = {
        {}, {0, -2, 0, -4, 0, -2}, {-2, 0, 2, 0, -2, 0, 2, 0}, {3, 0, 6, 0, 3, 0}, {4, -2, 8, 0, 4, 2, 8, 0, 4, 0}
    };

    public int id;
    public String name;
    public String spriteName;
    public int faceFrame;
    public boolean enemy;
    public boolean dead;
    public boolean locked;
    public boolean escaped;
    public boolean inBattle;
    public boolean inParty = true;
    public int[][] stats = new int[19][5];
    public short[] equipment = new short[5];
    public short[] skills;
    public short[] drops;
    public byte targetId;
    public int listIndex;
    public int slot;
    public int actionIndex;
    public int hpDelta;
    public int mpDelta;
    public int posX;
    public int posY;
    public int offsetX;
    public int offsetY;
    /**
     * Move 0 is empty, so a fresh combatant counts as idle at once.
     */
    private byte[] move = moves[0];
    private int moveFrame;

    public Combatant(int id, boolean enemy) {
        Object[] row = Assets.getProperty(id);
        String[] head = (String[]) row[0];
        String[] base = (String[]) row[1];
        this.id = id;
        this.enemy = enemy;
        this.name = head[0];
        this.spriteName = head[1];
        this.faceFrame = Integer.parseInt(head[2]);
        this.locked = head[3].equals("1");
        for (int i = 0; i < stats.length; i++) {
            stats[i][0] = Integer.parseInt(base[i]);
            // The percent column starts at 100, so the value is (base + bonus) * 100 / 100, which
            // equals the base.
            stats[i][2] = 100;
            stats[i][3] = stats[i][0];
        }
        // Current HP and MP live in column 0 and start at the max value, so a new combatant starts
        // full.
        stats[3][0] = stats[2][3];
        stats[5][0] = stats[4][3];
        skills = shorts((String[]) row[2]);
        // Drops exist only when the row has a fourth part; otherwise they stay null.
        drops = row.length > 3 ? shorts((String[]) row[3]) : null;
    }

    private static short[] shorts(String[] fields) {
        short[] values = new short[fields.length];
        for (int i = 0; i < fields.length; i++) {
            values[i] = (short) Integer.parseInt(fields[i]);
        }
        return values;
    }

    public final int getStat(int row, int column) {
        return stats[row][column];
    }

    /**
     * Sets or, with absolute false, adds to one cell. Current HP and MP stay between 0 and their
     * maximum, and each change of them is added to hpDelta or mpDelta.
     */
    public final void setStat(int row, int column, int value, boolean absolute) {
        int old = stats[row][column];
        int now = absolute ? value : old + value;
        // Only column 0 of rows 3 and 5 is clamped. With HP 30 of max 40, adding 25 gives 40 and
        // hpDelta +10.
        if (column == 0 && (row == 3 || row == 5)) {
            now = Math.max(0, Math.min(now, stats[row - 1][3]));
            if (row == 3) {
                hpDelta += now - old;
            } else {
                mpDelta += now - old;
            }
        }
        stats[row][column] = now;
    }

    public final int getAttr(int row) {
        return stats[row][3];
    }

    private void addBonus(Item item, int sign) {
        // Entries from index 3 on are (row, amount) pairs; an odd trailing entry is ignored.
        for (int i = 3; i + 1 < item.stats.length; i += 2) {
            int[] stat = stats[item.stats[i]];
            stat[1] += sign * item.stats[i + 1];
            // Base 10, bonus 5 and percent 120 give 18; the division truncates.
            stat[3] = (stat[0] + stat[1]) * stat[2] / 100;
        }
    }

    /** Puts an item into the slot of its type, taking off what was there, or takes it off. */
    public final void equip(Item item, boolean on) {
        // Types 10-14 map to slots 0-4. Any other type throws ArrayIndexOutOfBoundsException.
        int at = item.type - 10;
        if (on) {
            // Taking the old item off first keeps its inUse count and bonus in step.
            if (equipment[at] > 0) {
                equip(Assets.getItem(equipment[at]), false);
            }
            equipment[at] = (short) item.id;
            item.inUse++;
            addBonus(item, 1);
        } else if (equipment[at] == item.id) {
            equipment[at] = 0;
            item.inUse--;
            addBonus(item, -1);
        }
        // Adding 0 clamps current HP and MP to a maximum that may have dropped, and reports the
        // loss in the deltas.
        setStat(3, 0, 0, false);
        setStat(5, 0, 0, false);
    }

    /** A consumable's (row, amount) pairs change the current values; a revive clears dead. */
    public final void applyItem(Item item) {
        // Types 2 and 3 revive.
        if (item.type == 2 || item.type == 3) {
            dead = false;
        }
        for (int i = 3; i + 1 < item.stats.length; i += 2) {
            setStat(item.stats[i], 0, item.stats[i + 1], false);
        }
    }

    /** A spell's pairs, strengthened by the caster's MATK and, for harm, weakened by MDEF. */
    public final void applySkill(Combatant caster, Item skill) {
        if (skill.type == 22 || skill.type == 23) {
            dead = false;
        }
        for (int i = 3; i + 1 < skill.stats.length; i += 2) {
            int amount = skill.stats[i + 1];
            if (amount < 0) {
                // Amount -20 with MATK 15 and MDEF 5 gives -30. With MDEF 40 it would give 5, but
                // the cap makes it -1, so harm always takes at least 1.
                amount = Math.min(-1, amount - caster.getAttr(7) + getAttr(9));
            } else {
                // Healing adds half the MATK: 20 + 15 / 2 = 27.
                amount += caster.getAttr(7) / 2;
            }
            setStat(skill.stats[i], 0, amount, false);
        }
    }

    /** Damage is the attacker's ATK less this DEF, doubled by a critical hit and at least 1. */
    public final void attack(Combatant attacker, int hit) {
        // ATK 12 against DEF 5 with a critical hit gives 14. A negative difference stays negative
        // when doubled, so the floor of 1 applies.
        int damage = attacker.getAttr(6) - getAttr(8);
        if (hit > 1) {
            damage *= 2;
        }
        setStat(3, 0, -Math.max(1, damage), false);
    }

    /**
     * Must read exactly what write writes, in the same order: 19 x 5 ints, equipment, skills,
     * dead.
     */
    public final void read(DataInputStream in) throws Exception {
        for (int i = 0; i < stats.length; i++) {
            for (int j = 0; j < stats[i].length; j++) {
                stats[i][j] = in.readInt();
            }
        }
        equipment = GameUtils.readLengthPrefixedShorts(in);
        skills = GameUtils.readLengthPrefixedShorts(in);
        dead = in.readBoolean();
    }

    public final void write(DataOutputStream out) throws Exception {
        for (int i = 0; i < stats.length; i++) {
            for (int j = 0; j < stats[i].length; j++) {
                out.writeInt(stats[i][j]);
            }
        }
        GameUtils.writeShortArray(out, equipment);
        GameUtils.writeShortArray(out, skills);
        out.writeBoolean(dead);
    }

    public final void setPos(int x, int y) {
        posX = x;
        posY = y;
    }

    /** A ready fighter stands still; one that is not hops once. Either starts with no change to report. */
    public final void setReady(boolean ready) {
        animate(ready ? 0 : 1);
        hpDelta = mpDelta = 0;
    }

    public final void animate(int n) {
        move = moves[n];
        moveFrame = 0;
        offsetX = offsetY = 0;
    }

    public final boolean isIdle() {
        // Each frame uses two entries, so a move of length 6 lasts 3 painted frames.
        return moveFrame * 2 >= move.length;
    }

    /** Draws the battle sprite with its feet at posX, posY, moved by the running animation. */
    public final void paint(Graphics g) {
        // A dead or escaped combatant draws nothing, and its animation does not advance either.
        if (dead || escaped) {
            return;
        }
        if (!isIdle()) {
            offsetX = move[moveFrame * 2];
            offsetY = move[moveFrame * 2 + 1];
            moveFrame++;
        } else {
            offsetX = offsetY = 0;
        }
        TileSheet sheet = Assets.getSheet(spriteName);
        // The sprite is centered on posX.
        sheet.draw(g, posX + offsetX - sheet.getWidth() / 2, posY + offsetY - sheet.getHeight());
    }
}
