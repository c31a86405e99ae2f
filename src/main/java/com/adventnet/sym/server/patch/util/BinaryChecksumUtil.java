/*
 * Stores checksums of downloadable binaries in BinaryChecksumValues and links them to rows of a
 * map table whose name and key column the caller supplies. addOrUpdateBinaryCheckSumMapTable looks
 * up the map row by unique ID: if there is none it creates or reuses a checksum row and inserts a
 * map row holding its CHECKSUM_ID, otherwise it rewrites the checksum row the map row already
 * points to. A checksum passed in is stored as given, while an empty one is computed from the
 * file, with an MD5 fallback for files of 4 GB or more when FIPS mode is off. The count of failed
 * generations is kept both in the org cache and in a patch DB parameter.
 */
package com.adventnet.sym.server.patch.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.deploy.DCMetaDataUtil;
import com.adventnet.sym.server.fileaccess.ApiFactory;
import com.me.devicemanagement.framework.compliance.fips.EMSFIPSUtils;
import com.me.devicemanagement.framework.server.cache.CacheAccess;
import com.me.devicemanagement.framework.server.util.ChecksumProvider;

import java.io.File;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

public class BinaryChecksumUtil {

    private Logger logger = Logger.getLogger(BinaryChecksumUtil.class.getName());

    /**
     * Each call builds a new object, so callers share no state through it.
     */
    public static synchronized BinaryChecksumUtil getInstance() {
        return new BinaryChecksumUtil();
    }

    /**
     * Returns the CHECKSUM_ID of the first row in the saved DataObject, or 0L when that object is
     * empty or null, or when any exception other than BinaryChecksumException occurs; callers read
     * 0L as failure.
     */
    private Long addOrUpdateBinaryCheckSumValuesandGetChecksumID(
            Long checksum_ID, String downloadURL, String storePath, Long fileSize, String checkSumType, String checksum)
            throws BinaryChecksumException {
        try {
            DataObject checksumDO =
                    addOrUpdateBinaryCheckSumValues(checksum_ID, downloadURL, storePath, fileSize, checkSumType, checksum);
            if (!checksumDO.isEmpty()) {
                // With null criteria this takes the first row; if the save touched several rows,
                // only that row's ID is returned.
                Row checksumTableRow1 = checksumDO.getRow("BinaryChecksumValues", (Criteria) null);
                Long retval_checksumID = (Long) checksumTableRow1.get("CHECKSUM_ID");
                return retval_checksumID;
            }
        } catch (BinaryChecksumException e) {
                // Rethrown so the message key reaches the caller instead of being turned into 0L.
                throw e;
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Got exception in addOrUpdateCheckSumValuesandGetChecksumID() ", ex);
        }
        return 0L;
    }

    /**
     * On an unexpected exception this logs and returns the empty DataObject built first, or null
     * if building it failed; addOrUpdateBinaryCheckSumMapTable treats both as failure.
     */
    private DataObject addOrUpdateBinaryCheckSumValues(Long checksum_ID, String downloadURL, String storePath, Long fileSize,
                                                 String checkSumType, String checksum) throws BinaryChecksumException {
        DataObject checksumDO = null;
        try {
            checksumDO = ApiFactory.getEPMPersistence().constructDataObject();
            // Backslashes become forward slashes before hashing, so "a\b.exe" and "a/b.exe" give
            // the same DOWNLOAD_URL_CHECKSUM and match the same row.
            String downloadURLstr = downloadURL.replace('\\', '/');
            String downloadURL_checksum = ChecksumProvider.getInstance().GetSHA256hashFromString(downloadURLstr);

            String fileFullPath;
            if (storePath != null) {
                fileFullPath = storePath;
            } else {
                // Without a store path the file is looked for under the client data directory,
                // joined with the URL as passed in, not the normalized one.
                fileFullPath = DCMetaDataUtil.getInstance().getClientDataParentDir() + File.separator + downloadURL;
            }

            boolean isFIPSEnabled = EMSFIPSUtils.isFIPSModeEnabled();

            if (checksum == null || "".equals(checksum)) {
                checksum = handleEmptyChecksum(checkSumType, fileFullPath, fileSize, isFIPSEnabled);
            } else if(isFIPSEnabled && checksum.length() != 64) {
                throw new BinaryChecksumException("desktopcentral.server.patchmgmt.csum_val_failed_fips_enabled");
            }

            // Both "" and "--" count as failed generation, whether returned by handleEmptyChecksum
            // or supplied by the caller.
            if("".equals(checksum) || "--".equals(checksum)) {
                logger.log(Level.SEVERE, "FIPS Enabled: {0}, {1} checksum generation failed!"
                        , new Object[]{isFIPSEnabled, checkSumType});

                throw new BinaryChecksumException("desktopcentral.server.patchmgmt.csum_generation_failed");
            }

            return addOrUpdateBinaryChecksumValues(checksum_ID, checksum, downloadURLstr, downloadURL_checksum, checkSumType);

        }catch (BinaryChecksumException e) {
            throw e;
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Got exception in addOrUpdateCheckSumValues() ", ex);
        }
        return checksumDO;
    }

