/*
 * Keeps the app's settings as string pairs in config.properties under the app's files directory,
 * loaded once when init builds the single instance. Getters parse on every read and fall back to
 * the caller's default, and each setter rewrites the whole file at once. Every read and write
 * locks the instance, so the map and the file change together. getInstance returns null until init
 * has run with a non-null context.
 */
package cn.velmetra.managers;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import app.lorbeto.AppLog;

/** The app's settings: a Properties store kept in a file, read at init. */
public final class ConfigManager {

    private static final String TAG = "ConfigManager";
    private static volatile ConfigManager instance;

    private final Properties properties = new Properties();
    private final File file;

    private ConfigManager(File file) {
        this.file = file;
        load(file);
    }

    public static synchronized void init(Context context) {
        // A second call, or a null context, keeps the first instance, so the file location is
        // fixed by the first successful call.
        if (instance == null && context != null) {
            instance = new ConfigManager(new File(context.getFilesDir(), "config.properties"));
        }
    }

    public static ConfigManager getInstance() {
        return instance;
    }

    private synchronized void load(File source) {
        // A missing file leaves the map empty, so every getter returns its default.
        if (!source.exists()) return;
        try (InputStream in = new FileInputStream(source)) {
            properties.load(in);
        } catch (IOException e) {
            AppLog.e(TAG, "Failed to load " + source, e);
        }
    }

    public synchronized boolean getBoolean(String key, boolean defaultValue) {
        String value = properties.getProperty(key);
        // Parsing is lenient: only "true" in any letter case is true, so "yes" or "1" read as
        // false.
        return value == null ? defaultValue : Boolean.parseBoolean(value.trim());
    }

    public synchronized int getInt(String key, int defaultValue) {
        String value = properties.getProperty(key);
        if (value == null) return defaultValue;
        try {
            // Spaces are trimmed, so " 42 " gives 42, while "4.2" or a number beyond int range
            // gives the default.
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public synchronized String getString(String key, String defaultValue) {
        return properties.getProperty(key, defaultValue);
    }

    public void setBoolean(String key, boolean value) { setString(key, String.valueOf(value)); }

    public void setInt(String key, int value) { setString(key, String.valueOf(value)); }

    /** Sets the value and keeps it in the file at once. */
    public synchronized void setString(String key, String value) {
        // A null value deletes the key, so the next read returns the caller's default.
        if (value == null) properties.remove(key);
        else properties.setProperty(key, value);
        saveProperties();
    }

    public synchronized void saveProperties() {
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) parent.mkdirs();
        // The whole map overwrites the old file. A failed write is only logged, and the new value
        // stays in memory.
        try (OutputStream out = new FileOutputStream(file)) {
            properties.store(out, null);
        } catch (IOException e) {
            AppLog.e(TAG, "Failed to save " + file, e);
        }
    }

    /** Takes in VelmeTra/config.properties from the storage root when it changed since the last import. */
    public synchronized void importConfigIfNeeded() {
        File source = new File(new File(Environment.getExternalStorageDirectory(), "VelmeTra"), "config.properties");
        if (!source.isFile()) return;
        long modified = source.lastModified();
        // The imported file's modification time is stored as a marker, so an unchanged timestamp
        // means this file was already taken in.
        if (String.valueOf(modified).equals(properties.getProperty("config_import_time"))) return;
        // Loading merges into the current map: keys in the imported file overwrite, and keys it
        // lacks keep their values.
        load(source);
        properties.setProperty("config_import_time", String.valueOf(modified));
        saveProperties();
        AppLog.i(TAG, "Imported " + source);
    }
}
