/*
 * Shows the conference member list and drives one conference from setup through start and end,
 * using the shared Conference and Account singletons as its state. Screen updates go through the
 * handler: UPDATE_CONF syncs the host entry and the adapter, then posts REFRESH_CONF_CTRL_AREA.
 * That second step sets the start/end buttons, the top tool area, the tools popup and the
 * knock-door popup from conf.getStatus(). ConferenceRefresh is started once layout is done, with
 * this handler as its callback, and is terminated in finish(). Waiting callers are shown one at a
 * time: showKnowDoor posts KNOCK_DOOR, and KnockDoorListenter handles the popup's buttons and
 * queues the next caller.
 */
package com.calvovex.ecm.display;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.google.code.microlog4android.Logger;
import com.google.code.microlog4android.LoggerFactory;
import com.calvovex.ecm.conference.Account;
import com.calvovex.ecm.conference.Conference;
import com.calvovex.ecm.contact.MeetingGroup;
import com.calvovex.ecm.crash.CrashApplication;
import com.calvovex.ecm.display.adapter.ConferenceListAdapter;
import com.calvovex.ecm.display.listener.ConfOperationListener;
import com.calvovex.ecm.display.model.ConferenceRefresh;
import com.calvovex.ecm.display.model.NavModel;
import com.calvovex.ecm.service.action.ConfControlAction;
import com.calvovex.ecm.service.action.MemberControlAction;
import com.calvovex.ecm.service.config.ConfStatus;
import com.calvovex.ecm.service.config.Constants;
import com.calvovex.ecm.service.config.MessageConvert;
import com.calvovex.ecm.utils.DialogUtils;
import com.calvovex.ecm.utils.PreferenceUtils;
import com.calvovex.ecm.utils.StringUtils;
import com.calvovex.ecm.utils.ValidateUtils;

public class ConferenceRoom extends BaseActivity implements View.OnClickListener, View.OnTouchListener {
	/**
	 * TAG is a compile-time constant, so its value is inlined here even though it is declared on
	 * the next line.
	 */
	private static final Logger vlog = LoggerFactory.getLogger(ConferenceRoom.TAG);
	private static final String TAG = "ConferenceRoom";
	private ConferenceListAdapter confAdapter;

	private ListView confList;

	/**
	 * Navigation id passed to NavModel.bindNav in initGlobal to tie the shared navigation bar to
	 * this screen.
	 */
	private final int curNav = R.id.confNav;

	public static boolean isClearConfList=false;

	/**
	 * Values for Message.what handled by handler; they are public so code that is given the
	 * handler can post them.
	 */
	public static final byte UPDATE_CONF = 17;

	public static final byte SHOW_MSG = 18;

	public static final byte SHOW_ERROR = 19;

	public static final byte REFRESH_CONF_CTRL_AREA = 20;

	public static final byte SHOW_PHONE_SET = 21;

	public static final byte CONF_OPR = 22;

	public static final byte CONF_CLEAR = 23;

	public static final byte KNOCK_DOOR = 24;
	
	public static final byte CHECK_NETWORK=25;

	public static final byte SHOW_NETWORK_ERROR=26;

	/**
	 * Notification id used by showUpdateNotification; posting again with the same id replaces the
	 * earlier notification instead of adding another.
	 */
	private static final int CUSTOM_VIEW_ID = 27;
	
	/**
	 * Bundle key for the string result code carried by a SHOW_ERROR message.
	 */
	public static final String STR_RES_CODE = "returnCode";

	/**
	 * Bundle key for the int string-resource id of the message that SHOW_ERROR displays.
	 */
	public static final String STR_RES_MESSAGE = "showMessage";

	/**
	 * Buttons of the tools popup; bindListener gives every one of them the same
	 * ConfOperationListener.
	 */
	private final int[] confTools = { R.id.confMuteBtn, R.id.confUnmuteBtn, R.id.confSuperMuteBtn,
			R.id.confRecordBtn, R.id.confStopRecrodBtn, R.id.confLockBtn, R.id.confUnlockBtn, };

	/**
	 * Inflated with no parent in initGlobal, so it lives only inside confToolsWindow and is
	 * searched with its own findViewById.
	 */
	private ViewGroup confOperationPanel = null;

	private PopupWindow confToolsWindow = null;

