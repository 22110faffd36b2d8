/*
 * Robolectric tests of the field maps UserManager builds for user events, checked against values
 * put straight into EventDataManager's cache. The tests expect system fields to follow the cached
 * ids and the calibration flag. They expect set-once fields to appear a single time, and add and
 * set fields only for events marked as coming from the SDK.
 */
package com.zenratra.sdk.dataacqu.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.zenratra.sdk.dataacqu.constant.FieldConstant;

import org.cocos2dx.javascript.AppActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class UserManagerTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final UserManager userManager = UserManager.getInstance();

    @Before
    public void start() {
        // Starting the activity runs EventDataManager.init; without it cacheUtils would still be
        // null.
        Robolectric.buildActivity(AppActivity.class).setup();
    }

    private Object field(Map<String, Object> map, FieldConstant constant) {
        // Checks that the key is present first, so a missing field fails naming its lower-case key
        // instead of comparing against null.
        assertTrue(constant.getName(), map.containsKey(constant.getName()));
        return map.get(constant.getName());
    }

    @Test
    public void systemFieldsFollowTheCacheAndTheFlag() {
        Map<String, Object> fields = userManager.getUserSystemFieldsMap(context);

        assertEquals(16, fields.size());
        // With nothing cached, each id and the send time are expected as empty strings, not absent
        // keys.
        for (FieldConstant id : new FieldConstant[]{FieldConstant.__APPID, FieldConstant.__FID, FieldConstant.__BID,
                FieldConstant.__DID, FieldConstant.__THIRD_PARTY_ID, FieldConstant.__SDK_SEND_TIME}) {
            assertEquals("", field(fields, id));
        }
        assertEquals("org.cocos2dx.javascript", field(fields, FieldConstant.__PKG_NAME));
        assertEquals(1, field(fields, FieldConstant.__CURRENT_VERSION));
        // The lifetime session id is expected to count the calls: 1 here and 2 for the second map.
        assertEquals(1L, field(fields, FieldConstant.__LIFETIME_SESSION_ID));
        assertEquals("0", field(fields, FieldConstant.SDK_TIME_ISCHECK));
        // Event time is expected in whole seconds, event ms divided by 1000 with the remainder
        // dropped.
        assertEquals((Long) field(fields, FieldConstant.__EVENT_MS) / 1000, field(fields, FieldConstant.__EVENT_TIME));
        // The none id is expected as 32 upper-case hex digits here, and lower-case after the cache
        // changes.
        assertTrue(((String) field(fields, FieldConstant.__NONE_ID)).matches("[0-9A-F]{32}"));

        EventDataManager.cacheUtils.put("__fid", "fid-1");
        // The did is read from the _did key, with one underscore, while the fid uses __fid.
        EventDataManager.cacheUtils.put("_did", "did-1");
        EventDataManager.cacheUtils.putBoolean("is_calibration_time", true);
        fields = userManager.getUserSystemFieldsMap(context);

        assertEquals("fid-1", field(fields, FieldConstant.__FID));
        assertEquals("did-1", field(fields, FieldConstant.__DID));
        assertEquals(2L, field(fields, FieldConstant.__LIFETIME_SESSION_ID));
        assertEquals("1", field(fields, FieldConstant.SDK_TIME_ISCHECK));
        assertTrue(((String) field(fields, FieldConstant.__NONE_ID)).matches("[0-9a-f]{32}"));
    }

    @Test
    public void setOnceGivesFirstStartFieldsOnce() {
        // A system-fields call comes first; without calibration, the first start time is expected
        // only under __first_start_time_not_check.
        userManager.getUserSystemFieldsMap(context);
        EventDataManager.cacheUtils.put("APP_STORE", "google");
        Map<String, Object> first = userManager.getUserPresetFieldsMap(context, "user_setonce", true);

        assertEquals("0", field(first, FieldConstant.FIRST_START_TIME_ISCHECK));
        assertEquals(EventDataManager.cacheUtils.getLong("__first_start_time_not_check"),
                field(first, FieldConstant.__FIRST_START_TIME));
        assertEquals(0L, EventDataManager.cacheUtils.getLong("__first_start_time"));
        assertEquals("", field(first, FieldConstant.__REG));
        assertEquals("google", field(first, FieldConstant.__STORE));
        assertEquals("1.0", field(first, FieldConstant.__FIRST_VERSION));
        // A second user_setonce call is expected to give only is_sdk, so set-once fields are sent
        // once.
        assertEquals(Collections.singletonMap("is_sdk", true),
                userManager.getUserPresetFieldsMap(context, "user_setonce", true));
    }

    @Test
    public void setOnceWhenCalibratedKeepsTheCheckedTime() {
        EventDataManager.cacheUtils.putBoolean("is_calibration_time", true);
        userManager.getUserSystemFieldsMap(context);
        // With the flag set beforehand, the time is expected under __first_start_time, and the
        // unchecked key stays 0.
        Map<String, Object> first = userManager.getUserPresetFieldsMap(context, "user_setonce", false);

        assertEquals("1", field(first, FieldConstant.FIRST_START_TIME_ISCHECK));
        assertEquals(EventDataManager.cacheUtils.getLong("__first_start_time"), field(first, FieldConstant.__FIRST_START_TIME));
        assertEquals(0L, EventDataManager.cacheUtils.getLong("__first_start_time_not_check"));
    }

    @Test
    public void addAndSetOnlyForSdkEvents() {
        EventDataManager.cacheUtils.put("__bid", "bid-1");

        // For SDK events, user_add gives the active day count as an Integer and user_set gives the
        // cached bid; with false, neither event gets more than is_sdk.
        assertEquals(1, field(userManager.getUserPresetFieldsMap(context, "user_add", true), FieldConstant.__ACTIVITE_DAYS));
        assertEquals("bid-1", field(userManager.getUserPresetFieldsMap(context, "user_set", true), FieldConstant.__BID));
        assertFalse(userManager.getUserPresetFieldsMap(context, "user_add", false).containsKey("__activite_days"));
        assertEquals(Collections.singletonMap("is_sdk", false), userManager.getUserPresetFieldsMap(context, "user_set", false));
    }
}
