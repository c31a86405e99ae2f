/*
 * Checks that every package id in a request path belongs to the calling customer before the
 * request goes on. authorize turns the ids into Longs and, for the app_id path parameter, queries
 * MdPackage for rows that match both the customer and those ids, striking each id it finds from a
 * working list. Any id left over is rejected with COM0008, and a null or empty id list is rejected
 * with ENR00105. Other path parameters skip the query, so all their ids stay in the list and are
 * rejected.
 */
package com.adventnet.sym.server.mdm.apps;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.dmj.core.IdAuthorizer;
import com.me.mdm.api.error.APIHTTPException;

import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**This class is used for authorizing the packages with customers.
 */
public class AppPackageAuthorizer implements IdAuthorizer {

    public static Logger logger = Logger.getLogger("MDMAppMgmtLogger");

    /**
     * Check whether the pathParam ids belong to current customer
     */
    @Override
    public void authorize(String customerIDstr, Long userID, String pathParam, List<Object> idList) throws Exception {
        if (idList != null && !idList.isEmpty()) {
            Long[] tempArray = convertStringListToLongAr(idList);
            // A modifiable copy is needed because found ids are removed from it; the fixed-size
            // list from Arrays.asList would not support remove.
            List tempList = new LinkedList(Arrays.asList(tempArray));
            switch (pathParam) {
                case "app_id":
                    SelectQuery selectQuery = (new SelectQueryImpl(Table.getTable("MdPackage")));
                    Criteria customerCriteria = new Criteria(Column.getColumn("MdPackage", "CUSTOMER_ID"), Long.valueOf(Long.parseLong(customerIDstr)), QueryConstants.EQUAL);
                    Criteria packageCriteria = new Criteria(Column.getColumn("MdPackage", "PACKAGE_ID"), tempArray, QueryConstants.IN);
                    selectQuery.setCriteria(customerCriteria.and(packageCriteria));
                    selectQuery.addSelectColumn(new Column("MdPackage", "PACKAGE_ID"));
                    DataObject dataObject = DataAccess.get(selectQuery);
                    if (!dataObject.isEmpty()) {
                        Iterator<Row> iterator = dataObject.getRows("MdPackage");
                        while (iterator.hasNext()) {
                            Row row = iterator.next();
                            Long packageId = (Long) row.get("PACKAGE_ID");
                            // remove(Object) drops one equal Long per row, so an id sent twice
                            // leaves one copy behind and is reported as unknown.
                            tempList.remove(packageId);
                        }
                    }
                    break;
                default:
                    break;
            }

            // Example: ids [7, 9] where only 7 belongs to the customer leave [9], which is logged
            // and returned in the error.
            if (!tempList.isEmpty()) {
                logger.log(Level.SEVERE, "Exception in AppPackageAuthorizer unknown id {0} for path param {1}", new Object[]{tempList, pathParam});
                throw new APIHTTPException("COM0008", new Object[]{tempList.toString()});
            }
        } else {
            logger.log(Level.SEVERE, "Package Id is not set in path param");
            throw new APIHTTPException("ENR00105", new Object[]{"Package id is not set in path param"});
        }

    }

    /** The path parameter's ids (text or numbers) as Longs, in order. */
    private Long[] convertStringListToLongAr(List<Object> idList) {
        Long[] ids = new Long[idList.size()];
        for (int i = 0; i < idList.size(); i++) {
            // Each element is turned into a string and trimmed, so " 42" and 42L both give 42; a
            // non-numeric entry throws NumberFormatException.
            ids[i] = Long.valueOf(String.valueOf(idList.get(i)).trim());
        }
        return ids;
    }
}
