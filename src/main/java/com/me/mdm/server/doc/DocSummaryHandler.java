/*
 * Counts, for each requested document, its associated devices and how many of those have STATUS_ID
 * 6, then logs one line per document in ascending id order. All the rows come from one joined
 * query, and each relation row is matched to its info row inside that result.
 */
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

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;

/**
 * The distribution summary of documents: for each document, the devices it is associated with
 * (DocumentManagedDeviceInfo.ASSOCIATE) and those that have it (STATUS_ID 6). The tree holds no table of the
 * summary and nothing that reads one, so the revised summary is written to the documents' log.
 */
public class DocSummaryHandler {

    /** Recounts the summary of each of the documents. */
    public static void reviseDocSummary(List<Long> docIds) throws Exception {
        // A null or empty list returns at once, so no query is built with an empty IN list.
        if (docIds == null || docIds.isEmpty()) {
            return;
        }
        // The inner join drops any relation row that has no DocumentManagedDeviceInfo row, so such
        // devices are never counted.
        SelectQuery query = new SelectQueryImpl(Table.getTable("DocumentManagedDeviceRel"));
        query.addJoin(new Join("DocumentManagedDeviceRel", "DocumentManagedDeviceInfo", new String[]{"DOC_MD_ID"}, new String[]{"DOC_MD_ID"}, Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn("DocumentManagedDeviceRel", "*"));
        query.addSelectColumn(Column.getColumn("DocumentManagedDeviceInfo", "*"));
        query.setCriteria(new Criteria(Column.getColumn("DocumentManagedDeviceRel", "DOC_ID"), docIds.toArray(new Long[0]), QueryConstants.IN));
        DataObject dataObject = DataAccess.get(query);
        // Every requested id starts at zero counts, so a document with no device rows is still
        // logged as 0 and 0. A duplicated id collapses into one entry: [5, 3, 5] logs document 3
        // and then document 5.
        Map<Long, int[]> summary = new TreeMap<>();
        for (Long docId : docIds) {
            summary.put(docId, new int[2]);
        }
        for (Iterator<Row> rels = dataObject.getRows("DocumentManagedDeviceRel"); rels.hasNext(); ) {
            Row rel = rels.next();
            // The info row is looked up in the fetched result by the relation's DOC_MD_ID, not
            // with a new query.
            Row info = dataObject.getRow("DocumentManagedDeviceInfo", new Criteria(Column.getColumn("DocumentManagedDeviceInfo", "DOC_MD_ID"), rel.get("DOC_MD_ID"), QueryConstants.EQUAL));
            int[] counts = summary.get(((Number) rel.get("DOC_ID")).longValue());
            // A row is skipped when its info row is missing, when its document was not requested,
            // or when ASSOCIATE is anything but Boolean.TRUE, including null.
            if (info == null || counts == null || !Boolean.TRUE.equals(info.get("ASSOCIATE"))) {
                continue;
            }
            // counts[0] counts associated devices and counts[1] counts the subset of them with
            // status 6, so counts[1] never exceeds counts[0]. For example, three rows with
            // ASSOCIATE true, true and false and statuses 6, 2 and 6 give 2 and 1.
            counts[0]++;
            Object status = info.get("STATUS_ID");
            if (status != null && ((Number) status).intValue() == 6) {
                counts[1]++;
            }
        }
        for (Map.Entry<Long, int[]> entry : summary.entrySet()) {
            // The id goes through String.valueOf so MessageFormat prints it as plain digits rather
            // than a grouped number such as 1,234,567.
            DocMgmt.logger.log(Level.INFO, "Document {0}: associated with {1} devices, on {2} of them", new Object[]{String.valueOf(entry.getKey()), entry.getValue()[0], entry.getValue()[1]});
        }
    }
}
