/*
 * Sends the version check and the user feedback requests for the account's session. Unlike the
 * other actions, it returns the raw reply text rather than its result code, leaving parsing to the
 * caller.
 */
package com.calvovex.ecm.service.action;

import com.calvovex.ecm.conference.Account;
import com.calvovex.ecm.service.Service;
import com.calvovex.ecm.service.config.ServiceConfig;

import java.util.HashMap;

public class UpdateAction extends Service {

	@Override
	public HashMap<String, Integer> getErrorInfo() {
		return null;
	}
	
	public String checkNewPackage(Account acc) {
		super.clearParams();
		super.addParam("msgId", ServiceConfig.CHECK_NEW_VERSION);
		super.addParam("sessionId", acc.getsessionId());
		// The version check reports this client's version and system type, both taken from
		// ServiceConfig constants.
		super.addParam("version", ServiceConfig.VERSION);
		super.addParam("sysType", ServiceConfig.SYSTEM_TYPE);
		return super.execute(ServiceConfig.getRequestUri());
	}
	
	public String userFeadBack(Account acc,StringBuffer feadBack){
		super.clearParams();
		super.addParam("msgId", ServiceConfig.USER_FEADBACK);
		super.addParam("sessionId", acc.getsessionId());
		// The feedback text is sent as the content parameter; a null buffer throws before any
		// request is made.
		super.addParam("content", feadBack.toString());
		return super.execute(ServiceConfig.getRequestUri());
	}
}
