/*
 * Turns taps on the conference control buttons into mute, unmute, super-mute, lock, unlock, record
 * and stop-record requests on the shared Conference and Account singletons. Any code other than
 * success is shown in a dialog, and the handler is then told to refresh.
 */
package com.calvovex.ecm.display.listener;

import android.app.Activity;
import android.os.Handler;
import android.view.View;

import com.calvovex.ecm.conference.Account;
import com.calvovex.ecm.conference.Conference;
import com.calvovex.ecm.display.ConferenceRoom;
import com.calvovex.ecm.display.R;
import com.calvovex.ecm.service.action.ConfControlAction;
import com.calvovex.ecm.service.config.ConfStatus;
import com.calvovex.ecm.service.config.MessageConvert;
import com.calvovex.ecm.utils.DialogUtils;

public class ConfOperationListener implements View.OnClickListener{
    private Activity context = null;
    private Handler callback = null;
    private ConfControlAction confControl = null;
    private Conference conf = null;
    private Account acc = null;
    /**
     * Both singletons are fetched once here, so every later click reuses these references.
     */
    public ConfOperationListener(Activity context, Handler callback)
    {
    	this.context = context;
    	this.callback = callback;
    	conf  = Conference.getInstance();
    	confControl = new ConfControlAction();
    	acc = Account.getInstance();
    }
	@Override
	public void onClick(View v) {
		// Stays null for an id not in the switch, so no dialog is shown for that click.
		String resultCode = null;
		switch(v.getId())
        {
		   case R.id.confMuteBtn:
			   resultCode = confControl.mute(conf, acc);
			   break;
		   case R.id.confUnmuteBtn:
			   resultCode = confControl.unmute(conf, acc);
			   break;
		   case R.id.confSuperMuteBtn:
			   resultCode = confControl.superMute(conf, acc);
			   break;
		   case R.id.confLockBtn:
			   resultCode = confControl.lock(conf, acc);
			   break;
		   case R.id.confUnlockBtn:
			   resultCode = confControl.unlock(conf, acc);
			   break;
		   case R.id.confRecordBtn:
			   resultCode = confControl.record(conf, acc);
			   break;
		   case R.id.confStopRecrodBtn:
			   resultCode = confControl.recordTerminate(conf, acc);
			   break;
			default:
        }
		if(resultCode!=null && !ConfStatus.SUCCESS.equals(resultCode)){
			DialogUtils.showDialog(context,MessageConvert.getMessage(resultCode));
		}
		// Sent after every click, whether the request failed or the id was unknown, so the room
		// screen re-reads conference state each time.
		callback.sendEmptyMessage(ConferenceRoom.CONF_OPR);
	}
}
