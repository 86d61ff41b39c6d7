/*
 * Runs the save-transfer screen as a small state machine that `update` advances once per frame.
 * `scrollPos` selects the screen (0 account check, 1 intro, 2 login, 3 warning, 4 transfer), and
 * `step` is the sub-state within that screen. Step 0 sets the `title` text, and later steps run a
 * blocking HTTP request or wait for key 4 (go on or retry) or key 5 (exit). Exits and a finished
 * download go through `handleResult`, which queues scripts on the shared `GameController`; `paint`
 * shows whatever `title` currently holds.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * 存档界面控制器
 */
public final class ArchiveScene extends ScrollView {
    private boolean upload; // 是否上传存档(否则下载存档)
    private boolean failed; // 操作是否失败
    /**
     * Sub-state within the current screen. Step 0 writes `title`, and higher values either do
     * network work or wait for keys; setting it back to 0 redraws that screen's text.
     */
    private int step;

    /**
     * The upload or download direction is fixed for the life of the instance; only the progress
     * fields are reset when the scene is shown again.
     */
    public ArchiveScene(GameController game, boolean upload) {
        super(game);
        this.upload = upload;
    }

    /**
     * On each activation the flow restarts at the account check, with no leftover failure, so
     * reopening the scene never resumes a half-done transfer.
     */
    public final void onActiveChanged(boolean active) {
        if (active) {
            scrollPos = step = 0;
            failed = false;
        }
    }

    /**
     * Result 2 is used only after a successful download: it resets the timer base and queues a
     * stage script, then a scene script built from the game's saved scene, column, row and
     * direction. Results 0 and 1 both queue a reset, and any other value does nothing.
     */
    private void handleResult(int result) {
        switch (result) {
        case 2:
            GameUtils.setTimerBase(0L);
            String scene = String.valueOf(game.savedScene);
            String col = String.valueOf(game.savedCol);
            String row = String.valueOf(game.savedRow);
            String dir = String.valueOf(game.savedDir);
            // The stage script is pushed before the scene script, so they are queued in that
            // order.
            game.pushScript(new String[] { "stage", String.valueOf(4), "0" }, false);
            game.pushScript(new String[] { "scene", scene, col, row, dir }, false);
            break;

        case 0:
            game.pushScript(new String[] { "reset" }, false);
            return;

        case 1:
            game.pushScript(new String[] { "reset" }, false);
            return;
        }
    }

