/*
 * Stand-in for the Alipay payment client. The payment never completes: the result handed back
 * is always "not paid" (status 6001, cancelled).
 */
package com.calvovex.ecm.alipay;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

public class MobileSecurePayer {
	public static final String NOT_PAID = "resultStatus={6001};memo={支付未完成};result={}";

	public boolean pay(String orderInfo, Handler callback, int what, Activity activity) {
		Message message = callback.obtainMessage(what, NOT_PAID);
		callback.sendMessage(message);
		return true;
	}
}
