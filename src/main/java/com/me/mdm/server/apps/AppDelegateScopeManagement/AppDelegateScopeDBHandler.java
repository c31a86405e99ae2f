package com.me.mdm.server.apps.AppDelegateScopeManagement;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.mdm.api.error.APIHTTPException;
import com.me.mdm.server.device.api.model.apps.AppDelegateScopeModel;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The delegated scopes (e.g. delegation_cert_install) an Android app version is given over the
 * device, each with its permission (1 allowed), kept per app collection (MdAppDelegateScope). The
 * collection of an app (its package, PACKAGE_ID, as the apps API names it) in a release label is
 * its app group's AppGroupToCollection row.
 */
public class AppDelegateScopeDBHandler {

    private static final Logger LOGGER = Logger.getLogger("MDMAppMgmtLogger");
    private static final String TABLE = "MdAppDelegateScope";

    /**
     * The model with the delegated scopes of its app (app_id, the customer's package) in its
     * release label.
     */
    public AppDelegateScopeModel getDelegateScope(AppDelegateScopeModel model) throws DataAccessException {
        Long collectionId = getCollectionId(model);
        Map<Long, Map<String, Integer>> permissions = readDelegatedPermissions(java.util.Collections.singletonList(collectionId));
        model.setDelegateScope(permissions.containsKey(collectionId) ? permissions.get(collectionId) : new HashMap<String, Integer>());
        return model;
    }

    /**
     * Replaces the delegated scopes of the model's app version with the model's
     * delegate_scope_permission (scope name to permission number).
     */
    public void addOrUpdateDelegateScope(AppDelegateScopeModel model) throws DataAccessException {
        Long collectionId = getCollectionId(model);
        Map delegateScope = model.getDelegateScope();
        if (delegateScope == null) {
            throw new APIHTTPException("COM0005", new Object[]{"delegate_scope_permission"});
        }
        DataObject dataObject = DataAccess.constructDataObject();
        for (Object scope : delegateScope.keySet()) {
            Object permission = delegateScope.get(scope);
            if (!(permission instanceof Number)) {
                throw new APIHTTPException("COM0005", new Object[]{"delegate_scope_permission." + scope});
            }
            Row row = new Row(TABLE);
            row.set("COLLECTION_ID", collectionId);
            row.set("DELEGATE_SCOPE", String.valueOf(scope));
            row.set("PERMISSION", ((Number) permission).intValue());
            dataObject.addRow(row);
        }
        DataAccess.delete(TABLE, new Criteria(Column.getColumn(TABLE, "COLLECTION_ID"), collectionId, QueryConstants.EQUAL));
        if (!delegateScope.isEmpty()) {
            DataAccess.add(dataObject);
        }
        LOGGER.log(Level.INFO, "Delegated scopes of collection {0} set to {1}", new Object[]{collectionId, delegateScope});
    }

    /**
     * For each of the collections that has delegated scopes, its scopes and their permissions.
     */
    public Map<Long, Map<String, Integer>> getDelegatedPermissionsForColln(List<Long> collectionIds) {
        Map<Long, Map<String, Integer>> permissions = new HashMap<>();
        if (collectionIds == null || collectionIds.isEmpty()) {
            return permissions;
        }
        try {
            permissions = readDelegatedPermissions(collectionIds);
        } catch (DataAccessException ex) {
            LOGGER.log(Level.SEVERE, "Exception while reading the delegated scopes of collections " + collectionIds, ex);
        }
        return permissions;
    }

    private Map<Long, Map<String, Integer>> readDelegatedPermissions(List<Long> collectionIds) throws DataAccessException {
        Map<Long, Map<String, Integer>> permissions = new HashMap<>();
        Iterator<Row> rows = DataAccess.get(TABLE, new Criteria(Column.getColumn(TABLE, "COLLECTION_ID"), collectionIds.toArray(), QueryConstants.IN)).getRows(TABLE);
        while (rows.hasNext()) {
            Row row = rows.next();
            permissions.computeIfAbsent((Long) row.get("COLLECTION_ID"), id -> new HashMap<>())
                    .put((String) row.get("DELEGATE_SCOPE"), (Integer) row.get("PERMISSION"));
        }
        return permissions;
    }

    /**
     * The collection of the customer's app in the release label; COM0008 when there is none.
     */
    private Long getCollectionId(AppDelegateScopeModel model) throws DataAccessException {
        SelectQuery query = new SelectQueryImpl(Table.getTable("AppGroupToCollection"));
        query.addJoin(new Join("AppGroupToCollection", "MdAppGroupDetails", new String[]{"APP_GROUP_ID"}, new String[]{"APP_GROUP_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("AppGroupToCollection", "MdPackageToAppGroup", new String[]{"APP_GROUP_ID"}, new String[]{"APP_GROUP_ID"}, Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn("AppGroupToCollection", "*"));
        query.setCriteria(new Criteria(Column.getColumn("MdPackageToAppGroup", "PACKAGE_ID"), model.getAppId(), QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("AppGroupToCollection", "RELEASE_LABEL_ID"), model.getLabelId(), QueryConstants.EQUAL))
                .and(new Criteria(Column.getColumn("MdAppGroupDetails", "CUSTOMER_ID"), model.getCustomerId(), QueryConstants.EQUAL)));
        DataObject dataObject = DataAccess.get(query);
        if (dataObject.isEmpty()) {
            throw new APIHTTPException("COM0008", new Object[]{"app_id - " + model.getAppId() + ", label_id - " + model.getLabelId()});
        }
        return (Long) dataObject.getFirstValue("AppGroupToCollection", "COLLECTION_ID");
    }
}
