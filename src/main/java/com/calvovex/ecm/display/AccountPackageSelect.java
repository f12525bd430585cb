/*
 * Lets the user subscribe to a monthly package or change the current one. onCreate starts a plain
 * thread that fetches the package list and turns each entry into a price code and a display line.
 * It then binds the nav bar, views and listeners on the UI thread, so no view field is set before
 * the fetch ends. Picking a spinner entry stores its price code in planCode. Next opens a
 * confirmation dialog whose choice sets realtime, calls buyPackage on another thread and shows the
 * result in a dialog on the UI thread. The back button and back key return to the activity named
 * by the "from_class" extra.
 */
package com.calvovex.ecm.display;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.calvovex.ecm.conference.Account;
import com.calvovex.ecm.display.adapter.spinnerAdapter;
import com.calvovex.ecm.display.model.NavModel;
import com.calvovex.ecm.service.action.AccountRechargeAction;
import com.calvovex.ecm.service.config.MessageConvert;
import com.calvovex.ecm.utils.DialogUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * 套餐选择，未订购和已订购套餐的选购和变更
 */
public class AccountPackageSelect extends  BaseActivity implements View.OnClickListener  {
	private static final int curNav = R.id.moreNav;
	public static String TAG = "AccountPackageSelect";
	private String fromClass = null;
	private TextView packageDescription = null;
	private TextView packageInstruction = null;
	private String realtime = null;
	private String planCode = null;
	private ArrayAdapter<Map<String, Integer>> iAda; 
	private Spinner iSpinner;
	/**
	 * items and planList are filled together by decodepackages, so the same index names the same
	 * package, and a spinner position indexes both.
	 */
	private ArrayList<String> items = new ArrayList<String>();
	private ArrayList<String> planList = new ArrayList<String>();
	/**
	 * Each map is read for its first entry only: key is the monthly price, value the minutes.
	 */
	private ArrayList<Map<String, String>> packagelist = new ArrayList<Map<String, String>>();
	private Account acc = Account.getInstance();
	private AccountRechargeAction ara = new AccountRechargeAction();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_select_package);
		// The list is fetched on a background thread; the screen is filled on the UI thread.
		new Thread() {
			public void run() {
				// Filled through ara.getPackagesList before decodepackages reads it, both on this
				// worker thread.
				getPackages(packagelist);
				decodepackages();
				// Views are created and bound only here on the UI thread, after both lists are
				// complete.
				runOnUiThread(new Runnable() {
					public void run() {
						initGlobal();
						initView();
						bindListener();
					}
				});
			}
		}.start();
	}

	public void initGlobal() {
		NavModel.bindNav(this, R.id.moreNav);
	}

	/**
	 * 从server端获取套餐列表
	 */
	public void getPackages(ArrayList<Map<String, String>> packagelist){
		ara.getPackagesList(acc, packagelist);
	}

	/**
	 * 转化传输的套餐格式
	 */
	public void decodepackages(){
		int i = 0;
		while (i < packagelist.size()){
			Set<Map.Entry<String, String>> entries = packagelist.get(i).entrySet();
			Iterator<Map.Entry<String, String>> iterator = entries.iterator();
			// next() on an empty map throws NoSuchElementException, which would end this worker
			// thread before the UI is built.
			Map.Entry<String, String> entry = iterator.next();
			String money = entry.getKey();
			String minutes = entry.getValue();
			planList.add(money);
			StringBuffer temp = new StringBuffer();
			// Two-digit prices get two leading spaces to line up with three-digit ones, e.g. key
			// "50", value "300" becomes "  50元/月      300分钟外呼(限5方)".
			if(money.length() == 2)
				temp.append("  ");
			temp.append(money).append("元/月");
			temp.append("      ");
			temp.append(minutes).append("分钟外呼(限5方)");
			items.add(temp.toString());
			i++;
		}
	}

	/**
	 * 加载组件
	 */
	public void initView() {
		packageDescription = (TextView) findViewById(R.id.PackageDescript);
		packageInstruction = (TextView) findViewById(R.id.packageInstruction);
		packageInstruction.setOnClickListener(this);
		StringBuffer sb = new StringBuffer();
		// Every line, the last included, ends with a newline in the description text.
		for (int i = 0; i < items.size(); i++){
			sb.append(items.get(i));
			sb.append("\n");
		}
		packageDescription.setText(sb.toString());//套餐描述信息

		iSpinner = (Spinner) findViewById(R.id.spinner1);//选择适配
		// The spinner shows items, so its positions match planList as decodepackages built them.
		spinnerAdapter myAdapter = new spinnerAdapter(this, items);
		iSpinner.setAdapter(myAdapter);
		((TextView) findViewById(R.id.titleText)).setText(R.string.myPackage);//头部标签
		findViewById(R.id.saveBtn).setVisibility(TextView.INVISIBLE);
		findViewById(R.id.ButtonNext).setOnClickListener(this);
		
		Intent fromIntent = getIntent();
		// Kept for the back button; onKeyDown reads the extra again itself.
		fromClass = fromIntent.getStringExtra("from_class");
		((TextView)findViewById(R.id.goBackBtn)).setText(fromIntent.getIntExtra("from", 0));
		super.initHeader();
	}

	public void bindListener() {
		iSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// planCode becomes the price key of the chosen row; it stays null until the
				// spinner reports a selection.
				planCode = planList.get(position);//设置planCode为选中的planCode
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				// "0" marks no selection.
				planCode = "0";//未选择退回非法ID值
			}
		});
		
		findViewById(R.id.ButtonNext).setOnClickListener(this);//下一步监听按钮
		findViewById(R.id.goBackBtn).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				try {
					// If the class name cannot be resolved, the stack trace is printed and this
					// screen stays open.
					Intent intent = new Intent(AccountPackageSelect.this, Class.forName(fromClass));
					startActivity(intent);
					finish();
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
				}
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed (true) whether or not the return succeeds.
		boolean ret = true;
		switch(keyCode) {
		case KeyEvent.KEYCODE_BACK:
			fromClass = getIntent().getStringExtra("from_class");
			try {
				Intent intent = new Intent(AccountPackageSelect.this, Class.forName(fromClass));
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
		case R.id.packageInstruction://套餐说明，展示html
			// Shows the package terms page "orderDeclare.html" through AccountRegister's dialog
			// helper.
			AccountRegister.showAgreeDialog(AccountPackageSelect.this, "orderDeclare.html");
			break;
		case R.id.ButtonNext://下一步
			// Package type "0" means not yet subscribed, so the user picks immediate or next-month
			// start. Otherwise a change is confirmed and always takes effect next month.
			if (acc.getPackageType().equals("0"))//未订购，进入订购流程流程
				new AlertDialog.Builder(AccountPackageSelect.this)
				.setMessage("套餐生效时间确认")
				.setTitle("温馨提示")
				.setPositiveButton("立即", new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int whichButton){
						// BUTTON1 is the positive button, giving realtime "1"; otherwise realtime
						// keeps whatever it held before.
						if (whichButton == DialogInterface.BUTTON1)//立即
							realtime = "1";
						dialog.dismiss();
						// buyPackage runs off the UI thread. Result "0" means success, and any
						// other code is turned into text by MessageConvert.
						new Thread() {
							public void run() {
								final String resultCode = ara.buyPackage(acc, planCode, realtime);//订购
								runOnUiThread(new Runnable() {
									public void run() {
										if ("0".equals(resultCode)) 
											DialogUtils.showDialog(AccountPackageSelect.this, "订购成功");
										else DialogUtils.showDialog(AccountPackageSelect.this, MessageConvert.getMessage(resultCode));
									}
								});
							}
						}.start();
					}
				})
				.setNegativeButton("下月", new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int whichButton){
						// BUTTON2 is the negative button, giving realtime "0" for a next-month
						// start.
						if(whichButton == DialogInterface.BUTTON2)//下月
							realtime = "0";
						dialog.dismiss();
						new Thread() {
							public void run() {
								final String resultCode = ara.buyPackage(acc, planCode, realtime);//订购
								runOnUiThread(new Runnable() {
									public void run() {
										if ("0".equals(resultCode)) 
											DialogUtils.showDialog(AccountPackageSelect.this, "订购成功");
										else DialogUtils.showDialog(AccountPackageSelect.this, MessageConvert.getMessage(resultCode));
									}
								});
							}
						}.start();
					}
				})
				.create().show();
			else//已订购，进入变更订单流程
				new AlertDialog.Builder(AccountPackageSelect.this)
				.setTitle("温馨提示")
				.setMessage("套餐变更下月生效，确定变更？")
				.setPositiveButton("确定",new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int whichButton){
						// A change always sends realtime "0"; only the plan code differs.
						if (whichButton == DialogInterface.BUTTON1)//下月
							realtime = "0";//变更下月执行
						dialog.dismiss();
						//发送后台指令
						new Thread() {
							public void run() {
								final String resultCode = ara.buyPackage(acc, planCode, realtime);
								runOnUiThread(new Runnable() {
									public void run() {
										if ("0".equals(resultCode)) DialogUtils.showDialog(AccountPackageSelect.this, "套餐变更成功");
										else DialogUtils.showDialog(AccountPackageSelect.this, MessageConvert.getMessage(resultCode));
									}
								});
							}
						}.start();
					}
				})
				.setNegativeButton("取消", new DialogInterface.OnClickListener(){
					// Cancel only closes the dialog and sends nothing.
					public void onClick(DialogInterface dialog, int whichButton){
						dialog.dismiss();
					}
				})
				.create().show();
			break;
		}
	}
}
