/*
 * Exercises the connection agent: the initial report from the supplier passed to start, connect
 * and disconnect events, deletion, events sent from several threads, and refusals before
 * registration and after close. Reads that follow events go through await, since the balancer is
 * not expected to see the events at once.
 */
package com.bralador.bootstrap.loadbalancer.connection;

import com.bralador.bootstrap.loadbalancer.StandInTest;
import com.bralador.bootstrap.loadbalancer.node.Node;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ConnectionRegistryAgentTest extends StandInTest {

    @Test
    void reportsConnections() throws Exception {
        Node node = register("quotes", 9000, Node.Status.UP, 0).getNode();
        HttpUrlConnectionRegistryAgent agent = new HttpUrlConnectionRegistryAgent(address, null, USER, PASSWORD, node);
        Connection active = Connection.builder().serviceName("quotes").sessionId("s0").userLogin("zoe")
                .status(Connection.Status.ESTABLISHED).build();
        try {
            // s0 is built without a nodeId; the check below expects the balancer to hold it under
            // this node's id.
            agent.start(() -> List.of(active));
            await(() -> agent.loadNodeConnections().size() == 1);
            assertEquals(node.getId(), agent.loadConnection("s0").getNodeId());

            agent.onUserConnected("alice", "s1");
            agent.onUserConnected("bob", "s2");
            agent.onUserDisconnected("s1");
            // Two, not three: s0 from start plus s2, since s1 was closed again.
            await(() -> agent.loadNodeConnections().size() == 2);
            assertEquals("bob", agent.loadConnection("s2").getUserLogin());
            // Looking up a session the balancer no longer holds throws.
            assertThrows(RuntimeException.class, () -> agent.loadConnection("s1"));

            agent.deleteNodeConnections();
            // Checked without await, so deletion is expected to be complete when the call returns.
            assertTrue(agent.loadNodeConnections().isEmpty());
        } finally {
            agent.close();
        }
    }

    @Test
    void keepsEventsFromSeveralThreads() throws Exception {
        Node node = register("quotes", 9000, Node.Status.UP, 0).getNode();
        HttpUrlConnectionRegistryAgent agent = new HttpUrlConnectionRegistryAgent(address, null, USER, PASSWORD, node);
        try {
            // A null supplier is accepted, and the count of 8000 below leaves no room for extra
            // sessions.
            agent.start(null);
            List<Thread> threads = new ArrayList<>();
            // Four threads each send 2000 distinct session ids, t0-0 to t3-1999, so all 8000 must
            // arrive with none lost under concurrent calls.
            for (int t = 0; t < 4; t++) {
                String prefix = "t" + t + "-";
                threads.add(new Thread(() -> {
                    for (int i = 0; i < 2000; i++) {
                        agent.onUserConnected("user", prefix + i);
                    }
                }));
            }
            threads.forEach(Thread::start);
            for (Thread thread : threads) {
                thread.join();
            }
            await(() -> agent.loadNodeConnections().size() == 8000);
        } finally {
            agent.close();
        }
    }

    @Test
    void refusesUnregisteredNodeAndEventsAfterClose() throws Exception {
        Node unregistered = Node.builder().serviceName("quotes").build();
        // A node with no id is refused as soon as the agent is constructed.
        assertThrows(IllegalStateException.class,
                () -> new HttpUrlConnectionRegistryAgent(address, null, USER, PASSWORD, unregistered));

        Node node = register("quotes", 9000, Node.Status.UP, 0).getNode();
        HttpUrlConnectionRegistryAgent agent = new HttpUrlConnectionRegistryAgent(address, null, USER, PASSWORD, node);
        agent.close();
        // After close the agent throws IllegalStateException on new events rather than dropping
        // them silently.
        assertThrows(IllegalStateException.class, () -> agent.onUserConnected("alice", "s1"));
    }
}
