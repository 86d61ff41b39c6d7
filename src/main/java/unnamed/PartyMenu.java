/*
 * Runs the party menu scene on a single ItemListView that stacks nine Vectors; each frame, update
 * dispatches on the list at the current depth and refills the Vector the next depth will show
 * before the view descends into it. Drawing works by callbacks: paint clears and translates, then
 * menu.paint calls back paintExtra, drawLabel, drawCell and showsLevel for each list. The cursor
 * fields charIndex, selectedCharIndex, tabIndex and targetIndex keep their values between visits
 * and are clamped on activation. equipSlot is written on the equip list and read by the choice
 * list and description panel. characterList is filled before a target is picked and read when the
 * effect is applied. The top-level party panel is cached in an offscreen image until another list
 * is painted.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Multi-page party management screen: stats, equipment, inventory, skills, save/load and exit.
 */
public final class PartyMenu extends Scene
{

    /**
     * Panel size used for every clip and layout sum; paint clears a larger 240x320 area and
     * centres this panel inside it.
     */
    private int screenWidth = 176;
    private int screenHeight = 220;
    /**
     * The list index used throughout (getListIndex, the switch in update, the draw callbacks) is
     * the position in the Vector array given to ItemListView: 0 main menu, 1 equipList, 2
     * bagItems, 3 skillList, 4 saveSlots, 5 choiceList, 6 characterList, 7 targetList, 8
     * confirmList.
     */
    private Vector mainMenuItems = new Vector();
    private Vector targetList = new Vector();
    private Vector equipList = new Vector();
    private Vector bagItems = new Vector();
    private Vector skillList = new Vector();
    private Vector saveSlots = new Vector();
    private Vector choiceList = new Vector();
    private Vector characterList = new Vector();
    private Vector confirmList = new Vector();
    /**
     * Member shown on the status page (list 7); keys cycle it with wraparound.
     */
    private int charIndex;
    /**
     * Member whose equipment is edited in lists 1 and 5 and drawn by drawStatsPanel and
     * drawEquipDescription.
     */
    private int selectedCharIndex;
    /**
     * Bag tab, an index into itemCategories, so it ranges over 0..2.
     */
    private int tabIndex;
    /**
     * Member whose skills are listed in list 3; the same member pays the cost when a skill is used
     * in list 6.
     */
    private int targetIndex;
    private ItemListView menu;
    /**
     * One row of category codes per bag tab, passed to Assets.collectItems by loadBagList.
     */
    private short itemCategories[][];
    /**
     * One row per equipment index, chosen by equipSlot in loadChoices; indices 0, 2, 3 and 4 are
     * reachable from the equip list.
     */
    private short categoryCodes[][];
    /**
     * Shared placeholder shown for every empty slot; refreshEquipList writes targetId on this
     * single instance.
     */
    private Item emptyItem;
    /**
     * Inserted at row 0 of the choice list; drawCell recognises it by its name and update treats
     * row 0 as unequip.
     */
    private Item removeItem;
    /**
     * Indexed by the equip list row in drawLabel, so it needs one name per row refreshEquipList
     * adds.
     */
    private String slotNames[];
    /**
     * First visible row of the status page, clamped to 0..totalRows - visibleRows (0..3 with 11
     * and 8).
     */
    private int scrollOffset;
    private int scrollDir2;
    /**
     * Frame counter for held scroll keys; see the repeat trace in update.
     */
    private int scrollHold;
    /**
     * True while the offscreen image holds an up-to-date party panel for list 0.
     */
    private boolean backgroundDrawn;
    /**
     * Value last returned by drawWrappedText, used to decide whether the description text keeps
     * its scroll position.
     */
    private int nameScrollX;
    private int equipSlot;
    /**
     * Eleven labels, one per status row, matching totalRows; for rows 6 to 10 the row number is
     * also the stat id passed to getStat.
     */
    private static final String statLabels[] = {
        "NAME", "CLASS", "LV", "EXP", "HP", "MP", "ATK", "MATK", "DEF", "MDEF", "SPD"
    };
    private int visibleRows;
    private int totalRows;

