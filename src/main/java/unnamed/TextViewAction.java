/*
 * Shows on the advice button that the advice is playing and that a tap stops it.
 */
package unnamed;

import android.widget.TextView;

public final class TextViewAction implements Runnable {
    public final TextView textView;

    public TextViewAction(TextView textView) {
        this.textView = textView;
    }

    @Override
    public final void run() {
        textView.setText("⏹ 停止播放");
    }
}
