/*
 * Looks up the nodes of a service and turns each one into a "host:port" string, choosing the plain
 * or the secure port on each call.
 */
package com.bralador.bootstrap.loadbalancer.balancing;

import java.util.List;
import java.util.stream.Collectors;

public interface BalancerClient {

    List<Address> getServiceNodes(AddressRequest request) throws Exception;

    default List<String> getServiceAddress(AddressRequest request, boolean isOpenConnection) throws Exception {
        List<Address> nodes = getServiceNodes(request);
        return nodes.stream().map(node -> resolveAddress(node, isOpenConnection))
                             .collect(Collectors.toList());
    }

    /**
     * For host "h" with port 80 and securePort 443, true gives "h:80" and false gives "h:443"; a
     * port that was missing in the JSON shows as "h:0".
     */
    default String resolveAddress(Address node, boolean isOpenConnection) {
        int port = isOpenConnection? node.getPort() : node.getSecurePort();
        return node.getHost() + ":" + port;
    }
}
