/*
 * Finds, for one device, the collections whose MDMCollnToResErrorCode rows carry the passcode
 * restriction code. It joins them through ProfileToCollection to each profile and its customer,
 * and turns each profile and collection pair into a redistribution entry. It then runs the
 * redistribution with InstallProfile and only after that deletes those error rows. Any failure is
 * logged and swallowed, so the caller never sees it.
 */
package com.me.mdm.server.profiles.ios;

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
import com.me.mdm.server.common.MDMErrorCodeConstants;
import com.me.mdm.server.config.task.ProfileRedistributionHandler;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The profiles an iOS device refused because its passcode did not meet the passcode restriction
 * (their collection's error code for the device, MDMCollnToResErrorCode.ERROR_CODE, is
 * IOS_PASSCODE_RESTRICTION_ERROR). Once the device reports its passcode compliant with its
 * profiles, those collections are distributed to it again and their error code is dropped.
 * Nothing is done while the device has no such error code.
 */
public class IOSPasscodeRestrictionHandler {

    private static final Logger LOGGER = Logger.getLogger("MDMConfigLogger");

    public void handlePasscodeComplianceForDevice(Long resourceId) {
        try {
            // Kept as a variable because the same filter, the device plus the passcode error code,
            // selects the rows read here and, narrowed to the found collections, the rows deleted
            // at the end.
            Criteria errorCriteria = new Criteria(Column.getColumn("MDMCollnToResErrorCode", "RESOURCE_ID"), resourceId, QueryConstants.EQUAL)
                    .and(new Criteria(Column.getColumn("MDMCollnToResErrorCode", "ERROR_CODE"), MDMErrorCodeConstants.IOS_PASSCODE_RESTRICTION_ERROR, QueryConstants.EQUAL));
            SelectQuery query = new SelectQueryImpl(Table.getTable("MDMCollnToResErrorCode"));
            // Inner joins, so an error row whose collection belongs to no profile, or whose
            // profile has no customer link, is not read and so is neither redistributed nor
            // deleted.
            query.addJoin(new Join("MDMCollnToResErrorCode", "ProfileToCollection", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, Join.INNER_JOIN));
            query.addJoin(new Join("ProfileToCollection", "ProfileToCustomerRel", new String[]{"PROFILE_ID"}, new String[]{"PROFILE_ID"}, Join.INNER_JOIN));
            query.addSelectColumn(Column.getColumn("MDMCollnToResErrorCode", "*"));
            query.addSelectColumn(Column.getColumn("ProfileToCollection", "*"));
            query.addSelectColumn(Column.getColumn("ProfileToCustomerRel", "*"));
            query.setCriteria(errorCriteria);
            DataObject dataObject = DataAccess.get(query);
            List<ProfileRedistributionHandler.DeviceProfileProperties> profiles = new ArrayList<>();
            List<Long> collections = new ArrayList<>();
            // One entry per profile and collection pair. A collection linked to two profiles gives
            // two entries and appears twice in collections, which the IN filter at the end
            // tolerates.
            Iterator<Row> rows = dataObject.getRows("ProfileToCollection");
            while (rows.hasNext()) {
                Row row = rows.next();
                Long profileId = (Long) row.get("PROFILE_ID");
                Long collectionId = (Long) row.get("COLLECTION_ID");
                // Looked up among the rows already fetched, with no new query; the customer id
                // passed on stays null when no row matches.
                Row customerRow = dataObject.getRow("ProfileToCustomerRel", new Criteria(Column.getColumn("ProfileToCustomerRel", "PROFILE_ID"), profileId, QueryConstants.EQUAL));
                profiles.add(new ProfileRedistributionHandler.DeviceProfileProperties(profileId, collectionId, resourceId, null, null,
                        customerRow == null ? null : (Long) customerRow.get("CUSTOMER_ID")));
                collections.add(collectionId);
            }
            if (profiles.isEmpty()) {
                LOGGER.log(Level.INFO, "No profile of device {0} waits for passcode compliance", resourceId);
                return;
            }
            LOGGER.log(Level.INFO, "Passcode of device {0} is compliant; distributing again the collections {1}", new Object[]{resourceId, collections});
            // Redistribution comes before the delete. If it throws, the catch skips the delete,
            // the error rows stay, and the next compliance report tries again.
            new ProfileRedistributionHandler(profiles, "InstallProfile").execute();
            DataAccess.delete("MDMCollnToResErrorCode", errorCriteria.and(new Criteria(Column.getColumn("MDMCollnToResErrorCode", "COLLECTION_ID"), collections.toArray(), QueryConstants.IN)));
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception while handling the passcode compliance of device " + resourceId, ex);
        }
    }
}
