/*
 * Handles the Security add-on's free edition. It activates the add-on for a chosen set of
 * computers, keeps the security-managed tables and add-on metadata in step with that set, and
 * reports how many computers the trial covers. updateFreeEditionComputerDetailsForSecurityAddOn
 * drives activation: it sets system parameters, enables the add-on, rebuilds the
 * SecurityManagedResource and SecurityManagedEntity tables from the given device ids, and then
 * calls computersModified. computersModified prunes SecurityManagedResource to those ids,
 * regenerates add-on metadata per customer, and passes the ids to each module-specific listener.
 * Every method except addOrUpdateManagedStatus logs and swallows exceptions, so a failure ends the
 * remaining steps of that call without reaching the caller.
 */
package com.me.dc.server.addons;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.CustomGroupDetails;
import com.adventnet.sym.server.admin.CustomGroupFactory;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.dc.server.addons.license.listener.SecurityAddonLicenseListener;
import com.me.dc.server.addons.listener.FreeAddOnsComputerListener;
import com.me.dc.server.addons.listener.handler.SecurityAddonListenerHandler;
import com.me.dc.server.addons.utils.AddonUtils;
import com.me.devicemanagement.framework.addons.AddOnHandler;
import com.me.devicemanagement.framework.addons.AddOnTrialHandler;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.license.FreeEditionHandler;
import com.me.devicemanagement.framework.server.logger.seconelinelogger.SecurityOneLineLogger;
import com.me.ems.framework.featureflags.SecurityAddOnFlags;
import com.me.smp.applicationcontrol.core.util.AppCtrlReqDBUtil;
import com.me.smp.common.util.SMPAddonUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.simple.JSONObject;

