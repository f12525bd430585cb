/*
 * Binds the conference participant list to rows that each show a name, a number, a call-status
 * icon and an expandable panel of per-member action buttons. setMemberList copies the caller's
 * list into the adapter with the conference host moved to the front. getView then fills each
 * recycled row through a ConfListItem holder, whose refreshStatus picks the icon and, through
 * setMute and setCall, which buttons are visible. That choice depends on the member's call state,
 * the mute state and the conference status. Open panels are remembered by member number in
 * showOperationList, so they survive row recycling and list refreshes.
 */
package com.calvovex.ecm.display.adapter;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvovex.ecm.conference.Account;
import com.calvovex.ecm.conference.Conference;
import com.calvovex.ecm.conference.Conference.ConfMember;
import com.calvovex.ecm.contact.MeetingGroup;
import com.calvovex.ecm.display.R;
import com.calvovex.ecm.display.listener.MemberOperationListener;
import com.calvovex.ecm.service.config.ConfStatus;
import com.calvovex.ecm.utils.StringUtils;

import java.util.LinkedList;
import java.util.List;

public class ConferenceListAdapter extends BaseAdapter {

	/**
	 * 正在参加会议的人员清单，其中会议主持人始终放在首位，其他与会者排在其后
	 */
	private List<ConfMember> memberList = new LinkedList<ConfMember>();
	private Context context;
	private Account acc = Account.getInstance();
	private Conference conf = Conference.getInstance();
	private Handler callback;
	/**
	 * Holds the numbers of members whose panel is expanded. It is keyed by number rather than
	 * position, so an open panel follows its member when the list is reordered.
	 */
	private LinkedList<String> showOperationList = new LinkedList<String>();
	/**
	 * All five buttons are bound to a fresh listener every time a row is filled, whether or not
	 * they are currently visible.
	 */
	private int[] memberOprButtons = { R.id.memberMuteBtn, R.id.memberUnmuteBtn,
			R.id.memberCallBtn, R.id.memberHangupBtn, R.id.memberRemoveBtn };
	
	/**
	 * These are the subsets that setMute and setCall hide first, before choosing which ones to
	 * show.
	 */
	private int[] muteButs={R.id.memberMuteBtn, R.id.memberUnmuteBtn};
	private int[] callButs= {R.id.memberCallBtn, R.id.memberHangupBtn };
	

	public ConferenceListAdapter(Context vContext, Handler vHandler) {
		this.context = vContext;
		this.callback = vHandler;
	}


	@Override
	public int getCount() {
		return memberList.size();
	}

