package com.me.dc.common.core;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dcop.consent.api.core.PostPPMConsentUtil;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.eventlog.DCEventLogUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The consents the product asks the administrator for (Consent, in groups of ConsentGroupTable) and
 * the answers given. An answer is the consent's status for the customer (ConsentStatus, STATUS 3
 * given, 4 withdrawn; a null customer stands for all customers) and an event-log entry (event 2303
 * given, 2304 withdrawn) linked to the consent in EventLogAndConsentsRel, which the consent history
 * shows. A consent item as the pages send it: id (the consent id), status (given or not), desc,
 * isDelete (the stored status is removed after the entry is logged).
 */
public class PrivacySettingsUtil {

    private static Logger logger = Logger.getLogger(PrivacySettingsUtil.class.getName());

    public static final int CONSENT_ENABLED = 3;
    public static final int CONSENT_DISABLED = 4;

    public static final int CONSENT_ENABLED_EVENT = 2303;
    public static final int CONSENT_DISABLED_EVENT = 2304;

    /** The consent groups whose consents an active integration needs (keys of PostPPMConsentUtil.activeIntegrationsList). */
    private static final String[][] INTEGRATION_GROUPS = {
        {"isHelpDeskEnabled", "HelpDesk"},
        {"isSDPEnabled", "ServiceDeskPlus"},
        {"isSDPODEnabled", "ServiceDeskPlusOD"},
        {"isAEEnabled", "AssetExplorer"},
        {"isServiceNowEnabled", "ServiceNow"},
    };

    /** Records the user's answer to one consent for the customer. */
    public static void saveConsentValue(Long userID, Boolean status, long consentID, Long customerID) throws Exception {
        String userName = userID == null ? null : DMUserHandler.getUserNameFromUserID(userID);
        saveConsent(consentID, Boolean.TRUE.equals(status), "", false, userName, userID, customerID);
    }

    /**
     * Records the consents of consentDetails (a JSON array of consent items). Returns "success", or
     * the reason nothing was recorded.
     */
    public static String saveConsentDetails(String consentDetails, String userName, Long userID, Long customerID) throws Exception {
        if (consentDetails == null || consentDetails.trim().isEmpty()) {
            return "No consent details given";
        }
        JSONArray consentArray;
        try {
            consentArray = new JSONArray(consentDetails);
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Consent details are not a JSON array: {0}", consentDetails);
            return "Invalid consent details";
        }
        List consentList = new ArrayList();
        for (int i = 0; i < consentArray.length(); i++) {
            consentList.add(consentArray.getJSONObject(i).toMap());
        }
        return saveConsentList(consentList, userName, userID, customerID) ? "success" : "Consents could not be saved";
    }

    /**
     * Records each consent item of the list (a Map or JSONObject each). True when all were recorded;
     * an item that fails is logged and the others are still recorded.
     */
    public static boolean saveConsentList(List consentList, String userName, Long userID, Long customerID) {
        if (consentList == null || consentList.isEmpty()) {
            return false;
        }
        boolean saved = true;
        for (Object item : consentList) {
            try {
                Map consent = item instanceof JSONObject ? ((JSONObject) item).toMap() : (Map) item;
                long consentID = Long.parseLong(String.valueOf(consent.get("id")));
                boolean status = Boolean.parseBoolean(String.valueOf(consent.get("status")));
                String desc = consent.get("desc") == null ? "" : String.valueOf(consent.get("desc"));
                boolean isDelete = Boolean.parseBoolean(String.valueOf(consent.get("isDelete")));
                saveConsent(consentID, status, desc, isDelete, userName, userID, customerID);
            } catch (Exception ex) {
                saved = false;
                logger.log(Level.WARNING, "Cannot save the consent " + item, ex);
            }
        }
        return saved;
    }

