/*
 * Builds queries over the API key tables and writes key records through the persistence layer.
 * addOrUpdateAKMTables drives each write. It loads the key's rows with the query from
 * getAKMTables, or starts from an empty DataObject. It then fills the credential row, its
 * properties row and, when permissions are given, its scope rows, in that order, because the later
 * rows copy the credential ID from the credential row. A single update call persists the whole
 * DataObject, and setAKMModel copies the stored values back into the model. Scope names come from
 * a static map that getNameScopeId fills on first use and shares across all calls.
 */
package com.me.akm.onpremise;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.akm.onpremise.akmexception.AKMException;
import com.me.akm.onpremise.model.AKMModel;
import com.me.akm.onpremise.model.AKMPermissionModel;
import com.me.devicemanagement.onpremise.server.util.SyMUtil;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AKMHandler {

    private static final Logger LOGGER = AKMProperties.getInstance().getLogger();
    /**
     * Maps SCOPE_ID to SCOPE_NAME for every row of APICredentialScope. It is filled lazily by
     * getNameScopeId and is only read or written inside that synchronized method, which guards
     * this unsynchronized HashMap.
     */
    private static final Map<Long, String> scopeIdMap = new HashMap<>();

    /**
     * Adds the credential columns, the properties columns and the scope columns to the given
     * query, or to a new query rooted at APICredentials when none is given or it has no tables.
     * The returned query may be a different object from the argument, so callers must use the
     * return value. A caller's own query must already contain APICredentials, because every join
     * here starts from that table.
     */
    public static SelectQuery getAKMTables(SelectQuery selectQuery) {

        if (selectQuery == null || selectQuery.getTableList().isEmpty()) {
            selectQuery = new SelectQueryImpl(Table.getTable("APICredentials"));
        }
        selectQuery.addSelectColumn(Column.getColumn("APICredentials", "API_CREDENTIAL_ID"));
        selectQuery.addSelectColumn(Column.getColumn("APICredentials", "API_CREDENTIAL"));
        selectQuery.addSelectColumn(Column.getColumn("APICredentials", "STATUS"));
        selectQuery.addSelectColumn(Column.getColumn("APICredentials", "CREATED_TIME"));
        selectQuery.addSelectColumn(Column.getColumn("APICredentials", "MODIFIED_TIME"));

        // A left join keeps keys that have no properties row; their property columns simply come
        // back empty.
        final Join apiCredentialPropertiesJoin = new Join("APICredentials", "APICredentialProperties", new String[]{"API_CREDENTIAL_ID"}, new String[]{"API_CREDENTIAL_ID"}, Join.LEFT_JOIN);
        selectQuery.addJoin(apiCredentialPropertiesJoin);
        selectQuery.addSelectColumn(Column.getColumn("APICredentialProperties", "API_CREDENTIAL_ID"));
        selectQuery.addSelectColumn(Column.getColumn("APICredentialProperties", "VALID_UPTO"));
        selectQuery.addSelectColumn(Column.getColumn("APICredentialProperties", "INACTIVE_AFTER"));

        getPermissionScopeJoins(selectQuery);

        return selectQuery;
    }

    /**
     * Only reads or adds columns on the given query; it returns nothing.
     */
    public static void getAPICredentialContactDetails(SelectQuery selectQuery) {
        if (selectQuery == null || selectQuery.getTableList().isEmpty()) {
            selectQuery = new SelectQueryImpl(Table.getTable("APICredentialContact"));
        }
        selectQuery.addSelectColumn(Column.getColumn("APICredentialContact", "API_CREDENTIAL_ID"));
        selectQuery.addSelectColumn(Column.getColumn("APICredentialContact", "LAST_ACCESSED_TIME"));
    }

    /**
     * Records when the key was last used. The first call for a key adds a row carrying the key ID,
     * and later calls only refresh LAST_ACCESSED_TIME on the existing row. The DataObject is
     * persisted immediately, so callers need not call update themselves.
     */
    public static void addOrUpdateAPICredentialContact(DataObject apiCredentialContactDo, Long apiKeyId) throws Exception {
        try {
            Row apiCredentialContactRow = apiCredentialContactDo.getRow("APICredentialContact");
            if (apiCredentialContactRow == null) {
                apiCredentialContactRow = new Row("APICredentialContact");

                apiCredentialContactRow.set("API_CREDENTIAL_ID", apiKeyId);
                apiCredentialContactRow.set("LAST_ACCESSED_TIME", System.currentTimeMillis());

                apiCredentialContactDo.addRow(apiCredentialContactRow);
            } else {
                apiCredentialContactRow.set("LAST_ACCESSED_TIME", System.currentTimeMillis());

                apiCredentialContactDo.updateRow(apiCredentialContactRow);
            }

            AKMProperties.getInstance().getPersistence().update(apiCredentialContactDo);
        } catch (DataAccessException e) {
            LOGGER.log(Level.SEVERE, "AKMHandler :: addOrUpdateAPICredentialContact :: Exception while updating/adding APICREDENTIALCONTACT table entry: ", e);
            throw new AKMException("AKM001", "AKMHandler :: addOrUpdateAPICredentialContact :: Exception while updating/adding APICREDENTIALCONTACT table entry");
        }
    }

    /**
     * Uses left joins so that a key with no scope rows is still returned, with null scope columns.
     */
    private static void getPermissionScopeJoins(SelectQuery selectQuery) {

        final Join apiCredentialScopeRelJoin = new Join("APICredentials", "APICredentialScopeRel", new String[]{"API_CREDENTIAL_ID"}, new String[]{"API_CREDENTIAL_ID"}, Join.LEFT_JOIN);
        selectQuery.addJoin(apiCredentialScopeRelJoin);
        selectQuery.addSelectColumn(Column.getColumn("APICredentialScopeRel", "API_CREDENTIAL_ID"));
        selectQuery.addSelectColumn(Column.getColumn("APICredentialScopeRel", "SCOPE_ID"));
        selectQuery.addSelectColumn(Column.getColumn("APICredentialScopeRel", "IS_READ"));
        selectQuery.addSelectColumn(Column.getColumn("APICredentialScopeRel", "IS_CREATE"));
        selectQuery.addSelectColumn(Column.getColumn("APICredentialScopeRel", "IS_UPDATE"));
        selectQuery.addSelectColumn(Column.getColumn("APICredentialScopeRel", "IS_DELETE"));

        // scope table is joined under the alias API_SCOPE_DETAILS
        final Join apiCredentialScopeJoin = new Join("APICredentialScopeRel", "APICredentialScope",
                new String[]{"SCOPE_ID"}, new String[]{"SCOPE_ID"}, "APICredentialScopeRel",
                "API_SCOPE_DETAILS", Join.LEFT_JOIN);
        selectQuery.addJoin(apiCredentialScopeJoin);
        // Columns of the joined scope table must be addressed by the alias, not by the table name.
        selectQuery.addSelectColumn(Column.getColumn("API_SCOPE_DETAILS", "SCOPE_ID"));
        selectQuery.addSelectColumn(Column.getColumn("API_SCOPE_DETAILS", "SCOPE_NAME"));

    }

    /**
     * Adds a fresh active credential with a newly generated key. No API_CREDENTIAL_ID is set here;
     * the properties and scope rows later copy whatever this row holds for that column. Both
     * timestamps come from one reading of the clock, so a new key always starts with CREATED_TIME
     * equal to MODIFIED_TIME.
     */
    private static void addAPICredentials(DataObject dataObject) throws DataAccessException {
        try {
            Long currentTimeMillis = System.currentTimeMillis();
            Row apiCredentialRow = new Row("APICredentials");
            apiCredentialRow.set("API_CREDENTIAL", AKMUtil.generateAPIKey());
            apiCredentialRow.set("STATUS", AKMConstants.Status.ACTIVE.getValue());
            apiCredentialRow.set("CREATED_TIME", currentTimeMillis);
            apiCredentialRow.set("MODIFIED_TIME", currentTimeMillis);

            dataObject.addRow(apiCredentialRow);

        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "AKMHandler :: addAPICredentials :: Exception while adding api credentials data: ", e);
            throw e;
        }
    }

    /**
     * Expects the DataObject to already hold an APICredentials row; addOrUpdateAPICredentials
     * checks this before calling. A null status in the model leaves STATUS unchanged. The key
     * string is replaced only when regeneration is requested, and MODIFIED_TIME is refreshed on
     * every call.
     */
    private static void updateAPICredentials(DataObject dataObject, AKMModel akmModel, boolean isRegenerate) throws DataAccessException {
        LOGGER.log(Level.FINE, "Updating api key details");
        try {
            Row apiCredentialRow = dataObject.getRow("APICredentials");

            if (akmModel.getStatus() != null) {
                apiCredentialRow.set("STATUS", akmModel.getStatus().getValue());
            }
            if (isRegenerate) {
                apiCredentialRow.set("API_CREDENTIAL", AKMUtil.generateAPIKey());
            }
            apiCredentialRow.set("MODIFIED_TIME", System.currentTimeMillis());
            dataObject.updateRow(apiCredentialRow);

        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "AKMHandler :: updateAPICredentials :: Exception while updating api credentials data: ", e);
            throw e;
        }
    }

    private static void addOrUpdateAPICredentials(DataObject dataObject, AKMModel akmModel, boolean isRegenerate) throws DataAccessException {
        try {
            // An empty DataObject means either that no key ID was given or that the lookup for the
            // ID matched nothing. In both cases a new credential is created rather than the
            // requested one being updated.
            if (dataObject != null && !dataObject.isEmpty() && dataObject.getRow("APICredentials") != null) {
                updateAPICredentials(dataObject, akmModel, isRegenerate);
            } else {
                addAPICredentials(dataObject);
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "AKMHandler :: addOrUpdateAPICredentials :: Exception while adding/modifying api credentials data: ", e);
            throw e;
        }
    }

    /**
     * The steps must stay in this order. Credentials come first because the properties and scope
     * rows read API_CREDENTIAL_ID from the credentials row. The single update call at the end
     * persists every row that was added, updated or deleted.
     */
    public static void addOrUpdateAKMTables(AKMModel akmModel, boolean isRegenerateKey) throws DataAccessException {
        try {
            DataObject dataObject = AKMProperties.getInstance().getPersistence().constructDataObject();
            if (akmModel.getApiKeyId() != null) {
                final SelectQuery selectQuery = getAKMTables(null);
                selectQuery.setCriteria(new Criteria(Column.getColumn("APICredentials", "API_CREDENTIAL_ID"), akmModel.getApiKeyId(), QueryConstants.EQUAL));
                dataObject = AKMProperties.getInstance().getPersistence().get(selectQuery);
            }
            addOrUpdateAPICredentials(dataObject, akmModel, isRegenerateKey);
            addOrUpdateApiCredentialProperties(dataObject, akmModel);
            // A null or empty permission collection leaves the key's existing scope rows untouched
            // instead of clearing them.
            if (akmModel.getPermissions() != null && !akmModel.getPermissions().isEmpty()) {
                addOrUpdateApiCredentialScopeRel(dataObject, akmModel);
            }
            dataObject = AKMProperties.getInstance().getPersistence().update(dataObject);
            // The DataObject returned by update is used here, so the model receives the stored
            // values, including the ID of a newly created key and any regenerated key string.
            setAKMModel(dataObject, akmModel);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "AKMHandler :: addOrUpdateAKMTables :: Exception while adding/modifying data in AKM tables: ", e);
            throw e;
        }
    }

    /**
     * Overwrites the model's ID, key, status, timestamps, expiry and permissions from the rows in
     * the DataObject. The DataObject must contain the APICredentials and APICredentialProperties
     * rows. The permissions are collected into a set, with the scope name of each looked up
     * through the shared cache.
     */
    public static void setAKMModel(DataObject dataObject, AKMModel akmModel) throws DataAccessException {
        Row apiCredentialRow = dataObject.getRow("APICredentials");
        akmModel.setApiKeyId(apiCredentialRow.getLong("API_CREDENTIAL_ID"));
        akmModel.setApiKey(apiCredentialRow.getString("API_CREDENTIAL"));
        akmModel.setStatus(AKMConstants.Status.getStatus(apiCredentialRow.getInt("STATUS")));
        akmModel.setCreatedTime(apiCredentialRow.getLong("CREATED_TIME"));
        akmModel.setModifiedTime(apiCredentialRow.getLong("MODIFIED_TIME"));
        akmModel.setExpiresOn((Long) dataObject.getRow("APICredentialProperties").get("VALID_UPTO"));
        Set<AKMPermissionModel> list = new HashSet<>();
        Iterator iterator = dataObject.getRows("APICredentialScopeRel");
        while (iterator.hasNext()) {
            AKMPermissionModel permissions = new AKMPermissionModel();
            final Row apiCredentialScopeRelRow = (Row) iterator.next();
            final Long scopeId = (Long) apiCredentialScopeRelRow.get("SCOPE_ID");
            permissions.setScopeId(scopeId);
            permissions.setRead((Boolean) apiCredentialScopeRelRow.get("IS_READ"));
            permissions.setCreate((Boolean) apiCredentialScopeRelRow.get("IS_CREATE"));
            permissions.setUpdate((Boolean) apiCredentialScopeRelRow.get("IS_UPDATE"));
            permissions.setDelete((Boolean) apiCredentialScopeRelRow.get("IS_DELETE"));
            permissions.setScopeName(getNameScopeId(scopeId));
            list.add(permissions);
        }
        akmModel.setPermissions(list);
    }

    /**
     * The first call loads every scope, using a SCOPE_ID not-null criteria that matches all rows,
     * and later calls are served from the map. If the table has no rows, the map stays empty and
     * the load is repeated on each call. An ID that is not in the table yields null.
     */
    public static synchronized String getNameScopeId(final Long scopeId) throws DataAccessException {
        // scope names are loaded once and cached
        if (scopeIdMap.isEmpty()) {
            DataObject scopeObject = SyMUtil.getPersistence().get("APICredentialScope", new Criteria(Column.getColumn("APICredentialScope", "SCOPE_ID"), null, QueryConstants.NOT_EQUAL));
            Iterator<Row> scopeRows = scopeObject.getRows("APICredentialScope");
            while (scopeRows.hasNext()) {
                Row scopeRow = scopeRows.next();
                scopeIdMap.put((Long) scopeRow.get("SCOPE_ID"), (String) scopeRow.get("SCOPE_NAME"));
            }
        }
        return scopeIdMap.get(scopeId);
    }

    /**
     * Adding and updating treat missing model values differently. A new properties row always gets
     * both columns, with null model values replaced by -1 in the model itself. An update writes
     * only the non-null values, so a null leaves the stored column as it was.
     */
    private static void addOrUpdateApiCredentialProperties(DataObject apiKeyDo, AKMModel apiKeyParams) throws DataAccessException {
        LOGGER.log(Level.FINE, "AKMHandler :: addOrUpdateApiCredentialProperties :: about to create or update api key properties");
        try {
            if (apiKeyDo.getRow("APICredentialProperties") == null) {
                LOGGER.log(Level.FINE, "Adding api key properties");
                Row apiCredentialPropertiesRow = new Row("APICredentialProperties");
                // Copies the key ID from the credentials row in the same DataObject, so the
                // credentials row must be added or loaded first.
                apiCredentialPropertiesRow.set("API_CREDENTIAL_ID", apiKeyDo.getRow("APICredentials").get("API_CREDENTIAL_ID"));
                if (apiKeyParams.getExpiresOn() == null) {
                    apiKeyParams.setExpiresOn(-1L);
                }
                if (apiKeyParams.getInActiveAfter() == null) {
                    apiKeyParams.setInActiveAfter(-1L);
                }
                constructApiCredentialPropertiesRow(apiCredentialPropertiesRow, apiKeyParams);
                apiKeyDo.addRow(apiCredentialPropertiesRow);
            } else {
                LOGGER.log(Level.FINE, "Updating api key Properties");
                Row apiCredentialPropertiesRow = apiKeyDo.getRow("APICredentialProperties");
                constructApiCredentialPropertiesRow(apiCredentialPropertiesRow, apiKeyParams);
                apiKeyDo.updateRow(apiCredentialPropertiesRow);
            }
        } catch (DataAccessException e) {
            LOGGER.log(Level.SEVERE, "AKMHandler :: addOrUpdateApiCredentialProperties :: Exception while adding api credentials scope properties: ", e);
            throw e;
        }
    }

    /**
     * Writes each of VALID_UPTO and INACTIVE_AFTER only when the model holds a value for it.
     */
    private static void constructApiCredentialPropertiesRow(Row apiCredentialPropertiesRow, AKMModel apiKeyParams) {
        if (apiKeyParams.getExpiresOn() != null) {
            apiCredentialPropertiesRow.set("VALID_UPTO", apiKeyParams.getExpiresOn());
        }
        if (apiKeyParams.getInActiveAfter() != null) {
            apiCredentialPropertiesRow.set("INACTIVE_AFTER", apiKeyParams.getInActiveAfter());
        }
    }

    /**
     * Replaces the key's permissions: all scope rows for the key ID already in the DataObject are
     * marked deleted, then one row per permission in the model is added. When the DataObject holds
     * no scope rows, as for a new key, nothing is deleted.
     */
    private static void addOrUpdateApiCredentialScopeRel(DataObject apiKeyDo, AKMModel apiKeyParams) throws DataAccessException {
        try {
            if (apiKeyDo.getRow("APICredentialScopeRel") != null) {
                final Criteria criteria = new Criteria(Column.getColumn("APICredentialScopeRel", "API_CREDENTIAL_ID"), apiKeyParams.getApiKeyId(), QueryConstants.EQUAL);
                apiKeyDo.deleteRows("APICredentialScopeRel", criteria);
            }
            addAPICredentialScopeRel(apiKeyDo, apiKeyParams);

        } catch (DataAccessException e) {
            LOGGER.log(Level.SEVERE, "AKMHandler :: addOrUpdateApiCredentialScopeRel :: Exception While adding api credentials scope relation", e);
            throw e;
        }
    }

    /**
     * Adds one row per permission. Each row takes its key ID from the credentials row rather than
     * from the model, so a new key without an ID in the model still links correctly.
     */
    private static void addAPICredentialScopeRel(DataObject apiKeyDo, AKMModel apiKeyParams) throws DataAccessException {
        LOGGER.log(Level.FINE, "AKMHandler :: addAPICredentialScopeRel :: adding scopes for api key");
        try {
            for (AKMPermissionModel permissions : apiKeyParams.getPermissions()) {
                Row apiCredentialScopeRelRow = new Row("APICredentialScopeRel");
                apiCredentialScopeRelRow.set("API_CREDENTIAL_ID", apiKeyDo.getRow("APICredentials").get("API_CREDENTIAL_ID"));
                apiCredentialScopeRelRow.set("SCOPE_ID", permissions.getScopeId());
                apiCredentialScopeRelRow.set("IS_READ", permissions.isRead());
                apiCredentialScopeRelRow.set("IS_CREATE", permissions.isCreate());
                apiCredentialScopeRelRow.set("IS_UPDATE", permissions.isUpdate());
                apiCredentialScopeRelRow.set("IS_DELETE", permissions.isDelete());
                apiKeyDo.addRow(apiCredentialScopeRelRow);
            }
        } catch (DataAccessException e) {
            LOGGER.log(Level.SEVERE, "AKMHandler :: addAPICredentialScopeRel :: Exception While adding api credentials scope relation", e);
            throw e;
        }
    }

    /**
     * Deletes the given credentials row through the persistence layer; a null row is ignored.
     */
    public static void deleteAKMTables(Row apiKeyRow) throws DataAccessException {
        try {
            if (apiKeyRow != null) {
                AKMProperties.getInstance().getPersistence().delete(apiKeyRow);
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "AKMHandler :: deleteAKMTables :: Exception While deleting entries from AKM table: ", e);
            throw e;
        }
    }
}
