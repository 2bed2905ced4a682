// Stand-in for QQ Music's c.y.qq.com (not served here): fcg_play_single_song answers the song
// (with its mid) for a numeric songid, fcg_query_lyric_new the lyric for a songmid (plain text, as
// nobase64=1 asks). Songs come from the data file: {"songs":[{"id","mid","name","singer","lyric"}]}.
package hosts;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class QqMusicServer extends LocalHttpServer {
    public static final Path DATA = Paths.get("stubs", "data", "qqmusic.json");

    public QqMusicServer() {
        this(DATA);
    }

    public QqMusicServer(Path dataFile) {
        super(dataFile);
    }

    @Override
    public String[] hosts() {
        return new String[] {"c.y.qq.com"};
    }

    public JSONArray songs() {
        try {
            String text = readData();
            JSONArray songs = text.trim().isEmpty() ? null : new JSONObject(text).optJSONArray("songs");
            return songs != null ? songs : new JSONArray();
        } catch (JSONException e) {
            return new JSONArray();
        }
    }

    @Override
    protected void handle(HttpExchange exchange, Map<String, String> params) throws IOException {
        String path = exchange.getRequestURI().getPath();
        JSONArray songs = songs();
        try {
            if (path.endsWith("/fcg_play_single_song.fcg")) {
                JSONArray data = new JSONArray();
                for (int i = 0; i < songs.length(); i++) {
                    JSONObject s = songs.getJSONObject(i);
                    if (s.optString("id").equals(params.get("songid"))) {
                        data.put(new JSONObject().put("id", s.optLong("id")).put("mid", s.optString("mid"))
                                .put("name", s.optString("name"))
                                .put("singer", new JSONArray().put(new JSONObject().put("name", s.optString("singer")))));
                    }
                }
                send(exchange, 200, new JSONObject().put("code", 0).put("data", data).toString());
            } else if (path.endsWith("/fcg_query_lyric_new.fcg")) {
                for (int i = 0; i < songs.length(); i++) {
                    JSONObject s = songs.getJSONObject(i);
                    if (s.optString("mid").equals(params.get("songmid"))) {
                        // The nobase64 parameter is never read, so the lyric always comes back as
                        // plain text; the QQ Music endpoint returns it base64-encoded unless
                        // nobase64=1 is sent.
                        send(exchange, 200, new JSONObject().put("retcode", 0).put("code", 0).put("subcode", 0)
                                .put("lyric", s.optString("lyric")).put("trans", "").toString());
                        return;
                    }
                }
                send(exchange, 200, "{\"retcode\":-1901,\"code\":-1901,\"subcode\":-1901}");
            } else {
                send(exchange, 404, "{\"code\":404}");
            }
        } catch (JSONException e) {
            send(exchange, 500, "{\"code\":500}");
        }
    }
}
