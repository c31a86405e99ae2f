/*
 * Serves two software deployment dashboard queries under swDeployment. Each handler copies the
 * request's query parameters into a plain map, overwrites customerID with the current customer
 * from CustomerInfoUtil, and passes the map to a shared SDDashboardService, which computes the
 * counts.
 */
package com.me.dc.softwaredeployment.api.v1.controller;

import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.softwaredeployment.api.v1.service.SDDashboardService;

import java.util.HashMap;
import java.util.List;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.UriInfo;

@Path("swDeployment")
public class SDDashboardController {
	private SDDashboardService sdDashboardService = new SDDashboardService();
	
    
    @GET
    @Path("dashboard/topCount")       
    @Produces("application/dashboardTopCount.v1+json")
    public HashMap getDashboardTopCount(@Context UriInfo uriInfo) throws DCAPIException {
        // Only the first value of each query parameter is kept; for example ?status=a&status=b
        // puts "a" under status.
        MultivaluedMap<String,String> queryParams = uriInfo.getQueryParameters();
        HashMap queryMap = new HashMap();
        if(!queryParams.isEmpty()){
       	  for(String key : queryParams.keySet()){
                 queryMap.put(key,queryParams.getFirst(key));
       	   	  }
        }
        // Set after the copy loop, so any customerID sent in the query is replaced by the
        // server-side customer id.
        queryMap.put("customerID",CustomerInfoUtil.getInstance().getCustomerId());
        return sdDashboardService.getDashboardTopCountDetails(queryMap);
    }
    
    @GET
    @Path("dashboard/cgWiseSSP")       
    @Produces("application/cgWiseCount.v1+json")
    public List<HashMap> getSSPPackagesCountCGWise(@Context UriInfo uriInfo) throws DCAPIException {
        MultivaluedMap<String,String> queryParams = uriInfo.getQueryParameters();
        HashMap queryMap = new HashMap();
        if(!queryParams.isEmpty()){
       	  for(String key : queryParams.keySet()){
                 queryMap.put(key,queryParams.getFirst(key));
       	   	  }
        }
        // The same copy-then-override rule as the top-count handler, so a client cannot choose the
        // customer for the per-group counts.
        queryMap.put("customerID",CustomerInfoUtil.getInstance().getCustomerId());
        return sdDashboardService.getCustomGroupWisePackagesDetails(queryMap);
    }
  
}
