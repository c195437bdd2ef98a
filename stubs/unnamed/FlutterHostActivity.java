// Stand-in for the Flutter engine's host activity, which cannot be had here: an Activity holding
// one method-call handler in place of the platform channel. No Flutter UI is drawn.
package unnamed;

import android.app.Activity;

public class FlutterHostActivity extends Activity {

    /** Answers the calls that the Flutter side sends over the channel. */
    public interface MethodCallHandler {
        void onMethodCall(MethodInvocation call, MethodResult result);
    }

    private MethodCallHandler handler;

    public void setMethodCallHandler(MethodCallHandler handler) {
        this.handler = handler;
    }

    /** Delivers a call from the Flutter side to the handler; notImplemented when none is set. */
    public void invokeMethod(MethodInvocation call, MethodResult result) {
        if (handler == null) {
            result.notImplemented();
        } else {
            handler.onMethodCall(call, result);
        }
    }
}
