package com.zenratra.sdk.dataacqu.constant;

import java.util.Locale;

/**
 * Keys of the user event fields; each key is the constant's name in lower case.
 */
public enum FieldConstant {
    __EVENT_TIME,
    __EVENT_MS,
    ELAPSED_REALTIME,
    SDK_TIME_ISCHECK,
    __SDK_SEND_TIME,
    __APPID,
    __PKG_NAME,
    __FID,
    __BID,
    __DID,
    __THIRD_PARTY_ID,
    __LIFETIME_SESSION_ID,
    __PLATFORM,
    __CURRENT_VERSION,
    __SDK_VERSION,
    __NONE_ID,
    IS_SDK,
    __FIRST_START_TIME,
    FIRST_START_TIME_ISCHECK,
    __REG,
    __STORE,
    __FIRST_VERSION,
    __ACTIVITE_DAYS;

    public String getName() {
        return name().toLowerCase(Locale.ROOT);
    }
}
