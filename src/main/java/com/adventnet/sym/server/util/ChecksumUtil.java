package com.adventnet.sym.server.util;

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
import com.me.devicemanagement.framework.server.util.SyMUtil;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Checksums of the files the server hands to agents (packages, scripts, agent binaries), kept in
 * ChecksumValues: the download URL, the MD5 of that URL, the checksum and its type. Tables such as
 * CSToDCFiles tie a file to its checksum through CHECKSUM_ID.
 */
public class ChecksumUtil {

    private static final Logger LOGGER = Logger.getLogger("ChecksumLogger");
    private static ChecksumUtil checksumUtil = null;

    public static synchronized ChecksumUtil getInstance() {
        if (checksumUtil == null) {
            checksumUtil = new ChecksumUtil();
        }
        return checksumUtil;
    }

    /**
     * Stores the SHA-256 of the file for the download URL: in the row checksumId when given,
     * otherwise in a new row. Answers the stored row's data object (with its CHECKSUM_ID).
     */
    public DataObject addOrUpdateSHA256CheckSumValues(Long checksumId, String downloadURL, String filePath) throws Exception {
        String checksum = ChecksumProvider.getInstance().GetSHA256HashFromFile(filePath);
        if (checksumId != null) {
            DataObject checksumDO = updateCheckSumForExistingPkgsOrScripts(checksumId, downloadURL, checksum, "sha256");
            if (!checksumDO.isEmpty()) {
                return SyMUtil.getPersistence().update(checksumDO);
            }
        }
        DataObject checksumDO = SyMUtil.getPersistence().constructDataObject();
        Row row = new Row("ChecksumValues");
        setValues(row, downloadURL, checksum, "sha256");
        checksumDO.addRow(row);
        return SyMUtil.getPersistence().add(checksumDO);
    }

    /**
     * The row checksumId with the new download URL, checksum and type, changed in the answered
     * data object for the caller to store; empty when there is no such row.
     */
    public DataObject updateCheckSumForExistingPkgsOrScripts(Long checksumId, String downloadURL, String checksum, String checksumType) throws Exception {
        DataObject checksumDO = SyMUtil.getPersistence().get("ChecksumValues",
                new Criteria(Column.getColumn("ChecksumValues", "CHECKSUM_ID"), checksumId, QueryConstants.EQUAL));
        if (!checksumDO.isEmpty()) {
            Row row = checksumDO.getFirstRow("ChecksumValues");
            setValues(row, downloadURL, checksum, checksumType);
            checksumDO.updateRow(row);
        }
        return checksumDO;
    }

    /** The checksum of the file whose id is idValue in the table that ties files to checksums, or null. */
    public String getCheckSumValueFromTable(String tableName, String idColumn, Long idValue) {
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
            query.addJoin(new Join(tableName, "ChecksumValues", new String[]{"CHECKSUM_ID"}, new String[]{"CHECKSUM_ID"}, Join.INNER_JOIN));
            query.addSelectColumn(Column.getColumn("ChecksumValues", "*"));
            query.setCriteria(new Criteria(Column.getColumn(tableName, idColumn), idValue, QueryConstants.EQUAL));
            DataObject checksumDO = DataAccess.get(query);
            return checksumDO.isEmpty() ? null : (String) checksumDO.getFirstValue("ChecksumValues", "CHECKSUM_VAL");
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Cannot read the checksum of " + tableName + "." + idColumn + " " + idValue, ex);
            return null;
        }
    }

    /** Stores the SHA-256 of each file under its path (with forward slashes) as download URL. */
    public void calculateChecksumForFiles(List<String> filePaths) {
        for (String filePath : filePaths) {
            try {
                String downloadURL = filePath.replace('\\', '/');
                DataObject checksumDO = SyMUtil.getPersistence().get("ChecksumValues",
                        new Criteria(Column.getColumn("ChecksumValues", "DOWNLOAD_URL"), downloadURL, QueryConstants.EQUAL));
                Long checksumId = checksumDO.isEmpty() ? null : (Long) checksumDO.getFirstValue("ChecksumValues", "CHECKSUM_ID");
                addOrUpdateSHA256CheckSumValues(checksumId, downloadURL, filePath);
            } catch (Exception ex) {
                LOGGER.log(Level.WARNING, "Cannot store the checksum of " + filePath, ex);
            }
        }
    }

    private void setValues(Row row, String downloadURL, String checksum, String checksumType) {
        row.set("DOWNLOAD_URL", downloadURL);
        row.set("DOWNLOAD_URL_CHECKSUM", ChecksumProvider.getInstance().GetMD5hashFromString(downloadURL));
        row.set("CHECKSUM_VAL", checksum);
        row.set("CHECKSUM_TYPE", checksumType);
    }
}
