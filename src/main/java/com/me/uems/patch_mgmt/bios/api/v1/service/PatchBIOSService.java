/*
 * Serves the REST operations for BIOS credentials: creating, updating, deleting and reading a
 * credential together with its mapping to computer groups, plus the vendor list and the deployment
 * warning messages. The write paths validate input, check that the user may access the credential
 * and that it belongs to the customer, then write through PatchBIOSCredentialManagerUtil,
 * CredentialManager and PatchBIOSUtils. Create, update, delete and detail lookup each end by
 * regenerating the customer's BIOS meta JSON through PatchBIOSHandler. DCAPIException passes
 * through unchanged, and any other exception is logged and turned into an internal-error
 * DCAPIException.
 */
package com.me.uems.patch_mgmt.bios.api.v1.service;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataObject;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.util.DBUtil;
import com.adventnet.sym.server.util.DCEventLogUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.credential.core.CredentialDAOUtil;
import com.me.dc.uac.api.v1.model.DCUser;
import com.me.devicemanagement.framework.server.admin.CredentialManager;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.uems.patch_mgmt.bios.api.v1.model.CredentialCGMapping;
import com.me.uems.patch_mgmt.bios.api.v1.model.CredentialResourceWrapperBean;
import com.me.uems.patch_mgmt.bios.api.v1.model.IsExistsWrapperBean;
import com.me.uems.patch_mgmt.bios.api.v1.model.PatchBIOSCredential;
import com.me.uems.patch_mgmt.bios.constant.PatchBIOSCredentialsConstant;
import com.me.uems.patch_mgmt.bios.utils.PatchBIOSCredentialManagerUtil;
import com.me.uems.patch_mgmt.bios.utils.PatchBIOSHandler;
import com.me.uems.patch_mgmt.bios.utils.PatchBIOSUtils;
import com.me.uems.patch_mgmt.patch_database_settings.util.PatchDBHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.ws.rs.core.Response;

/**
 * Holds no instance state; each call builds fresh helper objects, so one instance can serve
 * concurrent requests without sharing per-call data.
 */
public class PatchBIOSService {

    private static String CLASS_NAME = "PatchBIOSService";
    /**
     * Shared by every method; messages use MessageFormat placeholders, with the local methodName
     * as {0}.
     */
    private static Logger logger = Logger.getLogger("PatchManagementLogger");

