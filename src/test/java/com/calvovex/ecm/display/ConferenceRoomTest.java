/*
 * Drives the ConferenceRoom activity under Robolectric against the server object that ScreenTest
 * exposes, covering the member list, start refusals, the tools and member panels, knock-door
 * popups and ending a conference. Helpers read state back from the laid-out ListView rows (number
 * text, name text and status icon resource) and from popup windows found through the shadow window
 * manager. They also count the message ids the server has received to tell whether a request went
 * out. running() is the usual entry point: it credits minutes, logs in, adds members, starts, and
 * waits for online icons. freshConference runs before and after each test.
 */
package com.calvovex.ecm.display;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.calvovex.ecm.conference.Account;
import com.calvovex.ecm.conference.Conference;
import com.calvovex.ecm.contact.Contact;
import com.calvovex.ecm.crash.CrashApplication;
import com.calvovex.ecm.display.adapter.EcsDBAdapter;
import com.calvovex.ecm.service.action.AccountAction;
import com.calvovex.ecm.utils.PreferenceUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** ConferenceRoom's jobs against the server stand-in; the screen is tall so every member row is laid out. */
@Config(qualifiers = "w360dp-h1400dp")
public class ConferenceRoomTest extends ScreenTest {
	/**
	 * With the host, M1 to M4 make five participants and M5 a sixth. That sixth number is what
	 * triggers the member-limit refusals in the start and member-call tests.
	 */
	private static final String M1 = "13912340001", M2 = "13912340002", M3 = "13912340003", M4 = "13912340004",
			M5 = "13912340005";
	/**
	 * Assertions read mute, lock, record, waiting size and tempOutCallCount from this instance.
	 */
	private final Conference conf = Conference.getInstance();

	@Before
	@After
	public void freshConference() {
		resetConference();
		ConferenceRoom.isClearConfList = false;
	}

	/** Logs in (balance too, as the guide screen does) with the account's own number as host number. */
	private static ConferenceRoom room(String name) {
		// The host number is saved before login and start. Without it the room opens with the
		// "host number not set" dialog checked in hostNumberUnsetAsksForIt.
		PreferenceUtils.saveHostNumber(RuntimeEnvironment.getApplication(), name);
		new AccountAction().queryBalance(loginAs(name));
		return start(ConferenceRoom.class);
	}

	/**
	 * A rejected number shows a dialog rather than throwing, so callers read dialogMessage() after
	 * calling this when they expect a refusal.
	 */
	private static void add(ConferenceRoom a, String number) {
		type(a, R.id.addNumberText, number);
		click(a, R.id.addTempMember);
	}

	/** A conference with minutes credited, started and every phone in. */
	private static ConferenceRoom running(String name, String... members) {
		// Minutes must be credited before room(), because room() queries the balance at login
		// time. With no minutes, start is refused with balanceNotEnoughMsg, as
		// startIsRefusedUntilTheAccountMayCall shows.
		server.creditMinutes(name, 100);
		ConferenceRoom a = room(name);
		for (String m : members) {
			add(a, m);
		}
		click(a, R.id.startConfBtn);
		// Only the host, first and last member icons are polled; with one member, first and last
		// are the same row. Calling with no members would throw on members[0].
		waitUntil(() -> icon(a, name) == R.drawable.host_online_state && icon(a, members[0]) == R.drawable.member_online_state
				&& icon(a, members[members.length - 1]) == R.drawable.member_online_state);
		return a;
	}

	/**
	 * Idles first so pending adapter changes are laid out. Only attached children are scanned,
	 * which is why the screen is configured tall. Returns null when the number has no row, which
	 * tests use to assert a removal.
	 */
	private static View row(ConferenceRoom a, String number) {
		idle();
		ListView list = (ListView) a.findViewById(R.id.confList);
		for (int i = 0; i < list.getChildCount(); i++) {
			View r = list.getChildAt(i);
			if (number.equals(((TextView) r.findViewById(R.id.memberNumberText)).getText().toString())) {
				return r;
			}
		}
		return null;
	}

	private static String name(ConferenceRoom a, String number) {
		return ((TextView) row(a, number).findViewById(R.id.memberNameText)).getText().toString();
	}

	/**
	 * The status is identified by the drawable's source resource id. A missing row gives 0, so
	 * waitUntil conditions stay false instead of throwing.
	 */
	private static int icon(ConferenceRoom a, String number) {
		View r = row(a, number);
		return r == null ? 0 : shadowOf(((ImageView) r.findViewById(R.id.memberCallStatus)).getDrawable()).getCreatedFromResId();
	}

