/*
 * Maps Connection objects to and from the JSON used by the connection registry. Single objects and
 * arrays are read from a Reader, and each element goes through the private JSONObject overload.
 * serializeConnections writes an array of objects with the same five field names, so its output
 * parses back through parseConnections.
 */
package com.bralador.bootstrap.loadbalancer.connection;

import com.bralador.bootstrap.loadbalancer.JsonUtil;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.json.simple.parser.ParseException;

public class ConnectionMarshaller {

    /**
     * The reply must be one JSON object; an array here fails with ClassCastException.
     */
    public Connection parseConnection(Reader in) throws IOException, ParseException {
        JSONObject connectionJson = (JSONObject) JSONValue.parseWithException(in);
        return parseConnection(connectionJson);
    }

    public List<Connection> parseConnections(Reader in) throws IOException, ParseException {
        JSONArray responseJson = (JSONArray) JSONValue.parseWithException(in);
        List<Connection> connections = new ArrayList<>();

        for (Object o: responseJson) {
            JSONObject connectionJson = (JSONObject) o;
            Connection nextItem = parseConnection(connectionJson);
            if (nextItem != null) {
                connections.add(nextItem);
            }
        }

        return connections;
    }

    /**
     * String fields default to "" when absent. A status field that holds a non-string value makes
     * the cast throw ClassCastException.
     */
    private Connection parseConnection(JSONObject connectionJson) {
        return Connection.builder()
                .serviceName(JsonUtil.getOrDefault(connectionJson,"serviceName", ""))
                .sessionId(JsonUtil.getOrDefault(connectionJson,"sessionId", ""))
                .userLogin(JsonUtil.getOrDefault(connectionJson,"userLogin", ""))
                .nodeId(JsonUtil.getOrDefault(connectionJson,"nodeId", ""))
                .status(parseConnectionStatus((String)connectionJson.get("status")))
                .build();
    }

    /**
     * Only the exact text "CLOSED" maps to CLOSED; a missing status, "closed" or any other text
     * gives ESTABLISHED.
     */
    private Connection.Status parseConnectionStatus(String value) {
        if ("CLOSED".equals(value)) {
            return Connection.Status.CLOSED;
        }
        return Connection.Status.ESTABLISHED;
    }

    public byte[] serializeConnections(List<Connection> connections) {
        JSONArray array = new JSONArray();
        for (Connection connection : connections) {
            array.add(connectionToJson(connection));
        }

        return JsonUtil.toBytes(array);
    }

    /**
     * All five fields are written even when unset, and status must not be null, because name() is
     * called on it.
     */
    private JSONObject connectionToJson(Connection connection) {
        JSONObject json = new JSONObject();
        json.put("serviceName", connection.getServiceName());
        json.put("sessionId", connection.getSessionId());
        json.put("userLogin", connection.getUserLogin());
        json.put("nodeId", connection.getNodeId());
        json.put("status", connection.getStatus().name());

        return json;
    }
}
