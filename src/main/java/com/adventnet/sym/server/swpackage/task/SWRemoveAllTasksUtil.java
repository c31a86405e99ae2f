/*
 * Removes everything tied to one software package: user-defined templates, group associations,
 * configurations and trashed configurations, run as a scheduled job. deleteAllTasks drives the
 * steps in a fixed order and writes a progress flag to the SdParams table before and after them.
 * Each step reads its rows through SWPackageHandler or SWPublishPkgHandler, narrows them to the
 * caller's own rows when needed, and passes the resulting ID map to a service. The steps share the
 * oneLineLogData object, adding a result key each, and deleteAllTasks logs it once at the end.
 */
package com.adventnet.sym.server.swpackage.task;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.swpackage.SWPackageHandler;
import com.adventnet.sym.server.swpackage.SWPublishPkgHandler;
import com.adventnet.sym.server.util.SyMUtil;
import com.adventnet.sym.webclient.common.SYMClientUtil;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.configuration.api.v1.service.ConfigService;
import com.me.dc.configuration.api.v1.service.ConfigTrashService;
import com.me.dc.configuration.api.v1.util.ConfigurationUtil;
import com.me.dc.softwaredeployment.api.v1.service.SSPService;
import com.me.dc.softwaredeployment.api.v1.util.PackageUtil;
import com.me.dc.uac.api.v1.model.DCUser;
import com.me.devicemanagement.framework.server.logger.seconelinelogger.SecurityOneLineLogger;
import com.me.devicemanagement.framework.server.scheduler.SchedulerExecutionInterface;

import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.Response;

import org.json.simple.JSONObject;

public class SWRemoveAllTasksUtil implements SchedulerExecutionInterface
{

  	/**
  	 * Values stored in PARAM_VALUE of the package's SdParams row: IN_PROGRESS while the steps run,
  	 * then SUCCESS or FAILED.
  	 */
  	public static final int SUCCESS = 0;
    public static final int IN_PROGRESS = 1;
    public static final int FAILED = 2;
    
    /**
     * Each instance creates its own service objects; the step methods use them and hold no other
     * shared state besides isMsp and oneLineLogData.
     */
    private ConfigTrashService trashService = new ConfigTrashService();
    private SSPService sspService = new SSPService();
    private ConfigService cfgService = new ConfigService();
    private static Logger swDeployLogger = Logger.getLogger("SWDeploymentLogger");
   
    SWPackageHandler handler = new SWPackageHandler();
    /**
     * Read once when the instance is built; every step passes false to its handler lookup when
     * this is true and true otherwise.
     */
    private boolean isMsp = CustomerInfoUtil.getInstance().isMSP();
    /**
     * Collects result keys from every step and is logged in the finally block of deleteAllTasks;
     * it is not reset between calls on the same instance.
     */
    JSONObject oneLineLogData = new JSONObject();
    
    @Override
	public void executeTask(Properties props) {
	
        try {
        	deleteAllTasks(props);
            
        } catch (Exception ex) {
        	swDeployLogger.log(Level.WARNING, "Caught exception while executing in scheduler", ex);
        }
    }
    
