/*
 * Keeps per-install counters and the fid in EventDataManager.cacheUtils, so EventDataManager.init
 * must run before any method here. addSessionId and activiteDays are synchronized
 * read-increment-write steps on that cache. getFid sends an asynchronous GET through HttpUtils and
 * holds getFidStatus at -1 until the answer or failure comes back on the background thread. It
 * stores a good answer under __fid, then passes the outcome to the caller's callback.
 */
package com.zenratra.sdk.dataacqu;

import android.os.SystemClock;
import android.text.TextUtils;

import com.zenratra.sdk.dataacqu.manager.EventDataManager;
import com.zenratra.sdk.dataacqu.utils.TimeCalibrationUtil;
import com.zenratra.utils.http.Callback;
import com.zenratra.utils.http.HttpUtils;
import com.zenratra.utils.http.Request;
import com.zenratra.utils.http.Response;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class EventDataUtils {
    private static final String TAG = "EventDataUtils ";
    /**
     * Written from the HTTP background thread; before any getFid it is 0, so it already reads as
     * finished.
     */
    public static int getFidStatus; // -1：正在请求   0：请求结束

    /**
     * Adds one to the count kept under key and returns it; 1 the first time.
     */
    public static synchronized long addSessionId(String key) {
        // A missing key reads as 0, so the first call stores 1; apply updates the in-memory value
        // at once, so the next call sees it.
        long sessionId = EventDataManager.cacheUtils.getLong(key) + 1;
        EventDataManager.cacheUtils.putLong(key, sessionId);
        return sessionId;
    }

    public static boolean isFirstStartApp() {
        // A missing key reads as null, so anything but exactly "1" means a first start.
        return !"1".equals(EventDataManager.cacheUtils.getString("first_start_app"));
    }

    public static boolean isFid() {
        return !TextUtils.isEmpty(EventDataManager.cacheUtils.getString("__fid"));
    }

    /**
     * Asks the fid server for a fid and keeps it under __fid; the outcome goes on to callback.
     */
    public static void getFid(String time, String appId, String did, String a, String b, final Callback callback) {
        // Set before the request starts, and reset to 0 on both outcomes before the caller's
        // callback runs.
        getFidStatus = -1;
        String url = "http://fid-server.example/getFid" + "?time=" + encode(time) + "&app_id=" + encode(appId)
                + "&did=" + encode(did) + "&a=" + encode(a) + "&b=" + encode(b);
        HttpUtils.get(url, new Callback() {
            @Override
            public void onFailure(Request request, IOException ioexception) {
                LogUtils.e(TAG + "get fid failed: " + ioexception.getMessage());
                getFidStatus = 0;
                if (callback != null) {
                    callback.onFailure(request, ioexception);
                }
            }

            @Override
            public void onResponse(Response response) {
                String fid = new String(response.responseContent, StandardCharsets.UTF_8);
                // Only a 200 with a non-empty body replaces __fid; any other answer keeps an
                // earlier fid.
                if (response.responseCode == 200 && !TextUtils.isEmpty(fid)) {
                    EventDataManager.cacheUtils.put("__fid", fid);
                    LogUtils.d(TAG + "get fid: " + fid);
                } else {
                    LogUtils.e(TAG + "get fid failed: " + response.responseCode);
                }
                getFidStatus = 0;
                if (callback != null) {
                    callback.onResponse(response);
                }
            }
        });
    }

    private static String encode(String value) {
        try {
            // Null is sent as an empty value.
            return URLEncoder.encode(value == null ? "" : value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Counts one active day on the first call in each calendar day of the calibrated clock.
     */
    public static synchronized void activiteDays() {
        long now = TimeCalibrationUtil.getTime(SystemClock.elapsedRealtime());
        // Formatted in the default time zone, so the count goes up once the calibrated clock
        // crosses local midnight; a missing activite_day also counts.
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(now));
        if (!today.equals(EventDataManager.cacheUtils.getString("activite_day"))) {
            long days = EventDataManager.cacheUtils.getLong("activite_days") + 1;
            EventDataManager.cacheUtils.putLong("activite_days", days);
            EventDataManager.cacheUtils.put("activite_day", today);
            LogUtils.d(TAG + "activite days: " + days);
        }
    }
}
