/*
 * Activity that, when created, only requests a window without a title bar and sets no content
 * view.
 */
package com.calvovex.ecm.display;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;

public class UpdateActivity extends Activity {

	private UpdateManager mUpdateManager = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	}

}
