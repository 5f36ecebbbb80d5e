/*
 * Checks address ordering. Of three quotes nodes with 5, 2 and 0 connections, the last one DOWN,
 * only the two UP nodes are returned, the one with 2 (port 9010) first. Passing false yields the
 * secure ports, port + 1, and a resultLimit of 1 keeps only the first node.
 */
package com.bralador.bootstrap.loadbalancer.balancing;

import com.bralador.bootstrap.loadbalancer.StandInTest;
import com.bralador.bootstrap.loadbalancer.node.Node;

import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class BalancerClientTest extends StandInTest {

    @Test
    void givesUpNodesLeastLoadedFirst() throws Exception {
        register("quotes", 9000, Node.Status.UP, 5);
        register("quotes", 9010, Node.Status.UP, 2);
        register("quotes", 9020, Node.Status.DOWN, 0);
        BalancerClient client = new HttpUrlBalancerClient(address, null);
        AddressRequest request = AddressRequest.builder().service("quotes").login("alice").build();

        assertEquals(List.of("localhost:9010", "localhost:9000"), client.getServiceAddress(request, true));
        assertEquals(List.of("localhost:9011", "localhost:9001"), client.getServiceAddress(request, false));
        request.setResultLimit(1);
        assertEquals(List.of("localhost:9010"), client.getServiceAddress(request, true));
    }
}
