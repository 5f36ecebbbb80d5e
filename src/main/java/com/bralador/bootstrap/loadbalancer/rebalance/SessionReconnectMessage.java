/*
 * Serializable message, with all fields final, telling one session of a named service to
 * reconnect, optionally to a given address. Each session has its own topic from getTopic, and the
 * reconnect address stays null when none is given.
 */
package com.bralador.bootstrap.loadbalancer.rebalance;

import com.bralador.bootstrap.loadbalancer.balancing.Address;

import java.io.Serializable;

public class SessionReconnectMessage implements Serializable {

    private static final long serialVersionUID = 3196720189457856561L;

    public static final String PREFIX_REBALANCE_SESSION = "rebalance.session.";

    /**
     * For service "orders" and session "s1" this gives "rebalance.session.orders.s1", with a dot
     * between the two parts.
     */
    public static String getTopic(String serviceName, String sessionId) {
        return PREFIX_REBALANCE_SESSION + serviceName + "." + sessionId;
    }

    /**
     * Undefined is null, so an explicit null passed to the three-argument constructor also counts
     * as undefined.
     */
    public static final Address UNDEFINED_RECONNECT_ADDRESS = null;
    private static final String UNDEFINED_RECONNECT_CAPTION = "<default>";

    private final String serviceName;
    private final String sessionId;
    private final Address reconnectAddress;

    public SessionReconnectMessage(String serviceName, String sessionId) {
        this(serviceName, sessionId, UNDEFINED_RECONNECT_ADDRESS);
    }

    public SessionReconnectMessage(String serviceName, String sessionId, Address reconnectAddress) {
        this.serviceName = serviceName;
        this.sessionId = sessionId;
        this.reconnectAddress = reconnectAddress;
    }

    /**
     * Compares references against null, so any non-null Address counts as defined, whatever its
     * contents.
     */
    public boolean isAddressUndefined() {
        return UNDEFINED_RECONNECT_ADDRESS == reconnectAddress;
    }

    public String getSessionId() {
        return sessionId;
    }

    public Address getReconnectAddress() {
        return reconnectAddress;
    }

    @Override
    public String toString() {
        return "SessionReconnectMessage{" +
                "serviceName='" + serviceName + '\'' +
                ", sessionId='" + sessionId + '\'' +
                ", reconnectAddress=" + reconnectAddress +
                '}';
    }
}
