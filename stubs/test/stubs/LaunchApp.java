/*
 * The start, with Robolectric as the Android device: starts the stand-in servers (their clock
 * -Doffset seconds ahead, 120 by default), launches AppActivity as Android does, delivers the
 * connectivity broadcast that a device delivers on registration, waits for the calibration and
 * the fid, and prints the app's log. Run: mvn -q test -Dtest=LaunchApp
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;

import com.zenratra.sdk.dataacqu.EventDataUtils;
import com.zenratra.sdk.dataacqu.manager.EventDataManager;
import com.zenratra.sdk.dataacqu.utils.TimeCalibrationUtil;

import org.cocos2dx.javascript.AppActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class LaunchApp {

    @Test
    public void launch() throws Exception {
        StubServers.start(Integer.getInteger("offset", 120));
        Robolectric.buildActivity(AppActivity.class).setup();
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        StubServers.await(() -> EventDataManager.cacheUtils.getBoolean("is_calibration_time")
                && !TimeCalibrationUtil.isCalibrationing() && EventDataUtils.getFidStatus == 0);
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.tag.equals("EventData") || item.tag.equals("Cocos2dxJs")) {
                System.out.println(item.tag + ": " + item.msg);
            }
        }
        System.out.println("machine clock:    " + new Date());
        System.out.println("calibrated clock: " + new Date(TimeCalibrationUtil.getTime(SystemClock.elapsedRealtime())));
        System.out.println("calibrated: " + EventDataManager.cacheUtils.getBoolean("is_calibration_time")
                + ", offset " + TimeCalibrationUtil.getTimeOffset() + " s, fid " + EventDataManager.cacheUtils.getString("__fid"));
    }
}
