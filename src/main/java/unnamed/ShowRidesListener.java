/*
 * Shows the card's ride-app row when it is hidden and hides it when it is shown.
 */
package unnamed;

import android.view.View;

public final class ShowRidesListener implements View.OnClickListener {
    public final View container;

    public ShowRidesListener(View container) {
        this.container = container;
    }

    @Override
    public final void onClick(View v) {
        container.setVisibility(container.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
    }
}
