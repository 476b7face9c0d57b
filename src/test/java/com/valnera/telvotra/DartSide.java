/*
 * Turns name/value pairs into a MethodCall and sends it over the activity's Flutter engine
 * messenger on "com.valnera.telvotra/<channel>". It returns a Reply that records whichever of
 * success, error or notImplemented the handler invoked.
 */
package com.valnera.telvotra;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Map;

/** Plays the Dart side in tests: calls a method on a channel through the app's messenger. */
final class DartSide {
    /** What the app answered. */
    static final class Reply implements MethodChannel.Result {
        /**
         * Stays null if the handler has not answered yet.
         */
        String kind;
        Object value;
        /**
         * Only the error code is kept; the message and details are dropped.
         */
        String code;

        @Override
        public void success(Object result) {
            kind = "success";
            value = result;
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            kind = "error";
            code = errorCode;
        }

        @Override
        public void notImplemented() {
            kind = "notImplemented";
        }
    }

    /** args alternate names and values. */
    static Reply call(MainActivity activity, String channel, String method, Object... args) {
        Map<String, Object> arguments = new HashMap<>();
        // Names must be Strings or the cast throws. An odd count of args throws on the last name,
        // and a repeated name keeps its last value.
        for (int i = 0; i < args.length; i += 2) {
            arguments.put((String) args[i], args[i + 1]);
        }
        Reply reply = new Reply();
        activity.getFlutterEngine().getDartExecutor().getBinaryMessenger()
                .send("com.valnera.telvotra/" + channel, new MethodCall(method, arguments), reply);
        // The reply holds whatever the handler set during send; later answers also land in it.
        return reply;
    }

    private DartSide() {
    }
}
