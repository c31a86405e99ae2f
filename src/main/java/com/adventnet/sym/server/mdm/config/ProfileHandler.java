package com.adventnet.sym.server.mdm.config;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;

/**
 * Profile to collection lookups: the collection a profile's current version is in
 * (RecentProfileToColln) and the profile of any collection (ProfileToCollection).
 */
public class ProfileHandler {

    /** The collection of the profile's current version; null when the profile has none. */
    public static Long getRecentProfileCollectionID(Long profileId) throws DataAccessException {
        DataObject dataObject = DataAccess.get("RecentProfileToColln", new Criteria(Column.getColumn("RecentProfileToColln", "PROFILE_ID"), profileId, QueryConstants.EQUAL));
        return dataObject.isEmpty() ? null : (Long) dataObject.getFirstValue("RecentProfileToColln", "COLLECTION_ID");
    }

    /** The profile the collection belongs to; null for an unknown collection. */
    public Long getProfileIDFromCollectionID(Long collectionId) throws DataAccessException {
        DataObject dataObject = DataAccess.get("ProfileToCollection", new Criteria(Column.getColumn("ProfileToCollection", "COLLECTION_ID"), collectionId, QueryConstants.EQUAL));
        return dataObject.isEmpty() ? null : (Long) dataObject.getFirstValue("ProfileToCollection", "PROFILE_ID");
    }
}
