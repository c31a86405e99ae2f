/*
 * Exposes REST endpoints under saml/idp that save identity provider settings from an uploaded
 * file, return the stored provider details, delete the provider, and switch SAML sign-in on or
 * off. Every handler passes storage and validation to one shared SamlIDPService instance. All
 * handlers except delete answer with the SamlIDPModel that the service builds. Enabling and
 * disabling go through SamlUtil with the incoming request, and the delete and status handlers
 * first mark the customer filter as skipped on the current thread. Failures in delete and status
 * are logged and turned into an internal-error DCAPIException.
 */
package com.me.dc.saml.api.v1.controller;

import com.adventnet.i18n.I18N;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.response.DCAPIResponse;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.saml.api.v1.model.SamlIDPModel;
import com.me.dc.saml.api.v1.service.SamlIDPService;
import com.me.dc.saml.core.SamlUtil;
import com.me.devicemanagement.framework.server.customer.CustomerInfoThreadLocal;
import com.me.devicemanagement.framework.server.eventlog.DCEventLogUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.GenericEntity;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

@Path(value = "saml/idp")
public class SamlIDPController {

    /**
     * Created once for each controller instance, and every endpoint here reads and writes provider
     * data through it.
     */
    SamlIDPService samlIDPService = new SamlIDPService();

    Logger logger = Logger.getLogger("UserManagementLogger");

    /**
     * Injected by JAX-RS; setStatus reads the caller's principal name from it for the event log
     * entry.
     */
    @Context
    private SecurityContext securityContext;

    /**
     * Saves provider settings from the JSON form. When idpConfigType is 1, idpFileUpload points to
     * a metadata file; when it is 2, idpLoginURL must also be given. Validation and storage both
     * depend on that type. The provider is then enabled if the request carries an ID parameter,
     * and the freshly stored details are returned.
     */
    @POST
    @Path(value = "/settings")
    @Consumes("application/idpDetails.v1+json")
    @Produces("application/uploadSAMLMetadataFile.v1+json")
    public Response saveSamlSettings(Map idpForm, @Context HttpServletRequest request) throws DCAPIException {
        Map<String, Object> idpDetails = new HashMap<>();
        String idpName = (String) idpForm.get("idpName");
        String nameID = (String) idpForm.get("nameID");
        String idpConfigType = (String) idpForm.get("idpConfigType");
        String idpFile = (String) idpForm.get("idpFileUpload");
        String loginURL = null;
        File uploadedFile = null;
        // Integer.parseInt throws NumberFormatException if idpConfigType is absent or not numeric,
        // so such input fails before any check below runs.
        if (Integer.parseInt(idpConfigType) == 2) {
            loginURL = (String) idpForm.get("idpLoginURL");
            // For type 2, an empty or absent login URL stops the save with PRECONDITION_FAILED
            // before any file is looked up.
            if (loginURL == null || loginURL.equals("")) {
                throw new DCAPIException(Response.Status.PRECONDITION_FAILED, DCAPIErrorCodes.SAML_SAVE_SETTINGS_PARAMS_MISSING, "dc.saml.save_settings_parameters_missing");
            }
            idpDetails.put("saml.idp.single_sign_on_service.url", loginURL);
		}
		// A missing upload id is reported as BAD_REQUEST through WebApplicationException, unlike
		// the DCAPIException used for the URL check.
		if(idpFile == null) {
			throw new WebApplicationException(DCAPIResponse.dcErrorResponse(Response.Status.BAD_REQUEST,
					DCAPIErrorCodes.SAML_CSV_NO_DATA_TO_IMPORT, "dc.saml.saml_config_file_no_data_to_import"));
		}
		// idpFileUpload holds a numeric id, for example "42", which the service resolves to the
		// stored File; a non-numeric value throws NumberFormatException here.
		uploadedFile = samlIDPService.getUploadedFile(Long.parseLong(idpFile));
        String fileName = uploadedFile.getName();

        // The signing algorithm is fixed to RSA_SHA256 whatever the form contains.
        idpDetails.put("algorithm", "RSA_SHA256");
        idpDetails.put("idpName", idpName);
        idpDetails.put("nameID", nameID);
        idpDetails.put("idpConfigType", idpConfigType);
        idpDetails.put("fileName", fileName);

        // Only 1 selects the metadata path; every other value, including 2, takes the certificate
        // path.
        if (Integer.parseInt(idpConfigType) == 1) {
            samlIDPService.validateMetadata(uploadedFile);
            samlIDPService.saveUploadedFile(uploadedFile, idpDetails);
        } else {
            samlIDPService.validateCertificate(uploadedFile);
            samlIDPService.saveIDPDetails(uploadedFile, idpDetails);
        }

        // Enabling runs only after the settings are stored. A failure here is logged and
        // swallowed, so the saved details are still returned with status 200.
        try {
            if (request.getParameter("ID") != null) {
                SamlUtil.enableIDP(request);
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, "SAML settings are saved, but server needs to be restarted", e);
        }
        // The anonymous GenericEntity subclass keeps the SamlIDPModel generic type for the
        // response body writer.
        GenericEntity<SamlIDPModel> entity = new GenericEntity<SamlIDPModel>(samlIDPService.getIdentityProviderInfo()) {
        };
        return Response.ok(entity).build();
    }
    
