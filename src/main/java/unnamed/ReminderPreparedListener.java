/*
 * When the media player finishes preparing, it starts playback and replaces the service's hide
 * task with a new TickTask posted to the service's main handler. It also posts a TextViewAction to
 * the text view's own queue.
 */
package unnamed;

import android.media.MediaPlayer;
import android.widget.TextView;

import com.example.foresee_app.OverlayReminderService;

public final class ReminderPreparedListener implements MediaPlayer.OnPreparedListener {
    public final OverlayReminderService service;
    public final TextView textView;

    public ReminderPreparedListener(OverlayReminderService overlayReminderService, TextView textView) {
        this.service = overlayReminderService;
        this.textView = textView;
    }

    @Override
    public final void onPrepared(MediaPlayer mp) {
        mp.start();
        // The old hide task is cancelled before the new one is stored in hideTask.
        service.cancelHideTask();
        TickTask tickTask = new TickTask(service, 1);
        service.hideTask = tickTask;
        service.mainHandler.post(tickTask);
        textView.post(new TextViewAction(textView));
    }
}
