/*
 * Runs account registration with a phone number, a password entered twice and an SMS verification
 * code. requestPasscord checks the number and asks the server for a code on a background thread;
 * on success it disables the code button and starts a 60-second countdown that re-enables it.
 * registerAction checks the inputs, stores them in fields and starts RegisterTask, which registers
 * off the UI thread and, on success, offers to log in at once or share by SMS. The static
 * showAgreeDialog shows the body of an HTML asset in a dialog; the top-up screen also uses it.
 */
package com.calvovex.ecm.display;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.calvovex.ecm.service.action.AccountAction;
import com.calvovex.ecm.service.config.ConfStatus;
import com.calvovex.ecm.service.config.MessageConvert;
import com.calvovex.ecm.utils.DialogUtils;
import com.calvovex.ecm.utils.PhoneUtils;
import com.calvovex.ecm.utils.StringUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * 账户注册
 */
public class AccountRegister extends BaseActivity implements View.OnClickListener {
	/**
	 * Starts at 60 in onCreate and drops by one for each message 1 sent to handler.
	 */
	private int flagCaptcha;	//获取验证码标志
	private EditText accNameView = null;	
	private EditText passwordView = null;
	private EditText passwordConfirmView = null;
	private EditText passcordView = null;
	private Button passcordBtn = null;
	private Button registerBtn = null;
	private CheckBox agreementCheck =null;
	private AccountAction accAction = new AccountAction();
	
	private AlertDialog.Builder showAgeementBuilder=null;
	
	private Intent intent_try = null;
	private Intent intent_share = null;
	
	private ProgressDialog mDialog = null;
	private String  userName = null;
	private String  passcord = null;
	private String  passwordFirst = null;
	private String  passwordConfirm = null;

	/**
	 * Handles only message 1, by decrementing flagCaptcha; other codes pass straight to the base
	 * handler.
	 */
	final Handler handler = new Handler(){  
        @Override  
        public void handleMessage(Message msg) {  
            switch (msg.what) {  
            case 1:  
            	flagCaptcha--;
                break;  
            }  
            super.handleMessage(msg);  
        }  
    };  
    
