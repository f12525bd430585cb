/*
 * Menu screen for sharing the app itself. One option opens the messaging app with a preset SMS
 * text, and another opens ShareToWeiboContent. The back button and the hardware back key both
 * return to MoreInfo. onCreate inflates the layout before binding the navigation header and the
 * click listeners.
 */
package com.calvovex.ecm.display;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.calvovex.ecm.conference.Conference;
import com.calvovex.ecm.display.model.NavModel;

public class SoftwareShareToFriends extends BaseActivity implements View.OnClickListener {

  private static final int curNav = R.id.moreNav;
  
  private Conference conf = Conference.getInstance();

  private static final String FROM = "xweibo";
  
  private static final String URL_ACTIVITY_CALLBACK = "weiboandroidsdk://TimeLineActivity";
  
  private String username = "";
  private String password = "";
  private String fromClass = null;
  
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.software_share_main);
    initGlobal();
    initView();
    bindListener();
  }

  /**
   * 绑定导航头
   */
  public void initGlobal(){
    NavModel.bindNav(this, curNav);
  }
  
  public void initView(){
    ((TextView) findViewById(R.id.goBackBtn))
          .setText(R.string.goBack);
    ((TextView) findViewById(R.id.titleText)).setText(R.string.shareSoftware);
    super.initHeader();
  }
  
  public void bindListener(){
    findViewById(R.id.goBackBtn).setOnClickListener(this);
    findViewById(R.id.shareToFriends).setOnClickListener(this);
    findViewById(R.id.shareToSinaWeibo).setOnClickListener(this);
    findViewById(R.id.shareToTencentWeibo).setOnClickListener(this);
  }
  
  public void goBack(){
    Intent intent = new Intent(this, MoreInfo.class);
    startActivity(intent);
    finish();
  }
  
  /**
   * Back always opens MoreInfo, whatever screen came before, and consumes the key; other keys go
   * to BaseActivity.
   */
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    boolean isReturned = false;
    switch (keyCode) {
    case KeyEvent.KEYCODE_BACK:
      Intent intent = new Intent(this, MoreInfo.class);
      startActivity(intent);
      finish();
      isReturned = true;
      break;
    default:
      isReturned = super.onKeyDown(keyCode, event);
    }
    return isReturned;
  }

  @Override
  public void onClick(View v) {
    switch(v.getId()){
      case R.id.goBackBtn :
        goBack();
        finish();
        break;
      case R.id.shareToFriends :
        // ACTION_VIEW with the MIME type "vnd.android-dir/mms-sms" opens the messaging app, and
        // the "sms_body" extra fills in the text from R.string.SmsContent. This screen stays open
        // underneath.
        Intent it = new Intent(Intent.ACTION_VIEW);
        String sendcontent=getResources().getString(R.string.SmsContent);
        it.putExtra("sms_body",sendcontent);  
        it.setType("vnd.android-dir/mms-sms");
        startActivity(it);
        break;
      case R.id.shareToSinaWeibo :
          // Passes its own back label and class name as "from" and "from_class", so
          // ShareToWeiboContent's back navigation can recreate this screen. This screen finishes
          // because it will be started again on return.
          Intent intent = new Intent(this, ShareToWeiboContent.class);
          intent.putExtra("from", R.string.goBack);
          intent.putExtra("from_class", SoftwareShareToFriends.class.getName());
          startActivity(intent);
          finish();
          break;
      case R.id.shareToTencentWeibo :
        
        break;
    }
  }
 
}
