package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(PhoneRunner.class)
public class ItemsTest {

    /**
     * Key code that opens the party menu.
     */
    private static final int MENU = -7;
    private static final int OK = -5;

    @Test
    public void partyMenuEquipsAndRemovesChangingStatsAndFreeCounts() throws Exception {
        Phone.newGame();
        Item sword = Assets.getItem(20);
        // 26 with the sword worn and 18 without, so it adds 8.
        assertEquals(26, Phone.member(0).getAttr(6));
        Phone.press(MENU, 2);
        Phone.choose(0);
        Phone.press(MENU, 2);
        Phone.choose(1);
        Phone.choose(0);
        Phone.choose(0);
        assertEquals(18, Phone.member(0).getAttr(6));
        assertEquals(0, sword.inUse);
        // Removing the sword frees it (inUse 0) and empties slot 0.
        assertEquals(0, Phone.member(0).equipment[0]);
        Phone.choose(0);
        Phone.choose(1);
        assertEquals(26, Phone.member(0).getAttr(6));
        assertEquals(1, sword.inUse);
    }

    @Test
    public void partyMenuItemsAndSpellsHealTheChosenMember() throws Exception {
        Phone.newGame();
        Phone.run("state 10 -2;");
        Phone.press(MENU, 2);
        Phone.choose(2);
        Phone.choose(0);
        Phone.choose(0);
        assertEquals(50, Phone.member(0).getStat(3, 0));
        // A new game starts with 3 of item 1, so one was used.
        assertEquals(2, Assets.getItem(1).count);
        Phone.press(MENU, 2);
        Phone.choose(1);
        Phone.press(-4, 2);
        Phone.choose(0);
        Phone.choose(0);
        assertEquals(87, Phone.member(0).getStat(3, 0));
        assertEquals(55, Phone.member(1).getStat(5, 0));
    }

    @Test
    public void partyMenuSavesToASlotAndExitsOnOk() throws Exception {
        GameController game = Phone.newGame();
        Phone.press(MENU, 2);
        Phone.choose(4);
        Phone.choose(0);
        assertNotNull(GameUtils.loadRecord("record1"));
        // Slot 0 writes record "record1" and stamps timestamps[0].
        assertEquals(1, game.timestamps[0]);
        Phone.confirmAll();
        Phone.frames(5);
        Phone.press(MENU, 2);
        Phone.choose(2);
        Phone.choose(1);
        // The second answer to the exit question keeps the canvas running.
        assertTrue(Phone.field(MainCanvas.class, "running").getBoolean(Phone.canvas));
        Phone.choose(0);
        Phone.choose(0);
        assertFalse(Phone.field(MainCanvas.class, "running").getBoolean(Phone.canvas));
    }

    @Test
    public void shopBuysWithinMoneyAndLimitAndSellsSpareCopiesAtSixtyPercent() throws Exception {
        GameController game = Phone.newGame();
        Phone.run("trigger 1;");
        Phone.choose(0);
        Phone.choose(0);
        // Item 1 costs 10: 200 - 10 = 190.
        assertEquals(190, game.money);
        assertEquals(4, Assets.getItem(1).count);
        Phone.run("money -185;");
        Phone.choose(1);
        // With 5 left the purchase is refused with a message.
        assertFalse(game.messageBox.isHidden());
        Phone.confirmAll();
        Phone.choose(0);
        Phone.confirmAll();
        assertEquals(5, game.money);
        assertEquals(0, Assets.getItem(2).count);
        Phone.press(-7, 2);

        Phone.run("item 1 9;money 100;trigger 1;");
        Phone.confirmAll();
        Phone.choose(0);
        Phone.confirmAll();
        Phone.choose(0);
        Phone.confirmAll();
        // Item 1 is at its limit of 9, so no money is taken: 5 + 100 = 105.
        assertEquals(105, game.money);
        assertEquals(9, Assets.getItem(1).count);
        Phone.press(-7, 2);

        Phone.run("trigger 2;");
        Phone.choose(0);
        Phone.choose(0);
        // One copy sells for 6, sixty percent of its price of 10.
        assertEquals(111, game.money);
        assertEquals(8, Assets.getItem(1).count);
        Phone.run("item 1 -9;");
        Phone.choose(0);
        Phone.choose(0);
        // The only sword is worn, so it is not spare and stays.
        assertEquals(1, Assets.getItem(20).count);
    }

