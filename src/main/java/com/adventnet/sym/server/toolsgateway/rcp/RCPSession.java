package com.adventnet.sym.server.toolsgateway.rcp;

import com.adventnet.sym.server.toolsgateway.util.ToolSession;

/**
 * A remote command prompt session of a computer, held by the tools gateway.
 */
public class RCPSession extends ToolSession {

    public RCPSession(String sessionId) {
        super(sessionId);
    }
}
