/*
 * Static database helpers that keep application-blocking policies in the persistence layer: policy
 * rows, the applications each policy blocks, the custom groups a policy targets and the
 * per-computer apply status. A policy's POLICY_ID is the CONFIG_DATA_ID of its configuration, so
 * most lookups walk the chain ConfigData, CfgDataToCollection, FilterToCollection,
 * FilterToCustomGroupRel and Resource in one direction or the other. Writes go through DataAccess
 * with DataObjects built from Rows. New rows are given UniqueValueHolder IDs so that related rows
 * can be linked before anything is stored. Lookups report "not found" as -1, null or an empty
 * container, depending on the method.
 */
package com.adventnet.sym.server.inventory;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.internal.UniqueValueHolder;
import com.adventnet.sym.webclient.configurations.ConfigurationUtil;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.inventory.api.authorization.CGFeatureLevelSetting;
import com.me.dc.inventory.api.authorization.CGScopeValidator;
import com.me.devicemanagement.framework.server.eventlog.EventConstant;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.devicemanagement.framework.server.util.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.ws.rs.core.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Has no instance state; every member is static and shares only the logger below.
 */
public class BlockExecUtil {
	/**
	 * One named logger shared by all methods, so deletes, status updates and lookup failures end
	 * up in the same log.
	 */
	static Logger logger = Logger.getLogger("InvBlockExeLogger");
	
	/**
	 * Maps a configuration data ID, which is also a policy ID, to its collection. Returns -1 when
	 * no CfgDataToCollection row exists. If several rows exist, the first one wins.
	 */
	public static Long getCollectionId(long configDataId) throws DataAccessException {
		Long collectionID = -1L;
		// Equality filter on the single key, fetched with the table-level DataAccess.get, so the
		// whole row is returned.
		Criteria criteria = new Criteria(Column.getColumn("CfgDataToCollection", "CONFIG_DATA_ID"),	configDataId, QueryConstants.EQUAL);
		DataObject dataObject = DataAccess.get("CfgDataToCollection", criteria);
		if (dataObject != null && !dataObject.isEmpty()) {
			Row row = dataObject.getFirstRow("CfgDataToCollection");
			// The stored value is parsed through toString, so any numeric column type becomes a
			// Long here.
			collectionID = Long.parseLong(row.get("COLLECTION_ID").toString());
		}
		return collectionID;
	}

	/**
	 * Finds the custom group bound to a collection through the shared filter ID. Returns -1 when
	 * the collection has no filter-to-group link; the inner join drops filters that have no group.
	 */
	public static Long getCustomGroupId(long collectionId) throws DataAccessException {
		Long customGroup = -1L;
		SelectQuery query = new SelectQueryImpl(new Table("FilterToCollection"));
		query.addJoin(new Join("FilterToCollection", "FilterToCustomGroupRel",
				new String[] { "FILTER_ID" }, new String[] { "FILTER_ID" }, Join.INNER_JOIN));
		query.addSelectColumn(Column.getColumn("FilterToCustomGroupRel", "FILTER_ID"));
		query.addSelectColumn(Column.getColumn("FilterToCustomGroupRel", "GROUP_RESOURCE_ID"));
		query.setCriteria(new Criteria(Column.getColumn("FilterToCollection", "COLLECTION_ID"), collectionId, QueryConstants.EQUAL));
		DataObject dataObject = DataAccess.get(query);
		if (dataObject != null && !dataObject.isEmpty()) {
			// Only the first group is used, even when the filter maps to several.
			Row row = dataObject.getFirstRow("FilterToCustomGroupRel");
			customGroup = Long.parseLong(row.get("GROUP_RESOURCE_ID").toString());
		}
		return customGroup;
	}
	
	/**
	 * Batch form of the lookup above. One IN query fetches every link, and the rows are then split
	 * per collection in memory. The result holds one key for each distinct input ID, with -1 for
	 * IDs that have no group. For example, {5, 9} where only 5 is linked to group 300 gives
	 * {5=300, 9=-1}. A duplicate input ID overwrites its own entry with the same value.
	 */
	public static Hashtable<Long, Long> getCustomGroupId(Long[] collectionIds) throws DataAccessException {
		Hashtable<Long, Long> customGroups = new Hashtable<>();
		SelectQuery query = new SelectQueryImpl(new Table("FilterToCollection"));
		query.addJoin(new Join("FilterToCollection", "FilterToCustomGroupRel",
				new String[] { "FILTER_ID" }, new String[] { "FILTER_ID" }, Join.INNER_JOIN));
		query.addSelectColumn(Column.getColumn("FilterToCustomGroupRel", "FILTER_ID"));
		query.addSelectColumn(Column.getColumn("FilterToCustomGroupRel", "GROUP_RESOURCE_ID"));
		// The FilterToCollection columns are selected so that the in-memory filter below can match
		// on COLLECTION_ID; without them the per-collection split would find nothing.
		query.addSelectColumn(Column.getColumn("FilterToCollection", "FILTER_ID"));
		query.addSelectColumn(Column.getColumn("FilterToCollection", "COLLECTION_ID"));
		query.setCriteria(new Criteria(Column.getColumn("FilterToCollection", "COLLECTION_ID"), collectionIds, QueryConstants.IN));
		DataObject dataObject = DataAccess.get(query);
		for (int i = 0; i < collectionIds.length; i++) {
			// Narrows the already-fetched DataObject to the rows of one collection without another
			// database round trip.
			DataObject curCustomGroupIDDO = dataObject.getDataObject("FilterToCustomGroupRel", new Criteria(Column.getColumn("FilterToCollection", "COLLECTION_ID"), collectionIds[i], QueryConstants.EQUAL));
			if (curCustomGroupIDDO != null && !curCustomGroupIDDO.isEmpty()) {
				Row row = curCustomGroupIDDO.getFirstRow("FilterToCustomGroupRel");
				customGroups.put(collectionIds[i], Long.parseLong(row.get("GROUP_RESOURCE_ID").toString()));
			} else {
				customGroups.put(collectionIds[i], -1L);
			}
		}
		return customGroups;
	}

	/**
	 * Reverse lookup: from a custom group to the collection of its block-executable configuration.
	 * A collection counts only if its name equals one of the two literal names. Returns -1 when
	 * none matches, and the first match when several do.
	 */
	public static Long getCollectionIDForCustomGroup(long customGroupID) throws DataAccessException {
		Long collectionID = -1L;
		SelectQuery query = new SelectQueryImpl(new Table("FilterToCustomGroupRel"));
		query.addJoin(new Join("FilterToCustomGroupRel", "FilterToCollection", new String[] {"FILTER_ID"}, new String[] {"FILTER_ID"}, Join.INNER_JOIN));
		query.addJoin(new Join("FilterToCollection", "Collection", new String[] {"COLLECTION_ID"}, new String[] {"COLLECTION_ID"}, Join.INNER_JOIN));
		// Selects all columns because the result is read from FilterToCollection even though the
		// query starts at FilterToCustomGroupRel.
		query.addSelectColumn(new Column(null, "*"));
		Criteria criteria = new Criteria(Column.getColumn("FilterToCustomGroupRel", "GROUP_RESOURCE_ID"), customGroupID, QueryConstants.EQUAL);
		// The or is built inside the argument to and, so the group filter applies to both name
		// alternatives rather than only to the first one.
		criteria = criteria.and(new Criteria(Column.getColumn("Collection", "COLLECTION_NAME"), "Block Executable", QueryConstants.EQUAL, false).
				or(new Criteria(Column.getColumn("Collection", "COLLECTION_NAME"), "block-exe", QueryConstants.EQUAL, false)));
		query.setCriteria(criteria);
		DataObject dataObject = DataAccess.get(query);
		if (dataObject != null  && !dataObject.isEmpty()) {
			Row row = dataObject.getFirstRow("FilterToCollection");			
			collectionID = Long.parseLong(row.get("COLLECTION_ID").toString());
		}
		return collectionID;
	}
	
	/**
	 * Reads the NetBIOS domain name stored on the Resource row whose ID equals the given one.
	 * Returns null when no such row exists.
	 */
	public static String getDomainName(Long custGroupID) throws DataAccessException {
		String domainName = null;
		SelectQuery query = new SelectQueryImpl(new Table("Resource"));
		query.addSelectColumn(Column.getColumn("Resource", "RESOURCE_ID"));
		query.addSelectColumn(Column.getColumn("Resource", "DOMAIN_NETBIOS_NAME"));
		Criteria criteria = new Criteria(Column.getColumn("Resource", "RESOURCE_ID"), custGroupID, QueryConstants.EQUAL);
		query.setCriteria(criteria);
		DataObject dObj = DataAccess.get(query);
		if (dObj != null && !dObj.isEmpty()) {
			Row row = dObj.getFirstRow("Resource");
			domainName = row.get("DOMAIN_NETBIOS_NAME").toString();
		}
		return domainName;
	}

