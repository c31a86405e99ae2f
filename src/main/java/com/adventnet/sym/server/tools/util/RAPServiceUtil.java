/*
 * Switches the server's feature surface between a restricted RAP configuration and the full
 * product. It does this by rewriting agent and post-install settings, toggling advanced search
 * visibility, rebuilding the DCUserModuleExtn module table, remapping user roles, adding or
 * removing the branch office filter column, and registering or removing listeners. The class holds
 * no instance state, and each public method is a separate entry point whose order the caller
 * chooses. The methods come mostly in opposite pairs. Most of them catch and log their checked
 * persistence or SyMException failures instead of throwing, so a caller cannot tell from the
 * return whether a step worked.
 */
package com.adventnet.sym.server.tools.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.DCLicenseHandler;
import com.adventnet.sym.server.admin.SoMHandler;
import com.adventnet.sym.server.agent.AgentUtil;
import com.adventnet.sym.server.msi.MSTLogHandler;
import com.adventnet.sym.server.tools.RAPDiscoveryTaskExecutor;
import com.adventnet.sym.server.util.AgentSettingsUtil;
import com.me.dc.server.factory.SoMApiFactoryProvider;
import com.me.dc.tools.util.RAPUserHandler;
import com.me.devicemanagement.framework.server.admin.DomainHandler;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.common.DMApplicationHandler;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.ems.report.PersistenceUtil;
import com.me.ems.report.ReportException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Every method reads only the two static fields below and external handlers, so any instance
 * behaves the same as any other.
 */
public class RAPServiceUtil {
	
	/**
	 * Shared with any subclass because it is protected and static; all log output goes to the
	 * "ToolsLogger" logger.
	 */
	protected static Logger logger = Logger.getLogger("ToolsLogger");
	/**
	 * Used as a log prefix; for example, String.format("%s::%s - ", sourceClass,
	 * "startDiscoveryTask") gives "RAPServiceUtil::startDiscoveryTask - ".
	 */
	private static String sourceClass = RAPServiceUtil.class.getSimpleName();
	
	/**
     * Method used to modify agent settings
     *
     */
	public void modifyAgentSettings(String mode) {
		// Each helper catches its own exception, so a failure while writing the agent settings
		// does not stop the post-install settings from being written.
		agentSettings(mode);
		postAgentSettings(mode);
	}
	
	/**
	 * Builds one Properties set and writes it with a single addOrUpdateAgentSettings call for the
	 * current customer; exceptions of any kind are logged and swallowed.
	 */
	private void agentSettings(String mode){
		try {
            final Properties agentProps = new Properties();
            agentProps.setProperty("SHOW_AGENT_TRAYICON", "true");
            agentProps.setProperty("SHOW_SERVER_DETAILS", "true");
            // Only the exact string "reset" yields "true"; any other mode, including null, hides
            // these menus, because "reset".equals(null) is false.
            String status = "reset".equals(mode) ? "true" : "false";
            agentProps.setProperty("SHOW_SSP_MENU", status);
            agentProps.setProperty("SHOW_PATCH_MENU", status);
            agentProps.setProperty("SHOW_INV_MENU", status);
            agentProps.setProperty("LAUNCH_SDP", status);
            agentProps.setProperty("SHOW_WELCOME_MESSAGE", status);
            agentProps.setProperty("SHOW_USER_LOGON_MENU", status);
            agentProps.setProperty("SHOW_SEND_REQ_MENU", status);
            agentProps.setProperty("SHOW_PROHIBITED_SW_MENU", status);
            // When isSAS() is true these two keys are left out of the Properties, so their stored
            // values stay as they were.
            if (!CustomerInfoUtil.isSAS()) {
                agentProps.setProperty("SHOW_CONFIG_MENU", status);
                agentProps.setProperty("SHOW_BALLOON", status);
            }
            Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
            // put is used instead of setProperty, so CUSTOMER_ID is stored as a Long object rather
            // than a String.
            agentProps.put("CUSTOMER_ID",customerId);
            AgentSettingsUtil.addOrUpdateAgentSettings(agentProps);
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while modifying the agent settings", ex);
        }
	}
	
