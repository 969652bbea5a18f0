/*
 * Coordinates the recommendation feature from one singleton. Polling runs as Runnables posted with
 * delays on two Handlers, which bind to the looper of the thread that first loads this class.
 * Install state is worked out from PackageManager and the download queue. It is compared with each
 * app's stored status to report install and uninstall events, and pushed into the list and detail
 * WebViews as JavaScript calls. Network fetches and uploads go through TaskExecutor only when
 * stored timestamps show the data is old enough, while saveAppList writes a list to AppDatabase
 * and caches it in AppConfig.
 */
package com.quararex.recommend;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.Time;
import android.util.Log;
import android.webkit.WebView;

import com.quararex.recommend.base.async.JsCallback;
import com.quararex.recommend.base.async.TaskExecutor;
import com.quararex.recommend.base.util.FileUtil;
import com.quararex.recommend.data.AppConfig;
import com.quararex.recommend.data.AppDatabase;
import com.quararex.recommend.model.AppInfo;
import com.quararex.recommend.model.AppList;
import com.quararex.recommend.model.DownloadTask;
import com.quararex.recommend.params.HttpFetcher;
import com.quararex.recommend.params.PrefsHelper;
import com.quararex.recommend.params.RecommendParams;
import com.quararex.recommend.stats.ActionReporter;
import com.quararex.recommend.task.DownloadManager;
import com.quararex.recommend.task.FetchAppListTask;
import com.quararex.recommend.task.FetchAppNameListTask;
import com.quararex.recommend.task.ReportTask;
import com.quararex.recommend.task.UploadActionLogTask;
import com.quararex.recommend.task.UploadAppInfoTask;
import com.quararex.recommend.task.VersionReportTask;
import com.quararex.recommend.ui.HtmlAppDetailActivity;
import com.quararex.recommend.ui.HtmlAppListActivity;

import java.util.ArrayList;

public class RecommendController {
	private static RecommendController instance = new RecommendController();

	/**
	 * handler carries the quick refresh and status runnables, and timerHandler carries the
	 * 60-second refresh. The no-argument Handler constructor throws if the loading thread has no
	 * Looper.
	 */
	Handler handler = new Handler();
	Handler timerHandler = new Handler();
	DownloadManager config = DownloadManager.getInstance();

	Runnable quickRefreshTask = new QuickRefreshRunnable(this);
	Runnable refreshTask = new RefreshRunnable(this);
	private Runnable statusTask = new StatusRefreshRunnable(this);

	private RecommendController() {
	}

	public static RecommendController getInstance() {
		return instance;
	}

	/**
	 * Each call posts another copy of both runnables without removing earlier posts, so calling it
	 * twice makes each runnable run twice.
	 */
	public void startPolling(Context cxt) {

		AppConfig.getInstance().init(cxt);

		handler.postDelayed(quickRefreshTask, 400);
		timerHandler.postDelayed(refreshTask, 60 * 1000);
	}

	/**
	 * Same scheduling as startPolling, but it resumes AppConfig instead of initialising it.
	 */
	public void resumePolling(Context cxt) {
		AppConfig.getInstance().resume(cxt);
		handler.postDelayed(quickRefreshTask, 400);

		timerHandler.postDelayed(refreshTask, 60 * 1000);
	}

	public void scheduleRefresh() {
		timerHandler.postDelayed(refreshTask, 60 * 1000);
	}

	/**
	 * Schedules both the status refresh and the regular refresh 60 seconds ahead.
	 */
	public void scheduleStatusRefresh() {
		handler.postDelayed(statusTask, 60 * 1000);
		scheduleRefresh();
	}

	/**
	 * Does nothing unless htmlEnabled. Otherwise the same javascript: URL is loaded into whichever
	 * of the list and detail WebViews currently exist.
	 */
	public static void notifyAppStatus(String pkgName, int state) {
		if (AppConfig.getInstance().htmlEnabled) {
			String str = "javascript:WebJS.setAppStatus('" + toJsStringContent(pkgName) + "',"
					+ state + ")";
			if (HtmlAppListActivity.getInstance() != null) {
				WebView webView = HtmlAppListActivity.getInstance().getWebView();
				if (webView != null) {
					webView.loadUrl(str);
				}
			}
			if (HtmlAppDetailActivity.getInstance() != null) {
				WebView webView = HtmlAppDetailActivity.getInstance().getWebView();
				if (webView != null) {
					webView.loadUrl(str);
				}
			}
		}
	}

