package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.microemu.cldc.sms.Connection;

import com.sun.net.httpserver.HttpServer;

import server.GameServer;

@RunWith(PhoneRunner.class)
public class NetTest {

    private static final int PORT = 18080;
    private static final int OK = -5;
    private static final int CANCEL = -7;
    private HttpServer server;

    @Before
    public void startServer() throws Exception {
        server = GameServer.start(PORT);
        // The first address is the service URL, the second the host and port.
        HttpClient.setServers("http://localhost:" + PORT + "/app/servlet", "localhost:" + PORT);
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /** The text of the menu screen shown. */
    private static String screen() throws Exception {
        MenuScene menu = (MenuScene) Phone.field(GameController.class, "menuScene").get(Phone.game);
        Scene[] screens = (Scene[]) Phone.field(MenuScene.class, "screens").get(menu);
        // The cast holds only while the shown screen is a ScrollView; null while the menu scene is
        // inactive.
        return menu.active ? ((ScrollView) screens[menu.stage]).title : null;
    }

    /** Confirms each page until the screen says the text. */
    private static void confirmUntil(String text) throws Exception {
        // Tries 20 pages of 10 frames, then fails with the text shown.
        for (int i = 0; i < 20; i++) {
            Phone.frames(10);
            if (screen().indexOf(text) >= 0) {
                return;
            }
            Phone.press(OK, 0);
        }
        fail(screen());
    }

    /** Registers an account through the game's client, as the account sync does, and keeps it. */
    private static void account() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The register request is "2", the client id and the client type; the reply is true and
        // then the key.
        out.writeUTF("2");
        out.writeUTF(GameConfig.clientId);
        out.writeUTF(GameConfig.clientType);
        DataInputStream in = HttpClient.postRequest(HttpClient.getServerUrl() + "/RC3_Service?action=register", bytes.toByteArray());
        assertTrue(in.readBoolean());
        Phone.game.memberKey = in.readUTF();
    }

    @Test
    public void accountSyncRegistersPollsAndKeepsTheMemberKey() throws Exception {
        GameController game = Phone.title();
        Phone.choose(5);
        confirmUntil("用户验证");
        // Still empty before the sync runs.
        assertEquals("", game.memberKey);
        Phone.frames(220);
        assertTrue(screen().indexOf("同步成功") >= 0);
        // The key is kept in the "member" record.
        assertEquals(game.memberKey, GameUtils.loadUtf("member"));
        assertTrue(game.memberKey.length() > 0);
        Phone.press(CANCEL, 3);
        assertNotSame(game, Phone.game);
    }

    @Test
    public void onlineStoreListsDirectoriesAndGoodsAndBuysWithMoney() throws Exception {
        GameController game = Phone.newGame();
        account();
        Phone.run("stage 0 3;");
        confirmUntil("欢迎光临");
        confirmUntil("请选择商品目录");
        Phone.choose(0);
        Phone.frames(5);
        assertTrue(screen().indexOf("选择要买的商品") >= 0);
        Phone.choose(0);
        Phone.frames(5);
        assertTrue(screen().indexOf("100银币") >= 0);
        Phone.press(OK, 3);
        // The goods cost 100, so 200 - 100 = 100.
        assertEquals(100, game.money);
        assertEquals(1, Assets.getItem(130).count);
        assertTrue(screen().indexOf("购买成功") >= 0);
        Phone.press(CANCEL, 3);
        assertTrue(game.map.active);
    }

    @Test
    public void uploadRestartsTheGameAndDownloadGoesOnAtTheServedPlace() throws Exception {
        GameController game = Phone.newGame();
        account();
        String key = game.memberKey;
        Phone.run("money 99;stage 0 4;");
        confirmUntil("上传存档)成功");
        Phone.press(CANCEL, 3);
        assertNotSame(game, Phone.game);

        game = Phone.newGame();
        game.memberKey = key;
        Phone.run("money 500;stage 0 5;");
        confirmUntil("下载存档)成功");
        Phone.press(CANCEL, 10);
        assertTrue(game.map.active);
        // The upload saved 200 + 99 = 299, and the download replaces the 500 set before it.
        assertEquals(299, game.money);
        assertEquals(2, game.activeMembers.size());
        // The download puts the leader back at the saved 9,12.
        assertEquals(9 * 100 + 12, Phone.leader().col * 100 + Phone.leader().row);
    }