    public PartyMenu(GameController g)
    {
        super(g);
        // One configuration row per list, in the same order as the Vector array, so adding a list
        // means adding both.
        menu = new ItemListView(new Vector[] {
            mainMenuItems, equipList, bagItems, skillList, saveSlots, choiceList, characterList, targetList, confirmList
        }, new short[][] {
            {
                40, 7, 0, 1, 1, 4, 4
            }, {
                168, 5, 2, 1, 
                0, -1, -1
            }, {
                168, 6, 2, 1, 
                0, -1, -1
            }, {
                168, 5, 2, 1, 
                0, -1, -1
            }, {
                104, 3, 0, 1, 
                0, -1, -1
            }, {
                168, 7, 2, 0, 
                0, -1, -1
            }, {
                80, 4, 0, 0, 
                0, -1, -1
            }, {
                0, 1, 0, 0, 
                0, -1, -1
            }, {
                48, 2, 0, 0, 
                1, -1, -1
            }
        });
        itemCategories = (new short[][] {
        {
            0, 1, 2, 3
        }, {
            10, 11, 12, 13, 14
        }, {
            30
        }
        });
        categoryCodes = (new short[][] {
            {
                10
            }, {
                11
            }, {
                12
            }, {
                13
            }, {
                14
            }
        });
        emptyItem = new Item(0, (byte)0, "", "", (short)0, null, null);
        removeItem = new Item(0, (byte)0, "REMOVE", "", (short)0, null, null);
        slotNames = (new String[] {
            "ARM", "BODY", "HAND", "ACCESSORY"
        });
        backgroundDrawn = false;
        nameScrollX = 0;
        equipSlot = 0;
        visibleRows = 8;
        totalRows = 11;
        // The int array pairs each main entry with a list position (STATUS 7, EQUIP 1, ITEM 2,
        // SPELL 3, SAVE and LOAD 4, EXIT 8), which is the list update handles after that row is
        // chosen.
        GameUtils.fillItemList(mainMenuItems, new String[] {
            "STATUS", "EQUIP", "ITEM", "SPELL", "SAVE", "LOAD", "EXIT"
        }, null, new int[] {
            7, 1, 2, 3, 4, 4, 8
        });
        GameUtils.fillItemList(saveSlots, new String[] {
            "DATA 1", "DATA 2", "DATA 3"
        }, null, null);
        // The status list has a single blank row; drawStatusList paints the whole page through
        // paintExtra instead.
        GameUtils.fillItemList(targetList, new String[] {
            ""
        }, null, new int[] {
            -1
        });
        GameUtils.fillItemList(confirmList, new String[] {
            "OK", "CANCEL"
        }, null, null);
        menu.padding = 2;
        // The scene starts disabled.
        enabled = false;
    }

    public final void onActiveChanged(boolean active)
    {
        // Cursor indices survive deactivation, so they are pulled back into range if the party
        // shrank: with index 3 and a party now of three, it becomes 2.
        if(active)
        {
            menu.reset();
            menu.smallScreen = true;
            backgroundDrawn = false;
            int i = game.activeMembers.size();
            if(charIndex >= i)
                charIndex = i - 1;
            if(selectedCharIndex >= i)
                selectedCharIndex = i - 1;
            if(tabIndex >= i)
                tabIndex = i - 1;
            if(targetIndex >= i)
                targetIndex = i - 1;
            // The tab icon sheet drawn by drawCommandIcons is loaded only while the scene is
            // active and released on deactivation.
            Assets.loadTiles("/other/51.png", "itemface", 36, 35);
        } else
        {
            menu.smallScreen = false;
            Assets.unloadImage("itemface");
        }
    }

    private void refreshEquipList(Combatant member)
    {
        equipList.removeAllElements();
        for(int i = 0; i < member.equipment.length; i++)
        {
            // Equipment index 1 is skipped, so equip row 0 is index 0 and row k > 0 is index k +
            // 1, the same mapping update uses to set equipSlot.
            if(i == 1)
                continue;
            Item item = emptyItem;
            if(member.equipment[i] > 0)
                item = Assets.getItem(member.equipment[i]);
            // Every listed entry, including the shared emptyItem, gets targetId 5.
            item.targetId = 5;
            equipList.addElement(item);
        }

    }

    private void loadBagList(int i)
    {
        // Refills bagItems with the current tab's categories; the loop below then filters it in
        // place.
        Assets.collectItems(itemCategories[i], bagItems, 6);
        for(int j = 0; j < bagItems.size(); j++)
        {
            Item item;
            // Items whose count equals inUse are dropped from the bag; other entries with type
            // above 4 get targetId -1. The index steps back after each removal so the element
            // shifted into slot j is still checked.
            if((item = Assets.getItem(((KeyedItem)bagItems.elementAt(j)).key)).count == item.inUse)
                bagItems.removeElementAt(j--);
            else
            if(item.type > 4)
                item.targetId = -1;
        }

    }

    private void loadSkillList(Combatant member)
    {
        // Refills skillList from the member's skills before filtering.
        Assets.collectSkills(member.skills, skillList, 6);
        for(int i = 0; i < skillList.size(); i++)
        {
            Item item;
            // stats[2] is the amount later subtracted from stat 5 of the caster, so unaffordable
            // skills are removed: cost 8 with 5 left drops the entry, cost 5 with 5 left keeps it.
            // Skills stay listed but get targetId -1 when the member is dead or the type is above
            // 23.
            if((item = Assets.getItem(((KeyedItem)skillList.elementAt(i)).key)).stats[2] > member.getStat(5, 0))
                skillList.removeElementAt(i--);
            else
            if(member.dead || item.type > 23)
                item.targetId = -1;
        }

    }

