/*
 * Retries aligning the overlay window once it has been laid out, counting the attempts.
 */
package unnamed;

import com.example.foresee_app.OverlayReminderService;

public final class PositionRetryTask implements Runnable {
    public final OverlayReminderService service;
    public final int attempt;
    public final int mode;

    public PositionRetryTask(OverlayReminderService service, int attempt, int mode) {
        this.service = service;
        this.attempt = attempt;
        this.mode = mode;
    }

    @Override
    public final void run() {
        service.alignBelowStatusBar(attempt + 1);
    }
}
