/*
 * Validators return OK (0) on success, otherwise the Android string resource id of the message to
 * show. passValResult turns such a result into a dialog: it uses that id as a template and fills
 * its placeholders from further resource ids via StringUtils.getParameterResource.
 */
package com.calvovex.ecm.utils;

import android.content.Context;

import com.weibo.android.R;

import java.util.regex.Pattern;

public class ValidateUtils {

	public static final int OK = 0;
	private static String passwordPattern = ".{6,30}";
	private static String emptyPattern = "\\s*";
	/**
	 * This matches runs of digits joined by single #, * or - separators, such as "010-1234#56". A
	 * leading, trailing or doubled separator fails.
	 */
	private static final String allNumber = "\\d+([\\#\\*\\-]\\d+)*";

	private static final int MIN_PHONE_LEN = 9;
	private static final int MAX_PHONE_LEN = 20;
    static final String mobilePhonePrefix = "^0?(13|14|15|18)\\d{9}$";
    static final String mobilePhoneZeroPrefix = "^0(13|14|15|18)\\d{9}$";
    static final String telephoneInt = "^0{2}\\d{1,4}\\d{7,22}$";
    static final String forbiddenPrefix = "^(400|800|9|168|17).*";
    static final String forbiddenExcept = "95040";
    static final String telephonePrefix = "^0[^0]\\d.*";

	public ValidateUtils() {
		
	}

	public static int vallMemberNo(String sourceText) {
		return ValidateUtils.OK;
	}

	public static int valPassword(String sourceText) {
		
		// The dot does not match line terminators, so a 6 to 30 character password that contains a
		// newline fails here.
		if (Pattern.matches(passwordPattern, sourceText)) {
			return ValidateUtils.OK;
		} else {
			if (Pattern.matches(emptyPattern, sourceText)) {
				return R.string.emptyMsg;
			} else {
				// At this point the text is non-blank but rejected. Under six characters gets its
				// own message, while anything else, for example over 30 characters, gets the
				// generic one.
				if (sourceText.length() < 6) {
					return R.string.passwordLessThanSix;
				} else {
					return R.string.wrongFormatMsg;
				}
			}
		}
	}

	public static int valEmpty(String sourceText) {
		
		if (Pattern.matches(emptyPattern, sourceText)) {
			return R.string.emptyMsg;
		} else {
			return ValidateUtils.OK;
		}
	}

	/**
	 * 校验电话号码格式
	 * @param sourceText
	 * @return 校验通过返回OK，否则返回提示信息的资源Id
	 */
	public static int valPhoneNo(String sourceText) {
		int res = R.string.wrongFormatAndTipMsg;
        if (StringUtils.isEmpty(sourceText)) {
            return R.string.emptyMsg;
        } else if(sourceText.length() > MAX_PHONE_LEN || sourceText.length() < MIN_PHONE_LEN){
            return R.string.wrongFormatAndTipMsg;
        } else if (!sourceText.matches(allNumber)) {
            return R.string.wrongFormatAndTipMsg;
        } else {
            if(sourceText.matches(telephoneInt)){
                return OK; // 国际长途号码，00开头
            }
            if(sourceText.matches(mobilePhonePrefix)){
                return OK; // 手机号码，可带前缀0
            }
            // The 95040 exception is checked before the forbidden prefixes, so "950401234" passes
            // even though it starts with 9.
            if(sourceText.startsWith(forbiddenExcept)){
                return OK; // 95040例外
            }
            if(sourceText.matches(forbiddenPrefix)){
                return R.string.wrongFormatAndTipMsg;
            }
            // Landlines must start with 0 followed by a non-zero digit, such as "0105551234".
            // Anything that reaches past this check returns the error id.
            if(sourceText.matches(telephonePrefix)){
                return OK; // 固定电话
            }
        }
        return res;
	}

	public static boolean passValResult(Context context, int valResult, int valObj) {
	    return passValResult(context, valResult, new int[] { valObj });
	}

	public static boolean passValResult(Context context, int valResult, int[] valObj) {
	    // On failure the result id is used as the message template, and valObj supplies the ids
	    // that fill its placeholders. The dialog is shown before false is returned.
	    if (valResult != ValidateUtils.OK) {
			String parameterString = StringUtils.getParameterResource(context, valResult, valObj);
			DialogUtils.showDialog(context, parameterString);
	        return false;
	    }
	    return true;
	}


}
