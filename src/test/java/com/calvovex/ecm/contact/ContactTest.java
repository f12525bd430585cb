/*
 * Runs the contact logic against a stub contacts provider registered under the
 * com.android.contacts authority. It covers reading one entry per phone number, local groups,
 * saving without duplicates, decoding server groups, both sorts and the letter index. The public
 * static helpers at the bottom write and read that provider directly with ContentProviderOperation
 * batches and queries.
 */
package com.calvovex.ecm.contact;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.Groups;
import android.provider.ContactsContract.RawContacts;

import com.calvovex.ecm.display.adapter.ListAdapter;
import com.calvovex.ecm.service.action.AccountAction;
import com.calvovex.ecm.stubs.DeviceContactsProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Rules the contact screens rest on; also the device address book helpers the screen tests use. */
@RunWith(RobolectricTestRunner.class)
public class ContactTest {
	private Context ctx;

	@Before
	public void device() {
		Robolectric.setupContentProvider(DeviceContactsProvider.class, "com.android.contacts");
		ctx = RuntimeEnvironment.getApplication();
	}

	@Test
	public void readsOneEntryPerNumberAndLocalGroupsAfterAllContacts() throws Exception {
		// Bob has no number and is left out; Amy sorts first, and each number of the grouped
		// contact becomes its own Contact sharing one contact id, with the star stripped but the
		// spaces kept.
		putOnDevice("同事", "张三", "139 0000 0001", "010*1234567");
		putOnDevice(null, "Bob");
		putOnDevice(null, "Amy", "13900000002");
		List<Contact> all = Contact.getAllContact(ctx);
		assertEquals("[Contact:  name=Amy, phoneNumber =13900000002, Contact:  name=张三, phoneNumber =139 0000 0001,"
				+ " Contact:  name=张三, phoneNumber =0101234567]", all.toString());
		// A Chinese name's sort key spells each syllable in capitals followed by its character.
		assertEquals(asList("Amy", "ZHANG 张 SAN 三"), asList(all.get(0).getSortKey(), all.get(1).getSortKey()));
		assertEquals(all.get(1).getContactId(), all.get(2).getContactId());

		// The all-people group comes first and holds every contact; the named group holds both
		// entries of the grouped contact.
		List<MeetingGroup> local = LocalContactOpt.getLocalContact(ctx);
		assertEquals(asList(LocalContactOpt.allpeoplename, "同事"), asList(local.get(0).getName(), local.get(1).getName()));
		assertEquals(all, local.get(0).getContacts());
		assertEquals(all.subList(1, 3), local.get(1).getContacts());
	}

	@Test
	public void savingSkipsContactsAlreadyOnTheDeviceAndJoinsThemToTheGroupOnce() throws Exception {
		// The first save finds 13900000001 already on the device and adds only the second number.
		putOnDevice(null, "张三", "13900000001");
		Contact.saveContacts(ctx, new ArrayList<Contact>(asList(new Contact("张三", "13900000001", 0),
				new Contact("李四", "13900000002", 0))), null);
		Contact.createGroup(ctx, "同事");
		// Called so that GROUP_ID_MAP holds the new group before it is read below.
		Contact.getAllGroups(ctx);
		// Saving the same existing contact into the group twice must leave exactly one membership
		// and no new phone row.
		for (int i = 0; i < 2; i++) {
			Contact.saveContacts(ctx, new ArrayList<Contact>(asList(new Contact("张三", "13900000001", 0))),
					Contact.GROUP_ID_MAP.get("同事"));
		}
		assertEquals(1, phoneRows("13900000001"));
		assertEquals(1, phoneRows("13900000002"));
		assertEquals(asList("13900000001"), groupNumbers("同事"));
	}

	/** A server group's contact that lacks a field is skipped; the others load and are cached. */
	@Test
	public void serverGroupSkipsAnIncompleteContactAndCachesTheRest() throws Exception {
		// The org.json parser accepts unquoted keys and single quotes; the second contact has no
		// pinyin field and is dropped, while the first is found in the cache by its stripped
		// number, with ? as the fallback.
		MeetingGroup group = new AccountAction().decodeGroup(new JSONObject("{deptName:'销售部', deptId:'7', contacts:["
				+ "{name:'张三', phoneNO:'010*1234567', pinyin:'zhangsan'}, {name:'李四', phoneNO:'13900000002'}]}"));
		assertEquals("[Contact:  name=张三, phoneNumber =0101234567]", group.getContacts().toString());
		assertTrue(MeetingGroup.isCached());
		assertEquals("张三", MeetingGroup.getContactName("0101234567", "?"));
	}

	/** Both sorts order by sort key and move whole contacts, so each keeps its ids. */
	@Test
	public void sortsOrderBySortKeyAndKeepEachContactsIds() throws Exception {
		List<String> names = asList("Cat", "Dan", "Bob", "Amy");
		for (String name : names) {
			// Each name gets 1390000000 plus its position, so Cat holds ...00 and Amy ...03.
			putOnDevice(null, name, "1390000000" + names.indexOf(name));
		}
		// Records each name's contact and raw contact ids, to check that sorting moves whole
		// objects and not single fields.
		HashMap<String, String> ids = new HashMap<String, String>();
		for (Contact c : Contact.getAllContact(ctx)) {
			ids.put(c.getName(), c.getContactId() + "/" + c.getRawContactId());
		}
		for (int sort = 0; sort < 2; sort++) {
			List<Contact> list = new ArrayList<Contact>(Contact.getAllContact(ctx));
			// Resets to the order Cat, Dan, Bob, Amy before each sort, so both sorts start from
			// the same unsorted list.
			list.sort((a, b) -> names.indexOf(a.getName()) - names.indexOf(b.getName()));
			if (sort == 0) {
				Contact.ContactSort(list);
			} else {
				// quickSort takes inclusive bounds, hence size - 1.
				Contact.quickSort(list, 0, list.size() - 1);
			}
			assertEquals("[Contact:  name=Amy, phoneNumber =13900000003, Contact:  name=Bob, phoneNumber =13900000002,"
					+ " Contact:  name=Cat, phoneNumber =13900000000, Contact:  name=Dan, phoneNumber =13900000001]",
					list.toString());
			for (Contact c : list) {
				assertEquals(ids.get(c.getName()), c.getContactId() + "/" + c.getRawContactId());
			}
		}
	}

