/*
 * Checks the registry agent's lifecycle: the stored status and workload after registering, later
 * workload changes carried by heartbeats, status changes, and registering again under a new id
 * when the balancer restarts with no memory of the node.
 */
package com.bralador.bootstrap.loadbalancer.node;

import com.bralador.bootstrap.loadbalancer.StandInTest;

import loadbalancerstub.LoadBalancerStub;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

class ServiceRegistryAgentTest extends StandInTest {

    @Test
    void registersSendsHeartbeatsAndStatus() throws Exception {
        HttpUrlServiceRegistryAgent agent = register("quotes", 9000, Node.Status.UP, 3);
        ServiceDiscoveryAgent discovery = new HttpUrlServiceDiscoveryAgent(address, null, USER, PASSWORD);
        Node stored = discovery.loadNode(agent.getNodeId());
        assertEquals(Node.Status.UP, stored.getStatus());
        assertEquals(3, stored.getWorkload().getConnectionsCount());

        agent.setWorkloadSupplier(() -> Workload.builder().connectionsCount(7).build());
        // The supplier is read again on later heartbeats, so the new count shows only after one
        // arrives; hence await.
        await(() -> discovery.loadNode(agent.getNodeId()).getWorkload().getConnectionsCount() == 7);

        agent.setStatus(Node.Status.DOWN);
        // No await here: setStatus is expected to reach the balancer before it returns.
        assertEquals(Node.Status.DOWN, discovery.loadNode(agent.getNodeId()).getStatus());
    }

    @Test
    void registersAgainWhenTheBalancerForgetsTheNode() throws Exception {
        HttpUrlServiceRegistryAgent agent = register("quotes", 9000, Node.Status.UP, 3);
        String firstId = agent.getNodeId();

        int port = stub.getPort();
        // A new server on the same port starts empty, so the old node id is unknown to it.
        stub.stop();
        stub = new LoadBalancerStub(port, USER, PASSWORD);
        stub.start();

        await(() -> !firstId.equals(agent.getNodeId()));
        assertNotEquals(firstId, agent.getNodeId());
        Node stored = new HttpUrlServiceDiscoveryAgent(address, null, USER, PASSWORD).loadNode(agent.getNodeId());
        assertEquals(Node.Status.UP, stored.getStatus());
    }
}
