/*
 * Looks up report column metadata in the CRColumns table and lists the branch offices a login can
 * reach, for use by the inventory view filter handlers. The single-ID lookup returns a JSONObject
 * with tableName, columnName and dataType keys, and getFilterColumnName joins the first two into a
 * "table.column" alias. The list lookup returns Column objects keyed by column ID instead. The
 * branch office lookup picks its join path from the login's scope. Each method catches its own
 * exceptions and returns what it had built so far, so callers get an empty JSON object, map,
 * string or list rather than an exception.
 */
package com.adventnet.sym.server.inventory;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.authentication.DCUserConstants;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class InventoryFilterUtil {

	/**
	 * Shared instance, created lazily on the first getInstance call and returned by every later
	 * call.
	 */
	private static InventoryFilterUtil inventoryFilterUtil = null;
	private Logger logger = Logger.getLogger(this.getClass().getName());

	public static InventoryFilterUtil getInstance() {
		if (inventoryFilterUtil == null) {
			inventoryFilterUtil = new InventoryFilterUtil();
		}
		return inventoryFilterUtil;
	}

	/**
	 * Returns an empty JSONObject when columnID is null, is not a number (Long.valueOf throws and
	 * the exception is caught), or matches no row; otherwise the three keys are filled from the
	 * matching row.
	 */
	public JSONObject getFilterColumnDetails(String columnID) {
		JSONObject columnDetails = new JSONObject();
		try {
			if (columnID != null) {
				SelectQuery Query = new SelectQueryImpl(Table.getTable("CRColumns"));
				Query.addSelectColumn(Column.getColumn("CRColumns", "COLUMN_ID"));
				Query.addSelectColumn(Column.getColumn("CRColumns", "TABLE_NAME_ALIAS"));
				Query.addSelectColumn(Column.getColumn("CRColumns", "COLUMN_NAME_ALIAS"));
				Query.addSelectColumn(Column.getColumn("CRColumns", "DATA_TYPE"));
				Query.setCriteria(new Criteria(Column.getColumn("CRColumns", "COLUMN_ID"), Long.valueOf(columnID), QueryConstants.EQUAL));
				DataObject dataObject = SyMUtil.getPersistence().get(Query);
				if (!dataObject.isEmpty()) {
					// The criteria is an equality on COLUMN_ID, so only the first matching row is
					// read.
					Row R = dataObject.getFirstRow("CRColumns");
					if (R != null) {
						columnDetails.put("tableName", (String) R.get("TABLE_NAME_ALIAS"));
						columnDetails.put("columnName", (String) R.get("COLUMN_NAME_ALIAS"));
						columnDetails.put("dataType", (String) R.get("DATA_TYPE"));
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return columnDetails;
	}
	
	/**
	 * Batch form of the lookup, using one IN query for all the IDs; an ID with no row is simply
	 * missing from the map. An empty list returns an empty map without running a query. A null
	 * list makes isEmpty throw, and that exception is caught and logged.
	 */
	public HashMap<Long, Column> getFilterColumnDetails(ArrayList<Long> columnIDList) {
		HashMap<Long, Column> columnDetails = new HashMap<Long, Column>();
		try {
			if (!columnIDList.isEmpty()) {
				SelectQuery query = new SelectQueryImpl(Table.getTable("CRColumns"));
				query.addSelectColumn(Column.getColumn("CRColumns", "COLUMN_ID"));
				query.addSelectColumn(Column.getColumn("CRColumns", "TABLE_NAME_ALIAS"));
				query.addSelectColumn(Column.getColumn("CRColumns", "COLUMN_NAME_ALIAS"));
				query.addSelectColumn(Column.getColumn("CRColumns", "DATA_TYPE"));
				query.setCriteria(new Criteria(Column.getColumn("CRColumns", "COLUMN_ID"), columnIDList.toArray(), QueryConstants.IN));
				DataObject dataObject = SyMUtil.getPersistence().get(query);
				if (!dataObject.isEmpty()) {
					Iterator itr = dataObject.getRows("CRColumns");
					int i=0;
					while (itr.hasNext()) {
						Row r = (Row) itr.next();
						long columnID = (Long) r.get("COLUMN_ID");
						String tableName = (String) r.get("TABLE_NAME_ALIAS");
						String columnName = (String) r.get("COLUMN_NAME_ALIAS");
						// Each map value carries the table alias, the column alias and the data
						// type together in one Column.
						Column column = new Column(tableName, columnName);
						column.setDataType((String) r.get("DATA_TYPE"));
						columnDetails.put(columnID, column);
						i++;
					}
				}
			}
		} catch (Exception e) {
			this.logger.log(Level.SEVERE, "Exception when fetching columns details : {0}", e);
		}
		return columnDetails;
	}

	/**
	 * Returns "" unless both tableName and columnName are present and non-null; for example
	 * {"tableName":"ResourceIPRel","columnName":"INV_IP_ADDRESS"} gives
	 * "ResourceIPRel.INV_IP_ADDRESS".
	 */
	public String getFilterColumnName(JSONObject columnDetails) {
		String columnAlias="";
		try {
			if(!columnDetails.isNull("tableName") && !columnDetails.isNull("columnName")) {
				columnAlias = columnDetails.get("tableName").toString()+"."+columnDetails.get("columnName").toString();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return columnAlias;
	}
	
	/**
	 * The login's scope decides the join. RO-mapped logins reach branches through
	 * UserRemoteOfficeMapping. CG-mapped logins reach them through branch member resources that
	 * UserResourceMapping maps to the login. Any other scope adds no join and no criteria, so
	 * every branch office row is returned.
	 */
	public ArrayList getBranchIDsInUserScope(Long loginID) {
		ArrayList<Long> branchIDList = new ArrayList();
		try {
			SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("BranchOfficeDetails"));
			Long userScope = DMUserHandler.getLoginScope(loginID);
			Join join;
			Join branchMemberJoin;
			Criteria criteria;
			if (userScope.equals(DCUserConstants.RO_MAPPED_USER)) {
				join = new Join("BranchOfficeDetails", "UserRemoteOfficeMapping", new String[] { "BRANCH_OFFICE_ID" }, new String[] { "BRANCH_OFFICE_ID" }, Join.INNER_JOIN);
				sq.addJoin(join);
				sq.addSelectColumn(Column.getColumn("UserRemoteOfficeMapping", "LOGIN_ID"));
				sq.addSelectColumn(Column.getColumn("UserRemoteOfficeMapping", "BRANCH_OFFICE_ID"));
				criteria = new Criteria(Column.getColumn("UserRemoteOfficeMapping", "LOGIN_ID"),loginID, QueryConstants.EQUAL);
				sq.setCriteria(criteria);
			} else if (userScope.equals(DCUserConstants.CG_MAPPED_USER)) {
				join = new Join("BranchOfficeDetails", "BranchMemberResourceRel", new String[] { "BRANCH_OFFICE_ID" }, new String[] { "BRANCH_OFFICE_ID" }, Join.INNER_JOIN);
				branchMemberJoin = new Join("BranchMemberResourceRel", "UserResourceMapping", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, Join.INNER_JOIN);
				sq.addJoin(join);
				sq.addJoin(branchMemberJoin);
				sq.addSelectColumn(Column.getColumn("UserResourceMapping", "LOGIN_ID"));
				sq.addSelectColumn(Column.getColumn("UserResourceMapping", "RESOURCE_ID"));
				sq.addSelectColumn(Column.getColumn("BranchMemberResourceRel", "RESOURCE_ID"));
				sq.addSelectColumn(Column.getColumn("BranchMemberResourceRel", "BRANCH_OFFICE_ID"));
				criteria = new Criteria(Column.getColumn("UserResourceMapping", "LOGIN_ID"), loginID, QueryConstants.EQUAL);
				sq.setCriteria(criteria);
				// Without this, a branch with several resources mapped to the same login would
				// come back once for each resource.
				sq.setDistinct(Boolean.TRUE);
			}
			sq.addSelectColumn(Column.getColumn("BranchOfficeDetails", "BRANCH_OFFICE_ID"));
			sq.addSelectColumn(Column.getColumn("BranchOfficeDetails", "BRANCH_OFFICE_NAME"));
			DataObject branOffDo = SyMUtil.getPersistence().get(sq);
			// With no rows, or no BranchOfficeDetails table in the result, the list is returned
			// empty.
			if (branOffDo.isEmpty() || !branOffDo.containsTable("BranchOfficeDetails")){
				return branchIDList;
			}
			Iterator iterator = branOffDo.getRows("BranchOfficeDetails");
			while (iterator.hasNext()) {
				Row row = (Row) iterator.next();
				Long branchID = (Long) row.get("BRANCH_OFFICE_ID");
				branchIDList.add(branchID);
			}
		} catch (Exception e) {
			// After a failure, the IDs gathered so far are returned, which may be none.
			this.logger.log(Level.WARNING, "Error in getting the RO list of user IDs", e);
		}
		return branchIDList;
	}
}
