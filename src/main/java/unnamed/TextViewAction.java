/*
 * Shows on the advice button that the advice is playing and that a tap stops it.
 */
package unnamed;

import android.widget.TextView;

public final class TextViewAction implements Runnable {
    public final TextView textView;
    public final int mode;

    public TextViewAction(TextView textView, int mode) {
        this.textView = textView;
        this.mode = mode;
    }

    @Override
    public final void run() {
        textView.setText("⏹ 停止播放");
    }
}