	private static String toJsStringContent(String value) {
		String s = String.valueOf(value);
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')
					|| (c >= '0' && c <= '9') || c == '.' || c == '_' || c == '-') {
				sb.append(c);
			} else {
				sb.append(String.format("\\u%04x", (int) c));
			}
		}
		return sb.toString();
	}

	/**
	 * refreshStatus runs first, then the switch maps the status to a page state: 4 to 0, 3 to 1, 2
	 * to 2, 1 and 0 to 3, and anything else to 1.
	 */
	public static void applyInstallStatus(AppInfo app) {
		if (app == null) {
			return;
		}
		Context cxt = AppConfig.getInstance().getContext();
		if (cxt == null) {
			return;
		}
		app.refreshStatus(cxt);

		// 安装状态转换为页面上的应用状态
		switch (app.status) {
		case 4:
			notifyAppStatus(app.packageName, 0);
			break;
		case 3:
			notifyAppStatus(app.packageName, 1);
			break;
		case 2:
			notifyAppStatus(app.packageName, 2);
			break;
		case 1:
		case 0:
			notifyAppStatus(app.packageName, 3);
			break;
		default:
			notifyAppStatus(app.packageName, 1);
		}
	}

	// 读取apps, 改apps里面的status
	public void checkInstalledApps() {

		Context cxt = AppConfig.getInstance().getContext();
		if (cxt == null) {
			return;
		}

		AppList appList = AppConfig.getInstance().getAppList();
		if (appList == null) {
			return;
		}

		for (AppInfo app : appList.getApps()) {
			if (app == null) {// prevent null pointer exception
				continue;
			}

			// The fresh install state is compared with the app's current status to spot a change.
			// A report goes out only for an uninstall (state 3 after status 4 or 2), a first
			// install (state 4 after status 1) or an upgrade install (state 4 after status 2 or
			// 0).
			int installState = getInstallState(cxt, app.packageName, app.versionCode);

			ReportTask reportTask = new ReportTask(cxt, null);
			Bundle bundle = RecommendParams.buildAppBundle(app, true);

			if (installState == 3
					&& (app.status == 4 || app.status == 2)) {
				// 删除了
				ActionReporter.report("uninstall_success", app.appId);
				applyInstallStatus(app);
				if (bundle != null) {
					bundle.putString("status", "uninstall");
					TaskExecutor.execute(reportTask, bundle, false);
				}
			} else if (installState == 4
					&& app.status == 1) {
				// 第一次装上了
				ActionReporter.report("install_success", app.appId);
				applyInstallStatus(app);
				if (bundle != null) {
					bundle.putString("status", "install");
					TaskExecutor.execute(reportTask, bundle, false);
				}
			} else if (installState == 4
					&& (app.status == 2 || app.status == 0)) {
				// 升级装上了
				ActionReporter.report("install_success", app.appId);
				applyInstallStatus(app);
				// 看看是否能上报升级安装成功
				if (bundle != null) {
					bundle.putString("status", "update_install");
					TaskExecutor.execute(reportTask, bundle, false);
				}
			}

			// Runs for every app, whether or not a change was reported.
			app.refreshStatus(cxt);
		}
	}

	/**
	 * True only when the queue holds a task for pkgName with this exact versionCode, and its file
	 * exists with a length equal to the recorded nonzero fileSize. A fileSize of 0 fails even when
	 * the file is empty.
	 */
	public static boolean isDownloadValid(String pkgName, int versionCode) {
		DownloadTask task = AppConfig.getInstance().downloadQueue.getTask(pkgName);
		if (task != null) {
			if (task.versionCode == versionCode) {
				long fileSize = task.fileSize;
				String filePath = task.filePath;
				return FileUtil.exists(filePath)
						&& FileUtil.getLength(filePath) == fileSize
						&& fileSize != 0;
			}
		}
		return false;
	}

	// 返回值: 4 已是最新版本, 2 需要更新, 0 新版本已下载, 1 已下载未安装, 3 未安装
	public static int getInstallState(Context cxt, String pkgName,
			int versionCode) {
		// Without a context or PackageManager, the app counts as not installed.
		if (cxt == null) {
			return 3;
		}

		PackageManager pm = cxt.getPackageManager();
		if (pm == null) {
			return 3;
		}
		PackageInfo pinfo = null;
		try {
			pinfo = pm.getPackageInfo(pkgName, 0);
		} catch (PackageManager.NameNotFoundException e) {
			if (isDownloadValid(pkgName, versionCode)) {
				return 1;
			}
		}

		int status = 3;
		if (pinfo != null) {
			// Example: installed version 5 and offered 7 gives 0 with a valid download of version
			// 7, else 2; an offered version of 5 or lower gives 4.
			if (versionCode > pinfo.versionCode) {
				if (isDownloadValid(pkgName, versionCode)) {
					status = 0;
				} else {
					status = 2;
				}
			} else {
				status = 4;
			}
		} else {
			if (isDownloadValid(pkgName, versionCode)) {
				status = 1;
			}
		}

		return status;
	}

	/**
	 * Starts a fetch only when at least 604800000 ms (7 days) have passed since the stored time,
	 * and returns whether one was started.
	 */
	public static boolean refreshAppNameList(Context cxt, JsCallback cb) {
		boolean bret = false;
		long lastUpload = PrefsHelper.getLong(cxt, "l_time_getappname");
		long newTodayLong = System.currentTimeMillis() - lastUpload;

		// 距上次到现在大于一周的话
		if (newTodayLong >= 604800000L) {
			Log.d("Rmd2.2h fix2",
					"AppNameList is outofdate , Distance is "
							+ newTodayLong);
			FetchAppNameListTask fetchAppNameListTask = new FetchAppNameListTask(
					cxt, cb);
			TaskExecutor.execute(fetchAppNameListTask,
					RecommendParams.buildCommonParams(), true);
			bret = true;
		} else {
			Log.d("Rmd2.2h fix2",
					"AppNameList is not outofdate, Distance is "
							+ newTodayLong);
		}
		return bret;
	}

	public static boolean refreshAppListIfStale(Context cxt, JsCallback cb) {
		boolean bret = false;
		if (cxt == null) {
			return bret;
		}

		// Fetches when the stored update time is at least 86400000 ms (one day) old, or when it is
		// fresh but the cached list is null or empty. Returns true whenever a fetch starts.
		long lastUpload = PrefsHelper.getAppListUpdateTime(cxt);
		long newTodayLong = System.currentTimeMillis() - lastUpload;

		// 距上次到现在大于一天的话
		if (newTodayLong >= 86400000L) {
			// Need to fetch the application list
			Log.d("Rmd2.2h fix2", "AppList is outofdate , Distance is "
					+ newTodayLong);
			FetchAppListTask fetchAppListTask = new FetchAppListTask(cxt,
					cb);
			TaskExecutor
					.execute(fetchAppListTask, RecommendParams.buildAppListParams(cxt), true);
			bret = true;
		} else {
			AppList appList = AppConfig.getInstance().getAppList();
			if (appList == null || appList.size() == 0) {
				Log.d("Rmd2.2h fix2",
						"AppList is null , force to request " + newTodayLong);
				FetchAppListTask fetchAppListTask = new FetchAppListTask(cxt,
						cb);
				TaskExecutor
						.execute(fetchAppListTask, RecommendParams.buildAppListParams(cxt), true);
				bret = true;
			} else {
				Log.d("Rmd2.2h fix2", "AppList is not outofdate, Distance is "
						+ newTodayLong);
			}
		}
		return bret;
	}

	/**
	 * Fetches unconditionally and always returns true.
	 */
	public static boolean forceRefreshAppList(Context cxt, JsCallback cb) {
		FetchAppListTask fetchAppListTask = new FetchAppListTask(cxt, cb);
		TaskExecutor.execute(fetchAppListTask,
				RecommendParams.buildAppListParams(cxt), true);
		return true;
	}

	public static boolean uploadActionLogIfStale(Context cxt, JsCallback cb) {
		boolean bret = false;
		if (cxt == null) {
			return bret;
		}
		// Uploads once 21600000 ms (6 hours) have passed. It returns true in that case even when
		// buildData gives null and no task runs.
		long lastSave = PrefsHelper.getActionLogUploadTime(cxt);
		long newTodayLong = System.currentTimeMillis() - lastSave;

		// 上次上报到现在过了6小时则进行上报
		if (newTodayLong >= 21600000L) {
			Log.d("Rmd2.2h fix2",
					"ActionLog is outofdate , Distance is " + newTodayLong);
			UploadActionLogTask task = new UploadActionLogTask(cxt, cb);
			byte[] data = task.buildData();
			if (data != null) {
				task.setData(data);
				TaskExecutor.execute(task, null, true);
				bret = true;
			} else {
				Log.d("Rmd2.2h fix2", "UploadActionLogTask data is null");
				bret = true;
			}
		} else {
			Log.d("Rmd2.2h fix2", "ActionLog is not outofdate, Distance is "
					+ newTodayLong);
		}

		return bret;
	}

	// 每天最多上传一次应用信息
	public static boolean uploadAppInfoIfStale(Context cxt, JsCallback cb) {

		if (cxt == null) {
			return false;
		}
		long lastSaveTime = 0;
		// The last upload time is stored as a decimal string and parsed with Long.valueOf, which
		// throws on non-numeric text. A missing or empty value leaves 0.
		String sret = HttpFetcher.readString("tj.rc");
		if (sret != null && sret.length() > 0) {
			lastSaveTime = Long.valueOf(sret);
			Log.d("Rmd2.2h fix2", "last upload app info time: " + lastSaveTime);
		} else {
			Log.d("Rmd2.2h fix2", "last upload app info time: " + 0);
		}
		long currentTime = System.currentTimeMillis();
		boolean isSameDay = false;
		{
			// Compares calendar year and day of year in the default time zone, so uploads at 23:59
			// and 00:01 count as different days. A stored 0 dates to 1970, so an upload runs.
			Time now = new Time();
			now.set(currentTime);
			int year = now.year;
			int yearDay = now.yearDay;
			now.set(lastSaveTime);
			isSameDay = ((now.year == year) && (now.yearDay == yearDay));
		}

		// Returns true whenever the day differs, even if buildData gives null, and false only on
		// the same day.
		if (isSameDay == false) {
			Log.d("Rmd2.2h fix2",
					"AppInfo is outofdate , begin to upload");
			// 准备数据
			UploadAppInfoTask task = new UploadAppInfoTask(cxt, cb);
			byte[] data = task.buildData();
			if (data != null) {
				task.setData(data);
				TaskExecutor.execute(task, null, true);
				return true;
			} else {
				Log.d("Rmd2.2h fix2", "UploadAppInfoTask data is null");
				return true;
			}
		}
		return false;
	}

	public static void reportVersion(Context cxt, JsCallback cb) {
		VersionReportTask versionReportTask = new VersionReportTask(
				cxt, cb);
		Bundle params = RecommendParams.buildCommonParams();
		// The common params get a fixed "v" value of "6.0" before the report runs.
		params.putString("v", "6.0");
		TaskExecutor.execute(versionReportTask, params, true);
	}

	/**
	 * Does nothing for a null context, a null or empty list, or a null database.
	 */
	public static void saveAppList(Context cxt, AppList appList) {
		if (cxt != null && appList != null && appList.size() != 0) {
			Log.d("Rmd2.2h fix2", "begin to saveAppList");

			AppDatabase store = AppConfig.getInstance().getDatabase();

			if (store != null) {
				ArrayList<String> installedPkgs = store.getAppIds();
				// With no stored ids, every app is saved with isNew false, so a first save marks
				// nothing as new.
				if (installedPkgs == null || installedPkgs.size() == 0) {

					for (int i = 0; i < appList.size(); i++) {
						AppInfo info = appList.get(i);
						if (info != null) {
							info.isNew = false;
							info.refreshStatus(cxt);
							store.saveApp(info);
						}
					}
				} else {
					// 先清理
					for (int i = 0; i < installedPkgs.size(); i++) {
						// Every stored id is deleted before saving. The id list is kept to tell
						// which apps were already known.
						String pkg = installedPkgs.get(i);
						store.removeApp(pkg);
					}

					// 然后再保存
					for (int i = 0; i < appList.size(); i++) {
						AppInfo info = appList.get(i);
						if (info != null) {
							// An app already stored is not new. An unseen one is new when
							// addedTime lies within 1209600000 ms (14 days) of now, in either
							// direction.
							if (installedPkgs.contains(info.appId)) {
								info.isNew = false;
							} else {
								// 两周内加入的应用标记为新应用
								if (Math
										.abs(System.currentTimeMillis() - info.addedTime) < 1209600000L) {
									info.isNew = true;
								} else {
									info.isNew = false;
								}
							}
							store.saveApp(info);
							// Removing the id after saving means a second entry with the same
							// appId in appList is treated as unseen and judged by addedTime.
							installedPkgs.remove(info.appId);
						}
					}
				}

				// The AppConfig cache is replaced only when a database was available.
				AppConfig.getInstance().setAppList(appList);
			}
		}
	}

	/**
	 * Removes the app from the database when one exists, and always from the status cache.
	 */
	public static void deleteApp(AppInfo app) {
		if (app != null) {
			// 删除datastore中的应用信息
			AppDatabase store = AppConfig.getInstance().getDatabase();
			if (store != null) {
				store.deleteApp(app);
			}

			AppConfig.getInstance().statusCache.remove(app);
		}
	}

}
