/*
 * REST-facing service for auto-update policies: it creates, modifies, reads, deletes and
 * renames-checks policies, switches the default policy, and tests whether a policy is attached to
 * any software. The add, modify and delete methods share one shape: they seed a one-line security
 * log record, validate against the AutoUpdatePolicy table, delegate the write to the
 * AutoUpdatePolicyHandler singleton or persistence, fill a response map, and record event 609 on
 * success or 610 on failure. Every failure leaves as a DCAPIException, either rethrown unchanged
 * or wrapped as SW_INTERNAL_ERROR. The one-line log record is written in a finally block, so it is
 * emitted whether the call succeeds or fails.
 */
package com.me.dc.softwaredeployment.api.v1.service;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.swpackage.AutoUpdatePolicyHandler;
import com.adventnet.sym.server.swpackage.util.SWPackageUtil;
import com.adventnet.sym.server.util.DBUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.common.api.utils.I18N;
import com.me.dc.softwaredeployment.api.v1.model.AutoUpdatePolicy;
import com.me.dc.softwaredeployment.factory.AutoUpdatePolicyInterface;
import com.me.dc.uac.api.v1.model.DCUser;
import com.me.devicemanagement.framework.server.eventlog.DCEventLogUtil;
import com.me.devicemanagement.framework.server.logger.seconelinelogger.SecurityOneLineLogger;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

import org.json.simple.JSONObject;

/**
 * Holds no per-request state; each method reads and writes through singletons (handler,
 * persistence, event log), so one instance can serve any number of calls.
 */
public class AutoUpdatePolicyService implements AutoUpdatePolicyInterface {
    
    private static Logger logger = Logger.getLogger("SWAutoUpdateLogger");

