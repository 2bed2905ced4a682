/*
 * Multi-purpose Runnable whose kind selects the job. Kind 0 posts a JSON notification over HTTP, 1
 * applies a cover to HudManager, 2 forwards a Flyme cover to the bridge callback, 3 downloads and
 * caches Flyme artwork, 4 downloads artwork for MediaNotificationListener and dispatches it to the
 * HUD, and any other kind submits lyrics through AppClickListener. The three string fields and the
 * payload are reused with different meanings per kind, so each case reads them in its own order.
 */
package cn.velmetra.managers;

import android.graphics.Bitmap;

import app.lorbeto.AppLog;
import app.lorbeto.HudLayouts;
import app.media.FlymeMediaBridge;
import app.media.FlymeMediaCallback;
import app.media.HudMediaUpdateDispatcher;
import app.picker.AppClickListener;
import cn.velmetra.service.MediaNotificationListener;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

import app.logging.LogHelper;

public final class DispatchTask implements Runnable {
    public final int kind;
    /**
     * target is cast to the type the kind expects; a mismatched kind and target fails with
     * ClassCastException at run time.
     */
    public final Object target;
    /**
     * payload is a Bitmap for kinds 1 and 2 and a String for every kind built through the
     * six-argument constructor.
     */
    public final Object payload;

    public final String key;
    public final String name;
    public final String detail;

    public DispatchTask(HudManager hudManager, Bitmap bitmap, String title, String artist, String album) {
        this.kind = 1;
        this.target = hudManager;
        this.payload = bitmap;
        this.key = title;
        this.name = artist;
        this.detail = album;
    }

    public DispatchTask(FlymeMediaBridge bridge, String title, Bitmap bitmap, String artist, String album) {
        this.kind = 2;
        this.target = bridge;
        this.key = title;
        this.payload = bitmap;
        this.name = artist;
        this.detail = album;
    }

    /**
     * Stores the arguments under fixed fields regardless of kind; CoverUpdateTask, for example,
     * passes the artwork URL, media id, title and artist here, which case 3 reads back from key,
     * name, detail and payload.
     */
    public DispatchTask(Object target, String title, String artist, String detail, String albumArtUri, int kind) {
        this.kind = kind;
        this.target = target;
        this.key = title;
        this.name = artist;
        this.detail = detail;
        this.payload = albumArtUri;
    }

