/*
 * Converts nodes and workloads to JSON bytes for the registry requests, and parses load balancer
 * JSON responses back into nodes, node lists and service names with json-simple. A workload is
 * written as an object with a connectionsCount field, nested inside a node and also on its own as
 * a heartbeat body. Parsing reads the whole Reader and casts the top-level value to the expected
 * JSON type. Fields are read with JsonUtil.getOrDefault and a default for each field.
 */
package com.bralador.bootstrap.loadbalancer.node;

import com.bralador.bootstrap.loadbalancer.JsonUtil;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.json.simple.parser.ParseException;

/**
 * Helper for conversions between java objects and json
 */
public class NodeMarshaller {
    public byte[] serializeNode(Node node) {
        JSONObject json = new JSONObject();

        JsonUtil.putIfNotEmpty(json, "id", node.getId());
        JsonUtil.putIfNotEmpty(json, "serviceName", node.getServiceName());
        JsonUtil.putIfNotEmpty(json, "host", node.getHost());
        // Both ports and the status are written unconditionally; status is the enum constant name
        // that parseNodeStatus maps back, so getStatus must not return null.
        json.put("port", node.getPort());
        json.put("securePort", node.getSecurePort());
        json.put("status", node.getStatus().name());

        json.put("workload", toJson(node.getWorkload()));

        return JsonUtil.toBytes(json);
    }

    private JSONObject toJson(Workload workload) {
        JSONObject json = new JSONObject();
        json.put("connectionsCount", workload.getConnectionsCount());
        return json;
    }

    public byte[] serializeWorkload(Workload workload) {
        return JsonUtil.toBytes(toJson(workload));
    }

    @SuppressWarnings("unchecked")
    protected Node parseNode(Reader in) throws IOException, ParseException {
        // The top-level value must be a JSON object; an array or scalar fails the cast with
        // ClassCastException.
        JSONObject nodeJson = (JSONObject) JSONValue.parseWithException(in);
        return parseNode(nodeJson);
    }

    @SuppressWarnings({ "unchecked", "SimplifiableIfStatement" })
    private Node parseNode(JSONObject nodeJson) {
        // Defaults passed for absent fields are an empty string for id, serviceName and host, and
        // 0 for both ports.
        return Node.builder()
                .id(JsonUtil.getOrDefault(nodeJson, "id", ""))
                .serviceName(JsonUtil.getOrDefault(nodeJson, "serviceName", ""))
                .host(JsonUtil.getOrDefault(nodeJson, "host", ""))
                .port(JsonUtil.getOrDefault(nodeJson, "port", 0))
                .securePort(JsonUtil.getOrDefault(nodeJson, "securePort", 0))
                .status(parseNodeStatus((String) nodeJson.get("status")))
                .workload(parseWorkload((JSONObject) nodeJson.get("workload")))
                .build();
    }

    private Workload parseWorkload(JSONObject workloadJson) {
        // -1 is passed as the default connectionsCount.
        return Workload.builder()
                .connectionsCount(JsonUtil.getOrDefault(workloadJson, "connectionsCount", -1))
                .build();
    }

    /**
     * The value must be non-null, because switching on a null String throws NullPointerException;
     * any other text, such as "PAUSED", maps to UNKNOWN.
     */
    private Node.Status parseNodeStatus(String value) {
        switch (value) {
            case "STARTING":
                return Node.Status.STARTING;
            case "UP":
                return Node.Status.UP;
            case "DOWN":
                return Node.Status.DOWN;
            case "UNKNOWN":
            default:
                return Node.Status.UNKNOWN;
        }
    }

    public List<Node> parseServiceNodes(Reader in) throws IOException, ParseException {
        // Expects a JSON array of node objects; each one is parsed with parseNode's defaults, and
        // the list keeps the response order.
        JSONArray responseJson = (JSONArray) JSONValue.parseWithException(in);
        List<Node> nodes = new ArrayList<>();
        for (Object o : responseJson) {
            JSONObject nodeJson = (JSONObject) o;
            Node nextItem = parseNode(nodeJson);
            if (nextItem != null) {
                nodes.add(nextItem);
            }
        }
        return nodes;
    }

    public List<String> parseServices(Reader in) throws IOException, ParseException {
        JSONArray responseJson = (JSONArray) JSONValue.parseWithException(in);
        List<String> services = new ArrayList<>();
        for (Object o : responseJson) {
            // Elements are converted with toString, so a numeric element 5 becomes "5".
            services.add(o.toString());
        }
        return services;
    }
}
