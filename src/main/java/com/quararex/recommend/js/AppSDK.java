/*
 * Serves as the bridge object the HTML recommendation pages call into, answering with device
 * facts, cached key/value data, app list and app detail JSON, and install or download actions.
 * List and detail JSON come from a stored copy in preferences when it is still valid, and
 * otherwise from an HTTP fetch whose query is built from RecommendParams bundles. Shared state
 * sits in the AppConfig singleton: the app list, the database, the context and the start time that
 * the timing logs measure against. Activities are reached through the static getInstance of the
 * list and detail screens, so most actions do nothing when the matching screen is not alive.
 */
package com.quararex.recommend.js;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.quararex.recommend.RecommendController;
import com.quararex.recommend.core.AppConfig;
import com.quararex.recommend.core.AppDatabase;
import com.quararex.recommend.common.callback.JsCallback;
import com.quararex.recommend.common.dialog.DialogUtil;
import com.quararex.recommend.common.util.PrefsUtil;
import com.quararex.recommend.common.util.StringUtil;
import com.quararex.recommend.model.AppInfo;
import com.quararex.recommend.model.AppList;
import com.quararex.recommend.model.DataEntry;
import com.quararex.recommend.model.DownloadTask;
import com.quararex.recommend.model.device.NetworkInfo2;
import com.quararex.recommend.model.device.ScreenInfo;
import com.quararex.recommend.action.ActionReporter;
import com.quararex.recommend.task.DownloadManager;
import com.quararex.recommend.task.FetchAppListTask;
import com.quararex.recommend.params.HttpFetcher;
import com.quararex.recommend.params.PrefsHelper;
import com.quararex.recommend.params.RecommendParams;
import com.quararex.recommend.params.StatReporter;
import com.quararex.recommend.ui.HtmlAppDetailActivity;
import com.quararex.recommend.ui.HtmlAppListActivity;
import com.quararex.recommend.ui.HtmlBaseActivity;

import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.Iterator;

import org.json.JSONObject;

public class AppSDK {
    /**
     * Held weakly, so the bridge does not keep the callback alive; once it is collected,
     * getCallBack yields null.
     */
    protected WeakReference callback;

    public AppSDK(JsCallback cb) {
        callback = new WeakReference(cb);
    }

    /**
     * Comes from the AppConfig singleton and may be null, which is why callers check it before
     * use.
     */
    private Context getApplicationContext() {
        return AppConfig.getInstance().getContext();
    }

    public int getVersion() {
        return 5;
    }

    public int getWidth() {
        Context context = getApplicationContext();
        int result = 0;

        // Without a context the width falls back to 0.
        if (context == null) {
            result = 0;
        } else {
            result = ScreenInfo.getInstance(context).getWidth();
        }

        return result;
    }

    public long getBeginTime() {
        long result = 0;

        result = AppConfig.getInstance().beginTime;
        return result;
    }

    public int isOnline() {
        boolean bConnected = NetworkInfo2.isConnected();

        // Pages get 1 for connected and 0 otherwise, since the bridge returns ints rather than
        // booleans.
        return bConnected ? 1 : 0;
    }

    public String getVersionString() {
        return "2.2h";
    }

    public String getSubVersionString() {
        return "fix2";
    }

    private JsCallback getCallBack() {
        if ((this.callback == null) || (this.callback.get() == null)) {
            return null;
        }

        return (JsCallback) this.callback.get();
    }

    public void setJsVersion(String ver) {
        ActionReporter.reportAction("jsversion", ver);
    }

    /**
     * Runs only while the list activity exists: it calls that activity's onLoadTimeout and
     * callJsGetVersion hooks, then logs the milliseconds elapsed since AppConfig.beginTime.
     */
    public void onListReady() {
        if (HtmlAppListActivity.getInstance() != null) {
            HtmlAppListActivity.getInstance().onLoadTimeout();
            HtmlAppListActivity.getInstance().callJsGetVersion();
            Log.d("Rmd2.2h fix2", "Begin ListReady:" + (System.currentTimeMillis() - AppConfig.getInstance().beginTime));
        }
    }

    public void onDetailReady() {
        if (HtmlAppDetailActivity.getInstance() != null) {
            HtmlAppDetailActivity.getInstance().onLoadTimeout();
        }
    }

