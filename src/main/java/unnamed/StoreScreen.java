/*
 * Runs the online store as a per-frame state machine: scrollPos picks the stage (account notice,
 * connection test, login, list browsing, purchase) and step picks the sub-step within it. Network
 * stages set a waiting title and return first, so that message can be painted before a later
 * update makes the HTTP request. The list stage fetches directories and then goods, fills itemList
 * for menu to show, and the purchase stage charges game.money, updates Assets and reports the buy
 * to the server. paint draws the list stage with menu and every other stage as scrolling text.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class StoreScreen extends ScrollView
{
	/**
	 * List view for stage 3; its only column is itemList, which is refilled each time a listing is
	 * shown.
	 */
	private ItemListView menu;
	private Vector itemList = new Vector();
	/**
	 * Rows of id, name, description and Item; the Item slot is filled only for goods and stays
	 * null for directories.
	 */
	private Object[][] goods;
	private String directoryId;
	/**
	 * Index into goods of the item being bought in stage 4.
	 */
	private int selectedIndex;
	/**
	 * Outcome of the last connection test or purchase attempt.
	 */
	private boolean failed;
	/**
	 * True while the list shows directories, false while it shows the goods of directoryId.
	 */
	private boolean inDirectory;
	/**
	 * Sub-step within the current stage; it is reset to 0 on each stage change and on activation.
	 */
	private int step;
	/**
	 * Multiplier from Item.price to the cost shown and charged, so a price of 12 costs 120.
	 */
	private int priceRate = 10;
	
	/**
	 * Reads exactly length bytes, looping because read can return fewer than asked; a negative
	 * length or an early end of stream throws IOException. A length of 2500 is read in chunks of
	 * at most 1024, 1024 and 452.
	 */
	private static byte[] readBlock(DataInputStream in, int length) throws IOException
	{
		if (length < 0)
		{
			throw new IOException();
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] chunk = new byte[1024];
		while (length > 0)
		{
			int n = in.read(chunk, 0, Math.min(chunk.length, length));
			if (n < 0)
			{
				throw new IOException();
			}
			out.write(chunk, 0, n);
			length -= n;
		}
		return out.toByteArray();
	}
	
	/**
	 * Leaves the store by pushing a stage script with the arguments 4 and 0.
	 */
	private void returnToMap()
	{
		game.pushScript(new String[] { "stage", String.valueOf(4), "0" }, false);
	}
	
	public StoreScreen(GameController gc)
	{
		super(gc);
		menu = new ItemListView(
			new Vector[] { itemList },
			new short[][] { { 232, 12, 2, 1, 0, 0xFFFFFFFF, 0xFFFFFFFF } });
		menu.padding = 2;
	}
	
	/**
	 * Each activation restarts at stage 0 with failed cleared; deactivation keeps the state.
	 */
	public void onActiveChanged(boolean active)
	{
		if (active)
		{
			scrollPos = 0;
			failed = false;
			step = 0;
		}
	}
	
	public void update()
	{
		// key 4: confirm, key 5: cancel
		switch (scrollPos)
		{
			case 0:
				if (step == 0)
				{
					if (!game.memberKey.equals(""))
					{
						// Goes on to state 1 in this same frame, so its title is the one shown.
						scrollPos = 1;
						step = 0;
						update();
						return;
					}
					title = "(您还没有网络帐号)，请使用开始菜单中的(帐号同步)功能来获取网络帐号。||(取消键)退出";
					// Step 1 keeps the notice up, and only cancel leaves.
					step++;
					return;
				}
				if (KeyInput.isPressed(5))
				{
					KeyInput.consume();
					returnToMap();
					return;
				}
				break;
				
			case 1:
				if (step == 0)
				{
					title = "正在测试服务器连接，请稍等……";
					step++;
					return;
				}
				if (step == 1)
				{
					String url = HttpClient.getServerUrl() + "/RC3_Service?action=connect&ver=10";
					try
					{
						DataInputStream in = HttpClient.postRequest(url, null);
						// The reply is a boolean, true when the server accepts this client,
						// followed by a message shown as the title.
						failed = !in.readBoolean();
						title = in.readUTF() + "||" + leftLabel + "继续|" + rightLabel + "EXIT";
					}
					catch (Exception e)
					{
						title = "(无法连接网络)，请确定您的手机开通了GPRS，并且网络接入点设置正确。||可使用开始菜单中的(网络设置)功能改变连接方式后再尝试。||(确定键)重试|(取消键)退出";
						failed = true;
					}
					step++;
					return;
				}
				if (KeyInput.isPressed(4))
				{
					KeyInput.consume();
					// After a failed test, confirm only resets step to 0, which reruns the test.
					if (!failed)
					{
						scrollPos = 2;
					}
					step = 0;
				}
				if (KeyInput.isPressed(5))
				{
					KeyInput.consume();
					returnToMap();
					return;
				}
				break;
				
			case 2:
				if (step == 0)
				{
					title = "正在登陆服务器验证用户，请稍等……";
					step++;
					return;
				}
				if (step == 1)
				{
					String url = HttpClient.getServerUrl() + "/RC3_Service?action=login";
					try
					{
						ByteArrayOutputStream bos = new ByteArrayOutputStream();
						DataOutputStream dosd = new DataOutputStream(bos);
						// The login body is the member key written as UTF; a true reply moves on
						// to the list stage.
						dosd.writeUTF(game.memberKey);
						DataInputStream in = HttpClient.postRequest(url, bos.toByteArray());
						if (in.readBoolean())
						{
							scrollPos = 3;
							step = 0;
							break;
						}
						title = "(用户验证失败)，如果重试仍然失败，请使用开始菜单中的(帐号同步)功能重新获取网络帐号。||(确定键)重试|(取消键)退出";
					}
					catch (Exception e)
					{
						title = "(无法连接网络)，请确定您的手机开通了GPRS，并且网络接入点设置正确。||可使用开始菜单中的(网络设置)功能改变连接方式后再尝试。||(确定键)重试|(取消键)退出";
					}
					// Resets the scroll so the new message is shown from its top.
					scrollY = 0;
					step++;
					return;
				}
				if (KeyInput.isPressed(4))
				{
					KeyInput.consume();
					step = 0;
				}
				if (KeyInput.isPressed(5))
				{
					KeyInput.consume();
					returnToMap();
					return;
				}
				break;

			case 3:
				if (step == 0)
				{
					title = "读取数据中……";
					goods = new Object[0][];
					// Step 0 starts a fresh visit in directory mode; step 1 is where a selection
					// or back returns to load another listing.
					inDirectory = true;
					step++;
					return;
				}
				if (step == 1)
				{
					title = "读取数据中……";
					step++;
					return;
				}
				if (step == 2)
				{
					StringBuffer sb = new StringBuffer();
					sb.append(HttpClient.getServerUrl()).append("/RC3_Service?action=list");
					if (inDirectory)
					{
						sb.append("&mode=directory");
					}
					else
					{
						sb.append("&mode=goods&directory_id=").append(directoryId);
					}
					try
					{
						DataInputStream in = HttpClient.postRequest(sb.toString(), null);
						if (in.readBoolean()) // success
						{
							// After the success flag come a count and then per row an id plus
							// either a name and description, or a length-prefixed block decoded
							// into an Item; a negative count is treated as a read error.
							int count = in.readInt();
							if (count < 0)
							{
								throw new IOException();
							}
							Vector rows = new Vector();
							for (int i = 0; i < count; i++)
							{
								Object[] row = new Object[4];
								row[0] = in.readUTF();
								if (inDirectory)
								{
									row[1] = in.readUTF();
									row[2] = in.readUTF();
								}
								else
								{
									byte[] buf = readBlock(in, in.readInt());
									Item item = Assets.readItem(new DataInputStream(new ByteArrayInputStream(buf)));
									row[1] = item.name;
									row[2] = item.description;
									row[3] = item;
									System.gc();
								}
								rows.addElement(row);
							}
							goods = new Object[rows.size()][];
							rows.copyInto(goods);
						}
						else
						{
							goods = new Object[0][];
						}
					}
					catch (Exception e)
					{
						goods = new Object[0][];
						// Shown with the login step's keys: retry logs in and reads the list again.
						title = "(无法连接网络)，请确定您的手机开通了GPRS，并且网络接入点设置正确。||可使用开始菜单中的(网络设置)功能改变连接方式后再尝试。||(确定键)重试|(取消键)退出";
						scrollY = 0;
						scrollPos = 2;
						// Step 2 of stage 2 skips the login request and waits on its keys.
						step = 2;
						return;
					}
					step++;
					return;
				}
				if (step == 3)
				{
					if (inDirectory)
					{
						title = "请选择商品目录";
					}
					else
					{
						title = "选择要买的商品";
					}
					String[] names = new String[goods.length];
					String[] details = new String[goods.length];
					int[] cols = new int[goods.length];
					for (int i = 0; i < names.length; i++)
					{
						names[i] = (String)goods[i][1];
						details[i] = (String)goods[i][2];
						cols[i] = -1;
					}
					GameUtils.fillItemList(itemList, names, details, cols);
					step++;
					return;
				}
				if (step == 4)
				{
					int ret = menu.handleInput();
					// The chosen row is read from the menu at its current depth and indexes goods.
					int i = menu.getItemIndex(menu.depth);
					// 2: selected, 3: back
					if (ret == 2)
					{
						// A directory stores its id, switches to goods mode and reloads from step
						// 1; a goods row moves to the purchase stage.
						if (inDirectory)
						{
							directoryId = (String)goods[i][0];
							inDirectory = false;
							step = 1;
						}
						else
						{
							selectedIndex = i;
							scrollPos = 4;
							step = 0;
						}
					}
					if (ret == 3)
					{
						// Back from goods reloads the directories; back from directories leaves
						// the store.
						if (inDirectory)
						{
							returnToMap();
							return;
						}
						inDirectory = true;
						step = 1;
					}
				}
				break;
				
			case 4:
				if (step == 0)
				{
					title = "物品价值" + (((Item)goods[selectedIndex][3]).price * priceRate) + "银币，您确定要购买么？||" + leftLabel + "YES|" + rightLabel + "GIVEUP";
					scrollY = 0;
					step++;
					return;
				}
				if (step == 1)
				{
					if (KeyInput.isPressed(4))
					{
						KeyInput.consume();
						step++;
					}
					if (KeyInput.isPressed(5))
					{
						KeyInput.consume();
						// Giving up returns to step 3, which rebuilds the list from the goods
						// already loaded without a new request.
						scrollPos = 3;
						step = 3;
						return;
					}
					break;
				}
				if (step == 2)
				{
					// buy!
					Item item = (Item)goods[selectedIndex][3];
					if (game.money >= item.price * priceRate)
					{
						// An unowned item is added first so that owned is found; a buy is allowed
						// only while its count is at most 8, so a count of 8 becomes 9 and a count
						// of 9 is refused.
						if (Assets.getItem(item.id) == null)
						{
							Assets.addItem(item);
						}
						Item owned = Assets.getItem(item.id);
						if (owned.count <= 8)
						{
							game.money -= item.price * priceRate;
							Assets.addItem(owned.id, 1);
							title = "(购买成功)，请退出游戏前务必存档。||" + leftLabel + "CONTINUE";
							failed = false;
						}
						else
						{
							title = "(购买失败)，该物品已经达到上限。||" + leftLabel + "CONTINUE";
							failed = true;
						}
					}
					else
					{
						title = "(购买失败)，您的钱不够了，努力地挣吧……||" + leftLabel + "CONTINUE";
						failed = true;
					}
					
					if (!failed)
					{
						String url = HttpClient.getServerUrl() + "/RC3_Service?action=buy&goods_id=" + goods[selectedIndex][0];
						// The server is told only after the local purchase succeeded, and its
						// reply is not read.
						HttpClient.postRequest(url, null);
					}
					step++;
					return;
				}
				
				if (KeyInput.isPressed(4))
				{
					KeyInput.consume();
					// Confirm goes back to the goods list, rebuilt from the loaded goods; cancel
					// leaves the store.
					scrollPos = 3;
					inDirectory = false;
					step = 3;
				}
				if (KeyInput.isPressed(5))
				{
					KeyInput.consume();
					returnToMap();
				}
				break;

			default:
				break;
		}
	}
	
	public void paint(Graphics g)
	{
		// The list stage draws a title panel on a black screen above the menu, with the panel 320
		// - listHeight - 18 pixels tall.
		if (scrollPos == 3)
		{
			g.setColor(0x000000);
			g.fillRect(0, 0, 240, 320);

			ItemListView.drawBackground(g, originX, originY, width, 320 - menu.listHeight - 18, 2);
			ItemListView.drawBorder(g, originX, originY, width, 320 - menu.listHeight - 18, 2);
			g.setColor(0xffffff);
			GameUtils.drawWrappedText(title, width, 0, 99, g, originX + 2, originY + 2);
			menu.paint(this, g);
		}
		else
		{
			handleInput();
			drawList(g, title);
		}
	}
	
	public boolean drawLabel(Graphics g, int row, Object tag, int i, int x, int y)
	{
		// Returning false leaves rows in directory mode, or before the list is ready, to the
		// default drawing.
		if (inDirectory || step != 4)
		{
			return false;
		}
		// draw the name, with the item drawn at the right edge of the row
		g.setColor(0xffffff);
		g.drawString((String)goods[i][1], x, y + 0, 0);
		GameUtils.drawStars((Item)goods[i][3], g, x + menu.itemWidth - menu.padding - menu.scrollBarWidth - 2, y);
		g.setClip(0, 0, 240, 320); // reset the clip
		return true;
	}
	
	public boolean paintExtra(Graphics g, int height)
	{
		// keep the list at a fixed position near the bottom
		menu.listY = 320 - menu.listHeight - 4;
		return false;
	}
}
