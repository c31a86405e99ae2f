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
import com.me.devicemanagement.framework.server.util.ChecksumProvider;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The documents (content management) the server distributes: each of a customer's documents
 * (DocumentDetails) has its server copy (ServerDocDetails: the file at LOCATION_PATH and the
 * SHA-256 CHECKSUM the devices check a download against).
 */
public class DocMgmt {

    public static final Logger logger = Logger.getLogger("MDMDocsLogger");

    private static DocMgmt instance = null;

    public static synchronized DocMgmt getInstance() {
        if (instance == null) {
            instance = new DocMgmt();
        }
        return instance;
    }

    /**
     * Sets the checksum of the server copy of each of the customer's documents from its file; a
     * copy whose file cannot be read keeps the checksum it had.
     */
    public void calculateCheckSumForFiles(Long customerId) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("ServerDocDetails"));
        query.addJoin(new Join("ServerDocDetails", "DocumentDetails", new String[]{"DOC_ID"}, new String[]{"DOC_ID"}, Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn("ServerDocDetails", "*"));
        query.setCriteria(new Criteria(Column.getColumn("DocumentDetails", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL));
        DataObject dataObject = DataAccess.get(query);
        int updated = 0;
        Iterator<Row> rows = dataObject.getRows("ServerDocDetails");
        while (rows.hasNext()) {
            Row row = rows.next();
            String locationPath = (String) row.get("LOCATION_PATH");
            String checksum = locationPath == null ? null : ChecksumProvider.getInstance().GetSHA256CheckSum(locationPath);
            if (checksum == null) {
                logger.log(Level.WARNING, "No checksum for document {0} at {1}", new Object[]{row.get("DOC_ID"), locationPath});
                continue;
            }
            row.set("CHECKSUM", checksum);
            dataObject.updateRow(row);
            updated++;
        }
        DataAccess.update(dataObject);
        logger.log(Level.INFO, "Checksums of {0} documents of customer {1} calculated", new Object[]{updated, customerId});
    }

    /**
     * The documents' daily work: the checksum of each server copy that has none yet is calculated
     * (calculateCheckSumForFiles, per customer of such a copy).
     */
    public void docScheduledTask() throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("ServerDocDetails"));
        query.addJoin(new Join("ServerDocDetails", "DocumentDetails", new String[]{"DOC_ID"}, new String[]{"DOC_ID"}, Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn("DocumentDetails", "*"));
        query.setCriteria(new Criteria(Column.getColumn("ServerDocDetails", "CHECKSUM"), null, QueryConstants.EQUAL));
        DataObject dataObject = DataAccess.get(query);
        java.util.Set<Long> customerIds = new java.util.TreeSet<Long>();
        for (Iterator<Row> rows = dataObject.getRows("DocumentDetails"); rows.hasNext(); ) {
            Object customerId = rows.next().get("CUSTOMER_ID");
            if (customerId != null) {
                customerIds.add(((Number) customerId).longValue());
            }
        }
        for (Long customerId : customerIds) {
            calculateCheckSumForFiles(customerId);
        }
    }
}
