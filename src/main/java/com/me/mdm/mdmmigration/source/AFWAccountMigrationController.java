/*
 * Exposes two REST endpoints under /afwmigration that move a customer's AFW account settings to
 * and from a JSON file. The GET endpoint streams the current configuration as a download. The POST
 * endpoint passes an uploaded model to the service for migration. Each endpoint first checks its
 * own feature flag and answers 401 when that flag is off. It then resolves the customer from the
 * request context and calls the shared service instance.
 */
package com.me.mdm.mdmmigration.source;

import com.adventnet.persistence.DataAccessException;
import com.me.dmj.core.BaseAPIModel;
import com.me.mdm.api.controller.MdmBaseController;
import com.me.mdm.api.error.APIHTTPException;
import com.me.mdm.server.util.MDMFeatureParamsHandler;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;

import server.com.me.mdm.server.enrollment.api.model.AFWMigrationModel;

@Path("/afwmigration")
public class AFWAccountMigrationController extends MdmBaseController {

    private final Logger logger                = Logger.getLogger("MDMMigrationLogger");
    /**
     * A single service instance is created per controller instance and used by both endpoints.
     */
    AFWAccountMigrationService afwService=new AFWAccountMigrationService();

    @GET
    @Path("/download")
    @Produces("application/json")
    public Response downloadFile(@Context ContainerRequestContext requestContext){
        try{
        	if(!(MDMFeatureParamsHandler.getInstance().isFeatureEnabled("AfwDownloadOption"))) {
				return Response.status(401).build();
			}
            BaseAPIModel baseAPIModel=new BaseAPIModel();
            // Fills the customer details from the request context, so getCustomerId on the next
            // line depends on this call coming first.
            baseAPIModel.setCustomerUserDetails(requestContext);
            // The stream is written only when the response body is sent, after this method
            // returns. Failures while building the file are therefore not caught by the handlers
            // below.
            StreamingOutput file=afwService.getStreamFile(baseAPIModel.getCustomerId());
            return Response.ok(file,"application/octet-stream")
                    .header("Content-Disposition", "attachment; filename=data.json")
                    .build();
        }catch(APIHTTPException e){
            // Rethrown unchanged so that its own error code reaches the client and is not replaced
            // by COM0004.
            throw e;
        }catch(Exception e){
            logger.log(Level.SEVERE,"Exception in get AFW Account",e);
            throw new APIHTTPException("COM0004");
        }
    }

    @POST
    @Path("/upload")
    @Produces("application/json")
    public Response uploadFile(@Context HttpServletRequest request, @Context ContainerRequestContext requestContext, AFWMigrationModel afwMigrationModel) throws DataAccessException{

        try{
        	if(!(MDMFeatureParamsHandler.getInstance().isFeatureEnabled("AfwUploadOption")))
			{
				return Response.status(401).build();
			}
            afwMigrationModel.setCustomerUserDetails(requestContext);
            Long customerId=afwMigrationModel.getCustomerId();
            // The service wraps every exception in a RuntimeException, so every upload failure
            // ends in COM0004 below.
            return afwService.validateAndUploadFile(afwMigrationModel, customerId);
        }catch (Exception exception) {
            logger.log(Level.SEVERE, "Exception while reading AFW json", exception);
            throw new APIHTTPException("COM0004");
        }
    }
}
