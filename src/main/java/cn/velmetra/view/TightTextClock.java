/*
 * Shows the time by formatting and setting its own text once a minute, with a self-rescheduling
 * runnable that starts on attach and is cancelled on detach. Measuring and drawing both use the
 * glyph bounds of the current text, so the view hugs the digits rather than the font's line box.
 */
package cn.velmetra.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.widget.TextClock;

import java.util.Calendar;
import java.util.TimeZone;

public class TightTextClock extends TextClock {
    /**
     * Scratch rectangle shared by onMeasure and onDraw; each overwrites it before reading.
     */
    private Rect mBounds = new Rect();
    // Refreshes the text and reschedules itself at the next minute boundary.
    private final Runnable mManualTickRunnable = new Runnable() {
        public void run() {
            TightTextClock.this.updateManualText();
            TightTextClock.this.postDelayed(this, TightTextClock.this.getDelayToNextMinute());
        }
    };

    public TightTextClock(Context context) {
        super(context);
        init();
    }

    public TightTextClock(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TightTextClock(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private long getDelayToNextMinute() {
        long now = System.currentTimeMillis();
        // Rounds up to the next whole minute, e.g. now 125,500 gives 180,000 and a 54,500 ms
        // delay; the 1000 ms floor stops a near-zero delay just before the boundary.
        long nextMinute = ((now / 60000L) + 1L) * 60000L;
        return Math.max(1000L, nextMinute - now);
    }

    private void init() {
        // Without font padding, the text metrics line up with the glyph-bounds sizing below.
        setIncludeFontPadding(false);
    }

    private void updateManualText() {
        CharSequence format24Hour;
        if (DateFormat.is24HourFormat(getContext())) {
            format24Hour = getFormat24Hour();
        } else {
            format24Hour = getFormat12Hour();
        }
        // A null or empty pattern falls back to "HH:mm".
        String formatString = (format24Hour == null || format24Hour.length() <= 0) ? "HH:mm" : format24Hour.toString();
        String tzName = getTimeZone();
        // A null or empty zone name uses the device's default zone.
        Calendar date = (tzName == null || tzName.isEmpty())
                ? Calendar.getInstance()
                : Calendar.getInstance(TimeZone.getTimeZone(tzName));
        setText(DateFormat.format(formatString, date));
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        startManualTick();
    }

    @Override
    public void onDetachedFromWindow() {
        // Cancelling before super ensures no tick fires after detach.
        removeCallbacks(mManualTickRunnable);
        super.onDetachedFromWindow();
    }

    // Draws the text flush with its glyph bounds, centered vertically when the view is taller.
    @Override
    public void onDraw(Canvas canvas) {
        String text = getText().toString();
        if (text.length() > 0) {
            Paint paint = getPaint();
            paint.setColor(getCurrentTextColor());
            paint.getTextBounds(text, 0, text.length(), mBounds);
            // Bounds top is negative above the baseline, so negating it puts the glyph top at y=0;
            // e.g. top -40, text height 50, view 70 gives baseline 40 + 10 = 50.
            float baseline = -((float) mBounds.top);
            int textHeight = mBounds.height();
            int viewHeight = getHeight();
            if (viewHeight > textHeight) {
                baseline += (viewHeight - textHeight) / 2.0f;
            }
            canvas.drawText(text, -((float) mBounds.left), baseline, paint);
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        String sample;
        String text = getText().toString();
        Paint paint = getPaint();
        if (text.length() > 0) {
            sample = text;
        } else {
            sample = "00:00";
        }
        // Sizes to the current text, or to "00:00" when empty, plus 4 px of width slack.
        int width = (int) Math.ceil(paint.measureText(sample));
        paint.getTextBounds(sample, 0, sample.length(), mBounds);
        int height = mBounds.height();
        if (height <= 0) {
            // Glyph bounds can be empty, as with whitespace, so ascent-to-descent height is used
            // instead.
            Paint.FontMetricsInt metrics = paint.getFontMetricsInt();
            height = metrics.descent - metrics.ascent;
        }
        setMeasuredDimension(
                resolveSize(width + 4, widthMeasureSpec),
                resolveSize(Math.max(height, getSuggestedMinimumHeight()), heightMeasureSpec)
        );
    }

    public void startManualTick() {
        // Removing first keeps repeated calls from stacking several pending ticks.
        removeCallbacks(mManualTickRunnable);
        updateManualText();
        // A new layout pass is needed because the measured size depends on the text.
        requestLayout();
        postDelayed(mManualTickRunnable, getDelayToNextMinute());
    }
}
