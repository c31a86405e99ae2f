/*
 * Runs the announcement side of the configuration framework through one shared instance. It reads
 * announcement rows by joining AnnouncementToolConfig with the config data, collection and user
 * tables. It turns a collection's filters into resource IDs and passes them, capped in size, to
 * ConfigHandler as an on-demand task. It builds readable target, schedule and status details for
 * the UI and for PDF export, changes an announcement's status and then refreshes versions and XML.
 * It also adds usage counts to JSON values kept in METrackParams. Because getInstance hands out
 * one object, the onDemandDetailsJSON and responseString fields are shared by all callers, while
 * the request-based methods keep the same kind of data in the HTTP session instead.
 */
package com.adventnet.sym.server.tools;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.CustomGroupUtil;
import com.adventnet.sym.server.admin.CustomGroupingHandler;
import com.adventnet.sym.server.authentication.SoMUserHandler;
import com.adventnet.sym.server.config.CollectionUtil;
import com.adventnet.sym.server.config.ConfigHandler;
import com.adventnet.sym.server.filter.FilterUtil;
import com.adventnet.sym.server.filter.TargetHandler;
import com.adventnet.sym.server.swpackage.SWPkgAutoUpdateHandler;
import com.adventnet.sym.server.util.BranchOfficeUtil;
import com.adventnet.sym.server.util.DBUtil;
import com.adventnet.sym.server.util.MSPAuthorizationUtil;
import com.adventnet.sym.start.util.DateTime;
import com.adventnet.sym.webclient.reports.DCPdfDocument;
import com.adventnet.sym.webclient.reports.DCPdfImageSection;
import com.adventnet.sym.webclient.reports.DCPdfVerticalSection;
import com.adventnet.sym.webclient.reports.SYMReportUtil;
import com.adventnet.sym.webclient.tools.AnnouncementController;
import com.lowagie.text.Document;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.logger.SyMLogger;
import com.me.devicemanagement.framework.server.metracker.METrackParamManager;
import com.me.devicemanagement.framework.server.util.DateTimeUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.devicemanagement.framework.server.util.Utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.collections.MultiHashMap;
import org.json.JSONException;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * Callers get the object from getInstance, so every instance field below is shared by all code
 * that uses this class.
 */
public class AnnouncementUtil {

	/**
	 * Created on the first getInstance call and then reused for the rest of the run.
	 */
	private static AnnouncementUtil au = null;
    String className = AnnouncementUtil.class.getName();
	Logger out = Logger.getLogger(className);
	String sourceClass = "AnnouncementUtil";
	/**
	 * Used by showAnnouncementToMultipleTarget to start the on-demand task once the target
	 * resource IDs are known.
	 */
	ConfigHandler confHandler = new ConfigHandler();
	/**
	 * Persistence handle used by most queries here; a few methods call SyMUtil.getPersistence() or
	 * DataAccess directly instead.
	 */
	Persistence per = (Persistence) SyMUtil.getPersistence();
	/**
	 * Built up by setOnDemandTaskNew and returned by getOnDemandDetails; on the shared instance
	 * its idList grows with every call.
	 */
	JSONObject onDemandDetailsJSON;
	String responseString = null;
	
    /**
     * Returns whatever setResponseString last stored in this session, or null if nothing is stored
     * or clearResponseString removed it; getSession() creates a session if none exists.
     */
    public String getResponseString(HttpServletRequest request){
		return (String)request.getSession().getAttribute("responseString");
	}
	
	public void setResponseString(HttpServletRequest request, String responseString){
		request.getSession().setAttribute("responseString", responseString);
	}
	
	/**
	 * Keeps the value on the shared instance rather than in a session, so it is not tied to any
	 * one user's request.
	 */
	public void setResponseStringNew(String resString){
		this.responseString = resString;
	}
	
	public void clearResponseString(HttpServletRequest request){
		request.getSession().removeAttribute("responseString");
	}
	
	/**
	 * Keeps the on-demand state in the session as JSON text rather than as an object, so each call
	 * parses it, appends to it and writes it back as text. The first call creates idList as an
	 * empty list and sets isInProcess to false. Example: calls with 10 and then 11 leave text
	 * whose idList is [10,11] and whose onDmdAvailable is true. A repeated ID is appended again,
	 * not merged.
	 */
	public void setOnDemandTask(HttpServletRequest request, long collectionId) {
		String sourceMethod = "setOnDemandTask";
		try {
			Object onDemandTask = request.getSession().getAttribute("onDemandTask");
			JSONObject onDemandDetails;
			java.util.ArrayList jsonArr;
			if(onDemandTask==null){
				onDemandDetails = new JSONObject();
				jsonArr = new java.util.ArrayList();
				onDemandDetails.put("idList", jsonArr);
				onDemandDetails.put("isInProcess", false);
			} else {
				String onDemandTaskString = onDemandTask.toString();
				JSONParser jsonParser = new JSONParser();
				// json-simple returns a JSONArray for idList, and JSONArray extends ArrayList, so
				// the cast on the next line works on the parsed text.
				onDemandDetails = (JSONObject)jsonParser.parse(onDemandTaskString);
				jsonArr = (ArrayList) onDemandDetails.get("idList");
			}
			
			jsonArr.add(collectionId);
			onDemandDetails.put("onDmdAvailable", true);
			// Only this write updates the session; if parsing or the cast throws, the catch logs
			// the error and the stored text stays as it was.
			request.getSession().setAttribute("onDemandTask", onDemandDetails.toString());
		}catch (Exception e) {
			SyMLogger.error(out, sourceClass, sourceMethod, "Exception while setOnDemandTask for collectionID-->" + collectionId, e);
		}
	}
	
	/**
	 * In-memory twin of setOnDemandTask: same JSON layout, but it lives in onDemandDetailsJSON, so
	 * data from every caller of the shared instance ends up in one idList.
	 */
	public void setOnDemandTaskNew(long collectionId) {
		String sourceMethod = "setOnDemandTask";
		try {
			java.util.ArrayList jsonArr;
			if(onDemandDetailsJSON==null){
				onDemandDetailsJSON = new JSONObject();
				jsonArr = new java.util.ArrayList();
				onDemandDetailsJSON.put("idList", jsonArr);
				onDemandDetailsJSON.put("isInProcess", false);
			} else {
				jsonArr = (ArrayList) onDemandDetailsJSON.get("idList");
			}
			
			jsonArr.add(collectionId);
			onDemandDetailsJSON.put("onDmdAvailable", true);
		}catch (Exception e) {
			SyMLogger.error(out, sourceClass, sourceMethod, "Exception while setOnDemandTask for collectionID-->" + collectionId, e);
		}
	}
	
	public JSONObject getOnDemandDetails(){
		return onDemandDetailsJSON;
	}
	
	private AnnouncementUtil() {
	}

	/**
	 * Lazily builds the single instance; two threads that both see null here could each create
	 * one.
	 */
	public static AnnouncementUtil getInstance() {
		if (au == null) {
			au = new AnnouncementUtil();
		}
		return au;
	}

	/**
	 * Selects every column of the AnnouncementToolConfig rows whose CONFIG_DATA_ITEM_ID equals
	 * announId; if nothing matches, an empty DataObject comes back.
	 */
	public DataObject getAnnouncementDobj(Long announId) throws Exception {
		SelectQuery query = (SelectQuery) new SelectQueryImpl(Table
				.getTable("AnnouncementToolConfig"));
		Column col = new Column("AnnouncementToolConfig",
				"CONFIG_DATA_ITEM_ID");
		query.addSelectColumn(new Column(null, "*"));
		Criteria criteria = new Criteria(col, announId, 0,
				false);
		query.setCriteria(criteria);
		DataObject dataObject = SyMUtil.getPersistence().get(query);
		return dataObject;
	}

	/**
	 * Returns, in one DataObject, the announcement config row for a collection along with the
	 * creating AaaUser, ConfigDataItem, ConfigData, CfgDataToCollection and Collection rows.
	 * getAnnouncementDetails relies on this to read the heading, times, creation time, creator
	 * first name and collection type without further queries.
	 */
	public DataObject getDobjForCollectionId(long collectionId)
			throws Exception {
		SelectQuery query = (SelectQuery) new SelectQueryImpl(Table
				.getTable("AnnouncementToolConfig"));
		Column col = new Column("CfgDataToCollection", "COLLECTION_ID");
		Criteria criteria = new Criteria(col, Long.valueOf(collectionId),
				0, false);
		query.addJoin(new Join("AnnouncementToolConfig", "AaaUser", new String[]{"USER_ID"},
				new String[]{"USER_ID"}, 2));
		query.addJoin(new Join("AnnouncementToolConfig", "ConfigDataItem",
				new String[] { "CONFIG_DATA_ITEM_ID" },
				new String[] { "CONFIG_DATA_ITEM_ID" }, 2));
		query.addJoin(new Join("ConfigDataItem", "CfgDataToCollection",
				new String[] { "CONFIG_DATA_ID" },
				new String[] { "CONFIG_DATA_ID" }, 2));
		query.addJoin(new Join("ConfigDataItem", "ConfigData",
				new String[] { "CONFIG_DATA_ID" },
				new String[] { "CONFIG_DATA_ID" }, 2));
		query.addJoin(new Join("CfgDataToCollection", "Collection",
				new String[] { "COLLECTION_ID" },
				new String[] { "COLLECTION_ID" }, 2));
		query.setCriteria(criteria);
		query.addSelectColumn(new Column(null, "*"));
		DataObject dataObject = per.get(query);
		return dataObject;
	}
	
	/**
	 * Turns custom group names into IDs and adds every ID that CustomGroupUtil.getAllMappedCGIds
	 * returns for each group. If that lookup throws, only the group's own ID is added, so the list
	 * still has one entry per name. The result is not de-duplicated: two names that map to
	 * overlapping IDs produce repeated entries.
	 */
	public List<Long> getCustomGroupIds(List cgNameList){
		List<Long> cgIdList = new ArrayList<Long>();
		Long cgId;
		for(Object cgName:cgNameList){
			cgId = CustomGroupingHandler.getCustomGroupID((String)cgName);
			try {
				cgIdList.addAll(Arrays.stream(CustomGroupUtil.getAllMappedCGIds(cgId)).collect(Collectors.toList()));
			} catch (Exception e) {
				SyMLogger.error(out, sourceClass,"getCustomGroupIds", "Error while fetching Mapped CG Igs for the cgId --> " + cgId, e);
				cgIdList.add(cgId);
			}
		}
		return cgIdList;
	}

