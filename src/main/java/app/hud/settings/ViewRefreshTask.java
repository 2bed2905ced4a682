/*
 * Deferred layout refresh that the scale listener posts after it resizes a component. Every kind
 * runs the same updateComponentLayout call on the stored view. The kind only records which branch
 * posted the task: 0 turn signal, 1 lane info, 2 auto-hold, 3 high beam.
 */
package app.hud.settings;

import android.view.View;

public final class ViewRefreshTask implements Runnable {
    public final int kind;
    public final HudScaleListener touchHandler;
    public final View view;

    public ViewRefreshTask(HudScaleListener listener, View view, int i) {
        this.kind = i;
        this.touchHandler = listener;
        this.view = view;
    }

    @Override
    public final void run() {
        int i = this.kind;
        HudScaleListener hudScaleListener = this.touchHandler;
        View view = this.view;
        switch (i) {
            case 0:
                hudScaleListener.editor.updateComponentLayout(view);
                break;
            case 1:
                hudScaleListener.editor.updateComponentLayout(view);
                break;
            case 2:
                hudScaleListener.editor.updateComponentLayout(view);
                break;
            default:
                hudScaleListener.editor.updateComponentLayout(view);
                break;
        }
    }
}
