package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class GameUtils {

	// Shared back-buffer images for double-buffered rendering (240x320)
	public static Image[] screenImages = {
		Image.createImage(240, 320),
		Image.createImage(240, 320)
	};
	public static Graphics[] screenGraphics = {
		screenImages[0].getGraphics(),
		screenImages[1].getGraphics()
	};

	// Scratch buffer for reading length-prefixed strings
	public static byte[] readBuffer = new byte[0x6400];

	// Current resource-file read state
	public static DataInputStream resourceStream;
	public static int resourceOffset;

	private static Random random = new Random(System.currentTimeMillis());
	private static IntList fieldIndexBuffer = new IntList(256);
	private static IntList valueIndexBuffer = new IntList(256);
	private static byte[] digitBuffer = new byte[9];

	// Extra pixel spacing between wrapped text lines
	public static int extraLineSpacing = 0;

	// Marks the ASCII letters and digits
	private static boolean[] alphanumericChars = new boolean[256];

	static {
		screenGraphics[0].setFont(Fonts.defaultFont);
		screenGraphics[1].setFont(Fonts.defaultFont);
		for (int i = 'a'; i <= 'z'; i++) {
			alphanumericChars[i] = true;
		}
		for (int i = 'A'; i <= 'Z'; i++) {
			alphanumericChars[i] = true;
		}
		for (int i = '0'; i <= '9'; i++) {
			alphanumericChars[i] = true;
		}
	}

	private GameUtils() {}

	/**
	 * Returns a random integer in the range [0, range).
	 */
	public static int randomInt(int range) {
		// Math.abs of Integer.MIN_VALUE stays negative, so the result can be negative for that one
		// draw; range must be positive or this divides by zero.
		return Math.abs(random.nextInt()) % range;
	}

	/**
	 * Scans for positions of {@code delimiter} inside {@code source[startIndex, endIndex)}.
	 * If delimiter is a space, quoted substrings ("...") are treated as atomic.
	 * The found positions are stored into {@code result}, preceded by startIndex - 1
	 * and followed by endIndex.
	 *
	 * @return number of found positions + 1 (i.e. total delimiters + 1)
	 */
	private static int scanDelimiters(String source, char delimiter,
			int startIndex, int endIndex, IntList result) {

		boolean outsideQuotes = true;
		result.reset();
		// The leading startIndex - 1 lets callers treat every field uniformly as (previous
		// delimiter + 1, next delimiter).
		result.add(startIndex - 1);
		for (int i = startIndex; i < endIndex; i++) {
			char ch = source.charAt(i);
			if (delimiter == ' ' && ch == '"') {
				outsideQuotes = !outsideQuotes;
			}
			if (outsideQuotes && ch == delimiter) {
				result.add(i);
			}
		}
		result.add(endIndex);
		// Counts fields, not delimiters: "a b" over [0,3) stores -1,1,3 and returns 2.
		return result.count - 1;
	}

	/**
	 * Splits {@code source} in two stages:
	 * first by {@code primaryDelim}, then each sub-record by {@code secondaryDelim}.
	 *
	 * @return a record collection: each element is a String[] holding the sub-fields
	 */
	public static Object[] splitRecords(String source,
			char primaryDelim, char secondaryDelim) {

		// The primary scan returns fields + 1 only after subtracting one here; a trailing primary
		// delimiter is needed for the last record to be counted, e.g. "a;b;" yields two records
		// and "a;b" yields one.
		Object[] records = new Object[
			scanDelimiters(source, primaryDelim, 0, source.length(), fieldIndexBuffer) - 1];

		for (int i = 0; i < records.length; i++) {
			// fieldIndexBuffer must not be rescanned inside this loop, since the inner scan uses
			// the separate valueIndexBuffer.
			String[] fields = new String[
				scanDelimiters(source, secondaryDelim,
						fieldIndexBuffer.get(i) + 1,
						fieldIndexBuffer.get(i + 1),
						valueIndexBuffer)];

			for (int j = 0; j < fields.length; j++) {
				int start = valueIndexBuffer.get(j) + 1;
				// Strips one surrounding quote pair; an empty field between two adjacent
				// delimiters makes start equal end, and charAt(start) can then read the next
				// delimiter or run past the string.
				if (source.charAt(start) == '"') start++;
				int end = valueIndexBuffer.get(j + 1);
				if (source.charAt(end - 1) == '"') end--;
				fields[j] = source.substring(start, end);
			}
			records[i] = fields;
		}
		return records;
	}

	/** Reads a length-prefixed UTF-8 string from the stream. Returns null if empty or on error. */
	public static String readString(DataInputStream in) {
		try {
			int length;
			if ((length = in.readUnsignedByte()) <= 0) {
				return null;
			}
			if (length == 255) {
				int extended = in.readUnsignedShort();
				// The two bytes after the 255 marker are little-endian: bytes 0x34 0x12 give
				// length 0x1234. Lengths above readBuffer's 0x6400 bytes fail and return null.
				length = (extended & 0xFF) << 8 | (extended >> 8);
			}
			in.readFully(readBuffer, 0, length);
			return new String(readBuffer, 0, length, "UTF-8");
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Reads a UTF string then splits by ';' and ' '.
	 */
	public static Object[] readStringArray(DataInputStream in) {
		String str;
		if ((str = readString(in)) != null && str.length() > 0) {
			return splitRecords(str, ';', ' ');
		}
		return null;
	}

	/**
	 * Reads a UTF string then splits by ';' and ' ', wrapping the result in an ObjectQueue.
	 */
	public static ObjectQueue readRecord(DataInputStream in) {
		String str;
		if ((str = readString(in)) != null && str.length() > 0) {
			Object[] records = splitRecords(str, ';', ' ');
			return new ObjectQueue(records);
		}
		return null;
	}

	/** Reads a UTF string, splits by ';' / ' ', and parses the first record's fields as shorts. */
	public static short[] readShortArray(DataInputStream in) {
		Object[] records;
		if ((records = readStringArray(in)) != null) {
			String[] fields;
			// Only the first ';' record is converted; any later records are ignored.
			short[] result = new short[(fields = (String[]) records[0]).length];
			for (int i = 0; i < fields.length; i++) {
				result[i] = (short) Integer.parseInt(fields[i]);
			}
			return result;
		}
		return null;
	}

	/** Reads a UTF string, splits by ';' / ' ', and parses the first record's fields as ints. */
	public static int[] readIntArray(DataInputStream in) {
		Object[] records;
		if ((records = readStringArray(in)) != null) {
			String[] fields;
			int[] result = new int[(fields = (String[]) records[0]).length];
			for (int i = 0; i < fields.length; i++) {
				result[i] = Integer.parseInt(fields[i]);
			}
			return result;
		}
		return null;
	}

	/**
	 * Opens a resource file for reading.
	 * sceneId == -1 opens {@code type} as the path itself; otherwise a numbered path is built.
	 */
	public static void openResource(String type, int sceneId) {
		if (sceneId == -1) {
			resourceStream = new DataInputStream(
				type.getClass().getResourceAsStream(type));
			resourceOffset = -1;
			return;
		}
		String path = resourcePath(type, sceneId);
		resourceStream = new DataInputStream(
			path.getClass().getResourceAsStream(path));
		resourceOffset = -1;
		return;
	}

	/** Closes the current resource stream. */
	public static void closeResource() {
		if (resourceStream != null) {
			try {
				resourceStream.close();
				resourceStream = null;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/** Builds the resource path string: the name before the first '.', then '/', the id and an extension. */
	private static String resourcePath(String prefix, int id) {
		StringBuffer sb = new StringBuffer(79);
		// The prefix must contain '.', otherwise substring throws. For example "/scene.x" with id
		// 3 gives "/scene/3.sce".
		sb.append(prefix.substring(0, prefix.indexOf(".")))
		  .append('/').append(id);
		if (prefix.indexOf("mapdata") > -1) {
			sb.append(".map");
		} else if (prefix.indexOf("scene") > -1) {
			sb.append(".sce");
		} else {
			sb.append(".png");
		}
		return sb.toString();
	}

	/**
	 * Parses an integer substring [start, end) from {@code source}.
	 * A leading '-' sign is handled. Only digit characters are expected.
	 */
	public static int parseIntAt(String source, int start, int end) {
		int sign = 1;
		if (source.charAt(start) == '-') {
			sign = -1;
			start++;
		}
		int result = 0;
		int multiplier = 1;
		// Walks from the last digit backwards so the multiplier grows: "-42" gives 2*1 + 4*10 =
		// 42, then -42. Non-digit characters are not rejected.
		while (--end > start - 1) {
			result += (source.charAt(end) - '0') * multiplier;
			multiplier *= 10;
		}
		return result * sign;
	}

	/** Returns the pixel width of {@code ch}. CJK chars (> 256) get 18px, others 8px. */
	private static int charWidth(char ch) {
		return ch > 0x100 ? 18 : 8;
	}

	/**
	 * Returns the pixel width of {@code text}.
	 * Control characters '|', '(' and ')' contribute zero width.
	 */
	public static int textWidth(String text) {
		if (text == null) {
			return 0;
		}
		int width = 0;
		for (int i = 0; i < text.length(); i++) {
			char ch;
			switch (ch = text.charAt(i)) {
			case '|':
			case ')':
			case '(':
				break;
			default:
				width += charWidth(ch);
			}
		}
		return width;
	}

	/**
	 * Draws a signed integer using the "ascii" tile sheet.
	 * When {@code showSign} is true, a sign cell is drawn in front of the digits.
	 * {@code alignment}: 0=left, 1=center, 2=right.
	 */
	public static void drawNumber(int value, boolean showSign, int alignment,
			Graphics g, int x, int y) {

		TileSheet font;
		if ((font = Assets.getSheet("ascii")) == null) {
			return;
		}
		// Zero counts as not positive, so with showSign it gets cell 11, the same as negatives.
		boolean isPositive = value > 0;
		value = Math.abs(value);
		int digitCount = 0;
		if (value == 0) {
			digitBuffer[digitCount++] = 0;
		} else {
			while (value > 0) {
				digitBuffer[digitCount++] = (byte)(value % 10);
				value /= 10;
			}
		}
		if (showSign) {
			digitBuffer[digitCount++] = (byte)(isPositive ? 10 : 11);
		}
		int drawX = x;
		if (alignment == 1) {
			// Every cell, including the sign, is 8px: three cells centred at x start at x - 12.
			drawX = x - (8 * digitCount) / 2;
		} else if (alignment == 2) {
			drawX = x - 8 * digitCount;
		}
		for (int i = digitCount - 1; i >= 0; i--) {
			// Digits are stored least significant first and drawn from the end; sign cells 10 and
			// 11 follow the digits in the sheet at offset 15.
			font.drawCell(g, digitBuffer[i] + 15, drawX, y + 1);
			drawX += 8;
		}
		g.setClip(0, 0, 240, 320);
	}

	/**
	 * Draws the absolute value of an integer with an explicit TileSheet.
	 * {@code alignment}: 0=left, 1=center, 2=right.
	 */
	public static void drawNumberWithFont(int value, int alignment,
			TileSheet font, Graphics g, int x, int y) {

		value = Math.abs(value);
		int digitCount = 0;
		if (value == 0) {
			digitBuffer[digitCount++] = 0;
		} else {
			while (value > 0) {
				digitBuffer[digitCount++] = (byte)(value % 10);
				value /= 10;
			}
		}
		int charWidth = font.getWidth();
		if (alignment == 1) {
			x -= charWidth * digitCount / 2;
		} else if (alignment == 2) {
			x -= charWidth * digitCount;
		}
		for (int i = digitCount - 1; i >= 0; i--) {
			font.drawCell(g, digitBuffer[i], x, y);
			x += charWidth;
		}
		g.setClip(0, 0, 240, 320);
	}

	/**
	 * Draws text with automatic word-wrap.
	 * '|' forces a line break; '(' / ')' switch to/from highlight color.
	 *
	 * @param maxWidth  wrap width in pixels (0 = unlimited)
	 * @param skipLines number of leading lines to skip before drawing
	 * @param maxLines  maximum number of lines to draw (0 = unlimited)
	 * @return total number of lines consumed (including skipped ones)
	 */
	public static int drawWrappedText(String text, int maxWidth, int skipLines,
			int maxLines, Graphics g, int startX, int startY) {

		TileSheet asciiFont = Assets.getSheet("ascii");
		int lineCount = 0;
		int cursorX = startX;
		if (maxWidth == 0) maxWidth = 999;
		if (maxLines == 0) maxLines = 999;
		g.setColor(0xFFFFFF);
		for (int i = 0; i < text.length(); i++) {
			char ch;
			switch (ch = text.charAt(i)) {
			case '(':
				g.setColor(0xFFF082);
				break;
			case ')':
				g.setColor(0xFFFFFF);
				break;
			case '|':
				cursorX = startX;
				if (lineCount >= skipLines) {
					startY += 18 + extraLineSpacing;
				}
				lineCount++;
				break;
			default:
				// Wrapping is per character, not per word, and happens before drawing, so the
				// overflowing character starts the new line.
				if (cursorX + charWidth(ch) > startX + maxWidth) {
					cursorX = startX;
					if (lineCount >= skipLines) {
						startY += 18 + extraLineSpacing;
					}
					lineCount++;
				}
				if (lineCount >= skipLines &&
						lineCount <= skipLines + maxLines - 1 && ch != ' ') {
					if (ch > 0xFF) {
						g.setClip(0, 0, 240, 320);
						g.drawChar(ch, cursorX, startY + 0, 0);
					} else {
						// Cell index ch - 33 assumes the sheet starts at '!'; spaces are never
						// drawn, only advanced.
						asciiFont.drawCell(g, ch - 33, cursorX, startY + 1);
					}
				}
				cursorX += charWidth(ch);
			}
		}
		g.setClip(0, 0, 240, 320);
		// Counts lines started, so text with one '|' returns 2.
		return lineCount + 1;
	}

	/**
	 * Populates an object-list vector with Item entries built from parallel arrays.
	 * If {@code dataArr} is null, each item's data field is set to "".
	 * If {@code indexArr} is null, each item's index is set to -1.
	 */
	public static void fillItemList(Vector vec,
			String[] nameArr, String[] dataArr, int[] indexArr) {
		vec.removeAllElements();
		for (int i = 0; i < nameArr.length; i++) {
			Item item = new Item(0, (byte)0, nameArr[i],
				dataArr == null ? "" : dataArr[i], (short)0, null, null);
			item.targetId = (byte)(indexArr == null ? -1 : indexArr[i]);
			vec.addElement(item);
		}
	}

	/** Returns the sign of {@code n}: 1, -1, or 0 */
	public static int sign(int n) {
		return n > 0 ? 1 : n < 0 ? -1 : 0;
	}

	/** Parses the integer directly following the first '_' in {@code name}. Returns -1 if none. */
	public static int getNumberAfterUnderscore(String name) {
		int underscorePos;
		if ((underscorePos = name.indexOf('_')) < 0) {
			return -1;
		}
		return parseIntAt(name, underscorePos + 1, name.length());
	}

	/** Returns 12 * n * (n - 28) + 30. */
	public static int levelThreshold(int n) {
		// Example: n = 30 gives 30*12*2 + 30 = 750; values of n below 28 give results at or below
		// 30.
		return n * 12 * (n - 28) + 30;
	}

	/** Clamps {@code value} to [0, maximum] */
	public static int clamp(int value, int maximum) {
		return value < 0 ? 0 : (value > maximum ? maximum : value);
	}

	/**
	 * Draws an HP/MP style status bar at (x, y) with the given pixel size.
	 * "impact" = HP bar (uses stat slots 3/2), otherwise MP bar (stat slots 5/4).
	 * When {@code showText} is true, the numeric value and optional max are drawn above the bar.
	 * When {@code compact} is true, the max-value label is hidden.
	 */
	public static void drawStatBar(Combatant actor, boolean impact,
			boolean showText, boolean compact,
			Graphics g, int x, int y, int width, int height) {

		int numerator;
		int denominator;
		int borderColor;
		int fillColor;
		if (impact) {
			numerator = actor.getStat(3, 0);
			denominator = actor.getStat(2, 3);
			borderColor = 0xFF0000;
			fillColor = 0xFFFFAD;
		} else {
			numerator = actor.getStat(5, 0);
			denominator = actor.getStat(4, 3);
			borderColor = 0x4545AE;
			fillColor = 0x28C6D1;
		}
		int yOffset = 0;
		if (showText) {
			TileSheet statFont = Assets.getSheet("statenum");
			TileSheet flagSheet = Assets.getSheet("flag");
			if (impact) {
				flagSheet.drawCell(g, 2, x - 2, y);
			} else {
				flagSheet.drawCell(g, 3, x - 2, y);
			}
			drawNumberWithFont(numerator, 0, statFont, g, x + 8, y);
			if (!compact) {
				statFont.drawCell(g, 10, x + 29, y);
				drawNumberWithFont(denominator, 0, statFont, g, x + 33, y);
			}
			yOffset += 7;
		}
		g.setClip(0, 0, 240, 320);
		g.setColor(0x370606);
		// Outline is drawn one pixel outside the bar on every side.
		g.drawRect(x - 1, y + yOffset, width + 1, height + 1);
		g.setColor(borderColor);
		g.fillRect(x, y + yOffset + 1, width, height);
		g.setColor(fillColor);
		int filledWidth = 0;
		// The division runs before the null test uses actor, and a zero denominator throws. Any
		// nonzero fraction that rounds to 0 still shows 1px, e.g. 1 of 200 on a 50px bar.
		if (actor != null && (filledWidth = numerator * width / denominator) < 1 &&
				numerator != 0) {
			filledWidth = 1;
		}
		g.fillRect(x, y + yOffset + 1, filledWidth, height);
	}

	/**
	 * Draws a filled rectangle (x, y, width, height) with clipped corners,
	 * using the current color for both the outline and the interior.
	 */
	public static void drawFrame(Graphics g, int x, int y, int width, int height) {
		int right = x + width;
		int bottom = y + height;
		g.drawLine(x + 1, y, right - 1, y);
		g.drawLine(x + 1, bottom, right - 1, bottom);
		g.drawLine(x, y + 1, x, bottom - 1);
		g.drawLine(right, y + 1, right, bottom - 1);
		g.fillRect(x + 1, y + 1, width - 1, height - 1);
	}

	/**
	 * For equipment items (kind 10-19), renders their star-level rating.
	 * args[2] packs two values: highDigit = starType index, lowDigit = star count.
	 * Stars are drawn right-to-left starting at x.
	 */
	public static void drawStars(Item item, Graphics g, int x, int y) {
		byte kind;
		if ((kind = item.type) >= 10 && kind < 20) {
			short packed = item.stats[2];
			TileSheet starSheet = Assets.getSheet("star");
			int starWidth = starSheet.getWidth();
			// packed 23 draws 3 stars using cell 2.
			int starCount = packed % 10;
			for (int i = 1; i <= starCount; i++) {
				starSheet.drawCell(g, packed / 10, x - i * (starWidth + 2), y + 3);
			}
			g.setClip(0, 0, 240, 320);
		}
	}

	/** Deletes the named RecordStore. Returns true on success, false otherwise. */
	private static boolean deleteRecordStore(String storeName) {
		try {
			RecordStore.deleteRecordStore(storeName);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/** Writes or overwrites record slot 1 of the named store. */
	public static boolean saveRecord(String storeName, byte[] data, int size) {
		RecordStore store = null;
		try {
			// The first addRecord gets ID 1, which later calls overwrite with setRecord(1).
			if ((store = RecordStore.openRecordStore(storeName, true)).getNumRecords() == 0) {
				store.addRecord(data, 0, size);
			} else {
				store.setRecord(1, data, 0, size);
			}
			store.closeRecordStore();
			return true;
		} catch (Exception e) {
			closeRecordStore(store);
			return false;
		}
	}

	/**
	 * Deletes and recreates the store, then writes a single record.
	 * @param isPublic RecordStore.AUTHMODE_PRIVATE(0) vs AUTHMODE_ANY(1)
	 */
	public static boolean saveRecordReplace(String storeName,
			byte[] data, int size, boolean isPublic) {
		// Result ignored: a missing store is normal before the first save.
		deleteRecordStore(storeName);
		int authMode = isPublic ? RecordStore.AUTHMODE_ANY : RecordStore.AUTHMODE_PRIVATE;
		RecordStore store = null;
		try {
			(store = RecordStore.openRecordStore(storeName,
				true, authMode, false)).addRecord(data, 0, size);
			store.closeRecordStore();
			return true;
		} catch (Exception e) {
			closeRecordStore(store);
			return false;
		}
	}

	/** Reads record slot 1 of the named store. Returns null on failure. */
	public static byte[] loadRecord(String storeName) {
		RecordStore store = null;
		try {
			byte[] data;
			data = (store = RecordStore.openRecordStore(
				storeName, false)).getRecord(1);
			store.closeRecordStore();
			return data;
		} catch (Exception e) {
			closeRecordStore(store);
			return null;
		}
	}

	/** Reads record slot 1 from a shared (cross-MIDlet) RecordStore identified by vendor/suite. */
	public static byte[] loadSharedRecord(String storeName,
			String vendor, String suite) {
		RecordStore store = null;
		try {
			byte[] data;
			data = (store = RecordStore.openRecordStore(
				storeName, vendor, suite)).getRecord(1);
			store.closeRecordStore();
			return data;
		} catch (Exception e) {
			closeRecordStore(store);
			return null;
		}
	}

	/** Closes a store that a failed read or write left open; a store that did not open is null. */
	private static void closeRecordStore(RecordStore store) {
		try {
			store.closeRecordStore();
		} catch (Exception e) {
		}
	}

	// Game timer support
	private static long timerStart;
	private static long timerBase;

	/** Sets the game timer so that it reads {@code startOffset} milliseconds now. */
	public static void setTimerBase(long startOffset) {
		timerBase = startOffset;
		timerStart = System.currentTimeMillis();
	}

	/** Returns the game time in milliseconds: the base plus the time since the last setTimerBase call. */
	public static long getElapsedTime() {
		return System.currentTimeMillis() - timerStart + timerBase;
	}

	/**
	 * Serializes a short array with a length-prefix int.
	 * null is stored as length -1.
	 */
	public static void writeShortArray(DataOutputStream out,
			short[] arr) throws Exception {
		if (arr == null) {
			out.writeInt(-1);
			return;
		}
		out.writeInt(arr.length);
		for (int i = 0; i < arr.length; i++) {
			out.writeShort(arr[i]);
		}
	}

	/** Deserializes a length-prefixed short array. Returns null if the stored length was negative. */
	public static short[] readLengthPrefixedShorts(DataInputStream in) throws Exception {
		int length;
		if ((length = in.readInt()) < 0) {
			return null;
		}
		short[] result = new short[length];
		for (int i = 0; i < result.length; i++) {
			result[i] = in.readShort();
		}
		return result;
	}

	/** Serializes an int array with a length-prefix int. null is stored as length -1. */
	public static void writeIntArray(DataOutputStream out,
			int[] arr) throws Exception {
		if (arr == null) {
			out.writeInt(-1);
			return;
		}
		out.writeInt(arr.length);
		for (int i = 0; i < arr.length; i++) {
			out.writeInt(arr[i]);
		}
	}

	/** Deserializes a length-prefixed int array. Returns null if the stored length was negative. */
	public static int[] readLengthPrefixedInts(DataInputStream in) throws Exception {
		int length;
		if ((length = in.readInt()) < 0) {
			return null;
		}
		int[] result = new int[length];
		for (int i = 0; i < result.length; i++) {
			result[i] = in.readInt();
		}
		return result;
	}

	/** Serializes a UTF string and saves it to the record store named storeName. */
	public static void saveUtf(String storeName, String value) {
		ByteArrayOutputStream buf = new ByteArrayOutputStream(64);
		DataOutputStream out = new DataOutputStream(buf);
		try {
			out.writeUTF(value);
		} catch (Exception e) {
		}
		byte[] data = buf.toByteArray();
		saveRecord(storeName, data, data.length);
	}

	/** Deserializes a UTF string from the record store named storeName. Returns "" on failure. */
	public static String loadUtf(String storeName) {
		byte[] data = loadRecord(storeName);
		try {
			ByteArrayInputStream bais = new ByteArrayInputStream(data);
			DataInputStream in = new DataInputStream(bais);
			return in.readUTF();
		} catch (Exception e) {
			return "";
		}
	}

	/** Serializes an int as its decimal string representation. */
	public static void saveInt(String storeName, int value) {
		saveUtf(storeName, String.valueOf(value));
	}

	/** Deserializes an int from its decimal string representation. Returns 0 on empty. */
	public static int loadInt(String storeName) {
		String raw;
		// A stored non-numeric string makes parseInt throw NumberFormatException.
		return !(raw = loadUtf(storeName)).equals("") ?
			Integer.parseInt(raw) : 0;
	}

	/** Returns true if tile (x, y) in actor's map is walkable (type >= 7 is blocked). */
	public static boolean isWalkable(Actor actor, int x, int y) {
		if (x >= 0 && x <= actor.mapWidth - 1 &&
				y >= 0 && y <= actor.mapHeight - 1) {
			int index;
			// The bounds test above already keeps index in range; the final clause decides,
			// blocking tile values 7 and higher.
			if ((index = y * actor.mapWidth + x) < 0 &&
					index >= actor.mapData.length ||
					actor.mapData[index] >= 7) {
				return false;
			} else {
				return true;
			}
		}
		return false;
	}

	/**
	 * Sends the text by SMS to the number; false when it was not sent.
	 */
	public static boolean sendSms(String number, String text) {
		try {
			MessageConnection connection = (MessageConnection)Connector.open("sms://" + number);
			try {
				TextMessage message = (TextMessage)connection.newMessage(MessageConnection.TEXT_MESSAGE);
				message.setPayloadText(text);
				connection.send(message);
			} finally {
				connection.close();
			}
			return true;
		} catch (Exception e) {
			return false;
		}
	}
}
