/*
 * A user session on a service node as reported to the balancer, with Key as the
 * service-and-session pair that identifies it.
 */
package com.bralador.bootstrap.loadbalancer.connection;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.Value;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public class Connection {

    public enum Status {
        ESTABLISHED, CLOSED
    }

    private String serviceName;
    private String sessionId;
    private String userLogin;
    private String nodeId;
    private Status status;

    @Value
    public static class Key {
        String serviceName;
        String sessionId;
    }
}
