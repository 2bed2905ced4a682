/*
 * Runs one of two artwork jobs, selected by the kind that the constructor fixes. Kind 0 forwards a
 * bitmap to the HudManager reached through a HudMediaCallback. Kind 1 fetches track artwork for a
 * LogcatEventCatcherManager, stores it in the catcher's artworkCache and dispatches it. Both kinds
 * reuse the same five fields with different meanings, so run casts target and payload according to
 * kind. Kind 1 locks the catcher's artworkCache and pendingDownloads monitors while touching them.
 */
package cn.velmetra.managers;

import android.graphics.Bitmap;

import app.lorbeto.AppLog;
import app.lorbeto.HudLayouts;

/**
 * Combined artwork task.
 *
 * Kind 0: hands a Flyme music cover bitmap to HudManager.applyMediaCover.
 *
 * Kind 1: downloads track artwork, downsizes large bitmaps, caches the result,
 *   dispatches it and finally clears the pending-download marker.
 */
public final class ArtworkTask implements Runnable {

    /**
     * Set to 0 or 1 by whichever constructor was used; any other value would make run do nothing,
     * since the switch has no default.
     */
    public final int kind;
    public final Object target; // HudMediaCallback or LogcatEventCatcherManager
    public final Object payload; // Bitmap (for kind 0) or packageName (for kind 1)
    /**
     * Kind 1: the address passed to downloadBitmap. Kind 0: holds the packageName argument and
     * becomes the third argument of applyMediaCover.
     */
    public final String url;
    /**
     * Kind 1: the key the bitmap is cached and dispatched under. Kind 0: holds the constructor's
     * last String argument and becomes the fourth argument of applyMediaCover.
     */
    public final String cacheKey;

    // Constructor for kind 0
    public ArtworkTask(HudMediaCallback callback, Bitmap bitmap, String packageName, String kind) {
        this.kind = 0;
        this.target = callback;
        this.payload = bitmap;
        this.url = packageName;
        this.cacheKey = kind;
    }

    // Constructor for kind 1
    public ArtworkTask(LogcatEventCatcherManager catcher, String uri, String trackKey,
                       String packageName) {
        this.kind = 1;
        this.target = catcher;
        this.url = uri;
        this.cacheKey = trackKey;
        this.payload = packageName;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                HudMediaCallback callback = (HudMediaCallback) target;
                Bitmap originalBitmap = (Bitmap) payload;
                // The package string is fixed here, while url and cacheKey carry the constructor's
                // packageName and kind arguments unchanged.
                callback.hudManager.applyMediaCover(originalBitmap, "com.flyme.auto.music",
                        url, cacheKey);
                break;
            }
            case 1: {
                LogcatEventCatcherManager catcher = (LogcatEventCatcherManager) target;
                String uri = url;
                String trackKey = cacheKey;
                String packageName = (String) payload;
                // Any Throwable from the download, scaling, caching or dispatch is caught below,
                // and the finally block still runs.
                try {
                    Bitmap originalBitmap = HudLayouts.downloadBitmap(uri);
                    Bitmap finalBitmap = null;

                    if (originalBitmap != null) {
                        int originalBytes = originalBitmap.getByteCount();

                        // Safety check: Scale if > 100KB
                        if (originalBytes > 100000) {
                            int w = originalBitmap.getWidth();
                            int h = originalBitmap.getHeight();
                            // Images with a non-positive size, or already at most 200 pixels wide,
                            // are kept as they are even when they exceed the byte threshold.
                            if (w <= 0 || h <= 0 || w <= 200) {
                                finalBitmap = originalBitmap;
                            } else {
                                // Height follows the aspect ratio at a fixed width of 200. For
                                // 800x600 the ratio is 1.333 and nh is 150. For 1000x1, nh is 0
                                // and Math.max raises it to 1.
                                float ratio = (float) w / h;
                                int nw = 200;
                                int nh = (int) (nw / ratio);
                                try {
                                    finalBitmap = Bitmap.createScaledBitmap(originalBitmap, nw, Math.max(1, nh), true);
                                } catch (Throwable t) {
                                    AppLog.e("LogcatEventCatcher", "Failed to scale QQ artwork", t);
                                    finalBitmap = originalBitmap;
                                }
                            }
                        } else {
                            finalBitmap = originalBitmap;
                        }

                        // The source bitmap is recycled only when a scaled copy replaced it, so
                        // the bitmap that gets cached is never the recycled one.
                        if (originalBitmap != null && finalBitmap != originalBitmap && !originalBitmap.isRecycled()) {
                            originalBitmap.recycle();
                        }
                    }

                    if (finalBitmap != null) {
                        synchronized (catcher.artworkCache) {
                            catcher.artworkCache.put(trackKey, finalBitmap);
                        }
                        AppLog.h("LogcatEventCatcher", "Artwork downloaded and cached: " + trackKey
                            + ", bytes=" + finalBitmap.getByteCount());
                        // Dispatch comes after the put, so anything reacting to it on this path
                        // can already find the bitmap in artworkCache.
                        catcher.dispatchArtworkDownloaded(trackKey, finalBitmap);
                    } else {
                        AppLog.m("LogcatEventCatcher", "Failed to download artwork: " + uri);
                    }

                } catch (Throwable t) {
                    AppLog.e("LogcatEventCatcher", "Error downloading artwork", t);
                } finally {
                    // Runs on every path: success, no bitmap, or exception. The entry removed is
                    // keyed by package name, not by track key.
                    synchronized (catcher.pendingDownloads) {
                        catcher.pendingDownloads.remove(packageName);
                    }
                }
                break;
            }
        }
    }
}
