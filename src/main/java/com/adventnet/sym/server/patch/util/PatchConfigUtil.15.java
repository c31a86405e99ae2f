package com.adventnet.sym.server.patch.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.devicemanagement.framework.server.exception.SyMException;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

// Saves collection-level settings: show progress, skip, execution window,
// continue-deployment, reboot policy and deployment type, plus a check for
// missing patches.
public class PatchConfigUtil {
    private static Logger logger = Logger.getLogger("PatchManagementLogger");
    /**
     * An absent key falls back to showProgress 0, skipCollection 0 and skipTillTime -1. The update
     * branch writes all three columns, so a key left out resets the stored value instead of
     * keeping it. Any failure is logged and rethrown as SyMException 1002.
     */
    public static DataObject addOrUpdateCollectionSettings(Properties collectionProps) throws SyMException{
    	Long collectionId = (Long)collectionProps.get("collectionId");
    	DataObject configProgressDO = null;
		try {
			Integer showProgress = new Integer(0);
    		Integer skipCollection = new Integer(0);
    		Long skipTillTime = new Long(-1);
			if(collectionProps.containsKey("showProgress")){
				showProgress = (Integer)collectionProps.get("showProgress");
			}
			if(collectionProps.containsKey("skipCollection")){
				skipCollection = (Integer)collectionProps.get("skipCollection");
			}
			if(collectionProps.containsKey("skipTillTime")){
				skipTillTime = (Long)collectionProps.get("skipTillTime");
			}
			configProgressDO=getConfigProgressDO(collectionId);
			// An empty result means the collection has no settings row yet. Only the insert sets
			// COLLECTION_ID; the update keeps the key of the row it read.
			if(configProgressDO.isEmpty()) {
				configProgressDO = com.me.devicemanagement.framework.server.util.SyMUtil.getPersistence().constructDataObject();
				Row configProgressRow = new Row("CollectionSettings");
				configProgressRow.set("SHOW_PROGRESS", showProgress);
				configProgressRow.set("SKIP_COLLECTION", skipCollection);
				configProgressRow.set("SKIP_TILL_TIME", skipTillTime);
				configProgressRow.set("COLLECTION_ID", collectionId);
				configProgressDO.addRow(configProgressRow);
				configProgressDO = com.me.devicemanagement.framework.server.util.SyMUtil.getPersistence().add(configProgressDO);
			} else {
				// getRow takes a single row, so this expects at most one settings row per
				// collection.
				Row configProgressRow = configProgressDO.getRow("CollectionSettings");
				configProgressRow.set("SHOW_PROGRESS", showProgress);
				configProgressRow.set("SKIP_COLLECTION", skipCollection);
				configProgressRow.set("SKIP_TILL_TIME", skipTillTime);
				configProgressDO.updateRow(configProgressRow);
				configProgressDO = com.me.devicemanagement.framework.server.util.SyMUtil.getPersistence().update(configProgressDO);
			}
		} catch (Exception ex) {
			logger.log(Level.WARNING, "Exception occurred in updating show progress details for collection id: " + collectionId,ex);
			throw new SyMException(1002, ex.getMessage(), ex.fillInStackTrace()); 
		}
    	return configProgressDO;
    }
    private static DataObject getConfigProgressDO(Long collectionID) throws Exception {
    	Criteria crit = new Criteria(Column.getColumn("CollectionSettings", "COLLECTION_ID"), collectionID, 0);
		DataObject configProgressDO = com.me.devicemanagement.framework.server.util.SyMUtil.getPersistence().get("CollectionSettings", crit);
		return configProgressDO;
    }
    