    private void loadChoices(Combatant member, int i)
    {
        // Collects candidates for the equipment index chosen in list 1 before filtering by class
        // and stock.
        Assets.collectItems(categoryCodes[i], choiceList, -1);
        for(int j = 0; j < choiceList.size(); j++)
        {
            Item item;
            short classReq;
            // An entry is dropped when it has a class requirement (stats[1] nonzero) that differs
            // from the member's id, or when every stocked copy is in use.
            if(((classReq = (item = Assets.getItem(((KeyedItem)choiceList.elementAt(j)).key)).stats[1]) != 0 && classReq != member.id) || item.count == item.inUse)
                choiceList.removeElementAt(j--);
        }

        // The unequip entry is added after filtering so it stays at row 0 regardless of stock.
        choiceList.insertElementAt(removeItem, 0);
    }

    private void loadCharacters(int i)
    {
        // Rebuilt from the current party on each call so the dead filter sees up-to-date state.
        characterList.removeAllElements();
        for(int j = 0; j < game.activeMembers.size(); j++)
        {
            Combatant member = (Combatant)game.activeMembers.elementAt(j);
            // Filter 0 lists every active member, 1 only non-dead members and 2 only dead
            // members. targetId is reset to -1 on each listed member.
            if(i == 0 || i == 1 && !member.dead || i == 2 && member.dead)
            {
                member.targetId = -1;
                characterList.addElement(member);
            }
        }

    }

