/*
 * Logs each test in as a fresh account, then drives the help pager, the home guide screen and its
 * navigation, and the logout and expired-session paths. For each action it checks which activity
 * is started next and whether the current one finishes. Two private helpers send a back key press
 * or a bare touch-down to an activity and then let queued work run; the bottom-bar tabs are driven
 * only through the touch-down. Session state sits in the Account singleton, so the last two tests
 * read the session id and the validity flag from it after the screen acts.
 */
package com.calvovex.ecm.display;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.calvovex.ecm.conference.Account;

import java.lang.reflect.Field;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.fakes.RoboMenu;

/** The help guide, the home screen (ConferenceGuide) with its bottom bar, and quitting. */
public class GuideTest extends ScreenTest {
	/**
	 * Account created and logged in before each test; the balance test writes server fields for
	 * this name.
	 */
	private String name;

	@Before
	public void logIn() {
		name = newAccount();
		loginAs(name);
	}

	private static void back(android.app.Activity a) {
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		idle();
	}

	private static void touch(android.app.Activity a, int id) {
		// A lone ACTION_DOWN at (0,0) is all the bottom-bar tabs receive here; no ACTION_UP is
		// sent.
		a.findViewById(id).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		idle();
	}

	@Test
	public void helpShowsFourPagesAndLeavesForConferenceRoom() {
		FlingHelp help = start(FlingHelp.class);
		ViewPager pager = (ViewPager) help.findViewById(R.id.awesomepager);
		assertEquals(4, pager.getAdapter().getCount());
		// Expected drawable for each of the four pages in pager order; children are matched by
		// constant state because the pager's child order need not follow page order.
		int[] images = { R.drawable.help_g01, R.drawable.help_g02, R.drawable.help_g03, R.drawable.help_gend };
		ImageView page = null;
		for (int i = 0; i < 4; i++) {
			pager.setCurrentItem(i);
			idle();
			// Reset for every page so a match left from the previous page cannot satisfy the
			// assertion.
			page = null;
			for (int c = 0; c < pager.getChildCount(); c++) {
				ImageView v = (ImageView) pager.getChildAt(c);
				if (v.getDrawable().getConstantState() == help.getResources().getDrawable(images[i]).getConstantState()) {
					page = v;
				}
			}
			assertNotNull("page " + i, page);
		}
		// After the loop this is the last page (help_gend), whose click opens ConferenceRoom and
		// finishes the help screen.
		page.performClick();
		assertEquals(ConferenceRoom.class.getName(), started(nextStarted(help)));
		assertTrue(help.isFinishing());

		// A second instance checks that the back key also leads to ConferenceRoom.
		FlingHelp again = start(FlingHelp.class);
		back(again);
		assertEquals(ConferenceRoom.class.getName(), started(nextStarted(again)));
	}

	@Test
	public void guideGreetsWithBalanceAndChecksUpdateOncePerProcess() throws Exception {
		server.setAccountField(name, "name", "张三");
		server.creditBalance(name, 50);
		ConferenceGuide guide = start(ConferenceGuide.class);
		waitUntil(() -> text(guide, R.id.msgshowTxt).equals("张三, 您好，您的帐户余额为50元"));
		// Message 1005 is the update check, which the first guide in the process must send.
		waitUntil(() -> server.received().contains("1005"));

		// With displayBalance set to 0 the next guide shows the could-not-get-account-info text
		// instead of the greeting, and the 1005 count taken before it must not grow.
		server.setAccountField(name, "displayBalance", "0");
		loginAs(name);
		int checks = Collections.frequency(server.received(), "1005");
		ConferenceGuide second = start(ConferenceGuide.class);
		waitUntil(() -> text(second, R.id.msgshowTxt).equals("暂时无法获取帐户信息，请稍后再试"));
		assertEquals(checks, Collections.frequency(server.received(), "1005"));

		// updateFlag is a static field set by reflection; making it true again lets the next guide
		// run the update check, here against a server that never answers, and the start must still
		// return within two seconds.
		Field firstInProcess = ConferenceGuide.class.getDeclaredField("updateFlag");
		firstInProcess.setAccessible(true);
		firstInProcess.set(null, true); // as in a new process
		long ms = withStalledServer(() -> start(ConferenceGuide.class));
		assertTrue("the screen waited for the server", ms < 2000);
	}

	@Test
	public void guideTilesBottomBarAndHelpMenuOpenTheirScreens() {
		ConferenceGuide guide = start(ConferenceGuide.class);
		int[] tiles = { R.id.confroomshift, R.id.contactshift, R.id.rechargeshift, R.id.cfslatestshift };
		Class<?>[] screens = { ConferenceRoom.class, ContactGroupSelect.class, AccountBuyAndRecharge.class, LatestConf.class };
		for (int i = 0; i < tiles.length; i++) {
			click(guide, tiles[i]);
			Intent next = nextStarted(guide);
			assertEquals(screens[i].getName(), started(next));
		}

		int[] tabs = { R.id.homeNav, R.id.confNav, R.id.contactNav, R.id.moreNav };
		Class<?>[] tabScreens = { ConferenceGuide.class, ConferenceRoom.class, ContactGroupSelect.class, MoreInfo.class };
		for (int i = 0; i < tabs.length; i++) {
			// A new guide for every tab, because each tab touch finishes the guide it was on.
			ConferenceGuide home = start(ConferenceGuide.class);
			touch(home, tabs[i]);
			assertEquals(tabScreens[i].getName(), started(nextStarted(home)));
			assertTrue(home.isFinishing());
		}

		ConferenceGuide home = start(ConferenceGuide.class);
		// RoboMenu lets the options menu be built and selected without a real menu view; item 0 is
		// the help entry.
		Menu menu = new RoboMenu(home);
		home.onCreateOptionsMenu(menu);
		MenuItem help = menu.getItem(0);
		assertEquals("使用帮助", help.getTitle().toString());
		home.onOptionsItemSelected(help);
		assertEquals(FlingHelp.class.getName(), started(nextStarted(home)));
	}

	@Test
	public void backConfirmsThenReturnsToLoginWithoutAutoLogin() {
		ConferenceGuide guide = start(ConferenceGuide.class);
		back(guide);
		assertEquals("确定要退出登录吗？", dialogMessage());
		clickDialogButton(DialogInterface.BUTTON_POSITIVE);
		Intent login = nextStarted(guide);
		assertEquals(Login.class.getName(), started(login));
		// The Q extra marks a quit; the login tests show that Login started with it does not log
		// in by itself.
		assertNotNull(login.getStringExtra("Q"));
		assertTrue(guide.isFinishing());
		assertNull(Account.getInstance().getsessionId());
	}

	@Test
	public void sessionUnknownToServerShowsMessageAndReturnsToLogin() {
		ConferenceGuide guide = start(ConferenceGuide.class);
		Account.getInstance().setsessionId("expired");
		// Triggers a server call with the now unknown session; its -1002 answer clears the
		// session-valid flag, which the next tab touch acts on.
		ContactGroupSelect.queryGroup(); // the contacts refresh gets -1002
		assertFalse(Account.isSessionValid());
		touch(guide, R.id.contactNav);
		assertEquals("登录已失效，请重新登录", toast());
		Intent login = nextStarted(guide);
		assertEquals(Login.class.getName(), started(login));
		assertNotNull(login.getStringExtra("Q"));
		// Returning to Login sets the flag back to valid.
		assertTrue(Account.isSessionValid());
	}
}
