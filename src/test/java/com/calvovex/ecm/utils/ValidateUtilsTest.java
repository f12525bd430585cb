/*
 * Checks the name and password rules of ValidateUtils and the mobile-number rule of PhoneUtils,
 * with boundary lengths.
 */
package com.calvovex.ecm.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.weibo.android.R;

import org.junit.Test;

/** The login and registration checks: a required name, a 6 to 30 character password, a mobile number. */
public class ValidateUtilsTest {

	@Test
	public void nameMustHoldMoreThanBlanks() {
		assertEquals(R.string.emptyMsg, ValidateUtils.valEmpty(""));
		// Whitespace alone counts as empty.
		assertEquals(R.string.emptyMsg, ValidateUtils.valEmpty(" \t"));
		assertEquals(ValidateUtils.OK, ValidateUtils.valEmpty("a"));
	}

	@Test
	public void passwordHasSixToThirtyCharacters() {
		assertEquals(R.string.emptyMsg, ValidateUtils.valPassword("   "));
		// "a b" is three characters, under six, so inner spaces are counted but do not rescue it.
		assertEquals(R.string.passwordLessThanSix, ValidateUtils.valPassword("a b"));
		// Six characters counting the trailing space pass, so length is taken before any trim.
		assertEquals(ValidateUtils.OK, ValidateUtils.valPassword("a b c "));
		assertEquals(ValidateUtils.OK, ValidateUtils.valPassword("123456789012345678901234567890"));
		// 30 characters pass; 31 give wrongFormatMsg, not a length message.
		assertEquals(R.string.wrongFormatMsg, ValidateUtils.valPassword("1234567890123456789012345678901"));
	}

	@Test
	public void registrationNameIsAMobileNumber() {
		assertTrue(PhoneUtils.isPhoneNum("13800138000"));
		assertTrue(PhoneUtils.isPhoneNum("18912345678"));
		// Eleven digits are not enough on their own: this number starting with 12 is rejected.
		assertFalse(PhoneUtils.isPhoneNum("12345678901"));
		assertFalse(PhoneUtils.isPhoneNum("1380013800"));
		assertFalse(PhoneUtils.isPhoneNum("138001380001"));
		// Null is rejected rather than throwing.
		assertFalse(PhoneUtils.isPhoneNum(null));
	}
}
