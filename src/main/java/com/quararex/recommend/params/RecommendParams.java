/*
 * Builds the request parameters the recommendation client sends: a session token, a JSON object of
 * device and app fields, and Bundles that the bridge turns into query strings. The session token
 * and channel id are encrypted by Codec with a fixed key string and then encoded. getCommonBundle
 * is the shared base that buildAppBundle, buildBundleWith and buildListBundle each extend with an
 * html5 flag and their own keys. All values are read from the AppConfig, DeviceInfo and
 * NetworkInfo2 singletons at call time.
 */
package com.quararex.recommend.params;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Bundle;

import com.quararex.recommend.core.AppConfig;
import com.quararex.recommend.common.util.PrefsUtil;
import com.quararex.recommend.common.util.StringUtil;
import com.quararex.recommend.common.util.VersionUtil;
import com.quararex.recommend.model.AppInfo;
import com.quararex.recommend.model.device.DeviceInfo;
import com.quararex.recommend.model.device.NetworkInfo2;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class RecommendParams {

    // Session token: imei, imsi and sdid joined by '|', encrypted and encoded
    public static String buildSession() {
        // Stays empty if the UTF-8 conversion throws, which then yields an empty session.
        String session = "";
        // Example: imei A, imsi B and sdid C give the plaintext "A|B|C" before encryption; a null
        // field is concatenated as the text "null".
        String strPrototype = DeviceInfo.getInstance().imei + "|";

        strPrototype += DeviceInfo.getInstance().imsi + "|";
        strPrototype += AppConfig.getInstance().sdid;

        try {
            byte[] encodeBytes = Codec.encrypt(
                    "YOUR_ENCRYPTION_KEY".getBytes("utf-8"),
                    strPrototype.getBytes("utf-8"));
            session = Codec.encode(encodeBytes);
        } catch (UnsupportedEncodingException e) {

        }

        return session;
    }

    public static JSONObject getBaseParams() throws JSONException {
        // Each key is added once to a fresh object, so accumulate acts like put here rather than
        // building arrays.
        JSONObject params = new JSONObject();

        params.accumulate("appid", AppConfig.getInstance().getAppId());
        params.accumulate("v", "6.0");
        params.accumulate("deviceName", Build.MODEL);
        params.accumulate("osVersion", Build.VERSION.RELEASE);
        params.accumulate("imei", DeviceInfo.getInstance().imei);
        params.accumulate("imsi", DeviceInfo.getInstance().imsi);

        params.accumulate("mn", DeviceInfo.getInstance().mobileModel);
        params.accumulate("mb", DeviceInfo.getInstance().mobileBrand);

        params.accumulate("mnt", NetworkInfo2.getInstance().networkType);
        params.accumulate("mnn", NetworkInfo2.getInstance().networkName);

        params.accumulate("ma", NetworkInfo2.getInstance().networkName);
        // Without stats info both stats fields are sent as "0".
        if (AppConfig.getInstance().statsInfo != null) {
            params.accumulate("mss", AppConfig.getInstance().statsInfo.getMss());
            params.accumulate("mr", AppConfig.getInstance().statsInfo.getMr());
        } else {
            params.accumulate("mss", "0");
            params.accumulate("mr", "0");
        }

        params.accumulate("pn", AppConfig.getInstance().packageName);
        params.accumulate("sdkVersion", "2.2h");
        params.accumulate("username", AppConfig.getInstance().sdid);
        params.accumulate("sdid", AppConfig.getInstance().sdid);
        params.accumulate("channelid", AppConfig.getInstance().channelId);

        return params;
    }

    public static Bundle getCommonBundle() {
        Bundle b = new Bundle();

        b.putString("appid", String.valueOf(AppConfig.getInstance().appId));
        b.putString("username", PrefsHelper.getUsername());
        b.putString("sdk_v", "2.2h");
        b.putString("sdk_sub_v", "fix2");
        b.putString("v", "6.0");
        b.putString("htmlv", AppConfig.getInstance().htmlVersion);
        b.putString("session", buildSession());
        String channelId = AppConfig.getInstance().channelId;
        // The channel id is added only when it is non-blank; if its encryption fails, an empty
        // channelid is still put.
        if (channelId != null && !channelId.trim().equalsIgnoreCase("")) {
            String channelId2 = "";

            try {
                byte[] enBytesChannelId = Codec.encrypt("YOUR_ENCRYPTION_KEY".getBytes("utf-8"),
                        channelId.getBytes("utf-8"));
                channelId2 = Codec.encode(enBytesChannelId);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            b.putString("channelid", channelId2);
        }

        return b;
    }

    public static String buildAppUrl(final AppInfo app) {
        if (app == null) {
            return "";
        }

        // Values are appended as is; status 3 adds install, status 2 adds update, and any other
        // status adds no status field.
        String url = app.url + "?";

        url += "appid=" + AppConfig.getInstance().appId;
        url += "&appreco=" + app.recoId;
        url += "&v=6.0";
        url += "&sdk_v=2.2h";
        url += "&sdk_sub_v=fix2";
        url += "&session=" + buildSession();

        if (app.status == 3) {
            url += "&status=install";
        }

        if (app.status == 2) {
            url += "&status=update";
        }

        if (AppConfig.getInstance().html5Enabled) {
            url += "&html5=1";
        } else {
            url += "&html5=0";
        }

        return url;
    }

    public static Bundle buildAppBundle(final AppInfo app, boolean updateSucc) {
        if (app == null) {
            return null;
        }

        Bundle b = getCommonBundle();
        b.putString("appreco", app.recoId);

        if (AppConfig.getInstance().html5Enabled) {
            b.putString("html5", "1");
        } else {
            b.putString("html5", "0");
        }

        // Status 1 or 3 maps to download and 0 or 2 to update; any other status adds no status
        // key.
        if (app.status == 1
                || app.status == 3) {
            b.putString("status", "download");
        } else if (app.status == 0
                || app.status == 2) {
            b.putString("status", "update");
        }

        if (updateSucc) {
            b.putString("result", "1");
        } else {
            b.putString("result", "0");
        }

        return b;
    }

    public static Bundle buildBundleWith(String key, String value) {
        Bundle b = getCommonBundle();
        if (AppConfig.getInstance().html5Enabled) {
            b.putString("html5", "1");
        } else {
            b.putString("html5", "0");
        }

        // The caller's pair is put last, so it replaces any common key with the same name, such as
        // html5.
        b.putString(key, value);

        return b;
    }

    public static Bundle buildListBundle(Context context) {
        Bundle b = getCommonBundle();

        if (AppConfig.getInstance().html5Enabled) {
            b.putString("html5", "1");
        } else {
            b.putString("html5", "0");
        }

        // With a null context only the common keys and the html5 flag are returned.
        if (context != null) {
            int versioncode = VersionUtil.getVersionCode(context, context.getPackageName());

            b.putString("versioncode", String.valueOf(versioncode));

            String paknames = "";

            if (context == null) {
                paknames = "";
            } else {
                String pkgNameList = PrefsUtil.getString(context,
                    "recommend_pref", "s_apppkg_names");

                // The stored list separates package names with '|'.
                String[] pkgNameArray = pkgNameList.split("\\|");

                if (pkgNameArray == null || pkgNameArray.length == 0) {
                    paknames = "";
                } else {
                    List<String> pkgNameListArray = Arrays.asList(pkgNameArray);
                    StringBuffer sb = new StringBuffer();

                    List<PackageInfo> packages = context.getPackageManager()
                            .getInstalledPackages(0);

                    // Collect installed non-system packages that appear in the stored name list
                    for (int i = 0; i < packages.size(); i++) {
                        PackageInfo p = packages.get(i);

                        // Keeps only packages without the system flag that also appear in the
                        // stored list, joined with ':'; example: stored "a.b|c.d" with user apps
                        // c.d and x.y installed gives "c.d".
                        if ((p.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) <= 0) {
                            if (pkgNameListArray.contains(p.packageName)) {
                                if (sb.length() > 0) {
                                    sb.append(":");
                                }

                                sb.append(p.packageName);
                            }
                        }
                    }

                    paknames = sb.toString();
                }
            }

            // An empty match set leaves paknames out of the bundle entirely.
            if (!StringUtil.isEmpty(paknames)) {
                b.putString("paknames", paknames);
            }
        }

        return b;
    }
}
