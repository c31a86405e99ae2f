// Stands in for the maker's protocol connector framework (a JCA resource adapter layer for device protocols):
// the transport settings of a connection (host, port, login ...).
package com.adventnet.protocol.connector.cci;

public interface TransportParams {

    Object getObject();
}
