// Stand-in for the Flutter embedding (the host program, not served): a plain View.
package io.flutter.embedding.android;

import android.content.Context;
import android.view.View;

public class FlutterView extends View {
  public FlutterView(Context context) { super(context); }
}
