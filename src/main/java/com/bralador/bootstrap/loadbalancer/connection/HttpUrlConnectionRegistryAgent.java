/*
 * Implements the registry hooks over HTTP with Basic authentication, each call going through
 * HttpRequest. Batches are POSTed to /api/connections and a node's full list is PUT to
 * /api/connections/{nodeId}. One connection is read with GET
 * /api/connections/{service}/{sessionId}, and a node's list with GET
 * /api/nodes/{nodeId}/connections. Any reply other than 200 becomes a RuntimeException; the base
 * class logs it, and requeues batches.
 */
package com.bralador.bootstrap.loadbalancer.connection;

import com.bralador.bootstrap.loadbalancer.HttpRequest;
import com.bralador.bootstrap.loadbalancer.node.Node;

import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLStreamHandler;
import java.util.Base64;
import java.util.List;

public class HttpUrlConnectionRegistryAgent extends ConnectionRegistryAgent {

    /**
     * The body for GETs: zero length, so HttpRequest sends Content-Length 0 and never opens the
     * output stream.
     */
    private static final byte[] EMPTY_REQUEST = new byte[0];

    private final String loadBalancerAddress;
    private final URLStreamHandler urlHandler;
    private final ConnectionMarshaller marshaller;
    private final String authHeaderValue;

    /**
     * super(node) runs first, so a node without an id fails before any field here is set; the auth
     * header is built once and reused on every request.
     */
    public HttpUrlConnectionRegistryAgent(String loadBalancerAddress,
                                          URLStreamHandler urlHandler,
                                          String username,
                                          String password,
                                          Node node) {
        super(node);
        this.loadBalancerAddress = loadBalancerAddress;
        this.urlHandler = urlHandler;
        this.authHeaderValue = createAuthHeader(username, password);
        this.marshaller = new ConnectionMarshaller();
    }

    /**
     * Joins the pair with a colon and Base64-encodes it in the Basic scheme; getBytes uses the
     * platform default charset, so the bytes of non-ASCII credentials depend on it.
     */
    protected String createAuthHeader(String username, String password) {
        String auth = username + ":" + password;
        return "Basic " + new String(Base64.getEncoder().encode(auth.getBytes()));
    }

    @Override
    protected void sendConnectionsUpdateImpl(List<Connection> connections) {
        String path = new StringBuilder()
                .append(loadBalancerAddress)
                .append('/')
                .append("api")
                .append('/')
                .append("connections")
                .toString();


          byte[] requestData = marshaller.serializeConnections(connections);
          int response = HttpRequest.executeRequest(getUrl(path, urlHandler),
                                             authHeaderValue,
                                             HttpRequest.Method.POST,
                                             requestData);

          checkResponse(response);
    }


    @Override
    protected void sendNodeConnectionsImpl(String nodeId, List<Connection> connections) {
        String path = new StringBuilder()
                .append(loadBalancerAddress)
                .append('/')
                .append("api")
                .append('/')
                .append("connections")
                .append('/')
                .append(nodeId)
                .toString();

        byte[] requestData = marshaller.serializeConnections(connections);
        int response = HttpRequest.executeRequest(getUrl(path, urlHandler),
                                            authHeaderValue,
                                            HttpRequest.Method.PUT,
                                            requestData);

        checkResponse(response);
    }

    @Override
    protected Connection loadConnectionImpl(Connection.Key key) {
        String path = new StringBuilder()
                .append(loadBalancerAddress)
                .append('/')
                .append("api")
                .append('/')
                .append("connections")
                .append('/')
                .append(key.getServiceName())
                .append('/')
                .append(key.getSessionId())
                .toString();

        return HttpRequest.executeRequest(getUrl(path, urlHandler),
                                    authHeaderValue,
                                    HttpRequest.Method.GET,
                                    EMPTY_REQUEST,
                                    marshaller::parseConnection);
    }

    @Override
    protected List<Connection> loadNodeConnectionsImpl(String nodeId) {
        String path = new StringBuilder()
                .append(loadBalancerAddress)
                .append('/')
                .append("api")
                .append('/')
                .append("nodes")
                .append('/')
                .append(nodeId)
                .append('/')
                .append("connections")
                .toString();

        return HttpRequest.executeRequest(getUrl(path, urlHandler),
            authHeaderValue,
            HttpRequest.Method.GET,
            EMPTY_REQUEST,
            marshaller::parseConnections);
    }

    /**
     * Wraps MalformedURLException because the overridden hooks declare no checked exceptions, so a
     * bad address reaches callers as a RuntimeException.
     */
    protected URL getUrl(String path, URLStreamHandler urlHandler) {
        try {
            return new URL(null, path, urlHandler);
        } catch (MalformedURLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Only 200 counts as success; 201 or 204 also throw.
     */
    protected void checkResponse(int responseCode) {
        if (responseCode != HttpURLConnection.HTTP_OK) {
            throw new RuntimeException("Unexpected responseCode status: " + responseCode);
        }
    }
}
