/*
 * Normalizes and checks phone numbers, relying on ValidateUtils for the rules.
 */
package com.calvovex.ecm.utils;

/**
 * 电话号码的整理与校验
 */
public class PhoneUtils {

	/**
	 * 去掉号码中的空白与括号，开头的"+"换成国际长途前缀"00"
	 */
	public static String trimPhoneNo(String phoneNo) {
		if (phoneNo == null) {
			return null;
		}
		// "+86 (10) 1234" becomes "0086101234"; dashes and other characters are kept, and null
		// stays null.
		String result = phoneNo.replaceAll("[\\s()]", "");
		if (result.startsWith("+")) {
			result = "00" + result.substring(1);
		}
		return result;
	}

	public static boolean validatePhoneNum(String phoneNo) {
		return ValidateUtils.valPhoneNo(phoneNo) == ValidateUtils.OK;
	}

	/**
	 * 是否为手机号码
	 */
	public static boolean isPhoneNum(String phoneNo) {
		return phoneNo != null && phoneNo.matches(ValidateUtils.mobilePhonePrefix);
	}
}
