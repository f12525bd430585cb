/*
 * Shows the account's balance and monthly package, and leads to the recharge and package screens.
 * onCreate binds the nav bar and fills the two texts from static strings cached on an earlier
 * visit. It then starts GetPackageAndBalanceTask, which fetches account info in the background and
 * rewrites a text only when it changed. Back goes to MoreInfo, and recharge or package selection
 * opens the matching screen. Those two screens get the "from" and "from_class" extras so they can
 * return here, and every navigation finishes this activity.
 */
package com.calvovex.ecm.display;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.calvovex.ecm.conference.Account;
import com.calvovex.ecm.conference.Conference;
import com.calvovex.ecm.display.model.NavModel;
import com.calvovex.ecm.service.action.AccountAction;
import com.calvovex.ecm.utils.StringUtils;

/**
 * 加载账户余额和套餐并提供充值和套餐购买入口
 */
public class AccountBuyAndRecharge extends BaseActivity implements View.OnClickListener {
	private static final int curNav = R.id.moreNav;
	private Conference conf = Conference.getInstance();
	private Account acc = Account.getInstance();

	private TextView packageView = null;
	private TextView balanceView = null;
	/**
	 * Static so the last formatted texts outlive this activity and appear at once on the next
	 * open, before the refresh finishes; both are null on the first open.
	 */
	private static String mypackage = null;
	private static String mybalance = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.account_select_package_or_recharge);
		initGlobal();
		initView();
		bindListener();
		// Started after initView, so balanceView and packageView are set by the time onPostExecute
		// reads them.
		new GetPackageAndBalanceTask().execute();
	}

	public void initGlobal() {
		NavModel.bindNav(this, R.id.moreNav);
	}

	public void initView() {
		packageView = (TextView) findViewById(R.id.packageShow);//套餐标签
		balanceView = (TextView) findViewById(R.id.moneyShow);//余额键值对
		// A flag of "0" only hides the two texts; they are still filled and refreshed while
		// invisible.
		if (acc.getIsDisplayBalance().equals("0")){//判断是否显示余额
			balanceView.setVisibility(TextView.INVISIBLE);
			packageView.setVisibility(TextView.INVISIBLE);
		}
		balanceView.setText(mybalance);
		packageView.setText(mypackage);
		((TextView) findViewById(R.id.goBackBtn)).setText(R.string.goBack);
		((TextView) findViewById(R.id.titleText)).setText(R.string.rechargeAndBuy);
		// The package row is hidden with GONE, so it takes no taps even though bindListener
		// attaches a listener to it.
		findViewById(R.id.mypackage).setVisibility(TextView.GONE);
		findViewById(R.id.spitLine).setVisibility(TextView.INVISIBLE);
		super.initHeader();
	}

	public void bindListener() {
		findViewById(R.id.saveBtn).setVisibility(TextView.GONE);
		findViewById(R.id.goBackBtn).setOnClickListener(this);
		findViewById(R.id.accountRecharge).setOnClickListener(this);
		findViewById(R.id.mypackage).setOnClickListener(this);
	}

	public void goBack() {
		Intent intent = new Intent(AccountBuyAndRecharge.this, MoreInfo.class);
		startActivity(intent);
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// true marks the back key as consumed after navigating; every other key goes to the
		// superclass.
		boolean ret = true;
		switch(keyCode) {
		case KeyEvent.KEYCODE_BACK:
			goBack();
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
		case R.id.goBackBtn: //后退
			goBack();
			finish();
			break;
		case R.id.accountRecharge: //充值
			Intent rechargeIntent = new Intent(AccountBuyAndRecharge.this, AccountRecharge.class);
			// "from" is a string resource id the target uses as its back-button label, and
			// "from_class" is the name the target passes to Class.forName to come back here.
			rechargeIntent.putExtra("from", R.string.goBack);
			rechargeIntent.putExtra("from_class", AccountBuyAndRecharge.class.getName());
			startActivity(rechargeIntent);
			finish();
			break;
		case R.id.mypackage://套餐选择
			Intent packageIntent = new Intent(AccountBuyAndRecharge.this, AccountPackageSelect.class);
			packageIntent.putExtra("from", R.string.goBack);
			packageIntent.putExtra("from_class", AccountBuyAndRecharge.class.getName());
			startActivity(packageIntent);
			finish();
			break;
		}
	}

	private class GetPackageAndBalanceTask extends AsyncTask<String, Integer, String> {
		@Override
		protected String doInBackground(String... params) {
			AccountAction accAction = new AccountAction();
			// The returned string reaches onPostExecute only for the super call; the display reads
			// its values from the shared Account passed in here.
			return accAction.getUserInfo(acc);
		}
		@Override
		protected void onPostExecute(String result) {
			// The balance is filled into the showBalanceOncemore template and written only if it
			// differs from what is shown.
			mybalance = StringUtils.getParameterResource(getString(R.string.showBalanceOncemore),new String[]{acc.getbalance()});
			if (!mybalance.equals(balanceView.getText().toString()))
				balanceView.setText(mybalance);
			//套餐变更
			mypackage = StringUtils.getParameterResource(getString(R.string.showPackageOncemore),new String[]{acc.getPackageType()});
			// Package type "0" shows the fixed "not subscribed" label. mypackage still caches the
			// formatted template, so the next open first shows that text until this refresh
			// replaces it.
			if (acc.getPackageType().equals("0"))
				packageView.setText("(未订购)");
			else if (!mypackage.equals(packageView.getText().toString()))
				packageView.setText(mypackage);
			super.onPostExecute(result);
		}
	}
}
