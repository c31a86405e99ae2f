// Stands in for the maker's protocol connector framework (a JCA resource adapter layer for device protocols):
// how a request is sent over a protocol.
package com.adventnet.protocol.connector.cci;

import javax.resource.cci.InteractionSpec;

public interface ProtocolInteractionSpec extends InteractionSpec {

    String getProtocol();
}
