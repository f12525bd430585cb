/*
 * Holds a named, typed list of contacts, together with one static cache from phone number to
 * Contact shared by all groups. Each call to addContactList feeds that cache. getContactName reads
 * the cache to turn a number into a name, and isCached reports whether any contact has been added
 * yet.
 */
package com.calvovex.ecm.contact;

import com.google.code.microlog4android.Logger;
import com.google.code.microlog4android.LoggerFactory;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class MeetingGroup {
    private static final String TAG = "MeetingGroup";
	private static final Logger vlog = LoggerFactory.getLogger(TAG);
	public static final byte TYPE_MEETING = 0;
	public static final byte TYPE_CONTACT = 1;
	public static final byte TYPE_LOCAL = 2;
	public static final byte TYPE_COMPANY = 3;  
	/**
	 * Shared by every instance and never cleared here. The first contact stored under a number
	 * stays; later contacts with the same number are not put.
	 */
	public static Map<String, Contact> contactsCache = new HashMap<String, Contact>();      
    private String id;
    private String name;  
    private byte type = TYPE_CONTACT;
    private List<Contact> contacts = new LinkedList<Contact>();
    /**
     * A null list leaves the group with its empty list.
     */
    public  MeetingGroup(final String vid,final String vname, final byte vtype, final List<Contact> vcontacts) {
    	id = vid;
    	name = vname;
    	type = vtype;
    	if (null != vcontacts)
    		addContactList(vcontacts);
    }
	public  MeetingGroup(final String vid,final String vname) {
    	this(vid,vname,TYPE_CONTACT,null);
    }
	public  MeetingGroup(final String vid,final String vname, byte vtype) {
    	this(vid,vname,vtype,null);
    }
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
    
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
    
    public byte getType() {
        return type;
    }

    public void setType(byte type) {
        this.type = type;
    }
    /**
     * Returns the internal list itself, so changes made by the caller change the group.
     */
    public List<Contact> getContacts() {
        return this.contacts;
    }
    /**
     * Copies the elements into the group's own list instead of keeping the argument, so later
     * changes to the argument do not show here.
     */
    public void setContacts(List<Contact> contacts) {
       addContactList(contacts);
    }
	@Override
	public String toString() {
		StringBuilder buf = new StringBuilder();
		buf.append("$group->").append(id).append(", ").append(name).append(", ").append(contacts == null ? "null" : contacts).append("$");
		return buf.toString();
	}
	
	/**
	 * Clears first, so each call replaces the group's contents rather than appending. A null
	 * argument throws. Example: two contacts with number 123 both go into the group, but the cache
	 * keeps only the first.
	 */
	public void addContactList(List<Contact> vContactList) {
		contacts.clear();
		for (Contact tmpContact: vContactList) {
			if (!contactsCache.keySet().contains(tmpContact.getPhoneNumber()))
				contactsCache.put(tmpContact.getPhoneNumber(),tmpContact);
			contacts.add(tmpContact);
		}
	
	}
	
	/**
	 * Lookup is an exact string match on the cached key. A number written differently from the
	 * stored form, for example before transformPhoneNumber, falls back to defaultName.
	 */
	public static String getContactName(String phoneNo, String defaultName) {
		return contactsCache.containsKey(phoneNo) ? contactsCache.get(phoneNo).getName() : defaultName;
	}
	
	public static boolean isCached() {
		return !contactsCache.isEmpty();
	}
}
