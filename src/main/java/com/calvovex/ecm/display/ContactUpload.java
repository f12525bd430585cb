/*
 * Lists the device's contacts, held in the static localContacts, and uploads the ones the user
 * checks to the server through AccountAction. The static readLocalContacts fills localContacts
 * while holding localContactsLock. fillList starts a thread that takes the same lock before
 * posting FILL_LIST, so the handler swaps the loading spinner for the list only when no read is in
 * progress. Saving copies the selection, replaces '*' and '#' in phone numbers, uploads on a
 * worker thread and reports the return code on the UI thread. Back navigation opens the class
 * named in the "from_class" extra.
 */
package com.calvovex.ecm.display;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.google.code.microlog4android.Logger;
import com.google.code.microlog4android.LoggerFactory;
import com.calvovex.ecm.conference.Account;
import com.calvovex.ecm.contact.Contact;
import com.calvovex.ecm.display.adapter.ContactListAdapter;
import com.calvovex.ecm.display.model.NavModel;
import com.calvovex.ecm.service.action.AccountAction;
import com.calvovex.ecm.utils.DialogUtils;
import com.calvovex.ecm.utils.StringUtils;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class ContactUpload extends BaseActivity implements View.OnClickListener {
	private static final String TAG = "ContactUpload";
	private static final Logger vlog = LoggerFactory.getLogger(TAG);
	private static final int FILL_LIST = 0x10;
	/**
	 * Static and shared by every instance; readLocalContacts replaces the reference rather than
	 * refilling the same list.
	 */
	public static List<Contact> localContacts = new LinkedList<Contact>();
	private ListView contactListView = null;
	private ContactListAdapter contactListAdapter = null;
	private LetterListView MyLetterList = null;
	private Class fromClass = null;
	private TextView searchNumberText;
	private View searchView;
	private int curNav = R.id.contactNav;
	/**
	 * Static so that readLocalContacts and each screen's fillList thread contend for the same
	 * lock.
	 */
	private static final Lock localContactsLock = new ReentrantLock();
	private View progressCircle = null;

	public Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case FILL_LIST:
				progressCircle.setVisibility(View.GONE);
				contactListView.setVisibility(View.VISIBLE);
				// The adapter gets whatever list localContacts refers to when the message is
				// handled, on the UI thread.
				contactListAdapter.setContactList(localContacts);
				contactListAdapter.setAlphaIndexer(contactListAdapter
						.getContactList());
				contactListAdapter.notifyDataSetChanged();
				break;
			}
			super.handleMessage(msg);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.upload_contact);
		initView();
		initGlobal();
		bindListener();
	}

	public void initView() {
		progressCircle = findViewById(R.id.loading);
		Intent fromIntent = getIntent();
		try {
			this.fromClass = Class.forName(fromIntent
					.getStringExtra("from_class"));
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		((Button) findViewById(R.id.goBackBtn))
				.setText(fromIntent.getIntExtra("from", 0));
		((TextView) findViewById(R.id.saveBtn)).setText(R.string.uploadLabel);
		((TextView) findViewById(R.id.titleText))
				.setText(R.string.uploadContactHeader);

		contactListView = (ListView) findViewById(R.id.uploadList);
		LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		searchView = layoutInflater.inflate(R.layout.contact_list_searchbox,
				null);
		contactListView.addHeaderView(searchView);
		contactListAdapter = new ContactListAdapter(this, true, searchView);
		contactListView.setAdapter(contactListAdapter);
		MyLetterList = (LetterListView) findViewById(R.id.guidList);

		// The list stays hidden behind the spinner until the FILL_LIST message arrives.
		fillList();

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
				if (StringUtils.isEmpty(searchStr)) {

					MyLetterList.setVisibility(View.VISIBLE);
				} else {
					MyLetterList.setVisibility(View.GONE);
				}
			}

		});
		findViewById(R.id.goBackBtn).setOnClickListener(this);
		findViewById(R.id.saveBtn).setOnClickListener(this);
		MyLetterList
				.setOnTouchingLetterChangedListener(new LetterListViewListener());
	}

	public void fillList() {
		contactListView.setVisibility(View.GONE);
		progressCircle.setVisibility(View.VISIBLE);

		new Thread() {
			@Override
			public void run() {
				vlog.debug("Here to fill the list ");

				// Fast path when no read is running: the lock is taken at once and the fill is
				// posted.
				if (localContactsLock.tryLock()) {
					try {
						handler.sendEmptyMessage(FILL_LIST);
					} finally {
						localContactsLock.unlock();
					}
				} else {
					// contacts are still being read: wait for the lock before filling
					try {
						localContactsLock.lockInterruptibly();
						try {
							handler.sendEmptyMessage(FILL_LIST);
						} finally {
							localContactsLock.unlock();
						}
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}.start();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.goBackBtn:
			Intent tmpIntent = new Intent(this, fromClass);
			startActivity(tmpIntent);
			finish();
			break;
		case R.id.saveBtn:
			final AccountAction accAction = new AccountAction();

			// A copy, since the worker thread below reads it while the user may tick other rows.
			final List<Contact> tmpList = new LinkedList<Contact>(contactListAdapter.getSelectedContact());
			if (tmpList.size() == 0) {
				DialogUtils.showDialog(this, R.string.pleaseSelectContactMsg);
				break;
			}
			for (int i = 0; i < tmpList.size(); i++) {
				// Each '*' or '#' becomes '-', so "12*34#" is uploaded as "12-34-". The copy is
				// shallow, so the Contact objects shown in the list are changed too.
				if (tmpList.get(i).getPhoneNumber().contains("*")
						|| tmpList.get(i).getPhoneNumber().contains("#")) {
					String phoneNumber = tmpList.get(i).getPhoneNumber()
							.replaceAll("[*#]", "-");
					tmpList.get(i).setPhoneNumber(phoneNumber);
				}
			}
			// The upload runs on a worker thread; its return code goes to dealServerResult on the
			// UI thread, which shows the outcome to the user.
			new Thread() {
				public void run() {
					final String retCode = accAction.uploadContacts(Account.getInstance(),
							tmpList);
					runOnUiThread(new Runnable() {
						public void run() {
							DialogUtils.dealServerResult(ContactUpload.this, retCode,
									R.string.updateContactSuccessMsg);

							// The selection is cleared only once the upload has returned, whatever
							// its code.
							contactListAdapter.selectNoneContacts();
							contactListAdapter.notifyDataSetChanged();
						}
					});
				}
			}.start();
			break;

		}
	}

	public static void readLocalContacts(Context context) {		
		// If the lock is held, this call waits for it, then reads.
		localContactsLock.lock();
		try {
			// The list is cleared, then the reference is pointed at the list getAllContact
			// returns; both happen under the lock, so fillList's thread never posts FILL_LIST in
			// between.
			localContacts.clear();
			localContacts = Contact.getAllContact(context);		
		} finally {
			localContactsLock.unlock();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			Intent intent = null;
			String fromClassName = getIntent().getStringExtra("from_class");
			try {
				// If the class cannot be loaded the screen stays open, but the back key is still
				// consumed by returning true.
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
			// A letter with no matching contact maps to null and leaves the list where it is.
			if (contactListAdapter.getAlphaIndexer().get(s) != null) {
				int position = contactListAdapter.getAlphaIndexer()
						.get(s);
				contactListView.setSelection(position);
			}
		}
	}
}
