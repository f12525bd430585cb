/*
 * Recharge and plan requests sent through the inherited Service post: fetching a recharge order
 * number, listing plans and buying a plan. Each request carries the account's session id.
 */
package com.calvovex.ecm.service.action;

import com.calvovex.ecm.conference.Account;
import com.calvovex.ecm.service.Service;
import com.calvovex.ecm.service.config.ServiceConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AccountRechargeAction extends Service {

	@Override
	public HashMap<String, Integer> getErrorInfo() {
		return null;
	}

	/**
	 * 获取充值单号
	 * 
	 * @param acc
	 * @param amount
	 * @return
	 */
	public String getRechargeOrderNumber(Account acc, String amount) {
		// Uses msgId 1307 and returns the raw reply text rather than a result code, so the caller
		// must parse it.
		super.clearParams();
		super.addParam("msgId", "1307");
		super.addParam("sessionId", acc.getsessionId());
		super.addParam("money", amount);
		String resultContent = execute(ServiceConfig.getRequestUri());
		return resultContent;
	}

	/**
	 * 获取充值套餐列表
	 * 
	 * @param acc
	 * @param packages
	 * @return
	 */
	public String getPackagesList(Account acc, ArrayList<Map<String, String>> packages) {
		super.clearParams();
		super.addParam("msgId", "1312");
		super.addParam("sessionId", acc.getsessionId());
		String result = super.execute(ServiceConfig.getRequestUri());
		JSONObject jcontent;
		String jresult = null;
		try {
			jcontent = new JSONObject(result);
			jresult = ServiceConfig.getResultCode(result);
			if ("0".equals(jresult)) {
				// The plan field holds a JSON array encoded as a string. Each entry is split at
				// its first bar into a one-entry map, so "A|B|C" becomes {A=B|C}, and the maps are
				// appended to the caller's list.
				JSONArray jarray = new JSONArray(jcontent.getString("plan"));
				for (int i = 0; i < jarray.length(); i++) {
					String obj = (String) jarray.get(i);
					String[] temp = { obj.substring(0, obj.indexOf("|")), obj.substring(obj.indexOf("|") + 1) };
					Map<String, String> map = new HashMap<String, String>();
					map.put(temp[0], temp[1]);
					packages.add(map);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jresult;

	}

	public String buyPackage(Account acc, String packageCode, String realTime) {
		super.clearParams();
		super.addParam("msgId", "1311");
		super.addParam("sessionId", acc.getsessionId());
		// The suffix plan is appended to the code, so "A" is sent as "Aplan".
		super.addParam("planCode", packageCode + "plan");
		super.addParam("realtime", realTime);
		String result = super.execute(ServiceConfig.getRequestUri());
		return ServiceConfig.getResultCode(result);
	}

}
