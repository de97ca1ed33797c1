/*
 * Tracks app sessions and named events and uploads them as compressed, encrypted JSON. The static
 * entry points forward to one singleton, which keeps session start, end and total duration in a
 * per-package SharedPreferences file. It builds small JSON messages and posts them as
 * AnalyzeDispatchTask runnables to a background HandlerThread. flushCachedMessages merges a
 * message into a body cached in a private file, wraps it with a header and uploads it. On success
 * the cache is deleted; otherwise the merged body is written back for a later attempt.
 */
package com.quararex.woa;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.HandlerThread;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class SdoAnalyzeAgent {
	/**
	 * Created when the class loads. Its constructor starts the handler thread, so every posted
	 * message runs on that one thread in posting order.
	 */
	final static SdoAnalyzeAgent instance = new SdoAnalyzeAgent();

	protected static String dataCollectPath = "/woa/datacollect/sendBase64.shtm";
	protected static String dataCollectBackupPath = "/woa/datacollect/sendBase64.shtm";

	private static int sendMode = 0;

	private final Handler handler;

	/**
	 * Holds the context from the latest resume or pause; uploadMessage sends with it, so uploads
	 * depend on one of those having run.
	 */
	private static Context appContext;

	// only the first session message after start-up carries the start type
	private static boolean firstMessagePending = true;

	/**
	 * Supplies the app key, channel and message header; session ids and upload headers both come
	 * from it.
	 */
	private static AnalyzeAgentBase headerProvider = new DefaultHeaderProvider();


    public static AnalyzeAgentBase getHeaderProvider() {
        return headerProvider;
    }

	/**
	 * private constructor
	 */
	private SdoAnalyzeAgent() {
		HandlerThread handlerThread = new HandlerThread("SDOAnalyzeAgent");
		handlerThread.start();
		handler = new Handler(handlerThread.getLooper());
	}

	/**
	 * Intended to be called from onResume(auto end session after 30s)
	 */
	protected static void onResume(Context context) {
		try {
			if (context == null) {
				Logger.logDebug("SDOAnalyzeAgent", "unexpected null context");
				return;
			}
			// Exceptions from session handling are logged and swallowed, so they do not reach the
			// lifecycle caller.
			instance.handleResume(context);
		} catch (Exception e) {
			Logger.logDebug("SDOAnalyzeAgent",
					"Exception occurred in SDO.onResume(). ");
		}
	}

	/**
	 * Intended to be called from onPause()
	 */
	protected static void onPause(Context context) {
		try {
			if (context == null) {
				Logger.logDebug("SDOAnalyzeAgent", "unexpected null context");
				return;
			}
			instance.handlePause(context);
		} catch (Exception e) {
			Logger.logDebug("SDOAnalyzeAgent",
					"Exception occurred in SDOAnalyzeAgent.onPause().");
		}
	}

	/**
	 * Force send cached messages to SDO server.
	 * 
	 * @param context
	 *            Context of current application
	 */
	protected static void flush(Context context) {
		try {
			if (context == null) {
				Logger.logDebug("SDOAnalyzeAgent", "unexpected null context");
			}
			instance.handleFlush(context);
		} catch (Exception e) {
			Logger.logDebug("SDOAnalyzeAgent",
					"Exception occurred in SDO.flush(). ");
		}
	}

	/**
	 * Record a named event in your application with default acc = 1.
	 * 
	 * @param context
	 *            Context of current application
	 * @param tag
	 *            A string, event name (id)
	 * @param label
	 *            A string, event label
	 */
	protected static void logEvent(Context context, String tag, String label) {
		logEventWithValue(context, tag, label, 1);
	}

	/**
	 * Record a named event in your application with 'acc int'.
	 * 
	 * @param context
	 *            Context of current application
	 * @param tag
	 *            A string, event name (id)
	 * @param label
	 *            A string, event label
	 * @param acc
	 *            A int (>0), event amount, = 1 if no need for this param
	 */
	protected static void logEventWithValue(Context context, String tag,
			String label, int acc) {
		if (context == null) {
			Logger.logDebug("SDOAnalyzeAgent", "unexpected null context");
			return;
		}
		if (tag == null || tag.length() == 0) {
			Logger.logDebug("SDOAnalyzeAgent", "tag is null or empty");
			return;
		}
		if (label == null || label.length() == 0) {
			Logger.logDebug("SDOAnalyzeAgent", "label is null or empty");
			return;
		}
		// An event with a blank tag or label, or a non-positive amount, is dropped before anything
		// is posted.
		if(acc<=0){
			Logger.logDebug("SDOAnalyzeAgent", "Illegal value of acc");
			return;
		}
		instance.recordEvent(context, tag, label, acc);
	}

	/**
	 * Starts a new session if the previous one ended more than 30s ago,
	 * otherwise extends the current session.
	 * 
	 * @param context
	 */
	private synchronized void handleResume(Context context) {
		SdoAnalyzeAgent.appContext = context;

		SharedPreferences sp = getStatePrefs(context);
		if (sp == null) {
			return;
		}
		// A resume within 30 s of the last pause keeps the session id and only resets the start
		// time. A longer gap, or no recorded end (default -1), creates a new id and sets the total
		// duration to zero.
		if (isSessionExpired(sp)) {
			String tok = startNewSession(context, sp);
			Logger.logInfo("SDOAnalyzeAgent", "Start new session: " + tok);
		} else {
			String tok = extendSession(context, sp);
			Logger.logInfo("SDOAnalyzeAgent", "Extend current session: " + tok);
		}
	}

	/**
	 * Stops the active session and adds its duration to the aggregated
	 * session duration.
	 * 
	 * @param context
	 */
	private synchronized void handlePause(Context context) {
		// A mismatched context is only logged; the new context still replaces the stored one.
		if (SdoAnalyzeAgent.appContext != context) {
			Logger
					.logDebug("SDOAnalyzeAgent",
							"onPause() called without context from corresponding onResume()");
		}
		SdoAnalyzeAgent.appContext = context;

		SharedPreferences sp = getStatePrefs(context);
		if (sp == null) {
			return;
		}
		long sessionStart = sp.getLong(Keys.KEY_SESSION_START, -1);
		// The start is reset to -1 below, so a second pause without a resume stops here and adds
		// nothing.
		if (sessionStart == -1) {
			Logger.logDebug("SDOAnalyzeAgent",
					"onEndSession called before onStartSession");
			return;
		}

		long now = System.currentTimeMillis();
		long sessionEnd = now;
		// Example: start 10000, now 25000 and total 5000 give a new total of 20000. The end time
		// of 25000 becomes the reference for the 30 s check on the next resume.
		long duration = sessionEnd - sessionStart;
		long sessionAggregated = sp.getLong(Keys.KEY_SESSION_DURATION, 0);

		SharedPreferences.Editor editor = sp.edit();
		editor.putLong(Keys.KEY_SESSION_START, -1);
		editor.putLong(Keys.KEY_SESSION_END, now);
		editor.putLong(Keys.KEY_SESSION_DURATION, sessionAggregated + duration);
		editor.commit();
	}

	/**
	 * Handle operation to record tag
	 * 
	 * @param context
	 * @param tag
	 */
	private synchronized void recordEvent(Context context, String tag,
			String label, int acc) {
		SharedPreferences sp = getStatePrefs(context);
		if (sp == null) {
			return;
		}
		postEventMessage(context, sp, tag, label, acc);
	}

	/**
	 * Clear messages and send instantly
	 * 
	 * @param context
	 */
	private synchronized void handleFlush(Context context) {
		queueFlushMessage(context);
	}

	private boolean isSessionExpired(SharedPreferences sp) {
		long sessionEnd = sp.getLong(Keys.KEY_SESSION_END, -1);
		long now = System.currentTimeMillis();
		long interval = 30000;
		return ((now - sessionEnd) > interval);
	}

	private String startNewSession(Context context, SharedPreferences sp) {
		long now = System.currentTimeMillis();
		// The session id is the app key, then the channel, then the current time in milliseconds.
		String token = headerProvider.getAppKey() + headerProvider.getChannel() + String.valueOf(now);

		SharedPreferences.Editor editor = sp.edit();
		editor.putString(Keys.KEY_APP_KEY, headerProvider.getAppKey() + headerProvider.getChannel());
		editor.putString(Keys.KEY_SESSION_ID, token);
		editor.putLong(Keys.KEY_SESSION_START, now);
		editor.putLong(Keys.KEY_SESSION_END, -1);
		editor.putLong(Keys.KEY_SESSION_DURATION, 0);
		// The id is now in sp, where postSessionMessage reads it next.
		editor.commit();

		postSessionMessage(context, sp);
		return token;
	}

	private String extendSession(Context context, SharedPreferences sp) {
		long now = System.currentTimeMillis();
		SharedPreferences.Editor editor = sp.edit();
		editor.putLong(Keys.KEY_SESSION_START, now);
		editor.putLong(Keys.KEY_SESSION_END, -1);
		editor.commit();
		// Returns the existing id, or null if none was ever stored.
		return sp.getString(Keys.KEY_SESSION_ID, null);
	}

	private void postSessionMessage(Context context, SharedPreferences sp) {
		String sessionId = sp.getString(Keys.KEY_SESSION_ID, null);
		if (sessionId == null) {
			Logger.logDebug("SDOAnalyzeAgent",
					"Missing session_id, ignore message");
			return;
		}
		JSONObject msg = new JSONObject();

		try {

			if (firstMessagePending) {
				msg.put(Keys.KEY_TYPE, Keys.TYPE_START);
				msg.put(Keys.KEY_TIMESTAMP, System.currentTimeMillis());
				firstMessagePending = false;
			}
		} catch (JSONException e) {
			return;
		}
		handler.post(new AnalyzeDispatchTask(this, context, msg));
	}

	private void queueFlushMessage(Context context) {
		JSONObject msg = new JSONObject();
		try {
			msg.put(Keys.KEY_TYPE, Keys.TYPE_FLUSH);
		} catch (JSONException e) {
			return;
		}
		handler.post(new AnalyzeDispatchTask(this, context, msg));
	}

	private void postEventMessage(Context context, SharedPreferences sp,
			String tag, String label, int acc) {
		JSONObject msg = new JSONObject();
		try {
			msg.put(Keys.KEY_TYPE, Keys.TYPE_EVENT);
			msg.put(Keys.KEY_TIMESTAMP, System.currentTimeMillis());
			msg.put(Keys.KEY_EVENT_TAG, tag);
			msg.put(Keys.KEY_EVENT_LABEL, label);
			msg.put(Keys.KEY_EVENT_VALUE, acc);
		} catch (JSONException e) {
			return;
		}
		handler.post(new AnalyzeDispatchTask(this, context, msg));
	}

	void sendMessageIfAllowed(Context context, JSONObject msg) {
		// Data-type messages always pass the size rule in isSendAllowed, so only the network check
		// can block this one. A blocked message is dropped, not cached.
		if (isSendAllowed(Keys.TYPE_DATA, context, msg.toString().length())) {
			uploadMessage(msg, dataCollectBackupPath);
			return;
		}
		// do not send
		return;
	}

	void sendMessage(Context context, JSONObject msg) {
		uploadMessage(msg, dataCollectBackupPath);
		return;
	}

	void flushCachedMessages(Context context, JSONObject msg) {
		// The header is built first; without one, nothing is sent or cached.
		JSONObject header = headerProvider.buildPayload(context);

		if (header == null) {
			Logger.logDebug("SDOAnalyzeAgent", "Fail to construct message header");
			return;
		}

		JSONObject body = loadCachedMessage(context);
		String type = "";
		JSONObject sentMsg = new JSONObject();

		try {
			type = msg.getString(Keys.KEY_TYPE);
			if (type == null) {
				return;
			}

			// A non-flush message is appended to an array under its type key, next to earlier
			// cached messages of that type. A flush message adds nothing and only sends what is
			// already cached.
			if (type != Keys.TYPE_FLUSH) {
				if (body != null) {
					if (body.isNull(type)) {
						JSONArray json = new JSONArray();
						json.put(msg);
						body.put(type, json);
					} else {
						body.getJSONArray(type).put(msg);
					}
				} else {
					body = new JSONObject();
					JSONArray json = new JSONArray();
					json.put(msg);
					body.put(type, json);
				}
			}

			// A flush with an empty cache has nothing to send.
			if (body == null) {
				Logger.logWarn("SDOAnalyzeAgent", "No cache message to flush");
				return;
			}

			sentMsg.put(Keys.KEY_HEADER, header);
			sentMsg.put(Keys.KEY_BODY, body);
		} catch (JSONException e) {
			Logger.logDebug("SDOAnalyzeAgent", "Fail to construct json message.");
			// If the message cannot be built, the whole cache is discarded.
			deleteCache(context);
			return;
		}

		try {
			if (isSendAllowed(type, context, sentMsg.toString().length())) {
				String response = uploadMessage(sentMsg,
						dataCollectPath);
				// not null means successful
				if (response != null && isNetworkConnected(context)) {
					deleteCache(context);
					return;
				}
			}
		} catch (Exception e) {
			// cache message
		}
		// Reached when sending is not allowed, throws, or gets no response.
		// The merged body, including msg, replaces the cache file so it waits for a later flush.
		cacheMessage(context, body);
	}

	private static boolean isSendAllowed(String type, Context context, int size) {
		Logger.logInfo("SDOAnalyzeAgent", "Log Message Lenth is " + size
				+ " event type=" + type);
		// Connectivity is checked only when the app holds ACCESS_NETWORK_STATE; without that
		// permission the network state is not consulted.
		if (context
				.getPackageManager()
				.checkPermission(android.Manifest.permission.ACCESS_NETWORK_STATE,
						context.getPackageName()) == PackageManager.PERMISSION_GRANTED) {
			if (!isNetworkConnected(context)) {
				return false;
			}
		}
		
		// Once the network check passes, a message under 1000 characters whose type is not data,
		// page, view or flush is held back; any other message is allowed. E.g. a 300-character
		// event batch stays in the cache, while a 1200-character one is sent.
		if(size < 1000 && 
				!Keys.TYPE_DATA.equals(type) &&
				!Keys.TYPE_PAGE.equals(type) && !Keys.TYPE_VIEW.equals(type) &&
				!Keys.TYPE_FLUSH.equals(type)) {

			if (sendMode == 1 && Keys.TYPE_START.equals(type) && size >= 1000) {
				return true;
			}

			if (sendMode == 2 && Keys.TYPE_ERROR.equals(type) && size >= 1000) {
				return true;
			}

			if (sendMode == 3
					&& (Keys.TYPE_ERROR.equals(type) || Keys.TYPE_START
							.equals(type)) && size >= 1000) {
				return true;
			}

			if (sendMode == 0 && size >= 1000) {
				return true;
			}
			return false;
		}
		return true;
	}

	/**
	 * Pipeline: JSON text is gzipped, encrypted, URL-encoded into "msg=" and sent. Returns the
	 * server's answer, or null when the upload failed.
	 */
	private synchronized String uploadMessage(JSONObject message, String path) {
		String responseMessage = null;
		try {
			String msg = message.toString();
			
			Logger.logInfo("SDOAnalyzeAgent", "Log is "+msg);
			// ISO-8859-1 turns each char of the compressed string into one byte, so chars 0 to 255
			// pass unchanged into the encryption.
			byte[] data = GzipUtils.compress(msg).getBytes("ISO-8859-1");
			String host = WoaConstants.defaultHosts[0];
			String reqParam = "msg="+URLEncoder.encode(Crypto.encrypt(data,data.length),"UTF-8");
			HttpResponse resp = RequestSender.sendRequest(appContext, host, path, reqParam, "GB2312");
			if(resp==null){
				Logger.logInfo("SDOAnalyzeAgent", "数据采集 resp："+null);
			} else {
				Logger.logInfo("SDOAnalyzeAgent", "数据采集 resp："+resp.getBody());
				// Only code 0 counts as success; any other code, or a null response, returns null,
				// which keeps the cache.
				if (resp.getCode() == 0) {
					responseMessage = resp.getBody();
				}
			}
			return responseMessage;
		} catch (Exception ex) {
			Logger.logWarnWithError("SDOAnalyzeAgent", "数据采集 error:", ex);
			return null;
		}
	}

	private static void cacheMessage(Context context, JSONObject msg) {
		String filename = getCacheFileName(context);
		try {
			FileOutputStream fos = context
					.openFileOutput(filename, Context.MODE_PRIVATE);
			// openFileOutput in private mode replaces the file, so the cache holds only the latest
			// merged body.
			fos.write(msg.toString().getBytes());
			fos.close();
		} catch (FileNotFoundException e) {
			return;
		} catch (IOException e) {
			return;
		}
		return;
	}

	private static JSONObject loadCachedMessage(Context context) {
		String filename = getCacheFileName(context);
		// A missing file or a read error returns null, which means there is no cache.
		try (FileInputStream fis = context.openFileInput(filename)) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			int bufSize = 16384;
			byte[] bytes = new byte[bufSize];
			int readCount = 0;
			while ((readCount = fis.read(bytes)) != -1) {
				out.write(bytes, 0, readCount);
			}
			String data = out.toString();

			// An empty file counts as no cache; a file that is not valid JSON is deleted.
			if (data.length() == 0) {
				return null;
			}
			JSONObject cache = null;
			try {
				cache = new JSONObject(data);
			} catch (JSONException e) {
				// cache broken
				fis.close();
				deleteCache(context);
				return null;
			}
			return cache;
		} catch (FileNotFoundException e) {
			return null;
		} catch (IOException e) {
			return null;
		}
	}

	private static void deleteCache(Context context) {
		String filename = getCacheFileName(context);
		context.deleteFile(filename);
	}

	private static SharedPreferences getStatePrefs(Context context) {
		String pkgName = context.getPackageName();
		String name = "SDO_agent_state_" + pkgName;
		SharedPreferences sp = context.getSharedPreferences(name,
				Context.MODE_PRIVATE);
		return sp;
	}

	private static String getCacheFileName(Context context) {
		String pkgName = context.getPackageName();
		return "SDO_agent_cached_" + pkgName;
	}

	private static boolean isNetworkConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null) {
			return false;
		}
		// Only mobile and Wi-Fi networks count as connected.
		NetworkInfo mobileInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		if (mobileInfo != null && mobileInfo.getState() == NetworkInfo.State.CONNECTED) {
			return true;
		}
		NetworkInfo wifiInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		if (wifiInfo != null && wifiInfo.getState() == NetworkInfo.State.CONNECTED) {
			return true;
		}
		return false;
	}
}