    public final void update()
    {
        // Input is frozen while a message box is showing, such as the save or load result.
        if(!game.messageBox.isHidden())
            return;
        // The handleInput result is compared with 2 and 3 below; j is the list at the current
        // depth and k the cursor row in it.
        int i = menu.handleInput();
        int j = menu.getListIndex(menu.depth);
        int k = menu.getItemIndex(menu.depth);
        Object selected = menu.getItem(menu.depth);
        switch(j)
        {
        case 0: // '\0'
            if(i == 2)
            {
                // Each branch fills the list the chosen row leads to, before the view shows it.
                switch(k)
                {
                case 1: // '\001'
                    refreshEquipList((Combatant)game.activeMembers.elementAt(selectedCharIndex));
                    break;

                case 2: // '\002'
                    loadBagList(tabIndex);
                    break;

                case 3: // '\003'
                    loadSkillList((Combatant)game.activeMembers.elementAt(targetIndex));
                    break;

                case 4: // '\004'
                case 5: // '\005'
                    // Save and load share the slot list; the cursor starts on row timestamps[0] -
                    // 1, so a stored 2 puts it on DATA 2.
                    menu.setItemIndex(4, (int)game.timestamps[0] - 1);
                    break;
                }
            }
            if(i == 3)
            {
                // Result 3 at the top level leaves the menu by switching scenes.
                game.switchScene(4, 0);
                return;
            }
            break;

        case 1: // '\001'
            boolean charChanged = false;
            // Keys 3 and 1 cycle the member with wraparound: with three members, 0 goes to 2 and 2
            // goes to 0. consume stops the same press from also reaching other handlers this
            // frame.
            if(KeyInput.isPressed(3))
            {
                if(--selectedCharIndex < 0)
                    selectedCharIndex = game.activeMembers.size() - 1;
                charChanged = true;
            } else
            if(KeyInput.isPressed(1))
            {
                if(++selectedCharIndex >= game.activeMembers.size())
                    selectedCharIndex = 0;
                charChanged = true;
            }
            if(charChanged)
            {
                KeyInput.consume();
                refreshEquipList((Combatant)game.activeMembers.elementAt(selectedCharIndex));
            }
            if(i == 2)
            {
                // Maps the equip row back to the equipment index skipped in refreshEquipList: rows
                // 0, 1, 2, 3 give 0, 2, 3, 4.
                equipSlot = k != 0 ? k + 1 : 0;
                loadChoices((Combatant)game.activeMembers.elementAt(selectedCharIndex), equipSlot);
                return;
            }
            break;

        case 2: // '\002'
            boolean tabChanged = false;
            if(KeyInput.isPressed(3))
            {
                // Tabs wrap over the three category rows.
                if(--tabIndex < 0)
                    tabIndex = itemCategories.length - 1;
                tabChanged = true;
            } else
            if(KeyInput.isPressed(1))
            {
                if(++tabIndex >= itemCategories.length)
                    tabIndex = 0;
                tabChanged = true;
            }
            if(tabChanged)
            {
                KeyInput.consume();
                // The cursor goes back to row 0 because the new tab's list may be shorter than the
                // old one.
                menu.setItemIndex(j, 0);
                loadBagList(tabIndex);
            }
            if(i == 2)
            {
                Item item = (Item)selected;
                // Odd types mark a whole-party target, so the target list is put into its
                // all-selected state.
                menu.setSelected(menu.depth + 1, item.type % 2 > 0);
                // Bit 1 of type (type % 4 of 2 or 3) chooses dead members as targets.
                // Otherwise only non-dead members are offered.
                if(item.type % 4 > 1)
                {
                    loadCharacters(2);
                    return;
                } else
                {
                    loadCharacters(1);
                    return;
                }
            }
            break;

        case 3: // '\003'
            // Same cycling as the equip page, but it changes the caster whose skills are listed.
            boolean targetChanged = false;
            if(KeyInput.isPressed(3))
            {
                if(--targetIndex < 0)
                    targetIndex = game.activeMembers.size() - 1;
                targetChanged = true;
            } else
            if(KeyInput.isPressed(1))
            {
                if(++targetIndex >= game.activeMembers.size())
                    targetIndex = 0;
                targetChanged = true;
            }
            if(targetChanged)
            {
                KeyInput.consume();
                menu.setItemIndex(j, 0);
                loadSkillList((Combatant)game.activeMembers.elementAt(targetIndex));
            }
            if(i == 2)
            {
                Item item = (Item)selected;
                // The same target selection rules as for bag items apply to skills.
                menu.setSelected(menu.depth + 1, item.type % 2 > 0);
                if(item.type % 4 > 1)
                {
                    loadCharacters(2);
                    return;
                } else
                {
                    loadCharacters(1);
                    return;
                }
            }
            break;

        case 4: // '\004'
            if(i == 2)
                if(menu.getItemIndex(menu.depth - 1) == 4)
                {
                    String s;
                    // saveGame returns null on success and an error text otherwise; a successful
                    // save also queues a stage script.
                    if((s = game.saveGame(k + 1, null)) == null)
                    {
                        game.showMessage(-1, "SAVED", null, true);
                        game.pushScript(new String[] {
                            "stage", "4", "0"
                        }, true);
                        return;
                    } else
                    {
                        game.showMessage(-1, s, null, true);
                        return;
                    }
                } else
                {
                    String s;
                    // loadGame is handled the other way round: only a non-null text is shown here,
                    // and a null return leaves the menu as it is.
                    if((s = game.loadGame(k + 1, null)) != null)
                    {
                        game.showMessage(-1, s, null, true);
                        return;
                    }
                }
            break;

        case 5: // '\005'
            Combatant member = (Combatant)game.activeMembers.elementAt(selectedCharIndex);
            if(i == 2)
            {
                Item chosen = (Item)selected;
                // Rows above 0 equip the chosen item; row 0 is the inserted REMOVE entry and
                // unequips whatever occupies equipSlot, and does nothing if the slot is empty.
                if(k > 0)
                    member.equip(chosen, true);
                else
                if(member.equipment[equipSlot] > 0)
                    member.equip(Assets.getItem(member.equipment[equipSlot]), false);
                // The equip rows are rebuilt before pendingPops is set, so the slot list shows the
                // new item.
                refreshEquipList(member);
                menu.pendingPops = 1;
            }
            if(i == 3)
            {
                // Result 3 also rebuilds the equip rows.
                refreshEquipList(member);
                return;
            }
            break;

        case 6: // '\006'
            if(i == 2)
            {
                // The list one level up tells where the effect comes from: 2 is a bag item,
                // anything else a skill from list 3.
                int sourceList = menu.getListIndex(menu.depth - 1);
                Item used = (Item)menu.getItem(menu.depth - 1);
                if(sourceList == 2)
                {
                    if(used.type % 2 > 0)
                    {
                        // For whole-party items the effect reaches every member in characterList,
                        // which holds only those that passed the dead filter.
                        for(int l = 0; l < characterList.size(); l++)
                            ((Combatant)characterList.elementAt(l)).applyItem(used);

                    } else
                    {
                        ((Combatant)selected).applyItem(used);
                    }
                    // One copy is removed from stock, then the bag is refilled so an entry whose
                    // count now equals inUse drops out.
                    Assets.addItem(used.id, -1);
                    loadBagList(tabIndex);
                } else
                {
                    Combatant caster;
                    (caster = (Combatant)game.activeMembers.elementAt(targetIndex)).setStat(5, 0, -used.stats[2], false);
                    if(used.type % 2 > 0)
                    {
                        for(int l = 0; l < characterList.size(); l++)
                            ((Combatant)characterList.elementAt(l)).applySkill(caster, used);

                    } else
                    {
                        ((Combatant)selected).applySkill(caster, used);
                    }
                    loadSkillList(caster);
                }
                // Both branches set pendingPops after the item or skill list has been refreshed.
                menu.pendingPops = 1;
            }
            break;

        case 7: // '\007'
            if(KeyInput.isPressed(3))
            {
                if(--charIndex < 0)
                    charIndex = game.activeMembers.size() - 1;
                KeyInput.consume();
            } else
            if(KeyInput.isPressed(1))
            {
                if(++charIndex >= game.activeMembers.size())
                    charIndex = 0;
                KeyInput.consume();
            }
            // Keys 0 and 2 scroll the status rows with repeat: the first held frame sets
            // scrollHold to 3 and increments it to 4, which scrolls at once and resets it to 1;
            // further steps come at 2, 3, 4, so one row every third frame. Releasing the key sets
            // scrollHold back to 0.
            scrollDir2 = 0;
            if(KeyInput.isPressed(0))
                scrollDir2 = -1;
            else
            if(KeyInput.isPressed(2))
                scrollDir2 = 1;
            if(scrollDir2 != 0)
            {
                if(scrollHold == 0)
                    scrollHold = 3;
                scrollHold++;
            } else
            {
                scrollHold = 0;
            }
            if(scrollHold > 3)
            {
                scrollOffset += scrollDir2;
                if(scrollOffset < 0)
                    scrollOffset = 0;
                if(scrollOffset > totalRows - visibleRows)
                    scrollOffset = totalRows - visibleRows;
                scrollHold = 1;
            }
            break;

        case 8: // '\b'
            if(i == 2)
            {
                // Row 0 is OK and quits the game; CANCEL only sets pendingPops.
                if(k == 0)
                {
                    game.quit();
                    return;
                }
                menu.pendingPops = 1;
            }
            break;
        }
    }

