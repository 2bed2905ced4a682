/*
 * Dialog key listener that consumes the release of the back key (key code 4, action 1) and passes
 * every other key event through; the default branch and case 0 run the same check, so the mode
 * value does not change the result.
 */
package cn.velmetra.managers;

import android.content.DialogInterface;
import android.view.KeyEvent;

import java.util.concurrent.atomic.AtomicBoolean;

public final class BackKeyListener implements DialogInterface.OnKeyListener {
    public final int mode;

    @Override
    public final boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
        switch (this.mode) {
            default: {
                AtomicBoolean atomicBoolean = UpdateManager.silentDownloadInProgress;
                if (keyCode != 4) return false;
                if (keyEvent.getAction() != 1) return false;
                return true;
            }
            case 0:
        }
        AtomicBoolean atomicBoolean = UpdateManager.silentDownloadInProgress;
        if (keyCode != 4) return false;
        if (keyEvent.getAction() != 1) return false;
        return true;
    }

    public BackKeyListener(int mode) {
        this.mode = mode;
    }
}
