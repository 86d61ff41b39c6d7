/*
 * Runs a scripted game. Commands are string arrays held in a queue. runScript drains the queue and
 * applies each command to the party, items, money, map actors, sound or screen effects. Some
 * commands return early so the frame loop can show a message, wait out a delay, start a battle or
 * shop, or hold a black screen. Each frame, update counts down delays, runs the script when
 * nothing blocks it, hides or shows the map, and updates active scenes and the message box. render
 * paints those scenes and then overlays flashes, letterbox bars, a light mask and the black text
 * screen. Saves store the party, items, money and position in record stores, with a short form for
 * carry-over data.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * One instance is shared by every scene, mover and the message box, each of which is built with a
 * reference to it.
 */
public final class GameController {

   public MainCanvas canvas;
   /**
    * Combatant objects currently in the party, found by id through indexOfMember; "fplayer" and
    * "jplayer" move members between this and reserveMembers.
    */
   public Vector activeMembers = new Vector();
   public Vector reserveMembers = new Vector();
   public int money;
   /**
    * Result of the last "random" command, taken from GameUtils.randomInt with the command's bound.
    */
   public int randomValue;
   /**
    * Lets talkTo act only once until update clears it before the next script run.
    */
   private boolean talked;
   /**
    * Ten scratch slots that script commands address by index. They hold parsed records from
    * "caction" or an ObjectQueue from "cserial", and are read back by "saction", "sserial" and
    * "csprite". Slot 0 is cleared on every scene switch or scene entry, and "dserial" clears them
    * all.
    */
   private Object[] stateSlots = new Object[10];
   public MapScene map;
   /**
    * Indexed by scene id: 0 menu, 1 party, 2 shop, 3 battle, 4 map. Both switchScene and the
    * "stage" command use these ids.
    */
   private Scene[] scenes;
   /**
    * -1 until the first switchScene, so that call has no previous scene to deactivate.
    */
   private int currentScene = -1;
   public MessageBox messageBox = new MessageBox(this);
   private ConditionEvaluator conditions = new ConditionEvaluator(this);
   /**
    * Set by showMessage, but update overwrites it from blockCount before testing it.
    */
   private boolean waiting;
   private boolean stepped;
   /**
    * Reused one-element wrapper that lets a single command (a String[]) be queued by pushScript as
    * one item.
    */
   private Object[] singleArg = new Object[1];

   public byte saveVersion = 2;
   public String memberKey;
   public int verifyCount;
   public boolean verified;
   public int lastKey;
   public int choice;

   public int battleResult;
   public int battleField;
   public int battleRound;
   public int battleType;
   /**
    * Index 0 holds the number of the slot saved last, and indexes 1 to 3 hold the elapsed time
    * stored for each slot; the whole array is persisted in the "time" record.
    */
   public long[] timestamps = new long[4];

   private MenuScene menuScene;
   private PartyMenu partyMenu;
   private BattleScreen battleScene;
   private TradeScreen shopScene;
   /**
    * While above zero, update does not run the script; "black" raises it and render lowers it
    * again when the black screen ends.
    */
   public int blockCount;
   /**
    * Frames left before the script may resume; set by "delay" and by startBattle.
    */
   public int delayFrames;
   /**
    * While above zero the map is hidden; update only calls setVisible when this crosses zero,
    * using mapHidden to detect the change.
    */
   public int holdCount;
   private boolean mapHidden;
   private int blackFrames;
   /**
    * The whole "black" command; entries from index 2 on are the text lines render centres on the
    * black screen.
    */
   private String[] blackLines;
   private boolean filmMode;
   /**
    * Moves one step per rendered frame, toward larger values while filmMode is on and smaller
    * values otherwise, then is clamped with 7; each step makes the bars 3 pixels taller.
    */
   private int filmOffset;
   private boolean movieMode;
   private int flashFrames;
   private int flashR;
   private int flashG;
   private int flashB;

   public boolean maskOn = false;
   /**
    * Radius of the visible window in 16-pixel tiles; "mask 0" switches the mask off.
    */
   public int maskRadius = 6;
   /**
    * Picture drawn on the black screen. It is loaded under its own path as the asset key, and the
    * two offsets shift it from the screen centre.
    */
   private String imageName;
   private int imageOffsetX;
   private int imageOffsetY;
   /**
    * Position read from a full save and used to re-enter the map scene after loadGame.
    */
   public int savedScene;
   public int savedCol;
   public int savedRow;
   public int savedDir;
   public int savedMapState;
   /**
    * Key of the animation set used by actor 0. The default is one of the sets loadResources
    * registers, and the value is stored in full saves.
    */
   public String animationName = "4*2*3";
   public String spriteName;
   /**
    * Pending commands; the first entry of each String[] is the command name and the rest are its
    * arguments.
    */
   private ObjectQueue script = new ObjectQueue(256);

   /**
    * Reads persisted values, builds the five scenes, and queues a single "init" command, so
    * resources load on the first script run. loadTimestamp(0) reads the time record but, with slot
    * 0, does not move the timer base.
    */
   public GameController(MainCanvas canvas) {
      this.memberKey = GameUtils.loadUtf("member");
      this.verifyCount = GameUtils.loadInt("verify");
      this.lastKey = GameUtils.loadInt("last");
      this.canvas = canvas;
      this.setBusy(true, 0);
      this.menuScene = new MenuScene(this);
      this.partyMenu = new PartyMenu(this);
      this.shopScene = new TradeScreen(this);
      this.battleScene = new BattleScreen(this);
      this.map = new MapScene(this);
      this.scenes = new Scene[5];
      this.scenes[0] = this.menuScene;
      this.scenes[1] = this.partyMenu;
      this.scenes[2] = this.shopScene;
      this.scenes[3] = this.battleScene;
      this.scenes[4] = this.map;
      this.script.clear();
      this.script.add(new String[]{"init"});
      this.loadTimestamp(0);
      this.setBusy(false, 0);
   }

   /**
    * The second argument is ignored; only the loading flag on the canvas changes.
    */
   private void setBusy(boolean busy, int unused) {
      this.canvas.setLoading(busy);
   }

   public final void quit() {
      this.canvas.stop();
   }

