/*
 * Holds one snapshot of the media being played: package and track text, cover art, play state,
 * duration, position and lyric text. It travels between components as a Parcelable. writeToParcel
 * and createFromParcel handle the fields in the same order, so a new field must go in at the same
 * position in both. The transient art fields only cache computeArtHash and are never parcelled.
 * differsFrom compares just title, artist and art, while copy returns a snapshot without the
 * bitmap that keeps every other parcelled field.
 */
package app.media;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.nio.ByteBuffer;
import java.util.Objects;
import java.util.zip.CRC32;

/**
 * 媒体信息载体类
 * 包含当前播放音乐的所有元数据
 */
public final class MediaInfo implements Parcelable {
    public String packageName;
    public String mediaId;
    public String title;
    public String artist;
    public String album;
    public Bitmap art;
    public Uri artUri;
    public boolean playing;
    public long durationMs;
    public long positionMs;
    public String lyricSource;
    public String lyric;
    /**
     * Wall-clock time at which positionMs was read; the HUD extrapolates the position from it
     * while playing. The ten-argument constructor stamps it with createdAt.
     */
    public long positionUpdateTime;
    public String appName;
    /** Lyric line captured from the player's log output, shown as plain text. */
    public String logcatLyric;

    /**
     * These fields are the cache key for computeArtHash: the generation id, width and height of
     * the last bitmap hashed; -1 and an empty hash mean nothing is cached.
     */
    public transient int artGenerationId = -1;
    public transient int artWidth = -1;
    public transient int artHeight = -1;
    public transient String artHash = "";
    /**
     * Milliseconds since the epoch. The no-argument and ten-argument constructors stamp it with
     * the current time, copy and the parcel creator overwrite it with the source value, and the
     * int constructor leaves it 0.
     */
    public long createdAt;

    public MediaInfo() {
        this.createdAt = System.currentTimeMillis();
    }

    public MediaInfo(String packageName, String title, String artist, String album, 
                     Bitmap art, Uri artUri, boolean playing, String mediaId,
                     long durationMs, long positionMs) {
        this.packageName = packageName;
        this.mediaId = mediaId;
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.art = art;
        this.artUri = artUri;
        this.playing = playing;
        this.durationMs = durationMs;
        this.positionMs = positionMs;
        this.createdAt = System.currentTimeMillis();
        this.positionUpdateTime = this.createdAt;
    }

    /**
     * 计算封面位图像素的 CRC32 哈希（按位图代数和尺寸缓存），网络封面返回空串
     */
    public String computeArtHash() {
        if (art == null) return "";
        // Art tied to an http or https URI gets no hash, the same empty result as for missing art.
        if (artUri != null && (artUri.toString().startsWith("http://") || artUri.toString().startsWith("https://"))) return "";
        int gen = art.getGenerationId();
        int w = art.getWidth();
        int h = art.getHeight();
        // A bitmap's generation id changes when its pixels change, so the same id and size reuse
        // the cached hash. An empty cached hash, as left by a failed attempt, forces a new
        // computation.
        if (gen == artGenerationId && w == artWidth && h == artHeight && !TextUtils.isEmpty(artHash)) {
            return artHash;
        }
        String hash = "";
        Bitmap target = art;
        // Hardware bitmaps cannot copy out their pixels, so they are first copied to an immutable
        // ARGB_8888 bitmap; if that copy fails, empty is returned and the cache is left unchanged.
        if (target.getConfig() == Bitmap.Config.HARDWARE) {
            target = art.copy(Bitmap.Config.ARGB_8888, false);
            if (target == null) return "";
        }
        try {
            // The buffer size is rowBytes times height, which includes any row padding; a 100x100
            // ARGB_8888 bitmap with 400-byte rows needs 40,000 bytes. The hash is the CRC32 as
            // unpadded hex, at most 8 digits.
            ByteBuffer buffer = ByteBuffer.allocate(target.getRowBytes() * target.getHeight());
            target.copyPixelsToBuffer(buffer);
            CRC32 crc = new CRC32();
            crc.update(buffer.array());
            hash = Long.toHexString(crc.getValue());
        } catch (Throwable ignored) {}
        artGenerationId = gen;
        artWidth = w;
        artHeight = h;
        artHash = hash;
        return hash;
    }

