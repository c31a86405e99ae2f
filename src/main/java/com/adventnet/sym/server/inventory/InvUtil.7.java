package com.adventnet.sym.server.inventory;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.util.DCMetaDataUtil;
import com.me.dc.server.factory.SoMApiFactoryProvider;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.logger.SyMLogger;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static helpers for inventory: converting between org.json values and Java collections,
 * registering data files for metadata, counting and listing Macs with 32-bit software, and
 * per-computer alert settings.
 */
public class InvUtil {

	private static Logger logger = Logger.getLogger("InventoryLog");
	private static String sourceClass = "InvUtil";

	/**
	 * Recurses into nested objects and arrays, so the result holds only Maps, Lists and leaf
	 * values. The Hashtable keeps no key order. JSONObject.NULL is stored as that sentinel object
	 * rather than as Java null.
	 */
	public static Map<String, Object> JSONObjectToMap(JSONObject jObject) throws JSONException {
		Map<String, Object> map = new Hashtable<String, Object>();
		Iterator<String> keysItr = jObject.keys();
		while (keysItr.hasNext()) {
			String key = keysItr.next();
			Object value = jObject.get(key);

			if (value instanceof JSONArray) {
				value = JSONArraytoList((JSONArray) value);
			} else if (value instanceof JSONObject) {
				value = JSONObjectToMap((JSONObject) value);
			}
			map.put(key, value);
		}
		return map;
	}

	/**
	 * Element order is kept. Nested arrays become Lists and nested objects become Maps, the
	 * inverse of ListToJSONArray.
	 */
	public static List<Object> JSONArraytoList(JSONArray array) throws JSONException {
		List<Object> list = new ArrayList<Object>();
		for (int i = 0; i < array.length(); i++) {
			Object value = array.get(i);
			if (value instanceof JSONArray) {
				value = JSONArraytoList((JSONArray) value);
			} else if (value instanceof JSONObject) {
				value = JSONObjectToMap((JSONObject) value);
			}
			list.add(value);
		}
		return list;
	}

	public static JSONArray ListToJSONArray(List list) throws JSONException {
		JSONArray jsonArray = new JSONArray();
		for (int i = 0; i < list.size(); i++) {
			Object value = list.get(i);
			if (value instanceof List) {
				value = ListToJSONArray((List) value);
			} else if (value instanceof Map) {
				value = MapToJSONObject((Map) value);
			}
			jsonArray.put(value);
		}
		return jsonArray;
	}

	/**
	 * A null value is dropped, because JSONObject.put with null removes the key. Nested Lists and
	 * Maps are converted recursively.
	 */
	public static JSONObject MapToJSONObject(Map<String, Object> attribMap) throws JSONException {
		JSONObject jsonAttribObject = new JSONObject();
		for (Map.Entry<String, Object> entry : attribMap.entrySet()) {
			String key = entry.getKey();
			Object value = entry.getValue();
			// The List check runs first. Its result is a JSONArray, which the Map check below then
			// leaves alone.
			if (value instanceof List) {
				value = ListToJSONArray((List) value);
			}
			if (value instanceof Map) {
				value = MapToJSONObject((Map) value);
			}
			jsonAttribObject.put(key, value);
		}
		return jsonAttribObject;
	}

	/**
	 * A null customerId updates the master repository for every customer. Otherwise only that
	 * customer is updated. In both branches the repository entry is written before the metadata
	 * that is generated from it.
	 */
	public static void addClientDataFileToMetaData(String schemaName, String fileName, Long customerId) throws SyMException {
		if (customerId == null) {
			SoMApiFactoryProvider.getDcMetaDataAPI().addOrUpdateMasterRepositoryForAllCustomers(schemaName, null, fileName, DCMetaDataUtil.DS_GLOBAL_DATA);
			SoMApiFactoryProvider.getDcMetaDataAPI().generateMasterMetaDataForAllCustomers();
			DCMetaDataUtil.getInstance().generateMetaDataForAllDomains(schemaName, customerId, false, "INVENTORY");
		} else {
			SoMApiFactoryProvider.getDcMetaDataAPI().addOrUpdateMasterRepository(schemaName, null, fileName, DCMetaDataUtil.DS_GLOBAL_DATA, customerId);
			SoMApiFactoryProvider.getDcMetaDataAPI().generateMasterMetaData(customerId);
			DCMetaDataUtil.getInstance().generateMetaDataForAllDomains(schemaName, customerId, true, "INVENTORY");
		}

	}


