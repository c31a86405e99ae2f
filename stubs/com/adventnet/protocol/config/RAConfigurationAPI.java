// Stands in for the maker's protocol connector framework (a JCA resource adapter layer for device protocols):
// the API to read, add and delete the configured settings of all protocols.
package com.adventnet.protocol.config;

import com.adventnet.protocol.connector.cci.ProtocolConnectionSpec;
import com.adventnet.protocol.connector.cci.ProtocolInteractionSpec;

import javax.resource.ResourceException;
import javax.resource.cci.Record;

public interface RAConfigurationAPI {

    ProtocolConnectionSpec getConnectionSpec(String key) throws ResourceException;

    ProtocolInteractionSpec getInteractionSpec(String key) throws ResourceException;

    Record getRecord(String key) throws ResourceException;

    void addConnectionSpec(ProtocolConnectionSpec cspec) throws ResourceException;

    void addInteractionSpec(ProtocolInteractionSpec ispec) throws ResourceException;

    void addRecord(Record record) throws ResourceException;

    void deleteConnectionSpec(String cspec) throws ResourceException;

    void deleteInteractionSpec(String ispec) throws ResourceException;

    void deleteRecord(String rec) throws ResourceException;
}
