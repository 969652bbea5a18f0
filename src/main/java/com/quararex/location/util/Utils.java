package com.quararex.location.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 *  Static methods for commonly used methods
 */
public class Utils {
	private static final String tag = Utils.class.getName();
	public static String decrypt(String src) {
		String decryptString = "";
		try {
			StringBuffer result = new StringBuffer();
			byte[] data = Base64.decode(src, 2);
			int dataLen = data.length;
			
			String keyString = "CRYPT_KEY_PLACEHOLDER";
			byte[] keyByte = Base64.encode(keyString.getBytes("UTF-8"), 2);
			int keylen = keyByte.length;
			for(int i = 0; i < dataLen; ++i){
				result.append((char)(data[i] ^ keyByte[i % keylen]));
			}
			data = Base64.decode(result.toString(), 2);
			decryptString = new String(data, "UTF-8") ;

		} catch(Exception e) {
			decryptString = "";
			Logger.logThrowable("Base64", e);
		}
		return decryptString;
	}
	
	public static String encrypt(String string) {
		String encryptString = "";
		if (!TextUtils.isEmpty(string)) {
			try {
				StringBuffer result = new StringBuffer();
				byte[] data = string.getBytes("UTF-8");
				data = Base64.encode(data, 2);
				int dataLen = data.length;
				
				String keyString = "CRYPT_KEY_PLACEHOLDER";
				byte[] keyByte = keyString.getBytes("UTF-8");
				keyByte = Base64.encode(keyByte, 2);
				int keylen = keyByte.length;
				for(int i = 0; i < dataLen; ++i){
					result.append((char)(data[i] ^ keyByte[i % keylen]));
				}
				data = result.toString().getBytes("UTF-8");
				data = Base64.encode(data, 2);
				encryptString = new String(data, "UTF-8");
			}catch(Exception e) {
				encryptString = "";
				Logger.logThrowable("Base64", e);
			}
		}
		return encryptString;
	}
	
	/**
	 * Get Mobile Device ID
	 * @param context current context
	 * @return String deviceID
	 */
	public static String getDeviceId2(Context context) {
		try {
			String tmDevice = ((TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
			if (!TextUtils.isEmpty(tmDevice))
				return tmDevice;
		} catch (Exception e) {
			Logger.logThrowable(tag, e);
		}
		return "123456789";
	}

	/** 
	 * Get current date in strings, in the format of "yyyyMMdd"
	 * @return String current date string
	 */
	public static String getDateStamp() {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
		String datestamp = sdf.format(new Date());
		return datestamp;
	}
	
	/** 
	 * Get current time in strings, in the format of "HHmm"
	 * @return String current time string
	 */
	public static String getTimeStamp() {
		SimpleDateFormat sdf = new SimpleDateFormat("HHmm");
		String datestamp = sdf.format(new Date());
		return datestamp;
	}
	
	/** 
	 * Get current date and time in strings, in the format of "yyyy-MM-dd  HH:mm:ss"
	 * @return String current date and time string
	 */
	public static String getDateTime() {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd  HH:mm:ss");
		String datetime = sdf.format(new Date());
		return datetime;
	}
	
	public static String getHour() {
		SimpleDateFormat sdf = new SimpleDateFormat("H");
		String hour = sdf.format(new Date());
		return hour;
	}
	
	/**
	 * Get current app version strings
	 * @param context
	 * @return String app version string
	 */
	public static String getVersionName(Context context) {
		String versionString = "";
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			versionString = info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			Logger.logThrowable(tag, e);
		}
		return versionString;
	}
	
	/**
	 * Get mobile device phone type
	 * @param context
	 * @return int phone type id
	 */
	public static int getPhoneType(Context context) {
		TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null)
			return tm.getPhoneType();
		
		return 0;
	}
	
	/**
	 * Calculate two latitude/longitude points' distance
	 * @param latFrom
	 * @param longFrom
	 * @param latTo
	 * @param longTo
	 * @return Distance in meters
	 */
	public static float distanceMeters(double latFrom, double longFrom, double latTo, double longTo) {
		float[] results = new float[1];
		Location.distanceBetween(latFrom, longFrom, latTo, longTo, results);
		if (results != null && results.length > 0)
			return results[0];
		
		return 0;	
	}
	

}
