/*
 * Draws a horizontal row of lane icons with thin dividers between them. updateLaneInfo copies the
 * given entries and sorts them by lane number. That list drives both onMeasure and onDraw through
 * buildLayoutMetrics, which derives icon size, divider width and content width from the lane count
 * and the product of the preview and component scales. Icons are looked up by resource name from
 * each entry's iconId, and in snow mode a snow variant is tried first. Setters that change size
 * request a new layout, while snow mode only redraws.
 */
package cn.velmetra.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import app.lorbeto.AppLog;
import cn.velmetra.model.LaneInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import compat.DrawableLoader;
import app.logging.LogHelper;

public class LaneInfoView extends View {

    /**
     * Supplies each entry's lane number as the sort key for the comparator in updateLaneInfo.
     */
    private static final class LaneNumberKeyExtractor implements java.util.function.ToIntFunction<LaneInfo> {
        @Override
        public int applyAsInt(LaneInfo laneInfo) {
            return getLaneNo(laneInfo);
        }
    }

    /**
     * Lane count at which icons switch to the small size; setSmallIconThreshold keeps it within 1
     * to 9.
     */
    private static final int DEFAULT_SMALL_ICON_THRESHOLD = 7;
    private final List<LaneInfo> mLaneInfoList = new ArrayList<>();
    private final Paint mPaintLaneDivider = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * True only after updateLaneInfo received a non-empty list; onMeasure and onDraw treat false
     * as nothing to show.
     */
    private boolean mLaneVisible = false;
    private boolean mSnowMode = false;
    /**
     * Base icon sizes before scaling; the container height always uses the large size, so small
     * icons sit vertically centered inside it.
     */
    private static final float LANE_ICON_SIZE_LARGE = 28.8f;
    private static final float LANE_ICON_SIZE_SMALL = 23.8f;
    private static final float LANE_DIVIDER_WIDTH = 1.0f;
    private float mPreviewScale = 1.0f;
    private float mComponentScale = 1.0f;
    private int mSmallIconThreshold = DEFAULT_SMALL_ICON_THRESHOLD;
    private boolean mCenterAligned = false;

    public LaneInfoView(Context context) {
        super(context);
        init();
    }

