/*
 * More tab screen: one listener is attached to every menu row and dispatches by view id to a go
 * method. Most go methods open another screen, passing this class's name as "from_class" and the
 * goBack string resource id as "from", then finish this activity. The conference notification
 * opens the SMS composer and keeps this screen, logout is delegated to DialogUtils.quit, and the
 * update check runs synchronously on the click's UI thread.
 */
package com.calvovex.ecm.display;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.calvovex.ecm.conference.Account;
import com.calvovex.ecm.conference.Conference;
import com.calvovex.ecm.display.model.NavModel;
import com.calvovex.ecm.service.config.ConfStatus;
import com.calvovex.ecm.service.config.MessageConvert;
import com.calvovex.ecm.utils.DialogUtils;
import com.calvovex.ecm.utils.StringUtils;

import org.json.JSONException;

public class MoreInfo extends BaseActivity {

	private final int curNav = R.id.moreNav;
	private Conference conf = Conference.getInstance();
	private Account acc = Account.getInstance();
	/**
	 * Each id here gets the shared listener in bindListener, so every id must exist in the
	 * more_main layout or findViewById returns null; a new row also needs a case in
	 * ItemsClickListener.
	 */
	private int[] items = new int[] {R.id.sysSetItem,R.id.conferenceNotification,R.id.uploadLocalContacts,R.id.accountBuyAndRecharge,R.id.softwareShare,R.id.checkUpdate,R.id.userFeedback,R.id.helpItem,R.id.logout};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.more_main);
		
		initGlobal();
		initView();
		bindListener();
	}
	
	public void initGlobal() {
		NavModel.bindNav(this, curNav);
	}

	public void initView() {
		TextView saveBtn = (TextView)findViewById(R.id.saveBtn);
		saveBtn.setText(R.string.quitAppLabel);
		
		TextView tv = (TextView)findViewById(R.id.titleText);
		tv.setText(R.string.moreHeader);
		super.initHeader();
	}

	public void bindListener() {
		ItemsClickListener li = new ItemsClickListener(); 
		for(int res : items){
			findViewById(res).setOnClickListener(li);
		}
		
		// Hidden here after initHeader has run, so this screen shows neither header button.
		findViewById(R.id.saveBtn).setVisibility(View.GONE);
		findViewById(R.id.goBackBtn).setVisibility(View.GONE);
	}
	
	public class ItemsClickListener implements View.OnClickListener {
		public ItemsClickListener(){}
		
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.sysSetItem:
				MoreInfo.this.goSysSet();
				break;
			case R.id.conferenceNotification:
				MoreInfo.this.gosendConferenceNotification();
				break;
			case R.id.uploadLocalContacts:
				MoreInfo.this.goUploadlocalContacts();
				break;
			case R.id.accountBuyAndRecharge:
				MoreInfo.this.goAccountBuyAndRecharge();
				break;
			case R.id.softwareShare:
				MoreInfo.this.goSoftwareShare();
				break;
			case R.id.checkUpdate:
				MoreInfo.this.goCheckUpdate();
				break;
			case R.id.userFeedback:
				MoreInfo.this.goFeadback();
				break;
			case R.id.helpItem:
				MoreInfo.this.goHelp();
				break;
			case R.id.logout:
				MoreInfo.this.goLogout();
				break;
			default:
				break;
			}
		}
	}
	
	public void goFeadback(){
		Intent intent = new Intent(MoreInfo.this,UserFeadBack.class);
		intent.putExtra("from_class", MoreInfo.class.getName());
		// The value is an int resource id, not resolved text.
		intent.putExtra("from",R.string.goBack);
		startActivity(intent);
		// Finishing means the back stack no longer holds this screen.
		finish();
	}
	
	public void goAccountBuyAndRecharge(){
		Intent intent = new Intent(MoreInfo.this,AccountBuyAndRecharge.class);
		intent.putExtra("from_class", MoreInfo.class.getName());
		intent.putExtra("from",R.string.goBack);
		startActivity(intent);
		finish();
	}
	
	public void goSoftwareShare(){
		Intent intent = new Intent(MoreInfo.this,SoftwareShareToFriends.class);
		intent.putExtra("from_class", MoreInfo.class.getName());
		intent.putExtra("from",R.string.goBack);
		startActivity(intent);
		finish();
	}
	
	public void gosendConferenceNotification(){
		// ACTION_VIEW with the mms-sms type opens the messaging app with sms_body prefilled: the
		// confNotification string with the account's guest passcode substituted by
		// StringUtils.getParameterResource. This screen is not finished, so it is still there
		// afterward.
		Intent intent = new Intent(Intent.ACTION_VIEW);
		String notification = this.getResources().getString(R.string.confNotification);
		intent.putExtra("sms_body", StringUtils.getParameterResource(notification, new String[]{acc.getGuestPasscode()}));
		intent.setType("vnd.android-dir/mms-sms");
		
		startActivity(intent);
	}
	
	public void goLogout(){
		// Passes the logout confirmation message; goCheckUpdate passes false to the same method on
		// session expiry.
		DialogUtils.quit(MoreInfo.this, Account.getInstance(), true, R.string.confirmToLogoutMsg);
	}
	
	public void goUploadlocalContacts(){
		Intent intent = new Intent(MoreInfo.this,ContactUpload.class);
		intent.putExtra("from_class", MoreInfo.class.getName());
		intent.putExtra("from",R.string.goBack);
		startActivity(intent);
		finish();
	}

	public void goSysSet(){
		Intent intent = new Intent(MoreInfo.this,AccountSystemSet.class);
		intent.putExtra("from",R.string.goBack);		
		intent.putExtra("from_class", MoreInfo.class.getName());
		startActivity(intent);
		finish();
	}
	
	public void goAccountSet(){
		Intent intent = new Intent(MoreInfo.this,AccountPasswordSet.class);
		intent.putExtra("from",R.string.goBack);
		intent.putExtra("from_class", MoreInfo.class.getName());
		startActivity(intent);
		finish();
	}
	
	public void goHelp(){
		Intent intent = new Intent(MoreInfo.this,ApplicationHelper.class);
		intent.putExtra("from",R.string.goBack);
		intent.putExtra("from_class", MoreInfo.class.getName());
		startActivity(intent);
		finish();
	}
	
	public void goCheckUpdate() {
		UpdateManager updateManager = new UpdateManager(MoreInfo.this);
		try {
			// Called on the click's UI thread; the result code decides the outcome: SUCCESS checks
			// the static update flag and either updates or reports the client is current,
			// SESSION_INVALID logs out with a session message, and any other code is shown via
			// MessageConvert.
			String resultCode = updateManager.checkUpdateInfo(this);
			
			if(ConfStatus.SUCCESS.equals(resultCode)){
				if (UpdateManager.isUpdateFlag()) {
					updateManager.doUpdate(this);
				} else {
					DialogUtils.showDialog(this, R.string.clientIsLatestEdition);
				}
			} else if(ConfStatus.SESSION_INVALID.equals(resultCode)){//session过期
				DialogUtils.quit(this, Account.getInstance(),false, R.string.sessionInvalidMsg);
			}else{
				DialogUtils.showDialog(this, MessageConvert.getMessage(resultCode));
			}
		} catch (JSONException e) {
			e.printStackTrace();
			// A JSON parse failure is reported with the message MessageConvert gives for a null
			// code.
			DialogUtils.showDialog(this, MessageConvert.getMessage(null));
		}
		
	}
	
	
}
