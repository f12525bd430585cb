/*
 * Wires the four-tab bottom navigation bar. bindNav gives every tab the same touch listener and
 * shows the focused icon only on the current tab. NavTouchListener opens the tapped tab's screen
 * and closes the current one. A touch is acted on only at press and is never consumed, and an
 * expired session goes to the quit dialog instead of navigating.
 */
package com.calvovex.ecm.display.model;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.calvovex.ecm.conference.Account;
import com.calvovex.ecm.display.ConferenceGuide;
import com.calvovex.ecm.display.ConferenceRoom;
import com.calvovex.ecm.display.ContactGroupSelect;
import com.calvovex.ecm.display.MoreInfo;
import com.calvovex.ecm.display.R;
import com.calvovex.ecm.utils.DialogUtils;

public class NavModel {
	private static final int NAV_SIZE = 4;
	public static final int nav_focus=R.drawable.nav_focus_bg;
    public static final int[] navs={R.id.homeNav,R.id.confNav,R.id.contactNav,R.id.moreNav};
    /**
     * Rows follow the order of navs: column 0 is the normal icon and column 1 the focused one.
     */
    public static final int[][] navBgs ={
       {R.drawable.nav_home,R.drawable.nav_home_focus},
       {R.drawable.conf_nav,R.drawable.conf_nav_focus},
       {R.drawable.contact_nav,R.drawable.contact_nav_focus},
       {R.drawable.more_nav,R.drawable.more_nav_focus}
    };
    public static void bindNav(final Activity context, int curNavRes){
    	View navPanel=context.findViewById(R.id.navBar);
    	View.OnTouchListener navListener=new NavTouchListener(context, navPanel.findViewById(curNavRes));
		for(int i=0;i<NAV_SIZE;i++){
			int nav=navs[i];
			ViewGroup navView=(ViewGroup)navPanel.findViewById(nav);
			ImageView firstChild = (ImageView)navView.getChildAt(0);
			if(nav!=curNavRes){
				navView.setOnTouchListener(navListener);
				firstChild.setImageResource(navBgs[i][0]);
				// Only non-current tabs lose their background, so the current tab keeps the
				// highlight its layout gives it.
				navView.setBackgroundDrawable(null);
			}else {
				navView.setOnTouchListener(navListener);
				firstChild.setImageResource(navBgs[i][1]);
			}
		}
    }
   public static class NavTouchListener implements View.OnTouchListener{
	   private Context context = null;
	   private View currentNavView = null;
	   /**
	    * context must be an Activity, because doAction casts it to check and finish the current
	    * screen.
	    */
	   public NavTouchListener(Context context,View currentNavView){
		 this.context = context;
		 this.currentNavView = currentNavView;
	   }
       public void doAction(View v){
			v.requestFocus();
			Intent intent=null;
	       	switch (v.getId()) {
			  case R.id.homeNav:
			  {
				intent = new Intent(context, ConferenceGuide.class);
				break;
			  }
			  case R.id.confNav:{
				intent = new Intent(context, ConferenceRoom.class);
				break;
			  }
			  case R.id.contactNav:{
				intent = new Intent(context, ContactGroupSelect.class);
				break;
			  }
			  case R.id.moreNav:
			  {
				intent = new Intent(context, MoreInfo.class);
				break;
			  }
			}
			//避免重复点击启动新界面
			if( intent != null && !((Activity)context).isFinishing()){
				//恢复背景
				currentNavView.setBackgroundDrawable(null);
				context.startActivity(intent);
				((Activity)context).finish();	
			}
       }
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		
		switch(event.getAction() & MotionEvent.ACTION_MASK )
		{		
	      case MotionEvent.ACTION_DOWN:
	    	// Session过期
	  		if (!Account.isSessionValid()) {
			   //退出程序跳转
			   DialogUtils.quit(context, Account.getInstance(), false, R.string.sessionInvalidMsg);
			} else {
			   doAction(v);
			}
	    	break; 
	    }	
		// Returning false leaves the event to the view's own handling.
		return false;
	}
	   
   }
}
