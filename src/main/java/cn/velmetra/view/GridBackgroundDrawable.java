/*
 * Fills the drawable's bounds with black, then draws half-transparent white dashed lines every
 * GRID_SIZE pixels in both directions. The lines are anchored at the center of the bounds, so one
 * vertical and one horizontal line always cross the middle and the rest spread outward from it.
 */
package cn.velmetra.view;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

/**
 * 网格背景绘制类 - 绘制黑色背景和虚线网格
 */
public class GridBackgroundDrawable extends Drawable {
    private static final int GRID_SIZE = 50; // px, 网格大小
    private final Paint mPaint = new Paint();
    private final Paint mBgPaint;

    public GridBackgroundDrawable() {
        mPaint.setColor(0xFFFFFFFF); // White
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(1f);
        // Each grid line alternates five pixels drawn and five pixels skipped, starting with a
        // drawn segment.
        mPaint.setPathEffect(new DashPathEffect(new float[]{5, 5}, 0));
        mPaint.setAlpha(0x80);
        mPaint.setAntiAlias(false);

        mBgPaint = new Paint();
        mBgPaint.setColor(0xFF000000); // Black
        mBgPaint.setStyle(Paint.Style.FILL);
    }

    @Override
    public void draw(Canvas canvas) {
        // 绘制背景
        canvas.drawRect(getBounds(), mBgPaint);

        int w = getBounds().width();
        int h = getBounds().height();
        int cx = w / 2;
        int cy = h / 2;

        // Lines go right from the center first, then left starting one step before it, so the
        // center line is drawn only once; for a width of 300, cx is 150 and lines fall at 150,
        // 200, 250, then 100, 50, 0.
        for (int x = cx; x < w; x += GRID_SIZE) {
            canvas.drawLine(x, 0, x, h, mPaint);
        }
        for (int x = cx - GRID_SIZE; x >= 0; x -= GRID_SIZE) {
            canvas.drawLine(x, 0, x, h, mPaint);
        }

        for (int y = cy; y < h; y += GRID_SIZE) {
            canvas.drawLine(0, y, w, y, mPaint);
        }
        for (int y = cy - GRID_SIZE; y >= 0; y -= GRID_SIZE) {
            canvas.drawLine(0, y, w, y, mPaint);
        }
    }

    @Override
    public void setAlpha(int alpha) {
        mPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        mPaint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.OPAQUE;
    }
}
