// Stands in for the maker's protocol connector framework (a JCA resource adapter layer for device protocols):
// fills the placeholders of connection settings from an application context.
package com.adventnet.protocol.connector.cci;

import javax.resource.ResourceException;

public interface ProtocolConnectionSpecFactory {

    ProtocolConnectionSpec customizeConnectionSpec(ProtocolConnectionSpec connSpec, ProtocolContext ctx) throws ResourceException;
}
