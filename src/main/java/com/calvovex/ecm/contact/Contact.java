/*
 * Models one address-book entry (name, a single phone number, aggregate and raw contact ids, sort
 * key, row type) and provides static helpers that read and write the Android contacts provider.
 * Reads start in getPhoneNumbers, which collects every phone data row once; getAllContact then
 * joins those rows to each aggregate contact, giving one Contact per phone number. saveContacts
 * first drops incoming entries whose name and number already exist locally, optionally adding the
 * existing raw contact to a group. It then inserts the rest as batched raw-contact, name, phone
 * and optional membership rows. getAllGroups refills the shared static GROUP_ID_MAP, so it must
 * run before that map is read.
 */
package com.calvovex.ecm.contact;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Groups;
import android.provider.ContactsContract.RawContacts;

import com.google.code.microlog4android.Logger;
import com.google.code.microlog4android.LoggerFactory;
import com.calvovex.ecm.utils.StringUtils;
import com.weibo.android.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Cloneable is met by clone() building a new instance and copying fields one by one, not by
 * calling Object.clone.
 */
public class Contact implements  Cloneable  {
	private static final String PHONE_DELIM = ";";
	private static final String TAG = "Contact";
	private static final Logger vlog = LoggerFactory.getLogger(TAG);
	/**
	 * saveContacts applies the pending batch once it holds more than this many operations. With a
	 * group each contact adds 4 operations, so the first flush comes after the 101st contact (404
	 * > 400, while 100 gives exactly 400). Without a group it adds 3, so the flush comes after the
	 * 134th (402; 133 gives 399).
	 */
	private static final int MAX_OPERATIONS_PER_YIELD_POINT = 400;
    private static final Byte contactListReadLock = new Byte((byte) 1);
    /**
     * Maps group title to group row id, both as strings. getAllGroups clears and refills it. When
     * two groups share a title, only the id read last is kept.
     */
    public static final Map<String, String> GROUP_ID_MAP = new HashMap<String, String>();
	private static final Uri GROUPS_URI = Groups.CONTENT_URI;
	public static final int ALIAS_NAME_RES = R.string.tempName;
    private static final Uri CONTACT_URI = ContactsContract.Contacts.CONTENT_URI;
	private static final Uri DATA_URI = ContactsContract.Data.CONTENT_URI;
	/**
	 * Read by position: 0 is the contact id, 1 the display name, 2 the has-phone flag and 3 the
	 * sort key, so the order here must match the getString indexes below.
	 */
	private static final String[] contactCols = {Contacts._ID, Contacts.DISPLAY_NAME,Contacts.HAS_PHONE_NUMBER,Contacts.SORT_KEY_PRIMARY};
	private static final String[] groupCols = {Groups._ID, Groups.TITLE };
	/**
	 * getPhoneNumbers reads these by position: 0 contact id, 1 number, 2 raw contact id.
	 */
	private static final String[] phoneCols = {Phone.CONTACT_ID, Phone.NUMBER, Phone.RAW_CONTACT_ID };
	private static final String[] localPhoneCols = {Contacts.DISPLAY_NAME, CommonDataKinds.Phone.NUMBER, CommonDataKinds.Phone.TYPE };
	private static final String[] emailCols = {CommonDataKinds.Email.DATA4, CommonDataKinds.Phone.TYPE};
	
	public static final int TYPE_ITEM = 0;
	public static final int TYPE_SEPARATOR = 1;
	public static final int TYPE_SEARCHBOX = 2;
	/**
	 * Equals the number of row types above (0, 1 and 2).
	 */
	public static final int TYPE_MAX_COUNT = 3;
	
	private String name;
    private String phoneNumber;
    private String alias;
    private String email;
    private String contactid;
    private String rawContactId;
    private Date date;
    /**
     * Defaults to "" so that ContactSort and quickSort, which call compareToIgnoreCase on it, work
     * for contacts built by constructors that take no sort key.
     */
    private String sortKey = "";
    private int contactType = TYPE_ITEM;
    