	/**
	 * Single-policy wrapper that wraps the ID in a one-element list and returns the first entry.
	 * When the policy has no group, get(0) on the empty array throws JSONException instead of
	 * returning null.
	 */
	public static JSONObject getCustomGroupDetails(Long policyID) throws DataAccessException,
			JSONException {
		List<Long> policyIDList = Stream.of(policyID).collect(Collectors.toList());
		JSONArray cgDataArray = getCustomGroupDetails(policyIDList);
		JSONObject cgData = (JSONObject) cgDataArray.get(0);
		return cgData;
	}
	
	/**
	 * Builds one {cgName, cgId} object per Resource row reached from the given policies. Both
	 * values are stored as strings. Policies with no group link are dropped by the inner joins, so
	 * the array can be shorter than the input list or empty.
	 */
	public static JSONArray getCustomGroupDetails(List<Long> policyIDList) throws DataAccessException, JSONException {
		JSONArray cgDataArray = new JSONArray();
		SelectQuery query = new SelectQueryImpl(new Table("ConfigData"));
		query.addSelectColumn(Column.getColumn("Resource", "RESOURCE_ID"));
		query.addSelectColumn(Column.getColumn("Resource", "NAME"));
		query.addJoin(new Join("ConfigData", "CfgDataToCollection",
				new String[]{ "CONFIG_DATA_ID" }, new String[]{ "CONFIG_DATA_ID" }, Join.INNER_JOIN));
		query.addJoin(new Join("CfgDataToCollection", "FilterToCollection",
		new String[]{ "COLLECTION_ID" }, new String[]{ "COLLECTION_ID" }, Join.INNER_JOIN));
		query.addJoin(new Join("FilterToCollection", "FilterToCustomGroupRel",
		new String[]{ "FILTER_ID" }, new String[]{ "FILTER_ID" }, Join.INNER_JOIN));
		query.addJoin(new Join("FilterToCustomGroupRel", "Resource",
		new String[]{ "GROUP_RESOURCE_ID" },
		new String[]{ "RESOURCE_ID" }, Join.INNER_JOIN));
		// toArray yields an Object[] of the boxed IDs, which the IN criteria accepts as its value
		// list.
		query.setCriteria(new Criteria(Column.getColumn("ConfigData", "CONFIG_DATA_ID"), policyIDList.toArray(), QueryConstants.IN));
		DataObject dObj = DataAccess.get(query);
		Iterator<Row> iterator = dObj.getRows("Resource");
		while(iterator.hasNext()) {
			JSONObject cgData = new JSONObject();
			Row row = iterator.next();
			String cgName = row.get("NAME").toString();
			String cgID = row.get("RESOURCE_ID").toString();
			cgData.put("cgName", cgName);
			cgData.put("cgId", cgID);
			cgDataArray.put(cgData);
		}
		return cgDataArray;
	}
	
	/**
	 * Returns {"description": REMARKS} for the policy. It falls back to an empty string when the
	 * policy row is missing, so callers always get the key.
	 */
	public static JSONObject getPolicyDescription(Long policyID) throws DataAccessException, JSONException {
		SelectQuery query = new SelectQueryImpl(new Table("PolicyDetails"));
		query.addSelectColumn(Column.getColumn("PolicyDetails", "POLICY_ID"));
		query.addSelectColumn(Column.getColumn("PolicyDetails", "REMARKS"));
		query.setCriteria(new Criteria(Column.getColumn("PolicyDetails", "POLICY_ID"), policyID, QueryConstants.EQUAL));
		DataObject dObj = DataAccess.get(query);
		JSONObject resultJson = new JSONObject();
		String description = "";
		if (dObj != null && !dObj.isEmpty()) {
			Row row = dObj.getFirstRow("PolicyDetails");
			description = row.get("REMARKS").toString();
		}
		resultJson.put("description", description);
		return resultJson;
	}
	
	/**
	 * Lists every application linked to the policy as JSON in the shape built by
	 * constructAppDetailsJson, under "existing_apps". A policy with no linked applications yields
	 * an empty array.
	 */
	public static JSONObject getPolicyApps(Long policyID) throws DataAccessException, JSONException {
		SelectQuery query = new SelectQueryImpl(new Table("PolicyDetails"));
		query.addSelectColumn(Column.getColumn("ApplicationDetails", "APP_ID"));
		query.addSelectColumn(Column.getColumn("ApplicationDetails", "APP_NAME"));
		query.addSelectColumn(Column.getColumn("ApplicationDetails", "APP_VERSION"));
		query.addSelectColumn(Column.getColumn("ApplicationDetails", "BLOCK_METHOD"));
		query.addSelectColumn(Column.getColumn("ApplicationDetails", "LAST_MODIFIED_TIME_IN_MS"));
		query.addSelectColumn(Column.getColumn("ApplicationDetails", "EXEC_NAME"));
		query.addSelectColumn(Column.getColumn("ApplicationDetails", "MD5_HASH"));
		query.addSelectColumn(Column.getColumn("ApplicationDetails", "SHA256_HASH"));
		query.addSelectColumn(Column.getColumn("ApplicationDetails", "FILE_SIZE"));
		// The key columns of all three tables are selected so the joined rows can be kept in the
		// DataObject; only the ApplicationDetails rows are read afterwards.
		query.addSelectColumn(Column.getColumn("PolicyDetails", "POLICY_ID"));
		query.addSelectColumn(Column.getColumn("PolicyToApplicationRel", "POLICY_ID"));
		query.addSelectColumn(Column.getColumn("PolicyToApplicationRel", "APP_ID"));
		query.addJoin(new Join("PolicyDetails", "PolicyToApplicationRel", new String[] { "POLICY_ID" }, new String[] { "POLICY_ID" }, Join.INNER_JOIN));
		query.addJoin(new Join("PolicyToApplicationRel", "ApplicationDetails", new String[] { "APP_ID" }, new String[] { "APP_ID" }, Join.INNER_JOIN));
		query.setCriteria(new Criteria(Column.getColumn("PolicyDetails", "POLICY_ID"), policyID, QueryConstants.EQUAL));
		DataObject dObj = DataAccess.get(query);
		JSONObject resultJson = new JSONObject();
		JSONArray existing_apps = new JSONArray();
		if(dObj != null & !dObj.isEmpty()) {
			Iterator<Row> rowIterator = dObj.getRows("ApplicationDetails");
			while(rowIterator.hasNext()) {
				Row row = rowIterator.next();
				// Rows go through the String map first so that the JSON shape, with its path and
				// hash sub-objects, matches the other app listings.
				JSONObject app = constructAppDetailsJson(constructAppDetailsHashMap(row));
				existing_apps.put(app);
			}
		}
		resultJson.put("existing_apps", existing_apps);
		return resultJson;
	}
	
	/**
	 * Pulls the CONFIG_DATA_ID holder from the first entry of "configDOList". That entry must be
	 * an Object[] whose element 0 is a DataObject containing a ConfigData row. The holder itself
	 * is returned, not a parsed number, so createPolicy can store it as POLICY_ID and keep both
	 * rows on the same ID.
	 */
	public static UniqueValueHolder getConfigDataId(Properties collectionProps) throws DataAccessException {
		ArrayList configDOList = (ArrayList) collectionProps.get("configDOList");
		Object[] obj = (Object[]) configDOList.get(0);
		DataObject configDObj = (DataObject) obj[0];
		Row configDataRow = configDObj.getRow("ConfigData");
		UniqueValueHolder configDataID = (UniqueValueHolder) configDataRow.get("CONFIG_DATA_ID");
		return configDataID;
	}

	/**
	 * Finds the policy that targets a custom group. The last join to PolicyDetails keeps only
	 * collections that actually have a policy row. The configuration data ID is returned because
	 * it doubles as the policy ID. Returns -1 when the group has no policy.
	 */
	public static Long getPolicyID(long customGrpID) throws DataAccessException {
		Long configDataID = -1L;
		SelectQuery query = new SelectQueryImpl(new Table("FilterToCustomGroupRel"));
		query.addSelectColumn(Column.getColumn("FilterToCustomGroupRel", "FILTER_ID"));
		query.addSelectColumn(Column.getColumn("FilterToCustomGroupRel", "GROUP_RESOURCE_ID"));
		query.addSelectColumn(Column.getColumn("FilterToCollection", "FILTER_ID"));
		query.addSelectColumn(Column.getColumn("FilterToCollection", "COLLECTION_ID"));
		query.addSelectColumn(Column.getColumn("CfgDataToCollection", "COLLECTION_ID"));
		query.addSelectColumn(Column.getColumn("CfgDataToCollection", "CONFIG_DATA_ID"));
		query.addJoin(new Join("FilterToCustomGroupRel", "FilterToCollection",
				new String[] { "FILTER_ID" }, new String[] { "FILTER_ID" },	Join.INNER_JOIN));
		query.addJoin(new Join("FilterToCollection", "CfgDataToCollection",
				new String[] { "COLLECTION_ID" }, new String[] { "COLLECTION_ID" }, Join.INNER_JOIN));
		query.addJoin(new Join("CfgDataToCollection", "PolicyDetails", new String[] { "CONFIG_DATA_ID" }, new String[] { "POLICY_ID" }, Join.INNER_JOIN));
		query.setCriteria(new Criteria(Column.getColumn("FilterToCustomGroupRel", "GROUP_RESOURCE_ID"), customGrpID, QueryConstants.EQUAL));
		DataObject dataObject = DataAccess.get(query);
		if (dataObject != null && !dataObject.isEmpty()) {
			Row row = dataObject.getFirstRow("CfgDataToCollection");
			configDataID = Long.parseLong(row.get("CONFIG_DATA_ID").toString());
		} else {
			return -1L;
		}
		return configDataID;
	}

