/*
 * Account settings menu that routes to three sub-screens (user info, password and host number) and
 * back to MoreInfo. Each route passes "from", a back-label string resource, and "from_class", this
 * class's name, so the sub-screen can return here. Each route then finishes this activity.
 */
package com.calvovex.ecm.display;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.calvovex.ecm.conference.Conference;
import com.calvovex.ecm.display.model.NavModel;

public class AccountSystemSet extends BaseActivity implements View.OnClickListener {

	private final static int curNav = R.id.moreNav;
	private Conference conf = Conference.getInstance();
	private String fromClass = null;

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.system_set_main);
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
        ((TextView)findViewById(R.id.goBackBtn)).setText(R.string.goBack);
        ((TextView)findViewById(R.id.titleText)).setText(R.string.sysSetHeader);

        // super init subclass components
        super.initHeader();
    }
    
    public void bindListener(){
        findViewById(R.id.goBackBtn).setOnClickListener(this);
        findViewById(R.id.accountPasswordSet).setOnClickListener(this);
        findViewById(R.id.sysSetHostNumItem).setOnClickListener(this);
        findViewById(R.id.accountUserInfoSet).setOnClickListener(this);
    }
    
    public void goBack(){
		// The return target is fixed to MoreInfo and is not read from an intent extra, unlike the
		// sub-screens.
		Intent intent = new Intent(this,MoreInfo.class);
		startActivity(intent);
		finish();
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = true;
        switch (keyCode) {
        /**
         * 軟件返回
         */
        case KeyEvent.KEYCODE_BACK:
			// The back key goes to the same fixed target as goBack, so both exits behave alike.
			Intent intent = new Intent(this,MoreInfo.class);
			startActivity(intent);
			finish();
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
			finish();
			break;
		case R.id.accountUserInfoSet:
			Intent userIntent = new Intent(this,AccountUserInfoSet.class);
			userIntent.putExtra("from", R.string.goBack);
			// The name must be fully qualified because the target screen resolves it with
			// Class.forName to navigate back.
			userIntent.putExtra("from_class", AccountSystemSet.class.getName());
			startActivity(userIntent);
			// Finishing here means returning to this screen always goes through a new start from
			// the sub-screen's from_class.
			finish();
			break;
		case R.id.accountPasswordSet:
			Intent passwordIntent = new Intent(this,AccountPasswordSet.class);
			passwordIntent.putExtra("from", R.string.goBack);
			passwordIntent.putExtra("from_class", AccountSystemSet.class.getName());
			startActivity(passwordIntent);
			finish();
			break;
		case R.id.sysSetHostNumItem:
			Intent hostNumIntent = new Intent(this,AccountSetHostNum.class);
			hostNumIntent.putExtra("from", R.string.goBack);
			// AccountSetHostNum reads this extra in both initView and its back-key handler.
			hostNumIntent.putExtra("from_class", AccountSystemSet.class.getName());
			startActivity(hostNumIntent);
			finish();
			break;
			
		}
	}
}
