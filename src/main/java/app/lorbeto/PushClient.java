/*
 * Sends notification messages to a web push service over HTTPS, using a token and event switches
 * kept in the "push_settings" shared preferences. getInstance creates one process-wide instance
 * lazily, and that instance loads the settings once; this code does not reread them later.
 * sendIfEnabled and sendAsync hand the title and content to a PushSendTask. Its background work
 * calls postMessage, which builds the JSON body, POSTs it and turns the reply into a PushResult
 * through parseResponse. Network and parse errors end as failed PushResults rather than
 * exceptions.
 */
package app.lorbeto;

import android.content.Context;
import android.content.SharedPreferences;

import app.callbacks.FlymeListener;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public final class PushClient {
    private static final String API_URL = "https://www.pushplus.plus/send";
    private static final String TAG = "WeChatNotification";
    public static volatile PushClient instance;
    /**
     * The event flags are loaded from preferences, but this class checks only masterSwitch and
     * token.
     */
    public boolean engineOffEvent;
    public boolean ignitionEvent;
    public boolean bootEvent = false;
    public boolean masterSwitch = false;
    public boolean parkingEvent = false;
    public String token = "";
    public final SharedPreferences prefs;

    public PushClient(Context context) {
        this.engineOffEvent = false;
        this.ignitionEvent = false;
        // Uses the application context, so the singleton does not keep a reference to the context
        // passed in.
        this.prefs = context.getApplicationContext().getSharedPreferences("push_settings", Context.MODE_PRIVATE);
        this.token = this.prefs.getString("token", "");
        this.masterSwitch = this.prefs.getBoolean("master_switch", false);
        this.bootEvent = this.prefs.getBoolean("boot_event", false);
        this.ignitionEvent = this.prefs.getBoolean("ignition_event", false);
        this.parkingEvent = this.prefs.getBoolean("parking_event", false);
        this.engineOffEvent = this.prefs.getBoolean("engine_off_event", false);

        // Logs only whether a token is set, not the token itself.
        AppLog.info("WeChatNotification", "Push config loaded: master=" + masterSwitch + ", token=" + !token.isEmpty());
    }

    public static PushClient getInstance(Context context) {
        // Double-checked locking: volatile on instance lets threads that skip the synchronized
        // block see a fully built object. The first call's context is the one used; later contexts
        // are ignored.
        if (instance == null) {
            synchronized (PushClient.class) {
                if (instance == null) {
                    instance = new PushClient(context);
                }
            }
        }
        return instance;
    }

    public static String escapeJson(String str) {
        if (str == null) {
            return "";
        }
        // Backslashes are doubled first so that the escapes added after them are not doubled
        // again: a"b followed by a newline becomes a\"b\n. Only these five characters are escaped.
        return str.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r").replace("\t", "\\t");
    }

    public static PushResult parseResponse(String str) {
        try {
            JSONObject json = new JSONObject(str);
            // A missing or non-integer code gives -1, which counts as failure.
            int optInt = json.optInt("code", -1);
            String optString = json.optString("msg", null);
            // Only code 200 counts as success, and its message is left null.
            if (optInt == 200) {
                return new PushResult(200, null, true);
            }
            String errorMsg = optString;
            // When msg is absent, a fixed fallback text takes its place.
            if (errorMsg == null) {
                errorMsg = "\u54cd\u5e94\u5931\u8d25";
            }
            return PushResult.failure(optInt, errorMsg);
        }
         catch (JSONException e) {
            AppLog.warn(TAG, "Failed to parse JSON response: " + str);
            return PushResult.failure(-1, "\u54cd\u5e94\u89e3\u6790\u5931\u8d25");
        }
    }

    public static PushResult postMessage(PushClient client, String title, String content) {
        try {
            HttpURLConnection connection = (HttpURLConnection)new URL(API_URL).openConnection();
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            connection.setRequestProperty("Accept", "application/json");
            connection.setDoOutput(true);
            // Connect and read each time out after 10 seconds; a timeout surfaces as
            // SocketTimeoutException below.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);

            // The body is built by hand, so each value goes through escapeJson to keep the JSON
            // valid.
            String postData = "{\"token\":\"" + escapeJson(client.token) + "\",\"title\":\"" + escapeJson(title) + "\",\"content\":\"" + escapeJson(content) + "\"}";
            OutputStream output = connection.getOutputStream();
            try {
                byte[] data = postData.getBytes("utf-8");
                output.write(data, 0, data.length);
            }
            catch (Throwable t) {
                if (output != null) {
                    try {
                        output.close();
                    }
                    catch (Throwable closeError) {
                        t.addSuppressed(closeError);
                    }
                }
                throw t;
            }
            if (output != null) {
                output.close();
            }
            int responseCode = connection.getResponseCode();
            AppLog.info(TAG, "Push notification with title" + title + "sent, response code: " + responseCode);
            // Only HTTP 200 leads to reading and parsing the body; the service's own code in that
            // body still decides success.
            if (responseCode == 200) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "utf-8"));
                try {
                    StringBuilder builder = new StringBuilder();
                    while (true) {
                        String line = reader.readLine();
                        if (line == null)
                            break;
                        // Lines are trimmed and joined with no separator, which is enough for JSON
                        // whose line breaks fall between tokens.
                        builder.append(line.trim());
                    }
                    PushResult result = parseResponse(builder.toString());
                    if (!result.success) {
                        AppLog.warn(TAG, "Push notification response indicates failure: " + builder.toString());
                    }
                    return result;
                }
                finally {
                    reader.close();
                }
            }
            else {
                // For any other status, the error body is appended to the status text when it can
                // be read; a null or unreadable error stream is ignored, and the status alone is
                // returned.
                String errorMsg = "HTTP\u9519\u8bef: " + responseCode;
                try {
                    BufferedReader errorReader = new BufferedReader(new InputStreamReader(connection.getErrorStream(), "utf-8"));
                    try {
                        StringBuilder errorBuilder = new StringBuilder();
                        while (true) {
                            String line = errorReader.readLine();
                            if (line == null)
                                break;
                            errorBuilder.append(line.trim());
                        }
                        if (errorBuilder.length() > 0) {
                            errorMsg = errorMsg + " - " + errorBuilder.toString();
                        }
                    }
                    finally {
                        errorReader.close();
                    }
                }
                catch (Exception e) {
                }
                AppLog.warn(TAG, "Push notification HTTP error: " + responseCode);
                return PushResult.failure(responseCode, errorMsg);
            }
        }
        catch (SocketTimeoutException e) {
            AppLog.warn(TAG, "Push notification timeout");
            return PushResult.failure(-1, "\u8fde\u63a5\u8d85\u65f6");
        }
        catch (IOException e) {
            AppLog.warn(TAG, "Push notification IO error: " + e.getMessage());
            return PushResult.failure(-1, "IO\u9519\u8bef: " + e.getMessage());
        }
        catch (Exception e) {
            AppLog.error(TAG, "Push notification error", e);
            String errorMsg = e.getMessage();
            if (errorMsg == null) {
                errorMsg = "\u672a\u77e5\u9519\u8bef";
            }
            return PushResult.failure(-1, errorMsg);
        }
    }

    public void sendAsync(String title, String content, FlymeListener callback, boolean retry) {
        // Prefixes the content with the local send time, such as "[14:03:07.512] ", so repeated
        // messages differ; the title is unchanged.
        SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss.SSS", Locale.getDefault());
        String formattedTime = "[" + timeFormat.format(new Date()) + "] ";
        new PushSendTask(this, callback, retry).execute(new String[] { title, formattedTime + content });
    }

    public void sendIfEnabled(String title, String content) {
        // Skips sending when the master switch is off or no token is stored; otherwise it sends
        // with retries and no callback.
        if (!this.masterSwitch || this.token.isEmpty()) {
            AppLog.debug(TAG, "Push notification disabled, skipping: " + title);
        } else {
            sendAsync(title, content, null, true);
        }
    }
}
