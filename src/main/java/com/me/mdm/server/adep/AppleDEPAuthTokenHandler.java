/*
 * Finds the first of a customer's live template groups of TEMPLATE_TYPE 10 whose ABM server token
 * exists but has not been uploaded yet. The method reads all matching groups in one query, sorted
 * by ascending TEMPLATE_GROUP_ID. It then looks up each group's DEPTokenDetails row in turn,
 * stopping at the first group that matches. The result is a JSONObject that stays empty when no
 * group matches.
 */
package com.me.mdm.server.adep;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.mdm.util.MDMUtil;
import com.me.mdm.core.enrollment.EnrollmentTemplateHandler;

import java.util.Iterator;

import org.json.JSONObject;

/**
 * The DEP templates of a customer and the ABM server tokens they hold.
 */
public class AppleDEPAuthTokenHandler {

    /**
     * The customer's live DEP template group (the first made) whose server token is not uploaded
     * yet: TEMPLATE_ID (the group) and DEP_TOKEN_ID; empty when every DEP template has its token.
     */
    public static JSONObject getActiveTemplateIdForUnoccupiedDepToken(Long customerId) throws Exception {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("EnrollmentTemplateGroup"));
        selectQuery.addSelectColumn(Column.getColumn("EnrollmentTemplateGroup", "*"));
        selectQuery.setCriteria(new Criteria(Column.getColumn("EnrollmentTemplateGroup", "TEMPLATE_TYPE"), 10, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("EnrollmentTemplateGroup", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL))
                .and(new Criteria(Column.getColumn("EnrollmentTemplateGroup", "STATUS"), EnrollmentTemplateHandler.INACTIVE, QueryConstants.NOT_EQUAL)));
        // Ascending order makes the lowest group id win. For example, if groups 7 and 12 both hold
        // tokens that are not uploaded, group 7 is returned.
        selectQuery.addSortColumn(new SortColumn(Column.getColumn("EnrollmentTemplateGroup", "TEMPLATE_GROUP_ID"), true));
        DataObject groupDO = MDMUtil.getPersistence().get(selectQuery);
        JSONObject result = new JSONObject();
        for (Iterator iterator = groupDO.getRows("EnrollmentTemplateGroup"); iterator.hasNext(); ) {
            Row groupRow = (Row) iterator.next();
            Object tokenId = groupRow.get("DEP_TOKEN_ID");
            // A group without a token can't be the answer, so it is skipped and costs no token
            // lookup.
            if (tokenId == null) {
                continue;
            }
            DataObject tokenDO = MDMUtil.getPersistence().get("DEPTokenDetails",
                    new Criteria(Column.getColumn("DEPTokenDetails", "DEP_TOKEN_ID"), tokenId, QueryConstants.EQUAL));
            // A token id with no DEPTokenDetails row is skipped as well. Only an existing row with
            // a null UPLOADED_TIME counts.
            if (!tokenDO.isEmpty() && tokenDO.getFirstValue("DEPTokenDetails", "UPLOADED_TIME") == null) {
                result.put("TEMPLATE_ID", groupRow.get("TEMPLATE_GROUP_ID"));
                result.put("DEP_TOKEN_ID", tokenId);
                // Stopping here means the groups after the first match are never queried.
                break;
            }
        }
        // An empty object, not null, means every live group either has no token or has an uploaded
        // one.
        return result;
    }
}
