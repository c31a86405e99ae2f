/*
 * Moves a customer's packages to the trash by flagging the profiles that distribute their app
 * groups, and can also pull those collections off devices. softDeleteApps reads one joined
 * DataObject of profile and collection rows, sets IS_MOVED_TO_TRASH on every Profile row in it and
 * saves it. After that, for each ProfileToCollection row in the same DataObject, it calls
 * removeFromDevices. removeFromDevices collects the resources that currently hold that collection
 * and hands one profile-to-collection pair to ProfileAssociateHandler with the RemoveApplication
 * command. Any exception is logged, not rethrown, so callers never learn of a failure.
 */
package com.me.mdm.server.apps;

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
import com.adventnet.sym.server.mdm.config.ProfileAssociateHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The trash of the app repository: an app (package) is in the trash when the profiles that
 * distribute its app group (ProfileToCollection of the group's AppGroupToCollection) are.
 */
public class AppTrashModeHandler {

    private static final Logger LOGGER = Logger.getLogger("MDMAppMgmtLogger");

    /**
     * Moves the customer's packages to the trash, by the user (null when the server does it);
     * with removeFromDevices, their collections are also removed (RemoveApplication) from the
     * devices that hold them.
     */
    public void softDeleteApps(Long[] packageIds, Long customerId, Long userId, boolean removeFromDevices) {
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("MdPackageToAppGroup"));
            // All joins are inner, so a package whose app group has no collection, or whose
            // collection no profile distributes, yields no rows and is left unchanged.
            query.addJoin(new Join("MdPackageToAppGroup", "MdPackage", new String[]{"PACKAGE_ID"}, new String[]{"PACKAGE_ID"}, Join.INNER_JOIN));
            query.addJoin(new Join("MdPackageToAppGroup", "AppGroupToCollection", new String[]{"APP_GROUP_ID"}, new String[]{"APP_GROUP_ID"}, Join.INNER_JOIN));
            query.addJoin(new Join("AppGroupToCollection", "ProfileToCollection", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, Join.INNER_JOIN));
            query.addJoin(new Join("ProfileToCollection", "Profile", new String[]{"PROFILE_ID"}, new String[]{"PROFILE_ID"}, Join.INNER_JOIN));
            query.addSelectColumn(Column.getColumn("ProfileToCollection", "*"));
            query.addSelectColumn(Column.getColumn("Profile", "*"));
            // The customer filter makes ids of other customers' packages match nothing, so they
            // are skipped without an error.
            query.setCriteria(new Criteria(Column.getColumn("MdPackageToAppGroup", "PACKAGE_ID"), packageIds, QueryConstants.IN)
                    .and(new Criteria(Column.getColumn("MdPackage", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL)));
            DataObject dataObject = DataAccess.get(query);
            Iterator<Row> profiles = dataObject.getRows("Profile");
            while (profiles.hasNext()) {
                Row profile = profiles.next();
                profile.set("IS_MOVED_TO_TRASH", Boolean.TRUE);
                // With no user, LAST_MODIFIED_BY keeps its previous value.
                if (userId != null) {
                    profile.set("LAST_MODIFIED_BY", userId);
                }
                dataObject.updateRow(profile);
            }
            // The trash flags are saved before any device removal starts. A failure during removal
            // is caught below, and the profiles stay in the trash.
            DataAccess.update(dataObject);
            if (removeFromDevices) {
                Iterator<Row> collections = dataObject.getRows("ProfileToCollection");
                while (collections.hasNext()) {
                    Row row = collections.next();
                    // Makes one disassociation call per profile and collection pair, reusing the
                    // rows the query already read.
                    removeFromDevices((Long) row.get("PROFILE_ID"), (Long) row.get("COLLECTION_ID"), customerId, userId);
                }
            }
            LOGGER.log(Level.INFO, "Apps {0} of customer {1} moved to the trash", new Object[]{java.util.Arrays.toString(packageIds), customerId});
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception while moving the apps " + java.util.Arrays.toString(packageIds) + " to the trash", ex);
        }
    }

    private void removeFromDevices(Long profileId, Long collectionId, Long customerId, Long userId) throws Exception {
        // Resources with MARKED_FOR_DELETE set are skipped, so devices already losing this
        // collection are not asked again.
        DataObject resourceDO = DataAccess.get("RecentProfileForResource", new Criteria(Column.getColumn("RecentProfileForResource", "COLLECTION_ID"), collectionId, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("RecentProfileForResource", "MARKED_FOR_DELETE"), Boolean.FALSE, QueryConstants.EQUAL)));
        List<Long> resourceList = new ArrayList<>();
        Iterator<Row> rows = resourceDO.getRows("RecentProfileForResource");
        while (rows.hasNext()) {
            resourceList.add((Long) rows.next().get("RESOURCE_ID"));
        }
        HashMap<Long, Long> profileCollectionMap = new HashMap<>();
        // The map holds a single pair, so each call covers exactly one collection even when a
        // profile has several.
        profileCollectionMap.put(profileId, collectionId);
        Properties properties = new Properties();
        properties.put("profileCollectionMap", profileCollectionMap);
        properties.put("resourceList", resourceList);
        properties.put("commandName", "RemoveApplication");
        properties.put("customerId", customerId);
        // loggedOnUser is set only when a user is known, matching the server-driven case where
        // userId is null.
        if (userId != null) {
            properties.put("loggedOnUser", userId);
        }
        ProfileAssociateHandler.disassociateCollectionForResource(properties);
    }
}
