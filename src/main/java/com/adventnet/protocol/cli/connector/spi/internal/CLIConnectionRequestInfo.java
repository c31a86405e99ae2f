/*
 * Holds the CLIConnectionSpec for one connection request as it passes through the connector's
 * managed-connection layer. The spec is cast from the ConnectionSpec given to the constructor, and
 * getConnectionSpec returns it unchanged.
 */
package com.adventnet.protocol.cli.connector.spi.internal;

import com.adventnet.protocol.cli.connector.cci.model.CLIConnectionSpec;

import java.util.HashMap;
import java.util.logging.LogManager;
import java.util.logging.Logger;

import javax.resource.cci.ConnectionSpec;
import javax.resource.spi.ConnectionRequestInfo;

public class CLIConnectionRequestInfo extends HashMap implements ConnectionRequestInfo{
   private static final String CLASS_NAME=CLIConnectionRequestInfo.class.getName();            
    private CLIConnectionSpec cliConnectionSpec;
    transient private LogManager logMgr;
    transient private Logger out = Logger.getLogger("CLIOUT");
    transient private Logger err;
    public CLIConnectionRequestInfo(ConnectionSpec cSpec)
    {
        // The cast throws ClassCastException for any ConnectionSpec that is not a
        // CLIConnectionSpec. A null spec passes the cast and is stored as null.
        this.cliConnectionSpec = (CLIConnectionSpec)cSpec;
    }
   
    public CLIConnectionSpec getConnectionSpec()
    {
        out.entering(CLASS_NAME, "getConnectionSpec");
        return cliConnectionSpec;
    }
    
}
