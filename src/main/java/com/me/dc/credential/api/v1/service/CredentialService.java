/*
 * Validates credential REST requests and carries them through CredentialDAOUtil to list, add or
 * update, and delete credentials, and to read password-change status. Static helpers normalize the
 * request map in place, adding isUpdate, domainName, credentialName, loginID and loginName, and
 * the instance methods then read those keys, so the helpers need to run first. An AD credential
 * whose validation does not finish at once is cached under its service ID in cache type 2.
 * trackCredentialStatus completes it later by polling the LDAP response and saving the credential
 * once the bind error code is 0. Expected failures surface as DCAPIException, and unexpected
 * exceptions are logged and mapped to internal-server errors.
 */
package com.me.dc.credential.api.v1.service;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.i18n.I18N;
import com.adventnet.sym.server.admin.CustomerInfoThreadLocal;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.admin.SoMUtil;
import com.adventnet.sym.webclient.admin.som.SoMWebClientUtil;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.credential.api.v1.miscellaneous.CredentialAPIPaths;
import com.me.dc.credential.core.CredentialDAOUtil;
import com.me.dc.uac.api.v1.model.DCUser;
import com.me.devicemanagement.framework.server.admin.DomainHandler;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.devicemanagement.framework.webclient.common.OnlineUrlLoader;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

import org.json.JSONObject;

public class CredentialService {
    
    private static Logger logger = Logger.getLogger("AdminLogger");
    /**
     * Each CredentialService has its own DAO helper; the static validator that needs one creates
     * its own instead.
     */
    CredentialDAOUtil credentialDAOUtil = new CredentialDAOUtil();
    
