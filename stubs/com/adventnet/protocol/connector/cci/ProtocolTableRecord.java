// Stands in for the maker's protocol connector framework (a JCA resource adapter layer for device protocols):
// answer data as a table of named columns, read row by row.
package com.adventnet.protocol.connector.cci;

import javax.resource.ResourceException;

public interface ProtocolTableRecord {

    void processParserResponse(Object response);

    int getColumnCount() throws ResourceException;

    String getColumnName(int column) throws ResourceException;

    int findColumn(String columnName) throws ResourceException;

    int getRowCount() throws ResourceException;

    boolean first() throws ResourceException;

    boolean next() throws ResourceException;

    String getString(int column) throws ResourceException;

    String getString(String columnName) throws ResourceException;

    void close() throws ResourceException;
}
