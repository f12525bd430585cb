/*
 * Stand-in for the Alipay secure-payment service check: the stand-in payer below is always
 * present, so the check passes.
 */
package com.calvovex.ecm.alipay;

import android.content.Context;

public class MobileSecurePayHelper {

	public MobileSecurePayHelper(Context context) {
	}

	public boolean detectMobile_sp() {
		return true;
	}
}
