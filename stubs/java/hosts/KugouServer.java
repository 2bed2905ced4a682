// Stand-in for Kugou's lyric and search hosts (not served here): krcs.kugou.com /search (lyric
// candidates for a song hash), lyrics.kugou.com /download (the LRC in Base64 for id+accesskey) and
// mobilecdn.kugou.com /api/v3/search/song (songs matching every keyword word). Songs come from
// the data file: {"songs":[{"hash","songname","singername","duration","id","accesskey","lrc"}]}.
package hosts;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class KugouServer extends LocalHttpServer {
    public static final Path DATA = Paths.get("stubs", "data", "kugou.json");

    public KugouServer() {
        this(DATA);
    }

    public KugouServer(Path dataFile) {
        super(dataFile);
    }

    @Override
    public String[] hosts() {
        return new String[] {"krcs.kugou.com", "lyrics.kugou.com", "mobilecdn.kugou.com"};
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
            if ("/search".equals(path)) {
                String hash = lower(params.get("hash"));
                JSONArray candidates = new JSONArray();
                for (int i = 0; i < songs.length(); i++) {
                    JSONObject s = songs.getJSONObject(i);
                    if (!hash.isEmpty() && hash.equals(lower(s.optString("hash")))) {
                        candidates.put(new JSONObject().put("id", s.optString("id")).put("accesskey", s.optString("accesskey"))
                                .put("song", s.optString("songname")).put("singer", s.optString("singername"))
                                .put("duration", s.optLong("duration") * 1000L));
                    }
                }
                send(exchange, 200, new JSONObject().put("status", 200).put("info", "OK").put("proposal", "")
                        .put("candidates", candidates).toString());
            } else if ("/download".equals(path)) {
                for (int i = 0; i < songs.length(); i++) {
                    JSONObject s = songs.getJSONObject(i);
                    if (s.optString("id").equals(params.get("id")) && s.optString("accesskey").equals(params.get("accesskey"))) {
                        String content = Base64.getEncoder().encodeToString(s.optString("lrc").getBytes(StandardCharsets.UTF_8));
                        send(exchange, 200, new JSONObject().put("status", 200).put("info", "OK").put("fmt", "lrc")
                                .put("charset", "utf8").put("content", content).toString());
                        return;
                    }
                }
                send(exchange, 200, new JSONObject().put("status", 404).put("info", "no lyric").toString());
            } else if ("/api/v3/search/song".equals(path)) {
                String[] words = lower(params.get("keyword")).split("\\s+");
                int size = params.containsKey("pagesize") ? Integer.parseInt(params.get("pagesize")) : 20;
                JSONArray info = new JSONArray();
                for (int i = 0; i < songs.length() && info.length() < size; i++) {
                    JSONObject s = songs.getJSONObject(i);
                    String text = lower(s.optString("songname") + " " + s.optString("singername"));
                    boolean all = words.length > 0 && !words[0].isEmpty();
                    for (String w : words) {
                        all &= text.contains(w);
                    }
                    if (all) {
                        info.put(new JSONObject().put("hash", s.optString("hash")).put("songname", s.optString("songname"))
                                .put("singername", s.optString("singername")).put("duration", s.optLong("duration")));
                    }
                }
                send(exchange, 200, new JSONObject().put("status", 1).put("errcode", 0).put("error", "")
                        .put("data", new JSONObject().put("total", info.length()).put("info", info)).toString());
            } else {
                send(exchange, 404, "{\"status\":0,\"error\":\"not found\"}");
            }
        } catch (JSONException e) {
            send(exchange, 500, "{\"status\":0,\"error\":\"bad data\"}");
        }
    }
}
