package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(PhoneRunner.class)
public class BattleTest {

    /**
     * Key code these tests press to confirm.
     */
    private static final int OK = -5;

    private static Object field(String name) throws Exception {
        return Phone.field(BattleScreen.class, name).get(Phone.battle());
    }

    /** Starts a fight and confirms its opening lines, up to the first turn of the party. */
    private static GameController fight(String setup, String fight) throws Exception {
        GameController game = Phone.newGame();
        // A fixed seed makes hits, dodges and drops repeat on every run.
        Phone.seed(7);
        Phone.run(setup + fight);
        Phone.frames(20);
        Phone.press(OK, 4);
        Phone.confirmAll();
        Phone.frames(30);
        return game;
    }

    @Test
    public void attackingTheChosenTargetWinsExpGoldDropsLevelsAndSkills() throws Exception {
        GameController game = fight("aplayer 3;", "fight 0 0 1 2 101 103;");
        for (int i = 0; i < 3; i++) {
            Phone.member(i).stats[6][3] = 500;
        }
        // 3486 - 2100 = 1386, so the fight's reward, which leaves member 0 at 2100, takes member 2
        // exactly to 3486 and one level past member 0.
        Phone.member(2).stats[1][4] = 3486 - 2100;
        Combatant bat = Phone.fighter(4);
        Phone.choose(0);
        Phone.choose(1);
        Phone.frames(20);
        assertTrue(bat.dead);
        assertFalse(Phone.fighter(3).dead);
        Phone.fight(OK, 100);
        assertEquals(1, game.battleResult);
        // The party starts with 200, so this fight pays 40.
        assertEquals(240, game.money);
        assertEquals(1, Assets.getItem(5).count);
        assertEquals(37, Phone.member(2).getStat(0, 0));
        // 12 * 37 * 9 + 30 = 3996, the value at level 37.
        assertEquals(12 * 37 * 9 + 30, Phone.member(2).getStat(1, 0));
        // Level 37 teaches skill 502 from the learn table.
        assertEquals(502, Phone.member(2).skills[0]);
        assertEquals(36, Phone.member(0).getStat(0, 0));
        assertEquals(2100, Phone.member(0).getStat(1, 4));
        assertTrue(game.map.active);
    }

    @Test
    public void spellsAndItemsHitOneTargetOrAWholeSide() throws Exception {
        fight("dplayer 1;item 7 1;", "fight 0 0 1 2 101 102;");
        Combatant slime = Phone.fighter(1);
        Combatant goblin = Phone.fighter(2);
        Combatant lina = Phone.member(0);
        assertSame(lina, field("currentActor"));
        Phone.choose(1);
        Phone.choose(1);
        Phone.choose(0);
        Phone.frames(40);
        assertEquals(8, slime.getStat(3, 0));
        assertEquals(54, lina.getStat(5, 0));
        // Waits up to 40 × 5 frames for Lina's next turn, so the others act first.
        for (int i = 0; i < 40 && field("currentActor") != lina; i++) {
            Phone.frames(5);
        }
        Phone.choose(1);
        Phone.choose(1);
        Phone.choose(0);
        Phone.frames(40);
        assertTrue(slime.dead);
        // The second cast hits the whole enemy side, so the goblin is hurt as well.
        assertEquals(40, goblin.getStat(3, 0));
        assertEquals(0, Assets.getItem(7).count);
    }

    @Test
    public void escapingAndTheAutoKeysEndTheBattle() throws Exception {
        GameController game = fight("", "fight 0 1 1 1 102;");
        Phone.member(1).stats[13][3] = 100;
        Phone.choose(3);
        Phone.fight(OK, 20);
        assertFalse(Phone.battle().active);
        // Result 0 after running away, and the money stays at 200.
        assertEquals(0, game.battleResult);
        assertEquals(200, game.money);

        fight("", "fight 0 0 1 1 103;");
        for (int i = 0; i < 2; i++) {
            Phone.member(i).stats[6][3] = 500;
        }
        // Key '1' switches to command state 1, which then fights alone until the enemy falls.
        Phone.press('1', 4);
        assertEquals(1, field("commandState"));
        Phone.frames(150);
        assertTrue(Phone.fighter(2).dead);

        game = fight("", "fight 0 1 1 1 102;");
        Phone.member(0).stats[13][3] = 100;
        Phone.member(1).stats[13][3] = 100;
        // Key '7' gives command state 2.
        Phone.press('7', 60);
        assertEquals(2, field("commandState"));
        Phone.fight(OK, 20);
        assertFalse(Phone.battle().active);
        assertEquals(0, game.battleResult);
    }

    @Test
    public void enemiesTakeTheirTurnsByTheirActionLists() throws Exception {
        fight("", "fight 0 0 1 1 102;");
        Combatant goblin = Phone.fighter(2);
        for (int i = 0; i < 2; i++) {
            // The [3][0] values set here are what the last assertion compares against 999.
            Phone.member(i).stats[6][3] = 0;
            Phone.member(i).stats[3][0] = 999;
            Phone.member(i).stats[2][3] = 999;
        }
        Phone.fight(OK, 200);
        assertTrue(goblin.escaped);
        assertTrue(Phone.member(0).getStat(3, 0) < 999 || Phone.member(1).getStat(3, 0) < 999);
    }

