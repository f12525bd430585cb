/*
 * Static string helpers: blank checks, in-order placeholder substitution into templates (also
 * loaded from Android string resources), phone-number separator rewriting, and lowercase-hex MD5.
 * The resource-id overload resolves every id and then delegates to the String overload.
 */
package com.calvovex.ecm.utils;

import android.content.Context;

import com.google.code.microlog4android.Logger;
import com.google.code.microlog4android.LoggerFactory;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringUtils {
	public static final String TAG = "StringUtils";
	private static final Logger vlog = LoggerFactory.getLogger(TAG);


	/**
	 * 判断字符串是否为空
	 * @param str 要判断的字符串
	 * @return 判断的结果
	 */
	public static boolean isEmpty(String str) {
		// Because the input is trimmed first, whitespace-only text counts as empty, and so does
		// the word null in any case, such as " NULL ".
		return str == null || str.trim().equals("")
				|| str.trim().equalsIgnoreCase("null");
	}

	/**
	 * 额外参数替换功能：将moduleResource中符合{数字}的信息，依次替换成parameters中的内容
	 * @param moduleResource 替换模板
	 * @param parameters 参数数组
	 * @return 已替换的字符串
	 */
	public static String getParameterResource( String moduleResource, String[] parameters) {

        // Only a single digit inside braces matches, and the digit is ignored: placeholders are
        // filled in order of appearance, so "a{1}b{0}" with {"x","y"} gives "axby".
        Pattern p = Pattern.compile("\\{\\d\\}");
        Matcher m = p.matcher(moduleResource);

        int i =0, length = parameters.length;
        int last = 0, start;
        StringBuffer s = new StringBuffer(80);  
		// The loop stops when parameters run out, and the match found then is not consumed, so
		// unfilled placeholders survive in the copied tail. With no parameters the template is
		// returned unchanged.
		while (m.find() && i < length) {
			start = m.start();
			s.append(moduleResource.substring(last, start) + parameters[i++]);
			last = m.end();

		}
		if(last != moduleResource.length()) {
			s.append(moduleResource.substring(last));
		}

		return s.toString();
	}
	/**
	 * 额外参数替换功能：将moduleResource中符合{数字}的信息，依次替换成parameters中的内容，传入参数是资源Id
	 * @param context 
	 * @param moduleResource 模板的资源Id，模板如：“asdfasfd{1}sdfsfd{0}”
	 * @param parameters 替换元素的资源Id数组
	 * @return 已替换的字符串
	 */
	public static String getParameterResource(Context context, int moduleResource, int[] parameters) {

        int j = 0, length = parameters.length;
		String[] strings = new String[length];
        while (j < length ) {
			strings[j] = context.getString(parameters[j]);
			j++;
		}
		String template = context.getString(moduleResource);
		return getParameterResource(template, strings);
	}

	/**
	 * 将号码中的*、#替换为短线；第一个短线位于第4或第5位时将其去掉
	 * 
	 * @param tmpNumber
	 * @return 已转换过的电话号码
	 */
	public static String transformPhoneNumber(String tmpNumber) {
		String phoneNumber = tmpNumber;
		if (phoneNumber.contains("*") || phoneNumber.contains("#")) {
			vlog.trace("--->替换前号码：" + phoneNumber);
			phoneNumber = tmpNumber.replaceAll("[*#]", "-");
			vlog.trace("--->替换后号码：" + phoneNumber);
			// Only the first dash is dropped, and only at index 3 or 4: "1234*5678" becomes
			// "12345678", while "12*3#4" stays "12-3-4".
			if (phoneNumber.indexOf("-") == 3 || phoneNumber.indexOf("-") == 4) {
				tmpNumber = phoneNumber.replaceFirst("-", "");
			} else {
				tmpNumber = phoneNumber;
			}
		}
		return tmpNumber;
	}
	

	
	/**
	 * 字符串MD5加密
	 * @return 加密后的文本
	 */
	public static String MD5(String sourceText) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");

			byte[] array = md.digest(sourceText.getBytes("UTF-8"));
			StringBuffer sb = new StringBuffer();

			for (int i = 0; i < array.length; ++i) {
				// OR-ing with 0x100 forces three hex digits, so substring(1, 3) keeps the leading
				// zero: byte 0x0A gives "10a", then "0a".
				sb.append(Integer.toHexString((array[i] & 0xFF) | 0x100)
						.substring(1, 3));

			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return null;
	}
}
