/*
 * Hands a fixed share text to the app named by WEIBO_PACKAGE through an ACTION_SEND intent.
 */
package com.calvovex.ecm.share;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;

import com.calvovex.ecm.display.R;
import com.calvovex.ecm.utils.DialogUtils;

/**
 * 通过新浪微博客户端分享，登录与发送由客户端完成
 */
public class ShareToSinaWeibo {
	public static final String WEIBO_PACKAGE = "com.sina.weibo";
	private final Activity activity;

	public ShareToSinaWeibo(Activity activity) {
		this.activity = activity;
	}

	public void share() {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.setPackage(WEIBO_PACKAGE);
		intent.putExtra(Intent.EXTRA_TEXT, activity.getString(R.string.shareToWeiboText));
		// Because the package is pinned, no chooser appears; when that app is missing,
		// startActivity throws ActivityNotFoundException and a toast asks the user to install it.
		try {
			activity.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			DialogUtils.showMessage(activity, "请先安装新浪微博客户端");
		}
	}
}
