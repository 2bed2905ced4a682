/*
 * Lets the HUD editor drag a component view around its parent container with one finger. On press
 * it records the offset between the finger and the view's corner, and it marks the view as
 * selected in the shared HudController. On each move it clamps the new corner to the container,
 * with looser limits for fuel and guide-line views, moves the view, and reports half of the
 * position to HudManager under an id taken from the view tag. During a drag the parent is told not
 * to intercept touches, and the controller's locked flag turns the whole listener off.
 */
package app.hud.settings;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.TextView;

import cn.velmetra.managers.HudManager;

public final class HudDragListener implements View.OnTouchListener {
    /**
     * Finger-to-corner offset captured on ACTION_DOWN in container coordinates, so the view keeps
     * the point where it was grabbed instead of jumping its corner under the finger.
     */
    public float offsetX;
    public float offsetY;

    public final HudController editor;

    public HudDragListener(HudController controller) {
        this.editor = controller;
    }

    @Override
    public final boolean onTouch(View v, MotionEvent event) {
        if (editor.locked) return false;
        // Raw screen coordinates are shifted by the container's on-screen origin, so rawX and rawY
        // use the same coordinate space as getX and getY.
        View rootContainer = (View) v.getParent();
        int[] loc = new int[2];
        rootContainer.getLocationOnScreen(loc);
        float rawX = event.getRawX() - loc[0];
        float rawY = event.getRawY() - loc[1];

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                ViewParent p = v.getParent();
                if (p != null) p.requestDisallowInterceptTouchEvent(true);
                offsetX = v.getX() - rawX;
                offsetY = v.getY() - rawY;
                editor.selectedView = v;
                editor.selectComponent(v);
                return true;
            case MotionEvent.ACTION_MOVE:
                ViewParent p2 = v.getParent();
                if (p2 != null) p2.requestDisallowInterceptTouchEvent(true);
                float newX = rawX + offsetX;
                float newY = rawY + offsetY;
                int containerW = rootContainer.getWidth();
                int containerH = rootContainer.getHeight();
                // Limits use the drawn size after scaling, so a view at scale 2 is kept inside the
                // container by its visual width, not its layout width.
                int vW = (int) (v.getWidth() * v.getScaleX());
                int vH = (int) (v.getHeight() * v.getScaleY());
                String tag = (v.getTag() != null) ? v.getTag().toString() : "";
                boolean isGuideLine = tag.contains("type_guide_line");
                boolean isFuelUI = tag.contains("type_fuel");
                boolean is2Line = tag.contains("type_song_2line") || tag.contains("type_song_cover");
                boolean is1Line = tag.contains("type_song_1line");

                // Example with container width 1000 and scaled width 200: normal views get 0..800,
                // fuel views -160..800 (up to 80% hidden past the left edge), and guide lines
                // -100..900 so their centre can reach either edge.
                float minX = 0;
                float maxX = containerW - vW;
                if (isFuelUI) minX = -vW * 0.8f;
                if (isGuideLine) { minX = -vW * 0.5f; maxX = containerW - vW * 0.5f; }
                if (newX < minX) newX = minX;
                if (newX > maxX) newX = maxX;

                boolean isVGuide = tag.contains("type_guide_line") && !tag.contains("horizontal");
                boolean isHGuide = tag.contains("type_guide_line_horizontal");
                float minY = 0;
                float maxY = containerH - vH;
                if (isHGuide) { minY = -vH * 0.5f; maxY = containerH - vH * 0.5f; }
                // A vertical guide line only moves along X, a horizontal one only along Y
                if (isVGuide) newY = 0; else if (isHGuide) newX = 0;
                if (newY < minY) newY = minY;
                if (newY > maxY) newY = maxY;
                // For ordinary views this repeats the vertical clamp; when the view is taller than
                // the container the second check wins and newY ends up negative, at containerH -
                // vH.
                if (!isVGuide && !isHGuide) {
                    if (newY < -0f) newY = -0f;
                    if (vH + newY > containerH + 0f) newY = (containerH - vH) + 0f;
                }

                if (isVGuide && v instanceof ViewGroup) {
                    ViewGroup vg = (ViewGroup) v;
                    for (int i = 0; i < vg.getChildCount(); i++) {
                        View child = vg.getChildAt(i);
                        if (child instanceof TextView) {
                            // The label shows the line's centre, not its corner, using the
                            // unscaled width: newX 400 with width 20 reads X:410.
                            int trueX = (int) (newX + v.getWidth() / 2f);
                            ((TextView) child).setText("X:" + trueX);
                        }
                    }
                } else if (isHGuide && v instanceof ViewGroup) {
                    ViewGroup vg = (ViewGroup) v;
                    for (int i = 0; i < vg.getChildCount(); i++) {
                        View child = vg.getChildAt(i);
                        if (child instanceof TextView) {
                            int trueY = (int) (newY + v.getHeight() / 2f);
                            ((TextView) child).setText("Y:" + trueY);
                        }
                    }
                }

                v.setX(newX);
                v.setY(newY);
                // Only the selected view gets its layout updated, and ACTION_DOWN made this view
                // the selected one.
                if (v == editor.selectedView) editor.updateComponentLayout(v);

                // The id is the tag with every "type_" removed and everything from the first colon
                // cut off, so "type_speed:scale_1.5" gives "speed"; HudManager then receives
                // halved coordinates, so x 400 is reported as 200.
                String id = tag.replace("type_", "");
                if (id.contains(":")) id = id.substring(0, id.indexOf(":"));

                // Report the new position to the HUD manager
                HudManager.getInstance(editor.activity).moveHudComponent(id, (newX / 2f), (newY / 2f));
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                ViewParent p3 = v.getParent();
                // Release or cancel only hands interception back to the parent; the offsets stay
                // as they are and are overwritten on the next press.
                if (p3 != null) p3.requestDisallowInterceptTouchEvent(false);
                return true;
        }
        return false;
    }
}
