/*
 * Exercises the Conference singleton against the rules its screens depend on: the order of the
 * member list and the waiting queue, parsing of conference queries answered by a local HTTP
 * server, the JSON of saved members, and the twenty-row limits of the database tables. fresh runs
 * before and after every test; it resets the singleton, clears the host number, sets OWN as the
 * user's phone number and gives the Account a new unique id.
 */
package com.calvovex.ecm.conference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.calvovex.ecm.conference.Conference.ConfMember;
import com.calvovex.ecm.display.ScreenTest;
import com.calvovex.ecm.contact.Contact;
import com.calvovex.ecm.crash.CrashApplication;
import com.calvovex.ecm.display.adapter.EcsDBAdapter;
import com.calvovex.ecm.service.action.ConfQueryAction;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

/** The rules ConferenceRoom and LatestConf rest on: member list, waiting queue, query parsing, saved rows. */
@RunWith(RobolectricTestRunner.class)
public class ConferenceTest {
	private static final String OWN = "13800009999", A = "13900000001", B = "13900000002", K = "13900000003",
			K2 = "13900000004";
	private final Conference conf = Conference.getInstance();

	@Before
	@After
	public void fresh() {
		ScreenTest.resetConference();
		conf.setHostNumber(null);
		Account.getInstance().setPhoneNumber(OWN);
		// nanoTime gives each run of fresh a distinct account id.
		Account.getInstance().setAccountId("rules" + System.nanoTime());
	}

	/**
	 * Member numbers in list order, the form most assertions compare.
	 */
	private List<String> numbers() {
		List<String> n = new ArrayList<String>();
		for (ConfMember m : conf.getMemberList()) {
			n.add(m.getNumber());
		}
		return n;
	}

	@Test
	public void memberListAndWaitingQueue() {
		conf.addMember(new ConfMember("甲", A));
		ConfMember b = new ConfMember("乙", B);
		conf.addMember(b);
		assertEquals(Arrays.asList(B, A), numbers()); // typed-in members go in front
		// With false, an existing number keeps its entry untouched; with true, the same object
		// stays in the list but takes the new name.
		conf.addMember(new ConfMember("乙二", B), false);
		assertEquals("乙", conf.getMemberByNumber(B).getName());
		conf.addMember(new ConfMember("乙二", B), true);
		assertSame(b, conf.getMemberByNumber(B));
		assertEquals("乙二", b.getName());

		// parties reported by a query are appended; waiting (2) ones queue once each, in order
		conf.addMember("7", K, (byte) 2, (byte) 0);
		// The repeated report for K neither adds a second member nor queues it twice.
		conf.addMember("7", K, (byte) 2, (byte) 0);
		conf.addMember("8", K2, (byte) 2, (byte) 0);
		// A is already listed, so its entry is updated in place (status 1) instead of appended,
		// which keeps the order B, A, K, K2.
		conf.addMember("9", A, (byte) 1, (byte) 0);
		assertEquals(Arrays.asList(B, A, K, K2), numbers());
		assertEquals(1, conf.getMemberByNumber(A).getStatus());
		assertEquals(2, conf.getWaitingSize());
		assertEquals(K, conf.getWait().getNumber());
		conf.addMember("7", K, (byte) 1, (byte) 0); // let in: leaves the queue
		assertEquals(K2, conf.getWait().getNumber());
		conf.removeWait(K2);
		assertNull(conf.getWait());

		// endConference keeps all four members but sets their status back to 0.
		conf.endConference();
		assertEquals(4, conf.getConfMemberCount());
		assertEquals(0, conf.getMemberByNumber(K).getStatus());
		conf.removeMember(K);
		assertFalse(conf.hasMember(K));
		conf.addMember("8", K2, (byte) 2, (byte) 0); // a knocker nobody answered
		// clearConf must also empty the waiting queue; otherwise the stale K2 would still be shown
		// instead of K.
		conf.clearConf();
		assertTrue(conf.getMemberList().isEmpty());
		conf.addMember("7", K, (byte) 2, (byte) 0); // the next conference's knocker is the one shown
		assertEquals(K, conf.getWait().getNumber());
	}