	/**
	 * With the flag false, the targets are deployed at once. With it true, the method checks
	 * TargetHandler every 5 seconds and deploys once no target update is running for the
	 * collection. There is no time limit, so the calling thread stays here as long as the update
	 * lasts. The method returns false only when an exception, including an interrupted sleep,
	 * reaches the catch.
	 */
	public boolean showAnnouncementToMultipleTarget(long collectionID,
			boolean checkIsTargetsUpdateInProgress) {
		String sourceMethod = "showAnnouncementToMultipleTarget";
		try {
			SyMLogger.info(out, sourceClass, sourceMethod, "invoked for collectionID-->{0}", collectionID);
			if (!checkIsTargetsUpdateInProgress) {
				showAnnouncementToMultipleTarget(collectionID);
				return true;
			}
			boolean targetsUpdateInProgress;
			do {
				targetsUpdateInProgress = TargetHandler
						.isTargetsUpdateInProgress(collectionID);
				if (!targetsUpdateInProgress) {
					showAnnouncementToMultipleTarget(collectionID);
					return true;
				}
				SyMLogger.info(out, sourceClass, sourceMethod, "targetsUpdateInProgress.. waiting for 5 secs ..");
				Thread.sleep(5000L);
			} while (targetsUpdateInProgress);

			SyMLogger.info(out, sourceClass, sourceMethod, "success onDemendTask for collectionID-->{0}",
					collectionID);
			return true;
		} catch (Exception ex) {
			SyMLogger.error(out, sourceClass, sourceMethod, "Exception Occured..collectionID-->" + collectionID + " checkIsTargetsUpdateInProgress-->" + checkIsTargetsUpdateInProgress, ex);
			return false;
		}

	}
	
	//Common method used by showAnnouncementToMultipleTarget.
	
	public ArrayList getTargetListFromFilterList(List filterDOList, int configType) throws Exception{
		String sourceMethod = "getTargetListFromFilterList";
		ArrayList targetList = new ArrayList();
		for(Object filterObject:filterDOList){
			HashMap<String, Object> criteria = new HashMap<String, Object>();
			
			List targets = new ArrayList();
			String domainName = "";
			// Stays 0 when a filter has no FilterComponentExpr rows; getTargetList then takes its
			// final branch and matches every resource in the filter's domain.
			int targetType = 0;
			
			DataObject filterDo = (DataObject) filterObject;
			Row filterRow = filterDo.getRow("Filter");
			domainName = (String) filterRow.get("DOMAIN_NETBIOS_NAME");
			Iterator fceRows = filterDo.getRows("FilterComponentExpr");
			while (fceRows.hasNext()) {
				Row fceRow = (Row) fceRows.next();
				// Each row overwrites targetType, so the class ID of the last expression row
				// decides how all the collected values are read.
				targetType = ((Integer) fceRow.get("FILTER_CLASS_ID"))
						.intValue();
				targets.add(fceRow.get("FILTER_COMP_VALUE"));
			}
			// For class 16 the collected values are custom group names; they are swapped for group
			// IDs because getTargetList compares them with CustomGroupMemberRel.GROUP_RESOURCE_ID.
			if (targetType == 16) {
				targets = getCustomGroupIds(targets);
			}
			criteria.put("targetType", targetType);
			criteria.put("domainName", domainName);
			criteria.put("targets", targets);
			criteria.put("configType", configType);
			ArrayList domainTarget = showAnnouncementToSingleDomain(criteria);
			if(domainTarget.isEmpty()){
				SyMLogger.info(out, sourceClass, sourceMethod, "Announcement domainTarget is Empty for criteria-->> {0}", criteria);
				continue;
			}
			targetList.addAll(domainTarget);
		}
		return targetList;
	}

	/**
	 * Resolves all filters of the collection to resource IDs, reading configType from the
	 * collection type. It then trims the list to the limit in the
	 * MAX_SIZE_OF_ANNOUNCEMENT_ONDEMAND parameter, or 500 if that is unset, and starts the
	 * on-demand task. Example: 620 resolved targets with the parameter unset leaves the first 500
	 * in filter order. A non-numeric parameter makes Integer.valueOf throw, and the exception
	 * reaches the caller.
	 */
	public void showAnnouncementToMultipleTarget(long collectionId)
			throws Exception {
		String sourceMethod = "showAnnouncementToMultipleTarget";
		ArrayList targetList = new ArrayList();
		List filterDOList = FilterUtil.getFilters(Long.valueOf(collectionId));
		targetList = getTargetListFromFilterList(filterDOList, CollectionUtil.getCollectionType(collectionId));
		String maxTarget = SyMUtil.getSyMParameter("MAX_SIZE_OF_ANNOUNCEMENT_ONDEMAND");
		maxTarget = (maxTarget == null) ? "500" : maxTarget;
		SyMLogger.info(out, sourceClass, sourceMethod, "Size of targets -->> {0} ..MAX_SIZE_OF_ANNOUNCEMENT_ONDEMAND->{1}", new Object[]{targetList.size(), maxTarget});
		if (targetList.size() > Integer.valueOf(maxTarget)) {
			List subList = targetList.subList(0, Integer.valueOf(maxTarget));
			// subList is only a view of the larger list, so it is copied into its own ArrayList
			// before being handed to ConfigHandler.
			targetList = new ArrayList(subList);
		}
		// With no targets, no on-demand task is started at all.
		if (!targetList.isEmpty()) {
			SyMLogger.info(out, sourceClass, sourceMethod, "ResourceID for TargetList   -->>{0}", targetList);
			confHandler.initiateOnDemandTask(collectionId, targetList);
		}
	}

	/**
	 * Builds the joins that suit the target type and config type first, because getTargetList then
	 * puts criteria on the tables those joins add.
	 */
	private ArrayList showAnnouncementToSingleDomain(HashMap criteria)
			throws Exception {
		ArrayList comptargetList = new ArrayList();
		SelectQuery sq = getQueryForGetUserOrComputerMapping(
				(Integer) criteria.get("targetType"),
				(Integer) criteria.get("configType"));
		comptargetList = getTargetList(sq, criteria);
		return comptargetList;
	}

	/**
	 * Adds criteria by target type. Type 16 matches group IDs only, with no domain check. Type 52
	 * matches branch IDs and the filter's domain. Types 7 and 9 match Resource.NAME in the domain,
	 * and any other type matches the whole domain. configType 1 further keeps RESOURCE_TYPE 1.
	 * configType 2 returns computer IDs from UserComputerMappingRel; other values return Resource
	 * IDs.
	 */
	private ArrayList getTargetList(SelectQuery query, HashMap hm)
			throws Exception {
		ArrayList computerList = new ArrayList();

		int targetType = (Integer) hm.get("targetType");
		int configType = (Integer) hm.get("configType");
		List targets = (List) hm.get("targets");
		Hashtable userForComputer = new Hashtable();

		if (targetType == 16) {
			// This branch replaces all criteria, so the filter's domain name plays no part for
			// type 16.
			query
					.setCriteria(new Criteria(
							Column.getColumn("CustomGroupMemberRel",
									"GROUP_RESOURCE_ID"), targets.toArray(),
							8));
		} else if (targetType == 52) {
			Criteria criteria = new Criteria(Column.getColumn(
					"BranchOfficeDetails", "BRANCH_OFFICE_ID"), targets.toArray(), 8);
			criteria = criteria.and(new Criteria(Column.getColumn("Resource",
					"DOMAIN_NETBIOS_NAME"), (String) hm
					.get("domainName"), 0,false));

			query.setCriteria(criteria);
		} else if (targetType == 7) {

			Criteria criteria = new Criteria(Column.getColumn("Resource",
					"DOMAIN_NETBIOS_NAME"), (String) hm
					.get("domainName"), 0,false);
			criteria = criteria.and(new Criteria(Column.getColumn("Resource",
					"NAME"), targets.toArray(), 8,false));
			query.setCriteria(criteria);
		} else if (targetType == 9) {
			Criteria criteria = new Criteria(Column.getColumn("Resource",
					"DOMAIN_NETBIOS_NAME"), (String) hm
					.get("domainName"), 0,false);
			criteria = criteria.and(new Criteria(Column.getColumn("Resource",
					"NAME"), targets.toArray(), 8,false));
			query.setCriteria(criteria);
		} else {

			query.setCriteria(new Criteria(Column.getColumn("Resource",
					"DOMAIN_NETBIOS_NAME"), (String) hm
					.get("domainName"), 0,false));
		}

		// Added with and on top of whichever criteria the branches above set, so it narrows every
		// target type alike.
		if (configType == 1) {
			Criteria criteria = query.getCriteria().and(
					new Criteria(Column.getColumn("Resource",
							"RESOURCE_TYPE"), Integer.valueOf(1),
							0,false));
			query.setCriteria(criteria);
		}

		// Run after all criteria are in place; the joins came from
		// getQueryForGetUserOrComputerMapping, so configType has to match what that method was
		// given.
		DataObject dO = per.get(query);
		if (configType == 2) {
			Iterator rows = dO.getRows("UserComputerMappingRel");

			// The loop count comes from dO.size while rows come from the iterator; both walk the
			// same table, so they stay in step.
			for (int i = 0; i < dO.size("UserComputerMappingRel"); i++) {
				Row agentContact = (Row) rows.next();
				long tempCmp = (Long) agentContact
						.get("COMPUTER_RESOURCE_ID");
				long tempUser = (Long) agentContact.get("USER_RESOURCE_ID");
				// Keying the Hashtable by computer removes duplicate computers; when a computer
				// maps to several users, only the last user read is kept, and just the keys are
				// returned.
				userForComputer.put(tempCmp, tempUser);
			}
			// Hashtable key order is not the sort order of the query, so the computer list that
			// reaches the 500 cap in showAnnouncementToMultipleTarget is in no fixed order.
			computerList = Collections.list(userForComputer
					.keys());
		} else {
			Iterator rows = dO.getRows("Resource");

			for (int i = 0; i < dO.size("Resource"); i++) {
				Row computerRow = (Row) rows.next();
				long tempCmp = (Long) computerRow.get("RESOURCE_ID");

				computerList.add(Long.valueOf(tempCmp));
			}

		}

		return computerList;
	}