   /**
    * Registers animation sets and movers under the names that "sanimation", "control" and
    * "csprite" look up. It then loads the event, property and item tables and the tile sheets,
    * calling System.gc between groups to keep peak memory low. The menu scene opens with mode 1
    * when MainCanvas.ready is already set, and otherwise with mode 0, after which the flag is set.
    */
   private void loadResources() {
      this.setBusy(true, 0);
      Assets.registerAnimation("1*1*1", new AnimationSet("1*1*1"));
      Assets.registerAnimation("1*1*2", new AnimationSet("1*1*2"));
      Assets.registerAnimation("4*1*1", new AnimationSet("4*1*1"));
      Assets.registerAnimation("4*2*2", new AnimationSet("4*2*2"));
      Assets.registerAnimation("4*2*3", new AnimationSet("4*2*3"));
      Assets.registerMover("still", new EntityMover(this));
      Assets.registerMover("manual", new PlayerSteering(this));
      Assets.registerMover("auto", new WanderMover(this));
      Assets.registerMover("serial", new SerialAction(this));
      GameUtils.openResource("/event.bin", -1);
      Assets.loadEventTable(GameUtils.resourceStream);
      GameUtils.closeResource();
      System.gc();
      GameUtils.openResource("/property.bin", -1);
      Assets.loadPropertyTable(GameUtils.resourceStream);
      GameUtils.closeResource();
      System.gc();
      GameUtils.openResource("/item.bin", -1);
      Assets.loadItemTable(GameUtils.resourceStream);
      GameUtils.closeResource();
      System.gc();
      Assets.loadTiles("/other/52.png", "charfaceb", 54, 60);
      Assets.loadTiles("/other/50.png", "charface", 40, 44);
      System.gc();
      Assets.loadTiles("/other/20.png", "itemicon", 16, 16);
      Assets.loadTiles("/other/21.png", "flag", 9, 9);
      Assets.loadTiles("/other/22.png", "star", 11, 12);
      Assets.loadTiles("/other/40.png", "ascii", 8, 16);
      Assets.loadTiles("/other/41.png", "statenum", 5, 7);
      Assets.loadTiles("/other/42.png", "goodsnum", 8, 11);
      Assets.loadTiles("/other/27.png", "border", 14, 14);
      Assets.loadTiles("/other/60.png", "mask", 16, 16);
      Assets.loadImage("/other/23.png", "shadow");
      Assets.loadTiles("/other/24.png", "cursor", 16, 16);
      System.gc();
      this.setBusy(false, 0);
      if (MainCanvas.ready) {
         this.switchScene(0, 1);
      } else {
         this.switchScene(0, 0);
         MainCanvas.ready = true;
      }

   }

   /**
    * Queues commands at the back, or ahead of everything queued when runFirst is true, by taking
    * the queued items out and re-adding them afterwards. A bare String[] counts as one command, so
    * a list of commands must be an Object[] of String[]. Null or empty input queues nothing and
    * returns false. Example: queue [A, B], pushScript([X], true) gives [X, A, B].
    */
   public final boolean pushScript(Object[] commands, boolean runFirst) {
      if (commands != null && commands.length >= 1) {
         if (commands instanceof String[]) {
            this.singleArg[0] = commands;
            commands = this.singleArg;
         }

         Object[] pending = null;
         int index;
         // when the new commands run first, the queued ones are taken out and appended afterwards
         if (runFirst && this.script.count > 0) {
            pending = new Object[this.script.count];

            for(index = 0; index < pending.length; ++index) {
               pending[index] = this.script.removeFirst();
            }
         }

         for(index = 0; index < commands.length; ++index) {
            this.script.add(commands[index]);
         }

         if (pending != null) {
            for(index = 0; index < pending.length; ++index) {
               this.script.add(pending[index]);
            }
         }

         return true;
      } else {
         return false;
      }
   }

   /**
    * Linear search by Combatant id; returns -1 when absent.
    */
   private static int indexOfMember(Vector members, int id) {
      for(int index = 0; index < members.size(); ++index) {
         if (((Combatant)members.elementAt(index)).id == id) {
            return index;
         }
      }

      return -1;
   }

