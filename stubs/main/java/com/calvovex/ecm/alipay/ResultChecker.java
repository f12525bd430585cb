/*
 * Stand-in for the Alipay result checker. Without the payment service's public key no result
 * can be verified, so every check reports a failed signature.
 */
package com.calvovex.ecm.alipay;

public class ResultChecker {
	public static final int RESULT_CHECK_SIGN_FAILED = 1;

	public ResultChecker(String result) {
	}

	public int checkSign() {
		return RESULT_CHECK_SIGN_FAILED;
	}
}