	/**
	 * Only SyMException is caught here, so a runtime exception from these calls reaches
	 * modifyAgentSettings and its caller.
	 */
	private void postAgentSettings(String mode){
		try{
			String status = "reset".equals(mode) ? "true" : "false";
            Properties postProps = new Properties();
            postProps.setProperty("PATCH_SCAN", status);
            postProps.setProperty("INVENTORY_SCAN", status);
            Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
            postProps.put("CUSTOMER_ID", customerId);
            AgentSettingsUtil.addOrUpdateAgentPostInstSettings(postProps);
            // The XML is generated after the post-install settings are saved, so it reflects the
            // values written just above.
            SoMApiFactoryProvider.getDcMetaDataAPI().generateAgentSettingsXML(customerId);
        } catch (SyMException ex) {
            logger.log(Level.SEVERE, "Exception while modifying the agent post-install settings", ex);
        }
	}
	
	/**
     * Used to hide the advanced search parameters
     */
	public void hideAdvSearchParams() {
		try {
			setAdvSearchParams(false);
		} catch (DataAccessException ex) {
			logger.log(Level.SEVERE, "Exception while hiding advanced search params",ex );
		}
    }
	
	/**
     * Used to show the advanced search parameters
     */
	public void showAdvSearchParams() {
		try {
			setAdvSearchParams(true);
		} catch (DataAccessException ex) {
			logger.log(Level.SEVERE, "Exception while showing advanced search params",ex );
		}
	}
	
	/**
	 * Sets the visibility 'IS_VISIBLE' in Advanced Search
	 * @throws DataAccessException
	 */
	private void setAdvSearchParams(boolean status) throws DataAccessException {
		// Loads the SearchParams rows whose role, through the AaaRole join, is in the list from
		// getIncludeRoleList, then writes status into IS_VISIBLE on each one.
		SelectQuery paramQuery = new SelectQueryImpl(Table.getTable("SearchParams"));
		Join aaaRoleJoin = new Join("SearchParams", "AaaRole", new String[] { "ROLE_ID" }, new String[] { "ROLE_ID" },
				2);
		// The role IDs from getIncludeRoleList become an array for the criteria; if that list is
		// empty because of a lookup failure, no role can match.
		Criteria roleCrit = new Criteria(new Column("AaaRole", "ROLE_ID"), getIncludeRoleList().toArray(), 9);
		paramQuery.addJoin(aaaRoleJoin);
		paramQuery.setCriteria(roleCrit);
		paramQuery.addSelectColumn(new Column("SearchParams", "*"));
		paramQuery.addSelectColumn(Column.getColumn("AaaRole", "*"));

		Persistence persistenceAPI = SyMUtil.getPersistence();
		DataObject dobj = persistenceAPI.get(paramQuery);
		// When no row matches, nothing is written and the method returns quietly.
		if (!dobj.isEmpty()) {
			Iterator itr = dobj.getRows("SearchParams");
			while (itr.hasNext()) {
				Row roww = (Row) itr.next();
				roww.set("IS_VISIBLE", status);
				dobj.updateRow(roww);
				// persistenceAPI.update(dobj) runs inside the loop, so it is called once for each
				// SearchParams row with the whole DataObject.
				persistenceAPI.update(dobj);
			}
		}
	}
    
    /**
     * Used to retrieve the list of roles in order to show/hide the
     * advanced search params
     */
    private List getIncludeRoleList() {
    	// A raw List of ROLE_ID values, one for each UMModule row that joins both DCUserModuleExtn
    	// and AaaRole; the same ID can appear more than once.
    	List list = new ArrayList();
    	try{
			SelectQuery query = new SelectQueryImpl(Table.getTable("UMModule"));
		
            Join dcUserModuleExtn = new Join("UMModule", "DCUserModuleExtn", new String[] { "DC_MODULE_ID" },
            		new String[] { "MODULE_ID" }, 2);
            Join aaaRole = new Join("UMModule", "AaaRole", new String[] { "ROLE_ID" }, new String[] { "ROLE_ID" },
            		2);
            query.addJoin(dcUserModuleExtn);
            query.addJoin(aaaRole);
            query.addSelectColumn(new Column(null, "*"));

            DataObject dataObj = SyMUtil.getPersistence().get(query);
            if (!dataObj.isEmpty()) {
                Iterator itr = dataObj.getRows("UMModule");
                while (itr.hasNext()) {
                    Row row = (Row) itr.next();
                    list.add(row.get("ROLE_ID"));
                }                
            }
		
    	} catch (DataAccessException ex) {
    		logger.log(Level.SEVERE, "Exception while including RAP roles list",ex );
    }
    	return list;
    }
    