   /**
    * Pops commands until the queue is empty or a command must hand control back to the frame loop.
    * Early returns happen for say, choose, info, fight, backward, saction, sserial, pcenter,
    * black, shop, delay, levelup, reset, init and halt. Every other command falls through, and the
    * next one runs in the same call.
    */
   private void runScript() {
      while(this.script.count >= 1) {
         String[] str = (String[])this.script.removeFirst();
         // When the condition holds, the "if" itself falls through, sets stepped and matches no
         // command, so its body runs next. A false condition discards commands up to its matching
         // "end".
         if (str[0].equals("if")) {
            int depth = 1;
            if (!this.conditions.evaluate(str[1])) {
               String[] skipped;
               // skip to the matching "end", counting nested "if" blocks
               do {
                  if ((skipped = (String[])this.script.removeFirst())[0].equals("if")) {
                     ++depth;
                  }

                  if (skipped[0].equals("end")) {
                     --depth;
                  }
               } while (skipped != null && depth != 0);
               continue;
            }
         }

         // An "end" left over from a taken branch is dropped without setting stepped.
         if (str[0].equals("end")) {
            continue;
         }

         // Set for every real command so stepOn can tell whether the step event did anything.
         this.stepped = true;
         int first;
         int second;
         // Drops every queued command, including any that were pushed behind the current event.
         if (str[0].equals("halt")) {
            this.script.clear();
            return;
         } else if (str[0].equals("say")) {
            // str[1] is the index of the speaking actor (below 0 means no speaker) and str[2] is
            // the text. The method returns so the message appears before later commands run.
            this.showMessage(Integer.parseInt(str[1]), str[2], null, false);
            return;
         } else if (str[0].equals("choose")) {
            this.showMessage(Integer.parseInt(str[1]), str[2], str[3], false);
            return;
         } else if (str[0].equals("info")) {
            this.showMessage(-1, str[1], null, true);
            return;
         } else if (str[0].equals("fight")) {
            this.startBattle(str);
            return;
         } else if (str[0].equals("trigger")) {
            // The event's commands go to the back of the queue, after anything already waiting.
            this.pushScript(Assets.getEvent(Integer.parseInt(str[1])), false);
         } else if (str[0].equals("item")) {
            first = Integer.parseInt(str[1]);
            second = Integer.parseInt(str[2]);
            Item item;
            // Item counts are capped at 9. Example: holding 7 and adding 5 makes second 2, so the
            // count becomes 9 and the limit notice is shown.
            if ((item = Assets.getItem(first)).count + second > 9) {
               second = 9 - item.count;
               this.showMessage(-1, "\u8be5\u7269\u54c1\u5df2\u8fbe\u4e0a\u9650", null, true);
            }

            Assets.addItem(first, second);
         } else if (str[0].equals("money")) {
            // Negative amounts subtract, and the total is floored at zero: 30 plus -50 gives 0.
            this.money += Integer.parseInt(str[1]);
            if (this.money < 0) {
               this.money = 0;
            }
         } else if (str[0].equals("backward")) {
            this.map.getActor(0).requestTurn();
            return;
         } else if (str[0].equals("map")) {
            this.map.editMap(Integer.parseInt(str[1]), Integer.parseInt(str[2]), Integer.parseInt(str[3]), Integer.parseInt(str[4]));
         } else if (str[0].equals("random")) {
            this.randomValue = GameUtils.randomInt(Integer.parseInt(str[1]));
         } else if (str[0].equals("caction")) {
            // Stores the records parsed from str[2], split with '/' and ',', in slot str[1].
            this.stateSlots[Integer.parseInt(str[1])] = GameUtils.splitRecords(str[2], '/', ',');
         } else if (str[0].equals("saction")) {
            // Gives actor str[1] the records from slot str[2] as its args; talkTo only reacts to
            // actors whose args are non-empty.
            this.map.getActor(Integer.parseInt(str[1])).args = (Object[])this.stateSlots[Integer.parseInt(str[2])];
            return;
         } else if (str[0].equals("cserial")) {
            // Same parsing as "caction", but the records are wrapped in an ObjectQueue for
            // "sserial" or "csprite" to use.
            this.stateSlots[Integer.parseInt(str[1])] = new ObjectQueue(GameUtils.splitRecords(str[2], '/', ','));
         } else if (str[0].equals("sserial")) {
            this.map.getActor(Integer.parseInt(str[1])).setSteps((ObjectQueue)this.stateSlots[Integer.parseInt(str[2])]);
            return;
         } else if (str[0].equals("dserial")) {
            for(first = 0; first < this.stateSlots.length; ++first) {
               this.stateSlots[first] = null;
            }

            System.gc();
         } else if (str[0].equals("scenter")) {
            this.map.cameraTarget = this.map.getActor(Integer.parseInt(str[1]));
         } else if (str[0].equals("pcenter")) {
            first = Integer.parseInt(str[1]);
            second = Integer.parseInt(str[2]);
            int third = Integer.parseInt(str[3]);
            // Converts a tile to a pixel point 8 pixels across and 12 down inside the 16-pixel
            // tile: column 3, row 2 gives (56, 44).
            this.map.panTo(first * 16 + 8, second * 16 + 12, third);
            return;
         } else if (str[0].equals("csprite")) {
            this.addSprite(str);
         } else if (str[0].equals("dsprite")) {
            this.map.removeActor(Integer.parseInt(str[1]));
         } else if (str[0].equals("control")) {
            // The mover is looked up by a name registered in loadResources: "still", "manual",
            // "auto" or "serial".
            this.map.getActor(Integer.parseInt(str[1])).setState(Assets.getMover(str[2]));
         } else if (str[0].equals("msprite")) {
            first = Integer.parseInt(str[1]);
            second = Integer.parseInt(str[2]);
            int third = Integer.parseInt(str[3]);
            byte direction = (byte)Integer.parseInt(str[4]);
            this.map.getActor(first).moveTo(second, third, direction);
         } else if (str[0].equals("aplayer")) {
            first = Integer.parseInt(str[1]);
            // The id is checked in both groups, so no member id appears twice across the party and
            // reserve.
            if (indexOfMember(this.activeMembers, first) < 0 && indexOfMember(this.reserveMembers, first) < 0) {
               this.activeMembers.addElement(new Combatant(first, false));
            }
         } else if (str[0].equals("dplayer")) {
            // Only active members are removed; a member in reserve is left there.
            first = Integer.parseInt(str[1]);
            if ((second = indexOfMember(this.activeMembers, first)) >= 0) {
               this.activeMembers.removeElementAt(second);
            }
         } else if (str[0].equals("fplayer")) {
            // Moves the member from the active group to the end of the reserve, keeping its
            // Combatant object and stats.
            first = Integer.parseInt(str[1]);
            if ((second = indexOfMember(this.activeMembers, first)) >= 0) {
               this.reserveMembers.addElement(this.activeMembers.elementAt(second));
               this.activeMembers.removeElementAt(second);
            }
         } else if (str[0].equals("jplayer")) {
            // Reverse of "fplayer": brings a reserve member back to the end of the active group.
            first = Integer.parseInt(str[1]);
            if ((second = indexOfMember(this.reserveMembers, first)) >= 0) {
               this.activeMembers.addElement(this.reserveMembers.elementAt(second));
               this.reserveMembers.removeElementAt(second);
            }
         } else if (str[0].equals("sanimation")) {
            AnimationSet animation;
            // An unknown animation name changes nothing, so animationName keeps matching what
            // actor 0 actually uses.
            if ((animation = Assets.getAnimation(str[1])) != null) {
               this.map.getActor(0).setRenderer(animation);
               this.animationName = str[1];
            }
         } else if (str[0].equals("splayer")) {
            this.spriteName = new StringBuffer().append("sprite_").append(str[1]).toString();
            this.map.setPlayerSprite(this.spriteName);
         } else if (str[0].equals("state")) {
            this.setPartyHpMp(Integer.parseInt(str[1]), Integer.parseInt(str[2]));
         } else if (str[0].equals("stage")) {
            // str[1] is a scene id from the scenes array, and str[2] is the mode handed to the
            // scenes.
            this.switchScene(Integer.parseInt(str[1]), Integer.parseInt(str[2]));
         } else if (str[0].equals("scene")) {
            this.enterScene(Integer.parseInt(str[1]), Integer.parseInt(str[2]), Integer.parseInt(str[3]), Integer.parseInt(str[4]));
         } else {
            if (str[0].equals("black")) {
               // Raises both counters together: blockCount pauses the script and holdCount hides
               // the map. render lowers both after blackFrames frames.
               this.blackFrames = Integer.parseInt(str[1]);
               this.blackLines = str;
               ++this.holdCount;
               ++this.blockCount;
               return;
            }

            if (str[0].equals("shop")) {
               this.startShop(str);
               return;
            }

            if (str[0].equals("magic")) {
               // str[1] "1" learns and anything else forgets; str[2] is the member id and str[3]
               // the skill id.
               this.setMemberSkill(Integer.parseInt(str[2]), str[1].equals("1"), Integer.parseInt(str[3]));
            } else if (str[0].equals("equip")) {
               // An unknown member skips the rest of this command through continue.
               if ((first = indexOfMember(this.activeMembers, Integer.parseInt(str[1]))) == -1) {
                  continue;
               }

               Combatant member = (Combatant)this.activeMembers.elementAt(first);
               Item item = Assets.getItem(Integer.parseInt(str[2]));
               // A missing fourth field or "1" equips. Otherwise the item is unequipped only if it
               // is the one in its slot, where the slot index is item.type - 10.
               if (str.length < 4 || str[3].equals("1")) {
                  member.equip(item, true);
                  continue;
               }

               if (member.equipment[item.type - 10] == item.id) {
                  member.equip(item, false);
               }
            } else if (str[0].equals("psound")) {
               SoundPlayer.getInstance().play(str[1], Integer.parseInt(str[2]));
            } else if (str[0].equals("ssound")) {
               SoundPlayer.getInstance().stop();
            } else if (str[0].equals("csound")) {
               SoundPlayer.getInstance().setVolume(Integer.parseInt(str[1]));
            } else if (str[0].equals("delay")) {
               this.delayFrames = Integer.parseInt(str[1]);
               return;
            } else if (str[0].equals("show")) {
               this.map.getActor(Integer.parseInt(str[1])).visible = str[2].equals("1");
            } else if (str[0].equals("flash")) {
               // render fills the whole screen with this colour on each frame while the counter
               // runs down.
               this.flashFrames = Integer.parseInt(str[1]);
               this.flashR = Integer.parseInt(str[2]);
               this.flashG = Integer.parseInt(str[3]);
               this.flashB = Integer.parseInt(str[4]);
            } else if (str[0].equals("film")) {
               this.filmMode = str[1].equals("1");
            } else if (str[0].equals("movie")) {
               this.movieMode = str[1].equals("1");
            } else {
               // Matched with endsWith, so any command name ending in "levelup" or "push" takes
               // these branches.
               if (str[0].endsWith("levelup")) {
                  this.levelUpMembers(Integer.parseInt(str[1]));
                  return;
               }

               if (str[0].endsWith("push")) {
                  // Pushes actor str[1] one tile directly away from actor 0, testing columns
                  // before rows. Example: leader at column 4 and target at column 5, row 3, so the
                  // target tries column 6, row 3 and moves only if that tile is walkable.
                  Actor leader = this.map.getActor(0);
                  Actor target = this.map.getActor(Integer.parseInt(str[1]));
                  int col = target.col;
                  int row = target.row;
                  if (leader.col < col) {
                     ++col;
                  } else if (leader.col > col) {
                     --col;
                  } else if (leader.row < row) {
                     ++row;
                  } else if (leader.row > row) {
                     --row;
                  }

                  if (GameUtils.isWalkable(target, col, row)) {
                     target.moveTo(col, row, target.animIndex);
                  }
               } else if (str[0].equals("mask")) {
                  // A radius of 0 turns the mask off, and any other value turns it on with that
                  // radius.
                  this.maskRadius = Integer.parseInt(str[1]);
                  this.maskOn = this.maskRadius != 0;
               } else if (str[0].equals("image")) {
                  // With no arguments the current picture is unloaded. Otherwise the previous
                  // picture is unloaded and the new one loads with offsets str[2] and str[3].
                  if (str.length == 1) {
                     if (this.imageName != null) {
                        Assets.unloadImage(this.imageName);
                        this.imageName = null;
                     }
                  } else {
                     if (this.imageName != null) {
                        Assets.unloadImage(this.imageName);
                     }

                     Assets.loadImage(str[1], str[1]);
                     this.imageName = str[1];
                     this.imageOffsetX = Integer.parseInt(str[2]);
                     this.imageOffsetY = Integer.parseInt(str[3]);
                  }
               } else if (str[0].equals("register")) {
                  // Only "register" adds the amount to the persisted verify count; "buy" just
                  // sends.
                  this.payBySms(Integer.parseInt(str[1]), true);
               } else if (str[0].equals("buy")) {
                  this.payBySms(Integer.parseInt(str[1]), false);
               } else if (str[0].equals("save")) {
                  this.saveCarryOver();
               } else if (str[0].equals("load")) {
                  this.loadCarryOver();
               } else {
                  if (str[0].equals("reset")) {
                     // Returns after restarting the canvas, leaving any remaining queued commands
                     // unexecuted by this call.
                     this.canvas.restart();
                     return;
                  }

                  if (str[0].equals("init")) {
                     this.loadResources();
                     return;
                  }
               }
            }
         }
      }
   }