	/**
	 * Area in the main layout holding the start and end buttons, toggled by
	 * REFRESH_CONF_CTRL_AREA.
	 */
	private View confStartPanel = null;

	private TextView addNumberText = null;

	private View confTopArea = null;

	/**
	 * Shows one waiting caller at a time; knockDoorPanel's tag holds that caller's number for
	 * KnockDoorListenter.
	 */
	private PopupWindow knockDoorWindow = null;

	private ViewGroup knockDoorPanel = null;

	/**
	 * Shared conference state that this activity both reads and changes, and that is also handed
	 * to the adapter's member list.
	 */
	private Conference conf = Conference.getInstance();
	
	private Account acc = Account.getInstance();

	private int confOperationCount = 0;

	/**
	 * Top of the window's visible frame, measured after layout in initView, and added to the tools
	 * popup's y offset in onClick.
	 */
	private int winTop=0;
	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.conf_room_main);

		confList = (ListView) findViewById(R.id.confList);
		// The adapter is given the handler, so the list rows can post messages back into this
		// activity.
		confAdapter = new ConferenceListAdapter(this, handler);
		confAdapter.setMemberList(conf.getMemberList());
		confList.setAdapter(confAdapter);
		// initGlobal and initView must run before bindListener, which attaches listeners to the
		// popups and to addNumberText that they create or look up.
		initGlobal();
		initView();
		bindListener();
		String hostNumber=PreferenceUtils.getLocalHostNumber(this);
		// With no stored host number, the dialog's action posts SHOW_PHONE_SET, which opens the
		// host-number screen and finishes this one. Otherwise the account takes the stored number.
		if(hostNumber == PreferenceUtils.NO_NUMBER){
				DialogUtils.showDialog(ConferenceRoom.this, R.string.phoneNoNotSetMsg,R.string.setHostNumberLabel,new Runnable(){

					@Override
					public void run() {
						handler.sendEmptyMessage(ConferenceRoom.SHOW_PHONE_SET);		
					}
				});
		}else{
			acc.setPhoneNumber(hostNumber);
		}
	}

	/**
	 * 主窗口控件初始化
	 */
	public void initView() {

		addNumberText = (TextView) findViewById(R.id.addNumberText);
		confTopArea = findViewById(R.id.confToolsArea);
		// Stays disabled until the text watcher in bindListener sees a non-empty entry.
		findViewById(R.id.addTempMember).setEnabled(false);

		// Posting to a view runs this after the first layout, when the window frame can be
		// measured. It also starts the refresh service with this handler as callback and triggers
		// the first UPDATE_CONF.
		confTopArea.post(new Runnable() {

			@Override
			public void run() {
				ConferenceRefresh.getService().addCallback(handler,ConferenceRoom.this).start();
				handler.sendEmptyMessage(UPDATE_CONF);
				Rect rect=new Rect();
        		getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
				// For example, a 25 px status bar gives winTop = 25, which pushes the tools popup
				// below it.
				winTop=rect.top;
			}
		});
	}

	public void initGlobal() {
		NavModel.bindNav(this, this.curNav);

		LayoutInflater inflater = (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);
		// Both popups wrap content, so their size follows whichever buttons
		// refreshPopOperationPanel leaves visible.
		confOperationPanel = (ViewGroup) inflater.inflate(R.layout.conf_operation_panel, null);
		confToolsWindow = new PopupWindow(confOperationPanel, ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);

		confStartPanel = findViewById(R.id.confStartArea);

		inflater = (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);
		knockDoorPanel = (ViewGroup) inflater.inflate(R.layout.conf_knock_door_panel, null);
		knockDoorWindow = new PopupWindow(knockDoorPanel, ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		knockDoorWindow.setAnimationStyle(R.style.knock_door_window_style);
	}

	public void bindListener() {
		findViewById(R.id.addContactMember).setOnClickListener(this);
		findViewById(R.id.addTempMember).setOnClickListener(this);
		findViewById(R.id.confToolsBtn).setOnClickListener(this);
		// confList's touch listener is this activity's onTouch, which closes the tools popup when
		// the list is touched.
		findViewById(R.id.confList).setOnTouchListener(this);

		ConfOperationListener confToolsListener = new ConfOperationListener(this, handler);
		for (int i : confTools) {
			confOperationPanel.findViewById(i).setOnClickListener(confToolsListener);
		}
		findViewById(R.id.confClearBtn).setOnClickListener(this);
		confStartPanel.findViewById(R.id.startConfBtn).setOnClickListener(this);
		// With out-calling off ("0"), the start button gets an alternate background; clicking it
		// then shows outCallingDisabled instead of starting.
		if (acc.getOutCalling().equals("0")){
				
			confStartPanel.findViewById(R.id.startConfBtn).setBackgroundResource(R.drawable.btn_conference_start2);
		}
		confStartPanel.findViewById(R.id.endConfBtn).setOnClickListener(this);

		KnockDoorListenter knowLisenter = new KnockDoorListenter();
		knockDoorPanel.findViewById(R.id.openDoorBtn).setOnClickListener(knowLisenter);
		knockDoorPanel.findViewById(R.id.refuseBtn).setOnClickListener(knowLisenter);
		knockDoorPanel.findViewById(R.id.neglectAllBtn).setOnClickListener(knowLisenter);

		// Keeps the add-temporary-member button enabled only while the number field holds text
		// that StringUtils.isEmpty does not treat as empty.
		addNumberText.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (StringUtils.isEmpty(s.toString())) {
					findViewById(R.id.addTempMember).setEnabled(false);
				} else {
					findViewById(R.id.addTempMember).setEnabled(true);
				}
			}
		});
	}

	@Override
	public void onClick(View v) {

		String tmpNumber = null;
		Bundle bundle = null;
		// A new action object is made on every click; only the start and end cases use it.
		ConfControlAction confAction = new ConfControlAction();
		switch (v.getId()) {
		case R.id.confClearBtn:
			handler.sendEmptyMessage(CONF_CLEAR);
			break;
		case R.id.confToolsBtn:
			// The header's drawing rect gives its height in rect.bottom. With a 60 px header and
			// winTop 25, the popup's top edge is placed 85 px from the top at the right side.
			Rect rect = new Rect(0, 0, 0, 0);
			findViewById(R.id.headerArea).getDrawingRect(rect);
			// Toggles the tools popup. Buttons are refreshed first so the popup matches the
			// current lock, record and mute state when it appears.
			if (!confToolsWindow.isShowing()) {
				refreshPopOperationPanel();
				confToolsWindow.showAtLocation((View) findViewById(R.id.popArea), Gravity.TOP | Gravity.RIGHT, 0,
						rect.bottom+winTop);
				findViewById(R.id.confToolsBtn).setBackgroundResource(R.drawable.conf_tools_btn);
			} else {
				confToolsWindow.dismiss();
				findViewById(R.id.confToolsBtn).setBackgroundResource(R.drawable.conf_tools_btn_up);
			}
			confOperationPanel.getDrawingRect(rect);
			break;
		case R.id.addContactMember:
			// Opens the contact picker with extras naming this screen as the caller, then
			// finishes; finish() also stops the refresh service.
			Intent intent = new Intent(this, ContactGroupSelect.class);
			intent.putExtra("from", R.string.confRoomHeader);
			intent.putExtra("from_class", getClass().getName());
			intent.putExtra("sel_contact", true);
			startActivity(intent);
			finish();
			break;
		case R.id.addTempMember:
			// Input is trimmed, so a number typed with surrounding spaces is checked and added
			// without them.
			tmpNumber = addNumberText.getText().toString().trim();
			if (StringUtils.isEmpty(tmpNumber)) {
				DialogUtils.showDialog(this, R.string.addNullErrorMsg);
				break;
			}

			// The validation code goes to passValResult together with the two string resources it
			// uses for messages; the member is added only when it returns true.
			int valResult = ValidateUtils.valPhoneNo(tmpNumber);
			if (ValidateUtils.passValResult(this, valResult, new int[] { R.string.phoneNoObj,
					R.string.numberFormatMsg })) {
				// The host's own number and numbers already in the conference are rejected, each
				// with its own dialog.
				if(acc.getPhoneNumber().equals(tmpNumber)){					
					DialogUtils.showDialog(this, R.string.hostAddForbbidenMsg);
					break;	
				}
				if (conf.hasMember(tmpNumber)) {
					DialogUtils.showDialog(ConferenceRoom.this,StringUtils.getParameterResource(getString(R.string.numberInMeetingMessage), new String[]{tmpNumber}));
					break;
				}
				String tmpName = getString(R.string.tempName);
				// The display name comes from MeetingGroup.getContactName, with the
				// temporary-member label passed as its second argument.
				tmpName = MeetingGroup.getContactName(tmpNumber, tmpName);
				tmpNumber = StringUtils.transformPhoneNumber(tmpNumber);
				conf.addMember(new Conference.ConfMember(tmpName, tmpNumber), false);
				// Clearing the field fires the text watcher, which disables the add button again.
				addNumberText.setText("");
				handler.sendEmptyMessage(UPDATE_CONF);
			}
			break;
		case R.id.startConfBtn:
			// Start is refused only when both minutes and balance are used up. For example, 0
			// minutes with a balance of 1.5 still passes.
			if(Integer.parseInt(acc.getMinutesAvailable())<=0 && Float.parseFloat(acc.getbalance())<=0F){
				DialogUtils.showDialog(ConferenceRoom.this, R.string.balanceNotEnoughMsg);
				break;
			}
			if (acc.getOutCalling().equals("0")){
				DialogUtils.showDialog(ConferenceRoom.this, R.string.outCallingDisabled);
				break;
			}
			// Both secure meeting types get the same forSecurityAccount dialog and cannot be
			// started from here.
			if (acc.getMeetingType().equals(Constants.PHONE_SECURE_CONFERENCE)){
				DialogUtils.showDialog(ConferenceRoom.this, R.string.forSecurityAccount);
				break;				
			}
			if (acc.getMeetingType().equals(Constants.NET_SECURE_CONFERENCE)){
				DialogUtils.showDialog(ConferenceRoom.this, R.string.forSecurityAccount);
				break;				
			}
			// Account type "13" is capped: a member list of 6 or more is refused, and the list can
			// include the host entry added by UPDATE_CONF.
			if (acc.getAccountType().equals("13")&& conf.getMemberList().size()>5){
				DialogUtils.showDialog(ConferenceRoom.this, R.string.moreThanTopAttandee);
				break;				
			}			
			String startResult = confAction.start(conf, Account.getInstance());
			
			// The last-conference and latest-contacts records are written whatever the start
			// result is.
			CrashApplication.getDatabaseHelper().updateLastConf(conf.getallmember(),conf.getTotalNumber());
			CrashApplication.getDatabaseHelper().updateLatestContacts(conf.getMemberList());
			// Result handling: SUCCESS and "2" both start polling, mark the conference as starting
			// and disable the start button, and "2" also shows its mapped message. "-1009" resets
			// the status to 0 and shows its message. Any other code resets the status and goes to
			// SHOW_ERROR, which routes re-login and invalid-session codes to the quit flow.
			if (ConfStatus.SUCCESS.equals(startResult)) {
				ConferenceRefresh.getService().start();
				conf.prepareStart(); 
				handler.sendEmptyMessage(UPDATE_CONF);
				findViewById(v.getId()).setEnabled(false);
			}else if("2".equals(startResult)){
				DialogUtils.showDialog(ConferenceRoom.this, MessageConvert.getMessage(startResult));
				ConferenceRefresh.getService().start();
				conf.prepareStart(); 
				handler.sendEmptyMessage(UPDATE_CONF);
				Button btnstart =   (Button)findViewById(v.getId());
				btnstart.setEnabled(false);			
			} 
			else if("-1009".equals(startResult)){
				conf.setStatus((byte) 0);
				DialogUtils.showDialog(ConferenceRoom.this,MessageConvert.getMessage(startResult));		
			}
			else {
				conf.setStatus((byte) 0);
				// SHOW_ERROR needs both the raw code, to choose the branch, and the resource id,
				// to show the text.
				bundle = new Bundle();
				bundle.putInt(ConferenceRoom.STR_RES_MESSAGE, MessageConvert.getMessage(startResult));
				bundle.putString(ConferenceRoom.STR_RES_CODE, startResult);
				Message msg = new Message();
				msg.what = ConferenceRoom.SHOW_ERROR;
				msg.setData(bundle);
				handler.sendMessage(msg);
			}
			break;
		case R.id.endConfBtn:
			// On success the status becomes CONF_ENDING and the end button is disabled, which
			// REFRESH_CONF_CTRL_AREA shows as a visible but disabled end button.
			String endResult = confAction.terminate(conf, Account.getInstance());
			if (ConfStatus.SUCCESS.equals(endResult)) {
				conf.setStatus(ConfStatus.CONF_ENDING);
                findViewById(v.getId()).setEnabled(false);
			
			} else {
				DialogUtils.showDialog(this, MessageConvert.getMessage(endResult));
			}
            // Per-member control panels are removed whether or not the end request succeeded.
            confAdapter.removeAllMemberCtrlPanel();

			break;
		}
	}

	/**
	 * Created when the activity is constructed, so every case below runs on the main thread and
	 * may touch views directly.
	 */
	public Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			vlog.debug("Wainting for handle msg size==" + conf.getWaitingSize() + ", current message="+msg.what);
			switch (msg.what) {
			case UPDATE_CONF:
				vlog.debug("Update conf list");
				String localHostNumber=PreferenceUtils.getLocalHostNumber(ConferenceRoom.this);
				// After a conference ends, a stored host number is added as a member named by
				// R.string.host if it is missing, and recorded as the conference host.
				if(conf.getStatus()==ConfStatus.CONF_END && localHostNumber!=PreferenceUtils.NO_NUMBER  && !conf.hasMember(localHostNumber)){
					Conference.ConfMember host = new Conference.ConfMember(getString(R.string.host), localHostNumber);
					conf.addMember(host);
					conf.setHostNumber(host.getNumber());
				}
				// During a running conference in which the local number is present but is not the
				// host, its entry is renamed to the temporary-member label.
				if(conf.getStatus()==ConfStatus.CONF_START && !conf.getHostNumber().equals(localHostNumber) && conf.hasMember(localHostNumber)){
					conf.getMemberByNumber(localHostNumber).setName(getString(R.string.tempName));
				}
				confAdapter.setMemberList(conf.getMemberList());
				confAdapter.notifyDataSetChanged();
				// The control area is refreshed after the adapter update, so the member-count
				// check for the clear button sees the new list.
				this.sendEmptyMessage(REFRESH_CONF_CTRL_AREA);
				break;
			case REFRESH_CONF_CTRL_AREA:	
				if(acc.getOutCalling().equals("0")){
					confStartPanel.findViewById(R.id.startConfBtn).setBackgroundResource(R.drawable.btn_conference_start2);
					}
				// While preparing, the start button is shown but disabled, the top area and tools
				// popup are hidden, and the break skips the knock-door check.
				if (conf.getStatus() == ConfStatus.CONF_PREPARE) {
					confStartPanel.findViewById(R.id.startConfBtn).setVisibility(View.VISIBLE);
					confStartPanel.findViewById(R.id.startConfBtn).setEnabled(false);
					confTopArea.setVisibility(View.GONE);
					if(confToolsWindow.isShowing())confToolsWindow.dismiss();
					
					break;
				}
				confStartPanel.setVisibility(View.VISIBLE);
				if(conf.getStatus() == ConfStatus.CONF_START){
				}
				// Button rules: START shows an enabled end button; ENDING shows the end button
				// disabled; END shows an enabled start button. Any other status leaves the buttons
				// as they were.
				if (conf.getStatus() == ConfStatus.CONF_START) {
					confStartPanel.findViewById(R.id.startConfBtn).setVisibility(View.GONE);
					confStartPanel.findViewById(R.id.endConfBtn).setVisibility(View.VISIBLE);
					confStartPanel.findViewById(R.id.endConfBtn).setEnabled(true);
				} else if (conf.getStatus() == ConfStatus.CONF_ENDING) {
					confStartPanel.findViewById(R.id.endConfBtn).setVisibility(View.VISIBLE);
					confStartPanel.findViewById(R.id.endConfBtn).setEnabled(false);
					confStartPanel.findViewById(R.id.startConfBtn).setVisibility(View.GONE);

				} else if (conf.getStatus() == ConfStatus.CONF_END) {
					confStartPanel.findViewById(R.id.startConfBtn).setVisibility(View.VISIBLE);
					confStartPanel.findViewById(R.id.startConfBtn).setEnabled(true);
					confStartPanel.findViewById(R.id.endConfBtn).setVisibility(View.GONE);
				}
				// The top area shows the tools button only in START and the clear button only in
				// END with more than one member; with only the host, for example, clear stays
				// hidden.
				if (conf.getStatus() == ConfStatus.CONF_START) {
					confTopArea.setVisibility(View.VISIBLE);
					confTopArea.findViewById(R.id.confToolsBtn).setVisibility(View.VISIBLE);
					confTopArea.findViewById(R.id.confClearBtn).setVisibility(View.GONE);
					refreshPopOperationPanel();
				} else if (conf.getStatus() == ConfStatus.CONF_END) {
					confTopArea.setVisibility(View.VISIBLE);
					confTopArea.findViewById(R.id.confToolsBtn).setVisibility(View.GONE);
					confTopArea.findViewById(R.id.confClearBtn).setVisibility(
							conf.getMemberList().size() > 1 ? View.VISIBLE : View.GONE);
					if(confToolsWindow.isShowing())confToolsWindow.dismiss();
					refreshPopOperationPanel();
				} else {
					confTopArea.setVisibility(View.GONE);
					if(confToolsWindow.isShowing())confToolsWindow.dismiss();
				}
				// Shows the next waiting caller if the popup is not already up, and closes the
				// popup once nobody is waiting.
				if (conf.getWaitingSize() > 0 && !knockDoorWindow.isShowing()) {
					showKnowDoor();
				} else if (conf.getWaitingSize() < 1) {
					knockDoorWindow.dismiss();
				}
				break;
			// Re-login and invalid-session codes open the quit dialog unless the activity is
			// finishing. "-501" shows nothing, and every other code shows its message resource.
			case SHOW_ERROR:

				Bundle bundle = msg.getData();
				if (ConfStatus.RELOGIN_ERROR.equals(bundle.getString(ConferenceRoom.STR_RES_CODE))) {// 重复登录
					if (!isFinishing()) {
						DialogUtils.quit(ConferenceRoom.this,Account.getInstance(),false, R.string.repeatLogin);
					}
					break;
				}
				if (ConfStatus.SESSION_INVALID.equals(bundle.getString(ConferenceRoom.STR_RES_CODE))) {// Session失效
					if (!isFinishing()) {
						DialogUtils.quit(ConferenceRoom.this, Account.getInstance(),false,  R.string.sessionInvalidMsg);
					}
					break;
				}
				if (!"-501".equals(bundle.getString(ConferenceRoom.STR_RES_CODE))) {
					if (!isFinishing())
						DialogUtils.showMessage(ConferenceRoom.this, bundle.getInt(ConferenceRoom.STR_RES_MESSAGE));

				}
				break;
			// Opens the host-number screen with extras naming this screen as the caller, then
			// finishes.
			case SHOW_PHONE_SET:
				Intent tmpIntent = new Intent(ConferenceRoom.this, AccountSetHostNum.class);
				tmpIntent.putExtra("from_class", ConferenceRoom.class.getName());
				tmpIntent.putExtra("from", R.string.confRoomHeader);
				startActivity(tmpIntent);
				finish();
				break;
			// Closes the tools popup after a tool action and restores the tools button's released
			// background.
			case CONF_OPR:
				if (confToolsWindow.isShowing()) {
					confToolsWindow.dismiss();
					findViewById(R.id.confToolsBtn).setBackgroundResource(R.drawable.conf_tools_btn_up);
				}
				break;
			// Clears the conference through conf.clearConf(), then rebuilds the list and controls
			// through UPDATE_CONF.
			case CONF_CLEAR:
				conf.clearConf();
				handler.sendEmptyMessage(UPDATE_CONF);
				break;
			// A missing name falls back to the temporary-member label. The popup is dismissed
			// before showing because PopupWindow.showAtLocation does nothing while the window is
			// already showing, so the new content would otherwise not be redisplayed.
			case KNOCK_DOOR:
				String tmpNumber = msg.getData().getString("number");
				String tmpName = msg.getData().getString("name");
				if (StringUtils.isEmpty(tmpName))
					tmpName = getString(R.string.tempName);
				fillKnowDoorPanel(tmpNumber, tmpName);
				knockDoorWindow.dismiss();
				knockDoorWindow.showAtLocation((View) findViewById(R.id.popArea), Gravity.BOTTOM
						| Gravity.RIGHT, 10, 20);

				break;
			// Resets the network status that NetworkStatusMonitor keeps for this activity.
			case CHECK_NETWORK:				
				NetworkStatusMonitor.resetStatus(ConferenceRoom.this);
				break;

			}
		}
	};

	/**
	 * Sets the tools popup from conference state: in START, the lock, unlock, record and
	 * stop-record buttons show one of each pair; in END, all seven are hidden; in any other
	 * status, the whole panel is hidden.
	 */
	public void refreshPopOperationPanel() {

		if (conf.getStatus() == ConfStatus.CONF_START) {

			// 锁定
			boolean isLock = conf.getLock() == ConfStatus.CONF_LOCK;
			confOperationPanel.findViewById(R.id.confUnlockBtn).setVisibility(isLock ? View.VISIBLE : View.GONE);
			confOperationPanel.findViewById(R.id.confLockBtn).setVisibility(isLock ? View.GONE : View.VISIBLE);

			// 录音
			boolean isRecord = conf.getRecord() == ConfStatus.CONF_RECORD_START;
			confOperationPanel.findViewById(R.id.confRecordBtn).setVisibility(isRecord ? View.GONE : View.VISIBLE);
			confOperationPanel.findViewById(R.id.confStopRecrodBtn).setVisibility(isRecord ? View.VISIBLE : View.GONE);
			// Account type "13" gets no recording controls, whatever the recording state.
			if (acc.getAccountType().equals("13")){
				confOperationPanel.findViewById(R.id.confRecordBtn).setVisibility(View.GONE);
				confOperationPanel.findViewById(R.id.confStopRecrodBtn).setVisibility(View.GONE);
			}
			

			// 禁声
			boolean isMute = conf.getMute() == ConfStatus.CONF_MUTE;
			boolean isUnmute = conf.getMute() == ConfStatus.CONF_UNMUTE;

			if (conf.getMute() == ConfStatus.CONF_SUPER_MUTE) {
			}

			View tmpMuteView = confOperationPanel.findViewById(R.id.confMuteBtn);
			View tmpSuperMuteView = confOperationPanel.findViewById(R.id.confSuperMuteBtn);
			View tmpUnmuteView = confOperationPanel.findViewById(R.id.confUnmuteBtn);
			// Mute rules: when unmuted, mute and super-mute are enabled and unmute is hidden. When
			// muted, unmute is shown and super-mute is visible but disabled. In any other mute
			// state, unmute is shown and mute is visible but disabled.
			if (isUnmute) {
				tmpMuteView.setVisibility(View.VISIBLE);
				tmpMuteView.setEnabled(true);
				tmpSuperMuteView.setVisibility(View.VISIBLE);
				tmpSuperMuteView.setEnabled(true);
				tmpUnmuteView.setVisibility(View.GONE);
			} else {
				tmpUnmuteView.setVisibility(View.VISIBLE);
				tmpUnmuteView.setEnabled(true);
				if (isMute) {
					tmpMuteView.setVisibility(View.GONE);
					tmpSuperMuteView.setVisibility(View.VISIBLE);
					tmpSuperMuteView.setEnabled(false);
				} else {
					tmpSuperMuteView.setVisibility(View.GONE);
					tmpMuteView.setVisibility(View.VISIBLE);
					tmpMuteView.setEnabled(false);
				}
			}
		} else if (conf.getStatus() == ConfStatus.CONF_END) {
			confOperationPanel.findViewById(R.id.confUnlockBtn).setVisibility(View.GONE);
			confOperationPanel.findViewById(R.id.confLockBtn).setVisibility(View.GONE);
			confOperationPanel.findViewById(R.id.confRecordBtn).setVisibility(View.GONE);
			confOperationPanel.findViewById(R.id.confStopRecrodBtn).setVisibility(View.GONE);
			confOperationPanel.findViewById(R.id.confMuteBtn).setVisibility(View.GONE);
			confOperationPanel.findViewById(R.id.confUnmuteBtn).setVisibility(View.GONE);
			confOperationPanel.findViewById(R.id.confSuperMuteBtn).setVisibility(View.GONE);
		} else {
			confOperationPanel.setVisibility(View.GONE);
		}
	}

	/**
	 * Writes the name and number into the popup text and stores the number as the panel tag, which
	 * KnockDoorListenter reads to act on that caller.
	 */
	public void fillKnowDoorPanel(String number, String name) {
		((TextView) knockDoorPanel.findViewById(R.id.contentText)).setText(StringUtils.getParameterResource(
				getString(R.string.knockDoorMsg), new String[] { name, number }));
		knockDoorPanel.setTag(number);
	}

	/**
	 * conf.getWait() returns the next waiting member without removing it, as the loop in
	 * KnockDoorListenter shows. The popup is filled later, when the handler processes KNOCK_DOOR.
	 */
	public void showKnowDoor() {
		Conference.ConfMember tmpMember = conf.getWait();
		if (tmpMember != null) {
			Message message = DialogUtils.getMessage(KNOCK_DOOR);
			DialogUtils.putString(message, "name", tmpMember.getName());
			DialogUtils.putString(message, "number", tmpMember.getNumber());
			handler.sendMessage(message);
		} else {
			vlog.debug("No waiting member");
		}
	}

	/**
	 * Every way of leaving this screen through finish(), including opening the contact picker or
	 * the host-number screen, stops the refresh service.
	 */
	@Override
	public void finish() {
		super.finish();
		ConferenceRefresh.getService().terminate();
	}

	@Override
	protected void onResume() {
		super.onResume();

	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (confToolsWindow.isShowing()) {
			confToolsWindow.dismiss();
			findViewById(R.id.confToolsBtn).setBackgroundResource(R.drawable.conf_tools_btn_up);
		}

		return super.onTouchEvent(event);
	}

	/**
	 * Back first closes an open tools popup. Otherwise it opens the quit confirmation, and the key
	 * is consumed in both cases.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			if (confToolsWindow.isShowing()) {
				confToolsWindow.dismiss();
				findViewById(R.id.confToolsBtn).setBackgroundResource(R.drawable.conf_tools_btn_up);
				return true;
			}
			DialogUtils.quit(ConferenceRoom.this,Account.getInstance(),true, R.string.confirmToQuitMsg);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Letting in and refusing both remove the member from the waiting list and then queue the next
	 * one. showKnowDoor only posts KNOCK_DOOR, so the next popup appears after the dismiss at the
	 * end of this method. "Ignore all" empties the waiting list, tells the server nothing, and
	 * closes the popup.
	 */
	public class KnockDoorListenter implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			MemberControlAction memberAction = new MemberControlAction();
			// The tag is the caller number stored by fillKnowDoorPanel.
			String number = knockDoorPanel.getTag().toString();
			if (number == null) {
				if (knockDoorWindow.isShowing()) {
					knockDoorWindow.dismiss();
				}
				return;
			}
			// When the number is not in the member list, no server action is taken, but the
			// waiting entry is still removed.
			Conference.ConfMember member = conf.getMemberByNumber(number);
			switch (v.getId()) {
			case R.id.openDoorBtn:
				if (member != null) {
					memberAction.letIn(member, acc);
				}
				conf.removeWait(number);
				showKnowDoor();
				break;
			case R.id.refuseBtn:
				if (member != null) {
					memberAction.hangup(member, acc);
				}
				conf.removeWait(number);
				showKnowDoor();
				break;
			case R.id.neglectAllBtn:
				// Peeks and removes until conf.getWait() returns null, emptying the waiting list.
				for (Conference.ConfMember m; (m = conf.getWait()) != null;) {
					conf.removeWait(m.getNumber());
				}
				break;
			default:
				break;
			}
			if (knockDoorWindow.isShowing()) {
				knockDoorWindow.dismiss();
			}
		}
	}

	/**
	 * Posts a notification with a custom layout; tapping it opens UpdateActivity through a
	 * PendingIntent with request code 0 and no flags.
	 */
	public void showUpdateNotification() {
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		int icon = R.drawable.logo;
		CharSequence tickerText = "有新的版本可用，请更新！";
		long when = System.currentTimeMillis();

		Notification notification = new Notification(icon, tickerText, when);

		Intent notificationIntent = new Intent(ConferenceRoom.this, UpdateActivity.class);
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

		// 自定义
		RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.custom_notification);

		// Customize the icon
		contentView.setImageViewResource(R.id.image, R.drawable.logo);

		// Change the title
		contentView.setTextViewText(R.id.title, "版本升级通告");

		// Change the text
		contentView.setTextViewText(R.id.text, "有新版本更新，点击升级");

		notification.contentView = contentView;

		notification.contentIntent = contentIntent;
		mNotificationManager.notify(CUSTOM_VIEW_ID, notification);

	}

	/**
	 * Returning true when the popup was just closed keeps the list from also acting on that touch;
	 * otherwise false lets the list handle it normally.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (confToolsWindow.isShowing()) {
			confToolsWindow.dismiss();
			findViewById(R.id.confToolsBtn).setBackgroundResource(R.drawable.conf_tools_btn_up);
			return true;
		}
		return false;
	}

}
