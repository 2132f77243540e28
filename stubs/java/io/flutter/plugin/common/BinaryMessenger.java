// Stand-in for the Flutter engine's BinaryMessenger (the engine is a host program, not rebuilt here).
// Messages travel in-process as method calls; no codec.
package io.flutter.plugin.common;

public interface BinaryMessenger {
    /** Registers (or clears with null) the platform handler of a method channel. */
    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler);

    /** Registers (or clears with null) the platform stream handler of an event channel. */
    void setStreamHandler(String channel, EventChannel.StreamHandler handler);

    /** Platform -> Dart: delivers a call to whatever plays the Dart side of the channel. */
    void sendToDart(String channel, MethodCall call, MethodChannel.Result callback);
}
