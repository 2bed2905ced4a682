package app.net;

import android.net.TrafficStats;

import app.lyric.CompatHostnameVerifier;

import java.net.HttpURLConnection;

import javax.net.ssl.HttpsURLConnection;

/** Prepares a lyric provider's connection: traffic tag for the thread, host check limited to its hosts. */
public final class ConnectionTagger {
    private ConnectionTagger() {
    }

    public static void tag(HttpURLConnection connection, String providerName) {
        if (connection == null) return;
        try {
            TrafficStats.setThreadStatsTag(providerName != null ? providerName.hashCode() : 0);
        } catch (Throwable ignored) {
        }
        if (connection instanceof HttpsURLConnection) {
            ((HttpsURLConnection) connection).setHostnameVerifier(new CompatHostnameVerifier(providerName));
        }
    }
}
