/*
 * Handles rebranding for the API layer. It turns request parameters and uploaded logos into a
 * detail map, saves that map through the DAO utility and the factory-provided save API, reads
 * stored details back, and resets web console or agent branding. Stored address fields use
 * upper-case keys while callers see camel-case keys: constructData converts a map to the stored
 * form before saving, extractData converts a read map back, and both drop null-valued entries.
 * Failures are logged and rethrown as DCAPIException; an existing DCAPIException usually passes
 * through, and other exceptions get an error code chosen per operation. The static helpers resolve
 * a customer ID and copy the caller's login ID and name into a map under loginID and loginName,
 * the key the reset methods read.
 */
package com.me.dc.rebrand.api.v1.service;

import com.adventnet.iam.security.UploadedFileItem;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.rebrand.core.RebrandDAOUtil;
import com.me.dc.rebrand.core.RebrandSaveAPI;
import com.me.dc.server.factory.DCApiFactoryProvider;
import com.me.dc.uac.api.v1.model.DCUser;
import com.me.devicemanagement.framework.server.eventlog.DCEventLogUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.rebrand.core.RebrandUtil;
import com.me.devicemanagement.framework.webclient.common.DMWebClientCommonUtil;
import com.me.devicemanagement.framework.webclient.factory.WebclientAPIFactoryProvider;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

public class RebrandService {
    private static Logger logger = Logger.getLogger("AdminLogger");

