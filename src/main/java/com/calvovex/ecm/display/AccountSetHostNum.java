/*
 * Lets the user view and change the host phone number. On creation it shows the number stored in
 * preferences and copies it into the shared Account singleton. The back button and the back key
 * both return to the activity named in the "from_class" extra. Saving is refused while the
 * conference status is CONF_START. Otherwise the input is normalized and validated. If the
 * conference holds the old host number as a member, that member is replaced by a new host member.
 * The number is then persisted and set on the account.
 */
package com.calvovex.ecm.display;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.calvovex.ecm.conference.Account;
import com.calvovex.ecm.conference.Conference;
import com.calvovex.ecm.display.model.NavModel;
import com.calvovex.ecm.service.config.ConfStatus;
import com.calvovex.ecm.utils.DialogUtils;
import com.calvovex.ecm.utils.PhoneUtils;
import com.calvovex.ecm.utils.PreferenceUtils;
import com.calvovex.ecm.utils.StringUtils;
import com.calvovex.ecm.utils.ValidateUtils;

public class AccountSetHostNum extends BaseActivity implements View.OnClickListener {

	private final static int curNav = R.id.moreNav;
	private Conference conf = Conference.getInstance();
	private String fromClass = null;
	private TextView accPhoneView = null;
	private Account acc = Account.getInstance();
	
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account_info_set);
        initGlobal();
        initView();
        bindListener();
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
        // Holds a fully qualified class name, which goBack and the back key pass to Class.forName.
        // AccountSystemSet puts its own name here.
        fromClass = fromIntent.getStringExtra("from_class");
        ((TextView)findViewById(R.id.goBackBtn)).setText(fromIntent.getIntExtra("from",0));
        ((TextView)findViewById(R.id.titleText)).setText(R.string.setNumber);
        // bindListener registers this same listener on saveBtn again, so the second registration
        // just replaces the first.
        findViewById(R.id.saveBtn).setOnClickListener(this);
        
        // content
        accPhoneView = (TextView)findViewById(R.id.accPhoneText);
        
        // This local shadows the acc field, but both come from Account.getInstance().
        Account acc = Account.getInstance();
        //get the host number
        String shareHostNumber = PreferenceUtils.getLocalHostNumber(this);
        // Only a stored number other than NO_NUMBER is shown and pushed into the account.
        // Otherwise the field stays empty and the account keeps the phone number it already had.
        if (!shareHostNumber.equals(PreferenceUtils.NO_NUMBER))
        {
        	accPhoneView.setText(shareHostNumber);
        	acc.setPhoneNumber(shareHostNumber);
        }

        // super init subclass components
        super.initHeader();
    }
    
    public void bindListener(){
        findViewById(R.id.goBackBtn).setOnClickListener(this);
        findViewById(R.id.saveBtn).setOnClickListener(this);
        
    }
    
    public void goBack(){
        try {
        	// If the class named by fromClass cannot be found, the exception is printed and this
        	// method does not finish the activity.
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
        	// field set in initView.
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
			// goBack already finishes when the class lookup succeeds. This call also closes the
			// screen when the lookup failed.
			finish();
			break;
		/**
         * 保存
         */
		case R.id.saveBtn:
			  // the host number cannot be changed while a conference is going on
			  if(conf.getStatus() == ConfStatus.CONF_START){
				  // Breaking here leaves the account, the preferences and the conference
				  // unchanged.
				  DialogUtils.showDialog(this,R.string.cantModifyHostNumber);
				  break;
			  }
			  
			  String tmpAccPhone = accPhoneView.getText().toString().trim();
			  tmpAccPhone = StringUtils.transformPhoneNumber(tmpAccPhone);
			  // Validation runs on the trimPhoneNo result. The value stored below is tmpAccPhone,
			  // the transformPhoneNumber result.
			  String tempphone = PhoneUtils.trimPhoneNo(tmpAccPhone);
			  boolean valResult = PhoneUtils.validatePhoneNum(tempphone);
			  
			  // The save continues only when passValResult returns true. It gets OK for a valid
			  // number, or otherwise the wrong-format message with the host-number and format
			  // resources as its arguments.
			  if(ValidateUtils.passValResult(this, valResult ? ValidateUtils.OK : R.string.wrongFormatAndTipMsg,
					  new int[]{R.string.hostNumberObj,R.string.numberFormatMsg})){
				  String oldhostNumber = acc.getPhoneNumber();
				  // The member is replaced only when the old host number is in the conference. The
				  // old entry is removed and a new one is added, labeled with R.string.host under
				  // the new number, and the conference host number is updated to match.
				  if(conf.hasMember(oldhostNumber)){
					  conf.removeMember(oldhostNumber);
					  Conference.ConfMember hostMember = new Conference.ConfMember(getString(R.string.host),tmpAccPhone);
					  conf.addMember(hostMember);
					  conf.setHostNumber(hostMember.getNumber());
				  }
				  
				  // The preference is saved even when the conference was not touched. The account
				  // takes the new number too, so the next save replaces this host.
				  PreferenceUtils.saveHostNumber(this, tmpAccPhone); 
				  acc.setPhoneNumber(tmpAccPhone);
				  DialogUtils.showMessage(getApplicationContext(), R.string.changeSuccess);
			  }
			  break;
		}
	}
}
