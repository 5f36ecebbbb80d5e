/*
 * Keeps this node registered with the load balancer. After register, a single-thread scheduler
 * runs execute at once and then every heartbeatPeriod seconds: it registers the node while it has
 * no id and otherwise sends a heartbeat with the current workload. The node is immutable and
 * always replaced as a whole, and execute and setStatus are synchronized so the scheduled task and
 * status changes never replace it at the same time. Subclasses supply only the transport, and
 * close, which also runs from a shutdown hook, stops the scheduler and pushes status DOWN.
 */
package com.bralador.bootstrap.loadbalancer.node;

import com.bralador.bootstrap.loadbalancer.NamedThreadFactory;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Abstract class with implementation of service registration logic.
 * Allows to publish this current service Node to the LoadBalancer Instance and send heartbeat messages.
 * For heartbeat requests this class is using workloadSupplier that has the implementation defined outside of this class,
 * e.g. Workload could contain the number of connections that are currently processed on this particular Node
 */
public abstract class ServiceRegistryAgent {
    /**
     * The logger is named after the runtime subclass, so log lines show the concrete agent.
     */
    private final Logger logger = LogManager.getLogger(this.getClass().getSimpleName());
    private static final int NOT_FOUND_CODE = 404;

    /**
     * Volatile, so getNode and getNodeId on other threads see the latest node set by the scheduler
     * thread.
     */
    private volatile Node node;
    private final int heartbeatPeriod;
    private ScheduledExecutorService executor;
    private volatile Supplier<Workload> workloadSupplier = () -> Workload.UNDEFINED;

    public ServiceRegistryAgent(Node node, int heartbeatPeriod) {
        this.node = node;
        this.heartbeatPeriod = heartbeatPeriod;
        executor = NamedThreadFactory.createSingleThreadScheduledExecutor("loadbalancer-service-registry");
    }

    public void register() {
        register(Node.Status.UP);
    }

    public void register(Node.Status status) {
        node = this.node.toBuilder().status(status).build();

        // Each call schedules another periodic task and adds another shutdown hook, so calling
        // register twice doubles the heartbeats and the hooks.
        executor.scheduleWithFixedDelay(this::execute, 0, heartbeatPeriod, TimeUnit.SECONDS);
        Runtime.getRuntime().addShutdownHook(new Thread(this::close));
    }

    /**
     * Runs on the scheduled executor thread: registers the node if it has no id yet,
     * otherwise sends a heartbeat.
     */
    private synchronized void execute() {
        // Every Throwable is caught because ScheduledExecutorService never runs a periodic task
        // again after it throws, and heartbeats would stop for good.
        try {
            if (node.getId() == null) {
                registerNode(node);
            } else {
                sendHeartbeat();
            }
        } catch (Throwable exc) {
            logger.error(exc.getMessage(), exc);
        }
    }

    protected void sendHeartbeat() {
        Workload workload = workloadSupplier.get();
        debug(() -> "Sending heartbeat. Workload: " + workload);
        int code = sendHeartbeatImpl(node.getId(), workload);
        debug(() -> "Heartbeat Response: " + code);
        // A 404 means the load balancer no longer knows this id; registerNode then replaces the
        // node with the newly issued id.
        if (code == NOT_FOUND_CODE) {
            logger.info( "Node not found. Registering again");
            registerNode(node);
        }
    }

    public synchronized void setStatus(Node.Status status) {
        try {
            node = node.toBuilder().status(status).build();
            pushNode(node);
        } catch (Throwable exc) {
            logger.error(exc.getMessage(), exc);
        }
    }

    private void pushNode(Node node) {
        if (node.getId() == null) {
            registerNode(node);
        } else {
            debug(() -> "updating node " + node);
            int resultCode = updateNodeImpl(node);
            logger.info("node update result code: " + resultCode);
        }
    }

    protected String registerNode(Node node) {
        Node.NodeBuilder nodeBuilder = node.toBuilder();
        nodeBuilder.workload(workloadSupplier.get());

        debug(() ->"registering node " + node);
        String nodeId = registerNodeImpl(nodeBuilder.build());
        logger.info("node is registered. NodeId" + nodeId);
        // The stored node keeps the workload sent at registration plus the returned id, so later
        // heartbeats and updates use that id.
        this.node = nodeBuilder.id(nodeId).build();
        return nodeId;
    }

    protected abstract int sendHeartbeatImpl(String nodeId, Workload workload);

    protected abstract String registerNodeImpl(Node node);

    protected abstract int updateNodeImpl(Node node);

    public void setWorkloadSupplier(Supplier<Workload> workloadSupplier) {
        this.workloadSupplier = workloadSupplier;
    }

    /**
     * If the node was never registered, setStatus registers it instead of updating it; its errors
     * are logged, not thrown.
     */
    public void close() {
        executor.shutdown();
        setStatus(Node.Status.DOWN);
    }

    public Node getNode() {
        return node;
    }

    public String getNodeId() {
        return node.getId();
    }

    private void debug(Supplier<String> textSupplier) {
        if (logger.isDebugEnabled()) {
            logger.debug(textSupplier.get());
        }
    }
}
