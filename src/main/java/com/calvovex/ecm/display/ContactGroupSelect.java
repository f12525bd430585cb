/*
 * Shows a contact picker screen with five tabs (meeting contacts, meeting groups, latest contacts,
 * local contacts and company contacts), each backed by its own ListView and adapter, plus a popup
 * for switching tabs. Switching tabs goes through showTab, which hides every list and calls a fill
 * method; the fill methods load data, often on a background thread, and then post a RENDER_*
 * message so the handler reveals the list on the UI thread. Typing in the search box filters the
 * contacts of the current tab's groups into a separate result list. The save button runs
 * downloadTask to write the selected groups or contacts into the device address book, and the add
 * button passes selected contacts to the conference. The group caches, current tab, popup and icon
 * are static, so they outlive a single activity instance and are shared with callers of the static
 * helpers.
 */
package com.calvovex.ecm.display;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.OperationApplicationException;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.code.microlog4android.Logger;
import com.google.code.microlog4android.LoggerFactory;
import com.calvovex.ecm.conference.Account;
import com.calvovex.ecm.conference.Conference;
import com.calvovex.ecm.contact.Contact;
import com.calvovex.ecm.contact.LocalContactOpt;
import com.calvovex.ecm.contact.MeetingGroup;
import com.calvovex.ecm.crash.CrashApplication;
import com.calvovex.ecm.display.adapter.ContactListAdapter;
import com.calvovex.ecm.display.adapter.GroupListAdapter;
import com.calvovex.ecm.display.model.NavModel;
import com.calvovex.ecm.service.action.AccountAction;
import com.calvovex.ecm.utils.DialogUtils;
import com.calvovex.ecm.utils.StringUtils;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

public class ContactGroupSelect extends BaseActivity implements OnClickListener,OnTouchListener{

	private static final long serialVersionUID = 1L;
	
	private static final Logger vlog = LoggerFactory.getLogger("ContactGroupSelect");
	private static final String TAG = "ContactGroupSelect";
	
	/**
	 * Navigation entry handed to NavModel.bindNav so the shared navigation bar marks this screen
	 * as current.
	 */
	private final static int curNav = R.id.contactNav;
	
	/**
	 * The what codes for handler messages; each one names the list that handleMessage reveals and
	 * refreshes.
	 */
	private static final int RENDER_CONTACT_LIST = 0x90;	
	private static final int RENDER_GROUP_LIST = 0x91;
	private static final int RENDER_SEARCH_CONTACT_LIST = 0x92;	
	private static final int RENDER_LATEST_CONTACTS_LIST = 0x93;	
	private static final int RENDER_LOCAL_CONTACT_LIST = 0x94;
	private static final int RENDER_COMPANY_CONTACT_LIST = 0x95;	
		
	private TextView searchNumberText = null;
	
	private ProgressDialog mDialog = null;
	
	private ListView contactGroupListView = null;
	private ListView meetingGroupListView = null;
	private ListView contactSearchListView = null;
	private ListView latestContactsListView = null;
	private ListView localContactListView = null;
	private ListView companyContactListView = null;
	
	/**
	 * Every list on the screen, so showTab and the search watcher can hide them all in one loop
	 * before showing a single one.
	 */
	private ListView[] listArray;
	
	private View progressCircle = null;
	
	/**
	 * Created in initGlobal and held statically, so bindListener must run after initGlobal has
	 * inflated it.
	 */
	private static ViewGroup contactsSwitchPanel = null; //上方导航栏
	public static PopupWindow contactsSwitchWindow = null;//上方导航群组切换栏
	/**
	 * Label of the last tab picked in the popup; kept statically so bindListener can restore it
	 * when the activity is recreated.
	 */
	private static String curGroupText = null;
	private static List<MeetingGroup> currentSelectedGroup = null;//当前被选中的群组
	
	private static ImageView icon = null;
	
	private TextView saveButton = null;
	
	private ContactListAdapter searchContactsListAdapter = null;
	private GroupListAdapter meetingContactsListAdapter = null;
	private GroupListAdapter meetingGroupListAdapter = null;
	private ContactListAdapter latestContactsListAdapter = null;
	private GroupListAdapter localContactListAdapter = null;
	private GroupListAdapter companyContactListAdapter = null;
		
	private static int meetingContactsTab = R.id.meetingContactsTab;
	private static int meetingGroupTab = R.id.meetingGroupTab;
	private static int latestContactsTab = R.id.latestContactsTab;
	private static int localContactTab = R.id.localContactsGroupTab;
	private static int companyContactTab = R.id.companyContactsTab;
	
