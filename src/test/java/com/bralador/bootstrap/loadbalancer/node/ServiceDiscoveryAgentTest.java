/*
 * Reads back what registration stored: the service list, a service's nodes, and one node's address
 * and ports. Also checks that failures come out as RuntimeExceptions carrying the HTTP status
 * code.
 */
package com.bralador.bootstrap.loadbalancer.node;

import com.bralador.bootstrap.loadbalancer.StandInTest;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ServiceDiscoveryAgentTest extends StandInTest {

    @Test
    void findsServicesAndNodes() throws Exception {
        String quotesId = register("quotes", 9000, Node.Status.UP, 1).getNodeId();
        register("news", 9100, Node.Status.UP, 1);
        ServiceDiscoveryAgent discovery = new HttpUrlServiceDiscoveryAgent(address, null, USER, PASSWORD);

        // Services come back in registration order, quotes before news.
        assertEquals(List.of("quotes", "news"), discovery.getServices());
        List<Node> quotes = discovery.loadServiceNodes("quotes");
        // Filtering by service leaves out the news node.
        assertEquals(List.of(quotesId), quotes.stream().map(Node::getId).collect(Collectors.toList()));
        Node node = discovery.loadNode(quotesId);
        assertEquals("localhost", node.getHost());
        assertEquals(9000, node.getPort());
        assertEquals(9001, node.getSecurePort());
    }

    @Test
    void unknownNodeAndWrongPasswordThrow() {
        ServiceDiscoveryAgent discovery = new HttpUrlServiceDiscoveryAgent(address, null, USER, PASSWORD);
        RuntimeException unknown = assertThrows(RuntimeException.class, () -> discovery.loadNode("missing"));
        // An unknown id gives 404, shown in the exception message as code=404.
        assertTrue(unknown.getMessage().contains("code=404"));

        // Same user with a wrong password; the request is refused with 401.
        ServiceDiscoveryAgent intruder = new HttpUrlServiceDiscoveryAgent(address, null, USER, "wrong");
        RuntimeException refused = assertThrows(RuntimeException.class, intruder::getServices);
        assertTrue(refused.getMessage().contains("code=401"));
    }
}
