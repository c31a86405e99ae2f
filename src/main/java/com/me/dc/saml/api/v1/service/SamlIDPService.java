/*
 * Backs the SAML identity-provider API. It checks uploaded metadata XML and certificate files,
 * stores identity-provider settings through SamlUtil, reads them back as a SamlIDPModel, updates
 * the IdP name and name ID, and deletes the configuration. getUploadedFile resolves an uploaded
 * file by ID for the current customer. The validate methods only throw on bad input and store
 * nothing, so the checks apply only if callers run them before saveUploadedFile or saveIDPDetails.
 * Most methods turn failures other than DCAPIException into a generic 500 DCAPIException with the
 * key "dc.rest.api_internal_error".
 */
package com.me.dc.saml.api.v1.service;

import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.saml.api.v1.model.SamlIDPModel;
import com.me.dc.saml.core.SamlUtil;
import com.me.dc.saml.core.parser.IDPMetadataParser;
import com.me.devicemanagement.framework.server.authentication.UserMgmtUtil;
import com.me.devicemanagement.framework.server.customer.CustomerInfoThreadLocal;
import com.me.devicemanagement.framework.server.eventlog.DCEventLogUtil;
import com.me.devicemanagement.framework.webclient.common.OnlineUrlLoader;
import com.me.devicemanagement.onpremise.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.onpremise.server.util.SyMUtil;
import com.me.ems.framework.common.api.utils.FileAccess;
import com.me.ems.summaryserver.common.util.ProbePropertyUtil;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.Response;

import org.apache.commons.io.FilenameUtils;

public class SamlIDPService {
    /**
     * One named logger instance, shared with other user-management code that asks for the same
     * name.
     */
    Logger logger = Logger.getLogger("UserManagementLogger");

