package com.adventnet.sym.server.inventory;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.SoMUtil;
import com.adventnet.sym.server.config.ConfigHandler;
import com.me.dc.common.util.CoreDBUtil;
import com.me.dc.server.factory.DCApiFactoryProvider;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.authentication.UserMgmtUtil;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.license.LicenseProvider;
import com.me.devicemanagement.framework.server.logger.SyMLogger;
import com.me.devicemanagement.framework.webclient.customer.MSPWebClientUtil;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import org.json.JSONArray;

public class InvUtil {
	private static Logger logger = Logger.getLogger("InventoryLog");
	private static String sourceClass = "InvUtil";

	public static void deleteOldCollection(int platform_id, Long technicianID, Long collectionID) {
		String sourceMethod = "executeTask";
		String paramName = "SCHEDULED_COLLECTION_ID";
		// Platform 2 and 3 keep separate parameters; every other platform value shares the default
		// key.
		if (platform_id == 2) {
			paramName = "SCHEDULED_COLLECTION_ID_MAC";
		} else if (platform_id == 3) {
			paramName = "SCHEDULED_COLLECTION_ID_LINUX";
		}
		// The previous collection is deleted before the new ID is stored. A failed delete is only
		// logged, and the stored ID is still replaced, so the old collection is no longer
		// referenced here.
		String oldCollectionID = InvDBUtil.getInvParameter(technicianID, paramName);
		if (oldCollectionID != null) {
			try {
				ConfigHandler.getInstance().deleteCollection(Long.valueOf(oldCollectionID));
			} catch (SyMException e) {
				SyMLogger.error(logger, sourceClass, sourceMethod, "SyMException while deleting inv scan collection : ",
						e);
			} catch (NumberFormatException e) {
				SyMLogger.error(logger, sourceClass, sourceMethod,
						"NumberFormatException while deleting inv scan collection : ", e);
			} catch (Exception e) {
				SyMLogger.error(logger, sourceClass, sourceMethod, "Exception while deleting inv scan collection : ", e);
			}
		}
		InvDBUtil.updateInvTechnicianParameter(technicianID, paramName, collectionID.toString());
	}

	/**
	 * A null result means no live-status filter. A missing value or "none" gives null, and a
	 * non-numeric value throws NumberFormatException to the caller.
	 */
	public static Criteria getLiveStatusCriteria(HttpServletRequest req) {
		Criteria criteria = null;
		String liveStatus = req.getParameter("liveStatus");
		if (liveStatus != null && !liveStatus.equals("none")) {
			criteria = new Criteria(Column.getColumn("ResourceLiveStatus", "STATUS"),
					Integer.valueOf(Integer.parseInt(liveStatus)), 0);
		}
		return criteria;
	}

	public void setArchitecturesData(HttpServletRequest request) {
		List architectures = InvSWUtils.getInstance().getArchitectures();
		request.setAttribute("architectures", architectures);
		request.setAttribute("architecturesSize", architectures.size());
	}

	public static String getADUserEmailID(Row swInstalledRow, Row resourceRow,
			String loggedOnUsers)
			throws DataAccessException {
		StringBuilder emailAddr = new StringBuilder();
		ArrayList invalidValues = new ArrayList();
		invalidValues.add("-");
		invalidValues.add("--");
		invalidValues.add("");
		invalidValues.add("null");
		String installedUsers = swInstalledRow.get("INSTALLED_USERS_LOGIN").toString().trim();
		// "-", "--", "", and "null" all mean no recorded users. The installed users fall back
		// first to loggedOnUsers, then to the database. A null loggedOnUsers is not in this list,
		// so it is used as is, and the result is an empty string.
		if (invalidValues.contains(installedUsers)) {
			if (invalidValues.contains(loggedOnUsers)) {
				installedUsers = InvDBUtil.getLoggedOnUsersFromDB(resourceRow);
			} else {
				installedUsers = loggedOnUsers;
			}
		}
		if (installedUsers != null) {
			String[] installedUsersArray = installedUsers.split(",");
			for (String user : installedUsersArray) {
				InvDBUtil.getEmailAddress(user, emailAddr);
			}
		}
		String finalEmailAddress = emailAddr.toString();
		if ((finalEmailAddress.length() > 1)
				&& (finalEmailAddress.charAt(emailAddr.length() - 1) == ',')) {
			return finalEmailAddress.substring(0, finalEmailAddress.lastIndexOf(","));
		}
		return finalEmailAddress;
	}

