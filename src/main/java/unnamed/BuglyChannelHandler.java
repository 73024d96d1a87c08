/*
 * Handles the "foresee/bugly" channel by handing its calls on to Bugly's CrashReport: setUserId
 * tags later reports with the user, postCatchedException reports an error that the Dart side
 * caught. Any other method answers not implemented.
 */
package unnamed;

import com.tencent.bugly.crashreport.CrashReport;

public final class BuglyChannelHandler implements MethodCallHandler {
    public final int mode;

    public BuglyChannelHandler(int mode) {
        this.mode = mode;
    }

    @Override
    public final void onMethodCall(MethodCall call, dt result) {
        if ("setUserId".equals(call.a)) {
            String userId = call.a("userId");
            CrashReport.setUserId(userId == null ? "" : userId);
            result.a(true);
        } else if ("postCatchedException".equals(call.a)) {
            String message = call.a("message");
            String stack = call.a("stack");
            CrashReport.postCatchedException(new Throwable(message + (stack == null ? "" : "\n" + stack)));
            result.a(true);
        } else {
            result.b();
        }
    }
}
