/*
 * Maps the customers collection and the single-customer paths to customer API request handlers
 * through ApiRequestHandlerInvoker. Each call builds a fresh handler, with "customers" as
 * urlStartKey.
 */
package com.me.mdm.api.controller;

import com.me.mdm.api.core.customer.CustomerAPIRequestHandler;
import com.me.mdm.api.core.customer.CustomerDeleteSafeAPIHandler;
import com.me.mdm.api.core.customer.IndivigualCustomerAPIRequestHandler;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

/**
 * The server's customers: list and add, read, rename and delete one (its customer_id in the path), and
 * whether deleting it would leave a technician without a customer (delete_safe).
 */
@Path("customers")
public class CustomerController extends MdmBaseController {

    /**
     * The collection paths use CustomerAPIRequestHandler; the paths with an id use
     * IndivigualCustomerAPIRequestHandler or CustomerDeleteSafeAPIHandler.
     */
    @GET
    public Response getCustomers(@Context HttpServletRequest request) {
        return ApiRequestHandlerInvoker.get(new CustomerAPIRequestHandler(), request, "customers");
    }

    @POST
    public Response addCustomer(@Context HttpServletRequest request) {
        return ApiRequestHandlerInvoker.post(new CustomerAPIRequestHandler(), request, "customers");
    }

    /**
     * The customer_id template variable is not bound to a parameter; the handler finds the id in
     * the request path after the customers segment.
     */
    @GET
    @Path("{customer_id}")
    public Response getCustomer(@Context HttpServletRequest request) {
        return ApiRequestHandlerInvoker.get(new IndivigualCustomerAPIRequestHandler(), request, "customers");
    }

    /**
     * Modification is a PUT here, so the invoker calls doPut on the same handler class that serves
     * GET and DELETE for this path.
     */
    @PUT
    @Path("{customer_id}")
    public Response modifyCustomer(@Context HttpServletRequest request) {
        return ApiRequestHandlerInvoker.put(new IndivigualCustomerAPIRequestHandler(), request, "customers");
    }

    @DELETE
    @Path("{customer_id}")
    public Response deleteCustomer(@Context HttpServletRequest request) {
        return ApiRequestHandlerInvoker.delete(new IndivigualCustomerAPIRequestHandler(), request, "customers");
    }

    /**
     * delete_safe has its own handler, also keyed from customers, so its request sees the same
     * customer_id segment as the paths above.
     */
    @GET
    @Path("{customer_id}/delete_safe")
    public Response isDeleteSafe(@Context HttpServletRequest request) {
        // As elsewhere, a null answer from doGet becomes 204 No Content.
        return ApiRequestHandlerInvoker.get(new CustomerDeleteSafeAPIHandler(), request, "customers");
    }
}
