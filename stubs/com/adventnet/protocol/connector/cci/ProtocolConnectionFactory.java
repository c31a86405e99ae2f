// Stands in for the maker's protocol connector framework (a JCA resource adapter layer for device protocols):
// the connection factory of a protocol, with its record, configuration and settings factories.
package com.adventnet.protocol.connector.cci;

import com.adventnet.protocol.config.ProtocolConfigurationFactory;
import com.adventnet.protocol.config.RAXMLConfigurationParser;

import javax.resource.ResourceException;
import javax.resource.cci.ConnectionFactory;

public interface ProtocolConnectionFactory extends ConnectionFactory {

    ProtocolRecordFactory getProtocolRecordFactory() throws ResourceException;

    RAXMLConfigurationParser getRAXMLConfigurationParser() throws ResourceException;

    ProtocolConfigurationFactory getProtocolConfigurationFactory() throws ResourceException;

    ProtocolConnectionSpecFactory getProtocolConnectionSpecFactory() throws ResourceException;
}
