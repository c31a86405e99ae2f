/*
 * Reads and adds a customer's document policies through the API, mapping each policy's three
 * linked rows (config, policy, settings) to one JSON object. getDocPolicy builds its reads on
 * getPolicyQuery. Both getDocPolicy and addDocPolicy render a policy with toJSON, which expects
 * the policy's config and settings rows in the same DataObject. Errors reach the caller as
 * APIHTTPException codes.
 */
package com.me.mdm.server.doc.policy;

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
import com.adventnet.persistence.WritableDataObject;
import com.me.mdm.api.APIUtil;
import com.me.mdm.api.error.APIHTTPException;
import com.me.mdm.server.doc.DocAPIConstants;
import com.me.mdm.server.doc.DocMgmt;

import java.util.Iterator;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The document deployment policies of a customer, as the devices' document sync reads them: a
 * named configuration (DeploymentConfig: DEPLOYMENT_CONFIG_NAME, DEPLOYMENT_CONFIG_DESCRIPTION, of
 * the customer) whose policy (DeploymentPolicy) holds the document settings (CMDeploymentPolicy:
 * AUTO_DOWNLOAD, DOCUMENT_SHARE, CLIP_RESTRICT, DOCUMENT_DELETE, SCREENSHOT_RESTRICT,
 * REQUIRE_PASSWORD). A policy is given by its DEPLOYMENT_POLICY_ID as docpolic_id.
 */
public class DocPolicyFacade {

    /**
     * Pairs each API key with its CMDeploymentPolicy column. The pairs drive both the writes in
     * addDocPolicy and the output of toJSON, so one pair added here adds a setting to both.
     */
    private static final String[][] SETTINGS = {
            {DocAPIConstants.AUTO_DOWNLOAD, "AUTO_DOWNLOAD"},
            {DocAPIConstants.DOCUMENT_SHARE, "DOCUMENT_SHARE"},
            {DocAPIConstants.CLIP_RESTRICT, "CLIP_RESTRICT"},
            {DocAPIConstants.DOCUMENT_DELETE, "DOCUMENT_DELETE"},
            {DocAPIConstants.SCREENSHOT_RESTRICT, "SCREENSHOT_RESTRICT"},
            {DocAPIConstants.REQUIRE_PASSWORD, "REQUIRE_PASSWORD"}};

