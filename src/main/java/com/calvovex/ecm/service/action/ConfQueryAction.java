/*
 * Polls the conference service for the current conference state and copies it into the Conference
 * instance from getInstance. query sends the stored lastActive value and reads the result code,
 * and it parses the reply only on SUCCESS. The "conference" field then decides between ending the
 * conference, doing nothing, or refreshing status, mute, lock, record, host number, lastActive and
 * the member list with its counters. The result code is returned whether or not parsing completes.
 */
package com.calvovex.ecm.service.action;

import com.google.code.microlog4android.Logger;
import com.google.code.microlog4android.LoggerFactory;
import com.calvovex.ecm.conference.Account;
import com.calvovex.ecm.conference.Conference;
import com.calvovex.ecm.service.Service;
import com.calvovex.ecm.service.config.ConfStatus;
import com.calvovex.ecm.service.config.ServiceConfig;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConfQueryAction extends Service{

	private static final String TAG = "ConfQueryAction";
	private static final Logger vlog = LoggerFactory.getLogger(TAG);
	
	@Override
	public HashMap<String, Integer> getErrorInfo() {
		return null;
	}

	public String query(Account acc) {
		// Empties the inherited parameter list directly so nothing from an earlier request on this
		// instance is resent.
		if(!super.paramsList.isEmpty()){
			super.paramsList.clear();
		}
		Conference conf = Conference.getInstance();
		super.addParam("msgId", ServiceConfig.QUERY_CONF);
		super.addParam("sessionId", acc.getsessionId());
		// lastActive comes from the previous refresh (set further down) and is sent as its decimal
		// text.
		super.addParam("lastActive", conf.getLastActive()+"");
		String content = super.execute(ServiceConfig.getRequestUri());
		String resultCode = ServiceConfig.getResultCode(content);
		if(ConfStatus.SUCCESS.equals(resultCode)){
			JSONObject confInfo = null;
			try {
				confInfo = new JSONObject(content);
				String tmpConference = confInfo.getString("conference");
				String update = confInfo.getString("update");
				// "-1" means the server reports no conference, and the local one is ended only
				// when "update" is anything other than "0". "0" leaves local state untouched; any
				// other value is parsed as the conference object.
				if("-1".equals(tmpConference)){
					if(!update.equals("0")){
						vlog.debug("conf is end");
						conf.endConference();
					}
				}else if("0".equals(tmpConference)){
					//no confMember info
				}else{
					JSONObject conference = new JSONObject(tmpConference);
					byte confStatus = ConfStatus.parseStatus(conference.getString("status"));
					// This compares the local status before it is overwritten. When both sides are
					// already CONF_ENDING (5) the method returns at once, so mute, lock, record,
					// host, lastActive and members keep their previous values.
					if(ConfStatus.CONF_ENDING == conf.getStatus() && confStatus == ConfStatus.CONF_ENDING){
						return resultCode;
					}
					conf.setStatus(confStatus);
					byte mute = ConfStatus.parseStatus(conference.getString("mute"));
					byte lock = ConfStatus.parseStatus(conference.getString("lock"));
					byte record = ConfStatus.parseStatus(conference.getString("record"));
					String hostNum = conference.getString("hostNum");
					
					conf.setMute(mute);
					conf.setLastActive(confInfo.getLong("lastActive"));
					conf.setRecord(record);
					conf.setLock(lock);
					conf.setHostNumber(hostNum);
					
					String partition = conference.getString("partition");
					// A partition of "-1" means no members; the counters and member list are then
					// left as they were.
					if(partition.equals("-1")){
						//no conf member
					}else{
						JSONArray memberArr = conference.getJSONArray("partition");
						int memberSize = memberArr.length();
						vlog.debug("member size="+memberSize);
						// Counters are rebuilt from zero on each refresh; tempOutCallCount is
						// reset here but not counted. Example: members with call values "1", "3"
						// and "0" give partyInCount 1 and partyCallingCount 1.
						conf.partyInCount = 0;
						conf.partyCallingCount =0;
						conf.tempOutCallCount = 0;
						for(int i=0;i<memberSize;i++){
							JSONObject memberObj = memberArr.getJSONObject(i);
							String memberId = memberObj.getString("partyId");
							String tmpPhoneNo = memberObj.getString("phoneNo");
							byte memCall = ConfStatus.parseStatus(memberObj.getString("call"));
							byte memMute = ConfStatus.parseStatus(memberObj.getString("mute"));
							
							vlog.debug("----->memberInfo: "+memberId + ", " + tmpPhoneNo+", " + memCall+", " + memMute);
							if(memCall == ConfStatus.PARTY_IN){
								conf.partyInCount ++;
							}
							if(memCall == ConfStatus.PARTY_CALLING){
								conf.partyCallingCount ++;
							}
							conf.addMember(memberId, tmpPhoneNo, memCall, memMute);
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return resultCode;
	}
}
