/*
 * Receives broadcasts for the home status screen and acts according to kind. Kind 0 handles an ADB
 * status change by showing the status text and recoloring the status icon. Any other kind
 * refreshes permission state when the accessibility-connected action arrives. Both paths go
 * through the HomeStatusController passed in, reading views from its activity and calling its
 * methods. Each branch checks the intent action first, so a receiver of one kind ignores
 * broadcasts meant for the other.
 */
package app.hud.settings;

import app.lorbeto.AppLog;
import app.compat.ColorResolver;
import compat.ResourceHolder;
import cn.velmetra.R;

public final class AdbStatusReceiver extends android.content.BroadcastReceiver {
    public final HomeStatusController owner;
    public final int kind;

    public AdbStatusReceiver(HomeStatusController owner, int kind) {
        super();
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void onReceive(android.content.Context context, android.content.Intent intent) {
        int k = kind;
        HomeStatusController c = owner;
        switch (k) {
            case 0:
                if ("cn.velmetra.ADB_STATUS_CHANGED".equals(intent.getAction())) {
                    String statusText = intent.getStringExtra("status");
                    android.widget.ImageView statusDot = (android.widget.ImageView) c.activity.findViewById(R.id.iv_adb_status);
                    android.app.Activity act = c.activity;
                    android.widget.TextView statusLabel = (android.widget.TextView) act.findViewById(R.id.tv_adb_status);

                    // Nothing changes unless both the icon view and the status extra exist; the
                    // label is optional and is only updated when present.
                    if (statusDot != null && statusText != null) {
                        if (statusLabel != null) {
                            statusLabel.setText(statusText);
                        }
                        // Status text is matched by substring. The first marker gets the check
                        // icon, a toast and an auto-repair attempt. The second marker gets the
                        // cancel icon and a toast. Any other text gets the cancel icon tinted
                        // gray, with no toast.
                        if (statusText.contains("\u5df2\u8fde\u63a5")) {
                            statusDot.setImageResource(R.drawable.ic_check_circle_outline_24);
                            statusDot.setColorFilter(android.graphics.Color.parseColor("#4CAF50"));
                            AppLog.showToast(act, statusText);
                            c.tryAutoRepair();
                        } else if (statusText.contains("\u8fde\u63a5\u5931\u8d25")) {
                            statusDot.setImageResource(R.drawable.ic_cancel_outline_24);
                            statusDot.setColorFilter(android.graphics.Color.parseColor("#F44336"));
                            AppLog.showToast(act, statusText);
                        } else {
                            statusDot.setImageResource(R.drawable.ic_cancel_outline_24);
                            Object lock = ResourceHolder.LOCK;
                            // The gray tint is resolved through ColorResolver against the activity
                            // instead of a literal color like the other two branches.
                            statusDot.setColorFilter(ColorResolver.getColor(act, android.R.color.darker_gray));
                        }
                    }
                }
                break;
            default:
                if ("cn.velmetra.ACTION_ACCESSIBILITY_CONNECTED".equals(intent.getAction())) {
                    AppLog.debug("HomeStatus", "Received Accessibility Connected Broadcast -> Refreshing UI");
                    // Refreshing after the accessibility service connects lets the status rows
                    // catch up without waiting for another trigger.
                    c.refreshPermissions();
                }
                break;
        }
    }
}
