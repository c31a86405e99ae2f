/*
 * Rejects the competitor data request on this deployment by always throwing DCAPIException
 * carrying HTTP 406 Not Acceptable as both status and numeric code.
 */
package com.me.galderel.server.integration;

import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.integration.factory.IntegrationServiceInterface;

import java.util.HashMap;

import javax.ws.rs.core.Response;

public class IntegrationMICSImpl implements IntegrationServiceInterface {

    @Override
    public HashMap getCompetitorMICSData() throws DCAPIException {
        throw new DCAPIException(Response.Status.NOT_ACCEPTABLE, Long.valueOf(Response.Status.NOT_ACCEPTABLE.getStatusCode()), "Operation not applicable for OP");
    }

}