    private static synchronized void saveConsent(long consentID, boolean status, String desc, boolean isDelete, String userName, Long userID, Long customerID) throws Exception {
        Row consentRow = SyMUtil.getPersistence().get("Consent", new Criteria(Column.getColumn("Consent", "CONSENT_ID"), consentID, QueryConstants.EQUAL)).getRow("Consent");
        if (consentRow == null) {
            throw new IllegalArgumentException("No consent with id " + consentID);
        }
        int consentStatus = status ? CONSENT_ENABLED : CONSENT_DISABLED;
        Criteria statusCriteria = getStatusCriteria(consentID, customerID);
        DataObject statusDO = SyMUtil.getPersistence().get("ConsentStatus", statusCriteria);
        Row statusRow = statusDO.getRow("ConsentStatus");
        long now = System.currentTimeMillis();
        if (statusRow == null) {
            statusRow = new Row("ConsentStatus");
            statusRow.set("CONSENT_ID", consentID);
            statusRow.set("CUSTOMER_ID", customerID);
            fillStatus(statusRow, consentStatus, desc, userID, now);
            DataObject newDO = new WritableDataObject();
            newDO.addRow(statusRow);
            SyMUtil.getPersistence().add(newDO);
        } else {
            fillStatus(statusRow, consentStatus, desc, userID, now);
            statusDO.updateRow(statusRow);
            SyMUtil.getPersistence().update(statusDO);
        }
        int eventID = status ? CONSENT_ENABLED_EVENT : CONSENT_DISABLED_EVENT;
        String remarks = status ? "dc.common.privacy.consent_given" : "dc.common.privacy.consent_withdrawn";
        Long eventLogID = DCEventLogUtil.getInstance().addEvent(eventID, userName, null, remarks, consentRow.get("CONSENT_NAME"), true, customerID);
        if (eventLogID != null) {
            Row relRow = new Row("EventLogAndConsentsRel");
            relRow.set("EVENT_LOG_ID", eventLogID);
            relRow.set("CONSENT_ID", consentID);
            DataObject relDO = new WritableDataObject();
            relDO.addRow(relRow);
            SyMUtil.getPersistence().add(relDO);
        }
        if (isDelete) {
            DeleteQuery deleteQuery = new DeleteQueryImpl("ConsentStatus");
            deleteQuery.setCriteria(statusCriteria);
            SyMUtil.getPersistence().delete(deleteQuery);
        }
        logger.log(Level.INFO, "Consent {0} {1} by {2} for customer {3}", new Object[]{consentRow.get("CONSENT_NAME"), status ? "given" : "withdrawn", userName, customerID});
    }

    private static void fillStatus(Row statusRow, int consentStatus, String desc, Long userID, long now) {
        statusRow.set("STATUS", consentStatus);
        statusRow.set("USER_ID", userID);
        statusRow.set("DESCRIPTION", desc);
        statusRow.set("UPDATED_TIME", now);
    }

