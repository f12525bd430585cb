/*
 * Login screen that loads the stored account into the shared Account singleton, fills the form
 * from it and logs in from one of three triggers: credentials passed in the launch intent, the
 * stored auto-login flag, or the login button after validation. Each login runs a loginTask: a
 * cancelable progress dialog on the UI thread, AccountAction.login in the background, then result
 * handling back on the UI thread. A successful result starts QueryContactThread to load user info
 * and contact groups. A first-run marker in SharedPreferences then picks whether the runnable
 * handed to DialogUtils.dealServerResult opens FlingHelp or ConferenceGuide.
 */
package com.calvovex.ecm.display;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.EditText;

import com.google.code.microlog4android.Logger;
import com.google.code.microlog4android.LoggerFactory;
import com.google.code.microlog4android.config.PropertyConfigurator;
import com.calvovex.ecm.conference.Account;
import com.calvovex.ecm.conference.Conference;
import com.calvovex.ecm.contact.LocalContactOpt;
import com.calvovex.ecm.service.action.AccountAction;
import com.calvovex.ecm.service.config.ConfStatus;
import com.calvovex.ecm.utils.DialogUtils;
import com.calvovex.ecm.utils.PreferenceUtils;
import com.calvovex.ecm.utils.StringUtils;
import com.calvovex.ecm.utils.ValidateUtils;

public class Login extends Activity implements View.OnClickListener {
	private static final String TAG = "Login";
	private static final Logger vlog = LoggerFactory.getLogger(TAG);
	/**
	 * Static, so it is shared by all Login instances; each successful login replaces it with a
	 * newly started thread.
	 */
	private static QueryContactThread getAllContactsWork = null;
	
	private EditText accNameView = null; 
	private EditText accPWDView =  null;
	private View removeNameTextView = null;
	private View removePWDTextView = null;
	/**
	 * Name of the SharedPreferences file that holds the "already" first-login marker read in
	 * onPostExecute.
	 */
	private String fileNameShare = "FirstLog";
	/**
	 * Set in onPreExecute and by the dialog's cancel listener, read in onPostExecute; all three
	 * run on the UI thread.
	 */
	private Boolean continueLoginFlag = true;
	private ProgressDialog mDialog = null;
	
	/**
	 * The Account singleton is shared with other code; changes made here only reach storage
	 * through writeAccount.
	 */
	Account acc = Account.getInstance();
	private Conference conf = Conference.getInstance();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		PropertyConfigurator.getConfigurator( this ).configure(); 
		
