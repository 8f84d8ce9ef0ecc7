// Stand-in for the lockers site's alert API (api/DtmStatusintegration/?Action=GetAlerts), which can't be
// reached from here: an HTTP server on this machine that holds the alerts it is given for each PO box
// and answers the POST of a user's data with {"items":[...]} of that user's alerts.
package api;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AlertApiServer {
    private final Map<String, JSONArray> alerts = new HashMap<>();
    private final HttpServer server;

    public AlertApiServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/api/DtmStatusintegration/", this::answer);
        server.start();
    }

    /** The site's root URL, for the service's MainURL. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public synchronized void addAlert(String poboxId, String trnId, String trnCode, String description, String detail, String systemDate) throws JSONException {
        if (!alerts.containsKey(poboxId)) {
            alerts.put(poboxId, new JSONArray());
        }
        alerts.get(poboxId).put(new JSONObject().put("_vstTrnId", trnId).put("_vstTrnCode", trnCode)
                .put("_vstDescription", description).put("_vstDetail", detail).put("_vstSystemDate", systemDate));
    }

    private synchronized void answer(HttpExchange exchange) throws IOException {
        int status = 200;
        String body;
        try {
            if (!"POST".equals(exchange.getRequestMethod()) || !"Action=GetAlerts".equals(exchange.getRequestURI().getQuery())) {
                throw new IllegalArgumentException("not GetAlerts");
            }
            JSONObject user = new JSONObject(new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A").next());
            JSONArray items = alerts.get(user.getString("userPoboxId"));
            body = new JSONObject().put("items", items == null ? new JSONArray() : items).toString();
        } catch (JSONException | RuntimeException e) {
            status = 400;
            body = String.valueOf(e.getMessage());
        }
        byte[] out = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, out.length);
        try (OutputStream stream = exchange.getResponseBody()) {
            stream.write(out);
        }
    }

    public void stop() {
        server.stop(0);
    }
}
