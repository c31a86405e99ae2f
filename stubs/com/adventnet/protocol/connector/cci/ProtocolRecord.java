// Stands in for the maker's protocol connector framework (a JCA resource adapter layer for device protocols):
// a record sent over a protocol, with its id, type and protocol.
package com.adventnet.protocol.connector.cci;

import javax.resource.cci.Record;

public interface ProtocolRecord extends Record {

    String getRecordID();

    void setRecordID(String id);

    String getRecordType();

    void setRecordType(String type);

    String getProtocol();

    void setProtocol(String protocol);
}
