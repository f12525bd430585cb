/*
 * Sends per-member control requests for the account's session, each naming the member by phone
 * number, and reduces each reply to its result code via ServiceConfig.getResultCode. Every method
 * clears the inherited parameter list and adds the message id and sessionId. It then adds the
 * member's number, either as a phoneNo parameter or, for calling a member, inside a JSON content
 * body.
 */
package com.calvovex.ecm.service.action;

import com.calvovex.ecm.conference.Account;
import com.calvovex.ecm.conference.Conference;
import com.calvovex.ecm.service.Service;
import com.calvovex.ecm.service.config.ConfStatus;
import com.calvovex.ecm.service.config.ServiceConfig;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MemberControlAction extends Service {

	/**
	 * Conference instance obtained once, when this action is created.
	 */
	private Conference conf = Conference.getInstance();
	
	@Override
	public HashMap<String, Integer> getErrorInfo() {
		return null;
	}

	public String mute(Conference.ConfMember member,Account acc) {
		super.clearParams();
		super.addParam("msgId", ServiceConfig.MUTE_MEMBER);
		super.addParam("sessionId", acc.getsessionId());
		super.addParam("phoneNo", member.getNumber());
		String resultContent = super.execute(ServiceConfig.getRequestUri());
		return ServiceConfig.getResultCode(resultContent);
	}

	public String unmute(Conference.ConfMember member,Account acc) {
		super.clearParams();
		super.addParam("msgId", ServiceConfig.UNMUTE_MEMBER);
		super.addParam("sessionId", acc.getsessionId());
		super.addParam("phoneNo", member.getNumber());
		String resultContent = super.execute(ServiceConfig.getRequestUri());
		return ServiceConfig.getResultCode(resultContent);
	}
	
	/**
	 * Sets the member's local status to PARTY_OUT before the request, whatever its outcome. The
	 * body wraps one party in a partition array, e.g.
	 * {"partition":[{"phoneNo":"<number>","host":"0"}]}.
	 */
	public String callMember(Conference.ConfMember member,Account acc){
		super.clearParams();
		member.setStatus(ConfStatus.PARTY_OUT);
		super.addParam("msgId", ServiceConfig.CALL_MEMBERR);
		super.addParam("sessionId", acc.getsessionId());
		try {
			JSONObject party = new JSONObject();
			party.put("phoneNo", member.getNumber());
			// The host flag is "1" only when the member's number equals the conference's host
			// number as text; a null member number throws here.
			if(member.getNumber().equals(Conference.getInstance().getHostNumber())){
				party.put("host", "1");
			}else{
				party.put("host", "0");
			}
			JSONArray array = new JSONArray();  
			array.put(party);
			JSONObject content = new JSONObject();  
			content.put("partition", array);  
			
			super.addParam("content", content.toString());
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		String resultContent = super.execute(ServiceConfig.getRequestUri());
		return ServiceConfig.getResultCode(resultContent);
	}
	
	public String hangup(Conference.ConfMember member,Account acc) {
		super.clearParams();
		
		super.addParam("msgId", ServiceConfig.TERMINAL_MEMBER);
		super.addParam("sessionId", acc.getsessionId());
		super.addParam("phoneNo", member.getNumber());
		String resultContent = super.execute(ServiceConfig.getRequestUri());
		return ServiceConfig.getResultCode(resultContent);
	}

	public String remove(Conference.ConfMember member,Account acc) {
		super.clearParams();
		super.addParam("msgId", ServiceConfig.CLEAR_MEMBER);
		super.addParam("sessionId", acc.getsessionId());
		super.addParam("phoneNo", member.getNumber());
		String resultContent = super.execute(ServiceConfig.getRequestUri());
		return ServiceConfig.getResultCode(resultContent);
	}

	public String letIn(Conference.ConfMember member,Account acc) {
		super.clearParams();
		super.addParam("msgId", ServiceConfig.LET_IN_MEMBER);
		super.addParam("sessionId", acc.getsessionId());
		super.addParam("phoneNo", member.getNumber());
		String resultContent = super.execute(ServiceConfig.getRequestUri());
		return ServiceConfig.getResultCode(resultContent);
	}
}
