package com.adventnet.sym.server.toolsgateway.filetransfer;

import com.adventnet.sym.server.toolsgateway.util.ToolSession;

/**
 * A file transfer session between a technician and a computer, held by the tools gateway.
 */
public class FTSession extends ToolSession {

    public FTSession(String sessionId) {
        super(sessionId);
    }
}
