package com.me.dc.solaris.server.service;

import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;

import java.util.Hashtable;
import java.util.Map;

import javax.ws.rs.core.Response;

/**
 * The actions the Solaris tool asks of the server (POST solaristool/actions?type=...). Nothing in this tree names
 * an action type, the customer key the tool sends or what an action does, so this plainest form knows no action:
 * every request is refused as invalid data (HTTP 400), and a missing type the same way.
 */
public class SolarisToolActionsService {

    public Hashtable solarisToolActions(String toolType, String customerKey, String customerValue, Map payload) throws DCAPIException {
        throw new DCAPIException(Response.Status.BAD_REQUEST, DCAPIErrorCodes.INVALID_DATA, "ems.rest.api.invalid_input");
    }
}
