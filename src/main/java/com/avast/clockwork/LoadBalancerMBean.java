package com.avast.clockwork;

/**
 * Management interface with no attributes or operations declared.
 */
public interface LoadBalancerMBean {
    
}
