/*
 * Drives ContactGroupSelect and ContactInnerGroupSelect: tab switching through the group switch
 * popup, group and contact lists, search, picking contacts into the conference, saving picks to
 * device contacts, and the inner list's letter index. Device contacts are placed with
 * ContactTest.putOnDevice and loaded by running Login's QueryContactThread to completion. The
 * activity is then started and its lists are read through helpers that wait for the adapters to
 * fill. Before each test, the group data and default tab are reset, the conference is cleared and
 * a new account is created as me.
 */
package com.calvovex.ecm.display;

import static com.calvovex.ecm.contact.ContactTest.groupNumbers;
import static com.calvovex.ecm.contact.ContactTest.phoneRows;
import static com.calvovex.ecm.contact.ContactTest.putOnDevice;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.calvovex.ecm.conference.Account;
import com.calvovex.ecm.conference.Conference;
import com.calvovex.ecm.contact.Contact;
import com.calvovex.ecm.crash.CrashApplication;
import com.calvovex.ecm.service.action.AccountAction;
import com.calvovex.ecm.service.action.ConfControlAction;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class ContactGroupSelectTest extends ScreenTest {
	/**
	 * The same conference that picks are added to; assertions read its number list.
	 */
	private final Conference conf = Conference.getInstance();
	private String me;

	@Before
	public void fresh() {
		ContactGroupSelect.clearContactsGroup();
		ContactGroupSelect.setDefalutGroupTab();
		conf.clearConf();
		me = newAccount();
	}

	@Test
	public void eachTabShowsItsListAndAGroupOpensItsContacts() throws Exception {
		putOnDevice("同事", "张三", "13900000001");
		putOnDevice(null, "李四", "13900000002");
		String colleague = newAccount();
		server.setAccountField(me, "company", "研发部");
		server.setAccountField(colleague, "company", "研发部");
		Account acc = loginAs(me);
		new AccountAction().uploadContacts(acc, asList(new Contact("王五", "13900000003", 0)));
		// Minutes are credited so that start returns "0" and the conference is recorded.
		server.creditMinutes(me, 10);
		conf.addMember(new Contact("钱七", "13900000005", 0));
		assertEquals("0", new ConfControlAction().start(conf, acc));
		new ConfControlAction().terminate(conf, acc);
		conf.clearConf();
		CrashApplication.getDatabaseHelper().insertContact(new Contact("赵六", "13900000004", 0));
		loadContactsAsLoginDoes();

		ContactGroupSelect g = start(ContactGroupSelect.class);
		assertTrue(shown(ContactGroupSelect.contactsSwitchWindow.getContentView().findViewById(R.id.companyContactsTab)));
		assertEquals(asList("所有联系人 ( 2 ) ", "同事 ( 1 ) "), rows(g, R.id.localContactList, R.id.groupName));
		assertEquals(asList("我的通讯录 ( 1 ) "), rows(tab(g, R.id.meetingContactsTab), R.id.contactGroupList, R.id.groupName));
		assertEquals("会议通讯录", text(g, R.id.groupName));
		assertEquals(asList("会议1 ( 1 ) "), rows(tab(g, R.id.meetingGroupTab), R.id.meetingGroupList, R.id.groupName));
		assertEquals(asList("研发部 ( 2 ) "), rows(tab(g, R.id.companyContactsTab), R.id.companyContactList, R.id.groupName));
		assertEquals(asList("赵六"), rows(tab(g, R.id.latestContactsTab), R.id.latestContactsList, R.id.contactName));

		// Position 1 of the local list is the group row after the all-contacts row. Opening it
		// starts the inner picker titled with that group and listing only its one contact.
		row(tab(g, R.id.localContactsGroupTab), R.id.localContactList, 1).findViewById(R.id.groupNameView).performClick();
		Intent inner = nextStarted(g);
		assertEquals(ContactInnerGroupSelect.class.getName(), inner.getComponent().getClassName());
		ContactInnerGroupSelect in = start(ContactInnerGroupSelect.class, inner);
		assertEquals("同事", text(in, R.id.titleText));
		assertEquals(asList("张三"), rows(in, R.id.groupContactList, R.id.contactName));

		// After the flag field is set to "0" and the account logs in again, the company tab is
		// hidden.
		server.setAccountField(me, "flag", "0");
		loginAs(me);
		start(ContactGroupSelect.class);
		assertFalse(shown(ContactGroupSelect.contactsSwitchWindow.getContentView().findViewById(R.id.companyContactsTab)));
	}

	@Test
	public void afterLogoutContactsOpenOnTheLocalTab() throws Exception {
		putOnDevice(null, "张三", "13900000001");
		server.setAccountField(me, "company", "研发部");
		loginAs(me);
		loadContactsAsLoginDoes();
		ContactGroupSelect g = start(ContactGroupSelect.class);
		// The company tab is opened before logout, so the test checks that this choice is not kept
		// after logging in again.
		rows(tab(g, R.id.companyContactsTab), R.id.companyContactList, R.id.groupName);
		MoreInfo more = start(MoreInfo.class);
		click(more, R.id.logout);
		clickDialogButton(DialogInterface.BUTTON_POSITIVE);

		server.setAccountField(me, "flag", "0");
		loginAs(me);
		loadContactsAsLoginDoes();
		ContactGroupSelect again = start(ContactGroupSelect.class);
		assertEquals(asList("所有联系人 ( 1 ) "), rows(again, R.id.localContactList, R.id.groupName));
		assertFalse(shown(again.findViewById(R.id.companyContactList)));
	}

	@Test
	public void searchFiltersByNameNumberOrSortKeyAndTheIconClearsIt() throws Exception {
		putOnDevice("同事", "张三", "13900000001");
		putOnDevice(null, "李四", "13900000002");
		loginAs(me);
		loadContactsAsLoginDoes();
		ContactGroupSelect g = start(ContactGroupSelect.class);
		rows(g, R.id.localContactList, R.id.groupName);
		// Search covers a name fragment, a number suffix and an upper-case sort key. The main list
		// hides while searching, and results are compared as sets so order does not matter.
		for (String[] search : new String[][] { { "张", "张三" }, { "00002", "李四" }, { "ZHANG", "张三" } }) {
			type(g, R.id.searchNumberText, search[0]);
			assertFalse(shown(g.findViewById(R.id.localContactList)));
			assertEquals(new HashSet<String>(asList(search[1])),
					new HashSet<String>(rows(g, R.id.contactSearchList, R.id.contactName)));
		}
		// Clearing the search must empty the field, hide the icon and the search list, and bring
		// back both group rows.
		click(g, R.id.removeIcon);
		assertEquals("", text(g, R.id.searchNumberText));
		assertFalse(shown(g.findViewById(R.id.removeIcon)));
		assertEquals(2, rows(g, R.id.localContactList, R.id.groupName).size());
		assertFalse(shown(g.findViewById(R.id.contactSearchList)));
	}

	@Test
	public void picksGoIntoTheConferenceWithoutTheOwnNumber() throws Exception {
		putOnDevice(null, "张三", "13900000001");
		putOnDevice(null, "坏号", "12345");
		// The account's phone number is set to its own number, so the picker can leave that number
		// out when adding.
		loginAs(me).setPhoneNumber(me);
		loadContactsAsLoginDoes();
		CrashApplication.getDatabaseHelper().insertContact(new Contact("我", me, 0));
		CrashApplication.getDatabaseHelper().insertContact(new Contact("赵六", "13900000004", 0));
		ContactGroupSelect g = start(ContactGroupSelect.class);
		tab(g, R.id.latestContactsTab);
		click(g, R.id.addContactsBtn);
		assertEquals("请选择联系人", alert());
		// Positions 0 and 1 are the own-number contact and the other inserted contact. Only the
		// second reaches the conference.
		pick(g, R.id.latestContactsList, 0, 1);
		click(g, R.id.addContactsBtn);
		assertEquals("已添加到会议", toast());
		assertEquals(asList("13900000004"), conf.getNumberList());

		tab(g, R.id.localContactsGroupTab);
		rows(g, R.id.localContactList, R.id.groupName);
		type(g, R.id.searchNumberText, "1");
		pick(g, R.id.contactSearchList, 0, 1);
		click(g, R.id.addContactsBtn);
		// The number "12345" is skipped with a partial-success alert; the valid pick is added
		// alongside the earlier one.
		assertEquals("部分联系人已添加到会议，号码格式不正确的未添加", alert());
		assertEquals(new HashSet<String>(asList("13900000004", "13900000001")), new HashSet<String>(conf.getNumberList()));
	}

	@Test
	public void picksAreSavedIntoTheDeviceOnce() throws Exception {
		String colleague = newAccount();
		for (String name : asList(me, colleague)) {
			server.setAccountField(name, "company", "研发部-测试组");
		}
		server.setAccountField(colleague, "name", "孙八");
		putOnDevice(null, "孙八", colleague);
		loginAs(me);
		loadContactsAsLoginDoes();
		ContactGroupSelect g = start(ContactGroupSelect.class);
		rows(tab(g, R.id.companyContactsTab), R.id.companyContactList, R.id.groupName);
		// With nothing checked on the company tab, save asks for a group. Once a search is typed,
		// it asks for a contact instead.
		click(g, R.id.saveBtn);
		assertEquals("请选择群组", alert());

		type(g, R.id.searchNumberText, me);
		click(g, R.id.saveBtn);
		assertEquals("请选择联系人", alert());
		pick(g, R.id.contactSearchList, 0);
		save(g);
		assertEquals(1, phoneRows(me));

		click(g, R.id.removeIcon);
		((CheckBox) row(g, R.id.companyContactList, 0).findViewById(R.id.checkGroup)).performClick();
		save(g);
		// The company field "研发部-测试组" yields a device group looked up as "测试组". Both numbers end
		// up with exactly one phone row, even though the colleague was already on the device and
		// me was saved just before.
		assertEquals(asList(me, colleague), groupNumbers("测试组"));
		assertEquals(asList(1, 1), asList(phoneRows(me), phoneRows(colleague)));
	}

	@Test
	public void innerGroupHasLetterIndexSelectAllAddSaveAndBack() throws Exception {
		List<Contact> uploaded = new ArrayList<Contact>();
		for (String name : "Amy Bob Cat Dan Eve Fay Gus Hal Ian Jay Kim Lee Max Ned Oz Pam".split(" ")) {
			// Each name gets "139000001" plus (10 + its index): Amy gets 13900000110 and Pam gets
			// 13900000125.
			uploaded.add(new Contact(name, "139000001" + (10 + uploaded.size()), 0));
		}
		new AccountAction().uploadContacts(loginAs(me), uploaded);
		ContactGroupSelect g = start(ContactGroupSelect.class);
		row(tab(g, R.id.meetingContactsTab), R.id.contactGroupList, 0).findViewById(R.id.groupNameView).performClick();
		ContactInnerGroupSelect in = start(ContactInnerGroupSelect.class, nextStarted(g));
		ListView list = (ListView) in.findViewById(R.id.groupContactList);
		assertEquals(16, rows(in, R.id.groupContactList, R.id.contactName).size());

		View letters = in.findViewById(R.id.guidList);
		// The touch lands in the middle of the ninth of 27 equal slots. The list then scrolls to
		// position 8: Hal is name index 7, shifted by one for the header row.
		float y = letters.getHeight() * 8.5f / 27; // "H"
		letters.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 5, y, 0));
		idle();
		assertEquals(8, list.getFirstVisiblePosition());
		assertEquals("Hal", ((TextView) list.getChildAt(0).findViewById(R.id.contactName)).getText().toString());

		// Position 0 of the adapter is the search header. Its views drive the filter, clear and
		// select-all actions that follow.
		View header = list.getAdapter().getView(0, null, list);
		((TextView) header.findViewById(R.id.searchNumberText1)).setText("Ha");
		idle();
		assertEquals(asList("Hal"), rows(in, R.id.groupContactList, R.id.contactName));
		assertFalse(shown(letters));
		header.findViewById(R.id.removeIcon1).performClick();
		idle();
		assertTrue(shown(letters));

		header.findViewById(R.id.selectAllContacts1).performClick();
		click(in, R.id.addContactsBtn);
		assertEquals("已添加到会议", toast());
		assertEquals(16, conf.getNumberList().size());
		// Adding to the conference unchecks select-all, so the later save sees nothing picked
		// until it is ticked again.
		assertFalse(((CheckBox) header.findViewById(R.id.selectAllContacts1)).isChecked());

		click(in, R.id.saveBtn);
		assertEquals("请选择联系人", alert());
		header.findViewById(R.id.selectAllContacts1).performClick();
		save(in);
		// Saving everything writes the first and last numbers once each.
		assertEquals(asList(1, 1), asList(phoneRows("13900000110"), phoneRows("13900000125")));

		click(in, R.id.goBackBtn);
		assertEquals(ContactGroupSelect.class.getName(), nextStarted(in).getComponent().getClassName());
		assertTrue(in.isFinishing());
	}

	/** What Login's contact thread does after a successful login (local groups, company, meeting, upload list). */
	static void loadContactsAsLoginDoes() throws InterruptedException {
		// The thread is joined, so all contact lists are loaded before the caller starts an
		// activity.
		Login login = Robolectric.buildActivity(Login.class, new Intent().putExtra("Q", "1")).create().get();
		Thread t = login.new QueryContactThread();
		t.start();
		t.join();
	}

	/** Opens the group switch popup from the title and taps a tab. */
	static ContactGroupSelect tab(ContactGroupSelect g, int tabId) {
		click(g, R.id.groupName);
		assertTrue(ContactGroupSelect.contactsSwitchWindow.isShowing());
		ContactGroupSelect.contactsSwitchWindow.getContentView().findViewById(tabId).performClick();
		idle();
		return g;
	}

	/** A list row as the list's adapter binds it, once there (position counts a header). */
	static View row(Activity a, int listId, int position) {
		// Waits until the adapter has more than position items. It then binds a fresh view with no
		// recycled view, so rows beyond the screen can be read. Positions include header rows.
		final ListView list = (ListView) a.findViewById(listId);
		waitUntil(() -> list.getAdapter().getCount() > position);
		return list.getAdapter().getView(position, null, list);
	}

	/** Texts of the rows' textId views once the list shows something (header rows skipped). */
	static List<String> rows(Activity a, int listId, int textId) {
		final ListView list = (ListView) a.findViewById(listId);
		// Waits until the list is visible and holds at least one non-header item; reading starts
		// after the headers.
		waitUntil(() -> shown(list) && list.getAdapter().getCount() > list.getHeaderViewsCount());
		List<String> texts = new ArrayList<String>();
		for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount(); i++) {
			texts.add(((TextView) row(a, listId, i).findViewById(textId)).getText().toString());
		}
		return texts;
	}

	static void pick(Activity a, int listId, int... positions) {
		for (int p : positions) {
			// Each position is bound fresh and its checkbox clicked, in the order given.
			row(a, listId, p).findViewById(R.id.checkContact).performClick();
		}
	}

	/** Taps save and waits for the device write to finish. */
	static void save(Activity a) {
		// The toast count is taken first so the wait ends on a new toast, not one shown earlier.
		int toasts = ShadowToast.shownToastCount();
		click(a, R.id.saveBtn);
		waitUntil(() -> ShadowToast.shownToastCount() > toasts);
		assertEquals("操作完成", toast());
	}

	/** The message of the newest alert once it shows (progress dialogs passed over). */
	static String alert() {
		// ProgressDialog is itself an AlertDialog, hence the explicit exclusion. The alert is
		// dismissed after reading, so a later call cannot return the same one straight away.
		waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
				&& !(ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog)
				&& ShadowDialog.getLatestDialog().isShowing());
		Dialog d = ShadowDialog.getLatestDialog();
		String message = ((TextView) d.findViewById(android.R.id.message)).getText().toString();
		d.dismiss();
		return message;
	}
}
