package com.me.mdm.server.apps.tracks;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.Row;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The Play tracks (closed testing tracks, by their track id) an app collection is made
 * accessible through: AppTrackToCollection, one row a track given to the collection, with the
 * time it was given. The tree holds no request that stores tracks and nothing writes this table,
 * so this is the plainest working form: it reads the table and gives nothing while it is empty.
 */
public class AppTrackUtil {

    private static final Logger LOGGER = Logger.getLogger("MDMAppMgmtLogger");
    private static final String TABLE = "AppTrackToCollection";

    /**
     * For each of the collections that has tracks, the track id given to it last.
     */
    public Map<Long, String> getLatestTrackForCollection(List<Long> collectionIds) {
        Map<Long, String> latestTracks = new HashMap<>();
        if (collectionIds == null || collectionIds.isEmpty()) {
            return latestTracks;
        }
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable(TABLE));
            query.addSelectColumn(Column.getColumn(TABLE, "*"));
            query.setCriteria(new Criteria(Column.getColumn(TABLE, "COLLECTION_ID"), collectionIds.toArray(), QueryConstants.IN));
            query.addSortColumn(new SortColumn(Column.getColumn(TABLE, "ADDED_TIME"), true));
            Iterator<Row> rows = DataAccess.get(query).getRows(TABLE);
            while (rows.hasNext()) {
                Row row = rows.next();
                latestTracks.put((Long) row.get("COLLECTION_ID"), (String) row.get("TRACK_ID"));
            }
        } catch (DataAccessException ex) {
            LOGGER.log(Level.SEVERE, "Exception while reading the tracks of collections " + collectionIds, ex);
        }
        return latestTracks;
    }
}