    /**
     * Returns the customer's credentials visible to loginID, limited to rows whose CRD_STATUS is
     * 1. An empty result comes back as null rather than an empty list, so callers must null-check.
     * A null loginID is rejected as UNAUTHORIZED before any query, and any DAO failure is logged
     * and rethrown as INTERNAL_SERVER_ERROR.
     */
    public List getCredentialsByCustomer(Long customerID, Long loginID) throws DCAPIException{
        
        if(loginID == null){
            throw new DCAPIException(Response.Status.UNAUTHORIZED, DCAPIErrorCodes.NO_CONTENT, "dc.rest.api_service_not_found");
        }
        try{
            Criteria activeCredentialsCriteria = new Criteria(new Column("Credential", "CRD_STATUS"), Integer.valueOf(1), Criteria.EQUAL);
            List credentialsResponse = credentialDAOUtil.getAllCredentials(customerID, loginID, activeCredentialsCriteria);
            if(credentialsResponse.isEmpty()){
                credentialsResponse = null;
            }
            return credentialsResponse;
        }
        catch(Exception ex){
            logger.log(Level.WARNING,"Exception in getting all credential response ",ex );
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "dc.admin.credmgr.get_credfailed");
        }
    }
    
    /**
     * Same contract as getCredentialsByCustomer, but for a single credID and with no status
     * filter. A null loginID gives UNAUTHORIZED, an empty DAO result becomes null, and any
     * exception becomes INTERNAL_SERVER_ERROR.
     */
    public List getCredentialsByID(Long customerID, Long loginID, Long credID) throws DCAPIException{
        
        if(loginID == null){
            throw new DCAPIException(Response.Status.UNAUTHORIZED, DCAPIErrorCodes.NO_CONTENT, "dc.rest.api_service_not_found");
        }
        try{
            List credentialsResponse = credentialDAOUtil.getCredentialByID(customerID, loginID, credID);
            if(credentialsResponse.isEmpty()){
                credentialsResponse = null;
            }
            return credentialsResponse;
        }
        catch(Exception ex){
            logger.log(Level.WARNING,"Exception in getting credential by id response ",ex );
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "dc.admin.credmgr.get_credfailed");
        }
    }
    
    /**
     * Adds or updates a credential from the validated request map. It returns either a finished
     * result {status, credentialDetails{credentialName, credentialID}} or, for an AD credential
     * still being validated, {serviceID, message}. The map is modified in place with customerID,
     * and that same map object is what gets cached for the later tracking call.
     */
    public Map addCredential(Long customerID, Map credentialDetails) throws DCAPIException{
        Map addResponse = new HashMap();
        try{
            // customerID goes into the map because the existence check, the validation and the
            // save calls all take only the map.
            credentialDetails.put("customerID", customerID);
            Long credID = (Long) credentialDetails.get(CredentialAPIPaths.CREDENTIAL_ID);
            // A name clash blocks the call only when no credentialID was given, i.e. on an add; an
            // update carrying its own ID passes even if the check finds a match.
            if(credentialDAOUtil.isCredentialExist(credentialDetails) && credID == null){
                throw new DCAPIException(Response.Status.PRECONDITION_FAILED, DCAPIErrorCodes.CREDENTIAL_NAME_EXISTS, "dc.admin.credmgr.cred_already_exists");
            }
            Boolean isADCredential = (Boolean) credentialDetails.get("isADCredential");
            // A missing isADCredential counts as false, so the credential is saved directly
            // without AD validation.
            isADCredential = isADCredential == null ? false : isADCredential;
            if(isADCredential){
                Map validationResponse = new HashMap();
                Boolean status = credentialDAOUtil.validateCredential(credentialDetails, validationResponse);
                // A null status means the AD validation is still running; the details are cached until it is tracked
                if(status == null){
                    Long serviceID = (Long) validationResponse.get(CredentialAPIPaths.SERVICE_ID);
                    // If the DAO gave no serviceID, an empty map is returned and nothing is
                    // cached, leaving nothing for trackCredentialStatus to poll.
                    if(serviceID != null){
                        addResponse.put(CredentialAPIPaths.SERVICE_ID, ""+serviceID);
                        addResponse.put("message", "In Progress");
                        // The cache key is the service ID as a string, e.g. 42 becomes "42".
                        // trackCredentialStatus reads and removes that same key in cache type 2,
                        // so both sides must agree on the key and the cache type.
                        ApiFactoryProvider.getCacheAccessAPI().putCache(String.valueOf(serviceID), credentialDetails, 2);
                    }
                    return addResponse;
                }
                // false means validation finished and failed; true falls through to the save
                // below.
                if(!status){
                    throw new DCAPIException(Response.Status.PRECONDITION_FAILED, DCAPIErrorCodes.CREDENTIAL_VALIDATION_ERROR, "dc.admin.credmgr.add_edit_credfailed");
                }
            }
            // isUpdate is put into the map by validateCredentialFields. If it is missing, the cast
            // unboxes null and throws, and the catch reports INTERNAL_SERVER_ERROR.
            Long credentialID = credentialDAOUtil.addOrUpdateCredential(credentialDetails, (boolean) credentialDetails.get("isUpdate"));
            // Both null and -1 from the DAO count as a failed save.
            if(credentialID == null || credentialID == -1L){
                throw new DCAPIException(Response.Status.PRECONDITION_FAILED, DCAPIErrorCodes.CREDENTIAL_UPDATE_ERROR, "dc.admin.credmgr.add_edit_credfailed");
            }
            addResponse.put("status", true);
            Map credentialResponse = new HashMap();
            credentialResponse.put("credentialName", credentialDetails.get("credentialName"));
            credentialResponse.put(CredentialAPIPaths.CREDENTIAL_ID, credentialID);
            addResponse.put("credentialDetails", credentialResponse);
            logger.log(Level.INFO, "{0} - Credential added/updated Successfully", credentialDetails.get("credentialName"));
            return addResponse;
        }
        catch(Exception ex){
            logger.log(Level.WARNING,"Exception in adding credential",ex );
            // DCAPIExceptions thrown above keep their own status and code; only unexpected
            // exceptions become a generic 500.
            if(ex instanceof DCAPIException){
                throw (DCAPIException)ex;
            }
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "dc.admin.credmgr.add_edit_credfailed");
        }
    }
    
    /**
     * Deletes the credential after checking that both customerID and the current logged-in user
     * may access it. It expects validateDeleteCredentialFields to have run, so credentialID is
     * present and credentialName is filled in for the success message. A non-empty DAO map is
     * returned as is; an empty one is read as success and filled with status true and a localized
     * message.
     */
    public Map deleteCredential(Long customerID, Map credentialDetails) throws DCAPIException{
        
        Map deleteResponse =  new HashMap();
        // The ID goes through String.valueOf, so numeric and string values both work, e.g. 15L or
        // "15" give 15. This runs before the try, so a non-numeric or missing ID escapes as
        // NumberFormatException instead of a DCAPIException.
        Long credID = Long.parseLong(String.valueOf(credentialDetails.get(CredentialAPIPaths.CREDENTIAL_ID)));
        String credName = (String) credentialDetails.get("credentialName");
        // The acting user comes from DMUserHandler's current login, not from the map; its name is
        // passed to the DAO delete.
        Long loginID = DMUserHandler.getLoginId();
        String loginName = DMUserHandler.getUserName(loginID);
        try{
            if(!credentialDAOUtil.isCustomerandUserAuthorisedForCredential(credID, customerID, loginID)){
                logger.log(Level.SEVERE, "Access denied to delete credential");
                throw new DCAPIException(Response.Status.UNAUTHORIZED, DCAPIErrorCodes.CREDENTIAL_DELETE_ERROR, "dc.admin.credmgr.deletin_failed_access_denied");
            }
            deleteResponse = credentialDAOUtil.deleteCredential(credID, credName, loginName);
            if(deleteResponse.isEmpty()){
                deleteResponse.put("status", true);
                deleteResponse.put("message", I18N.getMsg("dc.common.deleted_success", new Object[]{credName}));
                logger.log(Level.INFO, " credential deleted ");
            }
            return deleteResponse;
        }
        catch(Exception ex){
            logger.log(Level.SEVERE,"Exception caught while deleting credential ",ex );
            if(ex instanceof DCAPIException){
                throw (DCAPIException)ex;
            }
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "dc.admin.credmgr.deletin_failed");
        }
    }
    
    /**
     * Polls an AD validation started by addCredential. While no LDAP response is available it
     * returns {serviceID, message}; otherwise it returns {credentialDetails: ...} built by
     * trackLDAPDomainStatus. A missing or empty cache entry, for example after a successful poll
     * removed it, gives BAD_REQUEST.
     */
    public Map trackCredentialStatus(Long serviceID, Long customerID) throws DCAPIException{
        if(serviceID == null){
            throw new DCAPIException(Response.Status.PRECONDITION_FAILED, DCAPIErrorCodes.CREDENTIAL_PARAM_MISSING, "dc.rest.api.admin.credential_params_missing");
        }
        try{
            Map credentialDetails = (Map) ApiFactoryProvider.getCacheAccessAPI().getCache(String.valueOf(serviceID), 2);
            if(credentialDetails == null || credentialDetails.isEmpty() ){
                throw new DCAPIException(Response.Status.BAD_REQUEST, DCAPIErrorCodes.RESOURCE_NOT_AVAILABLE, "dc.rest.api_service_not_found");
            }
            Map trackResponse = new LinkedHashMap();
            // Sets the customer on the thread-local before the LDAP lookup below; it is not reset
            // afterwards.
            CustomerInfoThreadLocal.setCustomerId(String.valueOf(customerID));
            // The domain name comes from the cached request map, which validateCredentialFields
            // fills from domainID when only an ID was sent.
            String domainName = (String) credentialDetails.get("domainName");
            JSONObject ldapRespJSON = new SoMWebClientUtil().getLDAPServiceResponseJSON(serviceID, domainName, 5);
            if (ldapRespJSON == null) {
                trackResponse.put(CredentialAPIPaths.SERVICE_ID, serviceID);
                trackResponse.put("message", "inProgress, "+I18N.getMsg("dc.common.LOADING"));
                return trackResponse;
            }
            Map LDAPDomainResponse = trackLDAPDomainStatus(credentialDetails, ldapRespJSON);
            // The cache entry is dropped only once a credential ID came back. A save that returned
            // null leaves it for another poll, and so does a failed bind, which throws from
            // trackLDAPDomainStatus before this point.
            if(LDAPDomainResponse.containsKey(CredentialAPIPaths.CREDENTIAL_ID)){
                ApiFactoryProvider.getCacheAccessAPI().removeCache(String.valueOf(serviceID), 2);
            }
            trackResponse.put("credentialDetails", LDAPDomainResponse);
            return trackResponse;
        }
        catch(Exception ex){
            logger.log(Level.SEVERE,"Exception caught while tracking and adding credential ",ex );
            if(ex instanceof DCAPIException){
                throw (DCAPIException)ex;
            }
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "dc.admin.credmgr.add_edit_credfailed");
        }
       
    }
    
    /**
     * Turns a finished LDAP bind response into a saved credential. A BindErrCode of 0 saves the
     * cached details and returns the new ID and name; a null save result gives an empty map. Any
     * other code throws PRECONDITION_FAILED with a reference URL and the domain handler's message
     * for that code, or a generic validation message when that message is empty.
     */
    private Map trackLDAPDomainStatus(Map credentialDetails, JSONObject ldapRespJSON) throws Exception {
        Map LDAPStatusResponse = new HashMap();
        Long credentialID = (Long)credentialDetails.get(CredentialAPIPaths.CREDENTIAL_ID);
        int errorCode = 1;
        // A non-numeric BindErrCode makes parseInt throw, which trackCredentialStatus reports as
        // INTERNAL_SERVER_ERROR; e.g. "0" saves, while "49" goes to the error branch.
        String errorCodeStr = ldapRespJSON.getString("BindErrCode");
        if (errorCodeStr != null) {
            errorCode = Integer.parseInt(errorCodeStr);
        }
        logger.log(Level.INFO, "LDAP Add or update domain details Error Code Validate Password :" + errorCode);
        if (errorCode == 0) {
            // Update versus add is decided here from the cached credentialID, not from the
            // isUpdate flag in the map.
            boolean isUpdate = credentialID != null;
            credentialID = credentialDAOUtil.addOrUpdateCredential(credentialDetails,isUpdate);
            if(credentialID != null){
                LDAPStatusResponse.put(CredentialAPIPaths.CREDENTIAL_ID, credentialID);
                LDAPStatusResponse.put("credentialName", credentialDetails.get("credentialName"));
            }
        } 
        else {
            logger.log(Level.INFO, "LDAP Add or update domain details Error Code Validate Password :" + errorCode);
            String referenceURI = OnlineUrlLoader.getInstance().getValue("url.AddDomain_failed_Read_KB",true);
            String errMsg = DomainHandler.getInstance().getErrorMessageForErrorID(errorCode);
            throw new DCAPIException(Response.Status.PRECONDITION_FAILED, referenceURI, DCAPIErrorCodes.CREDENTIAL_VALIDATION_ERROR,errMsg.isEmpty() ? I18N.getMsg("desktopcentral.webclient.admin.som.addDomain.Validation_Error") : errMsg);
        }
        return LDAPStatusResponse;
    }
    
    /**
     * Checks a create or update request and normalizes it in place: it sets isUpdate from the flag
     * and resolves domainName from domainID when only an ID was sent. It requires credentialName,
     * isADCredential and credentialUsername, plus credentialID on update or credentialPassword on
     * create, together with domainID or domainName. Only the presence of keys is checked, not
     * their values.
     */
    public static void validateCredentialFields(Map credentialDetails, Boolean isUpdate) throws DCAPIException {
        if(credentialDetails == null || credentialDetails.isEmpty()){
            throw new DCAPIException(Response.Status.PRECONDITION_FAILED, DCAPIErrorCodes.CREDENTIAL_PARAM_MISSING, "dc.rest.api.admin.credential_params_missing");
        }
        
        Set paramKeys = credentialDetails.keySet();
        List requiredFields = new LinkedList();
        requiredFields.add("credentialName");
        requiredFields.add("isADCredential");
        requiredFields.add("credentialUsername");
        // isUpdate is a Boolean unboxed here, so passing null throws NullPointerException before
        // any field is checked.
        if(isUpdate){
            requiredFields.add(CredentialAPIPaths.CREDENTIAL_ID);
            credentialDetails.put("isUpdate", true);
        }
        else{
            requiredFields.add("credentialPassword");
            credentialDetails.put("isUpdate", false);
        }
        // Either a domain ID or a domain name must accompany the required fields
        List domainIdParams = new LinkedList(requiredFields);
        List domainNameParams = new LinkedList(requiredFields);
        domainIdParams.add("domainID");
        domainNameParams.add("domainName");
        
        // Example: an add with credentialName, isADCredential, credentialUsername,
        // credentialPassword and domainName passes, while the same request with neither domainName
        // nor domainID fails here.
        if(!paramKeys.containsAll(domainIdParams) && ! paramKeys.containsAll(domainNameParams)){
            throw new DCAPIException(Response.Status.PRECONDITION_FAILED, DCAPIErrorCodes.CREDENTIAL_PARAM_MISSING, "dc.rest.api.admin.credential_params_missing");
        }
        String domainName = (String) credentialDetails.get("domainName");
        // Rejects names containing any of / \ : * ? " < > |; e.g. CORP/HQ fails while corp.local
        // passes.
        if(domainName != null && domainName.matches(".*[/\\\\:*?\"<>|].*")){
            throw new DCAPIException(Response.Status.BAD_REQUEST, DCAPIErrorCodes.CREDENTIAL_VALIDATION_ERROR, "dc.admin.credmgr.domain_invalid");
        }
        // With no domainName, the domainID value goes through String.valueOf and Long.valueOf, so
        // a null or non-numeric ID fails here and is reported as INTERNAL_SERVER_ERROR.
        if(domainName == null){
            String domainID=  String.valueOf(credentialDetails.get("domainID"));
            try{
                domainName = SoMUtil.getInstance().getDomainNameForResourceID(Long.valueOf(domainID));
                credentialDetails.put("domainName", domainName);
            }
            catch(Exception ex){
                logger.log(Level.SEVERE,"Exception caught while validating credential fields",ex );
                throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.CREDENTIAL_VALIDATION_ERROR, "dc.admin.credmgr.add_edit_credfailed");
            }
        }
            
    }
    
    /**
     * Requires credentialID and adds the stored credentialName to the map for deleteCredential's
     * success message. If the lookup returns null, any name given in the request is kept. A
     * missing ID gives PRECONDITION_FAILED, while a bad ID or a lookup error gives
     * INTERNAL_SERVER_ERROR.
     */
    public static void validateDeleteCredentialFields(Map credentialDetails) throws DCAPIException{
        Set paramKeys = credentialDetails.keySet();
        List requiredFields = new LinkedList();
        requiredFields.add(CredentialAPIPaths.CREDENTIAL_ID);        
        if(paramKeys.containsAll(requiredFields)){
            try{
                CredentialDAOUtil credentialDAOUtil = new CredentialDAOUtil();
                String credentialName = credentialDAOUtil.getCredentialName(Long.parseLong(String.valueOf(credentialDetails.get(CredentialAPIPaths.CREDENTIAL_ID))));
                if(credentialName != null){
                    credentialDetails.put("credentialName", credentialName);
                }
            }
            catch(Exception ex){
                logger.log(Level.SEVERE,"Error while parsing credential ID ",ex );
                throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "dc.admin.credmgr.deletin_failed");
            }
        }
        else{
            throw new DCAPIException(Response.Status.PRECONDITION_FAILED, DCAPIErrorCodes.CREDENTIAL_PARAM_MISSING, "dc.rest.api.admin.credential_params_missing");
        } 
    }
    
    
    /**
     * Resolves the customer to act for. Outside MSP mode the default customer is the fallback, and
     * a value other than empty or "all" always overrides it. Examples: non-MSP with "all" gives
     * the default customer, MSP with "7" gives 7, and MSP with null or "all" throws BAD_REQUEST
     * naming X-Customer. A non-numeric value makes parseLong throw NumberFormatException, which is
     * not wrapped.
     */
    public static Long validateCustomer(String customerIdStr) throws DCAPIException {
        Long customerID = null;
        if(!CustomerInfoUtil.getInstance().isMSP()){
            customerID = CustomerInfoUtil.getInstance().getDefaultCustomer();
        }
        if(customerIdStr != null && !customerIdStr.isEmpty() && !customerIdStr.equalsIgnoreCase("all")){
            customerID = Long.parseLong(customerIdStr);
        }
        if(customerID == null){
            throw new DCAPIException(Response.Status.BAD_REQUEST, DCAPIErrorCodes.INSUFFICIENT_DATA,"dc.rest.api_header_missing",new String[]{"X-Customer"} );
        }
        return customerID;
    }
    
    /**
     * Copies the authenticated user's login ID and name into the request map, where
     * isCredentialAvailableUnderUserScope later reads loginID. A missing principal, or either
     * value missing, gives UNAUTHORIZED and leaves the map unchanged.
     */
    public static void setUserDetails(SecurityContext securityContext, Map credentialDetails) throws DCAPIException{
        DCUser dcUser = (DCUser) securityContext.getUserPrincipal();
        Long loginID = dcUser != null ? dcUser.getLoginID() : null;
        String loginName  = dcUser != null ? dcUser.getName() : null;
        if(loginID == null || loginName == null){
            throw new DCAPIException(Response.Status.UNAUTHORIZED, DCAPIErrorCodes.NO_CONTENT, "dc.rest.api_service_not_found");
        }
        credentialDetails.put("loginID", loginID);
        credentialDetails.put("loginName", loginName);
    }
    
    /**
     * Passes the IDs straight to the DAO; unlike the other instance methods, failures are not
     * wrapped in DCAPIException.
     */
    public List credentialPasswordStatus(Long loginID,Long userID) throws Exception{
        return credentialDAOUtil.passwordChangeStatus(loginID, userID);
    }
    
    /**
     * Returns normally when the user may change the credential and throws UNAUTHORIZED otherwise.
     * Users holding Common_Write, and maps without a loginID, skip the check. Other users need at
     * least one UserCredentialMapping row that pairs their user ID with the credential ID. Lookup
     * failures become INTERNAL_SERVER_ERROR.
     */
    public void isCredentialAvailableUnderUserScope(Map credentialDetails) throws DCAPIException{
        Long loginID = (Long) credentialDetails.get("loginID");
        // credentialID is unboxed to long outside the try, so a missing ID throws
        // NullPointerException rather than a DCAPIException.
        long credID = (Long) credentialDetails.get("credentialID");
        try {
            // Users without Common_Write may only touch credentials mapped to them
            if (loginID != null && !DMUserHandler.isUserInRole(loginID, "Common_Write")) {
                Long userID = DMUserHandler.getUserID(loginID);
                Criteria userIDCriteria = new Criteria(new Column("UserCredentialMapping", "USER_ID"),userID , Criteria.EQUAL);
                Criteria credentialIDCriteria = new Criteria(new Column("UserCredentialMapping", "CREDENTIAL_ID"),credID , Criteria.EQUAL);
                int count = DBUtil.getRecordActualCount("UserCredentialMapping","CREDENTIAL_ID", userIDCriteria.and(credentialIDCriteria));
                if (count < 1) {
                    logger.log(Level.INFO, "isCredentialAvailableUnderUserScope : User does not have access to update the credential");
                    throw new DCAPIException(Response.Status.UNAUTHORIZED, DCAPIErrorCodes.CREDENTIAL_UPDATE_ERROR, "desktopcentral.webclient.admin.som.addDomain.Validation_Error");
                }
            }
        } 
        catch (DCAPIException dce) {
            // Rethrown as is, so the UNAUTHORIZED above is not turned into a 500 by the general
            // catch.
            throw dce;
        }
        catch (Exception e) {
            logger.log(Level.WARNING, "Exception occurred while validating User - Credential mapping  ", e);
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "dc.rest.api_internal_error");
        }
    }

}
