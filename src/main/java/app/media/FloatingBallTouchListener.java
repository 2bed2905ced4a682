/*
 * Drags a floating ball window and turns a short tap into a menu toggle. On down, the ball is
 * clamped back on screen horizontally, and its start position, touch point and time are recorded
 * in fields. Move events offset the window by the finger's travel from that recorded point. Up
 * decides between tap and drag, snaps the ball to an edge, and saves the position to config when
 * it moved.
 */
package app.media;

import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import app.lorbeto.AppLog;

import cn.velmetra.managers.ConfigManager;
import cn.velmetra.service.FloatingBallService;

public final class FloatingBallTouchListener implements View.OnTouchListener {
    public final FloatingBallService service;
    /**
     * These are set at ACTION_DOWN, and both move and up measure from them, so a move without a
     * preceding down uses stale values.
     */
    public int initialX, initialY;
    public float downRawX, downRawY;
    public long downTime;

    public FloatingBallTouchListener(FloatingBallService service) {
        this.service = service;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent event) {
        WindowManager.LayoutParams lp;
        float dx, dy;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (service.ballView != null && service.layoutParams != null && service.windowManager != null) {
                    if (service.ballIcon != null) {
                        // Clears any horizontal shift of the icon before a drag begins.
                        service.ballIcon.setTranslationX(0f);
                    }
                    int w = service.getBallWidth();
                    // This is the largest x that keeps the whole ball on screen, and it is never
                    // below 0. For example, a 1920 px display with a 100 px ball gives 1820, so
                    // x=1900 clamps to 1820 and x=-30 clamps to 0.
                    int sw = Math.max(0, service.getResources().getDisplayMetrics().widthPixels - w);
                    lp = service.layoutParams;
                    int rx = lp.x;
                    int cx = rx < 0 ? 0 : rx > sw ? sw : rx;
                    // The window is updated only when the clamp changed x, which avoids a needless
                    // layout pass.
                    if (cx != rx) {
                        lp.x = cx;
                        service.windowManager.updateViewLayout(service.ballView, lp);
                    }
                }
                // This is read even when the guard above failed, so layoutParams must already be
                // set.
                lp = service.layoutParams;
                initialX = lp.x;
                initialY = lp.y;
                downRawX = event.getRawX();
                downRawY = event.getRawY();
                downTime = System.currentTimeMillis();
                return true;
            case MotionEvent.ACTION_MOVE:
                lp = service.layoutParams;
                // Offsets are measured from the down point rather than the last move, so the int
                // truncation does not accumulate across moves.
                lp.x = initialX + (int) (event.getRawX() - downRawX);
                lp.y = initialY + (int) (event.getRawY() - downRawY);
                service.windowManager.updateViewLayout(service.ballView, lp);
                return true;
            case MotionEvent.ACTION_UP:
                long duration = System.currentTimeMillis() - downTime;
                dx = event.getRawX() - downRawX;
                dy = event.getRawY() - downRawY;
                // A tap means under 200 ms and under 10 px on each axis. For example, 150 ms with
                // dx=4 and dy=-6 toggles the menu, while 250 ms or dx=12 is handled as a drag.
                if (duration < 200 && Math.abs(dx) < 10 && Math.abs(dy) < 10) {
                    if (service.menuShowing) {
                        service.hideMenu();
                    } else if (!service.menuShowing && service.menuView != null) {
                        long sh = System.currentTimeMillis();
                        try {
                            // The menu view is added to the window only when it has no parent.
                            // Otherwise it is just made visible again.
                            if (service.menuView.getParent() == null) service.windowManager.addView(service.menuView, service.menuParams);
                            service.menuView.setVisibility(View.VISIBLE);
                            service.menuShowing = true;
                            AppLog.debug("FloatingBall", "[Menu] showMenu fully executed in " + (System.currentTimeMillis() - sh) + "ms");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    // After a tap, the ball snaps to an edge only if the menu ended up hidden.
                    if (!service.menuShowing) service.snapToEdge();
                    return true;
                }
                boolean draggedLastTime = FloatingBallService.lastDragged;
                // snapToEdge's return value is used as an extra reason to persist the position.
                boolean dragOutOfBounds = service.snapToEdge();
                // The position is saved when the finger moved more than 10 px or the snap reported
                // the ball out of bounds. saveProperties runs after both setInt calls so x and y
                // are written together.
                if (Math.abs(dx) > 10 || Math.abs(dy) > 10 || dragOutOfBounds) {
                    ConfigManager.getInstance().setInt("floating_ball_x", service.layoutParams.x);
                    ConfigManager.getInstance().setInt("floating_ball_y", service.layoutParams.y);
                    ConfigManager.getInstance().saveProperties();
                }
                return true;
            default:
                // Other actions, such as cancel, are not consumed.
                return false;
        }
    }
}