   /**
    * Picks the primary number and prefix when amount is 1 and the backup pair otherwise. The
    * message is extended according to the GameConfig flags, then sent. verified keeps the send
    * result. When count is true and the send succeeded, amount is added to verifyCount and saved
    * under "verify".
    */
   private void payBySms(int amount, boolean count) {
      String number;
      String message;
      if (amount == 1) {
         number = GameConfig.primarySmsNumber;
         message = GameConfig.primarySmsPrefix;
      } else {
         number = GameConfig.backupSmsNumber;
         message = GameConfig.backupSmsPrefix;
      }

      if (!GameConfig.allowGprs) {
         message = new StringBuffer().append(message).append("regI0000000000000002I").append(GameConfig.clientId).append("I").append(GameConfig.clientType).toString();
      } else if (GameConfig.forceSmsSync) {
         message = new StringBuffer().append(message).append(GameConfig.clientType).toString();
      }

      this.verified = GameUtils.sendSms(number, message);
      if (this.verified && count) {
         this.verifyCount += amount;
         GameUtils.saveInt("verify", this.verifyCount);
      }

   }

   /**
    * Skill ids live in member.skills, where 0 marks a free slot. Learning does nothing if the
    * skill is already known or no slot is free. Forgetting sets the skill's slot back to 0. An id
    * not in the active group changes nothing.
    */
   public final void setMemberSkill(int memberId, boolean learn, int skillId) {
      int index;
      if ((index = indexOfMember(this.activeMembers, memberId)) == -1) {
         return;
      }

      Combatant member = (Combatant)this.activeMembers.elementAt(index);
      if (learn) {
         if (indexOfSkill(member.skills, skillId) >= 0) {
            return;
         }

         int freeSlot;
         if ((freeSlot = indexOfSkill(member.skills, 0)) >= 0) {
            member.skills[freeSlot] = (short)skillId;
            return;
         }
      } else {
         int existing;
         if ((existing = indexOfSkill(member.skills, skillId)) >= 0) {
            member.skills[existing] = 0;
         }
      }
   }

