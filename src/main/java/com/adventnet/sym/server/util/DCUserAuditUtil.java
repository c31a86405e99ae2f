/*
 * Looks up the owner of a collection or a task by querying a mapping table joined to the AaaUser
 * or AaaLogin table through the persistence handle from SyMUtil. Each lookup builds a select query
 * with an inner join and an equality filter on the given ID, fetches a DataObject and reads one
 * column from the joined user or login row. Any exception is printed and swallowed, so callers get
 * a default value ("NotAvailable" or 0L) rather than an error. One shared instance is handed out
 * by getInstance.
 */
package com.adventnet.sym.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

public class DCUserAuditUtil extends DCUserAuditUtilCore {

	/**
	 * Shared instance, null until the first getInstance call.
	 */
	private static DCUserAuditUtil userAuditUtil = null;
	String className = DCUserAuditUtil.class.getName();

	public static DCUserAuditUtil getInstance() {
		// Created lazily on the first call; later calls return the same object.
		if (userAuditUtil == null) {
			userAuditUtil = new DCUserAuditUtil();
		}
		return userAuditUtil;
	}

	/**
	 * @DESC This method returns the Owner entity of Collection
	 *       <p>
	 *
	 * @RELATIONSHIP - DCUsersCollectionMapping
	 *
	 * @INPUT - Long collectionID
	 *
	 * @OUTPUT - String ownerName
	 *
	 * @EXCEPTION - NONE
	 */
	public String getOwnerForCollection(final Long collectionID) {
		// Returned unchanged when no mapping row matches, the join finds no user, or the query
		// throws.
		String ownerName = "NotAvailable";
		try {
			final SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("DCUsersCollectionMapping"));
			// The inner join drops a mapping whose DC_USER_ID has no matching AaaUser USER_ID, so
			// such a collection yields the default name.
			selectQuery.addJoin(new Join("DCUsersCollectionMapping", "AaaUser", new String[] { "DC_USER_ID" }, new String[] { "USER_ID" }, Join.INNER_JOIN));
			selectQuery.addSelectColumn(Column.getColumn("DCUsersCollectionMapping", "*"));
			selectQuery.addSelectColumn(Column.getColumn("AaaUser", "*"));
			selectQuery.setCriteria(new Criteria(Column.getColumn("DCUsersCollectionMapping", "COLLECTION_ID"), collectionID, QueryConstants.EQUAL));
			final DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
			if (!dataObject.isEmpty()) {
				// The owner name is the AaaUser FIRST_NAME, not a login name.
				final Row loginRow = dataObject.getRow("AaaUser");
				ownerName = (String) loginRow.get("FIRST_NAME");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ownerName;
	}

	/**
	 * @DESC This method returns the Owner entity of Collection
	 *       <p>
	 *
	 * @RELATIONSHIP - DCUsersCollectionMapping
	 *
	 * @INPUT - Long collectionID
	 *
	 * @OUTPUT - Long userId
	 *
	 * @EXCEPTION - NONE
	 */
	public Long getUserIdForCollection(final Long collectionID) {
		// 0L stands for both "no owner found" and "lookup failed", so callers cannot tell these
		// apart.
		Long userId = 0L;
		try {
			final SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("DCUsersCollectionMapping"));
			selectQuery.addJoin(new Join("DCUsersCollectionMapping", "AaaUser", new String[] { "DC_USER_ID" }, new String[] { "USER_ID" }, Join.INNER_JOIN));
			selectQuery.addSelectColumn(Column.getColumn("DCUsersCollectionMapping", "*"));
			selectQuery.addSelectColumn(Column.getColumn("AaaUser", "*"));
			selectQuery.setCriteria(new Criteria(Column.getColumn("DCUsersCollectionMapping", "COLLECTION_ID"), collectionID, QueryConstants.EQUAL));
			final DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
			if (!dataObject.isEmpty()) {
				final Row loginRow = dataObject.getRow("AaaUser");
				// Through the join, this USER_ID equals the mapping's DC_USER_ID.
				userId = (Long) loginRow.get("USER_ID");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return userId;
	}

	/**
	 * @DESC This method returns the login ID of the Owner of Collection
	 *       <p>
	 *
	 * @RELATIONSHIP - DCUsersCollectionMapping
	 *
	 * @INPUT - Long collectionID
	 *
	 * @OUTPUT - Long loginID
	 *
	 * @EXCEPTION - NONE
	 */
	public Long getOwnerLoginIDForCollection(final Long collectionID) {
		Long techLoginID = 0L;
		try {
			final Table baseTable = Table.getTable("DCUsersCollectionMapping");
			final SelectQuery query = new SelectQueryImpl(baseTable);
			// Joins AaaLogin rather than AaaUser, so the result is a LOGIN_ID. A user with no
			// AaaLogin row gives 0L.
			final Join aaaLoginJoin = new Join("DCUsersCollectionMapping", "AaaLogin", new String[] { "DC_USER_ID" }, new String[] { "USER_ID" }, Join.INNER_JOIN);
			query.addJoin(aaaLoginJoin);
			final Criteria criteria = new Criteria(Column.getColumn("DCUsersCollectionMapping", "COLLECTION_ID"), collectionID, QueryConstants.EQUAL);
			query.setCriteria(criteria);
			// A column with a null table and "*" selects every column of both joined tables, so
			// the AaaLogin rows are present in the result.
			query.addSelectColumn(new Column(null, "*"));
			final DataObject dobj = SyMUtil.getPersistence().get(query);
			// Without an isEmpty check, the null test on the first AaaLogin row covers the
			// no-match case.
			final Row aaaLoginrow = dobj.getFirstRow("AaaLogin");
			if (aaaLoginrow != null) {
				techLoginID = (Long) aaaLoginrow.get("LOGIN_ID");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return techLoginID;
	}

	/**
	 * @DESC This method returns the Owner of taskId
	 *       <p>
	 *
	 * @RELATIONSHIP - TaskToUserRel
	 *
	 * @INPUT - Long taskId
	 *
	 * @OUTPUT - Long loginID
	 *
	 * @EXCEPTION - NONE
	 */
	public Long getOwnerLoginIDForTask(final Long taskId) {
		Long techLoginID = 0L;
		try {
			final Table baseTable = Table.getTable("TaskToUserRel");
			final SelectQuery query = new SelectQueryImpl(baseTable);
			// The task's USER_ID is matched directly to AaaLogin.USER_ID, with no AaaUser step.
			final Join aaaLoginJoin = new Join("TaskToUserRel", "AaaLogin", new String[] { "USER_ID" }, new String[] { "USER_ID" }, Join.INNER_JOIN);
			query.addJoin(aaaLoginJoin);
			final Criteria criteria = new Criteria(Column.getColumn("TaskToUserRel", "TASK_ID"), taskId, QueryConstants.EQUAL);
			query.setCriteria(criteria);
			query.addSelectColumn(new Column(null, "*"));
			final DataObject dobj = SyMUtil.getPersistence().get(query);
			// An empty result and a missing AaaLogin row both leave the 0L default.
			if (!dobj.isEmpty()) {
				final Row aaaLoginrow = dobj.getFirstRow("AaaLogin");
				if (aaaLoginrow != null) {
					techLoginID = (Long) aaaLoginrow.get("LOGIN_ID");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return techLoginID;
	}

}
