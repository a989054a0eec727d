// Stand-in for the Flutter embedding (the host program, not served): a plain Activity.
package io.flutter.embedding.android;

import android.app.Activity;

public class FlutterActivity extends Activity {}