	/**
	 * Starts from Resource. For configType 2 it joins Resource.RESOURCE_ID to
	 * UserComputerMappingRel.USER_RESOURCE_ID, so the criteria added later filter the users and
	 * the mapped computers come back. Type 16 joins group membership on the Resource row, and type
	 * 52 joins branch membership with the path chosen below.
	 */
	private SelectQuery getQueryForGetUserOrComputerMapping(int targetType,
			int configType) {
		SelectQuery query = new SelectQueryImpl(Table.getTable("Resource"));

		if (configType == 2) {
			query.addSelectColumn(new Column("UserComputerMappingRel",
					"COMPUTER_RESOURCE_ID"));
			query.addSelectColumn(new Column("UserComputerMappingRel",
					"USER_RESOURCE_ID"));
			query.addSortColumn(new SortColumn("UserComputerMappingRel",
					"COMPUTER_RESOURCE_ID", true));
			query.addJoin(new Join("Resource", "UserComputerMappingRel",
					new String[] { "RESOURCE_ID" },
					new String[] { "USER_RESOURCE_ID" }, 2));
		}

		query.addSelectColumn(new Column("Resource", "RESOURCE_ID"));
		query.addSelectColumn(new Column("Resource", "NAME"));
		query.addSelectColumn(new Column("Resource", "RESOURCE_TYPE"));

		if (targetType == 16) {
			query.addSelectColumn(new Column("CustomGroupMemberRel",
					"GROUP_RESOURCE_ID"));
			query.addSelectColumn(new Column("CustomGroupMemberRel",
					"MEMBER_RESOURCE_ID"));
			query.addJoin(new Join("Resource", "CustomGroupMemberRel",
					new String[] { "RESOURCE_ID" },
					new String[] { "MEMBER_RESOURCE_ID" }, 2));
		} else if (targetType == 52) {
			query.addSelectColumn(new Column("BranchOfficeDetails",
					"BRANCH_OFFICE_ID"));
			query.addSelectColumn(new Column("BranchMemberResourceRel",
					"BRANCH_OFFICE_ID"));
			query.addSelectColumn(new Column("BranchMemberResourceRel",
					"RESOURCE_ID"));
			// For configType 2, branch membership is checked on the mapped computer, not on the
			// user resource that the rest of the criteria filter.
			if (configType == 2) {
				query.addJoin(new Join("UserComputerMappingRel",
						"BranchMemberResourceRel",
						new String[] { "COMPUTER_RESOURCE_ID" },
						new String[] { "RESOURCE_ID" }, 2));
			} else {
				query.addJoin(new Join("Resource", "BranchMemberResourceRel",
						new String[] { "RESOURCE_ID" },
						new String[] { "RESOURCE_ID" }, 2));
			}
			query.addJoin(new Join("BranchMemberResourceRel",
					"BranchOfficeDetails",
					new String[] { "BRANCH_OFFICE_ID" },
					new String[] { "BRANCH_OFFICE_ID" }, 2));
		}

		return query;
	}

	/**
	 * Expects the DataObject under the collectionDO key to hold a CollnToCustomerRel row; if the
	 * key is absent, dO is null and getValue throws.
	 */
	public long getCollectionID(Properties prop) throws Exception {
		DataObject dO = (DataObject) prop.get("collectionDO");
		long value = ((Long) dO.getValue("CollnToCustomerRel", "COLLECTION_ID",
				(Criteria) null)).longValue();
		return value;
	}

	/**
	 * Joins the announcement config through ConfigDataItem and ConfigData to the collection.
	 * requiredDetail 1 returns the heading, 2 returns CONFIG_DATA_ITEM_ID (used by
	 * changeAnnouncementStatus) and 3 returns the whole DataObject. Any other value, or no
	 * matching row, gives null for cases 1 and 2 and for unknown codes. With several rows,
	 * getFirstValue uses the first.
	 */
	public Object getAnnouncementDetail(Long collectionId, int requiredDetail)
			throws Exception {
		Object value = null;
		SelectQuery query = new SelectQueryImpl(Table
				.getTable("AnnouncementToolConfig"));
		query.addJoin(new Join("AnnouncementToolConfig", "ConfigDataItem",
				new String[] { "CONFIG_DATA_ITEM_ID" },
				new String[] { "CONFIG_DATA_ITEM_ID" }, 2));
		query.addJoin(new Join("ConfigDataItem", "ConfigData",
				new String[] { "CONFIG_DATA_ID" },
				new String[] { "CONFIG_DATA_ID" }, 2));
		query.addJoin(new Join("ConfigData", "CfgDataToCollection",
				new String[] { "CONFIG_DATA_ID" },
				new String[] { "CONFIG_DATA_ID" }, 2));
		Criteria criteria = new Criteria(new Column("CfgDataToCollection",
				"COLLECTION_ID"), collectionId, 0,false);
		query.setCriteria(criteria);
		query.addSelectColumn(new Column(null, "*"));
		DataObject dO = per.get(query);
		if (dO != null) {
			switch (requiredDetail) {
			case 1:
				value = dO.getFirstValue("AnnouncementToolConfig",
						"ANNOUNCEMENT_HEADING");
				break;
			case 2:
				value = dO.getFirstValue("AnnouncementToolConfig",
						"CONFIG_DATA_ITEM_ID");
				break;
			case 3:
				value = dO;
				break;
			}
		}
		return value;
	}

	/**
	 * Groups resources by domain into two MultiHashMaps, where put adds to a collection for that
	 * key: "key" maps domain to resource IDs and "value" maps domain to names. A resource whose
	 * domain is MULTIDOMAIN is listed under every domain that
	 * CustomGroupUtil.getCGActiveDomainList returns. Example: resource 100 named G with domains D1
	 * and D2 adds 100 and G under both D1 and D2.
	 */
	public HashMap getDomainNameMapping(List resourceIDs) throws Exception {
		HashMap mp = new HashMap();
		MultiHashMap domainVsResourceName = new MultiHashMap();
		MultiHashMap domainVsResourceId = new MultiHashMap();
		SelectQuery query = (SelectQuery) new SelectQueryImpl(Table
				.getTable("Resource"));
		Column col = new Column("Resource", "RESOURCE_ID");
		Criteria criteria = new Criteria(col, resourceIDs.toArray(),
				8);
		query.setCriteria(criteria);
		query.addSelectColumn(new Column("Resource", "NAME"));
		query.addSelectColumn(new Column("Resource", "RESOURCE_ID"));
		query.addSelectColumn(new Column("Resource", "DOMAIN_NETBIOS_NAME"));
		DataObject dob = per.get(query);
		Iterator resourceRows = dob.getRows("Resource");
		while (resourceRows.hasNext()) {
			Row resourceRow = (Row) resourceRows.next();
			String domainNetBiosName = (String) resourceRow
					.get("DOMAIN_NETBIOS_NAME");
			// Each resource row must have a non-null DOMAIN_NETBIOS_NAME, because equalsIgnoreCase
			// is called on it directly.
			if (domainNetBiosName.equalsIgnoreCase("MULTIDOMAIN")) {
				Long resourceID = (Long) resourceRow.get("RESOURCE_ID");
				Map<String, Long> cgDomainNameAndId = 
						CustomGroupUtil.getCGActiveDomainList(resourceID);
				Iterator cgDomainNameAndIdItr = cgDomainNameAndId.entrySet()
						.iterator();
				while (cgDomainNameAndIdItr.hasNext()) {
					Map.Entry entry = (Map.Entry) cgDomainNameAndIdItr.next();
					String domainName = (String) entry.getKey();
					domainVsResourceName.put(domainName, (String) resourceRow
							.get("NAME"));
					domainVsResourceId.put(domainName, resourceID);
				}
			} else {
				domainVsResourceName.put(resourceRow.get("DOMAIN_NETBIOS_NAME"),
						resourceRow.get("NAME"));
				domainVsResourceId.put(resourceRow.get("DOMAIN_NETBIOS_NAME"),
						resourceRow.get("RESOURCE_ID"));
			}
		}
		mp.put("key", domainVsResourceId);
		mp.put("value", domainVsResourceName);
		return mp;
	}

	/**
	 * Returns true when at least one row links this collection through CfgDataToCollection to
	 * ConfigData whose CONFIG_ID is 251; otherwise false.
	 */
	public boolean isAnnouncement(long collectionId) throws Exception {
		SelectQuery query = (SelectQuery) new SelectQueryImpl(Table
				.getTable("Collection"));
		Column col = new Column("Collection", "COLLECTION_ID");
		Criteria criteria = new Criteria(col, Long.valueOf(collectionId), 0);
		col = new Column("ConfigData", "CONFIG_ID");
		criteria = criteria.and(new Criteria(col, Integer.valueOf(251),
				0));
		query.setCriteria(criteria);
		query.addJoin(new Join("Collection", "CfgDataToCollection",
				new String[] { "COLLECTION_ID" },
				new String[] { "COLLECTION_ID" }, 2));
		query.addJoin(new Join("CfgDataToCollection", "ConfigData",
				new String[] { "CONFIG_DATA_ID" },
				new String[] { "CONFIG_DATA_ID" }, 2));
		query.addSelectColumn(new Column("Collection", "COLLECTION_ID"));
		query.addSelectColumn(new Column("ConfigData", "CONFIG_DATA_ID"));
		query
				.addSelectColumn(new Column("CfgDataToCollection",
						"CONFIG_DATA_ID"));
		DataObject dob = per.get(query);
		if (dob.isEmpty()) {
			return false;
		}
		return true;
	}

