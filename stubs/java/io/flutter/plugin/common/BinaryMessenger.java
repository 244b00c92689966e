/*
 * Stand-in for Flutter's BinaryMessenger, which here also plays the Dart side: call() sends a
 * method call to a named channel and returns the channel's answer, and what the app sends to Dart
 * with MethodChannel.invokeMethod is recorded for the caller (sent). Messages are
 * passed as objects, without Flutter's codec.
 */
package io.flutter.plugin.common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BinaryMessenger {
    private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();
    private final List<String> sentChannels = new ArrayList<>();
    private final List<MethodCall> sentCalls = new ArrayList<>();

    /**
     * A channel's answer to one call; kind is null while the handler has not answered.
     */
    public static final class Reply implements MethodChannel.Result {
        public String kind;
        public Object value;

        @Override public void success(Object result) { kind = "success"; value = result; }
        @Override public void error(String code, String message, Object details) { kind = "error"; value = code + ": " + message; }
        @Override public void notImplemented() { kind = "notImplemented"; }

        @Override public String toString() {
            return kind == null ? "(no answer)" : kind + (value == null ? "" : " " + value);
        }
    }

    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        handlers.put(channel, handler);
    }

    void send(String channel, MethodCall call) {
        sentChannels.add(channel);
        sentCalls.add(call);
    }

    /**
     * The Dart side calls method on channel; a channel without a handler gives no answer.
     */
    public Reply call(String channel, String method, Object arguments) {
        Reply reply = new Reply();
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler != null) {
            // The handler runs on the thread calling call(), not on the platform main thread as in
            // Flutter.
            handler.onMethodCall(new MethodCall(method, arguments), reply);
        }
        return reply;
    }

    /**
     * The calls the app sent to Dart on channel, in order.
     */
    public List<MethodCall> sent(String channel) {
        List<MethodCall> calls = new ArrayList<>();
        for (int i = 0; i < sentCalls.size(); i++) {
            if (sentChannels.get(i).equals(channel)) {
                calls.add(sentCalls.get(i));
            }
        }
        return calls;
    }
}
