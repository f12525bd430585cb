/*
 * Static helpers for tip dialogs and toasts, for routing a server result code to success, logout
 * or an error dialog, and for the logout path that resets conference and contact state and returns
 * to Login. dealServerResult leads into quit on a session-invalid code. getMessage and the put
 * helpers build Handler messages that carry their values in a Bundle.
 */
package com.calvovex.ecm.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.calvovex.ecm.conference.Account;
import com.calvovex.ecm.conference.Conference;
import com.calvovex.ecm.display.ContactGroupSelect;
import com.calvovex.ecm.display.Login;
import com.calvovex.ecm.display.R;
import com.calvovex.ecm.display.model.ConferenceRefresh;
import com.calvovex.ecm.service.config.ConfStatus;
import com.calvovex.ecm.service.config.MessageConvert;

/**
 * 对话框、提示与退出的公共方法
 */
public class DialogUtils {

	/**
	 * 退出到登录界面。askFirst为true时先弹出确认框，否则提示msgRes后直接退出。
	 */
	public static void quit(final Context context, final Account acc, boolean askFirst, int msgRes) {
		// With askFirst set, nothing is torn down unless the user confirms; Cancel leaves the
		// session as it is.
		if (askFirst) {
			new AlertDialog.Builder(context).setTitle(R.string.tipTitle).setMessage(msgRes)
					.setPositiveButton(R.string.confirmLabel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							doQuit(context, acc);
						}
					}).setNegativeButton(R.string.cancelLabel, null).show();
		} else {
			// Without askFirst, the toast is shown and logout follows at once, with no chance to
			// back out.
			showMessage(context, msgRes);
			doQuit(context, acc);
		}
	}

	private static void doQuit(Context context, Account acc) {
		// Everything the signed-in session built is reset here, so the next login starts from an
		// empty conference and default contact groups.
		ConferenceRefresh.getService().terminate();
		Conference.getInstance().endConference();
		Conference.getInstance().clearConf();
		ContactGroupSelect.clearContactsGroup();
		ContactGroupSelect.setDefalutGroupTab();
		if (acc != null) {
			acc.setsessionId(null);
		}
		// 下次登录得到新的Session
		Account.setSessionValid(true);
		Intent intent = new Intent(context, Login.class);
		intent.putExtra("Q", "1");
		// CLEAR_TOP drops any screens above an existing Login, and NEW_TASK lets a non-Activity
		// context start it.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
		// The caller is finished so that it does not stay behind Login; Login itself is spared
		// because it is the screen just started.
		if (context instanceof Activity && !(context instanceof Login)) {
			((Activity) context).finish();
		}
	}

	/**
	 * 按钮文字所需的宽度（像素）
	 */
	public static int getProperWidth(Activity activity, View view) {
		// For text views this is the width the current text needs in the view's paint, without
		// padding; other views give their laid-out width, which is 0 before layout.
		if (view instanceof TextView) {
			TextView tv = (TextView) view;
			return (int) tv.getPaint().measureText(tv.getText().toString());
		}
		return view.getWidth();
	}

	public static void showDialog(Context context, int msgRes) {
		showDialog(context, context.getString(msgRes));
	}

	public static void showDialog(Context context, String msg) {
		new AlertDialog.Builder(context).setTitle(R.string.tipTitle).setMessage(msg)
				.setPositiveButton(R.string.confirmLabel, null).show();
	}

	/**
	 * 只有一个操作按钮的对话框，必须点击按钮执行action
	 */
	public static void showDialog(Context context, int msgRes, int buttonLabel, final Runnable action) {
		// setCancelable(false) stops Back and outside taps from closing it, so the only way out
		// runs action.
		new AlertDialog.Builder(context).setTitle(R.string.tipTitle).setMessage(msgRes).setCancelable(false)
				.setPositiveButton(buttonLabel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						action.run();
					}
				}).show();
	}

	public static void showDialog(Context context, String title, String msg, String button,
			boolean cancelable, final Runnable action) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context).setTitle(title).setMessage(msg)
				.setCancelable(cancelable).setPositiveButton(button, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						action.run();
					}
				});
		// Cancel is offered only on a cancelable dialog; otherwise the single button is the only
		// exit.
		if (cancelable) {
			builder.setNegativeButton(R.string.cancelLabel, null);
		}
		builder.show();
	}

	public static void showMessage(Context context, int msgRes) {
		Toast.makeText(context, msgRes, Toast.LENGTH_SHORT).show();
	}

	public static void showMessage(Context context, String msg) {
		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	}

	/**
	 * 处理服务器返回码：成功执行onSuccess，Session失效则退出，其他显示对应提示
	 */
	public static void dealServerResult(Context context, String code, Runnable onSuccess) {
		// A null code matches neither constant and goes to MessageConvert for the error dialog.
		if (ConfStatus.SUCCESS.equals(code)) {
			onSuccess.run();
		} else if (ConfStatus.SESSION_INVALID.equals(code)) {
			// A dead session logs out at once without asking, using the shared Account.
			quit(context, Account.getInstance(), false, R.string.sessionInvalidMsg);
		} else {
			showDialog(context, MessageConvert.getMessage(code));
		}
	}

	public static void dealServerResult(final Context context, String code, final int successMsg) {
		// Success shows successMsg in a tip dialog; every other code is handled as above.
		dealServerResult(context, code, new Runnable() {
			public void run() {
				showDialog(context, successMsg);
			}
		});
	}

	public static Message getMessage(int what) {
		// The empty Bundle is attached here, and putString and putInt write into it through
		// getData().
		Message message = Message.obtain();
		message.what = what;
		message.setData(new Bundle());
		return message;
	}

	public static void putString(Message message, String key, String value) {
		message.getData().putString(key, value);
	}

	public static void putInt(Message message, String key, int value) {
		message.getData().putInt(key, value);
	}
}