	/**
	 * Any failure is logged and yields 0, so callers cannot tell an error from "no matching
	 * computers".
	 */
	public static int get32BitSoftwareComputersCount(Long customerID, Long loginID, boolean isDCSystem, String osName) {
		try {

			SelectQueryImpl query = new SelectQueryImpl(Table.getTable("InvComputer"));
			query.addSelectColumn(Column.getColumn("InvComputer", "COMPUTER_ID").count());
			query.addJoin(new Join("InvComputer", "ManagedComputer", new String[] { "COMPUTER_ID" }, new String[] { "RESOURCE_ID" }, 2));
			query.addJoin(new Join("InvComputer", "InvComputerOSRel", new String[] { "COMPUTER_ID" }, new String[] { "COMPUTER_ID" }, 2));
			query.addJoin(new Join("InvComputerOSRel", "InvSW", new String[] { "SOFTWARE_ID" }, new String[] { "SOFTWARE_ID" }, 2));
			query.addJoin(new Join("ManagedComputer", "Resource", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, 2));

			Criteria cQuery = new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerID, 0);
			cQuery = cQuery.and(new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"), 61, 0));

			if (!isDCSystem) {
				query.addJoin(new Join("Resource", "UserResourceMapping", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, 2));
				cQuery = cQuery.and(new Criteria(Column.getColumn("UserResourceMapping", "LOGIN_ID"), loginID, 0));
			}

			// The given OS name is wrapped in '*' wildcards so that it matches anywhere in the
			// software name. With no name, the fixed list of release names below is matched
			// instead.
			if (osName != null) {
				cQuery = cQuery.and(new Criteria(Column.getColumn("InvSW", "SOFTWARE_NAME"), "*" + osName + "*", 2, false));
			} else {
				Criteria subCri = new Criteria(Column.getColumn("InvSW", "SOFTWARE_NAME"), "*Mavericks*", 2, false);
				subCri = subCri.or(new Criteria(Column.getColumn("InvSW", "SOFTWARE_NAME"), "*Yosemite*", 2, false));
				subCri = subCri.or(new Criteria(Column.getColumn("InvSW", "SOFTWARE_NAME"), "*Capitan*", 2, false));
				subCri = subCri.or(new Criteria(Column.getColumn("InvSW", "SOFTWARE_NAME"), "*Sierra*", 2, false));
				subCri = subCri.or(new Criteria(Column.getColumn("InvSW", "SOFTWARE_NAME"), "*Mojave*", 2, false));
				cQuery = cQuery.and(subCri);
			}

			// This derived table has one row per computer, with the number of its installed
			// software rows whose architecture is "32-bit". It is inner-joined on COM_ID, so
			// computers with no such software drop out.
			SelectQueryImpl subQueryInner = new SelectQueryImpl(Table.getTable("InvSWInstalled"));
			subQueryInner.addJoin(new Join("InvSWInstalled", "InvSW", new String[] { "SOFTWARE_ID" }, new String[] { "SOFTWARE_ID" }, 2));
			subQueryInner.addJoin(new Join("InvSWInstalled", "InvSWExtn", new String[] { "SOFTWARE_EXTN_ID" }, new String[] { "SOFTWARE_EXTN_ID" }, 2));
			subQueryInner.addJoin(new Join("InvSWInstalled", "InvComputer", new String[] { "COMPUTER_ID" }, new String[] { "COMPUTER_ID" }, 2));

			if (!isDCSystem) {
				subQueryInner.addJoin(new Join("InvComputer", "UserResourceMapping", new String[] { "COMPUTER_ID" }, new String[] { "RESOURCE_ID" }, 2));
				cQuery = cQuery.and(new Criteria(Column.getColumn("UserResourceMapping", "LOGIN_ID"), loginID, 0));
			}

			subQueryInner.setCriteria(new Criteria(Column.getColumn("InvSWExtn", "ARCHITECTURE"), "32-bit", 0, false));

			// The "COM_ID" alias is the name the outer join below refers to.
			Column comIDcol = Column.getColumn("InvComputer", "COMPUTER_ID", "COM_ID");
			Column distinctID = Column.getColumn("InvSWInstalled", "SOFTWARE_ID");

			Column countCol = distinctID.count();
			countCol.setColumnAlias("SWCountTable.SWCount");

			List groupByCols = new ArrayList<>();
			groupByCols.add(comIDcol);

			GroupByClause groupBy = new GroupByClause(groupByCols);

			subQueryInner.setGroupByClause(groupBy);

			subQueryInner.addSelectColumn(comIDcol);

			subQueryInner.addSelectColumn(countCol);

			DerivedTable derivedTable = new DerivedTable("SWCountTable", subQueryInner);

			query.addJoin(new Join(Table.getTable("InvComputer"), derivedTable, new String[] { "COMPUTER_ID" }, new String[] { "COM_ID" }, 2));

			// This filters on the aliased count from the derived table, not on a real column.
			cQuery = cQuery.and(new Criteria(Column.getColumn("SWCountTable", "SWCountTable.SWCount", "SWCountTable.SWCount"), 1, 4));

			query.setCriteria(cQuery);

			return DBUtil.getRecordCount(query);
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception in getting the Mac");
		}
		return 0;
	}

	

