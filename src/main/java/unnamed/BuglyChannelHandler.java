/*
 * Handles the "foresee/bugly" channel by handing its calls on to Bugly's CrashReport: setUserId
 * tags later reports with the user, postCatchedException reports an error that the Dart side
 * caught. Any other method answers not implemented.
 */
package unnamed;

import com.tencent.bugly.crashreport.CrashReport;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public final class BuglyChannelHandler implements MethodChannel.MethodCallHandler {
    public final int mode;

    public BuglyChannelHandler(int mode) {
        this.mode = mode;
    }

    @Override
    public final void onMethodCall(MethodCall call, MethodChannel.Result result) {
        if ("setUserId".equals(call.method)) {
            String userId = call.argument("userId");
            CrashReport.setUserId(userId == null ? "" : userId);
            result.success(true);
        } else if ("postCatchedException".equals(call.method)) {
            String message = call.argument("message");
            String stack = call.argument("stack");
            CrashReport.postCatchedException(new Throwable(message + (stack == null ? "" : "\n" + stack)));
            result.success(true);
        } else {
            result.notImplemented();
        }
    }
}
