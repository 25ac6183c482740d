/*
 * Plain stand-in for Flutter's FlutterActivity, which no registry here serves: onCreate makes a
 * FlutterEngine and hands it to configureFlutterEngine; no Dart code runs in it.
 */
package io.flutter.embedding.android;

import android.app.Activity;
import android.os.Bundle;

import engine.FlutterEngine;

public class FlutterActivity extends Activity {
    private FlutterEngine flutterEngine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        flutterEngine = new FlutterEngine();
        configureFlutterEngine(flutterEngine);
    }

    public void configureFlutterEngine(FlutterEngine flutterEngine) {
    }

    public FlutterEngine getFlutterEngine() {
        return flutterEngine;
    }
}
