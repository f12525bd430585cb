/*
 * Backs a contact list whose rows are either a search-box view supplied by the caller or a contact
 * row with an optional checkbox, chosen per item by its contact type. setContactList stores the
 * full list; typing in the search field filters that list by name, phone or sort key into
 * searchContactsList and shows the result, and clearing the field shows the full list again.
 * Selection is kept in checkedContactList, updated by each row checkbox and by the select-all
 * checkbox, which also sets allSelectFlag. getView re-syncs every checkbox from these on each
 * bind, and only the three-argument constructor wires the search view's listeners.
 */
package com.calvovex.ecm.display.adapter;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.google.code.microlog4android.Logger;
import com.google.code.microlog4android.LoggerFactory;
import com.calvovex.ecm.contact.Contact;
import com.calvovex.ecm.display.LetterListView;
import com.calvovex.ecm.display.R;
import com.calvovex.ecm.utils.StringUtils;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * 联系人列表
 */
public class ContactListAdapter extends ListAdapter implements View.OnClickListener{
	private LayoutInflater mInflater;
	private static final Logger vlog = LoggerFactory.getLogger("ContactListAdapter");
	private Contact mSearchContact = new Contact(null, null, "",Contact.TYPE_SEARCHBOX);
	private TextView searchNumberText;
	private CheckBox selectAllCheckbox;
	private View searchView = null;
	private LetterListView myLetterList = null;
	private boolean allSelectFlag = false;
	private boolean isUseSearchBox = true;
	private static final String TAG = "ContactListAdapter";
	private List<Contact> searchContactsList = new LinkedList<Contact>();
	private List<Contact> contactList = new LinkedList<Contact>();
	/**
	 * Holds the full unfiltered list, so that each search runs against all contacts rather than
	 * the results of the previous search.
	 */
	private List<Contact> listFromOutside = new LinkedList<Contact>();
	private Context context = null;
	private boolean useCheck=false;

	/**
	 * Membership is tested with indexOf and remove, so it relies on Contact equality.
	 */
	private List<Contact> checkedContactList=new ArrayList<Contact>();
		
	public List<Contact> getCheckedContactList() {
		return checkedContactList;
	}

	public ContactListAdapter(Context cxt,boolean useCheck) {
		this.context = cxt;
		this.useCheck=useCheck;
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public ContactListAdapter(Context cxt,boolean useCheck,View searchView) {
		this.context = cxt;
		this.useCheck=useCheck;
		this.searchView = searchView;
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		bindListener();
	}

	@Override
	public int getCount() {
		return contactList.size();

	}

	@Override
	public Object getItem(int position) {
		return contactList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}


	/**
	 * 列表项的视图类型数量
	 * 
	 * @return
	 */

	@Override
	public int getViewTypeCount() {

		// Android requires each value from getItemViewType to lie in 0 to this count minus one, so
		// every contact type must fall in that range.
		return Contact.TYPE_MAX_COUNT;

	}

	@Override
	public int getItemViewType(int position) {
		return contactList.get(position).getContactType();

	}
    
	/**
	 * The match is a case-sensitive substring test on any of the three fields; for example, "13"
	 * matches a phone of "138…". The results replace the previous contents of searchContactsList.
	 */
	private void fillSearchContacts(String searchText) {
		List<Contact> contacts = listFromOutside;
		searchContactsList.clear();

		for (int j = 0; j < contacts.size(); j++) {
			if ((contacts.get(j).getName().contains(searchText))
					|| (contacts.get(j).getPhoneNumber().contains(searchText))
					|| (contacts.get(j).getSortKey().contains(searchText))) {
				searchContactsList.add(contacts.get(j));
			}
		}
	}
	
	/**
	 * The search-box row gets the empty constructor, leaving all fields null; getView never reads
	 * them for that row type.
	 */
	public class ContactListItem {
		
		private TextView name;
		private TextView phone;
		private CheckBox checkbox;
		
		public ContactListItem() {
		}
		
        public ContactListItem(TextView name, TextView phone, View check) {
        	this.name = name;
        	this.phone = phone;
        	checkbox = (CheckBox) check;
		}
	}

	/**
	 * Requires a non-null searchView containing the clear icon, the select-all checkbox and the
	 * search field.
	 */
	public void bindListener() {
		searchView.findViewById(R.id.removeIcon1).setOnClickListener(this);


		searchView.findViewById(R.id.selectAllContacts1).setOnClickListener(this);

		 searchNumberText=(TextView)searchView.findViewById(R.id.searchNumberText1);
		 
		 searchNumberText.setText ("");
		 
		 searchNumberText.addTextChangedListener(new TextWatcher() {

			        @Override
			        public void onTextChanged(CharSequence s, int start, int before, int count) {
			            // Empty text hides the clear icon and restores the full list; any other
			            // text shows the filtered results.
			            if (StringUtils.isEmpty(s.toString()))  // if the editText is empty
			            {
				                searchView.findViewById (R.id.removeIcon1).setVisibility (View.GONE);
				                updateContactList(listFromOutside);   // DISPLAY THE STANDARD LIST
			
				                notifyDataSetChanged();
			            } else  // if text is not empty
			            {
				            	searchView.findViewById (R.id.removeIcon1).setVisibility (View.VISIBLE);
				
				                fillSearchContacts(searchNumberText.getText().toString());
				                
				                updateContactList(searchContactsList);   // 显示搜索结果
				                notifyDataSetChanged();
			
			            }
			        }

			        @Override
			        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			        }

			        @Override
			        public void afterTextChanged(Editable s) {
			        }


			    });
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ContactListItem item = null;

		Contact tmpContact;
		
		tmpContact = contactList.get(position);
		int type = getItemViewType(position);

		// Rows are created only when there is nothing to recycle. Every search-box row reuses the
		// single searchView, and an unknown type leaves item null.
		if(convertView==null){
		switch (type) {
		
		case Contact.TYPE_SEARCHBOX: // search box
			convertView = searchView;
			item = new ContactListItem ();
			break;
		case Contact.TYPE_ITEM:// 联系人
			convertView = mInflater.inflate(R.layout.contact_list_item, null);
			CheckBox checkbox=(CheckBox)convertView.findViewById(R.id.checkContact);
			if(useCheck){
				checkbox.setVisibility(View.VISIBLE);
				checkbox.setTag(position);
			}
			item = new ContactListItem((TextView)convertView.findViewById (R.id.contactName) ,
					(TextView)convertView.findViewById(R.id.contactPhone),checkbox);
			break;
		default:
		}
		convertView.setTag(item);
		}else{
			item=(ContactListItem)convertView.getTag();
		}
		
		// 联系人项：同步checkbox的选中状态与已选联系人集合
		if(tmpContact.getContactType () == Contact.TYPE_ITEM){
			if(useCheck){
				// The checked state is recomputed from the selection list on every bind, because a
				// recycled checkbox still holds the previous contact's state.
				item.checkbox.setChecked(checkedContactList.indexOf(tmpContact)>-1);
				// The listener is replaced on each bind so it acts on the contact now shown.
				// Toggling a single row does not change allSelectFlag.
				item.checkbox.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						if(((CheckBox)v).isChecked()){
							checkedContactList.add(tmpContact);
						}else{
							checkedContactList.remove(tmpContact);
						}
					}
				});
				
