package com.me.mdm.server.doc;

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

import java.io.File;
import java.util.Iterator;
import java.util.logging.Level;

/**
 * The document repository on the server: the server copies (ServerDocDetails) of the customers'
 * documents (DocumentDetails).
 */
public class DocMgmtDataHandler {

    /**
     * Removes from the repository the server copies whose document no longer exists: the copy's
     * file (LOCATION_PATH) and its ServerDocDetails row. Returns how many copies were removed.
     */
    public static int cleanUpDocRepo() throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("ServerDocDetails"));
        query.addJoin(new Join("ServerDocDetails", "DocumentDetails", new String[]{"DOC_ID"}, new String[]{"DOC_ID"}, Join.LEFT_JOIN));
        query.addSelectColumn(Column.getColumn("ServerDocDetails", "*"));
        query.setCriteria(new Criteria(Column.getColumn("DocumentDetails", "DOC_ID"), null, QueryConstants.EQUAL));
        DataObject orphans = DataAccess.get(query);
        int removed = 0;
        for (Iterator<Row> rows = orphans.getRows("ServerDocDetails"); rows.hasNext(); ) {
            Row row = rows.next();
            String locationPath = (String) row.get("LOCATION_PATH");
            if (locationPath != null) {
                File file = new File(locationPath);
                if (file.isFile() && !file.delete()) {
                    DocMgmt.logger.log(Level.WARNING, "Cannot delete the file {0} of removed document {1}", new Object[]{locationPath, row.get("DOC_ID")});
                    continue;
                }
            }
            DataAccess.delete("ServerDocDetails", new Criteria(Column.getColumn("ServerDocDetails", "DOC_ID"), row.get("DOC_ID"), QueryConstants.EQUAL));
            removed++;
        }
        DocMgmt.logger.log(Level.INFO, "Document repository clean up: {0} server copies of removed documents deleted", removed);
        return removed;
    }

    /**
     * The cache key under which the documents sent to the device in the sync of the request time wait for the
     * device's acknowledgement.
     */
    public static String getAckCacheKey(Long deviceID, Long syncRequestTime) {
        return "DOC_ACK_" + deviceID + "_" + syncRequestTime;
    }

    /**
     * The file extension (with its dot) of the document type; "NA" when the type has none known. The tree holds no
     * list of the document types (DOC_TYPE is the number the document API was given), so no type has a known
     * extension and every document keeps its DOC_NAME alone.
     */
    public static String getDocExtention(int docType) {
        return "NA";
    }
}
