// Stands in for the maker's protocol connector framework (a JCA resource adapter layer for device protocols):
// the configured connection settings, interaction settings and records of a protocol, by id.
package com.adventnet.protocol.config;

import com.adventnet.protocol.connector.cci.ProtocolConnectionSpec;
import com.adventnet.protocol.connector.cci.ProtocolInteractionSpec;

import javax.resource.ResourceException;
import javax.resource.cci.Record;

public interface ProtocolConfigurationFactory {

    ProtocolConnectionSpec getConnectionSpec(String id) throws ResourceException;

    ProtocolInteractionSpec getInteractionSpec(String id) throws ResourceException;

    Record getRecord(String id) throws ResourceException;
}
