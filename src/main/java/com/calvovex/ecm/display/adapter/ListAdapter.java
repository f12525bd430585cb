/*
 * Builds an index from the uppercase initial of each contact's sort key to a position in a contact
 * list. The initial comes from getAlpha. setAlphaIndexer fills the index, and getAlphaIndexer
 * returns the live map.
 */
package com.calvovex.ecm.display.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.calvovex.ecm.contact.Contact;

import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

public class ListAdapter extends BaseAdapter{
    private HashMap<String, Integer> alphaIndexer = new HashMap<String, Integer>();
	private Context context = null;
	
    public ListAdapter()
    {
    	
    }
    
	public ListAdapter(Context context) {
		this.context = context;
	}
	
	public ListAdapter(Context context, boolean check) {
		this.context = context;
	}

	@Override
	public int getCount() {
		return 0;
	}


	@Override
	public Object getItem(int position) {
		return null;
	}


	@Override
	public long getItemId(int position) {
		return 0;
	}


	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return null;
	}


    /**
     * Assumes the list is already ordered by sort key, because a letter is recorded only where it
     * differs from the previous contact's, at position i+1. For keys "anna", "bob", "ben" the map
     * becomes A=1, B=2, #=0. Since "#" is reset to 0 on every pass, it is 0 for any non-empty list
     * and absent for an empty one.
     */
    public void setAlphaIndexer(List<Contact> contactList)
    {
		alphaIndexer.clear();
		for (int i = 0; i < contactList.size(); i++) {
			//当前汉语拼音首字母
			String currentStr = getAlpha(contactList.get(i).getSortKey());
			//上一个汉语拼音首字母，如果不存在为“ ”
			String previousStr = (i - 1) >= 0 ? getAlpha(contactList.get(i - 1).getSortKey()) : " ";
			if (!previousStr.equals(currentStr)) {
				alphaIndexer.put(currentStr, i+1);
			}
			alphaIndexer.put("#", 0);
		}
    	
    }
    
    public HashMap<String, Integer> getAlphaIndexer()
    {
    	return alphaIndexer;
    }
    
	/**
	 * 获得汉语拼音首字母
	 */
	public static String getAlpha(String str) {
		String  sortStr = null;
		if(str==null){
			return "#";
		}else if(str.trim().length()==0){
			return "#";
		}
		// Only the first non-blank character counts: " zoe" gives "Z", while "3x" or any character
		// outside A-Z and a-z gives "#".
		char c = str.trim().substring(0, 1).charAt(0);
		// 正则表达式，判断首字母是否是英文字母
		Pattern pattern = Pattern.compile("^[A-Za-z]*");
		if (pattern.matcher(c + "").matches()) {
			//是英文字母的话，直接返回大写字母
			sortStr = (c + "").toUpperCase();
		} else {
			sortStr = "#";
		}
		return sortStr;
	}
}
