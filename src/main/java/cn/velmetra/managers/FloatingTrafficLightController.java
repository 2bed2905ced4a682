/*
 * Shows a draggable overlay window on the default display holding a traffic-light view and a
 * matrix-style view. Callers on any thread can update, hide, preview and remove it. Each public
 * action is handed to runOnMainThread, mostly wrapped in a task object that carries an action
 * code. initViews builds the window once, and it must succeed before anything is shown;
 * updateVisibility then adds, updates or removes the root view depending on the enabled flag. The
 * window position is read from ConfigManager and written back there after a drag.
 */
package cn.velmetra.managers;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.os.Handler;
import android.os.Looper;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import app.lorbeto.AppLog;

import cn.velmetra.R;
import cn.velmetra.model.TrafficLightInfo;
import cn.velmetra.view.MatrixTrafficLightView;
import cn.velmetra.view.TrafficLightView;

import geely.map.TrafficLightStatus;

import java.util.List;

public class FloatingTrafficLightController {

    public static volatile FloatingTrafficLightController instance;
    public final Context context;
    /**
     * Bound to the main looper so posted actions run on the UI thread.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());

    public boolean previewMode = false;
    /**
     * Fallback window position in pixels, used when ConfigManager holds no saved position.
     */
    public final int defaultX = 600;
    public final int defaultY = 100;
    public WindowManager windowManager;
    public WindowManager.LayoutParams layoutParams;
    public View rootView;
    public TrafficLightView trafficLightView;
    public MatrixTrafficLightView matrixTrafficLightView;
    /**
     * Whether rootView is believed to be in the window manager; the drag listener only pushes
     * layout updates while this is true.
     */
    public boolean added = false;
    /**
     * Read by updateVisibility: while false the window is removed even when a show is forced.
     */
    public boolean enabled = false;

    public FloatingTrafficLightController(Context context) {
        this.context = context.getApplicationContext();
    }

    public static FloatingTrafficLightController getInstance(Context context) {
        if (instance == null) {
            synchronized (FloatingTrafficLightController.class) {
                if (instance == null) {
                    instance = new FloatingTrafficLightController(context);
                }
            }
        }
        return instance;
    }

    public void init() {
        // The code selects the action inside the task; the same task class is sent with 0 by
        // hideAllTrafficLights, 2 by destroy and 3 by resetPosition.
        runOnMainThread(new FloatingTrafficLightTask(this, 1));
    }

    public void setEnabled(boolean enabled) {
        runOnMainThread(new FloatingTrafficLightToggleTask(this, enabled, 0));
    }

    public void setPreviewMode(boolean show) {
        runOnMainThread(new FloatingTrafficLightToggleTask(this, show, 1));
    }

    public void updateCruiseTrafficLight(List<TrafficLightInfo> infos) {
        // Cruise updates use code 5 with a list and navi updates use code 6 with one info; the
        // hide methods below pass null through these same paths.
        runOnMainThread(new UiActionTask(this,5,infos));
    }

