/*
 * Keeps the current conference as one shared object. Members sit in memberMap keyed by phone
 * number, numberList holds the same numbers in display order, and waitingList queues numbers that
 * are waiting to be admitted. Each method here that changes these three collections holds
 * confLock, so the map and list change together. Members arrive from contacts, from a saved JSON
 * list, or from status updates carrying an id, status and mute byte; getallmember writes and
 * addmemberfromlastconf reads the same "contacts" JSON shape. The conference-wide status, mute,
 * record and lock bytes and the last-update stamp are plain fields that callers set.
 */
package com.calvovex.ecm.conference;

import com.google.code.microlog4android.Logger;
import com.google.code.microlog4android.LoggerFactory;
import com.calvovex.ecm.contact.Contact;
import com.calvovex.ecm.contact.MeetingGroup;
import com.calvovex.ecm.service.config.ConfStatus;
import com.calvovex.ecm.utils.PhoneUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Conference {
	private final static String TAG = "Conference";
	private static final Logger vlog = LoggerFactory.getLogger(TAG);
	private static Conference conf;
	private long lastStamp = -1; // 上一次更新的时间戳，-1表示尚未更新
	public int partyInCount=0;
	public int partyCallingCount=0;
	public int tempOutCallCount=0;

	private String hostNumber;
	/**
	 * Its keys should match numberList's entries one to one; the add and remove methods change
	 * both inside confLock.
	 */
	private Map<String, ConfMember> memberMap = new HashMap<String, ConfMember>();
	/**
	 * Display order: addMember(ConfMember) puts new numbers at the front, while the status-update
	 * addMember appends them at the end.
	 */
	private Vector<String> numberList = new Vector<String>();
	// 等待队列
	private LinkedList<String> waitingList = new LinkedList<String>();
	/**
	 * Monitor that guards memberMap, numberList and waitingList together.
	 */
	private Integer confLock = Integer.valueOf(0);

	private Account acc = Account.getInstance();
	// 是否正在会议
	private byte status = 0; // 0=false,1=true
	private byte mute;
	private byte record;
	private byte lock;

	private Conference() {
	}

	/**
	 * Creates the instance lazily under the class lock. ConfMember's constructor reads the static
	 * conf, so this must run before any member is built.
	 */
	public static Conference getInstance() {
		synchronized (Conference.class) {
			if (conf == null)
				conf = new Conference();
			return conf;
		}
	}

	public String getHostNumber() {
		return hostNumber;
	}

	public void setHostNumber(String hostNumber) {
		this.hostNumber = hostNumber;
	}

	public void addMember(ConfMember cm) {
		addMember(cm, false);
	}

	/**
	 * With coverStatus false, a number already present is left as it is. With true, the stored
	 * object takes the new name, alias, mute and status but keeps its id. Example: adding A then B
	 * gives numberList [B, A].
	 */
	public void addMember(ConfMember cm, boolean coverStatus) {
		synchronized (confLock) {
			if (numberList.contains(cm.number)) {
				// 已存在的成员只在需要覆盖时更新其信息
				if (coverStatus) {
					ConfMember tmpMember = memberMap.get(cm.number);
					tmpMember.copyStatusFrom(cm);
				}
			} else {
				numberList.add(0, cm.number);
				memberMap.put(cm.number, cm);
			}
		}
	}

	/**
	 * 添加同时更新成员状态的方法
	 * 
	 * @param cId
	 * @param number
	 * @param status
	 * @param mute
	 */
	public void addMember(String cId, String number, byte status, byte mute) {
		// Only PARTY_KNOCK_DOOR queues the number, and only once; any other status takes it out of
		// the queue. A known member gets only its mute and status updated. A new one is built with
		// cId as its id and a null name, so it is named only if it is the host.
		synchronized (confLock) {
			// 处理等待队列，状态2为等待接通
			if (status == ConfStatus.PARTY_KNOCK_DOOR) {
				if (!waitingList.contains(number)) {
					waitingList.add(number);
				}
			} else {
				waitingList.remove(number);// 当等待方接通后就该移除掉等待队列
			}
			if (numberList.contains(number)) {
				ConfMember tmpMember = memberMap.get(number);
				tmpMember.setMute(mute);
				tmpMember.setStatus(status);
			} else {
				ConfMember cm = new ConfMember(cId, null, number, status, mute);
				numberList.add(cm.number);
				memberMap.put(cm.number, cm);
			}
		}
	}

	public void addMember(Contact vContact) {
		// Uses the contact's number as the member id as well as its number.
		addMember(new ConfMember(vContact.getName(), vContact.getPhoneNumber()));
	}

	/**
	 * Trims each contact's number in place, so callers see the changed numbers. It adds every
	 * valid contact even after an invalid one. Example: [valid, invalid, valid] adds two members
	 * and returns false; an empty list returns true.
	 */
	public boolean checkContacts(List<Contact> varList) {
		boolean flag = true;
		for (Contact tmpContact : varList) {

			String phoneNo = PhoneUtils.trimPhoneNo(tmpContact.getPhoneNumber());
			tmpContact.setPhoneNumber(phoneNo);
			if (PhoneUtils.validatePhoneNum(tmpContact.getPhoneNumber()))
				addMember(tmpContact);
			else {
				flag = false;
			}
		}
		return flag;
	}

	/**
	 * Same steps and result as checkContacts.
	 */
	public boolean addMember(List<Contact> varList) {
		boolean flag = true;
		for (Contact tmpContact : varList) {

			String phoneNo = PhoneUtils.trimPhoneNo(tmpContact.getPhoneNumber());
			tmpContact.setPhoneNumber(phoneNo);
			if (PhoneUtils.validatePhoneNum(tmpContact.getPhoneNumber()))
				addMember(tmpContact);
			else {
				flag = false;
			}
		}
		return flag;
	}

	/**
	 * Leaves waitingList alone, so a removed number can still be queued and getWait then returns
	 * null for it.
	 */
	public void removeMember(String number) {
		synchronized (confLock) {
			numberList.remove(number);
			memberMap.remove(number);
		}
	}

	public ConfMember getMemberByNumber(String number) {
		return memberMap.get(number);
	}

	public boolean hasMember(String number) {
		return numberList.contains(number);
	}

	/**
	 * 返回此会议组成员信息，返回格式为json字符串
	 */
	public String getallmember() {

		// Entries follow HashMap iteration order, not numberList's order.
		JSONObject result = new JSONObject();
		JSONObject tmpJson;
		JSONArray contactsArray = new JSONArray();
		try {
			result.put("contacts", contactsArray);

			synchronized (confLock) {
				for (String key : memberMap.keySet()) {
					ConfMember tmpContact = memberMap.get(key);
					// Skips the account's own number here so it is added exactly once at the end.
					// The account's phone number must already be set, since it is dereferenced for
					// every member.
					if (!Account.getInstance().getPhoneNumber().equals(
							tmpContact.getNumber())) {

						tmpJson = new JSONObject();
						tmpJson.put("name", tmpContact.getName());
						tmpJson.put("phoneNo", tmpContact.getNumber());
						contactsArray.put(tmpJson);
					}
				}
			}
			// The account's own entry always comes last and uses its number as the name too.
			tmpJson = new JSONObject();
			tmpJson.put("name", Account.getInstance().getPhoneNumber());
			tmpJson.put("phoneNo", Account.getInstance().getPhoneNumber());
			contactsArray.put(tmpJson);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return result.toString();
	}

	/**
	 * 返回会议联系人的总个数，由于会议中包含自己，所以需要在这个基础上加一
	 */
	public int getTotalNumber() {
		// Example: members {own, A, B} count 2 + 1 = 3, and members {A, B} also give 3, because
		// the account is always counted once. This has the same precondition as getallmember: the
		// account's phone number must be set.
		int totalNumber = 0;
		synchronized (confLock) {
			for (String key : memberMap.keySet()) {
				ConfMember tmpContact = memberMap.get(key);
				if (!Account.getInstance().getPhoneNumber().equals(
						tmpContact.getNumber())) {

					totalNumber++;
				}
			}
		}
		totalNumber++; // 加上自己的号码
		return totalNumber;
	}

	/**
	 * 把上次会议的成员(json字符串)加入到这次会议中来
	 */
	public boolean addmemberfromlastconf(String aList) {
		// A JSON error stops at the failing entry, and entries added before it stay. The method
		// then returns false.
		try {
			JSONObject tmpObject = new JSONObject(aList);
			JSONArray tmpArray = tmpObject.getJSONArray("contacts");

			int length = tmpArray.length();
			for (int i = 0; i < length; i++) {
				// Entries go through addMember(ConfMember) without overwriting, so numbers already
				// in the conference keep their current data. Each new member's id is its number.
				tmpObject = tmpArray.getJSONObject(i);
				addMember(new ConfMember(tmpArray.getJSONObject(i).getString(
						"name"), tmpArray.getJSONObject(i).getString("phoneNo")));
			}
		} catch (JSONException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * The waiting list goes with the members; status, mute, record and lock are left unchanged here.
	 */
	public void clearConf() {
		synchronized (confLock) {
			lastStamp = -1;
			numberList.clear();
			memberMap.clear();
			waitingList.clear();
		}
	}

	public List<ConfMember> getMemberList() {
		// Returns a new list in numberList order; numbers with no map entry are skipped.
		List<ConfMember> tmpList = new ArrayList<ConfMember>();
		synchronized (confLock) {
			for (String key : numberList) {
				ConfMember cm = memberMap.get(key);
				if (cm != null) {
					tmpList.add(cm);
				}
			}
		}
		return tmpList;
	}

	public void endConference() {
		synchronized (confLock) {
			// Members stay listed but all are marked PARTY_OUT; the waiting queue is not touched.
			status = ConfStatus.CONF_END;
			for (ConfMember mem : memberMap.values()) {
				mem.setStatus(ConfStatus.PARTY_OUT);
			}
		}
	}

	/**
	 * 获得会议中的等待者
	 */
	public ConfMember getWait() {
		synchronized (confLock) {
			// Looks at the head of the queue without removing it. An empty queue gives a null key,
			// and memberMap.get then returns null, as it does for a queued number with no member.
			String tmpId = waitingList.peek();
			vlog.debug("wait id: " + tmpId);
			return memberMap.get(tmpId);
		}
	}

	/**
	 * 从集合中移除等待参加会议的成员
	 * 
	 * @param number
	 */
	public void removeWait(String number) {
		synchronized (confLock) {
			// LinkedList.remove(Object) drops only the first match, so the loop repeats until
			// every copy is gone.
			while (waitingList.contains(number)) {
				waitingList.remove(number);
			}
		}
	}

	/**
	 * 会议开始前将所有成员状态重置为0
	 */
	public void prepareStart() {
		synchronized (confLock) {
			for (ConfMember cm : memberMap.values()) {
				cm.setStatus(ConfStatus.PARTY_OUT);
			}
		}
	}

	public int getWaitingSize() {
		return waitingList.size();
	}

	public int getConfMemberCount() {
		// Counts every listed number, including the account's own if present, unlike
		// getTotalNumber.
		return numberList.size();
	}

	public byte getStatus() {
		return status;
	}

	public void setStatus(byte status) {
		this.status = status;
	}

	public byte getMute() {
		return mute;
	}

	public void setMute(byte mute) {
		this.mute = mute;
	}

	public byte getRecord() {
		return record;
	}

	public void setRecord(byte record) {
		this.record = record;
	}

	public byte getLock() {
		return lock;
	}

	public void setLock(byte lock) {
		this.lock = lock;
	}

	public long getLastActive() {
		return lastStamp;
	}

	public void setLastActive(long lastActive) {
		this.lastStamp = lastActive;
	}

	public Vector<String> getNumberList() {
		// Returns the live Vector rather than a copy; changes made through it skip confLock and do
		// not touch memberMap.
		return numberList;
	}

	/**
	 * One conference member, identified by its phone number; equals compares numbers only.
	 */
	public static class ConfMember {
		private Account acc = Account.getInstance();
		private String id;
		private String name;
		private String number;
		private String alias;
		private byte mute;
		private byte status; // 2 = 等待对方接通

		public ConfMember(String vId, String vName, String vNumber,
				byte vStatus, byte vMute) {
			id = vId;
			// For the host's number with no name given, the name comes from
			// MeetingGroup.getContactName with a default label. vNumber must not be null, since
			// equals is called on it.
			if (vNumber.equals(conf.getHostNumber()) && vName == null)
				this.name = MeetingGroup.getContactName(vNumber, "主持人");
			else
				this.name = vName;
			this.number = vNumber;
			this.mute = vMute;
			this.status = vStatus;

		}

		public ConfMember(String vName, String vNumber) {
			// The id is the number itself, and the member starts as PARTY_OUT and PARTY_MUTE.
			this(vNumber, vName, vNumber, ConfStatus.PARTY_OUT, ConfStatus.PARTY_MUTE);
		}

		public ConfMember(String vId, String vName, String vNumber,
				String vAlias) {
			this(vId, vName, vNumber, ConfStatus.PARTY_OUT, ConfStatus.PARTY_MUTE);
			this.alias = vAlias;
		}

		/**
		 * Copies every field except id, so the member keeps the id it was created with.
		 */
		public void copyStatusFrom(ConfMember vMember) {
			this.number = vMember.number;
			this.alias = vMember.alias;
			this.name = vMember.name;
			this.mute = vMember.mute;
			this.status = vMember.status;
		}

		@Override
		public boolean equals(Object o) {
			if (o == null) {
				throw new NullPointerException(" Member is null ");
			}
			return this.number.equals(((ConfMember) o).number);
		}

		public byte getMute() {
			return mute;
		}

		public void setMute(byte memMute) {
			this.mute = memMute;
		}

		public byte getStatus() {
			return status;
		}

		public void setStatus(byte status) {
			this.status = status;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public String getNumber() {
			return number;
		}

		public void setNumber(String number) {
			this.number = number;
		}
	}
}
