/*
 * Static helpers for the configuration screens. They look up a collection's deploy-template
 * mapping and its owning user, and build a set of user role flags. They list the configurations
 * the current request may see, total collection counts by status for the home page, and work out
 * the next repetition time inside a deployment window. The methods keep no state of their own;
 * they share only the inherited `out` logger. `getAndSetConfigCountforHomePage` builds the same
 * property keys as the no-request branch of `getUserProperties` and hands them to
 * `ViewDataProvider`.
 */
package com.adventnet.sym.webclient.configurations;

import com.adventnet.sym.webclient.configurations.SYMConfigUtilCore;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.admin.DCLicenseHandler;
import com.adventnet.sym.server.authentication.DCCoreUserHandler;
import com.adventnet.sym.server.report.ViewDataProvider;
import com.adventnet.sym.server.util.SyMUtil;
import com.adventnet.sym.webclient.common.SYMClientUtil;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;

import javax.servlet.http.HttpServletRequest;

public class SYMConfigUtil extends SYMConfigUtilCore {	

	/**
	 * Private so the class is never instantiated; every method shown is static.
	 */
	private SYMConfigUtil() {}

	/**
	 * Get DataObject Do for collection to deploy template
	 */
	public static DataObject getCollToTemplateDO(Long collectionID){
		// Stays null when building or running the query throws, so callers need a null check
		// besides checking for rows.
		DataObject collToTemplateDO = null;
		try{
			//select query to check whether collection is added in deploy template or not
    		Criteria crit = new Criteria(Column.getColumn("CollnToDeployTemplate", "COLLECTION_ID"),collectionID,QueryConstants.EQUAL);
    		SelectQuery sq = new SelectQueryImpl(Table.getTable("CollnToDeployTemplate"));
    		sq.addSelectColumn(new Column("CollnToDeployTemplate", "*"));
    		sq.setCriteria(crit);
    		collToTemplateDO = SyMUtil.getPersistence().get(sq);
		}catch(Exception e){
			out.log(Level.SEVERE,"Exception while starting Download Action");
		}
		return collToTemplateDO;
	}
	/**
	 * Returns the DC_USER_ID mapped to the collection, or the current user's id when no mapping
	 * row exists. The catch takes every exception, including DataAccessException, so a failed
	 * lookup returns null instead of throwing.
	 */
	public static Long getUserIDForCollection(Long collectionID) throws DataAccessException {
		
		Long dc_user_id = null;
		try {
			
			Table baseTable = Table.getTable("DCUsersCollectionMapping");
			SelectQuery query = new SelectQueryImpl(baseTable);
			Criteria criteria = new Criteria(Column.getColumn("DCUsersCollectionMapping", "COLLECTION_ID"), collectionID, QueryConstants.EQUAL);
			query.addSelectColumn(Column.getColumn(null, "*"));
			query.setCriteria(criteria);
			DataObject dataObject = SyMUtil.getPersistence().get(query);
			// getRow yields the first DCUsersCollectionMapping row of the result, or null when the
			// collection has no mapping.
			Row row = dataObject.getRow("DCUsersCollectionMapping");
			
			if(row != null)
			{
				dc_user_id = (Long)row.get("DC_USER_ID");
			}
			else
			{
				// The fallback is the id of whoever is logged in for this call, so the result
				// depends on the calling thread's session.
				dc_user_id = ApiFactoryProvider.getAuthUtilAccessAPI().getUserID();
			}
		}
		catch (Exception ex) 
		{
			out.log(Level.WARNING, "Problem while getting userid for collection"+collectionID, ex);
		}
		return dc_user_id;
	}
	
