/*
 * Holds the signed-in account as one process-wide object from getInstance, with passcodes,
 * balance, session id and the other server values kept only in memory. Only the id, password and
 * login style reach storage. writeAccount writes encodeInfo's single line to a profile file, and
 * readAccount passes that file's first line to decodeInfo, which restores the three fields. A
 * static session-valid flag sits beside the instance and is shared by all callers.
 */
package com.calvovex.ecm.conference;

import android.content.Context;

import com.google.code.microlog4android.Logger;
import com.google.code.microlog4android.LoggerFactory;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

public class Account implements Cloneable {
	private final static String TAG = "Account";
	private final static Logger vlog = LoggerFactory.getLogger(TAG);
	/**
	 * The one shared instance; the getInstance methods create it on first use and nothing here
	 * clears it.
	 */
	static private Account accountInfo;
	/**
	 * Static and starting true, so it is one flag for the whole process, separate from any Account
	 * object and from sessionId.
	 */
	private static boolean isSessionValid = true;
	private final static int AUTO_LOGIN = 0;
	private final static int DEFAULT_LOGIN = 1;
	/**
	 * Joins the three stored fields. If an id or password contains it, splitting gives more than
	 * three parts and decodeInfo ignores that line.
	 */
	private final static String INFO_DELIM = "::::::";
	private final static String PROFILE = "me.profile";
	private final static int ITEM_SIZE = 3;
	private String accountId;
	private String hostPasscode = " ";
	private String guestPasscode = " ";
	private String password;
	private String phoneNumber = null;
	private String name = null;
	private String company = "";
	private String sessionId=null;
	private String balance ="0";
	private String acctname="";
	private String outCalling="1";
	private String meetingType="1";
	private String accountType  = "13";
	private String CMS="1";
	private String isDisplayBalance="1";
	private String minutesAvailable="0";
	private String PackageType = "0";
	
	/**
	 * Starts as DEFAULT_LOGIN; isAutoLogin is true only for AUTO_LOGIN, so any other number read
	 * from the file behaves as a default login.
	 */
	private int loginStyle = DEFAULT_LOGIN;

	private Account(String id, String pw) {
		accountId = id;
		password = pw;
	}

	private Account(String id, String pw, int loginWay) {
		accountId = id;
		password = pw;
		loginStyle = loginWay;
	}
	private Account(String id, String pw, int loginWay,String name) {
		accountId = id;
		password = pw;
		loginStyle = loginWay;
		this.name=name;
	}

	public String getAccountType() {
		return accountType;
	}

	public void setAccountType(String accountType) {
		this.accountType = accountType;
	}

	public String getIsDisplayBalance() {
		return isDisplayBalance;
	}

	public void setIsDisplayBalance(String isDisplayBalance) {
		this.isDisplayBalance = isDisplayBalance;
	}

	public String getMinutesAvailable() {
		return minutesAvailable;
	}

	public void setMinutesAvailable(String minutesAvailable) {
		this.minutesAvailable = minutesAvailable;
	}

	public String getPackageType() {
		return PackageType;
	}

	public void setPackageType(String packageType) {
		PackageType = packageType;
	}

	public String getHostPasscode() {
		return hostPasscode;
	}

	public void setHostPasscode(String hostPasscode) {
		this.hostPasscode = hostPasscode;
	}

	public String getGuestPasscode() {
		return guestPasscode;
	}

	public void setGuestPasscode(String guestPasscode) {
		this.guestPasscode = guestPasscode;
	}

	static public Account getInstance() {
		synchronized (Account.class) {
			if (accountInfo == null) {
				accountInfo = new Account(null, null);
			}
		}
		return accountInfo;
	}

	/**
	 * id and pw are used only if no instance exists yet. Example: after getInstance() has run,
	 * getInstance("1001", "pw") returns the same object with accountId still null.
	 */
	static public Account getInstance(String id, String pw) {
		synchronized (Account.class) {
			if (accountInfo == null) {
				accountInfo = new Account(id, pw);
			}
		}
		return accountInfo;
	}

