/*
 * Walks the rows of the More screen and the screens they open: each row's target, logout, the
 * notification SMS, the update check, the help page, sharing and feedback. The update check is run
 * against a newest version that the test sets on the server. Two tests change device networking
 * through Robolectric shadows and the telephony APN provider, then check what NetworkStatusMonitor
 * reads after the connectivity broadcast. Their finally blocks set the network back to connected
 * with no proxy, so later tests reach the server directly. The opening helper builds the intent
 * that secondary screens read, naming the class their back button returns to.
 */
package com.calvovex.ecm.display;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.webkit.WebView;

import com.calvovex.ecm.conference.Account;
import com.calvovex.ecm.service.action.AccountAction;
import com.calvovex.ecm.service.config.ServiceConfig;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Collections;
import java.util.Scanner;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The More tab: its rows, logout, notification SMS, update check, help, sharing, feedback. */
public class MoreInfoTest extends ScreenTest {

	/** The intent a screen is opened with: back label and the class to return to. */
	static Intent opening(Class<?> screen, Class<?> back) {
		// R.string.goBack is put as its int resource id, not as text.
		return new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("from", R.string.goBack)
				.putExtra("from_class", back.getName());
	}

	@Test
	@SuppressWarnings("unchecked")
	public void eachRowOpensItsScreen() {
		loginAs(newAccount());
		int[] rows = { R.id.sysSetItem, R.id.uploadLocalContacts, R.id.accountBuyAndRecharge, R.id.softwareShare,
				R.id.userFeedback, R.id.helpItem };
		Class<? extends Activity>[] screens = new Class[] { AccountSystemSet.class, ContactUpload.class,
				AccountBuyAndRecharge.class, SoftwareShareToFriends.class, UserFeadBack.class, ApplicationHelper.class };
		for (int i = 0; i < rows.length; i++) {
			MoreInfo more = start(MoreInfo.class);
			click(more, rows[i]);
			Intent next = nextStarted(more);
			assertEquals(screens[i].getName(), started(next));
			assertTrue(more.isFinishing());
			// Builds the target from the started intent to check that it comes up without
			// finishing itself.
			Activity screen = Robolectric.buildActivity(screens[i], next).setup().get();
			assertFalse(screens[i].getName(), screen.isFinishing());
		}
	}

	@Test
	public void logoutAsksThenReturnsToLoginWithoutAutoLogin() {
		loginAs(newAccount());
		MoreInfo more = start(MoreInfo.class);
		click(more, R.id.logout);
		assertEquals("确定要注销当前帐号吗？", dialogMessage());
		clickDialogButton(DialogInterface.BUTTON_POSITIVE);
		Intent login = nextStarted(more);
		assertEquals(Login.class.getName(), started(login));
		assertTrue(login.hasExtra("Q"));
		assertNull(Account.getInstance().getsessionId());
	}

	@Test
	public void conferenceNotificationPrefillsSmsWithGuestPasscode() {
		Account acc = loginAs(newAccount());
		// Loads user info first so the account holds a six-digit guest passcode for the SMS text.
		new AccountAction().getUserInfo(acc);
		assertTrue(acc.getGuestPasscode().matches("\\d{6}"));
		MoreInfo more = start(MoreInfo.class);
		click(more, R.id.conferenceNotification);
		Intent sms = nextStarted(more);
		// The type that addresses the SMS app; the More screen stays open.
		assertEquals("vnd.android-dir/mms-sms", sms.getType());
		assertEquals("您好，邀请您参加我的电话会议，入会密码：" + acc.getGuestPasscode(), sms.getStringExtra("sms_body"));
		assertFalse(more.isFinishing());
	}

	@Test
	public void updateCheckSaysLatestOrOffersTheNewerVersion() {
		loginAs(newAccount());
		MoreInfo more = start(MoreInfo.class);
		click(more, R.id.checkUpdate);
		assertEquals(more.getString(R.string.clientIsLatestEdition), dialogMessage());
		// Raising the server's newest version makes the check offer an install; the finally
		// restores the client's own version so later checks find it latest.
		server.setNewestVersion("9.9.9");
		try {
			click(more, R.id.checkUpdate);
			assertEquals(more.getString(R.string.confirm_install_hint), dialogMessage());
			clickDialogButton(DialogInterface.BUTTON_POSITIVE);
			Intent download = nextStarted(more);
			assertEquals(Intent.ACTION_VIEW, download.getAction());
			// The download URL ends with the offered version followed by .apk.
			assertTrue(download.getDataString().endsWith("9.9.9.apk"));
		} finally {
			server.setNewestVersion(ServiceConfig.VERSION);
		}
	}

	@Test
	public void helpShowsTheIntroductionAndGoesBack() throws Exception {
		ApplicationHelper help = start(ApplicationHelper.class, opening(ApplicationHelper.class, MoreInfo.class));
		idle();
		WebView page = (WebView) help.findViewById(R.id.contentText);
		assertEquals("file:///android_asset/introduction.html", shadowOf(page).getLastLoadedUrl());
		try (Scanner s = new Scanner(help.getAssets().open("introduction.html"), "UTF-8")) {
			// The \A delimiter reads the whole asset as one token, so the search covers the full
			// page.
			assertTrue(s.useDelimiter("\\A").next().contains("使用帮助"));
		}
		click(help, R.id.goBackBtn);
		assertEquals(MoreInfo.class.getName(), started(nextStarted(help)));
	}

