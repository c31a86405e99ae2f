// Stands in for the maker's protocol connector framework (a JCA resource adapter layer for device protocols):
// the base of a protocol's connection settings: its id, its protocol, whether it needs a connection of
// its own, and its transport settings.
package com.adventnet.protocol.connector.cci;

import java.io.Serializable;

import javax.resource.ResourceException;

public abstract class CciConnectionSpec implements ProtocolConnectionSpec, Cloneable, Serializable {

    private String connectionID;
    private String protocol;
    private boolean dedicatedConnection;

    public String getConnectionID() {
        return connectionID;
    }

    public void setConnectionID(String connectionID) {
        this.connectionID = connectionID;
    }

    @Override
    public String getProtocol() {
        return protocol;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    public boolean isDedicatedConnection() {
        return dedicatedConnection;
    }

    public void setDedicatedConnection(boolean dedicatedConnection) {
        this.dedicatedConnection = dedicatedConnection;
    }

    public abstract TransportParams getTransportParams() throws ResourceException;

    public abstract void setTransportParams(TransportParams transportParams) throws ResourceException;

    /** A copy of the settings; the copy shares the transport settings with the original. */
    @Override
    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
}
