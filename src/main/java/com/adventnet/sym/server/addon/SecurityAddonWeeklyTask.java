/*
 * Runs as a scheduled job that decides whether the security add-on has passed its grace period
 * after expiry and, if so, turns off the add-on, its application agents and its sub-add-ons.
 * executeTask reads two server parameters and uses them to choose between the trial expiry time
 * and the license expiry time. It then checks edition and deployment flags before calling the
 * private disable routine. Afterwards, unless an earlier step threw, it asks the DCM
 * post-operation task to enable the DCP agent. Each stage catches and logs its own exceptions, so
 * the scheduler call returns normally.
 */
package com.adventnet.sym.server.addon;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.sym.server.util.SyMUtil;
import com.manageengine.service.MEAgentHandler;
import com.manageengine.service.MEDynamicDBHandler;
import com.me.dc.server.addons.SecurityAddonHandler;
import com.me.dc.server.addons.license.listener.SecurityAddonLicenseListener;
import com.me.dc.server.addons.listener.handler.SecurityAddonListenerHandler;
import com.me.dc.server.addons.utils.SecurityAddonHandlerUtil;
import com.me.devicemanagement.framework.addons.AddOnTrialHandler;
import com.me.devicemanagement.framework.addons.AddOnsApplicationHandler;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.license.LicenseProvider;
import com.me.devicemanagement.framework.server.scheduler.SchedulerExecutionInterface;
import com.me.devicemanagement.framework.server.util.ServiceConstants;
import com.me.ems.framework.featureflags.SecurityAddOnFlags;
import com.me.smp.dcm.core.addon.AddonsPostOperationTask;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Scheduler entry point whose executeTask ignores the supplied Properties and keeps no per-run
 * state beyond its loggers and a flags reference.
 */
public class SecurityAddonWeeklyTask implements SchedulerExecutionInterface {

	private Logger logger ;
	public static final String TASK_NAME = "SecurityAddonWeeklyTask";
	/**
	 * Shared static logger for start, end and decision messages, while the instance logger records
	 * severe failures.
	 */
	private static Logger schedulerStatusLogger = Logger.getLogger("schedulerStatusLogger");
	SecurityAddOnFlags securityAddOnFlags = SecurityAddOnFlags.getInstance();

	
	{
		// Instance initializer that sets the class logger on each construction, before executeTask
		// can run.
		logger = java.util.logging.Logger.getLogger(SecurityAddonWeeklyTask.class.getName());
	}
	
	/**
	 * Works out an expiry instant and a grace period in days, and disables the add-on only once
	 * the current time is far enough past that instant. Parameter failures are logged and fall
	 * back to defaults, so a missing setting does not stop the run.
	 */
	@Override
	