	@Override
	public Object getItem(int position) {
		return memberList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int vPosition, View vConvertView, ViewGroup vParent) {
		View convertView = vConvertView;
		final ConfMember tmpMember = memberList.get(vPosition);
		String tmpName;
		// Only a freshly inflated row gets a new holder; recycled rows reuse the one stored in
		// their tag.
		if (vConvertView == null) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.conf_member_list_item,
					null);
			ImageView		callStatusImg = (ImageView) convertView.findViewById(R.id.memberCallStatus);
			ViewGroup		oprArea		= (ViewGroup) convertView.findViewById(R.id.memberOperationArea);
			ViewGroup		memInfo		= (ViewGroup) convertView.findViewById(R.id.meberInfoArea);
			convertView.setTag(new ConfListItem(callStatusImg,oprArea,memInfo));
		}
		final ConfListItem item=(ConfListItem)convertView.getTag();
		/*
		 * 补全与会者姓名
		 */
		tmpName = tmpMember.getName();
		// A name that is empty or equals the placeholder string is resolved from MeetingGroup by
		// number, with the placeholder as the fallback, so unnamed members still show a contact
		// name when one is known.
		if (StringUtils.isEmpty(tmpName)
				|| tmpName.equals(context.getString(R.string.tempName)))
			tmpName = MeetingGroup.getContactName(tmpMember.getNumber(),
					context.getString(R.string.tempName));
		
		//填充基础信息
		item.setInfo(tmpName, tmpMember.getNumber());
		// 关闭成员控制面板
		item.memOpr.setVisibility(View.GONE);
		//更新呼叫状态
		item.refreshStatus(tmpMember.getStatus(), tmpMember.getMute(), tmpMember.getNumber());
		// 设置单击listener，以控制展开和关闭
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Toggles the panel. Opening records the number if it is absent; otherwise the
				// number is removed, so the next bind restores the same state.
				boolean isShown = (item.memOpr.getVisibility() == View.VISIBLE);
				item.memOpr
						.setVisibility(isShown ? View.GONE : View.VISIBLE);
				if (!isShown && !showOperationList.contains(tmpMember.getNumber())) {
					showOperationList.add(tmpMember.getNumber());
				} else {
					showOperationList.remove(tmpMember.getNumber());
				}
			}
		});
		// 根据展开记录，决定面板的开关
		item.memOpr
				.setVisibility(showOperationList.contains(tmpMember.getNumber()) ? View.VISIBLE
						: View.GONE);
		// 绑定操作按钮的点击事件
		MemberOperationListener memListener = new MemberOperationListener(context,
				callback, tmpMember, this);
		// The listener is rebuilt for each bind so the buttons act on the member now shown in this
		// recycled row.
		memListener.bind(memberOprButtons, item.memOpr);
		return convertView;
	}

	public List<ConfMember> getMemberList() {
		return memberList;
	}

	public void removeMemberCtrlPanel(String vNumber) {
		showOperationList.remove(vNumber);
	}

	public void removeAllMemberCtrlPanel() {
		showOperationList.clear();
	}

	
	/**
	 * The argument list is reordered in place and then copied, so the caller sees the same order.
	 * For example, [A, B, H] with host H becomes [H, A, B]; if no number matches the host, the
	 * order is kept.
	 */
	public void setMemberList(List<ConfMember> vMemberList) {
		memberList.clear();

		ConfMember host = null;
		for (int i = 0; i < vMemberList.size(); i++) {
			// The scan does not stop at a match, so if several entries share the host number the
			// last one is moved.
			if (vMemberList.get(i).getNumber().equals(conf.getHostNumber())) {
				host = vMemberList.get(i);
			}
		}

		if (host != null) {
			int hostIndex = vMemberList.indexOf(host);
			if (hostIndex >= 0) {
				host.copyStatusFrom(vMemberList.get(hostIndex));
				vMemberList.remove(hostIndex);
				vMemberList.add(0, host);
			}
		}

		memberList.addAll(vMemberList);
	}
	
	public class ConfListItem{
		private ViewGroup memOpr;
		private ViewGroup memInfo;
		private ImageView	callStatusImg;
		
		public ConfListItem(ImageView callStatusImg, ViewGroup vMemOpr,ViewGroup vMemInfo){
			this.callStatusImg	=	callStatusImg;
			this.memOpr	=	vMemOpr;
			this.memInfo= vMemInfo;
		}
		public void setInfo(String name,String number){
			TextView nameTx=(TextView)memInfo.findViewById(R.id.memberNameText);
			TextView numberTx=(TextView)memInfo.findViewById(R.id.memberNumberText);
			nameTx.setText(StringUtils.isEmpty(name)?context.getString(R.string.tempName):name);
			numberTx.setText(number);
		}
		
		
		/**
		 * 此处是根据通话状态和静音状态判别与会人员的状态。
		 * 以下是针对与会人员不同身份的在线、离线、静音、主持人状态的图像变换。
		 * @param callStatus
		 * @param muteStatus
		 * @param number
		 */
		public void refreshStatus(byte callStatus,byte muteStatus,String number){
			// Stays false when no host number is set, so every member then gets the member icons.
			boolean isHost = false;
			if (conf.getHostNumber() != null) {
				isHost = conf.getHostNumber().equals(number);
			}

			// 状态5按已接通处理
			if (callStatus == ConfStatus.PARTY_ONHOLD)
				callStatus = ConfStatus.PARTY_IN;

			// Icon choice: connected shows online or mute, depending on the mute flag; out shows
			// offline; calling shows the calling icon. Knock-door always shows the member offline
			// icon, and any other status leaves the icon from the previous bind.
			if (callStatus == ConfStatus.PARTY_IN) { // 如果是已接通的
				if (muteStatus == ConfStatus.PARTY_UNMUTE) {
					callStatusImg
							.setImageResource(isHost ? R.drawable.host_online_state
									: R.drawable.member_online_state);
				} else {
					callStatusImg
							.setImageResource(isHost ? R.drawable.host_mute_state
									: R.drawable.member_mute_state);
				}
			} else if (callStatus == ConfStatus.PARTY_OUT) {
				callStatusImg
						.setImageResource(isHost ? R.drawable.host_offline_state
								: R.drawable.member_offline_state);
			} else if (callStatus == ConfStatus.PARTY_CALLING) {
				if (isHost){
					callStatusImg
					.setImageResource(R.drawable.icon_host_calling);
				}else{
					callStatusImg
					.setImageResource(R.drawable.member_call_state);
				}
			} else if (callStatus == ConfStatus.PARTY_KNOCK_DOOR) {
				callStatusImg
						.setImageResource(R.drawable.member_offline_state);
			}
			// Mute buttons are offered only in a started conference and only for a connected
			// member, which after the mapping above includes members on hold.
			setMute(muteStatus,conf.getStatus()==ConfStatus.CONF_START && callStatus==ConfStatus.PARTY_IN);
			setCall(callStatus,number);
		}
		
		/**
		 * 此处做静音操作状态显隐处理
		 * @param isMute
		 * @param isMuteValid
		 */
		public void setMute(byte isMute,boolean isMuteValid){
			//判断图标状态，设置按钮隐显
			for(int i=0;i<muteButs.length;i++){
				// Both buttons are hidden first, so a recycled row never keeps a mute button left
				// from another member.
				memOpr.findViewById(muteButs[i])
				.setVisibility(View.GONE);
			}
			if(isMuteValid)
				if(isMute == ConfStatus.PARTY_MUTE)
					memOpr.findViewById(R.id.memberUnmuteBtn).setVisibility(View.VISIBLE);
				else
					memOpr.findViewById(R.id.memberMuteBtn).setVisibility(View.VISIBLE);
		}
		
		/**
		 * 此处做通话操作状态显隐处理
		 * @param callStatus
		 * @param number
		 */
		public void setCall(byte callStatus,String number){
			for(int i=0;i<callButs.length;i++){
				memOpr.findViewById(callButs[i])
				.setVisibility(View.GONE);
			}
			memOpr.findViewById(R.id.memberRemoveBtn).setVisibility(View.GONE);

			// In a started conference, a connected member gets only hang-up, and an out member
			// gets call plus remove. Any other state, such as calling, gets no call buttons and no
			// remove.
			if (conf.getStatus() == ConfStatus.CONF_START) {// 已建会状态下
				if (callStatus == ConfStatus.PARTY_IN) { // 如果是已接通的
					memOpr.findViewById(R.id.memberHangupBtn).setVisibility(
							View.VISIBLE);
				} else if (callStatus == ConfStatus.PARTY_OUT) {
					memOpr.findViewById(R.id.memberCallBtn).setVisibility(
							View.VISIBLE);
					// The local account's own number can never be removed, in either conference
					// state.
					if (number.equals(acc.getPhoneNumber())) {
						memOpr.findViewById(R.id.memberRemoveBtn)
								.setVisibility(View.GONE);
					} else {
						memOpr.findViewById(R.id.memberRemoveBtn)
								.setVisibility(View.VISIBLE);
					}
					memOpr.findViewById(R.id.memberUnmuteBtn).setVisibility(
							View.GONE);
					memOpr.findViewById(R.id.memberMuteBtn).setVisibility(
							View.GONE);
					
				}
			} else { // 建会中状态: 自己不可移除，其他与会人员可移除
				// Before the conference starts, call buttons stay hidden and only the remove
				// button can appear.
				if (number.equals(acc.getPhoneNumber())) {
					memOpr.findViewById(R.id.memberRemoveBtn).setVisibility(
							View.GONE);
				} else {
					memOpr.findViewById(R.id.memberRemoveBtn).setVisibility(
							View.VISIBLE);
				}
			}
		}
		
	}
}
