/*
 * Shows the account's conference history as rows of member names, member count and time. The data
 * comes from ConfContact records whose content is JSON with a "contacts" array of objects, each
 * carrying a "name". A tap on a row opens a dialog titled with the full date and count, and passes
 * a callback that hands the raw JSON to the Conference singleton through addmemberfromlastconf,
 * starts ConferenceRoom and finishes the current activity. Times arrive as strings of epoch
 * milliseconds and are shown as the clock time for records from today and as a short date
 * otherwise.
 */
package com.calvovex.ecm.display.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.calvovex.ecm.conference.ConfContact;
import com.calvovex.ecm.conference.Conference;
import com.calvovex.ecm.display.ConferenceRoom;
import com.calvovex.ecm.display.R;
import com.calvovex.ecm.utils.DialogUtils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LatestConfAdapter extends BaseAdapter {

	
	private List<ConfContact> confList = new LinkedList<ConfContact>();
	private Context context=null;
	
	private Conference conf=Conference.getInstance();
	
	/**
	 * Leaves context null, while getView and the click path need it, so lists use the other
	 * constructor.
	 */
	public LatestConfAdapter() {

	}

	public LatestConfAdapter(Context _context) {

		context = _context;
	}
	/**
	 * Lays the names out three per line: indexes 0, 3 and 6 start a new line, and the others
	 * follow after two spaces. For example, names A, B, C, D give "\nA  B  C\nD", so any non-empty
	 * result starts with a newline. On malformed JSON it prints the stack trace and returns
	 * whatever names were gathered before the error.
	 */
	public String  DecodeContent(String _content)
	{
		String result = "";
		try {            
			JSONObject content = new JSONObject(_content);            
			JSONArray contactGroup = content.getJSONArray("contacts");            
			int contactGroupSize = contactGroup.length();            
			for (int i = 0; i < contactGroupSize; i ++) {                
		// 显示联系人名字                
				String contactName=contactGroup.getJSONObject(i).getString("name");
				if(i%3==0)					
					result+='\n'+ contactName;//换行
				else
					result+="  "+contactName;
			}            
			}       
			catch (JSONException e) {            
				e.printStackTrace();        
				} 
			return result;
	}

	public void setConfList(List<ConfContact> vConfList) {
		confList = vConfList;
	}

	public List<ConfContact> getConfList() {
		return confList;
	}

	@Override
	public int getCount() {
		return confList.size();
	}

	@Override
	public Object getItem(int position) {
		return confList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public View getView(int _position, View _convertView, ViewGroup _parent) {

		if (_convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			_convertView = inflater.inflate(
					R.layout.latest_conf_list_item, null);
			ViewGroup showMsg = (ViewGroup) _convertView
					.findViewById(R.id.confMsg);
			ViewGroup confTxt = (ViewGroup) _convertView
					.findViewById(R.id.latestConf);			

			LatestConfListItem item = new LatestConfListItem(confTxt, showMsg);
			_convertView.setTag(item);
			}

		final LatestConfListItem item = (LatestConfListItem) _convertView.getTag();

		final String content = confList.get(_position).getCongtentTxt();	
				
		// getMeetingTimer holds the epoch milliseconds as digits; a non-numeric value makes
		// Long.parseLong throw.
		long tmpTime = Long.parseLong(  confList.get(_position).getMeetingTimer());
		DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Calendar calendar = Calendar.getInstance();
		
		calendar.setTimeInMillis(tmpTime);
		final String date=formatter.format(calendar.getTime());
		// Dialog title: the full timestamp, then the member count followed by 人.
		final String  title_msg=date+"    "+confList.get(_position).getTotalNumber()+"人";
		
	    item.setInfoMsg(content,confList.get(_position).getTotalNumber(), confList.get(_position).getMeetingTimer());

		// The listener is replaced on each bind, so it always carries this position's content and
		// title.
		item.getConfTxt().setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				DialogUtils.showDialog(context, title_msg, DecodeContent(content),
						context.getString(R.string.setConfNumber), true,
						new Runnable() {
							// Passed to DialogUtils.showDialog as its action; SetShow acts only on
							// type 1, which loads the members and opens ConferenceRoom.
							public void run() {
								item.SetShow(1, content);
							}
						});				
			}
		});
			
		return _convertView;
	}

	public class LatestConfListItem {
		private ViewGroup confTxt;
		private ViewGroup showMsg;

		public LatestConfListItem(ViewGroup _confTxt, ViewGroup _showMsg)  {
			confTxt = _confTxt;
			showMsg = _showMsg;
		}
		/**
		 * The context must be an Activity, since it is finished after ConferenceRoom starts; any
		 * type other than 1 does nothing.
		 */
		public void SetShow(int _type,String content)
		{
			if(_type==1){		
					conf.addmemberfromlastconf(content);
					Intent intent = new Intent(context,
							ConferenceRoom.class);
					context.startActivity(intent);
					((Activity) context).finish();					
			}
		}
		
		public ViewGroup getConfTxt() {
			return confTxt;
		}

		public ViewGroup getShowMsg() {
			return showMsg;
		}

		public void setInfoMsg(String _content, int number,String _time) {
		
			TextView contentTx = (TextView) confTxt.findViewById(R.id.contacts);
			TextView numberTx = (TextView) confTxt.findViewById(R.id.contactsNumber);
			TextView timerTx = (TextView) confTxt.findViewById(R.id.confsTime);
		    // Names are decoded from the JSON, so the text begins with the newline that
		    // DecodeContent puts first.
		    contentTx.setText(DecodeContent(_content));
		    numberTx.setText(Integer.toString(number)+"人");
		    
		    try 
		    {
			    long tmpTime = Long.parseLong(_time);
				DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				Calendar calendar = Calendar.getInstance();
				calendar.setTimeInMillis(tmpTime);
				
				Date recordDate = calendar.getTime();			
				Date now = new Date();
				
				// Formatting now with the default date-only format and parsing it back yields
				// midnight at the start of today, the cutoff between showing a time and showing a
				// date.
				DateFormat forToday = DateFormat.getDateInstance();
				
				String strToday = forToday.format(now);
				Date dateToday = forToday.parse(strToday);
				// Character positions in "yyyy-MM-dd HH:mm:ss": 11 to 16 is "HH:mm", used for
				// records after that midnight, and 2 to 10 is "yy-MM-dd", used for older records.
				if(recordDate.after(dateToday))
					timerTx.setText("      "+formatter.format(recordDate).substring(11, 16));
				else
					timerTx.setText(formatter.format(recordDate).substring(2, 10));	
		    } 
			catch (ParseException e) 
			{				
				// On a parse failure the time text keeps what it showed before, which on a
				// recycled row belongs to another record.
				e.printStackTrace();
			}
		}

	}

}