	/**
	 * Builds display strings from the collection's filters. scopeCg collects class 30 values;
	 * includeValues, includedDomains, assigneedTo and targetType come from the other class IDs.
	 * Example: domain CORP with class 9 rows PC1 and PC2 gives targets "CORP(PC1,PC2);" and
	 * detailed_targets "CORP(PC1, PC2);". With several filters, assigneedTo and targetType hold
	 * the last filter's type. Any failure is logged and rethrown wrapped in a new Exception.
	 */
	public HashMap getTargets(long collectionID) throws Exception {
		HashMap targetDetails = new HashMap();
		try {
			List cgIdList = new ArrayList();
		    String includeValues = "";
		    String includeType = "";
		    String includedDomains = "";
		    String detailedTargets = "";
		    String cgId = "";
		    String scopeCG = "";
		    String assigneedTo = (String) I18N.getMsg("dc.wc.inv.common.Not_Defined", new Object[0]);

		    List filterDOList = FilterUtil.getFilters(Long.valueOf(collectionID));
		    Iterator iterator = filterDOList.iterator();
		    while (iterator.hasNext()) {
		      DataObject dobj = (DataObject)iterator.next();
		      Row filterRow = dobj.getRow("Filter");
		      
		      Iterator fceRows = dobj.getRows("FilterComponentExpr");
		      // Takes the first expression row without checking hasNext, so every filter needs at
		      // least one FilterComponentExpr row.
		      Row fceRow = (Row)fceRows.next();
		      Integer filterClassId = (Integer)fceRow.get("FILTER_CLASS_ID");
		      // Leading class 30 rows are gathered into scopeCG, and the loop stops on the first
		      // row of another class. That row's class ID then picks the branch below; if every
		      // row was class 30, filterClassId stays 30 and no branch matches.
		      if (filterClassId.intValue() == 30) {
		        scopeCG = scopeCG + (scopeCG.length() > 0 ? "," : "");
		        scopeCG = scopeCG + fceRow.get("FILTER_COMP_VALUE");

		        boolean isScopeID = true;
		        while (isScopeID) {
		          if (fceRows.hasNext()) {
		            fceRow = (Row)fceRows.next();
		            filterClassId = (Integer)fceRow.get("FILTER_CLASS_ID");
		            if (filterClassId.intValue() == 30) {
		              scopeCG = scopeCG + (scopeCG.length() > 0 ? "," : "");
		              scopeCG = scopeCG + fceRow.get("FILTER_COMP_VALUE");
		            } else {
		              isScopeID = false;
		            }
		          } else {
		            isScopeID = false;
		          }
		        }
		      }

		      if ((filterClassId.intValue() == 1) || (filterClassId.intValue() == 51)) {
		        String filterValue = (String)filterRow.get("FILTER_TYPE_VALUE");
		        includeValues = includeValues + (includeValues.length() > 0 ? "," : "");
		        includeValues = includeValues + filterValue;
		        // For domain filters, includedDomains is set to the whole includeValues text, not
		        // appended, so any domains listed earlier by other filter types are replaced.
		        includedDomains = includeValues;
		        includeType = "Domain";
		        assigneedTo = (String)I18N.getMsg("dc.common.DOMAIN", new Object[0]);

		      }
		      	else if (filterClassId.intValue() == 52) {
		          String domain = (String)filterRow.get("DOMAIN_NETBIOS_NAME");
		          includedDomains = includedDomains + (includedDomains.length() > 0 ? "," : "");
		          includedDomains = includedDomains + domain;
		          String branchId = (String)fceRow.get("FILTER_COMP_VALUE");
		          Long branchID = Long.valueOf(branchId);
		          String branchOfficeName = BranchOfficeUtil.getBranchNameFromBranchId(branchID);
		          includeValues = includeValues + (includeValues.length() > 0 ? "," : "");
		          includeValues = includeValues + branchOfficeName;
		          // Each branch becomes "BranchName-DOMAIN"; the branch ID in FILTER_COMP_VALUE
		          // must parse as a long or Long.valueOf throws.
		          includeValues = includeValues + "-" + domain;
		          includeType = "Branch";
		          assigneedTo = (String)I18N.getMsg("desktopcentral.configurations.config.LOCAL", new Object[0]) + "/" + 									(String)I18N.getMsg("dc.common.REMOTE_OFFICE", new Object[0]);

		      }
		      	else if (filterClassId.intValue() == 7) {
		          String domain = (String)filterRow.get("DOMAIN_NETBIOS_NAME");
		          includedDomains = includedDomains + (includedDomains.length() > 0 ? "," : "");
		          includedDomains = includedDomains + domain;
		          String filterCompValue = (String)fceRow.get("FILTER_COMP_VALUE");
		          // No separator goes before the domain, so each user or computer filter forms its
		          // own "DOMAIN(a,b);" group, and these groups follow one another directly.
		          includeValues = includeValues + domain + "(";
		          includeValues = includeValues + filterCompValue;
		          // Takes up the rest of the rows: values of the same class join the list, class
		          // 30 rows still go to scopeCG, and any other class is dropped.
		          while (fceRows.hasNext()) {
		            fceRow = (Row)fceRows.next();
		            filterClassId = (Integer)fceRow.get("FILTER_CLASS_ID");
		            if (filterClassId.intValue() == 7) {
		              filterCompValue = (String)fceRow.get("FILTER_COMP_VALUE");
		              includeValues = includeValues + (includeValues.length() > 0 ? "," : "");
		              includeValues = includeValues + filterCompValue;
		            } else {
		              if (filterClassId.intValue() == 30) {
		                scopeCG = scopeCG + (scopeCG.length() > 0 ? "," : "");
		                scopeCG = scopeCG + fceRow.get("FILTER_COMP_VALUE");
		              }
		            }
		            
		          }
		          includeValues = includeValues + ");";
		          includeType = "User";
		          domain = (String)filterRow.get("DOMAIN_NETBIOS_NAME");
		          assigneedTo = (String)I18N.getMsg("dc.common.USERS", new Object[0]);
		          detailedTargets = includeValues.replaceAll(",", ", ");
		          targetDetails.put("serverEnv", domain);
		          // Written here for user and computer filters, but put again at the end from the
		          // final includeValues, so the value the caller sees covers all filters.
		          targetDetails.put("detailed_targets", detailedTargets);

		      }
		      	else if (filterClassId.intValue() == 9) {
		          String domain = (String)filterRow.get("DOMAIN_NETBIOS_NAME");
		          includedDomains = includedDomains + (includedDomains.length() > 0 ? "," : "");
		          includedDomains = includedDomains + domain;
		          String filterCompValue = (String)fceRow.get("FILTER_COMP_VALUE");
		          includeValues = includeValues + domain + "(";
		          includeValues = includeValues + filterCompValue;
		          while (fceRows.hasNext()) {
		            fceRow = (Row)fceRows.next();
		            filterClassId = (Integer)fceRow.get("FILTER_CLASS_ID");
		            if (filterClassId.intValue() == 9) {
		              filterCompValue = (String)fceRow.get("FILTER_COMP_VALUE");
		              includeValues = includeValues + (includeValues.length() > 0 ? "," : "");
		              includeValues = includeValues + filterCompValue;
		            } else {
		              if (filterClassId.intValue() == 30) {
		                scopeCG = scopeCG + (scopeCG.length() > 0 ? "," : "");
		                scopeCG = scopeCG + fceRow.get("FILTER_COMP_VALUE");
		              }
		            }

		          }
		          includeValues = includeValues + ");";
		          includeType = "Computer";
		          domain = (String)filterRow.get("DOMAIN_NETBIOS_NAME");
		          assigneedTo = (String)I18N.getMsg("dc.common.COMPUTERS", new Object[0]);
		          detailedTargets = includeValues.replaceAll(",", ", ");
		          targetDetails.put("serverEnv", domain);
		          targetDetails.put("detailed_targets", detailedTargets);

		      }
		      else if (filterClassId.intValue() == 16) {

		        includedDomains = includedDomains + (includedDomains.length() > 0 ? "," : "");
		        includedDomains = includedDomains + (String)filterRow.get("DOMAIN_NETBIOS_NAME");
		        // Handles the current row first and only then moves on, so the row that left the
		        // class 30 loop is counted; the loop ends once no rows remain.
		        while (true)
		        {
		          String filterCompValue = (String)fceRow.get("FILTER_COMP_VALUE");
		          filterClassId = (Integer)fceRow.get("FILTER_CLASS_ID");

		          if (filterClassId.intValue() == 16) {
		            Long tempCgID = CustomGroupingHandler.getCustomGroupID(filterCompValue);
		            // Looks up the group by name; a name with no ID, or an ID already seen in any
		            // earlier filter of this collection, is left out of both targets and cgId.
		            if ((tempCgID != null) && (!cgIdList.contains(tempCgID))) {
		              // Group IDs are joined with ";" while names in targets are joined with ",";
		              // for example, groups A (5) and B (8) give cgId "5;8" and targets "A,B".
		              cgId = cgId + (cgId.length() > 0 ? ";" : "");
		              cgId = cgId + String.valueOf(tempCgID);
		              cgIdList.add(tempCgID);
		              includeValues = includeValues + (includeValues.length() > 0 ? "," : "");
		              includeValues = includeValues + filterCompValue;
		            }
		          } else {
		            if (filterClassId.intValue() == 30) {
		              scopeCG = scopeCG + (scopeCG.length() > 0 ? "," : "");
		              scopeCG = scopeCG + filterCompValue;
		            }
		          }

		          if ((!fceRows.hasNext()) || (
		            (fceRow = (Row)fceRows.next()) == null)) break;
		          
		        }

		        includeType = "CustomGroup";
		        assigneedTo = (String)I18N.getMsg("dc.admin.cg.CG", new Object[0]);
		        targetDetails.put("cgId", cgId);
		      }
		    }

		    // These keys are written on every call, so a collection with no filters still returns
		    // empty strings, targetType "" and the Not_Defined label.
		    targetDetails.put("includedDomains", includedDomains);
		    targetDetails.put("scopeCg", scopeCG);
		    targetDetails.put("assigneedTo", assigneedTo);
		    targetDetails.put("targets", includeValues);
		    targetDetails.put("detailed_targets", includeValues.replaceAll(",", ", "));

		    targetDetails.put("targetType", includeType);
		    return targetDetails;
		} catch (Exception ex) {
			out
					.log(Level.SEVERE,
							"Exception occur while get announcement target details .. collection ID:"
									+ collectionID, ex);
			throw new Exception(ex);
		}
	}

