/*
 * Finds the id of the purpose token stored for one purpose key and customer in MDMPurposeToken.
 */
package com.me.mdm.core.auth;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.DataAccess;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Lookups of the stored purpose tokens (MDMPurposeToken).
 */
public class MDMPurposeTokenCreator {

    /** The MDM_PURPOSE_TOKEN_ID of the customer's token for the purpose; null when none is stored. */
    public static Long getPurposeIDForPurposeKey(int purposeKey, Long customerId) {
        // Both the purpose key and the customer must match, so the same purpose key of another
        // customer is never returned.
        Criteria criteria = new Criteria(Column.getColumn("MDMPurposeToken", "PURPOSE_KEY"), purposeKey, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("MDMPurposeToken", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL));
        try {
            DataObject dataObject = DataAccess.get("MDMPurposeToken", criteria);
            // If more than one row matches, only the first row's id is returned.
            return dataObject.isEmpty() ? null : (Long) dataObject.getFirstValue("MDMPurposeToken", "MDM_PURPOSE_TOKEN_ID");
        } catch (Exception ex) {
            // Any read failure is logged and turned into null, so callers cannot tell a failed
            // read from a missing token.
            Logger.getLogger("MDMLogger").log(Level.SEVERE, "Exception while reading the purpose token id", ex);
            return null;
        }
    }
}
