/*
 * Shows a stack of nested item lists and handles cursor input for the top one. stackState keeps
 * four ints per depth: list id, cursor, window start and window end. The cursor, windowStart and
 * windowEnd fields hold the live values of the top level. handleInput first applies pushes and
 * pops queued earlier, then reads keys, and paint draws each level from 0 to depth that the Scene
 * accepts. A list's layout row gives width, visible rows, description lines, a
 * reopen-at-saved-item flag, a centre-labels flag, and x and y, where -1 means centred.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class ItemListView {
	public int scrollBarWidth;

	public int listY;

	public int listX;

	public int listHeight;

	public int textLines;

	public int itemWidth;

	public static boolean isDarkTheme;

	public int padding = 4;

	private Vector[] itemLists;

	private short[][] layout;

	private int[] savedIndices;

	/**
	 * 20 ints at four per level, so depth ranges from 0 to 4.
	 */
	private int[] stackState = new int[80 / 4];

	/**
	 * Indexed by depth; a set flag highlights every visible row of that level in paint.
	 */
	private boolean[] selectedFlags = new boolean[80 / 4];

	private int cursor;

	private int windowStart;

	private int windowEnd;

	/**
	 * 1 queues a push into pendingTarget's list and -1 queues a pop; pushOrPop applies it at the
	 * start of the next handleInput.
	 */
	private int pendingAction;

	private int pendingTarget;

	public int depth;

	private int currentList;

	public int pendingPops;

	private int upRepeat;

	private int downRepeat;

	private int downCount;

	private int upCount;

	public int scrollOffset = 0;

	private int lastTextHeight = 0;

	public boolean compactLayout;

	public boolean smallScreen;

	public ItemListView(Vector[] lists, short[][] layout) {
		this.itemLists = lists;
		this.layout = layout;
		savedIndices = new int[lists.length];
		reset();
	}

	/**
	 * A zero in layout column 3 makes the list always open at its first item.
	 */
	private int savedIndexFor(int listId) {
		return layout[listId][3] == 0 ? 0 : savedIndices[listId];
	}

	public final void reset() {
		pendingAction = pendingPops = depth = currentList = 0;
		stackState[0 * 4 + 1] = 0;
		stackState[0 * 4] = 0;
		cursor = savedIndexFor(currentList);
		clampWindow();
	}

	public final int getListIndex(int depth) {
		return stackState[depth * 4];
	}

	public final int getItemIndex(int depth) {
		return stackState[depth * 4 + 1];
	}

	/**
	 * Updates every stack level that shows listIndex, not only the top one, plus the saved index.
	 * If that list is the live one, the window restarts at 0 and is clamped again around the new
	 * cursor.
	 */
	public final void setItemIndex(int listIndex, int item) {
		for (int i = 0; i <= depth; ++i)
			if (listIndex == stackState[i * 4])
				stackState[i * 4 + 1] = item;
		savedIndices[listIndex] = item;
		if (currentList == listIndex) {
			cursor = item;
			windowStart = 0;
			clampWindow();
		}
	}

	public final Object getItem(int depth) {
		Vector list = itemLists[stackState[depth * 4]];
		if (list.size() > 0) {
			Object obj = list.elementAt(stackState[depth * 4 + 1]);
			return obj instanceof KeyedItem ? Assets
					.getItem(((KeyedItem) obj).key) : obj;
		} else
			return null;
	}

	public final void setSelected(int depth, boolean selected) {
		selectedFlags[depth] = selected;
	}

	public final boolean isSelected(int depth) {
		return selectedFlags[depth];
	}

	private void pushOrPop() {
		// A negative pendingTarget discards the push. Before a push, the live window is saved into
		// the current level's slots so that a later pop restores it exactly.
		if (pendingAction > 0 && pendingTarget >= 0) {
			stackState[depth * 4 + 2] = windowStart;
			stackState[depth * 4 + 3] = windowEnd;
			depth++;
			currentList = pendingTarget;
			cursor = savedIndexFor(currentList);
			stackState[depth * 4] = currentList;
			stackState[depth * 4 + 1] = cursor;
			windowStart = 0;
			clampWindow();
		}
		if (pendingAction < 0) {
			setSelected(depth, false);
			depth--;
			currentList = stackState[depth * 4];
			cursor = stackState[depth * 4 + 1];
			windowStart = stackState[depth * 4 + 2];
			windowEnd = stackState[depth * 4 + 3];
		}
		pendingAction = 0;
		scrollOffset = 0;
	}

	private void moveCursor(int delta) {
		// The added size keeps the modulo non-negative, so moving up from 0 wraps to the last
		// item. An empty list would divide by zero here; handleInput only calls this when the list
		// has items.
		cursor = (cursor + delta + itemLists[currentList].size())
				% itemLists[currentList].size();
		clampWindow();
		scrollOffset = 0;
	}

	/**
	 * A cursor out of range, including one past the end, goes to 0. With 5 visible rows and 8
	 * items, cursor 7 gives a window of 3 to 8. If the list then shrinks to 6 items, the loop
	 * slides that window back to 1 to 6.
	 */
	private void clampWindow() {
		int count = itemLists[currentList].size();
		if (cursor < 0)
			cursor = 0;
		if (cursor >= count)
			cursor = 0;
		if (windowStart <= 0) {
			windowStart = 0;
			windowEnd = layout[currentList][1];
		}
		while (windowStart > 0 && count < windowEnd) {
			windowStart--;
			windowEnd = windowStart + layout[currentList][1];
		}
		if (cursor < windowStart) {
			windowStart = cursor;
			windowEnd = windowStart + layout[currentList][1];
		}
		if (cursor >= windowEnd) {
			windowEnd = cursor + 1;
			windowStart = windowEnd - layout[currentList][1];
		}
	}

	public final int handleInput() {
		// Queued moves happen here, one per pass. With pendingAction 0 and pendingPops 2, the
		// first pass does nothing and queues a pop, and the next two passes each pop a level.
		while (pendingAction != 0 || pendingPops > 0) {
			pushOrPop();
			if (pendingPops > 0) {
				pendingAction = -1;
				pendingPops--;
			}
		}
		clampWindow();
		// Keeps the top level's stored index in step with cursor, for getItemIndex and getItem.
		stackState[depth * 4 + 1] = cursor;
		if (itemLists[currentList].size() > 0) {
			if (KeyInput.isPressed(0)) {
				// While the key is held, the first poll moves and then every third poll after a
				// delay moves, giving moves on polls 1, 7, 10, 13 and so on. upCount counts the
				// polls spent at state 2.
				if (upRepeat < 2 || ++upCount > 3)
					upRepeat = ++upRepeat % 3;
				if (upRepeat == 1) {
					moveCursor(-1);
					return 1;
				}
			} else {
				upRepeat = upCount = 0;
			}
			if (KeyInput.isPressed(2)) {
				if (downRepeat < 2 || ++downCount > 3)
					downRepeat = ++downRepeat % 3;
				if (downRepeat == 1) {
					moveCursor(1);
					return 1;
				}
			} else {
				downRepeat = downCount = 0;
			}
			// Select returns 2 before the push happens, so the caller can still read the chosen
			// item with getItem(depth). An entry that is neither a Combatant nor an Item is cast
			// to KeyedItem.
			if (KeyInput.isPressed(4)) {
				KeyInput.consume();
				pendingAction = 1;
				Object item = itemLists[currentList].elementAt(cursor);
				if (item instanceof Combatant) {
					pendingTarget = ((Combatant) item).targetId;
				} else if (item instanceof Item) {
					pendingTarget = ((Item) item).targetId;
				} else {
					pendingTarget = Assets.getItem(((KeyedItem) item).key).targetId;
				}
				savedIndices[currentList] = cursor;
				return 2;
			}
		}
		// Back also works on empty lists, and at depth 0 it only reports 3. Return codes are 0 for
		// nothing, 1 for cursor or text moved, 2 for selected and 3 for back.
		if (KeyInput.isPressed(5)) {
			KeyInput.consume();
			if (depth > 0)
				pendingAction = -1;
			savedIndices[currentList] = cursor;
			return 3;
		} else if (KeyInput.isPressed(7)) {
			KeyInput.consume();
			// Pages the description forward and wraps to 0 once the next page would reach
			// lastTextHeight, the value the last paint got from drawWrappedText.
			if (scrollOffset + layout[depth][2] < lastTextHeight) {
				scrollOffset += layout[depth][2];
			} else {
				scrollOffset = 0;
			}
			return 1;
		}
		return 0;
	}

	public final void paint(Scene scene, Graphics g) {
		int h, v;
		// Screen size used for centring and clip resets.
		if (smallScreen) {
			h = 176;
			v = 220;
		} else {
			h = 240;
			v = 320;
		}

		try {
			for (int i = 0; i <= depth; ++i)
				if (scene.showsLevel(i)) {
					// Lower levels draw from their saved stack slots, and only the top level uses
					// the live fields.
					int listId = stackState[i * 4];
					Object activeItem = null;
					/* Obtain current state. */
					int cursor = i == depth ? this.cursor
							: stackState[i * 4 + 1];
					int windowStart = i == depth ? this.windowStart
							: stackState[i * 4 + 2];
					int windowEnd = i == depth ? this.windowEnd
							: stackState[i * 4 + 3];
					/* Obtain list data. */
					Vector list = itemLists[listId];
					itemWidth = layout[listId][0];
					// Rows are 18 pixels. With 5 rows, 2 text lines, padding 4 and no compact
					// layout, the height is 90 + 36 + 8 = 134. On the large screen a centred list
					// then gets listY (320 - 134) / 2 = 93.
					listHeight = layout[listId][1] * 18;
					textLines = layout[listId][2];
					if (textLines != 0) {
						listHeight += compactLayout ? textLines * 18
								: textLines * 18 + padding * 2;
					}

					listX = layout[listId][5];
					listY = layout[listId][6];
					if (listX == -1) {
						listX = (h - itemWidth) / 2;
					}
					if (listY == -1) {
						listY = (v - listHeight) / 2;
					}

					/* Decorate and fill background. */
					if (!scene.paintExtra(g, i)) {
						// Reached only when the Scene's paintExtra returned false; otherwise the
						// Scene drew this level itself.
						drawBackground(g, listX, listY, itemWidth, listHeight,
								padding);

						/* Draw scroll bar */
						scrollBarWidth = list.size() > layout[listId][1] ? 5
								: 0;
						if (scrollBarWidth > 0) {
							int x = listX + itemWidth - 3;
							int h2 = layout[listId][1] * 18;
							g.setColor(0x666666);
							g.fillRect(x, listY, 3, h2);
							g.setColor(0xaaaaaa);
							// Thumb position and length scale the window to the bar height, and a
							// thumb ending within 2 pixels of the bottom is stretched to reach it.
							// With 5 rows (90 pixels), 8 items and windowStart 3, pos is 33 and
							// the length 56, which is stretched to 57.
							int pos = windowStart * h2 / list.size();
							int pos2 = layout[listId][1] * h2 / list.size();
							if (Math.abs(pos + pos2 - h2) < 2)
								pos2 = h2 - pos;
							g.fillRect(x, listY + pos, 3, pos2);
						}

						/* Iterate elements in list array. */
						for (int idx = windowStart, j = 0; idx < list.size()
								&& idx < windowEnd; ++idx, ++j) {
							/* Obtain item data. */
							int hi = j * 18;
							int x1 = listX + 3;
							int y = listY + hi;
							Object item = list.elementAt(idx);
							if (item instanceof KeyedItem) {
								item = Assets.getItem(((KeyedItem) item).key);
							}
							/* Fill selected item. */
							if (cursor == idx || selectedFlags[i]) {
								g.setColor(isDarkTheme ? 0xa86820 : 0x916c48);
								g.fillRect(listX, listY + hi, itemWidth
										- scrollBarWidth, 18);
								activeItem = item;
							}
							g.setColor(0xffffff);
							/* Draw item icon if exists */
							if (!scene.drawLabel(g, i, item, idx, x1, y)) {
								String label = item instanceof Item ? ((Item) item).name
										: ((Combatant) item).name;
								short[] icon = item instanceof Item ? ((Item) item).iconIds
										: null;
								int dx = 0;
								if (icon != null) {
									Assets
											.getSheet("itemicon")
											.drawCell(g, icon[0], x1 - 1,
													y + 1);
									g.setClip(0, 0, h, v);
									dx = 18;
								}
								/* Draw item label */
								if (layout[listId][4] == 0) {
									GameUtils.drawWrappedText(label, 999, 0, 99,
											g, x1 + dx, y);
								} else {
									// Centres the label within the row width left of the scroll
									// bar.
									int center = (itemWidth - scrollBarWidth - GameUtils
											.textWidth(label)) / 2;
									GameUtils.drawWrappedText(label, 999, 0, 99,
											g, listX + center + 1, y);
								}
							}
							scene.drawCell(g, i, item, idx, x1, y);
						}

						/* Draw extra field */
						if (activeItem != null && textLines > 0) {
							// Only Item entries supply a description. lastTextHeight changes only
							// when one is drawn.
							if (compactLayout) {
								int y = listY + layout[listId][1] * 18;
								String description;
								description = activeItem instanceof Item ? ((Item) activeItem).description
										: null;
								if (description != null) {
									g.setColor(0xffffff);
									lastTextHeight = GameUtils
											.drawWrappedText(description,
													itemWidth, scrollOffset,
													textLines, g, listX + 3, y);
								}
							} else {
								int y = listY + layout[listId][1] * 18 + padding;
								g.setColor(0x746f45);
								g
										.drawLine(listX - padding, y + 1,
												listX + itemWidth + padding, y + 1);
								/* Obtain description */
								String description;
								description = activeItem instanceof Item ? ((Item) activeItem).description
										: null;
								/* Draw text */
								if (description != null) {
									g.setColor(0xffffff);
									lastTextHeight = GameUtils
											.drawWrappedText(description,
													itemWidth, scrollOffset,
													textLines, g, listX + 3, y
															+ padding * 2 - 1);
								}
							}
						}

						/* Draw border */
						drawBorder(g, listX, listY, itemWidth, listHeight,
								padding);
					}
				}
		} catch (Exception e) {
			// An exception ends painting for the rest of this call and is only printed.
			e.printStackTrace();
		}
	}

	public static void drawBorder(Graphics g, int listX, int listY,
			int itemWidth, int listHeight, int padding) {
		/* Load and paint border. */
		TileSheet sheet = Assets.getSheet("border");
		int right = sheet.getWidth();
		int bottom = sheet.getHeight();
		int bs = 2;
		// Corners are cells 0 to 3 of the border sheet, placed 2 pixels outside the padded box,
		// with the sheet's width and height as the corner size.
		sheet.drawCell(g, 0, listX - padding - bs, listY - padding - bs);
		sheet.drawCell(g, 1, listX + itemWidth + padding + bs - right, listY
				- padding - bs);
		sheet.drawCell(g, 2, listX - padding - bs, listY + listHeight + bs
				+ padding - bottom);
		sheet.drawCell(g, 3, listX + itemWidth + padding + bs - right, listY
				+ listHeight + bs + padding - bottom);
		g.setClip(0, 0, 0 + 240, 0 + 320);
	}

	public static void drawBackground(Graphics g, int listX, int listY,
			int itemWidth, int listHeight, int padding) {
		// Fills the box grown by padding on each side, then draws two outlines. drawRect covers
		// width plus one pixel, so the +1 and +3 widths place each outline one pixel outside the
		// previous shape.
		int color1 = 0x490c23, color2 = 0x746f45, color3 = 0xc87039;
		if (isDarkTheme) {
			color1 = 0x5C2301;
			color2 = 0xA86820;
			color3 = 0x1A0A00;
		}
		int padding2 = padding * 2;
		g.setColor(color1);
		g.fillRect(listX - padding, listY - padding, itemWidth + padding2,
				listHeight + padding2);
		g.setColor(color2);
		g.drawRect(listX - padding - 1, listY - padding - 1, itemWidth
				+ padding2 + 1, listHeight + padding2 + 1);
		g.setColor(color3);
		g.drawRect(listX - padding - 2, listY - padding - 2, itemWidth
				+ padding2 + 3, listHeight + padding2 + 3);
	}
}
