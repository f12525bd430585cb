/*
 * Exercises login, auto-login, the remembered profile and account registration on the real
 * activities against a local server. Each test asserts the dialog or toast text that a wrong input
 * gives and which screen a success starts. Before each test the Account singleton is emptied as at
 * a process start, and after each test the run waits until no Login.QueryContactThread is alive.
 * Server traffic is checked by the message ids the server recorded: 1001 for a login, plus 1310,
 * 1203 and 1202 sent by the login's background thread. A stalled server shows that a call does not
 * hold the screen and that a cancelled login stays dropped.
 */
package com.calvovex.ecm.display;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.ContactsContract;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.CheckBox;

import com.calvovex.ecm.conference.Account;
import com.calvovex.ecm.contact.Contact;
import com.calvovex.ecm.service.action.AccountAction;
import com.calvovex.ecm.service.config.ServiceConfig;
import com.calvovex.ecm.utils.StringUtils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** Login, auto-login and registration, driven on the real screens against the server stand-in. */
public class LoginTest extends ScreenTest {

	/** As at a fresh process start: the singleton holds no account until Login reads the profile. */
	@Before
	public void freshAccount() {
		Account acc = Account.getInstance();
		acc.setAccountId(null);
		acc.setPassword(null);
		acc.setDefaultLogin();
		// The expired-session path clears this static flag, and without this reset it would carry
		// into the next test.
		Account.setSessionValid(true);
	}

	/** A login's contact loading thread must not run on into the next test's device. */
	@After
	public void contactLoadingDone() {
		// Polls all live threads by type, because the thread is started inside Login and the test
		// holds no reference to it.
		waitUntil(() -> Thread.getAllStackTraces().keySet().stream()
				.noneMatch(t -> t instanceof Login.QueryContactThread && t.isAlive()));
	}

	/** The message of the newest dialog once it is no longer the progress dialog of a server call. */
	@Test
	public void loginChecksNameAndPasswordThenServerAnswer() {
		String name = newAccount();
		Login login = start(Login.class);
		// Two spaces count as an empty name, so this fails with the empty-account message.
		type(login, R.id.accNameText, "  ");
		type(login, R.id.accPWDText, PASSWORD);
		click(login, R.id.loginBtn);
		assertEquals("帐号不能为空", dialogMessage());
		type(login, R.id.accNameText, name);
		// Five characters is one short of the six-character minimum the message states.
		type(login, R.id.accPWDText, "12345");
		click(login, R.id.loginBtn);
		assertEquals("密码不能少于6位", dialogMessage());
		// A well-formed but wrong password is rejected only by the server, and no next screen is
		// started.
		type(login, R.id.accPWDText, "654321");
		click(login, R.id.loginBtn);
		assertEquals("帐号或密码错误", dialogMessage());
		assertNull(shadowOf(login).getNextStartedActivity());
	}

	/** A server that never answers ends the login with the network message; it is not waited for. */
	@Test
	public void stalledServerEndsTheLoginWithTheNetworkMessage() throws Exception {
		Login login = start(Login.class);
		type(login, R.id.accNameText, newAccount());
		type(login, R.id.accPWDText, PASSWORD);
		// Inside the stalled block the network message is already showing, so the login gives up
		// without waiting for a server answer.
		withStalledServer(() -> {
			click(login, R.id.loginBtn);
			assertEquals("网络不可用，请检查网络设置", dialogMessage());
		});
		assertNull(shadowOf(login).getNextStartedActivity());
	}

