/*
 * Reads, creates, updates and deletes directory bind policy templates. Each template is stored
 * across three tables: a base DirectoryBindPolicyTemplate row, an ADBindPolicyTemplate row with
 * the same BIND_POLICY_ID, and any number of ADBindRestrictedDDNS rows for that id.
 * getDOForTemplates loads all three into one DataObject. addOrModifyDirectoryBindTemplate edits
 * that DataObject in memory and writes it back in a single update, and
 * dataObjectToJSONArrayTemplates flattens it into JSON for getDirectoryTemplate. Failures other
 * than APIHTTPException are logged and reported as COM0004.
 */
package com.me.mdm.server.directory;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.mdm.util.JSONUtil;
import com.adventnet.sym.server.mdm.util.MDMDBUtil;
import com.adventnet.sym.server.mdm.util.MDMUtil;
import com.me.mdm.api.APIUtil;
import com.me.mdm.api.error.APIHTTPException;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class DirectoryTemplateHandler {

	private Logger logger = Logger.getLogger("MDMConfigLogger");
	/**
	 * Key under which the restricted DDNS rows are nested in output JSON; its upper-case form is
	 * the request key read when saving.
	 */
	private static final String RESTRICTED_DDNS_KEY = "adrestrictddns";

	/**
	 * Loads templates with their AD and restricted-DDNS rows through left joins, so a base row
	 * with no AD or DDNS rows still comes back. A caller-supplied criteria replaces the default
	 * filter entirely.
	 */
	private DataObject getDOForTemplates(Long bindPolicyId, Long customerId, Criteria criteria) throws APIHTTPException {
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("DirectoryBindPolicyTemplate"));
			query.addJoin(new Join("DirectoryBindPolicyTemplate", "ADBindPolicyTemplate", new String[] { "BIND_POLICY_ID" }, new String[] { "BIND_POLICY_ID" }, Join.LEFT_JOIN));
			query.addJoin(new Join("ADBindPolicyTemplate", "ADBindRestrictedDDNS", new String[] { "BIND_POLICY_ID" }, new String[] { "BIND_POLICY_ID" }, Join.LEFT_JOIN)); // No I18N
			query.addSelectColumn(Column.getColumn("DirectoryBindPolicyTemplate", "*"));
			query.addSelectColumn(Column.getColumn("ADBindPolicyTemplate", "*"));
			query.addSelectColumn(Column.getColumn("ADBindRestrictedDDNS", "*"));

			// Setting criteria based on the provided arguments
			if (criteria == null) {
				criteria = new Criteria(Column.getColumn("DirectoryBindPolicyTemplate", "BIND_POLICY_ID"), bindPolicyId, QueryConstants.EQUAL);
				// The customer filter is added only for a real id; for -1, the id
				// addOrModifyDirectoryBindTemplate passes when it skips the existence check, only
				// BIND_POLICY_ID = -1 is applied.
				if (bindPolicyId != -1L) {
					criteria = criteria.and(new Criteria(Column.getColumn("DirectoryBindPolicyTemplate", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL));
				}
			}
			query.setCriteria(criteria);
			DataObject dataObject = MDMUtil.getPersistence().get(query);
			return dataObject;
		} catch (APIHTTPException e) {
			logger.log(Level.SEVERE, "Error in getting DataObject for Directory bind template", e);
			throw e;
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Error in getting DataObject for Directory bind template", e);
			throw new APIHTTPException("COM0004");
		}
	}

	/**
	 * Builds one JSON object per base row: the base columns merged with the first AD row of the
	 * same id, plus an array of that id's DDNS rows under adrestrictddns, which is empty when
	 * there are none. The keys of the whole array are then case-converted with mode 2 before
	 * returning.
	 */
	private JSONArray dataObjectToJSONArrayTemplates(DataObject dataObject) throws APIHTTPException {
		try {
			Iterator<Row> dirRows = dataObject.getRows("DirectoryBindPolicyTemplate"); // No i18N
			JSONArray templates = new JSONArray();
			while (dirRows.hasNext()) {
				Row dirRow = dirRows.next();
				Long bindPolicyID = (Long) dirRow.get("BIND_POLICY_ID");

				JSONObject template = MDMDBUtil.rowToJSON(dirRow);
				// Rows are looked up per id because the joined DataObject holds the rows of all
				// loaded templates together.
				Row adRow = MDMDBUtil.getFirstRow(dataObject, "ADBindPolicyTemplate", new Object[][] { { "BIND_POLICY_ID",
						bindPolicyID } });
				template = JSONUtil.mergeJSONObjects(template, MDMDBUtil.rowToJSON(adRow));

				Iterator<Row> restrictedDDNS = MDMDBUtil.getRows(dataObject, "ADBindRestrictedDDNS", new Object[][] { { "BIND_POLICY_ID",
						bindPolicyID } });
				JSONArray ddnsArray = new JSONArray();
				while (restrictedDDNS.hasNext()) {
					Row ddnsRow = restrictedDDNS.next();
					ddnsArray.put(MDMDBUtil.rowToJSON(ddnsRow));
				}
				template.put(RESTRICTED_DDNS_KEY, ddnsArray);
				templates.put(template);
			}
			return JSONUtil.getInstance().changeJSONKeyCase(templates, 2);
		} catch (APIHTTPException e) {
			throw e;
		} catch (Exception e) {
			throw new APIHTTPException("COM0004");
		}
	}

	/**
	 * Returns only the first template found. If none matches the id and customer, getJSONObject(0)
	 * on the empty array throws JSONException, which surfaces as COM0004 rather than a not-found
	 * code.
	 */
	public JSONObject getDirectoryTemplate(Long bindPolicyId, Long customerID) throws APIHTTPException {
		try {
			DataObject dataObject = getDOForTemplates(bindPolicyId, customerID, null);
			JSONArray templateArray = dataObjectToJSONArrayTemplates(dataObject);
			return templateArray.getJSONObject(0);
		} catch (APIHTTPException e) {
			logger.log(Level.SEVERE, "Exception in getting AD directory bind template", e);
			throw e;
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception in getting AD directory bind template", e);
			throw new APIHTTPException("COM0004");
		}
	}

	/**
	 * Throws COM0008 when no base row has both this id and this customer, so a template owned by
	 * another customer counts as absent.
	 */
	private void validateIfTemplateExists(Long template, Long customer) throws APIHTTPException {
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("DirectoryBindPolicyTemplate"));
			query.addSelectColumn(Column.getColumn("DirectoryBindPolicyTemplate", "*"));
			Criteria criteria = new Criteria(Column.getColumn("DirectoryBindPolicyTemplate", "BIND_POLICY_ID"), template, QueryConstants.EQUAL);
			criteria = criteria.and(new Criteria(Column.getColumn("DirectoryBindPolicyTemplate", "CUSTOMER_ID"), customer, QueryConstants.EQUAL));
			query.setCriteria(criteria);
			DataObject dataObject = MDMUtil.getPersistence().get(query);
			if (dataObject.isEmpty()) {
				throw new APIHTTPException("COM0008");
			}
		} catch (APIHTTPException e) {
			logger.log(Level.SEVERE, "Bind policy template does not exist. Validation failed", e);
			throw e;
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Bind policy template does not exist. Validation failed", e);
			throw new APIHTTPException("COM0004");
		}
	}

	/**
	 * Saves a template from an API message. An id of -1 skips the existence check and puts no
	 * BIND_POLICY_ID in the request; any other id must exist for the caller's customer. The same
	 * request fields, key-converted with mode 1 and stamped with modifier, time and TYPE 1, are
	 * written to both the base and AD tables. Nothing reaches the database until the single update
	 * call, and the saved template is then re-read and returned.
	 */
	public JSONObject addOrModifyDirectoryBindTemplate(JSONObject message) throws APIHTTPException {
		JSONObject response = null;
		Row row = null;
		try {
			Object bindPolicyID = APIUtil.getResourceID(message, "bindpolicytemplate_id"); // No I18N
			Long customerID = APIUtil.getCustomerID(message);
			if (!message.has("msg_body")) { // No I18N
				throw new APIHTTPException("COM0006");
			}
			JSONObject request = message.getJSONObject("msg_body"); // No I18N
			// A resource id that is not a Long fails this cast and is reported as COM0004.
			if ((Long) bindPolicyID != -1L) {
				validateIfTemplateExists((Long) bindPolicyID, customerID);
				request.put("BIND_POLICY_ID", bindPolicyID); // No I18N
			}
			request.put("CUSTOMER_ID", customerID); // No I18N
			if (request.length() == 0) {
				throw new APIHTTPException("COM0006");
			}
			// Loaded after validation so that, for an existing id, the rows to be changed are
			// already in the DataObject.
			DataObject dataObject = getDOForTemplates((Long) bindPolicyID, customerID, null);
			request = JSONUtil.getInstance().changeJSONKeyCase(request, 1); // No I18N
			Long userID = APIUtil.getUserID(message);
			Long updatedTime = MDMUtil.getCurrentTimeInMillis();
			request.put("MODIFIED_AT", updatedTime); // No I18N
			request.put("MODIFIED_BY", userID); // No I18N
			request.put("TYPE", 1); // No I18N
			// Domain name, user name and managed password id are all required on every save, edits
			// included; any one missing gives COM0009. The names are checked in upper case because
			// the request keys were case-converted above.
			if (request.has("DOMAIN_NAME") && request.has("USER_NAME") && request.has("MANAGED_PASSWORD_ID")) {
				row = MDMDBUtil.updateRow(dataObject, "DirectoryBindPolicyTemplate", request);
				// The id is read back from the written row so the AD and DDNS rows below share it
				// even when the request carried none.
				bindPolicyID = row.get("BIND_POLICY_ID");
				request.put("BIND_POLICY_ID", bindPolicyID); // No I18N
				MDMDBUtil.updateRow(dataObject, "ADBindPolicyTemplate", request);
			} else {
				throw new APIHTTPException("COM0009");
			}
			// When the key is present, the stored DDNS list is replaced: old rows for the id are
			// removed and one row is added per string, so an empty array clears the list. When the
			// key is absent, existing rows are kept. Example: ["en0","en1"] leaves exactly two
			// rows.
			if (request.has(RESTRICTED_DDNS_KEY.toUpperCase())) {
				JSONArray restrcitedDDNS = request.getJSONArray(RESTRICTED_DDNS_KEY.toUpperCase());
				MDMDBUtil.deleteRows(dataObject, "ADBindRestrictedDDNS", new Object[][] { { "BIND_POLICY_ID", bindPolicyID } });
				for (int i = 0; i < restrcitedDDNS.length(); i++) {
					String ddns = restrcitedDDNS.getString(i);
					MDMDBUtil.updateRow(dataObject, "ADBindRestrictedDDNS", new Object[][] { { "BIND_POLICY_ID", bindPolicyID }, {
									"RESTRICTED_INTERFACE", ddns } });
				}
			}
			MDMUtil.getPersistence().update(dataObject);
			if (row != null) {
				// Re-reading returns the stored values in the same shape as getDirectoryTemplate,
				// including the DDNS array.
				response = getDirectoryTemplate((Long) row.get("BIND_POLICY_ID"), customerID); // No I18N
			}
		} catch (APIHTTPException e) {
			logger.log(Level.SEVERE, "Failed to add AD Directory bind template for macOS", e);
			throw e;
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Failed to add AD Directory bind template for macOS", e);
			throw new APIHTTPException("COM0004");
		}
		return response;
	}

	/**
	 * Deletes base rows matching both the id and the customer, so one customer cannot remove
	 * another's template; this method issues no delete against the AD or DDNS tables.
	 */
	public void deleteTemplate(JSONObject message) throws APIHTTPException {
		try {
			Long customerID = APIUtil.getCustomerID(message);
			Long bindPolicyID = APIUtil.getResourceID(message, "bindpolicytemplate_id"); // No I18N
			MDMDBUtil.deleteRows("DirectoryBindPolicyTemplate", new Object[][] { { "BIND_POLICY_ID", bindPolicyID },
					{ "CUSTOMER_ID", customerID } });
		} catch (APIHTTPException e) {
			logger.log(Level.SEVERE, "Error in deleting Directory Bind template", e);
			throw e;
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Error in deleting Directory Bind template", e);
			throw new APIHTTPException("COM0004");
		}
	}
}