    /**
     * Returns null for deployment type 1, after deleting any window rows; otherwise returns the
     * saved window. A missing deploymentType fails on toString and surfaces as SyMException 1002.
     */
    public static DataObject addOrUpdateCollnExecWindow(Properties collectionProps) throws SyMException{
    	Long collectionId = (Long)collectionProps.get("collectionId");
    	DataObject collnWindowDO = null;
		try {
			//for publish configurations we don't want to have any execution window
			if(Integer.parseInt(collectionProps.get("deploymentType").toString()) == 1) {
				logger.log(Level.INFO, "Removing Window details for Publish Only Configuration");
				com.me.devicemanagement.framework.server.util.SyMUtil.getPersistenceLite().delete(new Criteria(Column.getColumn("CollectionExecWindow", "COLLECTION_ID"), collectionId, 0));
				return null;
			}
			
			// Properties is a Hashtable and holds no null values, so these are null only when the
			// key is absent, and null is then written to the column.
			String windowStartTime = (String) collectionProps.get("windowStartTime");
			String windowStopTime = (String) collectionProps.get("windowStopTime");
			
	    	collnWindowDO = getConfigWindowDO(collectionId);
			if(collnWindowDO.isEmpty()) {
				collnWindowDO = com.me.devicemanagement.framework.server.util.SyMUtil.getPersistence().constructDataObject();
				Row configWindowRow = new Row("CollectionExecWindow");
				configWindowRow.set("WINDOW_START_TIME", windowStartTime);
				configWindowRow.set("WINDOW_END_TIME", windowStopTime);
				configWindowRow.set("COLLECTION_ID", collectionId);
				collnWindowDO.addRow(configWindowRow);
				collnWindowDO = com.me.devicemanagement.framework.server.util.SyMUtil.getPersistence().add(collnWindowDO);
			} else {
				Row configWindowRow = collnWindowDO.getRow("CollectionExecWindow");
				configWindowRow.set("WINDOW_START_TIME", windowStartTime);
				configWindowRow.set("WINDOW_END_TIME", windowStopTime);
				collnWindowDO.updateRow(configWindowRow);
				collnWindowDO = com.me.devicemanagement.framework.server.util.SyMUtil.getPersistence().update(collnWindowDO);
			}
		} catch (Exception ex) {
			logger.log(Level.WARNING, "Exception occurred in updating executin window details for collection id: " + collectionId,ex);
			throw new SyMException(1002, ex.getMessage(), ex.fillInStackTrace()); 
		}
    	return collnWindowDO;
    }
    
    /**
     * Only DataAccessException is wrapped, as SyMException 1001; a wrongly typed property escapes
     * as ClassCastException.
     */
    public static void addorUpdateContinueDeployment(Properties collectionProps) throws SyMException {
        try {
        	Integer continueDeployment = (Integer)collectionProps.get("continueDeployment");
        	Long collectionId = (Long)collectionProps.get("collectionId");
            DataObject continueDeploymentDO = DataAccess.constructDataObject();
            // The null check keeps an absent key from failing on unboxing; any value other than 1
            // removes the collection's row.
            if((continueDeployment!=null) && (continueDeployment==1)) {
            		Row contDeployEnabledCollns = new Row("ContDeployEnabledCollns");
            		contDeployEnabledCollns.set("COLLECTION_ID", collectionId);
            		continueDeploymentDO.addRow(contDeployEnabledCollns);
            		// The row is added without checking for an existing one.
            		com.me.devicemanagement.framework.server.util.SyMUtil.getPersistence().add(continueDeploymentDO);
            }
            else {
            		com.me.devicemanagement.framework.server.util.SyMUtil.getPersistence().delete(new Criteria(Column.getColumn("ContDeployEnabledCollns", "COLLECTION_ID"), collectionId,0));
            }
        }
        catch(DataAccessException ex) {
            logger.log(Level.WARNING, "Caught exception updating continuedeployment.", ex);
            throw new SyMException(1001, ex);
        }
    }
    