    /**
     * Computes the checksum from the file on disk and may switch to MD5; the changed type stays
     * local to this method. A null fileSize fails on unboxing, and the exception reaches the
     * caller.
     */
    private String handleEmptyChecksum(String checkSumType, String filePath, Long fileSize, boolean isFIPSEnabled) throws Exception {
        String checksum;
        try {
            // The failure count is read from the org cache first, and from the DB parameter
            // (default "0") only on a cache miss.
            Integer generationFailedCount = CacheAccess.getIntegerImpl().OrgCache.key("ChecksumGenerationFailedCount").get();
            if(generationFailedCount == null) {
                generationFailedCount = Integer.valueOf(PatchUtil.getPatchDBParameter("ChecksumGenerationFailedCount", "0"));
            }

            // Integer division rounds down: 4,294,967,296 bytes gives 4 and takes the large-file
            // paths, while 4,294,967,295 bytes gives 3.
            long fileSizeInGB = fileSize/(1024*1024*1024);
            // After repeated failures, large files fall back to MD5 directly when FIPS is off
            if (!isFIPSEnabled && generationFailedCount>=5 && ((fileSizeInGB) >= 4) ) {
                checkSumType = ChecksumProvider.ChecksumType.MD5.getValue();

            }
            // Uses checkSumType, which may already have been switched to MD5 above.
            checksum = PatchUtil.getInstance().getCheckSumByType(filePath, checkSumType);
            // A retry happens only when FIPS is off, generation failed, the file is at least 4 GB
            // and SHA-256 was requested (case ignored), so an MD5 request is never retried.
            if(!isFIPSEnabled && ("".equals(checksum) || "--".equals(checksum)) && (fileSizeInGB) >= 4 && ChecksumProvider.ChecksumType.SHA_256.getValue().equalsIgnoreCase(checkSumType)) {
                logger.log(Level.INFO, "Checksum generation failed! changing checksum type to MD5 and regenerating checksum.");
                // The count is re-read, incremented and written to both cache and DB so that it
                // survives cache loss; for example, a count of 4 becomes 5, and later files of 4
                // GB or more skip SHA-256 at the check above.
                Integer cacheValue = CacheAccess.getIntegerImpl().OrgCache.key("ChecksumGenerationFailedCount").get();
                if(cacheValue == null) {
                  cacheValue = Integer.valueOf(PatchUtil.getPatchDBParameter("ChecksumGenerationFailedCount", "0"));
                }
                int incrementBy = 1;
                cacheValue = cacheValue != null ? cacheValue + incrementBy : incrementBy;
                CacheAccess.getIntegerImpl().OrgCache.key("ChecksumGenerationFailedCount").set(cacheValue);
                PatchUtil.getInstance().setPatchDBParam("ChecksumGenerationFailedCount", String.valueOf(cacheValue));
                checkSumType = ChecksumProvider.ChecksumType.MD5.getValue();
                checksum = PatchUtil.getInstance().getCheckSumByType(filePath, checkSumType);
            }
        } catch (Exception e) {
            throw e;
        }
        return checksum;
    }