	/**
	 * Returns the distinct LOGIN_IDs of users mapped to qualifying computers. A user mapped to
	 * several computers appears once. On any error the set is logged and returned empty or
	 * partial.
	 */
	public static Set get32BitSoftwareComputersMappedUsers(Long customerID, Criteria dateCri, String osName) {
		Set usersSet = new HashSet();
		RelationalAPI relAPI = RelationalAPI.getInstance();
		Connection con = null;
		DataSet dataSet = null;

		try {
			SelectQueryImpl query = new SelectQueryImpl(Table.getTable("InvComputer"));

			Column countCol = Column.getColumn("InvComputer", "COMPUTER_ID");
			countCol = countCol.count();
			Column userID = Column.getColumn("UserResourceMapping", "LOGIN_ID");
			List groupByCols = new ArrayList<>();
			groupByCols.add(userID);
			GroupByClause groupBy = new GroupByClause(groupByCols);
			query.setGroupByClause(groupBy);
			query.addSelectColumn(userID);
			query.addSelectColumn(countCol);
			query.addJoin(new Join("InvComputer", "ManagedComputer", new String[] { "COMPUTER_ID" }, new String[] { "RESOURCE_ID" }, 2));
			query.addJoin(new Join("InvComputer", "InvComputerOSRel", new String[] { "COMPUTER_ID" }, new String[] { "COMPUTER_ID" }, 2));
			query.addJoin(new Join("InvComputerOSRel", "InvSW", new String[] { "SOFTWARE_ID" }, new String[] { "SOFTWARE_ID" }, 2));
			query.addJoin(new Join("ManagedComputer", "Resource", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, 2));
			query.addJoin(new Join("Resource", "UserResourceMapping", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, 2));

			Criteria cQuery = new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerID, 0);
			cQuery = cQuery.and(new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"), 61, 0));
			// The caller's date criteria are ANDed in unchanged.
			cQuery = cQuery.and(dateCri);

			if (osName != null) {
				cQuery = cQuery.and(new Criteria(Column.getColumn("InvSW", "SOFTWARE_NAME"), "*" + osName + "*", 2, false));
			} else {
				Criteria subCri = new Criteria(Column.getColumn("InvSW", "SOFTWARE_NAME"), "*Mavericks*", 2, false);
				subCri = subCri.or(new Criteria(Column.getColumn("InvSW", "SOFTWARE_NAME"), "*Yosemite*", 2, false));
				subCri = subCri.or(new Criteria(Column.getColumn("InvSW", "SOFTWARE_NAME"), "*Capitan*", 2, false));
				subCri = subCri.or(new Criteria(Column.getColumn("InvSW", "SOFTWARE_NAME"), "*Sierra*", 2, false));
				subCri = subCri.or(new Criteria(Column.getColumn("InvSW", "SOFTWARE_NAME"), "*Mojave*", 2, false));
				cQuery = cQuery.and(subCri);
			}

			SelectQueryImpl subQueryInner = new SelectQueryImpl(Table.getTable("InvSWInstalled"));
			subQueryInner.addJoin(new Join("InvSWInstalled", "InvSWExtn", new String[] { "SOFTWARE_EXTN_ID" }, new String[] { "SOFTWARE_EXTN_ID" }, 2));

			// Three spellings of the architecture value are accepted here, unlike the single
			// "32-bit" used in the count method.
			String[] archStr = { "32Bit", "32-bit", "32" };

			subQueryInner.setCriteria(new Criteria(Column.getColumn("InvSWExtn", "ARCHITECTURE"), archStr, 8, false));

			Column comIDcol = Column.getColumn("InvSWInstalled", "COMPUTER_ID", "COM_ID");

			Column distinctID = Column.getColumn("InvSWInstalled", "SOFTWARE_ID");

			countCol = distinctID.count();
			countCol.setColumnAlias("SWCountTable.SWCount");

			List groupByCols1 = new ArrayList<>();
			groupByCols1.add(comIDcol);

			GroupByClause groupBy1 = new GroupByClause(groupByCols1);

			subQueryInner.setGroupByClause(groupBy1);

			subQueryInner.addSelectColumn(comIDcol);

			subQueryInner.addSelectColumn(countCol);

			// There is no count threshold here. The inner join alone keeps only computers with at
			// least one matching 32-bit row.
			DerivedTable derivedTable = new DerivedTable("SWCountTable", subQueryInner);

			query.addJoin(new Join(Table.getTable("InvComputer"), derivedTable, new String[] { "COMPUTER_ID" }, new String[] { "COM_ID" }, 2));

			query.setCriteria(cQuery);

			con = relAPI.getConnection();
			dataSet = relAPI.executeQuery(query, con);
			while (dataSet.next()) {
				Long loginID = (Long) dataSet.getValue("LOGIN_ID");
				usersSet.add(loginID);
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception in get32BitSoftwareComputersMappedUsers", e);
		} finally {
			// The dataset is closed before the connection it was read through.
			try {
				if (dataSet != null) {
					dataSet.close();
				}

				if (con != null) {
					con.close();
				}
			} catch (Exception ex) {
				logger.log(Level.WARNING, "Exception occurred while closing dataset....", ex);
			}
		}
		return usersSet;
	}
	
	/*
	 * Get AlertType for each Computer.
	 */

		public static Hashtable AuditGenerate(Long resID, int nClassID) {
			// Returns ALERTTYPE 3 when the computer has no setting for this component type. On a
			// DataAccessException the table comes back empty, without the key, so callers must
			// handle that case.
			final String sourceMethod = "AuditGenerate";
			Hashtable hash = new Hashtable();
			SelectQueryImpl gettypevalue = new SelectQueryImpl(Table.getTable("InvComponentAlertSettings"));
			Criteria auditCheck = new Criteria(Column.getColumn("InvComponentAlertSettings", "COMPUTER_ID"), resID, 0);
			auditCheck = auditCheck.and(new Criteria(Column.getColumn("InvComponentAlertSettings", "COMPONENT_TYPE"), nClassID, 0));
			gettypevalue.addSelectColumn(new Column(null, "*"));
			gettypevalue.setCriteria(auditCheck);
			DataObject checkDo = null;
			try {
				checkDo = SyMUtil.getPersistenceLite().get(gettypevalue);
				// Only the first matching row is read.
				Row dotypevalue = checkDo.getRow("InvComponentAlertSettings");
				if (dotypevalue == null) {
					hash.put("ALERTTYPE", 3);
				} else {
					hash.put("ALERTTYPE", dotypevalue.get("ALERT"));
				}
			} catch (DataAccessException ex2) {
				SyMLogger.error(logger, sourceClass, sourceMethod, "Caught exception while generating audit for alert type : ", ex2);
			}
			return hash;
		}
		
		/*
		 * Remove the alert setting entries of the computer for every component type other than 18.
		 */
			public static void RemoveAuditEntry(Long resID){
			// Failures are only logged; the caller is not told whether anything was deleted.
			final String sourceMethod = "RemoveAuditEntry";
			Criteria removesoftauditcheck = new Criteria(Column.getColumn("InvComponentAlertSettings", "COMPUTER_ID"), resID, 0);
			removesoftauditcheck = removesoftauditcheck.and(new Criteria(Column.getColumn("InvComponentAlertSettings","COMPONENT_TYPE"), 18, 1));
			try{
				DataAccess.delete("InvComponentAlertSettings", removesoftauditcheck);
			}catch (DataAccessException ex2) {
				SyMLogger.error(logger, sourceClass, sourceMethod, "Caught exception while remove audit for alert type : ", ex2);
			}
		}
			
			/**
			 * Returns true only when type-18 rows with ALERT 2 existed for this computer and the
			 * delete was issued. It returns false when no such rows exist or on a
			 * DataAccessException.
			 */
			public static Boolean updateSWListAlert(long resourceID){
				final String sourceMethod = "updateSWListAlert";
				Boolean alertRestricted = false;
				try {
					SelectQueryImpl computerCheck = new SelectQueryImpl(Table.getTable("InvComponentAlertSettings"));
					Criteria aRowCheckCri = new Criteria(Column.getColumn("InvComponentAlertSettings", "COMPONENT_TYPE"), 18, 0);
					aRowCheckCri = aRowCheckCri.and(new Criteria(Column.getColumn("InvComponentAlertSettings", "ALERT"), 2, 0));
					aRowCheckCri = aRowCheckCri.and(new Criteria(Column.getColumn("InvComponentAlertSettings","COMPUTER_ID"), resourceID, 0));
					computerCheck.addSelectColumn(Column.getColumn(null, "*"));
					computerCheck.setCriteria(aRowCheckCri);
					DataObject aDataObject =  DataAccess.get(computerCheck);
					if (aDataObject != null && !(aDataObject.isEmpty())) {
					    // The same criteria are reused, so exactly the rows just found are
					    // deleted.
					    DataAccess.delete("InvComponentAlertSettings", aRowCheckCri);
					    alertRestricted = true;
					}
				} catch (DataAccessException ex1) {
					SyMLogger.error(logger, sourceClass, sourceMethod,"DataAccessException while updating scan parameters : ", ex1);
				}
				return alertRestricted;
			}
			
			/**
			 * Presence is scoped to the customer: the same HW_ID under another customer gives
			 * false. Unlike the other lookups here, DataAccessException is passed to the caller.
			 */
			public static boolean isHWPresent(Long hwId, Long customerId) throws DataAccessException {
				Criteria hwCriteria = new Criteria(Column.getColumn("InvHW", "HW_ID"), hwId, 0);
				hwCriteria = hwCriteria.and(new Criteria(Column.getColumn("InvHW","CUSTOMER_ID"), customerId, 0));
				DataObject hwDO = SyMUtil.getPersistence().get("InvHW", hwCriteria);
				return !hwDO.isEmpty();
			}

	}