	/** Cancelling the progress dialog drops that login's answer; the next login goes on. */
	@Test
	public void cancelledLoginIsDroppedAndTheNextOneGoesOn() throws Exception {
		Login login = start(Login.class);
		type(login, R.id.accNameText, newAccount());
		type(login, R.id.accPWDText, PASSWORD);
		withStalledServer(() -> {
			click(login, R.id.loginBtn);
			// Cancels the progress dialog while the request still hangs, so the answer that comes
			// once the server resumes belongs to a dropped login.
			ShadowDialog.getLatestDialog().cancel();
			idle();
		});
		// The latest dialog is still the cancelled progress dialog: no error or success dialog was
		// raised for the dropped answer.
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		assertNull(shadowOf(login).getNextStartedActivity());

		// Same fields and a fresh click: this login runs through to the help screen that a new
		// account sees first.
		click(login, R.id.loginBtn);
		assertEquals(FlingHelp.class.getName(), started(nextStarted(login)));
	}

	/** The plain URL post sends its parameters form-encoded, as the server reads them. */
	@Test
	public void urlPostSendsFormEncodedParameters() {
		AccountAction action = new AccountAction();
		action.addParam("msgId", "1001");
		action.addParam("name", newAccount());
		// The password goes as its MD5 hash; a result code of "0" means the server accepted this
		// plain form post.
		action.addParam("password", StringUtils.MD5(PASSWORD));
		assertEquals("0", ServiceConfig.getResultCode(action.executeUrl(ServiceConfig.getRequestUri())));
	}

	@Test
	public void firstLoginOpensHelpAndLoadsUserInfoAndContactsLaterOnesTheGuide() throws Exception {
		String name = newAccount();
		server.setAccountField(name, "name", "张三");
		server.setAccountField(name, "company", "测试公司" + name);
		ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
		// Inserts an empty raw contact, then a name row and a phone row under its id; reusing v
		// keeps RAW_CONTACT_ID for the phone row while the mimetype is replaced.
		long raw = ContentUris.parseId(cr.insert(ContactsContract.RawContacts.CONTENT_URI, new ContentValues()));
		ContentValues v = new ContentValues();
		v.put(ContactsContract.Data.RAW_CONTACT_ID, raw);
		v.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
		v.put(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, "李四");
		cr.insert(ContactsContract.Data.CONTENT_URI, v);
		v.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
		v.put(ContactsContract.CommonDataKinds.Phone.NUMBER, "13911112222");
		cr.insert(ContactsContract.Data.CONTENT_URI, v);
		// Counts the messages so far so the later check looks only at what this login sent.
		int before = server.received().size();

		Login login = start(Login.class);
		type(login, R.id.accNameText, name);
		type(login, R.id.accPWDText, PASSWORD);
		click(login, R.id.loginBtn);
		// The first login for an account goes to the help pager; the second login further down
		// goes to the guide instead.
		assertEquals(FlingHelp.class.getName(), started(nextStarted(login)));
		assertTrue(login.isFinishing());

		// The login's background thread loads user info, company and meeting groups, device contacts.
		Account acc = Account.getInstance();
		waitUntil(() -> server.received().subList(before, server.received().size()).containsAll(
				List.of("1001", "1310", "1203", "1202")) && !ContactUpload.localContacts.isEmpty());
		assertEquals("张三", acc.getName());
		assertEquals("测试公司" + name, acc.getCompany());
		// Only one device contact was added, so element 0 is that contact, with its name and
		// number joined from two data rows.
		Contact device = ContactUpload.localContacts.get(0);
		assertEquals("李四 13911112222", device.getName() + " " + device.getPhoneNumber());

		Login again = start(Login.class);
		// The name field is refilled from the earlier successful login.
		assertEquals(name, text(again, R.id.accNameText));
		type(again, R.id.accPWDText, PASSWORD);
		click(again, R.id.loginBtn);
		assertEquals(ConferenceGuide.class.getName(), started(nextStarted(again)));
	}