    @Test
    public void withoutAMemberKeyTheStoreAndTheSaveScreensSaySo() throws Exception {
        for (int stage = 3; stage <= 4; stage++) {
            Phone.newGame();
            Phone.run("stage 0 " + stage + ";");
            Phone.frames(3);
            assertTrue(screen().startsWith("(您还没有网络帐号)"));
        }
    }

    @Test
    public void withTheServerStoppedTheScreensSayNoNetworkAndRetry() throws Exception {
        server.stop(0);
        Phone.title();
        Phone.choose(5);
        confirmUntil("无法连接网络");
        server = GameServer.start(PORT);
        Phone.press(OK, 3);
        confirmUntil("用户验证");

        for (int stage = 3; stage <= 4; stage++) {
            Phone.newGame();
            // A key the test server does not hold, so the save screen ends in a failed
            // confirmation.
            Phone.game.memberKey = "10000001";
            server.stop(0);
            Phone.run("stage 0 " + stage + ";");
            confirmUntil("无法连接网络");
            server = GameServer.start(PORT);
            Phone.press(OK, 3);
            confirmUntil(stage == 3 ? "欢迎光临" : "user confirmation defeat");
        }
    }

    @Test
    public void bothConnectionModesReachTheServer() throws Exception {
        // The first address is an unreachable host and the second the test server; the title
        // starts with proxyMode set.
        HttpClient.setServers("http://www.game-server.example:80/app/servlet", "localhost:" + PORT);
        Phone.title();
        assertTrue(MainCanvas.proxyMode);
        Phone.choose(5);
        confirmUntil("用户验证");

        HttpClient.setServers("http://localhost:" + PORT + "/app/servlet", "127.0.0.1:9");
        Phone.title();
        Phone.choose(4);
        Phone.press(-1, 1);
        Phone.press(OK, 2);
        assertFalse(MainCanvas.proxyMode);
        Phone.choose(1);
        confirmUntil("用户验证");
    }

    @Test
    public void smsCommandsAreRefusedUnpaidAndKeepThePaidCountInItsRecord() throws Exception {
        GameController game = Phone.newGame();
        game.stepOn(12, 3);
        Phone.confirmAll();
        game.stepOn(13, 3);
        Phone.confirmAll();
        // Without payment the steps change nothing and no count is stored.
        assertFalse(game.verified);
        assertEquals(0, GameUtils.loadInt("verify"));
        Connection.paid = true;
        try {
            Phone.run("register 1;register 2;buy 1;");
        } finally {
            // Reset in finally so later tests run unpaid even if a command throws.
            Connection.paid = false;
        }
        assertTrue(game.verified);
        assertEquals(3, game.verifyCount);
        assertEquals(3, GameUtils.loadInt("verify"));
        // The count is read back from its record after a restart.
        assertEquals(3, Phone.restart().verifyCount);
    }

    @Test
    public void anSmsOrderIsBuiltFromTheBillingChannelDataWithARisingSerial() throws Exception {
        Phone.start();
        String[] first = SmsMessageBuilder.buildMessage(1);
        String[] second = SmsMessageBuilder.buildMessage(1);
        assertEquals("sms://", first[0]);
        assertTrue(first[1], first[1].startsWith("1 42 004 Z600 "));
        assertTrue(first[1], first[1].endsWith(" 17 01 Z600"));
        assertTrue(second[1], second[1].endsWith(" 17 02 Z600"));
        // Each build raises the stored serial by one, shown as 01 and then 02.
        assertEquals(2, GameUtils.loadInt("serial"));
        assertFalse(first[1].equals(second[1]));
    }
}
