/*
 * Starts the event-data SDK in onCreate and then the payment manager, so cacheUtils and the
 * receivers are set up before payments start.
 */
package org.cocos2dx.javascript;

import android.app.Activity;
import android.os.Bundle;

import com.zenratra.sdk.dataacqu.manager.EventDataManager;

import sdk.gamelg.PayManager;

public class AppActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventDataManager.init(this);
        PayManager.getInstance().onCreate(this);
    }
}