    /**
     * Creates a BIOS credential and maps it to the computer groups
     *
     * @param patchBIOSCredential PatchBIOSCredential
     * @param dcUser DCUser
     * @param customerId Long
     * @return PatchBIOSCredential
     */
    public PatchBIOSCredential createBIOSCredentialCGMapping(PatchBIOSCredential patchBIOSCredential, DCUser dcUser, Long customerId) throws DCAPIException {

        String methodName = "addBIOSCredentialCGMapping";
        PatchBIOSCredential responseMapping;
        Long credentialID;
        List<Long> cgResourceId;
        CredentialDAOUtil credentialDAOUtil;

        try {
            // Only null or zero length is rejected; a name made only of spaces passes this check.
            if (patchBIOSCredential.getCredentialName() == null || patchBIOSCredential.getCredentialName().length() < 1) {
                logger.log(Level.WARNING, "{0} :: Invalid Credential Name", new Object[]{methodName});
                throw new DCAPIException(DCAPIErrorCodes.INSUFFICIENT_DATA, "No Credential Name Specified");
            }
            if (patchBIOSCredential.getCredentialPassword() == null || patchBIOSCredential.getCredentialPassword().length() < 1) {
                logger.log(Level.WARNING, "{0} :: Invalid BIOS Password provided", new Object[]{methodName});
                throw new DCAPIException(DCAPIErrorCodes.INSUFFICIENT_DATA, "No BIOS Password Specified");
            }
            // Group type must lie in 1 to 3 inclusive; null, 0 or 4 all end here with
            // INSUFFICIENT_DATA.
            if (patchBIOSCredential.getGroupType() == null || patchBIOSCredential.getGroupType() < 1 || patchBIOSCredential.getGroupType() > 3) {
                logger.log(Level.WARNING, "{0} :: Invalid Group Type Provided", new Object[]{methodName});
                throw new DCAPIException(DCAPIErrorCodes.INSUFFICIENT_DATA, "No Group Type Specified");
            }
            List<Long> filteredCgList = new ArrayList<>();
            PatchBIOSUtils patchBIOSUtils = new PatchBIOSUtils();
            PatchBIOSHandler patchBIOSHandler = new PatchBIOSHandler();

            // All-groups and vendor credentials map to the single All Computers group. A result of
            // -1 leaves the list empty, which the check below turns into INVALID_DATA.
            if (patchBIOSCredential.getGroupType() == PatchBIOSCredentialsConstant.ALL_CG_GROUP_TYPE || patchBIOSCredential.getGroupType() == PatchBIOSCredentialsConstant.VENDOR_GROUP_TYPE) {
                Long cgId = patchBIOSUtils.getAllComputerGroupID(customerId);
                if (cgId != -1) {
                    filteredCgList.add(cgId);
                }
            } else {
                cgResourceId = patchBIOSCredential.getMappedCG();
                // For the computer-group type the caller's list is filtered for this customer, and
                // the filtered result replaces the empty list, so groups that fail the check are
                // silently dropped.
                filteredCgList = patchBIOSHandler.validBIOSAllowedCgCheck(cgResourceId, customerId);
            }
            if (filteredCgList.isEmpty()) {
                throw new DCAPIException(DCAPIErrorCodes.INVALID_DATA, "Invalid CG Data Provided");
            }
            // Name and customer ID are the lookup keys isCredentialExist receives, so uniqueness
            // is per customer, not global.
            Map credDetails = new HashMap();
            credDetails.put("credentialName", patchBIOSCredential.getCredentialName());
            credDetails.put("customerID", customerId);

            credentialDAOUtil = new CredentialDAOUtil();
            // A duplicate name fails with 412 and a message key rather than a literal text.
            if (credentialDAOUtil.isCredentialExist(credDetails)) {
                logger.log(Level.WARNING, "{0} :: Credential name is Already present for customer ID: {1}", new Object[]{methodName, customerId});
                throw new DCAPIException(Response.Status.PRECONDITION_FAILED, DCAPIErrorCodes.CREDENTIAL_NAME_EXISTS, "dc.admin.credmgr.cred_already_exists");
            }

            HashMap credResponse;
            PatchBIOSCredentialManagerUtil patchBIOSCredentialManagerUtil = new PatchBIOSCredentialManagerUtil();

            // A null credential ID with the TRUE flag asks for a new credential; the returned map
            // carries the new CREDENTIAL_ID read below.
            credResponse = patchBIOSCredentialManagerUtil.addOrUpdateBiosCredentials(null, patchBIOSCredential.getCredentialName(), patchBIOSCredential.getCredentialPassword(), customerId, patchBIOSCredential.getRemarks(), Boolean.TRUE);

            // An empty map from the credential manager is the only failure signal checked here,
            // and it becomes a 500.
            if (credResponse.isEmpty()) {
                logger.log(Level.SEVERE, "{0} :: Response from Credential Manager is Empty", new Object[]{methodName});
                throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "dc.rest.api_internal_error");
            }

            credentialID = (Long) credResponse.get("CREDENTIAL_ID");
            // Ownership goes to the logged-in user from the auth API, not to the dcUser parameter.
            Long userID = ApiFactoryProvider.getAuthUtilAccessAPI().getUserID();
            CredentialManager credentialManager = new CredentialManager();

            credentialManager.addOrUpdateUserCredentialRel(credentialID, userID);

            // One resource-credential row per filtered group; for the all-groups and vendor types
            // that is the single All Computers group.
            for (Long resID : filteredCgList) {
                credentialManager.addOrUpdateResourceCredentialRel(credentialID, resID);
            }

            // Vendor rows are written only for the vendor group type with a positive vendor type.
            // A vendor credential with a null or zero vendor type still maps to All Computers but
            // gets no vendor row.
            if (patchBIOSCredential.getGroupType() == PatchBIOSCredentialsConstant.VENDOR_GROUP_TYPE && patchBIOSCredential.getVendorType() != null && patchBIOSCredential.getVendorType() > 0l) {
                PatchBIOSUtils pBIOSUtils = new PatchBIOSUtils();
                //Mapping all CG for Corresponding Vendor credential
                pBIOSUtils.addOrUpdatePatchCredentialToResourceRel(credentialID, filteredCgList, patchBIOSCredential.getVendorType());
            }

            // The filtered group list is returned, not the caller's list, so groups dropped by
            // validation don't appear in the response.
            responseMapping = new PatchBIOSCredential(credentialID, patchBIOSCredential.getCredentialName(), patchBIOSCredential.getRemarks(), null, patchBIOSCredential.getVendorType(), filteredCgList, patchBIOSCredential.getGroupType());

            // Runs after every relation write, so the regenerated metadata already includes the
            // new credential and its groups.
            patchBIOSHandler.generateBIOSMetaJSON(customerId);

            // Updating Action Logger for Added Credential
            try {
                // Event logging sits in its own try, so a logging failure is only logged and the
                // credential stays created. The remarks join the credential name and customer name
                // with "@@@".
                String i18n = "dc.patch.bios.credential_added";
                Object remarksArgs = patchBIOSCredential.getCredentialName() + "@@@" + CustomerInfoUtil.getInstance().getCustomerName(customerId);
                DCEventLogUtil.getInstance().addEvent(3127, ApiFactoryProvider.getAuthUtilAccessAPI().getLoginName(), null, i18n, remarksArgs, false, customerId);
            } catch (Exception e) {
                logger.log(Level.SEVERE, e, () -> "Exception while Updating BIOS action logger addBIOSCredentialCGMapping");
            }

            return responseMapping;
        } catch (DCAPIException e) {
            // Rethrown as is so the validation codes above reach the caller; the next catch maps
            // everything else to a 500.
            throw e;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "{0} :: Exception while adding credentials and mapping : {1}", new Object[]{methodName, e});
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "dc.rest.api_internal_error");
        }
    }

    /**
     * Deletes the credential and credential mapping of the credential
     *
     * @param credResBean CredentialResourceWrapperBean
     * @param dcUser DCUser
     * @param customerId Long
     * @return CredentialResourceWrapperBean
     */
    public CredentialResourceWrapperBean deleteBIOSCredentialCGMapping(CredentialResourceWrapperBean credResBean, DCUser dcUser, Long customerId) throws DCAPIException {
        String methodName = "deleteBIOSCredentialCGMapping";

        try {

            // Authorization is checked before the other validations, against the credential ID in
            // the bean.
            if (!new PatchBIOSUtils().checkIsUserAuthorized(dcUser, credResBean.getCredentialID())) {
                logger.log(Level.WARNING, "{0} :: UnAuthorized to access the credential user: {1}, credentialID: {2}", new Object[]{methodName, dcUser.getName(), credResBean.getCredentialID()});
                throw new DCAPIException(DCAPIErrorCodes.UNAUTHORIZED_ACCESS, "Credential ID Not in Scope for this User");
            }

            if (credResBean == null || credResBean.getCredentialID() == null) {
                logger.log(Level.WARNING, "{0} :: Invalid Credential ID", new Object[]{methodName});
                throw new DCAPIException(DCAPIErrorCodes.INSUFFICIENT_DATA, "Invalid Credential ID");
            }

            // Rejects a credential ID that isn't mapped to this customer, even if the user passed
            // the authorization check.
            if (!new PatchBIOSCredentialManagerUtil().isValidCredential(credResBean.getCredentialID(), customerId)) {
                logger.log(Level.WARNING, "{0} :: Invalid Credential ID", new Object[]{methodName});
                throw new DCAPIException(DCAPIErrorCodes.INVALID_DATA, "Credential ID not Mapped to this Customer");
            }

            CredentialDAOUtil credentialDAOUtil = new CredentialDAOUtil();
            // The name is read before anything is deleted so the event log below can still show
            // it.
            String credName = credentialDAOUtil.getCredentialName(credResBean.getCredentialID());
            PatchBIOSCredential existingBIOSCredentialData = new PatchBIOSHandler().getBIOSCredMappingDetails(dcUser, credResBean.getCredentialID(), customerId);

            CredentialManager credentialManager = new CredentialManager();
            // Whole credential is removed unless a single CG is unmapped from a multi-CG credential
            if(Arrays.asList(PatchBIOSCredentialsConstant.ALL_CG_GROUP_TYPE, PatchBIOSCredentialsConstant.VENDOR_GROUP_TYPE).contains(existingBIOSCredentialData.getGroupType())
                    || (existingBIOSCredentialData.getGroupType() == PatchBIOSCredentialsConstant.CG_GROUP_TYPE && existingBIOSCredentialData.getMappedCG().size() < 2 )
                    || credResBean.getResourceID() == null
            ){
                // Examples: an all-groups or vendor credential is always removed whole; a
                // group-type credential mapped to only group 5 is removed whole even when resource
                // 5 is given; a group-type credential on groups 5, 7 and 9 with no resource ID is
                // removed whole.
                credentialManager.deleteCredential(credResBean.getCredentialID(), customerId);
            } else {
                // Reached only with a resource ID and no full delete; a group-type credential on
                // groups 5, 7 and 9 with resource 7 loses just group 7 and keeps 5 and 9.
                if(existingBIOSCredentialData.getGroupType() == PatchBIOSCredentialsConstant.CG_GROUP_TYPE && credResBean.getResourceID() != null){
                    credentialManager.deleteResourceCredentialRel(credResBean.getResourceID(), credResBean.getCredentialID());
                    // Both the generic resource relation and the patch-specific relation for that
                    // group are removed, so neither table keeps a row for it.
                    new PatchBIOSUtils().deletePatchCredentialToResourceRel(credResBean.getResourceID(), credResBean.getCredentialID(), customerId);
                }
            }

            PatchBIOSHandler patchBIOSHandler = new PatchBIOSHandler();
            patchBIOSHandler.generateBIOSMetaJSON(customerId);

            // Updating Action Logger for Deleted Credential
            try {
                String i18n = "dc.patch.bios.credential_deleted";
                Object remarksArgs = credName + "@@@" + CustomerInfoUtil.getInstance().getCustomerName(customerId);
                DCEventLogUtil.getInstance().addEvent(3127, ApiFactoryProvider.getAuthUtilAccessAPI().getLoginName(), null, i18n, remarksArgs, false, customerId);
            } catch (Exception e) {
                logger.log(Level.SEVERE, e, () -> "Exception while Updating BIOS action logger deleteBIOSCredentialCGMapping");
            }
            
            // The request bean is returned unchanged as confirmation of what was deleted.
            return credResBean;

        } catch (DCAPIException ex) {
            throw ex;
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "{0} :: Exception while Deleting credentials and mapping : {1}", new Object[]{methodName, ex});
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "dc.rest.api_internal_error");
        }
    }

    /**
     * Modifies the Credential and its CG mapping i.e adding new CGs and
     * deleting removed CGs
     *
     * @param patchBIOSCredential PatchBIOSCredential
     * @param dcUser DCUser
     * @param customerID Long
     * @return PatchBIOSCredential
     * @throws DCAPIException
     */
    public PatchBIOSCredential updateBIOSCredentialCGMapping(PatchBIOSCredential patchBIOSCredential, DCUser dcUser, Long customerID) throws DCAPIException {
        String methodName = "updateBIOSCredentialCGMapping";

        try {

            if (!new PatchBIOSUtils().checkIsUserAuthorized(dcUser, patchBIOSCredential.getCredentialID())) {
                logger.log(Level.WARNING, "{0} :: UnAuthorized to access the credential user: {1}, credentialID: {2}", new Object[]{methodName, dcUser.getName(), patchBIOSCredential.getCredentialID()});
                throw new DCAPIException(DCAPIErrorCodes.UNAUTHORIZED_ACCESS, "Credential ID Not in Scope for this User");
            }

            if (patchBIOSCredential.getCredentialID() == null) {
                logger.log(Level.WARNING, "{0} :: Invalid Credential ID", new Object[]{methodName});
                throw new DCAPIException(DCAPIErrorCodes.INSUFFICIENT_DATA, "Invalid Credential ID Specified");
            }

            if (patchBIOSCredential.getCredentialName() == null || patchBIOSCredential.getCredentialName().length() < 1) {
                logger.log(Level.WARNING, "{0} :: Invalid Credential Name", new Object[]{methodName});
                throw new DCAPIException(DCAPIErrorCodes.INSUFFICIENT_DATA, "No Credential Name Specified");
            }

            // The credential must belong to this customer; authorization alone doesn't prove that.
            if (!new PatchBIOSCredentialManagerUtil().isValidCredential(patchBIOSCredential.getCredentialID(), customerID)) {
                logger.log(Level.WARNING, "{0} :: Invalid Credential ID", new Object[]{methodName});
                throw new DCAPIException(DCAPIErrorCodes.INVALID_DATA, "Credential ID not Mapped to this Customer");
            }

            // The stored state is loaded before any write, because the group and vendor
            // differences below are computed against it.
            PatchBIOSCredential existingBIOSCredentialData = new PatchBIOSHandler().getBIOSCredMappingDetails(dcUser, patchBIOSCredential.getCredentialID(), customerID);

            if (patchBIOSCredential == null) {
                logger.log(Level.SEVERE, "{0} ::Bios cred detials return null", new Object[]{methodName});
                throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "dc.rest.api_internal_error");
            }

            // The credential row is rewritten only when the trimmed name differs from the stored
            // one, or a password or remarks are supplied. For example, a stored name "Lab" and a
            // request "Lab " with no password or remarks skip the write.
            if (!patchBIOSCredential.getCredentialName().trim().equals(existingBIOSCredentialData.getCredentialName()) || patchBIOSCredential.getCredentialPassword() != null || patchBIOSCredential.getRemarks() != null) {
                // Passing the existing ID with the FALSE flag makes this an update of that
                // credential rather than a new one.
                HashMap credResponseMap = new PatchBIOSCredentialManagerUtil().addOrUpdateBiosCredentials(patchBIOSCredential.getCredentialID(), patchBIOSCredential.getCredentialName(), patchBIOSCredential.getCredentialPassword(), customerID, patchBIOSCredential.getRemarks(), Boolean.FALSE);
                if (credResponseMap.isEmpty()) {
                    logger.log(Level.SEVERE, "{0} :: Response from Credential Manager is Empty", new Object[]{methodName});
                    throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "dc.rest.api_internal_error");
                }
            }
            PatchBIOSUtils patchBIOSUtils = new PatchBIOSUtils();
            // Looked up once and reused for both the vendor rows and the All Computers mapping
            // below.
            Long allComputeCGID = patchBIOSUtils.getAllComputerGroupID(customerID);
            // Leaving the vendor type removes the vendor row held on the All Computers group.
            if (existingBIOSCredentialData.getGroupType() == PatchBIOSCredentialsConstant.VENDOR_GROUP_TYPE && patchBIOSCredential.getGroupType() != PatchBIOSCredentialsConstant.VENDOR_GROUP_TYPE) {
                //Removing vendor mapping for All Computers group
                patchBIOSUtils.deletePatchCredentialToResourceRel(allComputeCGID, patchBIOSCredential.getCredentialID(), customerID);
            }
            // Vendor to vendor rewrites the vendor row only when the vendor type changed; any
            // other type moving to vendor gets a new row on All Computers in the else-if.
            if (existingBIOSCredentialData.getGroupType() == PatchBIOSCredentialsConstant.VENDOR_GROUP_TYPE && patchBIOSCredential.getGroupType() == PatchBIOSCredentialsConstant.VENDOR_GROUP_TYPE) {
                if (existingBIOSCredentialData.getVendorType() != patchBIOSCredential.getVendorType()) { //Vendor Type Changed
                    //Updating Corresponding Vendor Type for Patch Credential
                    patchBIOSUtils.addOrUpdatePatchCredentialToResourceRel(patchBIOSCredential.getCredentialID(), new ArrayList<Long>(Arrays.asList(allComputeCGID)), patchBIOSCredential.getVendorType());
                }
            } else if (patchBIOSCredential.getGroupType() == PatchBIOSCredentialsConstant.VENDOR_GROUP_TYPE) {
                patchBIOSUtils.addOrUpdatePatchCredentialToResourceRel(patchBIOSCredential.getCredentialID(), new ArrayList<Long>(Arrays.asList(allComputeCGID)), patchBIOSCredential.getVendorType());
            }

            // Requested groups are filtered for the customer; for the all-groups and vendor types,
            // All Computers is appended to whatever passes the filter.
            List<Long> filteredCgList = new PatchBIOSHandler().validBIOSAllowedCgCheck(patchBIOSCredential.getMappedCG(), customerID);

            if (Arrays.asList(PatchBIOSCredentialsConstant.ALL_CG_GROUP_TYPE, PatchBIOSCredentialsConstant.VENDOR_GROUP_TYPE).contains(patchBIOSCredential.getGroupType())) {
                filteredCgList.add(allComputeCGID);
            }

            // Sets give constant-time membership checks for the two differences. Example: stored
            // groups {5, 7} and new [7, 9] give toBeAdded [9] and toBeRemoved [5]; group 7 is left
            // alone.
            HashSet<Long> exisitngCGList = new HashSet<>(existingBIOSCredentialData.getMappedCG());
            HashSet<Long> newCGList = new HashSet<>(filteredCgList);

            List<Long> toBeAdded = filteredCgList.stream()
                    .filter(ele -> !exisitngCGList.contains(ele))
                    .collect(Collectors.toList());
            List<Long> toBeRemoved = existingBIOSCredentialData.getMappedCG().stream()
                    .filter(ele -> !newCGList.contains(ele))
                    .collect(Collectors.toList());

            CredentialManager credentialManager = new CredentialManager();
            // Additions go in one batch call with the list; removals go one relation at a time in
            // the loop.
            credentialManager.addOrUpdateResourceCredentialRel(patchBIOSCredential.getCredentialID(), toBeAdded);
            
            for (Long resID : toBeRemoved) {
                credentialManager.deleteResourceCredentialRel(resID, patchBIOSCredential.getCredentialID());
            }

            // Shapes the response like the read call does: no group list for all-groups or vendor
            // types, no vendor type unless vendor, and the password cleared so it is never echoed
            // back.
            patchBIOSCredential.setMappedCG(filteredCgList);
            if (Arrays.asList(PatchBIOSCredentialsConstant.ALL_CG_GROUP_TYPE, PatchBIOSCredentialsConstant.VENDOR_GROUP_TYPE).contains(patchBIOSCredential.getGroupType())) {
                patchBIOSCredential.setMappedCG(null);
            }
            if (patchBIOSCredential.getGroupType() != PatchBIOSCredentialsConstant.VENDOR_GROUP_TYPE) {
                patchBIOSCredential.setVendorType(null);
            }
            patchBIOSCredential.setCredentialPassword(null);

            // Regenerated after all relation changes so the metadata matches the final mapping.
            new PatchBIOSHandler().generateBIOSMetaJSON(customerID);
            // Updating Action Logger for Modified Credential
            try {
                String i18n = "dc.patch.bios.credential_modified";
                // The logged name is the request's name as sent, not trimmed, after any rename.
                Object remarksArgs = patchBIOSCredential.getCredentialName() + "@@@" + CustomerInfoUtil.getInstance().getCustomerName(customerID);
                DCEventLogUtil.getInstance().addEvent(3127, ApiFactoryProvider.getAuthUtilAccessAPI().getLoginName(), null, i18n, remarksArgs, false, customerID);
            } catch (Exception e) {
                logger.log(Level.SEVERE, e, () -> "Exception while Updating BIOS action logger updateBIOSCredentialCGMapping");
            }
            return patchBIOSCredential;
        } catch (DCAPIException e) {
            throw e;
        } catch (Exception e) {

            // Non-API exceptions are logged with their stack trace and reported as a generic 500.
            logger.log(Level.SEVERE, e, () -> "Exception while Updating credentials and mapping : updateBIOSCredentialCGMapping");
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "dc.rest.api_internal_error");

        }

    }

    /**
     * Get Credential CG Mapping details
     *
     * @param dcUser DCUser
     * @param credentialID Long
     * @param customerID Long
     * @return CredentialCGMapping
     */
    public CredentialCGMapping getCredentialCGMappingDetails(DCUser dcUser, Long credentialID, Long customerID) throws DCAPIException {

        String methodName = "getCredentialCGMappingDetails";
        CredentialCGMapping credentialCGMapping;
        try {
            // The same authorization check the update and delete paths use runs before any data is
            // read.
            if (!new PatchBIOSUtils().checkIsUserAuthorized(dcUser, credentialID)) {
                logger.log(Level.WARNING, "{0} :: UnAuthorized to access the credential user: {1}, credentialID: {2}", new Object[]{methodName, dcUser.getName(), credentialID});
                throw new DCAPIException(DCAPIErrorCodes.UNAUTHORIZED_ACCESS, "Credential ID Not in Scope for this User");
            }

            if (credentialID == null) {
                logger.log(Level.WARNING, "{0} :: Invalid Credential ID", new Object[]{methodName});
                throw new DCAPIException(DCAPIErrorCodes.INSUFFICIENT_DATA, "Invalid Credential ID Specified");
            }
            // Ownership by the customer is checked separately from user authorization.
            if (!new PatchBIOSCredentialManagerUtil().isValidCredential(credentialID, customerID)) {
                logger.log(Level.WARNING, "{0} :: Invalid Credential ID", new Object[]{methodName});
                throw new DCAPIException(DCAPIErrorCodes.INVALID_DATA, "Credential ID not Mapped to this Customer");
            }

            // Built from the stored mapping; only fields relevant to the stored group type are
            // filled in.
            credentialCGMapping = new CredentialCGMapping();
            credentialCGMapping.setCredentialID(credentialID);
            PatchBIOSCredential existingBIOSCredentialData = new PatchBIOSHandler().getBIOSCredMappingDetails(dcUser, credentialID, customerID);
            credentialCGMapping.setCredentialName(existingBIOSCredentialData.getCredentialName());
            credentialCGMapping.setRemarks(existingBIOSCredentialData.getRemarks());
            credentialCGMapping.setGroupType(existingBIOSCredentialData.getGroupType());
            // The vendor type is exposed only for vendor credentials, so other types leave it
            // unset.
            if (existingBIOSCredentialData.getGroupType() == PatchBIOSCredentialsConstant.VENDOR_GROUP_TYPE) {
                credentialCGMapping.setVendorType(existingBIOSCredentialData.getVendorType());
            }
            // Only the group type carries a group list, expanded into group details by
            // populateCGDetails; the other types leave it unset.
            if (existingBIOSCredentialData.getGroupType() == PatchBIOSCredentialsConstant.CG_GROUP_TYPE) {
                List cgDetails = new PatchBIOSUtils().populateCGDetails(existingBIOSCredentialData.getMappedCG());
                credentialCGMapping.setMappedCG(cgDetails);
            }
            // The metadata is regenerated even on this read path, before the result is returned.
            new PatchBIOSHandler().generateBIOSMetaJSON(customerID);
            return credentialCGMapping;
        } catch (DCAPIException e) {
            throw e;
        } catch (Exception e) {

            logger.log(Level.SEVERE, "{0} :: Exception while Updating credentials and mapping : {1}", new Object[]{methodName, e});
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "dc.rest.api_internal_error");

        }
    }

    /**
     * Checks if the Specified Credential Name Exists for the Specified
     * customerID
     *
     * @param credentialName String
     * @param customerID Long
     * @return IsExistsWrapperBean
     * @throws DCAPIException
     */
    public IsExistsWrapperBean credentialNameExists(String credentialName, Long customerID) throws DCAPIException {

        String methodName = "credentialNameExists";

        try {
            // A null or empty name, or a missing customer ID, fails with INSUFFICIENT_DATA before
            // any lookup.
            if (credentialName == null || credentialName.length() < 1 || customerID == null) {
                logger.log(Level.SEVERE, "{0} :: Error occuered while checking credential Name exists or not");
                throw new DCAPIException(DCAPIErrorCodes.INSUFFICIENT_DATA, "Invalid Credential Name");
            }

            PatchBIOSUtils patchBIOSUtils = new PatchBIOSUtils();
            // The boolean from the name lookup is wrapped in the response bean as is.
            IsExistsWrapperBean isExistsWrapperBean = new IsExistsWrapperBean(patchBIOSUtils.isCredentialNameExists(credentialName, customerID));
            return isExistsWrapperBean;

        } catch (DCAPIException ex) {
            throw ex;
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "{0} :: Exception while Checking if credential Name exists or not : {1}", new Object[]{methodName, ex});
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "dc.rest.api_internal_error");
        }
    }

    /**
     * Provides the List of Vendors applicable to BIOS Settings
     *
     * @return List
     * @throws DCAPIException
     */
    public List fetchBIOSVendorList() throws DCAPIException {

        String methodName = "fetchBIOSVendorList";

        try {

            // Returns three entries in a fixed order, each a map with "value" holding a vendor
            // constant and "label" holding its localized name.
            List vendorList = new ArrayList();
            HashMap vendor = new HashMap();

            vendor.put("value", PatchBIOSCredentialsConstant.DELL);
            vendor.put("label", I18N.getMsg("dc.patch.bios.dell"));
            vendorList.add(vendor);

            // A fresh map per entry keeps the three list elements from sharing one map.
            vendor = new HashMap();
            vendor.put("value", PatchBIOSCredentialsConstant.HP);
            vendor.put("label", I18N.getMsg("dc.patch.bios.hp"));
            vendorList.add(vendor);

            vendor = new HashMap();
            vendor.put("value", PatchBIOSCredentialsConstant.LENOVO);
            vendor.put("label", I18N.getMsg("dc.patch.bios.lenovo"));
            vendorList.add(vendor);

            return vendorList;
        }  catch (Exception ex) {
            logger.log(Level.SEVERE, "{0} :: Exception while fetching BIOS Applicable Vendor list : {1}", new Object[]{methodName, ex});
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "dc.rest.api_internal_error");
        }

    }

    /**
     * Builds the warning banner data for a patch selection. postData carries "patchIDs" and an
     * optional "isAPD" flag. The response always has "display", plus "message" and
     * "message_prereq" only when they have entries.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public HashMap getBIOSWarningList(Long customerID, HashMap postData) throws DCAPIException {
        String methodName = "biosAllCGMapped";
        HashMap responseMap = new HashMap();
        try {
            // Unchecked cast. If "patchIDs" is absent the list is null, and
            // checkPatchTypeAvailable then catches the resulting exception and reports false.
            List<Long> patchIDs = (List<Long>) postData.get("patchIDs");
            Boolean isApd = false;
            if (postData.containsKey("isAPD")) {
                // Without the key, the flag stays false.
                isApd = (Boolean) postData.get("isAPD");
            }
            boolean biosWarningDisplay = false;
            boolean bitlockerWarningDisplay = false;
            Long allComputerID = new PatchBIOSUtils().getAllComputerGroupID(customerID);
            // Counts distinct All Computers resource rows in ResourceCredentialRel that have no
            // matching row in PatchCredentialToResourceRel, meaning All Computers credentials
            // without a vendor mapping. The left join leaves the patch columns null for such rows,
            // which the criteria select.
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ResourceCredentialRel"));
            Join credentialResourceJoin = new Join("ResourceCredentialRel", "PatchCredentialToResourceRel", new String[]{"RESOURCE_ID", "CREDENTIAL_ID"}, new String[]{"RESOURCE_ID", "CREDENTIAL_ID"}, Join.LEFT_JOIN);
            selectQuery.addJoin(credentialResourceJoin);
            selectQuery.addSelectColumn(new Column("ResourceCredentialRel", "RESOURCE_ID").count().distinct());
            selectQuery.setCriteria(new Criteria(new Column("PatchCredentialToResourceRel", "RESOURCE_ID"), null, QueryConstants.EQUAL).and(new Criteria(new Column("ResourceCredentialRel", "RESOURCE_ID"), allComputerID, QueryConstants.EQUAL)));
            // A count of 0 means no such credential exists, and it drives the BIOS prerequisite
            // warning below.
            int count = DBUtil.getRecordCount(selectQuery);
            Boolean biosEnabled = PatchDBHandler.getPatchDBSettings("ENABLE_WIN_BIOS_UPDATES");
            // Both BIOS-related warnings need the BIOS update setting on and either a BIOS patch
            // in the selection or the APD flag.
            if (biosEnabled && (checkPatchTypeAvailable(patchIDs, 12) || isApd)) {//BIOS_PATCHTYPE = 12
                if (count == 0) {
                    biosWarningDisplay = true;
                }
                // The BitLocker warning depends only on that global flag, not on the count.
                if (CustomerInfoUtil.isBLMEnabled()) {
                    bitlockerWarningDisplay = true;
                }
            }
            // General warnings and prerequisite warnings go to separate lists and separate
            // response keys.
            List warningMessageList = new ArrayList();
            List warningPreReqMessageList = new ArrayList();
            if (bitlockerWarningDisplay) {
                warningMessageList.add(I18N.getMsg("dc.patch.bios.alert_bitlocker_enabled"));
            }
            if (biosWarningDisplay) {
                warningPreReqMessageList.add(I18N.getMsg("dc.patch.bios.alert_note_bios_cred"));
            }
            // The driver warning is independent of the BIOS setting and the APD flag.
            if (checkPatchTypeAvailable(patchIDs, 9)) { //DRIVER_PATCHTYPE = 9
                warningMessageList.add(I18N.getMsg("dc.patch.config.driver_patch_alert"));
            }
            // Example: driver patches only, with BIOS updates disabled, give display true, a
            // "message" list holding the driver alert, and no "message_prereq" key.
            if (warningMessageList.isEmpty() && warningPreReqMessageList.isEmpty()) {
                responseMap.put("display", false);
            } else {
                responseMap.put("display", true);
                if (!warningMessageList.isEmpty()) {
                    responseMap.put("message", warningMessageList);
                }
                if (!warningPreReqMessageList.isEmpty()) {
                    responseMap.put("message_prereq", warningPreReqMessageList);
                }
            }
            return responseMap;
        } catch (Exception e) {
            // Any failure in building the warnings becomes a 500; no partial map is returned.
            logger.log(Level.SEVERE, "{0} :: Exception while fetching BIOS All CG Mapped details : {1}", new Object[]{methodName, e});
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "dc.rest.api_internal_error");
        }
    }
    /**
     * Returns true when at least one of the given patch IDs has a PMPatchType row of the given
     * type. Any exception, such as a null list, is logged as a warning and gives false.
     */
    public boolean checkPatchTypeAvailable(List<Long> patchIDs, int type) {
        Boolean patchTypeAvailable = false;
        try {
            Criteria patchType_SQ = new Criteria(new Column("PMPatchType", "PATCHID"), patchIDs.toArray(), QueryConstants.IN);//NO I18N
            patchType_SQ = patchType_SQ.and(new Criteria(new Column("PMPatchType", "TYPE"), type, QueryConstants.EQUAL));//NO I18N
            // Only existence matters; the fetched rows themselves are never read.
            DataObject patchType_DO = SyMUtil.getPersistence().get("PMPatchType", patchType_SQ);//NO I18N
            if (patchType_DO != null && !patchType_DO.isEmpty()) {
                patchTypeAvailable = true;
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Unable to fetch details in checkPatchTypeAvailable", ex);
        }
        return patchTypeAvailable;
    }

}
