/*
 * Captures one report entry: the values given by the caller plus a snapshot of session, guid and
 * device details, read at construction from AppState, PtLoginService, PrefsStore, DeviceInfo and
 * GuidService. toString renders it as one line of 22 pipe-separated fields, stamped with the
 * current time corrected by the shared timeOffset. Because the snapshot is taken in the
 * constructor, later changes to those sources never reach an existing record, while setCode and
 * setStep do.
 */
package com.quararex.woa;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class ReportRecord {
	
	private int code = 0;
	private String appId ;
	private String step;
	private long startTime = 0;
	private int resultCode;
	private long durationMs = 0;
	private int flag;
	private String sessionId;
	private String guid;
	private String deviceId;
	private String sndaId;
	private String lastLoginGuid;
	private String imsi;
	private String macAddress;
	private String networkInfo;
	private List extraItems = new ArrayList(0);
	private String errorMessage = "";
	/**
	 * Shared by every record: server clock minus local clock, in milliseconds.
	 */
	private static long timeOffset = 0; //时间偏移量
	
	/**
	 * Example: a server time of 1000500 against a local clock of 1000000 stores 500, so toString
	 * adds 500 to local time until the next call.
	 */
	public static void setTimeOffset(long serverTime) {
		ReportRecord.timeOffset = serverTime - System.currentTimeMillis();
	}
	
	public ReportRecord(Context context, int code, String step,
			long startTime, int resultCode,
			long durationMs,int flag) {
		this(context, code, step, startTime, resultCode, durationMs, flag, new ArrayList(0));
	}
	
	public ReportRecord(Context context, int code, String step,
			long startTime, int resultCode,
			long durationMs,int flag, List extraItems) {
		this.code = code;
		this.step = step;
		this.startTime = startTime;
		this.resultCode = resultCode;
		this.durationMs = durationMs;
		this.flag = flag;
		
		TimedPair guidPair = GuidService.getGuid(context);
		if(guidPair != null) {
			this.guid = guidPair.getKey();
		}
		
		this.lastLoginGuid = PtLoginService.lastGuid;
		this.appId = AppState.appId;
		this.sessionId = AppState.sessionId;
		 
		this.deviceId = PrefsStore.getDeviceId(context);
		this.sndaId = AppState.sndaId;
		
		this.imsi = PrefsStore.getString(context, "imsi");
		this.macAddress = PrefsStore.getMacAddress(context);
		this.networkInfo = DeviceInfo.getNetworkType(context);
		
		this.extraItems = extraItems;
		// errorMessage stays empty unless AppState reports a network failure at construction time.
		if(AppState.isNetworkFailure()) {
			this.errorMessage = AppState.errorResponse;
		}
	}
	
	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer("");
		sb.append(code);
		sb.append("|");
		// Field 2 is the moment toString runs plus the offset, not startTime.
		sb.append(System.currentTimeMillis() + timeOffset);
		sb.append("|");
		if (appId != null) {
			sb.append(appId);
		}

		sb.append("|");
		// Field 4 is always the literal 0.
		sb.append("0");
		sb.append("|");
		if (step != null) {
			sb.append(step);
		}
		sb.append("|");
		
		sb.append(startTime);
		sb.append("|");
		
		sb.append(resultCode);
		sb.append("|");
		
		sb.append(durationMs);
		sb.append("|");
		
		sb.append(flag);
		sb.append("|");
		
		if (sessionId != null) {
			sb.append(sessionId);
		}
		sb.append("|");
		
		if (guid != null) {
			sb.append(guid);
		}
		sb.append("|");
		
		if (deviceId != null) {
			sb.append(deviceId);
		}
		sb.append("|");
		
		if (sndaId != null) {
			sb.append(sndaId);
		}
		sb.append("|");
		
		if (lastLoginGuid != null) {
			sb.append(lastLoginGuid);
		}
		sb.append("|");
		
		if (imsi != null) {
			sb.append(imsi);
		}
		sb.append("|");
		
		if (macAddress != null) {
			sb.append(macAddress);
		}
		sb.append("|");
		
		if (networkInfo != null) {
			sb.append(networkInfo);
		}
		sb.append("|");
		
		if (extraItems != null){
			// Items are joined with commas, so the whole list fills one pipe-separated field.
			sb.append(TextUtils.join(",", extraItems));
		}
		sb.append("|");

		sb.append("2.2.6");
		sb.append("|");
		
		// Field 20 is the end time derived from start plus duration: a start of 1000 and a
		// duration of 250 give 1250.
		sb.append(startTime + durationMs);
		sb.append("|");
		
		sb.append(PrefsStore.clientFlag);
		sb.append("|");
		// Pipes are removed so the message cannot add fields, then it is cut to 200 chars. The
		// field itself is rewritten, so later calls see the cleaned text.
		if(errorMessage != null) {
			errorMessage = errorMessage.replaceAll("\\|", "");
			if(errorMessage.length() > 200) {
				errorMessage = errorMessage.substring(0, 200);
			}
		}
		
		sb.append(errorMessage);
		return sb.toString();
	}
	
	public void setCode(int code) {
		this.code = code;
	}
	
	public String getStep() {
		return step;
	}
	
	public void setStep(String step) {
		this.step = step;
	}
}