    /**
     * Populate all modules of Dc in dcuserextnmodule table
     */
    public void populateAllUserModules(){
    	final String sourceMethod = String.format("%s::%s - ",sourceClass,"populateAllUserModules");
    	logger.log(Level.INFO, "{0}The DMApplicationStatus for MDM is set to true. " +
    						"All DC modules from dcmodule is to be populated in extn table",sourceMethod );
    	try {
            // If this update throws, setDCModulesInExtn is skipped, because both calls share one
            // try block.
            setMDMDMApplication(true);
            DMApplicationHandler.setDCModulesInExtn();
        } catch (DataAccessException ex) {
            logger.log(Level.SEVERE, "Exception while populating all modules of DC",ex );
        }
    }
    
    /**
     * Drop all modules except the RAP modules and the Framework modules in dcuserextnmodule table
     */
    public void retainOnlyRAPUserModules(){
    	final String sourceMethod = String.format("%s::%s - ",sourceClass,"retainOnlyRAPUserModules");
    	logger.log(Level.INFO, "{0} The DMApplicationStatus for MDM is not set to false. " +
				"Only SoM, Settings, Tools, ModernMgmt Enrollment, ModernMgmt RemoteControl and RDS modules from dcmodule is to be retained in extn table", sourceMethod);
    	try {
             // Sets the MDM application status to true, the same as populateAllUserModules does.
             setMDMDMApplication(true);
             //delete all the modules from dcuserextnmodule
             SyMUtil.getPersistence().delete(new Criteria(Column.getColumn("DCUserModuleExtn", "MODULE_ID"), null, 1));            
            // The delete above runs before this query. If the query or the later update throws,
            // the extension table stays as the delete left it, and the error is only logged.
            SelectQuery sq = new SelectQueryImpl(Table.getTable("DMApplication"));
            final Join dmaplnToModRel =  new Join("DMApplication", "DMApplnToDCUserModRel", new String [] {"DMAPPLICATION_ID"}, new String[]{"DMAPPLICATION_ID"}, 2);
            sq.addJoin(dmaplnToModRel);
            final Join dcUserModJoin =  new Join("DMApplnToDCUserModRel", "DCUserModule", new String [] {"DC_MODULE_ID"}, new String[]{"MODULE_ID"}, 2);
            sq.addJoin(dcUserModJoin);
            sq.addSelectColumn(Column.getColumn("DCUserModule", "MODULE_ID"));
            // Selects modules that belong to the "Framework" application or whose MODULE_NAME is
            // in getRAPModules; the or keeps both sets.
            Criteria crit = new Criteria(Column.getColumn("DMApplication", "DMAPPLICATION_NAME"), "Framework", 0);      
            final Criteria rapModcrit = new Criteria(Column.getColumn("DCUserModule", "MODULE_NAME"), getRAPModules().toArray(), 8);  
            crit = crit.or(rapModcrit);
            sq.setCriteria(crit);            
            final DataObject dObj = SyMUtil.getPersistence().get(sq);
            // A new, empty DataObject gathers one DCUserModuleExtn row for each selected module,
            // and a single update call writes them all.
            final DataObject extObj = SyMUtil.getPersistence().constructDataObject();
            if(!dObj.isEmpty()){
                Iterator rows = dObj.getRows("DCUserModule");
                while(rows.hasNext()){
                    final Row dcRow = (Row) rows.next();
                    final Row extRow = new Row("DCUserModuleExtn");
                    extRow.set("MODULE_ID" ,dcRow.get("MODULE_ID") );
                    extObj.addRow(extRow);
                    logger.log(Level.INFO, dcRow.get("MODULE_ID").toString());
                }
                SyMUtil.getPersistence().update(extObj);
                logger.log(Level.INFO, "{0}Modules added successfully", sourceMethod);
        }
        } catch (DataAccessException ex) {
            logger.log(Level.SEVERE, "Exception while populating only RAP user modules",ex );
        }
    }
    
    /**
     * Method to provide the list of modules for RAP
     */
    private List<String> getRAPModules(){
    	// Names must match DCUserModule.MODULE_NAME exactly to be kept by
    	// retainOnlyRAPUserModules; the list always holds these eight entries.
    	List<String> list = new ArrayList<String>();
    	list.add("SOM");
    	list.add("Settings");
    	list.add("Tools");
    	list.add("RDS");
        list.add("Integration");
    	list.add("ModernMgmt Enrollment");
    	list.add("ModernMgmt Remote Control");
        list.add("ModernMgmt Deprovision");
    	return list;
    }
    
