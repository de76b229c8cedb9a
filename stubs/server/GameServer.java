/*
 * STAND-IN GAME SERVER. This is not the game's server (a game's server is not rebuilt): it is a plain local HTTP
 * server that speaks the client's packet protocol (HttpTransport, ResponseDispatcher, ReplyHandler) so that the
 * online screens can run against this machine. It keeps everything in memory: accounts (registration, login,
 * session key and token), the news text, uploaded stats and the ranking tables built from them, one cloud save
 * per account, and the ship table block (stubs/server/shiptable.bin, the game's built-in table).
 * Billing always answers unpaid: the balance is below the price and the full-version block is refused with
 * status 25; only setPaid, called by a test, changes that. The activation code (request 181) is always refused.
 * It is not part of the MIDlet jar. Start from the project root: java -cp target/classes server.GameServer [port]
 * (default 8642, the port of the JAD property ValviFen-Server).
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import ValviFen.TeaCipher;

public final class GameServer implements HttpHandler {
	/** Ranking rows: the first values of an uploaded stats body, in order. */
	private static final int CATEGORIES = 15;
	private static final int TOP = 3;
	private static final int PRICE = 100;
	private static final String NEWS = "Stand-in server: no news today.";
	private static final String SMS_NUMBER = "0000";
	/** The ship table block of request 145 "13", read from the project root. */
	private static final String SHIP_TABLE = "stubs/server/shiptable.bin";

	private static final class Account {
		int id;
		String login, password;
		byte[] secret, token;
		int flag, balance;
		boolean paid;
		int[] stats = new int[CATEGORIES];
		byte[] save;
	}

	private final HttpServer http;
	private final byte[] shipTable;
	private final List<Account> accounts = new ArrayList<Account>();
	/** Login confirmations (replies 100/106) waiting for request 800/802. */
	private final Map<String, Object[]> pending = new HashMap<String, Object[]>();
	private final Random random = new Random();
	private int lastId;

	public GameServer(int port) throws IOException {
		InputStream in = new FileInputStream(SHIP_TABLE);
		shipTable = readAll(in);
		in.close();
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.createContext("/", this);
	}

	public void start() {
		http.start();
	}

	public void stop() {
		http.stop(0);
	}

	/** Test hook: the account's full version is paid, so request 145 "14" is answered with the block. */
	public synchronized void setPaid(String login) {
		find(login).paid = true;
	}

	public static void main(String[] args) throws IOException {
		GameServer server = new GameServer(args.length > 0 ? Integer.parseInt(args[0]) : 8642);
		server.start();
		System.out.println("stand-in game server on " + server.http.getAddress());
	}

	public void handle(HttpExchange ex) throws IOException {
		byte[] reply;
		if (ex.getRequestURI().getPath().endsWith("/topup")) {
			reply = "Stand-in server: top-up is not available.".getBytes("UTF-8");
		} else {
			byte[] body = readAll(ex.getRequestBody());
			String host = ex.getRequestHeaders().getFirst("Host");
			try {
				reply = answer(body, "http://" + host + "/topup");
			} catch (Exception e) {
				reply = "&900&".getBytes();
			}
		}
		ex.sendResponseHeaders(200, reply.length);
		OutputStream out = ex.getResponseBody();
		out.write(reply);
		out.close();
	}

	/** Packet: [0]len&id&0&session&token&data; a leading '0' before the length marks encrypted data. */
	synchronized byte[] answer(byte[] packet, String topUp) throws IOException {
		byte[][] f = fields(packet, 6);
		if (f[5] == null) return status(900);
		String len = new String(f[0]);
		int id = Integer.parseInt(new String(f[1]));
		int session = Integer.parseInt(new String(f[3]));
		Account user = null;
		for (Account a : accounts) {
			if (a.token != null && Arrays.equals(a.token, f[4]) && (session == a.id || session == 0)) user = a;
		}
		byte[] key = null;
		for (Account a : accounts) {
			if (a.id == session) key = a.secret;
		}
		boolean crypted = len.length() > 1 && len.charAt(0) == '0';
		byte[] data = f[5];
		if (crypted) data = Arrays.copyOf(TeaCipher.decrypt(key, data), Integer.parseInt(len.substring(1)));
		String text = new String(data, "UTF-8");
		String[] d = text.split("&", -1);
		switch (id) {
		case 100:
		case 106: {
			if (d.length < 2 || d[0].length() == 0 || d[1].length() == 0) return status(id == 100 ? 24 : 21);
			Account a = find(d[0]);
			if (id == 100 && a != null) return status(20);
			if (id == 106 && a == null) return status(21);
			if (id == 106 && !a.password.equals(d[1])) return status(22);
			if (a == null) {
				a = new Account();
				a.login = d[0];
				a.password = d[1];
				a.secret = word(16);
				a.id = ++lastId;
			}
			String confirm = new String(word(8));
			byte[] nonce = word(12);
			pending.put(confirm, new Object[] { a, nonce });
			return reply(0, join(confirm, new String(nonce), String.valueOf(a.id), new String(a.secret)), key, crypted);
		}
		case 800:
		case 802: {
			Object[] p = pending.remove(text);
			if (p == null) return status(21);
			Account a = (Account) p[0];
			if (!accounts.contains(a)) {
				if (find(a.login) != null) return status(20);
				accounts.add(a);
			}
			a.token = (byte[]) p[1];
			return status(0);
		}
		case 102: {
			Account a = d.length < 2 ? null : find(d[0]);
			if (a == null) return status(21);
			if (!a.password.equals(d[1])) return status(22);
			a.token = word(12);
			return reply(0, a.token, key, crypted);
		}
		case 124: {
			int tag = Integer.parseInt(d[0]);
			String t = tag == 27 ? SMS_NUMBER : tag == 31 ? NEWS : tag == 35 ? topUp : null;
			if (t == null) return status(20);
			return reply(0, join(String.valueOf(tag), t), key, crypted);
		}
		case 140:
			return reply(0, String.valueOf(user == null ? 0 : user.balance).getBytes(), key, crypted);
		case 143:
			if (user == null || user.balance < PRICE) return status(26);
			user.balance -= PRICE;
			user.paid = true;
			return reply(0, join(d[0], "0"), key, crypted);
		case 145:
			if ("13".equals(d[0])) {
				return reply(0, concat(join("13", "0", "0", String.valueOf(shipTable.length), ""), shipTable), key, crypted);
			}
			if (user == null || !user.paid) return status(25);
			byte[] scores = new byte[4 * CATEGORIES];
			return reply(0, concat(join("14", "57", "0", String.valueOf(scores.length), ""), scores), key, crypted);
		case 147: {
			byte[] t1 = "Full version".getBytes("UTF-8");
			byte[] t2 = "Price in points".getBytes("UTF-8");
			String head = join("14", "0", String.valueOf(PRICE), String.valueOf(t1.length), String.valueOf(t2.length), "");
			return reply(0, concat(concat(head.getBytes("UTF-8"), t1), t2), key, crypted);
		}
		case 181:
			return status(20);
		default:
			break;
		}
		if (user == null) return status(907);
		switch (id) {
		case 107:
			return reply(0, String.valueOf(user.flag).getBytes(), key, crypted);
		case 122:
			user.save = Arrays.copyOfRange(data, 2, data.length);
			return status(0);
		case 123:
			if (user.save == null) return status(2);
			return reply(0, concat("0&".getBytes(), user.save), key, crypted);
		case 310:
			for (int c = 0; c < CATEGORIES; c++) user.stats[c] = Integer.parseInt(d[c]);
			return status(0);
		case 311: {
			StringBuffer s = new StringBuffer();
			for (int c = 0; c < CATEGORIES; c++) s.append(c > 0 ? "&" : "").append(ranking(c).indexOf(user) + 1);
			return reply(0, s.toString().getBytes(), key, crypted);
		}
		case 312:
			return reply(0, String.valueOf(ranking(0).indexOf(user) + 1).getBytes(), key, crypted);
		case 313: {
			List<Account> r = ranking(0);
			StringBuffer names = new StringBuffer(), flags = new StringBuffer();
			for (int i = 0; i < r.size() && i < TOP; i++) {
				names.append(i > 0 ? "%" : "").append(r.get(i).login);
				flags.append(i > 0 ? "%" : "").append(r.get(i).flag);
			}
			return reply(0, join(names.toString(), flags.toString()).getBytes("UTF-8"), key, crypted);
		}
		case 314: {
			StringBuffer names = new StringBuffer(), flags = new StringBuffer(), values = new StringBuffer();
			for (int c = 0; c < CATEGORIES; c++) {
				Account a = ranking(c).get(0);
				names.append(c > 0 ? "%" : "").append(a.login);
				flags.append(c > 0 ? "%" : "").append(a.flag);
				values.append(c > 0 ? "%" : "").append(a.stats[c]);
			}
			return reply(0, join(names.toString(), flags.toString(), values.toString()).getBytes("UTF-8"), key, crypted);
		}
		default:
			return status(20);
		}
	}

	/** Accounts by one ranking row, best first; equal values keep the order of registration. */
	private List<Account> ranking(final int c) {
		List<Account> r = new ArrayList<Account>(accounts);
		java.util.Collections.sort(r, new java.util.Comparator<Account>() {
			public int compare(Account a, Account b) {
				return b.stats[c] < a.stats[c] ? -1 : b.stats[c] > a.stats[c] ? 1 : 0;
			}
		});
		return r;
	}

	private Account find(String login) {
		for (Account a : accounts) {
			if (a.login.equals(login)) return a;
		}
		return null;
	}

	/** A reply without payload: "&status&". */
	private static byte[] status(int status) {
		return ("&" + status + "&").getBytes();
	}

	/** Reply [0]len&status&payload, encrypted with the request's key when the request was. */
	private static byte[] reply(int status, byte[] payload, byte[] key, boolean crypt) throws IOException {
		byte[] body = payload;
		if (crypt) body = TeaCipher.encrypt(key, payload);
		return concat(((crypt ? "0" : "") + payload.length + "&" + status + "&").getBytes(), body);
	}

	private static byte[] reply(int status, String payload, byte[] key, boolean crypt) throws IOException {
		return reply(status, payload.getBytes("UTF-8"), key, crypt);
	}

	/** Splits on the first n - 1 '&'; the last field keeps the rest; missing fields stay null. */
	private static byte[][] fields(byte[] b, int n) {
		byte[][] f = new byte[n][];
		int start = 0, k = 0;
		for (int i = 0; i < b.length && k < n - 1; i++) {
			if (b[i] == '&') {
				f[k++] = Arrays.copyOfRange(b, start, i);
				start = i + 1;
			}
		}
		if (k == n - 1) f[k] = Arrays.copyOfRange(b, start, b.length);
		return f;
	}

	private static String join(String... parts) {
		StringBuffer s = new StringBuffer();
		for (int i = 0; i < parts.length; i++) s.append(i > 0 ? "&" : "").append(parts[i]);
		return s.toString();
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int b; (b = in.read()) != -1;) out.write(b);
		return out.toByteArray();
	}

	private static byte[] concat(String a, byte[] b) throws IOException {
		return concat(a.getBytes("UTF-8"), b);
	}

	private static byte[] concat(byte[] a, byte[] b) {
		byte[] r = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, r, a.length, b.length);
		return r;
	}

	/** Random letters and digits: tokens, secrets and confirmations never hold '&'. */
	private byte[] word(int n) {
		String abc = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
		byte[] w = new byte[n];
		for (int i = 0; i < n; i++) w[i] = (byte) abc.charAt(random.nextInt(abc.length()));
		return w;
	}
}