	/**
	 * FileWriter without append replaces the whole file, so the profile holds just the latest
	 * encodeInfo line. IOExceptions are printed and swallowed, so callers get no sign of a failed
	 * save.
	 */
	public void writeAccount(Context cont) {
		File f = getProfile(cont);
		if (!f.exists()) {
			try {
				f.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		BufferedWriter bw = null;
		try {
			bw = new BufferedWriter(new FileWriter(f));
			bw.write(encodeInfo());
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (bw != null) {
				try {
					bw.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * A missing file leaves every field as it is. Only the first line is read, and read errors are
	 * printed, not thrown.
	 */
	public void readAccount(Context cont) {
		File profile = getProfile(cont);
		if (profile.exists()) {
			try (BufferedReader br = new BufferedReader(new FileReader(profile))) {
				decodeInfo(br.readLine());
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public void clearAccount() {
	}

	/**
	 * Example: id "1001", password "pw" and login style 1 give "1001::::::pw::::::1". A null id or
	 * password is appended as the text "null" and comes back from decodeInfo as that string.
	 */
	public String encodeInfo() {
		return new StringBuilder().append(accountId).append(INFO_DELIM)
				.append(password).append(INFO_DELIM).append(loginStyle)
				.toString();
	}

	/**
	 * A null line (empty file), or one that splits into other than three parts, leaves all fields
	 * unchanged. String.split drops trailing empty parts, so "1001::::::pw::::::" gives two parts
	 * and is ignored.
	 */
	private void decodeInfo(String line) {
		if (line != null) {
			String[] parts = line.split(INFO_DELIM);
			if (parts.length == ITEM_SIZE) {
				accountId = parts[0];
				password = parts[1];
				// Example: "1" gives DEFAULT_LOGIN and "0" gives AUTO_LOGIN, while a non-numeric
				// value such as "x" falls back to AUTO_LOGIN.
				if (parts[2].matches("\\d+")) {
					loginStyle = Integer.parseInt(parts[2]);
				} else {
					loginStyle = AUTO_LOGIN;
				}
			}
		}
	}

	/**
	 * 账户信息保存在应用的files目录下
	 */
	static private File getProfile(Context context) {
		return new File(context.getFilesDir(), PROFILE);
	}

	public String getOutCalling() {
		return outCalling;
	}

	public void setOutCalling(String outCalling) {
		this.outCalling = outCalling;
	}

	public String getMeetingType() {
		return meetingType;
	}

	public void setMeetingType(String meetingType) {
		this.meetingType = meetingType;
	}

	public String getAccountId() {
		return accountId;
	}

	public void setAccountId(String accountId) {
		this.accountId = accountId;
	}
	public void setbalance(String balance){
		this.balance = balance;
	}
	public String getbalance(){
		return balance;
	}
	public void setacctname(String acct){
		acctname = acct;
	}
	public String getacctname(){
		return acctname;
	}
	

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}
	public String getsessionId(){
		return sessionId;
	}
    public void setsessionId(String ses){
    	sessionId=ses;
    }

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setAutoLogin() {
		loginStyle = AUTO_LOGIN;
	}

	public void setDefaultLogin() {
		loginStyle = DEFAULT_LOGIN;
	}

	public boolean isAutoLogin() {
		return loginStyle == AUTO_LOGIN;
	}

	public String getCMS() {
		return CMS;
	}

	public void setCMS(String cms) {
		this.CMS = cms;
	}

	@Override
	public String toString() {
		// Prints the same three fields that encodeInfo stores, separated by ", ".
		return new StringBuilder().append(accountId).append(", ").append(
				password).append(", ").append(loginStyle)
				.toString();
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		// Object.clone makes a shallow field copy; the copy is not the shared instance, so
		// getInstance keeps returning the original.
		return super.clone();
	}

	/**
	 * @return the isSessionValid
	 */
	public static boolean isSessionValid() {
		return isSessionValid;
	}

	/**
	 * @param isSessionValid
	 *            the isSessionValid to set
	 */
	public static void setSessionValid(boolean isSessionValid) {
		Account.isSessionValid = isSessionValid;
	}

	/**
	 * @return the company
	 */
	public String getCompany() {
		return company;
	}

	/**
	 * @param company
	 *            the company to set
	 */
	public void setCompany(String company) {
		this.company = company;
	}

}
