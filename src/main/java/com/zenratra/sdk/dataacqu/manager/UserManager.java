/*
 * Builds the field maps that go with user events. getUserSystemFieldsMap fills one shared map with
 * the event time, cached identifiers, the session id, platform and version values and a random
 * per-call id. getUserPresetFieldsMap builds a fresh map of fields that depend on the event name.
 * Times come from TimeCalibrationUtil.getTime and the other values come from
 * EventDataManager.cacheUtils. The first-start time in the preset map reuses the elapsed-clock
 * reading saved by the latest system-map call, so the system map should be built first.
 */
package com.zenratra.sdk.dataacqu.manager;

import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;

import com.zenratra.sdk.dataacqu.EventDataUtils;
import com.zenratra.sdk.dataacqu.LogUtils;
import com.zenratra.sdk.dataacqu.constant.FieldConstant;
import com.zenratra.sdk.dataacqu.utils.TimeCalibrationUtil;
import com.zenratra.utils.AppUtils;
import com.zenratra.utils.EncryptUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/*
 * <p>描述：用户事件管理用户信息</p>
 */
public class UserManager {

    private static final String TAG = "UserManager";
    /**
     * Lazily created by getInstance, but the constructor is public, so other instances can exist
     * alongside it.
     */
    private static UserManager instance;
    /**
     * The same HashMap is returned by every call and overwritten in place, so a caller holding an
     * earlier result sees the newest values.
     */
    private HashMap<String, Object> mSystemFieldsMap;
    /**
     * The elapsed-clock reading taken by the latest getUserSystemFieldsMap call; it stays 0 until
     * that method first runs.
     */
    private long elapsedRealtime;

    public UserManager() {
        mSystemFieldsMap = new HashMap<>();
        elapsedRealtime = 0L;
    }

    public static UserManager getInstance() {
        if (instance == null)
            instance = new UserManager();
        return instance;
    }

