/*
 * Checks whether a technician may act on a list of computers. It resolves the user's login, then
 * queries UserResourceMapping joined to Resource for the listed computers that are mapped to that
 * login and belong to the customer. It succeeds only if every listed ID comes back from that
 * query.
 */
package com.me.dc.som.core;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * The computers a technician may act on: those of the customer that are mapped to the user's login
 * (UserResourceMapping).
 */
public class SoMComputerDAOUtil {

    /** Whether every one of the computers is the customer's and mapped to the user; a computer not found (null) is not. */
    public boolean computersAccessibleByUser(List resourceIDs, Long customerID, Long userID) throws Exception {
        // Nothing was asked for, so nothing is refused.
        if (resourceIDs == null || resourceIDs.isEmpty()) {
            return true;
        }
        // A null ID is a computer not found, so it fails the whole check before any query runs.
        if (resourceIDs.contains(null)) {
            return false;
        }
        Long loginID = DMUserHandler.getLoginIdForUserId(userID);
        // Without a login, the user can have no mappings.
        if (loginID == null) {
            return false;
        }
        SelectQuery query = new SelectQueryImpl(Table.getTable("UserResourceMapping"));
        query.addSelectColumn(Column.getColumn("UserResourceMapping", "LOGIN_ID"));
        query.addSelectColumn(Column.getColumn("UserResourceMapping", "RESOURCE_ID"));
        query.addJoin(new Join("UserResourceMapping", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
        // The three conditions are joined with AND, so a mapped computer of another customer
        // returns no row and fails the check.
        Criteria criteria = new Criteria(Column.getColumn("UserResourceMapping", "LOGIN_ID"), loginID, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("UserResourceMapping", "RESOURCE_ID"), resourceIDs.toArray(), QueryConstants.IN))
                .and(new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL));
        query.setCriteria(criteria);
        DataObject dobj = SyMUtil.getPersistence().get(query);
        Set<Long> accessible = new HashSet<>();
        Iterator rows = dobj.getRows("UserResourceMapping");
        while (rows.hasNext()) {
            // IDs are compared as long values, so an Integer 5 in the list matches a Long 5 in a
            // row.
            accessible.add(((Number) ((Row) rows.next()).get("RESOURCE_ID")).longValue());
        }
        for (Object resourceID : resourceIDs) {
            // A single listed ID missing from the result fails the whole list. Duplicate IDs are
            // simply checked again.
            if (!accessible.contains(((Number) resourceID).longValue())) {
                return false;
            }
        }
        return true;
    }
}
