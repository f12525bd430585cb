/*
 * Common parent of the app's screens. onCreate sets a window animation and removes the title bar,
 * then calls DialogUtils.quit when the account session is no longer valid. initHeader sizes the
 * header's save and back buttons. The default back key asks to quit with logout, and the options
 * menu adds one help item that opens FlingHelp.
 */
package com.calvovex.ecm.display;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;

import com.calvovex.ecm.conference.Account;
import com.calvovex.ecm.utils.DialogUtils;

/**
 * 此类定义框架基本的父类，所有的Activity必须继承自此类
 */
public class BaseActivity extends Activity {

	// menu
	private static final int APP_HELP = Menu.FIRST;
	private static final int APP_ABOUT = Menu.FIRST+1;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        // The window feature request below must come before setContentView. Subclasses call
        // setContentView after super.onCreate, so the order holds.
        super.onCreate(savedInstanceState);
        
		/**
		 * 设置私有的Animation
		 */
		getWindow().setWindowAnimations(R.anim.fade_anim);
		
		/**
		 * 除去默认的Title
		 */
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		/**
		 * 帐号是否有效
		 */
		if(!Account.isSessionValid()){
			// Passes false with the session-invalid message. The back-key path passes true with a
			// confirm-to-quit message instead.
			DialogUtils.quit(this,Account.getInstance(),false,R.string.sessionInvalidMsg);
		}
    }
	
	/**
	 * @desc 顶端的关闭与保存按钮自适应
	 */
	public void initHeader(){
		// adjust header button width
        View header = findViewById(R.id.headerArea);
        
        // Screens without headerArea are skipped. Screens that have it must also have both saveBtn
        // and goBackBtn.
        if(null != header){
	        DisplayMetrics dm = getResources().getDisplayMetrics();
	        View saveView = findViewById(R.id.saveBtn);
	        // Width is the measured width plus 20 scaled-density units. For example, a measured
	        // width of 100 at scaledDensity 2 gives 100 + 40 = 140 pixels.
	        saveView.getLayoutParams().width = (int)(DialogUtils.getProperWidth(this,saveView)+2*10*dm.scaledDensity);
	        View backView = findViewById(R.id.goBackBtn);
	        // Width is the measured width times 6/5 plus 20 scaled-density units. For example, a
	        // measured width of 100 at scaledDensity 2 gives 120 + 40 = 160 pixels.
	        backView.getLayoutParams().width = (int)(DialogUtils.getProperWidth(this,findViewById(R.id.goBackBtn))*6*1.0/5+20*dm.scaledDensity);
        }
	}
	
	/**
	 * 覆盖按键返回事件
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;
		switch (keyCode) {
		/**
		 * 登出再退出
		 */
		case KeyEvent.KEYCODE_BACK:
			// Screens that override onKeyDown replace this quit prompt with their own back
			// navigation.
			DialogUtils.quit(this, Account.getInstance(), true,R.string.confirmToQuitMsg);
			break;
		default:
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}
	
    /**
     * 加载更多选项Menu
     */
    @Override 
    public boolean onCreateOptionsMenu(Menu menu){
    	super.onCreateOptionsMenu(menu);
    	MenuItem itemHelp = menu.add(Menu.NONE,APP_HELP,Menu.NONE,R.string.appHelpGuide);
    	itemHelp.setIcon(R.drawable.help);
    	// Sets '0' as the numeric shortcut and 'h' as the alphabetic shortcut.
    	itemHelp.setShortcut('0','h');
    	return true;
    }
    
    /**
     * 更多选项监听事件 
     */
    @Override 
    public boolean onOptionsItemSelected(MenuItem item){
    	super.onOptionsItemSelected(item);
    	// Returns true only for the help item. Any other item id leaves result false.
    	boolean result = false;
        switch(item.getItemId()){
        case APP_HELP:
        	/**
        	 * 跳转到帮助页面
        	 */
        	Intent intent = new Intent(this,FlingHelp.class);
			startActivity(intent);
			finish();
        	result = true;
        	break;
        }
    	return result;
    }
}
