/*
 * Handles channel messages that drive a WebView HttpAuthHandler. Mode 0 asks whether stored HTTP
 * auth credentials may be used, mode 1 cancels the request, and any other mode proceeds with a
 * username and password. Each branch reads its arguments from the message list and runs the call.
 * It then replies with a list: the value on success, or an error triple on failure.
 */
package unnamed;

import android.util.Log;
import android.webkit.HttpAuthHandler;

import java.util.List;
import java.util.Objects;

public final class AuthHandlerCallback implements MessageHandler {
    public final int mode;
    public final AuthHandlerApi callback;

    /**
     * Mode is fixed per instance; every value other than 0 and 1 selects the proceed branch.
     */
    public AuthHandlerCallback(AuthHandlerApi api, int mode) {
        this.mode = mode;
        this.callback = api;
    }

    @Override
    public final void onMessage(Object obj, ReplyCallback resultFunction) {
        List result;
        switch (this.mode) {
            case 0:
                // Arguments are read outside the try, so a short list or a wrong type throws to
                // the caller and no reply is sent.
                HttpAuthHandler httpAuthHandler = (HttpAuthHandler) ((List) obj).get(0);
                try {
                    // If callback is null, the NullPointerException is caught and sent back as a
                    // triple: NullPointerException, its toString, and a string with the cause and
                    // stack trace.
                    Objects.requireNonNull(callback);
                    result = Utils.listOf(httpAuthHandler.useHttpAuthUsernamePassword());
                } catch (Throwable th) {
                    // A ChannelError keeps its own code, message and details as the three reply
                    // elements.
                    if (th instanceof ChannelError) {
                        ChannelError error = (ChannelError) th;
                        result = ListFactory.fromArray(new Object[]{error.code, error.message, error.details});
                    } else {
                        result = ListFactory.fromArray(new String[]{th.getClass().getSimpleName(), th.toString(), Concat.of("Cause: ", th.getCause(), ", Stacktrace: ", Log.getStackTraceString(th))});
                    }
                }
                resultFunction.reply(result);
                return;
            case 1:
                HttpAuthHandler cancelHandler = (HttpAuthHandler) ((List) obj).get(0);
                try {
                    Objects.requireNonNull(callback);
                    cancelHandler.cancel();
                    // A successful call with no value replies with a one-element list holding
                    // null.
                    result = Utils.listOf(null);
                } catch (Throwable th2) {
                    if (th2 instanceof ChannelError) {
                        ChannelError error2 = (ChannelError) th2;
                        result = ListFactory.fromArray(new Object[]{error2.code, error2.message, error2.details});
                    } else {
                        result = ListFactory.fromArray(new String[]{th2.getClass().getSimpleName(), th2.toString(), Concat.of("Cause: ", th2.getCause(), ", Stacktrace: ", Log.getStackTraceString(th2))});
                    }
                }
                resultFunction.reply(result);
                return;
            default:
                HttpAuthHandler proceedHandler = (HttpAuthHandler) ((List) obj).get(0);
                // The message list is [handler, username, password] in that order.
                String username = (String) ((List) obj).get(1);
                String password = (String) ((List) obj).get(2);
                try {
                    Objects.requireNonNull(callback);
                    proceedHandler.proceed(username, password);
                    result = Utils.listOf(null);
                } catch (Throwable th3) {
                    if (th3 instanceof ChannelError) {
                        ChannelError error3 = (ChannelError) th3;
                        result = ListFactory.fromArray(new Object[]{error3.code, error3.message, error3.details});
                    } else {
                        result = ListFactory.fromArray(new String[]{th3.getClass().getSimpleName(), th3.toString(), Concat.of("Cause: ", th3.getCause(), ", Stacktrace: ", Log.getStackTraceString(th3))});
                    }
                }
                resultFunction.reply(result);
                return;
        }
    }
}
