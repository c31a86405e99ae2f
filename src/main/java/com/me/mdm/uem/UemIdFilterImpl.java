/*
 * Narrows a set of resource ids to those whose Resource row has the computer resource type, by
 * running one select query through the persistence layer and reading the ids back. The public
 * method builds the query through the private helper, fetches the matching rows and collects their
 * RESOURCE_ID values.
 */
package com.me.mdm.uem;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.mdm.util.MDMUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class UemIdFilterImpl
{
    protected static Logger LOGGER = Logger.getLogger("MDMModernMgmtLogger");

    /**
     * Returns a new list, never null; any failure, including a null argument that makes the
     * HashSet copy throw, is logged and yields only the ids gathered so far.
     */
    public static List<Long> filterComputerResIdsOnly(Collection<Long> resIDs)
    {
        List<Long> computers = new ArrayList<Long>();
        try {

            LOGGER.log(Level.INFO, "Filtering all resourceIds {0} to computer only resourceIds", resIDs);

            // Copying into a set drops duplicate ids before they reach the IN criterion, so [1, 1,
            // 5] queries for {1, 5}.
            resIDs = new HashSet(resIDs);
            DataObject dataObject = MDMUtil.getPersistence().get(getResourceQuery(resIDs));
            Iterator<Row> rows = dataObject.getRows("Resource");
            while (rows.hasNext()) {
                Row row = rows.next();
                computers.add((Long) row.get("RESOURCE_ID"));
            }

            LOGGER.log(Level.INFO, "Filtered computerResourceIds -> {0} from allResourceIds -> {1} ", new Object[]{computers, resIDs});
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception while finding resource type", ex);
        }
        return computers;
    }

    private static SelectQuery getResourceQuery(Collection<Long> resIDs)
    {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Resource"));
        Column resourceId = new Column("Resource", "RESOURCE_ID");
        // comparator 8 is "in", 0 is "equal"; resource type 121 marks computers
        Criteria resCrit = new Criteria(Column.getColumn("Resource", "RESOURCE_ID"), resIDs.toArray(), QueryConstants.IN);
        Criteria resTypeCrit = new Criteria(Column.getColumn("Resource", "RESOURCE_TYPE"), new Integer(121), QueryConstants.EQUAL);
        // Both conditions must hold: an id missing from Resource, or present with another type, is
        // left out.
        selectQuery.setCriteria(resCrit.and(resTypeCrit));
        selectQuery.addSelectColumn(resourceId);
        return selectQuery;
    }
}
