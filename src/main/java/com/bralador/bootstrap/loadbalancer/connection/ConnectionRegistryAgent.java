/*
 * Reports a node's user connections to the load balancer and reads them back; subclasses supply
 * the transport through four abstract hooks. onUserConnected and onUserDisconnected queue events
 * from any thread. One scheduled thread posts those events in batches and, when enabled, also
 * sends the full list from a ConnectionSupplier at intervals; both tasks share that thread, so
 * they never overlap. close marks the agent closed, drops pending events and stops the thread, and
 * a shutdown hook calls close at JVM exit.
 */
package com.bralador.bootstrap.loadbalancer.connection;

import com.bralador.bootstrap.loadbalancer.NamedThreadFactory;
import com.bralador.bootstrap.loadbalancer.node.Node;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class ConnectionRegistryAgent {

    private final Logger logger = LogManager.getLogger(getClass().getSimpleName());

    /**
     * Both periods are in seconds: events are flushed every second and the full list is resent
     * every 600 s, ten minutes.
     */
    private static final int DEFAULT_STORE_PERIOD = 1; //seconds
    private static final int DEFAULT_REFRESH_PERIOD = 600; //seconds

    private final Node node;
    private final ScheduledExecutorService executor;
    /**
     * Events collect here. Each post swaps in a fresh list, so events added meanwhile go into the
     * next batch. Every use of the list holds the lock on this reference.
     */
    private final AtomicReference<List<Connection>> updates = new AtomicReference<>(new ArrayList<>());
    /**
     * Read and written only under the lock on updates, together with the list swap, so no event
     * can be added after close.
     */
    private volatile boolean closed;


    @FunctionalInterface
    public interface ConnectionSupplier {
        List<Connection> getActiveConnections();
    }


    /**
     * A null node, or one without an id, is rejected at once, because the id tags every event and
     * names the node in every full-list send.
     */
    public ConnectionRegistryAgent(Node node) {
        if (node == null || node.getId() == null) {
            // the node must be registered before connections can be stored
            throw new IllegalStateException("Node is not registered");
        }

        this.node = node;
        this.executor = NamedThreadFactory.createSingleThreadScheduledExecutor("loadbalancer-connection-registry");

        Runtime.getRuntime().addShutdownHook(new Thread(this::close));
    }

    public void start(ConnectionSupplier connectionSupplier) {
        start(DEFAULT_STORE_PERIOD, DEFAULT_REFRESH_PERIOD, connectionSupplier);
    }

    /**
     * A positive refreshPeriod sends the supplier's list at once and again refreshPeriod seconds
     * after each send ends. Zero or less sends an empty list right away on the calling thread
     * instead. The flush task first runs after storePeriod seconds, so with 1 and 600 the full
     * list goes out at start, queued events about every second, and the full list again after ten
     * minutes. Each call adds new tasks.
     */
    public void start(int storePeriod, int refreshPeriod, ConnectionSupplier connectionSupplier) {

        if (refreshPeriod > 0) {
            executor.scheduleWithFixedDelay(
                    () -> setNodeConnections(connectionSupplier), 0, refreshPeriod, TimeUnit.SECONDS);

        } else {
            //any connections stored on the balancer for this node are deleted
            deleteNodeConnections();
        }

        executor.scheduleWithFixedDelay(
                this::postConnectionsUpdate, storePeriod, storePeriod, TimeUnit.SECONDS);
    }

    public void onUserConnected(String login, String sessionId) {
        Connection connection = Connection.builder()
                .sessionId(sessionId)
                .userLogin(login)
                .serviceName(node.getServiceName())
                .nodeId(node.getId())
                .status(Connection.Status.ESTABLISHED)
                .build();

        addEvent(connection);
    }

    /**
     * Only the session id, service name and CLOSED status are set; login and node id are left
     * unset.
     */
    public void onUserDisconnected(String sessionId) {
        Connection connection = Connection.builder()
                .sessionId(sessionId)
                .serviceName(node.getServiceName())
                .status(Connection.Status.CLOSED)
                .build();

        addEvent(connection);
    }

    public void deleteNodeConnections() {
        sendNodeConnectionsImpl(node.getId(), Collections.emptyList());
    }

    /**
     * Throws IllegalStateException once the agent is closed, so late events are refused instead of
     * being kept.
     */
    protected void addEvent(Connection connection) {
        synchronized (updates) {
            if(closed) {
                throw new IllegalStateException("ConnectionAgent is closed");
            }
            updates.get().add(connection);
        }
    }

    /**
     * The lock covers only the swap, so threads adding events never wait on the network. A failed
     * batch is appended to the current list: if batch [A] fails while B is queued, the next post
     * sends [B, A]. Catching Throwable keeps the task scheduled, because a periodic task that
     * throws is never run again.
     */
    private void postConnectionsUpdate() {
        List<Connection> lastUpdates;
        synchronized (updates) {
            if (updates.get().isEmpty()) {
                return;
            }

            lastUpdates = updates.getAndSet(new ArrayList<>());
        }
        try {
            logger.info("postConnectionsUpdate... size=" + lastUpdates.size());
            sendConnectionsUpdateImpl(lastUpdates);
            logger.info("postConnectionsUpdate ok.");

        } catch (Throwable e) {
            logger.error("can't send request: " + e.getMessage(), e);
            synchronized (updates) {
                updates.get().addAll(lastUpdates);
            }
        }
    }

    /**
     * A null supplier turns each refresh into a no-op. The hook gets a new list, separate from the
     * supplier's. Failures are only logged, and the next refresh tries again.
     */
    private void setNodeConnections(ConnectionSupplier connectionSupplier) {
        if (connectionSupplier == null) {
            return;
        }

        try {
            logger.info("setNodeConnections...");
            Collection<Connection> connections = connectionSupplier.getActiveConnections();
            sendNodeConnectionsImpl(node.getId(), new ArrayList<>(connections));
            logger.info("setNodeConnections ok. size=" + connections.size());

        } catch (Throwable e) {
            logger.error("can't send request: " + e.getMessage(), e);
        }
    }


    public Connection loadConnection(String sessionId) {
        return loadConnectionImpl(new Connection.Key(node.getServiceName(), sessionId));
    }

    public List<Connection> loadNodeConnections() {
        return loadNodeConnectionsImpl(node.getId());
    }


    protected abstract void sendConnectionsUpdateImpl(List<Connection> connections);

    protected abstract void sendNodeConnectionsImpl(String nodeId, List<Connection> connections);

    protected abstract Connection loadConnectionImpl(Connection.Key key);

    protected abstract List<Connection> loadNodeConnectionsImpl(String nodeId);


    /**
     * Pending events are discarded rather than sent, and shutdownNow interrupts any send in
     * progress.
     */
    public void close() {
        synchronized (updates) {
            closed = true;
            updates.set(Collections.emptyList());
        }
        executor.shutdownNow();
    }
}