    private static Criteria getStatusCriteria(long consentID, Long customerID) {
        Criteria criteria = new Criteria(Column.getColumn("ConsentStatus", "CONSENT_ID"), consentID, QueryConstants.EQUAL);
        return criteria.and(new Criteria(Column.getColumn("ConsentStatus", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL));
    }

    /**
     * The consents of the named groups, each as {id, name, group, status}, status true when the
     * consent is given (for any customer); null when they cannot be read.
     */
    public static JSONArray getConsentByGroup(String[] groupNames) {
        JSONArray consents = new JSONArray();
        if (groupNames == null || groupNames.length == 0) {
            return consents;
        }
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("Consent"));
            query.addJoin(new Join("Consent", "ConsentGroupTable", new String[]{"CONSENT_GROUP_ID"}, new String[]{"CONSENT_GROUP_ID"}, Join.INNER_JOIN));
            query.addSelectColumn(Column.getColumn(null, "*"));
            query.setCriteria(new Criteria(Column.getColumn("ConsentGroupTable", "CONSENT_GROUP_NAME"), groupNames, QueryConstants.IN));
            DataObject consentDO = SyMUtil.getPersistence().get(query);
            List<Long> givenConsents = new ArrayList<>();
            Iterator statusRows = SyMUtil.getPersistence().get("ConsentStatus", new Criteria(Column.getColumn("ConsentStatus", "STATUS"), CONSENT_ENABLED, QueryConstants.EQUAL)).getRows("ConsentStatus");
            while (statusRows.hasNext()) {
                givenConsents.add(((Number) ((Row) statusRows.next()).get("CONSENT_ID")).longValue());
            }
            Iterator rows = consentDO.getRows("Consent");
            while (rows.hasNext()) {
                Row row = (Row) rows.next();
                Long consentID = ((Number) row.get("CONSENT_ID")).longValue();
                Row groupRow = consentDO.getRow("ConsentGroupTable", new Criteria(Column.getColumn("ConsentGroupTable", "CONSENT_GROUP_ID"), row.get("CONSENT_GROUP_ID"), QueryConstants.EQUAL));
                JSONObject consent = new JSONObject();
                consent.put("id", consentID);
                consent.put("name", row.get("CONSENT_NAME"));
                consent.put("group", groupRow == null ? JSONObject.NULL : groupRow.get("CONSENT_GROUP_NAME"));
                consent.put("status", givenConsents.contains(consentID));
                consents.put(consent);
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while reading the consents of groups " + java.util.Arrays.toString(groupNames), ex);
            return null;
        }
        return consents;
    }

    /** The names (keys of PostPPMConsentUtil.activeIntegrationsList) of the integrations that are on. */
    public static List<String> getIntegrationStatusList() {
        List<String> active = new ArrayList<>();
        for (Map.Entry<String, Boolean> entry : PostPPMConsentUtil.activeIntegrationsList().entrySet()) {
            if (Boolean.TRUE.equals(entry.getValue())) {
                active.add(entry.getKey());
            }
        }
        return active;
    }