    /**
     * Parses the metadata file into a key/value map and then overlays idpDetails on it, so a
     * caller entry replaces a parsed entry with the same key. The merged map goes to
     * SamlUtil.addIDP. A DCAPIException passes through unchanged; any other failure becomes a 500
     * and is not logged here.
     */
    public void saveUploadedFile(File idpMetaData, Map<String, Object> idpDetails) throws DCAPIException {
        try {
            Map<String, Object> identityProviderMap = IDPMetadataParser.parseFileXML(idpMetaData.getAbsolutePath());
            identityProviderMap.putAll(idpDetails);
            SamlUtil.getInstance().addIDP(identityProviderMap);
        } catch (DCAPIException dce) {
            throw dce;
        } catch (Exception e) {
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "dc.rest.api_internal_error");
        }
    }

    /**
     * Manual configuration path: the certificate file's text is put into the caller's own map
     * under "saml.idp.x509cert", replacing any earlier value there, and the map is then stored by
     * addIDP.
     */
    public void saveIDPDetails(File uploadedCertificate, Map<String, Object> identityProviderMap) throws DCAPIException {

        try {
            identityProviderMap.put("saml.idp.x509cert", SamlUtil.readFile(uploadedCertificate));
            SamlUtil.getInstance().addIDP(identityProviderMap);
        } catch (DCAPIException dce) {
            throw dce;
        } catch (Exception e) {
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "dc.rest.api_internal_error");
        }

    }

    /**
     * The skip-customer-filter flag is set on the thread-local and not reset here, so it stays set
     * for later work on the same thread.
     */
    public SamlIDPModel getIdentityProviderInfo() throws DCAPIException {
        CustomerInfoThreadLocal.setSkipCustomerFilter("true");
        DataObject identityProviderDO = SamlUtil.getInstance().getIdentityProviderDO();
        return constructIdentityProviderModel(identityProviderDO);
    }

    /**
     * A null or empty DataObject is not an error: the result has samlConfigured false and every
     * other field unset. Otherwise each field is copied from the SAMLIDP row with a cast, so a
     * column of an unexpected type throws ClassCastException, which is logged and becomes a 500.
     */
    private SamlIDPModel constructIdentityProviderModel(DataObject identityProviderDO) throws DCAPIException {
        SamlIDPModel samlIDPModel = new SamlIDPModel();
        try {
            if (identityProviderDO != null && !identityProviderDO.isEmpty()) {
                String authType = UserMgmtUtil.getUserMgmtParameter("authType");
                Row serviceProvRow = identityProviderDO.getRow("SAMLIDP");
                samlIDPModel.setId((Long) serviceProvRow.get("ID"));
                samlIDPModel.setDomainName((String) (serviceProvRow.get("DOMAIN")));
                samlIDPModel.setSsoUrl((String) (serviceProvRow.get("SSO_URL")));
                samlIDPModel.setSigned((Boolean) (serviceProvRow.get("SIGNED")));
                samlIDPModel.setAlgorithm((String) (serviceProvRow.get("ALGORITHM")));
                samlIDPModel.setEnabled(((Boolean) (serviceProvRow.get("ENABLED"))));
                samlIDPModel.setNameID((String)(serviceProvRow.get("NAME_ID")));
                samlIDPModel.setNameIDFormat((String)(serviceProvRow.get("NAME_ID_FORMAT")));
                samlIDPModel.setSamlConfigured(true);
                samlIDPModel.setCertificate(((String) (serviceProvRow.get("CERTIFICATE"))));
                samlIDPModel.setIdpName(UserMgmtUtil.getUserMgmtParameter("idpName"));
                // True only for the authType values "mail" or "googleApp", ignoring case. For
                // example "MAIL" gives true, while null or "ad" gives false.
                samlIDPModel.setTwoFactorEnabled(authType != null && (authType.equalsIgnoreCase("mail") || authType.equalsIgnoreCase("googleApp")));
            } else {
                samlIDPModel.setSamlConfigured(false);
                logger.log(Level.WARNING, "Invalid data/no data present in identityProviderDO");
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception occured in constructIdentityProviderModel ", e);
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "dc.rest.api_internal_error");
        }
        return samlIDPModel;
    }


    /**
     * Steps run in this order: delete the IdP row by ID, remove the idpName and nameID parameters,
     * log event 121 under the login name and customer, then on a probe server set
     * "probe.saml.status" to false. Nothing rolls back earlier steps if a later one fails. Unlike
     * the other methods here, the original exception is rethrown after logging rather than
     * wrapped.
     */
    public void deleteIDP (String idpID) throws Exception {
        String[] idpToDelete = new String[1];
        String idpParamsToDelete[] = new String[]{"idpName", "nameID"};
        idpToDelete[0] = idpID;
        CustomerInfoThreadLocal.setSkipCustomerFilter("true");
        // Resolved before the try, so a null result from getCustomerId is passed on to the event
        // log as it is.
        Long customerID = getCustomerId();
        try {
            SamlUtil.deleteIDPdata(idpToDelete);
            UserMgmtUtil.deleteUserMgmtParameter(idpParamsToDelete);
            DCEventLogUtil.getInstance().addEvent(121, ApiFactoryProvider.getAuthUtilAccessAPI().getLoginName(), null,
                    I18N.getMsg("dc.saml.delete_success"), null, true, customerID);
            if(SyMUtil.isProbeServerOP()) {
                ProbePropertyUtil.updateProbeProperty("probe.saml.status", Boolean.toString(false));
                logger.log(Level.INFO, "Updating SAML status as {0} in ProbeProperties.", new Object[]{false});
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, "Unable to delete IDP ", e);
            throw e;
        }
    }


    /**
     * The idpName parameter is written before the try, so it keeps its new value even when the
     * NAME_ID update fails.
     */
    public void updateDetails(String idpName, String nameID) throws DCAPIException {
        UserMgmtUtil.updateUserMgmtParameter("idpName", idpName);
        try {
            // No criteria are set on this query, so NAME_ID is written to every row of SAMLIDP.
            UpdateQuery updateQuery = new UpdateQueryImpl("SAMLIDP");
            updateQuery.setUpdateColumn("NAME_ID", nameID);
            DataAccess.update(updateQuery);
        } catch (DataAccessException e) {
            // A failed update is reported to the caller and the property refresh below is skipped.
            logger.log(Level.WARNING, "Exception while adding nameID to SAMLIDP table", e);
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "dc.rest.api_internal_error");
        }
        SamlUtil.getInstance().checkAndUpdatePropertyChanges();
    }

    /**
     * Checks run in order and the first failure wins. The extension must be "xml" in any case
     * (406). The parsed map must hold a non-empty SSO URL, binding and certificate (412, each
     * carrying the help URL). A "saml2.idp.x509certMulti.0" key, meaning several certificates, is
     * rejected. The help URL is looked up first, so a failure there gives a 500 even for a wrong
     * extension.
     */
    public void validateMetadata(File metadataFile) throws DCAPIException {
        try {
            String referenceURI = OnlineUrlLoader.getInstance().getValue("url.saml.sso_authentication_help", true);
            if (!FilenameUtils.getExtension(metadataFile.getName()).equalsIgnoreCase("xml")) {
                throw new DCAPIException(Response.Status.NOT_ACCEPTABLE, DCAPIErrorCodes.INCORRECT_REQUEST_DATA, "dc.saml.idp.metadata_info");
            }
            Map<String, Object> identityProviderMap = IDPMetadataParser.parseFileXML(metadataFile.getAbsolutePath());

            // A key whose value is an empty string counts as missing. A key present with a null
            // value makes toString throw, which ends as a 500 through the generic catch.
            if (!identityProviderMap.containsKey("saml.idp.single_sign_on_service.url") || identityProviderMap.get("saml.idp.single_sign_on_service.url").toString().isEmpty()) {
                throw new DCAPIException(Response.Status.PRECONDITION_FAILED, referenceURI, DCAPIErrorCodes.INSUFFICIENT_DATA, "dc.saml.sso_url_missing");
            }
            if (!identityProviderMap.containsKey("saml.idp.single_sign_on_service.binding") || identityProviderMap.get("saml.idp.single_sign_on_service.binding").toString().isEmpty()) {
                throw new DCAPIException(Response.Status.PRECONDITION_FAILED, referenceURI, DCAPIErrorCodes.INSUFFICIENT_DATA, "dc.saml.binding_missing");
            }
            if (!identityProviderMap.containsKey("saml.idp.x509cert") || identityProviderMap.get("saml.idp.x509cert").toString().isEmpty()) {
                throw new DCAPIException(Response.Status.PRECONDITION_FAILED, referenceURI, DCAPIErrorCodes.INSUFFICIENT_DATA, "dc.saml.certificate_missing");
            }
            if(identityProviderMap.containsKey("saml2.idp.x509certMulti.0")) {
                throw new DCAPIException(Response.Status.PRECONDITION_FAILED, DCAPIErrorCodes.SAML_MULTIPLE_CERTS, "dc.saml.xml_multiple_certs_error");
            }
        } catch (DCAPIException dce) {
            logger.log(Level.WARNING, "SAML: DCAPIException occured while validating metadata ", dce);
            throw dce;
        } catch (Exception e) {
            logger.log(Level.WARNING, "SAML: Exception occured while validating metadata ", e);
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "dc.rest.api_internal_error");
        }
    }

    /**
     * The extension check sits outside the try, so a rejected name is thrown without logging. For
     * example "idp.PEM" passes, while a name with no extension gives "" and is rejected with a
     * 406.
     */
    public void validateCertificate(File certificateFile) throws DCAPIException {
        String fileExtn = FilenameUtils.getExtension(certificateFile.getName()).toLowerCase();
        if(!fileExtn.equalsIgnoreCase("crt") &&
                !fileExtn.equalsIgnoreCase("cer") &&
                !fileExtn.equalsIgnoreCase("pem")){
            throw new DCAPIException(Response.Status.NOT_ACCEPTABLE, DCAPIErrorCodes.INCORRECT_REQUEST_DATA, "dc.saml.idp.certificate_info");
        }
        try {
            // Decoded with the platform default charset.
            String certificateContent = new String(Files.readAllBytes(Paths.get(certificateFile.getAbsolutePath())));
            // Raw base64 content gets wrapped in PEM markers before validation
            if (!certificateContent.contains("BEGIN CERTIFICATE")) {
                certificateContent = "-----BEGIN CERTIFICATE-----" + "\n" + certificateContent + "\n" + "-----END CERTIFICATE-----";
            }
            SamlUtil.getInstance().isValidCertificate(certificateContent);
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception occurred while validating certificate", e);
            if (e instanceof DCAPIException) {
                throw (DCAPIException) e;
            } else {
                throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "dc.rest.api_internal_error");
            }
        }
    }

   /**
    * Tries the current customer ID first and falls back to the logged-in user's customer ID if
    * that throws. If both throw, only the second failure is logged and null is returned.
    */
   public Long getCustomerId(){
        Long customerID= null;
       try {
           customerID=CustomerInfoUtil.getInstance().getCustomerId();
           return customerID;
       } catch (Exception e) {
           try {
               customerID = CustomerInfoUtil.getInstance().getCustomerIDForLoginUser();
               return customerID;
           }
           catch (Exception e1) {
               logger.log(Level.WARNING, "Exception occurred - ", e1);
           }
       }
           return customerID;
   }

   /**
    * Looks the file up in the "User_Mgmt" category for the resolved customer, which may be null.
    * Any failure, including a missing file, is reported as 404 with the "no data to import"
    * message.
    */
   public File getUploadedFile (Long fileID) throws DCAPIException {
        File file;
        FileAccess fileAccessUtil=new FileAccess();
        Long customerID= getCustomerId();
            try {
                file = fileAccessUtil.getUploadedFile(fileID, customerID, "User_Mgmt");
                return file;
            }catch (Exception ex){
                logger.log(Level.SEVERE, "Exception while fetching file path",ex);
                throw new DCAPIException(Response.Status.NOT_FOUND, DCAPIErrorCodes.RESOURCE_NOT_AVAILABLE, "dc.saml.saml_config_file_no_data_to_import");
            }
    }

}