	@Test
	public void letterIndexPointsPastTheHeader() {
		ListAdapter adapter = new ListAdapter();
		adapter.setAlphaIndexer(contacts("1号", "Amy", "ann", "Bob"));
		HashMap<String, Integer> expected = new HashMap<String, Integer>();
		expected.put("#", 0);
		expected.put("A", 2);
		expected.put("B", 4);
		// Upper- and lower-case keys share one letter entry; getAlpha gives # when the first
		// character is not a letter and upper-cases it otherwise.
		assertEquals(expected, adapter.getAlphaIndexer());
		assertEquals(asList("#", "#", "Z"), asList(ListAdapter.getAlpha(" "), ListAdapter.getAlpha("张"), ListAdapter.getAlpha("zoe")));
	}

	private static List<Contact> contacts(String... keys) {
		List<Contact> list = new ArrayList<Contact>();
		for (String k : keys) {
			list.add(new Contact(k, "n-" + k, k, Contact.TYPE_ITEM));
		}
		return list;
	}

	// ---- the device's address book, as a contacts app fills and reads it ----

	private static ContentResolver resolver() {
		return RuntimeEnvironment.getApplication().getContentResolver();
	}

	/** Adds a contact with its numbers; in group (created when missing) unless group is null. */
	public static void putOnDevice(String group, String name, String... phones) throws Exception {
		// Operation 0 inserts the raw contact, and each data row takes that row's id by back
		// reference, so the whole contact goes in one batch.
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		ops.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI).withValue(RawContacts.ACCOUNT_NAME, null).build());
		ops.add(data(StructuredName.CONTENT_ITEM_TYPE).withValue(StructuredName.DISPLAY_NAME, name).build());
		for (String p : phones) {
			ops.add(data(Phone.CONTENT_ITEM_TYPE).withValue(Phone.NUMBER, p).withValue(Phone.TYPE, Phone.TYPE_MOBILE).build());
		}
		if (group != null) {
			// The group is inserted outside the batch because the membership row needs the group's
			// row id, which is looked up again after the insert.
			if (groupIds(group).isEmpty()) {
				ContentValues v = new ContentValues();
				v.put(Groups.TITLE, group);
				resolver().insert(Groups.CONTENT_URI, v);
			}
			// When several groups share the title, the first one found is used.
			ops.add(data(GroupMembership.CONTENT_ITEM_TYPE).withValue(GroupMembership.GROUP_ROW_ID, groupIds(group).get(0)).build());
		}
		resolver().applyBatch(ContactsContract.AUTHORITY, ops);
	}

	private static ContentProviderOperation.Builder data(String mimetype) {
		return ContentProviderOperation.newInsert(Data.CONTENT_URI).withValueBackReference(Data.RAW_CONTACT_ID, 0)
				.withValue(Data.MIMETYPE, mimetype);
	}

	/**
	 * Returns one string column from every matching row and closes the cursor.
	 */
	private static List<String> column(android.net.Uri uri, String col, String selection, String... args) {
		List<String> out = new ArrayList<String>();
		Cursor c = resolver().query(uri, new String[] { col }, selection, args, null);
		while (c.moveToNext()) {
			out.add(c.getString(0));
		}
		c.close();
		return out;
	}

	private static List<String> groupIds(String title) {
		return column(Groups.CONTENT_URI, Groups._ID, Groups.TITLE + "=?", title);
	}

	/** How many phone rows on the device hold exactly this number. */
	public static int phoneRows(String number) {
		// Matches the stored text exactly, so "139 0000 0001" and "13900000001" are counted
		// separately.
		return column(Data.CONTENT_URI, Data._ID, Data.MIMETYPE + "=? AND " + Phone.NUMBER + "=?",
				Phone.CONTENT_ITEM_TYPE, number).size();
	}

	/** The numbers of the members of the one device group with this title, once per membership, sorted. */
	public static List<String> groupNumbers(String title) {
		List<String> ids = groupIds(title);
		// Fails the calling test unless exactly one group has this title.
		assertEquals("groups titled " + title, 1, ids.size());
		List<String> numbers = new ArrayList<String>();
		// For each membership row, every phone number of that contact is added, so a contact
		// joined twice would show its numbers twice.
		for (String contactId : column(Data.CONTENT_URI, Data.CONTACT_ID, Data.MIMETYPE + "=? AND "
				+ GroupMembership.GROUP_ROW_ID + "=?", GroupMembership.CONTENT_ITEM_TYPE, ids.get(0))) {
			numbers.addAll(column(Data.CONTENT_URI, Phone.NUMBER, Data.MIMETYPE + "=? AND " + Data.CONTACT_ID + "=?",
					Phone.CONTENT_ITEM_TYPE, contactId));
		}
		// Sorted so that the result compares independently of query order.
		Collections.sort(numbers);
		return numbers;
	}
}
