package com.me.ems.onpremise.server.api.v1.controller;

import com.me.devicemanagement.framework.server.logger.seconelinelogger.SecurityOneLineLogger;
import com.me.devicemanagement.onpremise.server.factory.ApiFactoryProvider;
import com.me.ems.framework.common.api.annotations.ComponentPPMDependency;
import com.me.ems.framework.common.api.utils.APIException;
import com.me.ems.framework.uac.api.v1.model.User;

import java.util.Map;
import java.util.logging.Level;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

import org.json.simple.JSONObject;

/**
 * This controller is used for FOS server related operation like Slave and Master settings
 */
@Path("fos")
public class FosServerSettingsController {

    @Context
    SecurityContext securityContext;

    /**
     * The enablement state comes from the product's FOS service; no user context is read.
     */
    @GET
    @Produces("application/fosEnabledDetails.v1+json")
    @ComponentPPMDependency
    public Map fosEnabledDetails() throws APIException{

        return ApiFactoryProvider.getFosServiceClass().getFosEnabledDetails();
    }

    /**
       * Saves the fos settings and logs the change.
       * @param fosConfDetails contain the data for fallback server
       * @return Response
       */
    @POST
    @Produces("application/fosSettingSavedStatus.v1+json")
    @Consumes("application/SaveFosServerSetting.v1+json")
    public Response saveFosServerSettings(@Context SecurityContext securityContext,Map fosConfDetails) throws APIException {

        // This method's own SecurityContext parameter shadows the injected field.
        User user = (User) securityContext.getUserPrincipal();
        String loginName = user.getName();
        // The audit record is built before the save, so the submitted IPs are logged even when the
        // save fails.
        JSONObject logData = new JSONObject();
        logData.put("DOMAIN_NAME", user.getDomainName());
        logData.put("AUTH_TYPE", user.getAuthType());
        logData.put("PRIMARY_IP", fosConfDetails.get("primaryServerIP"));
        logData.put("SECONDARY_IP", fosConfDetails.get("secondaryServerIP"));
        logData.put("PUBLIC_IB", fosConfDetails.get("publicIP"));
        // Only an APIException marks the remark FAILURE; any other exception still reaches the
        // finally log, but with no REMARK key.
        try {
            Response response = ApiFactoryProvider.getFosServiceClass().saveFosServerSettings(loginName, fosConfDetails);
            logData.put("REMARK", "SUCCESS");
            return response;
        } catch (APIException ex) {
            logData.put("REMARK", "FAILURE");
            throw ex;
        }
        finally {
            // The finally block writes exactly one audit line per request, whether the save
            // succeeded or threw.
            SecurityOneLineLogger.log("Server", "Save_FOSSettings", logData, Level.INFO);
        }
         
    }

    /**
       * check the pre requisites configuration before save the windows FOS settings.
       * @return Map
       */
    @GET
    @Path("requisites")
    @Produces("application/fosPreCheckRequisites.v1+json")
    public Map checkPreRequisites() {

        return ApiFactoryProvider.getFosServiceClass().checkPreRequisites();
    }

    /**
       * used for windows secondary server ,It will revert the settings on Slave side.
       * @return Response
       */
    @DELETE
    @Consumes("application/revertFosSettings.v1+json")
    public Response revertServerSettings() throws APIException {

        return ApiFactoryProvider.getFosServiceClass().revertFosServerSettings();
    }

    /**
       * used for master side check the slave configration.
       * @return Map
       */
    @GET
    @Path("slavestatus")
    @Produces("application/fosSlaveDetails.v1+json")
    public Map getSlaveHealthAndReachability() {
        return ApiFactoryProvider.getFosServiceClass().getSlaveHealthAndReachability();
    }

    /**
       * Get the details of master slave reachability.
       * @return Map
       */
    @GET
    @Path("reachability")
    @Produces("application/fosAllComponentReachability.v1+json")
    public Map fosReachability() throws APIException {

        return ApiFactoryProvider.getFosServiceClass().fosReachability();
    }

    @PUT
    @Path("mail")
    @Produces("application/editedFosMailDetails.v1+json")
    @Consumes("application/editFosMailSettings.v1+json")
    public Response editFosMailSettings(Map editSettings) throws APIException {
        // A non-String mailID makes this cast throw before any audit line is built.
        String mailID = (String) editSettings.get("mailID");
        // Unlike the save endpoint, this one reads the injected securityContext field.
        User user = (User) securityContext.getUserPrincipal();
        JSONObject logData = new JSONObject();
        logData.put("DOMAIN_NAME", user.getDomainName());
        logData.put("AUTH_TYPE", user.getAuthType());
        // Same outcome rule as the save: only an APIException is recorded as FAILURE.
        try {
            Response response = ApiFactoryProvider.getFosServiceClass().editFosMailSettings(mailID);
            logData.put("REMARK", "SUCCESS");
            return response;
        } catch (APIException apiException) {
            logData.put("REMARK", "FAILURE");
            throw apiException;
        }
        finally {
            // The finally block logs once per request; the mail ID itself is not part of the audit
            // record.
            SecurityOneLineLogger.log("Server", "Email_Updation_in_FOS", logData, Level.INFO);
        }

    }

    /**
       * used for primary on windows for downloading the secondary server batch file.
       * @return Response
       */
    @GET
    @Path("batchdownload")
    @Produces("application/octet-stream")
    public Response downloadSeconderBatchFile() throws APIException {

        return ApiFactoryProvider.getFosServiceClass().downloadSeconderBatchFile();
    }

    /**
       * used to get the fos trial license details.
       * @return Map
       */
    @GET
    @Path("license")
    @Produces("application/fosLicenseInfo.v1+json")
    public Map fosTrialLicenseInfo() {

        return ApiFactoryProvider.getFosServiceClass().fosTrialLicenseInfo();
    }

    /**
       * Enable the fos trial license.
       * @return Response
       */
    @POST
    @Path("enabletrial")
    @Produces("application/fosTrialEnabledStatus.v1+json")
    @Consumes("application/enableFosTrial.v1+json")
    public Response enableFosTrailLicense(@Context SecurityContext securityContext) throws APIException{

        // Only the principal's login name is passed to the service.
        User user = (User) securityContext.getUserPrincipal();
        String userName = user.getName();
        return ApiFactoryProvider.getFosServiceClass().enableFOSTrial(userName);
    }
}
