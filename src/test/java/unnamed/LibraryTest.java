/*
 * Tests each library class in this package through its public calls, under Robolectric so Android
 * views, parcels, the display manager and the main looper run in the JVM. Each test builds its
 * objects, drives them, and asserts on the values or side effects they return, so it pins down the
 * behaviour a change must keep. Tests share only the application context.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.webkit.HttpAuthHandler;
import android.widget.EditText;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CancellationException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDisplayManager;

/** The library pieces in unnamed/, each through its public call. */
@RunWith(RobolectricTestRunner.class)
public class LibraryTest {
    /**
     * Robolectric's application context, used as the context for views, the display service and
     * the display watcher's owner.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void gsonReadsAndWritesStringBuildersAndDatesWithNulls() {
        // serializeNulls makes Gson write a null value as the literal null, which the
        // string-builder and date checks below rely on.
        Gson gson = new GsonBuilder()
                .registerTypeAdapter(StringBuilder.class, new StringBuilderTypeAdapter())
                .registerTypeAdapterFactory(new DefaultDateTypeAdapterFactory())
                .serializeNulls()
                .create();
        assertEquals("\"abc\"", gson.toJson(new StringBuilder("abc")));
        assertEquals("abc", gson.fromJson("\"abc\"", StringBuilder.class).toString());
        assertNull(gson.fromJson("null", StringBuilder.class));
        assertEquals("null", gson.toJson(null, StringBuilder.class));
        // A fixed millisecond instant, so the round trip through the registered date adapter must
        // give back an equal Date.
        Date date = new Date(1_700_000_000_000L);
        assertEquals(date, gson.fromJson(gson.toJson(date), Date.class));
        assertNull(gson.fromJson("null", Date.class));
    }

    @Test
    public void completedContinuationCopiesAndComparesByAllFields() {
        CancelHandler handler = new CancelHandler() { };
        CancellationException cause = new CancellationException("c");
        CompletedContinuation full = new CompletedContinuation("r", handler, null, cause, 0);
        // A mask of 2 | 16 (18) leaves cancelHandler and cancelCause null even though both were
        // passed, as the next two asserts require.
        CompletedContinuation masked = new CompletedContinuation("r", handler, null, cause, 2 | 16);
        assertNull(masked.cancelHandler);
        assertNull(masked.cancelCause);
        // With mask 18, the copy takes handler and cause from full rather than the null arguments,
        // so it equals full; with mask 16 alone the handler comes from the null argument and the
        // copy differs.
        CompletedContinuation copy = CompletedContinuation.copy$default(full, null, null, 2 | 16);
        assertEquals(full, copy);
        assertEquals(full.hashCode(), copy.hashCode());
        assertNotEquals(full, CompletedContinuation.copy$default(full, null, null, 16));
        // The toString lists all five fields by name, in constructor order.
        assertEquals("CompletedContinuation(result=r, cancelHandler=null, onCancellation=null, idempotentResume=null, "
                + "cancelCause=null)", masked.toString());
    }

    interface Function1 { }

    static final class Named extends ArityFunction implements Function1 {
        Named(CoroutineContinuation completion) {
            super(2, completion);
        }
    }

    @Test
    public void functionsReportArityNameErrorsAndThrow() {
        Named named = new Named(null);
        assertEquals(2, named.getArity());
        // With a null completion, toString names the Function1 interface the class implements;
        // with a non-null one it falls back to the class name and identity hash.
        assertEquals("interface unnamed.LibraryTest$Function1", named.toString());
        assertTrue(new Named(named).toString().startsWith("unnamed.LibraryTest$Named@"));

        IOException checked = new IOException("io");
        // The checked exception passed in is rethrown unchanged by invoke, not wrapped.
        assertSame(checked, assertThrows(IOException.class, () -> new ThrowingFunction(checked).invoke(1, null)));

        List<Throwable> received = new ArrayList<>();
        ErrorReceiver receiver = received::add;
        // Delegates a call to the receiver's onError and returns the unit singleton; the receiver
        // list proves the same throwable arrived.
        Object unit = new ErrorDelegate(1, receiver, ErrorReceiver.class, "onError", "onError(Ljava/lang/Throwable;)V", 0, 0)
                .invoke(checked);
        assertSame(UnitValue.INSTANCE, unit);
        assertEquals(List.of(checked), received);
    }

    @Test
    public void displayWatcherReportsADisplayChange() {
        // Adds a display through Robolectric qualifiers; widening it from 100dp to 300dp below is
        // the change the flow must record.
        int id = ShadowDisplayManager.addDisplay("w100dp-h200dp");
        DisplayChangeFlow flow = new DisplayWatcher(new ContextOwner(context), 0).watchDisplays();
        ShadowDisplayManager.changeDisplay(id, "w300dp-h200dp");
        // Display listener callbacks run on the main looper, so it must be idled before checking
        // the flow.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(flow.changes.contains(id));
        DisplayManager manager = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
        // Watching also leaves a RestoringDisplayListener registered on the platform display
        // manager.
        assertTrue(DisplayManagers.getListeners(manager).stream().anyMatch(l -> l instanceof RestoringDisplayListener));
    }

    @Test
    public void focusForwarderTellsWhetherFocusIsInsideTheTarget() {
        WrapperLayout target = new WrapperLayout(context);
        EditText inside = new EditText(context);
        target.addView(inside);
        List<Boolean> seen = new ArrayList<>();
        // The listener records whether focus lies inside target: the first event, focus on a
        // child, gives true; the second, focus gone, gives false.
        FocusForwarder forwarder = new FocusForwarder((v, hasFocus) -> seen.add(hasFocus), target);
        inside.setFocusableInTouchMode(true);
        inside.requestFocus();
        forwarder.onGlobalFocusChanged(null, inside);
        inside.clearFocus();
        forwarder.onGlobalFocusChanged(inside, null);
        assertEquals(List.of(true, false), seen);
    }

    /**
     * Records each call it receives; cancel throws so the callback's error reply can be checked.
     */
    static final class Handler extends HttpAuthHandler {
        final List<String> calls = new ArrayList<>();