	@Test
	public void savedMembersAndPickedContacts() throws Exception {
		// The member holding the user's own number is written last in the saved JSON, and only
		// once.
		conf.addMember(new ConfMember("主持人", OWN));
		conf.addMember(new ConfMember("甲", A));
		JSONArray saved = new JSONObject(conf.getallmember()).getJSONArray("contacts");
		assertEquals(2, saved.length());
		assertEquals("甲", saved.getJSONObject(0).getString("name"));
		assertEquals(OWN, saved.getJSONObject(1).getString("phoneNo")); // own number once, last
		assertEquals(2, conf.getTotalNumber());
		String json = conf.getallmember();
		conf.clearConf();
		// Reloading the saved array (A then OWN) lists OWN before A, the reverse of the saved
		// order.
		conf.addmemberfromlastconf(json);
		assertEquals(Arrays.asList(OWN, A), numbers());

		// The spaced number is normalized to B inside the picked list and B goes to the front; the
		// five-digit number makes checkContacts return false.
		List<Contact> picked = new ArrayList<Contact>(Arrays.asList(new Contact("乙", "139 0000 0002", 0),
				new Contact("错", "12345", 0)));
		assertFalse(conf.checkContacts(picked));
		assertEquals(B, picked.get(0).getPhoneNumber());
		assertEquals(Arrays.asList(B, OWN, A), numbers());
	}

	/**
	 * Volatile because the HTTP handler runs on the server's thread, while the test thread sets
	 * reply and reads request.
	 */
	private static volatile String reply;
	private static volatile String request;

	/**
	 * Runs one conference query against the local server, which answers with reply, and returns
	 * the result code.
	 */
	private String query(String answer) {
		reply = answer;
		return new ConfQueryAction().query(Account.getInstance());
	}

	@Test
	public void queryParsing() throws Exception {
		// Port 0 on loopback lets the system choose a free port; the handler records the request
		// body and answers 200 with reply.
		HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		http.createContext("/", x -> {
			request = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			byte[] b = reply.getBytes(StandardCharsets.UTF_8);
			x.sendResponseHeaders(200, b.length);
			x.getResponseBody().write(b);
			x.close();
		});
		http.start();
		// ecm.server points the query at this server; the finally block restores or clears it so
		// that later tests are unaffected.
		String old = System.getProperty("ecm.server");
		System.setProperty("ecm.server", "http://127.0.0.1:" + http.getAddress().getPort());
		try {
			conf.addMember(new ConfMember("甲", A));
			// Status 2 before the first query; the running report sets it to 1.
			conf.setStatus((byte) 2);
			String party = "{\"partyId\":\"%s\",\"phoneNo\":\"%s\",\"call\":\"%s\",\"mute\":\"%s\"}";
			// Four parties: OWN with call 1, A with call 3, K with call 2 (waiting) and B with
			// call 0 but muted.
			String partition = "[" + String.format(party, 1, OWN, 1, 0) + "," + String.format(party, 2, A, 3, 0) + ","
					+ String.format(party, 3, K, 2, 0) + "," + String.format(party, 4, B, 0, 1) + "]";
			String running = "{\"status\":\"1\",\"mute\":\"2\",\"lock\":\"1\",\"record\":\"1\",\"hostNum\":\"" + OWN
					+ "\",\"partition\":" + partition + "}";
			assertEquals("0", query(new JSONObject().put("result", "0").put("conference", running).put("update", "1")
					.put("lastActive", 42).toString()));
			// The first query sends lastActive=-1, and the next one sends the 42 the server
			// returned.
			assertTrue(request.contains("lastActive=-1"));
			assertEquals(1, conf.getStatus());
			assertEquals(2, conf.getMute());
			assertEquals(1, conf.getLock());
			assertEquals(1, conf.getRecord());
			assertEquals(OWN, conf.getHostNumber());
			assertEquals(42, conf.getLastActive());
			// Of the four reported parties, exactly one counts as in and one as calling.
			assertEquals(1, conf.partyInCount);
			assertEquals(1, conf.partyCallingCount);
			// A keeps its front place, and the parties not yet listed follow in report order.
			assertEquals(Arrays.asList(A, OWN, K, B), numbers());
			assertEquals(3, conf.getMemberByNumber(A).getStatus());
			assertEquals(1, conf.getMemberByNumber(B).getMute());
			assertEquals(K, conf.getWait().getNumber());

			// conference 0 with update 0 leaves all state as it was.
			assertEquals("0", query("{\"result\":\"0\",\"conference\":\"0\",\"update\":\"0\",\"lastActive\":42}"));
			assertTrue(request.contains("lastActive=42"));
			assertEquals(1, conf.getStatus());
			// A failure code is returned unchanged and changes no state.
			assertEquals("-1002", query("{\"result\":\"-1002\"}"));
			assertEquals(1, conf.getStatus());
			// conference -1 without update 1 does not end the conference.
			assertEquals("0", query("{\"result\":\"0\",\"conference\":\"-1\",\"update\":\"0\",\"lastActive\":0}"));
			assertEquals(1, conf.getStatus());
			conf.setStatus((byte) 5); // ending: a report still ending changes nothing
			query(new JSONObject().put("result", "0").put("conference", running.replace("\"status\":\"1\"", "\"status\":\"5\"")
					.replace("\"mute\":\"2\"", "\"mute\":\"0\"")).put("update", "1").put("lastActive", 43).toString());
			assertEquals(2, conf.getMute());
			// conference -1 with update 1 ends it: status 0, with all four members kept and set to
			// 0.
			assertEquals("0", query("{\"result\":\"0\",\"conference\":\"-1\",\"update\":\"1\",\"lastActive\":44}"));
			assertEquals(0, conf.getStatus()); // ended: members stay, all out
			assertEquals(0, conf.getMemberByNumber(OWN).getStatus());
			assertEquals(4, conf.getConfMemberCount());
		} finally {
			if (old == null) {
				System.clearProperty("ecm.server");
			} else {
				System.setProperty("ecm.server", old);
			}
			http.stop(0);
		}
	}

