// Stand-in for Flutter's io.flutter.app.FlutterApplication: Flutter's engine is not served here,
// so this is a plain Application that starts no engine.
package io.flutter.app;

import android.app.Application;

public class FlutterApplication extends Application {
}