    /**
     * pkgProps must hold Long values under swPackageId and customerID and a DCUser under dcUser; a
     * missing ID fails on unboxing before the try, so no status row is written.
     */
    public HashMap deleteAllTasks(Properties pkgProps) throws DataAccessException   
    {
    	HashMap returnMap = new HashMap<>();
    	long swPackageId = (Long) pkgProps.get("swPackageId");
    	long customerID = (Long) pkgProps.get("customerID");
    	DCUser dcUser = (DCUser) pkgProps.get("dcUser");
    	// For package 42 the flag row is named "42_IS_ALL_TASKS_DELETED".
    	String paramName = swPackageId + "_IS_ALL_TASKS_DELETED";
    	String loggerAction="Remove_All_Tasks_Associated";
    	try
    	{
    		// Marked IN_PROGRESS first so a reader of SdParams can see the job is running before
    		// any deletion starts.
    		updateDeletionStatus(swPackageId, paramName, IN_PROGRESS);
    		
    		oneLineLogData.put("PACKAGE_ID", swPackageId);
    		oneLineLogData.put("DELETE_ALL_TASKS_INITIATED", "Yes");
    		oneLineLogData.put("CUSTOMER_ID", customerID);
    		   		
    		// Each step throws DCAPIException on failure, so a failing step skips all later ones
    		// and the catch records FAILED.
    		deleteAssociatedTemplates(swPackageId, customerID, dcUser);
    		
    		deleteAssociatedGrps(swPackageId, customerID, dcUser);
    		
    		deleteAssociatedConfigs(swPackageId, customerID, dcUser);   

    		// Runs after deleteAssociatedConfigs, so its lookup of trashed configurations happens
    		// after that step's move to trash.
    		deleteAssociatedTrash(swPackageId, customerID, dcUser);
    		
    		updateDeletionStatus(swPackageId, paramName, SUCCESS);
    		
    		oneLineLogData.put("REMARKS", "SUCCESS");
    		
    		// On success the status is the string "success"; on failure it is the integer -1, so
    		// callers must not assume one type.
    		returnMap.put("status", "success");
    	}   
    	catch(Exception ex)
    	{
    		// If this write itself fails, its DataAccessException leaves the method after the
    		// finally block has logged.
    		updateDeletionStatus(swPackageId, paramName, FAILED);
    		returnMap.put("status", -1);
    		swDeployLogger.log(Level.SEVERE, "Exception while deleting associated tasks in scheduler for package id: " + swPackageId, ex);
    		oneLineLogData.put("REMARKS", "Failed due to : " +  ex.getMessage());
    	}
    	finally
        {
    	 
    		// Runs on both paths, so the log entry holds whatever step keys were set before
    		// success or failure.
    		SecurityOneLineLogger.log("Software_Deploy",loggerAction,oneLineLogData,Level.INFO);
        }
    	return returnMap;
    }
    
    /**
     * Upserts one SdParams row keyed by PARAM_NAME: inserts a new row when none matches, otherwise
     * changes the first matching row.
     */
    public void updateDeletionStatus(Long swPackageId, String paramName, int paramValue) throws DataAccessException
    {
    	DataObject deletionStatusDO = null;
    	try 
        {
    		String baseTableName = "SdParams";
            final Table baseTable = Table.getTable(baseTableName);
            final SelectQuery query = (SelectQuery) new SelectQueryImpl(baseTable);
            final Criteria cri = new Criteria(new Column("SdParams", "PARAM_NAME"), (Object)paramName, QueryConstants.EQUAL);
            query.setCriteria(cri);
            // Only SD_PARAM_ID is fetched; the existence test needs nothing more.
            query.addSelectColumn(Column.getColumn("SdParams", "SD_PARAM_ID"));
            deletionStatusDO= SyMUtil.getPersistence().get(query);
            if(deletionStatusDO.isEmpty())
            {
            	// A new, empty DataObject is used for the insert because the query result holds no
            	// rows to extend.
            	DataObject newStatusDO = SyMUtil.getPersistence().constructDataObject();
            	Row deletionStatusRow = new Row("SdParams");
            	deletionStatusRow.set("PARAM_NAME", paramName);
            	deletionStatusRow.set("PARAM_VALUE", paramValue);
				newStatusDO.addRow(deletionStatusRow);
				SyMUtil.getPersistence().add(newStatusDO);
            }
            else
            {
            	// Only the first matching row is updated if several share the name.
            	Row deletionStatusRow =deletionStatusDO.getFirstRow("SdParams");
            	deletionStatusRow.set("PARAM_NAME", paramName);
            	deletionStatusRow.set("PARAM_VALUE", paramValue);
            	deletionStatusDO.updateRow(deletionStatusRow);
            	SyMUtil.getPersistence().update(deletionStatusDO);
            }
        } 
        catch (final DataAccessException ex) 
        {
        	// Logged and rethrown so deleteAllTasks sees the failure.
        	swDeployLogger.log(Level.WARNING, "Exception in updating creation status in DeletionSummary for packageid : "+ swPackageId, ex);
            throw ex;
        }
    }