    @Override
    public void run() {
        HttpURLConnection connection = null;
        switch (kind) {
            case 0:
                try {
                    connection = (HttpURLConnection) new URL("https://www.pushplus.plus/send").openConnection();
                    // Both timeouts are 5 seconds, so a stalled server holds this task for roughly
                    // that long per phase before failing.
                    connection.setConnectTimeout(5000);
                    connection.setReadTimeout(5000);
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");

                    org.json.JSONObject jsonPayload = new org.json.JSONObject();
                    jsonPayload.put("token", "YOUR_PUSHPLUS_TOKEN");
                    jsonPayload.put("title", key);
                    jsonPayload.put("content", name);

                    // A null or empty detail falls back to the txt template, and channel is only
                    // sent when the payload string is non-empty.
                    if (detail != null && !detail.isEmpty()) {
                        jsonPayload.put("template", detail);
                    } else {
                        jsonPayload.put("template", "txt");
                    }
                    String channelVal = (String) this.payload;
                    if (channelVal != null && !channelVal.isEmpty()) {
                        jsonPayload.put("channel", channelVal);
                    }

                    byte[] data = jsonPayload.toString().getBytes("UTF-8");
                    // The length is taken from the UTF-8 bytes, not the string length, so
                    // multi-byte characters in title or content are counted correctly.
                    connection.setFixedLengthStreamingMode(data.length);

                    try (OutputStream os = connection.getOutputStream()) {
                        os.write(data);
                    }

                    int responseCode = connection.getResponseCode();
                    AppLog.info("ActivationManager", "PushPlus send response code: " + responseCode);
                } catch (Throwable t) {
                    AppLog.exception("ActivationManager", "Failed to send PushPlus notification", t);
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
                break;
            case 1:
                ((HudManager) target).applyMediaCover((Bitmap) payload, key, name, detail);
                break;
            case 2: {
                FlymeMediaBridge coverBridge = (FlymeMediaBridge) target;
                String chain = key;
                Bitmap cover = (Bitmap) payload;
                String coverTitle = name;
                String coverArtist = detail;
                // If the audio source changed to another app after the cover was requested, the
                // cover is dropped and the current package, or the query error text, is logged
                // instead.
                if (!FlymeMediaBridge.isFlymeSourceActive()) {
                    StringBuilder message = LogHelper.build(
                            "Drop Flyme cover callback because source is no longer Flyme: chain=", chain, ", currentPkg=");
                    String currentPackage;
                    try {
                        currentPackage = GeelyOneOsAudioSourceManager.getInstance().getCurrentAppSourcePackageName();
                    } catch (Throwable t) {
                        currentPackage = "query_failed:" + t.getMessage();
                    }
                    AppLog.debug("FlymeMediaBridge", message.append(currentPackage).toString());
                } else {
                    FlymeMediaCallback callback = coverBridge.callback;
                    if (callback != null) {
                        // Callback exceptions are caught so a failing consumer still lets the log
                        // line below run.
                        try {
                            callback.onFlymeCover(cover, coverTitle, coverArtist);
                        } catch (Throwable t) {
                            AppLog.exception("FlymeMediaBridge", "Flyme cover callback failed", t);
                        }
                    }
                    AppLog.info("FlymeMediaBridge", chain + ": title=" + coverTitle);
                }
                break;
            }
            case 3:
                // With the arguments CoverUpdateTask posts, these locals hold the URL, media id,
                // title and artist, so updateCover receives them in the same order CoverUpdateTask
                // uses for a cached cover.
                FlymeMediaBridge bridge = (FlymeMediaBridge) target;
                final String artworkUri = key;
                final String cachedTitle = name;
                final String cachedArtist = detail;
                final String cachedAlbum = (String) payload;
                try {
                    Bitmap bitmap = bridge.loadArtwork(artworkUri);
                    if (bitmap != null) {
                        // Bitmaps over 100000 bytes and wider than 200 pixels are scaled to 200
                        // wide, keeping the aspect ratio: an 800x600 image has ratio 1.333 and
                        // becomes 200x150. Scaling errors are ignored and the original bitmap is
                        // kept.
                        if (bitmap.getByteCount() > 100000) {
                            try {
                                float ratio = (float) bitmap.getWidth() / (float) bitmap.getHeight();
                                int targetHeight = (int) (200.0F / ratio);
                                if (200 < bitmap.getWidth()) {
                                    bitmap = Bitmap.createScaledBitmap(bitmap, 200, targetHeight, true);
                                }
                            } catch (Throwable e2) {
                            }
                        }
                    }
                    if (bitmap != null) {
                        // The URL and bitmap are cached so CoverUpdateTask can reuse them when the
                        // same URL arrives again.
                        bridge.lastArtworkUrl = artworkUri;
                        bridge.lastCover = bitmap;
                        bridge.updateCover(cachedTitle, artworkUri, cachedArtist, cachedAlbum, bitmap);
                    }
                } finally {
                    // The pending marker is cleared only if it still names this URL, so a newer
                    // download queued meanwhile keeps its marker; it is cleared even when loading
                    // throws.
                    if (artworkUri.equals(bridge.pendingArtworkDownloadUri)) {
                        bridge.pendingArtworkDownloadUri = null;
                    }
                }
                break;
            case 4:
                MediaNotificationListener listener = (MediaNotificationListener) target;
                // For this kind key is the artwork URL, name the media package, detail the title
                // and payload the active package name.
                String activePackageName = (String) payload;

                String urlStr = key;
                Bitmap downloaded = HudLayouts.downloadBitmap(urlStr);

                if (downloaded != null) {
                    // Same 200-pixel downscale rule as kind 3, but scaling errors are logged here.
                    if (downloaded.getByteCount() > 100000) {
                        try {
                            float ratio = (float) downloaded.getWidth() / (float) downloaded.getHeight();
                            int targetHeight = (int) (200.0F / ratio);
                            if (200 < downloaded.getWidth()) {
                                downloaded = Bitmap.createScaledBitmap(downloaded, 200, targetHeight, true);
                            }
                        } catch (Exception e2) {
                            AppLog.exception("MediaNotificationListener", "Failed to scale artwork", e2);
                        }
                    }

                    listener.fallbackArtwork = downloaded;
                    listener.cachedArtworkUrl = urlStr;

                    AppLog.info("MediaNotificationListener", "HTTP artwork downloaded and scaled: " + (downloaded != null ? downloaded.getByteCount() : 0) + " bytes");

                    String pkgArt = name;
                    String titArt = detail;
                    MediaNotificationListener.logDirectCall("APP_COVER_HTTP", "targetPkg=" + listener.getPackageName() + ", mediaPkg=" + pkgArt + ", title=" + titArt + ", uri=" + urlStr + ", scaledBytes=" + (downloaded != null ? downloaded.getByteCount() : 0));
                    HudMediaUpdateDispatcher.instance.dispatchCover(downloaded, pkgArt, titArt, activePackageName);
                    AppLog.info("MediaNotificationListener", "Dispatch Media Cover Update (HTTP download)");
                }

                // Unlike the success path, this runs even when the download returned null, so a
                // failed URL can be requested again.
                if (urlStr.equals(listener.pendingArtworkUrl)) {
                    listener.pendingArtworkUrl = null;
                }
                break;
            default:
                ((AppClickListener) target).submitLyrics(key, name, detail, (String) payload);
                break;
        }
    }
}
