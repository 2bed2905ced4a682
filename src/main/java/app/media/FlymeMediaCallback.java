/*
 * Receiver for Flyme cover updates and full media info snapshots.
 */
package app.media;

import android.graphics.Bitmap;

public interface FlymeMediaCallback {
    void onFlymeCover(Bitmap cover, String title, String artist);
    void onFlymeMediaInfo(MediaInfo info);
}
