// Stands in for the maker's protocol connector framework (a JCA resource adapter layer for device protocols):
// reads a protocol's resource adapter settings from XML.
package com.adventnet.protocol.config;

public interface RAXMLConfigurationParser {
}
