/*
 * Resizes a HUD component while the user drags its scale handle. The touched view is the handle,
 * the view given to the constructor is the component, and the component's tag picks the branch. On
 * press the listener records the touch point and starting scale, and for turn-signal, lane-info,
 * auto-hold and high-beam components it also derives an unscaled base width. On each move it turns
 * the drag distance into a new scale through HudController helpers, applies it and reports it to
 * HudManager. Those four kinds are resized by redrawing their content rather than through the view
 * transform, and a posted ViewRefreshTask refreshes their layout.
 */
package app.hud.settings;

import android.graphics.Bitmap;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.widget.ImageView;

import cn.velmetra.managers.HudManager;
import cn.velmetra.view.HudComponentRenderer;
import cn.velmetra.view.LaneInfoView;

public final class HudScaleListener implements View.OnTouchListener {
    /**
     * Width each special component would have at scale 1, derived on ACTION_DOWN from its current
     * width divided by its starting scale; it is fed to scaleFromDelta and clampToBounds during
     * the move.
     */
    public float baseWidth;
    public float autoHoldBaseWidth;
    public float highBeamBaseWidth;

    public final HudController editor;
    public final View view;

    /**
     * Raw screen position of the press; move deltas are measured from here, not from the previous
     * move event.
     */
    public float downX;
    public float downY;
    public float startScale;
    public boolean isTurnSignal;
    public boolean isLaneInfo;
    public boolean isAutoHold;
    public boolean isHighBeam;

    public HudScaleListener(HudController controller, View component) {
        this.editor = controller;
        this.view = component;
    }

