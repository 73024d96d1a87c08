/*
 * Runs after the overlay window's first layout and aligns it below the status bar.
 */
package unnamed;

import com.example.foresee_app.OverlayReminderService;

public final class PostLayoutTask implements Runnable {
    public final OverlayReminderService service;

    public PostLayoutTask(OverlayReminderService service) {
        this.service = service;
    }

    @Override
    public final void run() {
        service.alignBelowStatusBar(0);
    }
}