	/**
	 * Maps a tab id to its group adapter. Only four tabs are registered: latestContactsTab has no
	 * entry, so callers must not look it up.
	 */
	public static HashMap<Integer,GroupListAdapter> tabAdapter = new HashMap<Integer,GroupListAdapter>();
	
	/**
	 * Static so the selected tab survives recreation of the activity; setDefalutGroupTab resets it
	 * to the local contacts tab.
	 */
	public static int curTab = localContactTab;
	private static List<Contact> searchContactsList = new LinkedList<Contact>();
	private static List<MeetingGroup> contactGroup = new LinkedList<MeetingGroup>();
	private static List<MeetingGroup> meetingGroup =  new LinkedList<MeetingGroup>();
	private static List<MeetingGroup> localGroup =  new LinkedList<MeetingGroup>();
	private static List<Contact> latestContactsList = new LinkedList<Contact>();
	private static List<MeetingGroup> companyGroup = new LinkedList<MeetingGroup>();
	
	public static final Integer lock = new Integer(1);
	/**
	 * Held by the fetch threads while they retry queries, so two threads for the same list do not
	 * query and fill it at the same time.
	 */
	public static final ReentrantLock companyGroupLock = new ReentrantLock();
	public static final ReentrantLock meetingGroupLock = new ReentrantLock();
	
	private Conference conf = Conference.getInstance();
	
