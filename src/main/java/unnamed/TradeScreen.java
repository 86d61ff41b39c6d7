/*
 * Runs a shop screen that either buys from the fixed list itemIds or sells from the player's
 * items, as chosen by buying. Both fields are read when the screen becomes active. Activation
 * rebuilds the goods list. update handles confirms in the goods list and in the BUY/CANCEL or
 * SELL/CANCEL prompt, and paintExtra and drawCell draw the price panel, stars and spare-count
 * badges. Money is kept in game.money, and stock changes go through Assets.addItem.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class TradeScreen extends Scene {
    public boolean buying = true;
    public int[] itemIds;
    public Vector goodsList = new Vector();
    private Vector buyOptions = new Vector();
    private Vector sellOptions = new Vector();
    private ItemListView tradeMenu = new ItemListView(
        new Vector[]{goodsList, buyOptions, sellOptions},
        new short[][]{{232, 12, 2, 1, 0, 4, 4}, {51, 2, 0, 0, 1, -1, -1}, {51, 2, 0, 0, 1, -1, -1}});

    /**
     * Item types that Assets.collectItems gathers for the sell list.
     */
    private short[] sellTypes = {0, 1, 2, 3, 4, 5, 6, 7, 10, 11, 12, 13, 14};

    public TradeScreen(GameController app) {
        super(app);
        GameUtils.fillItemList(buyOptions, new String[]{"BUY", "CANCEL"}, null, null);
        GameUtils.fillItemList(sellOptions, new String[]{"SELL", "CANCEL"}, null, null);
        tradeMenu.padding = 2;
    }


    public final void onActiveChanged(boolean active) {
        if (active) {
            tradeMenu.reset();

            if (buying) {
                fillBuyList();
            } else {
                fillSellList();
            }
            tradeMenu.setItemIndex(0, 0);
        }
    }

    private void fillBuyList() {
        goodsList.removeAllElements();
        for (int i = 0; i < itemIds.length; i++) {
            Item item = Assets.getItem(itemIds[i]);
            // 1 is the position of buyOptions among tradeMenu's lists.
            item.targetId = 1;
            goodsList.addElement(new KeyedItem(item.id, false, false, null));
        }
    }

    private void fillSellList() {
        Assets.collectItems(sellTypes, goodsList, 2);
        for (int i = 0; i < goodsList.size(); i++) {
            Item item = Assets.getItem(((KeyedItem) goodsList.elementAt(i)).key);
            // An item is kept for sale only while its count is above its inUse; the decrement
            // of i revisits the index that now holds the next element.
            if (item.count == item.inUse) {
                goodsList.removeElementAt(i--);
            }
        }
    }

    public final void update() {
        if (game.messageBox.isHidden()) {
            int action = tradeMenu.handleInput();
            int listIdx = tradeMenu.getListIndex(tradeMenu.depth);
            int choice = tradeMenu.getItemIndex(tradeMenu.depth);
            // The goods row selected at level 0 is the item acted on at every level, including the
            // confirm prompt.
            Item item = (Item) tradeMenu.getItem(0);

            switch (listIdx) {
                case 0:
                    if (action == 2 && buying) {
                        // A blocked buy sets pendingPops to 1 and shows a timed notice. A count of
                        // 9 or more blocks, while a count of 8 still lets the buy through.
                        if (game.money < item.price) {
                            tradeMenu.pendingPops = 1;
                            game.showMessage(-1, "shortage Gold", null, true);
                        } else if (item.count > 8) {
                            tradeMenu.pendingPops = 1;
                            game.showMessage(-1, "The items have reached the upper limit", null, true);
                        }
                    }
                    if (action == 3) {
                        game.switchScene(4, 0);
                    }
                    break;
                case 1:
                case 2:
                    if (action == 2) {
                        if (choice == 0) {
                            if (buying) {
                                game.money -= item.price;
                                Assets.addItem(item.id, 1);
                            } else {
                                // Selling pays 60 percent with integer division, so a price of 25
                                // gives 15. The list is rebuilt because the item may no longer
                                // have a spare.
                                game.money += item.price * 60 / 100;
                                Assets.addItem(item.id, -1);
                                fillSellList();
                            }
                        }
                        // Both rows, CANCEL included, set pendingPops to 1.
                        tradeMenu.pendingPops = 1;
                    }
                    break;
            }
        }
    }

    public final void paint(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        tradeMenu.paint(this, g);
    }

    public final boolean paintExtra(Graphics g, int depth) {
        int listIdx = tradeMenu.getListIndex(depth);
        if (listIdx > 0) {
            return false;
        }
        Item item = null;
        try {
            item = (Item) tradeMenu.getItem(depth);
        } catch (Exception e) {
            return false;
        }
        int width = tradeMenu.itemWidth;
        // The panel fills the space below the list: it starts 2 paddings plus 10 px under
        // listHeight and ends 2 paddings above the bottom of the screen.
        int height = 320 - tradeMenu.listHeight - tradeMenu.padding * 4 - 10;
        int y = tradeMenu.listHeight + tradeMenu.padding * 2 + 10;
        int x = tradeMenu.listX;
        ItemListView.drawBackground(g, x, y, width, height, tradeMenu.padding);
        y += 6;
        if (item != null) {
            g.setColor(0xffffff);
            int price;
            String label;
            if (buying) {
                label = "purchase consideration";
                price = item.price;
            } else {
                label = "selling rate";
                // The same 60 percent figure that update pays out.
                price = item.price * 60 / 100;
            }
            g.drawString(label, x + 3, y + 0, Graphics.TOP | Graphics.LEFT);
            GameUtils.drawNumber(price, false, 0, g, x + 72, y);
        }
        y += 20;
        g.setColor(0x746F45);
        g.drawLine(tradeMenu.listX - tradeMenu.padding, y, tradeMenu.listX + tradeMenu.itemWidth + tradeMenu.padding, y);
        y += 4;
        g.setColor(0xffffff);
        g.drawString("The remaining silver", x + 3, y + 0, Graphics.TOP | Graphics.LEFT);
        GameUtils.drawNumber(game.money, false, 0, g, x + 72, y);
        // y has moved 30 px from the panel top, so y - 30 frames the panel from its top.
        ItemListView.drawBorder(g, x, y - 30, width, height, tradeMenu.padding);
        // Returns false in every case.
        return false;
    }

    public final void drawCell(Graphics g, int depth, Object item, int pos, int x, int y) {
        int listIdx;
        if ((listIdx = tradeMenu.getListIndex(depth)) == 0) {
            Item e = (Item) item;
            GameUtils.drawStars(e, g, x + tradeMenu.itemWidth - tradeMenu.padding - tradeMenu.scrollBarWidth - 2, y);
            int n;
            // When selling, a goodsnum badge shows the spare count e.count - e.inUse as cell n -
            // 1, only when that count is above 1. The clip is then set back to the full screen.
            if (!buying && (n = e.count - e.inUse) > 1) {
                Assets.getSheet("goodsnum").drawCell(g, n - 1, x + 8, y + 6);
                g.setClip(0, 0, 240, 320);
            }
        }
    }
}
