package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.io.SequenceInputStream;

import javax.microedition.lcdui.Graphics;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(PhoneRunner.class)
public class MapTest {

    private static void at(int col, int row, Actor actor) {
        assertEquals(col + "," + row, actor.col + "," + actor.row);
    }

    @Test
    public void newGameSetsUpThePartyAndOpensTheFirstMap() throws Exception {
        GameController game = Phone.newGame();
        assertEquals(2, game.activeMembers.size());
        assertEquals("亚瑟", ((Combatant) game.activeMembers.elementAt(0)).name);
        assertEquals(200, game.money);
        assertEquals(1, game.map.sceneId);
        at(9, 12, Phone.leader());
        // Tiles are 16 pixels, so +8 samples the middle of the leader's tile.
        assertEquals(0x2850c8, Phone.pixel(9 * 16 + game.map.scrollX + 8, 12 * 16 + game.map.scrollY + 8));
    }

    @Test
    public void leaderWalksStopsAtWallsAndSideStepsASingleOpenCorner() throws Exception {
        Phone.newGame();
        Phone.step(-1);
        at(9, 11, Phone.leader());
        Phone.run("msprite 0 1 1 0;");
        Phone.step(-1);
        Phone.step(-3);
        // From 1,1 both moves are blocked and the leader stays.
        at(1, 1, Phone.leader());
        Phone.run("msprite 0 4 10 0;");
        Phone.step(-1);
        Phone.frames(6);
        // From 4,10 the way up is shut but one corner is open, so the leader side-steps to 3,9.
        at(3, 9, Phone.leader());
    }

    @Test
    public void npcsWanderAndWalkTheirSerialPath() throws Exception {
        GameController game = Phone.newGame();
        Actor boy = game.map.getActor(2);
        Actor guard = game.map.getActor(3);
        int boyStart = boy.col * 100 + boy.row;
        boolean cornered = false;
        for (int i = 0; i < 300; i++) {
            Phone.frames(1);
            // The guard must pass 7,18 on its serial path before stopping at 4,16.
            cornered |= guard.col == 7 && guard.row == 18;
        }
        assertTrue(cornered);
        at(4, 16, guard);
        assertEquals(0, guard.steps.count);
        assertNotEquals(boyStart, boy.col * 100 + boy.row);
        // The wandering boy stays within 3 cells of 14,10.
        assertTrue(Math.abs(boy.col - 14) <= 3 && Math.abs(boy.row - 10) <= 3);
    }

    @Test
    public void bumpingAnNpcRunsItsTalkAndTheAnswerDecidesWhatFollows() throws Exception {
        GameController game = Phone.newGame();
        for (int i = 0; i < 6; i++) {
            Phone.step(-1);
        }
        Phone.step(-3);
        assertFalse(game.messageBox.isHidden());
        Phone.press(-5, 30);
        // Key -4 moves to the second answer, which leaves the money alone.
        Phone.press(-4, 1);
        Phone.press(-5, 30);
        assertEquals(1, game.choice);
        Phone.confirmAll();
        assertEquals(200, game.money);
        Phone.step(-3);
        Phone.press(-5, 30);
        Phone.press(-5, 30);
        Phone.confirmAll();
        Phone.frames(60);
        assertTrue(game.messageBox.isHidden());
        // Answering with the first choice pays 50.
        assertEquals(250, game.money);
    }

    @Test
    public void stepEventsRunAndADoorChangesTheScene() throws Exception {
        GameController game = Phone.newGame();
        Phone.run("msprite 0 10 3 0;");
        Phone.step(-1);
        Phone.frames(40);
        at(10, 3, Phone.leader());
        // Stepping on 10,3 alone gives nothing.
        assertEquals(0, Assets.getItem(40).count);

        Phone.run("msprite 0 3 6 0;");
        Phone.step(-1);
        Phone.frames(40);
        // The step event at 3,6 gives item 40.
        assertEquals(1, Assets.getItem(40).count);
        Phone.run("msprite 0 10 3 0;");
        Phone.step(-1);
        Phone.step(-1);
        Phone.frames(5);
        assertEquals(2, game.map.sceneId);
        at(7, 13, Phone.leader());
        // The door records one map edit as the scene changes.
        assertEquals(1, Assets.mapEdits.size());
    }

    @Test
    public void theGuardIsSentAwayOnceAndItsTilesAreClosedBehindIt() throws Exception {
        GameController game = Phone.newGame();
        Phone.run("msprite 0 18 3 0;");
        Phone.step(-1);
        Phone.step(-2);
        at(18, 3, Phone.leader());
        // Actor 3 is gone and both tiles next to where it stood are shut.
        assertNull(game.map.getActor(3));
        assertFalse(GameUtils.isWalkable(Phone.leader(), 18, 2));
        assertFalse(GameUtils.isWalkable(Phone.leader(), 17, 3));
    }

