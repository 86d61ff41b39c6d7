/*
 * Shows one dialog at a time over the game. It is either a timed notice that is centred and closes
 * by itself, or a two-line box at the bottom that types text out, pages on key 4 and can end with
 * a row of choices. show fills the state and raises the owner's blockCount and holdCount. update
 * handles keys and the close that lowers those counts again, while render both draws the text and
 * advances the typing. Paging works through revealed (characters scanned so far), charCount (start
 * of the current page) and textComplete, which is true while typing and false while waiting for a
 * key.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class MessageBox {
    public GameController owner;
    private boolean active;

    public int boxX;
    public int boxY;

    private String text;
    private String choices;
    private Vector choiceList = new Vector();

    private int choiceIndex;
    private int charCount;
    private int revealed;
    private boolean timed;
    private boolean textComplete;
    private int blinkTimer;
    private int autoCloseTimer;

    private int boxWidth;
    private int boxHeight;

    public MessageBox(GameController app) {
        this.owner = app;
    }

    public final boolean isHidden() {
        if (!active) {
            return true;
        }
        return false;
    }

    public final void show(String nameTag, String body, String choices, boolean timed) {
        // A call made while a box is open is dropped, not queued.
        if (active) {
            return;
        }
        owner.blockCount++;
        owner.holdCount++;

        StringBuffer buf = new StringBuffer();
        // The name tag is wrapped in parentheses, which render uses to switch to the highlight
        // color and back; a null tag adds nothing.
        if (nameTag != null) {
            buf.append('(').append(nameTag).append('\uff1a').append(')');
        }
        if (body.length() > 0) {
            buf.append(body);
        }

        this.text = buf.toString();
        this.choices = choices;
        this.timed = timed;
        this.textComplete = true;
        this.active = true;
        this.autoCloseTimer = 0;
        this.revealed = 0;
        this.charCount = 0;

        // A timed box is one 20 px line sized to the body and centred on the 240x320 screen, with
        // the whole body counted as revealed at once. Otherwise the box is 232x36 at y 280,
        // leaving a 4 px margin.
        if (timed) {
            this.boxWidth = GameUtils.textWidth(body) + 4;
            this.boxHeight = 20;
            this.boxX = (240 - this.boxWidth) / 2;
            this.boxY = (320 - this.boxHeight) / 2;
            this.revealed = body.length();
        } else {
            this.boxWidth = 232;
            this.boxHeight = 36;
            this.boxX = 4;
            this.boxY = 320 - this.boxHeight - 4;
        }

        // Choices are split on '|', so "Yes|No" gives two entries. The text after the last bar is
        // always added, so an empty string gives one empty entry.
        if (choices != null) {
            this.choiceIndex = 0;
            this.choiceList.removeAllElements();
            int start = 0;
            for (int i = 0; i < choices.length(); i++) {
                if (choices.charAt(i) == '|') {
                    this.choiceList.addElement(choices.substring(start, i));
                    start = i + 1;
                }
            }
            this.choiceList.addElement(choices.substring(start, choices.length()));
        }
    }

    public final void update() {
        if (!active) {
            return;
        }
        boolean close = false;
        if (timed) {
            // Closes on the 23rd update, about 1.6 seconds at 14 frames a second.
            if (++autoCloseTimer > 22) {
                close = true;
            }
        } else if (!textComplete) {
            if (KeyInput.isPressed(4)) {
                textComplete = true;
                // The next page starts at the character that overflowed, which is revealed - 1; if
                // the whole text has been revealed the box closes instead.
                this.charCount = revealed - 1;
                if (revealed == text.length()) {
                    close = true;
                }
                // Clearing the keys keeps one press from acting twice.
                KeyInput.reset();
            }

            if (choices != null) {
                if (KeyInput.isPressed(3)) {
                    // Key 3 and key 1 move the selection left and right, clamped to the ends of
                    // the list.
                    if (--choiceIndex < 0) {
                        choiceIndex = 0;
                    }
                    KeyInput.reset();
                }

                if (KeyInput.isPressed(1)) {
                    if (++choiceIndex >= choiceList.size()) {
                        choiceIndex = choiceList.size() - 1;
                    }
                    KeyInput.reset();
                }
            }
        }
        if (close) {
            if (choices != null) {
                // The owner reads the chosen index from choice once the box has closed.
                owner.choice = choiceIndex;
            }
            active = false;
            owner.blockCount--;
            owner.holdCount--;
        }
        blinkTimer++;
    }

    public final void render(Graphics g) {
        if (!active) {
            return;
        }
        ItemListView.drawBackground(g, boxX, boxY, boxWidth, boxHeight, 2);
        int lineCount = 0;
        int x = boxX, y = boxY;
        g.setColor(0xffffff);

        if (!timed) {
            TileSheet ascii = Assets.getSheet("ascii");
            x += 3;
            int i = 0;
            while (true) {
                // leaving this block goes on to the choice/flag drawing below
                scan: {
                    // Characters before charCount belong to earlier pages and are not drawn, but
                    // parentheses still switch colors, so the color state stays right.
                    if (i < revealed) {
                        char ch;
                        if ((ch = text.charAt(i)) == '(') {
                            g.setColor(0xfff082);
                        } else if (ch == ')') {
                            g.setColor(0xffffff);
                        } else if (ch == '|' && i >= charCount) {
                            // A '|' in the text pushes x past the width, so the next drawn
                            // character wraps.
                            x += boxWidth;
                        } else if (ch != '"' && i >= charCount) {
                            // Wraps once x is more than boxWidth - 21 px into the box. The second
                            // wrap means both 18 px lines are full, so the page stops at this
                            // character and waits.
                            if (x - boxX > boxWidth - 18 - 3) {
                                if (++lineCount >= 2) {
                                    revealed = i + 1;
                                    textComplete = false;
                                    break scan;
                                }
                                x = boxX + 3;
                                y += 18;
                            }
                            // Characters above 255 are drawn with the font at 18 px each; the rest
                            // use the ascii sheet at 8 px each.
                            if (ch > 255) {
                                g.drawChar(ch, x, y + 0, Graphics.TOP | Graphics.LEFT);
                                x += 18;
                            } else {
                                // Spaces are only advanced; the sheet starts at '!'.
                                if (ch != ' ') ascii.drawCell(g, ch - 33, x, y + 1);
                                g.setClip(0, 0, 240, 320);
                                x += 8;
                            }
                        }
                        i++;
                        continue;
                    }
                }
                // A waiting page gets the flag, bobbing 0 to 3 px with blinkTimer. When choices
                // exist it gets a row of them one line lower instead, with the selected one on a
                // brown fill.
                if (!textComplete) {
                    if (choices == null) {
                        Assets.getSheet("flag").drawCell(g, 11, 115, 311+ blinkTimer % 4);
                        break;
                    }
                    y += 18;
                    x = boxX + 3;
                    for (int j = 0; j < choiceList.size(); j++) {
                        String label = (String) choiceList.elementAt(j);
                        int w = GameUtils.textWidth(label);
                        if (j == choiceIndex) {
                            g.setColor(0x916C48);
                            g.fillRect(x, y, w + 8, 18);
                        }
                        g.setColor(0xffffff);
                        g.drawString(label, x + 4, y + 0, Graphics.TOP | Graphics.LEFT);
                        x += w + 8;
                    }
                    break;
                }
                // While typing, each render reveals two more characters, clamped to the length;
                // when none are left the box switches to waiting.
                int length = text.length();
                if (revealed < length) {
                    revealed += 2;
                    if (revealed >= length) {
                        revealed = length;
                    }
                    break;
                }
                textComplete = false;
                break;
            }
        } else {
            // Timed text is drawn in one call, with no paging.
            GameUtils.drawWrappedText(text, 0, 0, 0, g, x + 2, y + 1);
        }
        ItemListView.drawBorder(g, boxX, boxY, boxWidth, boxHeight, 2);
    }
}
