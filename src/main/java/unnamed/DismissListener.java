/*
 * Dismisses a card: silences the ringtone and removes the card.
 */
package unnamed;

import android.view.View;

import com.example.foresee_app.OverlayReminderService;

/**
 * Click handler bound to one card; each card needs its own instance because the card to remove is
 * fixed when the listener is built.
 */
public final class DismissListener implements View.OnClickListener {
    public final OverlayReminderService service;
    public final View card;

    public DismissListener(OverlayReminderService service, View card) {
        this.service = service;
        this.card = card;
    }

    @Override
    public final void onClick(View v) {
        // Stops the sound before the card goes, so it does not outlast the card.
        service.stopRingtone();
        service.removeCard(card);
    }
}
