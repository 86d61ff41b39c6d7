/*
 * Holds game-wide settings in static fields that load fills once. load reads /cfg.bin, undoes a
 * repeating-key XOR over its bytes, then parses the fields in a fixed sequence. The stream carries
 * no field tags, so the read order must match the file layout exactly. Tables that are later
 * replaced are still read through so that later fields line up. load must run before other code
 * reads these fields, which hold their defaults until then.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

public final class GameConfig {
	
	/**
	 * itemNames, itemKeys and itemValues are parallel arrays, each of length itemCount.
	 */
	public static String[] itemNames;
	public static int[] itemKeys;
	public static int[] itemValues;
	
	public static String helpText;
	public static String moreGamesUrl;
	public static String primarySmsNumber;
	public static String primarySmsPrefix;
	public static String backupSmsNumber;
	public static String backupSmsPrefix;
	public static boolean forceSmsSync;
	public static boolean allowGprs;
	public static String channelName;
	public static String clientId;
	public static String clientType;
	
	/**
	 * Row 0 is unused; rows start at index 1, and each fixed row holds an even number of values.
	 */
	public static short[][] skillTable;
	
	public static String[] classNames;
	
	public static int reviveItemId;
	public static int[][] levelRewards;

	public static void load() throws Exception {
		// The key bytes come from the platform default encoding.
		final byte[] key = "RainbowCastle3".getBytes();
		DataInputStream in;
		GameUtils.openResource("/cfg.bin", -1);
		// The file starts with an int byte count, followed by that many payload bytes.
		byte[] bin = new byte[GameUtils.resourceStream.readInt()];
		GameUtils.resourceStream.read(bin);
		GameUtils.resourceStream.close();
		xorCipher(bin, key);
		
		in = new DataInputStream(new ByteArrayInputStream(bin));
		final int itemCount = in.readInt();
		itemNames = new String[itemCount];
		itemKeys = new int[itemCount];
		itemValues = new int[itemCount];
		for (int i = 0; i < itemCount; i++) {
			itemNames[i] = in.readUTF();
			itemKeys[i] = in.readInt();
			itemValues[i] = in.readInt();
		}
		
		helpText = in.readUTF();
		moreGamesUrl = in.readUTF();
		primarySmsNumber = in.readUTF();
		primarySmsPrefix = in.readUTF();
		backupSmsNumber = in.readUTF();
		backupSmsPrefix = in.readUTF();
		forceSmsSync = in.readBoolean();
		allowGprs = in.readBoolean();
		channelName = in.readUTF();
		clientId = in.readUTF();
		clientType = in.readUTF();
		
		// The count is bumped by one so rows are indexed from 1, leaving index 0 null in the table
		// read from the file.
		final int countX = in.readInt() + 1;
		skillTable = new short[countX][];
		for (int i = 1; i < countX; i++) {
			short[] array = new short[in.readInt()];
			for (int j = 0; j < array.length; j++) {
				array[j] = in.readShort();
			}
			skillTable[i] = array;
		}
		// the table read from the file is replaced by a fixed one
		skillTable = new short[][] {
			new short[0], new short[] {
				39, 510, 49, 511, 58, 512
			}, new short[] {
				37, 516, 38, 504, 46, 517, 48, 505, 55, 518, 56, 506, 61, 507
			}, new short[] {
				37, 502, 39, 500, 41, 498, 43, 503, 44, 501, 45, 499
			}, new short[] {
				48, 527, 47, 520, 50, 523, 51, 525, 53, 526, 54, 521, 57, 524, 62, 528
			}, new short[] {
				62, 531, 64, 533
			}
		};
		
		final int countY = in.readInt() + 1;
		classNames = new String[countY];
		// The names must still be read so the stream reaches reviveItemId, even though the result is
		// overwritten just below.
		for (int i = 1; i < countY; i++) {
			classNames[i] = in.readUTF();
		}
		// the names read from the file are replaced by fixed ones
		classNames = new String[] {
			"", "Warrior", "Sage", "Genius", "Priest", "General"
		};
		
		// This read lines up only after every class-name string has been consumed.
		reviveItemId = in.readInt();
		
		// Unlike the two tables above, levelRewards is indexed from 0.
		final int countZ = in.readInt();
		levelRewards = new int[countZ][];
		for (int i = 0; i < countZ; i++) {
			int[] rewards = new int[in.readInt()];
			for (int j = 0; j < rewards.length; j++) {
				rewards[j] = in.readInt();
			}
			levelRewards[i] = rewards;
		}

	}

	/**
	 * XORs each byte with the key repeated end to end; with a 14-byte key, data[15] uses key[1].
	 * Running it twice restores the input.
	 */
	private static void xorCipher(byte[] data, byte[] key) {
		final int dataLen = data.length;
		final int keyLen = key.length;
		int keyIdx = 0;
		for (int i = 0; i < dataLen; i++) {
			data[i] ^= key[keyIdx];
			keyIdx++;
			if (keyIdx == keyLen) {
				keyIdx = 0;
			}
		}
	}

}
