/*
 * Checks the device's active network when connectivity, Wi-Fi state or phone state broadcasts
 * arrive, and keeps the results in static volatile fields that the rest of the app reads through
 * static getters. Each check runs on a new thread: checkNetworkStatus records the connection
 * state, marks the server unreachable when there is no active network, and calls testConnect when
 * the network is connected. For mobile networks, testConnect reads the preferred APN rows to
 * decide whether an HTTP proxy host and port must be used. testServerReach separately sends a GET
 * to the configured request URI and sets the reach state from whether the call completes. Because
 * all of this state is static, every receiver instance and every caller share a single view of the
 * network.
 */
package com.calvovex.ecm.display;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.State;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import com.google.code.microlog4android.Logger;
import com.google.code.microlog4android.LoggerFactory;
import com.calvovex.ecm.service.Service;
import com.calvovex.ecm.service.config.ServiceConfig;
import com.calvovex.ecm.utils.StringUtils;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

public class NetworkStatusMonitor extends BroadcastReceiver{
    private static final String	TAG					= "NetworkStatusMonitor";

    private static final Logger	vlog				= LoggerFactory.getLogger(TAG);

    private static final int DEFAULT_PROXY_PORT = 80;
    
    public static final int REACHED = 1280;

    public static final int SERVER_NOT_REACH = -501;

    /**
     * Starts as CONNECTED, so isConnected reports true until a check finds otherwise; resetStatus
     * restores this value before re-checking.
     */
    private static volatile NetworkInfo.State connectStatus = State.CONNECTED;
    /**
     * Holds either REACHED or SERVER_NOT_REACH and is written only by testServerReach and
     * setUnreachable.
     */
    private static volatile int reachState = REACHED;

    /**
     * needProxy, apnProxy and proxyPort are written by testConnect on the checking thread.
     * Volatile makes each write visible to readers, but each field is published on its own rather
     * than as one unit.
     */
    private static volatile boolean needProxy = false;
    private static volatile String apnProxy = "";
    
    private static volatile int proxyPort = DEFAULT_PROXY_PORT;
    
    public static NetworkInfo.State getConnectStatus() {
        return connectStatus;
    }

    public static void setConnectStatus(NetworkInfo.State connectStatus) {
        NetworkStatusMonitor.connectStatus = connectStatus;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Only these three actions start a check; any other action delivered to this receiver is
        // ignored.
        if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)
                || action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION)
                || action.equals(TelephonyManager.ACTION_PHONE_STATE_CHANGED)) {
            checkNetworkStatus(context);
        }

    }

    public static void checkNetworkStatus(final Context context) {

        // The check runs off the thread that calls onReceive because testConnect queries a content
        // provider. Every call starts a new thread, so broadcasts that arrive close together can
        // run checks at the same time.
        new Thread() {
            public void run() {
                ConnectivityManager conManager = (ConnectivityManager) context
                        .getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo tmpNetInfo = conManager.getActiveNetworkInfo();

                // No active network counts as unreachable and disconnected.
                if (tmpNetInfo == null) {
                    connectStatus = NetworkInfo.State.DISCONNECTED;
                    setUnreachable();
                } else {
                    // A state other than CONNECTED, such as CONNECTING, is stored as it is. The
                    // proxy fields and the reach state then keep the values from the previous
                    // check.
                    connectStatus = tmpNetInfo.getState();
                    if (tmpNetInfo.getState() == NetworkInfo.State.CONNECTED) {
                        testConnect(tmpNetInfo, context);
                    }
                }
            }
        }.start();

    }

    public static void testConnect(NetworkInfo networkInfo, Context context) {
        int netType = networkInfo.getType();
    		// Reset first, so a non-mobile network such as Wi-Fi ends with needProxy false while
    		// apnProxy and proxyPort keep their last values.
    		needProxy = false;
        if (netType == ConnectivityManager.TYPE_MOBILE) {
            final Uri PREFERRED_APN_URI = Uri
                    .parse("content://telephony/carriers/preferapn");
            Cursor cursor = context.getContentResolver().query(
                    PREFERRED_APN_URI, null, null, null, null);
            // A null cursor or an empty result leaves needProxy false.
            if (cursor != null && cursor.moveToFirst()) {
                int idx_proxy = cursor.getColumnIndex("proxy");
                int idx_prot = cursor.getColumnIndex("port");
                // Rows are examined until one has a usable proxy, which decides the values.
                do {
                    if (idx_proxy > 0 && idx_prot > 0) {
                    		apnProxy = cursor.getString(idx_proxy);
                    		proxyPort = cursor.getInt(idx_prot);
                        if (!StringUtils.isEmpty(apnProxy)) {
                            if(apnProxy.matches("([a-z0-9A-z]+\\.){3}[a-z0-9A-Z]+")){
                                String proxyPortStr = cursor.getString(idx_prot);
                                // A digits-only port such as "8080" is parsed to 8080. Any other
                                // text, such as "abc", falls back to DEFAULT_PROXY_PORT (80).
                                if (proxyPortStr.matches("[0-9]+")) {
                                    proxyPort = Integer.parseInt(proxyPortStr);
                                } else {
                                    proxyPort = DEFAULT_PROXY_PORT;
                                }
                                needProxy = true;
                            }
                        }
                    }
                } while (!needProxy && cursor.moveToNext());
            }
            // The cursor is closed whether or not a proxy row was found.
            if (cursor != null)
                cursor.close();
        }
    }

    /**
     * Performs blocking network I/O on the calling thread. Any HTTP response, whatever its status
     * code, counts as REACHED; only a protocol or I/O exception sets SERVER_NOT_REACH.
     */
    public static void testServerReach() {
        HttpClient httpClient = Service.getClient();
        HttpGet request = new HttpGet(ServiceConfig.getRequestUri());
        HttpResponse httpResponse;
        try {
            httpResponse = httpClient.execute(request);
            httpResponse.getStatusLine().toString();
            reachState = REACHED;
        } catch (ClientProtocolException e) {
            e.printStackTrace();
            reachState = SERVER_NOT_REACH;
        } catch (IOException e) {
            e.printStackTrace();
            reachState = SERVER_NOT_REACH;
        }

    }

    public static void setUnreachable() {
        reachState = SERVER_NOT_REACH;
    }

    public static boolean needProxy() {
        return needProxy;
    }

    public static String getHost() {
        return apnProxy;
    }

    public static int getPort() {
        return proxyPort;
    }

    /**
     * True only for CONNECTED; DISCONNECTED, CONNECTING and every other state give false.
     */
    public static boolean isConnected() {
        if (connectStatus == State.CONNECTED)
            return true;
        else
            return false;
    }

    public static int getReachStatus() {
        return reachState;
    }

    /**
     * The status is set optimistically before the asynchronous check starts, so getConnectStatus
     * can return CONNECTED until the new thread overwrites it.
     */
    public static void resetStatus(Context context) {
        connectStatus = State.CONNECTED;
        checkNetworkStatus(context);
    }
    
}