    /**
     * A consent that an active integration needs cannot be withdrawn while it is on: throws
     * DCAPIException (bad request) for the first such item of the list.
     */
    public static void checkIntegrationStatus(List consentList) throws Exception {
        if (consentList == null || consentList.isEmpty()) {
            return;
        }
        List<String> active = getIntegrationStatusList();
        List<String> lockedGroups = new ArrayList<>();
        for (String[] integrationGroup : INTEGRATION_GROUPS) {
            if (active.contains(integrationGroup[0])) {
                lockedGroups.add(integrationGroup[1]);
            }
        }
        if (lockedGroups.isEmpty()) {
            return;
        }
        JSONArray lockedConsents = getConsentByGroup(lockedGroups.toArray(new String[0]));
        if (lockedConsents == null) {
            throw new Exception("The consents of the active integrations " + lockedGroups + " cannot be read");
        }
        List<Long> lockedIDs = new ArrayList<>();
        for (int i = 0; i < lockedConsents.length(); i++) {
            lockedIDs.add(lockedConsents.getJSONObject(i).getLong("id"));
        }
        for (Object item : consentList) {
            Map consent = item instanceof JSONObject ? ((JSONObject) item).toMap() : (Map) item;
            boolean status = Boolean.parseBoolean(String.valueOf(consent.get("status")));
            if (!status && lockedIDs.contains(Long.parseLong(String.valueOf(consent.get("id"))))) {
                throw new DCAPIException(Response.Status.BAD_REQUEST, DCAPIErrorCodes.HELPDESK_INVALID_INPUT_DATA,
                        "dc.common.privacy.consent_needed_by_integration", new String[0]);
            }
        }
    }
    /**
     * The data protection tab's security settings: under "securitySettings" the consents of every
     * group that no integration needs, each {id, name, group, status}, status true when the consent
     * is given for the customer (or for all customers).
     */
    public static void setSecuritySettingsData(Map returnMap, Long customerID) throws Exception {
        List<String> integrationGroups = new ArrayList<>();
        for (String[] integrationGroup : INTEGRATION_GROUPS) {
            integrationGroups.add(integrationGroup[1]);
        }
        Criteria givenCriteria = new Criteria(Column.getColumn("ConsentStatus", "STATUS"), CONSENT_ENABLED, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("ConsentStatus", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL)
                        .or(new Criteria(Column.getColumn("ConsentStatus", "CUSTOMER_ID"), null, QueryConstants.EQUAL)));
        List<Long> givenConsents = new ArrayList<>();
        Iterator statusRows = SyMUtil.getPersistence().get("ConsentStatus", givenCriteria).getRows("ConsentStatus");
        while (statusRows.hasNext()) {
            givenConsents.add(((Number) ((Row) statusRows.next()).get("CONSENT_ID")).longValue());
        }
        SelectQuery query = new SelectQueryImpl(Table.getTable("Consent"));
        query.addJoin(new Join("Consent", "ConsentGroupTable", new String[]{"CONSENT_GROUP_ID"}, new String[]{"CONSENT_GROUP_ID"}, Join.LEFT_JOIN));
        query.addSelectColumn(Column.getColumn(null, "*"));
        DataObject consentDO = SyMUtil.getPersistence().get(query);
        List securitySettings = new ArrayList();
        Iterator rows = consentDO.getRows("Consent");
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            Row groupRow = row.get("CONSENT_GROUP_ID") == null ? null : consentDO.getRow("ConsentGroupTable", new Criteria(Column.getColumn("ConsentGroupTable", "CONSENT_GROUP_ID"), row.get("CONSENT_GROUP_ID"), QueryConstants.EQUAL));
            String group = groupRow == null ? null : (String) groupRow.get("CONSENT_GROUP_NAME");
            if (group != null && integrationGroups.contains(group)) {
                continue;
            }
            Long consentID = ((Number) row.get("CONSENT_ID")).longValue();
            Map consent = new java.util.LinkedHashMap();
            consent.put("id", consentID);
            consent.put("name", row.get("CONSENT_NAME"));
            consent.put("group", group);
            consent.put("status", givenConsents.contains(consentID));
            securitySettings.add(consent);
        }
        returnMap.put("securitySettings", securitySettings);
    }

    /**
     * The data protection tab's integration settings: under "integrationSettings" the consents the
     * integrations need (see getConsentByGroup), under "activeIntegrations" the integrations that
     * are on, whose consents cannot be withdrawn (checkIntegrationStatus).
     */
    public static void setIntegrationSettingsData(Map returnMap) throws Exception {
        String[] groups = new String[INTEGRATION_GROUPS.length];
        for (int i = 0; i < INTEGRATION_GROUPS.length; i++) {
            groups[i] = INTEGRATION_GROUPS[i][1];
        }
        JSONArray consents = getConsentByGroup(groups);
        if (consents == null) {
            throw new Exception("The consents of the integrations cannot be read");
        }
        returnMap.put("integrationSettings", consents.toList());
        returnMap.put("activeIntegrations", getIntegrationStatusList());
    }

    /**
     * The remote desktop user confirmation of the data protection tab: under
     * "rdsUserConfirmation" whether the user at the computer is asked before a remote session
     * (IS_PROMPT_ENABLED 1 of the default customer's RCSettings), with the prompt's timeout.
     */
    public static void setRDSUserConfirmSettingsData(Map returnMap) {
        Row row = com.adventnet.sym.server.tools.RDSUtil.getInstance().getRCSettingsRow(com.me.devicemanagement.framework.server.customer.CustomerInfoUtil.getInstance().getDefaultCustomer());
        Map confirmation = new java.util.LinkedHashMap();
        confirmation.put("isPromptEnabled", row != null && Integer.valueOf(1).equals(row.get("IS_PROMPT_ENABLED")));
        confirmation.put("timeout", row == null ? null : row.get("PROMPT_TIME_OUT"));
        returnMap.put("rdsUserConfirmation", confirmation);
    }
}
