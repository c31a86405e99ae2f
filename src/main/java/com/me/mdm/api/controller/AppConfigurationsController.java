/*
 * Serves an app configuration file per app and label: GET returns it as a binary stream and POST
 * stores one. Both handlers fill an AppConfigXMLModel with the caller's customer id and the app
 * and label ids from the path, then pass it to a new AppConfigXMLHandler. Failures are logged to
 * the MDMConfigLogger. APIHTTPException is rethrown as is and any other exception becomes COM0004.
 */
package com.me.mdm.api.controller;

import com.me.dmj.core.BaseAPIModel;
import com.me.mdm.api.error.APIHTTPException;
import com.me.mdm.server.apps.config.AppConfigXMLHandler;
import com.me.mdm.server.apps.config.AppConfigXMLModel;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

@Path("app_configurations")   
public class AppConfigurationsController extends MdmBaseController {
    
    public Logger logger = Logger.getLogger("MDMConfigLogger");

    @GET
    @Path("apps/{app_id}/labels/{label_id}/appconfigfile")
    @Produces("application/octet-stream")
    public Response getAppConfigFile(@Context ContainerRequestContext context, @PathParam("app_id") Long appId, @PathParam("label_id") Long labelId) throws Exception {
        try{
            logger.log(Level.INFO,"Request to Download AppConfig XML..");
            // The BaseAPIModel only resolves the customer id from the request context, and that id
            // is then copied onto the XML model.
            BaseAPIModel appConfigModel = new BaseAPIModel();
            AppConfigXMLModel appConfigObject = new AppConfigXMLModel();
            appConfigModel.setCustomerUserDetails(context);
            appConfigObject.setCustomerId(appConfigModel.getCustomerId());
            appConfigObject.setPackageId(appId);
            appConfigObject.setLabelId(labelId);
            // The handler builds the Response, so its status and entity are what the client
            // receives.
            return (new AppConfigXMLHandler().downloadAppConfigXml(appConfigObject));
        }
        catch(APIHTTPException ex){
            logger.log(Level.SEVERE, "Exception while downloading AppConfig File..{0}", ex);
            throw ex;
        }
        catch(Exception ex){
            logger.log(Level.SEVERE, "Exception while downloading AppConfig File..{0}", ex);
            throw new APIHTTPException("COM0004");
        }
    }

    @POST
    @Path("apps/{app_id}/labels/{label_id}/appconfigfile")
    public Response setAppConfigFile(@Context ContainerRequestContext context, AppConfigXMLModel appConfigObject, @PathParam("app_id") Long appId, @PathParam("label_id") Long labelId) throws Exception {
        try{
            BaseAPIModel appConfigModel = new BaseAPIModel();
            appConfigModel.setCustomerUserDetails(context);
            // These setters replace any customer, package or label ids the request body carried.
            // The caller and the path therefore decide which app and label are written.
            appConfigObject.setCustomerId(appConfigModel.getCustomerId());
            appConfigObject.setPackageId(appId);
            appConfigObject.setLabelId(labelId);
            return (new AppConfigXMLHandler().addOrUpdateAppConfigXML(appConfigObject));
        }
        catch(APIHTTPException ex){
            logger.log(Level.SEVERE, "Exception while adding AppConfig File..{0}", ex);
            throw ex;
        }
        catch(Exception ex){
            logger.log(Level.SEVERE, "Exception while adding AppConfig File..{0}", ex);
            throw new APIHTTPException("COM0004");
        }
    }
}
