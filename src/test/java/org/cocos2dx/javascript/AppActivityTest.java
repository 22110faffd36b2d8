/*
 * Checks that creating AppActivity runs EventDataManager.init and sets up PayManager, as seen from
 * outside both.
 */
package org.cocos2dx.javascript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.zenratra.sdk.dataacqu.manager.EventDataManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import sdk.gamelg.PayManager;

@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {

    @Test
    public void startSetsUpTheSdkAndBilling() {
        Robolectric.buildActivity(AppActivity.class).setup();

        Application app = RuntimeEnvironment.getApplication();
        assertEquals("org.cocos2dx.javascript", app.getPackageName());
        assertNotNull(EventDataManager.cacheUtils);
        assertEquals(1, EventDataManager.versionCode);
        // The receivers are registered on the application context, so the time, date and
        // connectivity actions are looked up on the application's shadow.
        assertTrue(shadowOf(app).hasReceiverForIntent(new Intent(Intent.ACTION_TIME_CHANGED)));
        assertTrue(shadowOf(app).hasReceiverForIntent(new Intent(Intent.ACTION_DATE_CHANGED)));
        assertTrue(shadowOf(app).hasReceiverForIntent(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)));
        // A known product price is expected right after setup, so PayManager has its prices once
        // onCreate returns.
        assertEquals("$4.99", PayManager.getOnlinePrice("g7_asbr012004001.diamond.0499"));
    }
}
