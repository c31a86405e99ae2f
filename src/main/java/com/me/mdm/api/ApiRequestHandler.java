package com.me.mdm.api;

import java.util.logging.Logger;

/**
 * Base of the MDM API request handlers: a handler overrides the HTTP methods its resource supports, the
 * others answer COM0001.
 */
public class ApiRequestHandler extends APIEndpointStratergy {

    protected Logger logger = Logger.getLogger("MDMApiLogger");

}
