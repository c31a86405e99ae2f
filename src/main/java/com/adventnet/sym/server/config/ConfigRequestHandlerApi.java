package com.adventnet.sym.server.config;

import com.me.devicemanagement.framework.server.exception.SyMException;

import java.util.Properties;

/**
 * The configuration requests (save, deploy, modify, suspend, resume, trash, delete a collection)
 * other modules make without depending on the configuration module (ConfigRequestHandlerImpl).
 */
public interface ConfigRequestHandlerApi {

    Properties handleRequest(int requestType, Properties props) throws SyMException;
}