    @Test
    public void screenAndSoundCommandsShowTheirEffects() throws Exception {
        GameController game = Phone.newGame();
        Phone.run("flash 2 255 0 0;");
        // Flash fills the screen with the given colour, 255 0 0 being red.
        assertEquals(0xff0000, Phone.pixel(120, 160));
        Phone.run("film 1;");
        Phone.frames(8);
        assertEquals(0, Phone.pixel(120, 5));
        Phone.run("film 0;movie 1;");
        Phone.frames(8);
        assertEquals(0, Phone.pixel(120, 100));
        assertEquals(0x5a8c46, Phone.pixel(20, 150));
        Phone.run("movie 0;mask 2;");
        assertEquals(0, Phone.pixel(2, 2));
        Phone.run("mask 0;black 10 text;money 5;");
        assertEquals(0, Phone.pixel(2, 2));
        assertEquals(200, game.money);
        Phone.frames(12);
        // The money command waits for the black screen to end, about 10 frames.
        assertEquals(205, game.money);
        Phone.run("show 1 0;delay 10;money 5;");
        assertFalse(game.map.getActor(1).visible);
        assertEquals(205, game.money);
        Phone.frames(11);
        // The delay holds the next command for 10 frames.
        assertEquals(210, game.money);
        Phone.run("psound 4.mid -1;csound 0;csound 50;");
        assertEquals("4.mid", SoundPlayer.getInstance().currentFile);

        InputStream in = getClass().getResourceAsStream("/other/7.png");
        byte[] png = new byte[in.available()];
        new DataInputStream(in).readFully(png);
        Graphics g = Phone.screen.getGraphics();
        new TileSheet(new DataInputStream(new ByteArrayInputStream(png)), 0).draw(g, 0, 0);
        int colour = Phone.pixel(60, 40);
        g.fillRect(0, 0, 240, 320);
        // The image is split at byte 40 so it arrives in two reads; the drawn pixel must match the
        // single-stream one.
        InputStream parts = new SequenceInputStream(new ByteArrayInputStream(png, 0, 40), new ByteArrayInputStream(png, 40, png.length - 40));
        new TileSheet(new DataInputStream(parts), 0).draw(g, 0, 0);
        assertEquals(colour, Phone.pixel(60, 40));
    }

    @Test
    public void ifBlocksNestAndSkipToTheirOwnEnd() throws Exception {
        GameController game = Phone.newGame();
        Phone.run("if money>999;if money>0;money 1;end;money 2;end;money 4;");
        // The outer test fails, so both bodies are skipped to the outer end: 200 + 4.
        assertEquals(204, game.money);
        Phone.run("if money>0;if money>999;money 1;end;money 2;end;money 8;");
        // Only the inner block is skipped: 204 + 2 + 8 = 214.
        assertEquals(214, game.money);
    }

    @Test
    public void conditionWordsReadWhatTheCommandsSet() throws Exception {
        GameController game = Phone.newGame();
        ConditionEvaluator conditions = new ConditionEvaluator(game);
        game.choice = 1;
        game.randomValue = 2;
        game.battleResult = 1;
        game.verified = true;
        game.verifyCount = 3;
        game.lastKey = 1;
        assertTrue(conditions.evaluate("choice=1"));
        assertTrue(conditions.evaluate("random<3"));
        assertTrue(conditions.evaluate("result!0"));
        assertTrue(conditions.evaluate("money>199"));
        // A new game holds 3 of item 1.
        assertTrue(conditions.evaluate("item1=3"));
        assertTrue(conditions.evaluate("member2=1"));
        assertTrue(conditions.evaluate("member3=0"));
        assertTrue(conditions.evaluate("party=2"));
        assertTrue(conditions.evaluate("verified=1"));
        assertTrue(conditions.evaluate("verify>2"));
        assertTrue(conditions.evaluate("last=1"));
        assertFalse(conditions.evaluate("money<200"));
    }

    @Test
    public void pushScriptRunsFirstCommandsBeforeThoseQueued() throws Exception {
        GameController game = Phone.newGame();
        game.pushScript(GameUtils.splitRecords("delay 1;money -999;money 7;", ';', ' '), false);
        game.pushScript(new String[] {"money", "100"}, true);
        // A null script is refused with false.
        assertFalse(game.pushScript(null, true));
        Phone.frames(3);
        // The pushed command runs before the queue: 300, then -999 stops at 0, then 7.
        assertEquals(7, game.money);
    }

    @Test
    public void wallsAndActorsBlockTheWay() throws Exception {
        GameController game = Phone.newGame();
        Actor leader = Phone.leader();
        assertTrue(GameUtils.isWalkable(leader, 9, 11));
        assertFalse(GameUtils.isWalkable(leader, 0, 11));
        assertFalse(GameUtils.isWalkable(leader, 8, 6));
        // A cell off the map is never walkable.
        assertFalse(GameUtils.isWalkable(leader, -1, 0));
        // The tile array is row-major: index row × width + col.
        assertEquals(11, game.map.tileData[6 * game.map.mapWidth + 8]);
        Phone.run("dsprite 1;");
        // Removing actor 1 frees 8,6, so that cell was blocked by the actor, not the tile.
        assertTrue(GameUtils.isWalkable(leader, 8, 6));
        assertNull(game.map.getActor(1));
        assertNull(game.map.eventAt(9, 11));
    }
}
