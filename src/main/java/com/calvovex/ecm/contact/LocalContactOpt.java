/*
 * Builds the local contact groups for display. The first group holds every contact from
 * Contact.getAllContact; after it comes one MeetingGroup per provider group, filled with the
 * contacts whose ids are members. The other two methods map a contact to a group id and a group id
 * to its title. Every group built here passes through MeetingGroup.addContactList, which also
 * fills MeetingGroup's static phone-number cache.
 */
package com.calvovex.ecm.contact;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Groups;

import com.google.code.microlog4android.Logger;
import com.google.code.microlog4android.LoggerFactory;
import com.calvovex.ecm.utils.StringUtils;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class LocalContactOpt {
    private static final String TAG = "LocalContactOpt";
	private static final Logger vlog = LoggerFactory.getLogger(TAG);
	/**
	 * Used both as the id of the all-contacts group and as the value getGroupId returns when a
	 * contact has no membership.
	 */
	public static final String allpeopleid = "all";
	public static final String allpeoplename = "所有联系人";
    private static final Uri CONTACT_URI = ContactsContract.Contacts.CONTENT_URI;
    private static final Uri DATA_URI = ContactsContract.Data.CONTENT_URI;
    private static final Uri GROUP_URI = ContactsContract.Groups.CONTENT_URI;
    private static final Byte contactListReadLock = new Byte((byte) 1);
	private static final String[] groupnameCols = {Groups.TITLE };
	private static final String[] groupidCols = {GroupMembership.GROUP_ROW_ID };
	private static final String[] contactCols = {Contacts._ID };
	private List<Contact> contactList = new LinkedList<Contact>();
    public static Byte getContactlistreadlock() {
        return contactListReadLock;
    }
    
    /**
     * Contact.getAllGroups runs first because GROUP_ID_MAP is read right after it. Groups after
     * the first follow HashMap key order, not title order. Members are matched by contact id, so a
     * contact with two numbers appears twice in a group. The whole contact list is scanned once
     * per member id.
     */
    public static List<MeetingGroup> getLocalContact(Context  context) {
    	List<MeetingGroup> groups = new LinkedList<MeetingGroup>();
    	List<Contact> contactList = new LinkedList<Contact>();
    	List<Contact> allContact = Contact.getAllContact(context);
    	MeetingGroup allContactGroup = new MeetingGroup(allpeopleid,allpeoplename,MeetingGroup.TYPE_LOCAL);
    	allContactGroup.setContacts(allContact);
    	groups.add(allContactGroup);
    	List<String> tmpContactIdlist = new LinkedList<String>();
    	List<Contact> tmpContactlist = new LinkedList<Contact>();
    	Set<String> GroupSet = new HashSet<String>();
    	Contact.getAllGroups(context);
    	for (String group : Contact.GROUP_ID_MAP.keySet()) {
    		// The temporary list is reused across groups. This is harmless because addContactList
    		// copies elements into the group's own list, so clearing it does not empty groups
    		// already built.
    		tmpContactlist.clear();tmpContactIdlist.clear();
    		MeetingGroup tmpaddgroup = new MeetingGroup(Contact.GROUP_ID_MAP.get(group),group,MeetingGroup.TYPE_LOCAL);
    		tmpContactIdlist = Contact.getContactsByGroup(context,Contact.GROUP_ID_MAP.get(group));
    		for(String tmpcontactId : tmpContactIdlist) {
    			for (Contact tmpcontact : allContact) {
    				if (tmpcontact.getContactId().equals(tmpcontactId)) {
    					tmpContactlist.add(tmpcontact);
    				}
    			}
    		}
    		tmpaddgroup.addContactList(tmpContactlist);
    		groups.add(tmpaddgroup);
    	}
    		return groups;
    } 
    
    /**
     * Walks all membership rows for the contact's id and keeps the last non-empty group id. When
     * there are none, it returns allpeopleid.
     */
    public static String getGroupId(Contact vcontactQuery, Context context) {
    	String  groupId = allpeopleid;
        Cursor groupCursor = context.getContentResolver().query(DATA_URI,groupidCols,ContactsContract.Data.MIMETYPE + "=? and " + ContactsContract.Data.CONTACT_ID + "=?",
    	            new String[] {GroupMembership.CONTENT_ITEM_TYPE,vcontactQuery.getContactId()}, null);
    	  	      if (groupCursor.moveToFirst()) {
    	  	    	  do {
   	                String tmpgroupId = groupCursor.getString(0);
   	                if (!StringUtils.isEmpty(tmpgroupId)) {
   	                	groupId= tmpgroupId;
   	                }
   	            } while (groupCursor.moveToNext());
    	        }
    	  	      groupCursor.close();
    	  	      return groupId;
    }
    
	/**
	 * Keeps the last non-empty title among rows matching the id and returns null when none match.
	 */
	public static String getGroupName(String vgroupid,Context context) {
    	String groupname = null;
        Cursor groupCursor = context.getContentResolver().query(GROUP_URI,groupnameCols,Groups._ID + "=? ",
    	            new String[] {vgroupid}, null);
    	  	      if (groupCursor.moveToFirst()) {
    	  	    	  do {
   	                String tmpgroupname = groupCursor.getString(0);
    	                if (!StringUtils.isEmpty(tmpgroupname)) {
    	                	groupname = tmpgroupname;
    	                }
    	            } while (groupCursor.moveToNext());
    	        }
    	        groupCursor.close();
    	        return groupname;
    }
    
}
