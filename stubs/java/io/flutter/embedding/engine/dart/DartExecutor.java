// Stand-in for the Flutter engine's DartExecutor (the engine is a host program, not rebuilt here).
// A plain in-process messenger: a run or test plays the Dart side through callMethod, listen and
// setDartHandler; what the platform sends to Dart is also kept in sentToDart.
package io.flutter.embedding.engine.dart;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public final class DartExecutor implements BinaryMessenger {
    private final Map<String, MethodChannel.MethodCallHandler> platformHandlers = new ConcurrentHashMap<>();
    private final Map<String, EventChannel.StreamHandler> streamHandlers = new ConcurrentHashMap<>();
    private final Map<String, MethodChannel.MethodCallHandler> dartHandlers = new ConcurrentHashMap<>();
    /** Every call the platform sent to Dart, as "channel" + call. */
    public final List<Map.Entry<String, MethodCall>> sentToDart = new CopyOnWriteArrayList<>();

    public BinaryMessenger getBinaryMessenger() {
        return this;
    }

    @Override
    public void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) {
            platformHandlers.remove(channel);
        } else {
            platformHandlers.put(channel, handler);
        }
    }

    @Override
    public void setStreamHandler(String channel, EventChannel.StreamHandler handler) {
        if (handler == null) {
            streamHandlers.remove(channel);
        } else {
            streamHandlers.put(channel, handler);
        }
    }

    @Override
    public void sendToDart(String channel, MethodCall call, MethodChannel.Result callback) {
        sentToDart.add(new java.util.AbstractMap.SimpleImmutableEntry<>(channel, call));
        MethodChannel.MethodCallHandler handler = dartHandlers.get(channel);
        if (handler != null) {
            // The Dart handler runs at once on the calling thread, while Flutter hands the call to
            // Dart asynchronously and the reply comes later.
            handler.onMethodCall(call, callback != null ? callback : new Reply());
        } else if (callback != null) {
            callback.notImplemented();
        }
    }

    // ---- the Dart side ----

    public boolean hasChannel(String channel) {
        return platformHandlers.containsKey(channel) || streamHandlers.containsKey(channel);
    }

    /** Dart -> platform: calls a method channel's handler; the reply lands in the returned Reply. */
    public Reply callMethod(String channel, String method, Object arguments) {
        Reply reply = new Reply();
        MethodChannel.MethodCallHandler handler = platformHandlers.get(channel);
        if (handler == null) {
            reply.notImplemented();
        } else {
            // The handler runs on the caller's thread, not on the platform (main) thread that
            // Flutter uses for method channel handlers.
            handler.onMethodCall(new MethodCall(method, arguments), reply);
        }
        return reply;
    }

    /** Dart listens to an event channel; its events land in the returned Events. */
    public Events listen(String channel, Object arguments) {
        Events events = new Events();
        EventChannel.StreamHandler handler = streamHandlers.get(channel);
        if (handler != null) {
            // onListen runs on the caller's thread, and its events are collected at once, with no
            // thread hop as in Flutter.
            handler.onListen(arguments, events);
        }
        return events;
    }

    public void cancel(String channel, Object arguments) {
        EventChannel.StreamHandler handler = streamHandlers.get(channel);
        if (handler != null) {
            handler.onCancel(arguments);
        }
    }

    /** Dart's own handler for calls the platform sends on a channel. */
    public void setDartHandler(String channel, MethodChannel.MethodCallHandler handler) {
        dartHandlers.put(channel, handler);
    }

    /** One reply to a method call, as Dart receives it. */
    public static final class Reply implements MethodChannel.Result {
        public volatile boolean done;
        public volatile boolean notImplemented;
        public volatile Object value;
        public volatile String errorCode;
        public volatile String errorMessage;

        @Override
        public void success(Object result) {
            value = result;
            done = true;
        }

        @Override
        public void error(String code, String message, Object details) {
            errorCode = code;
            errorMessage = message;
            done = true;
        }

        @Override
        public void notImplemented() {
            notImplemented = true;
            done = true;
        }
    }

    /** The events an event channel sent to Dart. */
    public static final class Events implements EventChannel.EventSink {
        public final List<Object> values = new CopyOnWriteArrayList<>();
        public final List<String> errors = new CopyOnWriteArrayList<>();
        public volatile boolean ended;

        @Override
        public void success(Object event) {
            values.add(event);
        }

        @Override
        public void error(String code, String message, Object details) {
            errors.add(code + ": " + message);
        }

        @Override
        public void endOfStream() {
            ended = true;
        }
    }
}
