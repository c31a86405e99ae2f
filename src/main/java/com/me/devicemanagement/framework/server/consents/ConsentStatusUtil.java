/*
 * Reads and removes the answers kept for a consent. Both getters pass their criteria to
 * latestStatusRow, which sorts the matching rows newest first by UPDATED_TIME and keeps only the
 * first, so each getter returns the single most recent answer. deleteConsentStatusDetails clears
 * them all.
 */
package com.me.devicemanagement.framework.server.consents;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import org.json.JSONObject;

/**
 * The answers given to the product's consents (table ConsentStatus, written by PrivacySettingsUtil):
 * STATUS 3 given, 4 withdrawn.
 */
public class ConsentStatusUtil {

    /** The status of the latest answer to the consent; 0 when it has not been answered. */
    public static int getConsentStatus(Long consentId) throws Exception {
        // Only CONSENT_ID is matched, so this is the latest answer from any user.
        Row row = latestStatusRow(new Criteria(Column.getColumn("ConsentStatus", "CONSENT_ID"), consentId, QueryConstants.EQUAL));
        return row == null ? 0 : ((Number) row.get("STATUS")).intValue();
    }

    /** The user's latest answer to the consent (STATUS, CUSTOMER_ID, DESCRIPTION, UPDATED_TIME); null when there is none. */
    public static JSONObject getConsentStatusDetail(Long consentId, Long userId) throws Exception {
        Row row = latestStatusRow(new Criteria(Column.getColumn("ConsentStatus", "CONSENT_ID"), consentId, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("ConsentStatus", "USER_ID"), userId, QueryConstants.EQUAL)));
        if (row == null) {
            return null;
        }
        JSONObject detail = new JSONObject();
        // The ids are copied from the arguments, not from the row.
        detail.put("CONSENT_ID", consentId);
        detail.put("USER_ID", userId);
        detail.put("STATUS", ((Number) row.get("STATUS")).intValue());
        // These values are put as read; org.json's put drops the key when a value is null, so the
        // detail may lack them.
        detail.put("CUSTOMER_ID", row.get("CUSTOMER_ID"));
        detail.put("DESCRIPTION", row.get("DESCRIPTION"));
        detail.put("UPDATED_TIME", row.get("UPDATED_TIME"));
        return detail;
    }

    /** Removes every answer given to the consent. */
    public static void deleteConsentStatusDetails(Long consentId) throws Exception {
        DeleteQuery deleteQuery = new DeleteQueryImpl("ConsentStatus");
        deleteQuery.setCriteria(new Criteria(Column.getColumn("ConsentStatus", "CONSENT_ID"), consentId, QueryConstants.EQUAL));
        // The answers of every user and customer to the consent are removed, not only one user's.
        SyMUtil.getPersistence().delete(deleteQuery);
    }

    private static Row latestStatusRow(Criteria criteria) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("ConsentStatus"));
        query.addSelectColumn(Column.getColumn("ConsentStatus", "*"));
        query.setCriteria(criteria);
        // Sorting descending on UPDATED_TIME puts the newest answer first; answers with equal
        // times come in no set order.
        query.addSortColumn(new SortColumn(Column.getColumn("ConsentStatus", "UPDATED_TIME"), false));
        DataObject statusDO = SyMUtil.getPersistence().get(query);
        // Callers treat a null result as no answer at all.
        return statusDO.getFirstRow("ConsentStatus");
    }
}
