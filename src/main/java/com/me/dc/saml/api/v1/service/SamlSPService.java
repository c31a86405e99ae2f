/*
 * Serves the SAML service-provider side: the SP certificate and SP metadata as downloads, the
 * stored SP settings as a SamlSPModel, a check over stored user e-mail addresses, and dismissal of
 * the FQDN-change notice. Each public method sets the thread-local skip-customer-filter flag
 * before reading or writing. Unexpected failures become a generic 500 DCAPIException.
 * constructServiceProviderModel reads the "SAML_FQDN_CHANGED" parameter, and closeFqdnMessage sets
 * that same parameter to "false", so after closing the model reports isFQDNUpdated false.
 */
package com.me.dc.saml.api.v1.service;

import com.adventnet.authentication.saml.settings.Metadata;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.saml.api.v1.model.SamlSPModel;
import com.me.dc.saml.core.SamlUtil;
import com.me.devicemanagement.framework.server.authentication.UserMgmtUtil;
import com.me.devicemanagement.framework.server.customer.CustomerInfoThreadLocal;
import com.me.devicemanagement.onpremise.server.factory.ApiFactoryProvider;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.Response;

public class SamlSPService {
    Logger logger = Logger.getLogger("UserManagementLogger");

    /**
     * Hashtable.put returns the key's previous value, which is null on a new table, so this method
     * and getSuccessResponse both return null rather than a table.
     */
    private Hashtable getFailureResponse() {
        return (Hashtable) new Hashtable<>().put("status", "failed");
    }

    private Hashtable getSuccessResponse() {
        return (Hashtable) new Hashtable<>().put("status", "success");
    }

    /**
     * A DCAPIException raised while building the download is logged and rethrown as it is.
     * getMetadata below wraps every failure, including a DCAPIException, into a 500.
     */
    public Response getCertificate() throws DCAPIException {
        try {
            CustomerInfoThreadLocal.setSkipCustomerFilter("true");
            return SamlUtil.getInstance().getDownloadFile(SamlUtil.getInstance().getSPcert(), "sp_certificate.crt");
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception in getCertificate - ", e);
            if (e instanceof DCAPIException) {
                throw (DCAPIException) e;
            }
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "dc.rest.api_internal_error");
        }
    }

    public Response getMetadata() throws DCAPIException {
        try {
            CustomerInfoThreadLocal.setSkipCustomerFilter("true");
            return SamlUtil.getInstance().getDownloadFile(new Metadata().getMetadataString(), "sp_metadata.xml");
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception in getMetadata - ", e);
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "dc.rest.api_internal_error");
        }
    }

    public SamlSPModel getServiceProviderInfo() throws DCAPIException {
        CustomerInfoThreadLocal.setSkipCustomerFilter("true");

        DataObject serviceProvideDO = SamlUtil.getInstance().getServiceProviderDO();
        return constructServiceProviderModel(serviceProvideDO);
    }

    /**
     * A null or empty DataObject yields an empty model with no error, only a warning.
     * isFQDNUpdated is true only when the parameter equals "true", ignoring case; null gives
     * false.
     */
    private SamlSPModel constructServiceProviderModel(DataObject serviceProvideDO) throws DCAPIException {
        SamlSPModel samlSPModel = new SamlSPModel();
        if (serviceProvideDO !=null && !serviceProvideDO.isEmpty()) {
            try {
                String isFQDNUpdated = UserMgmtUtil.getUserMgmtParameter("SAML_FQDN_CHANGED");
                Row serviceProvRow = serviceProvideDO.getRow("SAMLSP");
                samlSPModel.setId((Long) serviceProvRow.get("ID"));
                samlSPModel.setAcsURL((String) serviceProvRow.get("ACS_URL"));
                samlSPModel.setEntityID((String) serviceProvRow.get("ENTITY_ID"));
                samlSPModel.setSlsURL((String) serviceProvRow.get("SLS_URL"));
                samlSPModel.setPublicKey((String) serviceProvRow.get("CERTIFICATE"));
                samlSPModel.setIsFQDNUpdated(isFQDNUpdated!=null? isFQDNUpdated.equalsIgnoreCase("true"):false);
                // The real private key is never put in the model; callers always get "--".
                samlSPModel.setPrivateKey("--");
            } catch (Exception e) {
                logger.log(Level.WARNING, "Exception in constructServiceProviderModel - ", e);
                throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "dc.rest.api_internal_error");
            }
        }
        else{
            logger.log(Level.WARNING, "Invalid data/no data present in serviceProvideDO");
        }
        return samlSPModel;
        }


    /**
     * Returns two Boolean entries, "isEmailEmpty" and "isDuplicatePresent", and both are false
     * when there are no AaaContactInfo rows. Duplicates are found by comparing the list size with
     * the set size. For example a, b, a gives 3 against 2, which is true. Matching is
     * case-sensitive, so "A@x" and "a@x" are not duplicates, while two null e-mails do count as
     * one. Failures become a 500 without logging.
     */
    public Hashtable isDuplicateEmailPresent() throws DCAPIException {
        CustomerInfoThreadLocal.setSkipCustomerFilter("true");
        Hashtable emailCheckHashTable=new Hashtable();
        try{
            DataObject userEmailDO = SamlUtil.getInstance().getAllUserEmailDO();
            List<String> userEmailList = new ArrayList<>();
            Set<String> userEmailSet = new HashSet<>();
            // An AtomicBoolean holds the flag because the lambda below cannot assign to a plain
            // local variable.
            AtomicBoolean isEmailEmpty= new AtomicBoolean(false);
            if (userEmailDO != null && userEmailDO.size("AaaContactInfo")> 0) {
                Iterator<Row> userEmailIterator = userEmailDO.getRows("AaaContactInfo");
                userEmailIterator.forEachRemaining(userContactRow -> {
                    String mailID=(String) userContactRow.get("EMAILID");
                    userEmailList.add(mailID);
                    userEmailSet.add((String) userContactRow.get("EMAILID"));
                    if(!isEmailEmpty.get()&& (mailID==null || mailID.isEmpty())){
                        isEmailEmpty.set(true);
                    }
                });
            }
            emailCheckHashTable.put("isEmailEmpty",isEmailEmpty.get());
            emailCheckHashTable.put("isDuplicatePresent",false);
            // Duplicates collapse in the set, so a size mismatch means repeated e-mail IDs
            if (userEmailList.size() != userEmailSet.size()){
                emailCheckHashTable.put("isDuplicatePresent",true);
            }
        }catch (Exception e){

            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "dc.rest.api_internal_error");
        }
        return emailCheckHashTable;
    }

    /**
     * Clears the FQDN-changed flag and records the acknowledging login name under
     * "SAML_FQDN_CHANGE_ACK". The first update stays in place if the second fails.
     */
    public void closeFqdnMessage() throws DCAPIException {
        CustomerInfoThreadLocal.setSkipCustomerFilter("true");
        try {
            UserMgmtUtil.updateUserMgmtParameter("SAML_FQDN_CHANGED", "false");
            UserMgmtUtil.updateUserMgmtParameter("SAML_FQDN_CHANGE_ACK", ApiFactoryProvider.getAuthUtilAccessAPI().getLoginName());
        } catch (Exception e) {
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "dc.rest.api_internal_error");
        }
    }
}
