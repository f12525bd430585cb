/*
 * Base for request classes that post form parameters to a server and return the reply text.
 * Subclasses fill the shared paramsList through clearParams, addParam and addParams, then call
 * execute. execute appends a promoterId entry, posts the list with a client from getClient and
 * reads the body through getResponseContent. Network failures are reported to
 * NetworkStatusMonitor. When no attempt succeeds, execute returns a small JSON object whose result
 * field carries the reachability status in place of server text. executeUrl is a second path that
 * posts the same list over HttpURLConnection, without the promoterId entry.
 */
package com.calvovex.ecm.service;

import com.google.code.microlog4android.Logger;
import com.google.code.microlog4android.LoggerFactory;
import com.calvovex.ecm.display.NetworkStatusMonitor;
import com.calvovex.ecm.service.config.ServiceConfig;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 与服务器交互,包装与服务器交换数据的方式
 */
public abstract class Service {

	private static final String TAG = "Service";
	private static final Logger vlog = LoggerFactory.getLogger(TAG);

	/**
	 * Read and connect timeouts in milliseconds, both applied in getClient.
	 */
	private static final int SO_TIMEOUT = 3000;
	private static final int CON_TIMEOUT = 3000;

	/**
	 * Request parameters in insertion order. Every sender here serializes the whole list, so it
	 * must be cleared between requests or earlier entries are sent again.
	 */
	protected List<NameValuePair> paramsList;

	public Service() {
		paramsList = new LinkedList<NameValuePair>();
	}

