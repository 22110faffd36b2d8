/*
 * Asks a fixed list of NTP servers for the time, one after another, and stops at the first answer.
 * On success it marks the cache as calibrated, sets the TimeCalibrationUtil anchor if none is set
 * yet, and calls activiteDays. NtpTimeTaskStatus is -1 while the loop runs and 0 after it ends,
 * whether or not a server answered.
 */
package com.zenratra.sdk.dataacqu.utils;

import android.os.SystemClock;

import com.zenratra.sdk.dataacqu.EventDataUtils;
import com.zenratra.sdk.dataacqu.LogUtils;
import com.zenratra.sdk.dataacqu.manager.EventDataManager;

public class NtpTimeTask implements Runnable {
    private static final String TAG = "TimeCalibration ";

    public static volatile int NtpTimeTaskStatus; // -1：正在请求   0：请求结束
    /**
     * Servers are tried in array order; a server is only asked after the one before it fails.
     */
    private String[] ntpServerPool = new String[]{
            "ntp.ntsc.ac.cn",
            "time.google.com",
            "ntp1.aliyun.com",
            "time.windows.com",
            "time.nist.gov",
            "time.apple.com",
            "time1.cloud.tencent.com",
            "time2.apple.com",
            "time2.google.com",
            "3.asia.pool.ntp.org"
    };

    @Override
    public void run() {
        NtpTimeTaskStatus = -1;
        LogUtils.d(TAG + "request ntp server getTime");
        long mNtpTimeReference;
        long mNtpTime;
        ServiceNtpClient recordedNtpClient = new ServiceNtpClient();
        for (String url : ntpServerPool) {
            if (recordedNtpClient.requestTime(url, 30 * 1000)) {
                mNtpTimeReference = recordedNtpClient.getNtpTimeReference();
                // This adds the elapsed time since the NTP reading was taken. With an NTP time of
                // 1,000,000, a reference of 400 and an elapsed value of 650 now, the result is
                // 1,000,250.
                mNtpTime = recordedNtpClient.getNtpTime() + SystemClock.elapsedRealtime() - mNtpTimeReference;
                LogUtils.d(TAG + " response NTP service time: " + mNtpTime / 1000);
                EventDataManager.cacheUtils.putBoolean("is_calibration_time", true);
                synchronized (TimeCalibrationUtil.class) {
                    // Whichever source answers first, NTP or the server request, sets the anchor;
                    // a later answer leaves it untouched.
                    if(TimeCalibrationUtil.mCalibrationSystemElapsedRealtime == 0){
                        TimeCalibrationUtil.mCalibrationTime = mNtpTime;
                        TimeCalibrationUtil.mCalibrationSystemElapsedRealtime = SystemClock.elapsedRealtime();
                    }
                }
                EventDataUtils.activiteDays();
                break;
            }
        }
        NtpTimeTaskStatus = 0;
    }
}
