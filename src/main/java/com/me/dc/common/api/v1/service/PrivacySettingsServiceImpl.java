/*
 * Serves the privacy-settings API: it returns the breach-notification link, gathers
 * data-protection settings into one map, saves a consent list and resolves which customer a
 * request targets. The PrivacySettingsUtil helpers fill a shared result map in place or store the
 * consent list. On an MSP setup, customer scoping is either dropped (consent saving) or left empty
 * until the caller names one (validateCustomer). Unexpected failures are logged, then rethrown as
 * DCAPIException with INTERNAL_SERVER_ERROR.
 */
package com.me.dc.common.api.v1.service;

import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.common.core.PrivacySettingsUtil;
import com.me.dc.factory.PrivacySettingsService;
import com.me.devicemanagement.framework.webclient.common.ProductUrlLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Response;

public class PrivacySettingsServiceImpl implements PrivacySettingsService {

    protected static Logger logger = Logger.getLogger(PrivacySettingsServiceImpl.class.getName());

    @Override
    public Map showBreachNotification() {
        Map returnMap = new HashMap();
        // The only entry is "breachLink", read from the product URL configuration under
        // "breach_notification_url".
        returnMap.put("breachLink",ProductUrlLoader.getInstance().getValue("breach_notification_url"));
        return returnMap;
    }

    @Override
    public Map dataProtection(Long customerId) throws DCAPIException {
        Map returnMap = new HashMap();
        try{
            // Each helper adds its own keys to the same map, so a later helper can overwrite an
            // earlier helper's key.
            PrivacySettingsUtil.setSecuritySettingsData(returnMap, customerId);
            PrivacySettingsUtil.setIntegrationSettingsData(returnMap); // Integration Settings
            boolean isRAP = CustomerInfoUtil.getInstance().isRAP();
            if(isRAP){
                // The RDS user-confirmation keys are added only when isRAP() is true, so callers
                // must treat them as optional.
                PrivacySettingsUtil.setRDSUserConfirmSettingsData(returnMap);
            }
        }
        catch(Exception e){
            // Any failure from the helpers, including a DCAPIException, becomes the generic
            // internal error, and the real cause is kept only in this log.
            logger.log(Level.SEVERE,"Error while showing DataProtection tab",e);
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "dc.rest.api_internal_error");
        }
        return returnMap;
    }

    @Override
    public boolean saveConsentList(Long customerId, Long userId, String userName, Map data, HttpServletRequest httpServletRequest) throws DCAPIException {
        boolean isMSP =  CustomerInfoUtil.getInstance().isMSP();
        if(isMSP){
            // On MSP the caller's customerId is discarded and null is stored with the consents,
            // whatever was passed in.
            customerId = null;
        }
        try {
            boolean saved = false;
            // Null or empty data returns false without calling the storage helpers.
            if(data!=null && !data.isEmpty()) {
                // "details" must hold an ArrayList; any other type throws ClassCastException,
                // which ends as the generic internal error below.
                ArrayList consentList = (ArrayList) (data.get("details"));
                // The integration check runs before the save, so a failing check stops the
                // consents from being stored.
                PrivacySettingsUtil.checkIntegrationStatus(consentList);
                saved = PrivacySettingsUtil.saveConsentList(consentList,userName,userId,customerId);
            }
            return saved;

        } catch (DCAPIException dcex) {
            logger.log(Level.SEVERE, "Error While saving consentList",dcex);
            // Rethrown unchanged so the status set by the helper survives; the generic catch would
            // replace it.
            throw dcex;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error While saving consentList",e);
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "dc.rest.api_internal_error");
        }
    }

    @Override
    public Long validateCustomer(String customerIdStr) throws DCAPIException {
        Long customerID = null;
        boolean isMSP =  CustomerInfoUtil.getInstance().isMSP();
        if (!isMSP) {
            // Non-MSP starts from the default customer; MSP starts from null, so a blank
            // customerIdStr returns null there.
            customerID = CustomerInfoUtil.getInstance().getDefaultCustomer();
        }
        if (customerIdStr != null && !customerIdStr.isEmpty()) {
            if(customerIdStr.equalsIgnoreCase("all")){
                try {
                    // "all", in any letter case, selects the logged-in user's customer.
                    customerID = CustomerInfoUtil.getInstance().getCustomerIDForLoginUser();
                } catch (Exception ex) {
                    // Only the "Customer ID Not Available." message is tolerated, and then
                    // customerID keeps its starting value (the default customer, or null on MSP).
                    if (!ex.getMessage().equalsIgnoreCase("Customer ID Not Available.")) {
                        throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.SS_INTERNAL_ERROR, "dc.rest.api_internal_error");
                    }
                }
            } else {
                try {
                    // Any other text must be a number: "42" gives 42L, while "abc" is logged and
                    // reported as an internal error.
                    customerID = Long.parseLong(customerIdStr);
                } catch (NumberFormatException nfe) {
                    logger.log(Level.SEVERE, "Invalid customer id", nfe);
                    throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "dc.rest.api_internal_error");
                }
            }
        }
        return customerID;
    }
}