	/**
	 * Builds the flags that ViewDataProvider reads. With a request, the role flags come from the
	 * servlet container's `isUserInRole`. Without one, they are looked up by login id through
	 * DCCoreUserHandler, so background callers can pass null.
	 */
	public static Properties getUserProperties(HttpServletRequest request)
	{
		Properties userProperties = new Properties();
		try
		{
			Long loginID = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
			Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
			// Properties is a Hashtable and rejects null values, so customerId is added only when
			// present.
			if(customerId != null)
			{
				userProperties.put("customerId",customerId);
			}
			userProperties.put("isROMappedUser",DCCoreUserHandler.isUserMappedWithRO(loginID));
			userProperties.put("isCGMappedUser", DCCoreUserHandler.isUserMappedWithCustomGroup(loginID));
			if(request!=null){
				// The request branch checks the All_Managed_Computer role, while the other branch
				// asks DCCoreUserHandler whether the login manages all computers.
				userProperties.put("isUserManagingAllComp", request.isUserInRole("All_Managed_Computer"));
				userProperties.put("isPatchRead", request.isUserInRole("PatchMgmt_Read"));
				userProperties.put("isSDRead", request.isUserInRole("SWDeploy_Read"));
				userProperties.put("isAdmin", request.isUserInRole("Common_Write"));
				userProperties.put("isStrictMode", request.isUserInRole("RESTRICT_USER_TASKS"));
				userProperties.put("isVulnerabilityRead", request.isUserInRole("VulnerabilityMgmt_Read"));
			}else{
				userProperties.put("isUserManagingAllComp", DCCoreUserHandler.isUserManagingAllComputers(loginID));
				userProperties.put("isPatchRead", DCCoreUserHandler.isUserInRole(loginID, "PatchMgmt_Read"));
				userProperties.put("isSDRead", DCCoreUserHandler.isUserInRole(loginID, "SWDeploy_Read"));
				userProperties.put("isAdmin", DCCoreUserHandler.isUserInRole(loginID, "Common_Write"));
				userProperties.put("isStrictMode", DCCoreUserHandler.isUserInRole(loginID, "RESTRICT_USER_TASKS"));
				userProperties.put("isVulnerabilityRead", DCCoreUserHandler.isUserInRole(loginID, "VulnerabilityMgmt_Read"));
			}
		}
		catch(Exception e)
		{
			// Keys put before a failure stay in the returned Properties, so a caller may get a
			// partial set rather than an empty one.
			out.log(Level.WARNING,"Exception while fetching user properties",e);
		}
		
		return userProperties;
	}
	
