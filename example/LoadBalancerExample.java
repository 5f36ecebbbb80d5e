/*
 * Walks the client side of the library once, in order, against a balancer reachable at args[0]. It
 * registers a node and waits for its id, reports user sessions, reads services and nodes back,
 * asks for addresses, builds rebalance messages and closes the agents. The registry agent comes
 * first because every later step uses the id it receives. users is shared with the workload
 * supplier, so setting it changes what that supplier returns afterwards.
 */
import com.bralador.bootstrap.loadbalancer.balancing.Address;
import com.bralador.bootstrap.loadbalancer.balancing.AddressRequest;
import com.bralador.bootstrap.loadbalancer.balancing.HttpUrlBalancerClient;
import com.bralador.bootstrap.loadbalancer.connection.HttpUrlConnectionRegistryAgent;
import com.bralador.bootstrap.loadbalancer.node.HttpUrlServiceDiscoveryAgent;
import com.bralador.bootstrap.loadbalancer.node.HttpUrlServiceRegistryAgent;
import com.bralador.bootstrap.loadbalancer.node.Node;
import com.bralador.bootstrap.loadbalancer.node.Workload;
import com.bralador.bootstrap.loadbalancer.rebalance.ServiceNodeRebalanceMessage;
import com.bralador.bootstrap.loadbalancer.rebalance.SessionReconnectMessage;

import java.util.Collections;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs the library's jobs, as a service would, against a load balancer at args[0] (for example
 * the stand-in), with user args[1] and password args[2].
 */
public class LoadBalancerExample {

    public static void main(String[] args) throws Exception {
        String balancer = args[0];
        String user = args[1];
        String password = args[2];
        // Shared with the workload supplier below; it starts at 0 and is set to 1 once only bob's
        // session remains.
        AtomicInteger users = new AtomicInteger();

        Node node = Node.builder().serviceName("quotes").host("localhost").port(9000).securePort(9443).build();
        HttpUrlServiceRegistryAgent registry = new HttpUrlServiceRegistryAgent(balancer, null, user, password, node, 1);
        registry.setWorkloadSupplier(() -> Workload.builder().connectionsCount(users.get()).build());
        registry.register();
        // The id may still be null when register() returns, so this polls every 100 ms; having no
        // timeout, it spins forever if no id ever arrives.
        while (registry.getNodeId() == null) {
            Thread.sleep(100);
        }
        System.out.println("1. registered node " + registry.getNodeId());

        // Takes the node from the registry agent so that it carries the assigned id; the tests
        // show this constructor throws IllegalStateException for a node without one.
        HttpUrlConnectionRegistryAgent connections = new HttpUrlConnectionRegistryAgent(balancer, null, user, password, registry.getNode());
        // The supplier gives the sessions already open at start; here there are none.
        connections.start(Collections::emptyList);
        connections.onUserConnected("alice", "s1");
        connections.onUserConnected("bob", "s2");
        connections.onUserDisconnected("s1");
        users.set(1);
        // Gives the agent time to deliver the events before they are read back.
        Thread.sleep(2000);
        System.out.println("2. connection s2: " + connections.loadConnection("s2"));
        System.out.println("   node connections: " + connections.loadNodeConnections());

        HttpUrlServiceDiscoveryAgent discovery = new HttpUrlServiceDiscoveryAgent(balancer, null, user, password);
        System.out.println("3. services: " + discovery.getServices());
        System.out.println("   quotes nodes: " + discovery.loadServiceNodes("quotes"));
        System.out.println("   node: " + discovery.loadNode(registry.getNodeId()));

        HttpUrlBalancerClient balancerClient = new HttpUrlBalancerClient(balancer, null);
        AddressRequest request = AddressRequest.builder().service("quotes").login("carol").resultLimit(1).build();
        // true asks for plain ports and false for secure ones, as BalancerClientTest checks.
        System.out.println("4. open address: " + balancerClient.getServiceAddress(request, true));
        System.out.println("   secure address: " + balancerClient.getServiceAddress(request, false));

        // get(0) throws IndexOutOfBoundsException if the returned list is empty.
        Address address = balancerClient.getServiceNodes(request).get(0);
        ServiceNodeRebalanceMessage nodeMessage = new ServiceNodeRebalanceMessage("quotes", registry.getNodeId(), 1, address);
        SessionReconnectMessage sessionMessage = new SessionReconnectMessage("quotes", "s2", address);
        System.out.println("5. " + ServiceNodeRebalanceMessage.getTopic("quotes") + ": " + nodeMessage);
        System.out.println("   " + SessionReconnectMessage.getTopic("quotes", "s2") + ": " + sessionMessage);

        connections.close();
        registry.close();
        // Reads the node back after both agents close, to show the status the balancer now keeps
        // for it.
        System.out.println("6. closed, node status: " + discovery.loadNode(registry.getNodeId()).getStatus());
    }
}
