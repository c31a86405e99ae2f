// Stands in for the maker's protocol connector framework (a JCA resource adapter layer for device protocols):
// the settings of a connection to a device, for the named protocol.
package com.adventnet.protocol.connector.cci;

import javax.resource.cci.ConnectionSpec;

public interface ProtocolConnectionSpec extends ConnectionSpec {

    String getProtocol();
}
