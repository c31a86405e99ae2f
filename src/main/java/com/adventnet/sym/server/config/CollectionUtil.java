/*
 * Answers questions about configuration collections and carries out their upkeep: deleting and
 * restoring them, clearing old items from the trash, choosing idle ones, recording which
 * distribution servers must replicate them, unlinking packages, and checking whether a login may
 * read or change them. Most methods build a SelectQuery with joins and criteria, run it through
 * the persistence layer or RelationalAPI, and turn the rows into ids, counts or flags. The
 * permission checks share the module config id lists built once in the static block. Each check
 * removes the ids that a role name covers from a working list, and configSpecificRoleCheck then
 * judges whatever is left. The trash jobs start at cleanupForTrashCollections, which calls
 * autoDeleteCollectionsFromTrash once for each customer, and that method in turn uses
 * getCollectionIDsTOSkipCleanup.
 */
package com.adventnet.sym.server.config;

import com.adventnet.sym.webclient.configurations.SYMConfigUtilCore;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DMDataSetWrapper;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.SyMLogger;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.admin.SoMCustomGroupUtil;
import com.adventnet.sym.server.agent.DSStatusUpdator;
import com.adventnet.sym.server.alerts.AlertsUtil;
import com.adventnet.sym.server.authentication.DCCoreUserHandler;
import com.adventnet.sym.server.filter.FilterHandler;
import com.adventnet.sym.server.swpackage.SWPublishPkgHandler;
import com.adventnet.sym.server.swpackage.util.SWPackageUtil;
import com.adventnet.sym.server.util.BranchOfficeUtil;
import com.adventnet.sym.server.util.DBUtil;
import com.adventnet.sym.server.util.DCEventLogUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.adventnet.sym.webclient.common.SYMClientUtil;
import com.adventnet.sym.webclient.configurations.SYMConfigUtil;
import com.adventnet.sym.webclient.message.MessageProvider;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.configuration.api.v1.service.ConfigTrashService;
import com.me.dc.configuration.api.v1.util.ConfigurationUtil;
import com.me.dc.configuration.core.SingleConfigUtil;
import com.me.dc.integration.mdm.ModernConfigurationHandler;
import com.me.dc.softwaredeployment.api.v1.service.SSPService;
import com.me.dc.softwaredeployment.api.v1.util.PackageUtil;
import com.me.dc.softwaredeployment.api.v1.util.SSPUtil;
import com.me.dc.uac.api.v1.model.DCUser;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.factory.DBHandlerFactoryProvider;
import com.me.devicemanagement.framework.server.util.query.basics.criteria.CriteriaCreator;
import com.me.devicemanagement.framework.server.util.query.basics.criteria.CriteriaModifier;
import com.me.devicemanagement.framework.server.util.query.select.EcSelectDBOperation;
import com.me.devicemanagement.framework.server.util.query.select.EcSelectQuery;
import com.me.ecp.deployment_policy.util.DeploymentTemplateHandler;
import com.me.uems.patch_mgmt.deployment.troubleshooting.util.DeploymentTroubleshootingUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.logging.Level;

import javax.ws.rs.core.Response;

import org.apache.commons.collections.MultiHashMap;

public class CollectionUtil extends CollectionUtilCore {
	/**
	 * Config ids of the modules that the UVH keys DCUserModule:MODULE_ID:1, 3 and 2 resolve to,
	 * read from UEMFeature and FeatureCfgMapping. These lists are shared by every caller and are
	 * only ever passed as the argument of removeAll, contains or toArray, so no method here
	 * changes them.
	 */
	public static final ArrayList COLLECTION_CONFIGS;
	public static final ArrayList SD_CONFIGS;
	public static final ArrayList PATCH_CONFIGS;
	public static final ArrayList MC_CONFIGS;
	public static final ArrayList TOOLS_CONFIGS;
	
	static {
		// The three module lists are loaded from the database the first time the class is used, so
		// it cannot initialise until that data can be read.
		try {
			COLLECTION_CONFIGS = getConfigIdsfromModule(DBUtil.getUVHValue("DCUserModule:MODULE_ID:1"));
			SD_CONFIGS = getConfigIdsfromModule(DBUtil.getUVHValue("DCUserModule:MODULE_ID:3"));
			PATCH_CONFIGS = getConfigIdsfromModule(DBUtil.getUVHValue("DCUserModule:MODULE_ID:2"));
		} 
		catch(DataAccessException e){
			logger.log(Level.WARNING, "Caught exception while fetching configs Ids: ", e);
			// Wrapping the DataAccessException makes class initialisation fail with
			// ExceptionInInitializerError, so a failed load can never leave a half-filled class
			// behind.
			throw new RuntimeException(e);
		}
		// These two lists are fixed in code and not read from the database, so module changes in
		// UEMFeature do not affect them.
		MC_CONFIGS = new ArrayList<>(Arrays.asList(1000, 3001));
		TOOLS_CONFIGS = new ArrayList<>(Arrays.asList(251));
	}
	
    private CollectionUtil() {
    }

    /** Whether the views trim long names in their columns, as the global setting says. */
    public static boolean globalSettingsTrimColumnStatus() {
        return com.adventnet.sym.server.util.ModifyMCColumnTrimUtils.getInstance().isGlobalTrimEnabled();
    }

    /**
     * This method deletes the collection from database.
     * @param collectionId
     */
    public static void deleteCollection(Long collectionId) throws SyMException {
        // Deletion runs in a fixed order: filters, then each configuration of the collection, then
        // the Collection row, then the deployment template if it is no longer used, then the
        // config alert. Any exception from any step is logged and rethrown as SyMException 1001,
        // and the steps already done are not undone.
        try {
        	FilterHandler.getInstance().deleteFiltersForCollection(collectionId);
        	
        	// Each entry is a config data id, and ConfigUtil.getConfigId maps it to the config
        	// type id that selects the special handling below.
        	List configIds = ConfigUtil.getConfigurationIds(collectionId);
        	int csize = configIds.size();
        	for(int k = 0; k < csize; k++){
        		Long configDataId = (Long)configIds.get(k);
        		Integer configId = ConfigUtil.getConfigId(configDataId);
        		List fileBackupPairIds = new ArrayList();
        		// For config type 136 only, the file backup pair ids are read while the
        		// configuration still exists, and they are deleted only after deleteConfiguration
        		// has run. For any other type the empty list is never used.
        		if(configId.intValue() == 136) {
        			fileBackupPairIds = ConfigUtil.getFileBackupPairIds(configDataId);
        		}
        		
        		ConfigUtil.deleteConfiguration(configDataId);
        		
        		if(configId.intValue() == 136) {
        			ConfigUtil.deleteFilePairsForDeletedConfig(fileBackupPairIds);
        		}
        	}
        	
        	DeploymentTemplateHandler tempHandler = new DeploymentTemplateHandler();
        	// The mapped template is read before the Collection row is deleted, and the in-use
        	// check runs only after that delete, so the check sees the database without this
        	// collection. A value of -1 means no template is mapped.
        	Long deployTempId = DeploymentTemplateHandler.getDeployTemplateMapped(collectionId);
            
            Row collRow = new Row("Collection");
            collRow.set("COLLECTION_ID", collectionId);
            DBHandlerFactoryProvider.getDBHandler().delete(collRow);
        	// Delete the deployment template if it is no more in use.
        	if(deployTempId.longValue() != -1){
        		tempHandler.deleteTemplateIfNotInUse(deployTempId);
        	}
        	
        	AlertsUtil.getInstance().deleteAlert("config-alert", collectionId);
        
        } catch (DataAccessException ex) {
        	logger.log(Level.WARNING, "Caught exception while deleting a collection: " + collectionId, ex);
            throw new SyMException(1001, ex);
        }  catch (Exception ex) {
        	logger.log(Level.WARNING, "Caught exception while deleting a collection: " + collectionId, ex);
        	throw new SyMException(1001, ex);
		}
    }

    /**
     * Shows or hides the TRASH_DELETE_MSG banner for each matching customer. The banner is shown
     * when the customer's trash count is above the TRASH_WARNING_LIMIT parameter and hidden
     * otherwise. Every error, including a limit that cannot be parsed, is logged without a stack
     * trace and swallowed, so a failure partway leaves earlier customers already updated.
     */
    public static void showOrHideAutoTrashAlertMsg(Long custID)
	{
		DataObject resultDO = null;
		SelectQuery query = null;
		try {
			query = new SelectQueryImpl(Table.getTable("CustomerInfo"));
			query.addJoin(new Join("CustomerInfo", "ConfigurationSettings",
					new String[] { "CUSTOMER_ID" },
					new String[] { "CUSTOMER_ID" }, Join.LEFT_JOIN));

			// The second branch tests the same column against null, which is what a customer with
			// no ConfigurationSettings row yields through the left join, so such customers are
			// also considered.
			Criteria criteria = new Criteria(Column.getColumn("ConfigurationSettings", "TRASH_CLEANUP_DAYS"), Integer.valueOf(30), 7);
			criteria = criteria.or(Column.getColumn("ConfigurationSettings","TRASH_CLEANUP_DAYS"), null, 0, false);

			// When custID is null no customer filter is added, and every customer that passes the
			// trash-days criteria is processed.
			if (custID != null) {
				criteria = criteria.and(
						Column.getColumn("CustomerInfo", "CUSTOMER_ID"),
						custID, 0, false); // No I18N
			}
			query.addSelectColumn(new Column(null, "*")); // No I18N
			query.setCriteria(criteria);
			resultDO = SyMUtil.getPersistence().get(query);
			Iterator rows = resultDO.getRows("CustomerInfo"); // No I18N
			while (rows.hasNext()) {
				Row customerRow = (Row) rows.next();
				Long customerId = (Long) customerRow.get("CUSTOMER_ID"); // No I18N
				int trashCollectionCount = getNoOfTrashCollectionCount(customerId);
				// The limit is read again from the database on each pass of the loop. With a limit
				// of 50, a count of 51 shows the banner and a count of exactly 50 hides it,
				// because the test is strictly greater than.
				String trashLimit = SyMUtil.getSyMParameterFromDB("TRASH_WARNING_LIMIT");
				int maxTrashCount = Integer.parseInt(trashLimit);
				if (trashCollectionCount > maxTrashCount) {
					MessageProvider.getInstance().unhideMessage("TRASH_DELETE_MSG",customerId);
					cfglogger.log(Level.INFO,"enable autotrash warning message for customer id : {0}",new Object[]{customerId});

				} else {
					MessageProvider.getInstance().hideMessage("TRASH_DELETE_MSG",customerId);
					cfglogger.log(Level.INFO,"disable autotrash warning message  for customer id : {0}",new Object[]{customerId});

				}

			}
		} catch (Exception e) {
			cfglogger.log(Level.WARNING,"Exception  in show/hide autotrash warning message");
		}
	}
	