    @Override
    public final boolean onTouch(View v, MotionEvent event) {
        if (editor.locked) return false;
        View component = view;
        // A tag that is not a String becomes an empty string, which matches no kind and leads to
        // the generic branch.
        String tag = (component.getTag() instanceof String) ? (String) component.getTag() : "";
        // The flags are recomputed on every event, so a tag rewritten by applyScale during a move
        // is read again on the next event.
        isTurnSignal = tag.contains("turn_signal");
        isLaneInfo = tag.contains("type_lane_info_cruise");
        isAutoHold = tag.contains("type_hud_autohold");
        isHighBeam = tag.contains("type_hud_high_beam");

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                ViewParent p = v.getParent();
                if (p != null) p.requestDisallowInterceptTouchEvent(true);
                downX = event.getRawX();
                downY = event.getRawY();
                // Reset start scale
                if (isTurnSignal || isLaneInfo || isAutoHold || isHighBeam) {
                    startScale = 1.0f;
                    // The scale is the tag text after ":scale_" (7 characters), up to the end, so
                    // "type_turn_signal:scale_1.5" gives 1.5; a parse failure leaves 1.0.
                    if (tag.contains(":scale_")) {
                        try { startScale = Float.parseFloat(tag.substring(tag.indexOf(":scale_") + 7)); } catch (Exception e) {}
                    } else if (isAutoHold) {
                        startScale = HudComponentRenderer.getAutoHoldComponentScale(component);
                    } else if (isHighBeam) {
                        startScale = HudComponentRenderer.getHighBeamComponentScale(component);
                    }
                    if (isLaneInfo) {
                        // Falls back to the measured width before the first layout.
                        float curWidth = component.getWidth() > 0 ? component.getWidth() : component.getMeasuredWidth();
                        baseWidth = curWidth;
                        // Example: width 150 at scale 1.5 gives a base width of 100. If no width
                        // is known yet, the default is 100 here and 36 for auto-hold and
                        // high-beam.
                        if (baseWidth > 0 && startScale > 0) baseWidth = curWidth / startScale;
                        if (baseWidth <= 0) baseWidth = 100f;
                    } else if (isAutoHold) {
                        float curW = component.getWidth() > 0 ? component.getWidth() : component.getMeasuredWidth();
                        autoHoldBaseWidth = curW;
                        if (autoHoldBaseWidth > 0 && startScale > 0) autoHoldBaseWidth = curW / startScale;
                        if (autoHoldBaseWidth <= 0) autoHoldBaseWidth = 36f;
                    } else if (isHighBeam) {
                        float curW = component.getWidth() > 0 ? component.getWidth() : component.getMeasuredWidth();
                        highBeamBaseWidth = curW;
                        if (highBeamBaseWidth > 0 && startScale > 0) highBeamBaseWidth = curW / startScale;
                        if (highBeamBaseWidth <= 0) highBeamBaseWidth = 36f;
                    }
                } else {
                    // Other components are scaled through the view transform, so their current
                    // scaleX is the starting point.
                    startScale = component.getScaleX();
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                ViewParent p2 = v.getParent();
                if (p2 != null) p2.requestDisallowInterceptTouchEvent(true);
                // Guide lines cannot be resized; the move is still consumed so the parent does not
                // take over the gesture.
                if (tag.contains("type_guide_line")) return true;
                float dx = event.getRawX() - downX;
                float dy = event.getRawY() - downY;
                // Sensitivity factor for every branch except the turn signal, which passes 15 with
                // a base of 90 instead.
                float factor = 3.0f;
                float newScale;

                if (isTurnSignal) {
                    newScale = HudController.scaleFromDelta(editor, startScale, dx, 90f, 15f);
                    View parent = (View) component.getParent();
                    if (parent != null) {
                        // Caps growth so that 144 plus 90 per unit of scale fits in the space to
                        // the right of the component. With parent width 800 and x 500 the space is
                        // 300, so the scale stops at (300-144)/90 ≈ 1.73. No cap applies when that
                        // space is 144 or less.
                        float maxExpand = parent.getWidth() - component.getX();
                        if (144f + (newScale * 90f) > maxExpand && maxExpand > 144f)
                            newScale = (maxExpand - 144f) / 90f;
                    }
                    HudController.applyScale(editor, component, tag, newScale);
                    // The turn-signal image is rebuilt at the new scale and gets a centre-line
                    // overlay before it is shown.
                    Bitmap bitmap = HudManager.getInstance(editor.activity).getTurnSignalBitmap(true, true, newScale);
                    if (bitmap != null) bitmap = HudManager.getInstance(editor.activity).addCenterLineOverlay(bitmap);
                    if (bitmap != null && component instanceof ImageView)
                        ((ImageView) component).setImageBitmap(bitmap);
                    component.requestLayout();
                    // updateComponentLayout runs later on the main thread through the posted task,
                    // after this touch event has returned.
                    component.post(new ViewRefreshTask(this, component, 0));
                } else if (isLaneInfo && component instanceof LaneInfoView) {
                    newScale = HudController.scaleFromDelta(editor, startScale, dx, baseWidth, factor);
                    float mH = component.getHeight() > 0 ? component.getHeight() : component.getMeasuredHeight();
                    newScale = HudController.clampToBounds(editor, component, newScale, baseWidth, mH);
                    HudController.applyScale(editor, component, tag, newScale);
                    ((LaneInfoView) component).setScale(newScale);
                    // The size is now carried by the component's own scale, so the view transform
                    // is reset to 1 to avoid scaling it twice.
                    component.setScaleX(1.0f); component.setScaleY(1.0f);
                    component.post(new ViewRefreshTask(this, component, 1));
                } else if (isAutoHold) {
                    newScale = HudController.scaleFromDelta(editor, startScale, dx, autoHoldBaseWidth, factor);
                    float mH = component.getHeight() > 0 ? component.getHeight() : component.getMeasuredHeight();
                    newScale = HudController.clampToBounds(editor, component, newScale, autoHoldBaseWidth, mH);
                    HudController.applyScale(editor, component, tag, newScale);
                    HudComponentRenderer.setAutoHoldComponentScale(component, newScale);
                    component.setScaleX(1.0f); component.setScaleY(1.0f);
                    component.post(new ViewRefreshTask(this, component, 2));
                } else if (isHighBeam) {
                    newScale = HudController.scaleFromDelta(editor, startScale, dx, highBeamBaseWidth, factor);
                    float mH = component.getHeight() > 0 ? component.getHeight() : component.getMeasuredHeight();
                    newScale = HudController.clampToBounds(editor, component, newScale, highBeamBaseWidth, mH);
                    HudController.applyScale(editor, component, tag, newScale);
                    HudComponentRenderer.setHighBeamComponentScale(component, newScale);
                    component.setScaleX(1.0f); component.setScaleY(1.0f);
                    component.post(new ViewRefreshTask(this, component, 3));
                } else {
                    // Size falls back to the measured size and then to 100, so a view that is not
                    // laid out yet still gives a usable base.
                    float vW = component.getWidth() > 0 ? component.getWidth() : (component.getMeasuredWidth() > 0 ? component.getMeasuredWidth() : 100f);
                    float vH = component.getHeight() > 0 ? component.getHeight() : (component.getMeasuredHeight() > 0 ? component.getMeasuredHeight() : 100f);
                    // Whichever axis moved farther, keeping its sign, is used as the drag
                    // distance.
                    float dragVal = (Math.abs(dx) > Math.abs(dy)) ? dx : dy;
                    newScale = HudController.scaleFromDelta(editor, startScale, dragVal, vW, factor);
                    newScale = HudController.clampToBounds(editor, component, newScale, vW, vH);
                    component.setScaleX(newScale);
                    component.setScaleY(newScale);
                    editor.updateComponentLayout(component);
                }
                // Same id rule as for moving: "type_lane_info_cruise:scale_1.2" becomes
                // "lane_info_cruise".
                String id = tag.replace("type_", "");
                if (id.contains(":")) id = id.substring(0, id.indexOf(":"));
                HudManager.getInstance(editor.activity).scaleHudComponent(id, newScale);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Release or cancel only gives interception back; the scale applied during the
                // moves stays.
                ViewParent p3 = v.getParent();
                if (p3 != null) p3.requestDisallowInterceptTouchEvent(false);
                return true;
        }
        return false;
    }
}
