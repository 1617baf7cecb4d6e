/*
 * Stand-in for the score server that StatsActivity's compare job calls, which is not part of this code:
 * the three GET endpoints under /api/public/ on a loopback port, keeping the app users and the scores of
 * each test in memory and ranking them. Every answer is JSON; what it cannot serve has a "result" other
 * than "success". Start it with: java -cp target/classes scoreserver.ScoreServer [port]
 */
package scoreserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class ScoreServer {
    private static final String API = "/api/public/";

    private final Set<String> users = new HashSet<>();
    private final Map<String, List<Integer>> scores = new HashMap<>();
    private final HttpServer server;

    public ScoreServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(API, this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        ScoreServer server = new ScoreServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Score server on http://localhost:" + server.getPort());
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] body = answer(exchange.getRequestURI().getRawPath()).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    // add-app-user/{appToken}:{registerToken}/{appToken}, add-user-score and compare-user-score/{userToken}/{testToken}/{score}
    public synchronized String answer(String path) {
        String[] parts = path.substring(API.length()).split("/");
        try {
            if (parts[0].equals("add-app-user") && parts.length == 3
                    && parts[1].startsWith(parts[2] + ":") && parts[1].length() > parts[2].length() + 1) {
                String userToken = UUID.randomUUID().toString();
                users.add(userToken);
                return "{\"result\":\"success\",\"userToken\":\"" + userToken + "\"}";
            }
            boolean add = parts[0].equals("add-user-score");
            if (!(add || parts[0].equals("compare-user-score")) || parts.length != 4) {
                return "{\"result\":\"not found\"}";
            }
            if (!users.contains(decode(parts[1]))) {
                return "{\"result\":\"unknown user\"}";
            }
            int score = Integer.parseInt(parts[3]);
            List<Integer> testScores = scores.computeIfAbsent(decode(parts[2]), test -> new ArrayList<>());
            if (add) {
                testScores.add(score);
            }
            int rank = 1 + (int) testScores.stream().filter(other -> other > score).count();
            return "{\"result\":\"success\",\"allTriesCount\":" + testScores.size() + ",\"rank\":" + rank + "}";
        } catch (IllegalArgumentException e) {
            return "{\"result\":\"bad request\"}";
        }
    }

    // A path segment holds its Base64 percent-encoded; a plain "+" in a path is itself
    private static String decode(String base64) {
        String segment = URLDecoder.decode(base64.replace("+", "%2B"), StandardCharsets.UTF_8);
        return new String(Base64.getDecoder().decode(segment), StandardCharsets.UTF_8);
    }
}