   /**
    * Returns the first index holding skillId, or -1; called with 0 it finds a free slot.
    */
   private static int indexOfSkill(short[] skills, int skillId) {
      for(int index = 0; index < skills.length; ++index) {
         if (skills[index] == skillId) {
            return index;
         }
      }

      return -1;
   }

   /**
    * Reads the fields in order: str[1] battle field, str[2] type, str[3] background suffix, str[4]
    * enemy count n, then n enemy ids. An optional str[5 + n] follows, split with '&' and '@'. For
    * n = 2 the enemies are str[5] and str[6], and the extra text is str[7]. Active members are
    * added before the enemies.
    */
   private void startBattle(String[] str) {
      this.battleField = Integer.parseInt(str[1]);
      this.battleType = Integer.parseInt(str[2]);
      this.battleScene.backgroundName = new StringBuffer().append("effect_").append(str[3]).toString();
      for(int index = 0; index < this.activeMembers.size(); ++index) {
         this.battleScene.addFighter((Combatant)this.activeMembers.elementAt(index));
      }

      int enemyCount = Integer.parseInt(str[4]);
      for(int index = 0; index < enemyCount; ++index) {
         this.battleScene.addFighter(new Combatant(Integer.parseInt(str[index + 5]), true));
      }

      if (str.length > enemyCount + 5) {
         Object[] parts;
         // The first record's lines go to pendingEvents, and the lines of a second record, if
         // present, go to pendingMessages.
         String[] openingLines = (String[])(parts = GameUtils.splitRecords(str[enemyCount + 5], '&', '@'))[0];
         for(int index = 0; index < openingLines.length; ++index) {
            this.battleScene.pendingEvents.add(openingLines[index]);
         }

         if (parts.length > 1) {
            String[] closingLines = (String[])parts[1];
            for(int index = 0; index < closingLines.length; ++index) {
               this.battleScene.pendingMessages.add(closingLines[index]);
            }
         }
      }

      // Gives the battle scene 14 frames before the script can continue.
      this.delayFrames = 14;
      this.switchScene(3, 0);
   }

   /**
    * Mode 0 means buying, with the goods' item ids read from str[2] onward. Any other mode means
    * selling and leaves itemIds as they were.
    */
   private void startShop(String[] str) {
      if (Integer.parseInt(str[1]) == 0) {
         this.shopScene.buying = true;
         int[] goods = new int[str.length - 2];
         for(int index = 2; index < str.length; ++index) {
            goods[index - 2] = Integer.parseInt(str[index]);
         }

         this.shopScene.itemIds = goods;
      } else {
         this.shopScene.buying = false;
      }

      this.switchScene(2, 0);
   }

   /**
    * For hp or mp, a value of 0 or more sets the current amount directly. A value of -1 refills it
    * from column 3 of stat 2 or stat 4. Any other negative value leaves it as it is. An hp of 0
    * leaves the member fainted. Every active member is changed.
    */
   public final void setPartyHpMp(int hp, int mp) {
      for(int index = 0; index < this.activeMembers.size(); ++index) {
         Combatant member = (Combatant)this.activeMembers.elementAt(index);
         if (hp >= 0) {
            member.setStat(3, 0, hp, true);
            if (hp > 0) {
               member.dead = false;
            } else {
               member.dead = true;
            }
         }

         if (hp == -1) {
            // Column 3 is the derived total that levelUpMembers recomputes as (column 0 + column
            // 1) * column 2 / 100, so refilling copies the current maximum.
            member.setStat(3, 0, member.getStat(2, 3), true);
            member.dead = false;
         }

         if (mp >= 0) {
            member.setStat(5, 0, mp, true);
         }

         if (mp == -1) {
            member.setStat(5, 0, member.getStat(4, 3), true);
         }
      }

   }

   /**
    * Reads scene record sceneId from scene.bin into the map and places the leader at the given
    * tile and direction. The map's enter events are put ahead of the pending commands, so they run
    * before whatever followed the "scene" command. The resource closes only after the map has read
    * from it.
    */
   private void enterScene(int sceneId, int col, int row, int dir) {
      this.setBusy(true, 0);
      this.stateSlots[0] = null;
      GameUtils.openResource("/scene.bin", sceneId);
      this.map.load(GameUtils.resourceStream, sceneId, col, row, dir);
      this.mapHidden = false;
      if (this.map.enterEvents != null) {
         this.pushScript(this.map.enterEvents, true);
      }

      GameUtils.closeResource();
      System.gc();
      KeyInput.reset();
      this.setBusy(false, 0);
   }

   /**
    * The busy flag follows the new scene's enabled flag. The old scene is deactivated with the
    * same mode, and the new scene's stage is set before it is activated, then input is reset.
    */
   public final void switchScene(int sceneId, int mode) {
      this.setBusy(this.scenes[sceneId].enabled, 0);
      this.stateSlots[0] = null;
      if (this.currentScene != -1) {
         this.scenes[this.currentScene].setActive(false, mode);
      }

      this.scenes[sceneId].stage = mode;
      this.scenes[sceneId].setActive(true, mode);
      this.currentScene = sceneId;
      KeyInput.reset();
      this.setBusy(false, 0);
   }

   /**
    * Needs 17 fields, str[0] to str[16]. str[12] and str[14] are stateSlots indexes for the step
    * queue and action records, so "cserial" and "caction" must fill them first. A slot of the
    * wrong type fails the cast. The sprite sheet loads from sprite.bin with cell size str[15] by
    * str[16], and its name is kept in map.spriteNames.
    */
   private void addSprite(String[] str) {
      int id = Integer.parseInt(str[1]);
      String name = str[2];
      int col = Integer.parseInt(str[3]);
      int row = Integer.parseInt(str[4]);
      byte arg5 = (byte)Integer.parseInt(str[5]);
      byte arg6 = (byte)Integer.parseInt(str[6]);
      byte arg7 = (byte)Integer.parseInt(str[7]);
      byte arg8 = (byte)Integer.parseInt(str[8]);
      AnimationSet animation = Assets.getAnimation(str[9]);
      String sprite = new StringBuffer().append("sprite_").append(str[10]).toString();
      EntityMover mover = Assets.getMover(str[11]);
      ObjectQueue serial = (ObjectQueue)this.stateSlots[Integer.parseInt(str[12])];
      byte arg13 = (byte)Integer.parseInt(str[13]);
      Object[] actions = (Object[])this.stateSlots[Integer.parseInt(str[14])];
      this.map.spriteNames.addElement(sprite);
      Assets.loadTiles("/sprite.bin", sprite, Integer.parseInt(str[15]), Integer.parseInt(str[16]));
      Actor actor;
      (actor = new Actor(id, name, col, row, arg5, arg6, arg7, arg8, animation, sprite, mover, serial, arg13, actions)).setMap(this.map.mapWidth, this.map.mapHeight, this.map.tileData);
      this.map.addActor(actor);
   }