    public final void paint(Graphics g)
    {
        // The whole 240x320 area is cleared, then the 176x220 panel is centred by translating (240
        // - 176) / 2 = 32 and (320 - 220) / 2 = 50. The translation is undone after menu.paint.
        g.setClip(0, 0, 240, 320);
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        g.translate(32, 50);
        menu.paint(this, g);
        g.translate(-32, -50);
    }

    public final boolean paintExtra(Graphics g, int i)
    {
        int j;
        // Returns true only for the status list (7); every other list returns false.
        if((j = menu.getListIndex(i)) == 0)
        {
            // The party panel is rendered into the offscreen image only once, at the top depth,
            // and then blitted each frame. Painting any other list clears the flag, so returning
            // to the top redraws it with current stats.
            if(!backgroundDrawn && i == menu.depth)
            {
                backgroundDrawn = true;
                Graphics g1 = GameUtils.screenGraphics[0];
                g1.setClip(0, 0, screenWidth, screenHeight);
                g1.setColor(0);
                g1.fillRect(0, 0, screenWidth, screenHeight);
                drawPartyList(GameUtils.screenGraphics[0]);
            }
            g.setClip(0, 0, screenWidth, screenHeight);
            g.drawImage(GameUtils.screenImages[0], 0, 0, 0);
            return false;
        }
        backgroundDrawn = false;
        if(j == 7)
        {
            drawStatusList(g);
            return true;
        }
        if(j == 1)
        {
            drawStatsPanel(g);
            return false;
        }
        if(j == 2)
        {
            drawCommandIcons(g);
            return false;
        }
        if(j == 3)
        {
            drawCharacterPanel(g);
            return false;
        }
        if(j == 5)
        {
            drawEquipDescription(g);
            return false;
        }
        return false;
    }

    private void drawEquipDescription(Graphics g)
    {
        // The list is placed 4 px above the bottom of the panel, and the description box fills the
        // space above it less padding and a 10 px gap.
        menu.listY = (screenHeight - menu.listHeight) - 4;
        Combatant member = (Combatant)game.activeMembers.elementAt(selectedCharIndex);
        String s = null;
        short equipped;
        if((equipped = member.equipment[equipSlot]) != 0)
            s = Assets.getItem(equipped).description;
        int i = (menu.listY - menu.padding * 2) - 10;
        int j = menu.listX + 3;
        ItemListView.drawBackground(g, menu.listX, 4, menu.itemWidth, i, 2);
        if(s != null)
        {
            // The description keeps the menu's scroll offset only while it does not exceed the
            // value drawWrappedText last returned; past that it restarts at 0.
            int k = menu.scrollOffset <= nameScrollX ? menu.scrollOffset : 0;
            nameScrollX = GameUtils.drawWrappedText(s, menu.itemWidth, k, 2, g, j, 6);
        } else
        {
            // Shown when equipSlot holds item id 0.
            g.drawString("EMPTY", j, 6, 0);
        }
        ItemListView.drawBorder(g, menu.listX, 4, menu.itemWidth, i, 2);
    }

    private void drawCharacterPanel(Graphics g)
    {
        menu.listY = (screenHeight - menu.listHeight) - 4;
        int i = (menu.listY - menu.padding * 2) - 10;
        ItemListView.drawBackground(g, menu.listX, 4, menu.itemWidth, i, 2);
        // Shows the skill caster (targetIndex) with its bars under the face row.
        drawCharacterRow(g, targetIndex, true, 12);
        ItemListView.drawBorder(g, menu.listX, 4, menu.itemWidth, i, 2);
    }