    /**
     * If any step throws, the rest of the puts are skipped, but the map is still returned with
     * this call's earlier values and whatever older calls left in the other keys.
     */
    public Map<String, Object> getUserSystemFieldsMap(Context context) {
        try {
            // The calibration flag is set to true when an NTP or server time answer arrives, and
            // set to false when calibration restarts or the device clock changes.
            boolean isTimeCalibration = EventDataManager.cacheUtils.getBoolean("is_calibration_time");
            elapsedRealtime = SystemClock.elapsedRealtime();
            // Once calibrated, with anchor time 1,000,000 ms at elapsed 500, a reading of 2,500
            // gives 1,002,000.
            long currentTimeMillis = TimeCalibrationUtil.getTime(elapsedRealtime);

            //事件的client time
            mSystemFieldsMap.put(FieldConstant.__EVENT_TIME.getName(), currentTimeMillis / 1000);
            // The same instant is stored twice: in milliseconds here, and truncated to whole
            // seconds above, so 12,345 ms becomes 12.
            mSystemFieldsMap.put(FieldConstant.__EVENT_MS.getName(), currentTimeMillis);
            mSystemFieldsMap.put(FieldConstant.ELAPSED_REALTIME.getName(), elapsedRealtime);
            // This tells receivers whether the event time came from a calibrated anchor ("1") or
            // from the device clock ("0").
            if (isTimeCalibration) {
                mSystemFieldsMap.put(FieldConstant.SDK_TIME_ISCHECK.getName(), "1");
                LogUtils.d(TAG + " => Get  __EVENT_TIME: " + currentTimeMillis + " SDK_TIME_ISCHECK: 1");
            } else {
                mSystemFieldsMap.put(FieldConstant.SDK_TIME_ISCHECK.getName(), "0");
                LogUtils.d(TAG + " => Get  __EVENT_TIME: " + currentTimeMillis + " SDK_TIME_ISCHECK: 0");
            }
            //发送时间
            mSystemFieldsMap.put(FieldConstant.__SDK_SEND_TIME.getName(), "");

            //当前游戏标识
            String mAppId = EventDataManager.cacheUtils.getString("EAS_APP_ID");
            // A null value becomes an empty string, so every identifier key is always present in
            // the map.
            if (mAppId != null) {
                mSystemFieldsMap.put(FieldConstant.__APPID.getName(), mAppId);
                LogUtils.d(TAG + " __APPID : " + mAppId);
            } else {
                mSystemFieldsMap.put(FieldConstant.__APPID.getName(), "");
                LogUtils.d(TAG + " __APPID : ");
            }
            //包名
            String package_name = AppUtils.getPackageName(context);
            mSystemFieldsMap.put(FieldConstant.__PKG_NAME.getName(), package_name);
            LogUtils.d(TAG + "__PKG_NAME : " + package_name);
            String mFid = EventDataManager.cacheUtils.getString("__fid");
            // TextUtils.isEmpty treats both null and "" as missing, unlike the plain null checks
            // used for the other ids.
            if(!TextUtils.isEmpty(mFid)){
                mSystemFieldsMap.put(FieldConstant.__FID.getName(), mFid);
                LogUtils.d(TAG + " __FID: " + mFid);
            }else {
                mSystemFieldsMap.put(FieldConstant.__FID.getName(),"");
                LogUtils.d(TAG + " __FID: ");
            }
            String mBid = EventDataManager.cacheUtils.getString("__bid");
            if (mBid != null) {
                mSystemFieldsMap.put(FieldConstant.__BID.getName(), mBid);
                LogUtils.d(TAG + " __BID: " + mBid);
            } else {
                mSystemFieldsMap.put(FieldConstant.__BID.getName(), "");
                LogUtils.d(TAG + " __BID: ");
            }
            String mDid = EventDataManager.cacheUtils.getString("_did");
            if (mDid != null) {
                mSystemFieldsMap.put(FieldConstant.__DID.getName(), mDid);
                LogUtils.d(TAG + " __DID: " + mDid);
            } else {
                mSystemFieldsMap.put(FieldConstant.__DID.getName(), "");
                LogUtils.d(TAG + " __DID: ");
            }
            String adjust_id = EventDataManager.cacheUtils.getString("_adjust_id");
            if (adjust_id != null) {
                mSystemFieldsMap.put(FieldConstant.__THIRD_PARTY_ID.getName(), adjust_id);
                LogUtils.d(TAG + " __THIRD_PARTY_ID: " + adjust_id);
            } else {
                mSystemFieldsMap.put(FieldConstant.__THIRD_PARTY_ID.getName(), "");
                LogUtils.d(TAG + " __THIRD_PARTY_ID: ");
            }
            /**
             * 当前用户session
             */
            long sessionId = EventDataUtils.addSessionId("user_lifetime_session_id");
            // The session value is whatever EventDataUtils.addSessionId returns for the lifetime
            // session key.
            mSystemFieldsMap.put(FieldConstant.__LIFETIME_SESSION_ID.getName(), sessionId);
            LogUtils.d(TAG + " => Get user_lifetime_session_id: " + sessionId);
            //平台
            mSystemFieldsMap.put(FieldConstant.__PLATFORM.getName(), "1");
            //版本号
            mSystemFieldsMap.put(FieldConstant.__CURRENT_VERSION.getName(), EventDataManager.versionCode);
            LogUtils.d(TAG + " => Get __CURRENT_VERSION: " + EventDataManager.versionCode);
            //SDK版本号
            mSystemFieldsMap.put(FieldConstant.__SDK_VERSION.getName(), "2.2.2");
            LogUtils.d(TAG + " => Get __SDK_VERSION: " + "2.2.2");

            //NONE_ID
            String uniqueId = UUID.randomUUID().toString(); //获取UUID
            // A new UUID is drawn on every call, so this id differs for every event built.
            String NONE_ID;
            if(!TextUtils.isEmpty(mFid)){
                // Only this branch lowercases the digest, so the case of the other branch depends
                // on what encryptMD5 returns.
                NONE_ID = EncryptUtils.encryptMD5(uniqueId+mFid).toLowerCase();
            }else {
                NONE_ID = EncryptUtils.encryptMD5(uniqueId);
            }
            mSystemFieldsMap.put(FieldConstant.__NONE_ID.getName(),NONE_ID);
            LogUtils.d(TAG + " => Get _NONE_ID: " + NONE_ID);



            LogUtils.d(TAG + " => putAll " + "appHashMap to " + "eventMap.");
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.e(e.getMessage());
        }
        return mSystemFieldsMap;
    }