	/**
	 * Counts application links of the block-executable policy on this group, limited to the
	 * customer's collections. It also passes the query through the custom-group scope check set up
	 * by getBlockExeCGSetting. Returns 0 when nothing matches. technicianID is not read here.
	 */
	public static Integer getPolicyAppsCount(Long customGrpID, Long customerID, Long technicianID) throws DataAccessException {
		Integer appsCount = new Integer(0);
		SelectQuery query = new SelectQueryImpl(new Table("FilterToCustomGroupRel"));
		query.addJoin(new Join("FilterToCustomGroupRel", "FilterToCollection",
				new String[] { "FILTER_ID" }, new String[] { "FILTER_ID" }, Join.INNER_JOIN));
		query.addJoin(new Join("FilterToCollection", "CfgDataToCollection",
				new String[] { "COLLECTION_ID" }, new String[] { "COLLECTION_ID" }, Join.INNER_JOIN));
		query.addJoin(new Join("CfgDataToCollection", "CollnToCustomerRel", new String[] { "COLLECTION_ID" }, new String[] { "COLLECTION_ID" }, Join.INNER_JOIN));
		// Joining the relation table on POLICY_ID = CONFIG_DATA_ID yields one
		// PolicyToApplicationRel row per blocked application; that per-row shape is what the count
		// below relies on.
		query.addJoin(new Join("CfgDataToCollection", "PolicyToApplicationRel", new String[] { "CONFIG_DATA_ID" }, new String[] { "POLICY_ID" }, Join.INNER_JOIN));
		query.addJoin(new Join("FilterToCustomGroupRel", "CustomGroup",
				new String[] { "GROUP_RESOURCE_ID" }, new String[] { "RESOURCE_ID" },
				Join.INNER_JOIN));
		Criteria cgCriteria = new Criteria(Column.getColumn("FilterToCustomGroupRel",
				"GROUP_RESOURCE_ID"), customGrpID, QueryConstants.EQUAL);
		cgCriteria = cgCriteria.and(new Criteria(Column.getColumn("CollnToCustomerRel", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL));
		query.setCriteria(cgCriteria);
		// Scope criteria are appended after setCriteria so they are added on top of the group and
		// customer filter.
		CGFeatureLevelSetting cgFeatureLevelSetting = getBlockExeCGSetting(customerID).provideReadConfiguration();
		CGScopeValidator.appendCGCriteria(
				query, customerID, true, false, cgFeatureLevelSetting);
		query.addSelectColumn(Column.getColumn("PolicyToApplicationRel", "APP_ID"));
		query.addSelectColumn(Column.getColumn("PolicyToApplicationRel", "POLICY_ID"));
		DataObject dataObject = DataAccess.get(query);
		if (dataObject != null && !dataObject.isEmpty()) {
			// size counts rows of one table in the result, so three linked applications give 3
			// whatever other joined tables hold.
			appsCount = dataObject.size("PolicyToApplicationRel");
		}
		return appsCount;
	}
	
	/**
	 * Returns {"used": [...]} with the name and ID of each custom group of GROUP_TYPE 1 that some
	 * policy targets. When no group is mapped at all, getMappedCustomGroups gives null and the
	 * array stays empty, so no query with an empty IN list is run.
	 */
	public static JSONObject getUsedCG() throws JSONException, DataAccessException {
		JSONObject resultJson = new JSONObject();
		JSONArray used = new JSONArray();
		ArrayList<Long> usedCG = getMappedCustomGroups();
		if(usedCG != null) {
			SelectQuery selectQuery = new SelectQueryImpl(new Table("CustomGroup"));
			Join resourceTableJoin = new Join("CustomGroup", "Resource", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, Join.INNER_JOIN);
			selectQuery.addJoin(resourceTableJoin);
			selectQuery.addSelectColumn(Column.getColumn("Resource", "RESOURCE_ID"));
			selectQuery.addSelectColumn(Column.getColumn("Resource", "NAME"));
			Criteria criteria = new Criteria(Column.getColumn("CustomGroup", "GROUP_TYPE"), 1, QueryConstants.EQUAL);
			Criteria usedCGCriteria = new Criteria(Column.getColumn("CustomGroup", "RESOURCE_ID"), usedCG.toArray(), QueryConstants.IN);
			criteria = criteria.and(usedCGCriteria);
			selectQuery.setCriteria(criteria);
			DataObject dObj = DataAccess.get(selectQuery);
			if(dObj != null && !dObj.isEmpty()) {			
				Iterator<Row> rowIterator = dObj.getRows("Resource");
				while(rowIterator.hasNext()) {
					JSONObject cg = new JSONObject();
					Row resourceTableRow = rowIterator.next();
					cg.put("name", resourceTableRow.get("NAME"));
					cg.put("id", resourceTableRow.get("RESOURCE_ID"));
					used.put(cg);
				}
			}
		}
		resultJson.put("used", used);
		return resultJson;
	}
	
	/**
	 * Collects the group IDs of every custom group reached from any policy row. Returns null, not
	 * an empty list, when no policy is mapped; getUsedCG depends on that null check.
	 */
	public static ArrayList<Long> getMappedCustomGroups() throws DataAccessException {
		SelectQuery selectQuery = new SelectQueryImpl(new Table("PolicyDetails"));
		selectQuery.addSelectColumn(Column.getColumn("FilterToCustomGroupRel", "FILTER_ID"));
		selectQuery.addSelectColumn(Column.getColumn("FilterToCustomGroupRel", "GROUP_RESOURCE_ID"));
		Join policyJoin = new Join("PolicyDetails", "CfgDataToCollection", new String[]{"POLICY_ID"}, new String[]{"CONFIG_DATA_ID"}, Join.INNER_JOIN);
		Join filterJoin = new Join("CfgDataToCollection", "FilterToCollection", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, Join.INNER_JOIN);
		Join cgJoin = new Join("FilterToCollection", "FilterToCustomGroupRel", new String[]{"FILTER_ID"}, new String[]{"FILTER_ID"}, Join.INNER_JOIN);
		selectQuery.addJoin(policyJoin);
		selectQuery.addJoin(filterJoin);
		selectQuery.addJoin(cgJoin);
		DataObject dObj = DataAccess.get(selectQuery);
		if(dObj != null && !dObj.isEmpty()) {
			Iterator<Row> rowIterator = dObj.getRows("FilterToCustomGroupRel");
			ArrayList<Long> usedCG = new ArrayList<>();
			while(rowIterator.hasNext()) {
				Row row = rowIterator.next();
				usedCG.add(Long.parseLong(row.get("GROUP_RESOURCE_ID").toString()));
			}
			return usedCG;
		}
		return null;
	}
	
	/**
	 * Looks for an already stored application rule that matches the incoming one. Block method 1
	 * matches on the path stored in EXEC_NAME. Any other method needs both the MD5 and the SHA-256
	 * value to match. Returns the first match as the String map from constructAppDetailsHashMap,
	 * or null. For example, method 2 with {"md5_hash":a,"sha256_hash":b} matches only rows holding
	 * both a and b.
	 */
	public static HashMap<String, String> getRuleInDB(int blockMethod, HashMap<String, String> ruleData) throws DataAccessException {
		Criteria blockMethodCriteria = new Criteria(Column.getColumn("ApplicationDetails", "BLOCK_METHOD"), blockMethod, QueryConstants.EQUAL);
		if(blockMethod == 1) {
			Criteria pathCriteria = new Criteria(Column.getColumn("ApplicationDetails", "EXEC_NAME"), ruleData.get("path"), QueryConstants.EQUAL, false);
			blockMethodCriteria = blockMethodCriteria.and(pathCriteria);
		} else {
			Criteria md5HashCriteria = new Criteria(Column.getColumn("ApplicationDetails", "MD5_HASH"), ruleData.get("md5_hash"), QueryConstants.EQUAL);
			blockMethodCriteria = blockMethodCriteria.and(md5HashCriteria);
			Criteria sha256HashCriteria = new Criteria(Column.getColumn("ApplicationDetails", "SHA256_HASH"), ruleData.get("sha256_hash"), QueryConstants.EQUAL);
			blockMethodCriteria = blockMethodCriteria.and(sha256HashCriteria);
		}
		DataObject dObj = DataAccess.get("ApplicationDetails", blockMethodCriteria);
		if(dObj != null && !dObj.isEmpty()) {
			Row row = dObj.getFirstRow("ApplicationDetails");
			return constructAppDetailsHashMap(row);
		} else {
			return null;
		}
	}

	/**
	 * Lists applications of one block method that are not already in existingAppList, for picking
	 * more apps into a policy. When alphabet is not "all" (any case), names must start with it.
	 * Result is {"app_list":[{app_name, app_version, app_id}]}, with every value a string.
	 */
	public static JSONObject getApplicationListInDB(Long[] existingAppList, int blockMethod, String alphabet) throws DataAccessException, JSONException {
		JSONObject resultJson = new JSONObject();
		JSONArray apps = new JSONArray();
		SelectQuery query = new SelectQueryImpl(new Table("ApplicationDetails"));
		query.addSelectColumn(Column.getColumn("ApplicationDetails", "APP_ID"));
		query.addSelectColumn(Column.getColumn("ApplicationDetails", "APP_VERSION"));
		query.addSelectColumn(Column.getColumn("ApplicationDetails", "APP_NAME"));
		Criteria appIDCriteria = new Criteria(Column.getColumn("ApplicationDetails", "APP_ID"), existingAppList, QueryConstants.NOT_IN);
		Criteria blockMethodCriteria = new Criteria(Column.getColumn("ApplicationDetails", "BLOCK_METHOD"), blockMethod, QueryConstants.EQUAL);
		Criteria criteria = appIDCriteria.and(blockMethodCriteria);
		// The alphabet argument must be non-null; the "all" check calls a method on it.
		if(!alphabet.equalsIgnoreCase("all")) {
			criteria = criteria.and(new Criteria(Column.getColumn("ApplicationDetails", "APP_NAME"), alphabet, QueryConstants.STARTS_WITH, false));
		}
		query.setCriteria(criteria);
		DataObject dObj = DataAccess.get(query);
		if(dObj != null && !dObj.isEmpty()) {
			Iterator<Row> rowIterator = dObj.getRows("ApplicationDetails");
			while(rowIterator.hasNext()) {
				Row row = rowIterator.next();
				JSONObject app = new JSONObject();
				app.put("app_name", row.get("APP_NAME").toString());
				app.put("app_version", row.get("APP_VERSION").toString());
				app.put("app_id", row.get("APP_ID").toString());
				apps.put(app);
			}
		}
		resultJson.put("app_list", apps);
		return resultJson;
	}
	
	/**
	 * Returns full details, in the nested JSON shape, for the given application IDs under "apps".
	 * IDs that do not exist are simply absent from the result.
	 */
	public static JSONObject getApplicationDetailsInDB(Long[] selectedAppList) throws DataAccessException, JSONException {
		JSONObject resultJson = new JSONObject();
		JSONArray apps = new JSONArray();
		Criteria appIDCriteria = new Criteria(Column.getColumn("ApplicationDetails", "APP_ID"), selectedAppList, QueryConstants.IN);
		DataObject dObj = DataAccess.get("ApplicationDetails", appIDCriteria);
		if(dObj != null && !dObj.isEmpty()) {
			Iterator<Row> rowIterator = dObj.getRows("ApplicationDetails");
			while(rowIterator.hasNext()) {
				Row row = rowIterator.next();
				JSONObject app = constructAppDetailsJson(constructAppDetailsHashMap(row));
				apps.put(app);
			}
		}
		resultJson.put("apps", apps);
		return resultJson;
	}

	/**
	 * Finds the collections whose policies include any of the given applications, so that the
	 * caller knows which configurations an app change touches. Returns an empty list, never null,
	 * when no policy uses them.
	 */
	public static ArrayList<Long> getAffectedCollectionIds(Long[] appIDs) throws DataAccessException {
		SelectQuery query = new SelectQueryImpl(new Table("ApplicationDetails"));
		query.addJoin(new Join("ApplicationDetails", "PolicyToApplicationRel", new String[] { "APP_ID" }, new String[] { "APP_ID" }, Join.INNER_JOIN));
		query.addJoin(new Join("PolicyToApplicationRel", "CfgDataToCollection", new String[] { "POLICY_ID" }, new String[] { "CONFIG_DATA_ID" }, Join.INNER_JOIN));
		query.addSelectColumn(Column.getColumn("CfgDataToCollection", "COLLECTION_ID"));
		query.addSelectColumn(Column.getColumn("CfgDataToCollection", "CONFIG_DATA_ID"));
		query.setCriteria(new Criteria(Column.getColumn("ApplicationDetails", "APP_ID"), appIDs, QueryConstants.IN));
		DataObject dataObject = DataAccess.get(query);
		if (dataObject != null && !dataObject.isEmpty()) {
			ArrayList<Long> affectedCollections = new ArrayList<>();
			Iterator<Row> rowIterator = dataObject.getRows("CfgDataToCollection");
			while(rowIterator.hasNext()) {
				Row row = rowIterator.next();
				Long collID = Long.parseLong(row.get("COLLECTION_ID").toString());
				affectedCollections.add(collID);
			}
			return affectedCollections;
		} else {
			return new ArrayList<>();
		}
	}

	/**
	 * Returns the policy's added and last-modified times, formatted by Utils.getEventTime, under
	 * "addedTime" and "modifiedTime". The map is empty when the policy is missing.
	 */
	public static HashMap<String, String> getPolicyDetails(Long policyID) throws DataAccessException {
		HashMap<String, String> policyDetails = new HashMap<>();
		Criteria criteria = new Criteria(Column.getColumn("PolicyDetails", "POLICY_ID"), policyID, QueryConstants.EQUAL);
		DataObject dataObject = DataAccess.get("PolicyDetails", criteria);
		if (dataObject != null && !dataObject.isEmpty()) {
			Row row = dataObject.getFirstRow("PolicyDetails");
			// The casts need both columns to come back as Long values.
			Long addedTime = (Long) row.get("ADDED_TIME");
			Long lastModifiedTime = (Long) row.get("LAST_MODIFIED_TIME");
			policyDetails.put("addedTime", Utils.getEventTime(addedTime));
			policyDetails.put("modifiedTime", Utils.getEventTime(lastModifiedTime));
		}
		return policyDetails;
	}
	
	/**
	 * Deletes one policy row and then its configuration through ConfigurationUtil. It returns the
	 * custom group the configuration targeted, or -1 when it had none.
	 */
	public static Long deletePolicy(Long policyID, String loginName) throws Exception {
		Long collectionID = null;
		// The collection is looked up first because the configuration delete and the group lookup
		// both need it.
		collectionID = getCollectionId(policyID);
		Criteria policyCriteria = new Criteria(Column.getColumn("PolicyDetails", "POLICY_ID"), policyID, QueryConstants.EQUAL);
		DataAccess.delete("PolicyDetails", policyCriteria);
		logger.log(Level.INFO, "Successfully deleted the policy :"+ policyID);
		// The group is read from the filter tables after the policy row is removed; this lookup
		// does not go through PolicyDetails.
		Long customGroupID = getCustomGroupId(collectionID);
		ConfigurationUtil.getInstance().deleteConfiguration(collectionID, loginName);
		logger.log(Level.INFO, "Successfully deleted the configuration for the policy :"+ policyID);
		return customGroupID;
	}
	
	/**
	 * Deletes each policy in the array in turn and returns the raw list of their custom group IDs,
	 * with -1 for policies that had none. The group ID is added to the list before the existence
	 * check, and each delete happens inside the loop. So if a later ID has no policy row, the
	 * exception leaves the earlier policies already deleted.
	 */
	public static ArrayList deletePolicy(JSONArray policyIDs) throws Exception {
		Long policyID = -1L;
		ArrayList customGroupIDs = new ArrayList();
		for(int i=0; i < policyIDs.length(); i++) {
			policyID = policyIDs.getLong(i);
			String loginName = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginName();
            // Falls back to the system user name when no login name is available, so the
            // configuration delete is always given a user.
            loginName = Optional.ofNullable(loginName).orElse(EventConstant.DC_SYSTEM_USER);
			Long collectionID = getCollectionId(policyID);
			customGroupIDs.add(getCustomGroupId(collectionID));
			SelectQuery query = new SelectQueryImpl(Table.getTable("PolicyDetails"));
			Criteria policyCriteria = new Criteria(Column.getColumn("PolicyDetails", "POLICY_ID"), policyID, QueryConstants.EQUAL);				
	    	query.setCriteria(policyCriteria);
	    	query.addSelectColumn(new Column("PolicyDetails","POLICY_ID"));
	    	DataObject dobj = DataAccess.get(query);
	    	// A missing policy row is reported as an unauthorized API error, so the caller sees a
	    	// 401 status rather than a not-found result.
	    	if (dobj.isEmpty()) {
	    		throw new DCAPIException(Response.Status.UNAUTHORIZED, DCAPIErrorCodes.UAC_UNAUTHORIZED, "dc.rest.authentication.unauthorized", new String[0]);
	    	}
			DataAccess.delete("PolicyDetails", policyCriteria);
			ConfigurationUtil.getInstance().deleteConfiguration(collectionID, loginName);
		}
		return customGroupIDs;
	}

	/**
	 * Inserts the policy row for a new configuration. POLICY_ID is set to the configuration's ID
	 * holder so the two rows share one ID. The session must hold USER_ID, which is parsed from its
	 * string form and used as both adding and modifying user. Added and modified times each come
	 * from their own clock read. APP_COUNT is not set here.
	 */
	public static Long createPolicy(UniqueValueHolder configDataId, String description, HttpServletRequest request) throws DataAccessException {
		HttpSession session = request.getSession();
		Long userID = Long.parseLong(session.getAttribute("USER_ID").toString());
		Row policyDetailsRow = new Row("PolicyDetails");
    	policyDetailsRow.set("POLICY_ID", configDataId);
    	policyDetailsRow.set("ADDED_USER_ID", userID);
    	policyDetailsRow.set("ADDED_TIME", System.currentTimeMillis());
    	policyDetailsRow.set("LAST_MODIFIED_TIME", System.currentTimeMillis());
    	policyDetailsRow.set("LAST_MODIFIED_USER_ID", userID);
    	policyDetailsRow.set("REMARKS", description);
    	DataObject dObj = null;
    	dObj = DataAccess.constructDataObject();
    	dObj.addRow(policyDetailsRow);
    	DataAccess.add(dObj);
		// The ID is read back from the row after DataAccess.add, so the stored value is parsed
		// rather than the holder passed in.
		return Long.parseLong(policyDetailsRow.get("POLICY_ID").toString());
	}	
	
	/**
	 * Updates the remarks and the last-modified stamp of an existing policy. When the policy row
	 * is missing, it writes nothing and reports nothing.
	 */
	public static void updatePolicyDetails(Long policyID, String remarks, HttpServletRequest request) throws DataAccessException, SyMException {
		Long userID = Long.parseLong(request.getSession().getAttribute("USER_ID").toString());
		Criteria policyCriteria = new Criteria(Column.getColumn("PolicyDetails","POLICY_ID"), policyID, QueryConstants.EQUAL);
		DataObject policyDetailsDO = DataAccess.get("PolicyDetails", policyCriteria);
		if(policyDetailsDO != null && !policyDetailsDO.isEmpty()) {
			Row policyRow = policyDetailsDO.getFirstRow("PolicyDetails");
			policyRow.set("REMARKS", remarks);
			policyRow.set("LAST_MODIFIED_TIME", System.currentTimeMillis());
			policyRow.set("LAST_MODIFIED_USER_ID", userID);
			policyDetailsDO.updateRow(policyRow);
			DataAccess.update(policyDetailsDO);
		}
	}
	
	/**
	 * Links applications to a policy and raises its stored APP_COUNT. existingAppIds are IDs of
	 * stored applications that only need a relation row. newApps are JSON app definitions that get
	 * a new ApplicationDetails row and then a relation row. Each object in newApps needs app_name,
	 * app_version, block_method and both last-modified fields, plus path_rule_data for method 1 or
	 * hash_rule_data otherwise.
	 */
	public static void addApplicationsToPolicy(Long policyId, JSONArray existingAppIds, JSONArray newApps, HttpServletRequest request) throws SyMException, JSONException, DataAccessException {
		Long userID = Long.parseLong(request.getSession().getAttribute("USER_ID").toString());
		if(existingAppIds.length() > 0) {
			// All relation rows for existing apps go into one DataObject, so they are added in a
			// single call.
			DataObject policyToAppRelDataObj = DataAccess.constructDataObject();
			for(int i = 0; i < existingAppIds.length(); i++) {
				Long appId = existingAppIds.getLong(i);
				policyToAppRelDataObj.addRow(createPolicyToAppRelRow(policyId, appId));
			}
			DataAccess.add(policyToAppRelDataObj);
		}
		if(newApps.length() > 0) {
			DataObject appDetailsDataObj = DataAccess.constructDataObject();
			DataObject policyAppRelDataObj = DataAccess.constructDataObject();
			for(int i = 0; i < newApps.length(); i++) {
				Row appDetailsRow = new Row("ApplicationDetails");
				JSONObject newApp = newApps.getJSONObject(i);
				String appName = newApp.get("app_name").toString();
				String appVersion = newApp.get("app_version").toString();
				int blockMethod = newApp.getInt("block_method");
				String lastModifiedTime = newApp.get("last_modified_time").toString();
				String lastModifiedTimeinMs = newApp.get("last_modified_time_in_ms").toString();
				appDetailsRow.set("APP_NAME", appName);
				appDetailsRow.set("APP_VERSION", appVersion);
				appDetailsRow.set("BLOCK_METHOD", blockMethod);
				appDetailsRow.set("LAST_MODIFIED_TIME", lastModifiedTime);
				appDetailsRow.set("LAST_MODIFIED_TIME_IN_MS", lastModifiedTimeinMs);
				appDetailsRow.set("ADDED_USER_ID", userID);
				appDetailsRow.set("ADDED_TIME", System.currentTimeMillis());
				appDetailsRow.set("LAST_MODIFIED_USER_ID", userID);
				if (blockMethod == 1) {
					JSONObject pathRuleData = newApp.getJSONObject("path_rule_data");
					String path = pathRuleData.get("path").toString();
					appDetailsRow.set("EXEC_NAME", path);
				} else {
					JSONObject hashRuleData = newApp.getJSONObject("hash_rule_data");
					String execName = hashRuleData.get("exec_name").toString();
					// optLong stores 0 when file_size is absent, whereas the other hash fields
					// throw if missing.
					Long fileSize = hashRuleData.optLong("file_size");
					String md5Hash = hashRuleData.get("md5_hash").toString();
					String sha256Hash = hashRuleData.get("sha256_hash").toString();
					appDetailsRow.set("EXEC_NAME", execName);
					appDetailsRow.set("FILE_SIZE", fileSize);
					appDetailsRow.set("MD5_HASH", md5Hash);
					appDetailsRow.set("SHA256_HASH", sha256Hash);
				}
				appDetailsDataObj.addRow(appDetailsRow);
				// APP_ID is still a UniqueValueHolder because the row is not yet stored; the
				// relation row keeps the holder so both rows share the ID once added.
				UniqueValueHolder appId = (UniqueValueHolder) appDetailsRow.get("APP_ID");
				policyAppRelDataObj.addRow(createPolicyToAppRelRow(policyId, appId));
			}
			// Application rows are added before the relation rows so the APP_IDs those relations
			// point to exist when they are inserted.
			DataAccess.add(appDetailsDataObj);
			DataAccess.add(policyAppRelDataObj);
		}
		// The count is incremented rather than recounted. For example, a stored count of 3 with 2
		// existing and 1 new app becomes 6.
		int appCount = getPolicyAppCount(policyId);				
		appCount = appCount + existingAppIds.length() + newApps.length();
		updatePolicyAppCount(policyId, appCount);
	}
	
	/**
	 * Removes the policy's relation rows for the given application IDs; the ApplicationDetails
	 * rows themselves stay. APP_COUNT is lowered by the number of IDs passed. For example, a count
	 * of 5 with two IDs becomes 3.
	 */
	public static void deleteApplicationsFromPolicy(Long policyId, JSONArray deletedApps) throws JSONException, DataAccessException {
		Long[] appIDs = new Long[deletedApps.length()];
		for(int i = 0; i < deletedApps.length(); i++) {
			appIDs[i] = deletedApps.getLong(i);
		} 
		Criteria criteria = new Criteria(Column.getColumn("PolicyToApplicationRel","POLICY_ID"), policyId, QueryConstants.EQUAL);
		// The policy filter is combined with the IN list, so links of the same apps in other
		// policies are kept.
		criteria = criteria.and(Column.getColumn("PolicyToApplicationRel","APP_ID"), appIDs, QueryConstants.IN);
		DataAccess.delete("PolicyToApplicationRel", criteria);
		int appCount = getPolicyAppCount(policyId);
		appCount -= deletedApps.length();
		updatePolicyAppCount(policyId, appCount);
	}
	
	/**
	 * Overwrites stored application rows from JSON and returns every app_id it was given. IDs with
	 * no stored row are skipped silently but still appear in the returned list. Each object must
	 * carry both path_rule_data and hash_rule_data, because both are read before the block method
	 * is checked.
	 */
	public static ArrayList<Long> updateApplications(JSONArray updatedApps, HttpServletRequest request) throws JSONException, DataAccessException, SyMException {
		ArrayList<Long> updatedApplications = new ArrayList<>();
		Long userID = Long.parseLong(request.getSession().getAttribute("USER_ID").toString());
		for(int i = 0; i < updatedApps.length(); i++) {
			JSONObject app = updatedApps.getJSONObject(i);
			Long appID = Long.parseLong(app.get("app_id").toString());
			updatedApplications.add(appID);
			String appName = app.get("app_name").toString();
			int blockMethod = app.getInt("block_method");
			String appVersion = app.get("app_version").toString();
			String lastModifiedTime = app.get("last_modified_time").toString();
			String lastModifiedTimeinMS = app.get("last_modified_time_in_ms").toString();
			JSONObject pathRuleData = app.getJSONObject("path_rule_data");
			JSONObject hashRuleData = app.getJSONObject("hash_rule_data");
			Criteria criteria = new Criteria(Column.getColumn("ApplicationDetails", "APP_ID"), appID, QueryConstants.EQUAL);
			DataObject dObj = DataAccess.get("ApplicationDetails", criteria);
			if(dObj != null && !dObj.isEmpty()) {
				Row appDetailsRow = dObj.getFirstRow("ApplicationDetails");
				appDetailsRow.set("APP_NAME", appName);
				appDetailsRow.set("APP_VERSION", appVersion);
				appDetailsRow.set("BLOCK_METHOD", blockMethod);
				appDetailsRow.set("LAST_MODIFIED_TIME", lastModifiedTime);
				appDetailsRow.set("LAST_MODIFIED_TIME_IN_MS", lastModifiedTimeinMS);
				appDetailsRow.set("LAST_MODIFIED_USER_ID", userID);
				// For path rules the hash columns are blanked and FILE_SIZE is set to 0, so a rule
				// switched from hash to path keeps no stale hash values that getRuleInDB could
				// match.
				if(blockMethod == 1) {
					appDetailsRow.set("EXEC_NAME", pathRuleData.get("path").toString());
					appDetailsRow.set("MD5_HASH", "");
					appDetailsRow.set("SHA256_HASH", "");
					appDetailsRow.set("FILE_SIZE", 0);
				} else {
					appDetailsRow.set("EXEC_NAME", hashRuleData.get("exec_name").toString());
					appDetailsRow.set("MD5_HASH", hashRuleData.get("md5_hash").toString());
					appDetailsRow.set("SHA256_HASH", hashRuleData.get("sha256_hash").toString());
					appDetailsRow.set("FILE_SIZE", hashRuleData.get("file_size").toString());
				}
				dObj.updateRow(appDetailsRow);
				DataAccess.update(dObj);
			}
		}
		return updatedApplications;
	}

	/**
	 * Reads APP_COUNT of the policy, or 0 when the policy row is missing. It is called by the add
	 * and delete methods to get the starting value before they adjust it.
	 */
	public static int getPolicyAppCount(Long policyID) throws DataAccessException {
		Criteria policyCriteria = new Criteria(Column.getColumn("PolicyDetails","POLICY_ID"), policyID, QueryConstants.EQUAL);
		DataObject policyDetailsDO = null;
		int appCount = 0;
		policyDetailsDO = DataAccess.get("PolicyDetails", policyCriteria);
		if(policyDetailsDO != null && !policyDetailsDO.isEmpty()) {
			Row policyRow = policyDetailsDO.getFirstRow("PolicyDetails");
			appCount = Integer.parseInt(policyRow.get("APP_COUNT").toString());
		}
		return appCount;
	}
	
	/**
	 * Writes APP_COUNT as given, with no bounds check. When the policy row is missing it writes
	 * nothing.
	 */
	public static void updatePolicyAppCount(Long policyId, int appCount) throws DataAccessException {
		Criteria policyCriteria = new Criteria(Column.getColumn("PolicyDetails","POLICY_ID"), policyId, QueryConstants.EQUAL);
		DataObject policyDetailsDO = DataAccess.get("PolicyDetails", policyCriteria);
		if(policyDetailsDO != null && !policyDetailsDO.isEmpty()) {
			Row policyRow = policyDetailsDO.getFirstRow("PolicyDetails");
			policyRow.set("APP_COUNT", appCount);
			policyDetailsDO.updateRow(policyRow);
			DataAccess.update(policyDetailsDO);
		}
	}
	
	/**
	 * Inserts one relation row for an application that is already stored, in its own add call.
	 */
	public static void mapApplicationToPolicy(Long policyID, Long applicationID) throws DataAccessException {
		Row row = new Row("PolicyToApplicationRel");
		row.set("POLICY_ID", policyID);
		row.set("APP_ID", applicationID);
		DataObject dObj = DataAccess.constructDataObject();
		dObj.addRow(row);
		DataAccess.add(dObj);
	}
	
	/**
	 * Same insert for an application whose ID is still a holder; that application's row needs to
	 * be added first so the reference resolves.
	 */
	public static void mapApplicationToPolicy(Long policyID, UniqueValueHolder applicationID) throws DataAccessException {
		Row row = new Row("PolicyToApplicationRel");
		row.set("POLICY_ID", policyID);
		row.set("APP_ID", applicationID);
		DataObject dObj = DataAccess.constructDataObject();
		dObj.addRow(row);
		DataAccess.add(dObj);
	}
	
	/**
	 * Builds an unsaved relation row so the caller can batch several into one DataObject before a
	 * single add.
	 */
	public static Row createPolicyToAppRelRow(Long policyID, Long appID) {
		Row row = new Row("PolicyToApplicationRel");
		row.set("POLICY_ID", policyID);
		row.set("APP_ID", appID);
		return row;
	}
	
	/**
	 * Holder variant for an application row added in the same batch, as in
	 * addApplicationsToPolicy.
	 */
	public static Row createPolicyToAppRelRow(Long policyID, UniqueValueHolder appID) {
		Row row = new Row("PolicyToApplicationRel");
		row.set("POLICY_ID", policyID);
		row.set("APP_ID", appID);
		return row;
	}
	
	/**
	 * Flattens one ApplicationDetails row into a String map with a fixed key set. Method 1 puts
	 * EXEC_NAME under "path" and blanks the hash keys. Any other method puts it under "exec_name"
	 * with the hashes and size, and leaves "path" blank. Every key is present in both cases, so
	 * constructAppDetailsJson never meets a missing key.
	 */
	public static HashMap<String, String> constructAppDetailsHashMap(Row appDetailsRow) {
		HashMap<String, String> app = new HashMap<>();
		int blockMethod = Integer.parseInt(appDetailsRow.get("BLOCK_METHOD").toString());
		app.put("app_id", appDetailsRow.get("APP_ID").toString());
		app.put("app_name", appDetailsRow.get("APP_NAME").toString());
		app.put("app_version", appDetailsRow.get("APP_VERSION").toString());
		app.put("block_method", appDetailsRow.get("BLOCK_METHOD").toString());
		// LAST_MODIFIED_TIME_IN_MS must be stored as a Long for this cast to work. The stored
		// LAST_MODIFIED_TIME text is not used.
		String lastModified = Utils.getEventTime((Long)appDetailsRow.get("LAST_MODIFIED_TIME_IN_MS"));
		app.put("last_modified_time", lastModified);
		if(blockMethod == 1) {
			app.put("path", appDetailsRow.get("EXEC_NAME").toString());
			app.put("exec_name", "");
			app.put("md5_hash", "");
			app.put("sha256_hash", "");
			app.put("file_size", "0");
		} else {
			app.put("path", "");
			app.put("exec_name", appDetailsRow.get("EXEC_NAME").toString());
			app.put("md5_hash", appDetailsRow.get("MD5_HASH").toString());
			app.put("sha256_hash", appDetailsRow.get("SHA256_HASH").toString());
			app.put("file_size", appDetailsRow.get("FILE_SIZE").toString());
		}
		return app;
	}
	
	/**
	 * Turns the flat map into the API shape: top-level ID, name, version, method and time, plus
	 * path_rule_data and hash_rule_data sub-objects. Both sub-objects are always present; for a
	 * given block method one of them holds only blank values. block_method stays a string here.
	 */
	public static JSONObject constructAppDetailsJson(HashMap<String, String> appDetails) throws JSONException {
		JSONObject app = new JSONObject();
		JSONObject path_rule_data = new JSONObject();
		JSONObject hash_rule_data = new JSONObject();
		app.put("app_id", appDetails.get("app_id"));
		app.put("app_name", appDetails.get("app_name"));
		app.put("app_version", appDetails.get("app_version"));
		app.put("block_method", appDetails.get("block_method"));
		app.put("last_modified_time", appDetails.get("last_modified_time"));
		path_rule_data.put("path", appDetails.get("path"));
		hash_rule_data.put("exec_name", appDetails.get("exec_name"));
		hash_rule_data.put("file_size", appDetails.get("file_size"));
		hash_rule_data.put("md5_hash", appDetails.get("md5_hash"));
		hash_rule_data.put("sha256_hash", appDetails.get("sha256_hash"));

		app.put("path_rule_data", path_rule_data);
		app.put("hash_rule_data", hash_rule_data);
		return app;
	}
	
	/**
	 * Sets apply status back to -1 (yet to apply) for every computer of the policy's group, so
	 * each shows as pending again. APPLIED_TIME becomes the policy's last-modified time. The group
	 * category checked by isAllComputersCG is handled by resetStatusForAllCompCG. Other groups are
	 * expanded into member computers, and each member gets its history row updated, or inserted
	 * when missing.
	 */
	public static void resetStatus(Long policyID, Long customGroupID) throws Exception {
		Long resourceID = 0L;
		Long appliedTime = 0L;
		int status = -1;
		String computerName = "";
		String domainName = "";
		
		if(isAllComputersCG(customGroupID)) {
			resetStatusForAllCompCG(policyID);
		} else {
			appliedTime = getPolicyAppliedTime(policyID);
			SelectQuery query = new SelectQueryImpl(new Table("CustomGroupMemberRel"));
			query.addSelectColumn(Column.getColumn("Resource", "RESOURCE_ID"));
			query.addSelectColumn(Column.getColumn("CustomGroupMemberRel", "MEMBER_RESOURCE_ID"));
			query.addSelectColumn(Column.getColumn("CustomGroupMemberRel", "GROUP_RESOURCE_ID"));
			query.addSelectColumn(Column.getColumn("Resource", "NAME"));
			query.addSelectColumn(Column.getColumn("Resource", "DOMAIN_NETBIOS_NAME"));
			query.addJoin(new Join("CustomGroupMemberRel", "Resource", new String[] { "MEMBER_RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, Join.INNER_JOIN));
			query.setCriteria(new Criteria(Column.getColumn("CustomGroupMemberRel", "GROUP_RESOURCE_ID"), customGroupID, QueryConstants.EQUAL));
			DataObject resourceDO = DataAccess.get(query);
			
			// All history rows of the policy are loaded once, so each member is matched in memory
			// instead of with one query per computer.
			Criteria configDataIDCriteria = new Criteria(Column.getColumn("AppliedConfigHistory","CONFIG_DATA_ID"), policyID, QueryConstants.EQUAL);
			DataObject updatedDO = DataAccess.get("AppliedConfigHistory", configDataIDCriteria);
			DataObject newlyAddedDO = DataAccess.constructDataObject();
			// An empty but non-null history DataObject still passes this check, in which case
			// every member falls through to the insert branch.
			if(resourceDO != null && !resourceDO.isEmpty() && updatedDO != null) {
				Iterator<Row> rowIterator = resourceDO.getRows("Resource");
				while(rowIterator.hasNext()) {
					Row resourceRow = rowIterator.next();
					resourceID = Long.parseLong(resourceRow.get("RESOURCE_ID").toString());
					computerName = resourceRow.get("NAME").toString();
					domainName = resourceRow.get("DOMAIN_NETBIOS_NAME").toString();
					Criteria criteria = new Criteria(Column.getColumn("AppliedConfigHistory","RESOURCE_ID"), resourceID, QueryConstants.EQUAL);
					// Matching needs both resource ID and computer name to agree, so a computer
					// stored under a different name gets a new row.
					criteria = criteria.and(new Criteria(Column.getColumn("AppliedConfigHistory","COMPUTER_NAME"), computerName, QueryConstants.EQUAL));
					Row existingRow = updatedDO.getRow("AppliedConfigHistory", criteria);
					if(existingRow != null) {
						existingRow.set("APPLIED_TIME", appliedTime);
						existingRow.set("STATUS", status);
						String remarks = getStatusRemarks(status);
						existingRow.set("REMARKS", remarks);
						existingRow.set("REMARKS_EN", remarks);
						updatedDO.updateRow(existingRow);
					} else {
						Row newRow = new Row("AppliedConfigHistory");
						newRow.set("RESOURCE_ID", resourceID);
						newRow.set("CONFIG_DATA_ID", policyID);
						newRow.set("APPLIED_TIME", appliedTime);
						newRow.set("STATUS", status);
						newRow.set("COMPUTER_NAME", computerName);
						newRow.set("COMPUTER_DOMAIN_NAME", domainName);
						String remarks = getStatusRemarks(status);
						newRow.set("REMARKS", remarks);
						newRow.set("REMARKS_EN", remarks);
						newlyAddedDO.addRow(newRow);
					}
				}
				// Updates are written before inserts, each in one call for the whole group.
				DataAccess.update(updatedDO);
				DataAccess.add(newlyAddedDO);
			}
		}
	}

	/**
	 * Resets only the history rows that already exist for the policy; computers with no row get
	 * none. The status and applied-time rules are the same as in resetStatus.
	 */
	public static void resetStatusForAllCompCG(Long policyID) throws Exception {
		Long appliedTime = getPolicyAppliedTime(policyID);
		int status = -1;
		SelectQuery query = new SelectQueryImpl(new Table("AppliedConfigHistory"));
		query.addSelectColumn(Column.getColumn("AppliedConfigHistory", "RESOURCE_ID"));
		query.addSelectColumn(Column.getColumn("AppliedConfigHistory", "HISTORY_ID"));
		query.setCriteria(new Criteria(Column.getColumn("AppliedConfigHistory", "CONFIG_DATA_ID"), policyID, QueryConstants.EQUAL));
		DataObject dataObject = DataAccess.get(query);
		if(dataObject != null && !dataObject.isEmpty()) {
			Iterator<Row> rowIterator = dataObject.getRows("AppliedConfigHistory");
			while(rowIterator.hasNext()) {
				Row existingRow = rowIterator.next();
				existingRow.set("APPLIED_TIME", appliedTime);
				existingRow.set("STATUS", status);
				String remarks = getStatusRemarks(status);
				existingRow.set("REMARKS", remarks);
				existingRow.set("REMARKS_EN", remarks);
				dataObject.updateRow(existingRow);
			}
			DataAccess.update(dataObject);
		}
	}

	/**
	 * True only when the group's row has GROUP_CATEGORY 10. A missing group gives false.
	 */
	public static boolean isAllComputersCG(Long customGroupId) throws DataAccessException {
		Criteria criteria = new Criteria(Column.getColumn("CustomGroup", "RESOURCE_ID"), customGroupId, QueryConstants.EQUAL);
		criteria = criteria.and(Column.getColumn("CustomGroup", "GROUP_CATEGORY"), 10, QueryConstants.EQUAL);
		DataObject dObj = DataAccess.get("CustomGroup", criteria);
		if(dObj != null && !dObj.isEmpty()) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Returns the policy's LAST_MODIFIED_TIME as the time it counts as applied, or -1 when the
	 * policy row is missing. updateBlockExeStatus treats that -1 as "no such policy".
	 */
	public static long getPolicyAppliedTime(Long policyID) throws DataAccessException {
		Long appliedTime = -1L;
		SelectQuery policyQuery = new SelectQueryImpl(new Table("PolicyDetails"));
		policyQuery.addSelectColumn(Column.getColumn("PolicyDetails", "POLICY_ID"));
		policyQuery.addSelectColumn(Column.getColumn("PolicyDetails", "LAST_MODIFIED_TIME"));
		policyQuery.setCriteria(new Criteria(Column.getColumn("PolicyDetails", "POLICY_ID"), policyID, QueryConstants.EQUAL));
		DataObject policyDO = DataAccess.get(policyQuery);
		if(policyDO != null && !policyDO.isEmpty()) {
			Row policyRow = policyDO.getFirstRow("PolicyDetails");
			appliedTime = Long.parseLong(policyRow.get("LAST_MODIFIED_TIME").toString());
		}
		return appliedTime;
	}

	/**
	 * Records a status report sent as a JSON string: one computer, one status and a list of
	 * configuration IDs in CONFIG_DATA_ID. For each ID it updates the AppliedConfigHistory row for
	 * that computer, or inserts one when the policy exists. It then adds or updates the matching
	 * UpdatedConfigHistory entry. A payload without CONFIG_DATA_ID is ignored.
	 */
	public static void updateBlockExeStatus(String jsonString) throws Exception {
		logger.log(Level.INFO, "Going to update status for : "+jsonString.toString());
		JSONObject statusJSON = new JSONObject(jsonString);
		if (statusJSON.has("CONFIG_DATA_ID")) {
			JSONArray configDataArray = statusJSON.getJSONArray("CONFIG_DATA_ID");
			Long agentAppliedTime = statusJSON.optLong("AGENT_APPLIED_TIME") * 1000;  // seconds to ms
			String computerName = statusJSON.get("COMPUTER_NAME").toString();
			// The parsed or read value is discarded; the call only makes a missing or non-numeric
			// field fail the whole report with an exception.
			Long.parseLong(statusJSON.get("CUSTOMER_ID").toString());
			statusJSON.get("CUSTOMER_NAME").toString();
			String domainName = statusJSON.get("DOMAIN_NETBIOS_NAME").toString();
			String ipAddress = statusJSON.get("IP_ADDRESS").toString();
			statusJSON.get("MSP_NAME").toString();
			Long resourceID = Long.parseLong(statusJSON.get("RESOURCE_ID").toString());
			int status = statusJSON.getInt("STATUS");
			Long configDataID = -1L;
			// The remark is worked out once, since every ID in the report shares the same status.
			String remarks = getStatusRemarks(status);
			if(configDataArray.length() > 0) {
				for(int i = 0; i < configDataArray.length(); i++) {
					configDataID = configDataArray.getLong(i);
					DataObject dataObject = isStatusRowPresent(resourceID, configDataID);
					Row appliedConfigHistoryRow = null;
					if (dataObject != null && !dataObject.isEmpty()) {
						// An existing row keeps its COMPUTER_NAME, domain and APPLIED_TIME; only
						// status, agent time, IP and remarks change.
						appliedConfigHistoryRow = dataObject.getRow("AppliedConfigHistory");
						appliedConfigHistoryRow.set("STATUS", status);
						appliedConfigHistoryRow.set("AGENT_APPLIED_TIME", agentAppliedTime);
						appliedConfigHistoryRow.set("IP_ADDRESS", ipAddress);
						appliedConfigHistoryRow.set("REMARKS",remarks);
						appliedConfigHistoryRow.set("REMARKS_EN",remarks);
						dataObject.updateRow(appliedConfigHistoryRow);
	        			DataAccess.update(dataObject);
					} else {
						Long appliedTime = getPolicyAppliedTime(configDataID);
						// With no policy row there is nothing to report against, so no history row
						// is created and the row stays null.
						if(appliedTime != -1) {
							appliedConfigHistoryRow = new Row("AppliedConfigHistory");
							appliedConfigHistoryRow.set("RESOURCE_ID", resourceID);
							appliedConfigHistoryRow.set("CONFIG_DATA_ID", configDataID);
							appliedConfigHistoryRow.set("APPLIED_TIME", appliedTime);
							appliedConfigHistoryRow.set("STATUS", status);
							appliedConfigHistoryRow.set("COMPUTER_NAME", computerName);
							appliedConfigHistoryRow.set("COMPUTER_DOMAIN_NAME", domainName);
							appliedConfigHistoryRow.set("IP_ADDRESS", ipAddress);
							appliedConfigHistoryRow.set("AGENT_APPLIED_TIME", agentAppliedTime);
							appliedConfigHistoryRow.set("REMARKS", remarks);
							appliedConfigHistoryRow.set("REMARKS_EN", remarks);
							DataObject dObj = DataAccess.constructDataObject();
							dObj.addRow(appliedConfigHistoryRow);
							DataAccess.add(dObj);
						}
					}
					// Skips the UpdatedConfigHistory step for IDs whose policy no longer exists.
					if (appliedConfigHistoryRow == null) {
						continue;
					}
					Row updatedCfgHistRow = new Row("UpdatedConfigHistory");
					updatedCfgHistRow.set("CONFIG_DATA_ID", configDataID);
					updatedCfgHistRow.set("RESOURCE_ID", resourceID);
					// For a newly added row this is the history ID produced when that row was
					// added.
					updatedCfgHistRow.set("HISTORY_ID", appliedConfigHistoryRow.get("HISTORY_ID"));
					// Add the UpdatedConfigHistory entry if missing, otherwise update it.
					DataObject updatedHistDO = SyMUtil.getPersistence().get("UpdatedConfigHistory",updatedCfgHistRow);
					if (updatedHistDO.isEmpty()) {
						updatedHistDO.addRow(updatedCfgHistRow);
						SyMUtil.getPersistence().add(updatedHistDO);
					} else {
						updatedHistDO.updateRow(updatedCfgHistRow);
						SyMUtil.getPersistence().update(updatedHistDO);
					}
				}
				logger.log(Level.INFO, "Successfully updated the status for : "+computerName+" configDataIDS : "+configDataArray.toString());
			}
		}
	}

	/**
	 * Returns the history DataObject for one computer and configuration, or null when none exists.
	 * Callers then read the row from it; the getFirstRow call here does not change what is
	 * returned.
	 */
	private static DataObject isStatusRowPresent(Long computerID, Long configDataID) throws DataAccessException {
		Criteria computerIDCriteria = new Criteria(Column.getColumn("AppliedConfigHistory", "RESOURCE_ID"), computerID, QueryConstants.EQUAL);
		Criteria configDataIDCriteria = new Criteria(Column.getColumn("AppliedConfigHistory", "CONFIG_DATA_ID"), configDataID, QueryConstants.EQUAL);
		Criteria criteria = computerIDCriteria.and(configDataIDCriteria);
		DataObject dObj = DataAccess.get("AppliedConfigHistory", criteria);
		if(dObj != null && !dObj.isEmpty()) {
			dObj.getFirstRow("AppliedConfigHistory");
			return dObj;
		} else {
			return null;
		}
	}

	/**
	 * Returns the collection of a policy that targets a group with GROUP_CATEGORY 10 and
	 * GROUP_TYPE 1, or -1 when no such policy exists. When several match, only the first
	 * FilterToCollection row is used.
	 */
	public static Long isAllCompCGCollnPresent() throws DataAccessException {
		Long collectionID = -1L;
		SelectQuery query = new SelectQueryImpl(new Table("CustomGroup"));
		query.addSelectColumn(Column.getColumn("CustomGroup", "RESOURCE_ID"));
		query.addSelectColumn(Column.getColumn("FilterToCollection", "FILTER_ID"));
		query.addSelectColumn(Column.getColumn("FilterToCollection", "COLLECTION_ID"));
		query.addJoin(new Join("CustomGroup", "FilterToCustomGroupRel", new String[] { "RESOURCE_ID" }, new String[] { "GROUP_RESOURCE_ID" }, Join.INNER_JOIN));
		query.addJoin(new Join("FilterToCustomGroupRel", "FilterToCollection", new String[] { "FILTER_ID" }, new String[] { "FILTER_ID" }, Join.INNER_JOIN));
		query.addJoin(new Join("FilterToCollection", "CfgDataToCollection", new String[] { "COLLECTION_ID" }, new String[] { "COLLECTION_ID" }, Join.INNER_JOIN));
		query.addJoin(new Join("CfgDataToCollection", "PolicyDetails", new String[] { "CONFIG_DATA_ID" }, new String[] { "POLICY_ID" }, Join.INNER_JOIN));
		Criteria criteria = new Criteria(Column.getColumn("CustomGroup", "GROUP_CATEGORY"), 10, QueryConstants.EQUAL);
		criteria = criteria.and(new Criteria(Column.getColumn("CustomGroup", "GROUP_TYPE"), 1, QueryConstants.EQUAL));
		query.setCriteria(criteria);
		DataObject dObj = DataAccess.get(query);
		if(dObj != null && !dObj.isEmpty()) {
			Row filterToCollectionRow = dObj.getRow("FilterToCollection");
			collectionID = Long.parseLong(filterToCollectionRow.get("COLLECTION_ID").toString());
		}
		return collectionID;
	}

	/**
	 * Turns a status code into its localized remark, stored in both REMARKS and REMARKS_EN. Codes
	 * -1 and any unlisted code, such as 1 or 2, give the yet-to-apply text. 0 and 10 use the
	 * general succeeded and failed texts, and the other listed codes use their own inventory keys.
	 */
	private static String getStatusRemarks(int status) throws Exception {
		switch(status){
		case -1:
			return I18N.getMsg("dc.db.config.status.yet_to_apply");
		case 0:
			return I18N.getMsg("dc.db.config.status.succeeded");
		case 3:
			return I18N.getMsg("dc.inv.STATUS_3");
		case 4:
			return I18N.getMsg("dc.inv.STATUS_4");
		case 5:
			return I18N.getMsg("dc.inv.STATUS_5");
		case 6:
			return I18N.getMsg("dc.inv.STATUS_6");
		case 7:
			return I18N.getMsg("dc.inv.STATUS_7");
		case 8:
			return I18N.getMsg("dc.inv.STATUS_8");
		case 9:
			return I18N.getMsg("dc.inv.STATUS_9");
		case 10:
			return I18N.getMsg("dc.db.config.status.failed");
		case 11:
			return I18N.getMsg("dc.inv.STATUS_11");
		case 12:
			return I18N.getMsg("dc.inv.STATUS_12");
		default:
			return I18N.getMsg("dc.db.config.status.yet_to_apply");
		}
	}
	
	/**
	 * Single-policy wrapper that returns the first group ID found for the policy.
	 */
	public static Long getCustomGroupID(Long policyId) {
		List<Long> policyIDList = Stream.of(policyId).collect(Collectors.toList());
		List<Long> customGroupIDList = getCustomGroupIDList(policyIDList);
		Long customGroupID = customGroupIDList.get(0); 
		return customGroupID;
	}
	
	/**
	 * Extracts the group IDs from getCustomGroupDetails. org.json's toList turns each JSONObject
	 * into a map, so cgId is read from that map and parsed from its string form. Any failure is
	 * logged with the input list and null is returned instead of an exception.
	 */
	public static List<Long> getCustomGroupIDList(List<Long> policyIDList) {
		try {
			JSONArray cgDataArray = getCustomGroupDetails(policyIDList);		
			List<Long> customGroupIDList = cgDataArray.toList().stream()
			        .map
			        (cgData -> ((HashMap)cgData).get("cgId"))
			        .map
			        (cg -> Long.valueOf(String.valueOf(cg)))
			        .collect(Collectors.toList());
			return customGroupIDList;
		} catch (Exception e) {
			logger.log(Level.SEVERE,"Exception while retrieving custom group ID list for policy ID list inputs {0}",policyIDList);		
			logger.log(Level.SEVERE,"Exception trace while retrieving associated customgroupID list",e);
			return null;
		}
	}
	
	/**
	 * Builds the scope setting used when block-executable queries are limited to what the customer
	 * may see. Sharing of computer groups, higher-technician sharing and technician sharing are
	 * enabled, and user-group sharing is disabled. Group type 1 and categories 1, 5 and 10 are
	 * supported, which includes category 10, the one handled separately above.
	 */
	public static CGFeatureLevelSetting getBlockExeCGSetting(Long customerID) {
		CGFeatureLevelSetting cgFeatureLevelSetting = new CGFeatureLevelSetting(customerID);
        cgFeatureLevelSetting.setCompCGShareSettingsEnabled(true);
        cgFeatureLevelSetting.setUserCGShareSettingsEnabled(false);
        cgFeatureLevelSetting.setHigherTechShareEnabled(true);
        cgFeatureLevelSetting.setTechCGShareEnabled(true);
        cgFeatureLevelSetting.setSupportedGroupTypes(Arrays.asList(1));
        cgFeatureLevelSetting.setSupportedGroupCategories(Arrays.asList(1, 5, 10));
        return cgFeatureLevelSetting;
	}
}
