/*
 * Polls the conference state on a background thread and posts handler messages so the conference
 * screen can refresh, warn about the network or show errors. One shared instance owns the current
 * QueryThread: start replaces it with a new one and terminate asks it to stop, both under
 * startLock. addCallback must supply the handler and context before start, since the loop uses
 * them on every pass. The loop stops itself when the session becomes invalid or the conference
 * ends.
 */
package com.calvovex.ecm.display.model;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.google.code.microlog4android.Logger;
import com.google.code.microlog4android.LoggerFactory;
import com.calvovex.ecm.conference.Account;
import com.calvovex.ecm.conference.Conference;
import com.calvovex.ecm.display.ConferenceRoom;
import com.calvovex.ecm.display.NetworkStatusMonitor;
import com.calvovex.ecm.service.action.ConfQueryAction;
import com.calvovex.ecm.service.config.ConfStatus;
import com.calvovex.ecm.service.config.MessageConvert;

/**
 * 周期性查询会议并发送消息，来刷新界面
 * 
 */
public class ConferenceRefresh {

	private static ConferenceRefresh refresher = null;
	private static QueryThread work = null;
	// for modify query interval
	private int QUERY_INTERVAL = 2000;
	// for network is block
	private int NETWORK_BLOCK_INTERVAL = 10000;
	// max unreach time
	private int MAX_UNREACH_TIME = 3;
	private Boolean startLock = false;
	private Handler callback = null;
	private ConfQueryAction action = null;
	private int unreachTime = 0;
	private Context context = null;
	private static final String TAG = "ConferenceRefresh";
	private static final Logger vlog = LoggerFactory.getLogger(TAG);
	private Conference conf =null;

	private ConferenceRefresh() {
		work = new QueryThread();
		action = new ConfQueryAction();
		conf = Conference.getInstance();
	}

	public static ConferenceRefresh getService() {
		synchronized (ConferenceRefresh.class) {
			if (refresher == null) {
				refresher = new ConferenceRefresh();
			}
		}
		// Each lookup clears the offline counter, so a caller never inherits misses counted
		// earlier.
		refresher.unreachTime = 0;
		return refresher;
	}

	/**
	 * 会议进行中调用刷新，界面转入后台，然后继续...
	 */
	public void start() {
		synchronized (startLock) {
			// The old thread only checks the flag at the top of its loop, so it may finish one
			// more sleep and query before exiting.
			work.alive = false;
			work = new QueryThread();
			work.start();
		}
	}

	/**
	 * 结束刷新
	 */
	public void terminate() {
		synchronized (startLock) {
			work.alive = false;
		}
	}

	public ConferenceRefresh addCallback(Handler callback, Context context) {
		this.callback = callback;
		this.context = context;
		return this;
	}

	public class QueryThread extends Thread {
		private volatile boolean alive = true;

		public void doSleep() {
			int sleepTime;
			if (NetworkStatusMonitor.isConnected()) {
				sleepTime = QUERY_INTERVAL;
			} else {
				sleepTime = NETWORK_BLOCK_INTERVAL;
			}
			try {
				// An interruption only logs and ends the sleep early.
				Thread.sleep(sleepTime);
				vlog.debug("sleep time: " + sleepTime);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		public void run() {
			while (alive) {
				vlog.debug(" refresh continue...");
				if (!NetworkStatusMonitor.isConnected()) {
					vlog.debug("Network block ");
					// send command to show ui
					callback.sendEmptyMessage(ConferenceRoom.CHECK_NETWORK);
					// The post-increment compares the old value, so counts 0 to 3 pass. The error
					// message therefore goes out on the fifth consecutive offline pass, after
					// which counting restarts.
					if (unreachTime++ > MAX_UNREACH_TIME) {
						callback.sendEmptyMessage(ConferenceRoom.SHOW_NETWORK_ERROR);
						vlog.debug("Network block serious in " + MAX_UNREACH_TIME);
						unreachTime = 0;
					}
					doSleep();
					continue;
				}
				unreachTime = 0;
				vlog.debug("thread id:" + Thread.currentThread().getId()
						+ ", query ");
				String resultCode = action.query(Account.getInstance());
				vlog.debug("Query resultCode:" + resultCode);
				// On session expiry the loop is marked to end but still reports the error below
				// once. A null code is only logged and skips doSleep, so the next query starts at
				// once.
				if (!ConfStatus.SUCCESS.equals(resultCode)) {
					// 提示账号已在其他地方登陆,或者session过期
					if (ConfStatus.SESSION_INVALID.equals(resultCode)) {
						vlog.debug("Set Session invalid!");
						Account.setSessionValid(false);
						this.alive = false;
					}
					if (resultCode == null) {
						vlog.debug("会议刷新，返回rsultCode=null");
					} else {
						Bundle bundle = new Bundle();
						bundle.putInt(ConferenceRoom.STR_RES_MESSAGE, MessageConvert
								.getMessage(resultCode));
						bundle.putString(ConferenceRoom.STR_RES_CODE, resultCode);
						Message msg = new Message();
						msg.what = ConferenceRoom.SHOW_ERROR;
						msg.setData(bundle);
						callback.sendMessage(msg);
						vlog.debug("Response exception :"
								+ context.getString(MessageConvert
										.getMessage(resultCode)));
						doSleep();
						continue;
					}
				} else {
					// 只会通知一次会议已结束
					if (conf.getStatus() == ConfStatus.CONF_END) {
						this.alive = false;
						if(ConferenceRoom.isClearConfList){
							conf.clearConf();
							ConferenceRoom.isClearConfList = false;
						}
					}
					else if(conf.getStatus() == ConfStatus.CONF_START){
						ConferenceRoom.isClearConfList = true;
					}
					callback.sendEmptyMessage(ConferenceRoom.UPDATE_CONF);
					doSleep();
				}

			}
		}
	}
}