	public void executeTask(Properties properties) {
		
		schedulerStatusLogger.log(Level.INFO ,"SecurityAddonWeeklyTask is invoked");
		String licenseExpiryDateStr = "";
		// Default grace period, which also stays 7 when the parameter lookup or the integer parse
		// throws, since the assignment is then skipped.
		int numOfDaysForExpiry = 7;
		try
		{
			try{
				String expiryDayCount = SyMUtil.getSyMParameter("SECURITY_ADDON_EXPIRY_DAYS");
				// A null or empty setting keeps 7, while a value such as "30" becomes 30 and
				// switches the expiry source used below.
				numOfDaysForExpiry = ( ( expiryDayCount != null ) && ( !expiryDayCount.isEmpty() ) ) ? Integer.parseInt(expiryDayCount) : 7;
			}catch(Exception exp){
				schedulerStatusLogger.log(Level.WARNING,"Exception while getting Addon Expiry Days.  Exception is ",exp);
			}

			long licenseExpiryDate = 0;
			try{
				licenseExpiryDateStr = SyMUtil.getSyMParameter("SECURITY_ADDON_LICENSE_EXPIRY_DATE");
				// "never" leaves licenseExpiryDate at 0. A non-numeric string throws, is logged
				// and also leaves it at 0, while the string itself is kept for the checks below.
				if(licenseExpiryDateStr != null ){
					if(!licenseExpiryDateStr.equalsIgnoreCase("never")){
						licenseExpiryDate = Long.parseLong(licenseExpiryDateStr);
					}
				}else{
					// Normalised to an empty string so the equalsIgnoreCase test below cannot hit
					// a null.
					licenseExpiryDateStr = "";
				}
			}catch(Exception exp){
				schedulerStatusLogger.log(Level.WARNING,"Exception while getting Addon Expiry Days.  Exception is ",exp);
			}

			boolean isMSP = CustomerInfoUtil.getInstance().isMSP();
			
			// With the default 7 days the trial expiry time from the flags is used, and any other
			// day count, such as 30, uses the parsed license expiry value instead.
			long securityAddonExpiryDate = (numOfDaysForExpiry == 7) ? SecurityAddOnFlags.getInstance().getOrSetAddonTrialExpiryTime("Security") : licenseExpiryDate;
			long currentDate = new Date().getTime();
			boolean isRegisteredLicense = SecurityAddOnFlags.getInstance().isSecurityRegisteredEdition();
			boolean isSecurityFree = SecurityAddOnFlags.getInstance().isSecurityFreeEdition();

			// Enforcement applies only to non-MSP DC installs that are neither registered nor free
			// editions. It is skipped when the license string is "never" and the grace period is
			// 30 days.
			if(!isMSP && (!((licenseExpiryDateStr.equalsIgnoreCase("never")) && (numOfDaysForExpiry == 30))) && !isRegisteredLicense && CustomerInfoUtil.isDC() && !isSecurityFree){
				// An expiry of -1 skips the check, as does any expiry still in the future.
				if(securityAddonExpiryDate != -1 && currentDate > securityAddonExpiryDate){
					// The gap between expiry and now, as getDateDiff measures it, must reach the
					// grace period. With 30 days, a gap of 29 leaves the add-on running until a
					// later run.
					if(AddOnTrialHandler.getDateDiff(securityAddonExpiryDate, currentDate) >= numOfDaysForExpiry){
						schedulerStatusLogger.log(Level.INFO ,"Going to invoke disableSecurityAddonIfNotApplicable() method");
						disableSecurityAddonIfNotApplicable();
						schedulerStatusLogger.log(Level.INFO ,"All security addons disabled");
					}
				}
			}
			// This step runs on every invocation whether or not the add-on was disabled, provided
			// nothing earlier in the try block threw.
			Logger.getLogger("DCMLogger").log(Level.INFO, "enableDCPDriverForUSBConfiguration : From addon weekly task scheduler");
			// The DCM post-operation task is loaded by class name
			String taskClassName = "com.me.smp.dcm.core.addon.DCMAddonPostOperationTask";
			// Loaded by reflection and cast to AddonsPostOperationTask. If the class is absent or
			// cannot be instantiated, the outer catch logs it as severe.
			AddonsPostOperationTask dcpAddonPostOperationTask = (AddonsPostOperationTask) Class.forName(taskClassName).newInstance();
			dcpAddonPostOperationTask.addonsOperation(AddonsPostOperationTask.ENABLE_DCP_AGENT);
		}catch (Exception exp) {
			logger.log(Level.SEVERE,"Exception occurred in SecurityAddonWeeklyTask.  Exception is ",exp);
		}
		schedulerStatusLogger.log(Level.INFO ,"SecurityAddonWeeklyTask is ended");
    }

