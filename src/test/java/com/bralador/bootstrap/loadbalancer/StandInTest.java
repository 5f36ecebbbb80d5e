/*
 * Base for the HTTP tests. Before each test a new LoadBalancerStub starts on a free port, so no
 * test sees another's nodes or connections. After each test, every agent made by register is
 * closed and the server is stopped. register builds a node whose secure port is port + 1, records
 * the agent and blocks until the agent has a node id. await polls every 50 ms up to 100 times,
 * about 5 seconds, then asserts the condition once more, so a condition still false fails the
 * test.
 */
package com.bralador.bootstrap.loadbalancer;

import com.bralador.bootstrap.loadbalancer.node.HttpUrlServiceRegistryAgent;
import com.bralador.bootstrap.loadbalancer.node.Node;
import com.bralador.bootstrap.loadbalancer.node.Workload;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import loadbalancerstub.LoadBalancerStub;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Starts the load balancer stand-in on a free port for each test and closes the agents it made.
 */
public abstract class StandInTest {

    protected static final String USER = "user";
    protected static final String PASSWORD = "secret";

    protected LoadBalancerStub stub;
    protected String address;
    private final List<HttpUrlServiceRegistryAgent> agents = new ArrayList<>();

    @BeforeEach
    void startStub() throws Exception {
        // Port 0 lets the operating system choose; getPort then reports the port actually bound.
        stub = new LoadBalancerStub(0, USER, PASSWORD);
        stub.start();
        address = "http://localhost:" + stub.getPort();
    }

    @AfterEach
    void stopStub() {
        agents.forEach(HttpUrlServiceRegistryAgent::close);
        stub.stop();
    }

    protected HttpUrlServiceRegistryAgent register(String service, int port, Node.Status status, int connections)
            throws InterruptedException {
        Node node = Node.builder().serviceName(service).host("localhost").port(port).securePort(port + 1).build();
        HttpUrlServiceRegistryAgent agent = new HttpUrlServiceRegistryAgent(address, null, USER, PASSWORD, node, 1);
        agents.add(agent);
        agent.setWorkloadSupplier(() -> Workload.builder().connectionsCount(connections).build());
        agent.register(status);
        await(() -> agent.getNodeId() != null);
        return agent;
    }

    protected static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }
}
