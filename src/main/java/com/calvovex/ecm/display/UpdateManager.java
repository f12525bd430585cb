/*
 * Asks the server for the newest package, decides whether it is newer than ServiceConfig.VERSION,
 * and keeps that answer and the download address in static fields. checkUpdateInfo must succeed
 * before isUpdateFlag or doUpdate mean anything, because only it sets those fields; doUpdate then
 * asks the user and opens the address with an ACTION_VIEW intent.
 */
package com.calvovex.ecm.display;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.calvovex.ecm.conference.Account;
import com.calvovex.ecm.service.action.UpdateAction;
import com.calvovex.ecm.service.config.ConfStatus;
import com.calvovex.ecm.service.config.ServiceConfig;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 版本更新：向服务器查询最新版本，有新版本时提供下载
 */
public class UpdateManager {
	/**
	 * Static, so every UpdateManager and the static isUpdateFlag see the last successful check.
	 */
	private static boolean updateFlag = false;
	private static String downloadUrl = null;
	public UpdateManager(Context context) {
	}

	public static boolean isUpdateFlag() {
		return updateFlag;
	}

	/**
	 * @return 服务器返回码，"0"时isUpdateFlag()表示是否有新版本
	 */
	public String checkUpdateInfo(Context context) throws JSONException {
		String content = new UpdateAction().checkNewPackage(Account.getInstance());
		JSONObject json = new JSONObject(content);
		// A reply without result throws JSONException to the caller; on any other code the flag
		// and address from the previous check stay as they were.
		String result = json.getString("result");
		if (ConfStatus.SUCCESS.equals(result)) {
			updateFlag = isNewer(json.optString("version"), ServiceConfig.VERSION);
			downloadUrl = json.optString("url");
		}
		return result;
	}

	private static boolean isNewer(String version, String current) {
		String[] newParts = version.split("\\.");
		String[] curParts = current.split("\\.");
		// Parts compare as numbers, with missing or non-numeric ones counting as 0: 1.2.10 beats
		// 1.2.9, and 1.2 against 1.2.0 is not newer.
		for (int i = 0; i < Math.max(newParts.length, curParts.length); i++) {
			int newNum = i < newParts.length && newParts[i].matches("\\d+") ? Integer.parseInt(newParts[i]) : 0;
			int curNum = i < curParts.length && curParts[i].matches("\\d+") ? Integer.parseInt(curParts[i]) : 0;
			if (newNum != curNum) {
				return newNum > curNum;
			}
		}
		return false;
	}

	/**
	 * 提示下载新版本
	 */
	public void doUpdate(final Context context) {
		new AlertDialog.Builder(context).setTitle(R.string.confirm_install)
				.setMessage(R.string.confirm_install_hint)
				.setPositiveButton(R.string.download, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(downloadUrl)));
					}
				}).setNegativeButton(R.string.cancelLabel, null).show();
	}
}
