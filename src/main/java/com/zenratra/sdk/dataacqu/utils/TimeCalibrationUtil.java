/*
 * Keeps a calibrated clock as an anchor pair: the wall time in milliseconds and the elapsed-clock
 * value when that time was learned. calibration clears the cached flag and starts two sources at
 * once, the NTP task and an HTTP request for server time. Whichever succeeds first sets the anchor
 * under the class lock, and each success sets the flag back to true. getTime projects an elapsed
 * reading onto that anchor, or onto the device clock when there is no anchor. isCalibrationing
 * reports whether either source is still running.
 */
package com.zenratra.sdk.dataacqu.utils;

import android.os.SystemClock;
import android.text.TextUtils;

import com.zenratra.sdk.dataacqu.EventDataUtils;
import com.zenratra.sdk.dataacqu.LogUtils;
import com.zenratra.sdk.dataacqu.manager.EventDataManager;
import com.zenratra.utils.http.Callback;
import com.zenratra.utils.http.HttpUtils;
import com.zenratra.utils.http.Request;
import com.zenratra.utils.http.Response;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TimeCalibrationUtil {
    public static volatile int requestServerTimeStatus;// -1：正在请求    0：请求服务器时间结束
    /**
     * Seconds between server time and the device clock; null means no server answer, and
     * getTimeOffset then falls back to the NTP offset.
     */
    private static Long serverTimeOffset;
    private static final String TAG = "TimeCalibration ";
    public static long mCalibrationTime;
    /**
     * Zero means no anchor yet. Both anchor fields are written together inside the class lock, and
     * only while this field is zero.
     */
    public static volatile long mCalibrationSystemElapsedRealtime;

    public static void requestServerTime() {
        requestServerTimeStatus = -1;
        serverTimeOffset = null;
        TimeZone tz = TimeZone.getDefault();
        LogUtils.d(TAG + "request server getTime: "+tz.getDisplayName(false, TimeZone.SHORT)+" Timezon id :: " +tz.getID());
        final String url = "http://server-time.example/getTime" + "?tz=" + tz.getID();
        HttpUtils.get(url, new Callback() {
            @Override
            public void onFailure(Request request, IOException ioexception) {
                // On failure the status is set to finished and the offset stays null.
                requestServerTimeStatus = 0;
            }

            @Override
            public void onResponse(Response response) {
                try {
                    requestServerTimeStatus = 0;
                    String result = new String(response.responseContent, "utf-8");
                    if (!TextUtils.isEmpty(result)) {
                        // The reply is parsed in the device's default time zone, whose id was sent
                        // in the request.
                        Date date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(result);
                        // A server time of 10:00:05 against a device time of 10:00:00 gives an
                        // offset of 5.
                        serverTimeOffset = (date.getTime() - System.currentTimeMillis()) / 1000;
                        synchronized (TimeCalibrationUtil.class) {
                            if(mCalibrationSystemElapsedRealtime == 0){
                                mCalibrationTime = date.getTime();
                                mCalibrationSystemElapsedRealtime = SystemClock.elapsedRealtime();
                            }
                        }
                        LogUtils.d(TAG + "response sdk server time: " + date.getTime() / 1000);
                        EventDataManager.cacheUtils.putBoolean("is_calibration_time", true);
                        EventDataUtils.activiteDays();
                    }
                } catch (Exception e) {
                    LogUtils.d(TAG + e.getMessage());
                }
            }
        });
    }

    public static long getTimeOffset() {
        if (serverTimeOffset == null) {
            LogUtils.d(TAG + "get ntp timeoffet:" + ServiceNtpClient.getTimeOffset());
            return ServiceNtpClient.getTimeOffset();
        } else {
            LogUtils.d(TAG + "get server timeoffet:" + serverTimeOffset);
            return serverTimeOffset;
        }
    }

    /**
     * 时间校准
     */
    public static void calibration() {
        // Events built from here until a source answers are marked unchecked.
        EventDataManager.cacheUtils.putBoolean("is_calibration_time", false);
        serverTimeOffset = null;
        LogUtils.d(TAG + "start calibration time");
        NtpTimeTask ntpTimeTask = new NtpTimeTask();
        ExecutorService executor = Executors.newSingleThreadExecutor();
        // The NTP task runs on its own thread, while the server request goes through HttpUtils.
        executor.submit(ntpTimeTask);
        // The worker thread ends once the task has run.
        executor.shutdown();
        requestServerTime();
    }

    /**
     * True while either the server request or the NTP task reports -1.
     */
    public static boolean isCalibrationing() {
        return requestServerTimeStatus != 0 || NtpTimeTask.NtpTimeTaskStatus != 0;
    }

    /**
     * Without an anchor, the result is the boot time plus the reading. With wall time 1,000,000,
     * elapsed 300 and a reading of 250, it returns 999,950.
     */
    public static long getTime(long startupTime) {
        if(mCalibrationSystemElapsedRealtime == 0){
            return System.currentTimeMillis() - SystemClock.elapsedRealtime() + startupTime;
        }else {
            return mCalibrationTime + (startupTime-mCalibrationSystemElapsedRealtime);
        }
    }
}