    public Contact(){}
    public Contact(final String vname, final String vphoneNos, int contactType) {
    	name = vname;
    	phoneNumber = vphoneNos;
        this.contactType = contactType;
    }
    public Contact(final String vname, final String vphoneNos, final String vsortkey, int contactType) {
    	name = vname;
    	phoneNumber = vphoneNos;
    	sortKey = vsortkey;
    	this.contactType = contactType;
    }
    public Contact(final String vname, final String vphoneNos, final String vsortkey,final String vcontactid, int contactType) {
    	name = vname;
    	phoneNumber = vphoneNos;
    	sortKey = vsortkey;
    	contactid = vcontactid;
    	this.contactType = contactType;
    }
    /**
     * getAllContact uses this constructor to carry both the aggregate contact id and the raw
     * contact id. addToGroup needs the raw contact id later.
     */
    public Contact(final String vname, final String vphoneNos, final String vsortkey,final String vcontactid, final String vrawcontacdid, int contactType) {
    	name = vname;
    	phoneNumber = vphoneNos;
    	sortKey = vsortkey;
    	contactid = vcontactid;
    	rawContactId = vrawcontacdid;
    	this.contactType = contactType;
    }
    public Contact(final String vname, final String vphoneNos, Date date, int contactType) {
    	name = vname;
    	phoneNumber = vphoneNos;
        this.date = date;
        this.contactType = contactType;
    }
    /**
     * Holds one phone data row. getPhoneNumbers fills it, and getAllContact matches contactId
     * against each aggregate contact.
     */
    private static class PhoneNumber {
    	String contactId;
        String number;
        String rawContactId;
        public String getRawContactId() {
            return rawContactId;
        }
        public void setRawContactId(String rawContactId) {
            this.rawContactId = rawContactId;
        }
        public String getContactId() {
            return contactId;
        }
        public void setContactId(String contactId) {
            this.contactId = contactId;
         }
        public String getNumber() {
            return number;
         }
        public void setNumber(String number) {
            this.number = number;
        }
    }
    public String getRawContactId() {
        return rawContactId;
    }
    public void setRawContactId(String rawContactId) {
        this.rawContactId = rawContactId;
    }
    public void setSortKey(String sortKey) {
        this.sortKey = sortKey;
    }
    public Date getDate() {
        return this.date;
    }
    public void setDate(final Date date) {
        this.date = date;
    } 
    public int getContactType() {
        return contactType;
    }
    public void setContactType(int contactType) {
        this.contactType = contactType;
    }
    public static Byte getContactlistreadlock() {
        return contactListReadLock;
    }
    /**
     * Inserts one group-membership data row linking a raw contact to a group and returns the new
     * row's URI. DATA1 is the column GroupMembership.GROUP_ROW_ID names. Both ids go through
     * Integer.parseInt, so a null or non-numeric id throws NumberFormatException before anything
     * is inserted.
     */
    public static Uri addToGroup(Context context,String personId, String groupId) {
        ContentValues values = new ContentValues();
        values.put(ContactsContract.Data.RAW_CONTACT_ID , Integer.parseInt(personId));
        values.put(ContactsContract.Data.DATA1, Integer.parseInt(groupId));
        values.put(ContactsContract.Data.MIMETYPE, GroupMembership.CONTENT_ITEM_TYPE);
        return context.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);
   }
 
    /**
     * Removes, in place from the caller's list, each incoming contact whose name and phone number
     * both equal those of some local contact from getAllContact. Local numbers there have passed
     * transformPhoneNumber; incoming ones are compared as given. Incoming name and number must be
     * non-null because equals is called on them. With a group id, the matched local contact is
     * added to that group unless its contact id is already a member.
     */
    private  static void  removeDuplicateContacts(Context context,List<Contact> contacts,String groupId) {
    	List<Contact> localContacts = getAllContact(context);
    	if (groupId == null) {
    		for(Iterator<Contact> it = contacts.iterator(); it.hasNext();) {
        		Contact ocontact = it.next();
        		for(Contact icontact:localContacts) {
        			if (ocontact.getName().equals(icontact.getName()) && (ocontact.getPhoneNumber().equals(icontact.getPhoneNumber()))) {
        				// Removing through the iterator avoids a ConcurrentModificationException
        				// on the list being walked. The break stops at the first local match.
        				it.remove();
        				break;
        			}
        		}
        	}
    	} else {
    		for(Iterator<Contact> it = contacts.iterator(); it.hasNext();) {
        		Contact ocontact = it.next();
        		for(Contact icontact:localContacts) {
        			if (ocontact.getName().equals(icontact.getName()) && (ocontact.getPhoneNumber().equals(icontact.getPhoneNumber()))) {
        				// Membership is re-queried on every match, so a contact added by
        				// addToGroup earlier in this loop counts as a member on later matches.
        				List<String> groupContactsIds = getContactsByGroup(context,groupId);
        				if (!groupContactsIds.contains(icontact.getContactId())) {
        					addToGroup(context,icontact.getRawContactId(),groupId);
        				}
        				it.remove();
        				break;
        			}
        		}
        	}
    	}
    }
    
	
    /**
     * The given list is changed by the duplicate removal before anything is inserted. The method
     * returns true on every path that does not throw. Provider failures surface as RemoteException
     * or OperationApplicationException. Batches already flushed before such a failure remain
     * applied, because each applyBatch call is separate.
     */
    public static Boolean saveContacts(Context context, List<Contact> contacts, String groupId) throws RemoteException, OperationApplicationException {
    	// remove duplicate contact records before insert it into contact database.
    	removeDuplicateContacts(context,contacts,groupId);
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        if (contacts.size() == 0 || contacts == null)
             return true;
        for (Contact contact : contacts) {
	        // Position of this contact's raw-contact insert within the current batch. The
	        // following data rows back-reference it to receive the new raw contact's id. Example
	        // with a group: the second contact starts at index 4, after the first contact's 4
	        // operations. The batch is cleared only after all of a contact's operations are added,
	        // so one contact's rows never split across two batches.
	        int rawContactInsertIndex = ops.size(); 
	        // Null account type and name give a raw contact not tied to any sync account.
	        ops.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI)
	                 .withValue(RawContacts.ACCOUNT_TYPE, null)
	                 .withValue(RawContacts.ACCOUNT_NAME, null)
	                 .build());
	        // The whole name is stored as the given name only.
	        ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
	                 .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID,rawContactInsertIndex)
	                 .withValue(ContactsContract.Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE)
	                 .withValue(StructuredName.GIVEN_NAME, contact.getName())
	                 .build());
	        ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
	                 .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID,rawContactInsertIndex)
	                 .withValue(ContactsContract.Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE)
	                 .withValue(Phone.NUMBER, contact.getPhoneNumber())
	                 .withValue(Phone.TYPE, Phone.TYPE_MOBILE)
	                 .build());
	        if (groupId != null) {
	        	ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
	                   .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawContactInsertIndex)
	                   .withValue(ContactsContract.Data.MIMETYPE, GroupMembership.CONTENT_ITEM_TYPE)
	                   .withValue(GroupMembership.GROUP_ROW_ID,groupId )  //groupid
	                   .build());
	        }
	        
	        // flush the batch once it grows too large
	        if (ops.size() > MAX_OPERATIONS_PER_YIELD_POINT) {
	        	context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
	        	ops.clear();
	        }
        }
         // Sends whatever remains; on an empty list this applies an empty batch. Only this last
         // batch's results are logged.
         ContentProviderResult[] results = context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
         for (ContentProviderResult result: results) {
         		vlog.debug(result.uri.toString());
	     }
         return true;
     }
	
    /**
     * Queries every row the groups table returns and stores title to id in GROUP_ID_MAP, after
     * clearing it. Results are left in that map; nothing is returned.
     */
    public  static void getAllGroups(Context context) {
    	GROUP_ID_MAP.clear();
        Cursor groupCursor = context.getContentResolver().query(GROUPS_URI, groupCols, null, null, null);
		if (groupCursor.moveToFirst()) {
	            do {
	                String groupID = groupCursor.getString(0);
	                String groupName = groupCursor.getString(1);
	                vlog.debug("groupName:" + groupName + "groupID:"+groupID);
	                GROUP_ID_MAP.put(groupName, groupID);
	            } while (groupCursor.moveToNext());
        } 
		groupCursor.close();
		vlog.trace(GROUP_ID_MAP);
        return;
     } 
    
    /**
     * Returns the contact id of each data row whose group row id equals groupId, in cursor order.
     * A contact with several raw contacts in the group can appear more than once.
     */
    public static List<String> getContactsByGroup(Context context, String groupId) {
        Uri dataUri = ContactsContract.Data.CONTENT_URI;
        List<String> contactIdList = new LinkedList<String>();
        String[] projection = { CommonDataKinds.GroupMembership.GROUP_ROW_ID, CommonDataKinds.GroupMembership.CONTACT_ID };
        final Cursor c =  context.getContentResolver().query(dataUri, projection, 
                CommonDataKinds.GroupMembership.GROUP_ROW_ID+ "=?", 
                        new String[] {String.valueOf(groupId)}, null);          
        if (c.moveToFirst()) {
            do {
                String contactId = c.getString(1);
                contactIdList.add(contactId);
            } while (c.moveToNext());
        }
        c.close();
        return contactIdList;       
    }
	
    /**
     * Produces one entry per aggregate contact, ordered by display name with localized collation.
     * The phone number is the literal text "null" and no raw contact id is set, so these entries
     * cannot be passed to addToGroup.
     */
    public static List<Contact> getAllContactNames(Context context) {
    	List<Contact> contactList = new LinkedList<Contact>();
        Cursor contactCursor = context.getContentResolver().query(CONTACT_URI, contactCols, null, null, ContactsContract.Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC");
        if (contactCursor.moveToFirst()) {
            do {
                String key = contactCursor.getString(0);
                String name = contactCursor.getString(1);
                String sortkey = contactCursor.getString(3);
                contactList.add(new Contact(name, "null", sortkey,key, Contact.TYPE_ITEM));
            } while (contactCursor.moveToNext());
        }
        contactCursor.close();
        vlog.trace(contactList);
        return contactList;
    }

    /**
     * Loads all phone rows once, then for each contact, in display-name order, scans that whole
     * list for matching contact ids. The cost therefore grows with contacts times phone rows. One
     * entry is emitted per number: a contact with two numbers yields two entries sharing name,
     * contact id and sort key, and a contact without numbers yields none.
     */
    public static List<Contact> getAllContact(Context context) {
    	List<Contact> contactList = new LinkedList<Contact>();
    	List<PhoneNumber> phoneNumberList = getPhoneNumbers(context);

    	
        Cursor contactCursor = context.getContentResolver().query(CONTACT_URI, contactCols, null, null, ContactsContract.Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC");
        if (contactCursor.moveToFirst()) {
            do {
                String key = contactCursor.getString(0);
                String name = contactCursor.getString(1);
                // The flag is read as text and only "1" counts. Any other value skips the phone
                // scan for this contact.
                boolean hasPhone = (contactCursor.getString(2).equals("1"));
                String sortkey = contactCursor.getString(3);
                
                List<PhoneNumber> tmpPhones = new ArrayList<PhoneNumber>();
                if ( hasPhone ) {
                	for (PhoneNumber pn : phoneNumberList) {
                		if (pn.getContactId().equals(key)) {
                			PhoneNumber tmp = new PhoneNumber();
                			tmp.setNumber(pn.getNumber());
                			tmp.setRawContactId(pn.getRawContactId());
                			tmpPhones.add(tmp);
                		}
                	}
                }
                for (int i=0; i< tmpPhones.size();i++) {
                	// Numbers are normalised by StringUtils.transformPhoneNumber before storage,
                	// so equality checks elsewhere compare the transformed form.
                	String tmpNumber = StringUtils.transformPhoneNumber(tmpPhones.get(i).getNumber());
                	vlog.debug("rawcontactId:" + tmpPhones.get(i).getRawContactId() + "contactId:" + key + "name:"+name + "phone:" + tmpNumber);
                	contactList.add(new Contact(name, tmpNumber, sortkey,key,tmpPhones.get(i).getRawContactId(), Contact.TYPE_ITEM));
                }
        
            } while (contactCursor.moveToNext());
        }
        contactCursor.close();
        vlog.trace(contactList);
        return contactList;
    }

   /**
    * Returns the title of the group with this row id, or null when no row matches. The cursor is
    * closed in finally even if reading throws.
    */
   public static String getGroupNameFor(Context context,long groupId) {
        String title = null;
        Uri uri = ContactsContract.Groups.CONTENT_URI;
        String where = String.format("%s = ?", ContactsContract.Groups._ID);
        String[] whereParams = { Long.toString(groupId) };
        String[] selectColumns = { ContactsContract.Groups.TITLE };
        
        Cursor c = context.getContentResolver().query(uri, selectColumns, where, whereParams, null);
        try {
            if (c.moveToFirst())
                title = c.getString(0);
        } finally {
            c.close();
       }
        return title;
    }
    /**
     * Returns the group row id of the first membership row the provider returns for this contact,
     * or Long.MIN_VALUE when there is none. A null contactId throws when it is unboxed for
     * Long.toString.
     */
    public static long getGroupIdFor(Context context,Long contactId) {
    	long groupId = Long.MIN_VALUE;
    	Uri uri = ContactsContract.Data.CONTENT_URI;
    	String where = String.format("%s = ? AND %s = ?", ContactsContract.Data.MIMETYPE, ContactsContract.Data.CONTACT_ID);
    	String[] whereParams = { GroupMembership.CONTENT_ITEM_TYPE, Long.toString(contactId) };
    	String[] selectColumns = { GroupMembership.GROUP_ROW_ID };
    	Cursor groupIdCursor = context.getContentResolver().query(uri, selectColumns, where, whereParams, null);
    	try {
    		if (groupIdCursor.moveToFirst())
    			groupId = groupIdCursor.getLong(0);
    		} finally {
    			groupIdCursor.close();
    		}
    	return groupId;
    }
   
    /**
     * Inserts a group with only a title set and returns the provider's URI for the new row.
     */
    public static Uri createGroup(Context context,String groupName) {
        ContentResolver cr = context.getContentResolver();
        ContentValues groupValues = new ContentValues();
        groupValues.put(ContactsContract.Groups.TITLE, groupName);
        Uri newGroupUri = cr.insert(ContactsContract.Groups.CONTENT_URI, groupValues);
        return newGroupUri;
}
    
    /**
     * Restricts the query to phone-mimetype data rows and skips rows whose number
     * StringUtils.isEmpty reports as empty. The result is in cursor order.
     */
    public static  List<PhoneNumber> getPhoneNumbers(Context context) {
    	List<PhoneNumber>  tmpPhoneNos = new ArrayList<PhoneNumber>();
    	Cursor phoneCursor = context.getContentResolver().query(DATA_URI, phoneCols, ContactsContract.Data.MIMETYPE + "=?", new String[] {ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE}, null);
     	if (phoneCursor.moveToFirst()) {
            do {
            	String tmpContactId = phoneCursor.getString(0);
                String tmpPhone = phoneCursor.getString(1);
                String tmpRawContactId = phoneCursor.getString(2);
                if (!StringUtils.isEmpty(tmpPhone)) {
                	PhoneNumber pn = new PhoneNumber();
                	pn.setContactId(tmpContactId);
                	pn.setNumber(tmpPhone);
                	pn.setRawContactId(tmpRawContactId);
                	tmpPhoneNos.add(pn);
                }
                
            } while (phoneCursor.moveToNext());
        }
         phoneCursor.close();
         return tmpPhoneNos;
     }
     
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getAlias(){
        return alias;
    }
       
    public void setAlias(String alias) {
        this.alias = alias;
    }

    public String getSortKey(){
        return sortKey;
    }
    /**
     * Same effect as setSortKey.
     */
    public void SortKey(String sortKey) {
        this.sortKey = sortKey;
    }

       
    public String getContactId() {
        return contactid;
    }

    /**
     * Each field is assigned directly, so the copy shares the same Date object; changing that Date
     * through one contact shows in the other.
     */
    @Override
    public Contact clone() {
    	Contact copy = new Contact();
    	copy.alias = this.alias;
    	copy.contactid = this.contactid;
    	copy.rawContactId = this.rawContactId;
    	copy.contactType = this.contactType;
    	copy.date = this.date;
    	copy.email = this.email;
    	copy.name = this.name;
    	copy.phoneNumber = this.phoneNumber;
    	copy.sortKey = this.sortKey;
    	return copy;
    }

    /**
     * Uses only name and phone number, matching equals. Ids, sort key, type and date are ignored,
     * so entries for the same name and number from different raw contacts hash and compare equal.
     */
    @Override
    public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((name == null) ? 0 : name.hashCode());
            result = prime * result
                            + ((phoneNumber == null) ? 0 : phoneNumber.hashCode());
            return result;
    }

    @Override
    public boolean equals(Object obj)  {
            if (this == obj)
                 return true;
            if (obj == null)
                 return false;
            // Comparing classes means an instance of a subclass never equals a plain Contact.
            if (getClass() != obj.getClass())
                 return false;
            final Contact other = (Contact) obj;
            if (name == null) {
                   if (other.name != null)
                         return false;
            } else if (!name.equals(other.name))
                 return false;
            if (phoneNumber == null) {
                   if (other.phoneNumber != null)
                         return false;
            } else if (!phoneNumber.equals(other.phoneNumber))
                  return false;
            return true;
     }
     @Override
     public String toString() {
 		StringBuilder buf = new StringBuilder();
 		buf.append("Contact: ");
 		buf.append(" name=");buf.append(name);
 		buf.append(", phoneNumber =");buf.append(phoneNumber);

 		return buf.toString();
     }
     
     /**
      * O(n²) exchange sort by sort key, ignoring case. Whole Contact objects change places, so each
      * keeps its ids.
      */
     public static List<Contact> ContactSort(List<Contact> contacts) {
    	 // After pass i, position i holds the smallest remaining key. Example: keys b, A, c: at
    	 // i=0, j=1, "b" > "A", so they swap, giving A, b, c. Every sort key must be non-null. On
    	 // a LinkedList each get walks the list, adding to the cost.
    	 for (int i=0;i<contacts.size(); i++) {
    		 for (int j=i;j<contacts.size(); j++) {
	    		 if((contacts.get(i).getSortKey().compareToIgnoreCase(contacts.get(j).getSortKey()) > 0)) {
	    			 Collections.swap(contacts, i, j);
	    		 }
    		 }
    	 }
    	 return contacts;
     }

     /**
      * left and right are inclusive indices. For a list of 5, call quickSort(list, 0, 4); the
      * first pivot is then at index (0+4)/2 = 2. As in ContactSort, whole contacts are swapped, so
      * the pivot keeps its sort key.
      */
     public static void quickSort(List<Contact> contacts,int left,int right) {
    	    // The pivot object is captured before any swap, so later comparisons still use its key
    	    // after it moves. The list must be non-empty with left <= right: for left=0 and
    	    // right=-1, (0-1)/2 is 0 in integer division, and get(0) is read.
    	    int i = left,j = right;
    	    Contact pivot = contacts.get((left+right)/2);
    	    // partition
    	    while (i <= j) {
    	            // The inner scans stop on keys equal to the pivot, which keeps i and j inside
    	            // the range without extra bounds checks.
    	            while (contacts.get(i).getSortKey().compareToIgnoreCase(pivot.getSortKey()) < 0)
    	                    i++;
    	            while (contacts.get(j).getSortKey().compareToIgnoreCase(pivot.getSortKey()) > 0)
    	                    j--;
    	            if (i <= j) {
    	            	 Collections.swap(contacts, i, j);
    	                    i++;
    	                    j--;
    	            }
    	    }
    	    // When the partition loop ends, j < i. The range [left, j] holds keys no greater than
    	    // the pivot and [i, right] keys no smaller; each side is sorted only when it has two
    	    // or more elements.
    	    if (left < j)
    	            quickSort(contacts,left, j);
    	    if (i < right)
    	    		quickSort(contacts,i,right);
    }
     
}
