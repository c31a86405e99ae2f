package com.me.mdm.api.controller.apps;

import com.me.mdm.api.controller.ApiRequestHandlerInvoker;
import com.me.mdm.api.controller.MdmBaseController;
import com.me.mdm.api.core.apps.config.AFWAccountsAPIHandler;
import com.me.mdm.api.core.apps.config.AFWAccountsForResourceAPIHandler;
import com.me.mdm.api.core.apps.config.AFWAccountsForResourceInternalAPIHandler;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

/**
 * The managed Google Play (Android for Work) accounts of the users and devices, served by their API
 * request handlers; the path gives device_id.
 */
@Path("businessstore/android")
public class AndroidBusinessStoreController extends MdmBaseController {

    @GET
    @Path("accounts")
    public Response getAccountDetails(@Context HttpServletRequest request) {
        return ApiRequestHandlerInvoker.get(new AFWAccountsAPIHandler(), request, "devices");
    }

    @GET
    @Path("accounts/devices/{device_id}")
    public Response getAccountStatusForDevice(@Context HttpServletRequest request) {
        return ApiRequestHandlerInvoker.get(new AFWAccountsForResourceAPIHandler(), request, "devices");
    }

    /** Retries adding the accounts of the devices of the body. */
    @POST
    @Path("accounts/devices")
    public Response retryAccounts(@Context HttpServletRequest request) {
        return ApiRequestHandlerInvoker.post(new AFWAccountsForResourceAPIHandler(), request, "devices");
    }

    /** The same retry, asked by the server itself. */
    @POST
    @Path("accounts/devices/internal")
    public Response retryAccountsInternal(@Context HttpServletRequest request) {
        return ApiRequestHandlerInvoker.post(new AFWAccountsForResourceInternalAPIHandler(), request, "devices");
    }
}
