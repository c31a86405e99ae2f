/*
 * Exposes two REST endpoints under one path that start a sync of a business store and report that
 * sync's status. Both first check the caller against the business_store_id path value through
 * BusinessStoreAuthorizer, then hand the store ID and sync type to BusinessStoreSyncService.
 */
package com.me.mdm.api.controller;

import com.adventnet.sym.server.mdm.apps.BusinessStoreAuthorizer;
import com.me.dmj.core.BaseAPIModel;
import com.me.dmj.core.annotations.Validator;
import com.me.mdm.server.apps.businessstore.service.BusinessStoreSyncService;
import com.me.mdm.server.enrollment.api.model.BusinessStoreSyncStatus;

import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

@Path("businessstoresync")
public class BusinessStoreSyncController extends MdmBaseController {

    /**
     * One service instance is created per controller instance and shared by both endpoints.
     */
    private BusinessStoreSyncService businessStoreSyncService = new BusinessStoreSyncService();

    /**
     * POST and GET share the same path, so the HTTP method alone decides between starting a sync
     * and reading its status.
     */
    @POST
    @Validator(pathParam = "business_store_id", authorizerClass = BusinessStoreAuthorizer.class)
    @Path("{business_store_id}/sync/{sync_type}")
    public Response initiateSync(@Context ContainerRequestContext context, @PathParam("business_store_id") Long businessStoreID, @PathParam("sync_type") Integer syncType) throws Exception {
        BaseAPIModel baseAPIModel = new BaseAPIModel();
        // The caller's customer and user details are filled in from the request before the service
        // runs.
        baseAPIModel.setCustomerUserDetails(context);
        return businessStoreSyncService.initiateSync(baseAPIModel, businessStoreID, syncType);
    }

    @GET
    @Validator(pathParam = "business_store_id", authorizerClass = BusinessStoreAuthorizer.class)
    @Path("{business_store_id}/sync/{sync_type}")
    public BusinessStoreSyncStatus getSyncStatus(@Context ContainerRequestContext context, @PathParam("business_store_id") Long businessStoreID, @PathParam("sync_type") Integer syncType) throws Exception {
        BaseAPIModel baseAPIModel = new BaseAPIModel();
        baseAPIModel.setCustomerUserDetails(context);
        // The status object is returned as is and turned into the response body by the JAX-RS
        // runtime.
        return businessStoreSyncService.getSyncStatus(businessStoreID, syncType);
    }
}
