/*
 * Handles a tap on a reminder card shown by OverlayReminderService and picks an action from the
 * mode fixed at construction. Both modes first silence the ringtone, then open something for the
 * user, and finally remove the card's layout through the service. Mode 0 prefers the destination,
 * then the package, then the app's main screen. Any other mode copies the destination to the
 * clipboard and launches the package. Every launch failure is swallowed, so the card is still
 * removed.
 */
package unnamed;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.LinearLayout;

import com.example.foresee_app.MainActivity;
import com.example.foresee_app.OverlayReminderService;

/**
 * Holds everything one card's button needs, so one class serves buttons of either mode.
 */
public final class ReminderClickListener implements View.OnClickListener {
    public final int mode;
    public final String destination;
    public final String packageName;
    public final LinearLayout layout;
    public final OverlayReminderService service;

    public ReminderClickListener(OverlayReminderService service,
                          String destination,
                          String packageName,
                          LinearLayout layout,
                          int mode) {
        this.mode = mode;
        this.destination = destination;
        this.packageName = packageName;
        this.layout = layout;
        this.service = service;
    }

    @Override
    public final void onClick(View v) {
        // Only 0 is matched explicitly; every other value, not just 1, takes the copy-and-launch
        // branch.
        switch (mode) {
            case 0:
                service.stopRingtone();
                // A non-empty destination wins over the package: with destination "Park" and a
                // package set, a map opens, not the app.
                if (destination.length() > 0) {
                    boolean opened = false;
                    // Builds two map-app search URIs with the destination URL-encoded and tries
                    // them in list order; a start that throws, such as when no app handles the
                    // scheme, moves on to the next.
                    for (Intent intent : ListFactory.fromArray(new Intent[]{new Intent("android.intent.action.VIEW", Uri.parse("androidamap://poi?sourceApplication=foresee&keywords=" + Uri.encode(destination))), new Intent("android.intent.action.VIEW", Uri.parse("baidumap://map/geocoder?address=" + Uri.encode(destination) + "&src=android.foresee"))})) {
                        try {
                            // A service has no task of its own, so startActivity from it needs
                            // NEW_TASK.
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            service.startActivity(intent);
                            opened = true;
                            // Stops after the first app that accepts, so only one map opens.
                            break;
                        } catch (Exception ignored) {
                        }
                    }
                    // No map app could handle the search: fall back to the web search page
                    if (!opened) {
                        try {
                            service.startActivity(new Intent("android.intent.action.VIEW",
                                    Uri.parse("https://uri.amap.com/search?keyword=" + Uri.encode(destination))
                            ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                        } catch (Exception ignored) {
                        }
                    }
                } else if (packageName.length() > 0) {
                    try {
                        Intent launchIntent = service.getPackageManager()
                                .getLaunchIntentForPackage(packageName);
                        // A null launch intent means the package has no launchable activity, and
                        // then nothing opens.
                        if (launchIntent != null) {
                            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            service.startActivity(launchIntent);
                        }
                    } catch (Exception ignored) {
                    }
                } else {
                    try {
                        service.startActivity(
                                new Intent(service, MainActivity.class)
                                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP));
                    } catch (Exception ignored) {
                    }
                }
                // Runs after every branch, including failed launches, so the card always closes.
                service.removeCard(layout);
                break;
            default:
                this.service.stopRingtone();
                // An empty destination skips only the copy; the package is still launched below.
                if (this.destination.length() != 0) {
                    try {
                        // Copies the destination so it can be pasted into the app launched next.
                        ClipboardManager clipboard = (ClipboardManager) this.service.getSystemService("clipboard");
                        clipboard.setPrimaryClip(ClipData.newPlainText("foresee_dest", this.destination));
                    } catch (Exception ignored) {
                    }
                }
                try {
                    Intent launchIntent = this.service.getPackageManager().getLaunchIntentForPackage(this.packageName);
                    if (launchIntent != null) {
                        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        this.service.startActivity(launchIntent);
                    }
                } catch (Exception ignored) {
                }
                // As in mode 0, removes the card whatever the launch outcome was.
                this.service.removeCard(this.layout);
                break;
        }
    }
}