   public final void showMessage(int speakerId, String text, String choices, boolean autoClose) {
      // A speakerId below 0 shows the text without a speaker name. Setting waiting makes update
      // hold the script until the box is done.
      String speaker = speakerId >= 0 ? this.map.getActor(speakerId).name : null;
      this.messageBox.show(speaker, text, choices, autoClose);
      this.waiting = true;
   }

   /**
    * With a target stream, writes into it and skips the location checks and the record store
    * (saveCarryOver uses this). Without one, refuses when map.saveAllowed is false or the leader
    * stands on a listed spot, then stores under "record" plus the slot. Each group is written as
    * its size followed by an id and data per member. Returns null on success or an error string.
    */
   public final String saveGame(int slot, DataOutputStream target) {
      DataOutputStream out = null;
      ByteArrayOutputStream buffer = new ByteArrayOutputStream(10240);
      if (target == null) {
         out = new DataOutputStream(buffer);
      }

      Actor leader = this.map.getActor(0);
      if (target != null) {
         out = target;
      } else {
         if (!this.map.saveAllowed) {
            return "\u6b64\u573a\u666f\u4e0d\u80fd";
         }

         // noSavePoints is a flat list of (column, row) pairs: {3, 4, 10, 2} blocks tiles (3, 4)
         // and (10, 2).
         for(int index = 0; index < this.map.noSavePoints.length / 2; ++index) {
            if (leader.col == this.map.noSavePoints[index * 2] && leader.row == this.map.noSavePoints[index * 2 + 1]) {
               return "\u6b64\u4f4d\u7f6e\u4e0d\u80fd";
            }
         }

         buffer = new ByteArrayOutputStream(10240);
         out = new DataOutputStream(buffer);
      }

      try {
         Vector[] groups = new Vector[]{this.activeMembers, this.reserveMembers};

         for(int group = 0; group < groups.length; ++group) {
            out.writeInt(groups[group].size());

            for(int index = 0; index < groups[group].size(); ++index) {
               Combatant member = (Combatant)groups[group].elementAt(index);
               out.writeInt(member.id);
               member.write(out);
            }
         }

         // This short form is what saveCarryOver stores; loadGame reads it back when its slot is also
         // -1.
         if (slot == -1) {
            Assets.writeItems(out);
            out.writeInt(this.money);
            return null;
         } else {
            // loadGame reads these fields in exactly this order, so any change here must be
            // mirrored there.
            Assets.writeVariables(out, target != null);
            Assets.writeItems(out);
            out.writeInt(this.money);
            out.writeUTF(this.animationName);
            out.writeUTF(this.spriteName);
            out.writeByte(this.saveVersion);
            out.writeInt(this.map.sceneId);
            out.writeInt(leader.col);
            out.writeInt(leader.row);
            out.writeInt(leader.dir);
            out.writeInt(this.map.mapState);
            if (target != null) {
               return null;
            } else {
               byte[] data = buffer.toByteArray();
               // Slot 2 is stored as "record2". The timestamp for the slot is saved even when the
               // record write fails, and the result decides the return value.
               boolean saved = GameUtils.saveRecord(new StringBuffer().append("record").append(slot).toString(), data, data.length);
               this.saveTimestamp(slot);
               Assets.onSaved();
               return saved ? null : "\u6587\u4ef6\u9519\u8bef";
            }
         }
      } catch (Exception ex) {
         return "\u5b58\u6863\u5931\u8d25";
      }
   }

   /**
    * Reads back what saveGame wrote. Without a stream it loads "record" plus the slot and returns
    * an error string when that record is missing or empty. Both groups are emptied before their
    * members are read, so a failure partway leaves the party partly replaced. Any exception
    * returns an error string.
    */
   public final String loadGame(int slot, DataInputStream dataInputStream) {
      DataInputStream in;
      try {
         if (dataInputStream != null) {
            in = dataInputStream;
         } else {
            byte[] data;
            if ((data = GameUtils.loadRecord(new StringBuffer().append("record").append(slot).toString())) == null || data.length < 1) {
               return "\u65e0\u6548\u5b58\u6863";
            }

            in = new DataInputStream(new ByteArrayInputStream(data));
         }

         Vector[] groups = new Vector[]{this.activeMembers, this.reserveMembers};

         for(int group = 0; group < groups.length; ++group) {
            int count = in.readInt();
            groups[group].removeAllElements();

            for(int index = 0; index < count; ++index) {
               Combatant member = new Combatant(in.readInt(), false);
               member.read(in);
               groups[group].addElement(member);
            }
         }

         // Slot -1 matches the short form: items and money only, with no position or scene change.
         if (slot != -1) {
            Assets.readVariables(in, dataInputStream != null);
            Assets.readItems(in, dataInputStream != null);
            this.money = in.readInt();
            this.animationName = in.readUTF();
            this.spriteName = in.readUTF();
            this.saveVersion = in.readByte();
            this.savedScene = in.readInt();
            this.savedCol = in.readInt();
            this.savedRow = in.readInt();
            this.savedDir = in.readInt();
            this.savedMapState = in.readInt();
            // Only a load from the record store moves the game: it opens the map scene, enters the
            // saved scene, and then assigns mapState after enterScene has reloaded the map.
            if (dataInputStream == null) {
               this.switchScene(4, 0);
               this.enterScene(this.savedScene, this.savedCol, this.savedRow, this.savedDir);
               this.map.mapState = this.savedMapState;
               this.loadTimestamp(slot);
            }
         } else {
            Assets.readItems(in, dataInputStream != null);
            this.money = in.readInt();
         }

         return null;
      } catch (Exception ex) {
         return "\u8bfb\u6863\u5931\u8d25";
      }
   }

