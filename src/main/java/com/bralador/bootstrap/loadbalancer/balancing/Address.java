/*
 * Serializable node address, built only through the Lombok builder or the no-args constructor,
 * since the all-args one is private.
 */
package com.bralador.bootstrap.loadbalancer.balancing;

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
public class Address implements Serializable {

    private static final long serialVersionUID = 5362190467512638218L;

    private String serviceName;
    private String host;
    private int port;
    private int securePort;
}
