// The dispatch server's stand-in: keeps each device's notices in memory. Start: java stubs/DispatchServer.java PORT
package stubs;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DispatchServer {
    private final Map<String, List<String>> notices = new HashMap<>();
    private long lastId;

    public static void main(String[] args) throws IOException { start(Integer.parseInt(args[0])); }

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/_api/notifications", new DispatchServer()::handle);
        server.start();
        return server;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String device = exchange.getRequestHeaders().getFirst("X-Device-Token");
        if (device == null) { exchange.sendResponseHeaders(401, -1); exchange.close(); return; }
        List<String> list = notices.computeIfAbsent(device, key -> new ArrayList<>());
        if (exchange.getRequestMethod().equals("POST")) list.add(0, notice(new String(exchange.getRequestBody().readAllBytes(), UTF_8)));
        byte[] reply = ("{\"notifications\":[" + String.join(",", list) + "]}").getBytes(UTF_8);
        exchange.sendResponseHeaders(200, reply.length);
        exchange.getResponseBody().write(reply);
        exchange.close();
    }

    /** Turns form fields title, body, orderId and read, each optional, into a notice with the next id. */
    private String notice(String form) {
        StringBuilder json = new StringBuilder("{\"id\":").append(++lastId);
        for (String pair : form.split("&")) {
            String[] field = pair.split("=", 2);
            String value = field.length < 2 ? "" : URLDecoder.decode(field[1], UTF_8);
            if (field[0].equals("title") || field[0].equals("body")) json.append(",\"" + field[0] + "\":\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"");
            if (field[0].equals("orderId")) json.append(",\"orderId\":").append(Long.parseLong(value));
            if (field[0].equals("read")) json.append(",\"read\":").append(Boolean.parseBoolean(value));
        }
        return json.append('}').toString();
    }
}
