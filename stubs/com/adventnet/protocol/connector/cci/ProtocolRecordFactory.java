// Stands in for the maker's protocol connector framework (a JCA resource adapter layer for device protocols):
// makes the records of a protocol.
package com.adventnet.protocol.connector.cci;

import javax.resource.cci.RecordFactory;

public interface ProtocolRecordFactory extends RecordFactory {
}
