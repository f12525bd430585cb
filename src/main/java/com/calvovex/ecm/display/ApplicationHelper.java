/*
 * Help screen that loads a bundled HTML page into a WebView. initView posts a FILL message to the
 * handler, so the page loads on a later pass of the main looper. The back button and the back key
 * both return to the class named in "from_class", and the save button is hidden.
 */
package com.calvovex.ecm.display;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.calvovex.ecm.display.model.NavModel;

public class ApplicationHelper extends BaseActivity {

	private final int curNav = R.id.moreNav;
	private String fromClass = null;
	private WebView helpContent = null;
	/**
	 * Message code for loading the page. handleMessage ignores any other code.
	 */
	private final static int FILL = 0x0011;

	public Handler helper = new Handler(){
		@Override
		public void handleMessage(Message msg){
			super.handleMessage(msg);
			switch(msg.what){
			// helpContent is assigned in initView before the message is sent, so it is set when
			// this case runs.
			case FILL:
				helpContent.loadUrl("file:///android_asset/introduction.html");
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.application_helper);
		// bindListener runs before initView. fromClass is still null when the click listener is
		// attached, but it is read only on click, after initView has set it.
		bindListener();
		initView();
		initGlobal();
	}
	
	public void initGlobal(){
		NavModel.bindNav(this, R.id.moreNav);
	}
	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;
		switch (keyCode) {
		/**
		 * 軟件返回
		 */
		case KeyEvent.KEYCODE_BACK:
			fromClass = this.getIntent().getStringExtra("from_class");
			try {
				Intent intent = new Intent(this,Class.forName(fromClass));
				startActivity(intent);
				finish();
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
			break;
		default:
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	public void initView(){
		Intent fromIntent = getIntent();
		fromClass = fromIntent.getStringExtra("from_class");
		((TextView)findViewById(R.id.goBackBtn)).setText(fromIntent.getIntExtra("from",0));
		((TextView)findViewById(R.id.titleText)).setText(R.string.helpHeader);

		helpContent = (WebView)findViewById(R.id.contentText);
		// The Handler is created in a field initializer on the main thread, so handleMessage also
		// runs there, as the WebView requires.
		helper.sendEmptyMessage(FILL);
		
		super.initHeader();
	}

	public void bindListener(){
		findViewById(R.id.goBackBtn).setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				try {
					// When the class lookup fails, the exception is printed and the screen stays
					// open, because no extra finish follows here.
					Intent intent = new Intent(ApplicationHelper.this,Class.forName(fromClass));
					startActivity(intent);
					finish();
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
				}
			}
		});
		// initHeader, called later from initView, still measures and resizes this hidden button.
		findViewById(R.id.saveBtn).setVisibility(View.GONE);
	}
}
