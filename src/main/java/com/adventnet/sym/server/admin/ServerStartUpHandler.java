/*
 * Runs one-time upgrade fixups when the scheduler invokes this task after a server start.
 * executeTask reads the previous build number from the build history and uses it to gate a fixed
 * sequence of repairs: custom column migration, custom group metadata regeneration, secure
 * communication checks and enforcement scheduling, product code updates, MDM settings, an AD
 * rename-revert repair, DisServerResource duplicate cleanup and backup file removal. Most steps
 * catch and log their own exceptions. addDownloadComponentsIDsIfNotExists,
 * createHttpsEnforcementScheduler and isSecureCommunicationEnabled let exceptions reach
 * executeTask, which then skips every later step, including the final reset of enableServerStartUp
 * to false.
 */
package com.adventnet.sym.server.admin;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DMDataSetWrapper;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.GroupByColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.QueryConstructionException;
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
import com.adventnet.persistence.json.Do2JsonConverter;
import com.adventnet.sym.server.agent.AgentUtil;
import com.adventnet.sym.server.deploy.DCMetaDataUtil;
import com.adventnet.sym.server.fileaccess.ApiFactory;
import com.adventnet.sym.server.util.AgentSettingsUtil;
import com.adventnet.sym.server.util.SecurityUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.adventnet.sym.webclient.admin.customcolumn.DCCustomColumnHandler;
import com.adventnet.sym.webclient.message.MessageProvider;
import com.adventnet.sym.winaccess.WinAccessProvider;
import com.me.dc.customgroup.core.CustomGroupDaoUtil;
import com.me.dc.server.factory.DCApiFactoryProvider;
import com.me.dc.som.core.RemoteOfficeDAOUtil;
import com.me.dc.som.core.SoMOnboardUtil;
import com.me.dc.tools.common.api.v1.util.RAPAddonUtil;
import com.me.devicemanagement.framework.server.deletionfw.DeletionFramework;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.fileaccess.FileAccessAPI;
import com.me.devicemanagement.framework.server.scheduler.SchedulerConstants;
import com.me.devicemanagement.framework.server.scheduler.SchedulerExecutionInterface;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.framework.migration.UpdateProductCodeUtil;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * Server start up actions has to be handled inside this class
 */
public class ServerStartUpHandler implements SchedulerExecutionInterface {

	/**
	 * Shared by most methods here; the custom group and MDM steps log to their own named loggers
	 * instead.
	 */
	private static Logger logger = Logger.getLogger("ServerStartUpLogger");
	
	/**
	 * Steps run in written order, and several later checks depend on state earlier steps change.
	 * The final disable call sits inside the try, so it runs only when no exception escapes a
	 * step.
	 */
	public void executeTask(Properties taskProps) {
		FileReader reader = null;
		try {
			logger.log(Level.INFO,"Server start up handler started....");
			// Returns 0 when there is no earlier build, so every "prevBuildNumber < N" gate also
			// fires on a fresh install unless it tests "!= 0". For example, history 113244401 and
			// 113240601 gives 113240601: the 113242401 and 113244401 gates run, the 113240601 gate
			// does not.
			int prevBuildNumber = getPreviousBuildNumber();
			logger.log(Level.INFO,"Previous build number obtained from db:"+prevBuildNumber);
			boolean isSAS = CustomerInfoUtil.getInstance().isSAS();
			if(!isSAS){
				addCustomColumnIntoViewsDynamically();
			}
			// Both bounds are exclusive, so 100500 and 100676 themselves do not trigger
			// regeneration.
			if(prevBuildNumber > 100500 && prevBuildNumber < 100676){
				regenerateCgXmlForAllDomains();
			}
					// Unlike the other blocks, this check runs on every execution whatever the
					// previous build.
					logger.log(Level.INFO, "Ensuring Secure Communication between Server and agent");
        				if(!isSecureCommunicationEnabled()){
        					enforceSecureCommunication();
        				}
			// The NAME_FULL_NAME_MISMATCH_COUNT parameter acts as a done-marker.
			// fixForADReportRenameRevert sets it only after renaming mismatched computers, so a
			// run that finds nothing leaves it null and the repair is retried next time.
			if(!CustomerInfoUtil.getInstance().isMSPorSAS() && !SyMUtil.isSummaryInstance() &&
				SoMCoreUtil.getSoMParameter("NAME_FULL_NAME_MISMATCH_COUNT") == null && prevBuildNumber != 0 && prevBuildNumber < 113240601){
				fixForADReportRenameRevert();
			}
			// The second isSecureCommunicationEnabled call sees the state after
			// enforceSecureCommunication may have secured things above. The scheduler is created
			// only if communication is still unsecured and it does not exist yet.
			if(prevBuildNumber < 101213701){
				logger.log(Level.INFO, "Inside SoM Secure Communication Enforcement changes");
					if (!isSecureCommunicationEnabled() && !(com.me.devicemanagement.framework.server.factory.ApiFactoryProvider.getSchedulerAPI().isScheduleCreated("EnforceSecureCommunicationScheduler"))) {
        					logger.log(Level.INFO,"Communication currently not secured, so creating EnforceSecureCommunicationScheduler");
        					// Before the enforcement scheduler is created, the enabling task is
        					// disabled and both of its alert messages are hidden, so the two tasks
        					// are not active together.
        					if(!com.me.devicemanagement.framework.server.factory.ApiFactoryProvider.getSchedulerAPI().isSchedulerDisabled("EnableSecureCommunicationTask")) {
        						com.me.devicemanagement.framework.server.factory.ApiFactoryProvider.getSchedulerAPI().setSchedulerState(com.me.devicemanagement.framework.server.scheduler.SchedulerConstants.DISABLE, "EnableSecureCommunicationTask");
        						MessageProvider.getInstance().hideMessage("HTTP_NO_REVERT_ALERT_MESSAGE");
									MessageProvider.getInstance().hideMessage("HTTP_NO_REVERT_ALERT_MESSAGE_HOME");
									logger.log(Level.INFO,"EnableSecureCommunicationTask isn't disabled so disabling secure communication task");
        					}
							createHttpsEnforcementScheduler();
						}
					}

				if(prevBuildNumber < 112231401){
					// Relative paths under the installation's conf tree whose product codes
					// UpdateProductCodeUtil rewrites.
					ArrayList<String> dlpArrayList = new ArrayList<>();
					dlpArrayList.add("conf"	+ File.separator + "MdmOnpremise" + File.separator + "messages" + File.separator + "messages-mdm-onpremise.xml");
					dlpArrayList.add("conf"	+ File.separator + "MDM" + File.separator + "messages" + File.separator + "messages-mdm.xml");
					dlpArrayList.add("conf"	+ File.separator + "DesktopCentral" + File.separator + "error-codes-kburl-dc.xml");
					dlpArrayList.add("conf"	+ File.separator + "DesktopCentral" + File.separator + "quick-link.xml");
					logger.log(Level.INFO,"Going to update DLP product codes");
					UpdateProductCodeUtil.updateProductCode(dlpArrayList);
					logger.log(Level.INFO,"updated DLP product codes");
				}

				if(prevBuildNumber < 112232801 && !isSAS){
					adjustMDMProfileSettingsInfo();
				}
				if(prevBuildNumber < 113240102){
					addDownloadComponentsIDsIfNotExists();
				}
				// With a previous build below 113240108 on a non-SAS setup, this block and the
				// next both fire, so the query update is invoked twice in one run.
				if(prevBuildNumber < 113240108){
					logger.log(Level.INFO, "Starting to update Dynamic custom group query");
					CustomGroupDaoUtil.updateDynamicCustomGroupQuery();
					logger.log(Level.INFO, "End of Dynamic custom group query updation");
				}
				if(prevBuildNumber < 113240401 && !isSAS){
					logger.log(Level.INFO, "Starting to update Dynamic custom group query");
					CustomGroupDaoUtil.updateDynamicCustomGroupQuery();
					logger.log(Level.INFO, "End of Dynamic custom group query updation");
				}

				if(prevBuildNumber < 113240601 && !isSAS){
					regenerateJsonAndMetaDataForFaultyCGs();
				}

				if(prevBuildNumber < 113242401 && !isSAS){
					CustomGroupUtil.regenerateJsonAndMetaDataForCGs();
				}

				// Start of RAP ADDON
				logger.log(Level.INFO, "Performing Start up handling for RAP ADDON");
				// Not gated by build number: RAPAddonUtil receives prevBuildNumber and applies its
				// own gating on every start for PMP or patch editions.
				if(CustomerInfoUtil.isPMPOrPatchEdition()){
					new RAPAddonUtil().performStartupHandling(prevBuildNumber);
				}
				// End of RAP ADDON

				if(!SyMUtil.isSummaryServer() && prevBuildNumber != 0 && prevBuildNumber < 113244401){
						// Skipped on summary servers and fresh installs (previous build 0).
						cleanUpDuplicateDisServerResource();
				}

				if(!CustomerInfoUtil.getInstance().isMSPorSAS() && !SyMUtil.isSummaryServer() && prevBuildNumber != 0 && prevBuildNumber < 113244401){
					// Clears the backup that fixForADReportRenameRevert wrote in an earlier
					// upgrade.
					removeRenameRevertBackupFile();
				}


			disableServerStartUpHandler();
			logger.log(Level.INFO, "Server start up handler ended....");
		} catch (Exception ex) {
			logger.log(Level.WARNING,"Exception occurred in executing task for ServerStartUpHandler:",ex);
		} finally {
			try {
				if(reader != null)	
					reader.close();
			} catch (IOException e) {
				logger.log(Level.WARNING,"Exception while closing the reader", e);
			}
		}
	}

