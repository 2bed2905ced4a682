package app.ui;

import android.content.Context;

import app.lorbeto.AppLog;
import app.lyric.LruMap;
import app.lyric.LyricResult;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * Per-provider lyric result cache: up to 100 hits in memory (LRU), kept in
 * files/lyric_cache_<provider>.json. Only hits are stored. R8 merged Tink's key builders under this
 * name too; their members follow the lyric ones.
 */
public final class LyricCache {
    public final String providerName;
    public final LruMap entries;
    public final File cacheFile;

    public LyricCache(Context context, String providerName) {
        this.providerName = providerName;
        this.entries = new LruMap(this, 0);
        File dir = context != null ? context.getFilesDir() : null;
        this.cacheFile = dir != null ? new File(dir, "lyric_cache_" + providerName + ".json") : null;
        load();
    }

    /** Returns the cached lyric for key under the caller's identity, or null on a miss. */
    public LyricResult get(String key, String packageName, String title, String artist) {
        if (key == null) return null;
        String[] texts;
        synchronized (entries) {
            texts = (String[]) entries.get(key);
        }
        if (texts == null) return null;
        return new LyricResult(packageName, title, artist, providerName, texts[0], texts[1], true);
    }

    public void put(String key, LyricResult result) {
        if (key == null || result == null || !result.hasLyric()) return;
        synchronized (entries) {
            entries.put(key, new String[] {result.plainText, result.syncedText});
        }
        save();
    }

    public void load() {
        if (cacheFile == null || !cacheFile.exists()) return;
        try (FileInputStream in = new FileInputStream(cacheFile)) {
            byte[] buf = new byte[(int) cacheFile.length()];
            int off = 0;
            while (off < buf.length) {
                int n = in.read(buf, off, buf.length - off);
                if (n < 0) break;
                off += n;
            }
            JSONObject root = new JSONObject(new String(buf, 0, off, StandardCharsets.UTF_8));
            Iterator<String> keys = root.keys();
            synchronized (entries) {
                while (keys.hasNext()) {
                    String k = keys.next();
                    JSONObject e = root.getJSONObject(k);
                    entries.put(k, new String[] {e.isNull("plain") ? null : e.optString("plain", null),
                            e.isNull("synced") ? null : e.optString("synced", null)});
                }
            }
        } catch (Exception e) {
            AppLog.warn("LyricCache", "Failed to load " + providerName + " cache: " + e.getMessage());
        }
    }

    public void save() {
        if (cacheFile == null) return;
        try {
            JSONObject root = new JSONObject();
            synchronized (entries) {
                for (Object o : entries.entrySet()) {
                    Map.Entry entry = (Map.Entry) o;
                    String[] texts = (String[]) entry.getValue();
                    JSONObject e = new JSONObject();
                    e.put("plain", texts[0] != null ? texts[0] : JSONObject.NULL);
                    e.put("synced", texts[1] != null ? texts[1] : JSONObject.NULL);
                    root.put((String) entry.getKey(), e);
                }
            }
            try (FileOutputStream out = new FileOutputStream(cacheFile)) {
                out.write(root.toString().getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            AppLog.warn("LyricCache", "Failed to save " + providerName + " cache: " + e.getMessage());
        }
    }

    // --- Tink's key builders (library half): AesEax/AesGcm/AesGcmSiv/AesCmac keys, AesCmac parameters ---

    public Object parameters;
    public Object keyBytes;
    public Object variantOrIdRequirement;
    public Integer keySize;
    public Integer tagSize;

    public LyricCache() {
        this.providerName = null;
        this.entries = null;
        this.cacheFile = null;
    }

    /** R8's constructor for the other builders; the marker argument is always null. */
    public LyricCache(Object marker) {
        this();
    }

    public keys.ParsedKey buildAesEaxKey() throws java.security.GeneralSecurityException {
        return new keys.ParsedKey((aead.AesEaxParams) parameters, (E0.SecretBytes) keyBytes, (Integer) variantOrIdRequirement,
                parameters == null ? -1 : ((aead.AesEaxParams) parameters).keySize);
    }

    public keys.ParsedKey buildAesGcmKey() throws java.security.GeneralSecurityException {
        return new keys.ParsedKey((aead.AesGcmParams) parameters, (E0.SecretBytes) keyBytes, (Integer) variantOrIdRequirement,
                parameters == null ? -1 : ((aead.AesGcmParams) parameters).keySize);
    }

    public keys.ParsedKey buildAesGcmSivKey() throws java.security.GeneralSecurityException {
        return new keys.ParsedKey((aead.AesGcmSivParams) parameters, (E0.SecretBytes) keyBytes, (Integer) variantOrIdRequirement,
                parameters == null ? -1 : ((aead.AesGcmSivParams) parameters).keySize);
    }

    public keys.ParsedKey buildAesCmacKey() throws java.security.GeneralSecurityException {
        return new keys.ParsedKey((adb.AesCmacParameters) parameters, (E0.SecretBytes) keyBytes, (Integer) variantOrIdRequirement,
                parameters == null ? -1 : ((adb.AesCmacParameters) parameters).keySize);
    }

    /** AES-CMAC accepts 16- and 32-byte keys. */
    public void setKeySize(int size) {
        if (size != 16 && size != 32) {
            throw new IllegalArgumentException(String.format("Invalid key size %d; only 128-bit and 256-bit are supported", size));
        }
        this.keySize = size;
    }

    /** AES-CMAC tags are 10 to 16 bytes. */
    public void setTagSize(int size) {
        if (size < 10 || size > 16) {
            throw new IllegalArgumentException("Invalid tag size for AesCmacParameters: " + size);
        }
        this.tagSize = size;
    }

    public adb.AesCmacParameters buildAesCmacParameters() throws java.security.GeneralSecurityException {
        if (keySize == null) {
            throw new java.security.GeneralSecurityException("key size not set");
        }
        if (tagSize == null) {
            throw new java.security.GeneralSecurityException("tag size not set");
        }
        if (variantOrIdRequirement == null) {
            throw new java.security.GeneralSecurityException("variant not set");
        }
        return new adb.AesCmacParameters(keySize, tagSize, (adb.AesCmacParameters.Variant) variantOrIdRequirement);
    }
}
