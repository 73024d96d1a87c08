/*
 * Dismisses a card: silences the ringtone and removes the card. The mode tells the close mark (0)
 * from the acknowledge button (1); both dismiss alike.
 */
package unnamed;

import android.view.View;

import com.example.foresee_app.OverlayReminderService;

public final class DismissListener implements View.OnClickListener {
    public final OverlayReminderService service;
    public final View card;
    public final int mode;

    public DismissListener(OverlayReminderService service, View card, int mode) {
        this.service = service;
        this.card = card;
        this.mode = mode;
    }

    @Override
    public final void onClick(View v) {
        service.stopRingtone();
        service.removeCard(card);
    }
}