    /**
     * Sets the status DMApplication for MDM
     * @throws DataAccessException
     */
    private void setMDMDMApplication(Boolean state)throws DataAccessException{
    	UpdateQuery dmApplicationUpdateQuery = new UpdateQueryImpl("DMApplication");
        // Uses a bulk UpdateQuery on the DMApplication rows named "MDM", so no rows are loaded; if
        // no row has that name, nothing changes.
        final Criteria mobileStateCrit = new Criteria(new Column("DMApplication", "DMAPPLICATION_NAME"), "MDM",0,false);
        dmApplicationUpdateQuery.setCriteria(mobileStateCrit);
        dmApplicationUpdateQuery.setUpdateColumn("DMAPPLICATION_STATUS", state);
        SyMUtil.getPersistence().update(dmApplicationUpdateQuery);
    }
    
    /**
     * Method to add RO branch office name to advanced filter
     */
    public void addROToAdvFilter(String viewName){
    	final String sourceMethod = String.format("%s::%s - ",sourceClass,"addROToAdvFilter");
    	try{                
                // Finds the COLUMN_ID of BRANCH_OFFICE_NAME under the FilterCriteria module and
                // the SoM sub-module by joining CRModule, CRSubModule and CRColumns.
                final SelectQuery moduleQuery=new SelectQueryImpl(Table.getTable("CRModule"));                
                moduleQuery.addSelectColumn(Column.getColumn(null,"*"));
                final Join subModuleJoin =  new Join("CRModule", "CRSubModule", new String [] {"MODULE_ID"}, new String[]{"MODULE_ID"}, 2);   
                moduleQuery.addJoin(subModuleJoin);
                final Join crColJoin =  new Join("CRSubModule", "CRColumns", new String [] {"SUB_MODULE_ID"}, new String[]{"SUB_MODULE_ID"}, 2);   
                moduleQuery.addJoin(crColJoin);
                Criteria modCri = new Criteria(Column.getColumn("CRModule", "MODULE_NAME"),"FilterCriteria",0);
                modCri = modCri.and(new Criteria(Column.getColumn("CRSubModule", "SUB_MODULE_NAME"),"SoM",0));
                modCri = modCri.and(new Criteria(Column.getColumn("CRColumns", "COLUMN_NAME"),"BRANCH_OFFICE_NAME",0));
                moduleQuery.setCriteria(modCri);
                final DataObject moduleDO = SyMUtil.getPersistence().get(moduleQuery);
                // getRow returns the first CRColumns row. If no column matched, colRow is null and
                // the next line throws a NullPointerException, which the catch below does not
                // cover.
                final Row colRow = moduleDO.getRow("CRColumns");
                final Long columnId = (Long) colRow.get("COLUMN_ID");
                
                // The view name is resolved to its VIEW_ID; a failed lookup raises
                // ReportException, which is logged.
                final Integer viewId = PersistenceUtil.getViewId(viewName);
                SelectQueryImpl relQuery = new SelectQueryImpl(Table.getTable("ViewToCRColumnsRel"));
                relQuery.addSelectColumn(Column.getColumn(null,"*"));
                Criteria relCri = new Criteria(Column.getColumn("ViewToCRColumnsRel", "VIEW_ID"), viewId,0);
                relCri = relCri.and(new Criteria(Column.getColumn("ViewToCRColumnsRel", "COLUMN_ID"), columnId,0));
                relQuery.setCriteria(relCri);
                final DataObject relDO = SyMUtil.getPersistence().get(relQuery);
                // Checking for an existing VIEW_ID and COLUMN_ID pair makes repeated calls add the
                // relation only once.
                Row relRow = relDO.getRow("ViewToCRColumnsRel");
                //Add the row only if it does not exist yet
                if (relRow == null) {
                	relRow = new Row("ViewToCRColumnsRel");
                    relRow.set("VIEW_ID", viewId);
                    relRow.set("COLUMN_ID", columnId);
                    relDO.addRow(relRow);
                    SyMUtil.getPersistence().add(relDO);
                }else {                	
                	logger.log(Level.INFO, "{0}RO already added to advanced filter", sourceMethod);                	
                }
                
            } catch (DataAccessException | ReportException e) {
                logger.log(Level.SEVERE, "Exception while adding RO to advanced filter",e );
            }
    }
    
