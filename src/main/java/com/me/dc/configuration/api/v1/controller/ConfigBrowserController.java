/*
 * Exposes read-only lookups used when browsing for configuration targets: the printer list and a
 * network tree of domains, paths or files. Both endpoints carry a ProductMatched annotation for
 * DCEE and pass their inputs straight to the browser service.
 */
package com.me.dc.configuration.api.v1.controller;

import com.me.dc.common.api.annotations.CustomerSegmented;
import com.me.dc.common.api.annotations.ProductMatched;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.configuration.api.v1.service.ConfigBrowserService;

import java.util.List;

import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.SecurityContext;

@Path("configuration/browser")
@CustomerSegmented(requireCustomerID = true)
public class ConfigBrowserController {

    ConfigBrowserService cfgBrowserService = new ConfigBrowserService();

    @GET
    @Path("printer")
    @Produces("application/printerList.v1+json")
    @ProductMatched(value = {"DCEE"})
    public List getPrinterList(@Context SecurityContext securityContext) throws DCAPIException {

        List printerList = cfgBrowserService.getPrinterList();
        return printerList;
    }

    /**
     * When omitted, type defaults to domain and selectType to radio; the other query parameters
     * arrive as null when absent.
     */
    @GET
    @Path("networkTree")
    @Produces("application/networkTree.v1+json")
    @ProductMatched(value = {"DCEE"})
    public List getNetworkTree(@DefaultValue(value = "domain") @QueryParam("type") String type,
                               @QueryParam("name") String name, @QueryParam("path") String path,
                               @QueryParam("domainName") String domainName, @QueryParam("parentId") String parentId,
                               @QueryParam("credentialId") Long credentialId,
                               @QueryParam("browseType") String browseType,
                               @QueryParam("fileType") String fileType,
                               @DefaultValue(value = "radio") @QueryParam("selectType") String selectType,
                               @Context ContainerRequestContext requestContext) throws DCAPIException {
        String customerIDStr = (String) requestContext.getProperty("X-Customer");
        // Unlike the settings and collection endpoints, a missing or "all" customer gives null
        // here rather than the default customer, and the service receives that null.
        Long customerID = (customerIDStr != null) && (!customerIDStr.equalsIgnoreCase("all"))
            ? Long.valueOf(Long.parseLong(customerIDStr))
            : null;
        // Arguments are passed in a different order from the method's parameters: credentialId
        // moves after fileType, and customerID sits before selectType.
        List networkList = cfgBrowserService
                .getNetworkTree(type, name, path, domainName, parentId, browseType, fileType, credentialId, customerID,
                                selectType);
        return networkList;
    }
}
