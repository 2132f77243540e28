// Stand-in for the Flutter engine's plugin registry (the engine is a host program, not rebuilt here).
package io.flutter.embedding.engine.plugins;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;

public final class PluginRegistry {
    private final FlutterEngine engine;
    private final List<FlutterPlugin> plugins = new ArrayList<>();
    private ActivityPluginBinding activityBinding;

    public PluginRegistry(FlutterEngine engine) {
        this.engine = engine;
    }

    public void add(FlutterPlugin plugin) {
        // A plug-in whose class was already added is added again in this stub; Flutter's registry
        // skips such a duplicate with a warning.
        plugins.add(plugin);
        plugin.onAttachedToEngine(new FlutterPlugin.FlutterPluginBinding(engine.getContext(), engine));
        if (activityBinding != null && plugin instanceof ActivityAware) {
            ((ActivityAware) plugin).onAttachedToActivity(activityBinding);
        }
    }

    public boolean has(Class<? extends FlutterPlugin> type) {
        return get(type) != null;
    }

    public FlutterPlugin get(Class<? extends FlutterPlugin> type) {
        for (FlutterPlugin plugin : plugins) {
            // isInstance also matches a subclass, while Flutter's registry looks a plug-in up by
            // its exact class.
            if (type.isInstance(plugin)) {
                return plugin;
            }
        }
        return null;
    }

    /** The engine's host activity came up (or went away, with null). */
    public void attachToActivity(Activity activity) {
        activityBinding = activity == null ? null : new ActivityPluginBinding(activity);
        for (FlutterPlugin plugin : plugins) {
            if (plugin instanceof ActivityAware) {
                if (activityBinding != null) {
                    ((ActivityAware) plugin).onAttachedToActivity(activityBinding);
                } else {
                    ((ActivityAware) plugin).onDetachedFromActivity();
                }
            }
        }
    }

    public void removeAll() {
        for (FlutterPlugin plugin : plugins) {
            plugin.onDetachedFromEngine(new FlutterPlugin.FlutterPluginBinding(engine.getContext(), engine));
        }
        plugins.clear();
    }
}
