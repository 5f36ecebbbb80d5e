/*
 * Service instance as registered: where it listens, its lifecycle status and its last workload;
 * toBuilder makes changed copies.
 */
package com.bralador.bootstrap.loadbalancer.node;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder(toBuilder = true)
@NoArgsConstructor
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public class Node {

    public enum Status {
        STARTING, UP, DOWN, UNKNOWN
    }

    /**
     * Null until the balancer assigns one.
     */
    private String id;
    private String serviceName;
    private String host;
    private int port;
    private int securePort;
    private Status status;
    private Workload workload;
}