    /**
     * Returns a map with policyId, policyName and message on success. If isValidAutoUpdatePolicy
     * returns false, the empty map comes back with no event recorded and no REMARKS set.
     */
    public HashMap addAutoUpdatePolicy(AutoUpdatePolicy autoUpdatePolicy, DCUser dcUser) throws DCAPIException {
        HashMap responseMap = new HashMap();
        JSONObject oneLineLogData = new JSONObject();
        String loggerAction = "AutoUpdate_Policy_Add";
        String policyName = autoUpdatePolicy.getPolicyName();
        // An empty name becomes "--" so log lines and events have a printable name. The
        // duplicate-name check below then also runs against "--".
        policyName = policyName.isEmpty() ? "--" : policyName;
        DCEventLogUtil dcEventLogUtil = DCEventLogUtil.getInstance();
        try {
            // Logger properties are filled before any check, so the finally-block log carries the
            // policy details even when validation fails.
            SWPackageUtil.getInstance().setSDOneLineLoggerProps(loggerAction, oneLineLogData, autoUpdatePolicy.constructPolicyDetails());
            // Check if the same name already exists
            if(AutoUpdatePolicyHandler.getInstance().isPolicyExists(policyName)){
                logger.log(Level.WARNING, "The autoupdate policy already exists for same name. Policy Name :: {0}", new Object[] {policyName});
                throw new DCAPIException(Response.Status.CONFLICT, DCAPIErrorCodes.INVALID_DATA, "dc.sd.autoupdate.policy.already_exits");
            }
            
            if(autoUpdatePolicy.isValidAutoUpdatePolicy()){
                AutoUpdatePolicyHandler.getInstance().addOrUpdateAutoUpdatePolicy(autoUpdatePolicy);
                // The ID is read from the policy object after the handler call, so the response
                // carries whatever ID the object holds once addOrUpdateAutoUpdatePolicy returns.
                Long policyId = autoUpdatePolicy.getPolicyId();
                logger.log(Level.INFO, "The autoupdate policy is added successfully. Policy Name :: {0}, Policy ID :: {1}", new Object[] {policyName, policyId});
                responseMap.put("policyId", policyId);
                responseMap.put("policyName", policyName);
                responseMap.put("message", I18N.getMsg("dc.sd.autoupdate.policy.added"));
                oneLineLogData.put("policyId", policyId);
                oneLineLogData.put("REMARKS", "SUCCESS");
                // Success event 609 with no detail map; the policy name is the event argument.
                dcEventLogUtil.addEvent(609, dcUser.getName(), (HashMap) null, "dc.sd.autoupdate.policy.added.success_action_log", policyName, true);
            }
        } catch (DCAPIException e) {
            logger.log(Level.SEVERE, "DCAPIException occurred while adding auto update policy.", (Throwable)e);
            oneLineLogData.put("REMARKS", "Failed due to : " + e.getErrorMsg());
            HashMap reasonMap = new HashMap();
            reasonMap.put("reasonMessage", e.getErrorMsg());
            dcEventLogUtil.addEvent(610, dcUser.getName(), reasonMap, "dc.sd.autoupdate.policy.added.failure_action_log", policyName, true);
            throw e;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occurred while adding auto update policy.", e);
            oneLineLogData.put("REMARKS", "Failed due to : " + e.getMessage());
            HashMap reasonMap = new HashMap();
            reasonMap.put("reasonMessage", I18N.getMsg("ems.rest.api.internal_error"));
            dcEventLogUtil.addEvent(610, dcUser.getName(), reasonMap, "dc.sd.autoupdate.policy.added.failure_action_log", policyName, true);
            throw new DCAPIException(DCAPIErrorCodes.SW_INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error");
        } finally {
            SecurityOneLineLogger.log("Software_Deploy", loggerAction, oneLineLogData, Level.INFO);
        }
        return responseMap;
    }

    /**
     * Requires the policy object to carry the ID of an existing row; otherwise it answers 404
     * NOT_FOUND. The response map matches the add method's shape.
     */
    public HashMap modifyAutoUpdatePolicy(AutoUpdatePolicy autoUpdatePolicy, DCUser dcUser) throws DCAPIException {
        HashMap responseMap = new HashMap();
        JSONObject oneLineLogData = new JSONObject();
        String loggerAction = "AutoUpdate_Policy_Modify";
        String policyName = autoUpdatePolicy.getPolicyName();
        policyName = policyName.isEmpty() ? "--" : policyName;
        DCEventLogUtil dcEventLogUtil = DCEventLogUtil.getInstance();
        try {
            SWPackageUtil.getInstance().setSDOneLineLoggerProps(loggerAction, oneLineLogData, autoUpdatePolicy.constructPolicyDetails());
            Long policyId = autoUpdatePolicy.getPolicyId();
            // Check if the policy exists for the given id
            Row policyRow = DBUtil.getRowFromDB("AutoUpdatePolicy", "POLICY_ID", policyId);
            
            if(policyRow == null){
                logger.log(Level.WARNING, "No auto update policy exists for policy id - {0}", new Object[] {policyId});
                oneLineLogData.put("REMARKS", "Failed due to policy not found for the id");
                throw new DCAPIException(Response.Status.NOT_FOUND, DCAPIErrorCodes.NOT_FOUND, "dc.sd.autoupdate.policy.not_found");
            }
            // Check if the same name already exists for another policy (1 = not equal, 0 = equal)
            Criteria samePolicyNameCriteria = new Criteria(Column.getColumn("AutoUpdatePolicy", "POLICY_ID"), policyId, QueryConstants.NOT_EQUAL);
            // Matches rows with the same name but a different ID, so a policy may keep its own
            // name. Example: renaming policy 5 to its current name finds nothing, because row 5 is
            // excluded. Renaming it to the name held by policy 7 matches row 7 and yields 409.
            samePolicyNameCriteria = samePolicyNameCriteria.and(new Criteria(Column.getColumn("AutoUpdatePolicy", "POLICY_NAME"), policyName, QueryConstants.EQUAL, false));
            DataObject samePolicyNameDO = SyMUtil.getPersistence().get("AutoUpdatePolicy", samePolicyNameCriteria);
            // A null or empty result means no other policy uses the name.
            if(samePolicyNameDO != null && !samePolicyNameDO.isEmpty()){
                logger.log(Level.WARNING, "The autoupdate policy already exists for same name. Policy Name :: {0}", new Object[] {policyName});
                throw new DCAPIException(Response.Status.CONFLICT, DCAPIErrorCodes.INVALID_DATA, "dc.sd.autoupdate.policy.already_exits");
            }

            if(autoUpdatePolicy.isValidAutoUpdatePolicy()){
                AutoUpdatePolicyHandler.getInstance().addOrUpdateAutoUpdatePolicy(autoUpdatePolicy);
                logger.log(Level.INFO, "The autoupdate policy is modified successfully. Policy Name :: {0}, Policy ID :: {1}", new Object[] {policyName, policyId});
                responseMap.put("policyId", policyId);
                responseMap.put("policyName", policyName);
                responseMap.put("message", I18N.getMsg("dc.sd.autoupdate.policy.modified"));
                oneLineLogData.put("REMARKS", "SUCCESS");
                // Unlike add and delete, the success event receives the response map as its detail
                // map.
                dcEventLogUtil.addEvent(609, dcUser.getName(), responseMap, "dc.sd.autoupdate.policy.modified.success_action_log", policyName, true);
            }
        } catch (DCAPIException e) {
            logger.log(Level.SEVERE, "DCAPIException occurred while modifying auto update policy..", (Throwable)e);
            oneLineLogData.put("REMARKS", "Failed due to : " + e.getErrorMsg());
            HashMap reasonMap = new HashMap();
            reasonMap.put("reasonMessage", e.getErrorMsg());
            dcEventLogUtil.addEvent(610, dcUser.getName(), reasonMap, "dc.sd.autoupdate.policy.modified.failure_action_log", policyName, true);
            throw e;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occurred while modifying auto update policy.", e);
            oneLineLogData.put("REMARKS", "Failed due to : " + e.getMessage());
            HashMap reasonMap = new HashMap();
            reasonMap.put("reasonMessage", I18N.getMsg("ems.rest.api.internal_error"));
            dcEventLogUtil.addEvent(610, dcUser.getName(), reasonMap, "dc.sd.autoupdate.policy.modified.failure_action_log", policyName, true);
            throw new DCAPIException(DCAPIErrorCodes.SW_INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error");
        } finally {
            SecurityOneLineLogger.log("Software_Deploy", loggerAction, oneLineLogData, Level.INFO);
        }
        return responseMap;
    }
    
    /**
     * Read-only lookup with no event or security log. Name and description go through toString, so
     * a null in either column throws and reaches the generic catch as SW_INTERNAL_ERROR.
     */
    @Override
    public HashMap getAutoUpdatePolicyDetails(Long policyId) throws DCAPIException {
        HashMap responseMap = new HashMap();
        try {
            Row policyRow = DBUtil.getRowFromDB("AutoUpdatePolicy", "POLICY_ID", policyId);
            if(policyRow == null){
                logger.log(Level.WARNING, "No auto update policy exists for policy id - {0}", new Object[] {policyId});
                throw new DCAPIException(Response.Status.NOT_FOUND, DCAPIErrorCodes.NOT_FOUND, "dc.sd.autoupdate.policy.not_found");
            }
            responseMap.put("policyId", policyRow.get("POLICY_ID"));
            responseMap.put("policyName", policyRow.get("POLICY_NAME").toString());
            responseMap.put("policyDescription", policyRow.get("POLICY_DESCRIPTION").toString());
            // Raw column values are passed through as stored, without conversion.
            responseMap.put("updateEnabledForUDT", policyRow.get("ENABLE_AUTOUPDATE_IN_UDT"));
            responseMap.put("updateEnabledForSSP", policyRow.get("ENABLE_AUTOUPDATE_IN_SSP_GROUPS"));
            responseMap.put("retainPrePostActivity", policyRow.get("ENABLE_PREPOST_RETAIN"));
            responseMap.put("retainPackageDescription", policyRow.get("ENABLE_PKG_DESCRIPTION_RETAIN"));
            // In-use status comes from the handler's isPolicyInUse, not from the method of the
            // same name in this class.
            responseMap.put("isPolicyInUse", AutoUpdatePolicyHandler.getInstance().isPolicyInUse(policyId));
        } catch (DCAPIException e) {
            logger.log(Level.SEVERE, "DCAPIException occurred while fetching auto update policy detail.", (Throwable)e);
            throw e;
        }  catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occurred while fetching auto update policy detail.", e);
            throw new DCAPIException(DCAPIErrorCodes.SW_INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error");
        } 
        return responseMap;
    }
    
    /**
     * Deletes a policy unless it is missing (404), the current default (406) or still attached to
     * software (406).
     */
    public HashMap deleteAutoUpdatePolicyDetails(Long policyId, DCUser dcUser) throws DCAPIException {
        HashMap responseMap = new HashMap();
        JSONObject oneLineLogData = new JSONObject();
        String loggerAction = "AutoUpdate_Policy_Delete";
        // Starts as "--" so failure events raised before the row is read still name something.
        String policyName = "--";
        DCEventLogUtil dcEventLogUtil = DCEventLogUtil.getInstance();
        try {
            HashMap policyIdMap = new HashMap();
            policyIdMap.put("policyId",policyId);
            SWPackageUtil.getInstance().setSDOneLineLoggerProps(loggerAction, oneLineLogData, policyIdMap);
            // Check if the policy exists or not
            Row policyRow = DBUtil.getRowFromDB("AutoUpdatePolicy", "POLICY_ID", policyId);
            if(policyRow == null){
                logger.log(Level.WARNING, "No auto update policy exists for policy id - {0}", new Object[] {policyId});
                oneLineLogData.put("REMARKS", "Failed due to policy not found for the id");
                throw new DCAPIException(Response.Status.NOT_FOUND, DCAPIErrorCodes.NOT_FOUND, "dc.sd.autoupdate.policy.not_found");
            }
            // The real name is taken before the checks, so later failure events and logs show it
            // instead of "--".
            policyName = policyRow.get("POLICY_NAME").toString();
            Long defaultPolicyId = AutoUpdatePolicyHandler.getInstance().getDefaultAutoUpdatePolicy();
            // The default check comes before the in-use check. A default policy that is also in
            // use is therefore reported with the default-policy message.
            if (policyId.equals(defaultPolicyId)) {
                logger.log(Level.WARNING, "The default policy cannot be deleted. policy id - {0}", new Object[] {policyId});
                oneLineLogData.put("REMARKS", "Failed since default policy cannot be deleted");
                throw new DCAPIException(Response.Status.NOT_ACCEPTABLE, DCAPIErrorCodes.ACCESS_DENIED, "dc.sd.package.autoupdate_default_policy_delete_tooltip");
            }else if(AutoUpdatePolicyHandler.getInstance().isPolicyInUse(policyId)){
                logger.log(Level.WARNING, "The policy id - {0} cannot be deleted since it is in use", new Object[] {policyId});
                oneLineLogData.put("REMARKS", "Failed since policy is in use.");
                throw new DCAPIException(Response.Status.NOT_ACCEPTABLE, DCAPIErrorCodes.ACCESS_DENIED, "dc.sd.package.autoupdate_policy_delete_tooltip");
            }else{
                // Deletes the exact row fetched above; nothing is re-queried between check and
                // delete.
                SyMUtil.getPersistence().delete(policyRow);
                logger.log(Level.INFO, "The autoupdate policy is deleted successfully. Policy Name :: {0}, Policy ID :: {1}", new Object[] {policyName, policyId});
                responseMap.put("policyId", policyId);
                responseMap.put("policyName", policyName);
                responseMap.put("message", I18N.getMsg("dc.sd.autoupdate.policy.deleted"));
                oneLineLogData.put("REMARKS", "SUCCESS");
                // The success event again carries no detail map, the same as add.
                dcEventLogUtil.addEvent(609, dcUser.getName(), (HashMap) null, "dc.sd.autoupdate.policy.deleted.success_action_log", policyName, true);
            }
        } catch (DCAPIException e) {
            logger.log(Level.SEVERE, "DCAPIException occurred while deleting auto update policy.", (Throwable)e);
            oneLineLogData.put("REMARKS", "Failed due to : " + e.getErrorMsg());
            HashMap reasonMap = new HashMap();
            reasonMap.put("reasonMessage", e.getErrorMsg());
            dcEventLogUtil.addEvent(610, dcUser.getName(), reasonMap, "dc.sd.autoupdate.policy.deleted.failure_action_log", policyName, true);
            throw e;
        }  catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occurred while deleting auto update policy.", e);
            oneLineLogData.put("REMARKS", "Failed due to : " + e.getMessage());
            HashMap reasonMap = new HashMap();
            reasonMap.put("reasonMessage", I18N.getMsg("ems.rest.api.internal_error"));
            dcEventLogUtil.addEvent(610, dcUser.getName(), reasonMap, "dc.sd.autoupdate.policy.deleted.failure_action_log", policyName, true);
            throw new DCAPIException(DCAPIErrorCodes.SW_INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error");
        } finally {
            SecurityOneLineLogger.log("Software_Deploy", loggerAction, oneLineLogData, Level.INFO);
        }
        return responseMap;
    }
    
    /**
     * Returns {"isAlreadyExist": true/false}. The name is passed through unchanged, with no "--"
     * substitution as in add, and no event or security log is written.
     */
    public HashMap checkPolicyNameExists(String policyName) throws DCAPIException {
        boolean exists = Boolean.FALSE;
        try {
            // Any exception from the handler becomes SW_INTERNAL_ERROR; the map is built only
            // after a successful check.
            exists = AutoUpdatePolicyHandler.getInstance().isPolicyExists(policyName);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occurred while checking auto update policy name already exists.", e);
            throw new DCAPIException(DCAPIErrorCodes.SW_INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error");
        }
        HashMap responseMap = new HashMap();
        responseMap.put("isAlreadyExist", exists);
        return responseMap;
    }
    
    /**
     * The caller must hold the All_Managed_Computer role, read from the request's security
     * principal. That check runs before the try block, so a 401 produces neither a security log
     * line nor an event.
     */
    public HashMap changeDefaultAutoUpdatePolicy(Long policyId, @Context ContainerRequestContext containerRequestContext) throws DCAPIException {
        DCUser dcUser = (DCUser)containerRequestContext.getSecurityContext().getUserPrincipal();
        boolean isAllMgdUser = dcUser.isUserInRole("All_Managed_Computer");
        if (isAllMgdUser == false) {
            throw new DCAPIException(Response.Status.UNAUTHORIZED, DCAPIErrorCodes.UAC_UNAUTHORIZED, "dc.rest.authentication.unauthorized");
        }

        HashMap responseMap = new HashMap();
        JSONObject oneLineLogData = new JSONObject();
        String loggerAction = "Change_Default_AutoUpdate_Policy";
        try {
            HashMap  policyIdMap = new HashMap();
            policyIdMap.put("policyId",policyId);
            // Only the ID is known at this point, so it is the sole logger property.
            SWPackageUtil.getInstance().setSDOneLineLoggerProps(loggerAction, oneLineLogData, policyIdMap);
            // Check if the policy exists or not
            Row policyRow = DBUtil.getRowFromDB("AutoUpdatePolicy", "POLICY_ID", policyId);
            if(policyRow == null){
                logger.log(Level.WARNING, "No auto update policy exists for policy id - {0}", new Object[] {policyId});
                oneLineLogData.put("REMARKS", "Failed due to policy not found for the id");
                throw new DCAPIException(Response.Status.NOT_FOUND, DCAPIErrorCodes.NOT_FOUND, "dc.sd.autoupdate.policy.not_found");
            }
            
            // The default is switched before the response is built; the name in the response comes
            // from the row read beforehand.
            AutoUpdatePolicyHandler.getInstance().setDefaultAutoUpdatePolicy(policyId);
            responseMap.put("policyId", policyId);
            responseMap.put("policyName", policyRow.get("POLICY_NAME").toString());
            responseMap.put("message", I18N.getMsg("dc.sd.autoupdate.default_policy.updated"));
            oneLineLogData.put("REMARKS", "SUCCESS");
        } catch (DCAPIException e) {
            logger.log(Level.SEVERE, "DCAPIException occurred while changing default auto update policy.", (Throwable)e);
            oneLineLogData.put("REMARKS", "Failed due to : " + e.getErrorMsg());
            throw e;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occurred while changing default auto update policy.", e);
            throw new DCAPIException(DCAPIErrorCodes.SW_INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error");
        } finally {
            SecurityOneLineLogger.log("Software_Deploy", loggerAction, oneLineLogData, Level.INFO);
        }
        return responseMap;
    }
    
    /**
     * A policy counts as in use when at least one AutoUpdateEnabledSW row references it. Only
     * existence matters, so the fetch is capped at a single row.
     */
    @Override
    public boolean isPolicyInUse(Long policyId) throws DataAccessException {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("AutoUpdateEnabledSW"));
        selectQuery.setCriteria(new Criteria(Column.getColumn("AutoUpdateEnabledSW", "POLICY_ID"), policyId, QueryConstants.EQUAL));
        selectQuery.setRange(new Range(0, 1));
        selectQuery.addSelectColumn(Column.getColumn("AutoUpdateEnabledSW", "SOFTWARE_ID"));
        selectQuery.addSelectColumn(Column.getColumn("AutoUpdateEnabledSW", "POLICY_ID"));
        selectQuery.addSelectColumn(Column.getColumn("AutoUpdateEnabledSW", "ADDED_USER_ID"));
        // Sorting by SOFTWARE_ID makes the single fetched row deterministic; the selected columns
        // do not affect the boolean result.
        selectQuery.addSortColumn(new SortColumn(Column.getColumn("AutoUpdateEnabledSW", "SOFTWARE_ID"), (boolean)Boolean.TRUE));
        DataObject softwareRelDO = SyMUtil.getPersistence().get(selectQuery);
        // A null or empty result means no software uses the policy, so the method returns false.
        if (softwareRelDO != null && !softwareRelDO.isEmpty()) {
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }
    
}
