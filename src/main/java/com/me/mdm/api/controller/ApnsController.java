/*
 * Exposes APNs certificate operations under the apns path: a connection test, plus upload, read,
 * delete, modify and download of a file. Each handler first copies the caller's customer and user
 * details from the request context onto a request model, then hands that model to a service.
 * Upload and modify write through the shared apnsService field and then read the certificate back,
 * so the response shows what was stored. Handlers that wrap their calls rethrow APIHTTPException
 * unchanged and turn any other exception into code COM0004.
 */
package com.me.mdm.api.controller;

import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.dmj.core.BaseAPIModel;
import com.me.mdm.api.error.APIHTTPException;
import com.me.mdm.server.ios.apns.APNsCertificateImpl;
import com.me.mdm.server.ios.apns.api.ApnsService;
import com.me.mdm.server.ios.apns.model.APNSRequestModel;
import com.me.mdm.server.ios.apns.model.APNSResponseModel;
import com.me.mdm.server.ios.apns.service.APNSService;
import com.me.mdm.server.ios.apns.service.APNsDownloadImpl;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path("apns")
public class ApnsController {
    /**
     * One service instance, created with the controller and typed as APNsCertificateImpl, serves
     * the upload, read, delete and modify handlers.
     */
    APNsCertificateImpl apnsService = new APNSService();

    @POST
    @Path("/test_connection")
    public Response testConnection(@Context ContainerRequestContext context) throws Exception {
        // A plain BaseAPIModel is enough here, since it carries only the caller details. The
        // handler returns 200 with body true once the test call returns, and a failed test
        // surfaces as the thrown exception rather than false.
        BaseAPIModel requestModel = new BaseAPIModel();
        requestModel.setCustomerUserDetails(context);
        // This local ApnsService from the api package is a different type from the field and hides
        // it within this method.
        ApnsService apnsService = new ApnsService();
        apnsService.testConnection(requestModel);
        return Response.status(200).entity(true).build();
    }

    @POST
    @Produces(MediaType.APPLICATION_JSON)
    public APNSResponseModel uploadApnsCertificate(@Context ContainerRequestContext context, APNSRequestModel requestModel, @Context HttpServletRequest servletRequest) throws Exception {
        // The caller details come from the request context and are set before the service sees the
        // body's model.
        requestModel.setCustomerUserDetails(context);
        APNSResponseModel responseModel = null;
        try {
            // The add runs first and the read follows, so the response reflects the stored
            // certificate. If the add throws, no read happens.
            apnsService.addApnsCertificate(requestModel, servletRequest);
            responseModel = apnsService.getApnsCertificate(requestModel);
        } catch (Exception exp) {
            // An APIHTTPException keeps its own code. Anything else becomes the generic COM0004,
            // and the original exception is dropped without being logged.
            if (exp instanceof APIHTTPException) {
                throw exp;
            } else {
                throw new APIHTTPException("COM0004");
            }
        }
        return responseModel;
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public APNSResponseModel getApnsCertificate(@Context ContainerRequestContext context) throws Exception {
        APNSResponseModel responseModel = null;
        // GET has no body, so a fresh model is built and only the caller details are set on it.
        APNSRequestModel requestModel = new APNSRequestModel();
        requestModel.setCustomerUserDetails(context);
        try {
            responseModel = apnsService.getApnsCertificate(requestModel);
        } catch (Exception exp) {
            if (exp instanceof APIHTTPException) {
                throw exp;
            } else {
                throw new APIHTTPException("COM0004");
            }
        }
        return responseModel;
    }

    @DELETE
    @Produces(MediaType.APPLICATION_JSON)
    public APNSResponseModel deleteApnsCertificate(@Context ContainerRequestContext context, @Context HttpServletRequest servletRequest) throws Exception {
        APNSRequestModel requestModel = new APNSRequestModel();
        requestModel.setCustomerUserDetails(context);
        // Deletion needs the caller's login id to hold the All_Managed_Mobile_Devices role.
        // Otherwise COM0013 is thrown and the service is never called.
        if (DMUserHandler.isUserInRole(requestModel.getLogInId(), "All_Managed_Mobile_Devices")) {
            // Exceptions here are not wrapped, so any service failure propagates as thrown, unlike
            // in the other certificate handlers.
            return apnsService.removeApnsCertificate(requestModel, servletRequest);
        } else {
            throw new APIHTTPException("COM0013");
        }
    }

    @PUT
    @Produces(MediaType.APPLICATION_JSON)
    public APNSResponseModel modifyApnsCertificate(@Context ContainerRequestContext context, APNSRequestModel requestModel, @Context HttpServletRequest servletRequest) {
        APNSResponseModel responseModel = null;
        try {
            requestModel.setCustomerUserDetails(context);
            apnsService.modifyApnsCertificate(requestModel, servletRequest);
            responseModel = apnsService.getApnsCertificate(requestModel);
        } catch (Exception exp) {
            if (exp instanceof APIHTTPException) {
                // The cast lets this rethrow compile although the method declares no exceptions.
                // That holds only because APIHTTPException is an unchecked exception.
                throw (APIHTTPException) exp;
            } else {
                throw new APIHTTPException("COM0004");
            }
        }
        return responseModel;
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("download")
    public APNSResponseModel apnsDownload(@Context ContainerRequestContext context, @QueryParam("fileType") Integer fileType) throws Exception {
        BaseAPIModel requestModel = new BaseAPIModel();
        requestModel.setCustomerUserDetails(context);
        try {
            APNSResponseModel responseModel = new APNSResponseModel();
            Long customerId;
            customerId = requestModel.getCustomerId();
            // A missing customer id becomes -1, so getInstance always receives a number. For
            // example, null gives -1 while 5 stays 5.
            customerId = customerId == null ? -1 : customerId;
            // fileType comes straight from the query string and is null when the parameter is
            // absent. The selected downloader's file content is the only field set on the
            // response.
            responseModel.setFileContent(APNsDownloadImpl.getInstance(fileType, customerId).getFileContent());
            return responseModel;
        } catch (Exception exp) {
            if (exp instanceof APIHTTPException) {
                throw exp;
            } else {
                // Only non-API failures are logged, to the MDMEnrollment logger, before being
                // mapped to COM0004.
                Logger.getLogger("MDMEnrollment").log(Level.SEVERE, "[APNsController] Exception in apnsDownload func", exp);
                throw new APIHTTPException("COM0004");
            }
        }
    }
}
