/*
 * Supports software templates by reporting template and package counts and the database-update
 * state. It also starts package creation from templates as asynchronous scheduler tasks. Both
 * creation methods first read the in-progress package from SoftwareTemplateUtil. While a package
 * is being created, they queue nothing and return status 1 with that package's patch ID and name.
 * Otherwise they queue a task and return status 0, which means only that the task was queued.
 * Except for checkRedhatAppSelected, the methods catch every exception, log it and return whatever
 * they had built so far.
 */
package com.me.dc.softwaredeployment.api.v1.service;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.crawler.DBCrawlerSyncUtil;
import com.adventnet.sym.server.swpackage.util.SWPackageUtil;
import com.adventnet.sym.server.util.DBUtil;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.softwaredeployment.api.v1.util.SoftwareTemplateUtil;
import com.me.dc.uac.api.v1.model.DCUser;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.logger.seconelinelogger.SecurityOneLineLogger;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.simple.JSONObject;

public class SoftwareTemplateService {

	/**
	 * A static logger shared by all instances, named for software deployment rather than for
	 * settings.
	 */
	private static Logger logger;
	
	static{
		logger = Logger.getLogger("SWDeploymentLogger");
	} 
	
	/**
	 * If the util throws, the failure is only logged and an empty map is returned instead of a
	 * DCAPIException.
	 */
	public HashMap getPkgCreationStatus(Map patchIdArr) throws DCAPIException {

		HashMap returnMap = new HashMap();
		try {
			returnMap.putAll(SoftwareTemplateUtil.getPkgCreationStatus(patchIdArr));

		} catch (Exception ex) {
			logger.log(Level.WARNING, "Exception while getting Template Package creation status :", ex);
		}
		return returnMap;
	}
	
	/**
	 * Keys are filled in order, so an exception part-way through returns only the keys set before
	 * it. For example, a failing record count leaves out the in-progress, proxy and package-count
	 * keys.
	 */
	public HashMap getSoftwareTemplateParams() throws DCAPIException {
		HashMap returnMap = new HashMap();
		try {		
			returnMap.put("latestTemplateCount", SWPackageUtil.getInstance().getLastWeekTemplateCount());
			returnMap.put("upgradeTemplateCount", SWPackageUtil.getInstance().getUpgradeTemplateCount());		
			// A template is a PackageExtn row that is automated or has SHOW_IN_TEMPLATE_MANUAL set
			// to 1 or 2. templatesEmpty is true only when no row matches.
			Criteria templatesCriteria =  new Criteria(Column.getColumn("PackageExtn", "IS_AUTOMATED"), true, QueryConstants.EQUAL);
			templatesCriteria = templatesCriteria.or(new Criteria(Column.getColumn("PackageExtn", "SHOW_IN_TEMPLATE_MANUAL"), new Integer[] {1,2}, QueryConstants.IN));
			if (DBUtil.getRecordCount("PackageExtn", "PATCHID", templatesCriteria) == 0) {
				returnMap.put("templatesEmpty", Boolean.TRUE);
			} else {
				returnMap.put("templatesEmpty", Boolean.FALSE);
			}
			if (DBCrawlerSyncUtil.getStaticCrawlerParam("dbupdate_inprogress") != null) {
				returnMap.put("updateDBInprogress", DBCrawlerSyncUtil.getStaticCrawlerParam("dbupdate_inprogress"));
			} else {
				returnMap.put("updateDBInprogress", "false");
			}
			Properties pkgProps = SoftwareTemplateUtil.getCurrentInProgressPkg();
			// creatingPackage holds the in-progress patch ID, or -1 when no package is being
			// created.
			if (pkgProps.get("status") == "yes") {
				returnMap.put("creatingPackage", pkgProps.get("patchId"));
				returnMap.put("packageName", pkgProps.get("packageName"));
			} else {
				returnMap.put("creatingPackage", -1);
			}
			if (SyMUtil.getSyMParameterFromDB("proxy_defined") != null) {
				returnMap.put("proxyDefined", SyMUtil.getSyMParameterFromDB("proxy_defined"));
			} else {
				returnMap.put("proxyDefined", "false");
			}
			// With a null criteria, the count covers every SWPackage row.
			int totalPackageCount = DBUtil.getRecordCount("SWPackage", "PACKAGE_ID", null);
			returnMap.put("packageCount", totalPackageCount);
		} catch (Exception ex) {
			logger.log(Level.WARNING, "Exception while getting Template params :", ex);
		}
		return returnMap;
	}
	
