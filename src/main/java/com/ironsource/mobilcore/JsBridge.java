/*
 * Lets a page in a WebView run methods of a JsBridgeCallback by name through one JavaScript entry.
 * call parses the argument array from JSON and scans the callback's public methods for the first
 * one with the given name and argument count. It converts each JSON element to that method's
 * parameter type through convert, invokes the method and returns String.valueOf of the result. Any
 * parse or invocation failure is reported and the page gets null.
 */
package com.ironsource.mobilcore;

import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.lang.reflect.Method;

import org.json.JSONArray;

/**
 * The one entry the page calls: call("method", "[args...]") runs the callback's public method of
 * that name and arity and returns its result as text (already a JS literal where the method makes one).
 */
final class JsBridge {

    static final String INTERFACE_NAME = "MobileCoreBridge";

    private final WebView webView;
    private final JsBridgeCallback callback;

    JsBridge(WebView webView, JsBridgeCallback callback) {
        this.webView = webView;
        this.callback = callback;
    }

    @JavascriptInterface
    public String call(String method, String argsJson) {
        try {
            // A null or empty argsJson means a call with no arguments; malformed JSON throws into
            // the catch and the page gets null.
            JSONArray args = TextUtils.isEmpty(argsJson) ? new JSONArray() : new JSONArray(argsJson);
            // getMethods also lists inherited public methods, in no fixed order, and the first
            // name-and-arity match wins, so overloads of the same arity are not told apart.
            for (Method m : callback.getClass().getMethods()) {
                Class<?>[] types = m.getParameterTypes();
                if (!m.getName().equals(method) || types.length != args.length()) {
                    continue;
                }

                Object[] values = new Object[types.length];
                for (int i = 0; i < types.length; i++) {
                    values[i] = convert(types[i], args, i);
                }
                m.setAccessible(true);
                Object result = m.invoke(callback, values);
                // A void method makes invoke return null, so the page sees null.
                return null == result ? null : String.valueOf(result);
            }
            Logger.log("JsBridge | call | no method " + method + " with " + args.length() + " args", 55);
        } catch (Exception e) {
            ErrorReporter.report(ReportConstants.ReportType.REPORT_TYPE_ERROR).setException(e, "JsBridge | call | " + method).send();
        }
        return null;
    }

    private static Object convert(Class<?> type, JSONArray args, int i) throws Exception {
        // A JSON null becomes null for any parameter type.
        if (args.isNull(i)) {
            return null;
        } else if (type == long.class || type == Long.class) {
            return args.getLong(i);
        } else if (type == int.class || type == Integer.class) {
            return args.getInt(i);
        } else if (type == double.class || type == Double.class) {
            return args.getDouble(i);
        } else if (type == boolean.class || type == Boolean.class) {
            return args.getBoolean(i);
        }
        // Every other parameter type gets the element as text, so a number 5 arrives as "5".
        return args.getString(i);
    }
}
