/*
 * Feedback screen where the user types a message and a contact email. Saving joins the two texts
 * and sends them through UpdateAction.userFeadBack on a background thread, then handles the reply
 * on the UI thread, showing either a success notice or the message mapped from the result code.
 * The on-screen back button always goes to MoreInfo, while the hardware back key returns to the
 * activity named in the "from_class" extra.
 */
package com.calvovex.ecm.display;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.calvovex.ecm.conference.Account;
import com.calvovex.ecm.conference.Conference;
import com.calvovex.ecm.display.model.NavModel;
import com.calvovex.ecm.service.action.UpdateAction;
import com.calvovex.ecm.service.config.ConfStatus;
import com.calvovex.ecm.service.config.MessageConvert;
import com.calvovex.ecm.service.config.ServiceConfig;
import com.calvovex.ecm.utils.DialogUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class UserFeadBack extends BaseActivity implements View.OnClickListener {
  private static final int curNav = R.id.moreNav;
  
  private Conference conf = Conference.getInstance();
  /**
   * Set from the "from_class" extra in initView and read again in onKeyDown before use.
   */
  private String fromClass = null;
  
  private EditText feadback = null;
  private EditText contact_email = null;
  
  private UpdateAction updateAction = new UpdateAction();
  
  /**
   * The current account singleton is sent with the feedback so the request is tied to the
   * signed-in user.
   */
  private Account acc = Account.getInstance();

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.user_feadback);
    initGlobal();
    initView();
    bindListener();
  }
  
  public void initGlobal(){
    NavModel.bindNav(this, curNav);
  }
  
  public void initView(){
    Intent it = getIntent();
    // "from" carries a string resource id that becomes the back button's label.
    fromClass = it.getStringExtra("from_class");
    ((TextView) findViewById(R.id.goBackBtn))
          .setText(it.getIntExtra("from", 0));
    ((TextView) findViewById(R.id.saveBtn))
          .setText(R.string.saveFeadBack);
    ((TextView) findViewById(R.id.titleText)).setText(R.string.userFeadback);
    feadback = (EditText) findViewById(R.id.userFeadback);
    contact_email = (EditText) findViewById(R.id.userEmail);
    super.initHeader();
  }
  
  public void bindListener(){
    findViewById(R.id.goBackBtn).setOnClickListener(this);
    findViewById(R.id.saveBtn).setOnClickListener(this);
  }
  
  public void goBack(){
    Intent intent = new Intent(this, MoreInfo.class);
    startActivity(intent);
    finish();
  }
  
  /**
   * If the class name cannot be loaded, the exception is printed, the key is still consumed, and
   * the screen stays open.
   */
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    boolean isReturned = false;
    switch (keyCode) {
    case KeyEvent.KEYCODE_BACK:
      fromClass = getIntent().getStringExtra("from_class");
      try {
        Intent intent = new Intent(this, Class.forName(fromClass));
        startActivity(intent);
        finish();
      } catch (ClassNotFoundException e) {
        e.printStackTrace();
      }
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
      case R.id.saveBtn :
        // Feedback shorter than two characters, such as "a", shows feadbackNoMsg, and the break
        // stops the case before any request is sent.
        if(feadback.getText().toString().length() < 2 ||
              feadback.getText().toString() == null){
          DialogUtils.showDialog(this, R.string.feadbackNoMsg);
          break;
        }
        // Feedback and email are joined with "###"; feedback "Nice app" with an empty email field
        // becomes "Nice app###".
        StringBuffer msg = new StringBuffer();
        msg.append(feadback.getText().toString());
        msg.append("###");
        msg.append(contact_email.getText().toString());
        // Sent from a background thread; the reply is handled on the UI thread.
        new Thread() {
          public void run() {
            // The request is a blocking network call, so it runs here. Its reply string is then
            // passed back to the UI thread to update dialogs and fields.
            final String resultJSON = updateAction.userFeadBack(acc, msg);
            runOnUiThread(new Runnable() {
              public void run() {
                try {
                  // Parsed only as a check: a response that is not JSON throws, and its text is
                  // shown as a code.
                  new JSONObject(resultJSON);
                  String code = ServiceConfig.getResultCode(resultJSON);
                  // Only code "0" counts as success; the fields are cleared only then, so any other
                  // code keeps the typed text and shows its message.
                  if(ConfStatus.SUCCESS.equals(code)){
                    DialogUtils.showMessage(UserFeadBack.this, R.string.feadbackSucc);
                    feadback.getText().clear();
                    contact_email.getText().clear();
                  } else {
                    // MessageConvert turns the non-success code into the text shown to the user.
                    DialogUtils.showDialog(UserFeadBack.this, MessageConvert.getMessage(code));
                  }
                } catch (JSONException e) {
                  e.printStackTrace();
                  DialogUtils.showDialog(UserFeadBack.this, MessageConvert.getMessage(resultJSON));
                }
              }
            });
          }
        }.start();
        
    }
  }
  
}
