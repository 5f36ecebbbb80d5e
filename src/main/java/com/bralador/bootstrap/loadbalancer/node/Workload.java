/*
 * Serializable value holding a node's connection count, created through the Lombok builder or the
 * no-argument constructor, with negative counts meaning the workload is not known.
 */
package com.bralador.bootstrap.loadbalancer.node;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.Serializable;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public class Workload implements Serializable {

    private static final long serialVersionUID = -1816285810452078973L;

    private int connectionsCount;

    /**
     * Shared sentinel built with a count of -1, so defined() returns false for it.
     */
    public static final Workload UNDEFINED = builder().connectionsCount(-1).build();

    /**
     * Zero counts as defined; only negative counts, such as the -1 of UNDEFINED, are treated as
     * unknown.
     */
    public boolean defined() {
        return connectionsCount >= 0;
    }
}
