package com.adventnet.sym.server.mdm.terms;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.mdm.util.MDMUtil;
import com.adventnet.sym.server.mdm.util.MDMiOSEntrollmentUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The terms of use shown at enrollment: a customer's terms (MdTermsOfUse) and their documents, one
 * per language (MdTermsOfUseDocs, DOC_PATH relative to the customer data folder).
 */
public class MDMTermsHandler {

    /**
     * The customer's terms with the id, under the key "0": TERMS_ID, LANGUAGES (the documents'
     * languages, comma-separated) and DOC_PATHS (their paths, in the same order). Empty when the
     * customer has no such terms.
     */
    public static JSONObject getTermsDetails(Long termsID, Long customerId) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("MdTermsOfUse"));
        query.addJoin(new Join("MdTermsOfUse", "MdTermsOfUseDocs", new String[]{"TERMS_ID"}, new String[]{"TERMS_ID"}, Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn("MdTermsOfUse", "TERMS_ID"));
        query.addSelectColumn(Column.getColumn("MdTermsOfUseDocs", "TERMS_ID"));
        query.addSelectColumn(Column.getColumn("MdTermsOfUseDocs", "LANGUAGE"));
        query.addSelectColumn(Column.getColumn("MdTermsOfUseDocs", "DOC_PATH"));
        query.setCriteria(new Criteria(Column.getColumn("MdTermsOfUse", "TERMS_ID"), termsID, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("MdTermsOfUse", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL)));
        DataObject dataObject = MDMUtil.getPersistence().get(query);
        JSONObject termsDetails = new JSONObject();
        if (dataObject.isEmpty()) {
            return termsDetails;
        }
        List<String> languages = new ArrayList<String>();
        JSONArray docPaths = new JSONArray();
        for (Iterator<Row> rows = dataObject.getRows("MdTermsOfUseDocs"); rows.hasNext(); ) {
            Row row = rows.next();
            languages.add((String) row.get("LANGUAGE"));
            docPaths.put(row.get("DOC_PATH"));
        }
        JSONObject terms = new JSONObject();
        terms.put("TERMS_ID", termsID);
        terms.put("LANGUAGES", String.join(",", languages));
        terms.put("DOC_PATHS", docPaths);
        termsDetails.put("0", terms);
        return termsDetails;
    }

    /** The customer of the enrollment request; null when there is no such request. */
    public static Long getCustomerIdforErid(Long erID) {
        return MDMiOSEntrollmentUtil.optCustomerIdForErid(erID, null);
    }
}