	/**
	 * Runs on the UI thread. Every message first hides the loading spinner, then makes the
	 * matching list visible and refreshes its adapter; the save button is shown for group views
	 * and search results and hidden for latest and local contacts.
	 */
	public Handler handler = new Handler(){
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			progressCircle.setVisibility(View.GONE);
			switch(msg.what) {
			case RENDER_CONTACT_LIST: 
				vlog.debug("显示会议通讯录");
				saveButton.setVisibility(View.VISIBLE);
				contactGroupListView.setVisibility(View.VISIBLE);
				meetingContactsListAdapter.notifyDataSetChanged();
				break;			
			case RENDER_GROUP_LIST:
				vlog.debug("显示会议组");
				saveButton.setVisibility(View.VISIBLE);
				meetingGroupListView.setVisibility(View.VISIBLE);
				vlog.debug(meetingGroupListAdapter.getGroupList());
				meetingGroupListAdapter.notifyDataSetChanged();
				break;
			case RENDER_SEARCH_CONTACT_LIST:
				vlog.debug("显示搜索的通讯录 ");
				saveButton.setVisibility(View.VISIBLE);
				searchContactsListAdapter.notifyDataSetChanged();
				break;
			case RENDER_LATEST_CONTACTS_LIST:
				vlog.debug("显示最近联系人");
				saveButton.setVisibility(View.INVISIBLE);
				latestContactsListAdapter.notifyDataSetChanged();
				break;
			case RENDER_LOCAL_CONTACT_LIST:
				vlog.debug("显示本地通讯录");
				saveButton.setVisibility(View.INVISIBLE);
				localContactListView.setVisibility(View.VISIBLE);
				localContactListAdapter.notifyDataSetChanged();
				break;
			case RENDER_COMPANY_CONTACT_LIST:
				vlog.debug("显示企业通讯录");
				saveButton.setVisibility(View.VISIBLE);
				companyContactListView.setVisibility(View.VISIBLE);
				companyContactListAdapter.notifyDataSetChanged();
				break;
			}			
		}		
	};
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {	
		vlog.trace("onCreate");
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.contact_group_main);
		// Must run before bindListener, which attaches click listeners to buttons inside the popup
		// panel inflated here.
		initGlobal();
		
		//初始化
		icon = (ImageView)findViewById(R.id.groupListshowIcon);
		contactSearchListView = (ListView) findViewById(R.id.contactSearchList);
		contactGroupListView = (ListView) findViewById(R.id.contactGroupList);
		meetingGroupListView = (ListView) findViewById(R.id.meetingGroupList);  
		latestContactsListView = (ListView) findViewById(R.id.latestContactsList);
		localContactListView = (ListView) findViewById(R.id.localContactList);
		companyContactListView = (ListView) findViewById(R.id.companyContactList);
		
		// Built before bindListener, because bindListener puts a touch listener on each entry of
		// this array.
		listArray = new ListView[]{contactGroupListView,meetingGroupListView,contactSearchListView,latestContactsListView,
									localContactListView,companyContactListView};
	    
		searchContactsListAdapter = new ContactListAdapter(this,true);
		contactSearchListView.setAdapter(searchContactsListAdapter);
	    meetingContactsListAdapter = new GroupListAdapter(this,true);
	    contactGroupListView.setAdapter(meetingContactsListAdapter);   	
		meetingGroupListAdapter = new GroupListAdapter(this,true);
		meetingGroupListView.setAdapter(meetingGroupListAdapter);				
		latestContactsListAdapter = new ContactListAdapter(this,true);
		latestContactsListView.setAdapter(latestContactsListAdapter);
		localContactListAdapter = new GroupListAdapter(this,true);
		localContactListView.setAdapter(localContactListAdapter);
		companyContactListAdapter = new GroupListAdapter(this,true);
		companyContactListView.setAdapter(companyContactListAdapter);
		
		tabAdapter.put(meetingContactsTab, meetingContactsListAdapter);
		tabAdapter.put(meetingGroupTab, meetingGroupListAdapter);
		tabAdapter.put(localContactTab, localContactListAdapter);
		tabAdapter.put(companyContactTab, companyContactListAdapter);
		
		searchNumberText = (TextView)findViewById(R.id.searchNumberText);
    	searchNumberText.setText("");
    	
		bindListener();
		
		//设置群组标题
		TextView titleText = (TextView)findViewById(R.id.groupName);
		if(curTab == meetingContactsTab) {
			titleText.setText(R.string.meetingContactsLabel);
		} else if(curTab == meetingGroupTab) {
			titleText.setText(R.string.groupLabel);
		} else if(curTab == latestContactsTab) {
			titleText.setText(R.string.latestContactsLabel);
		} else if(curTab == localContactTab) {
			titleText.setText(R.string.localContactLabel);
		} else if(curTab == companyContactTab) {
			titleText.setText(R.string.companyContactsLabel);
		}

		// Loads and shows the remembered tab; on a first launch curTab is the local contacts tab.
		showTab(curTab);
		
		super.initHeader();
	}
	
	public void initGlobal() {
		NavModel.bindNav(this,curNav);
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		contactsSwitchPanel = (ViewGroup)inflater.inflate(R.layout.contacts_group_select_panel,null);
		// The popup is 200 pixels wide; its height wraps the panel content.
		contactsSwitchWindow = new PopupWindow(contactsSwitchPanel,200,ViewGroup.LayoutParams.WRAP_CONTENT);
		// Gives the popup a background drawable, which older Android releases need before a popup
		// reacts to touches outside it.
		contactsSwitchWindow.setBackgroundDrawable(new BitmapDrawable());
	}
	
	//从本地数据库中获取最近联系人信息
	public void queryLatestContacts() {
		// Replaces the static list reference with the database result instead of filling the
		// existing list.
		latestContactsList = CrashApplication.getDatabaseHelper().getAllLatestContactsList();
	}
	
	/**
	 * Installs the local contact groups prepared elsewhere. The old list is cleared before the
	 * reference is replaced, so any adapter still holding the old list sees it empty until
	 * setGroupList is called again.
	 */
	public static void setlocalgroup(List<MeetingGroup> vlocalGroup) {
		localGroup.clear();
		localGroup = vlocalGroup;
	}
	
	/**
	 * Fetches all groups for the current account and splits them by type: type 1 goes to
	 * contactGroup and every other type to meetingGroup. For types [1, 2, 1], contactGroup gets
	 * the first and third groups and meetingGroup gets the second. Both lists are cleared first,
	 * so repeated calls do not duplicate entries.
	 */
	public static void queryGroup(){
		contactGroup.clear();
		meetingGroup.clear();
		AccountAction accAction = new AccountAction();
		List<MeetingGroup> tmpGroupList = accAction.getGroup(Account.getInstance());
		MeetingGroup tmpGroup;
		for(int i=0; i<tmpGroupList.size(); i++){
			tmpGroup = tmpGroupList.get(i);
			if(tmpGroup.getType()==1){
				contactGroup.add(tmpGroup);
			}else {
				meetingGroup.add(tmpGroup);
			}
		}
	}
	
	/**
	 * Refills the static company list from the account's enterprise groups, clearing it first so a
	 * retry never adds duplicates.
	 */
	public static void queryCompanyGroup(){
		companyGroup.clear();
		AccountAction accAction = new AccountAction();
		List<MeetingGroup> tmpGroupList = accAction.getEnterpriseGroup(Account.getInstance());
		for(MeetingGroup tmpGroup:tmpGroupList) {
			companyGroup.add(tmpGroup);
		}
	}
	
	//添加元素监听器
		public void bindListener() {
			saveButton = (TextView)findViewById(R.id.saveBtn);
			saveButton.setText(R.string.download);
			saveButton.setOnClickListener(this);
			
			progressCircle = findViewById(R.id.loading);
			
			//上方分组切换栏
			TabListener tabListener = new TabListener(new int[]{meetingContactsTab,meetingGroupTab,latestContactsTab,localContactTab,companyContactTab});
			
			//滑动通讯录时，关闭窗口
			for(ListView lv : listArray) {
				// Touching a list while the tab popup is open closes the popup instead of
				// scrolling; see onTouch.
				lv.setOnTouchListener(this);
			}
			
			//关闭窗口
			findViewById(R.id.contactsTopLayout).setOnClickListener(this);
			
			//分组切换栏
			contactsSwitchPanel.findViewById(meetingContactsTab).setOnClickListener(tabListener);
			contactsSwitchPanel.findViewById(meetingGroupTab).setOnClickListener(tabListener);
			contactsSwitchPanel.findViewById(latestContactsTab).setOnClickListener(tabListener);
			contactsSwitchPanel.findViewById(localContactTab).setOnClickListener(tabListener);
			contactsSwitchPanel.findViewById(companyContactTab).setOnClickListener(tabListener);
			
			// Accounts whose CMS value is "0" do not get the company contacts tab in the popup.
			if(Account.getInstance().getCMS().equals("0")){
				contactsSwitchPanel.findViewById(companyContactTab).setVisibility(View.GONE);
			}
			
			//获取和显示分组名称
			findViewById(R.id.groupName).setOnClickListener(this);
			findViewById(R.id.groupListshowIcon).setOnClickListener(this);
			
			TextView groupName = (TextView)findViewById(R.id.groupName);
			if(curGroupText!=null){
				groupName.setText(curGroupText);
			}
			
			//搜索
			findViewById(R.id.removeIcon).setOnClickListener(this);
			findViewById(R.id.addContactsBtn).setOnClickListener(this);
		    searchNumberText.addTextChangedListener(new TextWatcher(){
		    	public void afterTextChanged(Editable s) {}
		    	
		    	public void beforeTextChanged(CharSequence s, int start, int count,int after) {}

		    	// Non-empty text hides every tab list and shows results for the current tab's
		    	// groups. Empty text only hides the clear icon and add area; the tab list comes
		    	// back through the clear icon's onClick, which calls showTab.
		    	public void onTextChanged(CharSequence s, int start,int before, int count) {
		    		if(!StringUtils.isEmpty(s.toString())){
		    			findViewById(R.id.removeIcon).setVisibility(View.VISIBLE);
		    			findViewById(R.id.addContactsArea).setVisibility(View.VISIBLE);		
		    			for(View view:listArray) {
		    				view.setVisibility(View.GONE);
		    			}
		    			fillSearchContacts(searchNumberText.getText().toString());
		    			fillSearchList();	    			
		    		}else{	
		    			findViewById(R.id.removeIcon).setVisibility(View.GONE);
		    			findViewById(R.id.addContactsArea).setVisibility(View.INVISIBLE);	    			
		    		}
		    	}
		    });
				
		}
    
    /**
     * Rebuilds the result list from every contact in every group of the current tab's adapter. A
     * contact matches when its name, phone number or sort key contains the text, using
     * String.contains, which is case-sensitive. A contact that sits in two groups is added twice.
     * tabAdapter must hold an entry for curTab.
     */
    private void fillSearchContacts(String searchText) {
    	searchContactsList.clear();
    	MeetingGroup group;
    	List<MeetingGroup> currentGroup = tabAdapter.get(curTab).getGroupList();
    	for(int i = 0; i<currentGroup.size(); i++) {
    		group = currentGroup.get(i);
    		List<Contact> innerContacts = group.getContacts();
    		for(int j=0; j<innerContacts.size(); j++) {
    			if(innerContacts.get(j).getName().contains(searchText) || innerContacts.get(j).getPhoneNumber().contains(searchText) || innerContacts.get(j).getSortKey().contains(searchText)){
    				searchContactsList.add(innerContacts.get(j));
    			}    			
    		}
    	}
    	
    }
		
		//显示对应的Tab的通讯录
		public void showTab(int tabId) {
			
			//隐藏其它id，显示制定id的列表
			for(View view:listArray) {
				view.setVisibility(View.GONE);
			}		
			// curTab is updated before the fill method starts its thread, because each thread
			// checks curTab before posting its render message.
			curTab = tabId;					
			switch(tabId) {
			case R.id.meetingContactsTab :
				//显示搜索栏
				findViewById(R.id.contactSearchArea).setVisibility(View.VISIBLE);
				findViewById(R.id.addContactsArea).setVisibility(View.GONE);
				
				fillContactList();
				break;
				
			case R.id.meetingGroupTab:
				//显示搜索栏
				findViewById(R.id.contactSearchArea).setVisibility(View.VISIBLE);
				findViewById(R.id.addContactsArea).setVisibility(View.GONE);
				
				fillGroupList();
				break;
				
			case R.id.latestContactsTab:
				//隐藏输入法
				searchNumberText = (TextView)findViewById(R.id.searchNumberText);
		    	InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		    	imm.hideSoftInputFromWindow(searchNumberText.getWindowToken(), 0);
		    	
				findViewById(R.id.contactSearchArea).setVisibility(View.GONE);
				findViewById(R.id.addContactsArea).setVisibility(View.VISIBLE);
					
				fillLatestContactsList();
				break;
				
			case R.id.localContactsGroupTab:
				//显示搜索栏
				findViewById(R.id.contactSearchArea).setVisibility(View.VISIBLE);
				findViewById(R.id.addContactsArea).setVisibility(View.GONE);
				
				fillLocalGroupList();
				break;
				
			case R.id.companyContactsTab:
				//显示搜索栏
				findViewById(R.id.contactSearchArea).setVisibility(View.VISIBLE);
				findViewById(R.id.addContactsArea).setVisibility(View.GONE);
				
				fillCompnayGroupList();
				break;
			}
		}

		
	//显示搜索结果列表
	public void fillSearchList() {
		// Hands the adapter the shared static result list, which fillSearchContacts rebuilds on
		// each keystroke.
		contactSearchListView.setVisibility(View.VISIBLE);	
		searchContactsListAdapter.setContactList(searchContactsList);
		handler.sendEmptyMessage(RENDER_SEARCH_CONTACT_LIST);
	}
		
	//显示最近联系人列表
	public void fillLatestContactsList() {
		latestContactsListView.setVisibility(View.VISIBLE);	
		// The database query runs on the calling thread, which is the UI thread here, before the
		// adapter is given the new list.
		queryLatestContacts();
		latestContactsListAdapter.setContactList(latestContactsList);
		handler.sendEmptyMessage(RENDER_LATEST_CONTACTS_LIST);
	}
	
	//显示本地通讯录列表
	public void fillLocalGroupList() {
		// With no cached local groups, the spinner stays up until the render message arrives; with
		// cached data, the list shows at once and is refreshed in place.
		if(localGroup.isEmpty()) {
			progressCircle.setVisibility(View.VISIBLE);
			localContactListView.setVisibility(View.GONE);
		} else {
			localContactListView.setVisibility(View.VISIBLE);	
		}
				
		new Thread(){				
			@Override
			public void run(){
				// Uses the lock provided by LocalContactOpt, so the adapter is not handed the list
				// while that lock is held elsewhere.
				synchronized(LocalContactOpt.getContactlistreadlock()){
					localContactListAdapter.setGroupList(localGroup);
					// Posts the render message only if the user has not moved to another tab; a
					// later tab's message hides the spinner.
					if(curTab == R.id.localContactsGroupTab) {
						handler.sendEmptyMessage(RENDER_LOCAL_CONTACT_LIST);
					}
				}			    				
			}
			}.start();
	}
		
	public void fillCompnayGroupList() {
		if(companyGroup.isEmpty()) {
			progressCircle.setVisibility(View.VISIBLE);
			companyContactListView.setVisibility(View.GONE);
		} else {
			companyContactListView.setVisibility(View.VISIBLE);	
		}
		
		new Thread(){				
			@Override
			public void run(){
				int count = 0;
				synchronized(companyGroupLock){
					// Retries while the list is still empty: at most four queries, with a 100 ms
					// sleep between them. The count check comes before the sleep, so after the
					// fourth query the loop exits without sleeping, giving at most three sleeps,
					// about 300 ms.
					while(companyGroup.isEmpty()) {
			    		vlog.debug("第" + count + "次获取企业通讯录");
			    		queryCompanyGroup();
			    		count++;
			    		if(count == 4) {
			    			break;
			    		}
						try {
							sleep(100);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
					
			    // Runs outside the lock, so the adapter may receive a list that is still empty
			    // after four failed tries.
			    companyContactListAdapter.setGroupList(companyGroup);
				if(curTab==R.id.companyContactsTab){
					handler.sendEmptyMessage(RENDER_COMPANY_CONTACT_LIST);
				}
			}
		}.start();
	}
	
	public void fillGroupList(){
		// The spinner depends on meetingGroup; queryGroup fills meetingGroup and contactGroup in
		// the same call, so both are loaded together.
		if(meetingGroup.isEmpty()) {
			progressCircle.setVisibility(View.VISIBLE);
			meetingGroupListView.setVisibility(View.GONE);
		} else {
			meetingGroupListView.setVisibility(View.VISIBLE);	
		}

		new Thread(){				
			@Override
			public void run(){
				
				synchronized(meetingGroupLock){
					int count = 0;
					// Loops until the type 1 part is non-empty, up to four queries with no pause;
					// each query refills meetingGroup as well.
					while(contactGroup.isEmpty()) {
			    		vlog.debug("第" + count + "次获取会议通讯录");
						queryGroup();
			    		count++;
			    		if(count == 4) {
			    			break;
			    		}
					}
				}
		
			    meetingGroupListAdapter.setGroupList(meetingGroup);
				if(curTab==R.id.meetingGroupTab){
					handler.sendEmptyMessage(RENDER_GROUP_LIST);
				}
			}
		}.start();	
    }
	
	/**
	 * Same loading path as fillGroupList, sharing meetingGroupLock, but it hands contactGroup to
	 * the meeting contacts adapter and posts RENDER_CONTACT_LIST.
	 */
	public void fillContactList(){
		if(meetingGroup.isEmpty()) {
			progressCircle.setVisibility(View.VISIBLE);
			contactGroupListView.setVisibility(View.GONE);
		} else {
			contactGroupListView.setVisibility(View.VISIBLE);	
		}

		new Thread(){				
			@Override
			public void run(){
				synchronized(meetingGroupLock){
					int count = 0;
					while(contactGroup.isEmpty()) {
			    		vlog.debug("第" + count + "次获取会议通讯录");
						queryGroup();
			    		count++;
			    		if(count == 4) {
			    			break;
			    		}
					}
				}
		
		    	meetingContactsListAdapter.setGroupList(contactGroup);
				if(curTab==R.id.meetingContactsTab){
		            handler.sendEmptyMessage(RENDER_CONTACT_LIST);
				}
			}
		}.start();	
    }

	//触发各种事件的执行
	@Override
	public void onClick(View v) {
		vlog.debug("onClick----->");
		switch(v.getId()) {
		//取消搜索
		case R.id.removeIcon:
			// Clearing the text fires the watcher's empty branch, and showTab then restores and
			// reloads the current tab's list.
			searchNumberText.setText("");		
			showTab(curTab);
			break;
			
		//添加搜索的联系人(减去自己的联系人)
		case R.id.addContactsBtn:
			ContactListAdapter tmpAdapter;
			// With no search text, the selection comes from the latest contacts list; otherwise it
			// comes from the search results.
			if(searchNumberText.getText().toString().equals("")){
				tmpAdapter = latestContactsListAdapter;
			}else{
				tmpAdapter = searchContactsListAdapter;
			}
			
			if(tmpAdapter.getSelectedContact().size()==0){
				DialogUtils.showDialog(this,R.string.pleaseSelectContacts);
			}else{		
				// Works on a copy, so removing the user's own number does not change the adapter's
				// selection.
				List<Contact> selectedList = new LinkedList<Contact>();
				selectedList.addAll(tmpAdapter.getSelectedContact());
				for(int i=0;i<selectedList.size();i++){
					if(selectedList.get(i).getPhoneNumber().equals(Account.getInstance().getPhoneNumber())){
						// Decrementing i after remove re-checks the element that moved into this
						// slot. For [own, B], i=0 removes own, i becomes -1 and then 0, and B is
						// checked next.
						selectedList.remove(i--);
					}
				}
				// A true result shows the full-success message; false shows the message for only
				// some contacts being added.
				if(conf.checkContacts(selectedList)){
					DialogUtils.showMessage(this, R.string.addPartySuccess);
				}else{
					DialogUtils.showDialog(this, R.string.addSomeContactSuccessMsg);
				}
				// Clears the selection, then re-renders the list that supplied it so the
				// checkmarks disappear.
				tmpAdapter.getSelectedContact().clear();
				
				//重置
				if(curTab==latestContactsTab){	
					handler.sendEmptyMessage(RENDER_LATEST_CONTACTS_LIST);
				}else{
					handler.sendEmptyMessage(RENDER_SEARCH_CONTACT_LIST);
				}
			}
			break;			
				
		case R.id.contactsTopLayout:
			//点击空白处关闭窗口		
			if(contactsSwitchWindow.isShowing()){
				dismissContactsSwitchWindow();
			}
			break;
				
		case R.id.groupName:	
		case R.id.groupListshowIcon:
			ImageView icon = (ImageView)findViewById(R.id.groupListshowIcon);
			
			if(!contactsSwitchWindow.isShowing()){
		        icon.setImageResource(R.drawable.icon_contacts_show);
		        
		        // 在横轴上居中，纵轴左上角对齐
		        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		        // Centers the popup horizontally under the header: the offset is half the screen
		        // width minus half the popup width. On a 720-pixel screen with the 200-pixel
		        // popup, that is 360 - 100 = 260.
		        int xPos = windowManager.getDefaultDisplay().getWidth() / 2;
		        View topFrame = findViewById(R.id.contactsTopLayout);
		        contactsSwitchWindow.showAsDropDown(topFrame, xPos - contactsSwitchWindow.getWidth() / 2, 0); 
			}else{			
		        dismissContactsSwitchWindow();
			}	        
			break;
		case R.id.saveBtn:		
			new downloadTask().execute();
			break;
		}
	}

	/**
	 * Handles taps on the tab buttons inside the popup. The tapped view must be a Button, because
	 * its text becomes the screen title.
	 */
	public class TabListener implements OnClickListener {
		
		public TabListener(int[] tabs) {}
		
		//设置标题，并显示对应的列表
		@Override
		public void onClick(View v) {
			vlog.debug("TabListener------>OnClick");
			Button b = (Button) v;
			String buttonText = b.getText().toString();
			// Stored statically so bindListener can put this label back when the activity is
			// rebuilt.
			curGroupText = buttonText;
			
			//设置群组标题
			TextView titleText = (TextView)findViewById(R.id.groupName);
			titleText.setText(buttonText);
			
			//复原图标
	    	ImageView icon = (ImageView)findViewById(R.id.groupListshowIcon);
	    	icon.setImageResource(R.drawable.icon_contacts_hide);
			contactsSwitchWindow.dismiss();
			
			// Tapping the current tab again only closes the popup and keeps its list and
			// selection.
			if(curTab!=v.getId()){
				searchNumberText = (TextView)findViewById(R.id.searchNumberText);
				// Clearing the search text first makes the watcher hide the clear icon and add
				// area before the new tab is shown.
				searchNumberText.setText("");
				// The latest contacts tab has no entry in tabAdapter, so group selection is
				// cleared only when leaving one of the four group tabs.
				if(curTab!=latestContactsTab){
					tabAdapter.get(curTab).selectNoneGroups();
					tabAdapter.get(curTab).notifyDataSetChanged();
				}
				showTab(v.getId());
			}
		}
	}

	//复原Activity需要的数据
	public static void setDefalutGroupTab() {
		curTab = localContactTab;
	}
	
	/**
	 * Empties every static cache and the upload module's local contacts. The next company or
	 * meeting fill sees an empty list and queries again; local groups return only when
	 * setlocalgroup is called.
	 */
	public static void clearContactsGroup(){
		searchContactsList.clear();
		contactGroup.clear();
		meetingGroup.clear();
		localGroup.clear();
		latestContactsList.clear();
		companyGroup.clear();
		ContactUpload.localContacts.clear();
	}

	/**
	 * Returns true only when it closed the popup, which consumes the touch so the list underneath
	 * does not react to it.
	 */
	public boolean onTouch(View view, MotionEvent event) {
		vlog.debug("------>onTouch");
		if(contactsSwitchWindow.isShowing()){
			dismissContactsSwitchWindow();
			return true;
		}
		return false;
	}
	
	/**
	 * Static, but it uses the icon and popup set up in onCreate and initGlobal, so it must not be
	 * called before the activity is created.
	 */
	public static void dismissContactsSwitchWindow() {
		icon.setImageResource(R.drawable.icon_contacts_hide);
		contactsSwitchWindow.dismiss();
	}		

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		vlog.debug("onKeyDown----->");
		// While the popup is open, back only closes it.
		if (keyCode == KeyEvent.KEYCODE_BACK && contactsSwitchWindow.isShowing()) {
			dismissContactsSwitchWindow();
			// Returns false without calling super, so the back press that closed the popup does
			// not also finish the activity.
			return false;
		}else{							
			return super.onKeyDown(keyCode, event);
		}
	} 

	/**
	 * Writes the user's selection into the device address book on a worker thread. It returns a
	 * status string that onPostExecute turns into a message: "0" done, "-1" failed, "noselect" or
	 * "noContactSelect" when nothing was picked.
	 */
	private class downloadTask extends AsyncTask<String,Integer,String>{
		
		@Override
		protected void onPreExecute() {
			mDialog = ProgressDialog.show(ContactGroupSelect.this,"请稍后","正在同步本地通讯录...",true);
			// The dialog cannot be cancelled, so the user waits until doInBackground finishes.
			mDialog.setCancelable(false);
			super.onPreExecute();
		}
		
		@Override
		protected String doInBackground(String... params) {
			// An empty search box means the selection is the current tab's groups; otherwise it is
			// the searched contacts.
			if(searchNumberText.getText().toString().equals("") || searchNumberText.getText().toString().length() == 0){
				currentSelectedGroup = tabAdapter.get(curTab).getSelectedGroups();
				if(currentSelectedGroup==null || currentSelectedGroup.size()==0){
					return "noselect";
				}
				else{
					for(int i=0; i<currentSelectedGroup.size(); i++){
						String groupName="";
						// The device group name is the part after the last '-': "Sales-East"
						// becomes "East", and "Team" stays "Team".
						String tmpgroupName = currentSelectedGroup.get(i).getName();					
						if(tmpgroupName.lastIndexOf('-')==-1)
						groupName=tmpgroupName;						
						else
						groupName = tmpgroupName.substring((tmpgroupName.lastIndexOf('-')+1), tmpgroupName.length());
							
						List<Contact> innerContacts = new LinkedList<Contact>();
						for(Contact c:currentSelectedGroup.get(i).getContacts()){
							// Contacts are cloned before saving, so the copies written out are
							// separate from the objects the adapter holds.
							innerContacts.add(c.clone());
						}
						
						// Refreshes GROUP_ID_MAP before checking whether the group exists, and
						// again after a possible create, so the map holds the new group's id for
						// the save.
						Contact.getAllGroups(ContactGroupSelect.this);
						if(Contact.GROUP_ID_MAP.get(groupName) == null) {//不存在时创建该组
							Contact.createGroup(ContactGroupSelect.this,groupName);
						}
						
						Contact.getAllGroups(ContactGroupSelect.this);//更新Map
						try{
							Contact.saveContacts(ContactGroupSelect.this, innerContacts,Contact.GROUP_ID_MAP.get(groupName));
						}catch (RemoteException e) {
							e.printStackTrace();	
							// Stops at the first failed group; groups saved earlier stay saved and
							// later ones are skipped.
							return "-1";
						} catch (OperationApplicationException e) {
							e.printStackTrace();
							return "-1";
						}				
					}					
					return "0";	
				}			
			}else{
				if(searchContactsListAdapter.getSelectedContact().size()==0){
					return "noContactSelect";
				}else{
					if(searchContactsListAdapter.getSelectedContact()==null || searchContactsListAdapter.getSelectedContact().size()==0){
						return "0";
					}else{
						try{
							// Searched contacts are saved with a null group id instead of a device
							// group.
							Contact.saveContacts(ContactGroupSelect.this, searchContactsListAdapter.getSelectedContact(),null);
						}catch (RemoteException e) {
							e.printStackTrace();	
							return "-1";
						} catch (OperationApplicationException e) {
							e.printStackTrace();
							return "-1";
						}
					}
					return "0";				
				}
			}
		}
		
		@Override
		protected void onPostExecute(String resultCode) {
			if(mDialog != null){
				mDialog.dismiss();
			}			
			if("0".equals(resultCode)){	
				DialogUtils.showMessage(ContactGroupSelect.this, "操作完成");
			}else if("-1".equals(resultCode)){
				DialogUtils.showMessage(ContactGroupSelect.this, "操作失败");
			}else if("noselect".equals(resultCode)){
				DialogUtils.showDialog(ContactGroupSelect.this, R.string.pleaseSelectGroups);
			}else if("noContactSelect".equals(resultCode)){
				DialogUtils.showDialog(ContactGroupSelect.this, R.string.pleaseSelectContacts);
			}
			
			// Clears the selection in whichever view was used for the save, taking the same
			// search-text branch that doInBackground took.
			if(searchNumberText.getText().toString().equals("") || searchNumberText.getText().toString().length() == 0){
				tabAdapter.get(curTab).selectNoneGroups();
				tabAdapter.get(curTab).notifyDataSetChanged();
			}else{
				searchContactsListAdapter.selectNoneContacts();
				searchContactsListAdapter.notifyDataSetChanged();
			}
			super.onPostExecute(resultCode);
		}
	}
	
	/**
	 * These lifecycle overrides only trace each transition to the log before delegating to the
	 * base class.
	 */
	@Override
	protected void onStart() {
		vlog.trace("onStart");
		super.onStart();
	}
	
	@Override
	protected void onResume() {
		vlog.trace("onResume");
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		vlog.trace("onPause");
		super.onPause();	
	}
	
	@Override
	protected void onStop() {
		vlog.trace("onStop");
		super.onStop();
	}	
	
	@Override
	protected void onDestroy() {
		vlog.trace("onDestroy");
		super.onDestroy();
	}
	
	@Override
	protected void onRestart() {
		vlog.trace("onRestart");
		super.onRestart();
	}
}
