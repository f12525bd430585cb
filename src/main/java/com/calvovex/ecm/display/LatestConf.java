/*
 * Lists the current account's latest conference records, taken from the application database
 * helper, in reverse of the order the helper returns them, with the home item marked in the
 * navigation bar. Both the back key and the back button open ConferenceGuide and finish this
 * screen.
 */
package com.calvovex.ecm.display;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.calvovex.ecm.conference.ConfContact;
import com.calvovex.ecm.crash.CrashApplication;
import com.calvovex.ecm.display.adapter.LatestConfAdapter;
import com.calvovex.ecm.display.model.NavModel;

import java.util.LinkedList;
import java.util.List;

public class LatestConf extends BaseActivity implements View.OnClickListener{
	/**
	 * Navigation item id handed to NavModel.bindNav to select this screen's tab.
	 */
	private final int curNav = R.id.homeNav;
	private LatestConfAdapter confslistAdapter;
	private ListView confsListView = null;
	private List<ConfContact> listContent = new LinkedList<ConfContact>();
	
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.conf_latest_main);
		initGlobal();
		bindListener();
		initView();
	}
	
	private void bindListener() {
		findViewById(R.id.goBackBtn).setOnClickListener(this);
	}

	public void initGlobal() {
		NavModel.bindNav(this, curNav);
	}
	
	private void initView(){
		confsListView = (ListView)findViewById(R.id.confslist);
		// Read once, from onCreate; the list is not refreshed while this screen stays open.
		List<ConfContact> listTmp = CrashApplication.getDatabaseHelper().getLatestConfMsgByAccount();
		int totalNumberTmp = listTmp.size();
		// newest entries first
		for (int i = totalNumberTmp - 1; i >= 0; i--) {
			// Example: if the helper returns [A, B, C], the loop runs i = 2, 1, 0 and listContent
			// becomes [C, B, A].
			listContent.add(listTmp.get(i));
		}
		confslistAdapter = new LatestConfAdapter(this);
		confsListView.setAdapter(confslistAdapter);
		confslistAdapter.setConfList(listContent);
		confslistAdapter.notifyDataSetChanged();
	}

	public boolean onTouch(View v, MotionEvent event) {
		return false;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    boolean result = false;
	    
	    switch (keyCode) {
	    case KeyEvent.KEYCODE_BACK:
	    	Intent intent = new Intent(LatestConf.this, ConferenceGuide.class);
	    	startActivity(intent);
	    	finish();
	         // Returning true consumes the back key, so the default back handling does not also
	         // run after ConferenceGuide is started.
	         result = true;
	         break;
	    default:
	         result = super.onKeyDown(keyCode, event);
	         break;
	    }
	    return result;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.goBackBtn:
	    	Intent intent = new Intent(LatestConf.this, ConferenceGuide.class);
	    	startActivity(intent);
	    	finish();
			break;
		default:
			break;
		}
		
	}

}
