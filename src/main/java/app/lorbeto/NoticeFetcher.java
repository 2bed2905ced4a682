package app.lorbeto;

import android.os.Handler;
import android.os.Looper;
import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

import androidx.activity.d_2;
import app.ui.TaskRunnable;

/**
 * Reads the shared notice page: the notice text and the update offered (d_2 kinds 19 and 20 do
 * the parsing work on executor; results reach the listeners on the main thread).
 */
public final class NoticeFetcher {
    public static final String PAGE_URL = "https://notice.example/share";
    private static final Pattern HTML_CONTENT = Pattern.compile("\"html_content\"\\s*:\\s*(\"(?:[^\"\\\\]|\\\\.)*\")");

    public final int kind;
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /** Guards cachedValue and fetching (an update-info fetch is running). */
    public final Object lock = new Object();
    public boolean fetching;
    public UpdateInfo cachedValue;
    public final List<NoticeListener> listeners = new ArrayList<>();

    public NoticeFetcher(int kind) {
        this.kind = kind;
    }

    public static void logDebug(String message) {
        AppLog.d("NoticeFetcher", message);
    }

    /** Hands the listener the update info: the cached one, or the result of a fetch. */
    public void fetchUpdateInfo(NoticeListener listener) {
        Handler handler = mainHandler;
        synchronized (lock) {
            if (cachedValue != null) {
                handler.post(new TaskRunnable(listener, 18, cachedValue));
                return;
            }
            listeners.add(listener);
            if (fetching) return;
            fetching = true;
        }
        executor.execute(new d_2(19, this));
    }

    public void notifySuccess(UpdateInfo info) {
        mainHandler.post(new TaskRunnable(takeListeners(), 19, info));
    }

    public void notifyError(String error) {
        mainHandler.post(new TaskRunnable(takeListeners(), 20, error));
    }

    private List<NoticeListener> takeListeners() {
        synchronized (lock) {
            List<NoticeListener> taken = new ArrayList<>(listeners);
            listeners.clear();
            return taken;
        }
    }

    /** The page's body, or null when it can't be read. */
    public String getPageContent() {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(PAGE_URL).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(15000);
            if (connection.getResponseCode() != 200) {
                logDebug("Page request failed: HTTP " + connection.getResponseCode());
                return null;
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) out.write(buffer, 0, n);
                return out.toString(StandardCharsets.UTF_8.name());
            }
        } catch (IOException e) {
            AppLog.w("NoticeFetcher", "Page request failed: " + e.getMessage());
            return null;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /** The page's html_content string (the note's body), unescaped; null when missing. */
    public static String extractHtmlContent(String page) {
        if (page == null) return null;
        Matcher matcher = HTML_CONTENT.matcher(page);
        if (!matcher.find()) return null;
        try {
            return new JSONObject("{\"v\":" + matcher.group(1) + "}").getString("v");
        } catch (Exception e) {
            return null;
        }
    }

    /** The value of a "name: value" line of the note (a full-width colon or = works too). */
    public static String extractField(String html, String name) {
        if (html == null) return null;
        String text = Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY).toString();
        Matcher matcher = Pattern.compile("(?m)^\\s*" + Pattern.quote(name) + "\\s*[:：=][ \\t]*(.*?)\\s*$").matcher(text);
        return matcher.find() ? matcher.group(1) : null;
    }

    /** The update the page offers; null without a version and a link. */
    public static UpdateInfo parseUpdateInfo(String page) {
        return parseUpdateInfo(extractHtmlContent(page), "");
    }

    /** The update under the given field prefix ("" for the app, "adapter_" for the card adapter). */
    public static UpdateInfo parseUpdateInfo(String html, String prefix) {
        String version = extractField(html, prefix + "version");
        String link = extractField(html, prefix + "link");
        if (version == null || version.isEmpty() || link == null || link.isEmpty()) return null;
        UpdateInfo info = new UpdateInfo();
        info.version = version;
        info.link = link;
        info.md5 = extractField(html, prefix + "md5");
        String notes = extractField(html, prefix + "notes");
        info.releaseNotes = notes == null ? null : notes.replace("\\n", "\n");
        info.forceUpdate = "true".equalsIgnoreCase(extractField(html, prefix + "force"));
        info.grayTag = extractField(html, prefix + "gray");
        info.grayRelease = info.grayTag != null && !info.grayTag.isEmpty();
        return info;
    }
}
