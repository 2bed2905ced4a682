// Stand-in for the shared notice page (https://notice.example/share, not served here): answers
// /share with the page from its data file, a JSON object whose html_content holds the note
// ("notice：", "version：", "link：", "md5：" lines and the card adapter's "adapter_*" lines).
package hosts;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;

public final class NoticeServer extends LocalHttpServer {
    public static final Path DATA = Paths.get("stubs", "data", "notice.json");

    public NoticeServer() {
        super(DATA);
    }

    @Override
    public String[] hosts() {
        return new String[] {"notice.example"};
    }

    @Override
    protected void handle(HttpExchange exchange, Map<String, String> params) throws IOException {
        if ("/share".equals(exchange.getRequestURI().getPath())) {
            send(exchange, 200, readData());
        } else {
            send(exchange, 404, "{}");
        }
    }
}
