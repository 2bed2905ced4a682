/*
 * Serves the current media state, read-only, as a one-row cursor. query accepts only the contract
 * URI. It reads one snapshot from ConnectionTagger.getNowPlaying and fills each requested column
 * from that snapshot, using defaults when no media is present. It then asks its own package to
 * broadcast the media state again, so clients can refresh. Inserts, updates and deletes change
 * nothing.
 */
package cn.velmetra.bridge;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import app.media.MediaInfo;

import nowplaying.ConnectionTagger;
import nowplaying.NowPlayingContract;

public class NowPlayingProvider extends ContentProvider {

    @Override
    public final boolean onCreate() {
        return true;
    }

    @Override
    public final Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // 返回当前播放信息的单行游标
        if (uri == null) {
            return null;
        }

        // Any other URI, like a null one, gets a null cursor instead of an error.
        if (!NowPlayingContract.CONTENT_URI.equals(uri)) {
            return null;
        }

        // The snapshot is read only once, so all columns in the row describe the same state.
        MediaInfo info = ConnectionTagger.getNowPlaying();
        var playing = info != null && info.playing;
        // 0 = 播放中, 1 = 暂停, 2 = 无媒体
        var playState = playing ? 0 : (info != null ? 1 : 2);
        // A null projection falls back to the default columns. Unknown column names are not
        // rejected; they get a null value.
        var projectionColumns = projection != null ? projection : NowPlayingContract.DEFAULT_PROJECTION;

        var cursor = new MatrixCursor(projectionColumns);
        var row = new Object[projectionColumns.length];
        // Values are placed in projection order, so the row matches the requested column order.
        for (int i = 0; i < projectionColumns.length; i++) {
            var column = projectionColumns[i];
            Object value = null;

            if ("_id".equals(column)) {
                // There is only ever one row, so its id is fixed at 1.
                value = 1;
            } else if ("media_id".equals(column)) {
                value = info != null && info.mediaId != null ? info.mediaId : "";
            } else if ("title".equals(column)) {
                value = info != null && info.title != null ? info.title : "";
            } else if ("artist".equals(column)) {
                value = info != null && info.artist != null ? info.artist : "";
            } else if ("album".equals(column)) {
                value = info != null && info.album != null ? info.album : "";
            } else if ("is_playing".equals(column)) {
                value = playing ? 1 : 0;
            } else if ("play_state".equals(column)) {
                value = playState;
            } else if ("duration_ms".equals(column)) {
                // Negative durations and positions are clamped to 0.
                value = info != null ? Math.max(info.durationMs, 0L) : 0L;
            } else if ("position_ms".equals(column)) {
                value = info != null ? Math.max(info.positionMs, 0L) : 0L;
            } else if ("album_cover_uri".equals(column)) {
                value = info != null && info.artUri != null ? info.artUri.toString() : "";
            } else if ("is_favored".equals(column)) {
                // Favourites are always reported as unsupported and not favoured.
                value = 0;
            } else if ("is_favor_supported".equals(column)) {
                value = 0;
            } else if ("package".equals(column)) {
                // When the package is unknown, a fixed package name is returned instead of an
                // empty string.
                value = info != null && info.packageName != null ? info.packageName : "io.dushu.car";
            }

            row[i] = value;
        }
        cursor.addRow(row);

        // 请求重新广播媒体状态，使客户端保持最新
        var context = getContext();
        if (context != null) {
            context = context.getApplicationContext();
            var appContext = context;
            // The broadcast is sent after the row is built, so this cursor shows the state from
            // before any rebroadcast. setPackage limits delivery to this app.
            var intentRebroadcast = new Intent("cn.velmetra.ACTION_REQUEST_MEDIA_REBROADCAST");
            intentRebroadcast.setPackage(appContext.getPackageName());
            appContext.sendBroadcast(intentRebroadcast);
        }

        return cursor;
    }

    @Override
    public final String getType(Uri uri) {
        // The item MIME type is returned only for the contract URI; every other URI gets null.
        return NowPlayingContract.CONTENT_URI.equals(uri)
                ? "vnd.android.cursor.item/vnd.cn.velmetra.media.now_playing"
                : null;
    }

    @Override
    public final Uri insert(Uri uri, ContentValues values) {
        // Writes are not supported: insert returns null, and delete and update report 0 rows.
        return null;
    }

    @Override
    public final int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public final int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

}
