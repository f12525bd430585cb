/*
 * Checks that the recent-conference list shows saved conferences newest first. Tapping one shows
 * its members in a dialog, and confirming opens ConferenceRoom with exactly that conference's
 * members loaded. The conferences are written straight through the database helper, with the
 * system clock moved five minutes between them so their times differ.
 */
package com.calvovex.ecm.display;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.calvovex.ecm.conference.Conference;
import com.calvovex.ecm.crash.CrashApplication;
import com.calvovex.ecm.utils.PreferenceUtils;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

public class LatestConfTest extends ScreenTest {

	/**
	 * Builds the JSON a saved conference holds: one other contact plus the account's own number,
	 * used both as name and phone, so each conference here has two members.
	 */
	private static String saved(String name, String number, String own) {
		return "{\"contacts\":[{\"name\":\"" + name + "\",\"phoneNo\":\"" + number + "\"},{\"name\":\"" + own
				+ "\",\"phoneNo\":\"" + own + "\"}]}";
	}

	@Test
	public void newestFirstAndATapReloadsItsMembers() {
		String own = newAccount();
		loginAs(own);
		PreferenceUtils.saveHostNumber(RuntimeEnvironment.getApplication(), own);
		Conference conf = Conference.getInstance();
		// Ends and clears the Conference singleton first, so the room opened later holds only the
		// reloaded members and none left by other tests.
		conf.endConference();
		conf.clearConf();
		CrashApplication.getDatabaseHelper().updateLastConf(saved("张三", "13911110001", own), 2);
		// Advances the Robolectric clock so the second save is five minutes later and sorts first.
		ShadowSystemClock.advanceBy(Duration.ofMinutes(5));
		CrashApplication.getDatabaseHelper().updateLastConf(saved("李四", "13911110002", own), 2);

		LatestConf screen = start(LatestConf.class);
		ListView list = (ListView) screen.findViewById(R.id.confslist);
		assertEquals(2, list.getChildCount());
		View newest = list.getChildAt(0);
		assertEquals("\n李四  " + own, ((TextView) newest.findViewById(R.id.contacts)).getText().toString());
		assertTrue(((TextView) list.getChildAt(1).findViewById(R.id.contacts)).getText().toString().contains("张三"));
		assertEquals("2人", ((TextView) newest.findViewById(R.id.contactsNumber)).getText().toString());
		assertFalse(((TextView) newest.findViewById(R.id.confsTime)).getText().toString().trim().isEmpty());

		newest.findViewById(R.id.latestConf).performClick();
		assertEquals("\n李四  " + own, dialogMessage());
		clickDialogButton(DialogInterface.BUTTON_POSITIVE);
		ConferenceRoom room = start(ConferenceRoom.class, nextStarted(screen));
		assertTrue(screen.isFinishing());
		ListView members = (ListView) room.findViewById(R.id.confList);
		assertEquals(2, members.getChildCount());
		assertTrue(conf.hasMember("13911110002") && conf.hasMember(own));
		// The older conference's contact must be absent: reloading puts in only the tapped
		// conference's members.
		assertFalse(conf.hasMember("13911110001"));
		boolean shown = false;
		for (int i = 0; i < members.getChildCount(); i++) {
			shown |= "李四".equals(((TextView) members.getChildAt(i).findViewById(R.id.memberNameText)).getText().toString());
		}
		assertTrue(shown);
		// Clears the singleton again so later tests do not start with these members.
		conf.clearConf();
	}
}
