/*
 * Drives a multi-screen account sync wizard, making one state change per update call. scrollPos
 * picks the stage (0 intro, 2 connection test and registration, 3 SMS verification), and step is
 * the sub-state within that stage. Each sub-state that sets title returns at once, so paint can
 * show the text before any key is read. The register request yields an account id, which goes into
 * an SMS command. The screen then polls a verify request until it succeeds or times out, storing
 * the member data in game and in persistent storage. Activation raises game.blockCount, and leave
 * lowers it again on exit.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;

public final class AccountSyncScreen extends ScrollView {

	/**
	 * Sub-state within the current stage; it is set back to 0 on each stage change so the new
	 * stage first draws its text.
	 */
	private int step;
	/**
	 * Frames counted while waiting for verification; reset at step 5 before polling starts.
	 */
	private int pollCount;
	/**
	 * accountId comes from the register reply and is reused by both the SMS command and the verify
	 * request; smsCommand is built once at stage 3 step 0.
	 */
	private String smsCommand, accountId;
	
	public AccountSyncScreen(GameController game) {
		super(game);
		cornerRadius = 2;
	}

	/**
	 * Activation restarts the wizard at the intro; deactivation does nothing, so the blockCount
	 * raised here is lowered only by leave.
	 */
	public final void onActiveChanged(boolean active) {
		if (active) {
			scrollPos = 0;
			step = 0;
			game.blockCount++;
		}
	}
	
	/**
	 * Undoes the blockCount increment made in onActiveChanged, so it should run once per
	 * activation.
	 */
	private void leave() {
		game.pushScript(new String[] {"reset"}, true);
		game.blockCount--;
	}

	public final void update() {
		DataOutputStream out;
		DataInputStream in;
		ByteArrayOutputStream bout;
		String server;
		// The loop repeats only through the continue on verification timeout, which lets the
		// failure text be set in the same call; every other path ends in return.
		while (true) {
			switch (scrollPos) {
				case 0:
					if (step == 0) {
						title =
						"◆帐号同步◆|" +
						"从服务器获取网络服务所需的(网络帐号)，并可取回以下信息：|" +
						"|" +
						"1." +
						"本部游戏的(已缴费金额)，避免重复缴费|" +
						"2." +
						"上部游戏的(通关数据)|" +
						"|" +
						"在游戏中缴费后，可凭网络帐号进入游戏中的(在线商店)以及上传(通关数据)。|" +
						"|" +
						leftLabel + "继续|" + rightLabel + "退出";
						scrollY = 0;
						step++;
						return;
					}
					if (step == 1) {
						if (KeyInput.isPressed(4)) {
							KeyInput.consume();
							// Stage 1 does not exist, so confirming the intro goes straight to the
							// connection test.
							scrollPos = 2;
							step = 0;
						}
						if (KeyInput.isPressed(5)) {
							KeyInput.consume();
							leave();
							return;
						}
					}
					break;
				case 2:
					if (step == 0) {
						title = "◆测试连接◆|" +
	"测试您的手机是否开通了GPRS，大约需要一分钟，请稍等……";
						scrollY = 0;
						step++;
						return;
					}
					if (step == 1) {
						// The request body is three UTF strings ("2", clientId, clientType); a
						// true reply is followed by the account id.
						server = HttpClient.getServerUrl() + "/RC3_Service?action=register";
						try {
							bout = new ByteArrayOutputStream();
							out = new DataOutputStream(bout);
							out.writeUTF(String.valueOf(2));
							out.writeUTF(String.valueOf(GameConfig.clientId));
							out.writeUTF(String.valueOf(GameConfig.clientType));
							in = HttpClient.postRequest(server, bout.toByteArray());
							if (in.readBoolean()) {
								accountId = in.readUTF();
								scrollPos = 3;
								step = 0;
								break;
							}
							// A false reply is routed into the same catch block as a network
							// error, so both show the retry screen.
							throw new RuntimeException();
						} catch (Exception e) {
							title =
							"(无法连接网络)，请确定您的手机开通了GPRS，并且网络接入点设置正确。||" +
							"可使用开始菜单中的(网络设置)功能改变连接方式后再尝试。||" +
							"(确定键)重试|"+
							"(取消键)退出";
							step++;
							return;
						}
					}
					if (step == 2) {
						if (KeyInput.isPressed(4)) {
							KeyInput.consume();
							// Returning to step 0 shows the connection text again, and the next
							// update repeats the request.
							step = 0;
						}
						if (KeyInput.isPressed(5)) {
							KeyInput.consume();
							leave();
							return;
						}
					}
					break;
				case 3:
					if (step == 0) {
						// With accountId "123", clientId "7" and clientType "1", the command is
						// "actI123I7I1"; the chosen prefix is prepended when it is sent.
						smsCommand = "actI" + accountId;
						smsCommand += "I" + GameConfig.clientId;
						smsCommand += "I" + GameConfig.clientType;
						title =
						"◆发送申请◆|" +
						"系统需要通过(发送一条免费短信)来实现用户的(身份验证)。||" +
						leftLabel + "发送|" + rightLabel + "退出";
						scrollY = 0;
						step++;
						return;
					}
					if (step == 1) {
						if (KeyInput.isPressed(4)) {
							KeyInput.consume();
							step++;
						}
						if (KeyInput.isPressed(5)) {
							KeyInput.consume();
							leave();
							return;
						}
						break;
					}
					if (step == 2) {
						title =
						"◆发送短信◆||" +
						"在发送完成前请不要退出退出程序!||" +
						"共需发送 1条||" +
						"已经发送 0条";
						scrollY = 0;
						step++;
						return;
					}
					if (step == 3) {
						final String number, prefix;
						// The backup number and prefix are used only when the primary number is
						// empty.
						if (!GameConfig.primarySmsNumber.equals("")) {
							number = GameConfig.primarySmsNumber;
							prefix = GameConfig.primarySmsPrefix;
						} else {
							number = GameConfig.backupSmsNumber;
							prefix = GameConfig.backupSmsPrefix;
						}
						if (!GameUtils.sendSms(number, prefix+smsCommand)) {
							title =
							"◆申请失败◆|" +
							"您取消了短信，本次申请失败。||" +
							rightLabel + "退出";
							step--;
						}
						// success jumps to step 5, failure lands on step 4
						step += 2;
						return;
					}
					if (step == 4) {
						if (KeyInput.isPressed(5)) {
							KeyInput.consume();
							leave();
							return;
						}
						break;
					}
					if (step == 5) {
						title =
			        "◆用户验证◆|" +
			        "正在进行(用户验证)，该过程根据网络情况，可能需要(三到六分钟)。||" +
			        "在收到验证结果前请勿进行其他操作。";
						scrollY = 0;
						pollCount = 0;
						step++;
						return;
					}
					if (step == 6) {
						// poll the server every 210 frames, give up after 3360 frames
						if (++pollCount > 3360) {
							step += 2;
							continue;
						}
						if (pollCount % 210 != 0) {
							return;
						}
						try {
							server = HttpClient.getServerUrl() + "/RC3_Service?action=verify";
							bout = new ByteArrayOutputStream();
							out = new DataOutputStream(bout);
							out.writeUTF(accountId);
							in = HttpClient.postRequest(server, bout.toByteArray());
							// A false reply or an exception keeps step at 6, so polling continues
							// until success or timeout.
							if (in.readBoolean()) {
								game.memberKey = accountId;
								game.verifyCount = in.readInt();
								game.lastKey = in.readInt();
								final int times = in.readInt();
								// The three values are persisted under "member", "verify" and
								// "last" so they survive a restart.
								GameUtils.saveUtf("member", game.memberKey);
								GameUtils.saveInt("verify", game.verifyCount);
								GameUtils.saveInt("last", game.lastKey);
								// The paid fragment appears only for a positive verifyCount; a
								// positive lastKey picks the text that reports previous-game data.
								String paid = "";
								if (game.verifyCount > 0) {
									paid = "、(已缴费金额)";
								}
								if (game.lastKey > 0) {
									title = 
	    				    "◆同步成功◆|" +
	                "已成功从服务器获取(网络帐号)"+paid+"，和上部游戏的(通关数据)。还剩 "+times+"次同步的机会。||" +
	                rightLabel +"退出";
	                } else {
			        title =
	                "◆同步成功|" +
	                "已成功从服务器获取(网络帐号)"+paid+"，无上部游戏记录可延续。还剩 "+times+"次同步的机会。||" +
	                rightLabel +"退出";
	              }
	                scrollY = 0;
				        	step++;
							}
							return;
						} catch (Exception e) {
							e.printStackTrace();
							return;
						}
					}
					if (step == 7) {
						if (KeyInput.isPressed(5)) {
							KeyInput.consume();
							leave();
							return;
						}
						break;
					}
					if (step == 8) {
						title =
						"◆同步失败◆|" +
	          "您的(同步次数用完)或是(服务器未收到验证短信)。||" +
	          rightLabel + "退出";
						scrollY = 0;
						step++;
						return;
					}
					// Step 9 only waits for key 5; any other key leaves the failure screen
					// showing.
					if (step == 9 && KeyInput.isPressed(5)) {
						KeyInput.consume();
						leave();
					}
					break;
				default:
					break;
			}
			return;
		}
	}

	public final void paint(Graphics g) {
		// Input is handled before drawing, so the list is drawn with this frame's scroll.
		handleInput();
		drawList(g, title);
	}

}
