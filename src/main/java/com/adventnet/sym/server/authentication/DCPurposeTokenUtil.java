package com.adventnet.sym.server.authentication;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The tokens the server gives for one purpose (PURPOSE_KEY, e.g. 1003 the authentication of a
 * branch office's distribution server) of a customer or of a branch office (DCPurposeToken).
 */
public class DCPurposeTokenUtil {

    private static Logger logger = Logger.getLogger("DCAPIKeyLogger");

    static Criteria getCriteria(int purposeKey, Long customerID, Long branchID) {
        return new Criteria(Column.getColumn("DCPurposeToken", "PURPOSE_KEY"), purposeKey, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("DCPurposeToken", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL))
                .and(new Criteria(Column.getColumn("DCPurposeToken", "BRANCH_OFFICE_ID"), branchID, QueryConstants.EQUAL));
    }

    /** The token of the purpose for the customer and branch office (null stands for none); null when there is none. */
    public static String getPurposeToken(int purposeKey, Long customerID, Long branchID) {
        try {
            Row row = SyMUtil.getPersistence().get("DCPurposeToken", getCriteria(purposeKey, customerID, branchID)).getRow("DCPurposeToken");
            return row == null ? null : (String) row.get("PURPOSE_TOKEN");
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Cannot read the purpose token " + purposeKey + " of branch office " + branchID, ex);
            return null;
        }
    }

    /** Removes every purpose token of the branch office. */
    public static void deletePurposeTokenForRO(Long branchID) {
        if (branchID == null) {
            return;
        }
        try {
            DeleteQuery deleteQuery = new DeleteQueryImpl("DCPurposeToken");
            deleteQuery.setCriteria(new Criteria(Column.getColumn("DCPurposeToken", "BRANCH_OFFICE_ID"), branchID, QueryConstants.EQUAL));
            SyMUtil.getPersistence().delete(deleteQuery);
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Cannot remove the purpose tokens of branch office " + branchID, ex);
        }
    }
}
