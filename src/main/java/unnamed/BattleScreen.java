/*
 * Runs a turn-based battle between party members and enemies, from setup when the scene becomes
 * active, through turn order, command input and effect playback, to the victory, escape or defeat
 * outcome. Fighters are registered with addFighter before entry. onActiveChanged then places
 * enemies, loads images and starts music, and on leave it clears every queue and counter. update
 * advances one frame through a fixed priority: battleLog popups, the shared message box, queued
 * event text and the paged messageLog come first, and only then does it pick the next fighter or
 * play the current action through actionType states 1 to 4. paint draws the battlefield below
 * panelTop and copies in the status panel that drawStatusPanel renders offscreen. paintExtra,
 * drawCell and showsLevel are hooks for the command menu, which is handed this scene when it
 * paints.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class BattleScreen extends Scene {
    public String backgroundName;
    /**
     * Text lines shown one by one through the game's message box before the first turn. If any are
     * queued on entry, a different opening track plays, and update switches to the regular track
     * once they drain.
     */
    public ObjectQueue pendingEvents = new ObjectQueue(20);
    /**
     * Text shown through the message box after the fight stops, before endBattle applies the
     * outcome.
     */
    public ObjectQueue pendingMessages = new ObjectQueue(20);
    /**
     * Every registered fighter in addFighter order. Each fighter's listIndex is its position here,
     * and performAction matches single targets against it.
     */
    private ObjectQueue fighters = new ObjectQueue(10);
    /**
     * memberCount and enemyCount count the fighters on each side that are neither dead nor
     * escaped, kept in step by the recount in update. pickFighterIndex depends on them matching
     * the fighters it can find.
     */
    private int memberCount;
    private int enemyCount;
    private Vector commandLabels = new Vector();
    private Vector skillList = new Vector();
    private Vector itemList = new Vector();
    private Vector targetList = new Vector();
    /**
     * One menu over four lists, whose position doubles as cmd in handleCommand: 0 top commands, 1
     * spells, 2 items, 3 targets. The short arrays are per-list layout values passed through
     * unchanged.
     */
    private ItemListView commandMenu = new ItemListView(new Vector[] { this.commandLabels, this.skillList, this.itemList, this.targetList }, new short[][] { new short[] { 40, 4, 0, 1, 1, 4, 244 }, new short[] { 185, 3, 1, 1, 0, 51, 244 }, new short[] { 185, 3, 1, 1, 0, 51, 244 }, new short[] { 185, 3, 1, 1, 0, 51, 244 } });
    /**
     * Height of the status panel at the top of the screen. Background, fighters and effects occupy
     * the area below it.
     */
    private int panelTop = 122;
    /**
     * Placement pairs for groups of 1, 2 and 3 enemies: offset 0 for one, offset 2 for two, offset
     * 6 for three.
     */
    private short[] formationCoords = { 120, 260, 152, 272, 82, 264, 162, 272, 70, 266, 120, 246 };
    /**
     * Non-null only while a fighter is choosing or about to start an action. setActionState clears
     * it, which also stops paint from drawing the command menu.
     */
    private Combatant currentActor;
    /**
     * The fighter whose turn it is, kept for the whole action so effects, damage and the panel
     * highlight can still refer to it after currentActor is cleared.
     */
    private Combatant actingFighter;
    private boolean fled;
    private boolean battleOver;
    /**
     * 0 idle or awaiting a command, 1 attack, 2 spell, 3 item, 4 waiting for enemy targets to
     * settle before results are reported.
     */
    private int actionType;
    private int actionParam;
    /**
     * One-line notices, each popped up for 10 frames; while one is showing, the rest of update
     * does not run.
     */
    private ObjectQueue battleLog = new ObjectQueue(30);
    /**
     * Paged text box. paint shows four lines at a time and key 4 drops up to four, and turns do
     * not proceed until it is empty.
     */
    private ObjectQueue messageLog = new ObjectQueue(20);
    private String popupText;
    /**
     * Targets of the current action. hitResults holds one value per target slot: 0 miss, 1 normal,
     * 2 critical by an enemy, 3 critical by a party member.
     */
    private Vector actionTargets = new Vector(4);
    private int[] hitResults = new int[4];
    /**
     * Track that was playing before the battle, resumed on leave.
     */
    private String savedMusic;
    /**
     * Remembered menu cursor, with rows for active party positions and columns for the four lists,
     * so a member's next turn reopens where it last chose.
     */
    private int[][] actionTable;
    /**
     * x,y pairs read two bytes per frame: these shake the copied status panel in animation state
     * 1, and flashOffsets shifts the background in state 2.
     */
    private static byte[] shakeOffsets = { -3, 2, 2, -2, -2, 0, 2, 1, -1, -1, 1, 1, 0, 0 };
    private static byte[] flashOffsets = { -2, -2, 2, -2, -2, 2, 2, -2, 0, 0 };
    /**
     * Cells of the current effect step, five bytes each: effect sheet, cell, x offset, y offset
     * and paint layer.
     */
    private byte[] effectData;
    /**
     * effectKind and effectTarget decide how paint anchors each cell, either on the first target
     * or at fixed battlefield points.
     */
    private int effectKind;
    private int effectTarget;
    private int popupTimer;
    /**
     * Counts update calls since the last setActionState; paint uses it for blinking and bobbing
     * markers.
     */
    private int frameTick;
    /**
     * Index of the next effect step to play. It is reset to 0 only on frames where no effect
     * applies, such as state 4.
     */
    private int effectStep;
    /**
     * Set when the opening track must be replaced by the regular battle track once pendingEvents
     * is empty.
     */
    private boolean battleMusicOn;
    /**
     * blackoutOn and altBackground are toggled by animation states 8 and 9; either one hides the
     * background image.
     */
    private boolean blackoutOn;
    private boolean altBackground;
    /**
     * 0 manual commands, 1 auto-attack on the first living enemy, 2 an escape attempt each turn.
     * Keys 6 and 8 toggle it in update.
     */
    private int commandState;
    /**
     * Progress of the revive offer after a party wipe: 0 not offered, 1 notice shown, 2 question
     * shown, 3 answered.
     */
    private int continueStage;
    /**
     * Screen animation state and frames since it started. paint advances animFrame on every call
     * and sets the state back to 0 when it ends.
     */
    private int animState;
    private int animFrame;
    /**
     * Item type values the ITEM command collects from the inventory.
     */
    private static final short[] itemTypes = { 0, 1, 2, 3, 4, 5 };

    public BattleScreen(GameController controller) {
        super(controller);
        // The four labels become sub values 0 to 3 in the top-level switch of handleCommand.
        GameUtils.fillItemList(this.commandLabels, new String[] { "ATTACK", "SPELL", "ITEM", "ESCAPE" }, null, new int[] { 3, 1, 2, -1 });
        this.commandMenu.padding = 2;
        this.commandMenu.compactLayout = true;
    }

    /**
     * On entry it saves and stops the current music, loads enemy sprites and the background,
     * places enemies, seeds every fighter's turn value, fills the opening log and starts music. On
     * leave it unloads the same images and clears every queue, counter and flag, so the next
     * battle starts empty.
     */
    public final void onActiveChanged(boolean entering) {
        if (entering) {
            this.savedMusic = SoundPlayer.getInstance().currentFile;
            SoundPlayer.getInstance().stop();
        }

        for(int i = 0; i < this.fighters.count; ++i) {
            Combatant fighter;
            if ((fighter = (Combatant)this.fighters.get(i)).enemy) {
                if (entering) {
                    Assets.loadImage("/fighter.bin", fighter.spriteName);
                } else {
                    Assets.unloadImage(fighter.spriteName);
                }
            }

            System.gc();
        }

        if (entering) {
            Assets.loadImage("/effect.bin", this.backgroundName);
        } else {
            Assets.unloadImage(this.backgroundName);
            System.gc();
        }

        System.gc();
        if (entering) {
            // Raised for the whole battle; update lowers it once battleOver is set and the log is
            // empty.
            ++this.game.blockCount;
            // Rows cover active member positions 0 to 3 as returned by indexOfFighter; columns
            // cover the four menu lists.
            this.actionTable = new int[4][4];
            this.setActionState(0, 0);
            this.battleLog.clear();
            this.messageLog.clear();
            int placed = 0;

            for(int i = 0; i < this.fighters.count; ++i) {
                Combatant fighter;
                if ((fighter = (Combatant)this.fighters.get(i)).enemy) {
                    // Formation table holds 1, 2 and 3 coordinate pairs back to back for each group size.
                    int pos = this.enemyCount * this.enemyCount - this.enemyCount + placed * 2;
                    // slot also picks the paint layer, so enemies are drawn back to front by
                    // placement order.
                    fighter.slot = placed++;
                    // Example with three enemies: the third one placed has placed 2, so pos is 9 -
                    // 3 + 4 = 10 and it stands at (120, 246).
                    fighter.setPos(this.formationCoords[pos], this.formationCoords[pos + 1]);
                    this.messageLog.add(fighter.name + " has been There");
                }

                fighter.setReady(true);
                // Seeds stat 10 column 4 from attribute 10, the value update ranks to choose who
                // acts next.
                fighter.setStat(10, 4, fighter.getAttr(10), true);
            }

            this.messageLog.add("GET READY FIGHT");
            this.blackoutOn = false;
            this.altBackground = false;
            // Redraws the offscreen status panel so the first paint shows the party.
            this.drawStatusPanel();
            // Every battle starts in manual command mode.
            this.commandState = 0;
        } else {
            this.pendingEvents.clear();
            this.pendingMessages.clear();
            this.fighters.clear();
            this.enemyCount = 0;
            this.memberCount = 0;
            this.fled = false;
            this.battleOver = false;
            this.continueStage = 0;
        }

        System.gc();
        if (entering) {
            // battleType 1 keeps one track throughout. Other types open with a track chosen by
            // whether event text is queued, and update later switches to 1.mid.
            if (this.game.battleType == 1) {
                SoundPlayer.getInstance().play("2.mid", -1);
                this.battleMusicOn = false;
            } else {
                if (this.pendingEvents.count > 0) {
                    SoundPlayer.getInstance().play("4.mid", -1);
                } else {
                    SoundPlayer.getInstance().play("1.mid", -1);
                }

                this.battleMusicOn = true;
            }
        } else if (this.savedMusic != null) {
            SoundPlayer.getInstance().play(this.savedMusic, -1);
        } else {
            SoundPlayer.getInstance().stop();
        }

    }

    /**
     * Moves the action state machine. Clearing currentActor here means that starting or finishing
     * any action ends the actor's input, and frameTick restarts from 0.
     */
    private void setActionState(int state, int param) {
        this.actionType = state;
        this.actionParam = param;
        this.currentActor = null;
        this.frameTick = 0;
    }

    private void setAnimState(int state) {
        this.animState = state;
        this.animFrame = 0;
    }

    /**
     * Registers a fighter. listIndex equals its position in fighters, and the side counter grows
     * to match. Placement and sprite loading happen only on entry, so fighters are added before
     * the scene becomes active.
     */
    public final void addFighter(Combatant fighter) {
        fighter.listIndex = this.fighters.count;
        if (fighter.enemy) {
            ++this.enemyCount;
        } else {
            ++this.memberCount;
        }

        fighter.inBattle = true;
        fighter.escaped = false;
        this.fighters.add(fighter);
    }

    /**
     * Refills matches with fighters of one side whose dead flag equals deadFlag and that have not
     * escaped. deadFlag true lists only fallen fighters, which is how revive targets are offered.
     */
    private void collectFighters(Vector matches, boolean enemyFlag, boolean deadFlag) {
        matches.removeAllElements();

        for(int i = 0; i < this.fighters.count; ++i) {
            Combatant fighter;
            if ((fighter = (Combatant)this.fighters.get(i)).enemy == enemyFlag && fighter.dead == deadFlag && !fighter.escaped) {
                fighter.targetId = 0;
                matches.addElement(fighter);
            }
        }

    }

    /**
     * Returns the listIndex of a random living, non-escaped fighter on the side given by match,
     * where true means enemies. The roll counts down over matching fighters, so it relies on
     * enemyCount or memberCount equalling that number, and it throws if none match. Example: three
     * live members and a roll of 2 give the third of them in list order.
     */
    private int pickFighterIndex(boolean match) {
        int count = match ? this.enemyCount : this.memberCount;
        int choice = GameUtils.randomInt(count);

        for(int i = 0; i < this.fighters.count; ++i) {
            Combatant fighter;
            if ((fighter = (Combatant)this.fighters.get(i)).enemy == match && !fighter.escaped && !fighter.dead) {
                if (choice == 0) {
                    return fighter.listIndex;
                }

                --choice;
            }
        }

        throw new RuntimeException();
    }

    /**
     * Returns the first living, non-escaped fighter of the side in list order; auto-attack mode
     * uses it to pick its target.
     */
    private int firstFighterIndex(boolean match) {
        for(int i = 0; i < this.fighters.count; ++i) {
            Combatant fighter;
            if ((fighter = (Combatant)this.fighters.get(i)).enemy == match && !fighter.escaped && !fighter.dead) {
                return fighter.listIndex;
            }
        }

        throw new RuntimeException();
    }

    /**
     * Runs once when the fight stops. It queues the follow-up stage scripts, sets battleResult (1
     * only for a win) and fills messageLog. A win also adds experience, gold and dropped items,
     * and applies at most one level-up per member.
     */
    private void endBattle() {
        // Stage 4 is pushed after an escape, a win, or any outcome on battleField 0. A wipe
        // without escape pushes stage 0 with 2, so a wipe on battleField 0 queues both.
        if (this.fled || this.memberCount > 0 || this.game.battleField == 0) {
            this.game.pushScript(new String[] { "stage", String.valueOf(4), "0" }, true);
        }

        if (!this.fled && this.memberCount == 0) {
            this.game.pushScript(new String[] { "stage", String.valueOf(0), String.valueOf(2) }, true);
        }

        if (this.fled) {
            this.game.battleResult = 0;
            this.messageLog.add("逃离战斗");
        } else if (this.memberCount > 0) {
            this.game.battleResult = 1;
            this.messageLog.add("Enemy Defeated, Fighting victory");
            SoundPlayer.getInstance().play("3.mid", 1);
            int expGain = 0;
            int goldGain = 0;
            IntList loot = new IntList(20);

            for(int i = 0; i < this.fighters.count; ++i) {
                Combatant fighter;
                // Escaped enemies give nothing; every other enemy gives its stat 1 as experience
                // and its stat 18 as gold.
                if ((fighter = (Combatant)this.fighters.get(i)).enemy && !fighter.escaped) {
                    expGain += fighter.getStat(1, 0);
                    goldGain += fighter.getStat(18, 0);

                    // drops holds pairs of item id and percent chance. For example, {12, 30}
                    // yields item 12 when the 0 to 99 roll is below 30.
                    for(int slot = 0; fighter.drops != null && slot < fighter.drops.length; slot += 2) {
                        if (GameUtils.randomInt(100) < fighter.drops[slot + 1]) {
                            loot.add(fighter.drops[slot]);
                        }
                    }
                }
            }

            this.messageLog.add("Get EXP" + expGain + "点");

            for(int i = 0; i < this.fighters.count; ++i) {
                Combatant f;
                if (!(f = (Combatant)this.fighters.get(i)).enemy) {
                    // Experience is added only while stat 0, the level, is below 70.
                    if (f.getStat(0, 0) < 70) {
                        f.setStat(1, 4, expGain, false);
                    }

                    // The check runs once per battle, so a member levels up at most once; the
                    // amount above the threshold is kept as the remainder.
                    if (f.getStat(1, 4) >= f.getStat(1, 0)) {
                        f.setStat(0, 0, 1, false);
                        f.setStat(1, 4, f.getStat(1, 4) % f.getStat(1, 0), true);
                        f.setStat(1, 0, GameUtils.levelThreshold(f.getStat(0, 0)), true);
                        int level = f.getStat(0, 0);
                        int hpMax = f.getStat(2, 0);
                        // Example at new level 2 with 100 maximum: 100 + 100 * 3 / 60 + 1 = 106.
                        f.setStat(2, 0, hpMax + hpMax * (level + 1) / (level * 30) + 1, true);
                        int mpMax = f.getStat(4, 0);
                        f.setStat(4, 0, mpMax + mpMax * (level + 1) / (level * 28) + 1, true);
                        f.setStat(6, 0, f.getStat(6, 0) * 103 / 100 + 2, true);
                        f.setStat(7, 0, f.getStat(7, 0) * 103 / 100 + 1, true);
                        f.setStat(8, 0, f.getStat(8, 0) * 103 / 100 + 1, true);
                        f.setStat(9, 0, f.getStat(9, 0) * 102 / 100 + 1, true);
                        f.setStat(10, 0, f.getStat(10, 0) * 103 / 100 + 1, true);

                        // For every stat from slot 2 on, column 3 is recomputed as column 0 plus
                        // column 1, scaled by column 2 as a percent; for example (100 + 20) * 110
                        // / 100 = 132.
                        for(int slot = 2; slot < f.stats.length; ++slot) {
                            int[] growth;
                            (growth = f.stats[slot])[3] = (growth[0] + growth[1]) * growth[2] / 100;
                        }

                        // Stats 3 and 5, the values checked for death and paid for skills, are
                        // refilled from the new stats 2 and 4, and the member is revived.
                        f.setStat(3, 0, f.getStat(2, 3), true);
                        f.setStat(5, 0, f.getStat(4, 3), true);
                        f.dead = false;
                        this.messageLog.add(f.name + "(LEVEL UP");
                        short[] learnList = GameConfig.skillTable[f.id];
                        level = f.getStat(0, 0);

                        // Skill table rows are pairs of level and skill id; every pair matching
                        // the new level teaches its skill.
                        for(int slot = 0; slot < learnList.length; slot += 2) {
                            if (learnList[slot] == level) {
                                Item skill = Assets.getItem(learnList[slot + 1]);
                                this.game.setMemberSkill(f.id, true, skill.id);
                                this.messageLog.add("LEARN(" + skill.name);
                            }
                        }
                    }
                }
            }

            this.game.money += goldGain;
            this.messageLog.add("Get Gold" + goldGain + "G");

            for(int i = 0; i < loot.count; ++i) {
                Item goods = Assets.getItem(loot.get(i));
                this.messageLog.add("Get(" + goods.name);
                // An item whose count is above 8 is announced but not added.
                if (goods.count > 8) {
                    this.messageLog.add("FULL ITEM");
                } else {
                    Assets.addItem(goods.id, 1);
                }
            }

            // Redraws the panel so it shows the new stats.
            this.drawStatusPanel();
        } else {
            this.game.battleResult = 0;
            this.messageLog.add("Failure of the battle");
        }

    }

    /**
     * Position of target in activeMembers, or -1. It serves as the actionTable row, so it is
     * called only with party members.
     */
    private int indexOfFighter(Combatant target) {
        for(int i = 0; i < this.game.activeMembers.size(); ++i) {
            if (this.game.activeMembers.elementAt(i) == target) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Drives the command menu for the member in currentActor, or one of the automatic modes, while
     * the message box is hidden. Confirming a target ends in performAction, which clears
     * currentActor. The actor is therefore read into a local first, so the remembered cursor can
     * still be stored for it.
     */
    private void handleCommand() {
        if (this.game.messageBox.isHidden()) {
            if (this.commandState == 0) {
                int result = this.commandMenu.handleInput();
                int menu = this.commandMenu.depth;
                int cmd = this.commandMenu.getListIndex(menu);
                int sub = this.commandMenu.getItemIndex(menu);
                Object data = this.commandMenu.getItem(menu);
                Combatant actor = this.currentActor;
                // cmd is the list open at the current depth and sub is the index picked in it.
                // Result 2 is handled as a selection in every list.
                switch (cmd) {
                    case 0:
                        if (result == 2) {
                            switch (sub) {
                                case 0:
                                    this.collectFighters(this.targetList, true, false);
                                    break;
                                case 1:
                                    if (this.currentActor.skills.length < 1) {
                                        // A member with no skills gets no spell list; pendingPops
                                        // is set to 1 instead.
                                        this.commandMenu.pendingPops = 1;
                                    } else {
                                        Assets.collectSkills(this.currentActor.skills, this.skillList, 3);

                                        for(int i = 0; i < this.skillList.size(); ++i) {
                                            Item skill = Assets.getItem(((KeyedItem)this.skillList.elementAt(i)).key);
                                            // Spells costing more than the member's stat 5 are
                                            // removed. The i-- keeps the scan from skipping the
                                            // element that shifts into the freed index.
                                            if (skill.stats[2] > this.currentActor.getStat(5, 0)) {
                                                this.skillList.removeElementAt(i--);
                                            }
                                        }
                                    }
                                    break;
                                case 2:
                                    Assets.collectItems(itemTypes, this.itemList, 3);
                                    break;
                                case 3:
                                    // Escape works only in battleType 1 and does nothing
                                    // elsewhere. Success zeroes memberCount, which stops the turn
                                    // loop, and fled steers endBattle.
                                    if (this.game.battleType == 1) {
                                        if (GameUtils.randomInt(100) < this.currentActor.getAttr(13)) {
                                            this.fled = true;
                                            this.memberCount = 0;
                                        } else {
                                            this.battleLog.add("逃跑失败");
                                        }

                                        // Clearing currentActor ends the turn whether or not the
                                        // escape worked.
                                        this.currentActor = null;
                                    }
                            }
                        }
                        break;
                    case 1:
                    case 2:
                        if (result == 2) {
                            Item goods = (Item)data;
                            // Spell types are offset by 20. The reduced type picks targets: above
                            // 3 means the enemy side, 2 or 3 means fallen fighters, and an odd
                            // value selects the whole list. Example: spell type 25 reduces to 5,
                            // meaning all living enemies.
                            int targetType = cmd == 1 ? goods.type - 20 : goods.type;
                            this.collectFighters(this.targetList, targetType > 3, targetType == 2 || targetType == 3);
                            this.commandMenu.setSelected(this.commandMenu.depth + 1, goods.type % 2 > 0);
                        }
                        break;
                    case 3:
                        if (result == 2) {
                            int firstChoice;
                            // The top-level choice decides what confirming a target does. 0
                            // attacks the chosen fighter, while 1 and 2 cast or use the entry
                            // picked one level up, as action kinds 2 and 3.
                            if ((firstChoice = this.commandMenu.getItemIndex(0)) == 0) {
                                this.performAction(1, ((Combatant)data).listIndex, false, 0);
                            }

                            if (firstChoice > 0) {
                                Item goods = (Item)this.commandMenu.getItem(menu - 1);
                                int targetType = firstChoice == 1 ? goods.type - 20 : goods.type;
                                int recipient = ((Combatant)data).listIndex;
                                // Odd target types hit the whole side.
                                if (targetType % 2 == 1) {
                                    // -1 is read by performAction as the actor's own side and -2
                                    // as the opposite side.
                                    recipient = targetType > 3 ? -2 : -1;
                                }

                                this.performAction(firstChoice + 1, recipient, targetType == 2 || targetType == 3, goods.id);
                            }
                        }
                }

                if (result != 0) {
                    int row = this.indexOfFighter(actor);
                    if (result == 2) {
                        byte nextList;
                        // Item entries carry the next list to open, while fighter entries carry
                        // targetId, which collectFighters resets to 0. Negative values fall back to
                        // the top list.
                        if ((nextList = data instanceof Item ? ((Item)data).targetId : ((Combatant)data).targetId) < 0) {
                            nextList = 0;
                        }

                        // A changed choice is stored, and the next list opens at its first entry.
                        // Repeating the stored choice reopens the next list at the index
                        // remembered for it.
                        if (this.actionTable[row][cmd] != sub) {
                            this.actionTable[row][cmd] = sub;
                            this.commandMenu.setItemIndex(nextList, 0);
                        } else {
                            this.commandMenu.setItemIndex(nextList, this.actionTable[row][nextList]);
                        }
                    }

                    // Result 3 stores the current index without opening another list.
                    if (result == 3) {
                        this.actionTable[row][cmd] = sub;
                    }
                }
            } else if (this.commandState == 1) {
                // Auto-attack mode strikes the first living enemy each turn.
                this.performAction(1, this.firstFighterIndex(true), false, 0);
            } else if (this.game.battleType == 1) {
                if (GameUtils.randomInt(100) < this.currentActor.getAttr(13)) {
                    this.fled = true;
                    this.memberCount = 0;
                } else {
                    this.battleLog.add("逃跑失败");
                }

                this.currentActor = null;
            }
        }

    }

    /**
     * Takes an enemy's turn. In battleType 1 the enemy may flee, with its attribute 13 as the
     * percent chance. Otherwise it reads the next entry of its skills array as an action script
     * and runs it through performAction.
     */
    private void enemyAct(Combatant target) {
        if (this.game.battleType == 1 && GameUtils.randomInt(100) < target.getAttr(13)) {
            target.escaped = true;
            this.battleLog.add(target.name + "ESCAPED");
            return;
        }

        short action;
        if ((action = target.skills[target.actionIndex]) < 0) {
            if (action == -1) {
                target.escaped = true;
                this.battleLog.add(target.name + "ESCAPED");
                return;
            }

            // A negative entry picks one of the following entries at random and skips past them.
            int skipBy = -action;
            // Example: with script {0, -2, 31, 32, 0} at index 1, entry 2 or 3 is picked, and with
            // the later increment the index moves to 4.
            int pick = target.actionIndex + GameUtils.randomInt(skipBy) + 1;
            target.actionIndex += skipBy;
            action = target.skills[pick];
        }

        // Entry 0 is a plain attack on a random party member; any other entry is a skill id.
        int type = action == 0 ? 1 : 2;
        int recipient = this.pickFighterIndex(false);
        if (type == 2) {
            Item skill = Assets.getItem(action);
            // If stat 5 cannot pay the skill's cost, the enemy attacks the party member already
            // picked instead.
            if (skill.stats[2] > target.getStat(5, 0)) {
                type = 1;
            } else if (skill.type < 22) {
                recipient = skill.type % 2 == 0 ? this.pickFighterIndex(true) : -1;
            } else {
                recipient = skill.type % 2 == 0 ? this.pickFighterIndex(false) : -2;
            }
        }

        // The index wraps with the script length, so the script repeats.
        ++target.actionIndex;
        target.actionIndex %= target.skills.length;
        // performAction reads currentActor for the side and the log text, then clears it.
        this.currentActor = target;
        this.performAction(type, recipient, false, action);
    }

    /**
     * Builds actionTargets from participantKind (-1 the actor's side, -2 the opposite side,
     * otherwise a listIndex), keeping fighters whose dead flag equals include and that have not
     * escaped. It then logs the action and enters state actionKind with skillId as its parameter.
     * Attacks roll the target's attribute 12 as a miss chance and the actor's attribute 11 as a
     * critical chance.
     */
    private void performAction(int actionKind, int participantKind, boolean include, int skillId) {
        this.actionTargets.removeAllElements();
        Item skill = Assets.getItem(skillId);
        switch (actionKind) {
            case 1:
                this.battleLog.add(this.currentActor.name + "ATTACK");
                break;
            case 2:
                this.battleLog.add(this.currentActor.name + "SPELL" + skill.name);
                break;
            case 3:
                this.battleLog.add(this.currentActor.name + "USE" + skill.name);
        }

        for(int i = 0; i < this.fighters.count; ++i) {
            Combatant f = (Combatant)this.fighters.get(i);
            if ((participantKind == -1 && this.currentActor.enemy == f.enemy || participantKind == -2 && this.currentActor.enemy != f.enemy || participantKind == f.listIndex) && f.dead == include && !f.escaped) {
                this.actionTargets.addElement(f);
                int slot = this.actionTargets.size() - 1;
                if (actionKind == 1) {
                    if (GameUtils.randomInt(100) < f.getAttr(12)) {
                        this.hitResults[slot] = 0;
                        this.battleLog.add(f.name + "MISSED");
                        // A miss skips the animation and damage; the turn ends straight away in
                        // state 0.
                        this.setActionState(0, 0);
                        return;
                    }

                    if (GameUtils.randomInt(100) < this.currentActor.getAttr(11)) {
                        this.hitResults[slot] = this.currentActor.enemy ? 2 : 3;
                        this.battleLog.add("Fatal blow");
                    } else {
                        this.hitResults[slot] = 1;
                    }
                } else {
                    this.hitResults[slot] = 1;
                }
            }
        }

        this.setActionState(actionKind, skillId);
    }

    /**
     * Advances the battle one frame. Each check that returns early blocks everything after it, so
     * popups, the message box, queued events and messageLog all finish before turns proceed.
     */
    public final void update() {
        ++this.frameTick;
        if (this.messageLog.count == 0 && this.pendingEvents.count == 0) {
            // Auto modes can be toggled only while no text is queued.
            if (KeyInput.isPressed(6)) {
                KeyInput.consume();
                this.commandState = this.commandState == 0 ? 1 : 0;
            }

            if (KeyInput.isPressed(8)) {
                KeyInput.consume();
                this.commandState = this.commandState == 0 ? 2 : 0;
            }
        }

        // Popups show one at a time for 10 frames, and the panel is redrawn with each one.
        if (this.battleLog.count > 0 && this.popupTimer == 0) {
            this.popupTimer = 10;
            this.popupText = (String)this.battleLog.removeFirst();
            this.drawStatusPanel();
        }

        if (this.popupTimer > 0) {
            if (--this.popupTimer == 0) {
                this.popupText = null;
            }
            return;
        }

        if (!this.game.messageBox.isHidden()) {
            return;
        }

        // Event text is shown only once messageLog is empty, one line per message box.
        if (this.messageLog.count == 0 && this.pendingEvents.count > 0) {
            this.game.showMessage(-1, (String)this.pendingEvents.removeFirst(), null, false);
            return;
        }

        if (this.battleMusicOn && this.pendingEvents.count == 0) {
            this.battleMusicOn = false;
            SoundPlayer.getInstance().play("1.mid", -1);
        }

        if (this.messageLog.count > 0) {
            if (KeyInput.isPressed(4)) {
                KeyInput.consume();

                // One key press dismisses the four lines paint shows.
                for(int i = 0; i < 4 && this.messageLog.count > 0; ++i) {
                    this.messageLog.removeFirst();
                }
            }
            return;
        }

        // Lowering blockCount hands control back. battleOver stays set until the scene leaves.
        if (this.battleOver && this.messageLog.count == 0) {
            --this.game.blockCount;
            return;
        }

        // With no action running and nobody choosing, the sides are recounted, and then either the
        // next turn starts or the battle ends.
        if (this.currentActor == null && this.actionType == 0) {
            for(int i = 0; i < this.fighters.count; ++i) {
                Combatant other;
                // Fighters that died or escaped leave the counts and revived ones rejoin, so the
                // counts track fighters still able to act.
                if ((other = (Combatant)this.fighters.get(i)).inBattle && (other.dead || other.escaped)) {
                    other.inBattle = false;
                    if (other.enemy) {
                        other.inParty = false;
                        --this.enemyCount;
                    } else {
                        --this.memberCount;
                    }
                }

                if (!other.dead && !other.inBattle && !other.escaped) {
                    other.inBattle = true;
                    if (other.enemy) {
                        other.inParty = true;
                        ++this.enemyCount;
                    } else {
                        ++this.memberCount;
                    }
                }
            }

            if (this.memberCount > 0 && this.enemyCount > 0) {
                Combatant me;
                while(true) {
                    me = (Combatant)this.fighters.get(0);

                    for(int i = 1; i < this.fighters.count; ++i) {
                        Combatant other;
                        // Picks the living fighter with the highest stat 10 column 4. Ties keep
                        // the earlier fighter, and a dead or escaped starting pick is always
                        // replaced. Example: values 5, 8, 3 let the second fighter act; once its
                        // value is zeroed, the first acts next.
                        if (!(other = (Combatant)this.fighters.get(i)).dead && !other.escaped && (other.getStat(10, 4) > me.getStat(10, 4) || me.dead || me.escaped)) {
                            me = other;
                        }
                    }

                    if (me.getStat(10, 4) != 0) {
                        break;
                    }

                    // Nobody has initiative left: refill everyone and start a new round.
                    for(int i = 0; i < this.fighters.count; ++i) {
                        Combatant other;
                        (other = (Combatant)this.fighters.get(i)).setStat(10, 4, other.getAttr(10), true);
                        other.setReady(false);
                    }
                }

                // Zeroing the chosen value means each fighter acts once per round.
                me.setStat(10, 4, 0, true);
                // Enemies are driven by their action script, and party members get the command
                // menu.
                if (me.enemy) {
                    this.enemyAct(me);
                } else {
                    this.currentActor = me;
                    this.commandMenu.reset();
                    // The top menu cursor is restored from this member's remembered choice.
                    this.commandMenu.setItemIndex(0, this.actionTable[this.indexOfFighter(this.currentActor)][0]);
                }

                this.actingFighter = me;
                this.drawStatusPanel();
                return;
            }

            // Paid revive offer after the whole party has fallen.
            if (GameConfig.allowGprs && this.memberCount == 0 && !this.fled && this.game.battleField == 1) {
                if (this.continueStage == 0) {
                    this.continueStage = 1;
                    String offer = GameConfig.primarySmsNumber.equals("") ? "队伍全灭，就地复活可体力法力全满。资费2元（不含通信费），通过1条2元短信发送。" : "队伍全灭，就地复活可体力法力全满。资费1元（不含通信费），通过1条1元短信发送。";
                    this.game.showMessage(-1, offer, null, false);
                    return;
                }

                if (this.continueStage == 1) {
                    this.continueStage = 2;
                    this.game.showMessage(-1, "continue game？", "YES|NO", false);
                    return;
                }

                if (this.continueStage == 2) {
                    // Answered: the offer is not made again while the closing lines are shown.
                    this.continueStage = 3;
                    if (this.game.choice == 0) {
                        String number;
                        String content;
                        if (!GameConfig.primarySmsNumber.equals("")) {
                            number = GameConfig.primarySmsNumber;
                            content = GameConfig.primarySmsPrefix;
                        } else {
                            number = GameConfig.backupSmsNumber;
                            content = GameConfig.backupSmsPrefix;
                        }

                        if (GameConfig.forceSmsSync) {
                            content = content + GameConfig.clientType;
                        }

                        // Only a successful send revives. A NO answer or a failed send leaves
                        // stage 3, and the flow falls through to ending the battle.
                        if (GameUtils.sendSms(number, content)) {
                            this.continueStage = 0;
                            // performAction needs an actor to know which side to target, so the
                            // first active member is used. The next recount puts revived members
                            // back into memberCount.
                            this.currentActor = (Combatant)this.game.activeMembers.elementAt(0);
                            this.commandState = 0;
                            // Revive uses action kind 3 aimed at fallen fighters on the actor's
                            // side, with the item id taken from GameConfig.reviveItemId.
                            this.performAction(3, -1, true, GameConfig.reviveItemId);
                            return;
                        }
                    }
                }
            }

            if (!this.battleOver) {
                // Post-battle text is drained before the outcome is applied.
                if (this.pendingMessages.count > 0) {
                    this.game.showMessage(-1, (String)this.pendingMessages.removeFirst(), null, false);
                    return;
                }

                this.battleOver = true;
                this.endBattle();
                this.actingFighter = null;
                this.drawStatusPanel();
            }
        } else {
            // finished stays true only when no effect step was played this frame and every enemy
            // target is idle.
            boolean finished = true;
            short effectId = 0;
            switch (this.actionType) {
                case 0:
                    if (this.currentActor != null) {
                        this.handleCommand();
                    }
                    break;
                case 1:
                    // The effect sequence depends on whether the crit result was normal
                    // and which side is acting.
                    boolean normalHit = this.hitResults[0] < 2;
                    effectId = this.actingFighter.enemy ? (short)(normalHit ? 2 : 3) : (short)(normalHit ? 5 : 6);
                    break;
                case 2:
                    // Spells on enemies use the spell's stats[1] effect. Spells on the party use
                    // fixed effect 4 when cast by an enemy or 7 when cast by a member.
                    short spellEffect = Assets.getItem(this.actionParam).stats[1];
                    Combatant first = (Combatant)this.actionTargets.elementAt(0);
                    effectId = this.actingFighter.enemy ? (first.enemy ? spellEffect : (short)4) : (first.enemy ? spellEffect : (short)7);
                    break;
                case 3:
                    // Items always play effect 1.
                    effectId = 1;
            }

            if (effectId != 0) {
                // After the last step, the outcome is applied and state 4 waits for animations;
                // until then one step is loaded per frame.
                if (this.effectStep >= Assets.getEffectCount(effectId)) {
                    switch (this.actionType) {
                        case 1:
                            this.singleAttack();
                            break;
                        case 2:
                            this.castSpell();
                            break;
                        case 3:
                            this.useItem();
                    }

                    this.setActionState(4, 0);
                } else {
                    this.effectKind = Assets.getEffectKind(effectId);
                    this.effectTarget = Assets.getEffectTarget(effectId);
                    this.effectData = Assets.getEffectData(effectId, this.effectStep);
                    int effectValue;
                    // A positive value starts a screen animation state, and a negative value makes
                    // each enemy target play animation -value.
                    if ((effectValue = Assets.getEffectValue(effectId, this.effectStep)) > 0) {
                        this.setAnimState(effectValue);
                    }

                    if (effectValue < 0) {
                        for(int i = 0; i < this.actionTargets.size(); ++i) {
                            Combatant other;
                            if ((other = (Combatant)this.actionTargets.elementAt(i)).enemy) {
                                other.animate(-effectValue);
                            }
                        }
                    }
                }

                finished = false;
                ++this.effectStep;
            } else {
                // States 0 and 4 reset the step so the next action starts at step 0.
                this.effectStep = 0;
            }

            for(int i = 0; i < this.actionTargets.size(); ++i) {
                Combatant other;
                if ((other = (Combatant)this.actionTargets.elementAt(i)).enemy && !other.isIdle()) {
                    finished = false;
                }
            }

            // Deltas are reported and then cleared for party members only, but every target has
            // its deltas reset and is checked for death at HP 0.
            if (this.actionType == 4 && finished) {
                for(int i = 0; i < this.actionTargets.size(); ++i) {
                    Combatant target;
                    if (!(target = (Combatant)this.actionTargets.elementAt(i)).enemy) {
                        if (target.hpDelta > 0) {
                            this.battleLog.add(target.name + "HP+" + Math.abs(target.hpDelta));
                        }

                        if (target.hpDelta < 0) {
                            this.battleLog.add(target.name + "HP-" + Math.abs(target.hpDelta));
                        }

                        if (target.mpDelta > 0) {
                            this.battleLog.add(target.name + "MP+" + Math.abs(target.mpDelta));
                        }

                        if (target.mpDelta < 0) {
                            this.battleLog.add(target.name + "MP-" + Math.abs(target.mpDelta));
                        }
                    }

                    target.mpDelta = 0;
                    target.hpDelta = 0;
                    // Stat 3 at 0 marks the fighter dead; the next idle recount removes it from
                    // the side counts.
                    if (target.getStat(3, 0) == 0) {
                        target.dead = true;
                        target.inParty = false;
                        if (target.enemy) {
                            this.battleLog.add(target.name + "WAS DEFEAT");
                        } else {
                            this.battleLog.add(target.name + "cant fight");
                        }
                    }
                }

                // Clearing the animation and returning to state 0 lets the next frame pick a new
                // turn.
                this.setAnimState(0);
                this.setActionState(0, 0);
            }
        }
    }

    /**
     * Applies the attack to the single target with its hit result, then plays animation 4 on a
     * critical and 3 otherwise.
     */
    private void singleAttack() {
        Combatant first;
        (first = (Combatant)this.actionTargets.elementAt(0)).attack(this.actingFighter, this.hitResults[0]);
        if (this.hitResults[0] > 1) {
            first.animate(4);
        } else {
            first.animate(3);
        }

    }

    /**
     * Applies the spell to every target, then charges the caster the spell's stats[2] from stat 5,
     * the same cost checked before casting.
     */
    private void castSpell() {
        Item skill = Assets.getItem(this.actionParam);

        for(int i = 0; i < this.actionTargets.size(); ++i) {
            Combatant member;
            (member = (Combatant)this.actionTargets.elementAt(i)).applySkill(this.actingFighter, skill);
            member.animate(3);
        }

        this.actingFighter.setStat(5, 0, -skill.stats[2], false);
    }

    /**
     * Applies the item to every target and consumes one item in total, however many targets there
     * were.
     */
    private void useItem() {
        Item item = Assets.getItem(this.actionParam);

        for(int i = 0; i < this.actionTargets.size(); ++i) {
            Combatant member;
            (member = (Combatant)this.actionTargets.elementAt(i)).applyItem(item);
        }

        Assets.addItem(item.id, -1);
    }

    /**
     * Renders the party panel into the offscreen buffer rather than the display. paint copies that
     * image above panelTop every frame, so the panel changes only when this runs. Faces are laid
     * out left to right and the acting member is framed. Each name is drawn four times, one pixel
     * off in each direction in a darker colour, then once in white, which gives an outline.
     */
    private void drawStatusPanel() {
        Graphics g;
        (g = GameUtils.screenGraphics[0]).setClip(0, 0, 240, 320);
        ItemListView.drawBackground(g, 2, 2, 236, this.panelTop - 4, 0);
        TileSheet sheet = Assets.getSheet("charfaceb");
        int faceWidth = sheet.getWidth();
        int faceHeight = sheet.getHeight();

        for(int i = 0; i < this.game.activeMembers.size(); ++i) {
            int x = 5 + i * (faceWidth + 5);
            Combatant member;
            if ((member = (Combatant)this.game.activeMembers.elementAt(i)) == this.actingFighter) {
                g.setColor(10053188);
                GameUtils.drawFrame(g, x, 6, faceWidth - 1, faceHeight - 1);
            }

            sheet.drawCell(g, member.faceFrame, x, 7);
            g.setClip(0, 0, 240, 320);
            g.setColor(13176101);
            g.drawString(member.name, x + 1, 6 + faceHeight + 2, 0);
            g.drawString(member.name, x + 3, 6 + faceHeight + 2, 0);
            g.drawString(member.name, x + 2, 6 + faceHeight + 3, 0);
            g.drawString(member.name, x + 2, 6 + faceHeight + 1, 0);
            g.setColor(16777215);
            g.drawString(member.name, x + 2, 6 + faceHeight + 2, 0);
            GameUtils.drawStatBar(member, true, true, false, g, x + 1, 6 + faceHeight + 26, 52, 2);
            GameUtils.drawStatBar(member, false, true, false, g, x + 1, 6 + faceHeight + 37, 52, 2);
        }

        ItemListView.drawBorder(g, 2, 2, 236, this.panelTop - 4, 0);
    }

    /**
     * Draws one frame in layers: background fill and image, enemy shadows, enemies and effect
     * cells by layer, the cached status panel, the popup, the message box, the command menu and,
     * last, any colour flash. animFrame advances once per call, so animation timing is counted in
     * painted frames.
     */
    public final void paint(Graphics g) {
        // States 8 and 9 are one-shot toggles applied before drawing.
        if (this.animState == 8) {
            this.blackoutOn = !this.blackoutOn;
            this.setAnimState(0);
        }

        if (this.animState == 9) {
            this.altBackground = !this.altBackground;
            this.setAnimState(0);
        }

        g.setClip(0, 0, 240, 320);
        if (this.altBackground) {
            g.setColor(5921535);
        } else {
            g.setColor(0);
        }

        g.fillRect(0, 0, 240, 320);
        if (!this.blackoutOn && !this.altBackground) {
            if (this.animState == 2) {
                // State 2 offsets the background for five frames, reading one x,y pair per frame;
                // for example, frame 1 draws it at (2, -2).
                if (this.animFrame * 2 >= flashOffsets.length) {
                    this.setAnimState(0);
                } else {
                    byte flashX = flashOffsets[this.animFrame * 2];
                    byte flashY = flashOffsets[this.animFrame * 2 + 1];
                    Assets.getSheet(this.backgroundName).draw(g, flashX, this.panelTop + flashY);
                }
            }

            if (this.animState != 2) {
                Assets.getSheet(this.backgroundName).draw(g, 0, this.panelTop);
            }
        }

        TileSheet shadowSheet = Assets.getSheet("shadow");

        for(int i = 0; i < this.fighters.count; ++i) {
            Combatant member;
            if ((member = (Combatant)this.fighters.get(i)).enemy && !member.dead && !member.escaped) {
                // Each visible enemy's shadow is placed 17 pixels left and 9 up from its position
                // plus offset.
                shadowSheet.draw(g, member.posX + member.offsetX - 17, member.posY + member.offsetY - 9);
            }
        }

        // Draw back to front, interleaving fighters and effect cells of the same layer.
        for(int layer = 4; layer >= 0; --layer) {
            for(int i = 0; i < this.fighters.count; ++i) {
                Combatant member;
                if ((member = (Combatant)this.fighters.get(i)).enemy && member.slot == layer) {
                    member.paint(g);
                    break;
                }
            }

            for(int i = 0; this.effectData != null && i * 5 < this.effectData.length; ++i) {
                if (this.effectData[i * 5 + 4] == layer) {
                    // Every cell is anchored to the first target, even for whole-side actions.
                    Combatant target = (Combatant)this.actionTargets.elementAt(0);
                    int cell = i * 5;
                    int x = this.effectData[cell + 2];
                    byte offsetY = this.effectData[cell + 3];
                    int y;
                    // effectTarget 0 anchors cells to the target's vertical centre, or to the
                    // middle of the battlefield when effectKind is not 0; otherwise they go to the
                    // target's position or the fixed point (120, 262). Example: with panelTop 122
                    // the battlefield middle is y = 122 + 99 = 221.
                    if (this.effectTarget == 0) {
                        TileSheet targetSheet = Assets.getSheet(target.spriteName);
                        if (this.effectKind == 0) {
                            x += target.posX;
                            y = offsetY + (target.posY - targetSheet.getHeight() / 2);
                        } else {
                            x += 120;
                            y = offsetY + (this.panelTop + (320 - this.panelTop) / 2);
                        }
                    } else if (this.effectKind == 0) {
                        x += target.posX;
                        y = offsetY + target.posY;
                    } else {
                        x += 120;
                        y = offsetY + 262;
                    }

                    Assets.getEffectSheet(this.effectData[cell]).drawCell(g, this.effectData[cell + 1], x, y);
                }
            }
        }

        // State 1 draws the cached panel image at per-frame offsets while animFrame is below five.
        if (this.animState == 1) {
            if (this.animFrame >= flashOffsets.length / 2) {
                this.setAnimState(0);
            } else {
                byte shakeX = shakeOffsets[this.animFrame * 2];
                byte shakeY = shakeOffsets[this.animFrame * 2 + 1];
                g.setClip(shakeX, 0, 240, GameUtils.clamp(this.panelTop, shakeY + this.panelTop));
                g.drawImage(GameUtils.screenImages[0], shakeX, shakeY, 0);
            }
        }

        // Otherwise the cached panel is copied unshifted into the top area.
        if (this.animState != 1) {
            g.setClip(0, 0, 240, this.panelTop);
            g.drawImage(GameUtils.screenImages[0], 0, 0, 0);
        }

        g.setClip(0, 0, 240, 320);
        if (this.popupText != null) {
            ItemListView.drawBackground(g, 4, 300, 232, 16, 2);
            g.setColor(16777215);
            // The popup text is centred horizontally in the bottom strip.
            GameUtils.drawWrappedText(this.popupText, 232, 0, 1, g, (240 - GameUtils.textWidth(this.popupText)) / 2, 299);
            ItemListView.drawBorder(g, 4, 300, 232, 16, 2);
        }

        if (this.messageLog.count > 0) {
            ItemListView.drawBackground(g, 4, 244, 232, 72, 2);
            g.setColor(16777215);

            // Only the first four lines are shown, matching the four that update removes per key
            // press.
            for(int index = 0; index < 4 && index < this.messageLog.count; ++index) {
                GameUtils.drawWrappedText((String)this.messageLog.get(index), 232, 0, 1, g, 4, 244 + index * 18);
            }

            // The marker cell bobs through four positions as frameTick advances.
            Assets.getSheet("flag").drawCell(g, 11, 228, 308 + this.frameTick % 4);
            ItemListView.drawBorder(g, 4, 244, 232, 72, 2);
        }

        if (this.currentActor != null) {
            this.commandMenu.paint(this, g);
        }

        boolean overlay = false;
        boolean fillTop = false;
        int overlayColor = 0;
        // States 3 to 7 flash one colour for a single frame: 3 and 4 over the battlefield, 5 to 7
        // over the top panel.
        switch (this.animState) {
            case 3:
                overlay = true;
                overlayColor = 16711680;
                break;
            case 4:
                overlay = true;
                overlayColor = 16777215;
                break;
            case 5:
                overlay = true;
                fillTop = true;
                overlayColor = 16711680;
                break;
            case 6:
                overlay = true;
                fillTop = true;
                overlayColor = 15774750;
                break;
            case 7:
                overlay = true;
                fillTop = true;
                overlayColor = 16777215;
        }

        if (overlay) {
            g.setColor(overlayColor);
            if (fillTop) {
                g.setClip(0, 0, 240, this.panelTop);
            } else {
                g.setClip(0, this.panelTop, 240, 320 - this.panelTop);
            }

            // The clip limits this full-screen fill to the chosen area.
            g.fillRect(0, 0, 240, 320);
            g.setClip(0, 0, 240, 320);
            this.setAnimState(0);
        }

        ++this.animFrame;
    }

    /**
     * When the open list is the target list and the highlighted entry is an enemy, it draws a
     * blinking cursor over that enemy, or over every listed one in select-all mode. It also draws
     * a label box at bottom right and returns true. Otherwise it draws nothing and returns false.
     */
    public final boolean paintExtra(Graphics g, int level) {
        int depth = this.commandMenu.depth;
        Combatant highlight;
        if (this.commandMenu.getListIndex(depth) == 3 && (highlight = (Combatant)this.commandMenu.getItem(depth)) != null && highlight.enemy) {
            TileSheet sheet = Assets.getSheet("cursor");
            int selected = this.commandMenu.getItemIndex(depth);

            for(int i = 0; i < this.targetList.size(); ++i) {
                Combatant fighter = (Combatant)this.targetList.elementAt(i);
                if (this.commandMenu.isSelected(depth) || i == selected) {
                    TileSheet fighterSheet = Assets.getSheet(fighter.spriteName);
                    int drawX = fighter.posX - sheet.getWidth() / 2;
                    // The cursor is centred on posX and raised half its own height plus half the
                    // sprite's height above posY.
                    int drawY = fighter.posY - (fighterSheet.getHeight() + sheet.getHeight()) / 2;
                    sheet.drawCell(g, this.frameTick / 2 % 2, drawX, drawY);
                }
            }

            g.setClip(0, 0, 240, 320);
            String label = this.commandMenu.isSelected(level) ? "ALL attack" : highlight.name;
            int width = GameUtils.textWidth(label);
            int left = 240 - width - 8;
            ItemListView.drawBackground(g, left, 298, width + 4, 18, 2);
            GameUtils.drawWrappedText(label, 0, 0, 0, g, left + 2, 298);
            ItemListView.drawBorder(g, left, 298, width + 4, 18, 2);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Adds extras to menu rows. Spell rows show their stats[2] cost near the right edge, and item
     * rows held more than once show a count cell whose index is count - 1.
     */
    public final void drawCell(Graphics g, int depth, Object itemObj, int index, int x, int y) {
        int list = this.commandMenu.getListIndex(depth);
        int px = this.commandMenu.itemWidth - this.commandMenu.scrollBarWidth - 6;
        if (list == 1) {
            Item item = (Item)itemObj;
            GameUtils.drawNumber(item.stats[2], false, 2, g, x + px, y);
        } else if (list == 2) {
            Item item = (Item)itemObj;
            byte count;
            if ((count = item.count) > 1) {
                Assets.getSheet("goodsnum").drawCell(g, count - 1, x + 8, y + 6);
                g.setClip(0, 0, 240, 320);
            }
        }

    }

    public final boolean showsLevel(int level) {
        int depth = this.commandMenu.depth;
        int itemIdx = this.commandMenu.getListIndex(depth);
        // Above level 0, only the menu at the current depth is drawn.
        if (level > 0 && this.commandMenu.depth != level) {
            return false;
        } else if (level == 0 && itemIdx == 3 && this.targetList.size() > 0 && ((Combatant)this.targetList.elementAt(0)).enemy) {
            return false;
        } else {
            return true;
        }
    }
}