    public String getAppId() {
        return AppConfig.getInstance().getAppId();
    }

    public int isNew(String appId) {
        AppInfo app = AppConfig.getInstance().appList.getAppInfo(appId);

        // Returns 1 only when the id is in the in-memory list and flagged new; unknown ids give 0.
        if ((app != null) && (app.isNew)) {
            return 1;
        }

        return 0;
    }

    public void openDetail(String appId, String appName, String refId) {
        // Blocks opening only when the app is neither known locally nor reachable; a known app
        // still opens offline, presumably from stored data.
        if ((AppConfig.getInstance().findApp(appId) == null) &&
                (!NetworkInfo2.isConnected())) {
            DialogUtil.showToast(getApplicationContext(),
                "没有检测到网络连接");

            return;
        }

        // The list activity is the launching context, so nothing opens when it is gone; a missing
        // target activity is silently ignored.
        HtmlAppListActivity alc = HtmlAppListActivity.getInstance();
        if (alc != null) {
            Intent intent = new Intent(alc, HtmlAppDetailActivity.class);

            intent.putExtra("appid", appId);
            intent.putExtra("appname", appName);
            intent.putExtra("from", refId);

            try {
                alc.startActivity(intent);
            } catch (ActivityNotFoundException e) {
            }
        }
    }

    public int notifyStatus(String pkgName, int versionCode) {
        // Starts at 1, so a null context or an unmapped install state still reports 1.
        int ret = 1;

        Context context = getApplicationContext();
        if (context != null) {
            int code = RecommendController.getInstallState(context, pkgName,
                    versionCode);
            // Maps the install state to the status code expected by the page
            if (code == 4) {
                ret = 0;
            } else if (code == 3) {
                ret = 1;
            } else if (code == 2) {
                ret = 2;
            } else if (code == 1 || code == 0) {
                ret = 3;
            }
        }

        return ret;
    }