    /** Fights without a word until the party falls and the revive offer asks YES or NO. */
    private static void offer(GameController game) throws Exception {
        // Gives up after 200 rounds if no YES or NO choice appears.
        for (int i = 0; i < 200 && Phone.field(MessageBox.class, "choices").get(game.messageBox) == null; i++) {
            Phone.press(OK, 4);
        }
        Phone.frames(20);
    }

    @Test
    public void losingTheBossShowsGameOverWhenTheReviveIsUnpaidOrRefusedOnce() throws Exception {
        GameController game = fight("state 1 -2;", "fight 1 0 2 1 110;");
        offer(game);
        Phone.press(OK, 40);
        assertTrue(Phone.member(0).dead);
        Phone.fight(OK, 40);
        Phone.frames(2);
        assertTrue(Phone.shows("GAME OVER"));

        game = fight("state 1 -2;", "trigger 4;");
        int asked = 0;
        for (int i = 0; i < 200 && Phone.battle().active; i++) {
            if (!game.messageBox.isHidden() && Phone.field(MessageBox.class, "choices").get(game.messageBox) != null) {
                asked++;
                Phone.frames(20);
                // Answers with key -4 rather than OK.
                Phone.press(-4, 1);
            }
            Phone.press(OK, 4);
        }
        // The offer may be shown only once per fall.
        assertEquals(1, asked);
        Phone.frames(30);
        // A new controller means the game went back to the title.
        assertNotSame(game, Phone.game);
    }

    @Test
    public void theEndingShowsTheEndAndGoesBackToTheTitle() throws Exception {
        GameController game = Phone.newGame();
        Phone.run("trigger 5;");
        Phone.frames(45);
        assertTrue(Phone.shows("THE END"));
        Phone.frames(30);
        assertNotSame(game, Phone.game);
    }

    @Test
    public void dodgesMissAndCriticalsDouble() throws Exception {
        fight("dplayer 1;", "fight 0 0 1 1 101;");
        Combatant slime = Phone.fighter(1);
        slime.stats[12][3] = 100;
        Phone.choose(0);
        Phone.choose(0);
        Phone.frames(30);
        // A [12][3] of 100 makes the hit miss, so the slime keeps all 40.
        assertEquals(40, slime.getStat(3, 0));
        slime.stats[12][3] = -1;
        Phone.member(0).stats[11][3] = 100;
        for (int i = 0; i < 40 && field("currentActor") != Phone.member(0); i++) {
            Phone.frames(5);
        }
        Phone.choose(0);
        Phone.choose(0);
        Phone.frames(30);
        // The plain hit would take 10 - 4 = 6; the critical takes 2 × 6 = 12, leaving 28.
        assertEquals(40 - 2 * (10 - 4), slime.getStat(3, 0));
        slime.stats[8][3] = 99;
        for (int i = 0; i < 40 && field("currentActor") != Phone.member(0); i++) {
            Phone.frames(5);
        }
        Phone.choose(0);
        Phone.choose(0);
        Phone.frames(30);
        // After the 12 from the critical, raising [8][3] to 99 cuts the third hit to 1.
        assertEquals(40 - 12 - 1, slime.getStat(3, 0));
    }

    @Test
    public void theFighterWithTheMostSpeedLeftActsFirst() throws Exception {
        fight("", "fight 0 0 1 1 101;");
        assertSame(Phone.member(1), field("currentActor"));
        // 120 + 90 = 210, so nobody has hit the party before member 1's first turn.
        assertEquals(120 + 90, Phone.member(0).getStat(3, 0) + Phone.member(1).getStat(3, 0));
        fight("", "fight 0 0 1 1 103;");
        assertSame(Phone.member(1), field("currentActor"));
        // Here an enemy acts first and the party's total is already below 210.
        assertTrue(Phone.member(0).getStat(3, 0) + Phone.member(1).getStat(3, 0) < 120 + 90);
    }

    @Test
    public void levelUpsGrowOneLevelACallAndTeachTheLearnTable() throws Exception {
        GameController game = Phone.newGame();
        Phone.run("aplayer 3;aplayer 5;levelup 9000;");
        Phone.confirmAll();
        Combatant arthur = Phone.member(0);
        assertEquals(37, arthur.getStat(0, 0));
        // 9000 % 3486 = 2028 points left after the levels are taken.
        assertEquals(9000 % 3486, arthur.getStat(1, 4));
        assertEquals(12 * 37 * 9 + 30, arthur.getStat(1, 0));
        // 120 + 4560 / 1110 + 1 = 120 + 4 + 1 = 125 in integer arithmetic.
        assertEquals(120 + 120 * 38 / (37 * 30) + 1, arthur.getAttr(2));
        // A level-up fills the current value to the new maximum.
        assertEquals(arthur.getAttr(2), arthur.getStat(3, 0));
        assertEquals(37, Phone.member(2).getStat(0, 0));
        assertEquals(502, Phone.member(2).skills[0]);
        assertEquals(40, Phone.member(3).getStat(0, 0));
        arthur.stats[0][0] = 70;
        arthur.stats[1][4] = 0;
        arthur.stats[1][0] = 9999;
        // At level 70 the 50 points are not kept and the level stays.
        Phone.run("levelup 50;");
        assertEquals(0, arthur.getStat(1, 4));
        assertEquals(70, arthur.getStat(0, 0));
    }
}
