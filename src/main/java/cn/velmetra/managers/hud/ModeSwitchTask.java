/*
 * A Runnable the controller uses for two jobs, chosen by kind: a restore that sends the desired
 * mode again after a mismatch, and a check after a set that rereads the profile and retries once.
 * Both read the controller's targetMode and requestToken fields directly when they run, not when
 * they are created, so changes made in between decide whether they act.
 */
package cn.velmetra.managers.hud;

import app.lorbeto.HudLayouts;

public final class ModeSwitchTask implements Runnable {
    public final HudDisplayModeController owner;
    // For a restore, token holds the desired mode and mode the observed one.
    public final int token;
    public final int mode;
    public final String reason;
    public final int kind; // 0=restore, 1=post-set verify

    /**
     * Restore task; its reason is always autoRestore.
     */
    public ModeSwitchTask(HudDisplayModeController owner, int desiredMode, int observedMode) {
        this.owner = owner;
        this.kind = 0;
        this.token = desiredMode;
        this.mode = observedMode;
        this.reason = "autoRestore";
    }

    /**
     * Verify task; it does anything only if token still equals owner.requestToken when it runs.
     */
    public ModeSwitchTask(HudDisplayModeController owner, int token, int mode, String reason) {
        this.owner = owner;
        this.kind = 1;
        this.token = token;
        this.mode = mode;
        this.reason = reason;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0:
                // Skips the restore if the target changed after scheduling; otherwise it sets with
                // verification on, so a successful restore also gets a verify task.
                if (owner.targetMode != token) {
                    HudDisplayModeController.logDiag("[HudDisplayMode] restore skipped stale desired"
                            + ", scheduled=" + token
                            + ", current=" + owner.targetMode
                            + ", reason=" + reason);
                } else if (!owner.setModeInternal(token, reason, true)) {
                    HudDisplayModeController.logDiag("[HudDisplayMode] restore set failed"
                            + ", reason=" + reason
                            + ", observed=" + mode
                            + ", desired=" + token);
                }
                return;
            default:
                if (token != owner.requestToken) {
                    HudDisplayModeController.logDiag("[HudDisplayMode] post-verify skipped stale token=" + token
                            + ", latestToken=" + owner.requestToken);
                    return;
                }
                int observed = owner.readObservedModeFromProfile("post-set-verify");
                // A matching valid read is fed back so that observedMode and the listener show the
                // confirmed mode; a mismatching read is not applied here.
                if (observed == mode && HudLayouts.isValidLayoutIndex(observed)) {
                    owner.applyObservedMode(observed, "post-set-verify");
                }
                if (observed == mode) {
                    HudDisplayModeController.logDiag("[HudDisplayMode] post-verify matched"
                            + ", target=" + mode
                            + ", label=" + HudLayouts.layoutModeName(mode)
                            + ", reason=" + reason);
                } else {
                    HudDisplayModeController.logDiag("[HudDisplayMode] post-verify mismatch"
                            + ", target=" + mode
                            + ", targetLabel=" + HudLayouts.layoutModeName(mode)
                            + ", observed=" + observed
                            + ", observedLabel=" + HudLayouts.layoutModeName(observed)
                            + ", reason=" + reason
                            + ", retry=once");
                    // Retries once with verifyAfterSet false, so no further verify task is posted
                    // and the retry cannot loop. This also happens when the read failed and
                    // returned -1; for example, after setting 2 the profile still shows 0 at 50
                    // ms, so 2 is sent once more with reason "autoRestore-postVerifyRetry".
                    boolean retryAccepted = owner.setModeInternal(mode, reason + "-postVerifyRetry", false);
                    HudDisplayModeController.logDiag("[HudDisplayMode] post-verify retry result"
                            + ", success=" + retryAccepted
                            + ", target=" + mode
                            + ", label=" + HudLayouts.layoutModeName(mode)
                            + ", reason=" + reason);
                }
                return;
        }
    }
}
