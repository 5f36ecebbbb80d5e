/*
 * Fetches service nodes by POSTing the serialized AddressRequest, without authentication, to the
 * balancer's /api/address path, then parses the reply array with AddressMarshaller.
 */
package com.bralador.bootstrap.loadbalancer.balancing;

import com.bralador.bootstrap.loadbalancer.HttpRequest;

import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLStreamHandler;
import java.util.List;

public class HttpUrlBalancerClient implements BalancerClient {

    private final String loadBalancerAddress;
    private final URLStreamHandler urlHandler;
    private final AddressMarshaller marshaller;

    public HttpUrlBalancerClient(String loadBalancerAddress, URLStreamHandler urlHandler) {
        this.loadBalancerAddress = loadBalancerAddress;
        this.urlHandler = urlHandler;
        this.marshaller = new AddressMarshaller();
    }

    @Override
    public List<Address> getServiceNodes(AddressRequest request) throws Exception {
        String path = new StringBuilder()
                .append(loadBalancerAddress)
                .append("/")
                .append("api")
                .append("/")
                .append("address")
                .toString();

        byte[] requestData = marshaller.serializeAddressRequest(request);
        return HttpRequest.executeRequest(getUrl(path, urlHandler),
                null,
                HttpRequest.Method.POST,
                requestData,
                marshaller::parseAddressResponse);
    }

    /**
     * With a null context the path must be a complete URL. A non-null handler serves the
     * connection in place of the protocol default, and subclasses can override this method to
     * build the URL another way.
     */
    protected URL getUrl(String path, URLStreamHandler urlHandler) throws MalformedURLException {
        return new URL(null, path, urlHandler);
    }
}
