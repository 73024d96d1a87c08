/*
 * Forwards each global focus change in a view tree to one focus listener. It passes the stored
 * layout as the view, and as the focus flag it passes what Utils.matchesInHierarchy returns for
 * that layout with a new FocusCheck. Each constructor records a mode, which tells the callback
 * which layout type to cast the target back to.
 */
package unnamed;

import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

public final class FocusForwarder implements ViewTreeObserver.OnGlobalFocusChangeListener {
    public final int mode;
    public final View.OnFocusChangeListener listener;
    public final FrameLayout target;

    public FocusForwarder(View.OnFocusChangeListener onFocusChangeListener, WrapperLayout wrapperLayout) {
        this.mode = 0;
        this.listener = onFocusChangeListener;
        this.target = wrapperLayout;
    }

    public FocusForwarder(OverlayLayout overlayLayout, View.OnFocusChangeListener onFocusChangeListener) {
        this.mode = 1;
        this.target = overlayLayout;
        this.listener = onFocusChangeListener;
    }

    @Override
    public final void onGlobalFocusChanged(View oldFocus, View newFocus) {
        // The two views passed in are never read, so the listener fires even when focus moves
        // entirely outside the target.
        switch (this.mode) {
            case 0:
                WrapperLayout wrapperLayout = (WrapperLayout) this.target;
                this.listener.onFocusChange(wrapperLayout, Utils.matchesInHierarchy(wrapperLayout, new FocusCheck()));
                return;
            default:
                OverlayLayout overlayLayout = (OverlayLayout) this.target;
                this.listener.onFocusChange(overlayLayout, Utils.matchesInHierarchy(overlayLayout, new FocusCheck()));
                return;
        }
    }
}
