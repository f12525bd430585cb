/*
 * Drives the contact upload screen end to end: two device contacts are listed, saving with nothing
 * picked raises an alert, and saving with a row picked uploads it. The uploaded contact then shows
 * in the first meeting-contacts group. Last, a save made while the server never answers must
 * return to the test within two seconds.
 */
package com.calvovex.ecm.display;

import static com.calvovex.ecm.contact.ContactTest.putOnDevice;
import static com.calvovex.ecm.display.ContactGroupSelectTest.alert;
import static com.calvovex.ecm.display.ContactGroupSelectTest.loadContactsAsLoginDoes;
import static com.calvovex.ecm.display.ContactGroupSelectTest.pick;
import static com.calvovex.ecm.display.ContactGroupSelectTest.row;
import static com.calvovex.ecm.display.ContactGroupSelectTest.rows;
import static com.calvovex.ecm.display.ContactGroupSelectTest.tab;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;

public class ContactUploadTest extends ScreenTest {

	@Test
	public void pickedDeviceContactsAreUploadedAndShowAsMeetingContacts() throws Exception {
		// Runs before any device contact is added and before login, so the rows loaded below hold
		// only the two contacts put here.
		ContactGroupSelect.clearContactsGroup();
		ContactGroupSelect.setDefalutGroupTab();
		putOnDevice(null, "张三", "13900000001");
		putOnDevice(null, "赵六", "13900000002");
		loginAs(newAccount());
		loadContactsAsLoginDoes();

		Intent fromMore = new Intent().putExtra("from_class", MoreInfo.class.getName()).putExtra("from", R.string.goBack);
		ContactUpload upload = start(ContactUpload.class, fromMore);
		assertEquals(asList("张三", "赵六"), rows(upload, R.id.uploadList, R.id.contactName));
		click(upload, R.id.saveBtn);
		assertEquals("请选择要上传的联系人", alert());
		pick(upload, R.id.uploadList, 1);
		click(upload, R.id.saveBtn);
		assertEquals("联系人上传成功", alert());

		ContactGroupSelect g = start(ContactGroupSelect.class);
		row(tab(g, R.id.meetingContactsTab), R.id.contactGroupList, 0).findViewById(R.id.groupNameView).performClick();
		ContactInnerGroupSelect in = start(ContactInnerGroupSelect.class, nextStarted(g));
		assertEquals(asList("张三"), rows(in, R.id.groupContactList, R.id.contactName));

		// Picks again on the same upload screen so the next save has a selection and goes to the
		// server.
		pick(upload, R.id.uploadList, 1);
		long ms = withStalledServer(() -> click(upload, R.id.saveBtn));
		assertTrue("the screen waited for the server", ms < 2000);
	}
}