    /**
     * Method to remove RO branch office name from advanced filter
     */
    public void removeROFromAdvFilter(String viewName){
    	final String sourceMethod = String.format("%s::%s - ",sourceClass,"removeROFromAdvFilter");
        try {
        	// Loads every ViewToCRColumnsRel row for this view whose joined column is
        	// BRANCH_OFFICE_NAME, so the relations for other columns are left alone.
        	final Integer viewId = PersistenceUtil.getViewId(viewName);
            final SelectQueryImpl selectQuery = new SelectQueryImpl(Table.getTable("ViewToCRColumnsRel"));
            selectQuery.addSelectColumn(Column.getColumn(null, "*"));
            final Join crColJoin = new Join("ViewToCRColumnsRel", "CRColumns", new String[]{"COLUMN_ID"}, new String[]{"COLUMN_ID"}, 2);
            selectQuery.addJoin(crColJoin);
            Criteria cri = new Criteria(Column.getColumn("ViewToCRColumnsRel", "VIEW_ID"), viewId, 0);
            cri = cri.and(new Criteria(Column.getColumn("CRColumns", "COLUMN_NAME"), new Object[] {"BRANCH_OFFICE_NAME"}, 8));
            selectQuery.setCriteria(cri);
            final DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
            // A null criteria marks all loaded ViewToCRColumnsRel rows for deletion; these are
            // only the matching rows, and update then removes them from the database.
            dataObject.deleteRows("ViewToCRColumnsRel", (Criteria) null);
            SyMUtil.getPersistence().update(dataObject);
            // This message is logged even when no relation existed and nothing was deleted.
            logger.log(Level.INFO, "{0}Deleted Custom Group criteria from Advanced filter of {1}", new Object[]{sourceMethod, viewName});
        } catch (DataAccessException | ReportException ex) {
        	logger.log(Level.SEVERE,  sourceMethod + "Exception while removing CG from advanced filter", ex);
        }    	
    }
    
    /**
     * Method to delete RAP roles from all existing users
     */
	public void deleteRAPRolesFromExistingUsers() {
		final String sourceMethod = String.format("%s::%s - ", sourceClass, "deleteRAPRolesFromExistingUsers");
		logger.log(Level.INFO, "{0}Deleting RAP roles from existing users...",new Object[]{sourceMethod});
		DCLicenseHandler dcLicenseHandler = DCLicenseHandler.getInstance();
        // The first four steps are the same as in mapRAPRolesToExistingUsers; only the final
        // RAPUserHandler call differs. No exception is caught here, so failures propagate to the
        // caller.
        String productType = dcLicenseHandler.getProductType();
        dcLicenseHandler.rolehandleForLicenseChage(productType);
        dcLicenseHandler.summaryGroupHandleForLicenseChange();
        DMUserHandler.mapEnterpriseRoleForExistingUsers();
        RAPUserHandler.deleteRemoteAccessRolesFromExistingUsers();
	}
	
	 /**
     * Method to map RAP roles to all existing users
     */
	public void mapRAPRolesToExistingUsers() {
		final String sourceMethod = String.format("%s::%s - ", sourceClass, "mapRAPRolesToExistingUsers");
		logger.log(Level.INFO, "{0}Mapping RAP roles for the existing users...",new Object[]{sourceMethod});
		DCLicenseHandler dcLicenseHandler = DCLicenseHandler.getInstance();
        String productType = dcLicenseHandler.getProductType();
        dcLicenseHandler.rolehandleForLicenseChage(productType);
        dcLicenseHandler.summaryGroupHandleForLicenseChange();
        DMUserHandler.mapEnterpriseRoleForExistingUsers();
		// This runs after the enterprise role mapping, the same place where
		// deleteRAPRolesFromExistingUsers removes the remote access roles.
		RAPUserHandler.mapRemoteAccessRolesForExistingUsers();
	}
    
