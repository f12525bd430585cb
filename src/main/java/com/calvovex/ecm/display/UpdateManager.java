package com.calvovex.ecm.display;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.calvovex.ecm.conference.Account;
import com.calvovex.ecm.service.action.UpdateAction;
import com.calvovex.ecm.service.config.ServiceConfig;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 版本更新：向服务器查询最新版本，有新版本时提供下载
 */
public class UpdateManager {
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
		String result = json.getString("result");
		if ("0".equals(result)) {
			updateFlag = isNewer(json.optString("version"), ServiceConfig.VERSION);
			downloadUrl = json.optString("url");
		}
		return result;
	}

	private static boolean isNewer(String version, String current) {
		String[] a = version.split("\\.");
		String[] b = current.split("\\.");
		for (int i = 0; i < Math.max(a.length, b.length); i++) {
			int x = i < a.length && a[i].matches("\\d+") ? Integer.parseInt(a[i]) : 0;
			int y = i < b.length && b[i].matches("\\d+") ? Integer.parseInt(b[i]) : 0;
			if (x != y) {
				return x > y;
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
