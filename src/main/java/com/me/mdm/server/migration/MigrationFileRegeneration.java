package com.me.mdm.server.migration;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.sym.server.mdm.util.MDMUtil;

import java.util.logging.Logger;
import java.util.regex.Matcher;

/**
 * Builds again a profile file a migration found missing: the matcher holds the file's path as matched, its
 * groups the customer id (1) and the collection id (2). The file's content is answered, or null where the
 * profile does not have such a file.
 */
public abstract class MigrationFileRegeneration {

    protected static final Logger LOGGER = Logger.getLogger("MDMMigrationLogger");

    public abstract String generateFile(Matcher matcher) throws Exception;

    /** The profile (Profile) of the collection; null when the collection has none. */
    protected DataObject getProfileDetailsQuery(Long collectionId) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("Profile"));
        query.addJoin(new Join("Profile", "ProfileToCollection", new String[]{"PROFILE_ID"}, new String[]{"PROFILE_ID"}, Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn("Profile", "*"));
        query.addSelectColumn(Column.getColumn("ProfileToCollection", "*"));
        query.setCriteria(new Criteria(Column.getColumn("ProfileToCollection", "COLLECTION_ID"), collectionId, QueryConstants.EQUAL));
        DataObject dataObject = MDMUtil.getPersistence().get(query);
        return dataObject.isEmpty() ? null : dataObject;
    }
}