public class SecurityAddOnFreeEditionHandler extends FreeEditionHandler implements
		FreeAddOnsComputerListener {

	private static final String CLASSNAME = "SecurityAddOnFreeEditionHandler";
	private static Logger LOGGER = Logger.getLogger("SecurityAddonLogger");
	
	/**
	 * Returns the size of getManagedComputerIdList(true) in two cases: when evaluation days are
	 * nonzero, or when the add-on is enabled for the first time and its trial flag is off. Every
	 * other path, including any exception, falls through to 25.
	 */
	public int getTrialComputers(){
		
		String methodName = "getTrialComputers";
		SecurityAddonHandler addonHandler = new SecurityAddonHandler();
		SecurityAddOnFlags securityAddOnFlags = SecurityAddOnFlags.getInstance();
		try {
			if(securityAddOnFlags.getTrialEditionEvaluationDays()!=0){
				return addonHandler.getManagedComputerIdList(true).size();
			}else{
				if(AddOnTrialHandler.getInstance().isAddonEnabledForFirstTime("Security") && !SecurityAddOnFlags.getInstance().isAddOnTrialEnabled("Security")){
					return addonHandler.getManagedComputerIdList(true).size();
				}
			}
		   
		 } catch (Exception exp) {
	         LOGGER.log(Level.SEVERE,"Exception occurred in Class : "+CLASSNAME+" ::  Method : "+methodName+".  Exception is :: "+exp.getMessage());
	     }
		
		return 25;
	}

	@Override
	public void computersModified(Long[] resourceIds) {
		String methodName = "computersModified";
		LOGGER.log(Level.INFO,"Entered in Class : "+CLASSNAME+" ::  Method : "+methodName);
		try {
			/*
			 * Remove the security managed resources that are not in the given list (9 = NOT IN).
			 */
			Criteria deleteCriteria = new Criteria(Column.getColumn("SecurityManagedResource", "RESOURCE_ID"), resourceIds, 9);
			// This delete runs before any metadata work, so the regenerated metadata sees only the
			// kept rows. If it throws, the catch below skips metadata regeneration and listener
			// notification.
			SyMUtil.getPersistence().delete(deleteCriteria);
			
			SMPAddonUtil smpAddonUtil=new SMPAddonUtil();
			// A non-MSP setup works only on the default customer and also creates the free-edition
			// custom group. An MSP setup regenerates metadata for each customer visible to the
			// logged-in user, then refreshes DS metadata for all of them in one call.
			if(!CustomerInfoUtil.getInstance().isMSP()){
				AddOnHandler.getInstance().generateAddonsMeta(CustomerInfoUtil.getInstance().getDefaultCustomer());
				smpAddonUtil.updatedDSMetaDataFiles(CustomerInfoUtil.getInstance().getDefaultCustomer());
				createStaticCustomGroupForFreeEdition(resourceIds);
			}else{
				Long userId=ApiFactoryProvider.getAuthUtilAccessAPI().getUserID();
				List<Map> customerList=CustomerInfoUtil.getInstance().getCustomersForLoginUser(userId);
				List<Long> customerIds=new ArrayList<Long>();
				for(Map customerMap:customerList){
					// The id is parsed from its string form, so a Long, Integer or numeric String
					// in the map all work. A non-numeric value throws and aborts the rest of the
					// method.
					long customerId=Long.parseLong(""+customerMap.get("CUSTOMER_ID"));
					customerIds.add(customerId);
					AddOnHandler.getInstance().generateAddonsMeta(customerId);
				}
				smpAddonUtil.updatedDSMetaDataFiles(customerIds);
			}
			List<FreeAddOnsComputerListener> moduleSpecificFreeAddonListenerList = SecurityAddonListenerHandler.getInstance()
					.getModuleSpecificFreeEditionListenerList();
			// Listeners run last, after this handler's own cleanup, and each gets the same id
			// array. If one listener throws, the ones after it are not called.
			for(FreeAddOnsComputerListener listener:moduleSpecificFreeAddonListenerList){
				listener.computersModified(resourceIds);
			}
		} catch (Exception exp) {
            LOGGER.log(Level.SEVERE,"Exception occurred in Class : "+CLASSNAME+" ::  Method : "+methodName+".  Exception is :: "+exp.getMessage());
        }
	}
	
	/**
	 * Fills a CustomGroupDetails for the default customer, marked as the Security add-on
	 * free-edition group, editable, and with the given resource ids as members. It hands the
	 * details to the custom-group factory, and any failure is only logged.
	 */
	public void createStaticCustomGroupForFreeEdition(Long[] resourceIds){
		String methodName = "createStaticCustomGroupForFreeEdition";
		LOGGER.log(Level.INFO,"Entered in Class : "+CLASSNAME+" ::  Method : "+methodName+" ResourceIDs :: "+Arrays.toString(resourceIds));
		try {
			CustomGroupDetails cgDetails = new CustomGroupDetails();
			cgDetails.customerId = CustomerInfoUtil.getInstance().getDefaultCustomer();
			cgDetails.groupName = "Security Addon Free Edition CG";
			cgDetails.groupDescription = "Custom group created for Security Addon Free Edition";
			cgDetails.description = "Custom group created for Security Addon Free Edition";
			cgDetails.groupType = 1;
			cgDetails.isSecurityAddonFreeEditionCG = true;
			cgDetails.domainName = "MULTIDOMAIN";
			cgDetails.resourceIdStr = "";
			cgDetails.isEditable = true;
			cgDetails.resourceIds = resourceIds;
			CustomGroupFactory.getCGObject().addGroup(cgDetails);
		} catch (Exception exp) {
            LOGGER.log(Level.SEVERE,"Exception occurred in Class : "+CLASSNAME+" ::  Method : "+methodName+".  Exception is :: "+exp.getMessage());
        }
	}
	
	/**
	 * Returns false when an exception is caught before the flag below is set. Every failure is
	 * logged here rather than thrown.
	 */
	public boolean updateFreeEditionComputerDetailsForSecurityAddOn(JSONArray device_ids) throws Exception {
		String methodName = "updateFreeEditionComputerDetailsForSecurityAddOn";
		LOGGER.log(Level.INFO, "Entered updateFreeEditionComputerDetailsForSecurityAddOn");
		boolean updated = false;
		try {
			JSONObject securityOnelineLoggerObj = new JSONObject();
			org.json.JSONObject jsonObject = new org.json.JSONObject();
			jsonObject.put("add_on_name", "Security");
			jsonObject.put("status", "2");
			jsonObject.put("resource_ids", device_ids);

			SyMUtil.updateSyMParameter("managedPreference", "Limit");
			// The activation time is stored as epoch milliseconds in string form.
			SyMUtil.updateSyMParameter("FREE_EDITION_ACTIVATED_ON", new Date().getTime() + "");
			AddOnHandler.getInstance().enableOrDisableAddOns(jsonObject);
			// The add-on is enabled first, then propagated either to all customers under MSP or
			// through updateAddOnStatusForCustomers otherwise.
			if (CustomerInfoUtil.getInstance().isMSP()) {
				AddOnHandler.getInstance().enableOrDisableAddOnsForAllCustomers(jsonObject);
			} else {
				AddOnHandler.getInstance().updateAddOnStatusForCustomers(jsonObject);
			}
			SecurityAddonLicenseListener.defaultPrePostHandlingImplementation(jsonObject);
			SecurityAddonHandler securityAddonHandler = new SecurityAddonHandler();
			//Truncate Security Managed Entity and Resource tables
			securityAddonHandler.truncateSecurityManagedEntityTable();
			// Both tables are emptied before re-adding, so afterwards they hold only the ids in
			// device_ids rather than a union with earlier selections.
			securityAddonHandler.truncateSecurityManagedResourceTable();
			securityAddonHandler.addMultipleSecurityManagedResources(new AddonUtils().convertLongJSONArrayTOList(device_ids));
			securityAddonHandler.addMultipleSecurityManagedEntity(new AddonUtils().convertLongJSONArrayTOList(device_ids) , false);
			new AppCtrlReqDBUtil().deleteSecurityUnmanagedResourceRequests(CustomerInfoUtil.getInstance().getCustomerId());
			// The ids are converted again into a Long[] because computersModified takes an array,
			// for example [101, 102] becomes {101L, 102L}. Since the tables were just rebuilt from
			// the same ids, its NOT IN delete has no rows outside the list to remove.
			List<Long> resIdsLong = new AddonUtils().convertLongJSONArrayTOList(device_ids);
			Long[] resIds = new Long[0];
			resIds = resIdsLong.toArray(resIds);
			computersModified(resIds);
			securityAddonHandler.generateAddonsResourceMeta();
			// updated is set before the one-line log, so a failure in the logging lines still
			// returns true.
			updated = true;
			String oneLineMethodName = "Addon Info";
			securityOnelineLoggerObj.put("managedPreference", SyMUtil.getSyMParameter("managedPreference"));
			SecurityOneLineLogger.log("SECURITY_ADDON", oneLineMethodName, securityOnelineLoggerObj, Level.INFO);
		} catch (Exception exp) {
            LOGGER.log(Level.SEVERE,"Exception occurred in Class : "+CLASSNAME+" ::  Method : "+methodName+".  Exception is :: "+exp.getMessage());
        }
		return updated;
	}
	
	/**
	 * Sets MANAGED_STATUS to 61 on every ManagedComputer row whose RESOURCE_ID is in resIds,
	 * reading and writing the rows as one DataObject. It returns true whenever it finishes, and
	 * DataAccessException reaches the caller.
	 */
	public boolean addOrUpdateManagedStatus(JSONArray resIds) throws DataAccessException {
		List resList  = new AddonUtils().convertLongJSONArrayTOList(resIds);
		SelectQuery sq = new SelectQueryImpl(Table.getTable("ManagedComputer"));
		sq.setCriteria(new Criteria(new Column("ManagedComputer", "RESOURCE_ID"),
				resList.toArray(), 8));
		// Selects all columns so each row can be written back whole.
		sq.addSelectColumn(new Column(null, "*"));
		DataObject dO = DataAccess.get(sq);
		Iterator itr = dO.getRows("ManagedComputer");
		while (itr.hasNext()) {
			Row rr = (Row) itr.next();
				rr.set("MANAGED_STATUS", Integer.valueOf(61));
				dO.updateRow(rr);
		}
		DataAccess.update(dO);
		return true;
	}
	
}
