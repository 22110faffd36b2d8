package org.cocos2dx.javascript;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class JsTest {

    @Test
    public void callfuncQuotesStringsAndLeavesNumbersBare() {
        Js.callfunc("lgCallJs.payOkFinish", "a\"b\\c", "line\nbreak\u2028", 0, 1.5, null, true);

        assertEquals("lgCallJs.payOkFinish(\"a\\\"b\\\\c\",\"line\\u000abreak\\u2028\",0,1.5,null,true)",
                ShadowLog.getLogsForTag("Cocos2dxJs").get(0).msg);
    }
}
