/*
 * Query for the addresses of a service's nodes for a login or session; resultLimit stays 0 unless
 * it is set.
 */
package com.bralador.bootstrap.loadbalancer.balancing;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public class AddressRequest {

    private String service;
    private String login;
    private String sessionId;
    private int resultLimit;
}
