package com.bralador.bootstrap.loadbalancer.node;

import java.util.List;

/**
 * Interface for communications with the load balancer instance.
 */
public interface ServiceDiscoveryAgent {

    /**
     * Load node info by node id
     */
    Node loadNode(String nodeId);

    /**
     * Request service names
     */
    List<String> getServices();

    /**
     * Request nodes of specific service in the network
     */
    List<Node> loadServiceNodes(String serviceName);

}
