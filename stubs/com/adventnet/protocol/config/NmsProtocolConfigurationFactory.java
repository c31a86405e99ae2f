// Stands in for the maker's protocol connector framework (a JCA resource adapter layer for device protocols):
// a protocol configuration that settings can also be added to.
package com.adventnet.protocol.config;

import com.adventnet.protocol.connector.cci.ProtocolConnectionSpec;
import com.adventnet.protocol.connector.cci.ProtocolInteractionSpec;

import javax.resource.ResourceException;
import javax.resource.cci.Record;

public interface NmsProtocolConfigurationFactory extends ProtocolConfigurationFactory {

    void addConnectionSpec(ProtocolConnectionSpec cspec) throws ResourceException;

    void addInteractionSpec(ProtocolInteractionSpec ispec) throws ResourceException;

    void addRecord(Record record) throws ResourceException;
}
