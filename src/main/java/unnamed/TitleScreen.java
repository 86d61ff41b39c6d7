/*
 * Runs the title screen in three stages held in the static flags musicStarted and gameStarted.
 * First comes a sound on/off prompt on black, then a title with drifting clouds and a blinking
 * start image until key 4 is pressed, then a menu of five lists: main items, save slots, a
 * scrolling help text, volume and connection. update reads the active list and acts on confirms,
 * and paint draws the background and menu. ItemListView calls back into paintExtra and drawCell
 * for the help text and the save-slot times. onActiveChanged loads and frees the title images and
 * switches the dark menu theme on and off.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class TitleScreen extends Scene {
    private Vector mainItems = new Vector();
    private Vector dataItems = new Vector();
    private Vector topItems = new Vector();
    private Vector volumeItems = new Vector();
    private Vector connectItems = new Vector();

    private Item noneItem = new Item(0, (byte) 0, "None", "", (short) 0, null, null);

    private ItemListView menu = new ItemListView(
        new Vector[]{mainItems, dataItems, topItems, volumeItems, connectItems},
        new short[][]{
            {86, 4, 0, 1, 1, -1, -1},
            {104, 3, 0, 1, 0, -1, -1},
            {0, 1, 0, 0, 0, -1, -1},
            {48, 4, 0, 1, 1, -1, -1},
            {48, 2, 0, 1, 1, -1, -1}
        });

    private String helpText = GameConfig.helpText;
    /**
     * Help scroll position in lines, kept between maxLines - totalLines and 0 by paintExtra.
     */
    private int scrollOffset;
    /**
     * Scroll step chosen in update, +1 for key 0 and -1 for key 2, and applied in paintExtra.
     */
    private int scrollDir3;
    /**
     * Shared pacing between update and paintExtra: 4 means a step is due, 1 means one was just
     * taken, and 0 means ready for the next press.
     */
    private int holdCount;
    /**
     * At 1, paintExtra redraws the help panel into the off-screen buffer. update sets 2 while
     * scrolling, so after one decrement the redraw happens a paint later.
     */
    private int hintTimer;

    private static int frameCount;
    /**
     * Static, so a later TitleScreen sees these stages as already passed and paints the menu with
     * the music playing.
     */
    private static boolean gameStarted;
    private static boolean musicStarted;
    /**
     * Decreases on every update, and the clouds use half of it, so they move one pixel per two
     * updates.
     */
    private int cloudScroll;

    private Vector soundOptions = new Vector();
    private ItemListView soundMenu = new ItemListView(new Vector[]{soundOptions}, new short[][]{{80, 2, 0, 1, 1, -1, -1}});

    public TitleScreen(GameController app) {
        super(app);
        GameUtils.fillItemList(mainItems, GameConfig.itemNames, null, GameConfig.itemKeys);
        GameUtils.fillItemList(dataItems, new String[]{"DATA 1", "DATA 2", "DATA 3"}, null, null);
        // The only entry of list 2 gets targetId -1; that list shows the scrolling text drawn in
        // paintExtra rather than real items.
        noneItem.targetId = -1;
        topItems.addElement(noneItem);
        // Rows 0 to 3 match volume levels, so the row index is stored directly as
        // MainCanvas.volumeLevel.
        GameUtils.fillItemList(volumeItems, new String[]{"OFF", "Low", "MID", "High"}, null, null);
        GameUtils.fillItemList(connectItems, new String[]{"Connecting", "Proxy Server"}, null, null);
        GameUtils.fillItemList(soundOptions, new String[]{"Sound on", "Sound off"}, null, null);
        // Preselects the sound prompt row from the stored volume level: "Sound off" only for a
        // level of 0.
        soundMenu.setItemIndex(0, MainCanvas.volumeLevel == 0 ? 1 : 0);
        menu.padding = 2;
    }


    public final void onActiveChanged(boolean active) {
        if (active) {
            Assets.loadImage("/other/3.png", "title");
            Assets.loadImage("/other/4.png", "start");
            Assets.loadImage("/other/5.png", "tcloud");
            Assets.loadImage("/other/6.png", "bcloud");
            // Music restarts on activation only after the sound prompt has been answered.
            if (musicStarted) {
                SoundPlayer.getInstance().play("0.mid", -1);
            }
            // With any saved slot present, the main list preselects row 1.
            if (GameUtils.loadRecord("record1") != null || GameUtils.loadRecord("record2") != null || GameUtils.loadRecord("record3") != null) {
                menu.setItemIndex(0, 1);
            }
            ItemListView.isDarkTheme = true;
            KeyInput.reset();
        } else {
            SoundPlayer.getInstance().stop();
            Assets.unloadImage("title");
            Assets.unloadImage("start");
            Assets.unloadImage("tcloud");
            Assets.unloadImage("bcloud");
            ItemListView.isDarkTheme = false;
        }
    }

    public final void update() {
        cloudScroll--;
        if (!gameStarted) {
            if (!musicStarted) {
                // The sound prompt only takes input while no message box is open.
                if (game.messageBox.isHidden()) {
                    int action = soundMenu.handleInput();
                    int choice = soundMenu.getItemIndex(0);
                    // Below 2 nothing was confirmed, so the frame ends here.
                    if (action < 2) {
                        return;
                    }
                    // Sound on restores a muted level to 2 before setting the volume. Sound off
                    // and any other confirming action mute the player but leave volumeLevel as it
                    // is.
                    if (action == 2 && choice == 0) {
                        if (MainCanvas.volumeLevel == 0) {
                            MainCanvas.volumeLevel = 2;
                        }
                        SoundPlayer.getInstance().setVolume(MainCanvas.volumeLevel * 33);
                    } else {
                        SoundPlayer.getInstance().setVolume(0);
                    }
                    musicStarted = true;
                    SoundPlayer.getInstance().play("0.mid", -1);
                    // Clearing keys keeps the confirm press from also passing the start check
                    // below on this frame.
                    KeyInput.reset();
                }
            } else {
                frameCount++;
            }

            if (musicStarted && KeyInput.isPressed(4)) {
                gameStarted = true;
                KeyInput.reset();
            }
        } else {
            if (game.messageBox.isHidden()) {
                int action = menu.handleInput();
                int listIdx = menu.getListIndex(menu.depth);
                int choice = menu.getItemIndex(menu.depth);

                switch (listIdx) {
                    case 0:
                        if (action == 2) {
                            // Actions come from GameConfig.itemValues for the selected row, not
                            // from the row index.
                            switch (GameConfig.itemValues[choice]) {
                                case 1:
                                    // Values 1 and 8 both reset the timer base and run script
                                    // trigger 0. They differ only in lastKey and the "last"
                                    // record, which are written unless channelName is "0".
                                    GameUtils.setTimerBase(0L);
                                    game.pushScript(new String[]{"trigger", "0"}, false);
                                    if (!GameConfig.channelName.equals("0")) {
                                        game.lastKey = 0;
                                        GameUtils.saveUtf("last", "0");
                                    }
                                    break;
                                case 8:
                                    GameUtils.setTimerBase(0L);
                                    game.pushScript(new String[]{"trigger", "0"}, false);
                                    if (!GameConfig.channelName.equals("0")) {
                                        game.lastKey = 1;
                                        GameUtils.saveUtf("last", "1");
                                    }
                                    break;
                                case 2:
                                    // Preselects row timestamps[0] - 1 in the data list.
                                    menu.setItemIndex(1, (int) game.timestamps[0] - 1);
                                    break;
                                case 3:
                                    // This case and case 7 only preselect the current setting in
                                    // the volume or connection list.
                                    menu.setItemIndex(3, MainCanvas.volumeLevel);
                                    break;
                                case 4:
                                    game.pushScript(new String[]{"stage", String.valueOf(0), String.valueOf(7)}, false);
                                    break;
                                case 7:
                                    menu.setItemIndex(4, MainCanvas.proxyMode ? 1 : 0);
                                    break;
                                case 9:
                                    // Marks the help panel for a full redraw on the next
                                    // paintExtra.
                                    hintTimer = 1;
                                    break;
                                case 10:
                                    // Waits one second before quitting, and only when the phone
                                    // opens the page.
                                    if (game.openUrl(GameConfig.moreGamesUrl)) {
                                        try {
                                            Thread.sleep(1000L);
                                        } catch (Exception e) {
                                        }
                                        game.quit();
                                    }
                                    break;
                                case 11:
                                    game.quit();
                                    break;
                            }
                        }
                        break;
                    case 1:
                        if (action == 2) {
                            // Rows 0 to 2 load slots 1 to 3; a returned string is shown as a timed
                            // message.
                            String msg = game.loadGame(choice + 1, null);
                            if (msg != null) {
                                game.showMessage(-1, msg, null, true);
                            }
                        }
                        break;
                    case 2:
                        // A step starts only while holdCount is 0. Here it becomes 4; paintExtra
                        // takes the step and sets it to 1, so the next update clears it and the
                        // one after can step again. The result is one line per two updates while
                        // the key reads as pressed.
                        if (KeyInput.isPressed(0) && holdCount == 0) {
                            scrollDir3 = 1;
                            holdCount = 3;
                        } else if (KeyInput.isPressed(2) && holdCount == 0) {
                            scrollDir3 = -1;
                            holdCount = 3;
                        } else {
                            scrollDir3 = 0;
                        }
                        if (scrollDir3 != 0) {
                            holdCount++;
                            hintTimer = 2;
                        } else {
                            holdCount = 0;
                        }
                        if (action == 2) {
                            // Confirming on the help text sets pendingPops to 1, as the other
                            // sub-lists do.
                            menu.pendingPops = 1;
                        }
                        break;
                    case 3:
                        if (action == 2) {
                            // Restarting the music makes the new volume heard at once; the level
                            // reaches the config record only when MainCanvas.stop runs.
                            SoundPlayer.getInstance().setVolume(choice * 33);
                            SoundPlayer.getInstance().stop();
                            SoundPlayer.getInstance().play("0.mid", -1);
                            MainCanvas.volumeLevel = choice;
                            menu.pendingPops = 1;
                        }
                        break;
                    case 4:
                        if (action == 2) {
                            // Row 0 is "Connecting", so it turns proxy mode off; row 1 turns it on.
                            MainCanvas.proxyMode = choice != 0;
                            HttpClient.setProxyMode(MainCanvas.proxyMode);
                            menu.pendingPops = 1;
                        }
                        break;
                }
            }
        }
    }

    public final void paint(Graphics g) {
        g.setClip(0, 0, 240, 320);
        if (!musicStarted) {
            g.setColor(0);
            g.fillRect(0, 0, 240, 320);
            soundMenu.paint(this, g);
        } else {
            g.setColor(0xffffff);
            g.fillRect(0, 0, 240, 320);
            // Background art is skipped while list 2, the help text, is the active list.
            if (menu.getListIndex(menu.depth) != 2) {
                TileSheet tcloud = Assets.getSheet("tcloud");
                TileSheet bcloud = Assets.getSheet("bcloud");
                int logoX = tcloud.getWidth();
                int logoY = 320 - bcloud.getHeight();
                int xx;
                // xx is the cloud offset. Once it has moved past one tile width it wraps to 0, and
                // three tiles are drawn side by side from there.
                if (-(xx = cloudScroll / 2) > logoX) {
                    xx = 0;
                    cloudScroll = 0;
                }
                for (int i = 0; i < 3; i++) {
                    tcloud.draw(g, xx, 0);
                    bcloud.draw(g, xx, logoY);
                    xx += logoX;
                }
                TileSheet title = Assets.getSheet("title");
                title.draw(g, (240 - title.getWidth()) / 2 + 2, 32);
                // frameCount / 6 % 3 hides the start image for 6 of every 18 counts, which makes
                // it blink.
                if (!gameStarted && frameCount / 6 % 3 != 0) {
                    TileSheet start = Assets.getSheet("start");
                    start.draw(g, (240 - start.getWidth()) / 2, 240);
                }
            }
            if (gameStarted) {
                menu.paint(this, g);
            }
        }
    }

    public final boolean paintExtra(Graphics g, int depth) {
        menu.listY += 84;
        int listIdx;
        if ((listIdx = menu.getListIndex(depth)) == 2) {
            int x = 0;
            int y = 0;
            // With padding 2 the panel sits at (4, 4) and is 232 wide and 312 tall. The 3 px
            // scroll bar sits at x 233, and 312 / 18 gives 17 visible lines.
            int x2 = 236 - menu.padding * 2;
            int ww = 316 - menu.padding * 2;
            x += 2;
            y += 2;
            x += menu.padding;
            y += menu.padding;
            int x2Align = x + x2 - 3;
            int maxLines = ww / 18;

            int totalLines = 0;
            Graphics gfx = GameUtils.screenGraphics[0];
            // With hintTimer at 1 the panel, text and frame are redrawn into the off-screen
            // buffer. Otherwise drawWrappedText is called with 99, and only its line count is used
            // here.
            if (hintTimer == 1) {
                gfx.setClip(0, 0, 240, 320);
                gfx.setColor(0);
                gfx.fillRect(0, 0, 240, 320);
                ItemListView.drawBackground(gfx, x, y, x2, ww, menu.padding);
                totalLines = GameUtils.drawWrappedText(helpText, x2 - 4, -scrollOffset, 17, gfx, x, y + 1);
                ItemListView.drawBorder(gfx, x, y, x2, ww, menu.padding);
            } else {
                totalLines = GameUtils.drawWrappedText(helpText, x2 - 4, 99, 17, gfx, x, y + 1);
            }
            if (holdCount > 3) {
                scrollOffset += scrollDir3;
                // Clamps the offset: 30 lines with 17 visible give a range of -13 to 0. With fewer
                // lines than fit, the second clamp leaves 0.
                if (scrollOffset < maxLines - totalLines) {
                    scrollOffset = maxLines - totalLines;
                }
                if (scrollOffset > 0) {
                    scrollOffset = 0;
                }
                holdCount = 1;
            }

            if (hintTimer == 1) {
                gfx.setClip(0, 0, 240, 320);
                gfx.setColor(0x666666);
                gfx.fillRect(x2Align, y, 3, ww);
                gfx.setColor(0xaaaaaa);
                // Thumb position and size scale by ww / totalLines; with 34 lines at offset -17
                // both are 156. The snap stretches a thumb that ends within 2 px of the bottom so
                // that it reaches it exactly.
                int thumbY = -scrollOffset * ww / totalLines;
                int thumbH = maxLines * ww / totalLines;
                if (Math.abs(thumbY + thumbH - ww) < 2) {
                    thumbH = ww - thumbY;
                }
                gfx.fillRect(x2Align, y + thumbY, 3, thumbH);
            }

            if (hintTimer > 0) {
                hintTimer--;
            }

            // For list 2 the buffer is copied to the screen on every call, which then returns
            // true; other lists get false.
            g.drawImage(GameUtils.screenImages[0], 0, 0, 0);
            return true;
        }
        return false;
    }

    public final void drawCell(Graphics g, int depth, Object item, int pos, int x, int y) {
        int listIdx;
        if ((listIdx = menu.getListIndex(depth)) == 1) {
            // Slot pos uses timestamps[pos + 1]; the value is read as milliseconds, and hours are
            // capped at 99 so they fit two digits.
            long totalSeconds = game.timestamps[pos + 1] / 1000L;
            // For example 5,430,000 ms is 5430 s, giving 1 hour and 30 minutes.
            int hours = (int) (totalSeconds / 3600L);
            hours = Math.min(hours, 99);
            int minutes = (int) (totalSeconds % 3600L / 60L);
            TileSheet num = Assets.getSheet("ascii");
            // Hours start 78 px into the cell, followed by a separator cell from the ascii sheet
            // and then the minutes, each 24 px apart.
            x += 54;
            x += 24;
            GameUtils.drawNumber(hours, false, 2, g, x, y);
            num.drawCell(g, 2 + 23, x, y + 1);
            x += 24;
            GameUtils.drawNumber(minutes, false, 2, g, x, y);
        }
    }

    public final boolean showsLevel(int level) {
        // True only for the level at the menu's current depth.
        if (level == menu.depth) {
            return true;
        }
        return false;
    }
}