	/**
	 * Returns the template Id for the given collection id
	 * @param collectionId
	 * @return
	 */
	public static Long getTemplateIdForCollectionId(Long collectionId) {
		// The default of -1 is returned when no CollnToDeployTemplate row exists for the
		// collection or when the query throws. deleteCollection uses the same -1 value to mean
		// that no template is mapped.
		Long templateId = -1L;
		try {
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("CollnToDeployTemplate"));
			selectQuery.addSelectColumn(new Column("CollnToDeployTemplate", "COLLECTION_ID"));
			selectQuery.addSelectColumn(new Column("CollnToDeployTemplate", "TEMPLATE_ID"));
			Criteria criteria = new Criteria(Column.getColumn("CollnToDeployTemplate", "COLLECTION_ID"), collectionId, 0);
			selectQuery.setCriteria(criteria);
			DataObject dObj = SyMUtil.getPersistence().get(selectQuery);
			if(!dObj.isEmpty()) {
				Iterator iterator = dObj.getRows("CollnToDeployTemplate");
				// Only the first mapping row is read; if there are more, the rest are ignored.
				if(iterator.hasNext()) {
					Row row = (Row) iterator.next();
					templateId = (Long) row.get("TEMPLATE_ID");
				}
			} 
		} catch(Exception ex) {
			logger.log(Level.SEVERE, "Caught exception in getTemplateIdForCollectionId method ", ex);
		}
		return templateId;
	}
    
	public static int getDeploymentTypeForCollectionId(Long collectionId) {
		// Returns 0 when there is no CollnToDeploymentType row or when anything throws. The stored
		// value is parsed through toString, so a numeric column of any type works as long as its
		// text is an integer.
		int deploymentType = 0;
		try {
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("CollnToDeploymentType"));
			selectQuery.addSelectColumn(new Column("CollnToDeploymentType", "COLLECTION_ID"));
			selectQuery.addSelectColumn(new Column("CollnToDeploymentType", "DEPLOYMENT_TYPE"));
			Criteria criteria = new Criteria(Column.getColumn("CollnToDeploymentType", "COLLECTION_ID"), collectionId, 0);
			selectQuery.setCriteria(criteria);
			DataObject dObj = SyMUtil.getPersistence().get(selectQuery);
			if(!dObj.isEmpty()) {
				Iterator iterator = dObj.getRows("CollnToDeploymentType");
				if(iterator.hasNext()) {
					Row row = (Row) iterator.next();
					deploymentType = Integer.parseInt(row.get("DEPLOYMENT_TYPE").toString());
				}
			} 
		} catch(Exception ex) {
			logger.log(Level.SEVERE, "Caught exception in getDeploymentTypeForCollectionId method ", ex);
		}
		return deploymentType;
	}
	
	/**
	 * A null id does nothing. Otherwise the CollectionDeleted row keyed by the id is deleted. A
	 * failure is logged without its throwable and then rethrown to the caller.
	 */
	public static void removeFromDeletedColln(Long collectionId) throws Exception{
		final String sourceMethod = "removeFromDeletedColln";
		try {
			if (collectionId != null) {
				Row collnDeleted = new Row("CollectionDeleted");
				collnDeleted.set("COLLECTION_ID", collectionId);
				SyMUtil.getPersistence().delete(collnDeleted);
				SyMLogger.info(cfglogger, "CollectionUtil", sourceMethod,collectionId+" Removed from COLLECTIONDELETED table");
			}

		} catch (Exception ex) {
			SyMLogger.error(cfglogger, "CollectionUtil", sourceMethod,"Caught exception while delete colln from COLLECTIONDELETED..collectionId-->"+ collectionId, (Throwable) null);
			throw ex;
		}
	}
	
	public static void restoreCollnFromTrash(Long collnId) throws Exception{
		// The deleted record is removed first, then the marked-as-trash record; if the first step
		// throws, the second is not attempted.
		removeFromDeletedColln(collnId);
		removeFromMarkedAsTrashColln(collnId);
	}
	
	/**
	 * Trash clean up for configurations
	 *  (for trash_cleanup_days  > 0 after putting configurations into the trash  will be cleared by daily job)
	 */
    
    public static void cleanupForTrashCollections(){
    	// Daily entry point for trash cleanup. It reads every ConfigurationSettings row and runs
    	// the auto delete for each customer that has a retention period set. Any exception stops
    	// the loop for the remaining customers and is only logged.
    	cfglogger.log(Level.INFO, "#### Auto Delete from Trash for configurations invoked.");
    	DataObject resDO = null;
    	Long customerID = null;
    	try{
    		resDO = SyMUtil.getPersistence().get("ConfigurationSettings",(Criteria) null);
    		if(resDO.isEmpty()){
    			cfglogger.log(Level.INFO, "Configuration settings still not saved .");
    			return;
    		}else{
    			Iterator rows = resDO.getRows("ConfigurationSettings");
    			while(rows.hasNext()){
    				Row row = (Row)rows.next();
    				customerID = (Long)row.get("CUSTOMER_ID");
    				Integer idleDays = (Integer)row.get("TRASH_CLEANUP_DAYS");
    				// A null or -1 TRASH_CLEANUP_DAYS means the customer has not set up auto
    				// delete, so that customer is skipped.
    				if(idleDays == null || idleDays == -1){
    	    			cfglogger.log(Level.INFO, customerID+" not configured Auto delete from  trash. TRASH_CLEANUP_DAYS_OF_COLLECTION in DB is "+idleDays);
    	    			continue;
    				}
    				cfglogger.log(Level.INFO, customerID+" TRASH_CLEANUP_DAYS_OF_COLLECTION in DB is : "+idleDays);
    				autoDeleteCollectionsFromTrash(customerID,idleDays);
    			}
    		}
    	
    	}catch(Exception e){
    		cfglogger.log(Level.SEVERE, "Exception occured while Auto Delete collections from trash.",e);
    	}
    }
    
    /**
     * 
     * @param customerID
     * @param noOfDays
     */
    public static void autoDeleteCollectionsFromTrash(Long customerID,Integer noOfDays){
    	// Permanently deletes one customer's collections that have been in COLLECTION_STATE 3 (the
    	// state isAnyConfigurationTrashed tests) with a CollectionDeleted time on the far side of
    	// a cutoff noOfDays days back. Rows are further filtered on config id 251 and
    	// COLLECTION_TYPE 3 with comparison code 1. A failure on one collection is logged and
    	// recorded, and the loop moves on to the next one.
    	SelectQuery query = null;
    	final String sourceMethod = "cleanupForTrashCollections";
    	try {
    	    // The cutoff is computed by SyMUtil from the day count. A null noOfDays would throw
    	    // here and be caught by the outer handler; cleanupForTrashCollections never passes
    	    // null.
    	    long beforeTimeIndays = SyMUtil.getInstance()
    		.getImmediateTimeOlderThanGivenDays(noOfDays.longValue());
    	    query = new SelectQueryImpl(Table.getTable("Collection"));
    	    query.addJoin(new Join("Collection", "CollectionDeleted",
    		    new String[] { "COLLECTION_ID" }, // No I18N
    		    new String[] { "COLLECTION_ID" }, // No I18N
    		    Join.INNER_JOIN));
            query.addJoin(new Join("Collection","CollnToCustomerRel",new String[]{"COLLECTION_ID"},new String[]{"COLLECTION_ID"},Join.INNER_JOIN));//No I18N
            query.addJoin(new Join("Collection","CfgDataToCollection",new String[]{"COLLECTION_ID"},new String[]{"COLLECTION_ID"},Join.INNER_JOIN));//No I18N
            query.addJoin(new Join("CfgDataToCollection", "ConfigData",new String[] { "CONFIG_DATA_ID" }, new String[] { "CONFIG_DATA_ID" }, Join.INNER_JOIN));

    	    Criteria criteria = new Criteria(Column.getColumn("Collection", "COLLECTION_STATE"), Integer.valueOf(3), 0);// No I18N
            criteria = criteria.and(new Criteria(Column.getColumn("CollnToCustomerRel","CUSTOMER_ID"),customerID,0));// No I18N
    	    criteria = criteria.and(new Criteria(new Column("CollectionDeleted",
    		    "DELETED_TIME"), Long.valueOf(beforeTimeIndays), // No I18N
    		    6, false)); 
    	    criteria = criteria.and(new Criteria(Column.getColumn("ConfigData", "CONFIG_ID"),Integer.valueOf(251),1));
    	    criteria = criteria.and(new Criteria(Column.getColumn("Collection","COLLECTION_TYPE"),Integer.valueOf(3),1));  

    	    query.addSelectColumn(new Column(null, "*")); // No I18N
    	    query.setCriteria(criteria);
    	    DataObject dataObject = SyMUtil.getPersistence().get(query);
    	    Iterator iterator = dataObject.getRows("Collection");
    	    MultiHashMap HandledIds = new MultiHashMap();
    	    Long collectionId;
    	    String collectionName;
    	    String collectionStatus;
			    
			    // Collections returned by getCollectionIDsTOSkipCleanup are kept for revert
			    // handling even when they match the query; the list is fetched once before the
			    // loop.
			    List<Long> collectionIDToSkipCleanup=getCollectionIDsTOSkipCleanup();
    	    while (iterator.hasNext()) {
    		Row row = (Row) iterator.next();
    		collectionId = (Long) row.get("COLLECTION_ID");
					
				if(collectionIDToSkipCleanup.contains(collectionId))
					{
					cfglogger.log(Level.INFO,"Skipping Collection from Cleanup. To be retained for revert handling. Collection ID : {0}", new Object[]{collectionId});
					continue;
					}
    		collectionName = (String) row.get("COLLECTION_NAME");
    		collectionStatus = getConfigurationStatusDefn(collectionId);
    		try {

                // Pre/post collections are skipped without being recorded under either key, so
                // they appear in neither list of the final log line.
                if(!SWPackageUtil.getInstance().isPrePostCollection(collectionId)){
                    DeploymentTroubleshootingUtil.getInstance().deleteDeploymentTSExportData(collectionId);
                    // The export data is removed first, then the collection, then its config
                    // files. The event remark is built as name@@@id@@@localised status text.
                    ConfigHandler.getInstance().deleteCollection(collectionId);
                    ConfigHandler.getInstance().CleanupSpecificConfigfiles(collectionId);
                    DCEventLogUtil.getInstance().addEvent(125, "DC-SYSTEM-USER", null,
                            "dc.config.common.CONFIG_DELETED",
                            collectionName+"@@@"+collectionId+"@@@"+I18N.getMsg(collectionStatus), false, customerID);
                    HandledIds.put("DeletedIds", collectionId);
                }
    		} catch (Exception e) {
    		    HandledIds.put("UnDeletedIds", collectionId);
    		    cfglogger.log(Level.WARNING,
    			    "Exception while deleting a collection with collectionId: -->"
    				    + collectionId, e);
    		}
    	    }
    	    cfglogger.log(Level.INFO, "auto Deleted CollectionsIDs-->"
    		    + HandledIds);
    	} catch (Exception ex) {
    	    cfglogger.log(Level.WARNING,
    		    "Exception  in cleanupForTrashCollections..query{0}-->"
                    + query, ex);
    	}
        }
    
    /**
     * This method to delete the Announcemts which moved to the Trash
     */
	public static void cleanupForDeletedAnnouncemnet() {
		// Deletes trashed announcement collections whose CollectionDeleted time lies beyond the
		// retention cutoff. The retention is DELETED_ANNOUNCEMENT_MAINTAIN_DURATION days, falling
		// back to 30. A value that is not a number throws in Long.parseLong and ends the run
		// through the outer handler.
		SelectQuery query = null;
		final String sourceMethod = "cleanupForDeletedAnnouncemnet";
		try {
			String defaultDays = SyMUtil.getSyMParameter("DELETED_ANNOUNCEMENT_MAINTAIN_DURATION");
				if((defaultDays == null )
					|| (defaultDays.equals("-1"))){
					defaultDays = "30"; 
			}
			SyMLogger.info(logger, "CollectionUtil", sourceMethod," DELETED_ANNOUNCEMENT_MAINTAIN_DURATION-->"+defaultDays);
			long beforeTimeIndays = SyMUtil.getInstance().getImmediateTimeOlderThanGivenDays(Long.parseLong(defaultDays));
			query = new SelectQueryImpl(Table.getTable("Collection"));
			query.addJoin(new Join("Collection", "CollectionDeleted",new String[] { "COLLECTION_ID" }, new String[] { "COLLECTION_ID" }, Join.INNER_JOIN));
			query.addJoin(new Join("Collection","CfgDataToCollection",new String[]{"COLLECTION_ID"},new String[]{"COLLECTION_ID"},Join.INNER_JOIN));// No I18N
			query.addJoin(new Join("CfgDataToCollection", "ConfigData",new String[] { "CONFIG_DATA_ID" }, new String[] { "CONFIG_DATA_ID" }, Join.INNER_JOIN));// No I18N
			
			Criteria criteria = new Criteria(Column.getColumn("Collection", "COLLECTION_STATE"), Integer.valueOf(3), 0);// No I18N
			criteria = criteria.and(new Criteria(new Column("CollectionDeleted","DELETED_TIME"), Long.valueOf(beforeTimeIndays), 6, false)); 
			// The filter uses config id 251 with comparison code 0, where
			// autoDeleteCollectionsFromTrash uses code 1 on the same id, so the two jobs pick
			// their rows by different tests on one value.
			criteria = criteria.and(new Criteria(Column.getColumn("ConfigData", "CONFIG_ID"),Integer.valueOf(251),0));// No I18N
			
			query.addSelectColumn(new Column(null, "*")); // No I18N
			query.setCriteria(criteria);
			DataObject dataObject = SyMUtil.getPersistence().get(query);
			// Ids are taken from the CollectionDeleted rows of the result. A failing collection is
			// logged and recorded under UnDeletedIds, and the loop continues.
			Iterator iterator = dataObject.getRows("CollectionDeleted");// No I18N
			MultiHashMap HandledIds = new MultiHashMap();
			Long collectionId;

			while (iterator.hasNext()) {
				Row row = (Row) iterator.next();
				collectionId = (Long) row.get("COLLECTION_ID");
				try {
					ConfigHandler.getInstance().deleteCollection(collectionId);
					ConfigHandler.getInstance().CleanupSpecificConfigfiles(collectionId);
					HandledIds.put("DeletedIds", collectionId);
				} catch (Exception e) {
					HandledIds.put("UnDeletedIds", collectionId);
					SyMLogger.error(logger, "CollectionUtil", sourceMethod,"Caught exception while deleting Announcemnt with collectionId: -->"+ collectionId, e);
				}
			}
			SyMLogger.info(logger, "CollectionUtil", sourceMethod, "Handled CollectionsIDs-->"+ HandledIds);
		} catch (Exception ex) {
			SyMLogger.error(logger, "CollectionUtil", sourceMethod, "Exception in cleanupForDeletedAnnouncemnet..query{0}-->"+ query, ex);
		}
	}
    /*
    * Returns the number of configs of the collection applied since the given last run time
     */
    public static int getLatestConfigCount(Long collectionId, Long lastRunTime) throws SyMException {
	// Counts the AppliedConfigHistory rows of the collection whose APPLIED_TIME passes comparison
	// code 4 against lastRunTime. It runs over a raw RelationalAPI connection, which is closed in
	// finally. It returns 0 when there are no rows, when the count is null, or when the query
	// throws.
	int recordCount = 0;

        SelectQuery query = new SelectQueryImpl(Table.getTable("Collection"));
        query.addJoin(new Join("Collection", "CfgDataToCollection", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("CfgDataToCollection", "AppliedConfigHistory", new String[]{"CONFIG_DATA_ID"}, new String[]{"CONFIG_DATA_ID"}, Join.INNER_JOIN));
        Criteria criteria = new Criteria(Column.getColumn("Collection", "COLLECTION_ID"), collectionId, 0);
        criteria = criteria.and(new Criteria(Column.getColumn("AppliedConfigHistory", "APPLIED_TIME"), lastRunTime, 4));        
        // A single count column is selected, so the loop reads column 1 at most once. A driver
        // that returns the count as a non-Integer type would throw ClassCastException here, which
        // the catch turns into a result of 0.
        query.addSelectColumn(Column.getColumn("AppliedConfigHistory", "CONFIG_DATA_ID").count());
        query.setCriteria(criteria);

        RelationalAPI relapi = RelationalAPI.getInstance();
        Connection conn = null;
        try {
            conn = relapi.getConnection();
            DataSet ds = relapi.executeQuery(query, conn);

            while (ds.next()) {
                Object value = ds.getValue(1);
                if (value != null) {
                    recordCount = (Integer) value;
                }
            }
            ds.close();
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Caught exception while retrieving target resources count for collection Id : " + collectionId, ex);
        } finally {
            if (conn != null) {
                try {
                    conn.close();
                } catch (Exception ex) {
                    logger.log(Level.SEVERE, "Caught exception while retrieving target resources count for collection Id : ", ex);
                }
            }
        }
        logger.log(Level.WARNING, "getLatestConfigCount is  : "+recordCount+" for collectionId : "+collectionId+" with last run time : "+lastRunTime);
        return recordCount;
    }
    
	/**
	 * Returns the ids of idle single-config collections, which the log calls ids to be moved to
	 * trash. A collection qualifies when it is live (COLLECTION_STATE 0), has no excluded config
	 * id, and has MODIFIED_TIME, any UpdatedTargets time and the latest resource APPLIED_TIME all
	 * compared against time with code 7. It returns null when the connection or the query fails
	 * before the list is created.
	 */
	public static ArrayList getIdleCollnIdsForConfiguredDays(long time,
		Long customerID) throws Exception {
	    ArrayList collnIds = null;
	    SelectQueryImpl query = new SelectQueryImpl(
		    Table.getTable("Collection"));
	    query.addJoin(new Join("Collection", "CollnToCustomerRel",
		    new String[] { "COLLECTION_ID" },
		    new String[] { "COLLECTION_ID" }, Join.INNER_JOIN));
	    query.addJoin(new Join("Collection", "CollnToResources",
		    new String[] { "COLLECTION_ID" },
		    new String[] { "COLLECTION_ID" }, Join.INNER_JOIN));
	    query.addJoin(new Join("Collection", "CfgDataToCollection",
		    new String[] { "COLLECTION_ID" },
		    new String[] { "COLLECTION_ID" }, Join.INNER_JOIN));
	    query.addJoin(new Join("CfgDataToCollection", "ConfigData",
		    new String[] { "CONFIG_DATA_ID" },
		    new String[] { "CONFIG_DATA_ID" }, Join.INNER_JOIN));
		query.addJoin(new Join("Collection","UpdatedTargets",new String[]{"COLLECTION_ID"},new String[]{"COLLECTION_ID"},Join.LEFT_JOIN));//No I18N
	    query.addJoin(new Join("ConfigData", "MessageBoxConfig",
		    new String[] { "CONFIG_DATA_ID" },
		    new String[] { "CONFIG_DATA_ID" }, Join.LEFT_JOIN));
	    query.addJoin(new Join("ConfigData", "CustomScriptConfig",
		    new String[] { "CONFIG_DATA_ID" },
		    new String[] { "CONFIG_DATA_ID" }, Join.LEFT_JOIN));

	    Column collnCol = Column.getColumn("CollnToResources",
		    "COLLECTION_ID");
	    query.addSelectColumn(collnCol);

	    Criteria cri = new Criteria(Column.getColumn("Collection",
		    "MODIFIED_TIME"), Long.valueOf(time), 7);
		// UpdatedTargets is left joined, so a collection with no row there gets a null
		// TARGET_UPDATED_TIME, and the OR with the null test lets it pass.
		Criteria modifiedTargetsCri=new Criteria(Column.getColumn("UpdatedTargets","TARGET_UPDATED_TIME"),null, 0);//No I18N
		modifiedTargetsCri = modifiedTargetsCri.or(new Criteria(Column.getColumn("UpdatedTargets","TARGET_UPDATED_TIME"), Long.valueOf(time), 7));//No I18N
		cri= cri.and(modifiedTargetsCri);
	    cri = cri.and(new Criteria(Column.getColumn("Collection",
		    "IS_SINGLE_CONFIG"), Boolean.TRUE, 0));
	    cri = cri
		    .and(new Criteria(Column.getColumn("Collection",
			    "COLLECTION_TYPE"), Integer.valueOf(3),
			    1));
	    cri = cri.and(new Criteria(Column.getColumn("Collection",
		    "APPLY_TYPE"), Integer.valueOf(2), 1));
	    cri = cri.and(new Criteria(Column.getColumn("Collection",
		    "IS_CONFIG_COLLECTION"), Boolean.TRUE, 0));
	    // User is not requested to modify the configuration for Sending a
	    // message box on agent side
	    Criteria msgCri = new Criteria(Column.getColumn(
		    "MessageBoxConfig", "MSG_EXEC_TYPE"),
		    Integer.valueOf(1),
		    0);
	    msgCri = msgCri.or(new Criteria(Column.getColumn(
		    "MessageBoxConfig", "MSG_EXEC_TYPE"), null,
		    0));
	    cri = cri.and(msgCri);

	    // User is not requested to modify the configuration for Script
	    // Execution on agent side
	    Criteria scriptCri = new Criteria(Column.getColumn(
		    "CustomScriptConfig", "SCRIPT_EXEC_TYPE"),
		    Integer.valueOf(1),
		    0);
	    scriptCri = scriptCri.or(new Criteria(Column.getColumn(
		    "CustomScriptConfig", "SCRIPT_EXEC_TYPE"), null,
		    0));
	    cri = cri.and(scriptCri);

	    // These config ids are filtered out with comparison code 9; modern configurations are kept
	    // out separately by the negated criteria below.
	    Integer[] excludeConstants = { 125, 251, 161, 162, 402, 403, 802, 801, 136, 171 };
	    cri = cri.and(new Criteria(
		    Column.getColumn("ConfigData", "CONFIG_ID"),
		    excludeConstants, 9));

		cri = cri.and(ModernConfigurationHandler.getInstance().getModernConfigurationRageAsCriteria().negate());

	    cri = cri.and(new Criteria(Column.getColumn("Collection",
		    "COLLECTION_STATE"), Integer.valueOf(0),
		    0));
	    if (customerID != null) {
		cri = cri.and(new Criteria(Column.getColumn("CollnToCustomerRel","CUSTOMER_ID"), customerID,0));
	    }
	    query.setCriteria(cri);

	    Column appTimeCol = Column
		    .getColumn("CollnToResources", "APPLIED_TIME");

	    // The aggregate keeps the column type of APPLIED_TIME so the HAVING comparison with a Long
	    // works. The query groups by CollnToResources.COLLECTION_ID, so the maximum is taken over
	    // all target resources of one collection.
	    Column maxAppTimeCol = appTimeCol.maximum();
	    maxAppTimeCol.setType(appTimeCol.getType());
	    maxAppTimeCol.setColumnAlias("MAX_APPLIED_TIME");
	    Criteria havingCri = new Criteria(maxAppTimeCol, Long.valueOf(time),
		    7);

	    List list = new ArrayList();
	    list.add(collnCol);
	    GroupByClause groupBy = new GroupByClause(list, havingCri);
	    query.setGroupByClause(groupBy);
	    RelationalAPI relapi = RelationalAPI.getInstance();
	    Connection conn = null;
	    try {
			conn = relapi.getConnection();
			DataSet ds = relapi.executeQuery(query, conn);
			// The list is created only after the query succeeds. An exception before this line
			// leaves collnIds null, and an exception while reading rows returns the ids gathered
			// so far.
			collnIds = new ArrayList();
			while (ds.next()) {
				Object value = ds.getValue(1);
				if (value != null) {
					collnIds.add((Long)value);
				}
			}
			ds.close();

		} catch (Exception ex) {
			logger.log(Level.SEVERE,"Exception in CollectionUtil.getIdleCollnIdsForConfiguredDays", ex);
		} finally {
			try {
				if (conn != null) {
					conn.close();
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	    // The SQL text is rebuilt and logged on every call, whether the query worked or not.
	    logger.log(Level.INFO,"Query for getIdleCollnIdsForConfiguredDays: {0} ", new Object[]{RelationalAPI.getInstance().getSelectSQL(query)});
	    logger.log(Level.INFO,"Colln Ids to be moved to trash: {0} ", new Object[]{collnIds});

	    return collnIds;
	}

	/**
	 * Returns the CollectionStatus rows of one collection joined to ConfigStatusDefn by STATUS to
	 * STATUS_ID, with only the status id, name and label columns. An empty DataObject means the
	 * collection has no status row or its status has no definition.
	 */
	public static DataObject getConfigurationStatusDefnDO(long collectionId)
		throws Exception {
	    SelectQueryImpl query = new SelectQueryImpl(
		    Table.getTable("CollectionStatus"));
	    query.addJoin(new Join("CollectionStatus", "ConfigStatusDefn",
		    new String[] { "STATUS" }, new String[] { "STATUS_ID" },
		    Join.INNER_JOIN));
	    query.addSelectColumn(Column.getColumn("CollectionStatus",
		    "COLLECTION_ID"));
	    query.addSelectColumn(Column.getColumn("ConfigStatusDefn",
		    "STATUS_ID"));
	    query.addSelectColumn(Column.getColumn("ConfigStatusDefn",
		    "STATUS_NAME"));
	    query.addSelectColumn(Column.getColumn("ConfigStatusDefn", "LABEL"));

	    Criteria criteria = new Criteria(Column.getColumn("CollectionStatus",
		    "COLLECTION_ID"), Long.valueOf(collectionId),
		    0);

	    query.setCriteria(criteria);
	    DataObject collDO = SyMUtil.getPersistence().get(query);

	    return collDO;
	}	

	/**
	 * Returns true only when the Collection row's COLLECTION_STATE is 0. getCollection must return
	 * a DataObject holding a Collection row; a missing row or a null state throws instead of
	 * returning false.
	 */
	public static Boolean isCollectionAlive(Long collectionId)
			throws Exception {
		Boolean isCollectionAlive = false;

		DataObject dataObject = getCollection(collectionId);
		Row collRow = dataObject.getRow("Collection");
		Integer collectionState = (Integer) collRow.get("COLLECTION_STATE");
		if (collectionState.intValue() == 0) {
			isCollectionAlive = true;
		}
		return isCollectionAlive;
	}

	/**
	 * Returns the FIRST_NAME of the AaaUser joined through CollectionDeleted.DC_USER_ID, or null
	 * when the collection has no CollectionDeleted row. Because the join is a left join, a deleted
	 * row with no matching user still makes the DataObject non-empty.
	 */
	public static String getDeletedByUserName(long collectionId) throws Exception {
	    SelectQueryImpl query = new SelectQueryImpl(
		    Table.getTable("CollectionDeleted"));
	    query.addJoin(new Join("CollectionDeleted", "AaaUser",
		    new String[] { "DC_USER_ID" }, new String[] { "USER_ID" },
		    Join.LEFT_JOIN));
	    query.addSelectColumn(Column.getColumn("CollectionDeleted",
		    "COLLECTION_ID"));
	    query.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
	    query.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME"));

	    Criteria criteria = new Criteria(Column.getColumn("CollectionDeleted",
		    "COLLECTION_ID"), Long.valueOf(collectionId),
		    0);

	    query.setCriteria(criteria);
	    DataObject collDO = SyMUtil.getPersistence().get(query);
	    if (!collDO.isEmpty()) {
		return (String) collDO.getFirstValue("AaaUser", "FIRST_NAME");
	    }

	    return null;
	}

	/**
	 * Returns the DisServerDetails rows, with every joined column, for the given collection and
	 * resource. A row is kept only when the resource is a member of a branch office with
	 * HAS_MASTERAGENT true and that office's server has a DSToCollnReplicationRel row for the
	 * collection.
	 */
	public static DataObject getCollectionReplicationDO(Long resourceID,
		Long collectionID) throws DataAccessException {

	    String baseTblName = "DisServerDetails";
	    Table baseTable = Table.getTable(baseTblName);
	    String branchOfcDetName = "BranchOfficeDetails";
	    String branchMemResRelTblName = "BranchMemberResourceRel";
	    String collnRepRel = "DSToCollnReplicationRel";
	    SelectQuery query = new SelectQueryImpl(baseTable);
	    query.addJoin(new Join(baseTblName, branchMemResRelTblName,
		    new String[] { "BRANCH_OFFICE_ID" },
		    new String[] { "BRANCH_OFFICE_ID" }, Join.INNER_JOIN));
	    query.addJoin(new Join(baseTblName, branchOfcDetName,
		    new String[] { "BRANCH_OFFICE_ID" },
		    new String[] { "BRANCH_OFFICE_ID" }, Join.INNER_JOIN));
	    query.addJoin(new Join(baseTblName, collnRepRel,
		    new String[] { "RESOURCE_ID" }, new String[] { "DS_RESOURCE_ID" },
		    Join.INNER_JOIN));
	    Column isDSEnabled = Column.getColumn(branchOfcDetName,
		    "HAS_MASTERAGENT");
	    Criteria criteria = new Criteria(isDSEnabled, Boolean.valueOf(true),
		    0);
	    Column collnColumn = Column.getColumn(collnRepRel, "COLLECTION_ID");
	    Criteria collnCrit = new Criteria(collnColumn, collectionID,
		    0);
	    Column checkForRO = Column.getColumn(branchMemResRelTblName,
		    "RESOURCE_ID");
	    Criteria remoteOfficeCrit = new Criteria(checkForRO, resourceID,
		    0);
	    // The three conditions are chained with AND, so all three must hold for a row to be
	    // returned.
	    criteria = criteria.and(remoteOfficeCrit).and(collnCrit);
	    query.setCriteria(criteria);
	    query.addSelectColumn(new Column(null, "*"));
	    DataObject dsEnabledDO = SyMUtil.getPersistence().get(query);

	    return dsEnabledDO;
	}

	/**
	 * 
	 * @param filterDOList
	 * @param collectionID
	 */
    public static void ModifyAndPopulateCollRepRelEntry(List filterDOList, Long collectionID) {
        // Rebuilds the replication rows for one collection: first every old row is removed, then
        // one row is added for each server that roListForDSReplicationEntry returns. Errors are
        // logged, not thrown. An error after the cleanup leaves the collection with no replication
        // rows.
        try {
            checkAndCleanCollnRepRelTable(collectionID);
            DataObject dsToCollnDO = SyMUtil.getPersistence().constructDataObject();
            List remoteOfficeList = roListForDSReplicationEntry(filterDOList);
            dsToCollnDO = constructDSToCollectionRepRelDO(remoteOfficeList, dsToCollnDO, collectionID);
            // When no server qualifies nothing is added, and the collection stays without rows
            // after the cleanup.
            if (!dsToCollnDO.isEmpty()) {
                SyMUtil.getPersistence().add(dsToCollnDO);
            }
        } catch (DataAccessException ex) {
        	cfglogger.log(Level.SEVERE, "Caught DataAccessException while adding  collnRepRelEntry", ex);
        } catch (Exception ex) {
        	cfglogger.log(Level.SEVERE, "Caught Exception while adding  collnRepRelEntry", ex);
        }
    }

    	/**
    	 * 
    	 * @param remoteOfficeList
    	 * @param dsToCollnDO
    	 * @param collectionId
    	 * @return
    	 * @throws DataAccessException
    	 */
    	private static DataObject constructDSToCollectionRepRelDO(List remoteOfficeList,DataObject dsToCollnDO, Long collectionId) throws DataAccessException {
    
    		// Adds one DSToCollnReplicationRel row per server id to the given DataObject, with
    		// REPLICATED_TIME starting at 0, and returns the same DataObject. Ids are parsed from
    		// toString, so Long and numeric String entries both work.
    		Row dsToCollnRepRel = null;
    		Iterator dsToCollRowItr = remoteOfficeList.iterator();
    		while(dsToCollRowItr.hasNext()){
    			Long DSResId = Long.parseLong(dsToCollRowItr.next().toString());
    			dsToCollnRepRel = new Row("DSToCollnReplicationRel");
    			dsToCollnRepRel.set("COLLECTION_ID", collectionId);
    			dsToCollnRepRel.set("DS_RESOURCE_ID", DSResId);
    			dsToCollnRepRel.set("REPLICATED_TIME",0L);
    
    			dsToCollnDO.addRow(dsToCollnRepRel);
    			cfglogger.log(Level.INFO,"Added entry in DsToCollnReplicationRel  Collection ID : {0} ,DS Resource ID :{1}",new Object[]{collectionId,DSResId});
    		}
    		return dsToCollnDO;
    	}
    
    	/**
    	 * 
    	 * @param remoteOfficeList
    	 * @param domainName
    	 * @throws Exception
    	 * 		This method take the branch ID from domain name and send the branchID to checkAndAddDsToCollnRow Method
    	 */
    	private static void checkDomainsAndUpdateDsToCollnRow(List remoteOfficeList,String domainName, List roListForReplication) throws Exception{
    		
    		// Each branch office id of the domain is passed on with the same two lists, so the
    		// null or non-null roListForReplication argument decides what checkAndAddDsToCollnRow
    		// does with it.
    		Iterator branchIDItr = new BranchOfficeUtil().getManagedDomainBranchOffice(domainName).iterator();
    		while(branchIDItr.hasNext()){
    			Long branchID = Long.parseLong(branchIDItr.next().toString());
    			checkAndAddDsToCollnRow(remoteOfficeList,branchID,roListForReplication);
    		}
    	}
    	
    	/**
    	 * 
    	 * @param filterDOList
    	 * @throws Exception 
    	 */
    	public static List roListForDSReplicationEntry(List filterDOList) throws Exception{
    		// Works in two passes over two lists. Pass one gathers into remoteOfficeList the
    		// server of every branch office in the filters' domains. Pass two walks the filter
    		// values and adds a server to roListForReplication only when pass one already found
    		// it. The result is therefore the servers found by both passes, each listed once. For
    		// example, if pass one finds servers 11 and 12 and the filters name only 12 and 13,
    		// the result is [12].
    		List remoteOfficeList = new ArrayList();
    		List roListForReplication = new ArrayList();
    		List domainList = ConfigHandler.getInstance().getDomainNetBIOSNames(filterDOList);
    		// A null domain list from getDomainNetBIOSNames gives a bound of 0, so the first pass
    		// does nothing and the result is empty.
    		for(int index = 0; index < ((domainList != null) ? domainList.size() : 0); index++){
    			// Passing null for roListForReplication tells checkAndAddDsToCollnRow to fill
    			// remoteOfficeList instead.
    			checkDomainsAndUpdateDsToCollnRow(remoteOfficeList,(String)domainList.get(index),null);
    		}
    		for (int i = 0; i < filterDOList.size(); i++) {
    			DataObject filterDO = (DataObject) filterDOList.get(i);
    			if (filterDO != null) {
    			    Criteria scopeCriteria = new Criteria(new Column("FilterExpression", "FILTER_EXPRESSION_TYPE"), "1", 0);
    			    Criteria joinCrit = new Criteria(new Column("FilterComponentExpr", "FILTER_EXPRESSION_ID"),
    				    new Column("FilterExpression", "FILTER_EXPRESSION_ID"), 0);
    			    Join filterExpJoin = new Join("FilterComponentExpr", "FilterExpression", joinCrit, 2);
    			    // Only the FilterComponentExpr rows whose joined FilterExpression has
    			    // FILTER_EXPRESSION_TYPE "1" are visited.
    			    Iterator filterCompExpItr = filterDO.getRows("FilterComponentExpr", scopeCriteria, filterExpJoin);
    			    while(filterCompExpItr.hasNext()){
    			    	Row filterexp = (Row)filterCompExpItr.next();
    			    	Integer filterClsId = (Integer) filterexp.get("FILTER_CLASS_ID");
        			    Long filterCompExpId = (Long) filterexp.get("FILTER_COMP_EXPR_ID");
        			    Criteria filterCompExpIdCriteria = new Criteria(new Column("FilterComponentValue", "FILTER_COMP_EXPR_ID"),
        				    filterCompExpId, 0);
    			    
    			    	Iterator filterCompValueItr = filterDO.getRows("FilterComponentValue", filterCompExpIdCriteria);
    			    while (filterCompValueItr.hasNext()) {
    			    	Row filterCompValueRow = (Row) filterCompValueItr.next();
    				    // All three columns are read with toString before the class id is checked,
    				    // so every value row must have non-null FILTER_COMP_VALUE, ID and
    				    // DOMAIN_NAME, whatever its class.
    				    String filterCompValue = filterCompValueRow.get("FILTER_COMP_VALUE").toString();
    				    String value = filterCompValueRow.get("ID").toString();
    				    String domainName = filterCompValueRow.get("DOMAIN_NAME").toString();
    
    				    // The filter class id decides which field names the branch office or
    				    // domain. For 52, ID is a branch office id. For 1, FILTER_COMP_VALUE is a
    				    // domain name. For 16 and 30, ID names a custom group whose active domains
    				    // are expanded. For 2, 3, 4, 7 and 9, DOMAIN_NAME is used. Any other class
    				    // id adds nothing.
    				    if (filterClsId.intValue() == 52) {
    				    	Long valueID = Long.parseLong(value);
    				    	checkAndAddDsToCollnRow(remoteOfficeList,valueID,roListForReplication);
    				    } 
    				    else if (filterClsId.intValue() == 1) { //domain name
        				    	checkDomainsAndUpdateDsToCollnRow(remoteOfficeList,filterCompValue,roListForReplication);
    				    }
    				    else if ((filterClsId.intValue() == 16) || (filterClsId.intValue() == 30)) {
    				    	Long valueID = Long.parseLong(value);
    				    	
    				        Map<String, Long> domainNameAndId = SoMCustomGroupUtil.getCGActiveDomainList(valueID);
    				        Set<String> existingCGDomainSet = domainNameAndId.keySet();                          
    				        Iterator domainNameIterator = existingCGDomainSet.iterator();
    				        while(domainNameIterator.hasNext()){
    				        	domainName = domainNameIterator.next().toString();
    				        	checkDomainsAndUpdateDsToCollnRow(remoteOfficeList,domainName,roListForReplication);
    				        }
    				    }  
    				    else if ((filterClsId.intValue() == 3) || (filterClsId.intValue() == 2) || (filterClsId.intValue() == 4) 
    				    		|| (filterClsId.intValue() == 7) || (filterClsId.intValue() == 9)) 
    				    {
    				    	checkDomainsAndUpdateDsToCollnRow(remoteOfficeList,domainName,roListForReplication);
    				    }
    			    }
    			    }
    			}
    		}
    		return roListForReplication;
    	}
    	
    	
    	/**
    	 * Reads the collection's DSToCollnReplicationRel rows first and runs the delete query only
    	 * when at least one exists.
    	 */
    	private static void checkAndCleanCollnRepRelTable(Long collectionID) throws DataAccessException {
            SelectQuery collnRepQuery =  new SelectQueryImpl(Table.getTable("DSToCollnReplicationRel"));
            Criteria collnIdCrit = new Criteria(Column.getColumn("DSToCollnReplicationRel", "COLLECTION_ID"),collectionID,0);
            collnRepQuery.setCriteria(collnIdCrit);
            collnRepQuery.addSelectColumn(Column.getColumn("DSToCollnReplicationRel", "*"));
            DataObject dsToCollnDO = SyMUtil.getPersistence().get(collnRepQuery);
            if (!dsToCollnDO.isEmpty()) {
            	DeleteQuery deleteQuery = new DeleteQueryImpl("DSToCollnReplicationRel");
                deleteQuery.setCriteria(collnIdCrit);
                SyMUtil.getPersistence().delete(deleteQuery);
            }
    
    }
    	
    /**
     * Looks up the server RESOURCE_ID of a branch office. With a null roListForReplication the id
     * is added to remoteOfficeList unless already there. With a list it is added there only if
     * remoteOfficeList holds it and the list does not yet. A branch office with no server data
     * changes neither list.
     */
    public static void checkAndAddDsToCollnRow(List remoteOfficeList, Long branchID,List roListForReplication) throws Exception {
	Criteria branchIDCriteria = new Criteria(new Column("BranchOfficeDetails", "BRANCH_OFFICE_ID"),branchID, 0);
	DataObject branchDetailsDO = DSStatusUpdator.getInstance().getDSDataObject(branchIDCriteria);
	if (!branchDetailsDO.isEmpty()) {
	    Long DSResId = (Long) branchDetailsDO.getFirstValue("DisServerDetails", "RESOURCE_ID");
	    if(roListForReplication != null){
		   if(remoteOfficeList.contains(DSResId) && (!roListForReplication.contains(DSResId))){
			   roListForReplication.add(DSResId);
		   }
	    }
	    else if(!remoteOfficeList.contains(DSResId)){
		remoteOfficeList.add(DSResId);
	    }
	}

    }
    
    /**
     * 
     * @param collectionID
     * @throws Exception 
     */
    public static void configTypeRoleCheck(Long collectionID,long loginId, boolean validateOnlyReadAccess) throws Exception {
    	
    		// Turns a false result of configRoleCheck into a DCAPIException with status
    		// UNAUTHORIZED and the access denied message key.
    		if(!configRoleCheck(collectionID,loginId, validateOnlyReadAccess)) {
    			logger.log(Level.SEVERE, " Login user is not authorized to access the colletion ");
    			throw new DCAPIException(Response.Status.UNAUTHORIZED, DCAPIErrorCodes.UAC_UNAUTHORIZED,"dc.admin.apiexplorer_accessdenied", new String[]{});
    		}
    }

	/**
	 * Wraps the id in a one-element list, so the answer is the same as isAnyConfigurationTrashed
	 * for that list.
	 */
	public static boolean isTrashedConfig(Long collectionID) throws Exception {
		List<Long> collectionIDs = Collections.singletonList(collectionID);
		return isAnyConfigurationTrashed(collectionIDs);
	}

	/**
	 * True when at least one of the ids has COLLECTION_STATE 3. The range of one row stops the
	 * lookup at the first match, and the sort keeps which row that is stable.
	 */
	public static boolean isAnyConfigurationTrashed(List<Long> collectionID) throws Exception {
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Collection"));
		selectQuery.addSelectColumn(Column.getColumn("Collection" , "COLLECTION_ID"));
		Criteria trashedCollection = new Criteria(Column.getColumn("Collection", "COLLECTION_STATE"), Integer.valueOf(3),0 );
		trashedCollection = trashedCollection.and(new Criteria(Column.getColumn("Collection", "COLLECTION_ID"), collectionID.toArray(), 8 ));
		selectQuery.setCriteria(trashedCollection);
		selectQuery.setRange(new Range(0,1));
		selectQuery.addSortColumn(new SortColumn(Column.getColumn("Collection", "COLLECTION_ID"), true));
		DataObject dataObject = DataAccess.get(selectQuery);
		if(!dataObject.isEmpty()) {
			return true;
		}
		return false;
}
	
    /**
     * Defaults to the write check, because validateOnlyReadAccess is false.
     */
    public static boolean configRoleCheck(Long collectionID,long loginId) throws Exception {
        return configRoleCheck(collectionID,loginId,false);
    }
    
    public static boolean configRoleCheck(Long collectionID,long loginId, boolean validateOnlyReadAccess) throws Exception {
        List<Long> collectionIDs = Collections.singletonList(collectionID);
        return configRoleCheck(collectionIDs, loginId ,validateOnlyReadAccess);
    }

    /**
     * The config type check is skipped, and true returned, only when validateOnlyReadAccess is
     * true, the user holds Report_Read, and none of the collections is trashed. Otherwise the
     * distinct config ids of all the collections go through configRoleCheckUsingConfigId.
     */
    public static boolean configRoleCheck(List<Long> collectionIDs, long loginId, boolean validateOnlyReadAccess) throws Exception {
        /*
         * Task end is to check trash collection only when validateOnlyReadAccess is true.
         * */
        if( !validateOnlyReadAccess || ( !DCCoreUserHandler.isUserInRole(loginId, "Report_Read")) || (DCCoreUserHandler.isUserInRole(loginId, "Report_Read") && isAnyConfigurationTrashed(collectionIDs)) ){
            // Config ids are merged across collections into a set, so a type used by several
            // collections is checked once. A new list is handed on because the callee removes
            // items from it.
            Map<Long, List<Integer>> configIdMap = ConfigUtil.getConfigIds(collectionIDs);
            
            Set<Integer> distinctConfigIds = new HashSet<>();
            
            for (Map.Entry<Long, List<Integer>> entry : configIdMap.entrySet()) {
                distinctConfigIds.addAll(entry.getValue());
            }
            
            boolean status=configRoleCheckUsingConfigId(new ArrayList<>(distinctConfigIds), loginId, validateOnlyReadAccess);
            if(!status) {
                	return false;
            	}
            }
    	return true;
}
    /**
     * Removes from configIds every id covered by a module role the user holds, read roles or write
     * roles depending on the flag. The list given is changed in place. If nothing is left, access
     * is granted; otherwise configSpecificRoleCheck decides about the rest. Any exception is
     * logged and gives false.
     */
    public static boolean configRoleCheckUsingConfigId(List configIds, long loginId, boolean validateOnlyReadAccess) {

        try {
            List roles = DCCoreUserHandler.getRoleNameListForLoginUser(loginId);
            // The read path also clears TOOLS_CONFIGS for Tools_Read or Tools_Common_Read; the
            // write path has no Tools role test.
            if(validateOnlyReadAccess) {
                if(roles.contains("PatchMgmt_Read")) {
                     configIds.removeAll(PATCH_CONFIGS);
                    }
                if(roles.contains("SWDeploy_Read")) {
                     configIds.removeAll(SD_CONFIGS);
            	}
                if(roles.contains("Configurations_Read")) {
                     configIds.removeAll(COLLECTION_CONFIGS);
                 }
                if(roles.contains("VulnerabilityMgmt_Read")) {
                    configIds.removeAll(MC_CONFIGS);
                 }
                if(roles.contains("Tools_Read") || roles.contains("Tools_Common_Read")) {
                    configIds.removeAll(TOOLS_CONFIGS);
                 }
            }
            else {
               if(roles.contains("PatchMgmt_Write")) {
                   configIds.removeAll(PATCH_CONFIGS);
                  }
               if(roles.contains("SWDeploy_Write")) {
                   configIds.removeAll(SD_CONFIGS);
                 }
               if(roles.contains("Configurations_Write")) {
                   configIds.removeAll(COLLECTION_CONFIGS);
                 }
                if(roles.contains("VulnerabilityMgmt_Write")) {
                    configIds.removeAll(MC_CONFIGS);
                  }
            }
            // An empty list here means every requested id was covered by a role, so
            // configSpecificRoleCheck is never reached with an empty list from this method.
            if (configIds.isEmpty()) { 
                return true;
             }
            return configSpecificRoleCheck(configIds, loginId);
            
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while checking whether user has access to configIds. ",e);
        }
        
        return false;
}
    
    /**
     * Both checks must pass: the user's write roles must cover every config type of the
     * collection, and the technician scope check must allow the creator's collection for this
     * user. Any exception, such as a null dcUser, is logged and gives false.
     */
    public static boolean canUserModifyCollection(Long collectionId, DCUser dcUser) {
    		
    		try {
	        	Map<Long, List<Integer>> configIdMap = ConfigUtil.getConfigIds(Collections.singletonList(collectionId));
	            
	            Set<Integer> distinctConfigIds = new HashSet<>();
	            
	            for (Map.Entry<Long, List<Integer>> entry : configIdMap.entrySet()) {
	                distinctConfigIds.addAll(entry.getValue());
	            }
	            Long configCreatedUser = SYMConfigUtil.getUserIDForCollection(collectionId);
	            // The set was built here, so the ids that configWriteRoleCheck removes do not
	            // affect any caller.
	            boolean configTypeCheck = configWriteRoleCheck(distinctConfigIds, dcUser.getLoginID());
	            boolean techScopeCheck = SYMClientUtil.showActionLinkForTechinician(collectionId, configCreatedUser, dcUser);
	            return configTypeCheck && techScopeCheck;
    		}
    		catch(Exception e) {
    			logger.log(Level.SEVERE, "Exception while checking whether user can modify collection for id : {0} => Exception : {1}", new Object[] {collectionId, e});
    		}
    		return false;
    }
    
	/**
	 * Write-role form of the module removal. Config id 110 is also cleared for PatchMgmt_Write on
	 * PMP or Patch editions and for VulnerabilityMgmt_Write on VMP products. The set passed in is
	 * changed in place. What is left goes to configSpecificRoleCheck, and any exception gives
	 * false.
	 */
	public static boolean configWriteRoleCheck(Set<Integer> configIds, long loginId) {
		 try {
			 List roles = DCCoreUserHandler.getRoleNameListForLoginUser(loginId);
			 if(roles.contains("PatchMgmt_Write")) {
				  if(CustomerInfoUtil.isPMPOrPatchEdition()) {
					  configIds.remove(110);
				  }
				   configIds.removeAll(PATCH_CONFIGS);
			 }
			 if(roles.contains("SWDeploy_Write")) {
                 configIds.removeAll(SD_CONFIGS);
			 }
			 if(roles.contains("Configurations_Write")) {
                 configIds.removeAll(COLLECTION_CONFIGS);
			 }
			 if(roles.contains("VulnerabilityMgmt_Write")) {
				 if(CustomerInfoUtil.isVMPProduct()) {
					  configIds.remove(110);
				  }
					 configIds.removeAll(MC_CONFIGS);
			 }
			 if (configIds.isEmpty()) { 
				 return true;
			 }
			 List<Integer> configIdsList = new ArrayList<>(configIds);
			 return configSpecificRoleCheck(configIdsList, loginId);
		 } catch (Exception e) {
			 logger.log(Level.SEVERE, "Exception while checking whether user has write access to configIds. ",e);
		 }
		 return false;
	}
	
	/**
	 * Removes from the caller's list, in place, every id in the fixed list below. The repeated 130
	 * changes nothing, because removeAll drops each element found anywhere in its argument.
	 */
	public static void removeConfigurationConfigIDs(List confiIds) {
        	List allowedConfigIds = Arrays.asList(
        			125, 132, 100, 135, 107, 121, 102, 103, 105, 130, 130, 122,
        			136, 106, 137, 112, 127, 120, 109, 113, 101, 108, 117, 134, 104, 131, 129, 110, 128, 171, 111, 123, 119,
        			114, 126, 133, 415, 410, 416, 411, 405, 408, 406, 414, 409, 407, 413, 417, 774, 766, 767, 768, 769, 757,
        			771, 755, 754, 756, 763, 751, 775, 815, 814
        		);
        	confiIds.removeAll(allowedConfigIds); 
    	}

		/**
		 * collectionIdsMap maps an action key (CONFIG, TRASH, SSP or UDT) to a map from collection
		 * id to the config data ids to drop; the PKGS key holds the package list used when
		 * cloning. When every configuration of a collection is listed, the whole collection is
		 * handled by its key; otherwise only the listed config data rows are removed. The method
		 * returns true or throws, because any exception is logged and rethrown.
		 */
		public static boolean disassociatePackagesFromConfigUDTSSPTrash(HashMap collectionIdsMap, DCUser dcUser) throws Exception {
			boolean status = false;
			try{
				String pkgNames = "";
				ConfigTrashService cfgTrash = new ConfigTrashService();
				SSPService sspService = new SSPService();
				Iterator<String> iter = collectionIdsMap.keySet().iterator();
				while(iter.hasNext()) {
					String collectionKey = iter.next();
					// PKGS is not a collection key, and it is read only by the clone call in the
					// partial path.
					if(collectionKey == null || collectionKey.equalsIgnoreCase("PKGS")) {
						continue;
					}
					HashMap configTrashSSPUDTMap = (HashMap) collectionIdsMap.get(collectionKey);
					Iterator<Long> iter1 = configTrashSSPUDTMap.keySet().iterator();
					while(iter1.hasNext()) {
						Long collectionId = iter1.next();
						String statusMsg = "Failed";
						DataObject collnDO = getCollection(collectionId);
						List configDOSizeList = ConfigUtil.getConfigurations(collectionId);
						Integer collnState = (Integer) collnDO.getFirstValue("Collection", "COLLECTION_STATE");
						Long customerID = (Long) collnDO.getFirstValue("CollnToCustomerRel", "CUSTOMER_ID");
						ArrayList configDataidsList = (ArrayList) configTrashSSPUDTMap.get(collectionId);
						String collectionName = (String) collnDO.getFirstValue("Collection", "COLLECTION_NAME");
						pkgNames = PackageUtil.getPackagesNameForCfgDataIds(collectionKey, configDataidsList);
						Object remarksArgs = pkgNames+"@@@"+collectionName;
						// Equal sizes are taken to mean the whole collection is being dropped. The
						// test compares counts only, so the listed ids are not matched against the
						// collection's own.
						if(configDOSizeList.size() == configDataidsList.size()) {
							HashMap collectionIdMap = new HashMap();
							ArrayList collectionOrTempIdList = new ArrayList();
							HashMap statusMap = new HashMap();

							if( collectionKey.equalsIgnoreCase("CONFIG") )  {
								collectionOrTempIdList.add(collectionId.toString());
								Hashtable statusHashTable = cfgTrash.moveConfigToTrash(collectionOrTempIdList, dcUser, customerID);
								statusMsg = (String) statusHashTable.get("status");
							}

							else if ( collectionKey.equalsIgnoreCase("TRASH") ) {
								collectionOrTempIdList.add(collectionId.toString());
								statusMsg = SingleConfigUtil.getInstance().deleteConfigFromTrash(collectionOrTempIdList, dcUser, customerID);
							}
							else if (collectionKey.equalsIgnoreCase("SSP"))
							{
								// For SSP the publish group of the collection's custom group is
								// deleted, and the outcome comes back as an Integer status in
								// statusMap while statusMsg stays "Failed".
								Long resId = new SWPublishPkgHandler().getCGIdForCollection(collectionId);
								collectionIdMap.put("groupResourceId", String.valueOf(resId));
								collectionIdMap.put("collectionId", String.valueOf(collectionId));
								statusMap = sspService.deletePublishGroup(customerID,collectionIdMap,dcUser);
							}
							else if(collectionKey.equalsIgnoreCase("UDT")) {
								
								Criteria cri = new Criteria(Column.getColumn("CollectionTemplate", "COLLECTION_ID"), collectionId, 0);
								DataObject udtObj = DataAccess.get("CollectionTemplate", cri);
								if(udtObj != null && !udtObj.isEmpty())
								{
									Long usrtemplateId = (Long) udtObj.getFirstValue("CollectionTemplate", "TEMPLATE_ID");
				    				collectionOrTempIdList.add(usrtemplateId.toString());
				    				statusMsg = SingleConfigUtil.getInstance().deleteUserDefTemplateFromDB(collectionOrTempIdList, dcUser, customerID);
								}
							}
							// A collection counts as not deleted only when statusMsg is "Failed"
							// and statusMap has no status or a non-zero one. For example, an SSP
							// delete that returns status 0 is logged as deleted. A UDT key with no
							// CollectionTemplate row leaves both values at their defaults and is
							// logged as not deleted.
							if(!statusMsg.equalsIgnoreCase("success") && ((statusMap.get("status") == null) || ((Integer)statusMap.get("status") != 0))
									&& statusMsg.equalsIgnoreCase("Failed"))
							{
									logger.log(Level.INFO ,"Collection is not deleted for older packages :: CollectionId-{0} and associated Config-{1}"
									        , new Object[]{collectionId, collectionKey});
							}
							else {
								logger.log(Level.INFO ,"Collection is deleted for older packages :: CollectionId-{0} and associated Config-{1}"
										, new Object[]{collectionId, collectionKey});
								DCEventLogUtil.getInstance().addEvent(602, dcUser.getName(), null ,"dc.sd.packageleanup.disassociate.packages",
										remarksArgs, true);
							}
						}
						else {
							// The status is read before any config data is deleted, so the rebuild
							// decision below uses the state the collection had before the change.
							int collStatus = com.me.devicemanagement.framework.server.config.CollectionUtil.getCollectionStatus(collectionId);
							if(!collectionKey.equalsIgnoreCase("SSP")) {
								// For CONFIG the collection is first cloned for the expired
								// packages and the clone, when one is made, is moved to trash. The
								// listed config data rows are then deleted from the collection
								// itself as for any key other than SSP.
								if( collectionKey.equalsIgnoreCase("CONFIG") )  {
									// Calling to clone the configuration and remove the Package from the cloned configuration
									Hashtable statusHashTable = ConfigurationUtil.cloneConfigurationForExpiredPackages(
																	(ArrayList) collectionIdsMap.get("PKGS"), collectionId, dcUser, customerID);
									ArrayList collectionIdList = new ArrayList();
									if(statusHashTable.get("collectionId") != null)
									{
										//moving config to trash
										collectionIdList.add((Long)statusHashTable.get("collectionId"));
										statusHashTable = cfgTrash.moveConfigToTrash(collectionIdList, dcUser, customerID);
										if(statusHashTable !=null && statusHashTable.get("status").equals("success"))
										{
											logger.log(Level.INFO, "Configuration has been trashed successfully for the older packages :: {0}", new Object[]{statusHashTable.get("collectionId")});
										}
									}
								}
								Criteria configDelCrit = new Criteria(Column.getColumn("ConfigData", "CONFIG_DATA_ID"), configDataidsList.toArray(), 8);
								DBHandlerFactoryProvider.getDBHandler().delete(configDelCrit);

								// The summary is rebuilt from the config data that remain after
								// the delete.
								List configDataIdsForUpdateSummary = ConfigUtil.getConfigurationIds(collectionId);
								SelectQuery sqForUpdateSummary = new SelectQueryImpl(Table.getTable("ConfigData"));
								sqForUpdateSummary.setCriteria(new Criteria(Column.getColumn("ConfigData", "CONFIG_DATA_ID"), configDataIdsForUpdateSummary.toArray(),
										8));
								sqForUpdateSummary.addSelectColumn(new Column(null, "*"));
								DataObject UpdateSummaryDo = SyMUtil.getPersistence().get(sqForUpdateSummary);
								ConfigUtilCore.updateConfigTypeSummary(UpdateSummaryDo);
								// If any of the packages are associated to the Inactive(collectionStatus=1/5/9/collectionState=3) Or Trashed Collections 
								// then Build/Rebuild for all the target resources of collection will not be triggered from here
								// If Config is ACTIVE or ACTIVE UPDATING then Resource will be marked for Rebuild from below method call itself
								// If Config is PENDING or PENDING UPDATING then Resource will be marked for Build from below method call itself
								// This below method has the required logic for marking Resource's Config STATUS id
								if(collStatus!=1 && collStatus!=5 && collStatus!=9 && (collnState.intValue() != 3 ))
								{
									ArrayList<Long> collListForResetVersion = new ArrayList <Long> ();
									collListForResetVersion.add(collectionId);
									//updates Collection And Target Versions when configData is updated.
									ConfigHandler.getInstance().updateCollectionAndTargetVersions(collListForResetVersion,
											Boolean.FALSE,Boolean.FALSE,Boolean.TRUE);
									ConfigHandler.getInstance().generateAllDependentXMLs(collectionId);
								}
								statusMsg = "success";
							}
							else {
								// For SSP with only some packages listed, SSPUtil handles the
								// removal and its returned text alone decides success.
								statusMsg=SSPUtil.disassociateOlderPkgFromGroup(collectionId, configDataidsList, dcUser, customerID);
							}

							if(statusMsg.equalsIgnoreCase("success")) {
								logger.log(Level.INFO ,"ConfigdataIds are deleted for older packages :: CollectionId-{0}:: ConfigDataIds-{1}:: associated Config-{2}"
										, new Object[]{collectionId, configDataidsList, collectionKey});
								DCEventLogUtil.getInstance().addEvent(602, dcUser.getName(), null ,"dc.sd.packageleanup.disassociate.packages",
										remarksArgs, true);
							}
							else  {
								logger.log(Level.INFO ,"ConfigdataIds are not deleted for older packages :: CollectionId-{0}:: ConfigDataIds-{1}::associated Config-{2}"
										,new Object[]{collectionId, configDataidsList, collectionKey});
							}
						}
					}
				}
			}
			catch(Exception e) {
				logger.log(Level.WARNING, "Caught Exception in disassociatePackagesFromConfigUDTSSPTrash", e);
				throw e;
			}
			// Reached only when no exception was thrown, so the result is always true.
			status = true;
			return status;
		}
		
		// Checks whether any configuration of the given tab is still waiting to be applied
		public static boolean isYetToApplyConfigExist(String tab, boolean Configurations_Write, boolean PatchMgmt_Write, boolean SWDeploy_Write) {
			
			// Counts the live, visible config collections in status 2 whose latest config data row
			// has a config id outside MC_CONFIGS and inside the id lists allowed by the tab and
			// the write flags. It returns true when that count is above 0. Any tab other than
			// Patch, SD or Config returns false without a query, and every exception also gives
			// false.
			boolean isRTEConfigExist = false;
			if(tab != null && (tab.equals("Patch") || tab.equals("SD") || tab.equals("Config"))) {
				final String sourceMethod = "isYetToApplyConfigExist";
				Long userID = SyMUtil.getInstance().getLoggedInUserID();
				Long loginId = DCCoreUserHandler.getLoginIDForUserID(userID);
				long customerId = CustomerInfoUtil.getInstance().getCustomerId();
				// Holders of Common_Write see every user's collections; others are limited to
				// collections mapped to their own user id below.
				boolean isAdmin = DMUserHandler.isUserInRole(loginId, "Common_Write");

				try {	
					SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("CollectionStatus"));
					selectQuery.addJoin(new Join("CollectionStatus", "Collection", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, Join.INNER_JOIN));
				    selectQuery.addJoin(new Join("Collection","DCUsersCollectionMapping", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, Join.INNER_JOIN));
					  
					List groupColList = new ArrayList();
					groupColList.add(Column.getColumn("CfgDataToCollection", "COLLECTION_ID"));
					GroupByClause groupByClause = new GroupByClause(groupColList);

					SelectQuery ConfigSubQuery = new SelectQueryImpl(Table.getTable("CfgDataToCollection"));
					ConfigSubQuery.addJoin(new Join("CfgDataToCollection", "ConfigData",new String[]{"CONFIG_DATA_ID"},new String[]{"CONFIG_DATA_ID"},Join.INNER_JOIN));
					ConfigSubQuery.addSelectColumn(Column.getColumn("CfgDataToCollection", "COLLECTION_ID"));
					// The derived table keeps one row per collection with its highest
					// CONFIG_DATA_ID, and the joins after it tie each collection to that single
					// ConfigData row. For example, a collection with config data rows 7 and 9 is
					// judged by row 9 only.
					Column CONFIG_DATA_ID = Column.getColumn("CfgDataToCollection", "CONFIG_DATA_ID").maximum();
					CONFIG_DATA_ID.setColumnAlias("CONFIG_DATA_ID");
					ConfigSubQuery.addSelectColumn(CONFIG_DATA_ID);
					ConfigSubQuery.setGroupByClause(groupByClause);

					DerivedTable configSubDerivedTable = new DerivedTable("config", ConfigSubQuery);
					String derivedTableName = configSubDerivedTable.getTableAlias();
		    		selectQuery.addJoin(new Join(Table.getTable("DCUsersCollectionMapping"), configSubDerivedTable, new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, Join.INNER_JOIN));
		    		selectQuery.addJoin(new Join(String.valueOf(derivedTableName),"ConfigData",new String[]{"CONFIG_DATA_ID"},new String[]{"CONFIG_DATA_ID"},Join.INNER_JOIN));
		    		selectQuery.addJoin(new Join("ConfigData","CfgDataToCollection", new String[]{"CONFIG_DATA_ID"}, new String[]{"CONFIG_DATA_ID"}, Join.INNER_JOIN));

		    		Column rteConfigCount = new Column("Collection", "COLLECTION_ID").count();
		    		rteConfigCount.setColumnAlias("rteConfigCount");
		    		selectQuery.addSelectColumn(rteConfigCount);
		    		
		    		Criteria viewCriteria = new Criteria(Column.getColumn("Collection","SHOW_IN_VIEW"), Boolean.TRUE, 0);
		    		viewCriteria = viewCriteria.and(new Criteria(Column.getColumn("Collection","IS_CONFIG_COLLECTION"), Boolean.TRUE, 0));
		    		viewCriteria = viewCriteria.and(new Criteria(Column.getColumn("Collection","COLLECTION_STATE"), Integer.valueOf(0), 0));
		    		viewCriteria = viewCriteria.and(new Criteria(Column.getColumn("CollectionStatus","STATUS"), Integer.valueOf(2), 0));
		    		viewCriteria = viewCriteria.and(new Criteria(Column.getColumn("ConfigData","CONFIG_ID"), MC_CONFIGS.toArray(), 9));
		    		if(!isAdmin) {
		    			viewCriteria = viewCriteria.and(new Criteria(Column.getColumn("DCUsersCollectionMapping", "DC_USER_ID"), userID, 0));
		    		}
		    		if(CustomerInfoUtil.getInstance().isMSP()){
		    			selectQuery.addJoin(new Join("Collection", "CollnToCustomerRel", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, Join.INNER_JOIN));
		    			Criteria mspCriteria = new Criteria(Column.getColumn("CollnToCustomerRel", "CUSTOMER_ID"), customerId, 0);
		    			viewCriteria = viewCriteria.and(mspCriteria);
		    		}
		    		// The SD tab requires SWDeploy_Write and the Patch tab requires
		    		// PatchMgmt_Write; without it the method returns false before the query runs.
		    		if(tab != null && tab.equalsIgnoreCase("SD")) {
		    			if(SWDeploy_Write) {
		    				viewCriteria = viewCriteria.and(new Criteria(Column.getColumn("ConfigData", "CONFIG_ID"), SD_CONFIGS.toArray(), 8));
		    			} else {
				    	   	return false;
		    			}
		    		} else if(tab != null && tab.equalsIgnoreCase("Patch")) {
		    			if(PatchMgmt_Write) {
		    	   			// When the product is both PMP and VMP, config id 110 is accepted
		    	   			// alongside PATCH_CONFIGS.
		    	   			if(CustomerInfoUtil.isPMP() && CustomerInfoUtil.isVMPProduct()) {
		    		    		viewCriteria = viewCriteria.and(new Criteria(Column.getColumn("ConfigData", "CONFIG_ID"), PATCH_CONFIGS.toArray(), 8)
		    		    				.or(new Criteria(Column.getColumn("ConfigData", "CONFIG_ID"), Integer.valueOf(110), 0)));
		    	   			} else {	
		    	   				viewCriteria = viewCriteria.and(new Criteria(Column.getColumn("ConfigData", "CONFIG_ID"), PATCH_CONFIGS.toArray(), 8));
		    	   			}
		    			} else {
				    	   	return false;
		    			}
		    		} else {
			    		// On the Config tab each write flag that is set adds its id list with OR.
			    		// With no flag set, no role filter is added at all, so every type outside
			    		// MC_CONFIGS counts.
			    		Criteria roleCriteria = null;
			    		if(Configurations_Write) {
			    			roleCriteria = new Criteria(Column.getColumn("ConfigData", "CONFIG_ID"), COLLECTION_CONFIGS.toArray(), 8);
			    		}
			    		if(SWDeploy_Write) {
			    			if(roleCriteria != null) {
				    			roleCriteria = roleCriteria.or(new Criteria(Column.getColumn("ConfigData", "CONFIG_ID"), SD_CONFIGS.toArray(), 8));
			    			} else {
				    			roleCriteria = new Criteria(Column.getColumn("ConfigData", "CONFIG_ID"), SD_CONFIGS.toArray(), 8);
			    			}
			    		}
			    		if(PatchMgmt_Write) {
			    			if(roleCriteria != null) {
				    			roleCriteria = roleCriteria.or(new Criteria(Column.getColumn("ConfigData", "CONFIG_ID"), PATCH_CONFIGS.toArray(), 8));
			    			} else {
				    			roleCriteria = new Criteria(Column.getColumn("ConfigData", "CONFIG_ID"), PATCH_CONFIGS.toArray(), 8);
			    			}
			    		}
			    		if(roleCriteria != null) {
		    				viewCriteria = viewCriteria.and(roleCriteria);
			    		}
		    		}
		    		selectQuery.setCriteria(viewCriteria);
					DMDataSetWrapper dataSetWrapper = DMDataSetWrapper.executeQuery(selectQuery);
					// The first column is checked for null before the aliased count is read and
					// cast to int.
					if(dataSetWrapper != null && dataSetWrapper.next()) {
						Object value = dataSetWrapper.getValue(1); 
						if(value != null) {
							int rteCount = (int) dataSetWrapper.getValue("rteConfigCount"); 
							if(rteCount > 0) {
								isRTEConfigExist = true;
							}
						}
					}
					return isRTEConfigExist;
				} catch (QueryConstructionException ex) {
					SyMLogger.error(logger, "CollectionUtil", sourceMethod, "QueryConstructionException while executing isYetToApplyConfigExist()", ex);
					return isRTEConfigExist;
				} catch (Exception ex) {
					SyMLogger.error(logger, "CollectionUtil", sourceMethod, "SQLException while executing isYetToApplyConfigExist()", ex);
					return isRTEConfigExist;
				}
			}
			return isRTEConfigExist;
		}
		
		/**
		 * Collects the config id of each configName entry in configDetails and drops the ids
		 * covered by read roles the user holds. Config id 110 is dropped with them when
		 * PatchMgmt_Read is held on PMP, Patch or VMP editions. Any ids left must pass
		 * configSpecificRoleCheck, or a DCAPIException with status UNAUTHORIZED is thrown.
		 */
		public static void configTypeFromUICheck(Map configFieldsMap, long loginId) throws Exception {

			ArrayList configDetailsList = (ArrayList) configFieldsMap.get("configDetails");
			List configIds=new ArrayList();
			// configDetails must be present and hold LinkedHashMap entries; a missing list or
			// another map type throws before any role is checked.
			for(int i=0; i<configDetailsList.size(); i++) {
	    		LinkedHashMap configDetailsMap = (LinkedHashMap) configDetailsList.get(i);
	    		Iterator it = configDetailsMap.entrySet().iterator();
	    		while(it.hasNext()) {
					Map.Entry entry = (Map.Entry) it.next();
					String mapKey = (String) entry.getKey();
					if (mapKey.equalsIgnoreCase("configName")) {
						String configName =(String)configDetailsMap.get(mapKey);
						Integer configId=new Integer(SYMConfigUtil.getConfigID(configName));
						configIds.add(configId);
						}
	    			}
	    		}
			if(DCCoreUserHandler.isUserInRole(loginId, "PatchMgmt_Read")) {
	    		configIds.removeAll(CollectionUtil.PATCH_CONFIGS);
	    		if(CustomerInfoUtil.isPMPOrPatchEdition() || CustomerInfoUtil.isVMPProduct()) {
	    			configIds.remove(Integer.valueOf(110));
	    		}
	    	}
	    	if(DCCoreUserHandler.isUserInRole(loginId, "SWDeploy_Read")) {
	    		configIds.removeAll(CollectionUtil.SD_CONFIGS);
	    	}
	    	if(DCCoreUserHandler.isUserInRole(loginId, "VulnerabilityMgmt_Read")) {
	    		configIds.removeAll(CollectionUtil.MC_CONFIGS);
	    	}
	    	if(DCCoreUserHandler.isUserInRole(loginId, "Configurations_Read")) {
	    		configIds.removeAll(CollectionUtil.COLLECTION_CONFIGS);
	    	}
	    	if (!configIds.isEmpty() && !configSpecificRoleCheck(configIds, loginId)) {
	    			logger.log(Level.SEVERE, "Login user is not authorized to modify this configuration with new config id");
	    		throw new DCAPIException(Response.Status.UNAUTHORIZED, DCAPIErrorCodes.UAC_UNAUTHORIZED, "dc.admin.apiexplorer_accessdenied", new String[]{});
			}
		}
		
		/**
		 * True only when every config id of the collection is the id named by the first
		 * configDetails entry, repeated any number of times. For example, collection ids [132,
		 * 132] with configName DISPLAY and configType Computer give true, while [132, 105] give
		 * false. Only the first configDetails entry is read.
		 */
		public static boolean isValidPayload(Map configFieldsMap, long collectionId) throws SyMException {
			ArrayList configDetailsList = (ArrayList) configFieldsMap.get("configDetails");
			new SYMConfigUtilCore();
	    	String configType = (String) configFieldsMap.get("configType");
	    	List<Integer> configIds = ConfigUtil.getConfigIds(Long.valueOf(collectionId));
	    	HashMap configDetail = (HashMap)configDetailsList.get(0);
			String configName = (String)configDetail.get("configName");
			int configId;
			// DISPLAY with a Computer config type is mapped straight to 132; every other name is
			// looked up through SYMConfigUtilCore.getConfigID.
			if((configName.equals("DISPLAY")) && (configType.equalsIgnoreCase("Computer"))) {
				configId=132;
			} else configId = SYMConfigUtilCore.getConfigID(configName);
	    	if(configIds.contains(configId)) {
	    		configIds.removeAll(Collections.singleton(configId));
	    		if(configIds.isEmpty()) {
	    			return true;
	    		}
	    	} else return false;
	    	return false;
		}
		
		/**
		 * Returns the CONFIG_ID of every FeatureCfgMapping row reached through the module's
		 * submodules and features. The list keeps the order of the rows and any repeated ids, and
		 * it is empty when the module has no mapped features.
		 */
		public static ArrayList getConfigIdsfromModule(Long moduleId) throws DataAccessException{
			ArrayList<Integer> configIds = new ArrayList<Integer>();
			SelectQuery selectQuery=new SelectQueryImpl(Table.getTable("UEMFeature"));
			Criteria moduleCriteria = new Criteria(Column.getColumn("DCUserSubModule","MODULE_ID"),moduleId,0);
			Join subModuleJoin = new Join("UEMFeature","DCUserSubModule",new Criteria(Column.getColumn("UEMFeature","SUBMODULE_ID"),Column.getColumn("DCUserSubModule","SUBMODULE_ID"),0),Join.INNER_JOIN);
			Join funcCfgJoin = new Join("UEMFeature","FeatureCfgMapping",new Criteria(Column.getColumn("UEMFeature","FEATURE_ID"),Column.getColumn("FeatureCfgMapping","FEATURE_ID"),0),Join.INNER_JOIN);
			selectQuery.addJoin(subModuleJoin);
			selectQuery.addJoin(funcCfgJoin);
			selectQuery.setCriteria(moduleCriteria);
			selectQuery.addSelectColumn(Column.getColumn("FeatureCfgMapping","CONFIG_ID"));
			selectQuery.addSelectColumn(Column.getColumn("FeatureCfgMapping","FEATURE_ID"));
			DataObject dobj = SyMUtil.getPersistence().get(selectQuery);
			if(!dobj.isEmpty()) {
			Iterator iterator = dobj.getRows("FeatureCfgMapping");
				while(iterator.hasNext()) {
					Row row = (Row) iterator.next();
					configIds.add((int)row.get("CONFIG_ID"));
				}
			} 
			return configIds;
		}
		
		/**
		 * Returns the config ids of every feature mapped to at least one of the login's role
		 * names. It is empty when no feature matches, and it may hold repeated ids when several
		 * features map to the same config.
		 */
		public static ArrayList getAccessibleConfigIds(Long loginId) throws DataAccessException{
			ArrayList<Integer> configIds = new ArrayList<Integer>();
			SelectQuery selectQuery=new SelectQueryImpl(Table.getTable("UEMFeature"));
			List rolenames = DMUserHandler.getRoleNameListForLoginUser(loginId);
			Criteria roleCriteria = new Criteria(Column.getColumn("AaaRole", "NAME"), rolenames.toArray(), 8);
			Join featureRoleJoin = new Join("UEMFeature","FeatureRoleMapping",new Criteria(Column.getColumn("UEMFeature", "FEATURE_ID"), Column.getColumn("FeatureRoleMapping", "FEATURE_ID"),0),Join.INNER_JOIN);
			Join featureCfgJoin = new Join("UEMFeature","FeatureCfgMapping",new Criteria(Column.getColumn("UEMFeature", "FEATURE_ID"), Column.getColumn("FeatureCfgMapping", "FEATURE_ID"),0),Join.INNER_JOIN);
			Join aaaRoleJoin = new Join("FeatureRoleMapping","AaaRole",new Criteria(Column.getColumn("FeatureRoleMapping", "ROLE_ID"), Column.getColumn("AaaRole", "ROLE_ID"),0),Join.INNER_JOIN);
			selectQuery.addJoin(featureRoleJoin);
			selectQuery.addJoin(featureCfgJoin);
			selectQuery.addJoin(aaaRoleJoin);
			selectQuery.setCriteria(roleCriteria);
			selectQuery.addSelectColumn(Column.getColumn("FeatureCfgMapping","CONFIG_ID"));
			selectQuery.addSelectColumn(Column.getColumn("FeatureCfgMapping","FEATURE_ID"));
			DataObject dobj = SyMUtil.getPersistence().get(selectQuery);
			if(!dobj.isEmpty()) {
			Iterator iterator = dobj.getRows("FeatureCfgMapping");
				while(iterator.hasNext()) {
					Row row = (Row) iterator.next();
					configIds.add((int)row.get("CONFIG_ID"));
				}
			} 
			return configIds;
		}
		
		/**
		 * Succeeds only when every id is in COLLECTION_CONFIGS and the user holds every role that
		 * is mapped to a feature of those ids. A single foreign id or a single missing role gives
		 * false. If no role is mapped to these ids at all, the result is true.
		 */
		public static boolean configSpecificRoleCheck(List configIds,long loginId) throws DataAccessException {

			if(!configIds.stream().allMatch(COLLECTION_CONFIGS::contains)){
				return Boolean.FALSE;
			}
			
			// Role names are compared as they are stored in AaaRole.NAME; a row whose name is not
			// in this list ends the check at once.
			List rolenames = DMUserHandler.getRoleNameListForLoginUser(loginId);

			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("UEMFeature"));
			Criteria configCriteria = new Criteria(Column.getColumn("FeatureCfgMapping", "CONFIG_ID"),configIds.toArray(), 8);
			Criteria funcCfgCriteria = new Criteria(Column.getColumn("UEMFeature", "FEATURE_ID"), Column.getColumn("FeatureCfgMapping", "FEATURE_ID"), 0);
			Criteria funcRoleCriteria = new Criteria(Column.getColumn("UEMFeature", "FEATURE_ID"), Column.getColumn("FeatureRoleMapping", "FEATURE_ID"), 0);
			selectQuery.setCriteria(configCriteria);
			selectQuery.addJoin(new Join("UEMFeature","FeatureCfgMapping",funcCfgCriteria,Join.INNER_JOIN));
			selectQuery.addJoin(new Join("UEMFeature","FeatureRoleMapping",funcRoleCriteria,Join.INNER_JOIN));
			selectQuery.addJoin(new Join("FeatureRoleMapping","AaaRole",new Criteria(Column.getColumn("FeatureRoleMapping", "ROLE_ID"), Column.getColumn("AaaRole", "ROLE_ID"),0),Join.INNER_JOIN));
			selectQuery.addSelectColumn(Column.getColumn("AaaRole", "ROLE_ID"));
			selectQuery.addSelectColumn(Column.getColumn("AaaRole", "NAME"));
			DataObject dobj = SyMUtil.getPersistence().get(selectQuery);
			if(!dobj.isEmpty()) {
				Iterator iterator = dobj.getRows("AaaRole");
				while(iterator.hasNext()) {
					Row row = (Row) iterator.next();
					if(!rolenames.contains(row.get("NAME"))) {
						return Boolean.FALSE;
					}
				}
			}
			return Boolean.TRUE;
		}
		
		/**
		 * Returns, without repeats, the collections in COLLECTION_STATE 2 or 3 that carry config
		 * id 171. It keeps only those whose DELETED_TIME passes comparison code 4 against a cutoff
		 * of the current time minus six 30-day months.
		 */
		public static List<Long> getCollectionIDsTOSkipCleanup() throws DataAccessException {
		
	        SelectQuery selectQuery = new SelectQueryImpl(new Table("Collection"));
	        selectQuery.addJoin(new Join("Collection", "CollectionDeleted", new Criteria(new Column("Collection", "COLLECTION_ID"), new Column("CollectionDeleted", "COLLECTION_ID"), 0), Join.INNER_JOIN));
			selectQuery.addJoin(new Join("Collection","CfgDataToCollection", new Criteria(new Column("Collection", "COLLECTION_ID"), new Column("CfgDataToCollection", "COLLECTION_ID"), 0), Join.INNER_JOIN));
			selectQuery.addJoin(new Join("CfgDataToCollection", "ConfigData", new Criteria(new Column("CfgDataToCollection", "CONFIG_DATA_ID"), new Column("ConfigData", "CONFIG_DATA_ID"), 0), Join.INNER_JOIN));
	        selectQuery.addSelectColumn(new Column("Collection", "COLLECTION_ID"));
	        Criteria collectionStateCriteria =new Criteria(new Column("Collection","COLLECTION_STATE"),new Object[]{Integer.valueOf(2),Integer.valueOf(3)},8);
	        Integer []ConfigIDs= {171};
			// 6 × 30 × 24 × 60 × 60 × 1000 = 15,552,000,000 ms. The values are long literals so
			// the product cannot overflow int.
			Long sixMonth = 6L* 30L * 24L * 60L * 60L * 1000L;
	        Long lastSixMonths=System.currentTimeMillis()-sixMonth;
	        Criteria greaterThanSixMonthCriteria =new Criteria(new Column("CollectionDeleted","DELETED_TIME"),lastSixMonths, 4);
	        Criteria configIDsIncludeCriteria =new Criteria(new Column("ConfigData","CONFIG_ID"),ConfigIDs,8);
	        Criteria criteria = collectionStateCriteria.and(configIDsIncludeCriteria.and(greaterThanSixMonthCriteria));
	        selectQuery.setCriteria(criteria);
	        selectQuery.setDistinct(true);
	        DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
	        Iterator<Row> itr =dataObject.getRows("Collection");
	        Long collectionID;
	        List collectionListToDelete = new ArrayList();
	        while(itr.hasNext())
	        {
	            Row collectionRow=itr.next();
	            collectionID=(Long)collectionRow.get("COLLECTION_ID");
	            collectionListToDelete.add(collectionID);
	            
	        }
	        return collectionListToDelete;
	    }
		
		 
		 /**
		  * Returns true, meaning the execution status is shown, unless three things are all true:
		  * the login does not manage all computers, the collection type is 2, and SystemParams has
		  * a showExecutionStatusForScopedTech row. In that case the technician scope check on the
		  * collection's creator decides. Any exception gives false.
		  */
		 public static Boolean canHideUserConfigExecutionStatus(Long collectionID){
			 boolean showExecutionStatus = Boolean.FALSE;
			 try {
			       // The SystemParams lookup is the last term of the && chain, so it runs only
			       // after the first two conditions have held.
			       Boolean needToValidate = !DCCoreUserHandler.isUserManagingAllComputers(ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID()) && CollectionUtil.getCollectionType(collectionID).intValue() == 2 && EcSelectQuery.PRE_DEF.checkIfAnyRowExists("SystemParams", (Consumer<CriteriaCreator<EcSelectQuery>>) (criteria -> {final CriteriaModifier modifier = (CriteriaModifier)criteria.where("PARAM_NAME").equal("showExecutionStatusForScopedTech");
			}), EcSelectDBOperation::getThroughPersistence);
					if(needToValidate) {
						Long configCreatedUser = SYMConfigUtil.getUserIDForCollection(collectionID);
						showExecutionStatus = SYMClientUtil.showActionLinkForTechinician(collectionID, configCreatedUser);
					}
					else {
						showExecutionStatus = Boolean.TRUE;
					}
			 }
			catch(Exception ex) {
			 
			 logger.log(Level.SEVERE, "Exception while validating execution status is visible", ex);
			 }
			// A false result is logged whether it came from the scope check or from an exception.
			if(!showExecutionStatus) {
				logger.log(Level.INFO, "User Config ExecutionStatus is Not Applicable");
			}
			return showExecutionStatus;
			}
		
}