   /**
    * Stores the elapsed time for the slot, records the slot number in index 0, and writes all four
    * values as non-negative longs to the "time" record. Slot 2, for example, sets timestamps[2] to
    * the elapsed time and timestamps[0] to 2. Write errors are ignored.
    */
   private void saveTimestamp(int slot) {
      this.timestamps[slot] = GameUtils.getElapsedTime();
      this.timestamps[0] = slot;
      ByteArrayOutputStream buffer = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(buffer);

      try {
         for(int index = 0; index < this.timestamps.length; ++index) {
            this.timestamps[index] = Math.abs(this.timestamps[index]);
            out.writeLong(this.timestamps[index]);
         }
      } catch (Exception ex) {
         ;
      }

      byte[] data = buffer.toByteArray();
      GameUtils.saveRecord("time", data, data.length);
   }

   /**
    * Without a "time" record nothing changes. A read error resets the timer base to 0. Then a slot
    * above 0 sets the timer base from that slot's stored time.
    */
   private void loadTimestamp(int slot) {
      byte[] data;
      if ((data = GameUtils.loadRecord("time")) != null) {
         ByteArrayInputStream buffer = new ByteArrayInputStream(data);
         DataInputStream in = new DataInputStream(buffer);

         try {
            for(int index = 0; index < this.timestamps.length; ++index) {
               this.timestamps[index] = in.readLong();
            }
         } catch (Exception ex) {
            GameUtils.setTimerBase(0L);
         }

         if (slot > 0) {
            GameUtils.setTimerBase(this.timestamps[slot]);
         }
      }

   }

   /**
    * Acts at most once between script runs, because update clears talked before each runScript.
    */
   public final void talkTo(int actorId, int direction) {
      if (!this.talked) {
         this.talked = true;
         Actor actor;
         // Only actors given non-empty args, as by "saction", record the direction they were
         // talked to from.
         if ((actor = this.map.getActor(actorId)).args != null) {
            if (actor.args.length > 0) {
               actor.markDirection(direction);
            }

         }
      }
   }

   public final void updateMap() {
      this.map.refresh();
   }

   /**
    * Returns true only when the step event ran at least one command other than "if" or "end".
    */
   public final boolean stepOn(int col, int row) {
      // The tile's event is queued at the back, and runScript then drains the whole queue, not
      // only this event.
      this.pushScript(this.map.eventAt(col, row), false);
      // Cleared after queueing and before running, so only commands run by this call can set it.
      this.stepped = false;
      this.runScript();
      if (this.stepped) {
         return true;
      } else {
         return false;
      }
   }

   public final int getLeaderDir() {
      return this.map.getActor(0).dir;
   }

   public final void tickMap() {
      this.map.tick();
   }

   public final void update() {
      // Recomputed here each frame, which discards the value showMessage set.
      this.waiting = this.blockCount > 0;
      if (this.delayFrames > 0) {
         --this.delayFrames;
      }

      // The script runs only when nothing blocks, no delay is left and commands are queued. talked
      // is cleared first, so talkTo can act once per run.
      if (!this.waiting && this.delayFrames == 0 && this.script.count > 0) {
         this.talked = false;
         this.runScript();
      }

      if (this.holdCount > 0 && !this.mapHidden) {
         this.map.setVisible(false);
         this.mapHidden = true;
      }

      if (this.holdCount == 0 && this.mapHidden) {
         this.map.setVisible(true);
         this.mapHidden = false;
      }

      // Every active scene updates, in index order, and more than one may be active at once.
      for(int index = 0; index < this.scenes.length; ++index) {
         if (this.scenes[index] != null && this.scenes[index].active) {
            this.scenes[index].update();
         }
      }

      this.messageBox.update();
   }

   /**
    * Paints active scenes in index order, then overlays on a 240 by 320 screen in order: flash,
    * film bars, movie bars, mask, message box, and the black screen on top.
    */
   public final void render(Graphics g) {
      for(int index = 0; index < this.scenes.length; ++index) {
         if (this.scenes[index] != null && this.scenes[index].active) {
            this.scenes[index].paint(g);
         }
      }

      g.setClip(0, 0, 240, 320);
      if (this.flashFrames > 0) {
         --this.flashFrames;
         g.setColor(this.flashR, this.flashG, this.flashB);
         g.fillRect(0, 0, 240, 320);
      }

      if (this.filmMode) {
         ++this.filmOffset;
      } else {
         --this.filmOffset;
      }

      // At 7 the bars are 21 pixels tall at both top and bottom; they are drawn only over the map
      // scene.
      this.filmOffset = GameUtils.clamp(this.filmOffset, 7);
      if (this.filmOffset > 0 && this.currentScene == 4) {
         int barHeight = this.filmOffset * 3;
         g.setColor(0);
         g.fillRect(0, 0, 240, barHeight);
         g.fillRect(0, 320 - barHeight, 240, barHeight);
      }

      // Leaves only the band from y 112 to 208, 96 pixels tall, visible.
      if (this.movieMode && this.currentScene == 4) {
         g.setColor(0);
         g.fillRect(0, 0, 240, 112);
         g.fillRect(0, 208, 240, 112);
      }

      // darkens everything outside a square around the leading actor
      if (this.maskOn && this.currentScene == 4) {
         g.setColor(0);
         Actor leader = this.map.getActor(0);
         // The centre sits 8 pixels, half a tile, inside actor 0's on-screen position. With the
         // default radius 6 the window is 96 pixels each way from it, and cells 0 to 3 of the
         // "mask" sheet are drawn in the window's four inner corners.
         int centerX = leader.pixelX + this.map.scrollX + 8;
         int centerY = leader.pixelY + this.map.scrollY + 8;
         int radius = this.maskRadius * 16;
         int top = Math.min(0, centerY - radius);
         int left = Math.min(0, centerX - radius);
         int right = Math.max(240, centerX + radius);
         int bottom = Math.max(320, centerY + radius);
         g.fillRect(left, top, centerX - radius - left, 320);
         g.fillRect(centerX + radius, top, right - (centerX + radius), 320);
         g.fillRect(0, top, 240, centerY - radius);
         g.fillRect(0, centerY + radius, 240, bottom);
         TileSheet corners = Assets.getSheet("mask");
         corners.drawCell(g, 0, centerX - radius, centerY - radius);
         corners.drawCell(g, 1, centerX + radius - 16, centerY - radius);
         corners.drawCell(g, 2, centerX - radius, centerY + radius - 16);
         corners.drawCell(g, 3, centerX + radius - 16, centerY + radius - 16);
         g.setClip(0, 0, 240, 320);
      }

      this.messageBox.render(g);
      if (this.blackFrames > 0) {
         g.setColor(0);
         g.fillRect(0, 0, 240, 320);
         if (this.imageName != null) {
            TileSheet picture = Assets.getSheet(this.imageName);
            int posX = (240 - picture.getWidth()) / 2;
            int posY = (320 - picture.getHeight()) / 2;
            picture.draw(g, posX + this.imageOffsetX, posY + this.imageOffsetY);
         }

         g.setColor(16777215);
         // Lines are 21 pixels apart and horizontally centred by their text width. With three
         // lines textHeight is 54, so the first line is drawn at y = (320 - 54) / 2 - 3 = 130.
         int textHeight = 18 * (this.blackLines.length - 2);

         for(int line = 2; line < this.blackLines.length; ++line) {
            GameUtils.drawWrappedText(this.blackLines[line], 999, 0, 0, g, (240 - GameUtils.textWidth(this.blackLines[line])) / 2, (320 - textHeight) / 2 + (line - 2) * 21 - 3);
         }

         // The last black frame releases the counters "black" took, letting update resume the
         // script and show the map again.
         if (--this.blackFrames <= 0) {
            --this.blockCount;
            --this.holdCount;
            this.blackLines = null;
         }
      }

   }