    /**
     * Updates the matching checksum rows, or adds a new row if none match.
     *
     * @param checksumId
     * @param checksumVal
     * @param downloadUrl
     * @param downloadUrlChecksum
     * @param checksumType
     * @return
     * @throws com.adventnet.persistence.DataAccessException
     */
    public DataObject addOrUpdateBinaryChecksumValues(Long checksumId,
                                                      String checksumVal, String downloadUrl, String downloadUrlChecksum,
                                                      String checksumType) throws DataAccessException {
        // The query matches the row with this ID or any row with the same URL hash and checksum
        // type, so one call can update more than one row.
        Criteria criteria =
                new Criteria(Column.getColumn("BinaryChecksumValues",
                        "CHECKSUM_ID"), checksumId, QueryConstants.EQUAL);
        Criteria downloadURLCriteria =
                new Criteria(Column.getColumn("BinaryChecksumValues",
                        "DOWNLOAD_URL_CHECKSUM"), downloadUrlChecksum,
                        QueryConstants.EQUAL);
        downloadURLCriteria = downloadURLCriteria.and(new Criteria(
                Column.getColumn("BinaryChecksumValues", "CHECKSUM_TYPE"),
                checksumType, QueryConstants.EQUAL));
        SelectQuery query = new SelectQueryImpl(new Table(
                "BinaryChecksumValues"));
        query.setCriteria(criteria.or(downloadURLCriteria));
        query.addSelectColumn(new Column(null, "*"));
        DataObject checksumDO = ApiFactory.getEPMPersistence().get(query);
        if (!checksumDO.isEmpty()) {
            Iterator itr = checksumDO.getRows("BinaryChecksumValues");
            // Every matched row is overwritten with the same values and all are saved in one
            // update.
            while (itr.hasNext()) {
                Row checksumTableRow = (Row) itr.next();
                checksumTableRow.set("CHECKSUM_VAL", checksumVal);
                // URLs longer than 254 characters leave DOWNLOAD_URL unset or unchanged; only the
                // hash records them.
                if (downloadUrl.length() <= 254)
                    checksumTableRow.set("DOWNLOAD_URL", downloadUrl);
                checksumTableRow.set("DOWNLOAD_URL_CHECKSUM",
                        downloadUrlChecksum);
                checksumTableRow.set("CHECKSUM_TYPE", checksumType);
                checksumDO.updateRow(checksumTableRow);
            }
            return ApiFactory.getEPMPersistence().update(checksumDO);
        } else {
            checksumDO = ApiFactory.getEPMPersistence().constructDataObject();
            // CHECKSUM_ID is not set here; callers read it back from the DataObject returned by
            // add.
            Row checksumTableRow = new Row("BinaryChecksumValues");
            checksumTableRow.set("CHECKSUM_VAL", checksumVal);
            if (downloadUrl.length() <= 254)
                checksumTableRow.set("DOWNLOAD_URL", downloadUrl);
            checksumTableRow.set("DOWNLOAD_URL_CHECKSUM", downloadUrlChecksum);
            checksumTableRow.set("CHECKSUM_TYPE", checksumType);
            checksumDO.addRow(checksumTableRow);
            return ApiFactory.getEPMPersistence().add(checksumDO);
        }
    }

    /**
     * Checksum failures surface as BinaryChecksumException, but other exceptions are only logged,
     * so the caller cannot tell them from success.
     */
    public void addOrUpdateBinaryCheckSumMapTable(String mapTableName, String columnName,
            Long uniqueID, String downloadURL, String storePath, Long fileSize, String checkSumType, String checksum)
            throws BinaryChecksumException {
        Criteria criteria = new Criteria(Column.getColumn(mapTableName, columnName), uniqueID, QueryConstants.EQUAL);
        try {
            Persistence persistenceAPI = ApiFactory.getEPMPersistence();
            DataObject mapTableDO = persistenceAPI.get(mapTableName, criteria);
            logger.log(Level.ALL, "addOrUpdateCheckSumMapTable: Do " + mapTableDO);
            if (mapTableDO.isEmpty()) {
                // A null ID means the lookup matches only on URL hash and type, so an existing
                // checksum row for the same URL is reused rather than duplicated.
                Long checksum_ID = addOrUpdateBinaryCheckSumValuesandGetChecksumID(null, downloadURL, storePath, fileSize,
                        checkSumType, checksum);
                // When no checksum ID came back, no map row is written and no exception is raised.
                if (checksum_ID != 0L) {
                    Row mapTableRow = new Row(mapTableName);
                    mapTableRow.set(columnName, uniqueID);
                    mapTableRow.set("CHECKSUM_ID", checksum_ID);
                    mapTableDO.addRow(mapTableRow);
                    ApiFactory.getEPMPersistence().add(mapTableDO);
                }
            } else {
                // Only the first map row for this unique ID is used.
                Row mapTableRow = mapTableDO.getRow(mapTableName, (Criteria) null);
                Long checksum_ID = (Long) mapTableRow.get("CHECKSUM_ID");
                DataObject updatedDO = addOrUpdateBinaryCheckSumValues(checksum_ID, downloadURL, storePath, fileSize, checkSumType, checksum);
                // Unlike the insert branch, a failed save here is raised as an exception.
                if (updatedDO == null || updatedDO.isEmpty()) {
                    throw new BinaryChecksumException("desktopcentral.server.patchmgmt.csum_generation_failed");
                }
            }
        } catch (BinaryChecksumException e) {
            throw e;
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Got exception in addOrUpdateCheckSumMapTable() ", ex);
        }
    }
}
