/*
 * Pins the topic names for node rebalance and session reconnect messages. Checks that a reconnect
 * message keeps its session id and address through Java serialization, and that constructors given
 * no address leave it undefined.
 */
package com.bralador.bootstrap.loadbalancer.rebalance;

import com.bralador.bootstrap.loadbalancer.balancing.Address;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class RebalanceMessageTest {

    @Test
    void topics() {
        // Topics are rebalance.node.<service> and rebalance.session.<service>.<session>.
        assertEquals("rebalance.node.quotes", ServiceNodeRebalanceMessage.getTopic("quotes"));
        assertEquals("rebalance.session.quotes.s1", SessionReconnectMessage.getTopic("quotes", "s1"));
    }

    @Test
    void reconnectMessageSurvivesSerialization() throws Exception {
        Address address = Address.builder().serviceName("quotes").host("h").port(9000).securePort(9443).build();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(new SessionReconnectMessage("quotes", "s1", address));
        }
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
            SessionReconnectMessage copy = (SessionReconnectMessage) in.readObject();
            assertEquals("s1", copy.getSessionId());
            // Compares by value through Address's Lombok equals, since the copy is a new object.
            assertEquals(address, copy.getReconnectAddress());
            assertFalse(copy.isAddressUndefined());
        }
    }

    @Test
    void constructorsWithoutAddressLeaveItUndefined() {
        // isAddressUndefined is true when no address was given.
        assertTrue(new SessionReconnectMessage("quotes", "s1").isAddressUndefined());
        // Without an address, the getter gives null.
        assertNull(new ServiceNodeRebalanceMessage("quotes", "n1", 2).getReconnectAddress());
    }
}