   /**
    * Skips locked members. A member whose stat 0 is below 70 gets level applied to stat 1 column
    * 4, and reaching stat 1 column 0 raises stat 0 by one. At most one level is gained per call,
    * keeping the remainder modulo the old threshold. Example growth at new level 5: stat 2 of 200
    * becomes 200 + 1200 / 150 + 1 = 209, and stat 6 of 50 becomes 51 + 2 = 53.
    */
   private void levelUpMembers(int level) {
      Vector vector = new Vector();
      for(int index = 0; index < this.activeMembers.size(); ++index) {
         Combatant member;
         if ((member = (Combatant)this.activeMembers.elementAt(index)).locked) {
            continue;
         }

         if (member.getStat(0, 0) < 70) {
            member.setStat(1, 4, level, false);
         }

         if (member.getStat(1, 4) >= member.getStat(1, 0)) {
            member.setStat(0, 0, 1, false);
            member.setStat(1, 4, member.getStat(1, 4) % member.getStat(1, 0), true);
            // The next threshold comes from GameUtils.levelThreshold for the new level.
            member.setStat(1, 0, GameUtils.levelThreshold(member.getStat(0, 0)), true);
            int lvl = member.getStat(0, 0);
            int value = member.getStat(2, 0);
            member.setStat(2, 0, value + value * (lvl + 1) / (lvl * 30) + 1, true);
            value = member.getStat(4, 0);
            member.setStat(4, 0, value + value * (lvl + 1) / (lvl * 28) + 1, true);
            member.setStat(6, 0, member.getStat(6, 0) * 103 / 100 + 2, true);
            member.setStat(7, 0, member.getStat(7, 0) * 103 / 100 + 1, true);
            member.setStat(8, 0, member.getStat(8, 0) * 103 / 100 + 1, true);
            member.setStat(9, 0, member.getStat(9, 0) * 102 / 100 + 1, true);
            member.setStat(10, 0, member.getStat(10, 0) * 103 / 100 + 1, true);

            for(int index_2 = 2; index_2 < member.stats.length; ++index_2) {
               member.stats[index_2][3] = (member.stats[index_2][0] + member.stats[index_2][1]) * member.stats[index_2][2] / 100;
            }

            // After the derived totals are recomputed, the member is revived and hp and mp are
            // refilled to them.
            member.setStat(3, 0, member.getStat(2, 3), true);
            member.setStat(5, 0, member.getStat(4, 3), true);
            member.dead = false;
            vector.addElement(new String[]{"info", new StringBuffer().append(member.name).append("(\u7b49\u7ea7\u63d0\u5347").toString()});
            short[] array;
            int currentLevel = member.getStat(0, 0);
            // pairs of (level, skill item id) learned at that level
            for(int index3 = 0; index3 < (array = GameConfig.skillTable[member.id]).length; index3 += 2) {
               if (array[index3] == currentLevel) {
                  Item item = Assets.getItem(array[index3 + 1]);
                  this.setMemberSkill(member.id, true, item.id);
                  vector.addElement(new String[]{"info", new StringBuffer().append("\u4e60\u5f97(").append(item.name).toString()});
               }
            }
         }
      }

      // Pushing from last to first, each ahead of the queue, keeps the notices in their original
      // order in front of pending commands: [M1, M2] ends as [M1, M2, ...].
      for(int index_3 = vector.size() - 1; index_3 >= 0; --index_3) {
         this.pushScript((String[]) vector.elementAt(index_3), true);
      }

   }

   /**
    * Refills the live party's hp and mp before writing, so this changes the current game as well
    * as the save. A title string comes first, then the short slot -1 save. Any failure is
    * swallowed.
    */
   private void saveCarryOver() {
      this.setPartyHpMp(-1, -1);
      ByteArrayOutputStream buffer = new ByteArrayOutputStream(10240);
      DataOutputStream out = new DataOutputStream(buffer);

      try {
         out.writeUTF("\u5f69\u8679\u57ce\u58213\u5ef6\u7eed\u5b58\u6863");
         if (this.saveGame(-1, out) != null) {
            throw new RuntimeException();
         }

         byte[] data = buffer.toByteArray();
         if (!GameUtils.saveRecordReplace("save", data, data.length, true)) {
            throw new RuntimeException();
         }
      } catch (Exception ex) {
         return;
      }

   }

   /**
    * Reads through loadGame's short form. A missing record, a channel name that is not a number,
    * or a read error all end silently; in the last case the party may already be partly replaced.
    */
   private void loadCarryOver() {
      try {
         // The shared record is looked up by names built from constants and the channel number
         // minus one. The title string written by saveCarryOver is read and discarded before the
         // data.
         byte[] data = GameUtils.loadSharedRecord("save", "\u7b80\u4e50\u4e92\u52a8", new StringBuffer().append("\u5f69\u8679\u57ce\u58213-\u547d\u8fd0\u7684\u5f81\u7a0b").append(Integer.parseInt(GameConfig.channelName) - 1).toString());
         DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
         in.readUTF();
         if (this.loadGame(-1, in) != null) {
            throw new RuntimeException();
         }
      } catch (Exception ex) {
         return;
      }
   }

   /**
    * Delegates to the canvas and returns its result.
    */
   public final boolean openUrl(String url) {
      return this.canvas.openUrl(url);
   }
}
