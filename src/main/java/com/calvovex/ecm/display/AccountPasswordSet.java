/*
 * Changes the account password. Save reads the three fields and stops at the first failed check:
 * match, minimum length 6, then the ValidateUtils rules. It then sends MD5 hashes of the old and
 * new passwords on cloned Account copies through updateAccount. A wrong old password gets its own
 * message, and other codes go to dealServerResult. On success its callback stores and writes the
 * new password and posts a message to the handler for the confirmation dialog. Back navigation
 * returns to the activity named by "from_class".
 */
package com.calvovex.ecm.display;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.calvovex.ecm.conference.Account;
import com.calvovex.ecm.display.model.NavModel;
import com.calvovex.ecm.service.action.AccountAction;
import com.calvovex.ecm.service.config.ConfStatus;
import com.calvovex.ecm.utils.DialogUtils;
import com.calvovex.ecm.utils.StringUtils;
import com.calvovex.ecm.utils.ValidateUtils;

/**
 * 账号密码设置
 */
public class AccountPasswordSet extends BaseActivity implements View.OnClickListener {

	private static final int curNav = R.id.moreNav;
	private String fromClass = null;
	private TextView oldPasswordTx = null;
	private TextView newPasswordTx = null;
	private TextView passwordConfirmTx = null;
	/**
	 * Bundle key under which the callback puts the string resource id that the handler shows.
	 */
	private static final String MESSAGE = "msg";
	private static final int SHOW_MESSAGE = 0x11;
	/**
	 * Created with the activity on the main thread, so messages posted to it are handled there.
	 */
	private  Handler handler = new Handler(){
		public void handleMessage(Message msg) {
			switch(msg.what){
			case SHOW_MESSAGE:
				DialogUtils.showMessage(AccountPasswordSet.this, msg.getData().getInt(MESSAGE));
				break;
			}
			super.handleMessage(msg);
		};
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.account_password_set);
		initGlobal();
		initView();
		bindListener();
	}

	public void initGlobal() {
		NavModel.bindNav(this, R.id.moreNav);
	}

	/**
	 * 初始化layout控件
	 */
	public void initView(){
		Intent fromIntent = getIntent();
		fromClass = fromIntent.getStringExtra("from_class");
		((TextView)findViewById(R.id.goBackBtn)).setText(fromIntent.getIntExtra("from", 0));
		oldPasswordTx = (TextView)findViewById(R.id.oldPasswordText);
		newPasswordTx = (TextView)findViewById(R.id.newPasswordText);
		passwordConfirmTx = (TextView)findViewById(R.id.passwordConfirmText);
		super.initHeader();
	}

	public void bindListener() {
		//后退
		findViewById(R.id.goBackBtn).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				try {
					Intent intent = new Intent(AccountPasswordSet.this, Class.forName(fromClass));
					startActivity(intent);
					finish();
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
				}
			}
		});
		findViewById(R.id.saveBtn).setOnClickListener(this);
	}

	/**
	 * 处理手机自带的返回键
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = true;
		switch(keyCode) {
		case KeyEvent.KEYCODE_BACK:
			fromClass = getIntent().getStringExtra("from_class");
			try {
				Intent intent = new Intent(AccountPasswordSet.this, Class.forName(fromClass));
				startActivity(intent);
				finish();
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
			break;
		default:
			ret = super.onKeyDown(keyCode, event);
			break;
		}
		return ret;
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.saveBtn:
		    final String oldPasswordStr = oldPasswordTx.getText().toString().trim();
			String newPasswordStr = newPasswordTx.getText().toString().trim();
			final String passwordConfirmStr = passwordConfirmTx.getText().toString().trim();
			//密码不一致
			if(!newPasswordStr.equals(passwordConfirmStr)){
				DialogUtils.showDialog(AccountPasswordSet.this, R.string.passwordNotEquealMsg);
				break;
			}
			//新密码长度不够 
			if(newPasswordStr.length() < 6){
				DialogUtils.showDialog(AccountPasswordSet.this, R.string.passwordLessThanSix);
				break;
			}
			//密码不合法
			int validateCode = ValidateUtils.valPassword(newPasswordStr);
			if(validateCode != ValidateUtils.OK){
				// validateCode is used as a string resource template and filled with the
				// passwordObj text.
				DialogUtils.showMessage(AccountPasswordSet.this, StringUtils.getParameterResource(AccountPasswordSet.this, validateCode, new int[]{R.string.passwordObj}));
				break;
			}
			final Account accout = Account.getInstance();
			try{
				// Only the copies receive the hashed passwords, so the shared Account keeps its
				// password unless the server reports success.
				Account oldAcc = (Account) accout.clone();
				oldAcc.setPassword(StringUtils.MD5(oldPasswordStr));
				Account newAcc = (Account) oldAcc.clone();
				// The confirm text equals the new password, as checked above.
				newAcc.setPassword(StringUtils.MD5(passwordConfirmStr));
				// Called directly in the click handler, so the UI thread waits for the reply.
				String retCode = new AccountAction().updateAccount(oldAcc, newAcc);
				if(ConfStatus.NAME_OR_PASSWORD_ERROR.equals(retCode)){
					DialogUtils.showDialog(AccountPasswordSet.this, R.string.oldPasswordWrongMsg);
					break;
				}
				DialogUtils.dealServerResult(AccountPasswordSet.this, retCode, new Runnable(){
					public void run(){
						// The shared Account receives the plain confirm text, not its hash, before
						// writeAccount saves it.
						accout.setPassword(passwordConfirmStr);
						accout.writeAccount(AccountPasswordSet.this);
						Message message = DialogUtils.getMessage(SHOW_MESSAGE);
						DialogUtils.putInt(message, MESSAGE, R.string.passwordUpdateSuccessMsg);
						handler.sendMessage(message);
					}
				});
				
			}catch (CloneNotSupportedException e) {
				// A failed clone only prints the stack trace; no message is shown and nothing is
				// sent.
				e.printStackTrace();
			}
			
			break;
		default:
			break;
		}
	}
}
