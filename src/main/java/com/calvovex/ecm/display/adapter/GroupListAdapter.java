/*
 * Lists the meeting groups in groupList as rows with a checkbox and a name plus member count.
 * Ticking a checkbox adds the group to selectedGroups and unticking removes it; callers read the
 * selection through getSelectedGroups. Tapping the name area records the group's contacts in
 * curGroupContactList and opens ContactInnerGroupSelect for that group, finishing the current
 * activity. Every row also routes touches to onTouch, which closes the contacts switch popup of
 * ContactGroupSelect when it is open.
 */
package com.calvovex.ecm.display.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.code.microlog4android.Logger;
import com.google.code.microlog4android.LoggerFactory;
import com.calvovex.ecm.contact.Contact;
import com.calvovex.ecm.contact.MeetingGroup;
import com.calvovex.ecm.display.ContactGroupSelect;
import com.calvovex.ecm.display.ContactInnerGroupSelect;
import com.calvovex.ecm.display.R;

import java.util.LinkedList;
import java.util.List;

public class GroupListAdapter extends BaseAdapter implements View.OnTouchListener {

	private static final String TAG = "GroupListAdapter";
	private static final Logger vlog = LoggerFactory.getLogger(TAG);

	private Context context = null;
	private List<MeetingGroup> groupList = new LinkedList<MeetingGroup>(); // 拥有的所有团组
	private List<Contact> curGroupContactList = new LinkedList<Contact>(); // 点击的当前团组成员
	/**
	 * Groups whose checkbox is ticked; membership is tested with contains and remove, so it
	 * follows MeetingGroup's equals.
	 */
	private List<MeetingGroup> selectedGroups = new LinkedList<MeetingGroup>();

	public GroupListAdapter(Context context, boolean ifCheck) {
		this.context = context;
	}

	public void selectNoneGroups() {
		selectedGroups.clear();
	}

	public List<MeetingGroup> getSelectedGroups() {
		return selectedGroups;
	}

	public GroupListAdapter(Context _context) {
		this(_context, false);
	}

	public List<Contact> getCurGroupContactList() {
		return curGroupContactList;
	}

	public void setCurGroupContactList(List<Contact> curGroupContactList) {
		this.curGroupContactList = curGroupContactList;
	}

	@Override
	public int getCount() {
		return groupList.size();
	}

	@Override
	public Object getItem(int position) {
		return groupList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Row views are recycled. A new view gets a GroupListItem holder in its tag, and every call
	 * rebinds that holder, the listeners and the checkbox state to the group at this position.
	 */
	public View getView(int _position, View _convertView, ViewGroup _parent) {
		if (_convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			_convertView = inflater.inflate(R.layout.group_list_item, null);

			CheckBox checkbox = (CheckBox) _convertView
					.findViewById(R.id.checkGroup);
			TextView groupName = (TextView) _convertView
					.findViewById(R.id.groupName);
			LinearLayout groupNameView = (LinearLayout) _convertView
					.findViewById(R.id.groupNameView);
			GroupListItem groupListItem = new GroupListItem(checkbox,
					groupName, groupNameView);
			_convertView.setTag(groupListItem);
		}

		final MeetingGroup tmpGroup = groupList.get(_position);
		final GroupListItem groupListItem = (GroupListItem) _convertView
				.getTag();
		// groupInfo has to be set before setName, which reads the group's contact count from it.
		groupListItem.groupInfo = tmpGroup;  
		groupListItem.setName(tmpGroup.getName());  
		_convertView.setOnTouchListener(this);
		_convertView.findViewById(R.id.groupNameView).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						setCurGroupContactList(tmpGroup.getContacts());	
						groupListItem.showInnerContacts();
					}
				});
		CheckBox box = (CheckBox) _convertView.findViewById(R.id.checkGroup);
		// Reset from selectedGroups on each bind, since a recycled view still shows the tick of
		// the group it held before.
		box.setChecked(selectedGroups.contains(tmpGroup));
		_convertView.findViewById(R.id.checkGroup).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						setCurGroupContactList(tmpGroup.getContacts());
						// The checkbox has already toggled when onClick runs, so isChecked gives
						// the new state.
						if (((CheckBox) v).isChecked()) {
							selectedGroups.add(tmpGroup);
						} else {
							selectedGroups.remove(tmpGroup);
						}
					}
				});
		return _convertView;

	}

	public List<MeetingGroup> getGroupList() {
		return groupList;
	}

	/**
	 * Replaces the list by reference without notifying observers; the list view redraws only after
	 * notifyDataSetChanged.
	 */
	public void setGroupList(List<MeetingGroup> groupList) {
		this.groupList = groupList;
	}
	 
	public class GroupListItem {
		private CheckBox checkGroup;
		private TextView groupNameText;
		private LinearLayout groupNameView;
		private MeetingGroup groupInfo;

		public GroupListItem(CheckBox _checkGroup, TextView _groupName,
				LinearLayout _groupNameView) {
			checkGroup = _checkGroup;
			groupNameText = _groupName;
			groupNameView = _groupNameView;
		}

		/**
		 * The context must be an Activity, since it is cast and finished after the launch. The
		 * target receives the group name under "from" and the calling class name under
		 * "from_class".
		 */
		public void showInnerContacts() {
			Intent innerGroup = new Intent(context, ContactInnerGroupSelect.class);
			// 将groupName传递给groupInnerSelect
			innerGroup.putExtra("from", groupInfo.getName());
			innerGroup.putExtra("from_class", context.getClass().getName());
			context.startActivity(innerGroup);
			((Activity)context).finish();
		}

		public void setName(String _name) {

			// For a group named Sales with 3 contacts, the text reads "Sales ( 3 ) ".
			StringBuffer tmpName = new StringBuffer(_name).append(" ( ").append(groupInfo.getContacts().size()).append(" ) ");
			groupNameText.setText(tmpName.toString());

		}
	}

	/**
	 * Returns true, consuming the touch, only when it closed the popup; otherwise the row handles
	 * the touch as usual.
	 */
	public boolean onTouch(View v, MotionEvent event) {
		boolean ret = false;
		if (ContactGroupSelect.contactsSwitchWindow.isShowing()) {
			ContactGroupSelect.dismissContactsSwitchWindow();
			ret = true;
		}
		return ret;
	}
}
