/*
 * Builds one MaterialButton per HUD component option and adds it to a container, using the
 * padding, minimum height and margin given to the constructor. Options the controller already has
 * get an added suffix, flat elevation and the active colour set; the others get the normal colours
 * and a 2dp elevation. Each button's click is handled by a HudItemClickListener that shares this
 * factory's dialogs array, so the chooser dialog can be closed after a pick.
 */
package app.hud.settings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.widget.LinearLayout;

import com.google.android.material.button.MaterialButton;

import app.compat.ColorResolver;
import compat.ResourceHolder;
import cn.velmetra.R;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;

public final class HudButtonFactory {
    public final HudController controller;
    public final int paddingH;
    public final int paddingV;
    public final int minHeight;
    public final int margin;
    /**
     * Shared with every created listener; slot 0 is read only when a button is clicked.
     */
    public final AlertDialog[] dialogs;

    public HudButtonFactory(HudController controller, int paddingH, int paddingV, int minHeight, int margin, AlertDialog[] dialogs) {
        this.controller = controller;
        this.paddingH = paddingH;
        this.paddingV = paddingV;
        this.minHeight = minHeight;
        this.margin = margin;
        this.dialogs = dialogs;
    }

    public final void addOption(LinearLayout container, String text, String key) {
        // Decided once, when the button is built; the click listener checks again at click time.
        boolean exists = this.controller.hasComponent(key);
        Context ctx = this.controller.activity;
        MaterialButton btn = new MaterialButton(ctx, null, 0);
        // An existing option labelled X reads X  ·  已添加.
        btn.setText(exists ? text.concat("  ·  已添加") : text);
        btn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.0f);
        btn.setPadding(this.paddingH, this.paddingV, this.paddingH, this.paddingV);
        btn.setMinHeight(this.minHeight);
        btn.setAllCaps(false);
        // Labels sit at the start edge in both layout directions.
        btn.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        btn.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
        // Full width (-1, MATCH_PARENT) and content height (-2, WRAP_CONTENT), with the same
        // margin on all four sides.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.setMargins(this.margin, this.margin, this.margin, this.margin);
        btn.setLayoutParams(params);
        float d = ctx.getResources().getDisplayMetrics().density;
        Object lock = ResourceHolder.LOCK;
        int bg = ColorResolver.getColor(ctx, R.color.nav_btn_bg);
        int stroke = ColorResolver.getColor(ctx, R.color.nav_btn_stroke);
        int ripple = ColorResolver.getColor(ctx, R.color.nav_btn_ripple);
        int text2 = ColorResolver.getColor(ctx, R.color.nav_btn_text);
        int activeBg = ColorResolver.getColor(ctx, R.color.nav_btn_bg_active);
        int activeStroke = ColorResolver.getColor(ctx, R.color.nav_btn_stroke_active);
        int activeText = ColorResolver.getColor(ctx, R.color.nav_btn_text_active);
        // Sizes are dp scaled by density; at density 2.0 the radius is 24 px, and the stroke is
        // never thinner than 1 px.
        btn.setCornerRadius((int)(12.0f * d));
        btn.setStrokeWidth((int)Math.max(1.0f, d));
        // Zero insets let the background fill the whole button height set by minHeight.
        btn.setInsetTop(0);
        btn.setInsetBottom(0);
        // Already-added options sit flat; new ones are raised by 2dp.
        btn.setElevation(exists ? 0.0f : 2.0f * d);
        if (exists) {
            btn.setBackgroundTintList(ColorStateList.valueOf(activeBg));
            btn.setStrokeColor(ColorStateList.valueOf(activeStroke));
            // The active style uses activeStroke as its ripple colour instead of the ripple
            // colour.
            btn.setRippleColor(ColorStateList.valueOf(activeStroke));
            btn.setTextColor(activeText);
            btn.setAlpha(0.98f);
        } else {
            btn.setBackgroundTintList(ColorStateList.valueOf(bg));
            btn.setStrokeColor(ColorStateList.valueOf(stroke));
            btn.setRippleColor(ColorStateList.valueOf(ripple));
            btn.setTextColor(text2);
            btn.setAlpha(1.0f);
        }
        // The listener receives the component key rather than the label, and the same dialogs
        // array.
        btn.setOnClickListener(new HudItemClickListener(this.controller, key, this.dialogs));
        container.addView(btn);
    }
}
