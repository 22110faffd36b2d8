/*
 * Robolectric tests of PayManager prices and purchases, checked through the scripts it sends to
 * the game. Each script given to the Cocos2d-x bridge shows up in the log under the Cocos2dxJs
 * tag, as JsTest also relies on. The log therefore gives the calls in the order they were made.
 */
package sdk.gamelg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.yifants.sdk.purchase.GoogleBillingUtil;

import org.cocos2dx.javascript.AppActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PayManagerTest {

    @Before
    public void start() {
        Robolectric.buildActivity(AppActivity.class).setup();
    }

    private static List<String> scriptsToTheGame() {
        List<String> scripts = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Cocos2dxJs")) {
            scripts.add(item.msg);
        }
        return scripts;
    }

    /**
     * Runs with an English (Canada) locale; prices are expected with a "$" symbol and can be read
     * whole or split into symbol and number.
     */
    @Test
    @Config(qualifiers = "en-rCA")
    public void pricesComeFromTheQuery() {
        assertEquals("$0.99", PayManager.getOnlinePrice("g7_asbr012004001.piggybank.0099"));
        assertEquals("$", PayManager.getOnlinePriceSymbol("g7_asbr012004001.piggybank.0099"));
        assertEquals("19.99", PayManager.getOnlinePriceNum("g7_asbr012004001.pack3.1999"));
        // An unknown product gives empty strings for all three queries.
        assertEquals("", PayManager.getOnlinePrice("freepig"));
        assertEquals("", PayManager.getOnlinePriceSymbol("freepig"));
        assertEquals("", PayManager.getOnlinePriceNum("freepig"));
    }

    @Test
    public void unpaidPurchaseReachesTheGameAsPayFail() {
        PayManager.buyProduct("Pig", 1);
        // Two purchases are made, but only the first is expected to reach the game, as payFail.
        PayManager.buyProduct("Pig", 5);

        assertEquals(List.of("lgCallJs.payFail(\"Pig\",\"1\",\"g7_asbr012004001.piggybank.0099\",\"0\",\"0\",0,\"0\",\"0\")"),
                scriptsToTheGame());
    }

    @Test
    public void paidPurchaseIsFinishedAndVerified() throws Exception {
        Field paid = GoogleBillingUtil.class.getDeclaredField("paid");
        paid.setAccessible(true);
        // The billing helper's static paid flag is set by reflection so the purchase succeeds;
        // finally restores it so other tests stay unpaid.
        paid.setBoolean(null, true);
        try {
            PayManager.buyProduct("GemActivity", 2);
        } finally {
            paid.setBoolean(null, false);
        }

        List<String> scripts = scriptsToTheGame();
        // Expected: payOkFinish, then verifyOkFinish, with the same leading arguments and an order
        // id starting "GPA.". The two differ in the 1 or 0 before the last two arguments.
        assertEquals(2, scripts.size());
        String call = "(\"GemActivity\",\"2\",\"g7_asbr012004001.diamond.0999\",\"GPA.";
        assertTrue(scripts.get(0), scripts.get(0).startsWith("lgCallJs.payOkFinish" + call));
        assertTrue(scripts.get(0), scripts.get(0).endsWith(",1,\"9990000\",\"USD\")"));
        assertTrue(scripts.get(1), scripts.get(1).startsWith("lgCallJs.verifyOkFinish" + call));
        assertTrue(scripts.get(1), scripts.get(1).endsWith(",0,\"9990000\",\"USD\")"));
    }
}
