/*
 * Abstract base for behaviour-data agents: holds identity fields for subclasses, gives them a
 * per-package SharedPreferences file and small JSON helpers, and leaves building the message to
 * buildPayload. The helpers log a JSONException through Logger instead of throwing it, so a failed
 * put only leaves the field out.
 */
package com.quararex.woa;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 行为数据收集基类。
 * 
 */
public abstract class AnalyzeAgentBase {
	protected final String tag = "SDOAnalyzeAgent";
	protected final int maxRetry = 8;

	protected String appKey;
	protected String userId;
	protected String channel;
	protected String sessionKey;

	public String getAppKey() {
		return appKey;
	}

	protected String extra = "";

	public String getChannel() {
		return channel;
	}

	public void setChannel(String channel) {
		this.channel = channel;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	// 以package为唯一标识
	protected SharedPreferences getPreferences(Context context) {
		String id = context.getPackageName();
		String prefix = "SDO_agent_header_";
		SharedPreferences settings = context.getSharedPreferences(prefix.concat(id), Context.MODE_PRIVATE);
		return settings;
	}

	/**
	 * Null or empty values are skipped, so the field stays absent from body rather than holding an
	 * empty string.
	 */
	protected void putStringIfPresent(JSONObject body, String field, String value) {
		if ((value != null) && (!TextUtils.isEmpty(value))) {
			try {
				body.put(field, value);
			} catch (JSONException e) {
				Logger.logWarn(tag, e.getMessage());
			}
		}
	}

	protected void putInt(JSONObject body, String field, int value) {
		try {
			body.put(field, value);
		} catch (JSONException e) {
			Logger.logWarn(tag, e.getMessage());
		}
	}

	protected void putDouble(JSONObject body, String field, double value) {
		try {
			body.put(field, value);
		} catch (JSONException e) {
			Logger.logWarn(tag, e.getMessage());
		}
	}

	public void info(String message) {
		Logger.logInfo(tag, message);
	}

	public void error(String message) {
		Logger.logWarn(tag, message);
	}

	/**
	 * Subclasses build the JSON message for context here; the put helpers above fill its fields.
	 */
	abstract public JSONObject buildPayload(Context context);

}