    public void updateNaviTrafficLight(TrafficLightInfo info) {
        runOnMainThread(new UiActionTask(this,6,info));
    }
    public void hideAllTrafficLights() {
        runOnMainThread(new FloatingTrafficLightTask(this, 0));
    }
    public void hideCruiseTrafficLights() {
        updateCruiseTrafficLight(null);
    }
    public void hideNaviTrafficLights() {
        updateNaviTrafficLight(null);
    }
    public void destroy() {
        runOnMainThread(new FloatingTrafficLightTask(this, 2));
    }
    public final void runOnMainThread(Runnable action) {
        // Runs inline when already on the main thread, keeping order with the caller; otherwise
        // the action is queued and runs later.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            action.run();
        } else {
            handler.post(action);
        }
    }

    public final void showPreviewLight() {
        // Shows fixed sample arguments in the plain view with the matrix view hidden; does nothing
        // if the window cannot be built.
        if (!initViews()) return;
        if (matrixTrafficLightView != null) matrixTrafficLightView.setVisibility(View.GONE);
        if (trafficLightView != null) {
            trafficLightView.setVisibility(View.VISIBLE);
            trafficLightView.updateState(
                    TrafficLightStatus.RED,
                    12, 1
            );
        }
        // Even with true, nothing appears unless enabled is set.
        updateVisibility(true);
    }

    public final boolean initViews() {
        Context context = this.context;
        // Views are built once; later calls return at once.
        if (rootView != null && windowManager != null) return true;
        try {
            DisplayManager displayManager = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
            Display display = (displayManager == null ? null : displayManager.getDisplay(Display.DEFAULT_DISPLAY));
            if (display == null) return false;
            // A display context makes the window manager and inflater target the default display.
            Context displayContext = context.createDisplayContext(display);
            windowManager = (WindowManager) displayContext.getSystemService(Context.WINDOW_SERVICE);
            LayoutInflater inflater = LayoutInflater.from(displayContext);
            // Inflated with no parent, because the window manager becomes its parent on addView.
            rootView = inflater.inflate(R.layout.view_floating_traffic_light, null);
            // A wrap-content overlay that never takes focus and may extend past the screen edges;
            // TYPE_APPLICATION_OVERLAY requires the draw-over-other-apps permission.
            layoutParams = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                    PixelFormat.TRANSLUCENT
            );
            layoutParams.x = ConfigManager.getInstance().getInt("floating_traffic_light_x", defaultX);
            layoutParams.y = ConfigManager.getInstance().getInt("floating_traffic_light_y", defaultY);
            // With TOP|START gravity, x and y are offsets from the top-left corner.
            layoutParams.gravity = Gravity.TOP | Gravity.START;
            // Starts hidden; only updateVisibility makes it visible.
            rootView.setVisibility(View.GONE);
            trafficLightView = rootView.findViewById(R.id.traffic_light_view);
            if (trafficLightView != null) {
                trafficLightView.setAlignment(0);
                trafficLightView.setPreviewScale(1.5f);
                trafficLightView.setCapsuleBackgroundColor(Color.argb(220, 61, 70, 82));
                trafficLightView.setSnowMode(false);
            }
            matrixTrafficLightView = rootView.findViewById(R.id.matrix_traffic_light_view);
            if (matrixTrafficLightView != null) {
                matrixTrafficLightView.setScale(1.5f);
                matrixTrafficLightView.setCapsuleBackgroundColor(Color.argb(220, 61, 70, 82));
                matrixTrafficLightView.setSnowMode(false);
            }
            // Drag to move the window; the new position is saved when a drag ends
            rootView.setOnTouchListener(new View.OnTouchListener() {
                private float lastX, lastY;
                private int downX, downY;
                private boolean isMoving;
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            // Stores the window and finger positions at press; each move is
                            // measured from these, not from the previous move.
                            downX = layoutParams.x;
                            downY = layoutParams.y;
                            lastX = event.getRawX();
                            lastY = event.getRawY();
                            isMoving = false;
                            return true;
                        case MotionEvent.ACTION_MOVE:
                            // Example: window x 600 at press with raw x 200, finger now at raw x
                            // 250, gives x = 650.
                            layoutParams.x = downX + (int) (event.getRawX() - lastX);
                            layoutParams.y = downY + (int) (event.getRawY() - lastY);
                            // Any offset from the press position marks a drag, so a plain tap
                            // never overwrites the saved position.
                            if (layoutParams.x != downX || layoutParams.y != downY) isMoving = true;
                            // Before the view is added only layoutParams changes, and the next
                            // addView picks it up.
                            if (added && windowManager != null)
                                windowManager.updateViewLayout(rootView, layoutParams);
                            return true;
                        case MotionEvent.ACTION_UP:
                            if (isMoving) {
                                // Persists only after a real drag, writing both coordinates and
                                // then saving once.
                                ConfigManager.getInstance().setInt("floating_traffic_light_x", layoutParams.x);
                                ConfigManager.getInstance().setInt("floating_traffic_light_y", layoutParams.y);
                                ConfigManager.getInstance().saveProperties();
                            }
                            return true;
                    }
                    return false;
                }
            });
            return true;
        } catch (Exception e) {
            // Any failure is logged and reported as false, so callers skip showing.
            AppLog.exception("FloatingTrafficLightCtrl", "Error initializing Floating Traffic Light", e);
            return false;
        }
    }

    public final void updateVisibility(boolean forceShow) {
        if (rootView == null || windowManager == null) return;
        // Example: enabled false with forceShow true gives shouldShow false, so the window is
        // removed.
        boolean shouldShow = enabled && forceShow;
        try {
            // Attachment is checked on the view itself instead of trusting added, which can be
            // stale.
            boolean isAttached = isViewAttached();
            if (shouldShow) {
                if (!isAttached) {
                    rootView.setVisibility(View.VISIBLE);
                    windowManager.addView(rootView, layoutParams);
                    added = true;
                } else {
                    if (rootView.getVisibility() != View.VISIBLE) {
                        rootView.setVisibility(View.VISIBLE);
                    }
                    added = true;
                    // Already attached: reapplies layoutParams so a changed position takes effect.
                    windowManager.updateViewLayout(rootView, layoutParams);
                }
            } else {
                if (rootView.getVisibility() != View.GONE) {
                    rootView.setVisibility(View.GONE);
                }
                if (isAttached) {
                    try {
                        // Removal failures are ignored and added is still cleared.
                        windowManager.removeView(rootView);
                    } catch (Exception inner) {

                    }
                }
                added = false;
            }
        } catch (Exception e) {
            // On an unexpected failure, added is resynced from the real attachment state.
            added = isViewAttached();
        }
    }

    public final void hideLights() {
        // Hides only the two child views; the window itself stays in place.
        if (trafficLightView != null) trafficLightView.setVisibility(View.GONE);
        if (matrixTrafficLightView != null) matrixTrafficLightView.setVisibility(View.GONE);
    }

    public final boolean isViewAttached() {
        // Either the attach flag or a non-null parent counts as attached.
        return rootView != null && (rootView.isAttachedToWindow() || rootView.getParent() != null);
    }


    public void resetPosition() {
        runOnMainThread(new FloatingTrafficLightTask(this, 3));
    }
}
