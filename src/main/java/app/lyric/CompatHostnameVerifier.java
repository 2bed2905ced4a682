/*
 * Checks an HTTPS hostname in two steps. First, the lowercased name must equal one of the listed
 * lyric-service domains or end with a dot plus one of them. Second, the platform default
 * HostnameVerifier must also accept the name as passed against the session's certificate. A null
 * or empty name is rejected at once, and only accepted names are logged, tagged with providerName.
 */
package app.lyric;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import app.lorbeto.AppLog;

/**
 * Accepts a hostname from this list: lrclib.net, qq.com, kugou.com, kugou.com.cn, kugou.com.hk and
 * their subdomains. The certificate in the SSL session must also match the hostname.
 */
public final class CompatHostnameVerifier implements HostnameVerifier {

    private static final String TAG = "LyricNetworkCompat";
    private static final String LRCLIB_HOST = "lrclib.net";
    public final String providerName;

    public CompatHostnameVerifier(String providerName) {
        this.providerName = providerName;
    }

    @Override
    public final boolean verify(String hostname, SSLSession session) {
        if (hostname == null || hostname.isEmpty()) {
            return false;
        }

        // Only the allow-list check uses this lowercased copy; the default verifier still receives
        // the hostname exactly as passed.
        String host = hostname.toLowerCase();
        boolean allow = isAllowedHost(host)
                && HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
        if (allow) {
            AppLog.debug(TAG, "[LYRIC_SSL_COMPAT] provider=" + providerName
                    + ", allow hostname=" + hostname);
        }
        return allow;
    }

    private static boolean isAllowedHost(String host) {
        // The suffix checks include the leading dot, so "api.lrclib.net" passes while
        // "xlrclib.net" does not.
        return host.equals(LRCLIB_HOST)
                || host.endsWith("." + LRCLIB_HOST)
                || host.equals("y.qq.com")
                || host.endsWith(".y.qq.com")
                || host.equals("qq.com")
                || host.endsWith(".qq.com")
                || host.equals("kugou.com")
                || host.endsWith(".kugou.com")
                || host.equals("kugou.com.cn")
                || host.endsWith(".kugou.com.cn")
                || host.equals("kugou.com.hk")
                || host.endsWith(".kugou.com.hk");
    }
}
