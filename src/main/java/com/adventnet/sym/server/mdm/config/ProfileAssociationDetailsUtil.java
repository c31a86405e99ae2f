/*
 * For each given collection, finds the devices whose iOS restriction rating value is below the
 * content rating of that collection's app. App ratings for all collections are loaded once.
 * Restriction rows are read in batches of 1000 resource ids, and each batch is matched against
 * every collection. The hits go into one shared map keyed by collection id. Either query returns
 * null on failure, and the matching step then treats that batch as having no data.
 */
package com.adventnet.sym.server.mdm.config;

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
import com.me.devicemanagement.framework.server.util.DBUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ProfileAssociationDetailsUtil {

    /**
     * Shared by every method and set once in the static block at the end of the class.
     */
    private static Logger logger;

    public ProfileAssociationDetailsUtil() {
    }

    /**
     * Maps each collection id to its distinct matching resource ids, in no set order because they
     * pass through a HashSet. Collections with no match get no key at all.
     */
    public HashMap<Long, List> getAssociatedContentRestrictionForResource(final List collectionList, final List resourceIds) {
        final HashMap<Long, List> contentPolicy = new HashMap<Long, List>();
        // For example, 2500 resource ids give three restriction queries of 1000, 1000 and 500 ids.
        final List<List> splitResourceList = MDMUtil.getInstance().splitListIntoSubLists(resourceIds, 1000);
        // Depends only on the collections, so it is fetched once, outside the batch loop.
        final DataObject appPackageDetailsDO = this.getAgeRestrictionDetailsDO(collectionList);
        for (final List subResourceList : splitResourceList) {
            final DataObject contentRestrictionDO = this.getAssociatedContentRestrictionDO(subResourceList);
            // Every batch writes into the same map, and its matches are merged with any list already
            // stored for that collection id.
            this.getContentRestrictionResourceHashMap(contentRestrictionDO, collectionList, appPackageDetailsDO, contentPolicy);
        }
        return contentPolicy;
    }

    private void getContentRestrictionResourceHashMap(final DataObject restrictionDO, final List collectionList, final DataObject packageDetailsDO, final HashMap<Long, List> contentPolicy) {
        try {
            // If either query failed or found nothing, this batch adds nothing to the map.
            if (restrictionDO != null && !restrictionDO.isEmpty() && packageDetailsDO != null && !packageDetailsDO.isEmpty()) {
                for (int i = 0; i < collectionList.size(); ++i) {
                    final Long collectionId = (Long) collectionList.get(i);
                    final Criteria collectionCriteria = new Criteria(Column.getColumn("MdAppToCollection", "COLLECTION_ID"), collectionId, QueryConstants.EQUAL);
                    // Filters the in-memory rows by collection id, and reads only one row per
                    // collection.
                    final Row mdPackageToAppDataRow = packageDetailsDO.getRow("MdPackageToAppData", collectionCriteria);
                    final Integer ageRestriction = (Integer) mdPackageToAppDataRow.get("CONTENT_RATINGS");
                    // A null or zero rating means the app has no age limit, so the collection is
                    // skipped.
                    if (ageRestriction != null && ageRestriction != 0) {
                        final HashSet<Long> ageRestrictedResourceIds = new HashSet<Long>();
                        // The comparison is strict. With a rating of 4, devices with values 2 and
                        // 4 give only the one with 2.
                        final Criteria ageRestrictionCriteria = new Criteria(Column.getColumn("MdIOSRestriction", "APPS_RATING_VALUE"), ageRestriction, QueryConstants.LESS_THAN);
                        final Iterator restrictionEnabledDeviceRows = restrictionDO.getRows("MdIOSRestriction", ageRestrictionCriteria);
                        final List associatedResourceIds = DBUtil.getColumnValuesAsList(restrictionEnabledDeviceRows, "RESOURCE_ID");
                        ageRestrictedResourceIds.addAll(associatedResourceIds);
                        if (!ageRestrictedResourceIds.isEmpty()) {
                            final List existingResourceIds = contentPolicy.get(collectionId);
                            if (existingResourceIds != null) {
                                // Merging through the set removes duplicates between batches, so a
                                // device found again is listed once.
                                ageRestrictedResourceIds.addAll(existingResourceIds);
                            }
                            final List<Long> restrictedResourceIdList = new ArrayList<Long>(ageRestrictedResourceIds);
                            contentPolicy.put(collectionId, restrictedResourceIdList);
                        }
                    }
                }
            }
        } catch (Exception ex) {
            // Any exception ends the loop, so the remaining collections of this batch are skipped.
            // Entries already put stay in the map and the next batch still runs.
            ProfileAssociationDetailsUtil.logger.log(Level.SEVERE, "Exception while convertContentRestrictionDOToHashMap - {0}", ex);
        }
    }

    private DataObject getAssociatedContentRestrictionDO(final List resourceIds) {
        try {
            final SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("MdIOSRestriction"));
            selectQuery.addSelectColumn(Column.getColumn("MdIOSRestriction", "RESOURCE_ID"));
            selectQuery.addSelectColumn(Column.getColumn("MdIOSRestriction", "APPS_RATING_VALUE"));
            // Limits the rows to the current batch, so each query holds at most 1000 ids.
            selectQuery.setCriteria(new Criteria(Column.getColumn("MdIOSRestriction", "RESOURCE_ID"), resourceIds.toArray(), QueryConstants.IN));
            return MDMUtil.getPersistence().get(selectQuery);
        } catch (Exception ex) {
            ProfileAssociationDetailsUtil.logger.log(Level.SEVERE, "Exception while getAssociatedContentRestrictionDO - {0}", ex);
            // Null tells the matching step to skip this batch rather than fail the whole call.
            return null;
        }
    }

    private DataObject getAgeRestrictionDetailsDO(final List collectionIds) {
        try {
            final SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("MdAppToCollection"));
            // Because this is an inner join, a collection whose app has no package row has no
            // rating row at all.
            selectQuery.addJoin(new Join("MdAppToCollection", "MdPackageToAppData", new String[]{"APP_ID"}, new String[]{"APP_ID"}, Join.INNER_JOIN));
            selectQuery.setCriteria(new Criteria(Column.getColumn("MdAppToCollection", "COLLECTION_ID"), collectionIds.toArray(), QueryConstants.IN));
            selectQuery.addSelectColumn(Column.getColumn("MdPackageToAppData", "PACKAGE_ID"));
            selectQuery.addSelectColumn(Column.getColumn("MdPackageToAppData", "APP_GROUP_ID"));
            selectQuery.addSelectColumn(Column.getColumn("MdPackageToAppData", "APP_ID"));
            selectQuery.addSelectColumn(Column.getColumn("MdPackageToAppData", "CONTENT_RATINGS"));
            // All link-table columns are selected so that the in-memory filter on COLLECTION_ID
            // can find these rows.
            selectQuery.addSelectColumn(Column.getColumn("MdAppToCollection", "*"));
            return MDMUtil.getPersistence().get(selectQuery);
        } catch (Exception ex) {
            ProfileAssociationDetailsUtil.logger.log(Level.SEVERE, "Exception while getAgeRestrictionDO - {0}", ex);
            return null;
        }
    }

    static {
        // Writes to the named MDMConfigLogger logger.
        ProfileAssociationDetailsUtil.logger = Logger.getLogger("MDMConfigLogger");
    }
}