    private void drawCommandIcons(Graphics g)
    {
        menu.listY = (screenHeight - menu.listHeight) - 4;
        int i = (menu.listY - menu.padding * 2) - 10;
        ItemListView.drawBackground(g, menu.listX, 4, menu.itemWidth, i, 2);
        TileSheet icons = Assets.getSheet("itemface");
        // Three tab icons 42 px apart (x = 5, 47, 89), with a frame around the current tab; the
        // clip is restored after each cell.
        for(int j = 0; j < 3; j++)
        {
            int k = 5 + j * 42;
            if(j == tabIndex)
            {
                g.setColor(0x996644);
                GameUtils.drawFrame(g, k, 11, 39, 39);
            }
            icons.drawCell(g, j, k, 12);
            g.setClip(0, 0, screenWidth, screenHeight);
        }

        ItemListView.drawBorder(g, menu.listX, 4, menu.itemWidth, i, 2);
    }

    private void drawStatsPanel(Graphics g)
    {
        menu.listY = (screenHeight - menu.listHeight) - 4;
        int i = (menu.listY - menu.padding * 2) - 10;
        ItemListView.drawBackground(g, menu.listX, 4, menu.itemWidth, i, 2);
        Combatant member = (Combatant)game.activeMembers.elementAt(selectedCharIndex);
        // Faces without bars; below the separator, stats 6 to 10 at their displayed value, each
        // icon 34 px after the last.
        drawCharacterRow(g, selectedCharIndex, false, 9);
        TileSheet digits = Assets.getSheet("statenum");
        TileSheet icons = Assets.getSheet("flag");
        g.setColor(0x746f45);
        g.drawLine(1, 58, screenWidth - 2, 58);
        icons.drawCell(g, 4, 5, 63);
        GameUtils.drawNumberWithFont(member.getStat(6, 3), 0, digits, g, 16, 64);
        icons.drawCell(g, 5, 39, 63);
        GameUtils.drawNumberWithFont(member.getStat(7, 3), 0, digits, g, 50, 64);
        icons.drawCell(g, 6, 73, 63);
        GameUtils.drawNumberWithFont(member.getStat(8, 3), 0, digits, g, 84, 64);
        icons.drawCell(g, 7, 107, 63);
        GameUtils.drawNumberWithFont(member.getStat(9, 3), 0, digits, g, 118, 64);
        icons.drawCell(g, 8, 141, 63);
        GameUtils.drawNumberWithFont(member.getStat(10, 3), 0, digits, g, 152, 64);
        ItemListView.drawBorder(g, menu.listX, 4, menu.itemWidth, i, 2);
    }