	/**
	 * Queues the template creation class through the scheduler with the whole patch ID map, the
	 * user ID, the user name and the customer ID.
	 */
	public HashMap createTemplatePackage(Map patchIdMap, DCUser dcuser,Long customerId) {
		HashMap returnMap = new HashMap();
		JSONObject oneLineLogData = new JSONObject();
		String loggerAction = "Package_Add";
		try {
		    SWPackageUtil.getInstance().setSDOneLineLoggerProps(loggerAction, oneLineLogData, patchIdMap);
			Properties pkgProps = SoftwareTemplateUtil.getCurrentInProgressPkg();
			if (pkgProps.get("status") != "yes") {
				logger.log(Level.INFO, "PackageCreation invoked for :: "+patchIdMap);
				HashMap taskInfoMap = new HashMap();
				taskInfoMap.put("taskName", "CreatePackage");
				taskInfoMap.put("schedulerTime", System.currentTimeMillis());
				Properties taskProps = new Properties();
				taskProps.put("patchIdMap", patchIdMap);
				taskProps.put("userId", dcuser.getUserID());
				taskProps.put("userName", dcuser.getName());
				// Properties rejects null values, so a missing customer ID is stored as -1
				// instead.
				if (customerId == null)
					customerId = -1L;
				taskProps.put("customerId", customerId);
				ApiFactoryProvider.getSchedulerAPI().executeAsynchronously("com.me.dc.softwaredeployment.api.v1.util.SWTemplateCreationUtil", taskInfoMap, taskProps);
				returnMap.put("status", 0);
                oneLineLogData.put("REMARKS", "SUCCESS");
			} else {
				returnMap.put("status", 1);
				Long patchId = (Long) pkgProps.get("patchId");
				returnMap.put("creatingPatchId", patchId);
				returnMap.put("packageName", pkgProps.get("packageName"));
                oneLineLogData.put("REMARKS", "Failed since "+patchId+" is in creating process");
			}
		} catch (Exception ex) {
			logger.log(Level.WARNING, "Exception while getting Template params :", ex);
            oneLineLogData.put("REMARKS", "Failed due to : "+ex.getMessage());
		}finally {
            SecurityOneLineLogger.log("Software_Deploy",loggerAction, oneLineLogData, Level.INFO);
        }
		return returnMap;
	}
	
	/**
	 * Cancellation only sets the CANCEL_TEMPLATE_PKG_CREATION user parameter to "true". The
	 * returned map is always empty, even when the update fails.
	 */
	public HashMap cancelTemplatePkgCreation(Long userId) {
		HashMap returnMap = new HashMap();
		try {
			SyMUtil.updateUserParameter(userId, "CANCEL_TEMPLATE_PKG_CREATION", "true");
		} catch (Exception ex) {
			logger.log(Level.WARNING, "Exception while cancel TemplatePkgCreation :", ex);
		}
		return returnMap;
	}
	