	@Test
	public void connectivityBroadcastRechecksTheNetwork() {
		Application app = RuntimeEnvironment.getApplication();
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		try {
			// Reports Wi-Fi disconnected, then connected; each change is picked up only after its
			// broadcast, so waitUntil polls for it.
			shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
					ConnectivityManager.TYPE_WIFI, 0, false, NetworkInfo.State.DISCONNECTED));
			app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
			waitUntil(() -> !NetworkStatusMonitor.isConnected());
			shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
					ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
			app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
			waitUntil(NetworkStatusMonitor::isConnected);
		} finally {
			// Leaves the monitor connected whatever state the test ended on.
			NetworkStatusMonitor.setConnectStatus(NetworkInfo.State.CONNECTED);
		}
	}

	@Test
	public void onMobileDataServerCallsGoThroughThePreferredApnsProxy() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
		// Port of the server the tests talk to, read from the ecm.server property.
		int standIn = Uri.parse(System.getProperty("ecm.server")).getPort();
		int nobody;
		// Binds and closes a socket on a free port, so nothing listens there and calls through
		// that proxy fail.
		try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			nobody = s.getLocalPort();
		}
		String name = newAccount();
		try {
			preferApn(app, "127.0.0.1", standIn);
			// The first APN points its proxy at the test server itself, so the login still works
			// over mobile data.
			waitUntil(() -> NetworkStatusMonitor.needProxy() && NetworkStatusMonitor.getPort() == standIn);
			assertEquals("127.0.0.1", NetworkStatusMonitor.getHost());
			loginAs(name);
			preferApn(app, "127.0.0.1", nobody);
			waitUntil(() -> NetworkStatusMonitor.needProxy() && NetworkStatusMonitor.getPort() == nobody);
			// Through the dead proxy the login result is -501.
			assertEquals("-501", new AccountAction().login(Account.getInstance()));
		} finally {
			// An empty proxy on port 80 reads as no proxy, and the reach test runs again
			// afterwards.
			preferApn(app, "", 80);
			waitUntil(() -> NetworkStatusMonitor.getPort() == 80);
			assertFalse(NetworkStatusMonitor.needProxy());
			NetworkStatusMonitor.testServerReach();
		}
	}

	/** Puts an APN on the device as the preferred one, then broadcasts the connectivity change. */
	private static void preferApn(Application app, String proxy, int port) {
		ContentValues apn = new ContentValues();
		apn.put("name", "中国移动");
		apn.put("apn", "cmwap");
		apn.put("proxy", proxy);
		apn.put("port", Integer.toString(port));
		// The provider returns a row URI whose id becomes the preferapn entry.
		Uri row = app.getContentResolver().insert(Uri.parse("content://telephony/carriers"), apn);
		ContentValues preferred = new ContentValues();
		preferred.put("apn_id", ContentUris.parseId(row));
		app.getContentResolver().insert(Uri.parse("content://telephony/carriers/preferapn"), preferred);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	@Test
	public void shareBySmsAndBySinaWeibo() {
		loginAs(newAccount());
		SoftwareShareToFriends share = start(SoftwareShareToFriends.class,
				opening(SoftwareShareToFriends.class, MoreInfo.class));
		click(share, R.id.shareToFriends);
		// The SMS share carries the SmsContent text as its body.
		assertEquals(share.getString(R.string.SmsContent), nextStarted(share).getStringExtra("sms_body"));
		click(share, R.id.shareToSinaWeibo);
		Intent next = nextStarted(share);
		assertEquals(ShareToWeiboContent.class.getName(), started(next));
		ShareToWeiboContent weibo = start(ShareToWeiboContent.class, next);
		click(weibo, R.id.ButtonNext);
		Intent send = nextStarted(weibo);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		// The send intent is addressed to the Sina Weibo package and carries the shareToWeiboText
		// text.
		assertEquals("com.sina.weibo", send.getPackage());
		assertEquals(weibo.getString(R.string.shareToWeiboText), send.getStringExtra(Intent.EXTRA_TEXT));
		click(weibo, R.id.goBackBtn);
		assertEquals(SoftwareShareToFriends.class.getName(), started(nextStarted(weibo)));
		// Started with no extras, back still returns to MoreInfo.
		share = start(SoftwareShareToFriends.class);
		click(share, R.id.goBackBtn);
		assertEquals(MoreInfo.class.getName(), started(nextStarted(share)));
	}

	@Test
	public void feedbackNeedsTwoCharactersThenIsSentAndCleared() throws Exception {
		String name = newAccount();
		loginAs(name);
		UserFeadBack form = start(UserFeadBack.class, opening(UserFeadBack.class, MoreInfo.class));
		type(form, R.id.userFeadback, "好");
		// One character is below the two-character minimum, and nothing reaches the server.
		click(form, R.id.saveBtn);
		assertEquals(form.getString(R.string.feadbackNoMsg), dialogMessage());
		assertEquals(Collections.emptyList(), server.feedback(name));
		type(form, R.id.userFeadback, "希望能保存会议记录");
		type(form, R.id.userEmail, "li@example.com");
		click(form, R.id.saveBtn);
		waitUntil(() -> form.getString(R.string.feadbackSucc).equals(toast()));
		// The server stores the text and the email joined by ###, and both fields are emptied
		// after the send.
		assertEquals(Arrays.asList("希望能保存会议记录###li@example.com"), server.feedback(name));
		assertEquals("", text(form, R.id.userFeadback));
		assertEquals("", text(form, R.id.userEmail));
		type(form, R.id.userFeadback, "再来一条");
		// A third send with a stalled server must return within two seconds.
		long ms = withStalledServer(() -> click(form, R.id.saveBtn));
		assertTrue("the screen waited for the server", ms < 2000);
	}
}