	/**
	 * Processes conf/customColumnMigration/migrationViews.json, a JSON array of objects, at most
	 * once. Each object is handed to the custom column handler, and the file is then deleted. A
	 * parse or cast failure is caught before the delete, so the file remains and is retried on the
	 * next run.
	 */
	private void addCustomColumnIntoViewsDynamically(){
		FileReader reader = null;
		try {
			String clientDataDir = SyMUtil.getInstallationDir() + File.separator + "conf"; // For Client Data
			String migrationDir = clientDataDir + File.separator + "customColumnMigration";
			String migrationViewsPath = migrationDir + File.separator + "migrationViews.json";
			FileAccessAPI fileAccessAPI = com.me.devicemanagement.framework.server.factory.ApiFactoryProvider.getFileAccessAPI();		
			if(fileAccessAPI.isFileExists(migrationViewsPath)){
				reader = new FileReader(migrationViewsPath);
				JSONParser jsonParser = new JSONParser();
				JSONArray columnDetails = (JSONArray) jsonParser.parse(reader);
				if(columnDetails != null && columnDetails.size() > 0){
					DCCustomColumnHandler customColumnHandler = DCApiFactoryProvider.getDCCustomColumnHandler();
					for(int i=0;i<columnDetails.size();i++){
						JSONObject customColumnJSON = (JSONObject)columnDetails.get(i);
						customColumnHandler.populateOldCustomColumnInViewsAndFilters(customColumnJSON);
					}
				}
				// Deletion also happens when the array is empty, so an empty file is consumed too.
				fileAccessAPI.deleteFile(migrationViewsPath);
			}	
		} catch (Exception ex) {
			logger.log(Level.WARNING,"Exception occurred in while adding Custom column into views dynamically", ex);
		} finally {
			try {
				if(reader != null)	
					reader.close();
			} catch (IOException e) {
				logger.log(Level.WARNING,"Exception while closing the reader", e);
			}
		}
	}

	/**
	 * Collects (customer, domain) pairs that already have a cg-meta-data.xml and regenerates the
	 * domain and master CG metadata for each. MSP setups scan every customer from the DB; others
	 * scan only the default customer. One try wraps the whole loop, so a failure on one domain
	 * stops the domains after it.
	 */
	private void regenerateCgXmlForAllDomains() {
		Logger logger = Logger.getLogger("CustomGroupLogger");
		try{
			logger.log(Level.INFO, "Entered regenerateCgXmlForAllDomains.");
			List<Hashtable<String, Object>> cgDomainDetailsList = new ArrayList<Hashtable<String, Object>>();
			if(CustomerInfoUtil.getInstance().isMSP()){
				Long[] customerIds = CustomerInfoUtil.getInstance().getCustomerIdsFromDB();			
				for(Long customerId : customerIds){
					updateAllDomainsList(customerId,cgDomainDetailsList);
				}
			}
			else{
				Long customerId = CustomerInfoUtil.getInstance().getDefaultCustomer();
				updateAllDomainsList(customerId,cgDomainDetailsList);
			}
			if(cgDomainDetailsList.size()>0){
				logger.log(Level.INFO, "Domain Details: {0}", cgDomainDetailsList);
				for(Object cgDetails : cgDomainDetailsList ){
					// Each entry is a Hashtable built by updateAllDomainsList with CUSTOMER_ID and
					// DOMAIN_NAME keys.
					Hashtable<String, Object> cgDetailsHash = (Hashtable<String, Object>) cgDetails;
					Long customerId = (Long) cgDetailsHash.get("CUSTOMER_ID");
					String domainName = (String) cgDetailsHash.get("DOMAIN_NAME");
					// The domain id is looked up by name per customer because the folder scan only
					// yields names.
					Long domainId = DCMetaDataUtil.getInstance().getDomainId(domainName,customerId);
					DCMetaDataUtil.getInstance().generateCGMetaData(customerId, domainName, domainId, "CGMetaData",DCMetaDataUtil.CG_ACTIVE);
					DCMetaDataUtil.getInstance().generateCGMasterMetaData(customerId, domainName, "CGMetaData");
				}
			}
			else{
				logger.log(Level.INFO, "No domain metaData found.");
			}
		}catch(Exception e){
			logger.log(Level.WARNING, "Exception in regenerateCgXmlForAllDomains ", e);
		}
			
	}

	/**
	 * Appends to the caller's list rather than returning one, so one list accumulates across
	 * customers. Each entry under <clientDataDir>/domains counts as a domain only if it contains
	 * cg-meta-data.xml.
	 */
	private void updateAllDomainsList(Long customerId, List<Hashtable<String, Object>> cgDomainDetailsList){
		Logger logger = Logger.getLogger("CustomGroupLogger");
		try{
			String customerClientDataDir = DCMetaDataUtil.getInstance().getClientDataDir(customerId) + File.separator;
			String domainsFolder = customerClientDataDir + "domains" + File.separator;
			File domainsDir = new File(domainsFolder);
			if(domainsDir.exists()){
				File[] listOfDomains = domainsDir.listFiles();
				for(File domain : listOfDomains){
					String domainName = domain.getName();
					boolean isCGMetaDataXmlExists = ApiFactory.getFileAccessAPI().isFileExists(domainsFolder + File.separator + domainName + File.separator + "cg-meta-data.xml");
					if(isCGMetaDataXmlExists){
						Hashtable<String, Object> cgDetailsHash = new Hashtable<String, Object>();
						cgDetailsHash.put("CUSTOMER_ID", customerId);
						cgDetailsHash.put("DOMAIN_NAME", domainName);
						cgDomainDetailsList.add(cgDetailsHash);
					}
				}
			}
		}catch(Exception e){
			logger.log(Level.WARNING, "Exception in updateAllDomainsList ", e);
		}
	}