	/**
	 * Builds a one-patch map shaped like a template request, flagged as coming from templates and
	 * not from auto update. That map feeds only the log record, because the task receives the bare
	 * patch ID. The record is also marked as customer specific.
	 */
	public HashMap createCustomerPackage(Long patchId, DCUser dcuser, Long customerId) {
		HashMap returnMap = new HashMap();
		JSONObject oneLineLogData = new JSONObject(); 	
		String loggerAction = "Package_Add";
		oneLineLogData.put("IS_CUSTOMER_SPECIFIC_TEMPLATE", "true");
		Map patchIdMap = new HashMap();
		ArrayList patchIDs = new ArrayList();
		patchIDs.add(patchId);
        patchIdMap.put("patchIds",patchIDs);
        patchIdMap.put("isFromAutoUpdate","false");
        patchIdMap.put("isFromTemplates","true");
		try {
			SWPackageUtil.getInstance().setSDOneLineLoggerProps(loggerAction, oneLineLogData, patchIdMap);
			Properties pkgProps = SoftwareTemplateUtil.getCurrentInProgressPkg();
			if (pkgProps.get("status") != "yes") {
				// The customer name is looked up only for the info log line, before a null ID is
				// replaced with -1.
				String customerName = CustomerInfoUtil.getInstance().getCustomerNameFromID(customerId);
				logger.log(Level.INFO, "Customer specific PackageCreation invoked for :: "+patchId+" for Customer :"+customerName);
				HashMap taskInfoMap = new HashMap();
				taskInfoMap.put("taskName", "CreatePackage");
				taskInfoMap.put("schedulerTime", System.currentTimeMillis());
				Properties taskProps = new Properties();
				taskProps.put("patchId", patchId);
				taskProps.put("userId", dcuser.getUserID());
				taskProps.put("userName", dcuser.getName());
				if (customerId == null)
					customerId = -1L;
				taskProps.put("customerId", customerId);
				// Unlike template creation, this task runs the customer package class on the named
				// asynchThreadPool.
				ApiFactoryProvider.getSchedulerAPI().executeAsynchronously("com.me.dc.softwaredeployment.api.v1.util.SWCustomerPackageCreationUtil", taskInfoMap, taskProps,"asynchThreadPool");
				returnMap.put("status", 0);
				oneLineLogData.put("REMARKS", "SUCCESS");				
			} else {
				returnMap.put("status", 1);
				Long inProgPatchId = (Long) pkgProps.get("patchId");
				returnMap.put("creatingPatchId", inProgPatchId);
				returnMap.put("packageName", pkgProps.get("packageName"));
				oneLineLogData.put("REMARKS", "Failed since "+inProgPatchId+" is in creating process");
			}
		} catch (Exception ex) {
			logger.log(Level.WARNING, "Exception while getting Template params :", ex);
            oneLineLogData.put("REMARKS", "Failed due to : "+ex.getMessage());
		}finally {
            SecurityOneLineLogger.log("Software_Deploy",loggerAction, oneLineLogData, Level.INFO);
        }
		return returnMap;
	}
	
	/**
	 * Parses each entry through toString, so both numeric and string IDs work, and returns as soon
	 * as one Red Hat application is found. For [12, "34"], where 12 is Red Hat, 34 is never
	 * checked. An empty list gives false. A non-numeric ID throws NumberFormatException, which
	 * propagates to the caller.
	 */
	public HashMap checkRedhatAppSelected(List patchIds) throws DCAPIException {
		HashMap returnMap = new HashMap();
		Iterator patchIterator = patchIds.iterator();
		boolean isSelected = Boolean.FALSE;
		// The multi-OS check casts the list to ArrayList, so callers must pass that type.
		returnMap.put("isMulipleOsPresent", SoftwareTemplateUtil.hasSelectedMultiOS((ArrayList)patchIds));
		while (patchIterator.hasNext()) {
			Long patchIdTocheck = Long.parseLong(patchIterator.next().toString());
			if (SoftwareTemplateUtil.isRedhatApplication(patchIdTocheck)) {
				isSelected = Boolean.TRUE;
				returnMap.put("redhatAvailable", isSelected);
				return returnMap;
			}
		}
		returnMap.put("redhatAvailable", isSelected);
		return returnMap;
	}
}
