// Stand-in for LRCLIB (https://lrclib.net, not served here): /api/get answers the exact track
// (title and artist ignoring case, duration within 2 s when given) or 404; /api/search lists the
// tracks whose title contains the query or is contained in it (and the artist likewise, when
// given). Tracks come from the data file, a JSON array of LRCLIB records.
package hosts;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class LrclibServer extends LocalHttpServer {
    public static final Path DATA = Paths.get("stubs", "data", "lrclib.json");

    public LrclibServer() {
        this(DATA);
    }

    public LrclibServer(Path dataFile) {
        super(dataFile);
    }

    @Override
    public String[] hosts() {
        return new String[] {"lrclib.net"};
    }

    public JSONArray tracks() {
        try {
            String text = readData();
            return text.trim().isEmpty() ? new JSONArray() : new JSONArray(text);
        } catch (JSONException e) {
            return new JSONArray();
        }
    }

    static boolean near(String a, String b) {
        return a.contains(b) || b.contains(a);
    }

    @Override
    protected void handle(HttpExchange exchange, Map<String, String> params) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String track = lower(params.get("track_name"));
        String artist = lower(params.get("artist_name"));
        JSONArray tracks = tracks();
        if ("/api/get".equals(path)) {
            String duration = params.get("duration");
            for (int i = 0; i < tracks.length(); i++) {
                JSONObject t = tracks.optJSONObject(i);
                if (t == null || !lower(t.optString("trackName")).equals(track)
                        || !lower(t.optString("artistName")).equals(artist)) {
                    continue;
                }
                // Duration is checked only when the request gives one, and album_name is never
                // read; LRCLIB's /api/get requires track_name, artist_name, album_name and
                // duration.
                if (duration != null && !duration.isEmpty()
                        && Math.abs(t.optDouble("duration", 0) - Double.parseDouble(duration)) > 2) {
                    continue;
                }
                send(exchange, 200, t.toString());
                return;
            }
            send(exchange, 404, "{\"code\":404,\"name\":\"TrackNotFound\",\"message\":\"Failed to find specified track\"}");
        } else if ("/api/search".equals(path)) {
            if (track.isEmpty()) {
                // q is matched against the track title only, while LRCLIB matches q against the
                // title, artist and album.
                track = lower(params.get("q"));
            }
            JSONArray hits = new JSONArray();
            for (int i = 0; i < tracks.length(); i++) {
                JSONObject t = tracks.optJSONObject(i);
                if (t == null || track.isEmpty() || !near(lower(t.optString("trackName")), track)) {
                    continue;
                }
                if (!artist.isEmpty() && !near(lower(t.optString("artistName")), artist)) {
                    continue;
                }
                hits.put(t);
            }
            send(exchange, 200, hits.toString());
        } else {
            send(exchange, 404, "{\"code\":404,\"name\":\"NotFound\",\"message\":\"Not found\"}");
        }
    }
}
