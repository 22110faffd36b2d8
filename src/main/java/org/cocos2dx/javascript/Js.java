/*
 * Turns a JavaScript function name and Java values into a call expression and hands it to the
 * Cocos2d-x bridge to evaluate.
 */
package org.cocos2dx.javascript;

import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;

public class Js {

    /**
     * Evaluates function(arg,...) in the game's JavaScript: strings quoted and escaped, numbers,
     * booleans and null as they are.
     */
    public static void callfunc(String function, Object... args) {
        StringBuilder script = new StringBuilder(function).append('(');
        for (int i = 0; i < args.length; i++) {
            if (i > 0) {
                script.append(',');
            }
            Object arg = args[i];
            // append writes null, numbers and booleans as JavaScript literals, e.g. 1.5 or true;
            // anything else is quoted from its toString.
            if (arg == null || arg instanceof Number || arg instanceof Boolean) {
                script.append(arg);
            } else {
                quote(script, arg.toString());
            }
        }
        Cocos2dxJavascriptJavaBridge.evalString(script.append(')').toString());
    }

    private static void quote(StringBuilder script, String value) {
        script.append('"');
        for (char c : value.toCharArray()) {
            if (c == '"' || c == '\\') {
                script.append('\\').append(c);
            } else if (c < 0x20 || c == '\u2028' || c == '\u2029') {
                script.append(String.format("\\u%04x", (int) c));
            } else {
                script.append(c);
            }
        }
        script.append('"');
    }
}