    /**
     * Method to apply linux agent settings
     */
    public void applyLinuxAgentSettings(){
    	final String sourceMethod = String.format("%s::%s - ",sourceClass,"applyLinuxAgentSettings");
    	try {
            Long customerId=CustomerInfoUtil.getInstance().getCustomerId();
            // The value is fixed at "true", so isLinuxEnableInt below is always 1.
            String isLinuxEnable = "true";
            String currentLinuxDomain = "linuxosgroup";
            
            int isLinuxEnableInt=0;
            Properties props = new Properties();
            if (isLinuxEnable.equals("true")) {
                isLinuxEnableInt=1;
            }
            
            // IS_LINUX_ENABLED is stored as an Integer through put, while LINUX_DOMAIN and the
            // credential fields are Strings.
            props.put("IS_LINUX_ENABLED", isLinuxEnableInt);
            props.setProperty("LINUX_DOMAIN", currentLinuxDomain);
            props.put("CUSTOMER_ID", customerId);            
           
            // CREDENTIAL_ID and CREDENTIAL_UUID are written as the fixed strings "-1" and "--".
            final String linuxCredentialID = "-1";  
            props.setProperty("CREDENTIAL_ID", linuxCredentialID);          
            props.setProperty("CREDENTIAL_UUID", "--");
           
            AgentSettingsUtil agentSettingsUtil= new AgentSettingsUtil();
            agentSettingsUtil.addOrUpdateLinuxAgentSettings(props);
            logger.log(Level.INFO, "{0}Linux Agent Settings changed. Regenerate Agents Called.", sourceMethod);
            // The MST log source is set before regenerateAgents, so the regeneration that follows
            // runs after this label is set.
            MSTLogHandler.getInstance().setSource("LinuxAgentSettings Updated");
            AgentUtil au = new AgentUtil();
            // Agents for the current customer are regenerated only after the Linux settings are
            // saved; a SyMException from either step is logged.
            au.regenerateAgents(false,customerId);
            
    	} catch (SyMException e) {
            logger.log(Level.SEVERE, "Problem while updating linux agent settings in AgentSettingsAction :",e );
    	}	
    }
    
    /**
     * Sets the RAP listener for domains
     */
	public void setRAPDomainListener() {
		// Each call registers a new RAPSoMADListenerImpl instance.
		RAPSoMADListenerImpl rapDomainListener = new RAPSoMADListenerImpl();
		DomainHandler.getInstance().addDomainListener(rapDomainListener);

	}
	/**
     * Removes the RAP listener for domains
     */
	public void removeRAPDomainListener() {
		// A new instance is passed for removal, so the previously registered listener is removed
		// only if the DomainHandler matches listeners other than by identity.
		RAPSoMADListenerImpl rapDomainListener = new RAPSoMADListenerImpl();
		DomainHandler.getInstance().removeDomainListener(rapDomainListener);
	}
	/**
     * Sets the RAP listener for SoM
     */
	public void setRAPSoMListener() {
		// Each call adds a new RAPSoMListenerImpl; checkIfRAPSOMListenerExists can tell whether
		// one is already present.
		RAPSoMListenerImpl rapSomListener = new RAPSoMListenerImpl();
		SoMHandler.getInstance().addSoMListener(rapSomListener);
	}
	/**
     * Removes the RAP listener for SoM
     */
	public void removeRAPSoMListener() {
		// As with the domain listener, a new instance is passed, so removal depends on how
		// SoMHandler matches entries.
		RAPSoMListenerImpl rapSomListener = new RAPSoMListenerImpl();
		SoMHandler.getInstance().removeSoMListener(rapSomListener);
	}

	/**
	 * Checks if RAP SoM listeners exists in the listener list
	 * 
	 * @return is RAP SoM Listener exists
	 */
	public boolean checkIfRAPSOMListenerExists() {
		List<Object> somListenerList = SoMHandler.getInstance().getSomListenerList();
		// Matches by type with instanceof, so any RAPSoMListenerImpl, including a subclass,
		// counts, and the loop returns at the first one found.
		for (Object obj : somListenerList) {
			if (obj instanceof RAPSoMListenerImpl) {
				return true;
			}
		}
		return false;
	}
	
	/**
     * Method to start discovery task
     */
    public void startDiscoveryTask() {
    	final String sourceMethod = String.format("%s::%s - ",sourceClass,"startDiscoveryTask");
    	logger.log(Level.INFO, "{0}Going to start domain discovery task on server startup...", sourceMethod );
    	Properties taskProps = new Properties();
    	taskProps.put("RESOURCE_TYPE", 5); //DOMAIN = 5; Considered only DOMAINS
    	// The customer ID is taken from CustomerInfoUtil when the task starts, and RESOURCE_TYPE
    	// is put as an Integer.
    	taskProps.put("CUSTOMER_ID",CustomerInfoUtil.getInstance().getCustomerId());
        try {
        	// A SyMException is logged and not rethrown, so a failure to start the task never
        	// reaches the caller.
        	RAPDiscoveryTaskExecutor.executeTaskNow(taskProps);
        } catch (SyMException ex) {
            logger.log(Level.SEVERE, "Exception while starting domain discovery task",ex );
        }
	}
}
