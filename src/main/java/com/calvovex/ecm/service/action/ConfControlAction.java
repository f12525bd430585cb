/*
 * Sends conference-wide control requests for the account's session and reduces each reply to its
 * result code. Each request is built in the parameter list inherited from Service. It holds a
 * message id from ServiceConfig and the sessionId, and starting a conference also adds a JSON
 * content body. execute then sends it to ServiceConfig.getRequestUri, and
 * ServiceConfig.getResultCode pulls out the "result" field. Only start and unmute read the
 * Conference passed in; the other methods address the conference through the session alone.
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

public class ConfControlAction extends Service {

	private static final String TAG = "ConfControlAction";
	private static final Logger vlog = LoggerFactory.getLogger(TAG);
	
	@Override
	public HashMap<String, Integer> getErrorInfo() {
		return null;
	}
	
	/**
	 * Marks the conference as CONF_PREPARE before anything is sent, so that status holds even if
	 * the request fails or returns an error code. The content body carries the host's phone number
	 * and the member numbers, e.g. {"hostPhone":"<host>","contacts":[<numbers>]}.
	 */
	public String start(Conference conf,Account acc) {
		conf.setStatus(ConfStatus.CONF_PREPARE);
		vlog.debug("-->start conference");
		String resultContent = null;
		super.addParam("msgId", ServiceConfig.START_CONFERENCE);
		super.addParam("sessionId", acc.getsessionId());
		
		JSONObject confJson = new JSONObject();
		JSONArray memberNumber = null;
		try {
			confJson.put("hostPhone", acc.getPhoneNumber());
			// The contacts array is built from whatever conf.getNumberList returns, so the member
			// numbers go out in that list's order.
			memberNumber = new JSONArray(conf.getNumberList());
			confJson.put("contacts", memberNumber);
			super.addParam("content", confJson.toString());
			resultContent = super.execute(ServiceConfig.getRequestUri());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return ServiceConfig.getResultCode(resultContent);
	}
	
	public String terminate(Conference conf,Account acc) {
		// Clearing first keeps parameters left from an earlier request on this same instance out
		// of this one.
		super.clearParams();
		super.addParam("msgId", ServiceConfig.END_CONFERENCE);
		super.addParam("sessionId", acc.getsessionId());
		String resultContent = super.execute(ServiceConfig.getRequestUri());
		return ServiceConfig.getResultCode(resultContent);
	}

	public String mute(Conference conf,Account acc) {
		super.clearParams();
		super.addParam("msgId", ServiceConfig.MUTE_CONFERENCE);
		super.addParam("sessionId", acc.getsessionId());
		String resultContent = super.execute(ServiceConfig.getRequestUri());
		return ServiceConfig.getResultCode(resultContent);
	}
	
	public String superMute(Conference conf,Account acc) {
		super.clearParams();
		super.addParam("msgId", ServiceConfig.SUPER_MUTE_CONFERENCE);
		super.addParam("sessionId", acc.getsessionId());
		String resultContent = super.execute(ServiceConfig.getRequestUri());
		return ServiceConfig.getResultCode(resultContent);
	}

	public String unmute(Conference conf,Account acc) {
		super.clearParams();
		// The unmute message depends on how the conference was muted. When getMute() is
		// CONF_SUPER_MUTE (2) it sends SUPER_UNMUTE_CONFERENCE "1108"; for any other value, e.g.
		// CONF_MUTE (1), it sends UNMUTE_CONFERENCE "1106".
		super.addParam("msgId",conf.getMute() == ConfStatus.CONF_SUPER_MUTE ? ServiceConfig.SUPER_UNMUTE_CONFERENCE : ServiceConfig.UNMUTE_CONFERENCE);
		super.addParam("sessionId", acc.getsessionId());
		String resultContent = super.execute(ServiceConfig.getRequestUri());
		return ServiceConfig.getResultCode(resultContent);
	}

	public String lock(Conference conf, Account acc) {
		super.clearParams();
		super.addParam("msgId", ServiceConfig.LOCK_CONFERENCE);
		super.addParam("sessionId", acc.getsessionId());
		String resultContent = super.execute(ServiceConfig.getRequestUri());
		return ServiceConfig.getResultCode(resultContent);
	}

	public String unlock(Conference conf,Account acc) {
		super.clearParams();
		super.addParam("msgId", ServiceConfig.UNLOCK_CONFERENCE);
		super.addParam("sessionId", acc.getsessionId());
		String resultContent = super.execute(ServiceConfig.getRequestUri());
		return ServiceConfig.getResultCode(resultContent);
	}

	public String record(Conference conf,Account acc) {
		super.clearParams();
		super.addParam("msgId", ServiceConfig.START_RECORD);
		super.addParam("sessionId", acc.getsessionId());
		String resultContent = super.execute(ServiceConfig.getRequestUri());
		return ServiceConfig.getResultCode(resultContent);
	}

	public String recordTerminate(Conference conf,Account acc) {
		super.clearParams();
		super.addParam("msgId", ServiceConfig.END_RECORD);
		super.addParam("sessionId", acc.getsessionId());
		String resultContent = super.execute(ServiceConfig.getRequestUri());
		return ServiceConfig.getResultCode(resultContent);
	}

}