    public int getCurrentVersionCode() {
        int versionCode = 0;

        // Yields 0 when there is no context or when the package lookup throws.
        if (getApplicationContext() != null) {
            PackageManager pkManager = getApplicationContext()
                    .getPackageManager();
            PackageInfo packInfo = null;
            try {
                packInfo = pkManager.getPackageInfo(getApplicationContext()
                        .getPackageName(), PackageManager.GET_CONFIGURATIONS);

                versionCode = packInfo.versionCode;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return versionCode;
    }

    public void notifyAction(String action, String impId) {
        ActionReporter.reportAction(action, impId);
    }

    public void notifyAction(String action) {
        ActionReporter.reportAction(action);
    }

    public void notifyRealTimeAction(String action, String impId) {
        ActionReporter.reportRealTimeAction(action, impId);
    }

    public void notifyRealTimeAction(String action) {
        ActionReporter.reportRealTimeAction(action);
    }

    public void setData(String key, String value, String expireDepends) {
        AppDatabase appDB = AppConfig.getInstance().getDatabase();

        if (appDB != null) {
            DataEntry de = new DataEntry();
            de.key = key;
            de.value = value;

            // A value of "0" leaves expireTime unset; any other text must parse as a long or
            // parseLong throws, and a null value fails on trim.
            if (!expireDepends.trim().equalsIgnoreCase("0")) {
                de.expireTime = Long.parseLong(expireDepends);
            }

            appDB.saveData(de);
        }
    }

    public String getData(String key) {
        String result = null;

        Log.d("Rmd2.2h fix2", "begin to get data from memory of :" + key);

        AppDatabase appDB = AppConfig.getInstance().getDatabase();

        if (appDB != null) {
            DataEntry de = appDB.getData(key);

            if (de == null) {
                Log.d("Rmd2.2h fix2", "Can't find :" + key + " in db");
            } else if (System.currentTimeMillis() <= de.expireTime) {
                Log.d("Rmd2.2h fix2", "JS: " + key + ":" + de.value);
                result = de.value;
            }
        }

        return result;
    }

    public String getListData() {
        Log.d("Rmd2.2h fix2", "Begin getListData:" + (System.currentTimeMillis() - AppConfig.getInstance().beginTime));

        String listData = PrefsUtil.getString(getApplicationContext(),
                "recommend_html5_prefs", "s_list_data");
        // The stored response is reused only when it is non-empty, at most 24 hours old, and the
        // in-memory app list still has entries; any other case falls through to a network fetch.
        if ((listData != null) && (!listData.equalsIgnoreCase(""))) {
            long listTime = PrefsHelper.getTimestamp(getApplicationContext());
            long currentTime = System.currentTimeMillis();

            // 24 * 60 * 60 * 1000
            if ((currentTime - listTime) <= 86400000L) {
                AppList appList = AppConfig.getInstance().appList;

                if ((appList != null) && (appList.size() > 0)) {
                    Log.d("Rmd2.2h fix2", "JS: listview is not outdate:" + listData);

                    return listData;
                }
            }
        }

        // Each non-empty key becomes key=encoded value followed by &, in the bundle's key order,
        // so appid 12 and html5 1 give "appid=12&html5=1&" with a trailing separator.
        Bundle b = RecommendParams.buildListBundle(getApplicationContext());

        String urlparam = "";

        if (b != null) {
            Iterator it = b.keySet().iterator();

            while (it.hasNext()) {
                String key = (String) it.next();
                String value = b.getString(key);

                if (!StringUtil.isEmpty(key)) {
                    urlparam = urlparam + key + "=" + URLEncoder.encode(value) +
                        "&";
                }
            }
        }

        Log.d("Rmd2.2h fix2", "Begin GetData From NetWork:" + (System.currentTimeMillis() - AppConfig.getInstance().beginTime));

        String apiUrl = "https://r.recommend.example/api/applist?" + urlparam;

        Log.d("Rmd2.2h fix2", "JS: URL:" + apiUrl);

        listData = HttpFetcher.fetch(apiUrl);

        Log.d("Rmd2.2h fix2", "End GetData From NetWork:" + (System.currentTimeMillis() - AppConfig.getInstance().beginTime));

        // A failed fetch returns null, and a body that is not JSON also returns null before
        // anything is cached.
        if (listData == null) {
            Log.d("Rmd2.2h fix2", "JS:" + listData);
            listData = null;
        } else {
            Log.d("Rmd2.2h fix2", "ListView Data: " + listData);
            Log.d("Rmd2.2h fix2", "Begin ParserResponse:" + (System.currentTimeMillis() - AppConfig.getInstance().beginTime));

            JSONObject jList = null;

            try {
                jList = new JSONObject(listData);
            } catch (Exception e) {
                Log.d("Rmd2.2h fix2", "strListData is invalid");

                return null;
            }

            Log.d("Rmd2.2h fix2", "End ParserResponse:" + (System.currentTimeMillis() - AppConfig.getInstance().beginTime));

            AppList appList = FetchAppListTask.parseAppList(jList, getApplicationContext());

            // The raw response and its timestamp are stored before the size check, so even an
            // empty parsed list is written to the cache.
            PrefsUtil.putString(getApplicationContext(),
                "recommend_html5_prefs", "s_list_data", listData);
            PrefsHelper.saveTimestamp(getApplicationContext());

            RecommendController.refreshAppNameList(getApplicationContext(),
                    appList);

            // An empty list makes the page receive null; only a non-empty list marks the list as
            // ready.
            if (appList.size() == 0) {
                Log.d("Rmd2.2h fix2", "appList is null");
                listData = null;
            } else {
                AppConfig.getInstance().markListReady();
                Log.d("Rmd2.2h fix2", "End getListData:" + (System.currentTimeMillis() - AppConfig.getInstance().beginTime));
            }
        }

        return listData;
    }

    public String getDetailData(String appId) {
        String result = "";

        if (appId == null) {
            return result;
        }

        // The cache lookup is keyed by the app id in the html5 preferences file; a non-empty hit
        // is returned as is, without a fetch.
        String cachedData = PrefsUtil.getString(getApplicationContext(),
                "recommend_html5_prefs", appId);

        if (StringUtil.isEmpty(cachedData)) {
            String apiUrl = "";
            Bundle b = null;
            String urlparam = "";

            // An empty id leaves the URL empty, and it is still passed to the fetcher.
            if (TextUtils.isEmpty(appId)) {
                apiUrl = "";
            } else {
                b = RecommendParams.getCommonBundle();
                b.putString("dappid", appId);

                Iterator it = b.keySet().iterator();

                while (it.hasNext()) {
                    String key = (String) it.next();
                    String value = b.getString(key);

                    if (!StringUtil.isEmpty(key)) {
                        urlparam = urlparam + key + "=" + URLEncoder.encode(value) + "&";
                    }
                }

                apiUrl = "https://r.recommend.example/api/appdetail?" + urlparam;
            }

            String strAppData = HttpFetcher.fetch(apiUrl);

            if (strAppData != null) {
                JSONObject jData;
                try {
                    // The response must hold an AppDataDetail object; a missing object, a parse
                    // failure or an unparsable app all return an empty string.
                    jData = new JSONObject(strAppData).getJSONObject("AppDataDetail");
                } catch (Exception e) {
                    return "";
                }

                AppInfo appInfo = FetchAppListTask.parseAppInfo(jData);

                if (appInfo == null) {
                    return "";
                }

                RecommendController.applyInstallStatus(appInfo);

                // Apps not yet known are added hidden to the in-memory list and the database, so
                // later calls such as downloadApk can find them by id.
                if (AppConfig.getInstance().findApp(appInfo.recoId) == null) {
                    appInfo.visible = false;

                    AppConfig.getInstance().appList.addApp(appInfo);
                    AppDatabase appDB = AppConfig.getInstance().getDatabase();
                    if (appDB != null) {
                        appDB.saveApp(appInfo);
                    }
                }

                result = strAppData;

                // The raw response is written under the app id in the detail-data preferences
                // file.
                PrefsUtil.putString(getApplicationContext(),
                    "recommend_html5_detail_data", appId, strAppData);
            }
        } else {
            result = cachedData;
        }

        return result;
    }

    /**
     * The id must already be in the in-memory app list; otherwise the call only logs and returns.
     */
    public void downloadApk(String appId, int from) {
        if (appId == null) {
            return;
        }

        AppInfo appInfo = AppConfig.getInstance().appList.getAppInfo(appId);

        if (appInfo == null) {
            Log.d("Rmd2.2h fix2", "Can't find app:" + appId);

            return;
        }

        HtmlBaseActivity activity = null;
        DownloadTask task = null;

        // A from of 1 picks the list activity as the UI owner; any other value picks the detail
        // activity, and either may be null.
        if (from == 1) {
            activity = HtmlAppListActivity.getInstance();
        } else {
            activity = HtmlAppDetailActivity.getInstance();
        }

        // A task for this app in state 6 stops here with a toast saying its download is being
        // cancelled.
        if ((task = AppConfig.getInstance().getDownloadTask(appInfo.recoId)) != null &&
                task.state == 6) {
            DialogUtil.showToast(activity,
                task.getName() + "正在取消下载");

            return;
        }

        // For status 1 or 0 with an existing task and a live activity, the task's stored URL goes
        // straight to HttpFetcher.download and a stat is reported instead of queueing.
        if ((appInfo.status == 1 ||
                appInfo.status == 0) &&
                (task != null) && (activity != null) && (task != null)) {
            HttpFetcher.download(activity, activity, task.downloadUrl);
            StatReporter.reportStat(appInfo.recoId);

            return;
        }

        Context context = AppConfig.getInstance().appContext;

        if (context == null) {
            return;
        }

        // The enqueue result picks the feedback: -3 asks for confirmation on a non-WiFi network,
        // -2 says the app is already waiting in the queue, 1 says it will download once WiFi
        // connects, and 0 says it was queued; any other value shows nothing.
        int ret = DownloadManager.getInstance().enqueue(appInfo, activity);

        if (ret == -3) {
            final int ffrom = from;
            final AppInfo ffappInfo = appInfo;

            // The listener keeps this bridge, the source and the app, so a confirmed dialog can
            // retry the download with them.
            DownloadConfirmListener confirmListenerDownload = new DownloadConfirmListener(this,
                    ffrom, ffappInfo);

            new DialogUtil(activity).showConfirm("提示",
                "当前网络不是WiFi，确定要下载吗", confirmListenerDownload);
        } else if (ret == -2) {
            DialogUtil.showToast(context,
                appInfo.name + "已经在下载队列中等待");
        } else if (ret == 1) {
            DialogUtil.showToast(context,
                appInfo.name + "在WiFi联网后将自动下载");
        } else if (ret == 0) {
            DialogUtil.showToast(context,
                appInfo.name + "已经加入队列等待下载");
        }
    }
}
