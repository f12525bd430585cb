/*
 * Stand-in for the conference server (which commands the phone network): in memory, on
 * 127.0.0.1. It answers the client's form POSTs (msgId + fields) with one JSON object whose
 * "result" is "0" or an error code, computed from the state earlier requests made: accounts,
 * sessions, uploaded contacts, conferences and their parties, orders. Every account starts
 * unpaid; only a test's own call credits it or makes a number knock at a conference.
 * Parties the server dials show as calling (3) in the next query and as in (1) after it.
 */
package com.calvovex.ecm.stubs;

import android.icu.text.Transliterator;

import com.calvovex.ecm.service.config.ServiceConfig;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConferenceServer {

	/** The plan catalogue: money (yuan a month) -> minutes. */
	private static final String[][] PLANS = { { "99", "600" }, { "199", "1300" }, { "299", "2000" } };
	private static final String CONTACTS_GROUP = "我的通讯录";

	private static class Party {
		String id, no;
		int call = 3, mute; // call: 0 out, 1 in, 2 waiting, 3 calling
		boolean shown; // a calling party was reported once
	}

	private static class Conf {
		String host;
		int mute, lock, record;
		long lastActive;
		Map<String, Party> parties = new LinkedHashMap<String, Party>();
	}

	private static class Acct {
		String name, md5, realName = "", company = "", hostPass, guestPass, plan = "0";
		String status = "1", type = "1", flag = "1", userType = "13", displayBalance = "1";
		int balance, minutes, confs;
		long ended = -1;
		Conf conf;
		Map<String, String> contacts = new LinkedHashMap<String, String>(); // number -> name
		List<JSONObject> meetings = new ArrayList<JSONObject>();
		List<String> feedback = new ArrayList<String>(), orders = new ArrayList<String>();
	}

	private final Map<String, Acct> accounts = new LinkedHashMap<String, Acct>();
	private final Map<String, Acct> sessions = new HashMap<String, Acct>();
	private final Map<String, String> captchas = new HashMap<String, String>();
	private final List<String> received = new ArrayList<String>();
	private final Random random = new Random();
	private String newest = ServiceConfig.VERSION;
	private long tick, ids, orderSeq;
	private Transliterator pinyin;
	private HttpServer http;
	private String base;

	/** Binds a free port on 127.0.0.1 and returns the base address, e.g. "http://127.0.0.1:41234". */
	public synchronized String start() {
		if (http == null) {
			try {
				http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
			http.createContext("/", this::exchange);
			http.start();
			base = "http://127.0.0.1:" + http.getAddress().getPort();
		}
		return base;
	}

	public synchronized void stop() {
		if (http != null) {
			http.stop(0);
			http = null;
		}
	}

	/** Registers an account directly (as the start arguments do); password in plain text. */
	public synchronized void addAccount(String name, String password) {
		newAccount(name, md5(password));
	}

	/** Sets one field of an account as login (1001) and user info (1310) report it: "status" (outgoing calls 1/0), "type" (meeting type), "flag", "userType", "displayBalance", "company", "name". */
	public synchronized void setAccountField(String name, String field, String value) {
		Acct a = acct(name);
		switch (field) {
		case "status": a.status = value; break;
		case "type": a.type = value; break;
		case "flag": a.flag = value; break;
		case "userType": a.userType = value; break;
		case "displayBalance": a.displayBalance = value; break;
		case "company": a.company = value; break;
		case "name": a.realName = value; break;
		default: throw new IllegalArgumentException("no field " + field);
		}
	}

	/** A test's own call: credits minutes to an account (the phone network's billing part). */
	public synchronized void creditMinutes(String name, int minutes) {
		acct(name).minutes += minutes;
	}

	/** A test's own call: credits balance (yuan) to an account. */
	public synchronized void creditBalance(String name, int money) {
		acct(name).balance += money;
	}

	/** A test's own call: phoneNo knocks at the account's running conference (waiting, 2). */
	public synchronized void knock(String name, String phoneNo) {
		Conf c = acct(name).conf;
		if (c == null) {
			throw new IllegalStateException(name + " has no running conference");
		}
		party(c, phoneNo).call = 2;
		c.lastActive = ++tick;
	}

	/** A test's own call: the newest client version that 1005 reports. */
	public synchronized void setNewestVersion(String version) {
		newest = version;
	}

	/** The last captcha sent (1303) to a phone number, as the SMS would carry it; null if none. */
	public synchronized String lastCaptcha(String phoneNo) {
		return captchas.get(phoneNo);
	}

	/** Feedback texts (1308) received from an account. */
	public synchronized List<String> feedback(String name) {
		return new ArrayList<String>(acct(name).feedback);
	}

	/** Order ids (1307) issued to an account, none of them ever paid. */
	public synchronized List<String> orders(String name) {
		return new ArrayList<String>(acct(name).orders);
	}

	/** msgIds received so far, in order (for checking that a request reached the server). */
	public synchronized List<String> received() {
		return new ArrayList<String>(received);
	}

	private Acct acct(String name) {
		Acct a = accounts.get(name);
		if (a == null) {
			throw new IllegalArgumentException("no account " + name);
		}
		return a;
	}

	private Acct newAccount(String name, String md5) {
		Acct a = new Acct();
		a.name = name;
		a.md5 = md5;
		a.hostPass = digits(6);
		do {
			a.guestPass = digits(6);
		} while (a.guestPass.equals(a.hostPass));
		accounts.put(name, a);
		return a;
	}

	private String digits(int n) {
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < n; i++) {
			s.append(random.nextInt(10));
		}
		return s.toString();
	}

	private static String md5(String text) {
		try {
			byte[] d = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
			return String.format("%032x", new BigInteger(1, d));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private void exchange(HttpExchange x) throws IOException {
		String body = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		String out = "{\"result\":\"0\"}"; // a plain GET: the server is reachable
		if ("POST".equals(x.getRequestMethod())) {
			Map<String, String> p = new HashMap<String, String>();
			for (String kv : body.split("&")) {
				int i = kv.indexOf('=');
				if (!kv.isEmpty()) { // a repeated field: the last one counts
					p.put(URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), "UTF-8"),
							i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
				}
			}
			out = answer(p);
		}
		// Non-ASCII characters go out as JSON escapes, so the reply reads the same in any charset.
		StringBuilder s = new StringBuilder();
		for (char c : out.toCharArray()) {
			s.append(c < 0x80 ? String.valueOf(c) : String.format("\\u%04x", (int) c));
		}
		byte[] bytes = s.toString().getBytes(StandardCharsets.UTF_8);
		x.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		x.sendResponseHeaders(200, bytes.length);
		try (OutputStream o = x.getResponseBody()) {
			o.write(bytes);
		}
	}

	private synchronized String answer(Map<String, String> p) {
		String msgId = String.valueOf(p.get("msgId"));
		received.add(msgId);
		try {
			return answer(msgId, p).toString();
		} catch (JSONException | RuntimeException e) {
			return result("-1008").toString(); // data format error
		}
	}

	private static JSONObject result(String code) {
		try {
			return new JSONObject().put("result", code);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	private JSONObject answer(String msgId, Map<String, String> p) throws JSONException {
		JSONObject r = result("0");
		switch (msgId) {
		case "1001": { // login
			Acct a = accounts.get(p.get("name"));
			if (a == null || !a.md5.equals(p.get("password"))) {
				return result("-1001");
			}
			String session = UUID.randomUUID().toString().replace("-", "");
			sessions.put(session, a);
			return r.put("sessionId", session).put("status", a.status).put("type", a.type).put("flag", a.flag)
					.put("userType", a.userType).put("displayBalance", a.displayBalance).put("planCode", a.plan)
					.put("minutes", "" + a.minutes);
		}
		case "1303": { // captcha by SMS
			JSONArray numbers = new JSONObject(p.get("phoneNumber")).getJSONArray("number");
			for (int i = 0; i < numbers.length(); i++) {
				String code = digits(6);
				captchas.put(numbers.getString(i), code);
				System.out.println("[ConferenceServer] SMS to " + numbers.getString(i) + ": 验证码 " + code);
			}
			return r;
		}
		case "1304": { // register
			String name = p.get("userName");
			if (accounts.containsKey(name)) {
				return result("-1021");
			}
			if (p.get("captcha") == null || !p.get("captcha").equals(captchas.get(name))) {
				return result("-1020");
			}
			newAccount(name, p.get("password"));
			return r;
		}
		}
		Acct a = sessions.get(p.get("sessionId"));
		if (a == null) {
			return result("-1002");
		}
		Conf c = a.conf;
		switch (msgId) {
		case "1003": // password change
			if (!a.md5.equals(p.get("password"))) {
				return result("-1001");
			}
			if (p.get("newPassword") == null || p.get("newPassword").isEmpty()) {
				return result("-1008");
			}
			a.md5 = p.get("newPassword");
			return r;
		case "1007": // balance
			return r.put("remainTime", "" + a.minutes).put("name", a.realName).put("balance", "" + a.balance);
		case "1310": // user info
			return r.put("name", a.realName).put("company", a.company).put("hostPasscode", a.hostPass)
					.put("guestPasscode", a.guestPass).put("planCode", a.plan).put("balance", "" + a.balance)
					.put("status", a.status).put("type", a.type).put("userType", a.userType)
					.put("minutes", "" + a.minutes);
		case "1305": // update user info
			a.realName = p.containsKey("name") ? p.get("name") : "";
			a.company = p.containsKey("company") ? p.get("company").trim() : "";
			return r;
		case "1201": { // upload contacts
			JSONArray list = new JSONObject(p.get("content")).getJSONArray("contacts");
			int kept = 0;
			for (int i = 0; i < list.length(); i++) {
				JSONObject o = list.getJSONObject(i);
				String no = o.optString("phoneNos", "").trim();
				if (!no.isEmpty() && !no.equals("null")) {
					a.contacts.put(no, o.optString("name", no));
					kept++;
				}
			}
			return kept == list.length() ? r : kept > 0 ? result("-1018") : result("-1008");
		}
		case "1202": { // groups: uploaded contacts, started conferences
			JSONArray contactGroup = new JSONArray();
			if (!a.contacts.isEmpty()) {
				JSONArray cs = new JSONArray();
				for (Map.Entry<String, String> e : a.contacts.entrySet()) {
					cs.put(contact(e.getValue(), e.getKey()));
				}
				contactGroup.put(group(a.name + "-0", CONTACTS_GROUP, cs));
			}
			return r.put("contactGroup", contactGroup).put("meetingGroup", new JSONArray(a.meetings));
		}
		case "1203": { // the company's accounts
			JSONArray companyGroup = new JSONArray();
			if (!a.company.isEmpty()) {
				JSONArray cs = new JSONArray();
				for (Acct o : accounts.values()) {
					if (o.company.equals(a.company)) {
						cs.put(contact(o.realName.isEmpty() ? o.name : o.realName, o.name));
					}
				}
				companyGroup.put(group("co" + Math.abs(a.company.hashCode()), a.company, cs));
			}
			return r.put("companyGroup", companyGroup);
		}
		case "1101": { // start: the server dials the host and every member
			if (c != null) {
				return result("-1999");
			}
			if (a.minutes <= 0 && a.balance <= 0) {
				return result("-1009");
			}
			if ("0".equals(a.status)) {
				return result("-1014");
			}
			JSONObject content = new JSONObject(p.get("content"));
			JSONArray numbers = content.getJSONArray("contacts");
			c = new Conf();
			c.host = content.optString("hostPhone", a.name);
			party(c, c.host);
			JSONArray members = new JSONArray();
			for (int i = 0; i < numbers.length(); i++) {
				String no = numbers.getString(i);
				party(c, no);
				if (!no.equals(c.host)) {
					members.put(contact(a.contacts.containsKey(no) ? a.contacts.get(no) : no, no));
				}
			}
			a.meetings.add(group(a.name + "-" + ++a.confs, "会议" + a.confs, members));
			a.conf = c;
			c.lastActive = ++tick;
			return r;
		}
		case "1301": { // query
			long since = p.get("lastActive") == null ? -1 : Long.parseLong(p.get("lastActive"));
			if (c == null) {
				return r.put("conference", "-1").put("update", a.ended > since ? "1" : "0")
						.put("lastActive", Math.max(a.ended, 0));
			}
			boolean answered = false;
			for (Party y : c.parties.values()) {
				if (y.call == 3 && y.shown) { // the dialled phone answered
					y.call = 1;
					answered = true;
				}
			}
			if (answered) {
				c.lastActive = ++tick;
			}
			if (since >= c.lastActive) {
				return r.put("conference", "0").put("update", "0").put("lastActive", c.lastActive);
			}
			JSONArray partition = new JSONArray();
			for (Party y : c.parties.values()) {
				partition.put(new JSONObject().put("partyId", y.id).put("phoneNo", y.no).put("call", "" + y.call)
						.put("mute", "" + y.mute));
				y.shown = y.call == 3;
			}
			JSONObject conf = new JSONObject().put("status", "1").put("mute", "" + c.mute).put("lock", "" + c.lock)
					.put("record", "" + c.record).put("hostNum", c.host);
			conf.put("partition", partition.length() == 0 ? "-1" : partition);
			return r.put("conference", conf.toString()).put("update", "1").put("lastActive", c.lastActive);
		}
		case "1005": // version check
			return r.put("version", newest).put("url", base + "/download/ecm-" + newest + ".apk");
		case "1308": // feedback
			a.feedback.add(p.get("content"));
			return r;
		case "1307": { // recharge order; the payment never arrives
			String money = p.get("money");
			if (money == null || !money.matches("\\d+(\\.\\d{1,2})?") || Double.parseDouble(money) <= 0) {
				return result("-1008");
			}
			String order = String.format("%tY%<tm%<td%<tH%<tM%<tS%04d", new Date(), ++orderSeq);
			a.orders.add(order);
			return r.put("orderId", order).put("callbackURL", base + "/MIS/payNotify");
		}
		case "1312": { // plan catalogue
			JSONArray plans = new JSONArray();
			for (String[] plan : PLANS) {
				plans.put(plan[0] + "|" + plan[1]);
			}
			return r.put("plan", plans.toString());
		}
		case "1311": { // buy a plan from the balance
			String money = String.valueOf(p.get("planCode")).replaceFirst("plan$", "");
			for (String[] plan : PLANS) {
				if (plan[0].equals(money)) {
					if (a.balance < Integer.parseInt(money)) {
						return result("-1009");
					}
					a.balance -= Integer.parseInt(money);
					a.plan = money;
					if ("1".equals(p.get("realtime"))) { // else the minutes come with next month
						a.minutes += Integer.parseInt(plan[1]);
					}
					return r;
				}
			}
			return result("-1029");
		}
		}
		// the rest act on the running conference
		if (!msgId.matches("11(0[2-9]|1[0-5])|1302")) {
			return result("-1999");
		}
		if (c == null) {
			return result("-1003");
		}
		Party y = null;
		if (msgId.compareTo("1112") >= 0) { // one party, by phoneNo
			y = c.parties.get(p.get("phoneNo"));
			if (y == null) {
				return result("-1003");
			}
		}
		switch (msgId) {
		case "1102": // end
			a.conf = null;
			a.ended = ++tick;
			return r;
		case "1103": c.record = 1; break;
		case "1104": c.record = 0; break;
		case "1105": case "1107": // mute, super mute: everyone but the host
			c.mute = msgId.equals("1105") ? 1 : 2;
			for (Party o : c.parties.values()) {
				o.mute = o.no.equals(c.host) ? o.mute : 1;
			}
			break;
		case "1106": case "1108":
			c.mute = 0;
			for (Party o : c.parties.values()) {
				o.mute = 0;
			}
			break;
		case "1109": c.lock = 1; break;
		case "1110": c.lock = 0; break;
		case "1111": { // call parties
			if (a.minutes <= 0 && a.balance <= 0) {
				return result("-1009");
			}
			JSONArray list = new JSONObject(p.get("content")).getJSONArray("partition");
			for (int i = 0; i < list.length(); i++) {
				Party o = party(c, list.getJSONObject(i).getString("phoneNo"));
				if (o.call != 1) {
					o.call = 3;
					o.shown = false;
				}
			}
			break;
		}
		case "1112": y.call = 0; break; // hang up (also refuses a waiting party)
		case "1113": y.mute = 1; break;
		case "1114": y.mute = 0; break;
		case "1115": // let a waiting party in
			if (y.call == 2) {
				y.call = 1;
			}
			break;
		case "1302": // remove
			if (y.no.equals(c.host)) {
				return result("-1012");
			}
			c.parties.remove(y.no);
			break;
		}
		c.lastActive = ++tick;
		return r;
	}

	/** The conference's party for a number, added as calling (3) when new. */
	private Party party(Conf c, String no) {
		Party y = c.parties.get(no);
		if (y == null) {
			y = new Party();
			y.id = "" + ++ids;
			y.no = no;
			c.parties.put(no, y);
		}
		return y;
	}

	private static JSONObject group(String id, String name, JSONArray contacts) throws JSONException {
		return new JSONObject().put("deptName", name).put("deptId", id).put("contacts", contacts);
	}

	private JSONObject contact(String name, String no) throws JSONException {
		return new JSONObject().put("name", name).put("phoneNO", no).put("pinyin", pinyin(name));
	}

	/** The name's pinyin without tones ("张三" -> "zhang san"); other letters as they are. */
	private String pinyin(String name) {
		if (pinyin == null) {
			pinyin = Transliterator.getInstance("Han-Latin/Names; Latin-Ascii");
		}
		return pinyin.transliterate(name);
	}
}