    @GET
    @Produces("application/idpDetails.v1+json")
    public Response getIdentityProviderInfo() throws DCAPIException{
        GenericEntity<SamlIDPModel> entity = new GenericEntity<SamlIDPModel>(samlIDPService.getIdentityProviderInfo()) {
        };
        return Response.ok(entity).build();
    }

    /**
     * Turns SAML off and then deletes the provider named by the ID request parameter. Any
     * exception from either step is logged and reported as INTERNAL_ERROR.
     */
    @DELETE
    public Response delete(@Context HttpServletRequest request) throws DCAPIException {
        String idpID = request.getParameter("ID");
        try {
            // Set on the current thread before both calls and not reset afterwards in this method.
            CustomerInfoThreadLocal.setSkipCustomerFilter("true");
            SamlUtil.disableSAML(request);
            samlIDPService.deleteIDP(idpID);
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception occurred - com.me.dc.saml.api.v1.controller.SamlIDPController.delete ", e);
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "dc.rest.api_internal_error");
        }
        return Response.ok().build();
    }

    /**
     * Turns SAML on only when the enable parameter equals true, ignoring case; any other value, or
     * none, disables it. Each outcome records event code 121 under the caller's name, and the
     * current provider details are returned.
     */
    @POST
    @Path(value = "status")
    @Consumes("multipart/form-data")
    @Produces("application/samlStatusResponse.v1+json")
    public Response setStatus(@Context HttpServletRequest request) throws DCAPIException {
        // Fetched outside the try block, so a failure here propagates as thrown instead of being
        // mapped to INTERNAL_ERROR.
        Long customerID = samlIDPService.getCustomerId();
        try {
            String enableSAML = request.getParameter("enable");
            CustomerInfoThreadLocal.setSkipCustomerFilter("true");
            if (enableSAML != null && enableSAML.equalsIgnoreCase("true")) {
                SamlUtil.enableIDP(request);
                DCEventLogUtil.getInstance().addEvent(121,
                        securityContext.getUserPrincipal().getName(), null, I18N.getMsg("dc.saml.enable_success"), null,
                        true, customerID);
            } else {
                SamlUtil.disableSAML(request);
                DCEventLogUtil.getInstance().addEvent(121,
                        securityContext.getUserPrincipal().getName(), null, I18N.getMsg("dc.saml.disable_success"), null,
                        true, customerID);
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception occurred - com.me.dc.saml.api.v1.controller.SamlIDPController.setStatus ", e);
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "dc.rest.api_internal_error");
        }
        GenericEntity<SamlIDPModel> entity = new GenericEntity<SamlIDPModel>(samlIDPService.getIdentityProviderInfo()) {
        };
        return Response.ok(entity).build();
    }
}