    /**
     * 获取验证码的定时器
     */
    private CountDownTimer myCountTimer = new CountDownTimer(60000, 1000) { 
    	@Override 
    	public void onTick(long millisUntilFinished) { 
    		// Shows the whole seconds left, so 59999 ms remaining displays as 59.
    		String timestring = StringUtils.getParameterResource(getString(R.string.getingConfirmMsg),new String[]{String.valueOf(millisUntilFinished / 1000)});
    		passcordBtn.setText(timestring);
    	} 
    	@Override 
    	public void onFinish() { 
    		// Restores the code button that requestPasscord disabled and recolored.
    		passcordBtn.setEnabled(true);
    		passcordBtn.setText(R.string.getConfirmMsg);
    		passcordBtn.setTextColor(Color.BLUE);
    		passcordBtn.setBackgroundResource(R.drawable.btn_pay_select); //设置背景图片
    	} 
    };

    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.register_main);
		// UI初始化
		initview();
		bindListener();
		flagCaptcha = 60;
	}
	
	public void initview() {
		accNameView = (EditText) findViewById(R.id.accNameText);		
		passwordView = (EditText) findViewById(R.id.pwdNameText1);
		passwordConfirmView = (EditText) findViewById(R.id.pwdNameText2);
		passcordView = (EditText) findViewById(R.id.passcordNumberTxt);
		passcordBtn = (Button) findViewById(R.id.passcordBtn);
		registerBtn = (Button) findViewById(R.id.registerBtn);
		agreementCheck = (CheckBox) findViewById(R.id.agreementCheck);
		// The agreement box starts checked; registerAction rejects the form if the user unchecks
		// it.
		agreementCheck.setChecked(true);
		
		//立即试用
		intent_try = new Intent(this, Login.class);
		intent_try.putExtra("Q", "Q");
		// CLEAR_TOP makes the login screen replace any activities stacked above an existing login
		// instance.
		intent_try.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP );
		
		//分享朋友
		intent_share = new Intent(Intent.ACTION_VIEW);
	    // Share intent opens the SMS composer with a preset message body.
	    intent_share.putExtra("sms_body", getResources().getString(R.string.SmsContent));
	    intent_share.setType("vnd.android-dir/mms-sms");
	}
	
	public void bindListener(){
		 passcordBtn.setOnClickListener(this);
		 registerBtn.setOnClickListener(this);
		 agreementCheck.setOnClickListener(this);
		 findViewById(R.id.agreementProtocol).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.passcordBtn:
			requestPasscord();
			break;
		case R.id.agreementProtocol:
			agreementChechAction();
			break;
		case R.id.registerBtn:
			registerAction();	
			break;
		}					
	}
	
	/**
	 * 显示免责声明条款
	 */
	private void agreementChechAction(){
		AccountRegister.showAgreeDialog(AccountRegister.this,"clause.html");
	}
	
	private void showShareDialog(){
		// Choice 0 passes the just-entered name and password to the login screen; choice 1 opens
		// login without them, then starts the SMS share.
		DialogInterface.OnClickListener onselect = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which){
				case 0:
					dialog.dismiss();
	                intent_try.putExtra("userName", accNameView.getText().toString());
		            intent_try.putExtra("passWord", passwordView.getText().toString());
					startActivity(intent_try);				
					AccountRegister.this.finish();
					break;				case 1:
					dialog.dismiss();
		            startActivity(intent_try);
					AccountRegister.this.finish();
					startActivity(intent_share);
					break;
				}
			}
		};
		String[] choice = {getString(R.string.tryImmediately),getString(R.string.shareToFriendsBySms)};
		new AlertDialog.Builder(this).setTitle(getString(R.string.registerSuccess)).setItems(choice, onselect).create().show();
	}
	
	/**
	 * 显示免责声明
	 * @param context
	 * @param fileName
	 */
	public static void showAgreeDialog( Context context,String fileName){
		// Keeps only the lines after the one that starts with "<body" once trimmed; reading stops
		// at a line starting with "</body", which is checked without trimming.
		StringBuffer message = new StringBuffer(80);
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(context.getAssets().open(fileName)))) {
			String tmpStr = null;
			boolean startRead = false;
			while((tmpStr = reader.readLine()) != null){
				//读取</body时停止
				if(tmpStr.startsWith("</body")){
					break;
				}
				//取body部分
				if(!startRead){
					if(tmpStr.trim().startsWith("<body")){
						startRead = true;
					}
					continue;
				}
				// Lines are joined without newlines, so the HTML markup alone decides the layout
				// after Html.fromHtml.
				message.append(tmpStr);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		// The dialog opens even after an IOException, showing whatever was read, possibly nothing.
		new AlertDialog.Builder(context).setMessage(Html.fromHtml(message.toString())).setNegativeButton(R.string.quitAppLabel,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).create().show();
	}
	
	public void requestPasscord(){
		// This local userName shadows the field of the same name; registerAction sets the field
		// separately.
		String userName = accNameView.getText().toString();
		
		// A number must have at least 11 characters and pass PhoneUtils.isPhoneNum before a code
		// is requested.
		if(userName.length()<11) {
			DialogUtils.showDialog(this, R.string.accountwrong);
			return;
		}
		
		if (!PhoneUtils.isPhoneNum(userName)) {
			DialogUtils.showDialog(this, R.string.accountwrong);
			return;
		}
			
		new Thread() {
			public void run() {
				final String result = accAction.getCaptcha("1", userName);
				// The result goes back to the UI thread because it changes the button and starts
				// the timer.
				runOnUiThread(new Runnable() {
					public void run() {
						if(result.equals(ConfStatus.SUCCESS)){
							passcordBtn.setEnabled(false);
							passcordBtn.setBackgroundResource(R.drawable.btn_pay_select_focus); //设置背景图片
							passcordBtn.setTextColor(Color.GRAY);
							myCountTimer.start();
						}else{
							DialogUtils.showDialog(AccountRegister.this, MessageConvert.getMessage(result));
						}
					}
				});
			}
		}.start();
	}
	
	public void registerAction(){
		// Checks run in order: agreement checked, phone number of at least 11 characters and valid
		// format, password of 6 to 20 characters inclusive, confirmation identical; the first
		// failure shows its message and stops.
		userName = accNameView.getText().toString();
		passcord = passcordView.getText().toString();
		passwordFirst = passwordView.getText().toString();
		passwordConfirm = passwordConfirmView.getText().toString();

		//检验信息
		if(!agreementCheck.isChecked()) {
			DialogUtils.showDialog(this, R.string.agreementnotchecked);
			return;
		}
		
		if(userName.length()<11) {
			DialogUtils.showDialog(this, R.string.accountwrong);
			return;
		}
		
		if (!PhoneUtils.isPhoneNum(userName)) {
			DialogUtils.showDialog(this, R.string.accountwrong);
			return;
		}
		if(passwordFirst.length()<6) {
			DialogUtils.showDialog(this, R.string.passwordLessThanSix);
			return;
		}
		if(passwordFirst.length()>20) {
			DialogUtils.showDialog(this, R.string.passwordLongerThan20);
			return;
		}
		if(!passwordFirst.equals(passwordConfirm)) {
			DialogUtils.showDialog(this, R.string.passwordNotConfirm);
			return;
		}
		
		// The inputs live in fields because RegisterTask reads them from its background thread.
		new RegisterTask().execute();
	}
	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = true;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Back goes to DialogUtils.quit with the register-quit message, and the key counts as
			// handled.
			DialogUtils.quit(this, null, true,R.string.registerQuit);
			break;
		default:
			ret = super.onKeyDown(keyCode, event);
			break;
		}
		return ret;
	}
	
	private class RegisterTask extends AsyncTask<String, Integer, String>{

		@Override
		protected void onPreExecute() {
			mDialog = ProgressDialog.show(AccountRegister.this, "温馨提示", "注册中...", true);
			mDialog.setCancelable(true);
			// Cancelling only dismisses the dialog; the registration keeps running, and
			// onPostExecute still shows its result.
			mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {			
				@Override
				public void onCancel(DialogInterface dialog) {			
					if (mDialog.isShowing()) {
						mDialog.dismiss();
					}			
				}		
			});
			
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {				
			AccountAction accAction = new AccountAction();
			// Returns the server's result code; ConfStatus.SUCCESS leads to the share dialog, and
			// any other code is turned into a message by MessageConvert.
			return accAction.register(userName, passwordFirst, passcord);
		}
		
		@Override
		protected void onPostExecute(String resultCode) {			
			mDialog.dismiss();
			//注册失败时，提示信息
			if( ConfStatus.SUCCESS.equals(resultCode)){				
				showShareDialog();
			}else{
				DialogUtils.showDialog(AccountRegister.this,MessageConvert.getMessage(resultCode));
			}
			super.onPostExecute(resultCode);
		}
		
	}
	
}