	/**
	 * Maps localized labels to values in insertion order, and that order sets the order of the
	 * PDF's details section. A missing expiry shows as "--". If loading the details fails, the
	 * error is logged and the map built so far, possibly empty, is returned instead of an
	 * exception.
	 */
	public static LinkedHashMap setPdfDetails(long collId) throws Exception {
		LinkedHashMap hashMap = new LinkedHashMap();
		try {
			LinkedHashMap details = getInstance().getAnnouncementDetails(collId);
			hashMap.put(I18N.getMsg("xml.report.Title", new Object[0]), details.get("title"));
			hashMap.put(I18N.getMsg("dc.tools.announcement.add.start_from", new Object[0]), details
					.get("startTime"));
			hashMap.put(I18N.getMsg("dc.common.STATUS", new Object[0]), details.get("statusString"));
			Object expiryTime = details.get("expiryTime");
			hashMap
					.put(I18N.getMsg("dc.tools.announcement.add.execute_till", new Object[0]),
							expiryTime == null ? "--" : expiryTime);
			hashMap
					.put(I18N.getMsg("xml.report.Frequency", new Object[0]), getInstance().getFrequencyString(details));
			hashMap.put(I18N.getMsg("dc.common.CREATED_BY", new Object[0]), details.get("createdBy"));
			hashMap.put(I18N.getMsg("dc.rc.toolstree.announcement.details.assigned_to", new Object[0]), details.get("assigneedTo"));
			hashMap.put(I18N.getMsg("dc.common.CREATED_ON", new Object[0]), details.get("createdOn"));

		} catch (Exception e) {
			Logger.getLogger("AnnouncementUtil").logp(Level.SEVERE, "AnnouncementUtil", "setPdfDetails", "Exception while populating data..collectionID->" + collId, e);
		}
		return hashMap;
	}
	
	  /**
	   * Batch form of getTargets. FilterUtil.getFilters(list) returns one filter list per
	   * collection ID at the same index, and the output keeps that order. It differs in the custom
	   * group branch: each group name is added to targets even if no ID is found, and names are
	   * not de-duplicated. A failure on any one collection throws and loses the whole batch.
	   */
	  public List<HashMap> getTargets(List<Long> collectionIDs) throws Exception
	  {
	    List<HashMap> targetDetailsList = new ArrayList<HashMap>();
	    List<List> filterDOListList = FilterUtil.getFilters(collectionIDs);
	    for(int i=0;i<collectionIDs.size();i++){
	    	List filterDOList = filterDOListList.get(i);
	    	Long collectionID = collectionIDs.get(i);
	    	HashMap targetDetails = new HashMap();
	    	
	    	try {
	    	    String includeValues = "";
	    	    String includeType = "";
	    	    String includedDomains = "";
	    	    String detailedTargets = "";
	    	    String cgId = "";
	    	    String scopeCG = "";
	    	    String assigneedTo = (String) I18N.getMsg("dc.wc.inv.common.Not_Defined", new Object[0]);

	    	    Iterator iterator = filterDOList.iterator();
	    	    while (iterator.hasNext()) {
	    	      DataObject dobj = (DataObject)iterator.next();
	    	      Row filterRow = dobj.getRow("Filter");
	    	      
	    	      Iterator fceRows = dobj.getRows("FilterComponentExpr");
	    	      Row fceRow = (Row)fceRows.next();
	    	      Integer filterClassId = (Integer)fceRow.get("FILTER_CLASS_ID");
	    	      if (filterClassId.intValue() == 30) {
	    	        scopeCG = scopeCG + (scopeCG.length() > 0 ? "," : "");
	    	        scopeCG = scopeCG + fceRow.get("FILTER_COMP_VALUE");

	    	        boolean isScopeID = true;
	    	        while (isScopeID) {
	    	          if (fceRows.hasNext()) {
	    	            fceRow = (Row)fceRows.next();
	    	            filterClassId = (Integer)fceRow.get("FILTER_CLASS_ID");
	    	            if (filterClassId.intValue() == 30) {
	    	              scopeCG = scopeCG + (scopeCG.length() > 0 ? "," : "");
	    	              scopeCG = scopeCG + fceRow.get("FILTER_COMP_VALUE");
	    	            } else {
	    	              isScopeID = false;
	    	            }
	    	          } else {
	    	            isScopeID = false;
	    	          }
	    	        }
	    	      }

	    	      if ((filterClassId.intValue() == 1) || (filterClassId.intValue() == 51)) {
	    	        String filterValue = (String)filterRow.get("FILTER_TYPE_VALUE");
	    	        includeValues = includeValues + (includeValues.length() > 0 ? "," : "");
	    	        includeValues = includeValues + filterValue;
	    	        includedDomains = includeValues;
	    	        includeType = "Domain";
	    	        assigneedTo = (String)I18N.getMsg("dc.common.DOMAIN", new Object[0]);

	    	      }
	    	      	else if (filterClassId.intValue() == 52) {
	    	          String domain = (String)filterRow.get("DOMAIN_NETBIOS_NAME");
	    	          includedDomains = includedDomains + (includedDomains.length() > 0 ? "," : "");
	    	          includedDomains = includedDomains + domain;
	    	          String branchId = (String)fceRow.get("FILTER_COMP_VALUE");
	    	          Long branchID = Long.valueOf(branchId);
	    	          String branchOfficeName = BranchOfficeUtil.getBranchNameFromBranchId(branchID);
	    	          includeValues = includeValues + (includeValues.length() > 0 ? "," : "");
	    	          includeValues = includeValues + branchOfficeName;
	    	          includeValues = includeValues + "-" + domain;
	    	          includeType = "Branch";
	    	          assigneedTo = (String)I18N.getMsg("desktopcentral.configurations.config.LOCAL", new Object[0]) + "/" + 									(String)I18N.getMsg("dc.common.REMOTE_OFFICE", new Object[0]);

	    	      }
	    	      	else if (filterClassId.intValue() == 7) {
	    	          String domain = (String)filterRow.get("DOMAIN_NETBIOS_NAME");
	    	          includedDomains = includedDomains + (includedDomains.length() > 0 ? "," : "");
	    	          includedDomains = includedDomains + domain;
	    	          String filterCompValue = (String)fceRow.get("FILTER_COMP_VALUE");
	    	          includeValues = includeValues + domain + "(";
	    	          includeValues = includeValues + filterCompValue;
	    	          while (fceRows.hasNext()) {
	    	            fceRow = (Row)fceRows.next();
	    	            filterClassId = (Integer)fceRow.get("FILTER_CLASS_ID");
	    	            if (filterClassId.intValue() == 7) {
	    	              filterCompValue = (String)fceRow.get("FILTER_COMP_VALUE");
	    	              includeValues = includeValues + (includeValues.length() > 0 ? "," : "");
	    	              includeValues = includeValues + filterCompValue;
	    	            } else {
	    	              if (filterClassId.intValue() == 30) {
	    	                scopeCG = scopeCG + (scopeCG.length() > 0 ? "," : "");
	    	                scopeCG = scopeCG + fceRow.get("FILTER_COMP_VALUE");
	    	              }
	    	            }
	    	            
	    	          }
	    	          includeValues = includeValues + ");";
	    	          includeType = "User";
	    	          domain = (String)filterRow.get("DOMAIN_NETBIOS_NAME");
	    	          assigneedTo = (String)I18N.getMsg("dc.common.USERS", new Object[0]);
	    	          detailedTargets = includeValues.replaceAll(",", ", ");
	    	          targetDetails.put("serverEnv", domain);
	    	          targetDetails.put("detailed_targets", detailedTargets);

	    	      }
	    	      else if (filterClassId.intValue() == 16) {

	    	        includedDomains = includedDomains + (includedDomains.length() > 0 ? "," : "");
	    	        includedDomains = includedDomains + (String)filterRow.get("DOMAIN_NETBIOS_NAME");
	    	        // Unlike the single-collection version, the first group row is handled before
	    	        // the loop and each later row inside it, so every class 16 name is listed,
	    	        // repeats included.
	    	        String filterCompValue = (String)fceRow.get("FILTER_COMP_VALUE");

		            includeValues = includeValues + (includeValues.length() > 0 ? "," : "");
		            includeValues = includeValues + filterCompValue;
		            Long tempCgID = CustomGroupingHandler.getCustomGroupID(filterCompValue);
		            if (tempCgID != null) {
		              cgId = cgId + (cgId.length() > 0 ? ";" : "");
		              cgId = cgId + String.valueOf(tempCgID);
		            }
		            
	    	        while (fceRows.hasNext())
	    	        {
	    	          fceRow = (Row)fceRows.next();
	    	          filterCompValue = (String)fceRow.get("FILTER_COMP_VALUE");
	    	          filterClassId = (Integer)fceRow.get("FILTER_CLASS_ID");

	    	          if (filterClassId.intValue() == 16) {
	    	            
			              includeValues = includeValues + (includeValues.length() > 0 ? "," : "");
			              includeValues = includeValues + filterCompValue;
			              tempCgID = CustomGroupingHandler.getCustomGroupID(filterCompValue);
			              if (tempCgID != null) {
			                cgId = cgId + (cgId.length() > 0 ? ";" : "");
			                cgId = cgId + String.valueOf(tempCgID);
			              }
			              
	    	          } else {
	    	            if (filterClassId.intValue() == 30) {
	    	              scopeCG = scopeCG + (scopeCG.length() > 0 ? "," : "");
	    	              scopeCG = scopeCG + filterCompValue;
	    	            }
	    	          }

	    	        }
	    	        includeType = "CustomGroup";
	    	        assigneedTo = (String)I18N.getMsg("dc.admin.cg.CG", new Object[0]);
	    	        targetDetails.put("cgId", cgId);
	    	      }
	    	    }

	    	    targetDetails.put("includedDomains", includedDomains);
	    	    targetDetails.put("scopeCg", scopeCG);
	    	    targetDetails.put("assigneedTo", assigneedTo);
	    	    targetDetails.put("targets", includeValues);
	    	    targetDetails.put("detailed_targets", includeValues.replaceAll(",", ", "));

	    	    targetDetails.put("targetType", includeType);
	    	} catch (Exception ex) {
	    		out
	    		.log(Level.SEVERE,
	    				"Exception occur while get announcement target details .. collection ID:"
	    				+ collectionID, ex);
	    		throw new Exception(ex);
	    	}
	    	targetDetailsList.add(targetDetails);
	    }
	    return targetDetailsList;
	  }

