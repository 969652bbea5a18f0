/*
 * Static logging helpers that send each message to the Android log with a timestamp prefix and
 * also append it to location.log on external storage. logThrowable writes only to the Android log,
 * with the stack trace.
 */
package com.quararex.location.util;

import android.os.Environment;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;

public class Logger {

	public static void info(String tag, String msg) {
		Log.i(tag, Utils.getDateTime() + ":" +msg);
		writeToFile(msg);
	}

	public static void debug(String tag, String message) {
		Log.d(tag, Utils.getDateTime() + ":" +message);
		writeToFile(message);
	}

	public static void warn(String tag, String message) {
		Log.w(tag, Utils.getDateTime() + ":" + message);
		writeToFile(message);
	}

	public static void error(String tag, String message) {
		Log.e(tag, Utils.getDateTime() + ":" +message);
		writeToFile(message);
	}

	public static void logThrowable(String tag, Throwable tr) {
		Log.e(tag, tr.toString(), tr);
	}
	
	/**
	 * Opens the file in append mode for each message, and closes it again. Any failure, such as
	 * unavailable storage, is swallowed, so logging never throws.
	 */
	public static void writeToFile(String msg) {
		BufferedWriter bw = null;
		String logTime = Utils.getDateTime();
		// Each file line is "||", two tabs, the timestamp, two spaces, "||", then the message.
		msg = "||\t\t" + logTime + "  ||" + msg;
		try{
			String filePath = Environment.getExternalStorageDirectory().getAbsolutePath()+"/location.log";
			bw = new BufferedWriter(new FileWriter(filePath, true));
			bw.write(msg, 0, msg.length());	
			bw.newLine();
		}catch(Exception e) {
		} finally {	
			try {	
				if(bw != null)
					bw.close();
			} catch(IOException io) {				
			}
		}
	}
}