	/**
	 * Disables the security add-on, its application agents and each registered sub-add-on that no
	 * longer qualifies, then may switch off the security manager. It acts only when the add-on is
	 * not applicable, or when its started trial has zero evaluation days left and the free edition
	 * has not been migrated.
	 */
	private void disableSecurityAddonIfNotApplicable(){
		try{
			String addonName = "Security";
			SecurityAddonHandler addonHandler = new SecurityAddonHandler();
			SecurityAddonHandlerUtil securityAddonHandlerUtil = new SecurityAddonHandlerUtil();
			SecurityAddOnFlags securityAddOnFlags = SecurityAddOnFlags.getInstance();
			boolean isSecurityAddonApplicable = securityAddOnFlags.isAddonApplicable(addonName);

			String securityFreeEditionValueStr = SyMUtil.getSyMParameter("security_free_edition_computer_defined");
			// Only the exact string "true" counts as migrated, so null or any other value does
			// not.
			boolean freeEditionMigrated = securityFreeEditionValueStr != null && securityFreeEditionValueStr.equals("true") ? true : false;
			schedulerStatusLogger.log(Level.INFO,"SecAddon Free Edition Migrated : {0} ",freeEditionMigrated);
			boolean isAddonTrialStarted = securityAddOnFlags.isAddOnTrialEnabled(addonName);
			boolean trialExpired = (securityAddOnFlags.getTrialEditionEvaluationDays() == 0) ? true : false;
			schedulerStatusLogger.log(Level.INFO,"Trial Expired : {0}",trialExpired);
			if(!isSecurityAddonApplicable || (trialExpired && isAddonTrialStarted && !freeEditionMigrated)){
				// Agent, sub-add-on and table clean-up runs only while the add-on is still
				// enabled, so later runs skip it once the add-on is disabled.
				if(!securityAddonHandlerUtil.isAddonDisabled("Security")){
					JSONArray meApplicationAgents = MEAgentHandler.getInstance().getMeApplicationAgentsByNames(ServiceConstants.SECURITY_GROUP);
					ArrayList<Long> meAgentAgentIds= new ArrayList<Long>();
					// Collects the agent id of each security-group application agent for the
					// status rows built below.
					for(int i=0;i<meApplicationAgents.length();i++){
						JSONObject meApplicationAgent = meApplicationAgents.getJSONObject(i);
						Long agentId = (Long) meApplicationAgent.get("APPLICATION_AGENT_ID");
						meAgentAgentIds.add(agentId);
					}

					boolean isMSP = CustomerInfoUtil.getInstance().isMSP();
		            Long userId = ApiFactoryProvider.getAuthUtilAccessAPI().getUserID();
		            List<Map> customerList = CustomerInfoUtil.getInstance().getCustomersForLoginUser(userId);
		            JSONArray meApplicationStatusArray;
		            boolean updatedStatus=false;
		            // MSP installs get one row per visible customer and agent, so two customers
		            // and three agents give six rows with STATUS 0. Other installs get one row per
		            // agent for the single customer id.
		            if (isMSP) {
		                meApplicationStatusArray =new JSONArray();
		                for(Map customerMap: customerList){
		                    // Concatenation turns any stored type into a string before parsing. A
		                    // missing id becomes "null", and the resulting NumberFormatException
		                    // ends the routine through the outer catch.
		                    long customerId = Long.parseLong("" + customerMap.get("CUSTOMER_ID"));
		                    for(int index=0;index<meAgentAgentIds.size();index++){
		                        JSONObject obj = new JSONObject();
		                        obj.put("APPLICATION_AGENT_ID",meAgentAgentIds.get(index));
		                        obj.put("TENANT_REF_ID",customerId);
		                        obj.put("STATUS",0);
		                        meApplicationStatusArray.put(obj);
		                    }
		                }
		                updatedStatus =MEDynamicDBHandler.getInstance().meApplicationStatusUpdate(meApplicationStatusArray);

		            }else{
		                Long customerId= CustomerInfoUtil.getInstance().getCustomerId();
		                meApplicationStatusArray =new JSONArray();
		                for(int index=0;index<meAgentAgentIds.size();index++){
		                    JSONObject obj = new JSONObject();
		                    obj.put("APPLICATION_AGENT_ID",meAgentAgentIds.get(index));
		                    obj.put("TENANT_REF_ID",customerId);
		                    obj.put("STATUS",0);
		                    meApplicationStatusArray.put(obj);
		                }
		                updatedStatus =MEDynamicDBHandler.getInstance().meApplicationStatusUpdate(meApplicationStatusArray);
		            }

					SecurityAddonHandler securityAddonHandler  = new SecurityAddonHandler();
					Set<String> dependentAddonModules =  new HashSet<String>() ;
					// Each handler map supplies a sub-add-on name and its handler. A sub-add-on is
					// disabled when it is not applicable, or when the trial has expired without
					// migration and its module has no license properties.
					for(HashMap<String,Object> addonHandlerMap : SecurityAddonListenerHandler.getHandlerClassMapList()){
						String applicationAddonName = (String) addonHandlerMap.get("ADD_ON_NAME");
						AddOnsApplicationHandler addOnsApplicationHandler  = (AddOnsApplicationHandler)addonHandlerMap.get("ADDON_HANDLER_INSTANCE");
						boolean addonApplicable = securityAddOnFlags.isAddonApplicable(applicationAddonName);
						boolean isAddonModuleLicensed = LicenseProvider.getInstance().getModuleProperties(applicationAddonName) != null;
						if (addonName.equalsIgnoreCase("vulnerability") && !isAddonModuleLicensed) {
							isAddonModuleLicensed = LicenseProvider.getInstance().getModuleProperties("vulnerability") != null;
						}
						boolean addonTrialStarted = securityAddOnFlags.isAddOnTrialEnabled("Security");
						boolean isTrialExpired = (securityAddOnFlags.getTrialEditionEvaluationDays() == 0) ? true : false;
						if(!addonApplicable || (addonTrialStarted && isTrialExpired && !freeEditionMigrated && !isAddonModuleLicensed)){
							DataObject dataObject = securityAddonHandlerUtil.getAddonsDObyAddonName(applicationAddonName);
							// Disables only when the data object exists and holds rows.
							if(dataObject != null && !dataObject.isEmpty()){
								securityAddonHandler.disableAddon(dataObject);
							}
							// Dependent modules are gathered into a set so each is checked once
							// after the loop, even when several sub-add-ons share it.
							List<String> dependencies = addOnsApplicationHandler.getDependentModules();
							if(dependencies != null && !dependencies.isEmpty()){
								dependentAddonModules.addAll(dependencies);
							}
						}
					}

					if(dependentAddonModules != null && !dependentAddonModules.isEmpty()){
						new SecurityAddonLicenseListener().checkAndDisableNonApplicableDependentAddons(dependentAddonModules);
					}

					if (addonName == "Security") {
						// Sets ADDON_STATUS to 0 on the AddOns row named Security.
						Criteria addonNameCriteria = new Criteria(Column.getColumn("AddOns", "ADD_ON_NAME"), addonName, QueryConstants.EQUAL);
						UpdateQuery addonsUpdateQuery = new UpdateQueryImpl("AddOns");
						addonsUpdateQuery.setCriteria(addonNameCriteria);
						addonsUpdateQuery.setUpdateColumn("ADDON_STATUS", 0);
						SyMUtil.getPersistence().update(addonsUpdateQuery);
						schedulerStatusLogger.log(Level.INFO," 'Security' addon disabled");
					}
					// Clears the managed entity and resource tables, then sets the cached add-on
					// status to 0 to match the database update.
					addonHandler.truncateSecurityManagedEntityTable();
					addonHandler.truncateSecurityManagedResourceTable();
					securityAddonHandlerUtil.setAddonCache(addonName,0);
				}
				// Runs whenever the outer condition holds, even if the add-on was already
				// disabled. It turns off the security manager when the modules are unlicensed or
				// securityModulesEnabled reports false.
				if(!securityAddOnFlags.isSecurityModulesLicensed() || !securityAddonHandlerUtil.securityModulesEnabled()){
					securityAddonHandlerUtil.enableOrDisableSecurityManager(0);
				}
			}
		}catch(Exception exp){
			logger.log(Level.SEVERE,"Exception occurred in SecurityAddonWeeklyTask. Exception is ",exp);
		}
	}
}
