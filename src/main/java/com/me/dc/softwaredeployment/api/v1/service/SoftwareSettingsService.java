/*
 * Serves the software deployment settings API by reading database-update and crawler state,
 * answering status checks and saving the package cleanup settings. Several methods pass their
 * arguments straight to SoftwareSettingsUtil and return its map unchanged. The others build a
 * small map of their own and turn any failure into a DCAPIException carrying an internal-error
 * code. The only state the methods share is the logger, and no method depends on another having
 * been called first.
 */
package com.me.dc.softwaredeployment.api.v1.service;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.crawler.DBCrawlerSyncUtil;
import com.adventnet.sym.server.swpackage.util.SWPackageUtil;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.softwaredeployment.api.v1.util.SoftwareSettingsUtil;
import com.me.dc.softwaredeployment.core.SoftwareDeploymentUtil;
import com.me.dc.uac.api.v1.model.DCUser;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.eventlog.DCEventLogUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.logger.seconelinelogger.SecurityOneLineLogger;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.simple.JSONObject;

public class SoftwareSettingsService {
	/**
	 * Every catch block in this class writes to this per-instance logger before it throws the API
	 * exception.
	 */
	Logger logger = Logger.getLogger("SWSettingsLogger");

	/**
	 * Reports database update state. dbUpdate and packageUpdateStat are added only when their
	 * parameters exist. updateDBInprogress is always present and falls back to the string "false".
	 * Any exception becomes an INTERNAL_ERROR with a fixed message key.
	 */
	public HashMap getTreeDetails() throws DCAPIException {
		HashMap returnHash = new HashMap();
		try {
			String dbUpdated = DBCrawlerSyncUtil.getStaticCrawlerParam("db_update");
			if (dbUpdated != null) {
				returnHash.put("dbUpdate", DBCrawlerSyncUtil.getStaticCrawlerParam("db_update"));
			}
			// Unlike the other two keys, this one is read through getCrawlerParam rather than the
			// static variant.
			String pkgStat = DBCrawlerSyncUtil.getCrawlerParam("packageUpdateStat");
			if (pkgStat != null) {
				returnHash.put("packageUpdateStat", pkgStat);
			}
			if (DBCrawlerSyncUtil.getStaticCrawlerParam("dbupdate_inprogress") != null) {
				returnHash.put("updateDBInprogress", DBCrawlerSyncUtil.getStaticCrawlerParam("dbupdate_inprogress"));
			} else {
				returnHash.put("updateDBInprogress", "false");
			}
			// Merged last, so any key that getLastUpdateStatus returns with the same name replaces
			// the value set above.
			returnHash.putAll(SoftwareDeploymentUtil.getLastUpdateStatus());
			return returnHash;
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "error while getting tree details", ex);
			throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error", new String[0]);
		}
	}

	/**
	 * Only the request and the customer ID reach the util here and in validateShareSettings.
	 */
	public HashMap createShareSettings(Map request, long customerID, String dcuserName) throws Exception {
		return SoftwareSettingsUtil.createShareSettings(request, customerID);
	}

	public HashMap validateShareSettings(Map request, long customerID, String dcuserName) throws Exception {
		return SoftwareSettingsUtil.validateShareSettings(request, customerID);
	}

	/**
	 * The save, unlike creation and validation, also forwards the user name to the util.
	 */
	public HashMap shareSettings(Map request, long customerID, String dcuserName) throws Exception {
		return SoftwareSettingsUtil.saveShareSettings(request, customerID, dcuserName);
	}

	public HashMap httpRepoSettings(Map request) throws Exception {
		return SoftwareSettingsUtil.checkAndSaveHTTPStore(request);
	}

	public HashMap getHttpRepoModifyStatus() {
		return SoftwareSettingsUtil.getHttpRepositoryModifyStatus();
	}

	public Map softwareSettingsPage(Map request, Long customerID, boolean isAdmin) throws DCAPIException {
		return SoftwareSettingsUtil.showSoftwareSettingsPage(request, customerID,isAdmin);
	}

	/**
	 * The exception's own message becomes the API error text here, whereas getTreeDetails uses a
	 * fixed message key.
	 */
	public HashMap isFosEnabled() throws DCAPIException {
		HashMap response = new HashMap();
		try {
			response.put("fosEnabled", ApiFactoryProvider.getfosAPI().isEnabled());
		} catch (Exception ex) {
			logger.log(Level.WARNING, "Error in isFosEnabled", ex);
			throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, ex.getMessage(), new String[0]);
		}
		return response;
	}

	public HashMap getSoftwareRepoParams(Long userId) throws DCAPIException {
		HashMap response = new HashMap();
		try {
			response.putAll(SoftwareSettingsUtil.getSoftwareRepoParams(userId));
		} catch (Exception ex) {
			logger.log(Level.WARNING, "Error in getting getSoftwareRepoParams", ex);
			throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, ex.getMessage(), new String[0]);
		}
		return response;
	}

	/**
	 * customerAdded is true when the login user has at least one customer. If the lookup returns
	 * null, the ArrayList constructor throws, and the caller gets a DCAPIException rather than
	 * false.
	 */
	public HashMap isCustomerAdded(Long dcUserId) throws DCAPIException {
		HashMap response = new HashMap();
		try {
			List customerList = new ArrayList(CustomerInfoUtil.getInstance().getCustomersForLoginUser(dcUserId));
			if ((customerList == null) || (customerList.size() == 0)) {
				response.put("customerAdded", Boolean.FALSE);
			} else {
				response.put("customerAdded", Boolean.TRUE);
			}
		} catch (Exception ex) {
			logger.log(Level.WARNING, "Error in getting customerAdded", ex);
			throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, ex.getMessage(), new String[0]);
		}
		return response;
	}

	/**
	 * redHatPrereqConfigured mirrors the boolean that checkPreReqConfigured returns for the
	 * customer.
	 */
	public HashMap checkRedhatPrereqState(Long customerId) throws DCAPIException {
		HashMap response = new HashMap();
		try {
			boolean configuredStatus=false;
			if(SoftwareSettingsUtil.checkPreReqConfigured(customerId)){
				configuredStatus=Boolean.TRUE;
			}else{
				configuredStatus=Boolean.FALSE;
			}
			response.put("redHatPrereqConfigured",configuredStatus);
		} catch (Exception ex) {
			logger.log(Level.WARNING, "Error in checkRedhatPrereqState", ex);
			throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, ex.getMessage(), new String[0]);
		}		
		return response;
	}

	/**
	 * Validates the request and then performs an upsert on the SWPackageCleanupSettings table. A
	 * null or empty request returns only an "User input is empty" remark and writes nothing. A
	 * value of the wrong type fails the cast and surfaces as SW_INTERNAL_ERROR.
	 */
	public HashMap savePackageCleanupSettings(Map request,DCUser dcUser) throws DCAPIException {
		HashMap resultMap = new HashMap();
		HashMap requestValidation = new HashMap();
		JSONObject oneLineLogData = new JSONObject(); 	
		String loggerAction = "Save_Package_Cleanup_Settings";
		try{
			if(request == null || request.isEmpty()){
                resultMap.put("remarks", "User input is empty");
                return resultMap;  
			}
        	// Fills the one-line security log record from the action name and the request before
        	// any work starts, so even a failure logs the request details.
        	SWPackageUtil.getInstance().setSDOneLineLoggerProps(loggerAction, oneLineLogData, request);
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("SWPackageCleanupSettings"));
            selectQuery.addSelectColumn(Column.getColumn("SWPackageCleanupSettings", "*"));
            // Reads every row of the settings table. Whether the result is empty decides between
            // updating an existing row and adding a new one.
            DataObject pkgCleanupDetailsDO = SyMUtil.getPersistence().get(selectQuery);
			Row swPkgCleanupSettingsRow =null;
			Boolean isEnableAutoUpdateCleanup = (request.get("isEnableAutoUpdateCleanup") == null) ? false : (boolean) request.get("isEnableAutoUpdateCleanup");
			// The count defaults to 2 and must lie in 2..8, and any other value is reset to 2. For
			// example, 5 stays 5, while 1 or 10 becomes 2.
			Integer noOfRecentAutoUpdatePkgs = (request.get("noOfRecentAutoUpdatePkgs") == null) ? 2 : (int) request.get("noOfRecentAutoUpdatePkgs");
			noOfRecentAutoUpdatePkgs = ((noOfRecentAutoUpdatePkgs < 2) || (noOfRecentAutoUpdatePkgs > 8) ? 2 : noOfRecentAutoUpdatePkgs);
			requestValidation.put("isEnableAutoUpdateCleanup",isEnableAutoUpdateCleanup);
			requestValidation.put("noOfRecentAutoUpdatePkgs",noOfRecentAutoUpdatePkgs);
			if (resultMap.isEmpty()) {		
                if (!pkgCleanupDetailsDO.isEmpty() && pkgCleanupDetailsDO != null) {
                	// getRow takes the first row for the table, so only that row is rewritten when
                	// the table holds data.
                	swPkgCleanupSettingsRow = pkgCleanupDetailsDO.getRow("SWPackageCleanupSettings");
					// The same row builder fills both the updated and the new row from the
					// validated values and the saving user's ID.
					swPkgCleanupSettingsRow = SoftwareSettingsUtil.constructSWPkgCleanupSettingsRow(swPkgCleanupSettingsRow,requestValidation, dcUser.getUserID());
					pkgCleanupDetailsDO.updateRow(swPkgCleanupSettingsRow);
					SyMUtil.getPersistence().update(pkgCleanupDetailsDO);
                } 
                else {
                	swPkgCleanupSettingsRow = new Row("SWPackageCleanupSettings");
					swPkgCleanupSettingsRow = SoftwareSettingsUtil.constructSWPkgCleanupSettingsRow(swPkgCleanupSettingsRow,requestValidation, dcUser.getUserID());
                    pkgCleanupDetailsDO.addRow(swPkgCleanupSettingsRow);
					SyMUtil.getPersistence().add(pkgCleanupDetailsDO);
                }
				resultMap.put("remarks", "Package Cleanup Settings SuccessFully Updated");
				oneLineLogData.put("REMARKS", "Success");
				// The event records the user name and passes the saved package count as its
				// argument.
				DCEventLogUtil.getInstance().addEvent(602, dcUser.getName(), null, "dc.sd.pkg.cleanup.save.settings", String.valueOf(noOfRecentAutoUpdatePkgs), true);		
            }
		}
		catch(Exception ex){
			logger.log(Level.WARNING, "Error while updating package cleanup settings", ex);
			oneLineLogData.put("REMARKS", "Failed due to : "+ex.getMessage());  
			throw new DCAPIException(DCAPIErrorCodes.SW_INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error", new String[0]);
		}
		finally {
			// Runs on every path, including the early return for empty input and the thrown
			// exception, so each call emits exactly one security log line.
			SecurityOneLineLogger.log("Software_Deploy",loggerAction, oneLineLogData, Level.INFO);
        }
		return resultMap;
	}

}
