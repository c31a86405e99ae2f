/*
 * Implements ConfigRequestHandlerApi by creating a new ConfigRequestHandler for each request and
 * returning its result.
 */
package com.adventnet.sym.server.config;

import com.me.devicemanagement.framework.server.exception.SyMException;

import java.util.Properties;

public class ConfigRequestHandlerImpl implements ConfigRequestHandlerApi { 
    public Properties handleRequest(int requestType, Properties props) throws SyMException {
        ConfigRequestHandler crh = new ConfigRequestHandler();
        return crh.handleRequest(requestType, props);
    }
}