    /**
     * The customer's document policies, or only the one the path names (docpolic_id; COM0008 when
     * it is not one of the customer's).
     */
    public JSONArray getDocPolicy(JSONObject request) throws APIHTTPException {
        Long customerId = APIUtil.getCustomerID(request);
        Long policyId = APIUtil.getResourceID(request, DocAPIConstants.POLICY_ID);
        try {
            SelectQuery query = getPolicyQuery();
            Criteria criteria = new Criteria(Column.getColumn("DeploymentConfig", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL);
            // Only a positive id narrows the result to that policy. Any other value returns all of
            // the customer's policies.
            if (policyId > 0) {
                criteria = criteria.and(new Criteria(Column.getColumn("DeploymentPolicy", "DEPLOYMENT_POLICY_ID"), policyId, QueryConstants.EQUAL));
            }
            query.setCriteria(criteria);
            DataObject dataObject = DataAccess.get(query);
            JSONArray policies = new JSONArray();
            for (Iterator<Row> rows = dataObject.getRows("DeploymentPolicy"); rows.hasNext(); ) {
                policies.put(toJSON(dataObject, rows.next()));
            }
            // A named policy that is absent, or that belongs to another customer, gets the same
            // COM0008 answer, because the customer criterion is always applied.
            if (policyId > 0 && policies.length() == 0) {
                throw new APIHTTPException("COM0008", new Object[]{DocAPIConstants.POLICY_ID + " - " + policyId});
            }
            return policies;
        } catch (APIHTTPException ex) {
            throw ex;
        } catch (Exception ex) {
            DocMgmt.logger.log(Level.SEVERE, "Exception while reading the document policies of customer " + customerId, ex);
            throw new APIHTTPException("COM0004");
        }
    }

    /**
     * Adds a document policy of the customer from the request body: config_name (required,
     * COM0005 without it), description and the settings (auto_download, document_share,
     * clip_restrict, document_delete, screenshot_restrict, require_password; 0 when not given).
     * Answers the policy as stored.
     */
    public JSONObject addDocPolicy(JSONObject request) throws APIHTTPException {
        Long customerId = APIUtil.getCustomerID(request);
        JSONObject body = request.optJSONObject("msg_body");
        // The check runs outside the try, so COM0005 reaches the caller unchanged. A name that is
        // only whitespace counts as missing.
        if (body == null || body.optString(DocAPIConstants.CONFIG_NAME, "").trim().isEmpty()) {
            throw new APIHTTPException("COM0005", new Object[]{DocAPIConstants.CONFIG_NAME});
        }
        try {
            DataObject dataObject = new WritableDataObject();
            Row configRow = new Row("DeploymentConfig");
            configRow.set("CUSTOMER_ID", customerId);
            configRow.set("DEPLOYMENT_CONFIG_NAME", body.getString(DocAPIConstants.CONFIG_NAME).trim());
            // The description is stored as null when the body does not give one.
            configRow.set("DEPLOYMENT_CONFIG_DESCRIPTION", body.optString(DocAPIConstants.POLICY_DESCRIPTION, null));
            dataObject.addRow(configRow);
            Row policyRow = new Row("DeploymentPolicy");
            // The id is read from the unsaved config row, which links the three rows within one
            // DataObject. They are then stored together by the single DataAccess.add.
            policyRow.set("DEPLOYMENT_CONFIG_ID", configRow.get("DEPLOYMENT_CONFIG_ID"));
            dataObject.addRow(policyRow);
            Row settingsRow = new Row("CMDeploymentPolicy");
            settingsRow.set("DEPLOYMENT_POLICY_ID", policyRow.get("DEPLOYMENT_POLICY_ID"));
            for (String[] setting : SETTINGS) {
                // A setting that is missing or not numeric is stored as 0. For example, a body
                // with only auto_download 1 stores AUTO_DOWNLOAD 1 and 0 for the other five
                // settings.
                settingsRow.set(setting[1], body.optInt(setting[0], 0));
            }
            dataObject.addRow(settingsRow);
            dataObject = DataAccess.add(dataObject);
            // Reads from the DataObject that DataAccess.add returned, so the policy id in the
            // answer is the stored one. Only one policy row was added, so the first row is that
            // policy.
            Row added = dataObject.getFirstRow("DeploymentPolicy");
            DocMgmt.logger.log(Level.INFO, "Document policy {0} of customer {1} added", new Object[]{added.get("DEPLOYMENT_POLICY_ID"), customerId});
            return toJSON(dataObject, added);
        } catch (Exception ex) {
            DocMgmt.logger.log(Level.SEVERE, "Exception while adding a document policy of customer " + customerId, ex);
            throw new APIHTTPException("COM0004");
        }
    }

    /**
     * Because all three joins are inner joins, a policy lacking its config row or its settings row
     * never appears in getDocPolicy.
     */
    private static SelectQuery getPolicyQuery() {
        SelectQuery query = new SelectQueryImpl(Table.getTable("DeploymentPolicy"));
        query.addJoin(new Join("DeploymentPolicy", "DeploymentConfig", new String[]{"DEPLOYMENT_CONFIG_ID"}, new String[]{"DEPLOYMENT_CONFIG_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("DeploymentPolicy", "CMDeploymentPolicy", new String[]{"DEPLOYMENT_POLICY_ID"}, new String[]{"DEPLOYMENT_POLICY_ID"}, Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn("DeploymentPolicy", "*"));
        query.addSelectColumn(Column.getColumn("DeploymentConfig", "*"));
        query.addSelectColumn(Column.getColumn("CMDeploymentPolicy", "*"));
        return query;
    }

    private static JSONObject toJSON(DataObject dataObject, Row policyRow) throws Exception {
        Object policyId = policyRow.get("DEPLOYMENT_POLICY_ID");
        // Both rows are looked up in the given DataObject rather than queried, so the caller must
        // have loaded them, as getPolicyQuery and addDocPolicy do.
        Row configRow = dataObject.getRow("DeploymentConfig", new Criteria(Column.getColumn("DeploymentConfig", "DEPLOYMENT_CONFIG_ID"), policyRow.get("DEPLOYMENT_CONFIG_ID"), QueryConstants.EQUAL));
        Row settingsRow = dataObject.getRow("CMDeploymentPolicy", new Criteria(Column.getColumn("CMDeploymentPolicy", "DEPLOYMENT_POLICY_ID"), policyId, QueryConstants.EQUAL));
        JSONObject policy = new JSONObject();
        policy.put(DocAPIConstants.POLICY_ID, policyId);
        policy.put(DocAPIConstants.CONFIG_NAME, configRow.get("DEPLOYMENT_CONFIG_NAME"));
        policy.put(DocAPIConstants.POLICY_DESCRIPTION, configRow.get("DEPLOYMENT_CONFIG_DESCRIPTION"));
        // The output keys are the API keys from SETTINGS, each holding its column's stored value
        // as read.
        for (String[] setting : SETTINGS) {
            policy.put(setting[0], settingsRow.get(setting[1]));
        }
        return policy;
    }
}