	/**
	 * Returns the localized "once" text unless frequency is 2. In that case freqValue is read as
	 * minutes and shown in the largest unit that divides it exactly. Example: 2880 gives every 2
	 * days, 180 gives every 3 hours and 90 gives every 90 mins. A freqValue of 0 divides by a day
	 * evenly, so it shows as every 0 days.
	 */
	public String getFrequencyString(LinkedHashMap details) throws Exception {
		String freqString = (String) I18N.getMsg("dc.common.ONCE", new Object[0]);
		int freq = (Integer) details.get("frequency");
		if (freq == 2) {
			int totMins = (Integer) details.get("freqValue");
			int oneDay = 24 * 60;
			int oneHour = 60;
			if (totMins % oneDay == 0) {
				int days = totMins / oneDay;
				freqString = (String) I18N.getMsg("dc.conf.schdule.evry", new Object[0])
						+ " "
						+ days
						+ " "
						+ (String) I18N.getMsg("dc.common.DAYS", new Object[0]);
			} else if (totMins % oneHour == 0) {
				int hours = totMins / oneHour;
				freqString = (String) I18N.getMsg("dc.conf.schdule.evry", new Object[0])
						+ " "
						+ hours
						+ " "
						+ (String) I18N.getMsg(
								"desktopcentral.configurations.details.schedulerDetails.hours",
								new Object[0]);
			} else {
				freqString = (String) I18N.getMsg("dc.conf.schdule.evry", new Object[0])
						+ " "
						+ totMins
						+ " "
						+ (String) I18N.getMsg(
								"desktopcentral.configurations.details.schedulerDetails.mins",
								new Object[0]);
			}
		}
		return freqString;
	}