    public static DataObject getConfigWindowDO(Long collectionID) throws Exception {
    	Criteria crit = new Criteria(Column.getColumn("CollectionExecWindow", "COLLECTION_ID"), collectionID, 0);
		DataObject configWindowDO = com.me.devicemanagement.framework.server.util.SyMUtil.getPersistence().get("CollectionExecWindow", crit);
		return configWindowDO;
    }
    
    /**
     * rebootValue has no default and is written as null when absent. The other fields default to
     * excludeServer 0, timeout -1 and an empty message.
     */
    public static DataObject addOrUpdateRebootPolicy(Properties collectionProps) throws SyMException{
    	Long collectionId = (Long)collectionProps.get("collectionId");
    	DataObject rebootDO = null;
		try {
			Integer rebootValue = (Integer)collectionProps.get("rebootValue");
			Integer excludeServer = new Integer(0);
			if(collectionProps.containsKey("excludeServer")){
				excludeServer = (Integer)collectionProps.get("excludeServer");
			}
			int rebootTimeOut = -1;
			if(collectionProps.containsKey("rebootTimeOut")){
				// Safe to unbox because a present key never maps to null in Properties.
				rebootTimeOut = (Integer)collectionProps.get("rebootTimeOut");
			}
			String rebootMessage = "";
			if(collectionProps.containsKey("rebootMessage")){
				rebootMessage = (String)collectionProps.get("rebootMessage");
			}
			
	    	rebootDO = getRebootDO(collectionId);
			if(rebootDO.isEmpty()) {
				rebootDO = com.me.devicemanagement.framework.server.util.SyMUtil.getPersistence().constructDataObject();
				Row rebootPolicy = new Row("RebootPolicy");
				rebootPolicy.set("REBOOT", rebootValue);
				rebootPolicy.set("EXCLUDE_SERVER", excludeServer);
				rebootPolicy.set("REBOOTTIME", new Integer(rebootTimeOut));
				rebootPolicy.set("MESSAGE", rebootMessage);
				rebootPolicy.set("COLLECTION_ID", collectionId);
				rebootDO.addRow(rebootPolicy);
				rebootDO = com.me.devicemanagement.framework.server.util.SyMUtil.getPersistence().add(rebootDO);
			}
			else {
				Row rebootPolicy = rebootDO.getRow("RebootPolicy");
				rebootPolicy.set("REBOOT", rebootValue);
				// Unboxes and reboxes excludeServer, so the stored value is the same as in the
				// insert branch.
				rebootPolicy.set("EXCLUDE_SERVER", new Integer(excludeServer));
				rebootPolicy.set("REBOOTTIME", new Integer(rebootTimeOut));
				rebootPolicy.set("MESSAGE", rebootMessage);
				rebootDO.updateRow(rebootPolicy);
				rebootDO = com.me.devicemanagement.framework.server.util.SyMUtil.getPersistence().update(rebootDO);
			}
		} catch (Exception ex) {
			logger.log(Level.WARNING, "Exception occurred in updating RebootPolicy for collection id: " + collectionId,ex);
			throw new SyMException(1002, ex.getMessage(), ex.fillInStackTrace()); 
		}
    	return rebootDO;
    }
    
    private static DataObject getRebootDO(Long collectionID) throws Exception {
    	Criteria crit = new Criteria(Column.getColumn("RebootPolicy", "COLLECTION_ID"), collectionID, 0);
		DataObject getRebootDO = com.me.devicemanagement.framework.server.util.SyMUtil.getPersistence().get("RebootPolicy", crit);
		return getRebootDO;
    }
    
