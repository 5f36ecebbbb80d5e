/*
 * Publishes this node to the load balancer over HTTP by supplying the three transport operations
 * that the ServiceRegistryAgent base class calls from its scheduled heartbeat task and from status
 * changes. Registration POSTs the serialized node to /api/nodes and reads the reply as the new id.
 * Updates PUT the node to /api/nodes/{id}, and heartbeats POST the serialized workload to
 * /api/heartbeat/{id}. Every request carries a Basic auth header built once in the constructor,
 * and each path becomes a URL through the injected stream handler.
 */
package com.bralador.bootstrap.loadbalancer.node;

import com.bralador.bootstrap.loadbalancer.HttpRequest;
import com.bralador.bootstrap.loadbalancer.JsonUtil;

import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLStreamHandler;
import java.util.Base64;

/**
 * Service registry agent implementation.
 * Sends requests to the load balancer instance over http. Uses basic auth
 */
public class HttpUrlServiceRegistryAgent extends ServiceRegistryAgent {

    private final String loadBalancerAddress;
    private final URLStreamHandler urlHandler;
    private final NodeMarshaller marshaller;
    private final String authHeaderValue;

    public HttpUrlServiceRegistryAgent(String loadBalancerAddress, URLStreamHandler urlHandler, String username,
            String password, Node node, int heartbeatPeriod) {
        // The base constructor stores the node and period and creates the scheduler; no request is
        // sent until register is called.
        super(node, heartbeatPeriod);
        this.loadBalancerAddress = loadBalancerAddress;
        this.urlHandler = urlHandler;
        this.authHeaderValue = createAuthHeader(username, password);
        marshaller = new NodeMarshaller();
    }

    protected String createAuthHeader(String username, String password) {
        String auth = username + ":" + password;
        return "Basic " + new String(Base64.getEncoder().encode(auth.getBytes()));
    }

    @Override
    protected String registerNodeImpl(Node node) {
        String path = new StringBuilder().append(loadBalancerAddress).append("/").append("api").append("/").append("nodes").toString();
        byte[] requestData = marshaller.serializeNode(node);
        // JsonUtil.parseString reads the response body as the id string, which the base class then
        // stores on its node.
        return HttpRequest.executeRequest(getUrl(path, urlHandler), authHeaderValue, HttpRequest.Method.POST, requestData, JsonUtil::parseString);
    }

    @Override
    protected int updateNodeImpl(Node node) {
        String path = new StringBuilder().append(loadBalancerAddress).append("/").append("api").append("/").append("nodes")
                .append("/").append(node.getId()).toString();
        byte[] requestData = marshaller.serializeNode(node);
        // This executeRequest overload returns an int, which the base class logs as the update
        // result code.
        return HttpRequest.executeRequest(getUrl(path, urlHandler), authHeaderValue, HttpRequest.Method.PUT, requestData);
    }

    @Override
    protected int sendHeartbeatImpl(String nodeId, Workload workload) {
        String path = new StringBuilder().append(loadBalancerAddress).append("/").append("api").append("/").append("heartbeat")
                .append("/").append(nodeId).toString();
        byte[] requestData = marshaller.serializeWorkload(workload);
        // The base class compares this int with 404 and registers the node again on a match.
        return HttpRequest.executeRequest(getUrl(path, urlHandler), authHeaderValue, HttpRequest.Method.POST, requestData);
    }

    protected URL getUrl(String path, URLStreamHandler urlHandler) {
        try {
            return new URL(null, path, urlHandler);
        } catch (MalformedURLException e) {
            throw new RuntimeException(e);
        }
    }

}
