/*
 * Shows the contacts of the group currently chosen in ContactGroupSelect as a checkable list with
 * a search header and a side letter index, and lets the user add the checked contacts to the
 * conference or save them to the device's contacts. onCreate builds the header and
 * ContactListAdapter, then bindListener fetches the group's contact list, and only after that does
 * showGroupContacts hand it to the adapter. The adapter is then refreshed by posting
 * RENDER_CONTACT_LIST to the handler. The save button runs downloadTask, which writes the checked
 * contacts on a background thread and reports a string result code in onPostExecute. Back
 * navigation opens the activity class named in the "from_class" intent extra.
 */
package com.calvovex.ecm.display;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.google.code.microlog4android.Logger;
import com.google.code.microlog4android.LoggerFactory;
import com.calvovex.ecm.conference.Account;
import com.calvovex.ecm.conference.Conference;
import com.calvovex.ecm.contact.Contact;
import com.calvovex.ecm.display.adapter.ContactListAdapter;
import com.calvovex.ecm.display.model.NavModel;
import com.calvovex.ecm.utils.DialogUtils;
import com.calvovex.ecm.utils.StringUtils;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class ContactInnerGroupSelect extends BaseActivity implements
		View.OnClickListener {
	private static final String TAG = "ContactInnerGroupSelect";
	private static final Logger vlog = LoggerFactory.getLogger(TAG);
	/**
	 * The only message code the handler acts on; it triggers notifyDataSetChanged on the adapter.
	 */
	private static final int RENDER_CONTACT_LIST = 0x90;

	private LetterListView MyLetterList = null;
	private Class fromClass = null;
	private ListView[] listArray;

	private ListView innerGroupListView = null;
	private ProgressDialog mDialog = null;
	private ContactListAdapter innerGroupListAdapter = null;

	private List<Contact> searchContactsList = new LinkedList<Contact>();
	private TextView searchNumberText;
	private static final int confNav = R.id.confNav;
	private static final int curNav = R.id.contactNav;
	private View searchView;
	/**
	 * Monitor object held by fillContactList while the adapter's list and alpha indexer are
	 * replaced.
	 */
	private Integer lock = new Integer(1);
	private Conference conf = Conference.getInstance();

	private static boolean readContactFlag = true;

	/**
	 * Created during field initialisation on the UI thread, so its messages run on the UI thread's
	 * looper.
	 */
	public Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case RENDER_CONTACT_LIST:
				vlog.debug("render contactList ");
				innerGroupListAdapter.notifyDataSetChanged();
				break;
			}
		}
	};
	private List<Contact> innerGroupContact = new LinkedList<Contact>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.contact_inner_group);

		initGlobal();
		MyLetterList = (LetterListView) findViewById(R.id.guidList);

		listArray = new ListView[] { innerGroupListView };
		innerGroupListView = (ListView) findViewById(R.id.groupContactList);

		LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		searchView = layoutInflater.inflate(
				R.layout.contact_list_searchbox, null);

		// The search header is added before setAdapter, which older ListView versions require.
		innerGroupListView.addHeaderView(searchView);

		innerGroupListAdapter = new ContactListAdapter(this, true, searchView);
		innerGroupListView.setAdapter(innerGroupListAdapter);
		bindListener();
		showGroupContacts();
		super.initHeader();

	}

	public void initGlobal() {
		NavModel.bindNav(this, curNav);
	}

	public void bindListener() {

		searchNumberText = (TextView) searchView
				.findViewById(R.id.searchNumberText1);
		searchNumberText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				String searchStr = s.toString();
				// The letter index only makes sense for the full list, so it is hidden while any
				// search text is present and shown again when the box is emptied.
				if (StringUtils.isEmpty(searchStr)) {

					MyLetterList.setVisibility(View.VISIBLE);
				} else {
					MyLetterList.setVisibility(View.GONE);
				}
			}

		});
		findViewById(R.id.addContactsBtn).setOnClickListener(this);
		MyLetterList
				.setOnTouchingLetterChangedListener(new LetterListViewListener());
		Intent intent = getIntent();
		TextView goBackBtn = (TextView) findViewById(R.id.goBackBtn);
		goBackBtn.setOnClickListener(this);
		goBackBtn.setText(R.string.contactsOuterGroup);

		TextView saveBtn = (TextView) findViewById(R.id.saveBtn);
		saveBtn.setText(R.string.download);
		saveBtn.setVisibility(View.VISIBLE);
		saveBtn.setOnClickListener(this);

		try {
			// If the class named in "from_class" cannot be loaded, fromClass stays null and the
			// goBackBtn handler builds its Intent with it.
			fromClass = Class.forName(intent.getStringExtra("from_class"));
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		new ContactGroupSelect();
		// Must run before showGroupContacts, because fillContactList passes this list to the
		// adapter; it is the contact list of the group at ContactGroupSelect.curTab.
		innerGroupContact = ContactGroupSelect.tabAdapter.get(
				ContactGroupSelect.curTab).getCurGroupContactList();
		((TextView) findViewById(R.id.titleText)).setText(intent
				.getStringExtra("from"));
	}

	public void showGroupContacts() {
		fillContactList();
	}

	public void fillContactList() {
		innerGroupListView.setVisibility(View.VISIBLE);
		synchronized (lock) {
			vlog.debug("组内联系人列表beforeSet" + innerGroupContact);
			innerGroupListAdapter.setContactList(innerGroupContact);
			vlog.debug("组内联系人列表afterSet" + innerGroupContact);
			// The indexer is built from the adapter's own list so the positions it maps letters to
			// match the rows the ListView shows.
			innerGroupListAdapter.setAlphaIndexer(innerGroupListAdapter
					.getContactList());
			// The refresh is posted instead of called directly, so it runs on the UI thread after
			// the current call returns.
			handler.sendEmptyMessage(RENDER_CONTACT_LIST);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.goBackBtn:
			Intent intent = new Intent(ContactInnerGroupSelect.this, fromClass);
			startActivity(intent);
			finish();
			break;
		case R.id.addContactsBtn:

			if (innerGroupListAdapter.getSelectedContact().size() == 0) {
				DialogUtils.showDialog(this, R.string.pleaseSelectContacts);
			} else {

				// A separate list, so removing the user's own number below leaves the adapter's
				// selection untouched.
				List<Contact> selectedList = new LinkedList<Contact>(
						innerGroupListAdapter.getSelectedContact());
				Collections
						.copy(selectedList, innerGroupListAdapter
								.getSelectedContact());
				// Drops any contact whose number equals the account's number, skipped when the
				// account number is empty. The i-- keeps the index on the element that shifted
				// into the freed slot: for [A, Own, B], Own is removed at i=1, i drops to 0 and
				// the loop moves to 1, which is now B.
				for (int i = 0; i < selectedList.size(); i++) {
					if (!StringUtils.isEmpty(Account.getInstance()
							.getPhoneNumber())
							&& Account.getInstance().getPhoneNumber()
									.equals(selectedList.get(i).getPhoneNumber())) {
						selectedList.remove(i--);
					}
				}

				// checkContacts returning true shows the success message; false shows the
				// addSomeContactSuccessMsg dialog instead.
				if (conf.checkContacts(selectedList)) {
					DialogUtils.showMessage(this, R.string.addPartySuccess);
				} else {
					DialogUtils.showDialog(this,
							R.string.addSomeContactSuccessMsg);
				}
				// Whatever checkContacts returned, the selection is cleared, the header's
				// select-all box is unchecked and the list redrawn.
				innerGroupListAdapter.selectNoneContacts();
				CheckBox checkbox = (CheckBox) searchView
						.findViewById(R.id.selectAllContacts1);
				checkbox.setChecked(false);
				handler.sendEmptyMessage(RENDER_CONTACT_LIST);
			}
			break;

		case R.id.saveBtn:
			new downloadTask().execute();
			break;

		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			Intent intent = null;
			// Reads the extra again instead of using fromClass; if the class cannot be loaded the
			// screen stays open, but the key is still consumed by returning true.
			String fromClassName = getIntent().getStringExtra("from_class");
			try {
				intent = new Intent(this, Class.forName(fromClassName));
				startActivity(intent);
				finish();
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
			return true;
		default:
			return super.onKeyDown(keyCode, event);
		}
	}

	private class LetterListViewListener implements
			LetterListView.OnTouchingLetterChangedListener {

		@Override
		public void onTouchingLetterChanged(String s) {
			// A letter that starts no contact maps to null, and touching it leaves the list
			// position unchanged.
			if (innerGroupListAdapter.getAlphaIndexer().get(s) != null) {
				int position = innerGroupListAdapter
						.getAlphaIndexer().get(s);
				innerGroupListView.setSelection(position);
			}
		}
	}

	/**
	 * Result codes passed from doInBackground to onPostExecute: "noselect" for an empty or null
	 * selection, "0" for success, "-1" when saveContacts throws.
	 */
	private class downloadTask extends AsyncTask<String, Integer, String> {

		@Override
		protected void onPreExecute() {
			mDialog = ProgressDialog.show(ContactInnerGroupSelect.this,
					"请稍后", "正在同步本地通讯录...", true);
			// The progress dialog cannot be dismissed by the user; only onPostExecute closes it.
			mDialog.setCancelable(false);
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {
			List<Contact> createList = innerGroupListAdapter
					.getSelectedContact();
			String resultCode = "-1";
			if (createList == null || createList.size() == 0) {
				resultCode = "noselect";
				return resultCode;
			}
			try {
				Contact.saveContacts(ContactInnerGroupSelect.this, createList,
						null);
				resultCode = "0";
			} catch (RemoteException e) {
				e.printStackTrace();
				resultCode = "-1";
			} catch (OperationApplicationException e) {
				e.printStackTrace();
				resultCode = "-1";
			}
			return resultCode;
		}

		@Override
		protected void onPostExecute(String result) {
			if (mDialog != null) {
				mDialog.dismiss();
			}
			if ("0".equals(result)) {
				DialogUtils.showMessage(ContactInnerGroupSelect.this, "操作完成");
			} else if ("-1".equals(result)) {
				DialogUtils.showMessage(ContactInnerGroupSelect.this, "操作失败");

			} else if ("noselect".equals(result)) {
				DialogUtils.showDialog(ContactInnerGroupSelect.this,
						R.string.pleaseSelectContacts);
			}
			// The selection is cleared after every outcome, including failure and "noselect".
			innerGroupListAdapter.selectNoneContacts();
			innerGroupListAdapter.notifyDataSetChanged();

			super.onPostExecute(result);
		}
	}

}