    private void drawStatusList(Graphics g)
    {
        // Rows are 18 px, so 8 visible rows take 144 px. With padding 2 the row box starts at y =
        // 220 - 144 - 4 = 72 and is 176 - 4 - 4 = 168 px wide.
        int i = visibleRows * 18;
        int j = (screenHeight - i) - menu.padding * 2;
        int k = (screenWidth - 4) - menu.padding * 2;
        int l = 2 + menu.padding;
        ItemListView.drawBackground(g, l, 2 + menu.padding, k, (j - 10) - menu.padding * 2, 2);
        ItemListView.drawBackground(g, l, j, k, i, 2);
        Combatant member = (Combatant)game.activeMembers.elementAt(charIndex);
        // Columns with padding 2: labels at 7, values at 69, slash at 113, maximum at 131.
        int labelX = l + 3;
        int valueX = labelX + 54 + 8;
        int slashX = valueX + 36 + 8;
        int maxX = slashX + 18;
        drawCharacterRow(g, charIndex, false, 11);
        TileSheet font = Assets.getSheet("ascii");
        int rowY = j;
        g.setColor(0xffffff);
        for(int row = scrollOffset; row < scrollOffset + visibleRows; row++)
        {
            // Rows 0 and 1 are text, 2 is getStat(0, 0), 3 is getStat(1, 0) minus getStat(1, 4),
            // and HP and MP pair stat 3 with 2 and stat 5 with 4 around a slash. The last branch
            // covers rows 6 to 10.
            if(row == 0)
            {
                g.drawString(statLabels[row], labelX, rowY + 0, 0);
                g.drawString(member.name, valueX, rowY + 0, 0);
            } else
            if(row == 1)
            {
                g.drawString(statLabels[row], labelX, rowY + 0, 0);
                g.drawString(GameConfig.classNames[member.id], valueX, rowY + 0, 0);
            } else
            if(row == 2)
            {
                g.drawString(statLabels[row], labelX, rowY + 0, 0);
                GameUtils.drawNumber(member.getStat(0, 0), false, 0, g, valueX, rowY);
            } else
            if(row == 3)
            {
                g.drawString(statLabels[row], labelX, rowY + 0, 0);
                GameUtils.drawNumber(member.getStat(1, 0) - member.getStat(1, 4), false, 0, g, valueX, rowY);
            } else
            if(row == 4)
            {
                g.drawString(statLabels[row], labelX, rowY + 0, 0);
                GameUtils.drawNumber(member.getStat(3, 0), false, 0, g, valueX, rowY);
                font.drawCell(g, 14, slashX + 4, rowY + 1);
                GameUtils.drawNumber(member.getStat(2, 3), false, 0, g, maxX, rowY);
            } else
            if(row == 5)
            {
                g.drawString(statLabels[row], labelX, rowY + 0, 0);
                GameUtils.drawNumber(member.getStat(5, 0), false, 0, g, valueX, rowY);
                font.drawCell(g, 14, slashX + 4, rowY + 1);
                GameUtils.drawNumber(member.getStat(4, 3), false, 0, g, maxX, rowY);
            } else
            {
                g.drawString(statLabels[row], labelX, rowY + 0, 0);
                GameUtils.drawNumber(member.getStat(row, 3), false, 0, g, valueX, rowY);
            }
            rowY += 18;
        }

        if(visibleRows < totalRows)
        {
            g.setColor(0x666666);
            g.fillRect(k + 1, j, 3, i);
            g.setColor(0xaaaaaa);
            // The thumb is proportional: 8 of 11 rows over 144 px gives 104 px. At offset 3 it
            // starts at 39 and ends at 143, within 2 px of the bottom, so it is stretched to 105
            // to meet the end.
            int barY = (scrollOffset * i) / totalRows;
            int barHeight = (visibleRows * i) / totalRows;
            if(Math.abs(barY + barHeight - i) < 2)
                barHeight = i - barY;
            g.fillRect(k + 1, j + barY, 3, barHeight);
        }
        ItemListView.drawBorder(g, l, 2 + menu.padding, k, (j - 10) - menu.padding * 2, 2);
        ItemListView.drawBorder(g, l, j, k, i, 2);
    }

    private void drawCharacterRow(Graphics g, int i, boolean showBars, int j)
    {
        TileSheet faces = Assets.getSheet("charface");
        TileSheet icons = Assets.getSheet("flag");
        // One face per active member, 42 px apart, with a frame around member i; the optional bars
        // sit 2 and 7 px below the 44 px face box.
        for(int k = 0; k < game.activeMembers.size(); k++)
        {
            int x = 5 + k * 42;
            Combatant member = (Combatant)game.activeMembers.elementAt(k);
            if(k == i)
            {
                g.setColor(0x996644);
                GameUtils.drawFrame(g, x, j, 39, 44);
            }
            faces.drawCell(g, member.faceFrame, x, j + 1);
            g.setClip(0, 0, screenWidth, screenHeight);
            if(showBars)
            {
                icons.drawCell(g, 9, x - 1, (j + 44) + 2);
                icons.drawCell(g, 10, x - 1, (j + 44) + 7);
                g.setClip(0, 0, screenWidth, screenHeight);
                GameUtils.drawStatBar(member, true, false, false, g, x + 6, (j + 44) + 3, 33, 2);
                GameUtils.drawStatBar(member, false, false, false, g, x + 6, (j + 44) + 8, 33, 2);
            }
        }

    }