	/**
	 * Posts paramsList as a URL-encoded UTF-8 form body and returns the reply text with line
	 * breaks dropped. Any exception is printed and leaves the result null, and no promoterId is
	 * added on this path.
	 */
	public String executeUrl(String requestUrl) {
		String result = null;
		try {
			URL url = new URL(requestUrl);
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			connection.setDoOutput(true);
			connection.setDoInput(true);
			connection.setRequestMethod("POST");
			connection.setUseCaches(false);
			connection.setInstanceFollowRedirects(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			connection.connect();
			DataOutputStream out = new DataOutputStream(connection.getOutputStream());
			out.writeBytes(URLEncodedUtils.format(paramsList, "UTF-8"));
			out.flush();

			out.close(); // flush and close
			// getInputStream sends the request and waits for the reply. readStream then reads it
			// and closes its reader.
			result = readStream(connection.getInputStream());

		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * 
	 * @Description: 使用addParams和addParam添加的参数通过这个方法提交给服务器
	 * @param url
	 *            cms服务器地址
	 * @return String 服务器返回的字符串
	 */
	public String execute(String url) {
		// Appended on every call, so repeating a request without clearing the list sends
		// promoterId more than once.
		addParam("promoterId", ServiceConfig.promoterId);
		HttpClient client = getClient();
		client.getParams().setParameter("http.protocol.content-charset", "UTF-8");
		HttpPost post = new HttpPost(url);
		// i counts attempts. After the first attempt ++i gives 2 and the loop repeats; after the
		// second it gives 3 and stops, so at most two posts are made.
		int i = 1;
		do {
			try {
				// The entity is rebuilt on each attempt from the current list.
				post.setEntity(new UrlEncodedFormEntity(paramsList, "UTF-8"));
				vlog.debug("request:" + paramsList.toString().replaceAll(",|\\[|\\]", "&").replaceAll("^&|\\s+", ""));
				// Logs the first parameter, which the action classes set to msgId right after
				// clearParams, together with the attempt number.
				vlog.debug("MsgId:" + String.valueOf(paramsList.get(0)) + ",\u7b2c" + i
						+ "\u6b21\u63d0\u4ea4\u8bf7\u6c42\u7ed9\u670d\u52a1\u5668");
				HttpResponse response = client.execute(post);

				// A reply with any HTTP status returns here; only a thrown exception leads to
				// another attempt.
				return getResponseContent(response);
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			} catch (ClientProtocolException e) {
				// ClientProtocolException is a subclass of IOException but is caught first, so a
				// protocol error retries without marking the network unreachable.
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
				NetworkStatusMonitor.setUnreachable();
			} catch (Exception e) {
				NetworkStatusMonitor.setUnreachable();
			}
		} while (++i != 3);
		// Reached only when both attempts threw. The fallback is JSON of the form
		// {"result":"<status>"}, so callers that parse the reply as JSON still get an object.
		NetworkStatusMonitor.setUnreachable();
		JSONObject jcontent = null;
		try {
			jcontent = new JSONObject();
			jcontent.put("result", NetworkStatusMonitor.getReachStatus() + "");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jcontent.toString();
	}

	/**
	 * @Description: 获取服务器返回的字符串
	 * @param response
	 * @return
	 */
	public String getResponseContent(HttpResponse response) {
		// Joins the entity's lines with the breaks dropped, so a body of lines "a" and "b" comes
		// back as "ab". An IOException marks the network unreachable and returns the reachability
		// status as text instead of a body. Other exceptions also return that status, except
		// IllegalStateException, which falls through and returns whatever was read so far.
		String result = null;
		BufferedReader reader = null;

		StringBuffer strBuffer = new StringBuffer(80);
		try {
			reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
			String line = null;

			while ((line = reader.readLine()) != null) {
				strBuffer.append(line);
			}
			// The finally block closes the reader again; closing an already closed BufferedReader
			// has no effect.
			reader.close();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
			NetworkStatusMonitor.setUnreachable();
			return NetworkStatusMonitor.getReachStatus() + "";
		} catch (Exception e) {
			e.printStackTrace();
			return NetworkStatusMonitor.getReachStatus() + "";
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
					NetworkStatusMonitor.setUnreachable();
				}
			}
		}
		vlog.debug("服务器返回:" + strBuffer.toString());
		result = strBuffer.toString();

		return result;
	}

	/**
	 * 
	 * @Description:清空请求参数
	 */
	public void clearParams() {
		// The action methods call this before adding msgId, which keeps msgId at index 0 for the
		// log in execute.
		paramsList.clear();
	}

	/**
	 * 
	 * @Description:添加请求参数
	 * @param name
	 *            参数名
	 * @param value
	 *            参数值
	 */
	public void addParam(String name, String value) {
		paramsList.add(new BasicNameValuePair(name, value));
	}

	/**
	 * 
	 * @Description:添加请求参数
	 * @param paramMap
	 *            请求参数Map
	 */
	public void addParams(HashMap<String, String> paramMap) {
		// Entries follow HashMap iteration order, which is not fixed, and are appended after any
		// entries already in the list.
		for (Map.Entry<String, String> entry : paramMap.entrySet()) {
			paramsList.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
		}
	}

	/**
	 * 
	 * @Description:获取默认HTTP Client, 设置超时及代理
	 */
	public static HttpClient getClient() {
		// A new client is built on each call, with 3000 ms for connecting and for each socket
		// read.
		DefaultHttpClient httpClient = new DefaultHttpClient();
		/* httpClient组件,同一条TCP连接的Socket,不同路由的代理设置是一样的 */
		/* 设置超时 */
		HttpParams params = httpClient.getParams();
		HttpConnectionParams.setSoTimeout(params, SO_TIMEOUT);
		HttpConnectionParams.setConnectionTimeout(params, CON_TIMEOUT);
		// When NetworkStatusMonitor reports that a proxy is needed, every request from this client
		// routes through its host and port.
		if (NetworkStatusMonitor.needProxy()) {
			HttpHost proxy = new HttpHost(NetworkStatusMonitor.getHost(), NetworkStatusMonitor.getPort());
			vlog.debug("User proxy " + proxy.toHostString());
			params.setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
		}
		return httpClient;
	}

	/**
	 * Same line joining as getResponseContent. On IOException it returns the reachability status
	 * text in place of the body.
	 */
	private String readStream(InputStream inStream) {
		String result = null;
		BufferedReader reader = null;
		StringBuilder readResult = new StringBuilder(80);
		try {
			reader = new BufferedReader(new InputStreamReader(inStream));
			String line = null;
			while ((line = reader.readLine()) != null) {
				readResult.append(line);
			}
			result = readResult.toString();
		} catch (IOException e) {
			e.printStackTrace();
			NetworkStatusMonitor.setUnreachable();
			return NetworkStatusMonitor.getReachStatus() + "";
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
					NetworkStatusMonitor.setUnreachable();
				}
			}
		}
		return result;
	}

	/**
	 * AccountAction and AccountRechargeAction both return null here.
	 */
	public abstract HashMap<String, Integer> getErrorInfo();
}