	/**
	 * For MSP setups it first throws a DCAPIException when MSPAuthorizationUtil denies the user
	 * access to the collection; customerId is used only there. It then returns true only if
	 * DCUsersCollectionMapping holds a row for this collection and user, so in non-MSP setups that
	 * mapping row is the whole check.
	 */
	public static boolean isValid(Long collectionId, Long customerId, Long userId)
			throws DCAPIException, DataAccessException {
		if(CustomerInfoUtil.getInstance().isMSP() && !((MSPAuthorizationUtil) MSPAuthorizationUtil.getInstance()).isAccessible(collectionId, customerId, userId, 10)){
			throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "Collection ID "+ collectionId +" is not accessible", new String[0]);
		}
		SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("DCUsersCollectionMapping"));
		Criteria cri1 = new Criteria(Column.getColumn("DCUsersCollectionMapping", "COLLECTION_ID"), collectionId,0);
		sq.addSelectColumn(Column.getColumn("DCUsersCollectionMapping", "COLLECTION_ID"));
		sq.addSelectColumn(Column.getColumn("DCUsersCollectionMapping", "DC_USER_ID"));
		sq.setCriteria(cri1.and(new Criteria(Column.getColumn("DCUsersCollectionMapping", "DC_USER_ID"), userId,0)));
		DataObject isUserCreatedAnnouncement = (DataObject) SyMUtil.getPersistenceLite().get(sq);
        return isUserCreatedAnnouncement != null &&  !isUserCreatedAnnouncement.isEmpty();
	}

	/**
	 * Requires a numeric collectionID request parameter, or Long.valueOf throws. It adds a
	 * two-column details section from setPdfDetails, then a status chart image made by
	 * SYMReportUtil, using Bar3D when chartType is not given. Last, it applies the theme color for
	 * the logged-in user.
	 */
	public static void populatePdf(HttpServletRequest request, Document document)
			throws Exception {
		Long collId = Long.valueOf(request.getParameter("collectionID"));
		DCPdfDocument pdfDocument = new DCPdfDocument(document);
		DCPdfVerticalSection verticalSection = new DCPdfVerticalSection();
		LinkedHashMap hashedMap = AnnouncementUtil.setPdfDetails(collId);
		verticalSection.title=  I18N.getMsg("dc.rc.toolstree.announcement_details", new Object[0]);
		verticalSection.verticalColumnCount = 2;
		verticalSection.sectionDetails = hashedMap;
		// Four widths are given for the two-column vertical layout; keep them in step with
		// verticalColumnCount if either changes.
		verticalSection.columnWidths = new float[] { 20, 30, 20, 30 };
		pdfDocument.addVerticalPdfSection(verticalSection);
		DCPdfImageSection imageSection = new DCPdfImageSection();
		String chartType = request.getParameter("chartType");
		chartType = (chartType == null) ? "Bar3D" : chartType;
		ByteArrayOutputStream imgStream = SYMReportUtil
				.getAnnouncementStatusChart(chartType, String.valueOf(collId),
						request, 200, 300);
		imageSection.imageByteArrayStream = imgStream;
		imageSection.horizontalAlignment = 1;
		imageSection.verticalAlignment = 5;
		imageSection.imageScalePercentage = 50f;
		pdfDocument.addImage(imageSection);
		Long userID = ApiFactoryProvider.getAuthUtilAccessAPI().getUserID();
		pdfDocument.setThemeColorValue(request, userID);
	}

	/**
	 * Reads everything from getDobjForCollectionId plus getTargets and returns it under fixed keys
	 * used by the UI, setPdfDetails and updateMETracking. START_TIME and END_TIME are stored in
	 * seconds and are multiplied by 1000 before formatting. In SAS mode, dates use the user's
	 * locale and time zone; otherwise DateTime.longdateToString is used.
	 */
	public LinkedHashMap getAnnouncementDetails(long collectionID)
			throws Exception {
		LinkedHashMap details = new LinkedHashMap();
		long currentTime = SyMUtil.getCurrentTime();
		String endDate = null;
		String statusString = "";
		try {
			DataObject dataObject = AnnouncementUtil.getInstance()
					.getDobjForCollectionId(collectionID);
			Row annRow = dataObject.getFirstRow("AnnouncementToolConfig");
			// String.valueOf turns a missing value into the text "null", which the check further
			// down treats as "Users"; only "1" gives "Computers".
			String collectionType = String.valueOf(dataObject.getValue("Collection",
							"COLLECTION_TYPE", (Criteria) null));
			long announID = (Long) annRow.get("CONFIG_DATA_ITEM_ID");
			String announTitle = (String) annRow.get("ANNOUNCEMENT_HEADING");
			String message = (String) annRow.get("DESCRIPTION");
			Integer status = (Integer) annRow.get("ANNOUNCEMENT_ACTION");
			int freq = (Integer) annRow.get("REPEAT_FREQUENCY");
			int freqValue = (Integer) annRow.get("REPEAT_DURATION");
			Long time = (Long) annRow.get("START_TIME");
			Locale locale = ApiFactoryProvider.getAuthUtilAccessAPI().getUserLocale();
			TimeZone timeZone = ApiFactoryProvider.getAuthUtilAccessAPI().getUserTimeZone();
			boolean isSAS = CustomerInfoUtil.isSAS();
			String startDate;
			if(isSAS) {
				startDate = Utils.getTime((time * 1000), "MMM d, yyyy hh:mm aaa", locale, timeZone);
			} else {
				startDate = DateTime.longdateToString(time * 1000,
						"MMM d, yyyy hh:mm aaa");
			}
			time = (Long) annRow.get("END_TIME");
			// An END_TIME of -1 means no expiry, so endDate stays null and status is not changed.
			// Example: an end 3600 seconds into the epoch becomes 3600000 ms; if that is earlier
			// than the current time, status becomes 0 and statusString becomes Expired.
			if (time != -1) {
				time = time * 1000;
				if(isSAS) {
					endDate = Utils.getTime(time, "MMM d, yyyy hh:mm aaa", locale, timeZone);
				} else {
					endDate = DateTime.longdateToString(time,
							"MMM d, yyyy hh:mm aaa");
				}
				if (time < currentTime) {
					status = 0;
					statusString = "Expired";
				}
			}
			Row row = dataObject.getRow("ConfigData");
			String createdDate;
			if(isSAS) {
				createdDate = Utils.getTime((Long) row.get("CREATION_TIME"), "MMM d, yyyy hh:mm aaa", locale, timeZone);
			} else {
			   // CREATION_TIME is passed on without the *1000 scaling used for the start and end
			   // times.
			   createdDate = Utils.getEventTime((Long) row.get("CREATION_TIME")); 
			}
			String createdBy = (String) dataObject.getValue("AaaUser","FIRST_NAME",(Criteria) null);
			HashMap targetDetails = AnnouncementUtil.getInstance().getTargets(collectionID);
			// cgId is present only when getTargets met a custom group filter, so this key is
			// optional for callers.
			if(targetDetails.get("cgId") != null)
			{
				details.put("cgId",targetDetails.get("cgId"));
			}
			collectionType = "1".equals(collectionType)?"Computers":"Users";
			
			details.put("targetDetails", targetDetails);
			details.put("targets", targetDetails.get("targets"));
			details.put("assigneedTo", targetDetails.get("assigneedTo"));
			details.put("detailed_targets", targetDetails
					.get("detailed_targets"));
			details.put("collectionType", collectionType);
			details.put("title", announTitle);
			details.put("message", message);
			details.put("startTime", startDate);
			details.put("expiryTime", endDate);
			details.put("frequency", freq);
			details.put("freqValue", freqValue);
			details.put("createdOn", createdDate);
			details.put("createdBy", createdBy);
			// status may be the forced 0 of an expired announcement, while ANNOUNCEMENT_ACTION
			// below always holds the stored value.
			details.put("status", status);
			details.put("statusString", statusString);
			details.put("collectionID", collectionID);
			details.put("announcementID", announID);
			details.put("ANNOUNCEMENT_ACTION", annRow
					.get("ANNOUNCEMENT_ACTION"));
		} catch (Exception ex) {
			out
					.log(Level.SEVERE,
							"Exception occur while get announcement details .. collection ID:"
									+ collectionID, ex);
			throw new Exception(ex);
		}
		return details;
	}

	/**
	 * Finds the announcement's CONFIG_DATA_ITEM_ID for the collection, sets its
	 * ANNOUNCEMENT_ACTION to status and then calls updateVersionsAndGenerateXml with generation
	 * on. Failures in the lookup or update are logged and rethrown wrapped, but failures in the
	 * version and XML step are swallowed inside that method.
	 */
	public void changeAnnouncementStatus(int status, long collectionId)
			throws Exception {
		try {
			String tblName = "AnnouncementToolConfig";
			UpdateQuery query = new UpdateQueryImpl(tblName);
			Long announcementID = (Long) AnnouncementUtil.getInstance()
					.getAnnouncementDetail(collectionId, 2);
			Criteria criteria = new Criteria(Column.getColumn(
					"AnnouncementToolConfig", "CONFIG_DATA_ITEM_ID"),
					announcementID, 0);
			query.setCriteria(criteria);
			query.setUpdateColumn("ANNOUNCEMENT_ACTION", status);
			SyMUtil.getPersistence().update(query);
			updateVersionsAndGenerateXml(collectionId, true);
			return;
		} catch (Exception ex) {
			out.log(Level.INFO,
					"Exception in update ANNOUNCEMENTTOOLCONFIG table ", ex);
			throw new Exception(ex);
		}
	}

	/**
	 * Updates the collection version, then the target version, then generates the dependent XMLs,
	 * in that order. The first exception is logged at INFO and stops the remaining steps without
	 * telling the caller.
	 */
	public void updateVersionsAndGenerateXml(long collectionId,
			Boolean isGenerateXML) throws IOException {
		try {
			ConfigHandler.getInstance().updateCollectionVersion(collectionId,
					isGenerateXML);
			ConfigHandler.getInstance().updateTargetVersion(collectionId,
					isGenerateXML, isGenerateXML);
			ConfigHandler.getInstance().generateAllDependentXMLs(
					Long.valueOf(collectionId));
		} catch (Exception e) {
			out.log(Level.INFO,
					"Exception in xmlGeneration in Announcement ", e);
		}
	}

	/**
	 * Returns a table whose "total" entry is the number of CollnToResources rows for the
	 * collection; it is 0 when the count query fails.
	 */
	public Hashtable getResourceCount(Long collectionID) {
		Hashtable targetCount = new Hashtable();
		int count = 0;
		try {
			count = DBUtil.getRecordCount("CollnToResources", "RESOURCE_ID",
					new Criteria(Column.getColumn("CollnToResources",
							"COLLECTION_ID"), collectionID, 0,false));
		} catch (Exception e) {
			out.log(Level.SEVERE,"Exception while get Announcement target counts collectionId-->" + collectionID, e);
		}
		targetCount.put("total", count);
		return targetCount;
	}
	
	/**
	 * Reads the announcement's details once and records three sets of statistics: the total count,
	 * schedule data, and target data. An expiry counts as an end time, and frequency 2 counts as
	 * repeating. Any failure is logged, and the remaining updates are skipped.
	 */
	public void updateMETracking(long recentCollecionId){
		try {
			
				LinkedHashMap announcementDetails = getAnnouncementDetails(recentCollecionId);
				boolean isEndTimeConfigured = (announcementDetails.get("expiryTime") != null) ? true:false;
				boolean isMultipleTimeConfigured = ((Integer)announcementDetails.get("frequency") == 2) ? true : false;
				HashMap targets = (HashMap) announcementDetails.get("targetDetails");
				String targetType = (String) targets.get("targetType");
				String targetValue = (String) targets.get("targets");
				// The count is the number of comma-separated entries in targets, and Java's
				// "".split(",") has length 1, so no targets counts as 1. User targets have commas
				// inside their "DOMAIN(a,b);" groups, so for them the count of included domains is
				// used instead.
				int targetCount = targetValue.split(",").length;
				if(targetType.equalsIgnoreCase("User")){
					targetCount = ((String)targets.get("includedDomains")).split(",").length;
				}
				increaseTotalCountInMETracking();
				updateScheduleDetailsInMETracking(isEndTimeConfigured, isMultipleTimeConfigured, (Integer) announcementDetails.get("freqValue"));
				updateTargetDetailsInMETracking(targetType, targetCount);
				
		} catch (Exception ex) {
			out.log(Level.SEVERE,"Exception while Updating METracking data recentCollecionId-->" + recentCollecionId, ex);
		}
	}
	
	public void increaseTotalCountInMETracking(){
		METrackParamManager.incrementMETrackParams("Total_Announcement_Count");
	}
	
	/**
	 * Loads the stored Announcement_Schedule_Details JSON, or starts from zeros, and adds this
	 * announcement to it. The end time and repeat counts go up by one when set. Maximum_Time_Gap
	 * keeps the largest gap, and Minimum_Time_Gap treats 0 as unset, so the first gap replaces it.
	 * timeGap is REPEAT_DURATION in minutes.
	 */
	public void updateScheduleDetailsInMETracking(boolean isEndTimeConfigured, boolean isMultipleTimeConfigured, int timeGap) throws Exception{
		String schedule = (String) DBUtil.getValueFromDB("METrackParams", "PARAM_NAME", "Announcement_Schedule_Details", "PARAM_VALUE");
		org.json.JSONObject scheduleDetails = new org.json.JSONObject();
		if(schedule != null){
			scheduleDetails = new org.json.JSONObject(schedule);
		}else{
			scheduleDetails.put("Configured_Endtime_Count", 0);
			scheduleDetails.put("Configured_Multiple_Count", 0);
			scheduleDetails.put("Maximum_Time_Gap", 0);
			scheduleDetails.put("Minimum_Time_Gap", 0);
		}
		
		if(isEndTimeConfigured){
			scheduleDetails.put("Configured_Endtime_Count", scheduleDetails.getInt("Configured_Endtime_Count")+1);
		}
		if(isMultipleTimeConfigured){
			scheduleDetails.put("Configured_Multiple_Count", scheduleDetails.getInt("Configured_Multiple_Count")+1);
		}
		if(scheduleDetails.getInt("Maximum_Time_Gap") < timeGap){
			scheduleDetails.put("Maximum_Time_Gap", timeGap);
		}
		if(scheduleDetails.getInt("Minimum_Time_Gap") == 0 || timeGap < scheduleDetails.getInt("Minimum_Time_Gap")){
			scheduleDetails.put("Minimum_Time_Gap", timeGap);
		}
		String frequency = "";
		// Only a positive gap updates the days/hours/mins tally; with a gap of 0 or less,
		// Repeat_Type is stored as "", replacing any earlier value.
		if(timeGap > 0){
			String frequencyParams = (String) DBUtil.getValueFromDB("METrackParams", "PARAM_NAME", "Announcement_Freq_params", "PARAM_VALUE");
			org.json.JSONObject frequencyParamsDetails = new org.json.JSONObject();
			if(frequencyParams != null){
				frequencyParamsDetails = new org.json.JSONObject(frequencyParams);
			}else{
				frequencyParamsDetails.put("days", 0);
				frequencyParamsDetails.put("hours", 0);
				frequencyParamsDetails.put("mins", 0);
			}
			int days = frequencyParamsDetails.getInt("days");
			int hours = frequencyParamsDetails.getInt("hours");
			int mins = frequencyParamsDetails.getInt("mins");
			// Buckets the gap by the largest unit that divides it exactly, as getFrequencyString
			// does: 2880 counts as days, 120 as hours and 45 as mins.
			if(timeGap % 1440 == 0){
				days = frequencyParamsDetails.getInt("days") + 1;
				frequencyParamsDetails.put("days", days);
			}else if(timeGap % 60 == 0){
				hours = frequencyParamsDetails.getInt("hours") + 1;
				frequencyParamsDetails.put("hours", hours);
			}else{
				mins = frequencyParamsDetails.getInt("mins") + 1;
				frequencyParamsDetails.put("mins", mins);
			}
			
			// Repeat_Type becomes the bucket with the highest count; ties go to days, then hours.
			// Example: days 2, hours 2, mins 1 gives days; days 0, hours 3, mins 3 gives hours.
			if(days >= hours){
				if(days >= mins){
					frequency = "days";
				}else{
					frequency = "mins";
				}
			}else{
				if(hours >= mins){
					frequency = "hours";
				}else{
					frequency = "mins";
				}
			}
			METrackParamManager.addOrUpdateMETrackParams("Announcement_Freq_params", frequencyParamsDetails.toString()); 
		}
		scheduleDetails.put("Repeat_Type", frequency);
		METrackParamManager.addOrUpdateMETrackParams("Announcement_Schedule_Details", scheduleDetails.toString());		
	}
	
	/**
	 * Maps the display target type from getTargets to its METrackParams name; a type outside these
	 * five is used as the parameter name unchanged. The stored JSON is then updated by
	 * constructTargetMETracking.
	 */
	public void updateTargetDetailsInMETracking(String targetType, int targetCount) throws Exception{
		if(targetType.equalsIgnoreCase("Domain")){
			targetType = "Announcement_Domain_Details";
		}else if(targetType.equalsIgnoreCase("Branch")){
			targetType = "Announcement_RO_Details";
		}else if(targetType.equalsIgnoreCase("CustomGroup")){
			targetType = "Announcement_CG_Details";
		}else if(targetType.equalsIgnoreCase("User")){
			targetType = "Announcement_User_Details";
		}else if(targetType.equalsIgnoreCase("Computer")){
			targetType = "Announcement_Computer_Details";
		}
		
		// getValueFromDB returns null when the parameter has no row yet, and
		// constructTargetMETracking then starts from zeros.
		String target = (String) DBUtil.getValueFromDB("METrackParams", "PARAM_NAME", targetType, "PARAM_VALUE");
		org.json.JSONObject targetDetails = constructTargetMETracking(target, targetCount);
		METrackParamManager.addOrUpdateMETrackParams(targetType, targetDetails.toString());
	}
	
	private org.json.JSONObject getDefaultTargetDetails() throws JSONException{
		org.json.JSONObject targetDetails = new org.json.JSONObject();
		targetDetails.put("Total",0);
		targetDetails.put("Multiple_Count",0);
		targetDetails.put("Maximum",0);
		return targetDetails;
	}
	
	/**
	 * Parses the stored JSON, or uses zeros when it is null. A positive count adds one to Total,
	 * adds one to Multiple_Count when above 1, and raises Maximum if larger; a count of 0 or less
	 * changes nothing. Example: {Total 4, Multiple_Count 1, Maximum 3} with count 5 becomes {5, 2,
	 * 5}.
	 */
	public org.json.JSONObject constructTargetMETracking(String targets, int targetCount) throws Exception{
		org.json.JSONObject targetDetails;
		if(targets == null){
			targetDetails = getDefaultTargetDetails();
		}else{
			targetDetails = new org.json.JSONObject(targets);
		}
		if(targetCount > 0){
			targetDetails.put("Total", targetDetails.getInt("Total")+1);
			if(targetCount > 1){
				targetDetails.put("Multiple_Count", targetDetails.getInt("Multiple_Count")+1);
			}
			if(targetCount > targetDetails.getInt("Maximum")){
				targetDetails.put("Maximum", targetCount);
			}
		}
		return targetDetails;
	}

	/**
	 * Follows CfgDataToCollection through ConfigData and ConfigDataItem to the announcement row
	 * for configDataID. It returns that collection's ID, the first row's if several match, or null
	 * when none does.
	 */
	public Long getCollectionIDForConfigID(long configDataID) throws Exception{
		Long collectionID = null;
		SelectQuery query = (SelectQuery) new SelectQueryImpl(Table.getTable("CfgDataToCollection"));
		query.addJoin(new Join("CfgDataToCollection", "ConfigData", new String[]{"CONFIG_DATA_ID"}, new String[]{"CONFIG_DATA_ID"}, 2));
		query.addJoin(new Join("ConfigData", "ConfigDataItem", new String[]{"CONFIG_DATA_ID"}, new String[]{"CONFIG_DATA_ID"}, 2));
		query.addJoin(new Join("ConfigDataItem", "AnnouncementToolConfig", new String[]{"CONFIG_DATA_ITEM_ID"}, new String[]{"CONFIG_DATA_ITEM_ID"}, 2));
		query.addSelectColumn(new Column(null,"*"));
		Criteria criteria = new Criteria(new Column("AnnouncementToolConfig", "CONFIG_DATA_ITEM_ID"), Long.valueOf(configDataID), 0,false);
		query.setCriteria(criteria);
        DataObject dataObject = SyMUtil.getPersistence().get(query);
        if(!dataObject.isEmpty())
        {
        	Row rowData = dataObject.getRow("CfgDataToCollection");
        	collectionID = (Long) rowData.get("COLLECTION_ID");
        }
		
		return collectionID;
	}
	
	/**
	 * Formats the current instant as the user's local wall-clock text and reads that text back
	 * with DateTimeUtil.dateInLong. The format stops at seconds, so milliseconds are lost; for
	 * example, 10:15:30.750 becomes 10:15:30.000 in that zone's clock reading.
	 */
	public static Long getCurrentTimeinUserTimeZone(){
		String currentdateString = AnnouncementUtil.getDateStringForUserTimeZone(new Date(), "MM/dd/yyyy HH:mm:ss");		
		long currentTime = DateTimeUtil.dateInLong(currentdateString, "MM/dd/yyyy HH:mm:ss");	
		return currentTime;	
	}
	
	/**
	 * Builds a new SimpleDateFormat on each call and sets it to the logged-in user's time zone, so
	 * the same Date gives different text for users in different zones.
	 */
	public static String getDateStringForUserTimeZone(Date date, String format) {		
		DateFormat dateFormat = new SimpleDateFormat(format);
		TimeZone timeZone = ApiFactoryProvider.getAuthUtilAccessAPI().getUserTimeZone();		
		dateFormat.setTimeZone(timeZone);
		String dateString = dateFormat.format(date);
		return dateString;
		
	}
	
	/**
	 * Reads dateString as a time in the user's time zone and returns epoch milliseconds. If
	 * parsing fails, the stack trace is printed and 0 is returned, so callers cannot tell a bad
	 * string from the epoch itself.
	 */
	public static long dateInLonginUserTimeZone(String dateString, String format) {
		long dateInLong = 0L;
		SimpleDateFormat formatter = new SimpleDateFormat(format);
		TimeZone timeZone = ApiFactoryProvider.getAuthUtilAccessAPI().getUserTimeZone();		
		formatter.setTimeZone(timeZone);
		try {
			Date date = formatter.parse(dateString);
			dateInLong = date.getTime();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return dateInLong;
	}
	
	/**
	 * Counts distinct announcements of the current customer whose collection has COLLECTION_STATE
	 * 0 and has a filter expression value equal to the group's name. Users mapped to a
	 * remote-office or custom-group scope are also limited to collections in that scope that they
	 * created. Any failure is logged, and 0 is returned.
	 */
	public int getCGDeploymentsCount(Long customerGroupID) {
		int deploymentCount = 0;
		try {
			SelectQuery selectQuery = (SelectQuery) new SelectQueryImpl(
					Table.getTable("AnnouncementToolConfig"));
			Join configDataItemJoin = new Join("AnnouncementToolConfig",
					"ConfigDataItem", new String[] { "CONFIG_DATA_ITEM_ID" },
					new String[] { "CONFIG_DATA_ITEM_ID" }, 2);
			Join configDataToCollectionJoin = new Join("ConfigDataItem",
					"CfgDataToCollection", new String[] { "CONFIG_DATA_ID" },
					new String[] { "CONFIG_DATA_ID" }, 2);
			Join configDataToCollectionStatusJoin = new Join("CfgDataToCollection",
					"CollectionStatus", new String[] { "COLLECTION_ID" },
					new String[] { "COLLECTION_ID" }, 2);
			Join collectionStatusToCollectionJoin = new Join("CollectionStatus",
					"Collection", new String[] { "COLLECTION_ID" },
					new String[] { "COLLECTION_ID" }, 2);
			Join collectionToCustomerRelJoin = new Join("Collection",
					"CollnToCustomerRel", new String[] { "COLLECTION_ID" },
					new String[] { "COLLECTION_ID" }, 2);
			Join filterToCollectionJoin = new Join("CfgDataToCollection",
					"FilterToCollection", new String[] {"COLLECTION_ID"},
					new String[] { "COLLECTION_ID" }, 2);
			Join filterExpressionToFilterCollectionJoin = new Join("FilterToCollection",
					"FilterExpression", new String[] {"FILTER_ID"},
					new String[] { "FILTER_ID" }, 2);
			Join filterCompExprToFilterExprJoin = new Join("FilterExpression",
					"FilterComponentExpr", new String[] {"FILTER_EXPRESSION_ID"},
					new String[] { "FILTER_EXPRESSION_ID" }, 2);
			selectQuery.addJoin(configDataItemJoin);
			selectQuery.addJoin(configDataToCollectionJoin);
			selectQuery.addJoin(configDataToCollectionStatusJoin);
			selectQuery.addJoin(collectionStatusToCollectionJoin);
			selectQuery.addJoin(collectionToCustomerRelJoin);
			selectQuery.addJoin(filterToCollectionJoin);
			selectQuery.addJoin(filterExpressionToFilterCollectionJoin);
			selectQuery.addJoin(filterCompExprToFilterExprJoin);
			Long customerID = CustomerInfoUtil.getInstance().getCustomerId();
			Criteria criteria = new Criteria(Column.getColumn("CollnToCustomerRel",
					"CUSTOMER_ID"), customerID, 0);
			Criteria aliveCollectionsCriteria = new Criteria(Column.getColumn("Collection",
					"COLLECTION_STATE"), 0, 0);
			criteria = criteria.and(aliveCollectionsCriteria);
			// Matches on the group's name, not its ID, because FILTER_COMP_VALUE holds custom
			// group names for group filters, as getTargetListFromFilterList shows.
			Criteria customGroupCriteria = new Criteria(Column.getColumn("FilterComponentExpr",
					"FILTER_COMP_VALUE"), SWPkgAutoUpdateHandler.getInstance().getCustomGroupNameByCGId(customerGroupID), 0);
			criteria = criteria.and(customGroupCriteria);
			Long loginID = ApiFactoryProvider.getAuthUtilAccessAPI()
					.getLoginID();
			Long userID = ApiFactoryProvider
					.getAuthUtilAccessAPI().getUserID();
			boolean isTechMapWithCG = SoMUserHandler
					.isUserMappedWithCustomGroup(loginID);
			boolean isTechMapWithRO = SoMUserHandler.isUserMappedWithRO(loginID);
			AnnouncementController announcementController = new AnnouncementController();
			if (isTechMapWithRO || isTechMapWithCG) {
				// When a user is mapped to both, the RO scope is used and the custom group scope
				// is ignored.
				ArrayList collectionIDsForScope = isTechMapWithRO ?
						announcementController
						.getCollectionIDsForROScope(userID)
						: announcementController
								.getCollectionIDsForCGScope(userID, loginID);
				collectionIDsForScope = announcementController
						.getCollectionIDForCreated(userID, collectionIDsForScope);
				Criteria collectionInScopeCriteria = new Criteria(Column.getColumn(
						"Collection", "COLLECTION_ID"),
						collectionIDsForScope.toArray(), 8);
				criteria = criteria.and(collectionInScopeCriteria);
			}
			selectQuery.setCriteria(criteria);
			Column announcementConfigIDAlias = new Column("AnnouncementToolConfig",
					"CONFIG_DATA_ITEM_ID");
			announcementConfigIDAlias.setColumnAlias("AnnouncementCount");
			selectQuery.addSelectColumn(announcementConfigIDAlias);
			// With only CONFIG_DATA_ITEM_ID selected and distinct on, each announcement gives one
			// row however many filter rows join to it, so the row count below is the announcement
			// count.
			selectQuery.setDistinct(true);
			DataObject dataObject = DataAccess.get(selectQuery);
			deploymentCount = dataObject.isEmpty() ? 0 : dataObject.size("AnnouncementToolConfig");
		} catch (Exception exp) {
			out.log(Level.WARNING, "{0} : Exception in getCGDeploymentsCount -> {1}", new Object[] {sourceClass, exp});
		}
		return deploymentCount;
	}
}