        @Override
        public boolean useHttpAuthUsernamePassword() {
            calls.add("use");
            return true;
        }

        @Override
        public void cancel() {
            throw new IllegalStateException("gone");
        }

        @Override
        public void proceed(String username, String password) {
            calls.add(username + ":" + password);
        }
    }

    @Test
    public void authHandlerCallbackRepliesWithResultsOrWrappedErrors() {
        AuthHandlerApi api = new AuthHandlerApi() { };
        Handler handler = new Handler();
        List<Object> replies = new ArrayList<>();
        // Index 0 asks useHttpAuthUsernamePassword and replies [true]; index 2 calls proceed with
        // the two strings and replies [null]; index 1 calls cancel, whose exception comes back as
        // a list of simple name, toString and cause with stack trace; a null api gives a
        // NullPointerException reply.
        new AuthHandlerCallback(api, 0).onMessage(Arrays.asList(handler), replies::add);
        new AuthHandlerCallback(api, 2).onMessage(Arrays.asList(handler, "u", "p"), replies::add);
        new AuthHandlerCallback(api, 1).onMessage(Arrays.asList(handler), replies::add);
        new AuthHandlerCallback(null, 2).onMessage(Arrays.asList(handler, "u", "p"), replies::add);
        // The null-api call never reached proceed, so only two calls are recorded.
        assertEquals(List.of("use", "u:p"), handler.calls);
        assertEquals(List.of(true), replies.get(0));
        assertEquals(Arrays.asList((Object) null), replies.get(1));
        List<?> error = (List<?>) replies.get(2);
        assertEquals("IllegalStateException", error.get(0));
        assertEquals("java.lang.IllegalStateException: gone", error.get(1));
        assertTrue(((String) error.get(2)).startsWith("Cause: null, Stacktrace: java.lang.IllegalStateException: gone"));
        assertEquals("NullPointerException", ((List<?>) replies.get(3)).get(0));
    }

    /**
     * Returns exactly the array it was built with, so equality and the wrapped binder can be
     * checked against it.
     */
    static final class Cert extends GoogleCertificate {
        final byte[] bytes;

        Cert(byte[] bytes) {
            super(bytes);
            this.bytes = bytes;
        }

        @Override
        public byte[] getBytes() {
            return bytes;
        }
    }

    @Test
    public void certificatesCompareByBytesAndAnswerTransactions() throws Exception {
        byte[] bytes = GoogleCertificate.toLatin1Bytes("0123456789012345678901234");
        Cert cert = new Cert(bytes);
        // Certificates compare by byte content, so a cloned array gives an equal certificate and
        // equal hash; a three-byte array is rejected.
        assertEquals(cert, new Cert(bytes.clone()));
        assertEquals(cert.hashCode(), new Cert(bytes.clone()).hashCode());
        assertNotEquals(cert, new Cert(GoogleCertificate.toLatin1Bytes("x123456789012345678901234")));
        assertThrows(IllegalArgumentException.class, () -> new Cert(new byte[3]));

        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        // The interface token is written and the position rewound so the transaction reads the
        // parcel from its start.
        data.writeInterfaceToken("com.google.android.gms.common.internal.ICertData");
        data.setDataPosition(0);
        // Code 2 writes no exception and then the certificate's hash; code 3 is not handled and
        // returns false.
        assertTrue(cert.transact(2, data, reply, 0));
        reply.setDataPosition(0);
        reply.readException();
        assertEquals(cert.hash, reply.readInt());
        assertFalse(cert.handleTransaction(3, data, Parcel.obtain()));
        Parcel wrapped = Parcel.obtain();
        // Code 1 replies with a strong binder that wraps the very byte array the certificate
        // holds.
        assertTrue(cert.handleTransaction(1, data, wrapped));
        wrapped.setDataPosition(0);
        wrapped.readException();
        IBinder binder = wrapped.readStrongBinder();
        assertSame(bytes, ((BinderWrapper) binder).wrapped);
    }

    @Test
    public void resultHolderKeepsItsKindAndPayloadRules() {
        // The no-argument holder has kind 1 and a payload list holding one null; a list gives kind
        // 0; a null argument with kind 3 throws; an array passed with kind 7 becomes the payload
        // itself.
        ResultHolder empty = new ResultHolder();
        assertEquals(1, empty.kind);
        assertEquals(Arrays.asList((Object) null), empty.json);
        assertEquals(0, new ResultHolder(new ArrayList<>()).kind);
        assertThrows(NullPointerException.class, () -> new ResultHolder(null, 3));
        ResultItem[] items = {};
        assertSame(items, new ResultHolder(7, items).json);
    }
}
