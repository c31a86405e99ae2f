/*
 * Stores, reads and lists auto-update policies as rows of the AutoUpdatePolicy table, and keeps
 * the id of the default policy under DEFAULT_POLICY_ID in the software-deployment params through
 * SWPackageHandler. addOrUpdateAutoUpdatePolicy is the one write path for a policy model: it fills
 * in audit fields, applies the license and flag rules, and then inserts or updates. Creating the
 * default policy, license-driven changes to the stored rows, and pointing every
 * AutoUpdateEnabledSW mapping at the default policy all go through the same table. Every method
 * that starts with a null stored default id behaves as if no default policy exists yet.
 */
package com.adventnet.sym.server.swpackage;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.authentication.DCCoreUserHandler;
import com.adventnet.sym.server.util.DBUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.softwaredeployment.api.v1.model.AutoUpdatePolicy;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.license.LicenseProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AutoUpdatePolicyHandler {

    /**
     * Shared instance created lazily by getInstance; it stays null until the first getInstance
     * call.
     */
    public static AutoUpdatePolicyHandler handler = null;

    private static Logger logger = Logger.getLogger("SWAutoUpdateLogger");

    public static final String DEFAULT_POLICY_ID = "DEFAULT_POLICY_ID";
    public static final String DEFAULT_POLICY_NAME = "Default Auto Update Policy";
    public static final String SHOW_AUTOUPDATE_POLICY_FEATURE_MSG = "SHOW_AUTOUPDATE_POLICY_FEATURE_MSG";
    
    /**
     * Returns null when the param is missing or holds the literal text "null", so callers can
     * treat both as "no default set".
     */
    public Long getDefaultAutoUpdatePolicy(){
        SWPackageHandler packageHandler = new SWPackageHandler();
        String defaultAutoUpdatePolicyId = packageHandler.getFromSDParams(DEFAULT_POLICY_ID);
        if(defaultAutoUpdatePolicyId == null || defaultAutoUpdatePolicyId.equals("null"))
        {
            return null;
        }
        // A stored value that is not a number makes parseLong throw NumberFormatException.
        return Long.parseLong(defaultAutoUpdatePolicyId);
    }
    /**
     * Writes the id as text so getDefaultAutoUpdatePolicy can parse it back; a null argument
     * throws NullPointerException at toString.
     */
    public void setDefaultAutoUpdatePolicy(Long defaultAutoUpdatePolicy){
        SWPackageHandler packageHandler = new SWPackageHandler();
        packageHandler.addOrUpdateSdParams(DEFAULT_POLICY_ID, defaultAutoUpdatePolicy.toString());
        logger.log(Level.INFO, "Updated " + DEFAULT_POLICY_ID + " - {0} in DB", defaultAutoUpdatePolicy);
    }

    public static AutoUpdatePolicyHandler getInstance() {
        if (handler == null) {
            handler = new AutoUpdatePolicyHandler();
        }
        return handler;

    }
    /**
     * Inserts the policy when it has no id, or overwrites the existing row with the same
     * POLICY_ID, and returns the same model with its audit fields and, on insert, the generated id
     * filled in.
     */
    public AutoUpdatePolicy addOrUpdateAutoUpdatePolicy(AutoUpdatePolicy autoUpdatePolicy) throws Exception {
    	DataObject autoUpdatePolicyDO;
    	Row policyRow;
        // An explicit modifier (for example the system user set by addDefaultAutoUpdatePolicy)
        // takes precedence over the user from the current auth context.
        Long userId = autoUpdatePolicy.getModifiedUserId() != null ? autoUpdatePolicy.getModifiedUserId() : ApiFactoryProvider.getAuthUtilAccessAPI().getUserID();
    	autoUpdatePolicy.setModifiedTime(SyMUtil.getCurrentTime());
    	autoUpdatePolicy.setModifiedUserId(userId);
    	autoUpdatePolicyDO = SyMUtil.getPersistence().constructDataObject();
    	policyRow = new Row("AutoUpdatePolicy");
    	if (autoUpdatePolicy.getPolicyId() != null) {
    		// On update the stored row is loaded so that CREATED_TIME and CREATED_USER_ID are kept
    		// from the database rather than taken from the caller's model.
    		autoUpdatePolicyDO = SyMUtil.getPersistence().get("AutoUpdatePolicy", new Criteria(Column.getColumn("AutoUpdatePolicy", "POLICY_ID"), autoUpdatePolicy.getPolicyId(), 0));
    		policyRow = autoUpdatePolicyDO.getFirstRow("AutoUpdatePolicy");
    		autoUpdatePolicy.setCreatedTime((Long) policyRow.get("CREATED_TIME"));
            autoUpdatePolicy.setCreatedUserId((Long) policyRow.get("CREATED_USER_ID"));
    	} else {
    		autoUpdatePolicy.setCreatedTime(SyMUtil.getCurrentTime());
        	autoUpdatePolicy.setCreatedUserId(userId);
    	}
        
        // In the professional edition SSP auto-update and description retention are forced off
        // whatever the caller sent.
        if(LicenseProvider.getInstance().isProfessionalEdition()){
        	autoUpdatePolicy.setUpdateEnabledForSSP(Boolean.FALSE);
        	autoUpdatePolicy.setRetainPackageDescription(Boolean.FALSE);
        }
        // Reference comparison with Boolean.FALSE: a null SSP flag does not match, so retention is
        // left as given in that case.
        if(autoUpdatePolicy.getUpdateEnabledForSSP() == Boolean.FALSE){
        	autoUpdatePolicy.setRetainPackageDescription(Boolean.FALSE);
        }
        policyRow.set("POLICY_NAME", autoUpdatePolicy.getPolicyName());
        policyRow.set("POLICY_DESCRIPTION", autoUpdatePolicy.getPolicyDescription());
        policyRow.set("ENABLE_AUTOUPDATE_IN_UDT", autoUpdatePolicy.getUpdateEnabledForUDT());
        policyRow.set("ENABLE_AUTOUPDATE_IN_SSP_GROUPS", autoUpdatePolicy.getUpdateEnabledForSSP());
        policyRow.set("ENABLE_PREPOST_RETAIN", autoUpdatePolicy.getRetainPrePostActivity());
        policyRow.set("ENABLE_PKG_DESCRIPTION_RETAIN", autoUpdatePolicy.getRetainPackageDescription());
        policyRow.set("CREATED_TIME", autoUpdatePolicy.getCreatedTime());
        policyRow.set("CREATED_USER_ID", autoUpdatePolicy.getCreatedUserId());
        policyRow.set("MODIFIED_TIME", autoUpdatePolicy.getModifiedTime());
        policyRow.set("LAST_MODIFIED_USER_ID", autoUpdatePolicy.getModifiedUserId());
            
    	// The branch is chosen by the same policyId check as above, so a row loaded for update is
    	// never added again.
    	if (autoUpdatePolicy.getPolicyId() != null) {
        	autoUpdatePolicyDO.updateRow(policyRow);
        	SyMUtil.getPersistence().update(autoUpdatePolicyDO);
        } else {
        	autoUpdatePolicyDO.addRow(policyRow);
        	autoUpdatePolicyDO = SyMUtil.getPersistence().add(autoUpdatePolicyDO);
        	// The DataObject returned by add carries the generated POLICY_ID, which is copied into
        	// the model so the caller gets it back.
        	autoUpdatePolicy.setPolicyId((Long) autoUpdatePolicyDO.getFirstValue("AutoUpdatePolicy", "POLICY_ID"));
        }
        return autoUpdatePolicy;
    }
    
    /**
     * Builds a map with "autoUpdatePolicies", a list of {policyId, policyName} maps for every row,
     * and "defaultPolicyId" only when a default is stored.
     */
    public HashMap getAutoUpdatePolicesList() throws DCAPIException {
        DataObject autoUpdatePoliciesDO;
        HashMap responseMap = new HashMap();
        try {
        	autoUpdatePoliciesDO = SyMUtil.getPersistence().get("AutoUpdatePolicy", (Criteria) null);
        	Iterator iterator = autoUpdatePoliciesDO.getRows("AutoUpdatePolicy");
        	ArrayList<HashMap> policyList = new ArrayList<HashMap>(); 
        	while(iterator.hasNext()) {
        		HashMap policyDetail = new HashMap();
        		Row policyRow = (Row) iterator.next();
        		policyDetail.put("policyId", policyRow.get("POLICY_ID"));
        		// A null POLICY_NAME throws here, which the catch below turns into a
        		// DCAPIException.
        		policyDetail.put("policyName", policyRow.get("POLICY_NAME").toString());
        		policyList.add(policyDetail);
        	}
            Long defaultPolicyId = getInstance().getDefaultAutoUpdatePolicy();
            if(defaultPolicyId != null){
                responseMap.put("defaultPolicyId", defaultPolicyId);
            }
        	responseMap.put("autoUpdatePolicies", policyList);
        	return responseMap;
        } catch (Exception e){
        	logger.log(Level.SEVERE, "Exception occurred while fetching the list of auto update policies.", e);
        	throw new DCAPIException(DCAPIErrorCodes.SW_INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error", new String[0]);
        }
    }

    public boolean isPolicyExists(String policyName) throws Exception {
        // The name is trimmed before matching, so " Foo " and "Foo" are looked up alike; a null
        // name throws NullPointerException.
        Criteria nameCriteria = new Criteria(Column.getColumn("AutoUpdatePolicy", "POLICY_NAME"), policyName.trim(), 0, false);
        DataObject policyDO = SyMUtil.getPersistence().get("AutoUpdatePolicy", nameCriteria);
      	return policyDO != null && !policyDO.isEmpty();
    }
    
    /**
     * Check whether the given policy in use or not
     */
    public boolean isPolicyInUse(Long policyId) throws DataAccessException {
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("AutoUpdateEnabledSW"));
		selectQuery.setCriteria(new Criteria(Column.getColumn("AutoUpdateEnabledSW", "POLICY_ID"), policyId, 0));
		// At most one mapping row is fetched, which is enough to answer whether any software uses
		// the policy.
		selectQuery.setRange(new Range(0, 1));
		selectQuery.addSelectColumn(Column.getColumn("AutoUpdateEnabledSW", "SOFTWARE_ID"));
		selectQuery.addSelectColumn(Column.getColumn("AutoUpdateEnabledSW", "POLICY_ID"));
		selectQuery.addSelectColumn(Column.getColumn("AutoUpdateEnabledSW", "ADDED_USER_ID"));
		selectQuery.addSortColumn(new SortColumn(Column.getColumn("AutoUpdateEnabledSW", "SOFTWARE_ID"), Boolean.TRUE));
		DataObject softwareRelDO = SyMUtil.getPersistence().get(selectQuery);
		// A null or empty result means no AutoUpdateEnabledSW row points at this policy.
		if (softwareRelDO == null || softwareRelDO.isEmpty()) {
			return Boolean.FALSE;
		}
		return Boolean.TRUE;
	}
    
    /**
     * Runs only while no default id is stored: it finds the policy by DEFAULT_POLICY_NAME, applies
     * the professional-edition flags, resets its times and records its id as the default.
     */
    public void defaultPolicyLicenseHandling() {
    	try {
    		if(getDefaultAutoUpdatePolicy() == null){
    			DataObject defaultPolicyDO = SyMUtil.getPersistence().get("AutoUpdatePolicy", new Criteria(Column.getColumn("AutoUpdatePolicy", "POLICY_NAME"), DEFAULT_POLICY_NAME, 0));
				if(defaultPolicyDO != null && !defaultPolicyDO.isEmpty()) {
	    			Row policyRow = defaultPolicyDO.getFirstRow("AutoUpdatePolicy");
	    			// Professional edition turns SSP auto-update off and UDT auto-update on in the
	    			// default policy.
	    			if(LicenseProvider.getInstance().isProfessionalEdition()) {
	    				policyRow.set("ENABLE_AUTOUPDATE_IN_SSP_GROUPS", Boolean.FALSE);
	    				policyRow.set("ENABLE_AUTOUPDATE_IN_UDT", Boolean.TRUE);
	    				logger.log(Level.INFO, "The autoupdate is disabled for SSP in default auto update policy");
	    			}
					// Both timestamps are reset to now, so the policy's creation time becomes the
					// time of this handling.
					policyRow.set("CREATED_TIME", SyMUtil.getCurrentTime()); //No I18n
					policyRow.set("MODIFIED_TIME", SyMUtil.getCurrentTime()); //No I18n
					defaultPolicyDO.updateRow(policyRow);
					SyMUtil.getPersistence().update(defaultPolicyDO);
	    			// Storing the id makes later calls skip this block, since the check above only
	    			// passes while no default is stored.
	    			setDefaultAutoUpdatePolicy((Long) policyRow.get("POLICY_ID"));
				}
    		}else {
    			logger.log(Level.SEVERE, "The default auto update policy id is not created so skipping the handling");
    		}
    	} catch(Exception e) {
    		logger.log(Level.SEVERE, "Exception occurred while adding default auto update policy. ", e);
    	}
    }
    
    /**
     * Turns off SSP auto-update and package-description retention in every policy that has either
     * one on, and marks the system user as the last modifier.
     */
    public void disableSSPUpdateInAutoUpdatePolicy() {
    	try {
    		logger.log(Level.INFO, "Start of disabling SSP update and retain package description in auto-update policy");
    		// Either flag being true selects the row, so a policy with only retention on is also
    		// reset.
    		Criteria policyCriteria = new Criteria(Column.getColumn("AutoUpdatePolicy", "ENABLE_AUTOUPDATE_IN_SSP_GROUPS"), true, 0);
    		policyCriteria = policyCriteria.or(new Criteria(Column.getColumn("AutoUpdatePolicy", "ENABLE_PKG_DESCRIPTION_RETAIN"), true, 0));
    		DataObject autoUpdatePoliciesDO = SyMUtil.getPersistence().get("AutoUpdatePolicy", policyCriteria);
			if(autoUpdatePoliciesDO != null && !autoUpdatePoliciesDO.isEmpty()) {
				Long userId = DCCoreUserHandler.getDCSystemUserId();
				Iterator iterator = autoUpdatePoliciesDO.getRows("AutoUpdatePolicy");
	    		while(iterator.hasNext()) {
	    			Row policyRow = (Row) iterator.next();
	    			policyRow.set("ENABLE_AUTOUPDATE_IN_SSP_GROUPS", Boolean.FALSE);
	    			policyRow.set("ENABLE_PKG_DESCRIPTION_RETAIN", Boolean.FALSE);
					policyRow.set("LAST_MODIFIED_USER_ID", userId);
            		// MODIFIED_TIME here comes from getCurrentTimeInMillis, unlike the
            		// getCurrentTime used in addOrUpdateAutoUpdatePolicy.
            		policyRow.set("MODIFIED_TIME", SyMUtil.getCurrentTimeInMillis());
	    			autoUpdatePoliciesDO.updateRow(policyRow);
	    		}
				// All changed rows are written in one update call after the loop.
				SyMUtil.getPersistence().update(autoUpdatePoliciesDO);
    		}
    		logger.log(Level.INFO, "End of disabling SSP update and retain package description in auto-update policy");
    	}
    	catch(Exception e) {
    		logger.log(Level.SEVERE,"Exception occurred while disabling SSP update and retain package description in auto-update policy", e);
    	}
    }
    
    public Long getPolicyIdForSoftwareId(Long softwareId) throws Exception {
    	// Reads POLICY_ID from the AutoUpdateEnabledSW row whose SOFTWARE_ID matches the given id.
    	return (Long)DBUtil.getValueFromDB("AutoUpdateEnabledSW", "SOFTWARE_ID", softwareId, "POLICY_ID");  //No I18n
    }
    
    /**
     * For a null id this returns a new empty DataObject instead of running a query, so callers can
     * check isEmpty in both cases.
     */
    public DataObject getPolicyDO(Long policyId) throws Exception {
    	DataObject policyDO = DataAccess.constructDataObject();
    	if(policyId != null) {
    		policyDO = DataAccess.get("AutoUpdatePolicy", new Criteria(Column.getColumn("AutoUpdatePolicy", "POLICY_ID"), policyId, 0));
    	}
    	return policyDO;
    }

	/**
	 * Creates the default policy once: when no default id is stored it inserts a policy named
	 * DEFAULT_POLICY_NAME and stores its new id as the default.
	 */
	public void addDefaultAutoUpdatePolicy() {
		try {
			Long defaultPolicyId = getDefaultAutoUpdatePolicy();
			if (defaultPolicyId == null) {
				AutoUpdatePolicy autoUpdatePolicy = new AutoUpdatePolicy();
				autoUpdatePolicy.setPolicyName(DEFAULT_POLICY_NAME);
				// Professional edition gets UDT auto-update on; other editions get SSP auto-update
				// on.
				if (LicenseProvider.getInstance().isProfessionalEdition()) {
					autoUpdatePolicy.setUpdateEnabledForUDT(Boolean.TRUE);
				} else {
					autoUpdatePolicy.setUpdateEnabledForSSP(Boolean.TRUE);
				}
				// setting the system user as the modified user
				Long userId = DCCoreUserHandler.getDCSystemUserId();
				autoUpdatePolicy.setModifiedUserId(userId);
				// The model has no policy id, so addOrUpdateAutoUpdatePolicy takes its insert path
				// and returns the generated id.
				autoUpdatePolicy = AutoUpdatePolicyHandler.getInstance().addOrUpdateAutoUpdatePolicy(autoUpdatePolicy);
				Long policyId = autoUpdatePolicy.getPolicyId();
				logger.log(Level.INFO, "The default auto update policy is created successfully. PolicyID : {0}", new Object[] { policyId });
				AutoUpdatePolicyHandler.getInstance().setDefaultAutoUpdatePolicy(policyId);
			} else {
				logger.log(Level.INFO, "The default auto update policy already exist so skipping creation. PolicyID : {0}", new Object[] { defaultPolicyId });
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception occurred while adding default auto update policy. ", e);
		}
	}
	/**
	 * Looks up the policy named DEFAULT_POLICY_NAME and assigns its id to the software auto-update
	 * mappings.
	 */
	public void setDefaultPolicyToExistingSW() {
		try {
			logger.log(Level.INFO, "Start of setDefaultPolicyToExistingSW");
			DataObject defaultPolicyDO = SyMUtil.getPersistence().get("AutoUpdatePolicy", new Criteria(Column.getColumn("AutoUpdatePolicy", "POLICY_NAME"), AutoUpdatePolicyHandler.DEFAULT_POLICY_NAME, 0));
			if(defaultPolicyDO != null && !defaultPolicyDO.isEmpty()) {
        		Long defaultPolicyId = (Long) defaultPolicyDO.getFirstValue("AutoUpdatePolicy", "POLICY_ID");
                if(defaultPolicyId != null){
                    // No criteria is set on this query, so every AutoUpdateEnabledSW row gets the
                    // default POLICY_ID and a new DB_UPDATED_TIME.
                    UpdateQuery query = new UpdateQueryImpl("AutoUpdateEnabledSW");
                    query.setUpdateColumn("POLICY_ID", defaultPolicyId);
                    query.setUpdateColumn("DB_UPDATED_TIME", System.currentTimeMillis());
                    SyMUtil.getPersistence().update(query);
                }
                else {
					logger.log(Level.INFO, "The operation failed since default auto-update policyId is null");
                }
				logger.log(Level.INFO, "End of setDefaultPolicyToExistingSW");
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception occurred while mapping default auto-update policy id to existing software");
		}
	}
}
