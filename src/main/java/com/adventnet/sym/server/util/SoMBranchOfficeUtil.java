package com.adventnet.sym.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.Row;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * Remote offices of one customer as the certificate jobs read them: each office as a map with its
 * "id", "name", "customerID" and "hasDS" (whether a distribution server serves it, HAS_MASTERAGENT).
 */
public class SoMBranchOfficeUtil {

    /** The customer's offices, in BranchOfficeDetails order; an office without a DS has hasDS false. */
    public static LinkedList<HashMap<String, Object>> getBranchesWithDSForSpecificCustomer(long customerID) throws Exception {
        LinkedList<HashMap<String, Object>> branches = new LinkedList<HashMap<String, Object>>();
        Criteria customerCriteria = new Criteria(Column.getColumn("BranchOfficeDetails", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL);
        Iterator rows = BranchOfficeUtil.getBranchOfficeDO(customerCriteria).getRows("BranchOfficeDetails");
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            HashMap<String, Object> branch = new HashMap<String, Object>();
            branch.put("id", row.get("BRANCH_OFFICE_ID"));
            branch.put("name", row.get("BRANCH_OFFICE_NAME"));
            branch.put("customerID", row.get("CUSTOMER_ID"));
            branch.put("hasDS", Boolean.TRUE.equals(row.get("HAS_MASTERAGENT")));
            branches.add(branch);
        }
        return branches;
    }
}