	/**
	 * Queries Configuration joined to ConfigurationParams and ConfigurationScope, filtered by
	 * type, enabled scope, collection visibility and product edition. Each row is then dropped or
	 * kept by role and platform, and a Hashtable per entry is built. The result is returned sorted
	 * by localized label. `request` must be non-null because it is read at once.
	 */
	public static List getConfigurationsList(String configType,
			boolean isCollection, HttpServletRequest request)
			throws SyMException {
		// Null means the parameter is absent. "true" restricts the list to that platform. Any
		// other value, such as "false", admits that platform's entries alongside Windows ones.
		String isMac = request.getParameter("isMac");
		String isLinux = request.getParameter("isLinux");
		List configList = new ArrayList();
		List sortedConfigList = new ArrayList();
		try {

			DCLicenseHandler dcLicenseHandler = DCLicenseHandler.getInstance();
			String productType = dcLicenseHandler.getProductType();
			SelectQuery sq = new SelectQueryImpl(Table
					.getTable("Configuration"));
			Join join = new Join("Configuration", "ConfigurationParams",
					new String[] { "CONFIG_ID" }, new String[] { "CONFIG_ID" },
					2);
			sq.addJoin(join);
			join = new Join("ConfigurationParams", "ConfigurationScope",
					new String[] { "CONFIG_ID" }, new String[] { "CONFIG_ID" },
					2);
			sq.addJoin(join);
			Criteria criteria;
			// "all" matches every type, limited to enabled scope rows. Any other type also matches
			// USER_COMPUTER configurations.
			if (configType.equalsIgnoreCase("all")) {
				criteria = new Criteria(Column.getColumn("ConfigurationScope",
						"IS_ENABLED"), Boolean.TRUE, QueryConstants.EQUAL);
			} else {
				criteria = new Criteria(Column.getColumn("Configuration",
						"CONFIG_TYPE"), configType, QueryConstants.EQUAL,
						false);
				// include user+computer configurations as well
				criteria = criteria.or(new Criteria(Column.getColumn("Configuration",
						"CONFIG_TYPE"), "USER_COMPUTER", QueryConstants.EQUAL,
						false));

				criteria = criteria.and(new Criteria(Column.getColumn(
						"ConfigurationScope", "IS_ENABLED"), Boolean.TRUE,
						QueryConstants.EQUAL));
			}
			if (isCollection) {
				criteria = criteria.and(new Criteria(Column.getColumn(
						"ConfigurationScope", "SHOW_IN_COLLECTION"),
						Boolean.valueOf(isCollection), QueryConstants.EQUAL));
			}

			// Only these product types and Standard add an edition filter; any other product type
			// lists configurations regardless of edition flags.
			if (productType.equals("Professional")
					|| productType.equals("Enterprise")
					|| productType.equals("UEM")
					|| productType.equals("Patch")
					|| productType.equals("Tools_Standard")
					|| productType.equals("Tools_Professional")) {
				criteria = criteria.and(new Criteria(Column.getColumn(
						"ConfigurationScope", "SHOW_IN_PROF_EDITION"),
						Boolean.TRUE, QueryConstants.EQUAL));
			} else if (productType.equals("Standard")) {
				criteria = criteria.and(new Criteria(Column.getColumn(
						"ConfigurationScope", "SHOW_IN_STD_EDITION"),
						Boolean.TRUE, QueryConstants.EQUAL));
			}
			
			
			sq.setCriteria(criteria);
			sq.addSelectColumn(new Column(null, "*"));
			sq.addSortColumn(new SortColumn(Column.getColumn(
					"ConfigurationParams", "LABEL"), true));

			// The SQL text is built only for the log line; the query itself runs through
			// persistence below.
			String sQuery = RelationalAPI.getInstance().getSelectSQL(sq);
			out.log(Level.WARNING,
					"MSI Inventory Query  ----- " + sQuery);

			DataObject dataObject = SyMUtil.getPersistence().get(sq);

			// The parameter rows for each configuration are read from this same DataObject with a
			// criteria filter, so the loop issues no further queries.
			Iterator it = dataObject.getRows("Configuration");
			while (it.hasNext()) {
				// Reset for each row; 1 is Windows, and the name checks below may change it to 2
				// (Mac) or 3 (Linux).
				int platFormId = 1;// windows id
				String configlabel = null;
				Hashtable hashtable = new Hashtable();
				Row row = (Row) it.next();
				Integer configid = (Integer) row.get("CONFIG_ID");
				String configname = (String) row.get("CONFIG_NAME");

				// Installer configurations are hidden from users lacking the SWDeploy_Write role,
				// whatever the requested type.
				if ((configname.equalsIgnoreCase("WINDOWS_INSTALLER")
						|| configname.equalsIgnoreCase("MAC_INSTALLER") || configname
						.equalsIgnoreCase("LINUX_INSTALLER"))
						&& !request.isUserInRole("SWDeploy_Write")) {
					continue;
				}
				// For "Computer" and "all", SERVICEPACK_INSTALL is always dropped, and patch
				// installs need PatchMgmt_Write.
				if ((configType.equalsIgnoreCase("Computer") || configType
						.equalsIgnoreCase("all"))
						&& configname.equalsIgnoreCase("SERVICEPACK_INSTALL")) {
					continue;
				}
				if ((configType.equalsIgnoreCase("Computer") || configType
						.equalsIgnoreCase("all"))
						&& (configname.equalsIgnoreCase("PATCH_INSTALL")
								|| configname
										.equalsIgnoreCase("MAC_PATCH_INSTALL") || configname
									.equalsIgnoreCase("LINUX_PATCH_INSTALL"))
						&& !request.isUserInRole("PatchMgmt_Write")) {
					continue;
				}
				
				if(configname.equalsIgnoreCase("SECURE_USB") && !request.isUserInRole("SecUSB_Epr")){
					continue;
				}
				
				if(configname.equalsIgnoreCase("FILE_BACKUP") && !request.isUserInRole("Config_Epr")){
					continue;
				}

				// The platform name lists do not overlap, so at most one of these checks changes
				// platFormId for a given name.
				if (configname.equalsIgnoreCase("MAC_PATCH_INSTALL")) {
					platFormId = 2;// mac
				}

				if (configname.equalsIgnoreCase("LINUX_PATCH_INSTALL")
						|| configname.equalsIgnoreCase("CUSTOMSCRIPT_LINUX")
						|| configname.equalsIgnoreCase("MESSAGEBOX_LINUX")) {
					platFormId = 3;// linux
				}

				if (configname.equalsIgnoreCase("MAC_INSTALLER")) {
					platFormId = 2;// mac
				}
				if (configname.equalsIgnoreCase("LINUX_INSTALLER")) {
					platFormId = 3;// linux
				}
				if (configname.equalsIgnoreCase("LOGINWINDOW_OSX")
						|| configname.equalsIgnoreCase("GATEKEEPER_OSX")
						|| configname.equalsIgnoreCase("NETWORKSHARES_OSX") 
						|| configname.equalsIgnoreCase("ENERGYSAVER_OSX")
						|| configname.equalsIgnoreCase("LOGINITEMS_OSX") 
						|| configname.equalsIgnoreCase("FONTS_OSX") 
						|| configname.equalsIgnoreCase("SYSTEMPREFERENCE_RESTRICTIONS_OSX")
						|| configname.equalsIgnoreCase("WEBCLIPS_OSX") 
						|| configname.equalsIgnoreCase("MESSAGEBOX_OSX") 
						|| configname.equalsIgnoreCase("CUSTOMSCRIPT_OSX")) {
					platFormId = 2;// Mac
				}

				// Example: isMac="true" keeps only platform 2 rows, and a request with no isMac
				// drops every platform 2 row. With isMac="false", both checks pass and Mac rows
				// stay. The Linux pair works the same way for platform 3.
				if (isMac != null && isMac.equals("true") && platFormId != 2) {
					continue;
				}
				if (isMac == null && platFormId == 2) {
					continue;
				}
				if (isLinux != null && isLinux.equals("true") && platFormId != 3) {
					continue;
				}
				if (isLinux == null && platFormId == 3) {
					continue;
				}

				hashtable.put("CONFIG_ID", configid);
				hashtable.put("CONFIG_NAME", configname);

				Column colsub = Column.getColumn("ConfigurationParams",
						"CONFIG_ID");
				Criteria crisub = new Criteria(colsub, configid,
						QueryConstants.EQUAL);

				Iterator itsub = dataObject.getRows("ConfigurationParams",
						crisub);
				// When several parameter rows match one configuration, the last row's values
				// overwrite the earlier ones in the Hashtable.
				while (itsub.hasNext()) {

					Row rowsub = (Row) itsub.next();

					String configlabelsub = (String) rowsub.get("LABEL");
					String descriptionsub = (String) rowsub.get("DESCRIPTION");
					String filename = (String) rowsub.get("IMAGE_NAME");
					String smallfilename = (String) rowsub
							.get("SMALL_IMAGE_NAME");
					Boolean applyAlways = (Boolean) rowsub.get("APPLY_ALWAYS");

					String confType = (String) row.get("CONFIG_TYPE");
					configlabel = configlabelsub;
					// The label key is resolved to localized text here, and that text is what the
					// final sort compares.
					hashtable.put("LABEL", I18N.getMsg(configlabel));
					hashtable.put("DESCRIPTION",
							descriptionsub);
					hashtable.put("IMAGE_NAME", filename);
					hashtable.put("SMALL_IMAGE_NAME",
							smallfilename);
					hashtable.put("APPLY_ALWAYS", applyAlways);
					hashtable.put("CONFIG_TYPE", confType);
				}
				// After filtering, the URL carries the requested platform. If both flags were
				// "true", every entry was already skipped above, since none is both Mac and Linux.
				if (isLinux != null && isLinux.equals("true")) {
					platFormId = 3;
				}
				if (isMac != null && isMac.equals("true")) {
					platFormId = 2;
				}
				String configUrl = "/configAction.do?actionToCall=initSingleConfig&configName="
						+ configname
						+ "&ascending=false&platFormID="
						+ platFormId + "&configType=";

				hashtable.put("CONFIG_URL", configUrl);

				// With isSAS set, the entry whose CONFIG_ID is 124 is left out; otherwise every
				// entry that passed the filters is kept.
				if (CustomerInfoUtil.getInstance().isSAS) {
					if (((Integer) hashtable.get("CONFIG_ID")).intValue() != 124) {
						configList.add(hashtable);
					}
				} else {
					configList.add(hashtable);
				}

			}

			// Selection sort on the localized LABEL using String.compareTo, which is
			// case-sensitive and ordinal. It replaces the SQL order, which sorted on the raw label
			// keys. Each pass removes the smallest label, and ties keep the earlier entry because
			// only a strictly smaller label moves indexVal. Example: ["b","a","c"] gives "a"
			// (index 1), then "b", then "c".
			while (!configList.isEmpty()) {
				String labelVal = "";
				int indexVal = 0;
				for (int i = 0; i < configList.size(); i++) {
					Hashtable hash = (Hashtable) configList.get(i);
					String label = (String) hash.get("LABEL");
					if (i == 0) {
						labelVal = label;
					} else {
						if (labelVal.compareTo(label) > 0) {
							labelVal = label;
							indexVal = i;
						}
					}
				}
				sortedConfigList.add(configList.remove(indexVal));
			}

		} catch (DataAccessException exp) {
			out.log(Level.WARNING,
					"DataAccessException while getting configurations List...",
					exp);
			throw new SyMException(1001,
					"Exception while getting configurations List", exp);
		} catch (Exception exp) {
			out.log(Level.WARNING,
					"Exception while getting configurations List...", exp);
			throw new SyMException(1002,
					"Exception while getting configurations List", exp);
		}

		return sortedConfigList;

	}
	
