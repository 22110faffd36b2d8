/*
 * Reacts to connectivity broadcasts. When a usable network appears, it retries two pieces of setup
 * that need the network. It starts time calibration if the cache is not marked calibrated and no
 * calibration is running. It also requests a fid if none is stored, unless getFidStatus is -1. The
 * fid request is stamped with the current time in seconds, as given by
 * TimeCalibrationUtil.getTime.
 */
package com.zenratra.sdk.dataacqu.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;

import com.zenratra.sdk.dataacqu.EventDataUtils;
import com.zenratra.sdk.dataacqu.LogUtils;
import com.zenratra.sdk.dataacqu.manager.EventDataManager;

/**
 * 网络状态广播
 */
public class NetWorkStateReceiver extends BroadcastReceiver {
    private final static String TAG = "NetWorkStateReceiver";

    private static volatile NetWorkStateReceiver mInstance;

    public static NetWorkStateReceiver getInstance() {
        if (mInstance == null) {
            synchronized (NetWorkStateReceiver.class) {
                if (mInstance == null) {
                    mInstance = new NetWorkStateReceiver();
                }
            }
        }
        return mInstance;
    }

    public void registerNetWorkStateReceiver(Context context) {
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        /** 注册 BroadcastReceiver */
        context.registerReceiver(getInstance(), filter);
    }


    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            // 网络状态发生变化，如果是wifi是断开wifi，手机网络还在就仍旧是连接的。断开Wifi，手机网络没有打开这个时候就没有网络链接。
            if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                LogUtils.d(TAG + " Network state has change! ");
                ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo networkInfo = manager.getActiveNetworkInfo();
                if (networkInfo != null && networkInfo.isAvailable()) {
                    LogUtils.d(TAG + " Network state is available! ");
                    // The cache may not exist yet if the broadcast arrives before EventDataManager
                    // has set it up; nothing is retried in that case.
                    if (EventDataManager.cacheUtils == null) {
                        LogUtils.d(" cacheUtils is null! ");
                    } else {
                        //触发时间获取FID检测
                        if (!EventDataManager.cacheUtils.getBoolean("is_calibration_time") && !TimeCalibrationUtil.isCalibrationing()) {
                            LogUtils.d(TAG + "  calibration time is null,need to calibration time");
                            TimeCalibrationUtil.calibration();
                        }
                        if (!EventDataUtils.isFid() && EventDataUtils.getFidStatus != -1) {
                            LogUtils.d(TAG + "  fid is null,need to get fid");
                            String _appId = EventDataManager.cacheUtils.getString("EAS_APP_ID");
                            String did = EventDataManager.cacheUtils.getString("_did");
                            // Both the calibrated and the fallback branches of getTime return
                            // milliseconds, so dividing by 1000 gives seconds for the fid request.
                            long currentTimeMillis = TimeCalibrationUtil.getTime(SystemClock.elapsedRealtime()) / 1000;
                            // The remaining arguments are passed as two empty strings and a null.
                            EventDataUtils.getFid(String.valueOf(currentTimeMillis), _appId, did, "", "", null);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.e(TAG + "onReceive is Exception: " + e.getMessage());
        }
    }
}
