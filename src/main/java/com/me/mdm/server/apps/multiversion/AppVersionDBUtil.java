/*
 * Builds a package's per-label version list and compares versions within it. getAppVersions
 * inner-joins the package's app group to its collections, app links and app details, left-joins
 * release labels, and turns each labelled collection into one JSON entry.
 * validateIfUpgradeDowngradeAvailableForAppVersion reads that list and compares every version with
 * the given label's version through IOSAppVersionChecker. getApprovedReleaseLabelForGivePackage
 * runs its own query, limited to the customer's labels. Every query goes through DataAccess, and
 * its exceptions reach the caller.
 */
package com.me.mdm.server.apps.multiversion;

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
import com.me.mdm.server.apps.IOSAppVersionChecker;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

/**
 * The versions an app (a package) has in its release labels: the app group of the package
 * (MdPackageToAppGroup) is distributed in one collection per label (AppGroupToCollection), each
 * holding one app version (MdAppToCollection, MdAppDetails).
 */
public class AppVersionDBUtil {

    /**
     * The versions of the package: one entry per release label its app group is distributed
     * in, with release_label_id, release_label_name, app_id, app_name and app_version.
     */
    public static List<JSONObject> getAppVersions(Long packageId) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("MdPackageToAppGroup"));
        query.addJoin(new Join("MdPackageToAppGroup", "AppGroupToCollection", new String[]{"APP_GROUP_ID"}, new String[]{"APP_GROUP_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("AppGroupToCollection", "MdAppToCollection", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("MdAppToCollection", "MdAppDetails", new String[]{"APP_ID"}, new String[]{"APP_ID"}, Join.INNER_JOIN));
        // Left join: a collection whose label row is missing still yields an entry, only without
        // release_label_name.
        query.addJoin(new Join("AppGroupToCollection", "AppReleaseLabel", new String[]{"RELEASE_LABEL_ID"}, new String[]{"RELEASE_LABEL_ID"}, Join.LEFT_JOIN));
        query.addSelectColumn(Column.getColumn("AppGroupToCollection", "*"));
        query.addSelectColumn(Column.getColumn("MdAppToCollection", "*"));
        query.addSelectColumn(Column.getColumn("MdAppDetails", "*"));
        query.addSelectColumn(Column.getColumn("AppReleaseLabel", "*"));
        query.setCriteria(new Criteria(Column.getColumn("MdPackageToAppGroup", "PACKAGE_ID"), packageId, QueryConstants.EQUAL));
        DataObject dataObject = DataAccess.get(query);
        List<JSONObject> versions = new ArrayList<>();
        Iterator<Row> rows = dataObject.getRows("AppGroupToCollection");
        while (rows.hasNext()) {
            Row collectionRow = rows.next();
            Object collectionId = collectionRow.get("COLLECTION_ID");
            // Each lookup searches the rows already fetched, so one query serves the whole loop.
            Row appToCollection = dataObject.getRow("MdAppToCollection", new Criteria(Column.getColumn("MdAppToCollection", "COLLECTION_ID"), collectionId, QueryConstants.EQUAL));
            // Skips collections with no app link or no label id, so unlabelled distributions give
            // no entry.
            if (appToCollection == null || collectionRow.get("RELEASE_LABEL_ID") == null) {
                continue;
            }
            // The inner join to MdAppDetails brings a linked collection back only together with
            // its app row, and the reads of app below rely on that.
            Row app = dataObject.getRow("MdAppDetails", new Criteria(Column.getColumn("MdAppDetails", "APP_ID"), appToCollection.get("APP_ID"), QueryConstants.EQUAL));
            Row label = dataObject.getRow("AppReleaseLabel", new Criteria(Column.getColumn("AppReleaseLabel", "RELEASE_LABEL_ID"), collectionRow.get("RELEASE_LABEL_ID"), QueryConstants.EQUAL));
            JSONObject version = new JSONObject();
            version.put("release_label_id", collectionRow.get("RELEASE_LABEL_ID"));
            if (label != null) {
                version.put("release_label_name", label.get("RELEASE_LABEL_DISPLAY_NAME"));
            }
            version.put("app_id", app.get("APP_ID"));
            version.put("app_name", app.get("APP_NAME"));
            // A missing version becomes "", so the comparisons downstream get an empty string
            // instead of null.
            version.put("app_version", app.get("APP_VERSION") == null ? "" : app.get("APP_VERSION"));
            versions.add(version);
        }
        return versions;
    }

    /**
     * Whether the package has a version above (is_upgrade_available) or below
     * (is_downgrade_available) the one in the release label.
     */
    public static JSONObject validateIfUpgradeDowngradeAvailableForAppVersion(Long packageId, Long releaseLabelId) throws Exception {
        List<JSONObject> versions = getAppVersions(packageId);
        String labelVersion = null;
        for (JSONObject version : versions) {
            // releaseLabelId must not be null. optLong gives 0 for a missing id, and if several
            // entries carry the label, the last one's version is kept.
            if (releaseLabelId.equals(version.optLong("release_label_id"))) {
                labelVersion = version.optString("app_version");
            }
        }
        boolean upgrade = false;
        boolean downgrade = false;
        IOSAppVersionChecker checker = new IOSAppVersionChecker();
        for (JSONObject version : versions) {
            // A label that is not among the versions leaves labelVersion null, and both flags stay
            // false.
            if (labelVersion != null) {
                // Take versions 1.0, 2.0 and 3.0 with the label on 2.0: 3.0 sets upgrade and 1.0
                // sets downgrade, provided isVersionNumberGreater(a, b) is true when a is higher.
                // The |= keeps a flag set once any version sets it.
                upgrade |= checker.isVersionNumberGreater(version.optString("app_version"), labelVersion);
                downgrade |= checker.isVersionNumberGreater(labelVersion, version.optString("app_version"));
            }
        }
        JSONObject details = new JSONObject();
        details.put("is_upgrade_available", upgrade);
        details.put("is_downgrade_available", downgrade);
        return details;
    }

    /**
     * The approved (production) release label of the package among the customer's labels: the
     * oldest label (lowest RELEASE_LABEL_ID) its app group is distributed in; null when it is in
     * none.
     */
    public static Long getApprovedReleaseLabelForGivePackage(Long packageId, Long customerId) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("MdPackageToAppGroup"));
        query.addJoin(new Join("MdPackageToAppGroup", "AppGroupToCollection", new String[]{"APP_GROUP_ID"}, new String[]{"APP_GROUP_ID"}, Join.INNER_JOIN));
        // The inner join plus the CUSTOMER_ID criterion leave out collections with no label and
        // labels of other customers.
        query.addJoin(new Join("AppGroupToCollection", "AppReleaseLabel", new String[]{"RELEASE_LABEL_ID"}, new String[]{"RELEASE_LABEL_ID"}, Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn("AppGroupToCollection", "*"));
        query.addSelectColumn(Column.getColumn("AppReleaseLabel", "*"));
        query.setCriteria(new Criteria(Column.getColumn("MdPackageToAppGroup", "PACKAGE_ID"), packageId, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("AppReleaseLabel", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL)));
        DataObject dataObject = DataAccess.get(query);
        Long approvedLabelId = null;
        Iterator<Row> rows = dataObject.getRows("AppReleaseLabel");
        while (rows.hasNext()) {
            // The unboxing in the comparison below expects RELEASE_LABEL_ID as a non-null Long.
            Long labelId = (Long) rows.next().get("RELEASE_LABEL_ID");
            // Keeps the smallest id: label ids 7, 3 and 9 give 7, then 3, and stay at 3. No rows
            // leave null.
            if (approvedLabelId == null || labelId < approvedLabelId) {
                approvedLabelId = labelId;
            }
        }
        return approvedLabelId;
    }
}
