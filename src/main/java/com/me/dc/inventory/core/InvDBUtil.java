/*
 * Offers two read helpers over the inventory software table: one loads a single software row
 * together with its managed-software rows, and the other narrows a list of software IDs to those
 * owned by a customer. Both catch and log errors at SEVERE instead of throwing.
 */
package com.me.dc.inventory.core;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class InvDBUtil {

    private static Logger logger = Logger.getLogger("InventoryLog");

    public static DataObject getSoftwareDO(Long softwareID) {
        DataObject dataObject = null;
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("InvSW"));
        Criteria criteria = new Criteria(Column.getColumn("InvSW", "SOFTWARE_ID"), softwareID, QueryConstants.EQUAL);
        // The left join keeps the software row even when it has no InvManagedSW row; the result is
        // null if the fetch fails.
        selectQuery.addJoin(new Join("InvSW", "InvManagedSW", new String[]{"SOFTWARE_ID"}, new String[]{"SOFTWARE_ID"}, Join.LEFT_JOIN));
        selectQuery.addSelectColumn(Column.getColumn(null, "*"));
        selectQuery.setCriteria(criteria);
        try {
            dataObject = SyMUtil.getPersistence().get(selectQuery);
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while fetching softwareDO", ex);
        }
        return dataObject;
    }
    
    /**
     * To filter the provided Software IDs based on the customer ID
     * @param softwareIDList
     * @param customerID
     * @return List of the provided Software IDs that belong to the customer
     */
    public static List<Long> filterSoftwareID(List<Long> softwareIDList, Long customerID){
        // Matches software IDs from the list with IN, then keeps only the customer's rows.
        // Duplicate input IDs come back once, in the order the query returns them.
        Criteria softwareCriterita = new Criteria(Column.getColumn("InvSW", "SOFTWARE_ID"), softwareIDList.toArray(), QueryConstants.IN);
        Criteria customerCriterita = new Criteria(Column.getColumn("InvSW", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL);
         SelectQuery selectQuery=new SelectQueryImpl(Table.getTable("InvSW"));
         selectQuery.addSelectColumn(Column.getColumn("InvSW", "SOFTWARE_ID"));
         selectQuery.setCriteria(softwareCriterita.and(customerCriterita));
         List<Long> filteredSoftwareIDs = new ArrayList<>();
         try {
            // Read-only persistence is used; on failure the list returned holds only the IDs
            // collected before the error, often none.
            DataObject dataObject = SyMUtil.getReadOnlyPersistence().get(selectQuery);
            Iterator iterator = dataObject.getRows("InvSW");
            while(iterator.hasNext()){
                Row row = (Row)iterator.next();
                filteredSoftwareIDs.add((Long)row.get("SOFTWARE_ID"));
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while filtering Software IDs", ex);
        }
        return filteredSoftwareIDs;
    }
}