    /**
     * 获取显示文本
     */
    public String getDisplayText() {
        // With no artist, the result is the title alone, or an empty string when the title is
        // null. Otherwise title and artist go on two lines, as in "Song\nBand".
        if (TextUtils.isEmpty(artist)) {
            return title == null ? "" : title;
        }
        return title + "\n" + artist;
    }

    /**
     * 元数据差异：标题、歌手与封面（不含时间）
     */
    public boolean differsFrom(MediaInfo other) {
        // null counts as different. Title and artist use Objects.equals, so null equals null. Art
        // differs when only one side has a bitmap, or when Bitmap.sameAs finds a different size,
        // config or pixels.
        if (other == null) return true;
        if (!Objects.equals(this.title, other.title)) return true;
        if (!Objects.equals(this.artist, other.artist)) return true;
        boolean thisHasArt = (this.art != null);
        boolean otherHasArt = (other.art != null);
        if (thisHasArt != otherHasArt) return true;
        if (thisHasArt) return !this.art.sameAs(other.art);
        return false;
    }

    /**
     * 创建不含封面位图的 MediaInfo 副本
     */
    public MediaInfo copy() {
        // Passing null drops the bitmap, and the copy's hash cache starts empty. The constructor's
        // fresh timestamps are then replaced, so the copy keeps the source's createdAt and
        // positionUpdateTime.
        MediaInfo copy = new MediaInfo(packageName, title, artist, album, null, artUri, playing, mediaId, durationMs, positionMs);
        copy.createdAt = this.createdAt;
        copy.lyricSource = this.lyricSource;
        copy.lyric = this.lyric;
        copy.positionUpdateTime = this.positionUpdateTime;
        copy.appName = this.appName;
        copy.logcatLyric = this.logcatLyric;
        return copy;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(packageName);
        dest.writeString(title);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeParcelable(art, flags);
        dest.writeParcelable(artUri, flags);
        dest.writeByte((byte) (playing ? 1 : 0));
        dest.writeLong(createdAt);
        dest.writeString(mediaId);
        dest.writeLong(durationMs);
        dest.writeLong(positionMs);
        dest.writeString(lyricSource);
        dest.writeString(lyric);
        dest.writeLong(positionUpdateTime);
        dest.writeString(appName);
        dest.writeString(logcatLyric);
    }

    public static final Creator<MediaInfo> CREATOR = new Creator<MediaInfo>() {
        @Override
        public MediaInfo createFromParcel(Parcel in) {
            MediaInfo info = new MediaInfo();
            info.packageName = in.readString();
            info.title = in.readString();
            info.artist = in.readString();
            info.album = in.readString();
            info.art = in.readParcelable(Bitmap.class.getClassLoader());
            info.artUri = in.readParcelable(Uri.class.getClassLoader());
            info.playing = in.readByte() != 0;
            info.createdAt = in.readLong();
            info.mediaId = in.readString();
            info.durationMs = in.readLong();
            info.positionMs = in.readLong();
            info.lyricSource = in.readString();
            info.lyric = in.readString();
            info.positionUpdateTime = in.readLong();
            info.appName = in.readString();
            info.logcatLyric = in.readString();
            return info;
        }

        @Override
        public MediaInfo[] newArray(int size) {
            return new MediaInfo[size];
        }
    };

    @Override
    public String toString() {
        // Calling computeArtHash here means that logging an info with local art may hash its
        // pixels and fill the cache.
        return "MediaInfo{" +
                "pkg='" + packageName + '\'' +
                ", mediaId='" + mediaId + '\'' +
                ", title='" + title + '\'' +
                ", artist='" + artist + '\'' +
                ", playing=" + playing +
                ", durationMs=" + durationMs +
                ", positionMs=" + positionMs +
                ", hasArt=" + (art != null) +
                ", artHash='" + computeArtHash() + '\'' +
                ", hasArtUri=" + (artUri != null) +
                ", logcatLyricLen=" + (lyric != null ? lyric.length() : 0) +
                '}';
    }

    /**
     * Leaves every field at its default value, including createdAt and positionUpdateTime at 0,
     * unlike the other constructors.
     */
    public MediaInfo(int unused) {}
}
