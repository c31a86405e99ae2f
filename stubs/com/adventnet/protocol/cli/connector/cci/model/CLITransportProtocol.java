// Stands in for the maker's protocol connector framework (a JCA resource adapter layer for device protocols):
// a CLI transport (telnet, SSH): the class that carries it and the class of its options.
package com.adventnet.protocol.cli.connector.cci.model;

import java.io.Serializable;

public class CLITransportProtocol implements Serializable {

    private final String transportProviderClassName;
    private final String protocolOptionsClassName;

    public CLITransportProtocol(String transportProviderClassName, String protocolOptionsClassName) {
        this.transportProviderClassName = transportProviderClassName;
        this.protocolOptionsClassName = protocolOptionsClassName;
    }

    public String getTransportProviderClassName() {
        return transportProviderClassName;
    }

    public String getProtocolOptionsClassName() {
        return protocolOptionsClassName;
    }
}
