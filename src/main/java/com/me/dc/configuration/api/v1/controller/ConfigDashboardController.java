/*
 * Serves two dashboard counts for configurations, built the same way. Query parameters are
 * flattened into a map, and the current customer ID is added before the dashboard service computes
 * the result.
 */
package com.me.dc.configuration.api.v1.controller;

import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.me.dc.configuration.api.v1.service.ConfigDashboardService;

import java.util.HashMap;
import java.util.List;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.UriInfo;

@Path("config/dashboard")
public class ConfigDashboardController
{
    
    private ConfigDashboardService configDashboardService = new ConfigDashboardService();

    @GET
    @Path("topCount")
    @Produces("application/dashboardTopCount.v1+json")
    public HashMap getTopCount(@Context UriInfo uriInfo)
    {
        // Only the first value of each repeated parameter is kept, e.g. ?range=7&range=30 yields
        // range=7.
        MultivaluedMap<String, String> queryParams = uriInfo.getQueryParameters();
        HashMap queryMap = new HashMap();
        if (!queryParams.isEmpty())
        {
            String parameterName = null;
            for (String key : queryParams.keySet())
            {
                parameterName = key;
                queryMap.put(key, queryParams.getFirst(parameterName));
            }
        }
        // Added after the copy, so it overrides any customerID sent as a query parameter; the
        // value comes from CustomerInfoUtil, not from the X-Customer property.
        queryMap.put("customerID",CustomerInfoUtil.getInstance().getCustomerId());
        return this.configDashboardService.getTopCountDetails(queryMap);
    }

    @GET
    @Path("topConfigType")
    @Produces("application/dashboardTopCount.v1+json")
    public List<HashMap> getTopConfigurationCount(@Context UriInfo uriInfo)
    {
        // Same flattening and customer override as topCount, feeding the top configuration
        // category query.
        MultivaluedMap<String, String> queryParams = uriInfo.getQueryParameters();
        HashMap queryMap = new HashMap();
        if (!queryParams.isEmpty())
        {
            String parameterName = null;
            for (String key : queryParams.keySet())
            {
                parameterName = key;
                queryMap.put(key, queryParams.getFirst(parameterName));
            }
        }
        queryMap.put("customerID",CustomerInfoUtil.getInstance().getCustomerId());
        return this.configDashboardService.getTopConfigurationCategory(queryMap);
    }

}
