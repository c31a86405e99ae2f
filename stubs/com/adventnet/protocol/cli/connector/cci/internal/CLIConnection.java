// Stands in for the maker's protocol connector framework (a JCA resource adapter layer for device protocols):
// an application's handle on a CLI managed connection; closing it gives the session back.
package com.adventnet.protocol.cli.connector.cci.internal;

import com.adventnet.protocol.cli.connector.cci.model.CLIConnectionSpec;
import com.adventnet.protocol.cli.connector.spi.internal.CLIManagedConnection;

import javax.resource.NotSupportedException;
import javax.resource.ResourceException;
import javax.resource.cci.Connection;
import javax.resource.cci.ConnectionMetaData;
import javax.resource.cci.Interaction;
import javax.resource.cci.LocalTransaction;
import javax.resource.cci.ResultSetInfo;

public class CLIConnection implements Connection {

    private final CLIManagedConnection managedConnection;
    private final CLIConnectionSpec connectionSpec;
    private boolean closed;

    public CLIConnection(CLIManagedConnection managedConnection, CLIConnectionSpec connectionSpec) {
        this.managedConnection = managedConnection;
        this.connectionSpec = connectionSpec;
    }

    public CLIConnectionSpec getConnectionSpec() {
        return connectionSpec;
    }

    @Override
    public Interaction createInteraction() throws ResourceException {
        throw new NotSupportedException("CLI interactions are not supported by this build");
    }

    @Override
    public LocalTransaction getLocalTransaction() throws ResourceException {
        throw new NotSupportedException("Transactions are not supported");
    }

    @Override
    public ConnectionMetaData getMetaData() throws ResourceException {
        throw new NotSupportedException("Connection metadata is not supported");
    }

    @Override
    public ResultSetInfo getResultSetInfo() throws ResourceException {
        throw new NotSupportedException("Result sets are not supported");
    }

    @Override
    public void close() throws ResourceException {
        if (!closed) {
            closed = true;
            managedConnection.removeCLIConnection(this);
        }
    }
}