	/**
	 * Either parameter equal to "true", in any case, marks a scheduled report; an absent parameter
	 * counts as false.
	 */
	public static boolean isScheduleReport(HttpServletRequest request) {
		return Boolean.parseBoolean(request.getParameter("isScheduledReport"))
				|| Boolean.parseBoolean(request.getParameter("reportInitByScheduledReport"));
	}

	/**
	 * Returns "--" when no logon row exists or the query fails. With several rows, the value from
	 * the last row is kept.
	 */
	public static String getLastLogonUserForComputer(Long resourceID) {
		logger.log(Level.INFO, "Getting last logon user for resourceID: " + resourceID);
		String lastLogonUser = "--";
		Connection con = null;
		try {
			SelectQuery selectQuery = InvDBUtil.lastLogonUserQuery();
			selectQuery.setCriteria(new Criteria(
					Column.getColumn("CurrentComputerLogon", "COMPUTER_RESOURCE_ID"), resourceID, 0));
			con = RelationalAPI.getInstance().getConnection();
			DataSet ds = RelationalAPI.getInstance().executeQuery(selectQuery, con);
			if (ds != null) {
				while (ds.next()) {
					lastLogonUser = (String) ds.getValue(2);
				}
				ds.close();
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception when getting last logon user: " + e);
		} finally {
			if (con != null) {
				try {
					con.close();
				} catch (SQLException e) {
					logger.log(Level.SEVERE, "Exception when closing connection." + e);
				}
			}
		}
		return lastLogonUser;
	}

	/**
	 * Returns an empty table when hwID is not numeric, when no row matches, or on any query error,
	 * because all of these are caught and logged.
	 */
	public static Hashtable getHardwareDetails(String hwID, Long technicianID) {
		logger.log(Level.INFO, "Getting hardware details for hwID: " + hwID);
		Hashtable hwDetails = new Hashtable();
		Connection con = null;
		boolean isAdmin = DMUserHandler.isUserManagingAllComputers(technicianID);
		try {
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("InvHW"));
			selectQuery.addJoin(new Join("InvHW", "InvManufacturer", new String[] { "MANUFACTURER_ID" },
					new String[] { "MANUFACTURER_ID" }, 2));

			selectQuery.addJoin(new Join("InvHW", "InvComponentType", new String[] { "COMPONENT_TYPE" },
					new String[] { "COMPONENT_TYPE" }, 2));
			selectQuery.addJoin(new Join("InvHW", "InvHWSummary", new String[] { "HW_ID" }, new String[] { "HW_ID" },
					1));
			selectQuery.addSelectColumn(Column.getColumn("InvHW", "HW_NAME"));
			selectQuery.addSelectColumn(Column.getColumn("InvManufacturer", "MANUFACTURER_NAME"));
			selectQuery.addSelectColumn(Column.getColumn("InvComponentType", "COMPONENT_LABEL"));
			selectQuery.addSelectColumn(Column.getColumn("InvHWSummary", "HW_COUNT"));
			Criteria criteria = new Criteria(Column.getColumn("InvHW", "HW_ID"), Long.valueOf(Long.parseLong(hwID)), 0);
			// Non-admins are limited to hardware counted for their own technician ID, and their
			// managed count comes from that per-technician summary.
			if (!isAdmin) {
				selectQuery.addJoin(new Join("InvHW", "InvTechHWSummary", new String[] { "HW_ID" },
						new String[] { "HW_ID" }, 1));
				selectQuery.addSelectColumn(Column.getColumn("InvTechHWSummary", "HW_COUNT"));
				criteria = criteria.and(Column.getColumn("InvTechHWSummary", "TECH_ID"), technicianID, 0);
			}
			selectQuery.setCriteria(criteria);
			con = RelationalAPI.getInstance().getConnection();
			DataSet ds = RelationalAPI.getInstance().executeQuery(selectQuery, con);
			if (ds != null) {
				while (ds.next()) {
					hwDetails.put("hardwareName", ds.getValue(1));
					hwDetails.put("manufacturer", ds.getValue(2));
					hwDetails.put("componentType", ds.getValue(3));
					// When several rows come back, each pass overwrites the keys, so the last
					// row's values win. Hashtable rejects null values, so a null column throws
					// into the catch below and leaves only the keys set before it.
					hwDetails.put("nwInstallations", ds.getValue(4));
					// Column 5 exists only when the technician join was added above; an admin sees
					// the overall count as both network and managed installations.
					if (!isAdmin) {
						hwDetails.put("managedInstallations", ds.getValue(5));
					} else {
						hwDetails.put("managedInstallations", ds.getValue(4));
					}
				}
				ds.close();
			}
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "Exception occurred when getting hardware details: " + ex);
		} finally {
			if (con != null) {
				try {
					con.close();
				} catch (SQLException e) {
					logger.log(Level.SEVERE, "Exception when closing connection." + e);
				}
			}
		}
		return hwDetails;
	}

	public static boolean isUEMEdition() {
		String licenseVersion = LicenseProvider.getInstance().getLicenseVersion();
		String productType = LicenseProvider.getInstance().getProductType();
		String licenseType = LicenseProvider.getInstance().getLicenseType();
		String uemTrailEnableParameter = UserMgmtUtil.getUserMgmtParameter("UEMTrailEnable");
		// Because && binds tighter than ||, a license type of T or F returns true on its own; the
		// UEM version, UEM product type and UEM trial checks only decide the result when the
		// license type is R.
		if ((licenseVersion.equals("UEM") || (productType.equals("UEM")
				|| (uemTrailEnableParameter != null && uemTrailEnableParameter.equals("Enabled"))
		)) && licenseType.equals("R") || licenseType.equals("T")
				|| licenseType.equals("F")
		) {
			return true;
		}
		return false;
	}

	public org.json.simple.JSONObject addModernMgmtActions(HttpServletRequest request,
			org.json.simple.JSONObject jsonObject) throws Exception {
		String resourceIDStr = request.getParameter("resourceID");
		// A missing resourceID gives null, which leaves jsonObject without any actions.
		Long resourceID = resourceIDStr != null ? Long.valueOf(Long.parseLong(resourceIDStr)) : null;
		return addModernMgmtActions(resourceID, jsonObject);
	}

	public org.json.simple.JSONObject addModernMgmtActions(Long resourceID,
			org.json.simple.JSONObject jsonObject) throws Exception {
		Long deviceID = com.adventnet.sym.server.util.SyMUtil.getManagedDeviceID(resourceID);
		if ((resourceID != null) && (deviceID != null) && (!DCApiFactoryProvider
				.getModernManagementUtilAPI()
				.isUnmanaged(deviceID))) {
			int liveStatus = SoMUtil.getInstance().getManagedComputerLiveStatus(resourceID);
			// Actions are offered only when the live status is 1. The location action is added
			// only for operating system types 1 and 2.
			if (liveStatus == 1) {
				JSONArray modernMgmtArr = new JSONArray();
				org.json.simple.JSONObject completeWipe = new org.json.simple.JSONObject();
				completeWipe.put("imageName", "/images/mdm_complete_wipe.png");
				completeWipe.put("displyName", I18N.getMsg("dc.mdm.inv.remote_wipe", new Object[0]));
				completeWipe.put("displayOrder", "2");
				completeWipe.put("scriptName", "initEraseDevice()");
				completeWipe.put("category", Integer.valueOf(2));
				completeWipe.put("liveStatus", "1");
				completeWipe.put("platform", "2");
				completeWipe.put("actionName", "initEraseDevice");
				completeWipe.put("osFlavorId", "10000");
				modernMgmtArr.put(completeWipe);
				org.json.simple.JSONObject corporateWipe = new org.json.simple.JSONObject();
				corporateWipe.put("imageName", "/images/mdm_corporate_wipe.png");
				corporateWipe.put("displyName", I18N.getMsg("dc.mdm.inv.corporate_wipe", new Object[0]));
				corporateWipe.put("displayOrder", "2");
				corporateWipe.put("scriptName", "initCorporateWipe()");
				corporateWipe.put("category", Integer.valueOf(2));
				corporateWipe.put("liveStatus", "1");
				corporateWipe.put("platform", "2");
				corporateWipe.put("actionName", "initCorporateWipe");
				corporateWipe.put("osFlavorId", "10000");
				modernMgmtArr.put(corporateWipe);
				if ((CoreDBUtil.getOperatingSystemType(resourceID) == 1)
						|| (CoreDBUtil.getOperatingSystemType(resourceID) == 2)) {
					org.json.simple.JSONObject locateDevice = new org.json.simple.JSONObject();
					locateDevice.put("imageName", "/images/mdm_locate_device.png");
					locateDevice.put("displyName", I18N.getMsg("dc.mdm.inv.get_Location", new Object[0]));
					locateDevice.put("displayOrder", "2");
					locateDevice.put("scriptName", "getLocation(event)");
					locateDevice.put("category", Integer.valueOf(2));
					locateDevice.put("liveStatus", "1");
					locateDevice.put("platform", "2");
					locateDevice.put("actionName", "getLocation");
					locateDevice.put("osFlavorId", "10000");
					modernMgmtArr.put(locateDevice);
				}
				// Callers read the actions under this exact key, spelling included.
				jsonObject.put("modermMgmtDetails", modernMgmtArr);
			}
		}
		return jsonObject;
	}

	/**
	 * Returns an empty list for an unmanaged or unknown device. Otherwise it returns a single
	 * entry that wraps every action the management API reports.
	 */
	public List<Map<String, Object>> addModernMgmtActions(Long resourceID,
			Long customerID) throws Exception {
		List<Map<String, Object>> actionList = new ArrayList<>(1);
		Map<String, Object> actionDetails = new LinkedHashMap<>(3);
		Long deviceID = com.adventnet.sym.server.util.SyMUtil.getManagedDeviceID(resourceID);
		Map<String, String> actionToImageMap = new LinkedHashMap<String, String>(3) {
			{
				put("complete_wipe", "/images/mdm_complete_wipe.png");
				put("corporate_wipe", "/images/mdm_corporate_wipe.png");
				put("fetch_location", "/images/mdm_locate_device.png");
			}
		};
		if ((resourceID != null) && (deviceID != null)
				&& (!DCApiFactoryProvider.getModernManagementUtilAPI().isUnmanaged(deviceID))) {
			List<Map<String, Object>> modernManagementList = DCApiFactoryProvider
					.getModernManagementUtilAPI()
					.getResourceActionsList(deviceID, customerID,
							new ArrayList(actionToImageMap.keySet()));
			for (Map<String, Object> action : modernManagementList) {
				String actionName = (String) action.get("actionName");
				// An action name missing from the map gets a null imageName.
				action.put("imageName", actionToImageMap.get(actionName));
			}
			actionDetails.put("actionName", "modermMgmtAction");
			actionDetails.put("actionList", modernManagementList);
			actionList.add(actionDetails);
		}
		return actionList;
	}

	public void setModernManagementData(HttpServletRequest request) throws Exception {
		String deviceIDStr = request.getParameter("deviceid");
		Long deviceid = null;
		// An explicit deviceid parameter takes precedence. Without it, RESOURCE_ID must be present
		// and numeric, or parsing throws NumberFormatException.
		if (deviceIDStr != null) {
			deviceid = Long.parseLong(deviceIDStr);
		}
		if (deviceid == null) {
			Long resourceID = Long.parseLong(request.getParameter("RESOURCE_ID"));
			deviceid = com.adventnet.sym.server.util.SyMUtil.getManagedDeviceID(resourceID);
		}
		// Set before the check so the page always finds a value, even when no device or UEM
		// edition is available.
		request.setAttribute("showModernMgmtInfo", "false");
		if (deviceid != null && isUEMEdition()) {
			request.setAttribute("showModernMgmtInfo", "true");
			request.setAttribute("DEVICE_ID", deviceid);
			request.setAttribute("adminEnrollmentTemplateType",
					DCApiFactoryProvider.getModernManagementUtilAPI()
							.getEnrollmentTemplateTypeForErid(deviceid));
			Long customerId = MSPWebClientUtil.getCustomerID(request);
			boolean isLocationTrackingEnable = DCApiFactoryProvider
					.getModernManagementUtilAPI().isLocationTrackingEnabled(customerId);
			request.setAttribute("isLocationTrackingEnable", isLocationTrackingEnable);
			DCApiFactoryProvider.getModernManagementUtilAPI().setLostModeRequestData(deviceid, request);
			request.setAttribute("TRACKING_STATUS",
					DCApiFactoryProvider.getModernManagementUtilAPI()
							.getLocationTrackingStatus(customerId));
			boolean isResourceIncluded = DCApiFactoryProvider.getModernManagementUtilAPI()
					.isResourceIncluded(customerId);
			request.setAttribute("resourceCriteria", isResourceIncluded);
			boolean isLocationTrackingDeviceEnable = DCApiFactoryProvider
					.getModernManagementUtilAPI()
					.isLocationTrackingEnabledforDevice(deviceid);
			request.setAttribute("isLocationTrackingDeviceEnable",
					isLocationTrackingDeviceEnable);
			request.setAttribute("hasLocationTrackingEnabledAgent", DCApiFactoryProvider
					.getModernManagementUtilAPI()
					.hasLocationSupportCompatibleAgent(deviceid));
			request.setAttribute("isAppBasedEnrollmentForWindowsPhone",
					DCApiFactoryProvider.getModernManagementUtilAPI()
							.getSyMParameter("IsAppBasedEnrollmentForWindowsPhone"));
			request.setAttribute("isAgentVersionNotNull", DCApiFactoryProvider
					.getModernManagementUtilAPI().isAgentVersionNotNull(deviceid));
			request.setAttribute("isIOSNativeAgentEnable", DCApiFactoryProvider
					.getModernManagementUtilAPI().isIOSNativeAgentEnable(customerId));
			request.setAttribute("isWin10Redstone4Above", DCApiFactoryProvider
					.getModernManagementUtilAPI().isWin10Redstone4OrAboveOSVersion(deviceid));
			request.setAttribute("deviceName", DCApiFactoryProvider
					.getModernManagementUtilAPI().getDeviceName(deviceid));
		}
	}

	private String getOperatingSystem(Long resourceID)
			throws DataAccessException {
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("InvComputerOSRel"));
		selectQuery.addJoin(new Join("InvComputerOSRel", "InvSW", new String[] { "SOFTWARE_ID" },
				new String[] { "SOFTWARE_ID" }, 2));
		selectQuery.setCriteria(
				new Criteria(Column.getColumn("InvComputerOSRel", "COMPUTER_ID"), resourceID, 0));
		selectQuery.addSelectColumn(new Column(null, "*"));
		DataObject dataObject = DataAccess.get(selectQuery);
		Row softwareRow = dataObject.getRow("InvSW");
		return softwareRow.get("SOFTWARE_NAME").toString();
	}

}