    public final void update() {
        // 步骤可在同一帧内继续执行下一状态
        while (true) {
            // `scrollPos` is reused here as the screen index, not as a scroll offset.
            switch (scrollPos) {
            case 0:
                if (step == 0) {
                    // An empty member key means there is no account. The message is shown and only
                    // key 5 is accepted; otherwise the flow jumps to screen 1 in the same frame
                    // through `continue`.
                    if (game.memberKey.equals("")) {
                        title = "(您还没有网络帐号)，请使用开始菜单中的(帐号同步)功能来获取网络帐号。||(取消键)退出";
                        // Moving past step 0 keeps the next frame from rewriting the title and
                        // lets it reach the key check.
                        ++step;
                        break;
                    }
                    scrollPos = 1;
                    step = 0;
                    continue;
                }
                if (KeyInput.isPressed(5)) {
                    KeyInput.consume();
                    handleResult(0);
                    return;
                }
                break;

            case 1:
                if (step == 0) {
                    if (upload) {
                        title = ("欢迎使用(上传存档)功能，您可以把本部游戏的(特殊数据上传)至服务器。||" +
                                 "上传的数据可以在(下一部)中使用。||") +
                                leftLabel + "CONTINUE|" +
                                rightLabel + "EXIT";
                    } else {
                        title = ("欢迎使用(下载存档)功能，如果您在前部游戏中(上传)过存档，那么您将可以" +
                                 "(用上传的数据开始新游戏)。||") +
                                leftLabel + "CONTINUE|" +
                                rightLabel + "EXIT";
                    }
                    // Resets the text scroll so each new message starts at its top.
                    scrollY = 0;
                    ++step;
                    break;
                }
                if (KeyInput.isPressed(4)) {
                    KeyInput.consume();
                    scrollPos = 2;
                    step = 0;
                }
                if (KeyInput.isPressed(5)) {
                    KeyInput.consume();
                    handleResult(0);
                    return;
                }
                break;

            case 2:
                if (step == 0) {
                    // After this waiting message is set, the method returns so it can be painted
                    // for one frame before step 1 blocks on the request.
                    title = "正在登陆服务器进行用户验证，请稍等……";
                    scrollY = 0;
                    ++step;
                    return;
                }
                if (step == 1) {
                    // The login body is only the member key written with `writeUTF`, and the first
                    // boolean of the reply decides the outcome.
                    String url = HttpClient.getServerUrl() + "/RC3_Service?action=login";
                    try {
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        DataOutputStream dos = new DataOutputStream(baos);
                        dos.writeUTF(game.memberKey);

                        DataInputStream dis = HttpClient.postRequest(url, baos.toByteArray());
                        // On success, `break` falls through to the final `return`, so the warning
                        // screen is built on the next frame.
                        if (dis.readBoolean()) {
                            scrollPos = 3;
                            step = 0;
                            break;
                        }
                        title = "(user confirmation defeat), if tried to be still defeated again, please use starts in the menu (account number synchronization) the function to gain the network account number. ||(determined that key) tries again|(cancels key) to withdraw";
                    } catch (Exception e) {
                        // Any exception from connecting or reading the reply gives the
                        // network-error text. Both failure paths then go to step 2 and wait for
                        // keys.
                        title = ("(无法连接网络)，请确定您的手机开通了GPRS，" +
                                "并且网络接入点设置正确。||" +
                                "可使用开始菜单中的(网络设置)功能" +
                                "改变连接方式后再尝试。||") +
                                "(确定键)重试|(取消键)退出";
                    }
                    scrollY = 0;
                    ++step;
                    return;
                }
                // Retry sets step back to 0, which shows the waiting text again and repeats the
                // login.
                if (KeyInput.isPressed(4)) {
                    KeyInput.consume();
                    step = 0;
                }
                if (KeyInput.isPressed(5)) {
                    KeyInput.consume();
                    handleResult(0);
                    return;
                }
                break;

            case 3:
                if (step == 0) {
                    if (upload) {
                        title = ("请注意：(存档上传)之后，游戏将(重新启动)。||") +
                                leftLabel + "UPDATA|" +
                                rightLabel + "EXIT";
                    } else {
                        title = ("请注意：(下载存档)之后， 请务必(保存)游戏。||") +
                                leftLabel + "DOWNLOAD|" +
                                rightLabel + "EXIT";
                    }
                    scrollY = 0;
                    ++step;
                    break;
                }
                if (KeyInput.isPressed(4)) {
                    KeyInput.consume();
                    scrollPos = 4;
                    step = 0;
                }
                if (KeyInput.isPressed(5)) {
                    KeyInput.consume();
                    handleResult(0);
                    return;
                }
                break;

            // Follows the same pattern as login: step 0 shows a waiting text, step 1 runs the
            // request, step 2 writes the result text, and step 3 handles keys.
            case 4:
                if (step == 0) {
                    if (upload) {
                        title = "正在上传存档数据，请等待……";
                    } else {
                        title = "正在下载存档数据，请等待……";
                    }
                    scrollY = 0;
                    ++step;
                    return;

                } else if (step == 1) {
                    if (upload) {
                        int i;

                        // Before the upload, every positive entry in equipment is passed to
                        // equip with false for each active and reserve member.
                        game.setPartyHpMp(-1, -1);
                        // Both the active and the reserve members are processed.
                        Vector[] lists = { game.activeMembers, game.reserveMembers };
                        for (i = 0; i < lists.length; ++i) {
                            Vector vec = lists[i];
                            for (int j = 0; j < vec.size(); ++j) {
                                Combatant unit = (Combatant) vec.elementAt(j);
                                for (int k = 0; k < unit.equipment.length; ++k) {
                                    if (unit.equipment[k] > 0) {
                                        unit.equip(Assets.getItem(unit.equipment[k]), false);
                                    }
                                }
                            }
                        }

                        Vector vec = new Vector();
                        // Only entries whose item id is above 129 get `addItem` with -99; ids up
                        // to 129 are skipped.
                        Assets.collectItems(new short[] { 0, 1, 2, 3, 10, 11, 12, 13, 14, 30 }, vec, -1);
                        for (i = 0; i < vec.size(); ++i) {
                            KeyedItem state = (KeyedItem) vec.elementAt(i);
                            Item item = Assets.getItem(state.key);
                            if (item.id <= 129) continue;
                            Assets.addItem(item.id, -99);
                        }

                        // Only the money value, written as a UTF string, goes into the upload
                        // body. Closing the stream flushes it before `toByteArray`.
                        ByteArrayOutputStream baos = new ByteArrayOutputStream(1024);
                        DataOutputStream dos = new DataOutputStream(baos);
                        try {
                            dos.writeUTF(String.valueOf(game.money));
                            dos.close();

                            String url = HttpClient.getServerUrl() + "/RC3_Service?action=upload";
                            DataInputStream dis = HttpClient.postRequest(url, baos.toByteArray());
                            // The server's first boolean means success, so `failed` is its
                            // negation, and a reading error also counts as failure.
                            failed = !dis.readBoolean();
                        } catch (Exception e) {
                            failed = true;
                        }

                    } else {
                        String url = HttpClient.getServerUrl() + "/RC3_Service?action=download";
                        try {
                            // The download posts no body. After the success flag, one int and one
                            // UTF string are read and discarded, and the rest of the stream goes
                            // to `loadGame` slot 0. A non-null result from `loadGame` is turned
                            // into an exception so it is counted as failure.
                            DataInputStream dis = HttpClient.postRequest(url, null);
                            failed = !dis.readBoolean();
                            if (!failed) {
                                dis.readInt();
                                dis.readUTF();

                                String result = game.loadGame(0, dis);
                                if (result != null) throw new RuntimeException();
                            }
                        } catch (Exception e) {
                            failed = true;
                        }
                    }
                    // Moves on to the result text in step 2 on the next frame.
                    ++step;
                    return;

                } else if (step == 2) {
                    if (failed) {
                        title = ("数据操作(出现错误)，可能是(缴费不足)或网络(传输错误)。||") +
                                leftLabel + "重试|" +
                                rightLabel + "EXIT。";
                    } else if (upload) {
                        title = ("(上传存档)成功，您可以在下部游戏中使用本部游戏的数据了。||") +
                                rightLabel + "EXIT";
                    } else {
                        title = ("(下载存档)成功，您可以用下载的数据开始新游戏了。||") +
                                rightLabel + "EXIT";
                    }
                    ++step;
                    break;
                }

                // Key 4 only retries after a failure, and it restarts this transfer screen without
                // logging in again. After a success, key 4 does nothing.
                if (KeyInput.isPressed(4)) {
                    KeyInput.consume();
                    if (failed) {
                        step = 0;
                    }
                }
                if (KeyInput.isPressed(5)) {
                    KeyInput.consume();
                    // A failure or a finished upload resets the game; only a successful download
                    // continues to `handleResult(2)`. For example, with `upload` false and
                    // `failed` false, key 5 starts play at the saved position.
                    if (failed || upload) {
                        handleResult(1);
                        return;
                    }
                    handleResult(2);
                    break;
                }
                break;
            }
            // Every `break` out of the switch lands here, so only a `continue` runs another state
            // in the same frame.
            return;
        }
    }

    /**
     * Input is handled before drawing, so the current `title` is drawn after this frame's input
     * handling.
     */
    public final void paint(Graphics g) {
        handleInput();
        drawList(g, title);
    }
}