	/**
	 * Clears the enableServerStartUp SyM parameter. Failures are only logged, so the declared
	 * throws never surfaces from here.
	 */
	private void disableServerStartUpHandler() throws Exception {
		try {
			logger.log(Level.INFO, "Disabling Server Startup Handler");
			SyMUtil.updateSyMParameter("enableServerStartUp", "false");
		} catch (Exception e) {
			logger.log(Level.WARNING,"Exception while disabling server start up handler:",e);
		}
	}

	/**
	 * Sorts BUILD_NUMBER in descending order and skips the first row, which is the newest
	 * (current) build, to return the second. With fewer than two history rows, or on any error, it
	 * returns 0.
	 */
	private int getPreviousBuildNumber() {
		int prevBuildNumber = 0;
		try{
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("DCServerBuildHistory"));
			Column buildNumberColumn = new Column("DCServerBuildHistory", "BUILD_NUMBER");
			selectQuery.addSelectColumn(buildNumberColumn);
			List sortList = new ArrayList();
			SortColumn sortColumn = new SortColumn(buildNumberColumn, false);
			sortList.add(sortColumn);
			selectQuery.addSortColumns(sortList);
			DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
			if(dataObject != null && !dataObject.isEmpty()){
				Iterator iterator = dataObject.getRows("DCServerBuildHistory");
				if(iterator.hasNext()){
					iterator.next();
					if(iterator.hasNext()){
						Row row = (Row) iterator.next();
						// The cast assumes BUILD_NUMBER comes back as Integer; any other type ends
						// in the catch and yields 0.
						prevBuildNumber = (Integer) row.get("BUILD_NUMBER");
					}
				}
			}
		}catch(Exception e){
			logger.log(Level.WARNING, "Exception in method getPreviousBuildNumber: ",e);
		}
		return prevBuildNumber;
	}
	
	/**
	 * Returns null for any failure, including a view that does not exist (getFirstValue on an
	 * empty result). The failure is logged only at FINEST.
	 */
	public Long getViewNameNo(Object viewName) {
		try {            
			DataObject dobj = getViewConfiguration(viewName);            
			return (Long)dobj.getFirstValue("ViewConfiguration", "VIEWNAME_NO");
		} catch(Exception ex) {
			logger.log(Level.FINEST, "Exception occurred when trying to get viewname_no for the given view name : "+viewName+"::"+ex.getMessage());
		}
		return null;
	}

	/**
	 * Builds a ViewConfiguration template row. A String is set at column position 2 and a Long at
	 * position 1. Any other type leaves the row empty, and the lookup then runs with no values
	 * set.
	 */
	public static DataObject getViewConfiguration(Object viewName) throws Exception {
		Row viewConfigRow = new Row("ViewConfiguration");
		if(viewName instanceof String){
			viewConfigRow.set(2, viewName);	
		} else if(viewName instanceof Long) {
			viewConfigRow.set(1, viewName);
		}
		List<String> persList = new ArrayList<String>();
		persList.add("ViewConfiguration");
		return DataAccess.getForPersonalities(persList, persList, viewConfigRow);
	}

	/**
	 * Schedules the enforcement task once, fifteen days from now, at the start of the current
	 * hour. For example, a call at 14:37 gives time "14:00:00" on the date fifteen days later, in
	 * MM/dd/yyyy form. skip_missed_schedule is "false", and no exception handling is done here.
	 */
	public void createHttpsEnforcementScheduler() {
		logger.log(Level.INFO, "########## Entering createHttpsEnforcementScheduler ##########");
		String workEngineId = "DesktopCentral";
		String workflowName = "EnforceSecureCommunicationTask";
		String schedulerName = "EnforceSecureCommunicationScheduler";
		String taskName = "EnforceSecureCommunicationTask";
		Date nowDay = new Date();
		Calendar c = Calendar.getInstance();
		c.setTime(nowDay);
		c.add(Calendar.DATE, 15);
		nowDay = c.getTime();
		String scheduledDate = new SimpleDateFormat("MM/dd/yyyy").format(nowDay);
		String scheduledTime = new SimpleDateFormat("HH").format(nowDay);
		// Minutes and seconds are forced to zero, so only the hour of the current time survives.
		scheduledTime=scheduledTime + ":00:00";
		logger.log(Level.INFO, "createHttpsEnforcementScheduler => Scheduler is to be executed on :"+scheduledDate+", at "+scheduledTime);
		HashMap schedulerProps = new HashMap();
		schedulerProps.put("workEngineId", workEngineId);
		schedulerProps.put("operationType", String.valueOf(7500));
		schedulerProps.put("workflowName", workflowName);
		schedulerProps.put("schedulerName", schedulerName);
		schedulerProps.put("taskName", taskName);
		schedulerProps.put("className", "com.adventnet.sym.server.admin.task.EnforceSecureCommunicationTask");
		schedulerProps.put("description", "Enabling Secure Communication for Existing Customers as weekly task");
		schedulerProps.put("customerID", CustomerInfoUtil.getInstance().getDefaultCustomer());
		schedulerProps.put("owner", "DC-SYSTEM-USER");
		schedulerProps.put("schType",  "Once");
		schedulerProps.put("time", scheduledTime);
		schedulerProps.put("date", scheduledDate);
		schedulerProps.put("skip_missed_schedule","false");
		com.me.devicemanagement.framework.server.factory.ApiFactoryProvider.getSchedulerAPI().createScheduler(schedulerProps);
		logger.log(Level.INFO, "createHttpsEnforcementScheduler => EnforceSecureCommunicationTask Scheduler created successfully");
		logger.log(Level.INFO, "########## Exiting createHttpsEnforcementScheduler ##########");
	}

	/**
	 * Reports secure only when LAN HTTPS is on, WAN HTTPS is on and no remote office is unsecured.
	 * MSP setups skip the LAN check and treat LAN as on. It also records UNSECURED_RO_COUNT and
	 * NOT_SECURED_COMMUNICATION as SoM parameters. On error it records HTTPS_ENFORCE_EXCEPTION and
	 * rethrows, which aborts executeTask's remaining steps.
	 */
	public boolean isSecureCommunicationEnabled() throws Exception {
		boolean isSecure = true;
    		try{
			Boolean lanSetting = true;
			// Boolean.parseBoolean yields false for null or any text other than "true"
			// (case-insensitive), so a missing parameter counts as unsecured.
			Boolean wanSetting = Boolean.parseBoolean(SecurityUtil.getSecurityParams("ENABLE_WAN_HTTPS"));
			if(!CustomerInfoUtil.getInstance().isMSP()){
				Map securitySettings = AgentSettingsUtil.getAgentPostInstSettings(CustomerInfoUtil.getInstance().getCustomerId());
				lanSetting = Boolean.valueOf(securitySettings.get("ENABLE_HTTPS").toString());
			}
			
			// Called with true, it returns the number of unsecured remote offices;
			// enforceSecureCommunication calls it with false to secure them.
			Long unsecureCount = RemoteOfficeDAOUtil.secureRemoteOffice(true, null);

			if (!lanSetting || !wanSetting || unsecureCount > 0) {
				logger.info("Product is not Securing");
				isSecure = false;
			}
			
			SoMUtil.updateSoMParameter("UNSECURED_RO_COUNT", String.valueOf(unsecureCount));
		}
		catch(Exception e){
			SoMUtil.updateSoMParameter("HTTPS_ENFORCE_EXCEPTION", e.toString());
			logger.log(Level.SEVERE, "Exception in checking that secure communication enabled",e);
			throw e;
		}
		SoMUtil.updateSoMParameter("NOT_SECURED_COMMUNICATION",String.valueOf(!isSecure));
    		return isSecure;
	}

	/**
	 * Turns on LAN HTTPS (non-MSP only) and secures unsecured remote offices, then disables the
	 * enforcement scheduler if one exists, since the work is done now. The inner catch lets the
	 * firewall check run even when enforcement fails.
	 */
	private void enforceSecureCommunication() {
		try {
			Long unsecureCount = 0l;
        		try{

        			if(!CustomerInfoUtil.getInstance().isMSP()){
        				Boolean lanSetting = SecurityUtil.isSecureCommunicationEnabled();
        				if(!lanSetting){
        				    	logger.log(Level.INFO, "Secure LAN Communication is disabled, enabling...");
        					// Inside this branch !lanSetting is always true, so this always
        					// requests enabling, and ModifyLanAgent then runs.
        					SecurityUtil.secureAgentServerCommunication(!lanSetting, CustomerInfoUtil.getInstance().getDefaultCustomer());
        					new AgentUtil().ModifyLanAgent();
        				}
        				logger.log(Level.INFO, "Lan Agent Communication : "+ lanSetting.toString());
        			}
					
					// The WAN value is only logged; WAN security is applied through the
					// remote-office step below.
					Boolean wanSetting = SecurityUtil.isWANSecureCommunicationEnabled();
					logger.log(Level.INFO, "Wan Agent Communication : "+ wanSetting);
					unsecureCount = RemoteOfficeDAOUtil.secureRemoteOffice(true, null);
        			if(unsecureCount > 0)
						{
							logger.log(Level.INFO, "WAN Agents not secured due to unsecure Remote Offices of count : "+unsecureCount);
        				logger.log(Level.INFO, "Secure WAN Communication is disabled, enabling...");
        				RemoteOfficeDAOUtil.secureRemoteOffice(false, null);
        			}
        
        			// Counts again after securing so the log shows the remaining unsecured
        			// offices.
        			unsecureCount = RemoteOfficeDAOUtil.secureRemoteOffice(true, null);
				logger.log(Level.INFO, "Unsecure Remote Offices of count : "+unsecureCount);
				if(com.me.devicemanagement.framework.server.factory.ApiFactoryProvider.getSchedulerAPI().isScheduleCreated("EnforceSecureCommunicationScheduler")){
					MessageProvider.getInstance().hideMessage("HTTPS_ENFORCEMENT_ALERT_MESSAGE");
					com.me.devicemanagement.framework.server.factory.ApiFactoryProvider.getSchedulerAPI().setSchedulerState(com.me.devicemanagement.framework.server.scheduler.SchedulerConstants.DISABLE, "EnforceSecureCommunicationScheduler");
				}
			}catch (Exception e) {
				logger.log(Level.SEVERE, "Caught Exception in enabling secure Communication :"+e);
				}
			// Unhides the PORT_BLOCKED message when the firewall blocks the SSL port, so the admin
			// sees why agents may not connect over HTTPS.
			boolean isFireWallBlocked = WinAccessProvider.getInstance().isFirewallEnabledInDCServer(ApiFactoryProvider.getUtilAccessAPI().getSSLPort());
      	   if(isFireWallBlocked){
      	    		MessageProvider.getInstance().unhideMessage("PORT_BLOCKED");
      	   }
		}
		catch(Exception e) {
			logger.log(Level.SEVERE, "Caught Exception while enforcing Secure Communication"+e);
		}
	}

	/**
	 * Runs only while the ONE_TIME_MDM_SETTINGS_UPDATE SoM parameter is non-empty and deletes it
	 * after a successful adjustment. If the adjustment throws, the parameter stays set.
	 */
	public void adjustMDMProfileSettingsInfo(){
		Logger mdmSoMLogger = Logger.getLogger("MDMSoMLogger");
		try{
			String isOneTimeMDMSettingsUpdateCompleted = SoMUtil.getSoMParameter("ONE_TIME_MDM_SETTINGS_UPDATE");
			if(isOneTimeMDMSettingsUpdateCompleted != null && !isOneTimeMDMSettingsUpdateCompleted.isEmpty()){
				mdmSoMLogger.log(Level.INFO, "Started adjustMDMProfileSettingsInfo() in ServerStartupHandler");
				SoMOnboardUtil.getInstance().adjustMDMProfileSettings();
				SoMUtil.deleteSoMParameter("ONE_TIME_MDM_SETTINGS_UPDATE");
				mdmSoMLogger.log(Level.INFO, "Completed adjustMDMProfileSettingsInfo()");
			}
		}catch(Exception e)
		{
			mdmSoMLogger.log(Level.WARNING, "Caught Exception in adjustMDMProfileSettingsInfo()", e );
		}
	}

	/**
	 * Has no try/catch, so an exception from either call escapes to executeTask and skips
	 * everything after it.
	 */
	public void addDownloadComponentsIDsIfNotExists()
	{
		logger.log(Level.INFO, "Inside SoM Agent components setting update..");
			new AgentUtil().checkAndEnableResumeDownload("1", "1", "ENABLE_RESUME_DOWNLOAD_FLAG");
			new AgentUtil().checkAndEnableResumeDownload("5", "1","ENABLE_MAC_RESUME_DOWNLOAD_FLAG" );
	}

	/**
	 * Repairs computers whose Resource NAME no longer matches their ManagedComputer FULL_NAME in
	 * AD domains. The order matters: back up, delete AD report rows mapped to those computers,
	 * delete AD rows tied by GUID to other resources, then rename. The rename must come last
	 * because the first three rely on the mismatch criteria, which no longer match afterwards.
	 * Early returns also skip the workgroup cleanup and duplicate removal.
	 */
	public void fixForADReportRenameRevert() {
		try{
			logger.log(Level.INFO, "Start of fixForADReportRenameRevert()");
			Map<String, Long> adDomains = getDomainDetails(true);
			if(adDomains.isEmpty()){
				logger.log(Level.INFO, "No AD domains found. hence returning from fixForADReportRenameRevert");
				return;
			}
			SelectQuery nameMismatchDataSelectQuery = getNameMisMatchSelectQuery(adDomains.keySet().toArray());
			// The clone is taken before the count and DO fetch mutate the original query, so
			// deleteMisMatchedAdReportData gets the bare join and criteria.
			SelectQuery misMatchedADResQuery = (SelectQuery) nameMismatchDataSelectQuery.clone();
			int totalMismatchCount = getNameAndFullNameMisMatchCount(nameMismatchDataSelectQuery);
			if(totalMismatchCount == 0){
				logger.log(Level.INFO, "No name, fullName mismatch found. hence returning from fixForADReportRenameRevert");
				return;
			}
			logger.log(Level.INFO, "Total name, fullName mismatch count is => {0}", totalMismatchCount);
			DataObject managedComputerDO = getNameFullNameMisMatchDO(nameMismatchDataSelectQuery);
			if(managedComputerDO != null && !managedComputerDO.isEmpty()){
				storeBackUpDataInJson(managedComputerDO);
				deleteCurrentlyMappedAdReportData(managedComputerDO);
				deleteMisMatchedAdReportData(misMatchedADResQuery);
				// Only the criteria are reused, so the LEFT join and columns added by
				// getNameFullNameMisMatchDO do not affect the update.
				int updatedCount = updateFullNameToName(nameMismatchDataSelectQuery.getCriteria());
				SoMCoreUtil.updateSoMParameter("NAME_FULL_NAME_MISMATCH_COUNT", String.valueOf(updatedCount));
				logger.log(Level.INFO, "Number of updated Name & FullName mismatch computer count => {0}", updatedCount);
				resetLastUpdatedTimeForFullSync(managedComputerDO, adDomains);
			}
			// false selects non-AD (workgroup) domains, whose computers should have no AD report
			// rows.
			Map<String, Long> workGroupDomains = getDomainDetails(false);
			deleteWorkGroupLinkedAdReportData(workGroupDomains);
			DuplicateCompHandler.getInstance().removeDuplicateComputer();
		}catch(Exception e){
			logger.log(Level.SEVERE, "Exception in fixForADReportRenameRevert()", e);
		}finally{
			logger.log(Level.INFO, "End of fixForADReportRenameRevert()");
		}
	}

	/**
	 * Maps DOMAIN_NETBIOS_NAME to the domain's resource id, for AD domains when the flag is true
	 * and non-AD domains otherwise. A repeated name keeps the id of the last row read.
	 */
	private Map<String, Long> getDomainDetails(boolean adDomains) throws DataAccessException{
		Map<String, Long> domainDetails = new HashMap<>();
		SelectQuery domainsSelectQuery = new SelectQueryImpl(Table.getTable("Resource"));
		domainsSelectQuery.addJoin(new Join("Resource", "ManagedDomain", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, Join.INNER_JOIN));
		domainsSelectQuery.addSelectColumn(Column.getColumn("Resource", "RESOURCE_ID"));
		domainsSelectQuery.addSelectColumn(Column.getColumn("Resource", "DOMAIN_NETBIOS_NAME"));
		domainsSelectQuery.setCriteria(new Criteria(Column.getColumn("ManagedDomain", "IS_AD_DOMAIN"), adDomains, QueryConstants.EQUAL));
		DataObject dataObject = SyMUtil.getPersistence().get(domainsSelectQuery);
		if (dataObject != null && !dataObject.isEmpty()) {
			Iterator iterator = dataObject.getRows("Resource");
			while (iterator.hasNext()) {
				Row row = (Row) iterator.next();
				domainDetails.put((String) row.get("DOMAIN_NETBIOS_NAME"),(Long) row.get("RESOURCE_ID") );
			}
		}
		return domainDetails;
	}

	/**
	 * Matches managed computers in the given AD domains whose lower-cased NAME differs from the
	 * lower-cased first 15 characters of FULL_NAME, excluding INSTALLATION_STATUS 21. For example,
	 * NAME "sales-pc" with FULL_NAME "SALES-PC" matches case-insensitively and is excluded, while
	 * FULL_NAME "ACCOUNTS-DESKTOP-01" trims to "ACCOUNTS-DESKTO" and is included.
	 */
	private SelectQuery getNameMisMatchSelectQuery(Object[] adDomainNames){
		SelectQuery nameMismatchDataSelectQuery = new SelectQueryImpl(new Table("Resource", "Resource"));
		Join managedComputerJoin = new Join("Resource", "ManagedComputer", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" },Join.INNER_JOIN);
		nameMismatchDataSelectQuery.addJoin(managedComputerJoin);

		Column trimmedNameColumn = getTrimmedFullNameColumn();
		Column lowerCaseFullNameColumn = Column.createFunction("LOWER", new Object[]{trimmedNameColumn});
		lowerCaseFullNameColumn.setType(Types.NVARCHAR);

		Column resourceNameColumn = Column.getColumn("Resource", "NAME");
		Column lowerCaseResourceColumn = Column.createFunction("LOWER", new Object[]{resourceNameColumn});
		lowerCaseResourceColumn.setType(Types.NVARCHAR);

		Criteria nameMismatchCriteria = new Criteria(lowerCaseResourceColumn, lowerCaseFullNameColumn, QueryConstants.NOT_EQUAL);
		Criteria yetToInstallCriteria = new Criteria(Column.getColumn("ManagedComputer", "INSTALLATION_STATUS"), Integer.valueOf(21), QueryConstants.NOT_EQUAL);
		Criteria adDomainCriteria = new Criteria(Column.getColumn("Resource", "DOMAIN_NETBIOS_NAME"), adDomainNames, QueryConstants.IN, false);

		nameMismatchCriteria = nameMismatchCriteria.and(yetToInstallCriteria).and(adDomainCriteria);

		nameMismatchDataSelectQuery.setCriteria(nameMismatchCriteria);
		return nameMismatchDataSelectQuery;
	}

	/**
	 * Adds a COUNT column to the shared query, reads the single aggregate row, then removes the
	 * column so later callers see the query unchanged. It returns 0 when no row comes back.
	 */
	private int getNameAndFullNameMisMatchCount(SelectQuery nameMismatchDataSelectQuery) throws Exception{
		Column computerCountColumn = Column.getColumn("Resource", "RESOURCE_ID").count();
		computerCountColumn.setType(Types.INTEGER);
		computerCountColumn.setColumnAlias("NAME_MISMATCH_COUNT");
		nameMismatchDataSelectQuery.addSelectColumn(computerCountColumn);
		logger.log(Level.INFO, "SQL SelectQuery to get name, fullName mismatch count is => {0}", RelationalAPI.getInstance().getSelectSQL(nameMismatchDataSelectQuery));
		int totalMismatchCount = 0;
		DMDataSetWrapper dmDataSetWrapper = DMDataSetWrapper.executeQuery(nameMismatchDataSelectQuery);
		if(dmDataSetWrapper != null && dmDataSetWrapper.next()){
			totalMismatchCount = (Integer) dmDataSetWrapper.getValue("NAME_MISMATCH_COUNT");
		}
		nameMismatchDataSelectQuery.removeSelectColumn(computerCountColumn);
		return totalMismatchCount;
	}

	/**
	 * Mutates the caller's query. The LEFT join keeps computers that have no ADResource row, whose
	 * ADResource columns are then null.
	 */
	private DataObject getNameFullNameMisMatchDO(SelectQuery nameMismatchDataSelectQuery) throws DataAccessException{
		Join adResourceJoin = new Join("Resource", "ADResource", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" },Join.LEFT_JOIN);
		nameMismatchDataSelectQuery.addJoin(adResourceJoin);
		nameMismatchDataSelectQuery.addSelectColumns(getColumnsList());
		return SyMUtil.getPersistence().get(nameMismatchDataSelectQuery);
	}

	/**
	 * The ManagedComputer and ADResource RESOURCE_ID columns are aliased so they do not collide
	 * with Resource.RESOURCE_ID in the result.
	 */
	private List<Column> getColumnsList(){
		List<Column> columnList = new ArrayList<>();
		columnList.add(Column.getColumn("Resource", "NAME"));
		columnList.add(Column.getColumn("Resource", "RESOURCE_ID"));
		columnList.add(Column.getColumn("Resource", "DOMAIN_NETBIOS_NAME"));
		columnList.add(Column.getColumn("Resource", "UNIQUE_VALUE"));

		columnList.add(Column.getColumn("ManagedComputer", "RESOURCE_ID", "MANAGED_COMPUTER_RESOURCE_ID"));
		columnList.add(Column.getColumn("ManagedComputer", "FULL_NAME"));
		columnList.add(Column.getColumn("ManagedComputer", "FQDN_NAME"));
		columnList.add(Column.getColumn("ManagedComputer", "MANAGED_STATUS"));
		columnList.add(Column.getColumn("ManagedComputer", "INSTALLATION_STATUS"));
		columnList.add(Column.getColumn("ManagedComputer", "FRIENDLY_NAME"));

		columnList.add(Column.getColumn("ADResource", "RESOURCE_ID", "AD_RESOURCE_ID"));
		columnList.add(Column.getColumn("ADResource", "GUID"));
		return columnList;
	}

	/**
	 * Writes the mismatched rows to RENAME_REVERT_RESOURCE_MANAGED_COMPUTER.json in the SoM backup
	 * folder, creating the folder if needed. removeRenameRevertBackupFile later checks this same
	 * file name.
	 */
	private void storeBackUpDataInJson(DataObject managedComputerDO) throws Exception{
		String resourceBackupLocation = SoMCoreUtil.getInstance().getSoMBackupFolderPath();

		if(!ApiFactoryProvider.getFileAccessAPI().isFileExists(resourceBackupLocation)){
			ApiFactoryProvider.getFileAccessAPI().createDirectory(resourceBackupLocation);
		}
		String filePath = resourceBackupLocation+File.separator+"RENAME_REVERT_RESOURCE_MANAGED_COMPUTER.json";
		Do2JsonConverter.transform(managedComputerDO, filePath);
		logger.log(Level.INFO, "Generated Resource & ManagedComputer Column data backup as xml inside => {0}", filePath);
	}

	/**
	 * Sets NAME to the same 15-character FULL_NAME prefix used in the mismatch comparison, so
	 * updated rows stop matching and a rerun finds nothing. It returns the updated row count,
	 * which the caller stores as NAME_FULL_NAME_MISMATCH_COUNT.
	 */
	private int updateFullNameToName(Criteria nameMisMatchCriteria) throws QueryConstructionException, DataAccessException{
		UpdateQuery updateQuery = new UpdateQueryImpl("Resource");
		Join managedComputerJoin = new Join("Resource", "ManagedComputer", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" },Join.INNER_JOIN);
		updateQuery.addJoin(managedComputerJoin);
		updateQuery.setCriteria(nameMisMatchCriteria);
		updateQuery.setUpdateColumn("NAME", getTrimmedFullNameColumn());
		updateQuery.setUpdateColumn("DB_UPDATED_TIME", System.currentTimeMillis());
		logger.log(Level.INFO, "SQL UpdateQuery to update fullName in name is => {0}", RelationalAPI.getInstance().getUpdateSQL(updateQuery));
		return DataAccess.update(updateQuery);
	}

	/**
	 * Selects the ADResource rows of the fetched DO whose RESOURCE_ID is not null, meaning the
	 * mismatched computer had AD report data from the LEFT join, and deletes them by id.
	 */
	private void deleteCurrentlyMappedAdReportData(DataObject managedCompResultDO) throws Exception{
		List<Long> currentMappedAdReportIds = new ArrayList<>();
		Criteria resIdNotNullCriteria = new Criteria(Column.getColumn("ADResource", "RESOURCE_ID"), null, QueryConstants.NOT_EQUAL);
		Iterator<Row> adResourceRows = managedCompResultDO.getRows("ADResource", resIdNotNullCriteria);
		DBUtil.getColumnValues(adResourceRows, "RESOURCE_ID", currentMappedAdReportIds);
		if(!currentMappedAdReportIds.isEmpty()){
			logger.log(Level.INFO, "Deleting Currently Mapped ADResource IDs -> {0}", currentMappedAdReportIds);
			DeleteQuery adReportDelQuery = new DeleteQueryImpl("ADResource");
			adReportDelQuery.setCriteria(new Criteria(Column.getColumn("ADResource", "RESOURCE_ID"), currentMappedAdReportIds.toArray(), QueryConstants.IN));
			DeletionFramework.persistenceDelete(adReportDelQuery, 500);
		}
	}

	/**
	 * Joins ADResource on the computer's GUID and collects AD rows whose RESOURCE_ID differs from
	 * the computer's. For example, computer 1001 with GUID g keeps ADResource 1001 but loses
	 * ADResource 2002 carrying the same g.
	 */
	private void deleteMisMatchedAdReportData(SelectQuery nameMisMatchBaseQuery) throws Exception{
		List<Long> misMatchedAdReportIds = new ArrayList<>();
		nameMisMatchBaseQuery.addJoin(new Join("ManagedComputer", "ADResource", new String[] { "GUID" }, new String[] { "GUID" },Join.INNER_JOIN));
		nameMisMatchBaseQuery.addSelectColumn(Column.getColumn("Resource", "RESOURCE_ID", "SOM_RESOURCE_ID"));
		nameMisMatchBaseQuery.addSelectColumn(Column.getColumn("ADResource", "RESOURCE_ID", "AD_RESOURCE_ID"));
		DMDataSetWrapper misMatchResultSet = DMDataSetWrapper.executeQuery(nameMisMatchBaseQuery, false);
		while(misMatchResultSet.next()){
			Long somResourceId = (Long) misMatchResultSet.getValue("SOM_RESOURCE_ID");
			Long adResourceId = (Long) misMatchResultSet.getValue("AD_RESOURCE_ID");
			if(!somResourceId.equals(adResourceId)){
				misMatchedAdReportIds.add(adResourceId);
			}
		}
		if(!misMatchedAdReportIds.isEmpty()){
			logger.log(Level.INFO, "Deleting AD Report details present in wrong resourceIds IDs -> {0}", misMatchedAdReportIds);
			DeleteQuery misMatchReportDelQuery = new DeleteQueryImpl("ADResource");
			misMatchReportDelQuery.setCriteria(new Criteria(Column.getColumn("ADResource", "RESOURCE_ID"), misMatchedAdReportIds.toArray(), QueryConstants.IN));
			DeletionFramework.persistenceDelete(misMatchReportDelQuery, 500);
		}
	}

	/**
	 * Collects distinct domain names from the mismatched Resource rows and maps them to domain
	 * ids, then sets LAST_UPDATED_TIME to 1 in ADUpdateStatus for those ids with RESOURCE_TYPE
	 * 111. Every name resolves because the mismatch query was limited to the keys of this same
	 * map.
	 */
	private void resetLastUpdatedTimeForFullSync(DataObject managedCompResultDO, Map<String, Long> adDomainDetails) throws DataAccessException{
		Iterator<Row> resourceRows = managedCompResultDO.getRows("Resource");
		Set<String> domainNamesSet = new HashSet<>();
		DBUtil.getColumnValues(resourceRows, "DOMAIN_NETBIOS_NAME", domainNamesSet);
		logger.log(Level.INFO, "Domains in which have mismatch computers -> {0}, updating LAST_UPDATED_TIME to 1 for full_sync", domainNamesSet);
		List<Long> domainIdList = new ArrayList<>();
		for(String domainName : domainNamesSet){
			domainIdList.add(adDomainDetails.get(domainName));
		}
		UpdateQuery adReportLastUpdatedTimeQuery = new UpdateQueryImpl("ADUpdateStatus");
		adReportLastUpdatedTimeQuery.setUpdateColumn("LAST_UPDATED_TIME", 1L); // No I18N
		Criteria domainIdCriteria = new Criteria(Column.getColumn("ADUpdateStatus", "RESOURCE_ID"), domainIdList.toArray(), QueryConstants.IN);
		Criteria resourecTypeCriteria = new Criteria(Column.getColumn("ADUpdateStatus", "RESOURCE_TYPE"), Integer.valueOf(111), QueryConstants.EQUAL);
		adReportLastUpdatedTimeQuery.setCriteria(domainIdCriteria.and(resourecTypeCriteria));
		SyMUtil.getPersistence().update(adReportLastUpdatedTimeQuery);
	}

	/**
	 * Shared by the comparison and the update, so the value written to NAME is exactly the value
	 * it was compared against.
	 */
	private Column getTrimmedFullNameColumn(){
		Column trimmedNameColumn = Column.createFunction("LEFT", new Object[]{Column.getColumn("ManagedComputer", "FULL_NAME"), 15});
		trimmedNameColumn.setType(Types.NVARCHAR);
		return trimmedNameColumn;
	}

	/**
	 * Deletes ADResource rows whose Resource belongs to one of the given domain names, joined
	 * through RESOURCE_ID.
	 */
	private void deleteWorkGroupLinkedAdReportData(Map<String, Long> domainDetails) throws DataAccessException{
		DeleteQuery wgCompsAdReportDeleteQuery = new DeleteQueryImpl("ADResource");
		Join resourceJoin = new Join("ADResource", "Resource", new String[]{"RESOURCE_ID"}, new String[] {"RESOURCE_ID"}, Join.INNER_JOIN);
		Criteria domainsCriteria = new Criteria(Column.getColumn("Resource", "DOMAIN_NETBIOS_NAME"), domainDetails.keySet().toArray(), QueryConstants.IN, false);
		wgCompsAdReportDeleteQuery.addJoin(resourceJoin);
		wgCompsAdReportDeleteQuery.setCriteria(domainsCriteria);
		DeletionFramework.persistenceDelete(wgCompsAdReportDeleteQuery, 500);
	}

	/**
	 * Finds GROUP_CATEGORY 2 custom groups that have MultiDomainCGMetaData rows and rebuilds them.
	 * It resets CG_STATE to 0, drops their memberships and per-group JSON files, deletes their
	 * multi-domain rows and regenerates metadata for each affected domain. It returns true only
	 * when all of this completes; the caller ignores the result.
	 */
	private boolean regenerateJsonAndMetaDataForFaultyCGs() {
		logger.log(Level.INFO,"Entered into regenerateJsonAndMetaDataForCGs");	
		try{
			SelectQuery sq = new SelectQueryImpl(Table.getTable("Resource"));//No I18N
                sq.addSelectColumn(Column.getColumn("Resource", "RESOURCE_ID"));//No I18N 
                sq.addSelectColumn(Column.getColumn("Resource", "CUSTOMER_ID"));//No I18N
                sq.addJoin(new Join("Resource","CustomGroup",new String[]{"RESOURCE_ID"},new String[]{"RESOURCE_ID"},Join.INNER_JOIN));//No I18N
				sq.addJoin(new Join("CustomGroup","MultiDomainCGMetaData",new String[]{"RESOURCE_ID"},new String[]{"GROUP_RESOURCE_ID"},Join.INNER_JOIN));//No I18N
                sq.setCriteria(new Criteria(Column.getColumn("CustomGroup", "GROUP_CATEGORY"), new Integer(2), QueryConstants.EQUAL));
                DataObject faultyCGIds = DataAccess.get(sq);

			if(faultyCGIds == null || faultyCGIds.isEmpty()){
				logger.log(Level.INFO,"faulty CG Ids is empty");	

			return Boolean.FALSE;
            }
			// Group ids come from the Resource rows of the join, and CUSTOMER_ID is read back per
			// id from the same DO when building file paths.
			List cgIds = DBUtil.getColumnValuesAsList(faultyCGIds.getRows("Resource"), "RESOURCE_ID");//NO I18N

			if(cgIds.size() > 0){		
				logger.log(Level.INFO,"faulty CG Ids:{0}",cgIds);

				UpdateQuery updateQuery = new UpdateQueryImpl("CustomGroupExtn");//NO I18N
				Criteria cgIdCriteria = new Criteria(new Column("CustomGroupExtn", "RESOURCE_ID"), cgIds.toArray(),QueryConstants.IN);//NO I18N
				updateQuery.setCriteria(cgIdCriteria);
				updateQuery.setUpdateColumn("CG_STATE", 0);//NO I18N
				DataAccess.update(updateQuery); 
				
				logger.log(Level.INFO,"updated cg state to 0 \n starting to delete entries from customgroupmemberrel");//NO I18N

				DeleteQuery deleteQuery = new DeleteQueryImpl("CustomGroupMemberRel");//No I18N
				cgIdCriteria = new Criteria(Column.getColumn("CustomGroupMemberRel", "GROUP_RESOURCE_ID"), cgIds.toArray(),QueryConstants.IN);//NO I18N
				deleteQuery.setCriteria(cgIdCriteria);
				com.me.devicemanagement.framework.server.util.SyMUtil.getPersistence().delete(deleteQuery);

				logger.log(Level.INFO,"deleted entries from customgroupmemberrel \n starting to delete json files");//NO I18N
				
				for(Object cgId: cgIds){
						Long customerId = (Long) faultyCGIds.getValue("Resource", "CUSTOMER_ID", new Criteria(Column.getColumn("Resource", "RESOURCE_ID"), cgId, QueryConstants.EQUAL));	
						String fileName = cgId + ".json";
						String metaDataFilePath = com.adventnet.sym.server.deploy.DCMetaDataUtil.getInstance().getClientDataDir(customerId) + File.separator + "custom-groups" + File.separator + fileName;
						// The group's JSON file path is passed to deleteDirectory.
						ApiFactoryProvider.getFileAccessAPI().deleteDirectory(metaDataFilePath);
				 }
				
				logger.log(Level.INFO,"deleted json files");//No I18N
				
				// The domain lookup joins through MultiDomainCGMetaData, so it must run before
				// those rows are deleted below.
				SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Resource"));//No I18N
				Join join = new Join("Resource", "MultiDomainCGMetaData", new String[]{"RESOURCE_ID"},new String[]{"DOMAIN_NETBIOS_ID"}, Join.INNER_JOIN);//No I18N
				selectQuery.addJoin(join);
				selectQuery.setCriteria(new Criteria(new Column("MultiDomainCGMetaData", "GROUP_RESOURCE_ID"), cgIds.toArray(), QueryConstants.IN));//No I18N
				selectQuery.addSelectColumn(new Column("Resource", "RESOURCE_ID"));//No I18N
				selectQuery.addSelectColumn(new Column("Resource", "NAME"));//No I18N
				selectQuery.addSelectColumn(new Column("Resource", "CUSTOMER_ID"));//No I18N

				DataObject multiDomainDO = com.me.devicemanagement.framework.server.util.SyMUtil.getPersistence().get(selectQuery);
				Iterator multiDomainItr = multiDomainDO.getRows("Resource");//No I18N

				// LinkedHashMap keeps query order for regeneration; domains with the same NAME
				// collapse to the last RESOURCE_ID read.
				Map<String, Long> domainNameAndId = new LinkedHashMap<>();
				while (multiDomainItr.hasNext()) {
					Row row = (Row)multiDomainItr.next();
					domainNameAndId.put(row.get("NAME").toString(),Long.parseLong(row.get("RESOURCE_ID").toString()));//No I18N
				}
	
				logger.log(Level.INFO,"domain details which needs to updated: {0} \n starting to delete MultiDomainCGMetaData entries",domainNameAndId);//No I18N

				deleteQuery = new DeleteQueryImpl("MultiDomainCGMetaData");//No I18N
				cgIdCriteria = new Criteria(Column.getColumn("MultiDomainCGMetaData", "GROUP_RESOURCE_ID"), cgIds.toArray(),QueryConstants.IN);//NO I18N
				deleteQuery.setCriteria(cgIdCriteria);
				com.me.devicemanagement.framework.server.util.SyMUtil.getPersistence().delete(deleteQuery);
				logger.log(Level.INFO,"deleted MultiDomainCGMetaData entries \n starting to generateCGMetaData");//No I18N
				for(String domainName : domainNameAndId.keySet())
				{
					// Domain rows (with their customer) come from the multi-domain query, not from the CG query
					Long customerId = (Long) multiDomainDO.getValue("Resource", "CUSTOMER_ID", new Criteria(Column.getColumn("Resource", "RESOURCE_ID"), domainNameAndId.get(domainName), QueryConstants.EQUAL));	

				// Regenerates the active domain metadata and then the master metadata, the same
				// pair regenerateCgXmlForAllDomains uses.
				com.adventnet.sym.server.deploy.DCMetaDataUtil.getInstance().generateCGMetaData(customerId, domainName, domainNameAndId.get(domainName), "CGMetaData", com.adventnet.sym.server.deploy.DCMetaDataUtil.CG_ACTIVE);
				com.adventnet.sym.server.deploy.DCMetaDataUtil.getInstance().generateCGMasterMetaData(customerId, domainName, "CGMetaData");
				}
				logger.log(Level.INFO,"regenerateCGMetaData completed");//No I18N

				return Boolean.TRUE;
			}
		} catch(Exception e){
			logger.log(Level.SEVERE,"Caught exception in reverseDynamicCGFromAutomatedCG...",e);
		}
		return Boolean.FALSE;
	}

	/**
	 * Finds DisServerResource rows in branch offices that have more than one row, keeping only
	 * rows with no DSClientCertificateAuthentication entry whose DisServerDetails DS_STATUS is not
	 * 21. It records their count, backs them up and deletes each. For example, branch 7 with
	 * resources 10 (certified) and 11 (not) loses only 11. A branch where no row is certified
	 * loses all its rows.
	 */
	private void cleanUpDuplicateDisServerResource() {
		try {
			SelectQuery query = new SelectQueryImpl(new Table("DisServerResource"));
			SelectQuery dupQuery = new SelectQueryImpl(new Table("DisServerResource"));
			Column branchOffCol = Column.getColumn("DisServerResource", "BRANCH_OFFICE_ID");
			dupQuery.addSelectColumn(branchOffCol);
			GroupByColumn grpByCol = new GroupByColumn(branchOffCol, false);
			List<GroupByColumn> grpByColsList = new ArrayList<>();
			grpByColsList.add(grpByCol);
			Column countCol = branchOffCol.count();
			countCol.setType(Types.BIGINT);
			// The HAVING count > 1 keeps only branch ids that occur at least twice, and the inner
			// join on the derived table limits the main query to those branches.
			Criteria countCri = new Criteria(countCol, Integer.valueOf(1), QueryConstants.GREATER_THAN);
			GroupByClause groupByClause = new GroupByClause(grpByColsList, countCri);
			dupQuery.setGroupByClause(groupByClause);
			DerivedTable derivedTable = new DerivedTable("DuplicateBranchOffice", dupQuery);
			query.addJoin(new Join("DisServerResource", "DSClientCertificateAuthentication", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.LEFT_JOIN));
			query.addJoin(new Join("DisServerResource", "DisServerDetails", new String[]{"BRANCH_OFFICE_ID"}, new String[]{"BRANCH_OFFICE_ID"}, Join.INNER_JOIN));
			query.addJoin(new Join(new Table("DisServerResource"), derivedTable, new String[]{"BRANCH_OFFICE_ID"}, new String[]{"BRANCH_OFFICE_ID"}, Join.INNER_JOIN));
			query.addSelectColumn(Column.getColumn("DisServerResource", "BRANCH_OFFICE_ID"));
			query.addSelectColumn(Column.getColumn("DisServerResource", "RESOURCE_ID"));
			Criteria certCri = new Criteria(Column.getColumn("DSClientCertificateAuthentication", "RESOURCE_ID"), null, QueryConstants.EQUAL);
			Criteria dsStatusCri = new Criteria(Column.getColumn("DisServerDetails", "DS_STATUS"), Integer.valueOf(21), QueryConstants.NOT_EQUAL);
			query.setCriteria(certCri.and(dsStatusCri));
			DataObject dataObject = DataAccess.get(query);
			if(dataObject !=null && !dataObject.isEmpty()){
				logger.log(Level.INFO,"{0} duplicates present in DisServerResource table",dataObject.size("DisServerResource"));
				SoMCoreUtil.updateSoMParameter("DIS_SERVER_RESOURCE_DUPLICATES", String.valueOf(dataObject.size("DisServerResource")));
				//back up the duplicates in json
				storeDisServerResBackUpDataInJson(dataObject);
				Iterator it = dataObject.getRows("DisServerResource");
				while(it.hasNext()){
					Row row = (Row)it.next();
					//remove the duplicate ones
					Criteria branchIdCri = new Criteria(Column.getColumn("DisServerResource", "BRANCH_OFFICE_ID"), row.get("BRANCH_OFFICE_ID"), QueryConstants.EQUAL);
					Criteria resourceIdCri = new Criteria(Column.getColumn("DisServerResource", "RESOURCE_ID"), row.get("RESOURCE_ID"), QueryConstants.EQUAL);
					// Each delete matches both branch and resource id, so only the selected pair
					// is removed.
					DataAccess.delete("DisServerResource", branchIdCri.and(resourceIdCri));
					logger.log(Level.INFO,"Removed resource with res id - {0} and branch id - {1}",new Object[]{row.get("RESOURCE_ID"),row.get("BRANCH_OFFICE_ID")});
				}
			}else{
				logger.log(Level.INFO,"No duplicates present in DisServerResource table");
			}
		}catch(Exception e){
			logger.log(Level.WARNING,"Exception while checking and removing DisServerResource duplicates",e);
		}
	}

	/**
	 * Errors are only logged, so the caller deletes the duplicates even when this backup fails. It
	 * uses the "new" SoM backup folder, not the one used by the rename-revert backup.
	 */
	private void storeDisServerResBackUpDataInJson(DataObject dataObject) {
		try{
			String resourceBackupLocation = SoMCoreUtil.getInstance().getSoMBackupNewFolderPath();

			if(!ApiFactoryProvider.getFileAccessAPI().isFileExists(resourceBackupLocation)){
				ApiFactoryProvider.getFileAccessAPI().createDirectory(resourceBackupLocation);
			}
			String filePath = resourceBackupLocation+File.separator+"DIS_SERVER_RESOURCE_DUPLICATE.json";
			Do2JsonConverter.transform(dataObject, filePath);
			logger.log(Level.INFO, "Generated DisServerResource duplicates backup as xml inside => {0}", filePath);
		}catch(Exception e){
			logger.log(Level.WARNING,"Exception while storing DisServerResource duplicates as backup",e);
		}

	}
	/**
	 * Acts only when the rename-revert JSON backup exists. The delete is then issued on the SoM
	 * backup folder path, not on the file alone, and exceptions are logged at INFO.
	 */
	private void removeRenameRevertBackupFile(){
		try{
			String folderPath = SoMCoreUtil.getInstance().getSoMBackupFolderPath();
			String filePath = SoMCoreUtil.getInstance().getSoMBackupFolderPath()+ File.separator+"RENAME_REVERT_RESOURCE_MANAGED_COMPUTER.json";
			if(ApiFactory.getFileAccessAPI().isFileExists(filePath)){
				boolean directoryDeleted = ApiFactoryProvider.getFileAccessAPI().deleteFilesInDirectory(folderPath, false);
				if(directoryDeleted)
				{
					logger.log(Level.INFO,"RENAME_REVERT_RESOURCE_MANAGED_COMPUTER.xml file deleted successfully");
				}
			}
		}catch(Exception e){
			logger.log(Level.INFO,"Exception while deleting RENAME_REVERT_RESOURCE_MANAGED_COMPUTER.xml file",e);
		}
	}
}
