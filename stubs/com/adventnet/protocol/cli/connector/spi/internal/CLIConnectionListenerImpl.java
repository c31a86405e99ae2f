// Stands in for the maker's protocol connector framework (a JCA resource adapter layer for device protocols):
// when a CLI session goes down, tells the listeners of its managed connection that the connection failed.
package com.adventnet.protocol.cli.connector.spi.internal;

import com.adventnet.cli.CLISession;
import com.adventnet.cli.CLISessionListener;

import java.util.ArrayList;

import javax.resource.spi.ConnectionEvent;
import javax.resource.spi.ConnectionEventListener;

public class CLIConnectionListenerImpl implements CLISessionListener {

    private final CLIManagedConnection managedConnection;

    public CLIConnectionListenerImpl(CLIManagedConnection managedConnection) {
        this.managedConnection = managedConnection;
    }

    @Override
    public void connectionDown(CLISession session) {
        ArrayList listeners = managedConnection.getConnectionEventListeners();
        if (listeners == null) {
            return;
        }
        for (Object listener : new ArrayList(listeners)) {
            ((ConnectionEventListener) listener).connectionErrorOccurred(
                    new ConnectionEvent(managedConnection, ConnectionEvent.CONNECTION_ERROR_OCCURRED));
        }
    }
}
