/*
 * Serializable message, with all fields final, asking the node with a given id in a named service
 * to give up a number of sessions, and optionally naming the address those sessions should
 * reconnect to. Each service has its own topic, built by getTopic. When no address is given, the
 * address stays at the undefined value shared with SessionReconnectMessage, which is null.
 */
package com.bralador.bootstrap.loadbalancer.rebalance;

import com.bralador.bootstrap.loadbalancer.balancing.Address;

import java.io.Serializable;

public class ServiceNodeRebalanceMessage implements Serializable {

    private static final long serialVersionUID = -4029148719034690312L;

    public static final String PREFIX_REBALANCE_NODE = "rebalance.node.";

    /**
     * For service "orders" this gives "rebalance.node.orders"; a null name becomes
     * "rebalance.node.null" through string concatenation.
     */
    public static String getTopic(String serviceName) {
        return PREFIX_REBALANCE_NODE + serviceName;
    }

    private final String serviceName;
    private final String nodeId;
    /**
     * Count is stored as given, with no check that it is positive.
     */
    private final int rebalanceSessionCount;
    private final Address reconnectAddress;

    /**
     * Delegates with the shared undefined address, which is null, so receivers see the same value
     * as when null is passed to the four-argument constructor.
     */
    public ServiceNodeRebalanceMessage(String serviceName, String nodeId, int rebalanceSessionCount) {
        this(serviceName, nodeId, rebalanceSessionCount, SessionReconnectMessage.UNDEFINED_RECONNECT_ADDRESS);
    }

    public ServiceNodeRebalanceMessage(String serviceName, String nodeId, int rebalanceSessionCount,
                                       Address reconnectAddress) {
        this.serviceName = serviceName;
        this.nodeId = nodeId;
        this.rebalanceSessionCount = rebalanceSessionCount;
        this.reconnectAddress = reconnectAddress;
    }

    public String getServiceName() {
        return serviceName;
    }

    public String getNodeId() {
        return nodeId;
    }

    public int getRebalanceSessionCount() {
        return rebalanceSessionCount;
    }

    public Address getReconnectAddress() {
        return reconnectAddress;
    }

    @Override
    public String toString() {
        return "ServiceNodeRebalanceMessage{" +
                "serviceName='" + serviceName + '\'' +
                ", nodeId='" + nodeId + '\'' +
                ", rebalanceSessionCount=" + rebalanceSessionCount +
                ", reconnectAddress=" + reconnectAddress +
                '}';
    }
}