	/**
	 * Numbers are returned in display order. After adding M1 then M2, the list reads host, M2, M1:
	 * the newest addition sits right after the host.
	 */
	private static List<String> members(ConferenceRoom a) {
		idle();
		ListView list = (ListView) a.findViewById(R.id.confList);
		String[] numbers = new String[list.getChildCount()];
		for (int i = 0; i < numbers.length; i++) {
			numbers[i] = ((TextView) list.getChildAt(i).findViewById(R.id.memberNumberText)).getText().toString();
		}
		return Arrays.asList(numbers);
	}

	/** Taps a member's row, then the panel's button. */
	private static void memberAction(ConferenceRoom a, String number, int button) {
		// The first click opens the row's panel. The row is fetched again because row() idles and
		// the list may have re-laid out its children. Both the panel (the button's parent) and the
		// button itself must be visible before the click.
		row(a, number).performClick();
		View b = row(a, number).findViewById(button);
		assertTrue(shown((View) b.getParent()) && shown(b));
		b.performClick();
		idle();
	}

	/** A view of a popup window now showing (tools panel, knock-door panel), else null. */
	private static View popup(Activity a, int id) {
		// Every root view the window manager holds is scanned, skipping the activity's own decor
		// view so that only popup windows match. The first root containing the id wins. The result
		// is null once the popup is dismissed, which tools() relies on.
		for (View root : ((ShadowWindowManagerImpl) Shadow.extract(a.getWindowManager())).getViews()) {
			if (root != a.getWindow().getDecorView() && root.findViewById(id) != null) {
				return root.findViewById(id);
			}
		}
		return null;
	}

	/**
	 * Tests take a count before an action and compare it after, to see whether a request with that
	 * id was sent.
	 */
	private static int count(String msgId) {
		return Collections.frequency(server.received(), msgId);
	}

	@Test
	public void hostNumberUnsetAsksForIt() {
		// A new account logged in without a saved host number. The positive button must open
		// AccountSetHostNum and finish the room.
		loginAs(newAccount());
		ConferenceRoom a = start(ConferenceRoom.class);
		assertEquals(a.getString(R.string.phoneNoNotSetMsg), dialogMessage());
		clickDialogButton(DialogInterface.BUTTON_POSITIVE);
		assertEquals(AccountSetHostNum.class.getName(), nextStarted(a).getComponent().getClassName());
		assertTrue(a.isFinishing());
	}

	@Test
	public void addNumberChecksThenAddsUnderContactName() {
		String name = newAccount();
		Account acc = loginAs(name);
		// One contact for M2 is uploaded and groups are queried, so the room labels M2 with that
		// contact's name. M1, not a contact, gets the temporary-member label.
		new AccountAction().uploadContacts(acc, Arrays.asList(new Contact("王五", M2, 0)));
		ContactGroupSelect.queryGroup();
		ConferenceRoom a = room(name);
		assertEquals(Arrays.asList(name), members(a));
		assertEquals("主持人", name(a, name));

		View add = a.findViewById(R.id.addTempMember);
		// The add button is disabled while the field is empty and enabled by any text. Format
		// checking happens only on click, so "12345" reaches the format dialog.
		assertFalse(add.isEnabled());
		type(a, R.id.addNumberText, "12345");
		assertTrue(add.isEnabled());
		click(a, R.id.addTempMember);
		assertEquals("电话号码格式不正确，请输入手机号码或带区号的固定电话", dialogMessage());
		// The account's own number is the host number here, so adding it is refused.
		add(a, name);
		assertEquals(a.getString(R.string.hostAddForbbidenMsg), dialogMessage());
		add(a, M1);
		add(a, M2);
		assertEquals(Arrays.asList(name, M2, M1), members(a));
		assertEquals("临时成员", name(a, M1));
		assertEquals("王五", name(a, M2));
		assertEquals("", text(a, R.id.addNumberText));
		assertFalse(add.isEnabled());
		// A number already in the list is refused with a message naming it.
		add(a, M1);
		assertEquals("号码" + M1 + "已在会议中", dialogMessage());
	}