				// The select-all box mirrors allSelectFlag whenever a contact row is bound.
				if(searchView!=null){
					selectAllCheckbox=(CheckBox)searchView.findViewById(R.id.selectAllContacts1);
					if(allSelectFlag){
						selectAllCheckbox.setChecked(true);
					}else{
						selectAllCheckbox.setChecked(false);
					}
				}
			}
			
			item.name.setText(tmpContact.getName());
			item.phone.setText(tmpContact.getPhoneNumber());
			
		}else if(tmpContact.getContactType () == Contact.TYPE_SEARCHBOX){
			// 搜索首行：根据已选状态刷新全选框
			CheckBox searchCheckbox = (CheckBox)searchView.findViewById(R.id.selectAllContacts1);
			// With nothing selected the select-all box is unchecked; otherwise it follows
			// allSelectFlag.
			if(checkedContactList.isEmpty ()){
				searchCheckbox.setChecked (false);
			}else{
				if(allSelectFlag){
					searchCheckbox.setChecked (true);
				}else{
					searchCheckbox.setChecked (false);
				}
			}
		}
		return convertView;
	}
	public List<Contact> getContactList() {
		return contactList;
	}

	/**
	 * Swaps only the displayed list and keeps listFromOutside for later searches. The reference is
	 * stored, not copied.
	 */
	public void updateContactList(List<Contact> contactList) {
		this.contactList = contactList;
	}

	/**
	 * Sets both the displayed list and the search source to the same list object.
	 */
	public void setContactList(List<Contact> contactList) {
		this.contactList = contactList;
		listFromOutside = contactList;
	}

	/**
	 * Returns null when checkboxes are disabled, so callers must handle null.
	 */
	public List<Contact> getSelectedContact(){
		if(useCheck){
			return 	checkedContactList;
		}else{
			return null;
		}
	}
	
	/**
	 * Selects every entry in contactList, which during a search is the filtered result rather than
	 * all contacts.
	 */
	public List<Contact> selectAllContacts() {
		
		checkedContactList.clear();
		for (Contact c : contactList) {
				checkedContactList.add(c);
		}
		allSelectFlag = true;
		return checkedContactList;
	}

	public List<Contact> selectNoneContacts() {
		checkedContactList.clear();
		allSelectFlag = false;
		return checkedContactList;
	}

	
@Override
public void onClick (View v) {
	// By the time onClick runs, the CheckBox has already toggled its state, so isChecked gives the
	// new value. notifyDataSetChanged then re-binds the rows so their checkboxes follow.
	switch (v.getId ()){
	case R.id.selectAllContacts1:
		CheckBox checkbox=(CheckBox)v;
		if(checkbox.isChecked()){
			selectAllContacts ();
		}else{
			selectNoneContacts ();
		}
		notifyDataSetChanged();
		
		break;
	case R.id.removeIcon1:
		// Clearing the field fires the TextWatcher, which hides this icon and restores the full
		// list.
		searchNumberText.setText ("");
		break;
	}
	
}	
}