	/**
	 * Builds the user flags once, with the all-computers check reused for both viewType and the
	 * properties. It then asks ViewDataProvider for counts per status code and groups them into
	 * the home page buckets. The map is filled only when the overall count (a null status) is
	 * above zero; otherwise it is returned empty.
	 */
	public static HashMap<String,Long> getAndSetConfigCountforHomePage()   throws Exception {
        Long loginID = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
        HashMap graphData = new HashMap();
        String viewtype = null;
        boolean isUserManagingAllComputers = DCCoreUserHandler.isUserManagingAllComputers(loginID);
        // Users who do not manage all computers get viewType "scopetype" so that counts are
        // limited to their scope.
        if (!isUserManagingAllComputers) {
            viewtype = "scopetype";
        }
        Properties userProperties = new Properties();
        Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
        if(customerId != null)
        {
        	userProperties.put("customerId",customerId);
        }
        userProperties.put("isROMappedUser",DCCoreUserHandler.isUserMappedWithRO(loginID));
        userProperties.put("isUserManagingAllComp", isUserManagingAllComputers);
        userProperties.put("isCGMappedUser", DCCoreUserHandler.isUserMappedWithCustomGroup(loginID));
        userProperties.put("isPatchRead", DCCoreUserHandler.isUserInRole(loginID, "PatchMgmt_Read"));
		userProperties.put("isVulnerabilityRead", DCCoreUserHandler.isUserInRole(loginID, "VulnerabilityMgmt_Read"));
        userProperties.put("isSDRead", DCCoreUserHandler.isUserInRole(loginID, "SWDeploy_Read"));
        userProperties.put("isAdmin", DCCoreUserHandler.isUserInRole(loginID, "Common_Write"));
        userProperties.put("isStrictMode",DCCoreUserHandler.isUserInRole(loginID, "RESTRICT_USER_TASKS")); 
        Properties configProperties = new Properties();
        if (viewtype != null) {
            configProperties.put("viewType", viewtype);
        }
        // Draft is the sum of six status codes, in-progress and executed sum two each, and the
        // other buckets read a single code.
        long count = ViewDataProvider.getCollectionCount(1, configProperties, userProperties);
        count += ViewDataProvider.getCollectionCount(9, configProperties, userProperties);
        count += ViewDataProvider.getCollectionCount(25, configProperties, userProperties);
        count += ViewDataProvider.getCollectionCount(15, configProperties, userProperties);
        count += ViewDataProvider.getCollectionCount(13, configProperties, userProperties);
        count += ViewDataProvider.getCollectionCount(14, configProperties, userProperties);
        long draft = count;
        count = ViewDataProvider.getCollectionCount(2, configProperties, userProperties);
        long readyToExecuteCount = count;
        count = ViewDataProvider.getCollectionCount(3, configProperties, userProperties);
        count = ViewDataProvider.getCollectionCount(10, configProperties, userProperties) + count;
        long inprogress = count;
        count = ViewDataProvider.getCollectionCount(4, configProperties, userProperties);
        count = ViewDataProvider.getCollectionCount(11, configProperties, userProperties) + count;
        long executed = count;
        count = ViewDataProvider.getCollectionCount(5, configProperties, userProperties);
        long suspended = count; 
        count = ViewDataProvider.getCollectionCount(25, configProperties, userProperties);
        long retryInProgress = ViewDataProvider.getCollectionCount(16, configProperties, userProperties); 
        long expired = ViewDataProvider.getCollectionCount(75, configProperties, userProperties);
        // The null status gives the total across statuses. A zero total leaves graphData with no
        // keys at all, rather than keys holding zeros.
        count = ViewDataProvider.getCollectionCount(null, configProperties, userProperties);
        out.log(Level.INFO, "GLOBAL CONFIG COUNT in HOME PAGE: "+count);
        if (count > 0L) {
            graphData.put("ready_to_execute", readyToExecuteCount);
            graphData.put("in_progress", inprogress);
            graphData.put("executed", executed);
            graphData.put("suspended", suspended);
            graphData.put("draft", draft);
            graphData.put("retry_in_progress", retryInProgress);
            graphData.put("expired", expired);
        }
	  return graphData;
  }
	
