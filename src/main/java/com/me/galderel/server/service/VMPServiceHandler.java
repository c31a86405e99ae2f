/*
 * Runs the vulnerability and misconfiguration module's work at server start and stop through the
 * ServiceHandlerAPI lifecycle. synchronousInitiate first calls handleSystem, which registers user,
 * computer, scope, custom group and license listeners, removes roles the edition does not allow,
 * syncs the network device application status, checks a pending downloaded headless package, and
 * renders the proxy configuration from templates. It then calls handleOrg, which starts a
 * background thread for one-shot maintenance and resets summary-in-progress flags on the calling
 * thread. Most one-shot tasks are gated by a stored parameter that is deleted or overwritten once
 * the task finishes without throwing, so later starts skip it.
 */
package com.me.galderel.server.service;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.RowIterator;
import com.adventnet.sym.server.SyMLogger;
import com.adventnet.sym.server.admin.CustomGroupUtil;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.admin.SoMHandler;
import com.adventnet.sym.server.crawler.DBCrawlerSyncUtil;
import com.adventnet.sym.server.crawler.DBSyncHandler;
import com.adventnet.sym.server.deploy.DCMetaDataUtil;
import com.adventnet.sym.server.fileaccess.ApiFactory;
import com.adventnet.sym.server.patch.util.ExternalDLLUtil;
import com.adventnet.sym.server.patch.util.PatchUtil;
import com.adventnet.sym.webclient.message.MessageProvider;
import com.me.dc.compliance.api.v1.service.ComplianceDataService;
import com.me.dc.compliance.core.listeners.ComplianceCGListenerImpl;
import com.me.dc.compliance.core.listeners.ComplianceSoMListenerImpl;
import com.me.dc.compliance.core.listeners.QuarantineComplianceCGListenerImpl;
import com.me.dc.core.featureflags.PatchFeatureFlags;
import com.me.dc.server.addons.SecurityAddonHandler;
import com.me.dc.vulnerability.core.GeneralNetworkDiscoveryTaskExecutor;
import com.me.dc.vulnerability.core.NetworkDevicesUtil;
import com.me.dc.vulnerability.core.handler.VMPApplicationAddOnHandler;
import com.me.dc.vulnerability.core.summary.MCComputerListenerImpl;
import com.me.dc.vulnerability.core.summary.MCSummaryScopeListener;
import com.me.dc.vulnerability.core.summary.MCSummaryUtil;
import com.me.dc.vulnerability.core.summary.MCUserListenerImpl;
import com.me.dc.vulnerability.core.summary.VulComputerListenerImpl;
import com.me.dc.vulnerability.core.summary.VulSummaryHandler;
import com.me.dc.vulnerability.core.summary.VulSummaryScopeListener;
import com.me.dc.vulnerability.core.summary.VulSummaryUtil;
import com.me.dc.vulnerability.core.summary.VulUserListenerImpl;
import com.me.dc.vulnerability.core.utils.SMPUtil;
import com.me.galderel.server.reports.HeadlessChrome.HeadlessChromeUtil;
import com.me.dcop.license.api.core.LicensePluginsHandler;
import com.me.devicemanagement.framework.server.authentication.UserListenerHandler;
import com.me.devicemanagement.framework.server.authorization.RoleHandler;
import com.me.devicemanagement.framework.server.common.DMApplicationHandler;
import com.me.devicemanagement.framework.server.license.LicenseProvider;
import com.me.devicemanagement.framework.server.orglock.FairLockImpAPI;
import com.me.devicemanagement.framework.server.orglock.FairLockInvocationHandler;
import com.me.devicemanagement.framework.server.service.ServiceHandlerAPI;
import com.me.devicemanagement.framework.server.util.ChecksumProvider;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.devicemanagement.onpremise.start.util.WebServerUtil;
import com.me.ems.framework.summaryscope.utils.SummaryScopeUtil;
import com.me.ems.framework.uac.handler.UserOperationsHandler;
import com.me.uems.patch_mgmt.common.factory.PatchAPIFactoryProvider;
import com.zoho.security.validator.zip.ZSecZipSanitizer;
import com.zoho.security.validator.zip.ZipSanitizerRule;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class VMPServiceHandler implements ServiceHandlerAPI
{
	/**
	 * Fully qualified class name passed as the source class to every SyMLogger call and to one log
	 * line.
	 */
	private static String sourceClass = VMPServiceHandler.class.getName();
	/**
	 * One static logger shared by all methods, including the background thread started in
	 * handleOrg.
	 */
	private static Logger logger = Logger.getLogger("VulModuleLogger");
	/**
	 * Key handed to FairLockInvocationHandler.execute when registering the quarantine listener;
	 * new Integer gives an object distinct from the cached Integer.valueOf(1).
	 */
	private static final Integer quarantineLock = new Integer(1);
	/**
	 * Per-instance helper that headlessExtractionValidation uses to close its class loader, record
	 * jar checksums and reinstall the tool.
	 */
	HeadlessChromeUtil headlessChromeUtil = new HeadlessChromeUtil();
	private static final String FS = File.separator;
	/**
	 * Relative to one web server directory under the server home; generateNginxVMPProxy prefixes
	 * serverHome + FS + "nginx" or "nginxCustom".
	 */
	public static final String NGINX_VMP_PROXY_CONF_FILE = FS + "conf" + FS + "nginx-proxy-vmp.conf";
	/**
	 * Template rendered into NGINX_VMP_PROXY_CONF_FILE; a directory without this file is skipped.
	 */
	public static final String NGINX_VMP_PROXY_CONF_TEMPLATE_FILE = FS + "conf" + FS + "nginx-proxy-vmp.conf.template";
    /**
     * Left empty; all startup work happens in synchronousInitiate and asynchronousInitiate.
     */
    @Override
    public void initialize()
    {
    }
    
   
   @Override
    public void synchronousInitiate()
    {   
    	// handleSystem finishes before handleOrg starts its thread, so listeners are registered
    	// and roles are pruned before that thread's maintenance tasks run.
    	handleSystem();
    	handleOrg();
    }
   
   @Override
   public void asynchronousInitiate()
   	{
	   	// The purge runs only when the feature flag denies the request; the stored parameter is a
	   	// done-marker, so any non-null value, not just "true", skips it on later starts.
	   	if(PatchFeatureFlags.getInstance().denyRequestForVMPProfessionalEdition()) 
		{
			String paramName = "DeletePatchTablesForVMPProf";
			String paramValue = SyMUtil.getSyMParameterFromDB(paramName);
			if (paramValue == null)
			{
				deletePatchTablesForVMPProf();
			}
		}
   	}
   
    /**
     * Clears four patch status tables, passing a null Criteria for each, and then writes the
     * done-marker read by asynchronousInitiate. The marker is written only if all four deletes
     * succeed; if one throws, the earlier deletes stay applied, the marker stays unset, and the
     * purge runs again on the next start.
     */
    public static void deletePatchTablesForVMPProf() 
	{
		try 
		{
			DataAccess.delete("AffectedPatchStatus", (Criteria) null);
			DataAccess.delete("DeclinedAffPatchStatus", (Criteria) null);
			DataAccess.delete("DeletedAffPatchStatus", (Criteria) null);
			DataAccess.delete("InstallPatchStatus", (Criteria) null);
			SyMUtil.updateSyMParameter("DeletePatchTablesForVMPProf", "true");
			logger.log(Level.INFO, "Patch tables are deleted for VMP professional.");
		} 
		catch (DataAccessException daex) 
		{
			logger.log(Level.SEVERE, "Patch tables are not deleted for VMP professional. ", daex);
		}
	}

    @Override
	public void destroy() 
	{
	    // Only the VMP product starts the discovery executor's threads, so only it terminates them
	    // here.
	    if(CustomerInfoUtil.getInstance().isVMPProduct()) 
		{
			GeneralNetworkDiscoveryTaskExecutor.getInstance().terminateNmapThreads();
		}
	}
    
    public void handleSystem()
    {
    	// Listener registration and role removal run before any product check, so they happen on
    	// every start for every edition.
    	registerListenersForVMP();
    	// firstInitialize may enable network devices, and it runs before updateNetworkDeviceModule
    	// so that the NETDEVMGMT status written next already reflects that change.
    	if(CustomerInfoUtil.isVMPProduct()){
    		firstInitialize();
    	}
    	updateNetworkDeviceModule();
    	// Package installation runs before headlessExtractionValidation, which then reads the
    	// pending-update parameter.
    	ExternalDLLUtil.checkAndInstallLatestChromePackage();
    	headlessExtractionValidation();
        generateNginxVMPProxy();
    }    
    /**
     * Counts distinct DC_UPTIME_RECORD_ID values in DCServerUptimeHistory and enables network
     * devices when the count is 0 or 1. A failed query leaves the count at 0, so the enable still
     * runs.
     */
    private void firstInitialize()
    {
    	// The property value is only logged; it does not affect the decision below.
    	String isclientdataavailable = System.getProperty("isClientDataAlreadyAvailable");
    	logger.log(Level.INFO,"firstInitialize isClientDataAlreadyAvailable from property:  "+isclientdataavailable);

		int buildUpTimeHistoryRowCount=0;
    	try{
    		int recordCount = 0;
    		String tableName = "DCServerUptimeHistory", columnName = "DC_UPTIME_RECORD_ID";
    		Criteria criteria = null;
    		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("DCServerUptimeHistory"));
    		if (criteria != null) {
    			selectQuery.setCriteria(criteria);
    		}

    		// Builds a single select column computing count(distinct DC_UPTIME_RECORD_ID).
    		Column selCol = new Column(tableName, columnName);
    		selCol = selCol.distinct();
    		selCol = selCol.count();
    		selectQuery.addSelectColumn(selCol);
    		RelationalAPI relapi = RelationalAPI.getInstance();
    		Connection conn = null;
    		try {
    			conn = relapi.getConnection();
    			DataSet ds = relapi.executeQuery(selectQuery, conn);
    			// The count query yields one row; values are summed and null values are skipped,
    			// so an empty result leaves recordCount at 0.
    			while (ds.next()) {
    				Object value = ds.getValue(1);
    				if (value != null) {
    					recordCount = recordCount + ((Integer) value).intValue();
    				}
    			}
    			ds.close();
    		} catch (QueryConstructionException queryException) {
    			// Both rethrows reach the outer catch, which logs the error and keeps
    			// buildUpTimeHistoryRowCount at 0.
    			throw queryException;
    		} catch (SQLException sqlException) {
    			throw sqlException;
    		} finally {
    			// The connection is always released; errors from closing it are ignored.
    			try {
    				if (conn != null) {
    					conn.close();
    				}
    			} catch (Exception ex) {}
    		}
    		buildUpTimeHistoryRowCount=recordCount;
    	} catch (Exception e) {
    		logger.log(Level.SEVERE,"Exception while getting the server uptime count",e);
    	}
    	// Example: a database with one uptime row gives 1 and enables network devices; one with
    	// five rows gives 5 and skips this.
    	if ((buildUpTimeHistoryRowCount == 0)||(buildUpTimeHistoryRowCount == 1)) {
    		logger.log(Level.SEVERE,"NetworkDevice module enable invoked from VMPServiceHandler in firstInitialize method");
    		NetworkDevicesUtil.getInstance().enableNetworkDevices();
    	}
    }
    /**
     * Starts one thread for slow maintenance without joining it, so synchronousInitiate can return
     * while that work is still running. Meanwhile the calling thread resets the vulnerability and
     * misconfiguration summary flags, concurrently with the thread.
     */
    public void handleOrg()
    {
    	Thread taskExecutable =new Thread(new Runnable() {
			public void run() {
				boolean isMSP = CustomerInfoUtil.getInstance().isMSP();
				// The security managed resources refill runs only for non-MSP setups and only
				// while VMP_SMR_REFILL is "true" (any letter case); the parameter is deleted
				// afterwards so the refill happens once.
				if (!isMSP) {
					String key = SyMUtil.getSyMParameter("VMP_SMR_REFILL");
					if (key != null && key.equalsIgnoreCase("true")) {
						SecurityAddonHandler securityAddonHandler = new SecurityAddonHandler();
						securityAddonHandler.addMultipleSecurityManagedResources(securityAddonHandler.getDCManagedComputerIdList());
						SyMUtil.deleteSyMParameter("VMP_SMR_REFILL");
					}
				}
				// COPY_VUL_TREND_DATA is deleted only if the copy does not throw, so a failed copy
				// is retried on the next start.
				String copyFlag = PatchUtil.getInstance().getPatchDBParameter("COPY_VUL_TREND_DATA");
				if (copyFlag != null && copyFlag.equalsIgnoreCase("true")) {
					try {
						copyVulTrendData();
						PatchUtil.getInstance().deletePatchDBDetailsParam("COPY_VUL_TREND_DATA");
					} catch (Exception e) {
						logger.log(Level.INFO, "Unable to copy Vul Trend data from tech to scope table", e);
					}
					// REMOVE_VUL_TECH_TABLE_DATA is read only while COPY_VUL_TREND_DATA is set,
					// and whether or not the copy succeeded; its parameter is cleared only after
					// the tech tables are deleted.
					String flag = PatchUtil.getInstance().getPatchDBParameter("REMOVE_VUL_TECH_TABLE_DATA");
					if (flag != null && flag.equalsIgnoreCase("true")) {
						try {
							logger.log(Level.INFO, "Going to delete vulnerability related tech summary data");
							VulSummaryHandler.getInstance().deleteAllTechSummaryTables();
							PatchUtil.getInstance().deletePatchDBDetailsParam("REMOVE_VUL_TECH_TABLE_DATA");
						} catch (Exception e) {
							logger.log(Level.INFO, "Unable to delete the data in tech tables of vulnerability", e);
						}
					}
				}
				try {
					String paramVal = SMPUtil.getVulnParameter("complianceMetadata");
					// Only the exact string "1" starts regeneration; complianceMetadata is deleted
					// only after every customer has been handled, so an exception anywhere in the
					// loop leaves it set for the next start.
					if (paramVal.equals("1")) {
						Long[] customerIds = CustomerInfoUtil.getInstance().getCustomerIdsFromDB();

						if (customerIds != null && customerIds.length > 0) {
							for (Long customerID : customerIds) {
								logger.log(Level.INFO, "Deleting the CustomComplianceData and custom-compliance-data params");
								// Unlike the master repository check below, the client metadata
								// check and delete take no customer id.
								if (DCMetaDataUtil.getInstance().isClientMetaData("CustomComplianceData")) {
									DCMetaDataUtil.getInstance().deleteClientMetaData("CustomComplianceData");
								}
								if (DCMetaDataUtil.getInstance().isMasterRepositoryData("custom-compliance-data", customerID)) {
									DCMetaDataUtil.getInstance().deleteMasterRepositoryData("custom-compliance-data", customerID);
								}
								DCMetaDataUtil.getInstance().generateMetaData(customerID, true, new String[] { "custom-compliance-data" }, "VULNERABILITY");
								// Reads the policy groups belonging to this customer; customer
								// meta entries are added and regenerated only when at least one
								// group exists.
								SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("CustomPolicyGrpDetails"));
								selectQuery.addSelectColumn(Column.getColumn("CustomPolicyGrpDetails", "POLICY_GRP_ID"));
								selectQuery.addSelectColumn(Column.getColumn("CustomPolicyGrpDetails", "CUSTOMER_ID"));
								Criteria criteria = new Criteria(Column.getColumn("CustomPolicyGrpDetails", "CUSTOMER_ID"), customerID, 0);
								selectQuery.setCriteria(criteria);
								DataObject object = SyMUtil.getPersistence().get(selectQuery);

								if (object != null && !object.isEmpty()) {
									logger.log(Level.INFO, "Adding the CustomComplianceData and custom-compliance-data params");
									DCMetaDataUtil.getInstance().addOrUpdateCustomerMeta("CustomComplianceData", customerID.longValue());
									DCMetaDataUtil.getInstance().addOrUpdateCustomerMeta("custom-compliance-data", customerID.longValue());
									DCMetaDataUtil.getInstance().generateCustomerMetaData(customerID);
								}
							}
						}
						SMPUtil.deleteVulnParameter("complianceMetadata");
					}
				} catch (Exception e) {
					logger.log(Level.INFO, "Exception occured while generating global metadata and customer-meta-data files ");
				}

				try {
					logger.log(Level.INFO, "Generating the policy group json files");
					// Not gated by any parameter: rebuilds the JSON for every policy group of
					// every customer on each start. Because the try wraps the whole loop, one
					// failing row stops the remaining rows.
					SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("CustomPolicyGrpDetails"));
					selectQuery.addSelectColumn(Column.getColumn("CustomPolicyGrpDetails", "POLICY_GRP_ID"));
					selectQuery.addSelectColumn(Column.getColumn("CustomPolicyGrpDetails", "CUSTOMER_ID"));
					DataObject object = DataAccess.get(selectQuery);
					RowIterator d = (RowIterator) object.getRows("CustomPolicyGrpDetails");
					while (d.hasNext()) {
						Row row = (Row) d.next();
						Long policyGrpId = (Long) row.get("POLICY_GRP_ID");
						Long custId = (Long) row.get("CUSTOMER_ID");
						ComplianceDataService.getInstance().generatePolicyGrpJsonCreate(custId, policyGrpId);
					}
				} catch (Exception e) {
					logger.log(Level.INFO, "Exception occured while generating policy group json files");
				}

				try {
					String paramVal = SMPUtil.getVulnParameter("complianceDBSync");
					// Only "1" triggers the sync; the CIS versions are reset first through
					// updateCISDBVersionForFullSync, which swallows its own errors, so updateCISDB
					// is still called if the reset fails.
					if (paramVal.equals("1")) {
						logger.log(Level.INFO, "Initiating CIS DB sync after installing ppm");
						updateCISDBVersionForFullSync();
						ComplianceDataService complianceDataService = new ComplianceDataService();
						MessageProvider.getInstance().unhideMessage("CIS_DB_SYNC_FAILED");
						HashMap status = complianceDataService.updateCISDB("");
						logger.log(Level.INFO, "CIS DB sync status ::" + status.get("status"));
						// complianceDBSync is removed after updateCISDB returns, whatever status
						// it reports, as long as nothing threw.
						SMPUtil.deleteVulnParameter("complianceDBSync");
					}
				} catch (Exception e) {
					logger.log(Level.INFO, "Exception occured while CIS DB sync");
				}
				try {
					logger.log(Level.INFO, "Going to generate Vul Scope Summary");
					// generateVulScopeSummary catches its own errors, so this catch only handles
					// what escapes its logging.
					generateVulScopeSummary();
				} catch (Exception ex) {
					logger.log(Level.INFO, "Failed to generate Vul Scope Summary due to ", ex);
				}
				try {
					logger.log(Level.INFO, "Going to copy NetworkDeviceDlls to native/64bit location");
					NetworkDevicesUtil.getInstance().copyNetworkDevicesDLL64bit();
				} catch (Exception e) {
					logger.log(Level.INFO, "Exception while copying NetworkDeviceDlls to native/64bit location", e);
				}
			}
		});
    	
    	taskExecutable.start();
    	
    	try{
			logger.log(Level.INFO,"Checking if last vulnerability scope summary stopped abruptly");
			// A missing parameter or one equal to "true" (Boolean.valueOf is case-insensitive)
			// resets the last scan status to "false" and the flag to "false". Example: "true" is
			// reset, "false" is left alone, and null is initialised.
			String paramVal = VulSummaryUtil.getInstance().getVulSummaryParam("IS_VUL_SCOPE_SUMMARY_IN_PROGRESS");
			Boolean isScopeSummaryInProgress = paramVal!=null?Boolean.valueOf(paramVal):false;
			logger.log(Level.INFO,"Last vulnerability scope summary {0} stopped abruptly",(isScopeSummaryInProgress?"":"did not"));
			if(isScopeSummaryInProgress || paramVal==null){
				VulSummaryUtil.getInstance().setVulSummaryParam("LAST_VUL_SCAN_STATUS", "false");
				VulSummaryUtil.getInstance().setVulSummaryParam("IS_VUL_SCOPE_SUMMARY_IN_PROGRESS",Boolean.FALSE.toString());
				logger.log(Level.INFO,"Set last summary status params and updated in progress params from vulnsummaryparams");
			}
		}
		catch(Exception e)
		{
			logger.log(Level.INFO,"Exception while checking if last vulnerability scope summary stopped abruptly",e);
		}
    	try{

			logger.log(Level.INFO,"Checking if last misconfiguration scope summary stopped abruptly");
			// Same reset as above, applied to the misconfiguration summary parameters.
			String paramVal = MCSummaryUtil.getInstance().getMCSummaryParam("IS_MC_SCOPE_SUMMARY_IN_PROGRESS");
      		Boolean isScopeSummaryInProgress = paramVal!=null?Boolean.valueOf(paramVal):false;
      		logger.log(Level.INFO,"Last misconfiguration scope summary {0} stopped abruptly",(isScopeSummaryInProgress?"":"did not"));
			if(isScopeSummaryInProgress || paramVal==null){
				MCSummaryUtil.getInstance().setMCSummaryParam("LAST_MC_SCAN_STATUS", "false");
				MCSummaryUtil.getInstance().setMCSummaryParam("IS_MC_SCOPE_SUMMARY_IN_PROGRESS",Boolean.FALSE.toString());
				logger.log(Level.INFO,"Set last summary status params and updated in progress params from mcsummaryparams");
			}
		}
		catch(Exception e)
		{
			logger.log(Level.INFO,"Exception while checking if last misconfiguration scope summary stopped abruptly",e);
    	}
    }
    
    private void registerListenersForVMP()
    {
    	// Each registration runs on every start; only the license, quarantine and role steps catch
    	// their own exceptions, so an exception from the other steps leaves the remaining steps
    	// undone.
    	registerVMPUserListener();
    	registerVMPCompListener();
    	registerVulnSummaryScopeListenerImpl();
    	registerVMPSummaryScopeListenerImpl();
    	registerVMPUserCreationListener();
    	registerNetworkDeviceLicenseListener();
    	removeNetworkDeviceRoles();
    	registerComplianceListenersForCG();
		registerComplianceListenerForSoM(); 
		registerQuarantineComplianceListenersForCG();
		removeVmpRoles();
    }
    
    /**
     * Creates one new vulnerability and one new misconfiguration user listener on each call and
     * adds both to the UserListenerHandler singleton.
     */
    private static synchronized void registerVMPUserListener()
    {
    		String sourceMethod		= "registerVMPUserListener";
    		VulUserListenerImpl vmuserListener =new VulUserListenerImpl();
    		MCUserListenerImpl mcUserListener =new MCUserListenerImpl();
    		UserListenerHandler.getInstance().addUserListener(vmuserListener);
    		UserListenerHandler.getInstance().addUserListener(mcUserListener);
    		SyMLogger.info(logger, sourceClass, sourceMethod, "Added user listeners for vulnerability and misconfiguration module");
    }
    
    /**
     * Registers a newly created VulSummaryScopeListener with SummaryScopeUtil.
     */
    private static synchronized void registerVulnSummaryScopeListenerImpl()
    {
    		String sourceMethod = "registerVulnSummaryScopeListenerImpl";
    		VulSummaryScopeListener vulSummaryScopeListener =new VulSummaryScopeListener();
    		SummaryScopeUtil.getInstance().addSummaryScopeListener(vulSummaryScopeListener);
    		SyMLogger.info(logger, sourceClass, sourceMethod, "Added user listeners for vulnerability and misconfiguration module");
    }
    
    /**
     * Adds the vulnerability and misconfiguration computer listeners to SoMHandler, where
     * registerComplianceListenerForSoM also adds its listener.
     */
    private static synchronized void registerVMPCompListener()
    {
    		String sourceMethod		= "registerVMPUserListener";
    		VulComputerListenerImpl vmComputerListener =new VulComputerListenerImpl();
    		MCComputerListenerImpl mcComputerListener = new MCComputerListenerImpl();
    		SoMHandler.getInstance().addSoMListener(vmComputerListener);
    		SoMHandler.getInstance().addSoMListener(mcComputerListener);
    		SyMLogger.info(logger, sourceClass, sourceMethod, "Added computer listeners for vulnerability and misconfiguration module");
    }

    /**
     * Registers the misconfiguration scope listener with the same SummaryScopeUtil instance that
     * holds the vulnerability one.
     */
    private static synchronized void registerVMPSummaryScopeListenerImpl()
    {
    		String sourceMethod = "registerVMPSummaryScopeListenerImpl";
    		MCSummaryScopeListener mcSummaryScopeListener = new MCSummaryScopeListener();
    		SummaryScopeUtil.getInstance().addSummaryScopeListener(mcSummaryScopeListener);
    		SyMLogger.info(logger, sourceClass, sourceMethod, "Added scope listeners for vulnerability and misconfiguration module");		
    }
    
    /**
     * Registers the user operations class by name, checking the current list first so the same
     * name is never added twice.
     */
    private static synchronized void registerVMPUserCreationListener()
    {
    		String sourceMethod = "registerVMPUserCreationListener";
			UserOperationsHandler.getInstance();
			List<String> userOpoerationImplList = UserOperationsHandler.getUserOperationsImplClassNames();
			if(!userOpoerationImplList.contains("com.me.dcop.uac.handlers.VMPUserOperationsImpl"))
			{
				UserOperationsHandler.registerUserOperationsImpl("com.me.dcop.uac.handlers.VMPUserOperationsImpl");
			}
			SyMLogger.info(logger, sourceClass, sourceMethod, "Added VMP user listeners for vulnerability and misconfiguration module");
    }
    
    /**
     * Registers the license plugin by class name; any failure is logged at info level and does not
     * stop the other registrations.
     */
    private static synchronized void registerNetworkDeviceLicenseListener()
    {
    		String sourceMethod = "registerNetworkDeviceListener";
    		try
    		{

    			LicensePluginsHandler licensePluginsHandlerObj = LicensePluginsHandler.getInstance();
    			licensePluginsHandlerObj.registerPluginImpl("com.me.dcop.uac.handlers.NetworkDeviceLicenseImpl");
    			SyMLogger.info(logger, sourceClass, sourceMethod, "Added Network device listeners for Networkd device module");		
    		}	
    		catch(Exception e)
    		{
    			SyMLogger.info(logger, sourceClass, sourceMethod, "Exception while creating object for LicensePluginsHandler class"+ e );		
    		}

    }
    
    /**
     * Adds a newly created compliance listener to CustomGroupUtil on each call.
     */
    private static synchronized void registerComplianceListenersForCG()
	{
		ComplianceCGListenerImpl complianceCGListener =new ComplianceCGListenerImpl();
		CustomGroupUtil.addCustomGroupListener(complianceCGListener);
	}
    
    /**
     * Unlike its neighbours this method is not synchronized; the registration runs inside
     * FairLockInvocationHandler.execute under quarantineLock. The lambda returns null because its
     * result is never read.
     */
    private static void registerQuarantineComplianceListenersForCG()
	{
		String sourceMethod = "registerQuarantineComplianceListenersForCG";
		
		FairLockImpAPI fairLockImpAPI = parameters -> 
		{
			QuarantineComplianceCGListenerImpl quarantineComplianceCGListener =new QuarantineComplianceCGListenerImpl();
			CustomGroupUtil.addCustomGroupListener(quarantineComplianceCGListener);
			SyMLogger.info(logger, sourceClass, sourceMethod, "Added quarantine compliance som and cg listeners");
			return null;
		};
	
		try 
		{
			FairLockInvocationHandler.execute(quarantineLock, fairLockImpAPI);
		} 
		catch (Exception e) 
		{
			SyMLogger.info(logger, sourceClass, sourceMethod, "Exception while adding quarantine compliance cg listeners" + e);
		}
	}
	
	/**
	 * Adds the compliance computer listener to SoMHandler next to the vulnerability and
	 * misconfiguration ones.
	 */
	private static synchronized void registerComplianceListenerForSoM()
	{
		ComplianceSoMListenerImpl complianceSoMListener =new ComplianceSoMListenerImpl();
		SoMHandler.getInstance().addSoMListener(complianceSoMListener);
	}

    /**
     * For non-VMP products, looks up the three NetworkDeviceMgmt role ids and deletes the
     * AaaAuthorizedRole rows whose ROLE_ID matches them under the criteria built below. For VMP
     * products nothing is removed.
     */
    private static synchronized void removeNetworkDeviceRoles()
    {
    		String sourceMethod = "removeNetworkDeviceRoles";
    		try
    		{	
				if(!CustomerInfoUtil.isVMPProduct())
				{
					RoleHandler roleHandler = new RoleHandler();
					ArrayList<Long> nwRoles = new ArrayList<Long>();
					nwRoles.add(roleHandler.getRoleID("NetworkDeviceMgmt_Admin"));
					nwRoles.add(roleHandler.getRoleID("NetworkDeviceMgmt_Read"));
					nwRoles.add(roleHandler.getRoleID("NetworkDeviceMgmt_Write"));
					SyMLogger.info(logger, sourceClass, sourceMethod, "NW role ids are  " + nwRoles);
					DeleteQuery deleteQuery = new DeleteQueryImpl("AaaAuthorizedRole");
					deleteQuery.setCriteria(new Criteria(Column.getColumn("AaaAuthorizedRole", "ROLE_ID"), nwRoles.toArray(), 8));
					SyMUtil.getPersistence().delete(deleteQuery);
					// The SQL text is produced after the delete and is used only for the log line.
					String str = RelationalAPI.getInstance().getDeleteSQL(deleteQuery);
					SyMLogger.info(logger, sourceClass, sourceMethod, "delete nw role query " + str);
					SyMLogger.info(logger, sourceClass, sourceMethod, "Successfully removed network device roles");					
				}    			
    		}
    		catch(Exception e)
    		{
    				SyMLogger.info(logger, sourceClass, sourceMethod, "Exception while removing network devices role"+ e );		    			
    		}    	
    }
    
    /**
     * Chooses which role assignments to delete. isVMP is true when the vulnerability add-on is
     * enabled or the product is VMP; without it all six vulnerability and CIS roles go, and for a
     * professional VMP product only the three CIS roles go. Example: the add-on is enabled on a
     * non-VMP product, so isVMP is true, isProfVMP is false and nothing is deleted.
     */
    private static synchronized void removeVmpRoles(){
		String sourceMethod = "removeNetworkDeviceRoles";
		try {
			new VMPApplicationAddOnHandler();
			boolean isVMP = VMPApplicationAddOnHandler.isVulnerabilityEnabled() || CustomerInfoUtil.isVMPProduct();
			boolean isProfVMP = LicenseProvider.getGeneralLicenseAPI().isProfessionalEdition() && CustomerInfoUtil.isVMPProduct();
			RoleHandler roleHandler = new RoleHandler();
			ArrayList<Long> vmpRoles = new ArrayList<Long>();
			if (!isVMP ) {
				vmpRoles.add(roleHandler.getRoleID("VulnerabilityMgmt_Admin"));
				vmpRoles.add(roleHandler.getRoleID("VulnerabilityMgmt_Read"));
				vmpRoles.add(roleHandler.getRoleID("VulnerabilityMgmt_Write"));
				vmpRoles.add(roleHandler.getRoleID("CISCompliance_Admin"));
				vmpRoles.add(roleHandler.getRoleID("CISCompliance_Read"));
				vmpRoles.add(roleHandler.getRoleID("CISCompliance_Write"));
			}else if (isProfVMP) {
				vmpRoles.add(roleHandler.getRoleID("CISCompliance_Admin"));
				vmpRoles.add(roleHandler.getRoleID("CISCompliance_Read"));
				vmpRoles.add(roleHandler.getRoleID("CISCompliance_Write"));
			}
			// Skips the delete when no roles were chosen, so no query runs with an empty id array.
			if(!vmpRoles.isEmpty()){
				SyMLogger.info(logger, sourceClass, sourceMethod, "VMP role ids are  " + vmpRoles);
				DeleteQuery deleteQuery = new DeleteQueryImpl("AaaAuthorizedRole");
				deleteQuery.setCriteria(new Criteria(Column.getColumn("AaaAuthorizedRole", "ROLE_ID"), vmpRoles.toArray(), 8));
				SyMUtil.getPersistence().delete(deleteQuery);
				String str = RelationalAPI.getInstance().getDeleteSQL(deleteQuery);
				SyMLogger.info(logger, sourceClass, sourceMethod, "delete Vmp role query " + str);

				SyMLogger.info(logger, sourceClass, sourceMethod, "Successfully removed Vmp roles for unauthorized users");
			}
		}catch (Exception e) {
			SyMLogger.info(logger, sourceClass, sourceMethod, "Exception while removing Vmp roles for unauthorized users" + e);
		}
	}    
    
    private static void updateNetworkDeviceModule()
    {
    	 // Sync the NETDEVMGMT application status with the network device module state
        try{
        		// Any exception leaves the stored NETDEVMGMT status as it was and is logged at
        		// SEVERE.
        		boolean isNetworkDeviceEnabled = NetworkDevicesUtil.getInstance().isNetworkDevicesEnabled();
        		if (isNetworkDeviceEnabled) {
            	DMApplicationHandler.updateDMApplicationStatus("NETDEVMGMT", Boolean.TRUE);
        		}else {
        			DMApplicationHandler.updateDMApplicationStatus("NETDEVMGMT", Boolean.FALSE);
        }
        }catch(Exception e){
        	logger.log(Level.SEVERE,"Exception update NetworkDevice module",e);
        	}
        
        
    }
    
    /**
     * When GENERATE_VUL_SUMMARY is "true" (any case), calls addAllScopesToVulSummaryReqScopes and
     * then deletes the parameter, so a failure keeps the parameter for the next start. All errors
     * are caught and logged here.
     */
    private void generateVulScopeSummary() {
		String sourceMethod = "generateVulScopeSummary";
		logger.log(Level.INFO, "Entered into generateVulScopeSummary");
		logger.log(Level.INFO, "Inside " + sourceClass + "." + sourceMethod + "()");
		try {
			String patchDBParameter = PatchUtil.getInstance().getPatchDBParameter("GENERATE_VUL_SUMMARY");
			if(patchDBParameter!=null && patchDBParameter.equalsIgnoreCase("true")) {
				logger.log(Level.INFO, "Generating Scope Summary After PPM update");
				VulSummaryUtil.getInstance().addAllScopesToVulSummaryReqScopes();
				PatchUtil.getInstance().deletePatchDBDetailsParam("GENERATE_VUL_SUMMARY");
			} else {
				logger.log(Level.INFO, "Skipping Vul Scope Summary due to not a PPM update");
			}
		} catch(Exception e) {
			logger.log(Level.INFO, "Unable to generate summary due to ", e);
		}
		logger.log(Level.INFO, "Exit from generateVulScopeSummary");
	}
    
    /**
     * Lets exceptions from the copy propagate, so handleOrg can keep COPY_VUL_TREND_DATA set when
     * the copy fails.
     */
    private void copyVulTrendData(){
    	logger.log(Level.INFO, "Entered into copyVulTrendData");
		logger.log(Level.INFO, "Going to copy Vul Trend data");
		VulSummaryUtil.getInstance().copyVulTrendData();
		logger.log(Level.INFO, "Exited from copyVulTrendData");
    	
    }
    
    /**
     * Updates the CIS module DB versions and then deletes all tables of the "CISCrawler" module.
     * If the version update throws, the table delete is skipped; errors are printed to standard
     * error, not logged, and not rethrown.
     */
    private void updateCISDBVersionForFullSync() {
    	try {
			DBSyncHandler.getInstance().updateDBVersionForCISModules();
			PatchAPIFactoryProvider.getCISDBSyncApi().deleteAllTablesInModule("CISCrawler");
		} catch(Exception e) {
			e.printStackTrace();
		}
    } 
    /**
     * Acts only while HEADLESSCHROME_PACKAGE_UPDATE_STATUS is "true" and the zip exists under
     * TOOL_DIR/new. It closes the helper's class loader, then checks the zip's SHA256 checksum
     * against the stored one. A valid zip replaces the contents of TOOL_DIR through the sanitizing
     * extractor and jar checksums are recorded; an invalid zip is deleted. A reinstall is
     * requested when the zip was invalid or the checksums could not be set.
     */
    private void headlessExtractionValidation()
	{
		String method = "headlessExtractionValidation";
		SyMLogger.info(logger, sourceClass, method, "Going to check latest headlesschrome availability and extract");
		// Relative to the process working directory, so the result depends on where the server is
		// started from.
		String TOOL_DIR = ".." + File.separator + "lib" + File.separator + "headless";
		String HEADLESSCHROME_ZIP_FILE = TOOL_DIR + File.separator + "new" + File.separator + "HeadlessChrome.zip";
		Boolean status = false;
		String headlessChromeStatus = DBCrawlerSyncUtil.getStaticCrawlerParam("HEADLESSCHROME_PACKAGE_UPDATE_STATUS");
		// A missing parameter means no package is waiting, and the method does nothing.
		if(headlessChromeStatus!=null) {
			status = headlessChromeStatus.equalsIgnoreCase("true");
		}
		if (status) {
			SyMLogger.info(logger, sourceClass, method, "New headless chrome file waiting for extraction");
			boolean fileExists = ApiFactory.getFileAccessAPI().isFileExists(HEADLESSCHROME_ZIP_FILE);
			if (fileExists) {
				try {
					// The class loader is closed before the directory is cleared and refilled
					// below.
					headlessChromeUtil.closeClassloader();
					SyMLogger.info(logger, sourceClass, method, "class loader closed");
					String headlessChromeFileCheckSum = DBCrawlerSyncUtil.getStaticCrawlerParam("HEADLESS_CHROME_CHECKSUM");
					boolean validFile = ChecksumProvider.getInstance().ValidateFileCheckSum(HEADLESSCHROME_ZIP_FILE, headlessChromeFileCheckSum, "SHA256");
					boolean isChecksumSetForAllJars = false;
					if(validFile) {
						ZipSanitizerRule defaultRule = new ZipSanitizerRule();
						// Copies the default rule's name, action, max level and max file count and
						// limits extraction to the listed file extensions.
						ZipSanitizerRule zipSanitizerRule = new ZipSanitizerRule(defaultRule.getName(), defaultRule.getAction(), -1L, defaultRule.getMax_level(),
								defaultRule.getMax_files_count(),
								Arrays.asList("jar","exe","txt","conf","dll","json","h","7z"), null, null,
								null);
						ApiFactory.getFileAccessAPI().deleteFilesInDirectory(TOOL_DIR, true);
						ZSecZipSanitizer.extractToFolder(zipSanitizerRule, new File(HEADLESSCHROME_ZIP_FILE),
								new File(TOOL_DIR), true);
						isChecksumSetForAllJars = headlessChromeUtil.setCheckSumForAllJars();
						SyMLogger.info(logger, sourceClass, method, "Successfully extracted " + HEADLESSCHROME_ZIP_FILE);
					}else {
						ApiFactory.getFileAccessAPI().deleteFile(HEADLESSCHROME_ZIP_FILE);
						SyMLogger.warning(logger, sourceClass, method, "checksum validation failed for file : HeadlessChrome.zip .So, deleted the file.");
					}
					// Example: a valid zip whose jar checksums are all set needs no reinstall; a
					// valid zip where setCheckSumForAllJars returns false, or a deleted invalid
					// zip, calls checkAndInstallLatestTool(0).
					if(!validFile || !isChecksumSetForAllJars) {
						headlessChromeUtil.checkAndInstallLatestTool(0);
					}
					try {
						// Clearing the flag stops the same zip from being processed on the next
						// start; if storing "false" fails, the catch tries to store "true" so the
						// extraction is retried later.
						DBCrawlerSyncUtil.updateStaticCrawlerParam("HEADLESSCHROME_PACKAGE_UPDATE_STATUS", "false");
					} catch (Exception ex) {
						DBCrawlerSyncUtil.updateStaticCrawlerParam("HEADLESSCHROME_PACKAGE_UPDATE_STATUS", "true");
						SyMLogger.warning(logger, sourceClass, method, "Exception in HeadlessChrome Package zip Cleanup " + ex);
					}
				} catch (Exception e) {
					SyMLogger.warning(logger, sourceClass, method, "Exception while extract the headless chrome file : " + e);
				}
			} else {
				SyMLogger.info(logger, sourceClass, method, "Following file not avaiable while extract " + HEADLESSCHROME_ZIP_FILE);
			}
		}
	}
	
	/**
	 * Loads the web server settings, adds basic auth, gzip and server.home values, and renders the
	 * proxy template in each of the two web server directories where it exists. The server home
	 * uses forward slashes, so C:\Server becomes C:/Server before substitution. Any exception is
	 * logged at WARNING, and the directories after the failing one are not processed.
	 */
	public void generateNginxVMPProxy() {
		try {
			Properties wsProps = com.me.devicemanagement.onpremise.start.util.WebServerUtil.getWebServerSettings();
			String serverHome = WebServerUtil.getServerHomeCanonicalPath();
			serverHome =serverHome.replace("\\","/");
			logger.log(Level.INFO, "Server Home from generatenginxConfFiles {0}",serverHome);
			WebServerUtil.setBasicAuth(wsProps);
			WebServerUtil.includeGzipCompressionFiles(wsProps);
			wsProps.setProperty("server.home", serverHome);
			logger.log(Level.INFO, "Server Home from wsProps ",serverHome);
			logger.log(Level.INFO, "Going to update nginx conf files with the following web setting properties ",wsProps);
			String [] webservers={"nginx","nginxCustom"};
			for(String webserver:webservers){
				String nginxConfFileName =  serverHome+FS+webserver+ VMPServiceHandler.NGINX_VMP_PROXY_CONF_FILE;
				String nginxConfTemplateFileName =  serverHome+FS+webserver+ VMPServiceHandler.NGINX_VMP_PROXY_CONF_TEMPLATE_FILE;
				if(new File(nginxConfTemplateFileName).exists()){
					// Placeholders are written as %key% and replaced literally, so characters like
					// $ or \ in paths are copied as they are.
					this.findAndReplaceStrings(nginxConfTemplateFileName,nginxConfFileName, wsProps, "%", Boolean.TRUE);
				}}
			} catch (Exception ex) {
			logger.log(Level.WARNING, "Caught exception in generateNginxConfFiles()", ex);
		}
	}
	/**
	 * Reads the whole source file, replaces each prefix+key+suffix token with the property's
	 * value, and writes the destination only when at least one token matched. With no match the
	 * destination file is left untouched, whether it holds older output or does not exist. Errors
	 * are logged with the arguments and rethrown to the caller.
	 */
	private    void findAndReplaceStrings( String sourceFileName, String destFileName, Properties findReplPair,String keyPrefixSuffix, boolean isQuoteReplacement) throws Exception{
		FileReader freader = null;
		FileWriter fwriter = null;
		try {
			logger.log(Level.INFO, "Invoked  findAndReplaceStringInFile with source fileName: {0}  dest fileName: {1} input strings: {2}", new Object[]{sourceFileName,  destFileName, findReplPair });
			File sourceFile = new File(sourceFileName);
			boolean replace = false;
			if(!sourceFile.exists()){
				logger.log(Level.WARNING, "Source File does not exist. ", sourceFileName);
				throw new FileNotFoundException("File does not exist: " + sourceFileName);
			}
			freader = new FileReader(sourceFileName);
			int read = 0;
			char[] chBuf = new char[500];
			StringBuilder strBuilder = new StringBuilder();
			// Reads in 500-character chunks until read returns -1 at end of file.
			while((read = freader.read(chBuf)) > -1){
				strBuilder.append(chBuf,0,read);
			}
			freader.close();
			String finalStr = strBuilder.toString();
			Enumeration prkeys = findReplPair.propertyNames();
			while(prkeys.hasMoreElements()){
				String findStr = (String) prkeys.nextElement();
				String replaceStr =  findReplPair.getProperty(findStr);
				// Example: key server.home with prefix "%" becomes the token %server.home%.
				findStr = keyPrefixSuffix + findStr + keyPrefixSuffix;
				if(finalStr.contains(findStr)){
					if(isQuoteReplacement){
						// String.replace swaps every occurrence as literal text.
						finalStr = finalStr.replace(findStr,replaceStr);
					}
					else{
						// replaceAll treats the token as a regular expression and the value as a
						// replacement pattern, so %server.home% also matches %serverXhome%, and $
						// or \ in the value is interpreted.
						finalStr = finalStr.replaceAll(findStr,replaceStr);
					}
					replace = true;
					logger.log(Level.INFO, "Invoked  findAndReplaceStrings findStr: {0} replaceStr: {1}", new Object[] { findStr , replaceStr});
				}
			}          
			if(replace){          
				int len = finalStr.length();
				// Passing false truncates the destination, so the rendered text replaces any
				// previous content.
				fwriter = new FileWriter(destFileName,false);
				fwriter.write(finalStr, 0, len);
			}
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "Caught exception in findAndReplaceStrings() source fileName: {0} dest fileName: {1} input strings: {2} exception: {3}", new Object[]{sourceFileName, destFileName, findReplPair, ex});
			throw ex;
		}finally{
			// The reader is closed again here because an exception during reading skips the
			// earlier close.
			if(freader!= null){
				freader.close();
			}
			if(fwriter != null){
				fwriter.close();
			}
		}	   

	}
}
