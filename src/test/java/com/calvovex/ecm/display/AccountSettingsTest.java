/*
 * Drives the system settings screens through the ScreenTest helpers and their test server. It
 * covers navigation between AccountSystemSet, its three sub-screens and MoreInfo; the password
 * form's checks; the host number's format rules, its refusal during a conference and its
 * replacement of the host member; and loading and saving user info, including blank passcodes for
 * account types 4 and 5.
 */
package com.calvovex.ecm.display;

import static com.calvovex.ecm.display.MoreInfoTest.opening;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;

import com.calvovex.ecm.conference.Account;
import com.calvovex.ecm.conference.Conference;
import com.calvovex.ecm.service.action.AccountAction;
import com.calvovex.ecm.utils.PreferenceUtils;

import java.util.Collections;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** System settings: password, host number and personal information. */
public class AccountSettingsTest extends ScreenTest {
	/**
	 * The format error is compared as literal text rather than through a string resource.
	 */
	private static final String FORMAT_MSG = "主持人号码格式不正确，请输入手机号码或带区号的固定电话";

	@Test
	@SuppressWarnings("unchecked")
	public void systemSetOpensItsScreensWhichComeBackToIt() {
		loginAs(newAccount());
		// rows and screens are paired by index: each row must start its matching screen, whose
		// back button returns to AccountSystemSet.
		int[] rows = { R.id.accountPasswordSet, R.id.sysSetHostNumItem, R.id.accountUserInfoSet };
		Class<? extends Activity>[] screens = new Class[] { AccountPasswordSet.class, AccountSetHostNum.class,
				AccountUserInfoSet.class };
		for (int i = 0; i < rows.length; i++) {
			AccountSystemSet set = start(AccountSystemSet.class, opening(AccountSystemSet.class, MoreInfo.class));
			click(set, rows[i]);
			// The screen is built from the intent the click actually started, so the test follows
			// real navigation.
			Activity screen = Robolectric.buildActivity(screens[i], nextStarted(set)).setup().get();
			click(screen, R.id.goBackBtn);
			assertEquals(AccountSystemSet.class.getName(), started(nextStarted(screen)));
		}
		// Without an opening intent, the back button still leads to MoreInfo.
		AccountSystemSet set = start(AccountSystemSet.class);
		click(set, R.id.goBackBtn);
		assertEquals(MoreInfo.class.getName(), started(nextStarted(set)));
	}

	/**
	 * Fills all three fields and saves; a rejected input shows up as a dialog that dialogMessage
	 * reads.
	 */
	private static void fillPasswords(Activity a, String old, String next, String confirm) {
		type(a, R.id.oldPasswordText, old);
		type(a, R.id.newPasswordText, next);
		type(a, R.id.passwordConfirmText, confirm);
		click(a, R.id.saveBtn);
	}

	@Test
	public void passwordChangeChecksInputAndOldPasswordThenLogsInWithTheNewOne() {
		Account acc = loginAs(newAccount());
		AccountPasswordSet set = start(AccountPasswordSet.class, opening(AccountPasswordSet.class, AccountSystemSet.class));
		// Each bad input gets its own dialog: a mismatched confirmation, fewer than six
		// characters, or a wrong old password.
		fillPasswords(set, PASSWORD, "abcdef1", "abcdef2");
		assertEquals(set.getString(R.string.passwordNotEquealMsg), dialogMessage());
		fillPasswords(set, PASSWORD, "abc", "abc");
		assertEquals(set.getString(R.string.passwordLessThanSix), dialogMessage());
		fillPasswords(set, "654321", "abcdef1", "abcdef1");
		assertEquals(set.getString(R.string.oldPasswordWrongMsg), dialogMessage());
		fillPasswords(set, PASSWORD, "abcdef1", "abcdef1");
		assertEquals(set.getString(R.string.passwordUpdateSuccessMsg), toast());
		// Clearing the password and rereading the profile shows that the new one was saved
		// locally; a login returning 0 shows that the server accepted it too.
		acc.setPassword(null);
		acc.readAccount(set);
		assertEquals("abcdef1", acc.getPassword());
		assertEquals("0", new AccountAction().login(acc));
	}

	@Test
	public void hostNumberIsCheckedRefusedDuringConferenceAndReplacesTheHost() {
		loginAs(newAccount());
		Context app = RuntimeEnvironment.getApplication();
		Conference conf = Conference.getInstance();
		// Starts from an empty conference whose only member is a host holding the saved number.
		conf.clearConf();
		PreferenceUtils.saveHostNumber(app, "13900000001");
		conf.addMember(new Conference.ConfMember("主持人", "13900000001"));
		AccountSetHostNum set = start(AccountSetHostNum.class, opening(AccountSetHostNum.class, AccountSystemSet.class));
		assertEquals("13900000001", text(set, R.id.accPhoneText));
		type(set, R.id.accPhoneText, "12345");
		click(set, R.id.saveBtn);
		assertEquals(FORMAT_MSG, dialogMessage());
		type(set, R.id.accPhoneText, "13900000002");
		// Status 1 stands for a running conference, during which saving is refused; the finally
		// block resets it so that a failed assertion does not leak into other tests.
		conf.setStatus((byte) 1);
		try {
			click(set, R.id.saveBtn);
			assertEquals(set.getString(R.string.cantModifyHostNumber), dialogMessage());
		} finally {
			conf.setStatus((byte) 0);
		}
		// The refused save left the stored number unchanged.
		assertEquals("13900000001", PreferenceUtils.getLocalHostNumber(app));
		click(set, R.id.saveBtn);
		assertEquals(set.getString(R.string.changeSuccess), toast());
		assertEquals("13900000002", PreferenceUtils.getLocalHostNumber(app));
		// A successful save swaps the host: the old number leaves the list, and the new one joins
		// under the same host name and becomes the host number.
		assertFalse(conf.hasMember("13900000001"));
		assertEquals("13900000002", conf.getHostNumber());
		assertEquals("主持人", conf.getMemberByNumber("13900000002").getName());
		conf.clearConf();
	}

