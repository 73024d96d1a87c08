/*
 * Task posted on OverlayReminderService's main handler. Mode 0 is the reminder tick: it handles
 * due reminders and posts itself again after a second. Mode 1 watches advice playback: while the
 * player still plays it checks again later, and once playback has ended it stops playback and
 * puts the advice button's label back.
 */
package unnamed;

import android.widget.TextView;

import com.example.foresee_app.OverlayReminderService;

public final class TickTask implements Runnable {
    public final OverlayReminderService service;
    public final int mode;

    public TickTask(OverlayReminderService service, int mode) {
        this.service = service;
        this.mode = mode;
    }

    @Override
    public final void run() {
        if (mode == 0) {
            if (service.tickTask != this) return;
            try {
                service.processReminders();
            } catch (Exception ignored) {
            }
            service.mainHandler.postDelayed(this, 1000L);
            return;
        }
        if (service.hideTask != this) return;
        boolean playing = false;
        try {
            playing = service.mediaPlayer != null && service.mediaPlayer.isPlaying();
        } catch (Exception ignored) {
        }
        if (playing) {
            service.mainHandler.postDelayed(this, 500L);
        } else {
            service.stopPlayback();
        }
    }
}
