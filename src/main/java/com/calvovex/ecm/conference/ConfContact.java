/*
 * Plain value holder for a conference summary: a member count, a timer string and a content
 * string, filled all at once by the three-argument constructor or one by one through setters, and
 * read back through matching getters.
 */
package com.calvovex.ecm.conference;

public class ConfContact {
	private int totalNumber;
	private String meetingTimer;
	private String contentTxt;
	
	public ConfContact(){
		
	}
	
	public ConfContact(int _totalNumber, String _meetingTimer,String _contentTxt){
		this.totalNumber = _totalNumber;
		this.meetingTimer = _meetingTimer;
		this.contentTxt = _contentTxt;
	}
	
	public void setTotalNumber(int _totalNumber){
		this.totalNumber=_totalNumber;
	}
	
	public void setMeetingTimer(String _meetingTimer){
		this.meetingTimer=_meetingTimer;
	}
	
	public void setContentTxt(String _contentTxt){
		this.contentTxt=_contentTxt;
	}
	
	public int getTotalNumber(){
		return totalNumber;
	}
	
	public String getMeetingTimer(){
		return meetingTimer;
	}
	
	public String getCongtentTxt(){
		return contentTxt;
	}
}
