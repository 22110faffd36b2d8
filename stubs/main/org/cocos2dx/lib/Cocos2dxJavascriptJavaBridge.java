/*
 * Stand-in for the Cocos engine's JavaScript bridge: there is no JavaScript engine here, so
 * evalString logs the script under the tag "Cocos2dxJs", which shows what the game was told.
 */
package org.cocos2dx.lib;

import android.util.Log;

public class Cocos2dxJavascriptJavaBridge {

    public static void evalString(String value) {
        Log.i("Cocos2dxJs", value);
    }
}
