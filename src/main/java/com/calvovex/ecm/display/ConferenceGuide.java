/*
 * Home screen with four entry tiles and a message line showing the account balance. onCreate first
 * shows the text cached in the static msgtmp, then GetBalanceTask queries the balance, rebuilds
 * the message and displays it. The update check runs only while the static updateFlag is still
 * true, which is once per process. Each tile opens another screen and finishes this one.
 */
package com.calvovex.ecm.display;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.calvovex.ecm.conference.Account;
import com.calvovex.ecm.display.model.NavModel;
import com.calvovex.ecm.service.action.AccountAction;
import com.calvovex.ecm.service.config.ConfStatus;
import com.calvovex.ecm.utils.DialogUtils;
import com.calvovex.ecm.utils.StringUtils;

import org.json.JSONException;

/**
 * 导航页面
 */
public class ConferenceGuide extends BaseActivity implements View.OnClickListener{
	
	private static final String TAG = "ConferenceGuide";
	private final int curNav = R.id.homeNav;
	/**
	 * Static, so the last message survives recreation of the activity and is shown at once, before
	 * the new query finishes.
	 */
	private static StringBuffer msgtmp = new StringBuffer();
	/**
	 * Set to false after the first check and never set back, so later creations skip the check
	 * until the process restarts.
	 */
	private static boolean updateFlag = true;
	private TextView msgAccount= null;
	
	private Account acc = Account.getInstance();
	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.conference_guid);
		initGlobal();
		// bindListener assigns msgAccount, so it must run before the setText below.
		bindListener();
		msgAccount.setText(msgtmp);
		
		//任何情况都去后台获取帐号余额（是否告警、打开更多功能、更多功能后刷新）
		GetBalanceTask getBalanceTask = new GetBalanceTask();
		getBalanceTask.execute();
		//如果帐号有效，应用程序生命周期发生变化，检查一次版本更新
		if(updateFlag){
			// The update check's server call runs on a background thread.
			goCheckUpdate();
			
			//限定版本更新执行概率
			updateFlag = false;	
		}
		
	}

	/**
	 * 初始化要用到的全局变量
	 */
	public void initGlobal(){
		// load footer
		NavModel.bindNav(this,R.id.homeNav);
	}

	/**
	 * 初始化界面的按钮
	 * 
	 */
	public void bindListener(){
		msgAccount = (TextView)findViewById(R.id.msgshowTxt);
		findViewById(R.id.confroomshift).setOnClickListener(this);
		findViewById(R.id.contactshift).setOnClickListener(this);
		findViewById(R.id.rechargeshift).setOnClickListener(this);
		findViewById(R.id.cfslatestshift).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.confroomshift:

			Intent intent = new Intent(this,ConferenceRoom.class);

			startActivity(intent);
			finish();
			break;
		case R.id.contactshift:

			Intent contactIntent = new Intent(this,ContactGroupSelect.class);

			startActivity(contactIntent);
			finish();
			break;
		case R.id.cfslatestshift:

			Intent latestConfIntent = new Intent(this,LatestConf.class);

			startActivity(latestConfIntent);
			finish();
			break;
		case R.id.rechargeshift:

			Intent rechargeIntent= new Intent(this,AccountBuyAndRecharge.class);
			// Only the recharge tile passes back-navigation extras. The other tiles start their
			// targets without extras.
			rechargeIntent.putExtra("from_class", ConferenceGuide.class.getName());
			rechargeIntent.putExtra("from", R.string.goBack);
			startActivity(rechargeIntent);
			finish();
			break;
		}


	}

	/**
	 * 检查更新信息
	 */
	public void goCheckUpdate(){
		// UpdateManager is created on the UI thread. checkUpdateInfo runs on the worker thread,
		// and its result is handled back on the UI thread.
		final UpdateManager updateManager = new UpdateManager(this);
		new Thread() {
			public void run() {
				try {
					final String resultCode = updateManager.checkUpdateInfo(ConferenceGuide.this);
					runOnUiThread(new Runnable() {
						public void run() {
							// An update runs only on SUCCESS with isUpdateFlag set, and
							// SESSION_INVALID quits. Other codes and a JSONException show nothing
							// to the user.
							if(ConfStatus.SUCCESS.equals(resultCode)){
								if(UpdateManager.isUpdateFlag()){
									updateManager.doUpdate(ConferenceGuide.this);
								}				
							}else if(ConfStatus.SESSION_INVALID.equals(resultCode)){
								DialogUtils.quit(ConferenceGuide.this, Account.getInstance(), false,R.string.sessionInvalidMsg);
							}
						}
					});
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	/**
	 * 从后台获取帐号余额信息
	 * 
	 */
	private class GetBalanceTask extends AsyncTask<String,Integer,String>{
		@Override
		protected String doInBackground(String... params) {//获取账户相关信息（余额、姓名和可通话分钟数）
			AccountAction accAction = new AccountAction();
	    	
			// queryBalance fills acc, and "0" marks success.
			String resultCode = accAction.queryBalance(acc);
	    	
			if("0".equals(resultCode)){//获取到数据，进行拼接显示
				String tmpbalance = acc.getbalance();
				String tmpname = acc.getacctname();
				// The shared static buffer is cleared before each rebuild. It is written here on
				// the background thread and read in onCreate.
				msgtmp.setLength(0);
				if(tmpbalance == null){
					msgtmp.append(getText(R.string.showmsgwrongall));
				}else{//余额数据可用，判断界面显示哪种模式
					// With a balance present and IsDisplayBalance "1", a greeting (with the name
					// if set) is followed by showBalance with the balance substituted. For
					// example, an empty name and balance "12.5" give "您好" plus the formatted
					// balance. Any other flag falls back to showmsgwrongall.
					if(acc.getIsDisplayBalance().equals("1")){
						if(StringUtils.isEmpty(tmpname)){
							msgtmp.append("您好");
						}else{
							msgtmp.append(tmpname +", 您好");					
						}
						msgtmp.append(StringUtils.getParameterResource(getString(R.string.showBalance), new String[]{tmpbalance}));
					}else {
						msgtmp.append(getText(R.string.showmsgwrongall));
					}
				}
			}else{//未获取到数据
				msgtmp.setLength(0);
				msgtmp.append(getText(R.string.showmsgwrongall));
			}
			return msgtmp.toString();
		}
		
		@Override
		protected void onPostExecute(String result) {
			// Runs on the UI thread with the text built in doInBackground.
			msgAccount.setText(result);
			super.onPostExecute(result);
		}		
	}
	
	@Override
	protected void onResume(){
		super.onResume();
	}

}
