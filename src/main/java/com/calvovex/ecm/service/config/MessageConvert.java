/*
 * Maps service result codes to Android string resource ids so that a reply code can be shown as a
 * user message. The table is filled once in a static block, mostly from ConfStatus constants and
 * partly from literal codes. getMessage looks a code up and falls back to a default when it is
 * absent.
 */
package com.calvovex.ecm.service.config;

import com.weibo.android.R;

import java.util.HashMap;

public class MessageConvert {

	private static final HashMap<String ,Integer> MSG = new HashMap<String, Integer>();
	
	static {
		MSG.put(ConfStatus.NO_ENOUGH_FEE, R.string.balanceWillBeEmptry);
		MSG.put(ConfStatus.NAME_OR_PASSWORD_ERROR, R.string.pwdOrAccountWrongMsg);
		MSG.put(ConfStatus.ACCOUNT_SUSPENDED, R.string.accountSuspended);
		MSG.put(ConfStatus.ACCOUNT_NOT_EXIST, R.string.accountNotExist);
		MSG.put(ConfStatus.SESSION_INVALID, R.string.sessionInvalidMsg);
		MSG.put(ConfStatus.NO_CONF_INFO_ERROR, R.string.noConfInfoMsg);
		MSG.put(ConfStatus.DATA_FORMAT_ERROR, R.string.dataFormatErrorMsg);
		MSG.put(ConfStatus.RELOGIN_ERROR, R.string.repeatLogin);
		MSG.put(ConfStatus.NO_FEE_ERROR, R.string.balanceNotEnoughMsg);
		MSG.put(ConfStatus.OLD_PWD_ERROR, R.string.oldPasswordWrongMsg);
		MSG.put(ConfStatus.SERVER_BUSY_ERROR, R.string.busyMsg);
		MSG.put(ConfStatus.CANT_DEL_HOST_ERROR, R.string.cantDeleteHost);
		MSG.put(ConfStatus.ACCOUNT_LIMITTED, R.string.accountLimitted);
		// Codes without a ConfStatus constant are keyed by their literal text, which must match
		// the service's result string exactly.
		MSG.put("-1029", R.string.buyPackageFailed);
		MSG.put("-1028", R.string.PackageCantUseNow);
		MSG.put("-1014", R.string.outCallingDisabled);
		MSG.put("-1015", R.string.loginFailednoPhoneMeeing);
		MSG.put(ConfStatus.NO_HOST_ERROR, R.string.operateFailedWithoutHost);
		MSG.put("-1018", R.string.updateSomeContactSuccessMsg);
		MSG.put("-1020", R.string.captchaWrong);
		MSG.put("-1021", R.string.userNameExist);
		MSG.put(ConfStatus.OTHER_ERROR, R.string.otherFailMsg);
		MSG.put("-501", R.string.netUnreachMsg);
	}
	
	public static int getMessage(String msgCode){
		// Any code absent from the table, including null and the SUCCESS code "0", falls back to
		// R.string.failMsg. For example, "-1002" gives R.string.sessionInvalidMsg and "-1017"
		// gives failMsg.
		return MSG.get(msgCode)==null ? R.string.failMsg : MSG.get(msgCode);
	}
}
