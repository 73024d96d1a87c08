/*
 * Retries aligning the overlay window once it has been laid out, counting the attempts.
 */
package unnamed;

import com.example.foresee_app.OverlayReminderService;

public final class PositionRetryTask implements Runnable {
    public final OverlayReminderService service;
    public final int attempt;

    public PositionRetryTask(OverlayReminderService service, int attempt) {
        this.service = service;
        this.attempt = attempt;
    }

    @Override
    public final void run() {
        service.alignBelowStatusBar(attempt + 1);
    }
}