    /**
     * Finds the groups the package is published to and disassociates it from all of them in one
     * service call.
     */
    public void deleteAssociatedGrps(Long swPackageId, Long customerID, DCUser dcUser) throws DCAPIException  
    {
    	try 
        { 
    		DataObject associatedGroupDO;
    		if(isMsp)
    		{
    			associatedGroupDO = new SWPublishPkgHandler().isPkgPublished(swPackageId, false); 
    		}
    		else
    		{
    			associatedGroupDO = new SWPublishPkgHandler().isPkgPublished(swPackageId, true);
    		}                               
            // The returned map is handed to the service unchanged; only its collectionIds list is
            // checked here.
            HashMap publishMap = PackageUtil.getAssociatedGrpCollectionIds(swPackageId, associatedGroupDO);
            List<String> arrayList = (List<String>) publishMap.get("collectionIds");
            // No collections means no service call and no GROUPS_DISASSOCIATION key in the log.
            if(!arrayList.isEmpty())
            {
            	sspService.multipleDisassociatePackage(publishMap,customerID,dcUser);
            	oneLineLogData.put("GROUPS_DISASSOCIATION", "SUCCESS");
            }
        } 
        catch (final Exception ex) 
        {
        	swDeployLogger.log(Level.SEVERE, "Exception while deleting associated groups",
                    ex);
	        oneLineLogData.put("GROUPS_DISASSOCIATION", "FAILED due to: " +  ex.getMessage());
	        // Any failure, including from the lookup, is rethrown as a generic internal-error
	        // DCAPIException after the real message is logged.
	        throw new DCAPIException(Response.Status.BAD_REQUEST, DCAPIErrorCodes.SW_INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error",  new String[0]);
        }
    }
   
    /**
     * Deletes user-defined templates built on the package, limited to the caller's own templates
     * when the caller is neither admin nor under task sharing.
     */
    public void deleteAssociatedTemplates(Long swPackageId, Long customerID, DCUser dcUser) throws DCAPIException 
    {
		boolean isAdmin = dcUser.isAdminUser();
		// With task sharing on, a non-admin sees the full unfiltered set of templates.
		boolean isDataSharingOn = SYMClientUtil.getTaskSharingSetting();
		long dcUserId = dcUser.getUserID();
	
		try {
			
			DataObject associatedTemplateDO;
			if (isMsp) {
				associatedTemplateDO = handler.isConfigUserTemplateDefinedDO(swPackageId, false);
			} else {
				associatedTemplateDO = handler.isConfigUserTemplateDefinedDO(swPackageId, true);
			}
			// Keeps only CollectionTemplate rows mapped to this user in DCUsersCollectionMapping,
			// e.g. user 7 keeps rows whose DC_USER_ID is 7.
			if (!isAdmin && !isDataSharingOn) {
				Criteria addUserCrit = new Criteria(
						new Column("DCUsersCollectionMapping", "DC_USER_ID"), dcUserId, QueryConstants.EQUAL);
				associatedTemplateDO = associatedTemplateDO.getDataObject("CollectionTemplate",
						addUserCrit);
			}
			HashMap templateMap = PackageUtil.getAssociatedTemplateIds(associatedTemplateDO,true, dcUser);
			List<Long> arrayList = (List<Long>) templateMap.get("templateIds");
			if (!arrayList.isEmpty()) {
				// The flag is added to the same map passed to deleteUserDefTemplate, so it travels
				// with the template IDs.
				templateMap.put("isOtherUserValidation", true);
				cfgService.deleteUserDefTemplate(templateMap, dcUser, customerID);
				oneLineLogData.put("TEMPLATE_DELETION", "SUCCESS");
			}
		} catch (final Exception ex) {
			swDeployLogger.log(Level.SEVERE, "Exception while deleting associated templates", ex);
			oneLineLogData.put("TEMPLATE_DELETION", "FAILED due to: " + ex.getMessage());
			throw new DCAPIException(Response.Status.BAD_REQUEST, DCAPIErrorCodes.SW_INTERNAL_ERROR,
					"dc.mdm.db.agent.location.error_msg.internal_error", new String[0]);
		}
	} 
       
    /**
     * Moves configurations that use the package to the trash, with the same admin and task-sharing
     * filter as the template step but on the Collection table.
     */
    public void deleteAssociatedConfigs(Long swPackageId, Long customerID, DCUser dcUser) throws DCAPIException
    {
    	boolean isAdmin = dcUser.isAdminUser();
		boolean isDataSharingOn = SYMClientUtil.getTaskSharingSetting();
		long dcUserId = dcUser.getUserID();
	
		try {
			
			DataObject associatedConfigDO;
			if (isMsp) {
				associatedConfigDO = handler.isConfigDefinedDO(swPackageId, false);
			} else {
				associatedConfigDO = handler.isConfigDefinedDO(swPackageId, true);
			}
			if (!isAdmin && !isDataSharingOn) {
				Criteria addUserCrit = new Criteria(
						new Column("DCUsersCollectionMapping", "DC_USER_ID"), dcUserId, QueryConstants.EQUAL);
				associatedConfigDO = associatedConfigDO.getDataObject("Collection",
						addUserCrit);
			}
			HashMap collectionIdMap = PackageUtil.getAssociatedCollectionIds(associatedConfigDO);
			List<Long> arrayList = (List<Long>) collectionIdMap.get("collectionIds");
			if (!arrayList.isEmpty()) {
				// Both access checks run before the move; if either throws, the catch below ends
				// the step and nothing is moved.
				ConfigurationUtil.isMultipleCollectionAccesibleToTechScope(collectionIdMap, dcUser);
				ConfigurationUtil.isMultipleCollectionAccesibleToTechRole(collectionIdMap, dcUser);
				trashService.moveToTrash(collectionIdMap, dcUser, customerID);
				oneLineLogData.put("CONFIGURATION_DELETION", "SUCCESS");
			}
		} catch (final Exception ex) {
			swDeployLogger.log(Level.SEVERE, "Exception while deleting associated configs", ex);
			oneLineLogData.put("CONFIGURATION_DELETION", "FAILED due to: " + ex.getMessage());
			throw new DCAPIException(Response.Status.BAD_REQUEST, DCAPIErrorCodes.SW_INTERNAL_ERROR,
					"dc.mdm.db.agent.location.error_msg.internal_error", new String[0]);
		}
    }
    
    /**
     * Permanently removes trashed configurations that use the package, filtered and access-checked
     * in the same way as deleteAssociatedConfigs.
     */
    public void deleteAssociatedTrash(Long swPackageId, Long customerID, DCUser dcUser) throws DCAPIException 
    {
    	boolean isAdmin = dcUser.isAdminUser();
		boolean isDataSharingOn = SYMClientUtil.getTaskSharingSetting();
		long dcUserId = dcUser.getUserID();
	
		try {
			
			DataObject associatedConfigInTrashDO;
			if (isMsp) {
				associatedConfigInTrashDO = handler.isHasTrashedConfigDO(swPackageId, false);
			} else {
				associatedConfigInTrashDO = handler.isHasTrashedConfigDO(swPackageId, true);
			}
			if (!isAdmin && !isDataSharingOn) {
				Criteria addUserCrit = new Criteria(
						new Column("DCUsersCollectionMapping", "DC_USER_ID"), dcUserId, QueryConstants.EQUAL);
				associatedConfigInTrashDO = associatedConfigInTrashDO.getDataObject("Collection",
						addUserCrit);
			}
			HashMap collectionIdMapInTrash = PackageUtil.getAssociatedCollectionIdsInTrash(associatedConfigInTrashDO);
			List<Long> arrayList = (List<Long>) collectionIdMapInTrash.get("collectionIds");
			// An empty list leaves the log without a TRASH_DELETION key, which marks the step as
			// having had nothing to delete.
			if (!arrayList.isEmpty()) {
				ConfigurationUtil.isMultipleCollectionAccesibleToTechScope(collectionIdMapInTrash, dcUser);
				ConfigurationUtil.isMultipleCollectionAccesibleToTechRole(collectionIdMapInTrash, dcUser);
				trashService.deleteFromTrash(collectionIdMapInTrash, dcUser, customerID);
				oneLineLogData.put("TRASH_DELETION", "SUCCESS");
			}
		} catch (final Exception ex) {
			swDeployLogger.log(Level.SEVERE, "Exception while deleting associated trash", ex);
			oneLineLogData.put("TRASH_DELETION", "FAILED due to: " + ex.getMessage());
			throw new DCAPIException(Response.Status.BAD_REQUEST, DCAPIErrorCodes.SW_INTERNAL_ERROR,
					"dc.mdm.db.agent.location.error_msg.internal_error", new String[0]);
		}
    	
    }
   
}