	/**
	 * Start and end are "HH:mm" strings, and seconds are always zero. A string without a colon
	 * fails with ArrayIndexOutOfBoundsException, and non-digits fail with NumberFormatException.
	 * The result is a millisecond time on lastContactTime's polling grid, or a window start.
	 */
	public static long calculateNextRepTime(String repDays, String repStartTime, String repEndTime, long lastContactTime, Integer pollingInterval) throws Exception {
		
		String[] startTimeSplit = repStartTime.split(":");
		int startTimeHours = Integer.parseInt(startTimeSplit[0]);
		int startTimeMinutes = Integer.parseInt(startTimeSplit[1]);
		int startTimeSeconds = 0;
				
		String[] endTimeSplit = repEndTime.split(":");
		int endTimeHours = Integer.parseInt(endTimeSplit[0]);
		int endTimeMinutes = Integer.parseInt(endTimeSplit[1]);
		int endTimeSeconds = 0;
				
		String templateWeeks = "1,2,3,4,5";
		
		// A missing polling interval defaults to 2 minutes, giving a 120000 ms grid step below.
		if(pollingInterval == null) {
			pollingInterval = 2;
		}
		long nextRepTime = 0;
		// The returned string is comma-separated, and only its first two dates are used. Each is
		// parsed with a Date.toString style pattern in the default locale.
		String dates = SYMClientUtil.identifyDeploymentDay(templateWeeks, repDays, startTimeHours, startTimeMinutes, startTimeSeconds, endTimeHours, endTimeMinutes, endTimeSeconds);
		String[] date_split = dates.split(",");
		
		SimpleDateFormat formatter = new SimpleDateFormat("E MMM dd HH:mm:ss Z yyyy");
		Date date = formatter.parse(date_split[0]);
		
		//window interval fetched from date instance of first repetition for start window time by policy
		Calendar cal1 = Calendar.getInstance();
		cal1.setTime(date);
		int hour = cal1.get(Calendar.HOUR_OF_DAY);
		// Only the hour is compared. Example: a first date at 01:30 with start 22:00 moves back a
		// day, so the policy start becomes 22:00 the evening before.
		if(hour < startTimeHours) {//then we have to decrease day
			cal1.add(Calendar.DATE, -1);
		}
		cal1.set(Calendar.HOUR_OF_DAY, startTimeHours);
		cal1.set(Calendar.MINUTE, startTimeMinutes);
		cal1.set(Calendar.SECOND, startTimeSeconds);		
		long winStartTimeByPolicy = cal1.getTimeInMillis();
				
		long winStartTime1 = date.getTime();
		Calendar cal2 = Calendar.getInstance();
		cal2.setTime(date);
		hour = cal2.get(Calendar.HOUR_OF_DAY);
		// Example: a date at 22:00 with end 06:00 makes the window end 06:00 the next day. Minutes
		// are ignored in this check.
		if(hour > endTimeHours) {//then we have to increase day
			cal2.add(Calendar.DATE, 1);
		}
		cal2.set(Calendar.HOUR_OF_DAY, endTimeHours);
		cal2.set(Calendar.MINUTE, endTimeMinutes);
		cal2.set(Calendar.SECOND, endTimeSeconds);	
		long winEndTime1 = cal2.getTimeInMillis();
		
		date = formatter.parse(date_split[1]);
		long winStartTime2 = date.getTime();
		Calendar cal3 = Calendar.getInstance();
		cal3.setTime(date);
		hour = cal3.get(Calendar.HOUR_OF_DAY);
		if(hour > endTimeHours) {//then we have to increase day
			cal3.add(Calendar.DATE, 1);
		}
		cal3.set(Calendar.HOUR_OF_DAY, endTimeHours);
		cal3.set(Calendar.MINUTE, endTimeMinutes);
		cal3.set(Calendar.SECOND, endTimeSeconds);	
		long winEndTime2 = cal3.getTimeInMillis();
		
		// Rounds up to the first grid point at or after winStartTime1. Example with a 120000 ms
		// step: a difference of 250000 gives quot 2 and rem 10000, so the time is last+360000. A
		// difference of -250000 gives floorDiv -3 and floorMod 110000, so the time is last-240000,
		// which can fall before lastContactTime.
		long quot = Math.floorDiv((winStartTime1 - lastContactTime), (long)(pollingInterval*60*1000));
		long rem = Math.floorMod((winStartTime1 - lastContactTime), (long)(pollingInterval*60*1000));
		nextRepTime = lastContactTime + ((rem == 0) ? quot : quot+1) * (pollingInterval*60*1000);
		
		
		// If the rounded time falls after the first window's end, the policy start is used when it
		// lies after lastContactTime. Otherwise the rounding is redone on the second window, and
		// the second window's start itself is returned when even that overshoots its end.
		if(winEndTime1 < nextRepTime) {
			//then try from window start time by policy: if that time is potentially open for next starting (in current week), (NOTE: condition: if last contact time is in the future then take it in account)
			if(winStartTimeByPolicy > lastContactTime) {
				nextRepTime = winStartTimeByPolicy;
				return nextRepTime;
			}
			//else try from second window
			else {
				quot = Math.floorDiv((winStartTime2 - lastContactTime), (long)(pollingInterval*60*1000));
				rem = Math.floorMod((winStartTime2 - lastContactTime), (long)(pollingInterval*60*1000));
				nextRepTime = lastContactTime + ((rem == 0) ? quot : quot+1) * (pollingInterval*60*1000);
				if(winEndTime2 < nextRepTime) {
					nextRepTime = winStartTime2;
					return nextRepTime;
				}
			}
		}		
		return nextRepTime;
	}
	

	
}
