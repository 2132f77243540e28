/*
 * Extends the Flutter plug-in and activity-aware interfaces with one method-dispatch call that
 * returns a bolts Task.
 */
package plugin;

import java.util.Map;

import bolts.Task;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;

/**
 * One group of pandora_account methods (the part of the method name before '#'). It follows the
 * plug-in's engine and activity lifecycle and answers each call with a task whose result goes
 * back to Dart.
 */
public interface ChannelCallHandler extends FlutterPlugin, ActivityAware {
    /**
     * The returned Task carries the outcome to be sent back; the handler is chosen by the method
     * name.
     */
    Task onMethodCall(String method, Map<String, ? extends Object> arguments);
}
