/*
 * Handles taps on one participant's control panel: call, hang up, mute, unmute and remove, each
 * sent through MemberControlAction with the account singleton. Each listener is tied to one member
 * and to the list adapter that shows it, and bind attaches it to the panel's buttons. Calls may be
 * capped by a counter shared on the Conference singleton, and removals update the local member
 * list. Failures surface as dialogs before the panel is hidden.
 */
package com.calvovex.ecm.display.listener;

import android.content.Context;
import android.os.Handler;
import android.view.View;

import com.google.code.microlog4android.Logger;
import com.google.code.microlog4android.LoggerFactory;
import com.calvovex.ecm.conference.Account;
import com.calvovex.ecm.conference.Conference;
import com.calvovex.ecm.crash.CrashApplication;
import com.calvovex.ecm.display.ConferenceRoom;
import com.calvovex.ecm.display.R;
import com.calvovex.ecm.display.adapter.ConferenceListAdapter;
import com.calvovex.ecm.service.action.MemberControlAction;
import com.calvovex.ecm.service.config.ConfStatus;
import com.calvovex.ecm.service.config.MessageConvert;
import com.calvovex.ecm.utils.DialogUtils;

import java.util.ArrayList;

public class MemberOperationListener implements View.OnClickListener {

	private static final String TAG = "MemberOperationListener";
	private static final Logger  vlog = LoggerFactory
			.getLogger(TAG);
	private Conference.ConfMember member = null;
	private Context context = null;
	private MemberControlAction memberAction = null;
	private Account acc = null;
	private ConferenceListAdapter adapter = null;
	private Conference conf = Conference.getInstance();
	public  Handler callback;

	public MemberOperationListener(Context context, Handler callback,
			Conference.ConfMember meber, ConferenceListAdapter adapter) {
		member = meber;
		this.context = context;
		memberAction = new MemberControlAction();
		acc = Account.getInstance();
		this.adapter = adapter;
		this.callback = callback;
	}

	/**
	 * Every id must resolve to a view under viewParent, since the lookup result is used directly.
	 */
	public void bind(int[] viewIds, View viewParent) {
		for (int i : viewIds) {
			viewParent.findViewById(i).setOnClickListener(this);
		}
	}

	@Override
	public void onClick(View v) {
		adapter.removeMemberCtrlPanel(member.getNumber());
		vlog.debug("点击参会者");	
		String resultCode = null;
		switch(v.getId())
        {
		   case R.id.memberCallBtn:
			   //呼叫有人数限制
			   if (acc.getAccountType().endsWith("13")) {
				// ++，呼叫失败再--	
				conf.tempOutCallCount++;
				if(( conf.partyInCount + conf.partyCallingCount + conf.tempOutCallCount) > 5){
					DialogUtils.showDialog(context, R.string.moreThanTopAttandee);
					conf.tempOutCallCount--;
					// Leaving the switch here skips the recent-contacts update, and resultCode
					// stays null, so only the limit dialog appears.
					break;
				   }	
				resultCode = memberAction.callMember(member, acc);
				if(resultCode != null && !ConfStatus.SUCCESS.equals(resultCode)){
					// 减去
					conf.tempOutCallCount--;
				}
			   }else{
				   resultCode = memberAction.callMember(member, acc);
			   }
			   //更新到最近联系人
			   ArrayList<Conference.ConfMember> contactlist = new ArrayList<Conference.ConfMember>();
			   contactlist.add(member);
			   CrashApplication.getDatabaseHelper().updateLatestContacts(contactlist);
			   adapter.notifyDataSetChanged();
			   break;
		   case R.id.memberHangupBtn:
			   resultCode = memberAction.hangup(member, acc);
			   break;
		   case R.id.memberMuteBtn:
			   resultCode = memberAction.mute(member, acc);
			   break;
		   case R.id.memberUnmuteBtn:
			   resultCode = memberAction.unmute(member, acc);
			   break;
		   case R.id.memberRemoveBtn:
				// 会议状态为0时只在本地移除
				if (Conference.getInstance().getStatus() == ConfStatus.CONF_END) {
					Conference confInfo = Conference.getInstance();					
					confInfo.removeMember(member.getNumber());
				} else {
					resultCode = memberAction.remove(member, acc);
					// These two codes still count as success, so the member is removed locally and
					// the adapter gets the refreshed list.
					if (resultCode.equals(ConfStatus.DEL_LOCAL_PARTY) || resultCode.equals(ConfStatus.NO_CONF_INFO_ERROR)) {
						resultCode = ConfStatus.SUCCESS;
					}
					if (ConfStatus.SUCCESS.equals(resultCode)) {
						Conference confInfo = Conference.getInstance();
						confInfo.removeMember(member.getNumber());
						adapter.setMemberList(Conference.getInstance()
								.getMemberList());
					}
				}
				callback.sendEmptyMessage(ConferenceRoom.UPDATE_CONF);
			   break;
			default:
        }
		//错误返回值不为0
		if(resultCode!=null && !ConfStatus.SUCCESS.equals(resultCode)){
			DialogUtils.showDialog(context,MessageConvert.getMessage(resultCode));
		}
		((View)v.getParent()).setVisibility(View.GONE);
	}

}
