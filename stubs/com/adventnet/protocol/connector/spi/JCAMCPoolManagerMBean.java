// Stands in for the maker's protocol connector framework (a JCA resource adapter layer for device protocols):
// the management face of the pool of managed connections.
package com.adventnet.protocol.connector.spi;

public interface JCAMCPoolManagerMBean {

    void setIdleTimeoutInMinutes(int idleTimeout);

    JCAMCPoolManager getMCPoolManager();

    String printAllManagedConnections();
}
