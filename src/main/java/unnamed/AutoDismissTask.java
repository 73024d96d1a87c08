/*
 * Removes a card from the overlay when its time is up.
 */
package unnamed;

import android.view.View;

import com.example.foresee_app.OverlayReminderService;

public final class AutoDismissTask implements Runnable {
    public final OverlayReminderService service;
    public final View card;

    public AutoDismissTask(OverlayReminderService service, View card) {
        this.service = service;
        this.card = card;
    }

    @Override
    public final void run() {
        service.removeCard(card);
    }
}
