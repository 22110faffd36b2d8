/*
 * Robolectric tests of time calibration against stub servers whose clocks run a set number of
 * seconds from the device's. Each test starts AppActivity so init creates the cache and registers
 * the receivers. Each test ends by waiting until calibration and any fid request are idle, so
 * background work cannot spill into the next test. The checks cover the is_calibration_time flag,
 * the calibrated clock and offsets, the broadcasts and the daily active count.
 */
package com.zenratra.sdk.dataacqu.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;

import com.zenratra.sdk.dataacqu.EventDataUtils;
import com.zenratra.sdk.dataacqu.manager.EventDataManager;
import com.zenratra.utils.CacheUtils;

import org.cocos2dx.javascript.AppActivity;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.StubServers;

@RunWith(RobolectricTestRunner.class)
public class TimeCalibrationUtilTest {
    /**
     * Seconds the stub servers run ahead of the device.
     */
    private static final int OFFSET = 300;
    private final Context context = RuntimeEnvironment.getApplication();
    private CacheUtils cache;

    @Before
    public void start() throws Exception {
        StubServers.start(OFFSET);
        Robolectric.buildActivity(AppActivity.class).setup();
        cache = EventDataManager.cacheUtils;
        TimeCalibrationUtil.mCalibrationSystemElapsedRealtime = 0;
    }

    @After
    public void finishNetworkWork() throws Exception {
        awaitIdle();
    }

    private void awaitIdle() throws InterruptedException {
        StubServers.await(() -> !TimeCalibrationUtil.isCalibrationing() && EventDataUtils.getFidStatus == 0);
    }

    private void broadcast(String action) {
        context.sendBroadcast(new Intent(action));
        // Idling the main looper delivers the broadcast to the registered receivers before the
        // asserts run.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void goOffline() {
        // With no active network, NetworkUtils.isNetworkAvailable returns false.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    private static long calibratedNow() {
        return TimeCalibrationUtil.getTime(SystemClock.elapsedRealtime());
    }

    @Test
    public void calibrationFollowsTheServers() throws Exception {
        TimeCalibrationUtil.calibration();
        awaitIdle();

        assertTrue(cache.getBoolean("is_calibration_time"));
        // The calibrated time is expected within 2000 ms of device time plus 300 s.
        assertEquals(System.currentTimeMillis() + OFFSET * 1000L, calibratedNow(), 2000);
        assertEquals(OFFSET, TimeCalibrationUtil.getTimeOffset(), 1);
    }

    @Test
    public void ntpAloneSetsTheBaseAndALaterSourceKeepsIt() throws Exception {
        StubServers.start(-600);
        // Running the NTP task directly with servers at -600 s is expected to set the flag and a
        // base 600 s behind the device.
        new NtpTimeTask().run();

        assertTrue(cache.getBoolean("is_calibration_time"));
        assertEquals(-600, ServiceNtpClient.getTimeOffset());
        assertEquals(System.currentTimeMillis() - 600_000, calibratedNow(), 2000);

        StubServers.start(600);
        TimeCalibrationUtil.calibration();
        awaitIdle();

        // After a later calibration at +600 s both offsets report 600, yet the calibrated clock is
        // expected to stay 600 s behind, keeping the NTP base.
        assertEquals(600, ServiceNtpClient.getTimeOffset());
        assertEquals(600, TimeCalibrationUtil.getTimeOffset(), 1);
        assertEquals(System.currentTimeMillis() - 600_000, calibratedNow(), 2000);
    }

    @Test
    public void clockChangeRecalibratesOnline() throws Exception {
        StubServers.start(420);
        cache.putBoolean("is_calibration_time", true);
        // A clock change while online is expected to recalibrate, leaving the flag set and the NTP
        // offset at 420.
        broadcast(Intent.ACTION_TIME_CHANGED);
        awaitIdle();

        assertTrue(cache.getBoolean("is_calibration_time"));
        assertEquals(420, ServiceNtpClient.getTimeOffset());
    }

    @Test
    public void clockChangeOfflineClearsTheFlag() {
        goOffline();
        cache.putBoolean("is_calibration_time", true);
        // Offline, a date change is expected to clear the flag without starting a calibration.
        broadcast(Intent.ACTION_DATE_CHANGED);

        assertFalse(cache.getBoolean("is_calibration_time"));
        assertFalse(TimeCalibrationUtil.isCalibrationing());
    }

    @Test
    public void connectivityBackCalibratesAndFetchesAFid() throws Exception {
        // With no fid and no calibration yet, a connectivity broadcast is expected to do both.
        broadcast(ConnectivityManager.CONNECTIVITY_ACTION);
        awaitIdle();

        assertTrue(cache.getBoolean("is_calibration_time"));
        assertTrue(EventDataUtils.isFid());
    }

    @Test
    public void connectivityWithFidAndCalibrationDoesNothing() {
        cache.putBoolean("is_calibration_time", true);
        cache.put("__fid", "held");
        // With both already present, the broadcast is expected to start nothing and keep the
        // stored fid.
        broadcast(ConnectivityManager.CONNECTIVITY_ACTION);

        assertFalse(TimeCalibrationUtil.isCalibrationing());
        assertEquals(0, EventDataUtils.getFidStatus);
        assertEquals("held", cache.getString("__fid"));
    }

    @Test
    public void connectivityWithoutNetworkDoesNothing() {
        goOffline();
        broadcast(ConnectivityManager.CONNECTIVITY_ACTION);

        assertFalse(TimeCalibrationUtil.isCalibrationing());
        assertEquals(0, EventDataUtils.getFidStatus);
        assertFalse(EventDataUtils.isFid());
    }

    @Test
    public void activeDaysCountOncePerCalibratedDay() throws Exception {
        TimeCalibrationUtil.calibration();
        awaitIdle();
        // The test expects each calibration to run the day count; a second one on the same date
        // adds nothing.
        assertEquals(1, cache.getLong("activite_days"));

        TimeCalibrationUtil.calibration();
        awaitIdle();
        assertEquals(1, cache.getLong("activite_days"));

        // Moving the calibration time a day ahead changes the calibrated date, so the count
        // becomes 2.
        TimeCalibrationUtil.mCalibrationTime += 24 * 60 * 60 * 1000L;
        TimeCalibrationUtil.calibration();
        awaitIdle();
        assertEquals(2, cache.getLong("activite_days"));
    }
}
