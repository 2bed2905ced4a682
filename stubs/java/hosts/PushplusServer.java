// Stand-in for pushplus (https://www.pushplus.plus/send, not served here): a POSTed JSON message
// is kept when its token is one of the data file's tokens (code 200), else refused (code 903).
package hosts;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PushplusServer extends LocalHttpServer {
    public static final Path DATA = Paths.get("stubs", "data", "pushplus.json");
    /** The messages accepted, in order. */
    public final List<JSONObject> messages = new CopyOnWriteArrayList<>();

    public PushplusServer() {
        super(DATA);
    }

    @Override
    public String[] hosts() {
        return new String[] {"www.pushplus.plus"};
    }

    @Override
    protected void handle(HttpExchange exchange, Map<String, String> params) throws IOException {
        if (!"/send".equals(exchange.getRequestURI().getPath())) {
            send(exchange, 404, "{}");
            return;
        }
        try {
            JSONObject message = new JSONObject(params.getOrDefault(":body", "{}"));
            JSONArray tokens = new JSONObject(readData()).optJSONArray("tokens");
            String token = message.optString("token");
            for (int i = 0; tokens != null && i < tokens.length(); i++) {
                if (!token.isEmpty() && token.equals(tokens.optString(i))) {
                    // Accepted messages only land in this list and go no further, whereas the
                    // pushplus service delivers each accepted message to its recipients.
                    messages.add(message);
                    send(exchange, 200, "{\"code\":200,\"msg\":\"请求成功\",\"data\":\"" + messages.size() + "\"}");
                    return;
                }
            }
            send(exchange, 200, "{\"code\":903,\"msg\":\"无效的用户token\"}");
        } catch (JSONException e) {
            send(exchange, 200, "{\"code\":400,\"msg\":\"请求参数错误\"}");
        }
    }
}
