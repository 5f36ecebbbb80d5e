/*
 * Stand-in for the load balancer server, which this project does not have: a small HTTP server
 * that keeps nodes and connections in memory and answers the calls that the library's agents and
 * balancer client make. For the tests and the example only; it is not the real server.
 */
package loadbalancerstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.json.simple.parser.ParseException;

public class LoadBalancerStub {

    private final HttpServer server;
    private final String authHeader;
    // Handled on the server's single dispatcher thread, so plain maps suffice.
    private final Map<String, JSONObject> nodes = new LinkedHashMap<>();
    private final Map<String, JSONObject> connections = new LinkedHashMap<>();

    public LoadBalancerStub(int port, String user, String password) throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/api/", this::handle);
        authHeader = "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
    }

    public static void main(String[] args) throws IOException {
        LoadBalancerStub stub = new LoadBalancerStub(Integer.parseInt(args[0]), args[1], args[2]);
        stub.start();
        System.out.println("Load balancer stand-in listening on http://localhost:" + stub.getPort());
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String[] path = exchange.getRequestURI().getPath().substring("/api/".length()).split("/");
        int code = 200;
        Object answer;
        try {
            if (!matches(method, path, "POST", "address")
                    && !authHeader.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                code = 401;
                answer = "";
            } else {
                answer = answer(method, path, exchange);
            }
        } catch (ParseException | RuntimeException e) {
            code = 400;
            answer = String.valueOf(e);
        }
        if (answer == null) {
            code = 404;
            answer = "";
        }
        byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /**
     * Null means 404. A JSON answer is written with toString, which json-simple gives as JSON.
     */
    @SuppressWarnings("unchecked")
    private Object answer(String method, String[] path, HttpExchange exchange) throws IOException, ParseException {
        if (matches(method, path, "POST", "nodes")) {
            JSONObject node = (JSONObject) read(exchange);
            String id = UUID.randomUUID().toString();
            node.put("id", id);
            nodes.put(id, node);
            return id;
        }
        if (matches(method, path, "PUT", "nodes", "*")) {
            JSONObject node = (JSONObject) read(exchange);
            node.put("id", path[1]);
            return nodes.replace(path[1], node) == null ? null : "";
        }
        if (matches(method, path, "POST", "heartbeat", "*")) {
            JSONObject node = nodes.get(path[1]);
            if (node == null) {
                return null;
            }
            node.put("workload", read(exchange));
            return "";
        }
        if (matches(method, path, "GET", "nodes", "*")) {
            return nodes.get(path[1]);
        }
        if (matches(method, path, "GET", "services")) {
            return array(nodes.values().stream().map(node -> node.get("serviceName")).distinct());
        }
        if (matches(method, path, "GET", "services", "*", "nodes")) {
            return array(nodes.values().stream().filter(node -> path[1].equals(node.get("serviceName"))));
        }
        if (matches(method, path, "POST", "address")) {
            return addresses((JSONObject) read(exchange));
        }
        if (matches(method, path, "POST", "connections")) {
            for (Object o : (JSONArray) read(exchange)) {
                JSONObject connection = (JSONObject) o;
                if ("CLOSED".equals(connection.get("status"))) {
                    connections.remove(key(connection));
                } else {
                    connections.put(key(connection), connection);
                }
            }
            return "";
        }
        if (matches(method, path, "PUT", "connections", "*")) {
            JSONArray given = (JSONArray) read(exchange);
            connections.values().removeIf(connection -> path[1].equals(connection.get("nodeId")));
            for (Object o : given) {
                JSONObject connection = (JSONObject) o;
                connection.put("nodeId", path[1]);
                connections.put(key(connection), connection);
            }
            return "";
        }
        if (matches(method, path, "GET", "connections", "*", "*")) {
            return connections.get(key(path[1], path[2]));
        }
        if (matches(method, path, "GET", "nodes", "*", "connections")) {
            return array(connections.values().stream().filter(connection -> path[1].equals(connection.get("nodeId"))));
        }
        return null;
    }

    /**
     * The UP nodes of the service, fewest connections first and an undefined (negative) count
     * last, cut to resultLimit when one is given.
     */
    @SuppressWarnings("unchecked")
    private JSONArray addresses(JSONObject request) {
        Object limit = request.get("resultLimit");
        Stream<JSONObject> up = nodes.values().stream()
                .filter(node -> Objects.equals(request.get("service"), node.get("serviceName")))
                .filter(node -> "UP".equals(node.get("status")))
                .sorted(Comparator.comparingLong(LoadBalancerStub::load))
                .limit(limit == null ? Long.MAX_VALUE : Long.parseLong(limit.toString()));
        return array(up.map(node -> {
            JSONObject address = new JSONObject();
            for (String field : new String[] {"serviceName", "host", "port", "securePort"}) {
                address.put(field, node.get(field));
            }
            return address;
        }));
    }

    private static long load(JSONObject node) {
        long count = ((Number) ((JSONObject) node.get("workload")).get("connectionsCount")).longValue();
        return count < 0 ? Long.MAX_VALUE : count;
    }

    private static String key(JSONObject connection) {
        return key(connection.get("serviceName"), connection.get("sessionId"));
    }

    private static String key(Object serviceName, Object sessionId) {
        return serviceName + "/" + sessionId;
    }

    @SuppressWarnings("unchecked")
    private static JSONArray array(Stream<?> items) {
        JSONArray array = new JSONArray();
        array.addAll(items.collect(Collectors.toList()));
        return array;
    }

    private static Object read(HttpExchange exchange) throws IOException, ParseException {
        return JSONValue.parseWithException(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8));
    }

    /**
     * The route's first word is the method; "*" stands for any one path segment.
     */
    private static boolean matches(String method, String[] path, String... route) {
        if (!route[0].equals(method) || path.length != route.length - 1) {
            return false;
        }
        for (int i = 1; i < route.length; i++) {
            if (!route[i].equals("*") && !route[i].equals(path[i - 1])) {
                return false;
            }
        }
        return true;
    }
}
