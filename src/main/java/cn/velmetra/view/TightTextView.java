package cn.velmetra.view;

import android.content.Context;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Single-line text without font padding. Text wider than the view bounces: it waits at the start,
 * scrolls until its end is visible, waits there, and scrolls back. The edge pause is shared by
 * every instance and set from the HUD settings.
 */
public class TightTextView extends TextView {
    private static final float SPEED_DP_PER_SECOND = 36f;
    private static final long DEFAULT_EDGE_PAUSE_MS = 2000L;
    private static final long FRAME_MS = 33L;

    private static volatile long bounceEdgePauseMs = DEFAULT_EDGE_PAUSE_MS;

    /** Start of the current bounce cycle; reset whenever the text or width changes. */
    private long cycleStart;
    private String lastText = "";
    private int lastAvailableWidth;

    public TightTextView(Context context) {
        super(context);
        init();
    }

    public TightTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TightTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setIncludeFontPadding(false);
        setSingleLine(true);
        setEllipsize(null);
    }

    /** Negative values count as 0. */
    public static void setBounceMarqueeEdgePauseMs(long pauseMs) {
        bounceEdgePauseMs = Math.max(0L, pauseMs);
    }

    public static long getBounceMarqueeEdgePauseMs() {
        return bounceEdgePauseMs;
    }

    public boolean isBounceMarqueeNeeded() {
        CharSequence text = getText();
        int available = getWidth() - getPaddingLeft() - getPaddingRight();
        return !TextUtils.isEmpty(text) && available > 0 && getPaint().measureText(text.toString()) > available;
    }

    /**
     * Scroll offset in px for a text that overflows by overflow px, at elapsed ms into the cycle.
     * Example with a 2000 ms pause and 1000 ms of travel: 0..2000 gives 0, 2500 gives half the
     * overflow, 3000..5000 the whole overflow, and 6000 is back at 0.
     */
    public static float bounceOffset(float overflow, float pxPerMs, long pauseMs, long elapsed) {
        if (overflow <= 0 || pxPerMs <= 0) return 0f;
        long travel = (long) Math.ceil(overflow / pxPerMs);
        long cycle = 2 * pauseMs + 2 * travel;
        long t = cycle > 0 ? elapsed % cycle : 0;
        if (t < pauseMs) return 0f;
        t -= pauseMs;
        if (t < travel) return Math.min(overflow, t * pxPerMs);
        t -= travel;
        if (t < pauseMs) return overflow;
        t -= pauseMs;
        return Math.max(0f, overflow - t * pxPerMs);
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        if (!TextUtils.equals(text, lastText)) {
            cycleStart = SystemClock.uptimeMillis();
        }
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        cycleStart = SystemClock.uptimeMillis();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        CharSequence source = getText();
        int left = getPaddingLeft();
        int right = getWidth() - getPaddingRight();
        int available = right - left;
        if (TextUtils.isEmpty(source) || available <= 0) {
            super.onDraw(canvas);
            return;
        }
        String text = source.toString();
        float textWidth = getPaint().measureText(text);
        if (textWidth <= available) {
            super.onDraw(canvas);
            return;
        }
        if (!text.equals(lastText) || available != lastAvailableWidth) {
            lastText = text;
            lastAvailableWidth = available;
            cycleStart = SystemClock.uptimeMillis();
        }
        float overflow = textWidth - available;
        float pxPerMs = SPEED_DP_PER_SECOND * getResources().getDisplayMetrics().density / 1000f;
        long elapsed = SystemClock.uptimeMillis() - cycleStart;
        float offset = bounceOffset(overflow, pxPerMs, bounceEdgePauseMs, elapsed);

        getPaint().setColor(getCurrentTextColor());
        int save = canvas.save();
        canvas.clipRect(left, 0, right, getHeight());
        canvas.drawText(text, left - offset, getBaseline(), getPaint());
        canvas.restoreToCount(save);
        // Redraw at about 30 frames per second while the text moves; while it rests at an edge,
        // wake up once the pause is over.
        if (isShown()) {
            if (offset <= 0f || offset >= overflow) {
                postInvalidateDelayed(Math.max(FRAME_MS, Math.min(bounceEdgePauseMs, 250L)));
            } else {
                postInvalidateDelayed(FRAME_MS);
            }
        }
    }
}
