/*
 * Sends account requests to the server: registration, captcha, login, balance, contact groups,
 * contact upload, password change and profile changes. Each request method clears the inherited
 * parameter list, adds msgId first and then its own fields, and posts through execute to
 * ServiceConfig.getRequestUri(). Most methods reduce the reply to a result code with
 * ServiceConfig.getResultCode. Login, balance and user-info replies are also copied into the
 * passed Account when the code is "0". The two group queries build MeetingGroup lists through
 * decodeGroup and decodeContact, and a SESSION_INVALID code from either clears the static session
 * flag on Account.
 */
package com.calvovex.ecm.service.action;

import com.google.code.microlog4android.Logger;
import com.google.code.microlog4android.LoggerFactory;
import com.calvovex.ecm.conference.Account;
import com.calvovex.ecm.contact.Contact;
import com.calvovex.ecm.contact.MeetingGroup;
import com.calvovex.ecm.service.Service;
import com.calvovex.ecm.service.config.ConfStatus;
import com.calvovex.ecm.service.config.ServiceConfig;
import com.calvovex.ecm.utils.StringUtils;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AccountAction extends Service {

	private static final String TAG = "AccountAction";
	private static final Logger vlog = LoggerFactory.getLogger(TAG);

	public AccountAction() {
		super();
	}

	/**
	 * Sends the password as its MD5 digest from StringUtils and the passcord argument under the
	 * name captcha; only the result code is returned.
	 */
	public String register(String userName, String password, String passcord) {
		super.clearParams();
		super.addParam("msgId", ServiceConfig.REGISTER_INFO);
		super.addParam("userName", userName);
		super.addParam("password", StringUtils.MD5(password));
		super.addParam("captcha", passcord);
		String result = super.execute(ServiceConfig.getRequestUri());

		return ServiceConfig.getResultCode(result);
	}

	/**
	 * Wraps the single phone number in a JSON object holding a one-element array, so a number n is
	 * sent as {"number":["n"]}. If building the array fails, the parameter is sent as an empty
	 * object.
	 */
	public String getCaptcha(String type, String phoneNumber) {
		clearParams();
		Vector<String> numberList = new Vector<String>();
		numberList.add(phoneNumber);
		JSONObject numberJson = new JSONObject();
		JSONArray memberNumber;
		try {
			memberNumber = new JSONArray(numberList);
			numberJson.put("number", memberNumber);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		super.addParam("msgId", ServiceConfig.SENDMSG_INFO);
		super.addParam("type", type);
		super.addParam("phoneNumber", numberJson.toString());
		String result = super.execute(ServiceConfig.getRequestUri());
		return ServiceConfig.getResultCode(result);
	}

	/**
	 * 执行登录
	 * 
	 * @return 0:表示登录成功
	 */
	public String login(Account account) {
		clearParams();
		// Login uses the literal msgId 1001 and reports a fixed client version and system type.
		super.addParam("msgId", "1001");
		super.addParam("name", account.getAccountId());
		super.addParam("password", StringUtils.MD5(account.getPassword()));
		super.addParam("version", "1.3.1");
		super.addParam("sysType", "Android");
		String result = super.execute(ServiceConfig.getRequestUri());
		JSONObject jcontent;
		String jresult = null;
		try {
			// Parsing comes before getResultCode, so a reply that is not JSON throws here and the
			// method returns null rather than a code.
			jcontent = new JSONObject(result);
			jresult = ServiceConfig.getResultCode(result);
			// Each listed key must be present. getString throws on a missing one, which leaves the
			// account holding only the fields set before it, while the method still returns "0".
			if ("0".equals(jresult)) {
				// 保存当前账号信息
				account.setsessionId(jcontent.getString("sessionId"));
				account.setOutCalling(jcontent.getString("status"));
				account.setMeetingType(jcontent.getString("type"));
				account.setCMS(jcontent.getString("flag"));
				account.setAccountType(jcontent.getString("userType"));
				account.setIsDisplayBalance(jcontent.getString("displayBalance"));
				account.setPackageType(jcontent.getString("planCode"));
				account.setMinutesAvailable(jcontent.getString("minutes"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jresult;
	}

	/**
	 * 查询帐户余额
	 * 
	 * @return 0:表示查询成功
	 */
	public String queryBalance(Account account) {
		clearParams();
		super.addParam("msgId", "1007");
		super.addParam("sessionId", account.getsessionId());
		String result = super.execute(ServiceConfig.getRequestUri());
		JSONObject jcontent;
		String jresult = null;
		try {
			// Same parse-then-code order as login. A non-JSON reply returns null, and a missing
			// key stops the copy partway but still returns "0".
			jcontent = new JSONObject(result);
			jresult = ServiceConfig.getResultCode(result);
			if ("0".equals(jresult)) {
				// 保存当前账号信息
				account.setMinutesAvailable(jcontent.getString("remainTime"));
				account.setacctname(jcontent.getString("name"));
				account.setbalance(jcontent.getString("balance"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jresult;
	}

	/**
	 * 
	 * @Description:获取分组
	 * @param account
	 * @return
	 */
	public List<MeetingGroup> getGroup(Account account) {
		// Returns an empty list for any code other than SUCCESS, and marks the session invalid for
		// SESSION_INVALID.
		clearParams();
		List<MeetingGroup> groupList = new LinkedList<MeetingGroup>();
		super.addParam("msgId", ServiceConfig.QUERY_CONTACT);
		super.addParam("sessionId", account.getsessionId());
		String result = super.execute(ServiceConfig.getRequestUri());
		String reponseResult = ServiceConfig.getResultCode(result);
		JSONObject root;
		if (ConfStatus.SUCCESS.equals(reponseResult)) {
			try {
				root = new JSONObject(result);
				// Both arrays are read before either loop, so if either key is missing the
				// JSONException skips both loops and the list comes back empty.
				JSONArray meetingGroup = root.getJSONArray("meetingGroup");
				JSONArray contactGroup = root.getJSONArray("contactGroup");
				MeetingGroup tmpGroup = null;
				int groupSize = contactGroup.length();
				// Contact groups are added first, then meeting groups, each tagged with its type.
				// Groups that decodeGroup rejects with null are skipped.
				for (int i = 0; i < groupSize; i++) {
					tmpGroup = decodeGroup(contactGroup.getJSONObject(i));
					vlog.trace("tmpGroup---> " + i + ", " + tmpGroup);

					if (tmpGroup != null) {
						tmpGroup.setType(MeetingGroup.TYPE_CONTACT);
						groupList.add(tmpGroup);
					}
				}

				groupSize = meetingGroup.length();
				for (int i = 0; i < groupSize; i++) {
					tmpGroup = decodeGroup(meetingGroup.getJSONObject(i));
					vlog.debug("decode group ---> " + meetingGroup.getJSONObject(i));
					if (tmpGroup != null) {
						tmpGroup.setType(MeetingGroup.TYPE_MEETING);
						groupList.add(tmpGroup);
					}
				}
				vlog.trace("decode group ---> " + groupList);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else if (ConfStatus.SESSION_INVALID.equals(reponseResult)) {
			Account.setSessionValid(false);
		}
		return groupList;
	}

	public List<MeetingGroup> getEnterpriseGroup(Account account) {
		// Same flow as getGroup but only for the companyGroup array, tagging each group
		// TYPE_COMPANY. Codes other than SUCCESS and SESSION_INVALID are logged and give an empty
		// list.
		clearParams();
		List<MeetingGroup> groupList = new LinkedList<MeetingGroup>();
		super.addParam("msgId", ServiceConfig.QUERY_ENTERPRISE_CONTACT);
		super.addParam("sessionId", account.getsessionId());
		String result = super.execute(ServiceConfig.getRequestUri());
		String reponseResult = ServiceConfig.getResultCode(result);
		JSONObject root;
		if (ConfStatus.SUCCESS.equals(reponseResult)) {
			try {
				root = new JSONObject(result);
				JSONArray contactGroup = root.getJSONArray("companyGroup");
				MeetingGroup tmpGroup = null;
				int groupSize = contactGroup.length();
				for (int i = 0; i < groupSize; i++) {
					tmpGroup = decodeGroup(contactGroup.getJSONObject(i));
					vlog.trace("tmpGroup---> " + i + ", " + tmpGroup);

					if (tmpGroup != null) {
						tmpGroup.setType(MeetingGroup.TYPE_COMPANY);
						groupList.add(tmpGroup);
					}
				}
				vlog.trace("decode group ---> " + groupList);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else if (ConfStatus.SESSION_INVALID.equals(reponseResult)) {
			Account.setSessionValid(false);
		} else {
			vlog.debug("获取企业通讯录错误,错误码：" + reponseResult);
		}
		return groupList;
	}

	/**
	 * 
	 * @Description:提交联系人
	 * @return 0:表示成功
	 */
	public String uploadContacts(Account account, List<Contact> contactList) {

		// Sends the contacts as one JSON string of the form
		// {"contacts":[{"name":..,"email":"","phoneNos":..}]}, with email always empty. Only the
		// result code is returned.
		vlog.debug("Upload local contact information");
		clearParams();
		JSONObject contactsJson = new JSONObject();
		JSONArray contactArray = new JSONArray();
		try {
			contactsJson.put("contacts", contactArray);
			JSONObject contactJson;
			for (Contact tmpContact : contactList) {
				contactJson = new JSONObject();
				contactJson.put("name", tmpContact.getName());
				contactJson.put("email", "");
				contactJson.put("phoneNos", tmpContact.getPhoneNumber());
				contactArray.put(contactJson);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		super.addParam("msgId", ServiceConfig.UPLOAD_CONTACT);
		super.addParam("sessionId", account.getsessionId());
		super.addParam("content", contactsJson.toString());
		String result = super.execute(ServiceConfig.getRequestUri());

		return ServiceConfig.getResultCode(result);
	}

	/**
	 * 修改密码
	 * 
	 * @param oldAccount
	 * @param newAccount
	 * @return
	 */
	public String updateAccount(Account oldAccount, Account newAccount) {
		// Takes the session from the old account and sends the new and old passwords under
		// newPassword and password.
		super.clearParams();
		super.addParam("msgId", ServiceConfig.MODIFY_PASSWORD);
		super.addParam("sessionId", oldAccount.getsessionId());
		super.addParam("newPassword", newAccount.getPassword());
		addParam("password", oldAccount.getPassword());
		String result = super.execute(ServiceConfig.getRequestUri());
		return ServiceConfig.getResultCode(result);
	}

	/**
	 * 获取账户信息
	 * 
	 * @param acc
	 * @return
	 */
	public String getUserInfo(Account acc) {
		super.clearParams();
		// On a "0" code, copies ten profile and plan fields into acc. As in login, a missing key
		// stops the copy partway and a non-JSON reply returns null.
		super.addParam("msgId", "1310");
		super.addParam("sessionId", acc.getsessionId());
		String result = super.execute(ServiceConfig.getRequestUri());
		JSONObject jcontent = null;
		String jresult = null;
		try {
			jcontent = new JSONObject(result);
			jresult = ServiceConfig.getResultCode(result);
			if ("0".equals(jresult)) { // 保存当前账号信息
				acc.setName(jcontent.getString("name"));
				acc.setCompany(jcontent.getString("company"));
				acc.setHostPasscode(jcontent.getString("hostPasscode"));
				acc.setGuestPasscode(jcontent.getString("guestPasscode"));
				acc.setPackageType(jcontent.getString("planCode"));
				acc.setbalance(jcontent.getString("balance"));
				acc.setOutCalling(jcontent.getString("status"));
				acc.setMeetingType(jcontent.getString("type"));
				acc.setAccountType(jcontent.getString("userType"));
				acc.setMinutesAvailable(jcontent.getString("minutes"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jresult;
	}

	/**
	 * 修改账户信息
	 * 
	 * @param acc
	 * @return
	 */
	public String updateUserInfo(Account acc) {
		super.clearParams();
		// Sends the name and company currently held in acc and returns only the result code.
		super.addParam("msgId", ServiceConfig.UPDATE_USER_INFO);
		super.addParam("sessionId", acc.getsessionId());
		super.addParam("name", acc.getName());
		super.addParam("company", acc.getCompany());
		String result = super.execute(ServiceConfig.getRequestUri());
		return ServiceConfig.getResultCode(result);
	}

	/**
	 * 
	 * @Description:从一个json中解析出分组信息
	 * @param root
	 *            json返回字符串
	 * @return
	 */
	public MeetingGroup decodeGroup(JSONObject root) {
		// Returns null if deptName, deptId or contacts is missing. A group with an empty contacts
		// array gets no setContacts call, so it keeps whatever contact list MeetingGroup starts
		// with.
		MeetingGroup newGroup = null;
		try {
			String groupName = root.getString("deptName");
			String groupId = root.getString("deptId");
			JSONArray contactArray = root.getJSONArray("contacts");
			newGroup = new MeetingGroup(groupId, groupName);
			Contact tmpContact = null;
			int contactSize = contactArray.length();
			if (contactSize > 0) {
				List<Contact> contacts = new LinkedList<Contact>();
				for (int i = 0; i < contactSize; i++) {
					// A contact missing a field comes back null and is skipped, so one bad entry
					// does not drop the group. Kept numbers pass through
					// StringUtils.transformPhoneNumber.
					tmpContact = decodeContact(contactArray.getJSONObject(i));
					if (tmpContact == null)
						continue;
					tmpContact.setPhoneNumber(StringUtils.transformPhoneNumber(tmpContact.getPhoneNumber()));
					contacts.add(tmpContact);
				}
				vlog.trace("find contacts==" + contacts);
				newGroup.setContacts(contacts);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}

		return newGroup;
	}

	/**
	 * 
	 * @Description:从一个json中解析出联系人信息
	 * @param root
	 * @return
	 */
	public Contact decodeContact(JSONObject root) {
		// Needs name, phoneNO and pinyin; any missing key returns null, which decodeGroup skips.
		Contact result = null;
		try {
			result = new Contact(root.getString("name"), root.getString("phoneNO"), root.getString("pinyin"), Contact.TYPE_ITEM);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * No error map is provided for this action.
	 */
	@Override
	public HashMap<String, Integer> getErrorInfo() {
		return null;
	}
}
