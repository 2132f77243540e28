// Stand-in for Flutter's FlutterActivity (the engine is a host program, not rebuilt here): makes an
// engine, lets the subclass configure it and attaches its plug-ins to this activity.
package io.flutter.embedding.android;

import android.app.Activity;
import android.os.Bundle;

import io.flutter.embedding.engine.FlutterEngine;

public class FlutterActivity extends Activity {
    private FlutterEngine flutterEngine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        flutterEngine = new FlutterEngine(this);
        configureFlutterEngine(flutterEngine);
        flutterEngine.getPlugins().attachToActivity(this);
    }

    @Override
    protected void onDestroy() {
        if (flutterEngine != null) {
            flutterEngine.getPlugins().attachToActivity(null);
            flutterEngine.destroy();
        }
        super.onDestroy();
    }

    /**
     * Empty in this stub, so only plug-ins a subclass adds get registered; Flutter's default
     * registers the generated ones.
     */
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
    }

    public FlutterEngine getFlutterEngine() {
        return flutterEngine;
    }
}