    private void drawPartyList(Graphics g)
    {
        // The panel spans from just right of the menu column to the right edge, less padding and a
        // 10 px margin.
        int i = screenWidth - menu.itemWidth - menu.padding * 4 - 10;
        ItemListView.drawBackground(g, (menu.itemWidth + menu.padding * 4) + 6, 2 + menu.padding, i, (screenHeight - 4) - menu.padding * 2, 2);
        for(int j = 0; j < game.activeMembers.size(); j++)
        {
            Combatant member = (Combatant)game.activeMembers.elementAt(j);
            // Members alternate layout: even rows have the face at 60 and text at 107, odd rows
            // text at 60 and face at 128. Each member takes 54 px.
            int textX = j % 2 != 0 ? 60 : 107;
            int faceX = j % 2 != 0 ? 128 : 60;
            int y = 6 + j * 54;
            TileSheet faces;
            (faces = Assets.getSheet("charface")).drawCell(g, member.faceFrame, faceX, y + 4);
            g.setClip(0, 0, screenWidth, screenHeight);
            g.setColor(0xfff082);
            g.drawString(member.name, textX - 1, (y + 0) - 1, 0);
            y += 17;
            TileSheet digits = Assets.getSheet("statenum");
            TileSheet icons;
            (icons = Assets.getSheet("flag")).drawCell(g, 0, textX, y);
            // The two numbers are getStat(0, 0) and the same stat 1 difference shown on the status
            // page.
            GameUtils.drawNumberWithFont(member.getStat(0, 0), 0, digits, g, textX + 12, y);
            icons.drawCell(g, 1, textX + 25, y);
            GameUtils.drawNumberWithFont(member.getStat(1, 0) - member.getStat(1, 4), 0, digits, g, textX + 37, y);
            y += 9;
            GameUtils.drawStatBar(member, true, true, false, g, textX, y, 59, 2);
            y += 11;
            GameUtils.drawStatBar(member, false, true, false, g, textX, y, 59, 2);
            // A separator is drawn under each of the first three members only.
            if(j < 3)
            {
                g.setColor(0x746f45);
                g.drawLine(52, y + 12, screenWidth - 3, y + 12);
            }
        }

        ItemListView.drawBorder(g, (menu.itemWidth + menu.padding * 4) + 6, 2 + menu.padding, i, (screenHeight - 4) - menu.padding * 2, 2);
        // Gold is drawn 36 px above the bottom, with its number 18 px lower.
        int goldY = screenHeight - 36;
        g.setColor(0xfff082);
        g.drawString("GOLD", 7, goldY, 0);
        GameUtils.drawNumber(game.money, false, 1, g, 25, goldY + 18);
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    public final boolean drawLabel(Graphics g, int i, Object obj, int j, int k, int l)
    {
        int listIndex;
        // Equip rows draw the slot name and item name themselves and return true; character rows
        // only add two small bars and return false.
        if((listIndex = menu.getListIndex(i)) == 1)
        {
            Item item = (Item)obj;
            g.setColor(0xffffff);
            g.drawString(slotNames[j], k, l + 0, 0);
            g.drawString(item.name, k + 42, l + 0, 0);
            GameUtils.drawStars(item, g, (k + menu.itemWidth) - menu.padding - menu.scrollBarWidth - 2, l);
            g.setClip(0, 0, screenWidth, screenHeight);
            return true;
        }
        if(listIndex == 6)
        {
            Combatant member;
            GameUtils.drawStatBar(member = (Combatant)obj, true, false, false, g, k + 54 + 4, l + 5, 20, 2);
            GameUtils.drawStatBar(member, false, false, false, g, k + 54 + 4, l + 10, 20, 2);
            g.setColor(0xffffff);
            g.setClip(0, 0, screenWidth, screenHeight);
            return false;
        } else
        {
            return false;
        }
    }

    public final void drawCell(Graphics g, int i, Object obj, int j, int k, int l)
    {
        int listIndex;
        if((listIndex = menu.getListIndex(i)) == 2 || listIndex == 3 || listIndex == 5)
        {
            Item item;
            // stock is the number of copies not in use, and the count cell is drawn only when
            // stock exceeds 1, using cell stock - 1. The REMOVE entry gets no extras, and skill
            // rows show their stats[2] cost on the right.
            int stock = (item = (Item)obj).count - item.inUse;
            int numberX = (menu.itemWidth - menu.scrollBarWidth) - 6;
            if(listIndex == 2 || listIndex == 5)
            {
                if(item.name.equals("REMOVE"))
                    return;
                if(stock > 1)
                    Assets.getSheet("goodsnum").drawCell(g, stock - 1, k + 8, l + 6);
                GameUtils.drawStars(item, g, (k + menu.itemWidth) - menu.padding - menu.scrollBarWidth - 2, l);
                g.setClip(0, 0, screenWidth, screenHeight);
            } else
            {
                GameUtils.drawNumber(item.stats[2], false, 2, g, k + numberX, l);
            }
        } else
        if(listIndex == 4)
        {
            long seconds;
            int hours;
            // Save rows show the slot's timestamp split into hours and minutes: 5,430,000 ms is
            // 5430 s, so 1 h and 30 min. Hours are capped at 99 for display.
            int shownHours = Math.min(hours = (int)((seconds = game.timestamps[j + 1] / 1000L) / 3600L), 99);
            int minutes = (int)((seconds % 3600L) / 60L);
            TileSheet font = Assets.getSheet("ascii");
            int x = k + 54 + 24;
            GameUtils.drawNumber(shownHours, false, 2, g, x, l);
            font.drawCell(g, 25, x, l + 1);
            x += 24;
            GameUtils.drawNumber(minutes, false, 2, g, x, l);

        }
    }

    public final boolean showsLevel(int i)
    {
        // Returns true for the current depth, for the bag or skill list while a target is being
        // picked (list 6), and for the main menu while the slot or confirm list is open; every
        // other level returns false.
        int j = menu.getListIndex(menu.depth);
        int listIndex;
        if(!((listIndex = menu.getListIndex(i)) == 2 || listIndex == 3) || j != 6)
            if(listIndex == 0 && (j == 4 || j == 8))
                return true;
            else
                return i == menu.depth;
        else
            return true;
    }
}
