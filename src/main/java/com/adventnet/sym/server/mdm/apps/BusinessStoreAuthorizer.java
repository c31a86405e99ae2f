/*
 * Checks that each business store id in a request belongs to the requesting customer. Ids are
 * parsed into a list of unknowns, and for the business_store_id path param each id found among the
 * customer's stores is struck off. Any id left over raises an APIHTTPException. For any other path
 * param nothing is struck off, so any non-empty id list is rejected.
 */
package com.adventnet.sym.server.mdm.apps;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.dmj.core.IdAuthorizer;
import com.me.mdm.api.error.APIHTTPException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Checks that the business stores named in the path (business_store_id) are the customer's
 * (ManagedBusinessStore, whose BUSINESSSTORE_ID is a Resource of the customer).
 */
public class BusinessStoreAuthorizer implements IdAuthorizer {

    public static Logger logger = Logger.getLogger("MDMAppMgmtLogger");

    @Override
    public void authorize(String customerIDstr, Long userID, String pathParam, List<Object> idList) throws Exception {
        if (idList == null || idList.isEmpty()) {
            logger.log(Level.SEVERE, "Business store id is not set in path param");
            throw new APIHTTPException("ENR00105", new Object[]{"Business store id is not set in path param"});
        }
        List<Long> unknown = new ArrayList<Long>();
        for (Object id : idList) {
            // Whitespace is trimmed, so " 42 " becomes 42L; a non-numeric id throws
            // NumberFormatException rather than the API error.
            unknown.add(Long.valueOf(String.valueOf(id).trim()));
        }
        if ("business_store_id".equals(pathParam)) {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ManagedBusinessStore"));
            selectQuery.addJoin(new Join("ManagedBusinessStore", "Resource", new String[]{"BUSINESSSTORE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
            // The customer id string is parsed here too, and the IN criterion limits the rows to
            // the requested ids.
            selectQuery.setCriteria(new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), Long.valueOf(customerIDstr), QueryConstants.EQUAL)
                    .and(new Criteria(Column.getColumn("ManagedBusinessStore", "BUSINESSSTORE_ID"), unknown.toArray(), QueryConstants.IN)));
            selectQuery.addSelectColumn(Column.getColumn("ManagedBusinessStore", "BUSINESSSTORE_ID"));
            DataObject dataObject = DataAccess.get(selectQuery);
            Iterator<Row> rows = dataObject.getRows("ManagedBusinessStore");
            while (rows.hasNext()) {
                // row.get returns Object, so this calls remove(Object), not the index overload. It
                // drops one occurrence per returned row, so an id given twice keeps one copy and
                // is reported unknown.
                unknown.remove(rows.next().get("BUSINESSSTORE_ID"));
            }
        }
        if (!unknown.isEmpty()) {
            logger.log(Level.SEVERE, "Unknown business store id {0} for path param {1}", new Object[]{unknown, pathParam});
            throw new APIHTTPException("COM0008", new Object[]{unknown.toString()});
        }
    }
}
