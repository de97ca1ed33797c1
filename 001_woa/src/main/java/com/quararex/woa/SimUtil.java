/*
 * Static wrappers over TelephonyManager for SIM and network details. Any exception is logged, and
 * the getter returns null. The boolean checks derive their answer from those getters, so a failed
 * lookup counts as false for the SIM checks and as true for the network check.
 */
package com.quararex.woa;

import android.content.Context;
import android.telephony.TelephonyManager;

public class SimUtil {
	public static String getImsi(Context context){
		String result = null;
		try{
			TelephonyManager telManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
			result = telManager.getSubscriberId();
		}catch(Exception e){
			Logger.logWarnWithError("SimUtil", "获取sim卡出错: ", e);
		}
		return result;
	}
	
	public static String getSimCountryIso(Context context){
		String result = null;
		try{
			TelephonyManager telManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
			result = telManager.getSimCountryIso();			
		}catch(Exception e){
			Logger.logWarnWithError("SimUtil", "获取sim卡所属国家出错: ", e);
		}
		return result;
	}
	
	public static boolean isChinaSim(Context context){
		String countryIso = getSimCountryIso(context);
		// A missing country code counts as not matching. The comparison is exact and
		// case-sensitive against "cn".
		if(countryIso == null){
			return false;
		}else if("cn".equals(countryIso)){
			return true;
		}else{
			return false;
		}
	}	
	
	public static String getSimOperator(Context context){
		String result = null;
		try{
			TelephonyManager telManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
			result = telManager.getSimOperator();			
		}catch(Exception e){
			Logger.logWarnWithError("SimUtil", "获取sim卡所属运营商出错: ", e);
		}
		return result;		
	}

	public static boolean isChinaMobileSim(Context context){
		String operator = getSimOperator(context);
		if(operator == null){
			return false;
		}else if(operator.startsWith("460")){
			return true;
		}else{
			return false;
		}		
	}
	
	public static String getNetworkOperator(Context context){
		String result = null;
		try{
			TelephonyManager telManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
			result = telManager.getNetworkOperator();
		}catch(Exception e){
			Logger.logWarnWithError("SimUtil", "获取网络运营商出错: ", e);
		}
		return result;		
	}	
	
	/**
	 * A null or blank network operator returns true, so an unknown network is accepted along with
	 * codes that start with "460".
	 */
	public static boolean isChinaMobileOrUnknown(Context context){
		String operator = getNetworkOperator(context);
		if(operator == null){
			return true;
		}else if(StringUtils.isBlank(operator)){
			return true;
		}else if(operator.startsWith("460")){
			return true;
		}else{
			return false;
		}		
	}
	
	public static String getPhoneNumber(Context context){
		String result = null;
		try{
			TelephonyManager telManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
			result = telManager.getLine1Number();
			// A null number becomes "", but an exception still leaves null, so callers can get
			// either value.
			if(result == null){
				result = "";
			}
		}catch(Exception e){
			Logger.logWarnWithError("SimUtil", "从TelephonyManager中获取手机号码出错: ", e);
		}
		return result;		
	}	
}
