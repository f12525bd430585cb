/*
 * Shows the account id, the host and guest passcodes, and the name and company held in the Account
 * singleton, and lets the user edit the name and company. The getUserInfo AsyncTask refreshes the
 * data by calling the static getUserInfo in the background, which fills the singleton. The task
 * then repaints the fields on the UI thread. Saving writes the edited values into the Account and
 * sends them with updateUserInfo on a plain thread. Passcodes are blanked for the two secure
 * meeting types, and back navigation uses "from_class".
 */
package com.calvovex.ecm.display;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.calvovex.ecm.conference.Account;
import com.calvovex.ecm.conference.Conference;
import com.calvovex.ecm.display.model.NavModel;
import com.calvovex.ecm.service.action.AccountAction;
import com.calvovex.ecm.service.config.ConfStatus;
import com.calvovex.ecm.service.config.Constants;
import com.calvovex.ecm.utils.DialogUtils;

public class AccountUserInfoSet extends BaseActivity implements View.OnClickListener {

	private final static int curNav = R.id.moreNav;
	private Conference conf = Conference.getInstance();
	private String fromClass = null;
	private TextView accountName = null;
	private TextView hostPasscode = null;
	private TextView guestPasscode = null;
	private EditText userRealName = null;
	private EditText userRealCompany = null;
    private Account acc = Account.getInstance();
    private AccountAction accountAction = new AccountAction();
    
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account_userinfo_set);
        initGlobal();
        initView();
        bindListener();
    }
       
    @Override
    protected void onResume(){
    	super.onResume();

        // initView already starts a refresh during onCreate, so the first opening of the screen
        // runs two fetches, and every later resume runs one.
        new getUserInfo().execute();
    }
    
    @Override
    protected void onPause(){
    	super.onPause();
    }
    
    
    /**
     * 初始化要用到的全局变量
     */
    public void initGlobal(){
    	// load footer
    	NavModel.bindNav(this,R.id.moreNav);
    }
    
    /**
     * 初始化显示内容
     */
    public void initView(){
        // header
        Intent fromIntent = getIntent();
        fromClass = fromIntent.getStringExtra("from_class");
        ((TextView)findViewById(R.id.goBackBtn)).setText(fromIntent.getIntExtra("from",0));
        ((TextView)findViewById(R.id.titleText)).setText(R.string.userAccountInfo);
        findViewById(R.id.saveBtn).setOnClickListener(this);
        
        // content
        accountName = (TextView)findViewById(R.id.accountName);
        accountName.setText(acc.getAccountId());
        // For PHONE_SECURE_CONFERENCE and NET_SECURE_CONFERENCE the passcodes are shown empty, and
        // every other type shows the account's values. onPostExecute repeats this rule, so the two
        // places must be kept in sync.
        if(acc.getMeetingType().equals(Constants.PHONE_SECURE_CONFERENCE) || acc.getMeetingType().equals(Constants.NET_SECURE_CONFERENCE)){
        	hostPasscode = (TextView)findViewById(R.id.hostPasscode);
        	hostPasscode.setText("");
        	guestPasscode = (TextView)findViewById(R.id.guestPasscode);
            guestPasscode.setText("");
        }else{	      
            hostPasscode = (TextView)findViewById(R.id.hostPasscode);
            hostPasscode.setText(acc.getHostPasscode());
            guestPasscode = (TextView)findViewById(R.id.guestPasscode);
            guestPasscode.setText(acc.getGuestPasscode());
        }
        
        userRealName = (EditText)findViewById(R.id.userRealName);
        userRealName.setText(acc.getName());
        userRealCompany = (EditText)findViewById(R.id.userRealCompany);
        userRealCompany .setText(acc.getCompany());

        // super init subclass components
        super.initHeader();
        
        // The task's onPostExecute writes into hostPasscode, guestPasscode and the edit fields, so
        // it must start only after those views are assigned above.
        new getUserInfo().execute();       
    }
    
    /**
     * Fills the shared Account singleton in place and returns nothing, so callers read the fresh
     * values from acc afterwards. The inner task class of the same name is a separate type.
     */
    public static void getUserInfo(){
    	AccountAction accountAction = new AccountAction();
    	Account acc = Account.getInstance();
    	//再次获取数据
    	accountAction.getUserInfo(acc);

    }
    
    
    
    public void bindListener(){
        findViewById(R.id.goBackBtn).setOnClickListener(this);
        findViewById(R.id.saveBtn).setOnClickListener(this);
        
    }
    
    public void goBack(){
        try {
        	// If the class lookup fails, the exception is printed and the activity stays open.
        	Intent intent = new Intent(this,Class.forName(fromClass));
			startActivity(intent);
			finish();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = true;
        switch (keyCode) {
        /**
         * 軟件返回
         */
        case KeyEvent.KEYCODE_BACK:
        	// The class name is read again from the launching intent rather than taken from the
        	// fromClass field.
        	fromClass = this.getIntent().getStringExtra("from_class");
        	try {
				Intent intent = new Intent(this,Class.forName(fromClass));
				startActivity(intent);
				finish();
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
			break;
        default:
        	result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		/**
         * 返回
         */
		case R.id.goBackBtn:
			goBack();
			// goBack finishes on success, and this call also closes the screen when the class
			// lookup failed.
			finish();
			break;
		case R.id.saveBtn:
            // The singleton is updated before the request, so updateUserInfo sends the edited
            // values. The local account keeps them even if the server rejects the update.
            acc.setName(userRealName.getText().toString());
            acc.setCompany(userRealCompany.getText().toString());

            // The call runs on a background thread, and its result is shown on the UI thread. "0"
            // means success; any other code is passed to dealServerResult.
            new Thread() {
                public void run() {
                    final String result = accountAction.updateUserInfo(acc);
                    runOnUiThread(new Runnable() {
                        public void run() {
                            if(result.equals(ConfStatus.SUCCESS)){
                                //modify properties successfully
                                DialogUtils.showMessage(AccountUserInfoSet.this,R.string.updateUserInfoSucc);
                            }else{
                                // Non-success codes are handed to dealServerResult together with
                                // the success message resource.
                                DialogUtils.dealServerResult(AccountUserInfoSet.this, result,R.string.updateUserInfoSucc);
                            }
                        }
                    });
                }
            }.start();
			
			break;
		}
	}
	
	/**
	 * Ignores its parameters and returns a constant "true" that onPostExecute does not use. The
	 * useful result is the refreshed state of acc.
	 */
	private class getUserInfo extends AsyncTask<String,Integer,String> {
		protected String doInBackground(String... params) {
			AccountUserInfoSet.getUserInfo();
			return "true";
		}

		protected void onPostExecute(String result) {
	        userRealName.setText(acc.getName());
	        userRealCompany .setText(acc.getCompany());
			
	        // Same secure-type rule as initView: the passcodes stay blank for the two secure
	        // conference types.
	        if(acc.getMeetingType().equals(Constants.PHONE_SECURE_CONFERENCE) || acc.getMeetingType().equals(Constants.NET_SECURE_CONFERENCE)){
	        	hostPasscode.setText("");
	        	guestPasscode.setText("");
	        }else{
	            hostPasscode.setText(acc.getHostPasscode());
	            guestPasscode.setText(acc.getGuestPasscode());	        	
	        }		
			super.onPostExecute(result);
		}
	}
}