	@Test
	public void addFromContactsPicksLatestContacts() {
		String name = newAccount();
		ConferenceRoom a = room(name);
		EcsDBAdapter db = CrashApplication.getDatabaseHelper();
		// The latest-contacts table is seeded directly with exactly one entry, so the latest tab
		// shows a single row at position 0.
		db.updateLatestContacts(new ArrayList<>(Arrays.asList(new Conference.ConfMember("赵六", M3)))); // called before
		click(a, R.id.addContactMember);
		Intent pick = nextStarted(a);
		assertEquals(ContactGroupSelect.class.getName(), pick.getComponent().getClassName());
		// The picker is opened with sel_contact set to true; the rest of the test uses it from
		// that launch.
		assertTrue(pick.getBooleanExtra("sel_contact", false));

		ContactGroupSelect select = start(ContactGroupSelect.class, pick);
		click(select, R.id.groupName);
		popup(select, R.id.latestContactsTab).performClick();
		waitUntil(() -> ((ListView) select.findViewById(R.id.latestContactsList)).getChildCount() > 0);
		ListView latest = (ListView) select.findViewById(R.id.latestContactsList);
		((CheckBox) latest.getChildAt(0).findViewById(R.id.checkContact)).performClick();
		click(select, R.id.addContactsBtn);
		View nav = select.findViewById(R.id.confNav);
		// An ACTION_DOWN delivered straight to confNav's touch listener leaves the picker. The
		// intent it starts is used to start a new room, which must list the host and M3.
		shadowOf(nav).getOnTouchListener().onTouch(nav, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		ConferenceRoom back = start(ConferenceRoom.class, nextStarted(select));
		assertEquals(Arrays.asList(name, M3), members(back));
		assertEquals("赵六", name(back, M3));
	}

	@Test
	public void clearAndRemoveBeforeStartKeepTheHost() {
		String name = newAccount();
		ConferenceRoom a = room(name);
		// The clear button stays hidden while only the host is listed.
		View clear = a.findViewById(R.id.confClearBtn);
		assertFalse(shown(clear));
		add(a, M1);
		add(a, M2);
		add(a, M3);
		assertTrue(shown(clear));
		// Before start, removing a member must not add any 1302 message. The host's own panel has
		// no remove button.
		int removes = count("1302");
		row(a, name).performClick();
		assertFalse(shown(row(a, name).findViewById(R.id.memberRemoveBtn)));
		memberAction(a, M2, R.id.memberRemoveBtn);
		assertEquals(Arrays.asList(name, M3, M1), members(a));
		assertEquals(removes, count("1302"));
		click(a, R.id.confClearBtn);
		assertEquals(Arrays.asList(name), members(a));
		assertFalse(shown(clear));
	}

	/**
	 * The dialog is dismissed, so the next refusal is read from a fresh dialog.
	 */
	private static void refused(ConferenceRoom a, int msg) {
		click(a, R.id.startConfBtn);
		assertEquals(a.getString(msg), dialogMessage());
		waitForDialog().dismiss();
	}

	@Test
	public void startIsRefusedUntilTheAccountMayCall() {
		String name = newAccount(); // type 13 (the stand-in's default)
		ConferenceRoom a = room(name);
		for (String m : new String[] { M1, M2, M3, M4, M5 }) {
			add(a, m);
		}
		// Each step removes the cause of the previous refusal before clicking start again. loginAs
		// is repeated after every account field change so that the room sees the new values. No
		// 1101 message may be sent during any refusal, and start stays enabled at the end.
		int starts = count("1101");
		refused(a, R.string.balanceNotEnoughMsg);
		server.creditMinutes(name, 10);
		server.setAccountField(name, "status", "0");
		loginAs(name);
		refused(a, R.string.outCallingDisabled);
		server.setAccountField(name, "status", "1");
		for (String type : new String[] { "4", "5" }) {
			server.setAccountField(name, "type", type);
			loginAs(name);
			refused(a, R.string.forSecurityAccount);
		}
		server.setAccountField(name, "type", "1");
		loginAs(name);
		// With type "1", the last remaining refusal is the participant limit: the host plus five
		// members is six.
		refused(a, R.string.moreThanTopAttandee);
		assertEquals(starts, count("1101"));
		assertTrue(a.findViewById(R.id.startConfBtn).isEnabled());
	}

	@Test
	public void startDialsEveryoneAndSavesTheConference() {
		String name = newAccount();
		server.creditMinutes(name, 100);
		ConferenceRoom a = room(name);
		add(a, M1);
		add(a, M2);
		click(a, R.id.startConfBtn);
		// Start is disabled as soon as it is clicked. The icons then pass through the calling
		// states before reaching online.
		assertFalse(a.findViewById(R.id.startConfBtn).isEnabled());
		waitUntil(() -> icon(a, name) == R.drawable.icon_host_calling && icon(a, M1) == R.drawable.member_call_state);
		waitUntil(() -> icon(a, name) == R.drawable.host_online_state && icon(a, M1) == R.drawable.member_online_state
				&& icon(a, M2) == R.drawable.member_online_state);
		assertTrue(shown(a.findViewById(R.id.endConfBtn)));
		assertTrue(shown(a.findViewById(R.id.confToolsBtn)));
		assertFalse(shown(a.findViewById(R.id.startConfBtn)));

		EcsDBAdapter db = CrashApplication.getDatabaseHelper();
		// One conference record is saved, with a total of 3 (host plus M1 and M2) and content text
		// that mentions M2. The latest contacts also hold 3 entries.
		assertEquals(1, db.getLatestConfMsgByAccount().size());
		assertEquals(3, db.getLatestConfMsgByAccount().get(0).getTotalNumber());
		assertTrue(db.getLatestConfMsgByAccount().get(0).getCongtentTxt().contains(M2));
		List<Contact> latest = db.getAllLatestContactsList();
		assertEquals(3, latest.size());
	}

	/** Opens the tools popup, checks which buttons it shows, clicks one (the popup closes). */
	private static void tools(ConferenceRoom a, int[] visible, int[] gone, int button) {
		click(a, R.id.confToolsBtn);
		for (int id : visible) {
			assertTrue(shown(popup(a, id)));
		}
		for (int id : gone) {
			assertFalse(shown(popup(a, id)));
		}
		popup(a, button).performClick();
		idle();
		assertNull(popup(a, button));
	}

	@Test
	public void toolsPopupActsAndShowsTheNewState() {
		String name = newAccount();
		// With userType "1", the record button appears in the tools popup. For the default account
		// in memberPanelCallsHangsUpMutesAndRemoves, it is hidden.
		server.setAccountField(name, "userType", "1");
		ConferenceRoom a = running(name, M1);
		int mute = R.id.confMuteBtn, unmute = R.id.confUnmuteBtn, superMute = R.id.confSuperMuteBtn,
				lock = R.id.confLockBtn, unlock = R.id.confUnlockBtn, record = R.id.confRecordBtn,
				stop = R.id.confStopRecrodBtn;
		// Only messages received after this point are checked at the end.
		int before = server.received().size();
		tools(a, new int[] { mute, superMute, lock, record }, new int[] { unmute, unlock, stop }, mute);
		waitUntil(() -> icon(a, M1) == R.drawable.member_mute_state);
		tools(a, new int[] { unmute, superMute }, new int[] { mute }, unmute);
		waitUntil(() -> icon(a, M1) == R.drawable.member_online_state);
		tools(a, new int[] { mute }, new int[] { unmute }, superMute);
		// Once mute is 2, the mute button is shown but disabled and superMute is hidden. The
		// second click on the tools button closes the popup before unmute is used.
		waitUntil(() -> conf.getMute() == 2);
		click(a, R.id.confToolsBtn);
		assertFalse(popup(a, mute).isEnabled());
		assertFalse(shown(popup(a, superMute)));
		click(a, R.id.confToolsBtn);
		tools(a, new int[] { unmute }, new int[0], unmute);
		waitUntil(() -> conf.getMute() == 0);
		tools(a, new int[] { lock }, new int[] { unlock }, lock);
		waitUntil(() -> conf.getLock() == 1);
		tools(a, new int[] { unlock }, new int[] { lock }, unlock);
		tools(a, new int[] { record }, new int[] { stop }, record);
		waitUntil(() -> conf.getRecord() == 1);
		tools(a, new int[] { stop, lock }, new int[] { record, unlock }, stop);
		waitUntil(() -> conf.getRecord() == 0);
		// The eight tool clicks, filtered to ids 1103 to 1110, must produce exactly these eight
		// messages in this order.
		List<String> sent = server.received().subList(before, server.received().size());
		sent.removeIf(m -> !m.matches("110[3-9]|1110"));
		assertEquals(Arrays.asList("1105", "1106", "1107", "1108", "1109", "1110", "1103", "1104"), sent);
	}

	@Test
	public void memberPanelCallsHangsUpMutesAndRemoves() {
		String name = newAccount(); // type 13 (the stand-in's default): at most 5 in, no recording
		// The host plus four members is five, the most this account type allows.
		ConferenceRoom a = running(name, M1, M2, M3, M4);
		click(a, R.id.confToolsBtn);
		assertTrue(shown(popup(a, R.id.confMuteBtn)));
		assertFalse(shown(popup(a, R.id.confRecordBtn)));
		assertFalse(shown(popup(a, R.id.confStopRecrodBtn)));
		click(a, R.id.confToolsBtn);

		memberAction(a, M1, R.id.memberMuteBtn);
		waitUntil(() -> icon(a, M1) == R.drawable.member_mute_state);
		memberAction(a, M1, R.id.memberUnmuteBtn);
		waitUntil(() -> icon(a, M1) == R.drawable.member_online_state);

		add(a, M5);
		memberAction(a, M5, R.id.memberCallBtn);
		assertEquals(a.getString(R.string.moreThanTopAttandee), dialogMessage());
		waitForDialog().dismiss();
		// The refused call to M5 must leave tempOutCallCount at 0.
		assertEquals(0, conf.tempOutCallCount); // the refused call gave its slot back
		// Hanging up M1 and calling again must take its icon through offline, calling and online.
		memberAction(a, M1, R.id.memberHangupBtn);
		waitUntil(() -> icon(a, M1) == R.drawable.member_offline_state);
		memberAction(a, M1, R.id.memberCallBtn);
		waitUntil(() -> icon(a, M1) == R.drawable.member_call_state);
		waitUntil(() -> icon(a, M1) == R.drawable.member_online_state);

		memberAction(a, M2, R.id.memberHangupBtn);
		waitUntil(() -> icon(a, M2) == R.drawable.member_offline_state);
		// Only after M2 is hung up is it removed. During a conference, removal sends exactly one
		// 1302 and drops the row.
		int removes = count("1302");
		memberAction(a, M2, R.id.memberRemoveBtn);
		assertEquals(removes + 1, count("1302"));
		assertNull(row(a, M2));
	}

	@Test
	public void knockDoorPopupLetsInAndRefuses() {
		String name = newAccount();
		ConferenceRoom a = running(name, M1);
		String k1 = "13955550001", k2 = "13955550002";
		// Two knocks queue up. The popup shows k1 first, moves to k2 after the door is opened, and
		// closes after the refusal. k1 ends online and k2 offline.
		server.knock(name, k1);
		server.knock(name, k2);
		waitUntil(() -> popup(a, R.id.contentText) != null);
		assertEquals("临时成员（" + k1 + "）请求加入会议", ((TextView) popup(a, R.id.contentText)).getText().toString());
		popup(a, R.id.openDoorBtn).performClick();
		idle();
		assertEquals("临时成员（" + k2 + "）请求加入会议", ((TextView) popup(a, R.id.contentText)).getText().toString());
		popup(a, R.id.refuseBtn).performClick();
		assertNull(popup(a, R.id.contentText));
		waitUntil(() -> icon(a, k1) == R.drawable.member_online_state && icon(a, k2) == R.drawable.member_offline_state);
	}

	@Test
	public void ignoringAllKnockersKeepsThePopupClosedUntilTheNextKnock() {
		String name = newAccount();
		ConferenceRoom a = running(name, M1);
		server.knock(name, "13955550001");
		server.knock(name, "13955550002");
		waitUntil(() -> popup(a, R.id.contentText) != null);
		// Ignoring everyone empties the waiting queue. Two further 1301 messages are awaited to
		// let later rounds run; the popup must stay closed and no 1115 or 1112 answer may be sent.
		// A third knock must reopen it.
		int answers = count("1115") + count("1112");
		popup(a, R.id.neglectAllBtn).performClick();
		assertNull(popup(a, R.id.contentText));
		assertEquals(0, conf.getWaitingSize());
		int queries = count("1301");
		waitUntil(() -> count("1301") > queries + 1);
		idle();
		assertNull(popup(a, R.id.contentText));
		assertEquals(answers, count("1115") + count("1112"));
		server.knock(name, "13955550003");
		waitUntil(() -> popup(a, R.id.contentText) != null);
	}

	@Test
	public void endReturnsToNotStarted() {
		String name = newAccount();
		ConferenceRoom a = running(name, M1);
		// End is disabled immediately. Afterwards start is shown and enabled again, only the host
		// remains, and the host icon is offline.
		click(a, R.id.endConfBtn);
		assertFalse(a.findViewById(R.id.endConfBtn).isEnabled());
		waitUntil(() -> shown(a.findViewById(R.id.startConfBtn)) && a.findViewById(R.id.startConfBtn).isEnabled());
		assertFalse(shown(a.findViewById(R.id.endConfBtn)));
		assertFalse(shown(a.findViewById(R.id.confToolsBtn)));
		assertEquals(Arrays.asList(name), members(a));
		assertEquals(R.drawable.host_offline_state, icon(a, name));
	}
}