    /**
     * Returns false for deployment type 1 and true for every other type.
     */
    public static boolean addOrUpdateCollectionToDeploymentType(Properties collectionProps) throws SyMException {
		Long collectionId = (Long) collectionProps.get("collectionId");
		// Unboxed before the try, so a missing or non-Integer deploymentType escapes as a runtime
		// exception instead of SyMException.
		int deploymentType = (Integer) collectionProps.get("deploymentType");

		DataObject collToDeploymentTypeDO = null;

		try {
			collToDeploymentTypeDO = getCollectionToDeployTypeDO(collectionId);
			if (collToDeploymentTypeDO.isEmpty()) {
				collToDeploymentTypeDO = SyMUtil.getPersistence()
						.constructDataObject();
				Row deployTypeRow = new Row("CollnToDeploymentType");
				deployTypeRow.set("DEPLOYMENT_TYPE", deploymentType);
				deployTypeRow.set("COLLECTION_ID", collectionId);
				// DB_UPDATED_TIME is refreshed on every insert and update.
				deployTypeRow.set("DB_UPDATED_TIME", Long.valueOf(System
						.currentTimeMillis()));
				collToDeploymentTypeDO.addRow(deployTypeRow);
				collToDeploymentTypeDO = SyMUtil.getPersistence().add(
						collToDeploymentTypeDO);
			} else {
				Row deployTypeRow = collToDeploymentTypeDO
						.getRow("CollnToDeploymentType");
				deployTypeRow.set("DEPLOYMENT_TYPE", deploymentType);
				deployTypeRow.set("DB_UPDATED_TIME", Long.valueOf(System
						.currentTimeMillis()));
				collToDeploymentTypeDO.updateRow(deployTypeRow);
				collToDeploymentTypeDO = SyMUtil.getPersistence().update(
						collToDeploymentTypeDO);
			}
			// Runs after the type row is saved, on both the insert and the update path. Template
			// and active period rows are removed for type 1, matching the window removal in
			// addOrUpdateCollnExecWindow.
			if (deploymentType == 1) {
				logger.log(Level.INFO,
						"Configuration changed to Publish ONLY so removing Tempate/DeploymentPolicy and Active Period entries");
				SyMUtil.getPersistenceLite().delete(
						new Criteria(Column.getColumn(
								"CollnToDeployTemplate",
								"COLLECTION_ID"), collectionId,
								0));
				SyMUtil.getPersistenceLite().delete(
						new Criteria(Column.getColumn("CollnActivePeriod",
								"COLLECTION_ID"), collectionId,
								0));
			}
		} catch (Exception ex) {
			logger.log(
					Level.WARNING,
					"Exception occurred in updating RebootPolicy for collection id: "
							+ collectionId, ex);
			throw new SyMException(1002,
					ex.getMessage(), ex.fillInStackTrace());
		}
		return (deploymentType == 1) ? false : true;	
	}
    
    public static DataObject getCollectionToDeployTypeDO(Long collectionID)
		throws DataAccessException {
	Criteria crit = new Criteria(Column.getColumn("CollnToDeploymentType",
			"COLLECTION_ID"), collectionID, 0);
	DataObject SSPDeploySettingsDO = SyMUtil.getPersistence().get(
			"CollnToDeploymentType", crit);
	return SSPDeploySettingsDO;
     }
    
    /**
     * True when the resource has at least one AffectedPatchStatus row with STATUS_ID 0xCA. Unlike
     * the other helpers this is an instance method, so callers need an instance.
     */
    public boolean isMissingPatchesAvailable(long resourceId) throws Exception {
        SelectQuery sq = new SelectQueryImpl(Table.getTable("AffectedPatchStatus"));
                Criteria resCriteria = new Criteria(Column.getColumn("AffectedPatchStatus", "RESOURCE_ID"), resourceId, 0);
                Criteria statusCriteria = new Criteria(Column.getColumn("AffectedPatchStatus", "STATUS_ID"), 0xCA, 0);
                sq.setCriteria(resCriteria.and(statusCriteria));
                // All columns are fetched, but only whether the result is empty is used.
                sq.addSelectColumn(Column.getColumn("AffectedPatchStatus", "*"));
                
                DataObject dobj = SyMUtil.getPersistence().get(sq);
                if(!dobj.isEmpty()) {
                    return true;
                }
                else {
                    return false;
                }
    }
}