	@Test
	public void autoLoginSavesProfileLogsInAtNextStartUnlessQuitAndClearButtonsEmptyFields() throws Exception {
		String name = newAccount();
		Login login = start(Login.class);
		// The leading space is trimmed, so the profile stores the bare name.
		type(login, R.id.accNameText, " " + name);
		type(login, R.id.accPWDText, PASSWORD);
		// Ticking auto-login writes me.profile under the app's files dir: name, password and a
		// trailing 0, each pair joined by six colons.
		click(login, R.id.autoLoginCheck);
		File profile = new File(login.getFilesDir(), "me.profile");
		assertEquals(name + "::::::" + PASSWORD + "::::::0",
				new String(Files.readAllBytes(profile.toPath()), StandardCharsets.UTF_8));

		freshAccount(); // the app starts again: only the profile remembers the account
		// With the profile present, Login fills both fields, ticks the box and logs in by itself
		// to the help screen.
		Login next = start(Login.class);
		assertEquals(name, text(next, R.id.accNameText));
		assertEquals(PASSWORD, text(next, R.id.accPWDText));
		assertTrue(((CheckBox) next.findViewById(R.id.autoLoginCheck)).isChecked());
		assertEquals(FlingHelp.class.getName(), started(nextStarted(next)));

		freshAccount();
		int dialogs = ShadowDialog.getShownDialogs().size();
		// The Q extra keeps the remembered password but starts no login: no new dialog and no next
		// activity.
		Login quit = start(Login.class, new Intent(RuntimeEnvironment.getApplication(), Login.class).putExtra("Q", "1"));
		assertEquals(PASSWORD, text(quit, R.id.accPWDText));
		assertEquals("no login started", dialogs, ShadowDialog.getShownDialogs().size());
		assertNull(shadowOf(quit).getNextStartedActivity());

		// The password clear button shows while the password has focus and clears just the
		// password; the name clear button, shown while the name has focus, leaves both fields
		// empty.
		quit.findViewById(R.id.accPWDText).requestFocus();
		assertTrue(shown(quit.findViewById(R.id.removePWDText)));
		assertFalse(shown(quit.findViewById(R.id.removeNameText)));
		click(quit, R.id.removePWDText);
		assertEquals(name, text(quit, R.id.accNameText));
		assertEquals("", text(quit, R.id.accPWDText));
		type(quit, R.id.accPWDText, PASSWORD);
		quit.findViewById(R.id.accNameText).requestFocus();
		assertTrue(shown(quit.findViewById(R.id.removeNameText)));
		click(quit, R.id.removeNameText);
		assertEquals("", text(quit, R.id.accNameText) + text(quit, R.id.accPWDText));
	}

	/** A mobile number no account uses yet. */
	private static String freeNumber() {
		// Appends the last eight digits of the microsecond clock to 139, giving eleven digits; for
		// example 123456789012 µs gives 13956789012, and values repeat only for calls 100 seconds
		// apart.
		return String.format("139%08d", (System.nanoTime() / 1000) % 100000000);
	}

	@Test
	public void captchaNeedsMobileNumberAndCountsDown() throws Exception {
		AccountRegister reg = start(AccountRegister.class);
		// Eleven digits alone are not enough: this number gets the mobile-number message before
		// any captcha is requested.
		type(reg, R.id.accNameText, "12345678901");
		click(reg, R.id.passcordBtn);
		assertEquals("请输入正确的手机号码作为帐号", dialogMessage());

		String number = freeNumber();
		type(reg, R.id.accNameText, number);
		click(reg, R.id.passcordBtn);
		Button button = (Button) reg.findViewById(R.id.passcordBtn);
		// The button disables itself once the request is sent and shows a seconds countdown.
		waitUntil(() -> !button.isEnabled());
		assertNotNull(server.lastCaptcha(number));
		assertTrue(button.getText().toString(), button.getText().toString().matches("\\d+秒后重新获取"));
		// Idles the main looper 61 seconds of fake time, after which the button is enabled again
		// with its original label.
		ShadowLooper.idleMainLooper(61, TimeUnit.SECONDS);
		assertTrue(button.isEnabled());
		assertEquals("获取验证码", button.getText().toString());
		long ms = withStalledServer(() -> click(reg, R.id.passcordBtn));
		assertTrue("the screen waited for the server", ms < 2000);
	}

