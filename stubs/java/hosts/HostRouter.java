// Stand-in for DNS (not served here): sends the app's http/https requests for routed hosts to a
// local stand-in server on 127.0.0.1, so the app keeps its URLs. Other hosts go out unchanged.
// The factory is JVM-wide and set once; the routes live in system properties so that every
// Robolectric sandbox shares them.
package hosts;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.Locale;

public final class HostRouter {
    private static final String INSTALLED = "hostrouter.installed";
    private static final String PREFIX = "hostrouter.route.";

    private HostRouter() {
    }

    /** Sends host (any scheme, any port) to http://127.0.0.1:port from now on. */
    public static void route(String host, int port) {
        install();
        System.setProperty(PREFIX + host.toLowerCase(Locale.ROOT), String.valueOf(port));
    }

    public static void unroute(String host) {
        System.clearProperty(PREFIX + host.toLowerCase(Locale.ROOT));
    }

    public static int portOf(String host) {
        String port = host != null ? System.getProperty(PREFIX + host.toLowerCase(Locale.ROOT)) : null;
        return port != null ? Integer.parseInt(port) : -1;
    }

    public static synchronized void install() {
        if (System.getProperty(INSTALLED) != null) {
            return;
        }
        try {
            // Made before the factory is set, so they keep the JDK's own handlers; a URL built
            // against one of them as context reuses its handler.
            URL http = new URL("http://127.0.0.1/");
            URL https = new URL("https://127.0.0.1/");
            URL.setURLStreamHandlerFactory(protocol -> "http".equals(protocol) ? new Handler(http, http)
                    : "https".equals(protocol) ? new Handler(https, http) : null);
            System.setProperty(INSTALLED, "1");
        } catch (MalformedURLException e) {
            throw new IllegalStateException(e);
        }
    }

    static final class Handler extends URLStreamHandler {
        final URL direct;
        final URL local;

        Handler(URL direct, URL local) {
            this.direct = direct;
            this.local = local;
        }

        @Override
        protected URLConnection openConnection(URL u) throws IOException {
            return openConnection(u, null);
        }

        @Override
        protected URLConnection openConnection(URL u, Proxy proxy) throws IOException {
            int port = portOf(u.getHost());
            URL target = port > 0 ? new URL(local, "http://127.0.0.1:" + port + u.getFile())
                    : new URL(direct, u.toExternalForm());
            return proxy != null ? target.openConnection(proxy) : target.openConnection();
        }

        @Override
        protected int getDefaultPort() {
            return direct.getDefaultPort();
        }
    }
}
