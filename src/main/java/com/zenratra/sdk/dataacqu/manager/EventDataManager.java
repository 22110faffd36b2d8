/*
 * Holds the cache and version code that the rest of the SDK reads as static fields. init fills
 * them from the application context and registers the date-change and network-state receivers, so
 * it must run before any cache use.
 */
package com.zenratra.sdk.dataacqu.manager;

import android.content.Context;
import android.content.pm.PackageManager;

import com.zenratra.sdk.dataacqu.LogUtils;
import com.zenratra.sdk.dataacqu.utils.DateTimeChangedReceiver;
import com.zenratra.sdk.dataacqu.utils.NetWorkStateReceiver;
import com.zenratra.utils.CacheUtils;

public class EventDataManager {
    private static final String TAG = "EventDataManager ";
    public static CacheUtils cacheUtils;
    public static int versionCode;

    /**
     * Creates the cache and registers the receivers. Calibration is not started here: the sticky
     * connectivity broadcast delivered on registration starts it.
     */
    public static void init(Context context) {
        Context appContext = context.getApplicationContext();
        cacheUtils = new CacheUtils(appContext);
        try {
            // If the package is not found, versionCode keeps its previous value, which is 0 on a
            // first run.
            versionCode = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            LogUtils.e(TAG + e.getMessage());
        }
        DateTimeChangedReceiver.getInstance().registerDateChangeReceiver(appContext);
        NetWorkStateReceiver.getInstance().registerNetWorkStateReceiver(appContext);
        LogUtils.d(TAG + "init, versionCode: " + versionCode);
    }
}
