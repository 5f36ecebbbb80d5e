/*
 * Reads node and service data from the load balancer with HTTP GET requests that carry a Basic
 * auth header computed once in the constructor. Each query method joins the base address with a
 * fixed path under /api. It turns that path into a URL through getUrl and the injected stream
 * handler, then passes it to HttpRequest.executeRequest with the NodeMarshaller method that parses
 * that response.
 */
package com.bralador.bootstrap.loadbalancer.node;

import com.bralador.bootstrap.loadbalancer.HttpRequest;

import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLStreamHandler;
import java.util.Base64;
import java.util.List;

/**
 * Service discovery agent implementation.
 * Sends requests to the load balancer instance over http. Uses basic auth
 */
public class HttpUrlServiceDiscoveryAgent implements ServiceDiscoveryAgent {

    /**
     * One shared zero-length body is reused by every GET request.
     */
    private static final byte[] EMPTY_REQUEST = new byte[0];

    private final String loadBalancerAddress;
    private final URLStreamHandler urlHandler;
    private final NodeMarshaller marshaller;
    private final String authHeaderValue;

    public HttpUrlServiceDiscoveryAgent(String loadBalancerAddress, URLStreamHandler urlHandler, String username, String password) {
        this.loadBalancerAddress = loadBalancerAddress;
        this.urlHandler = urlHandler;
        this.authHeaderValue = createAuthHeader(username, password);
        this.marshaller = new NodeMarshaller();
    }

    /**
     * Encodes "user:password" as Base64 over the platform-default charset bytes; for user "a" and
     * password "b" the result is "Basic YTpi".
     */
    protected String createAuthHeader(String username, String password) {
        String auth = username + ':' + password;
        return "Basic " + new String(Base64.getEncoder().encode(auth.getBytes()));
    }


    @Override
    public Node loadNode(String nodeId) {
        String path = loadBalancerAddress + '/' + "api" + '/' + "nodes" + '/' + nodeId;
        return HttpRequest.executeRequest(getUrl(path, urlHandler), authHeaderValue, HttpRequest.Method.GET, EMPTY_REQUEST, marshaller::parseNode);
    }

    @Override
    public List<String> getServices() {
        String path = loadBalancerAddress + '/' + "api" + '/' + "services";
        return HttpRequest.executeRequest(getUrl(path, urlHandler), authHeaderValue, HttpRequest.Method.GET, EMPTY_REQUEST, marshaller::parseServices);
    }

    @Override
    public List<Node> loadServiceNodes(String serviceName) {
        String path = loadBalancerAddress + '/' + "api" + '/' + "services" + '/' + serviceName + '/' + "nodes";
        return HttpRequest.executeRequest(getUrl(path, urlHandler), authHeaderValue, HttpRequest.Method.GET, EMPTY_REQUEST, marshaller::parseServiceNodes);
    }

    protected URL getUrl(String path, URLStreamHandler urlHandler) {
        try {
            // A non-null handler opens connections in place of the scheme's default handler; a
            // malformed path is rethrown unchecked.
            return new URL(null, path, urlHandler);
        } catch (MalformedURLException e) {
            throw new RuntimeException(e);
        }
    }
}
