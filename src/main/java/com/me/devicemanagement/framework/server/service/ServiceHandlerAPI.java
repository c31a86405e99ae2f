/*
 * Lifecycle contract: initialize, synchronous and asynchronous initiation steps, and destroy.
 */
package com.me.devicemanagement.framework.server.service;

public interface ServiceHandlerAPI {
    
    public void initialize();

    public void synchronousInitiate();

    public void asynchronousInitiate();

    public void destroy();
    
}
