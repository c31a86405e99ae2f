// Stands in for the maker's protocol connector framework (a JCA resource adapter layer for device protocols):
// the answer to a request: its status, its error, and its data as a table.
package com.adventnet.protocol.connector.cci;

import javax.resource.ResourceException;
import javax.resource.cci.Record;

public interface ProtocolResponseRecord extends ProtocolRecord {

    Record getData() throws ResourceException;

    String getErrorCode() throws ResourceException;

    String getErrorDescription() throws ResourceException;

    int getStatus();

    ProtocolTableRecord getTabularData();

    void setTabularData(ProtocolTableRecord tabularData);
}