    public LaneInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public LaneInfoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        mPaintLaneDivider.setColor(0x4DFFFFFF);
        mPaintLaneDivider.setStyle(Paint.Style.FILL);
        setLayerType(LAYER_TYPE_SOFTWARE, null);
    }

    /**
     * The caller's list is copied before sorting, so it is not reordered. Collections.sort is
     * stable, so entries with equal lane numbers keep their input order. Null or empty input
     * clears the row and hides it. A layout request is needed because the measured width depends
     * on the lane count.
     */
    public void updateLaneInfo(List<LaneInfo> laneInfoList) {
        mLaneInfoList.clear();

        if (laneInfoList != null && !laneInfoList.isEmpty()) {
            List<LaneInfo> sortedLaneInfoList = new ArrayList<>(laneInfoList);
            Collections.sort(sortedLaneInfoList, Comparator.comparingInt(new LaneNumberKeyExtractor()));
            mLaneInfoList.addAll(sortedLaneInfoList);
            mLaneVisible = true;
        } else {
            mLaneVisible = false;
        }

        requestLayout();
        invalidate();
    }

    public void hideLaneInfo() {
        updateLaneInfo(null);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!hasLaneContent()) {
            return;
        }

        LaneLayoutMetrics metrics = buildLayoutMetrics();
        // Content is centered in both directions, clamped at 0 so it starts at the left or top
        // edge when the view is smaller than the content.
        float startX = Math.max(0f, (getWidth() - metrics.contentWidth) / 2f);
        float startY = Math.max(0f, (getHeight() - metrics.iconSize) / 2f);

        for (int i = 0; i < metrics.laneCount; i++) {
            LaneInfo laneInfo = mLaneInfoList.get(i);
            float laneX = startX + i * (metrics.iconSize + metrics.dividerWidth);

            // An id of 0 means no resource was found; that lane's slot stays empty but still takes
            // its width, so later icons keep their positions.
            int drawableId = getLaneDrawableId(laneInfo);
            if (drawableId != 0) {
                Drawable drawable = DrawableLoader.load(getContext(), drawableId);
                if (drawable != null) {
                    drawLaneIcon(canvas, drawable, laneX, startY, metrics.iconSize);
                }
            }

            // A divider follows every icon except the last and spans 15% to 85% of the icon
            // height; with a 28.8 icon that runs from 4.32 to 24.48 below startY.
            if (i < metrics.laneCount - 1) {
                float dividerX = laneX + metrics.iconSize;
                float dividerStartY = startY + metrics.iconSize * 0.15f;
                float dividerEndY = startY + metrics.iconSize * 0.85f;
                canvas.drawRect(dividerX, dividerStartY, dividerX + metrics.dividerWidth, dividerEndY, mPaintLaneDivider);
            }
        }
    }

    /**
     * Stretches the drawable to a targetSize square. When the intrinsic size is known, it draws at
     * native bounds under a translate and separate x and y scales, then restores the canvas; a
     * 48x48 icon with target 28.8 gets scale 0.6 on both axes. A drawable reporting no intrinsic
     * size is instead given the target rectangle as its bounds.
     */
    private void drawLaneIcon(Canvas canvas, Drawable drawable, float x, float y, float targetSize) {
        int drawableWidth = drawable.getIntrinsicWidth();
        int drawableHeight = drawable.getIntrinsicHeight();

        if (drawableWidth <= 0 || drawableHeight <= 0) {
            drawable.setBounds(Math.round(x), Math.round(y), Math.round(x + targetSize), Math.round(y + targetSize));
            drawable.draw(canvas);
            return;
        }

        int saveCount = canvas.save();
        canvas.translate(x, y);

        float scaleX = targetSize / drawableWidth;
        float scaleY = targetSize / drawableHeight;
        canvas.scale(scaleX, scaleY);

        drawable.setBounds(0, 0, drawableWidth, drawableHeight);
        drawable.draw(canvas);
        canvas.restoreToCount(saveCount);
    }

    private int getLaneDrawableId(LaneInfo laneInfo) {
        return resolveLaneDrawableId(getContext(), laneInfo.iconId, mSnowMode);
    }

    // 雪地模式下优先查找雪地图标，找不到时回退到普通图标
    private static int resolveLaneDrawableId(Context context, int laneIconId, boolean snowMode) {
        // -1 marks a lane without an icon, and returning 0 makes onDraw skip it.
        if (context == null || laneIconId == -1) {
            return 0;
        }

        String packageName = context.getPackageName();
        Resources resources = context.getResources();
        String standardDrawableName = (snowMode ? "ic_icon_snow_turn_" : "ic_icon_turn_") + laneIconId;
        int standardDrawableId = resources.getIdentifier(standardDrawableName, "drawable", packageName);
        // Outside snow mode the plain lookup result is final, even when it is 0.
        if (standardDrawableId != 0 || !snowMode) {
            return standardDrawableId;
        }

        // In snow mode with no snow icon found, the plain icon name is tried instead.
        String snowFallbackDrawableName = LogHelper.concat("ic_icon_turn_", laneIconId);
        return resources.getIdentifier(snowFallbackDrawableName, "drawable", packageName);
    }

    /**
     * With the default threshold of 7, six lanes get 28.8 and seven get 23.8, before scaling.
     */
    private float getLaneIconSize() {
        int laneCount = mLaneInfoList.size();
        return laneCount >= mSmallIconThreshold ? LANE_ICON_SIZE_SMALL : LANE_ICON_SIZE_LARGE;
    }

    public void setSnowMode(boolean snowMode) {
        if (mSnowMode != snowMode) {
            mSnowMode = snowMode;
            invalidate();
        }
    }

    public void setPreviewScale(float previewScale) {
        // Zero or negative values fall back to 1; the effective scale is this value times the one
        // from setScale.
        float normalizedScale = previewScale > 0f ? previewScale : 1f;
        if (mPreviewScale != normalizedScale) {
            mPreviewScale = normalizedScale;
            requestLayout();
            invalidate();
        }
    }

    public void setScale(float scale) {
        // Zero or negative values fall back to 1, as in setPreviewScale.
        float normalizedScale = scale > 0f ? scale : 1f;
        if (mComponentScale != normalizedScale) {
            mComponentScale = normalizedScale;
            requestLayout();
            invalidate();
        }
    }

    public void setSmallIconThreshold(int smallIconThreshold) {
        int normalizedThreshold = Math.max(1, Math.min(9, smallIconThreshold));
        if (mSmallIconThreshold != normalizedThreshold) {
            mSmallIconThreshold = normalizedThreshold;
            requestLayout();
            invalidate();
        }
    }

    public void setCenterAligned(boolean centerAligned) {
        if (mCenterAligned != centerAligned) {
            mCenterAligned = centerAligned;
            requestLayout();
            invalidate();
        }
    }

    private float getEffectiveScale() {
        return mPreviewScale * mComponentScale;
    }

    public void setPreviewData() {
        setPreviewData(6);
    }

    public void setPreviewData(int laneCount) {
        List<LaneInfo> demoLanes = createDefaultPreviewData(laneCount);
        AppLog.log("LaneInfoView", "setPreviewData: " + demoLanes);
        updateLaneInfo(demoLanes);
    }

    /**
     * Builds up to nine fixed sample lanes numbered 1 to 9. The count is clamped to 1..9, and the
     * first that many entries are copied into a new list rather than returned as a subList view.
     */
    public static List<LaneInfo> createDefaultPreviewData(int laneCount) {
        int safeLaneCount = Math.max(1, Math.min(9, laneCount));
        List<LaneInfo> demoLanes = new ArrayList<>();
        demoLanes.add(new LaneInfo(0x18, 1));
        demoLanes.add(new LaneInfo(0x10, 2));
        demoLanes.add(new LaneInfo(0x0F, 3));
        demoLanes.add(new LaneInfo(0x0F, 4));
        demoLanes.add(new LaneInfo(0x6A, 5));
        demoLanes.add(new LaneInfo(0x12, 6));
        demoLanes.add(new LaneInfo(0x384, 7));
        demoLanes.add(new LaneInfo(0x5F, 8));
        demoLanes.add(new LaneInfo(0x12, 9));
        return new ArrayList<>(demoLanes.subList(0, safeLaneCount));
    }

    public static int getLaneNo(LaneInfo laneInfo) {
        return laneInfo.laneNo;
    }

    private boolean hasLaneContent() {
        return mLaneVisible && !mLaneInfoList.isEmpty();
    }

    /**
     * Icon size and divider width follow the effective scale, while the height uses the large icon
     * size at any lane count.
     */
    private LaneLayoutMetrics buildLayoutMetrics() {
        float effectiveScale = getEffectiveScale();
        float iconSize = getLaneIconSize() * effectiveScale;
        float dividerWidth = LANE_DIVIDER_WIDTH * effectiveScale;
        float containerHeight = LANE_ICON_SIZE_LARGE * effectiveScale;
        return new LaneLayoutMetrics(mLaneInfoList.size(), iconSize, dividerWidth, containerHeight);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // With no content, resolveSize(0, ...) yields 0 unless the parent imposes an exact size.
        if (!hasLaneContent()) {
            setMeasuredDimension(resolveSize(0, widthMeasureSpec), resolveSize(0, heightMeasureSpec));
            return;
        }

        LaneLayoutMetrics metrics = buildLayoutMetrics();

        float measuredWidth = metrics.contentWidth;
        // Center-aligned mode widens the view to at least the larger of two reserved widths. With
        // threshold 7 and scale 1, left is 28.8*6 + 1*5 = 177.8 and right is 23.8*8 + 1*7 = 197.4,
        // so the width is at least 198 after rounding up, while seven small lanes alone need only
        // 172.6.
        if (mCenterAligned) {
            float effectiveScale = getEffectiveScale();
            float dividerWidth = LANE_DIVIDER_WIDTH * effectiveScale;
            float largeIconDiameter = LANE_ICON_SIZE_LARGE * effectiveScale;
            float smallIconDiameter = LANE_ICON_SIZE_SMALL * effectiveScale;
            float leftWidth = largeIconDiameter * (mSmallIconThreshold - 1) + dividerWidth * (mSmallIconThreshold - 2);
            float rightWidth = smallIconDiameter * 8f + dividerWidth * 7f;
            measuredWidth = Math.max(measuredWidth, Math.max(leftWidth, rightWidth));
        }

        setMeasuredDimension(
            resolveSize((int) Math.ceil(measuredWidth), widthMeasureSpec),
            resolveSize((int) Math.ceil(metrics.containerHeight), heightMeasureSpec)
        );
    }

    /**
     * Sizes for one measure or draw pass. contentWidth counts icons plus one fewer dividers; six
     * lanes at scale 1 give 6*28.8 + 5*1 = 177.8. The max(0, ...) keeps zero lanes from producing
     * a negative divider count.
     */
    public static final class LaneLayoutMetrics {
        final int laneCount;
        final float iconSize;
        final float dividerWidth;
        final float contentWidth;
        final float containerHeight;

        public LaneLayoutMetrics(int laneCount, float iconSize, float dividerWidth, float containerHeight) {
            this.laneCount = laneCount;
            this.iconSize = iconSize;
            this.dividerWidth = dividerWidth;
            this.contentWidth = laneCount * iconSize + Math.max(0, laneCount - 1) * dividerWidth;
            this.containerHeight = containerHeight;
        }
    }
}
