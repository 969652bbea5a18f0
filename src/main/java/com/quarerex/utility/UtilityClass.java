/*
 * Wraps the app's HTTP calls: fetching XML into a DOM Document, checking connectivity and posting
 * a comment form. GetBooks and GetBooksUTF8 share GetDocument, which percent-encodes the URL,
 * requires HTTP 200 and turns every failure into null after logging it. isNetworkConnected and
 * addpinglun read mContext, so they need the Context constructor; the fetch methods also work on
 * an instance made with no arguments. addpinglun returns at once and only logs errors from its
 * background thread.
 */
package com.quarerex.utility;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.quarerex.activity.R;

/**
 * 工具类：取网络XML、判断网络、提交评论
 */
public class UtilityClass {
	private static final String TAG = "UtilityClass";
	/**
	 * Used for both the connect and the read timeout of every request made here.
	 */
	private static final int TIMEOUT = 10000; //连接、读取超时(毫秒)
	/**
	 * Stays null after the no-argument constructor, so calling isNetworkConnected or addpinglun on
	 * such an instance throws NullPointerException.
	 */
	private Context mContext;

	public UtilityClass() {
	}

	//只记下context，Activity此时还未初始化，构造时不能使用
	public UtilityClass(Context context) {
		mContext = context;
	}

	//取XML，按文档声明的编码解析，失败返回null
	public Document GetBooks(String url) {
		return GetDocument(url, false);
	}

	//取XML，不管文档声明什么编码都按UTF-8读取，失败返回null
	public Document GetBooksUTF8(String url) {
		return GetDocument(url, true);
	}

	/**
	 * With a byte stream, the parser picks the charset from the XML declaration. With a UTF-8
	 * Reader, the bytes are decoded before parsing and the declaration's charset is ignored.
	 */
	private Document GetDocument(String url, boolean utf8) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(EncodeUrl(url)).openConnection();
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			// Any status other than 200 returns null before the body is read; the outer finally
			// still disconnects.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
				return null;
			InputStream is = conn.getInputStream();
			try {
				if (utf8)
					return DocumentBuilderFactory.newInstance().newDocumentBuilder()
							.parse(new InputSource(new InputStreamReader(is, "UTF-8")));
				else
					return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(is);
			} finally {
				// Closes the stream even when parsing throws; the outer catch then turns that
				// exception into null.
				is.close();
			}
		} catch (Exception e) {
			Log.e(TAG, "GetBooks " + url + " : " + e);
			return null;
		} finally {
			if (conn != null)
				conn.disconnect();
		}
	}

	//URL中的汉字、空格等按UTF-8转成%XX，和Android的HTTP库一样
	private static String EncodeUrl(String url) throws Exception {
		// The multi-argument URI constructor quotes characters that are illegal in each part, and
		// toASCIIString turns non-ASCII text into UTF-8 %XX bytes. User info and fragment are
		// dropped; a port of -1 means none.
		URL u = new URL(url);
		return new URI(u.getProtocol(), null, u.getHost(), u.getPort(), u.getPath(), u.getQuery(), null).toASCIIString();
	}

	//判断当前是否有已连接的网络
	public boolean isNetworkConnected() {
		ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// getActiveNetworkInfo returns null when no network is active, hence the null check before
		// isConnected.
		return info != null && info.isConnected();
	}

	//提交评论：在新线程里POST到评论地址，失败只写日志
	public void addpinglun(final int type, final int bookid, final String content, final String ip) {
		// Built on the caller's thread before the worker starts. bookid is appended directly to
		// the resource text.
		final String CommentsUrl = mContext.getString(R.string.CommentsUrl) + bookid;
		new Thread(new Runnable() {
			public void run() {
				HttpURLConnection conn = null;
				try {
					// content and ip are form-encoded as UTF-8, so an & or = typed in a comment
					// cannot split a field; type is an int and needs no encoding.
					byte[] body = ("type=" + type + "&content=" + URLEncoder.encode(content, "UTF-8")
							+ "&ip=" + URLEncoder.encode(ip, "UTF-8")).getBytes("UTF-8");
					conn = (HttpURLConnection) new URL(CommentsUrl).openConnection();
					conn.setConnectTimeout(TIMEOUT);
					conn.setReadTimeout(TIMEOUT);
					conn.setRequestMethod("POST");
					// Must be set before getOutputStream, or the connection refuses to send a
					// body.
					conn.setDoOutput(true);
					conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
					OutputStream os = conn.getOutputStream();
					os.write(body);
					os.close();
					// Reading the status completes the exchange. A non-200 reply is only logged,
					// and the caller is never told.
					int code = conn.getResponseCode();
					if (code != HttpURLConnection.HTTP_OK)
						Log.e(TAG, "addpinglun " + CommentsUrl + " : HTTP " + code);
				} catch (Exception e) {
					Log.e(TAG, "addpinglun " + CommentsUrl + " : " + e);
				} finally {
					if (conn != null)
						conn.disconnect();
				}
			}
		}).start();
	}
}