    /**
     * A single DAO utility instance per service object, shared by the enterprise save, the MSP
     * agent save and both resets.
     */
    RebrandDAOUtil rebrandDAOUtil = new RebrandDAOUtil();
    /**
     * This method saves the properties in the Rebrand Details Map.
     *
     * @param rebrandDetails the properties to be saved.
     *
     * @return true if saved successfully.
     *
     * @throws DCAPIException
     */
    public boolean saveEnterprise(Map rebrandDetails) throws DCAPIException {
        boolean saveStatus = false;
        boolean agentSaveStatus = false;
        try
        {
            // Agent rebranding is saved first, so if it throws, the general save below never runs.
            agentSaveStatus = rebrandDAOUtil.saveAgentRebranding(rebrandDetails);
            RebrandSaveAPI rebrandSaveAPI = DCApiFactoryProvider.getRebrandSaveAPI();
            saveStatus= rebrandSaveAPI.save(rebrandDetails);
            // Returns true when either save reports success, so a false from one part is hidden
            // whenever the other succeeds.
            return saveStatus||agentSaveStatus;
        }
        catch (Exception ex)
        {
            logger.log(Level.SEVERE,"Exception caught while saving Rebrand Enterprise",ex);
            // An exception that already carries an API status and code passes through unchanged;
            // any other exception becomes a 500 with the apply-failed code.
            if(ex instanceof DCAPIException)
            {
                throw (DCAPIException)ex;
            }
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR,DCAPIErrorCodes.REBRAND_APPLY_FAILED,"dc.admin.rebranding.apply_failed");
        }
    }
    /**
     * This method retrieves the Rebranding Properties and returns them as a Map.
     *
     * @return a Map containing the Rebranding Properties.
     *
     * @throws DCAPIException
     */
    public Map getRebrandDetails() throws DCAPIException {
        try
        {
            RebrandSaveAPI rebrandSaveAPI = DCApiFactoryProvider.getRebrandSaveAPI();
            Map rebrandDetails = rebrandSaveAPI.getRebrandDetails();
            // Renames the stored upper-case address and customer keys to camel-case in place, then
            // returns the same map object.
            extractData(rebrandDetails);
            return rebrandDetails;
        }
        catch (Exception ex)
        {
            logger.log(Level.SEVERE,"Exception caught while Retreiving Rebrand Details ",ex);
            if(ex instanceof DCAPIException)
            {
                throw (DCAPIException)ex;
            }
            // Unlike the save path, other failures here map to the generic internal error code
            // rather than the apply-failed code.
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR,DCAPIErrorCodes.INTERNAL_ERROR,"dc.admin.rebranding.get_details_failed");
        }
    }

    /**
     * This method retrieves the Rebranding Properties and returns them as a Map.
     *
     * @return a Map containing only the Common Rebranding Properties.
     *
     * @throws DCAPIException
     */
    public Map getRebrandCommonDetails() throws DCAPIException {
        Map rebrandCommonDetails = new HashMap();
        try
        {
            // Reuses getRebrandDetails, so keys are already camel-case; any failure there, even a
            // DCAPIException, is rewrapped below as an internal error.
            Map rebrandDetails = this.getRebrandDetails();
            // Keys missing from the stored details are still put, with null values, because
            // HashMap accepts nulls.
            rebrandCommonDetails.put("logoPath",rebrandDetails.get("logoPath"));
            rebrandCommonDetails.put("darkLogoPath",rebrandDetails.get("darkLogoPath"));
            rebrandCommonDetails.put("homeURL",rebrandDetails.get("homeURL"));
            rebrandCommonDetails.put("isRebranded",rebrandDetails.get("isRebranded"));
            // brandText is returned only outside MSP setups; for MSP the key is absent rather than
            // null.
            if(!CustomerInfoUtil.getInstance().isMSP()){
                rebrandCommonDetails.put("brandText",rebrandDetails.get("brandText"));
            }
            return rebrandCommonDetails;
        }
        catch (Exception ex)
        {
            logger.log(Level.SEVERE,"Exception caught while Retrieving Rebrand Common Details ",ex);
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR,DCAPIErrorCodes.INTERNAL_ERROR,"dc.admin.rebranding.get_details_failed");
        }
    }


    /**
     * This method extracts the Rebrand Properties from the request, and puts them in a Map.
     *
     * @return a Map containing the Rebranding Properties, taken from request.
     *
     * @throws DCAPIException
     */
    public Map getRebrandDetailsFromRequest(Long customerID, HttpServletRequest request) throws DCAPIException {
        // LinkedHashMap keeps customerID first, then the parameters in the request map's order,
        // then the logos.
        Map rebrandDetails = new LinkedHashMap();
        if (customerID != null) {
            rebrandDetails.put("customerID",customerID);
        }
        try {
            UploadedFileItem dcLogo = WebclientAPIFactoryProvider.getFormFileAPI().getUploadedFileItem(request,"dcLogo");
            UploadedFileItem agentLogo = WebclientAPIFactoryProvider.getFormFileAPI().getUploadedFileItem(request,"agentLogo");
            Map details = request.getParameterMap();
            Set set = details.keySet();
            // Rejects a request with no form parameters and no logo file with 412; a request
            // carrying only logo files passes.
            if(set.isEmpty() && dcLogo == null && agentLogo == null)
            {
                throw new DCAPIException(Response.Status.PRECONDITION_FAILED,DCAPIErrorCodes.REBRAND_PARAM_MISSING,"dc.admin.rebranding.insufficient_data");
            }
            for (Object parameter : set) {
                // Only the first value of a repeated parameter is kept, e.g. color=a&color=b
                // stores color=a.
                rebrandDetails.put(parameter, ((String[])details.get(parameter))[0]);
            }
            // Logo entries are put after the parameters, so a form parameter named dcLogo or
            // agentLogo is replaced by the file item.
            if (dcLogo != null ) {
                rebrandDetails.put("dcLogo", dcLogo);
            }
            if (agentLogo != null) {
                rebrandDetails.put("agentLogo", agentLogo);
            }
            return rebrandDetails;
        } catch(Exception ex) {
            logger.log(Level.SEVERE,"Exception caught while Extracting Rebranding Details From Request ",ex);
            if (ex instanceof DCAPIException)
            {
                // The 412 thrown above is rethrown as is; any other exception becomes the same 412
                // missing-parameter error.
                throw ex;
            }
            throw new DCAPIException(Response.Status.PRECONDITION_FAILED,DCAPIErrorCodes.REBRAND_PARAM_MISSING,"dc.admin.rebranding.insufficient_data");
        }

    }

    /**
     * This method calls the saveAgentRebranding method from RebrandDAOUtil for saving agent rebranding details.
     *
     * @param rebrandDetails the properties to be saved.
     *
     * @return true if saved successfully.
     *
     * @throws DCAPIException
     */
    public boolean saveAgentMsp(Map rebrandDetails) throws DCAPIException {
        // Saves only agent rebranding and adds no logging or exception wrapping of its own.
        return rebrandDAOUtil.saveAgentRebranding(rebrandDetails);
    }

    /**
     * This method saves the properties in the Rebrand Details Map.
     *
     * @param rebrandDetails the properties to be saved.
     *
     * @return true if either the webconsole details or the common details were saved.
     */
    public boolean saveWebConsoleMSP(Map rebrandDetails) throws DCAPIException {
        try
        {
            RebrandSaveAPI rebrandSaveAPI = DCApiFactoryProvider.getRebrandSaveAPI();
            // The web console save receives the camel-case keys; constructData runs only
            // afterwards and changes the caller's map in place.
            boolean webconsoleSaveStatus= rebrandSaveAPI.saveWebconsoleMSP(rebrandDetails);
            constructData(rebrandDetails);
            // The common-details call therefore sees upper-case address keys with every
            // null-valued entry already removed.
            boolean rebrandCommDetailsStatus = RebrandUtil.setRebrandCommDetails(rebrandDetails);
            return webconsoleSaveStatus||rebrandCommDetailsStatus;
        }
        catch (Exception ex)
        {
            logger.log(Level.SEVERE,"Exception caught while saving Msp Webconsole MSP Details ",ex);
            if(ex instanceof DCAPIException)
            {
                throw (DCAPIException)ex;
            }
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR,DCAPIErrorCodes.REBRAND_APPLY_FAILED,"dc.admin.rebranding.apply_failed");
        }

    }

    public boolean resetRebrandWebconsole(Map rebrandDetails) throws DCAPIException
    {
        boolean resetStatus = false;
        try
        {
            // In demo mode nothing is reset or logged and false is returned.
            if(!ApiFactoryProvider.getDemoUtilAPI().isDemoMode())
            {
                rebrandDAOUtil.resetRebrand();
                // The event is added only after the reset returns, so a failed reset records no
                // event; a missing loginName entry passes null as the user.
                DCEventLogUtil.getInstance().addEvent(121, (String)rebrandDetails.get("loginName"), null,"dc.admin.reset.rebranding.webconsole", null, false);
                resetStatus=true;
            }
            return resetStatus;
        }
        catch(Exception e){
            logger.log(Level.WARNING, "Exception while resetting rebrand webconsole ", e);
            // Any failure, including one from the demo-mode check, becomes a 500 with the web
            // console reset code.
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.REBRAND_RESET_WEBCONSOLE_ERROR, "dc.admin.reset.rebranding.failed");
        }
    }

    public boolean resetRebrandAgent(HttpServletRequest request, Map rebrandDetails) throws DCAPIException
    {
        boolean resetStatus = false;
        // The webapps context path is added before the try, so the caller's map is changed even in
        // demo mode or when the reset fails.
        rebrandDetails.put("path",DMWebClientCommonUtil.getWebappsContextPath(request));
        try
        {
            if(!ApiFactoryProvider.getDemoUtilAPI().isDemoMode())
            {
                rebrandDAOUtil.resetRebrandAgent(rebrandDetails);
                // customerID must be a Long in the map; another type throws ClassCastException,
                // which the catch below reports as the agent reset error.
                String customerName = com.me.devicemanagement.framework.server.customer.CustomerInfoUtil.getInstance().getCustomerName((Long)rebrandDetails.get("customerID"));
                DCEventLogUtil.getInstance().addEvent(121, (String)rebrandDetails.get("loginName"), null,"dc.admin.reset.rebranding.msp_agent", customerName, false, (Long)rebrandDetails.get("customerID"));
                resetStatus=true;
            }
            return resetStatus;
        }
        catch(Exception e){
            logger.log(Level.WARNING, "Exception while resetting rebrand for agent", e);
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.REBRAND_RESET_AGENT_ERROR, "dc.admin.reset.rebranding.failed");
        }
    }

    private void constructData(Map<Object, Object> rebrandDetails) {
        // Each address key absent from the input comes back from remove as null and is put as
        // null, so the final step drops it; e.g. only city=X leaves CITY=X and no other address
        // key.
        rebrandDetails.put("DOOR_NO", rebrandDetails.remove("doorNo"));
        rebrandDetails.put("STREET", rebrandDetails.remove("street"));
        rebrandDetails.put("LANDMARK", rebrandDetails.remove("landmark"));
        rebrandDetails.put("CITY", rebrandDetails.remove("city"));
        rebrandDetails.put("POSTALCODE", rebrandDetails.remove("postalCode"));
        rebrandDetails.put("STATE", rebrandDetails.remove("state"));
        rebrandDetails.put("COUNTRY", rebrandDetails.remove("country"));
        rebrandDetails.put("LANDLINE", rebrandDetails.remove("landline"));
        rebrandDetails.put("FAX", rebrandDetails.remove("fax"));
        rebrandDetails.put("EMAIL", rebrandDetails.remove("email"));
        // Also removes any null-valued entry the caller supplied under another key.
        rebrandDetails.entrySet().removeIf(entry -> null == entry.getValue());
    }

    private void extractData(Map<Object, Object> rebrandDetails) {
        rebrandDetails.put("doorNo", rebrandDetails.remove("DOOR_NO"));
        rebrandDetails.put("street", rebrandDetails.remove("STREET"));
        rebrandDetails.put("landmark", rebrandDetails.remove("LANDMARK"));
        rebrandDetails.put("city", rebrandDetails.remove("CITY"));
        rebrandDetails.put("postalCode", rebrandDetails.remove("POSTALCODE"));
        rebrandDetails.put("state", rebrandDetails.remove("STATE"));
        rebrandDetails.put("country", rebrandDetails.remove("COUNTRY"));
        rebrandDetails.put("landline", rebrandDetails.remove("LANDLINE"));
        rebrandDetails.put("fax", rebrandDetails.remove("FAX"));
        rebrandDetails.put("email", rebrandDetails.remove("EMAIL"));
        // Each element of customerList is cast to a map and renamed in place; a non-map element
        // throws, which getRebrandDetails reports as the get-details error.
        if(rebrandDetails.get("customerList") != null) {
            List customerList = (List)rebrandDetails.get("customerList");
            for(int i=0;i<customerList.size();i++) {
                Map<Object,Object> customerDetails = (Map<Object,Object>)customerList.get(i);
                customerDetails.put("customerID", customerDetails.remove("CUSTOMER_ID"));
                customerDetails.put("customerName", customerDetails.remove("CUSTOMER_NAME"));
                customerDetails.put("brandText", customerDetails.remove("BRAND_TEXT"));
                // The stored ICON_PATH value is returned under agentLogoPath.
                customerDetails.put("agentLogoPath", customerDetails.remove("ICON_PATH"));
                customerDetails.put("isRebranded", customerDetails.remove("IS_REBRANDED"));
                customerDetails.put("modifiedTime", customerDetails.remove("MODIFIEDTIME"));
                customerDetails.entrySet().removeIf(entry -> null == entry.getValue());
            }
        }
        // Runs last so that the nulls put by the renames above for absent stored keys are removed
        // from the top-level map.
        rebrandDetails.entrySet().removeIf(entry -> null == entry.getValue());
    }

    /**
     * Non-MSP setups start from the default customer, and an explicit ID overrides it in either
     * mode, while an empty value or "all" keeps the start value; e.g. MSP with "all" leaves null
     * and throws a 400 naming the X-Customer header, while non-MSP with "all" returns the default
     * customer.
     */
    public static Long validateCustomer(String customerIdStr) throws DCAPIException{
        Long customerID = null;
        if(!CustomerInfoUtil.getInstance().isMSP()){
            customerID=CustomerInfoUtil.getInstance().getDefaultCustomer();
        }
        if(customerIdStr != null && !customerIdStr.isEmpty() && !customerIdStr.equalsIgnoreCase("all")){
            // A non-numeric value throws NumberFormatException, which is not converted to a
            // DCAPIException here.
            customerID = Long.parseLong(customerIdStr);
        }
        if(customerID==null){
            throw new DCAPIException(Response.Status.BAD_REQUEST, DCAPIErrorCodes.INSUFFICIENT_DATA,"dc.rest.api_header_missing", new String[]{"X-Customer"});
        }
        return customerID;
    }

    public static void setUserDetails(SecurityContext securityContext, Map credentialDetails) throws DCAPIException {
        // A principal that is not a DCUser throws ClassCastException; a null principal reaches the
        // 401 below.
        DCUser dcUser = (DCUser) securityContext.getUserPrincipal();
        Long loginID = dcUser!=null ? dcUser.getLoginID() : null;
        String loginName = dcUser!=null ? dcUser.getName() : null;
        // Both login ID and name must be present; otherwise nothing is added to the map before the
        // 401 is thrown.
        if(loginID!=null && loginName!=null){
            credentialDetails.put("loginID", loginID);
            credentialDetails.put("loginName", loginName);
        }
        else {
            throw new DCAPIException(Response.Status.UNAUTHORIZED, DCAPIErrorCodes.NO_CONTENT, "dc.rest.api_service_not_found");
        }
    }
}