    /**
     * Returns a new map on each call; IS_SDK is always present, and an unknown event name yields
     * only that entry.
     */
    public Map<String, Object> getUserPresetFieldsMap(Context context, String eventName, boolean IS_SDK) {
        HashMap<String, Object> eventMap = new HashMap<>();
        //是否为预置事件
        eventMap.put(FieldConstant.IS_SDK.getName(), IS_SDK);
        LogUtils.d(TAG + " => Get IS_SDK: " + IS_SDK);

        if ("user_setonce".equals(eventName)) {
            if (EventDataUtils.isFirstStartApp()) {
                // The first-start marker is written before the first-start fields are collected.
                EventDataManager.cacheUtils.put("first_start_app", "1");
                boolean isTimeCalibration = EventDataManager.cacheUtils.getBoolean("is_calibration_time");
                //首次启动时间
                long currentTimeMillis = TimeCalibrationUtil.getTime(elapsedRealtime) / 1000;
                eventMap.put(FieldConstant.__FIRST_START_TIME.getName(), currentTimeMillis);
                if (isTimeCalibration) {
                    eventMap.put(FieldConstant.FIRST_START_TIME_ISCHECK.getName(), "1");
                    // The first-start time goes to a different cache key depending on whether it
                    // was calibrated.
                    EventDataManager.cacheUtils.putLong("__first_start_time", currentTimeMillis);
                } else {
                    eventMap.put(FieldConstant.FIRST_START_TIME_ISCHECK.getName(), "0");
                    EventDataManager.cacheUtils.putLong("__first_start_time_not_check", currentTimeMillis);
                }

                //注册地区
                String mReg = EventDataManager.cacheUtils.getString("_geo_cty");
                if (mReg != null) {
                    eventMap.put(FieldConstant.__REG.getName(), mReg);
                    LogUtils.d(" =>  __REG: " + mReg);
                } else {
                    eventMap.put(FieldConstant.__REG.getName(), "");
                    LogUtils.d(" =>  __REG: ");
                }
                //商店
                String mAppStore = EventDataManager.cacheUtils.getString("APP_STORE");
                if (mAppStore != null) {
                    eventMap.put(FieldConstant.__STORE.getName(), mAppStore);
                    LogUtils.d(" => Get __STORE: " + mAppStore);
                } else {
                    eventMap.put(FieldConstant.__STORE.getName(), "");
                    LogUtils.d(" => Get __STORE: ");
                }
                //首次启动版本
                String mFirstVersion = AppUtils.getVersionName(context);
                eventMap.put(FieldConstant.__FIRST_VERSION.getName(), mFirstVersion);
                LogUtils.d(" => Get __FIRST_VERSION: " + mFirstVersion);
            }
        } else if ("user_add".equals(eventName)) {
            /**
             * 活跃天数，仅在预置事件中包含该字段
             */
            if (IS_SDK) {
                // Preset user_add events always report exactly one active day.
                eventMap.put(FieldConstant.__ACTIVITE_DAYS.getName(), 1);
                LogUtils.d(TAG + " => Get __ACTIVITE_DAYS: 1");
            }
        } else if ("user_set".equals(eventName)) {
            if (IS_SDK) {
                // Unlike the system map, a null bid is left out here rather than stored as an
                // empty string.
                String mBid = EventDataManager.cacheUtils.getString("__bid");
                if (mBid != null) {
                    eventMap.put(FieldConstant.__BID.getName(), mBid);
                    LogUtils.d(TAG + " => Get __BID: " + mBid);
                }
            }
        }
        return eventMap;

    }
}