		// Must come before setContentView, because Android rejects window features requested after
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.login_main);
		
		// Order matters: initAccount loads the stored account that initView copies into the
		// fields, and bindEvent uses the clear-icon views that initView looks up.
		initAccount();
		initView();
		bindEvent();
		
		//登陆注册成功后传参登陆
		if(getIntent().getStringExtra("userName") != null
				&& getIntent().getStringExtra("passWord") != null){
			// Launch-intent credentials replace the stored ones and are written back before
			// logging in, so both extras must be present.
			acc.setAccountId(getIntent().getStringExtra("userName"));
			acc.setPassword(getIntent().getStringExtra("passWord"));
			
			accNameView.setText(acc.getAccountId());
			accPWDView.setText(acc.getPassword());
			
			acc.writeAccount(this);
			
			login();
		} else{//普通启动
			// Any non-null "Q" extra suppresses auto-login, leaving the form for manual entry.
			if(acc.isAutoLogin()  && getIntent().getStringExtra("Q") == null){
					//如果之前是自动登录，则使用自动登录
					login();
			}
		}
	}
	
	public void checkNetwork(){
		new Thread(){
			public void run(){
				NetworkStatusMonitor.resetStatus(Login.this);
			}
		};
	}
	
	public void initAccount(){
		Account.getInstance().readAccount(this);
	}
	
	public void initView(){
		accNameView = (EditText)findViewById(R.id.accNameText);
		accPWDView = (EditText)findViewById(R.id.accPWDText);
			
		accNameView.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// The clear icon shows only while this field has focus and non-empty text; text
				// changes in an unfocused field hide it.
				if(accNameView.isFocused()&&!StringUtils.isEmpty(s.toString())){
					removeNameTextView.setVisibility(View.VISIBLE);
				}else{
					removeNameTextView.setVisibility(View.INVISIBLE);
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
		
		accPWDView.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if(accPWDView.isFocused()&&!StringUtils.isEmpty(s.toString())){
					removePWDTextView.setVisibility(View.VISIBLE);
				}else{
					removePWDTextView.setVisibility(View.INVISIBLE);
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
			}
			
		});
		
		// Looked up before the setText calls below, because setText triggers the watchers above,
		// which use these views.
		removeNameTextView = findViewById(R.id.removeNameText);
		removePWDTextView = findViewById(R.id.removePWDText);
		// With auto-login on, the stored password is restored too; otherwise only the account id
		// is shown.
		if(acc.isAutoLogin()){
			accNameView.setText(acc.getAccountId());
			accPWDView.setText(acc.getPassword());
		}else {
			accNameView.setText(acc.getAccountId());
		}
		
		CheckBox cb = (CheckBox)findViewById(R.id.autoLoginCheck);
		cb.setChecked(acc.isAutoLogin());
	}
	
	public void bindEvent(){
		findViewById(R.id.loginBtn).setOnClickListener(this);
		findViewById(R.id.autoLoginCheck).setOnClickListener(this);
		findViewById(R.id.register).setOnClickListener(this);
		removeNameTextView.setOnClickListener(this);
		removePWDTextView.setOnClickListener(this);
		
		accNameView.setOnFocusChangeListener(focusListener);
		accPWDView.setOnFocusChangeListener(focusListener);
	}
	
	View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			// Gaining focus shows this field's clear icon only if it already has text and hides
			// the other field's icon; losing focus changes nothing.
			if(hasFocus){
				switch (v.getId()) {
				case R.id.accNameText:
					if(StringUtils.isEmpty(accNameView.getText().toString())){
						removeNameTextView.setVisibility(View.INVISIBLE);
					}else{
						removeNameTextView.setVisibility(View.VISIBLE);
					}
					removePWDTextView.setVisibility(View.INVISIBLE);
					break;
				case R.id.accPWDText:
					if(StringUtils.isEmpty(accPWDView.getText().toString())){
						removePWDTextView.setVisibility(View.INVISIBLE);
					}else{
						removePWDTextView.setVisibility(View.VISIBLE);
					}
					removeNameTextView.setVisibility(View.INVISIBLE);
					break;
				default:
					break;
				}
			}
		}
	};
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.removeNameText:
			// Clearing the account name also clears the password.
			accNameView.getText().clear();
			accPWDView.getText().clear();
			break;
		case R.id.removePWDText:
			accPWDView.getText().clear();
			break;
		case R.id.register:
			Intent registerIntent = new Intent(this,AccountRegister.class);
			startActivity(registerIntent);
			finish();
			break;
		case R.id.autoLoginCheck:
			// The checkbox change is persisted at once, together with the trimmed field contents,
			// without waiting for a login.
			boolean isAutoLogin = ((CheckBox)findViewById(R.id.autoLoginCheck)).isChecked();
			
			if(isAutoLogin){
				acc.setAutoLogin();
			}else{
				acc.setDefaultLogin();
			}
			
			String tmpAccName = accNameView.getText().toString().trim();
			String tmpAccPWD = accPWDView.getText().toString().trim();
			acc.setAccountId(tmpAccName);
			acc.setPassword(tmpAccPWD);
			acc.writeAccount(this);
			break;
		case R.id.loginBtn:
			
			tmpAccName = accNameView.getText().toString().trim();
			tmpAccPWD = accPWDView.getText().toString().trim();
			
			int valAccNameResult = ValidateUtils.valEmpty(tmpAccName);
			// The password is checked only after the name passes; credentials are saved and login
			// starts only when both pass.
			if( ValidateUtils.passValResult(this, valAccNameResult, R.string.accNameObj)){
				int valPWDResult = ValidateUtils.valPassword(tmpAccPWD);
				if(ValidateUtils.passValResult(this, valPWDResult, R.string.passwordObj)){
					acc.setAccountId(tmpAccName);
					acc.setPassword(tmpAccPWD);
					acc.writeAccount(this);
					
					login();
				}
			}
			
			break;
		default:
			break;
		}
	}
	
	public void login(){
		// A new task is created per call because an AsyncTask instance can be executed only once.
		new loginTask().execute();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    switch (keyCode) {
	    case KeyEvent.KEYCODE_BACK:
	    	// Back exits the app: the package's background processes are stopped (restartPackage
	    	// before Froyo, killBackgroundProcesses from Froyo on), the activity finishes and the
	    	// process kills itself.
	    	ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
	    	if( Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO){
	    		am.restartPackage(getPackageName());
	    	}else{
	    		am.killBackgroundProcesses(getPackageName());
		    	}
	    	finish();
	        android.os.Process.killProcess(android.os.Process.myPid()); 
	         break;
	    default:
	        break;
	    }
	    return super.onKeyDown(keyCode, event);
	}
	/**
	 * Runs off the UI thread; each load holds the lock object its class exposes, so code
	 * synchronizing on the same lock does not run alongside it.
	 */
	public class QueryContactThread extends Thread {
		@Override
		public void run() {
			AccountUserInfoSet.getUserInfo();
			vlog.debug( "登录成功，启动读取通讯录线程");
			synchronized (LocalContactOpt.getContactlistreadlock()) {
				
				ContactGroupSelect.setlocalgroup(LocalContactOpt.getLocalContact(Login.this));
				
			}
			synchronized (ContactGroupSelect.companyGroupLock) {
				ContactGroupSelect.queryCompanyGroup();
			}
			synchronized (ContactGroupSelect.meetingGroupLock) {
				ContactGroupSelect.queryGroup();
			}
			ContactUpload.readLocalContacts(Login.this);

		}
	}
	
	private class loginTask extends AsyncTask<String,Integer,String>{
		@Override
		protected void onPreExecute() {
			// The dialog is cancelable; cancelling it clears continueLoginFlag until the next login.
			continueLoginFlag = true;
			// Indeterminate dialog; it stays up until onPostExecute dismisses it or the user
			// cancels it.
			mDialog = ProgressDialog.show(Login.this, "Login", "正在登录中...",true);
            mDialog.setCancelable(true);
            mDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){//加入监听事件
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Dismiss only if still visible, since a cancel may have already closed it.
                    if(mDialog.isShowing()){
                    	mDialog.dismiss();
                    }
                    continueLoginFlag = false;
                }
            });
			super.onPreExecute();
		}
		
		@Override
		protected String doInBackground(String... params) {
			AccountAction accAction = new AccountAction();
	        // Returns a status code string that onPostExecute compares against ConfStatus
	        // constants and hands to DialogUtils.
	        return accAction.login(Account.getInstance());
		}

		@Override
		protected void onPostExecute(String resultCode) {	

			// After a cancel the result is dropped: no dialog dismissal, contact loading or
			// navigation happens.
			if(continueLoginFlag){
				vlog.debug("continueLoginFlag is" + continueLoginFlag);
				mDialog.dismiss();
				
				if(ConfStatus.SUCCESS.equals(resultCode)){
					// For account type "13", the first successful login stores the account id as
					// host number; later ones set the phone number from the stored value instead.
					if (acc.getAccountType().equals("13")) {
						String hostNumber = PreferenceUtils
								.getLocalHostNumber(Login.this);
						if (PreferenceUtils.NO_NUMBER.equals(hostNumber)) {
							PreferenceUtils.saveHostNumber(Login.this, acc
									.getAccountId());
						} else {
							acc.setPhoneNumber(hostNumber);
						}
					}
					getAllContactsWork = new QueryContactThread();
			    	getAllContactsWork.start();
				}
				// getInt returns -1 when "already" is absent, so only a stored 1 counts as a
				// previous login.
				SharedPreferences sp = getSharedPreferences(fileNameShare, Context.MODE_WORLD_READABLE);
				
				
				// Example: on the first login getInt gives -1, the else branch stores 1 and the
				// runnable targets FlingHelp; later logins see 1 and target ConferenceGuide. The
				// marker is written whatever resultCode is.
				if(sp.getInt("already", -1)==1)
				{
					DialogUtils.dealServerResult(Login.this, resultCode,new Runnable() {
						@Override
						public void run() {
							Intent intent = new Intent(Login.this, ConferenceGuide.class);
							startActivity(intent);
							finish();
						}
					});
				} else {
					SharedPreferences.Editor edit = sp.edit();
					edit.putInt("already", 1);
					edit.commit();
					DialogUtils.dealServerResult(Login.this, resultCode,new Runnable() {
						@Override
						public void run() {
							Intent intent = new Intent(Login.this,FlingHelp.class);
							Login.this.startActivity(intent);
							Login.this.finish();
						}
					});
				}
			}
			super.onPostExecute(resultCode);
		}
		
	}
}
