package server;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the game's server, which can't be had here: a small HTTP server on loopback that
 * answers the actions of RC3_Service (register, verify, login, upload, download, connect, list,
 * buy) as the game reads them. Every answer starts with the session token, which the game puts
 * into its next request's address. It keeps the accounts and the uploaded money for as long as
 * it runs. An account counts as verified at its first poll, as if its SMS had come.
 */
public final class GameServer implements HttpHandler {

    private static final class Account {
        int paid;
        int times = 3;
        Integer money;
    }

    /** The store: directory id, name and text, then its goods as item rows (the game's layout). */
    private static final String[][] DIRECTORIES = {{"1", "药品", "恢复用的药品"}, {"2", "武器", "强力的武器"}};
    private static final Object[][] GOODS = {
        {"1", "101", new Object[] {130, 0, "神药", "恢复一人全部体力", 10, "0 0 0 3 999;", "0;"}},
        {"2", "102", new Object[] {131, 10, "圣剑", "攻击+30", 20, "0 0 13 6 30;", "4;"}},
    };

    /** The party a download starts with: id, then level, exp, HP, MP, ATK, MATK, DEF, MDEF, SPD, critical, dodge, flee. */
    private static final int[][] PARTY = {
        {1, 36, 3486, 120, 20, 18, 5, 10, 5, 10, 10, 5, 60},
        {2, 36, 3486, 90, 60, 10, 14, 6, 10, 12, 5, 8, 60},
    };

    private final Map accounts = new HashMap();
    private final Map sessions = new HashMap();
    private int next;

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/app/servlet/RC3_Service", new GameServer());
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("game server on 127.0.0.1:" + (args.length > 0 ? args[0] : "8080"));
    }

    private static String parameter(String query, String name) {
        for (String pair : query.split("&")) {
            if (pair.startsWith(name + "=")) {
                return pair.substring(name.length() + 1);
            }
        }
        return "";
    }

    public synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        String token = path.indexOf(';') >= 0 ? path.substring(path.indexOf(';')) : ";jsessionid=" + (++next);
        DataInputStream in = new DataInputStream(exchange.getRequestBody());
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeUTF(token);
        answer(parameter(query == null ? "" : query, "action"), query, token, in, out);
        exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        exchange.sendResponseHeaders(200, bytes.size());
        OutputStream body = exchange.getResponseBody();
        body.write(bytes.toByteArray());
        body.close();
    }

    private void answer(String action, String query, String token, DataInputStream in, DataOutputStream out) throws IOException {
        Account account = (Account) accounts.get(sessions.get(token));
        if (action.equals("register")) {
            in.readUTF();
            in.readUTF();
            in.readUTF();
            String id = String.valueOf(10000000 + accounts.size() + 1);
            accounts.put(id, new Account());
            out.writeBoolean(true);
            out.writeUTF(id);
        } else if (action.equals("verify")) {
            Account polled = (Account) accounts.get(in.readUTF());
            out.writeBoolean(polled != null && polled.times > 0);
            if (polled != null && polled.times > 0) {
                polled.times--;
                out.writeInt(polled.paid);
                out.writeInt(polled.money != null ? 1 : 0);
                out.writeInt(polled.times);
            }
        } else if (action.equals("login")) {
            String key = in.readUTF();
            if (accounts.containsKey(key)) {
                sessions.put(token, key);
            }
            out.writeBoolean(accounts.containsKey(key));
        } else if (action.equals("upload")) {
            out.writeBoolean(account != null);
            if (account != null) {
                account.money = Integer.valueOf(in.readUTF());
            }
        } else if (action.equals("download")) {
            out.writeBoolean(account != null && account.money != null);
            if (account != null && account.money != null) {
                out.writeInt(0);
                out.writeUTF("");
                writeSave(out, account.money.intValue());
            }
        } else if (action.equals("connect")) {
            out.writeBoolean(true);
            out.writeUTF("欢迎光临(在线商店)，购买的物品请存档保存。");
        } else if (action.equals("list")) {
            writeList(parameter(query, "mode").equals("directory"), parameter(query, "directory_id"), out);
        } else if (action.equals("buy")) {
            out.writeBoolean(account != null);
        } else {
            out.writeBoolean(false);
        }
    }

    private static void writeList(boolean directories, String directory, DataOutputStream out) throws IOException {
        out.writeBoolean(true);
        if (directories) {
            out.writeInt(DIRECTORIES.length);
            for (String[] row : DIRECTORIES) {
                out.writeUTF(row[0]);
                out.writeUTF(row[1]);
                out.writeUTF(row[2]);
            }
            return;
        }
        Vector rows = new Vector();
        for (Object[] goods : GOODS) {
            if (goods[0].equals(directory)) {
                rows.addElement(goods);
            }
        }
        out.writeInt(rows.size());
        for (int i = 0; i < rows.size(); i++) {
            Object[] goods = (Object[]) rows.elementAt(i);
            byte[] row = itemRow((Object[]) goods[2]);
            out.writeUTF((String) goods[1]);
            out.writeInt(row.length);
            out.write(row);
        }
    }

    /** An item row as the game's item table holds it: id, type, name, text, price, stats, icons. */
    private static byte[] itemRow(Object[] item) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort((Integer) item[0]);
        out.writeByte((Integer) item[1]);
        writeString(out, (String) item[2]);
        writeString(out, (String) item[3]);
        out.writeShort((Integer) item[4]);
        writeString(out, (String) item[5]);
        writeString(out, (String) item[6]);
        return bytes.toByteArray();
    }

    /** A string as the game's tables hold it: a length byte, then UTF-8. */
    private static void writeString(DataOutputStream out, String value) throws IOException {
        byte[] text = value.getBytes("UTF-8");
        out.writeByte(text.length);
        out.write(text);
    }

    /** A new game's save with the uploaded money, in the layout the game's loadGame reads. */
    private static void writeSave(DataOutputStream out, int money) throws IOException {
        out.writeInt(PARTY.length);
        for (int[] member : PARTY) {
            out.writeInt(member[0]);
            int[] base = {member[1], member[2], member[3], member[3], member[4], member[4], member[5], member[6],
                    member[7], member[8], member[9], member[10], member[11], member[12], 0, 0, 0, 0, 0};
            for (int value : base) {
                out.writeInt(value);
                out.writeInt(0);
                out.writeInt(100);
                out.writeInt(value);
                out.writeInt(0);
            }
            out.writeInt(5);
            for (int i = 0; i < 5; i++) {
                out.writeShort(0);
            }
            out.writeInt(8);
            for (int i = 0; i < 8; i++) {
                out.writeShort(0);
            }
            out.writeBoolean(false);
        }
        out.writeInt(0);
        out.writeInt(0);
        out.writeInt(0);
        out.writeInt(money);
        out.writeUTF("4*2*3");
        out.writeUTF("sprite_1");
        out.writeByte(2);
        out.writeInt(1);
        out.writeInt(9);
        out.writeInt(12);
        out.writeInt(0);
        out.writeInt(0);
    }
}
