// Stands in for the maker's protocol connector framework (a JCA resource adapter layer for device protocols):
// the values of the application that fill the "$name" placeholders of connection settings.
package com.adventnet.protocol.connector.cci;

import java.util.HashMap;

public class ProtocolContext extends HashMap<String, Object> {

    /** The value named so, or null when the context has none. */
    public Object get(String name, PlaceHolderMetaData metaData) {
        return get(name);
    }
}
