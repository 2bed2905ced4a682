/*
 * Draws one of two round icons for the HUD editor, chosen by kind at construction: kind 0 draws a
 * filled circle with two diagonal strokes, and any other kind draws a circle with a cross. Sizes
 * in dp come from the controller's dp helper. The circle radius is half the shorter side minus 1.5
 * dp, which keeps the edge inside the view bounds.
 */
package app.hud.settings;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

public final class HudIconView extends View {
    public final HudController editor;
    public final int kind;

    public HudIconView(HudController controller, Activity activity, int kind) {
        super(activity);
        this.kind = kind;
        this.editor = controller;
    }

    @Override
    public final void onDraw(Canvas canvas) {
        switch (kind) {
            case 0:
                super.onDraw(canvas);
                int width = getWidth();
                int height = getHeight();
                // Flag 1 is Paint.ANTI_ALIAS_FLAG.
                Paint paint = new Paint(1);
                paint.setColor(-870375649);
                canvas.drawCircle(width * 0.5f, height * 0.5f, Math.min(width, height) * 0.5f - editor.dp(1.5f), paint);
                Paint strokePaint = new Paint(1);
                strokePaint.setColor(-1);
                // Stroke width is at least 2 pixels, even when dp(2) comes out smaller.
                strokePaint.setStrokeWidth(Math.max(2, editor.dp(2.0f)));
                strokePaint.setStrokeCap(Paint.Cap.ROUND);
                canvas.drawLine(width * 0.34f, height * 0.74f, width * 0.74f, height * 0.34f, strokePaint);
                // The second stroke is shorter and moved toward the lower right: its lower end
                // shifts 3 dp right and its upper end 3 dp down.
                canvas.drawLine((width * 0.34f) + editor.dp(3.0f), height * 0.74f, width * 0.74f, (height * 0.34f) + editor.dp(3.0f), strokePaint);
                return;
            default:
                super.onDraw(canvas);
                int width2 = getWidth();
                int height2 = getHeight();
                Paint paint2 = new Paint(1);
                paint2.setColor(-1714213073);
                canvas.drawCircle(width2 * 0.5f, height2 * 0.5f, Math.min(width2, height2) * 0.5f - editor.dp(1.5f), paint2);
                Paint strokePaint2 = new Paint(1);
                strokePaint2.setColor(-1);
                strokePaint2.setStrokeWidth(Math.max(2, editor.dp(2.0f)));
                strokePaint2.setStrokeCap(Paint.Cap.ROUND);
                // The two diagonals span 34% to 66% of the width and cross at the middle, forming
                // an X.
                canvas.drawLine(width2 * 0.34f, width2 * 0.34f, width2 * 0.66f, width2 * 0.66f, strokePaint2);
                canvas.drawLine(width2 * 0.66f, width2 * 0.34f, width2 * 0.34f, width2 * 0.66f, strokePaint2);
                return;
        }
    }
}