	@Test
	public void databaseKeepsTwentyLatestRows() {
		// The shared adapter from CrashApplication, created and opened on first use.
		EcsDBAdapter db = CrashApplication.getDatabaseHelper();
		// Inserts 21 rows with totals 0 to 20 and advances the clock one second between them; only
		// 20 remain, oldest first, and the total-0 row is gone.
		for (int i = 0; i <= 20; i++) {
			db.updateLastConf("{\"contacts\":[{\"name\":\"n" + i + "\",\"phoneNo\":\"1\"}]}", i);
			ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
		}
		assertEquals(20, db.getLatestConfMsgByAccount().size());
		assertEquals(1, db.getLatestConfMsgByAccount().get(0).getTotalNumber()); // the oldest (0) was reused
		assertEquals(20, db.getLatestConfMsgByAccount().get(19).getTotalNumber());

		List<ConfMember> first = new ArrayList<ConfMember>();
		// 18 old contacts 13900000010 to 13900000027, then five new ones, one of which reuses
		// 13900000010 under a new name: 18 + 4 = 22 distinct numbers, so the table keeps 20, with
		// every new number kept and the reused one renamed.
		for (int i = 10; i < 28; i++) {
			first.add(new ConfMember("旧" + i, "139000000" + i));
		}
		db.updateLatestContacts(first);
		ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
		db.updateLatestContacts(new ArrayList<ConfMember>(Arrays.asList(new ConfMember("新名", "13900000010"),
				new ConfMember("新1", "13800000001"), new ConfMember("新2", "13800000002"),
				new ConfMember("新3", "13800000003"), new ConfMember("新4", "13800000004"))));
		List<Contact> latest = db.getAllLatestContactsList();
		assertEquals(20, latest.size());
		Set<String> numbers = new HashSet<String>();
		for (Contact c : latest) {
			numbers.add(c.getPhoneNumber());
			if (c.getPhoneNumber().equals("13900000010")) {
				assertEquals("新名", c.getName());
			}
		}
		assertEquals(20, numbers.size());
		assertTrue(numbers.containsAll(Arrays.asList("13900000010", "13800000001", "13800000002", "13800000003",
				"13800000004")));
	}
}