    @Test
    public void titleLoadsASavedGameAndSaysSoForAnEmptySlot() throws Exception {
        GameController game = Phone.newGame();
        Phone.step(-1);
        Phone.run("money 77;item 5 2;equip 1 20 0;");
        // Null is the success result of saveGame.
        assertEquals(null, game.saveGame(2, null));
        game = Phone.toTitle();
        Phone.choose(1);
        Phone.choose(0);
        assertEquals(1, game.savedScene);
        // 200 + 77 = 277, the money as saved.
        assertEquals(277, game.money);
        assertEquals(2, Assets.getItem(5).count);
        assertEquals(18, Phone.member(0).getAttr(6));
        // The step before saving moved the leader from 9,12 to 9,11.
        assertEquals(9 * 100 + 11, Phone.leader().col * 100 + Phone.leader().row);
        assertTrue(game.timestamps[2] > 0);

        game = Phone.toTitle();
        Phone.choose(1);
        // Moves to a slot with nothing saved, which loads no party.
        Phone.press(-1, 1);
        Phone.choose(0);
        assertFalse(game.messageBox.isHidden());
        assertTrue(game.activeMembers.isEmpty());
    }

    @Test
    public void saveAndLoadCommandsCarryPartyItemsAndMoneyThroughTheSharedRecord() throws Exception {
        GameController game = Phone.newGame();
        // The second load reads the same shared record and changes nothing more.
        Phone.run("save;money -999;item 1 -9;dplayer 2;load;load;");
        assertEquals(200, game.money);
        assertEquals(3, Assets.getItem(1).count);
        assertEquals(1, Assets.getItem(20).count);
        assertEquals(1, Assets.getItem(20).inUse);
        // Loading brings back the member removed after the save.
        assertEquals(2, game.activeMembers.size());
    }

    @Test
    public void equipmentAddsItsBonusesToOneSlotAndHonoursTheClass() throws Exception {
        Phone.newGame();
        Combatant arthur = Phone.member(0);
        Phone.run("item 21 1;item 23 1;equip 1 21;equip 1 23;");
        // Base 18 plus 15 from item 21 plus 2 from item 23; item 21 replaces the sword in slot 0.
        assertEquals(18 + 15 + 2, arthur.getAttr(6));
        assertEquals(12, arthur.getAttr(8));
        assertEquals(0, Assets.getItem(20).inUse);
        assertEquals(21, arthur.equipment[0]);
        Phone.run("equip 1 23 0;");
        // Removing item 23 takes its 2 off attribute 8.
        assertEquals(10, arthur.getAttr(8));

        Phone.run("item 22 1;");
        Phone.press(MENU, 2);
        Phone.choose(1);
        Phone.press(-4, 2);
        Phone.choose(0);
        Vector choices = (Vector) Phone.field(PartyMenu.class, "choiceList").get(Phone.field(GameController.class, "partyMenu").get(Phone.game));
        // Item 22 is not offered; only two choices remain for this class.
        assertEquals(2, choices.size());
    }

    @Test
    public void countsStayWithinZeroAndNine() throws Exception {
        GameController game = Phone.newGame();
        Phone.run("item 1 20;");
        // Adding 20 stops at 9 and shows a message.
        assertEquals(9, Assets.getItem(1).count);
        assertFalse(game.messageBox.isHidden());
    }

    @Test
    public void aSavedGameComesBackWhole() throws Exception {
        GameController game = Phone.newGame();
        Phone.run("aplayer 3;fplayer 3;magic 1 1 500;money 33;item 40 1;map 3 5 3 0;state 5 -2;");
        Phone.member(1).dead = true;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        assertNull(game.saveGame(0, new DataOutputStream(bytes)));
        Phone.run("jplayer 3;magic 1 0 500;money -999;item 40 -1;state -1 -1;");
        // Emptied before the load; the load must leave it empty.
        Assets.mapEdits.removeAllElements();
        assertNull(game.loadGame(0, new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()))));
        assertEquals(2, game.activeMembers.size());
        assertEquals(1, game.reserveMembers.size());
        assertEquals(500, Phone.member(0).skills[0]);
        assertEquals(5, Phone.member(0).getStat(3, 0));
        assertTrue(Phone.member(1).dead);
        // 200 + 33 = 233 as saved.
        assertEquals(233, game.money);
        assertEquals(1, Assets.getItem(40).count);
        assertEquals(0, Assets.mapEdits.size());
    }
}