	@Test
	public void aSecondSaveInOneVisitReplacesTheFirstHost() {
		loginAs(newAccount());
		Conference conf = Conference.getInstance();
		conf.clearConf();
		PreferenceUtils.saveHostNumber(RuntimeEnvironment.getApplication(), "13900000001");
		conf.addMember(new Conference.ConfMember("主持人", "13900000001"));
		AccountSetHostNum set = start(AccountSetHostNum.class, opening(AccountSetHostNum.class, AccountSystemSet.class));
		// Two saves in one visit must replace, not accumulate: one member remains, holding the
		// last number.
		for (String number : new String[] { "13512345678", "13587654321" }) {
			type(set, R.id.accPhoneText, number);
			click(set, R.id.saveBtn);
		}
		assertEquals(1, conf.getMemberList().size());
		assertEquals("13587654321", conf.getHostNumber());
		conf.clearConf();
	}

	@Test
	public void hostNumberTakesMobileLandlineAndInternationalFormsOnly() {
		loginAs(newAccount());
		Context app = RuntimeEnvironment.getApplication();
		AccountSetHostNum set = start(AccountSetHostNum.class, opening(AccountSetHostNum.class, AccountSystemSet.class));
		// Each pair is an input and the number then expected in preferences: the star is stripped,
		// and the international form is accepted without checking its stored form (null).
		String[][] accepted = { { "013800138000", "013800138000" }, { "010*62345678", "01062345678" },
				{ "+86 138 0013 8000", null }, { "950401234", "950401234" } };
		for (String[] number : accepted) {
			ShadowToast.reset();
			type(set, R.id.accPhoneText, number[0]);
			click(set, R.id.saveBtn);
			assertEquals(number[0], set.getString(R.string.changeSuccess), toast());
			if (number[1] != null) {
				assertEquals(number[1], PreferenceUtils.getLocalHostNumber(app));
			}
		}
		// A number starting with 400 and a ten-digit mobile number are rejected; each dialog is
		// dismissed so that the next check reads a new one.
		for (String number : new String[] { "4008001234", "1380013800" }) {
			type(set, R.id.accPhoneText, number);
			click(set, R.id.saveBtn);
			assertEquals(number, FORMAT_MSG, dialogMessage());
			ShadowDialog.getLatestDialog().dismiss();
		}
	}

	/** Waits until the screen's user info requests (1310) have reached the server and their results are shown. */
	private static void waitForUserInfo(int requests) {
		waitUntil(() -> Collections.frequency(server.received(), "1310") >= requests);
		// Then waits for the AsyncTask pool to go quiet and runs idle(), so results posted back to
		// the main looper are applied before the fields are read.
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		waitUntil(() -> pool.getActiveCount() == 0);
		idle();
	}

	@Test
	public void userInfoLoadsFromTheServerAndSavesNameAndCompany() throws Exception {
		String name = newAccount();
		server.setAccountField(name, "name", "张三");
		server.setAccountField(name, "company", "示例科技");
		Account acc = loginAs(name);
		// Counts the earlier requests so the wait needs two new ones from this screen.
		int before = Collections.frequency(server.received(), "1310");
		AccountUserInfoSet info = start(AccountUserInfoSet.class, opening(AccountUserInfoSet.class, AccountSystemSet.class));
		waitForUserInfo(before + 2);
		assertEquals(name, text(info, R.id.accountName));
		assertEquals("张三", text(info, R.id.userRealName));
		assertEquals("示例科技", text(info, R.id.userRealCompany));
		// The host passcode is whatever six digits the server assigned, and the guest passcode
		// matches the Account's.
		assertTrue(text(info, R.id.hostPasscode).matches("\\d{6}"));
		assertEquals(acc.getGuestPasscode(), text(info, R.id.guestPasscode));
		type(info, R.id.userRealName, "李四");
		type(info, R.id.userRealCompany, "新公司");
		click(info, R.id.saveBtn);
		waitUntil(() -> info.getString(R.string.updateUserInfoSucc).equals(toast()));
		// Clearing the name and fetching user info again shows that the server stored both fields.
		acc.setName(null);
		new AccountAction().getUserInfo(acc);
		assertEquals("李四", acc.getName());
		assertEquals("新公司", acc.getCompany());
		// While the server stalls, the save click must return in under 2000 ms, so saving does not
		// hold the screen until the server answers.
		long ms = withStalledServer(() -> click(info, R.id.saveBtn));
		assertTrue("the screen waited for the server", ms < 2000);
	}

	@Test
	public void passcodesStayBlankForSecureMeetingTypes() {
		// Each secure type gets a fresh account, and both passcode fields must stay empty.
		for (String type : new String[] { "4", "5" }) {
			String name = newAccount();
			server.setAccountField(name, "type", type);
			loginAs(name);
			int before = Collections.frequency(server.received(), "1310");
			AccountUserInfoSet info = start(AccountUserInfoSet.class, opening(AccountUserInfoSet.class, AccountSystemSet.class));
			waitForUserInfo(before + 2);
			assertEquals("", text(info, R.id.hostPasscode));
			assertEquals("", text(info, R.id.guestPasscode));
		}
	}
}
