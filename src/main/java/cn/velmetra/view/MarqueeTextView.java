/*
 * Shows single-line text normally and, when the measured text is wider than the padded width,
 * scrolls it leftward in an endless loop. Attach, text, width and visibility changes all post
 * restartIfNeeded, which decides whether scrolling is needed and starts or stops a ValueAnimator.
 * The animator writes offsetX and invalidates, and onDraw paints two copies of the text at that
 * offset.
 */
package cn.velmetra.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

import widget.BaseTextView;

/** 静态文本，超出可用宽度后自动循环滚动。 */
public class MarqueeTextView extends BaseTextView {
    private static final float SPEED_DP_PER_SECOND = 42f;
    private static final float GAP_DP = 64f;
    private static final long MIN_DURATION_MS = 6_000L;

    /**
     * A single shared runnable lets scheduleRestart drop any pending post before adding a new one,
     * so a burst of changes causes one restart after layout.
     */
    private final Runnable restartRunnable = this::restartIfNeeded;
    private ValueAnimator animator;
    private String lastTextValue = "";
    private float textWidth;
    private float gapPx;
    private float offsetX;
    private int lastAvailableWidth;
    private boolean marqueeNeeded;

    public MarqueeTextView(Context context) {
        super(context, null);
        initMarqueeState();
    }

    public MarqueeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initMarqueeState();
    }

    public MarqueeTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initMarqueeState();
    }

    private void initMarqueeState() {
        setSingleLine(true);
        setEllipsize(null);
        setHorizontallyScrolling(false);
        // Converts the gap between copies from dp to pixels for this display.
        gapPx = GAP_DP * getResources().getDisplayMetrics().density;
    }

    private void restartIfNeeded() {
        if (!isAttachedToWindow() || !isShown() || getWindowVisibility() != VISIBLE) {
            stopAnimator();
            return;
        }

        CharSequence source = getText();
        int availableWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        if (TextUtils.isEmpty(source) || availableWidth <= 0) {
            marqueeNeeded = false;
            stopAnimator();
            invalidate();
            return;
        }

        String newText = source.toString();
        // A same run means the text and width match the last started or settled state; a running
        // animator is then left alone, so repeated triggers don't jump the text back to the start.
        boolean sameRun = newText.equals(lastTextValue) && availableWidth == lastAvailableWidth;
        textWidth = getPaint().measureText(newText);
        marqueeNeeded = textWidth > availableWidth;
        if (!marqueeNeeded) {
            offsetX = 0f;
            stopAnimator();
            invalidate();
            lastTextValue = newText;
            lastAvailableWidth = availableWidth;
            return;
        }

        if (sameRun && animator != null && animator.isRunning()) {
            return;
        }

        stopAnimator();
        offsetX = 0f;
        lastTextValue = newText;
        lastAvailableWidth = availableWidth;

        // One cycle moves the text by its width plus the gap at 42 dp per second, but a cycle
        // never lasts less than 6 seconds. With density 2, a 500 px text and a 128 px gap give 628
        // px at 84 px per second, which is 7476 ms.
        float cycleDistance = textWidth + gapPx;
        long duration = Math.max(MIN_DURATION_MS,
                (long) (cycleDistance / (SPEED_DP_PER_SECOND * getResources().getDisplayMetrics().density) * 1_000L));
        animator = ValueAnimator.ofFloat(0f, -cycleDistance);
        animator.setDuration(duration);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setRepeatMode(ValueAnimator.RESTART);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(value -> {
            offsetX = (float) value.getAnimatedValue();
            invalidate();
        });
        animator.start();
    }

    private void scheduleRestart() {
        removeCallbacks(restartRunnable);
        post(restartRunnable);
    }

    private void stopAnimator() {
        if (animator == null) {
            return;
        }
        // Listeners are removed before cancel, so none of them runs while the animator is being
        // dropped.
        animator.removeAllUpdateListeners();
        animator.removeAllListeners();
        animator.cancel();
        animator = null;
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        scheduleRestart();
    }

    @Override
    public void onDetachedFromWindow() {
        removeCallbacks(restartRunnable);
        stopAnimator();
        super.onDetachedFromWindow();
    }

    @Override
    public void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        scheduleRestart();
    }

    @Override
    public void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        // Only width affects whether scrolling is needed, so height-only changes are ignored.
        if (width != oldWidth) {
            scheduleRestart();
        }
    }

    @Override
    public void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        if (visibility == VISIBLE) {
            scheduleRestart();
        } else {
            stopAnimator();
        }
    }

    @Override
    public void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        if (visibility == VISIBLE) {
            scheduleRestart();
        } else {
            removeCallbacks(restartRunnable);
            stopAnimator();
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        CharSequence source = getText();
        if (!marqueeNeeded || TextUtils.isEmpty(source)) {
            super.onDraw(canvas);
            return;
        }

        int save = canvas.save();
        int left = getPaddingLeft();
        int right = getWidth() - getPaddingRight();
        int baseline = getBaseline();
        String text = source.toString();
        // Clipping to the padded area hides the copies as they move past the padding.
        canvas.clipRect(left, 0, right, getHeight());
        // The color is set by hand because this path draws through the paint directly rather than
        // through the TextView drawing code.
        getPaint().setColor(getCurrentTextColor());
        float firstX = left + offsetX;
        canvas.drawText(text, firstX, baseline, getPaint());
        // The second copy starts one gap after the first. When offsetX reaches -(textWidth +
        // gapPx), it stands where the first began, so each repeat restarts without a visible jump.
        canvas.drawText(text, firstX + textWidth + gapPx, baseline, getPaint());
        canvas.restoreToCount(save);
    }
}
