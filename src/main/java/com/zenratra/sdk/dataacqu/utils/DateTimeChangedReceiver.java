/*
 * Listens for changes to the system time or date. On each change it marks cached time calibration
 * as invalid, and if the network is up it starts a new calibration. Until that succeeds, events
 * are stamped as unchecked.
 */
package com.zenratra.sdk.dataacqu.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.zenratra.sdk.dataacqu.LogUtils;
import com.zenratra.sdk.dataacqu.manager.EventDataManager;

/**
 * 时间修改广播接收器
 */
public class DateTimeChangedReceiver extends BroadcastReceiver {

    private static final String TAG = "DateTimeChangedReceiver ";

    /**
     * Volatile together with the double-checked lock in getInstance, so only one receiver instance
     * is created across threads.
     */
    private static volatile DateTimeChangedReceiver mInstance;

    public static DateTimeChangedReceiver getInstance() {
        if (mInstance == null) {
            synchronized (DateTimeChangedReceiver.class) {
                if (mInstance == null) {
                    mInstance = new DateTimeChangedReceiver();
                }
            }
        }
        return mInstance;
    }

    public void registerDateChangeReceiver(Context context) {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_TIME_CHANGED);
        filter.addAction(Intent.ACTION_DATE_CHANGED);

        // The shared instance is registered whichever object this method is called on.
        context.registerReceiver(getInstance(), filter);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null && (Intent.ACTION_TIME_CHANGED.equals(intent.getAction()) || Intent.ACTION_DATE_CHANGED.equals(intent.getAction()))) {
            LogUtils.d(TAG + " syster date time has change! ");
            if (EventDataManager.cacheUtils != null) {
                // The flag is cleared first, so events built before a new calibration finishes
                // report SDK_TIME_ISCHECK "0". The stored time anchor in TimeCalibrationUtil is
                // only replaced while it is zero, so getTime keeps using the earlier anchor.
                EventDataManager.cacheUtils.putBoolean("is_calibration_time", false);
                if (EventDataManager.cacheUtils != null && NetworkUtils.isNetworkAvailable(context)) {
                    LogUtils.d(TAG + "time calibration is start ");
                    // This starts the NTP task and the server-time request together.
                    TimeCalibrationUtil.calibration();
                }
            }
        }
    }
}