	@Test
	public void registerChecksFieldsAndCaptchaAndBackAsksToQuit() {
		AccountRegister reg = start(AccountRegister.class);
		// Opens the agreement text, then clicks the agreement box, after which registering is
		// refused with the please-agree message.
		click(reg, R.id.agreementProtocol);
		assertTrue(dialogMessage().contains("用户注册协议"));
		click(reg, R.id.agreementCheck);
		click(reg, R.id.registerBtn);
		assertEquals("请先阅读并同意《用户注册协议》", dialogMessage());
		click(reg, R.id.agreementCheck);
		// Ten digits fail the mobile-number check.
		type(reg, R.id.accNameText, "1380013800");
		click(reg, R.id.registerBtn);
		assertEquals("请输入正确的手机号码作为帐号", dialogMessage());
		String number = freeNumber();
		type(reg, R.id.accNameText, number);
		type(reg, R.id.pwdNameText1, "12345");
		click(reg, R.id.registerBtn);
		assertEquals("密码不能少于6位", dialogMessage());
		// 21 characters is one over the 20-character maximum.
		type(reg, R.id.pwdNameText1, "123456789012345678901");
		click(reg, R.id.registerBtn);
		assertEquals("密码不能超过20位", dialogMessage());
		type(reg, R.id.pwdNameText1, PASSWORD);
		type(reg, R.id.pwdNameText2, "1234567");
		click(reg, R.id.registerBtn);
		assertEquals("两次输入的密码不一致", dialogMessage());
		type(reg, R.id.pwdNameText2, PASSWORD);
		click(reg, R.id.passcordBtn);
		waitUntil(() -> server.lastCaptcha(number) != null);
		// A leading x keeps the entered code from matching the one the server issued.
		type(reg, R.id.passcordNumberTxt, "x" + server.lastCaptcha(number));
		click(reg, R.id.registerBtn);
		assertEquals("验证码错误", dialogMessage());

		// Back asks before leaving registration; confirming opens Login with the Q extra, so no
		// auto-login follows.
		reg.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		idle();
		assertEquals("确定要放弃注册吗？", dialogMessage());
		clickDialogButton(DialogInterface.BUTTON_POSITIVE);
		Intent back = nextStarted(reg);
		assertEquals(Login.class.getName(), started(back));
		assertNotNull(back.getStringExtra("Q"));
	}

	@Test
	public void registeredAccountLogsInFromTryNow() {
		String number = freeNumber();
		AccountRegister reg = start(AccountRegister.class);
		type(reg, R.id.accNameText, number);
		click(reg, R.id.passcordBtn);
		waitUntil(() -> server.lastCaptcha(number) != null);
		type(reg, R.id.passcordNumberTxt, server.lastCaptcha(number));
		type(reg, R.id.pwdNameText1, "abc123");
		type(reg, R.id.pwdNameText2, "abc123");
		click(reg, R.id.registerBtn);
		// Waits for the progress dialog to be replaced before reading the result dialog.
		waitUntil(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
		AlertDialog done = (AlertDialog) waitForDialog();
		assertEquals("注册成功", shadowOf(done).getTitle().toString());
		// The success dialog is a list; item 0 is the try-now entry, whose intent carries the new
		// number to Login.
		assertEquals("立即试用", done.getListView().getAdapter().getItem(0).toString());
		shadowOf(done).clickOnItem(0);
		Intent tryNow = nextStarted(reg);
		assertEquals(Login.class.getName(), started(tryNow));

		Login login = start(Login.class, tryNow);
		assertEquals(number, text(login, R.id.accNameText));
		// Login fills the name from that intent and logs in without a tap, reaching the help
		// screen and setting the account id.
		assertEquals(FlingHelp.class.getName(), started(nextStarted(login)));
		assertEquals(number, Account.getInstance().getAccountId());
	}
}
