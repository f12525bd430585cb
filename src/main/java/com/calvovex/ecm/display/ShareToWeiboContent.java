/*
 * Screen for sharing to Sina Weibo, reached from another activity that passes two extras: "from",
 * a string resource id used as the back button's label, and "from_class", the fully qualified name
 * of the activity to return to. The next button hands the share to ShareToSinaWeibo. onCreate
 * inflates the layout before initGlobal and initView, because both look up views in it.
 */
package com.calvovex.ecm.display;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.calvovex.ecm.conference.Conference;
import com.calvovex.ecm.display.model.NavModel;
import com.calvovex.ecm.share.ShareToSinaWeibo;

public class ShareToWeiboContent extends BaseActivity implements View.OnClickListener{
  private static final int curNav = R.id.moreNav;
  
  private Conference conf = Conference.getInstance();
  private String fromClass = null;
  private Button shareButton = null;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.share_to_weibo);
    initGlobal();
    initView();
    bindListener();
  }
  
  public void initGlobal(){
    NavModel.bindNav(this, curNav);
  }
  
  public void initView(){
    Intent it = getIntent();
    // Both the back button and the hardware back key rebuild the caller from this class name
    // through Class.forName.
    fromClass = it.getStringExtra("from_class");
    ((TextView) findViewById(R.id.goBackBtn))
          .setText(it.getIntExtra("from", 0));
    ((TextView) findViewById(R.id.titleText)).setText(R.string.shareContents);
    // Kept as a field, though the click listener is attached by id in bindListener.
    shareButton = (Button) findViewById(R.id.ButtonNext);
    super.initHeader();
  }
  
  public void bindListener(){
    findViewById(R.id.goBackBtn).setOnClickListener(this);
    findViewById(R.id.ButtonNext).setOnClickListener(this);
  }
  
  /**
   * Recreates the calling activity from fromClass, then finishes this screen so it is not left
   * underneath.
   */
  public void goBack(){
    Intent intent = null;
    try {
      intent = new Intent(this, Class.forName(fromClass));
    } catch (ClassNotFoundException e) {
      e.printStackTrace();
    }
    startActivity(intent);
    finish();
  }
  
  /**
   * The back key repeats goBack's navigation and consumes the event; every other key goes to
   * BaseActivity.
   */
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    boolean isReturned = false;
    switch (keyCode) {
    case KeyEvent.KEYCODE_BACK:
      Intent intent = null;
      try {
        intent = new Intent(this, Class.forName(fromClass));
      } catch (ClassNotFoundException e) {
        e.printStackTrace();
      }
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
      case R.id.ButtonNext :
        // A new ShareToSinaWeibo instance is built on each click, with this activity as its
        // context.
        ShareToSinaWeibo weiboShare = new ShareToSinaWeibo(this);
        weiboShare.share();
    }
  }
  
}
