/*
 * Reconciles the certificates a managed computer reports with the InvCertificates,
 * InvCertToComputerRel and InvCertToUserRel tables. There are three paths: a static one that reads
 * WMI-fetched values, a full one that reads a JSON snapshot keyed by SID, and a diff one that
 * reads added, removed and updated sections. Each path checks serial number, issuer and store,
 * skips unknown or disabled stores, then reuses or creates certificate rows and their computer and
 * user relation rows. The diff path only queues deletions and update queries in instance fields,
 * and processedCertificatesData must run afterwards to apply them.
 */
package com.adventnet.sym.server.inventory;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.factory.DBHandlerFactoryProvider;
import com.me.devicemanagement.framework.server.logger.SyMLogger;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.zoho.mickey.ds.Record;
import com.zoho.mickey.ds.Records;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.Stack;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An instance carries state from populateCertificateData to processedCertificatesData. Each
 * populateCertificateData call replaces that state, so a second call made before
 * processedCertificatesData discards whatever the first call queued. The static method uses none
 * of this state.
 */
public class InvCertificateDataPopulator {

    static Logger logger = Logger.getLogger("InventoryLog");
    static final String certIdentifierSeparator = "@@@";
    private static String sourceClass = "InvCertificateDataPopulator";
    /**
     * Gives access to the shared InventoryDataPopulator, which supplies the customer ID, resource
     * ID and the update and add data objects. It also gives access to the system-users populator,
     * which refreshes the SID-to-user-component cache.
     */
    private InventoryBasePopulator inventoryBasePopulator = null;
    /**
     * CERT_REL_IDs of computer relations that the diff path found in its removed section. Because
     * this is a set, a certificate reported twice is deleted once. processedCertificatesData
     * deletes them.
     */
    private Set<Long> toBeDeletedCertRelIDS;
    /**
     * Update queries built from the diff path's updated section. processedCertificatesData
     * executes them as one batch.
     */
    private List<UpdateQuery> updatedCertificatesData;
    /**
     * Customer-wide lookup of certificate IDs, loaded lazily by addCertificateData at most once
     * per populateCertificateData call. It is reset to null at the start of each call so that
     * stale IDs from an earlier run are not reused.
     */
    private List<Record> commonCertificatesData;

    /**
     * While the field is null, any argument is stored, even null. Once it holds a value, later
     * calls are ignored, so the first non-null populator stays for the life of the instance. Every
     * instance method dereferences this field, so it must be set before populateCertificateData is
     * called.
     */
    public void setInventoryBasePopulator(final InventoryBasePopulator inventoryBasePopulator) {
        if(this.inventoryBasePopulator==null)
        {
            this.inventoryBasePopulator = inventoryBasePopulator;
        }
    }

    /**
     * dobj must already hold this computer's existing certificate and relation rows. The method
     * edits dobj in place and writes it through the DB handler. Brand-new rows are collected in a
     * separate WritableDataObject and added after that write. Any failure along the way, including
     * a missing or non-numeric USER_ID, is logged and rethrown as SyMException 1001, which stops
     * the whole scan rather than skipping one certificate.
     */
    public static void populateCertificateData(DataObject dobj, DataObject wmidataDO, String strComputer, Long resID, boolean isFirstScan, Long custID, Hashtable certificateHash) throws SyMException {
        String sourceMethod = "populateCertificateData";

        try {
            int nClassID = 47;
            Row certificateRow, certificateToComputerRel, certificateToUserRel;
            // Maps the WMI USER_ID of each entry to a user component ID. An entry whose USER_ID
            // has no mapping is handled as not belonging to a user: no InvCertToUserRel row is
            // created for it, and userCompID keeps its initial value of -1.
            Hashtable<Integer, Long> userMapping = InvWMIDataHandler.getUsersMappingInWmiDO(wmidataDO, resID);

            SyMLogger.debug(logger, sourceClass, sourceMethod,
                    strComputer + " : Population started for Certificate data!!");

            // Narrows wmidataDO to the rows of class ID 47. The index lookup and getWMIData calls
            // below therefore see only certificate values.
            wmidataDO = wmidataDO.getDataObject("WMIFetchedValue", new Criteria(Column.getColumn("WMIFetchedValue", "CLASS_ID"), new Integer(nClassID), 0));

            int index;

            // A null result aborts the method with a SyMException. An empty list only skips the
            // loop, so the pruning and write steps after it still run.
            List<Integer> indexList = InvWMIDataHandler.getClassIDIndexes(wmidataDO, nClassID);

            if (indexList == null) {
                throw new SyMException(1001, new Exception("Problem in getting certificate indexes for : " + strComputer));
            }

            Column serialCol = Column.getColumn("InvCertificates", "SERIAL_NUMBER");
            Column custidCol = Column.getColumn("InvCertificates", "CUSTOMER_ID");
            Column issuerFNCol = Column.getColumn("InvCertificates", "ISSUER_FULL_NAME");

            SyMLogger.debug(logger, sourceClass, sourceMethod, "Total No. of Certificates present in WMI data for : " + strComputer + " are : " + indexList.size());
            // Collects the CERT_REL_IDs of existing relations that this scan confirmed. The list
            // drives the deleteRows criterion after the loop.
            List<Long> proccessedCertRelIDs = new ArrayList<>();
            HashMap<String, Integer> certStoreMap = getCertificateStoreMap(dobj);
            // The IDs of stores that the code treats as disabled for this customer. Certificates
            // in these stores are skipped and never reach the data objects.
            HashSet<Integer> disabledStores = new InvCertificateUtils().getStoresForCustomer(custID, false);

            // Holds rows created in this scan. getCertificateRowInDO also searches it, so a
            // certificate reported twice in one scan, for example in two stores, gets one
            // InvCertificates row and two relation rows.
            DataObject certificateAddDO = new WritableDataObject();

            for (Integer integer : indexList) {
                boolean isUserData = false;
                Long userCompID = -1L;
                index = integer;
                // getWMIData can return null for an index, and such an index is silently ignored.
                // Unlike the invalid-data case below, nothing is logged for it.
                JSONObject certificateData = InvWMIDataHandler.getWMIData(wmidataDO, index);
                if (certificateData != null) {
                    String serialNumber = certificateData.optString(String.valueOf(4701), "");
                    String store = certificateData.optString(String.valueOf(4702), "");
                    String issuerFullName = certificateData.optString(String.valueOf(4705), "");

                    // The validator checks all three values with the same test, so its result is
                    // the same whichever of the last two arguments holds the store and which the
                    // issuer.
                    boolean isInvalidCertData = isInvalidCertificateData(serialNumber, store, issuerFullName);
                    if (isInvalidCertData) {
                        SyMLogger.info(logger, sourceClass, sourceMethod, "Skipping index." + index);
                        continue;
                    }
                    if (!certStoreMap.containsKey(store)) {
                        SyMLogger.warning(logger, sourceClass, sourceMethod, "Certificate store with store short name: " + store + " not found in DB. Skipping");
                        continue;
                    }
                    Integer storeID = certStoreMap.get(store);

                    if (disabledStores.contains(storeID)) {
                        SyMLogger.debug(logger, sourceClass, sourceMethod, "Certificate store with ID: " + storeID + " is disabled. Skipping");
                        continue;
                    }

                    // getString throws when USER_ID is absent, and Integer.valueOf throws when it
                    // is not numeric. Either exception ends the whole population through the outer
                    // catch.
                    Integer userID = Integer.valueOf(certificateData.getString("USER_ID"));
                    isUserData = userMapping.containsKey(userID);
                    if (isUserData) {
                        userCompID = userMapping.get(userID);
                    }
                    // The lookup checks rows already loaded into dobj first, then rows added
                    // earlier in this loop, and matches on serial number, customer ID and issuer
                    // full name.
                    Row certificateRowInDB = getCertificateRowInDO(dobj, certificateAddDO, serialNumber, issuerFullName, custID);
                    if (certificateRowInDB == null) {
                        //have to check if this certificate is present in DB
                        DataObject certDO = InvDBUtil.getCertificateDOFromDB(serialNumber);
                        if (certDO != null && !certDO.isEmpty()) {
                            Criteria crit = new Criteria(serialCol, serialNumber, 0, false);
                            crit = crit.and(new Criteria(custidCol, custID, 0));
                            crit = crit.and(new Criteria(issuerFNCol, issuerFullName, 0));
                            certificateRowInDB = certDO.getRow("InvCertificates", crit);
                            dobj.merge(certDO);
                        }
                    }
                    // No existing certificate was found anywhere. A new certificate row and its
                    // computer relation are queued, plus a user relation when the entry is mapped
                    // to a user. continue skips the update logic, because there is nothing to
                    // update yet.
                    if (certificateRowInDB == null) {
                        certificateRow = constructCertificateRow(certificateData, custID);
                        certificateAddDO.addRow(certificateRow);

                        //add certificateToComputer relation
                        certificateToComputerRel = createCertToCompRelRow(resID, storeID, certificateRow);
                        certificateAddDO.addRow(certificateToComputerRel);

                        // add to user table
                        if (isUserData) {
                            certificateToUserRel = createCertToUserRelRow(certificateToComputerRel, userCompID);
                            certificateAddDO.addRow(certificateToUserRel);
                        }

                        continue;
                    }
                    // For a known certificate, the row is rebuilt entirely from the reported data.
                    // Only the existing CERTIFICATE_ID is carried over, so every other column
                    // takes the values from this scan.
                    Long certID = Long.parseLong(certificateRowInDB.get("CERTIFICATE_ID").toString());
                    certificateRow = constructCertificateRow(certificateData, custID);
                    certificateRow.set("CERTIFICATE_ID", certID);

                    //Reset alert_sent column on certificate renewal
                    Long oldExpiryDate = (Long) certificateRowInDB.get("VALID_TO");
                    Long newExpiryDate = (Long) certificateRow.get("VALID_TO");

                    // Example: the stored VALID_TO is 1700000000000 and the reported one is also
                    // 1700000000000, so the stored ALERT_SENT is copied. If the reported value is
                    // 1800000000000, the rebuilt row keeps whatever ALERT_SENT it got when it was
                    // constructed.
                    if (Objects.equals(oldExpiryDate, newExpiryDate)) {
                        certificateRow.set("ALERT_SENT", certificateRowInDB.get("ALERT_SENT"));
                    }

                    // The update runs only when the certificate sits in dobj. A certificate found
                    // in certificateAddDO because it was created earlier in this loop is not
                    // updated again. The relation lookup below also searches only dobj, so such a
                    // certificate always gets a fresh relation row for the new store or user.
                    if (dobj.getRow("InvCertificates", new Criteria(Column.getColumn("InvCertificates", "CERTIFICATE_ID"), certID, 0)) != null) {
                        dobj.updateRow(certificateRow);
                    }

                    // Looks for an existing relation that matches computer, store, certificate
                    // and, for user entries, the user component. For entries without a user, it
                    // looks for a relation that has no user row attached.
                    certificateToComputerRel = getCertToCompRelRow(dobj, resID, userCompID, storeID, certID, isUserData);
                    // No matching relation was found, so a new one is added that points at the
                    // existing certificate's ID. It is not added to proccessedCertRelIDs, because
                    // it lives in certificateAddDO rather than dobj.
                    if (certificateToComputerRel == null) {
                        certificateToComputerRel = createCertToCompRelRow(resID, storeID, certificateRowInDB);
                        certificateAddDO.addRow(certificateToComputerRel);

                        if (isUserData) {
                            certificateToUserRel = createCertToUserRelRow(certificateToComputerRel, userCompID);
                            certificateAddDO.addRow(certificateToUserRel);
                        }
                    } else {
                        // Marks this existing relation as still reported. The deletion step after
                        // the loop uses this list.
                        proccessedCertRelIDs.add(Long.parseLong(certificateToComputerRel.get("CERT_REL_ID").toString()));
                    }

                }
            }

            // The criterion applies operator 9 to the confirmed CERT_REL_IDs. Only relation rows
            // already held in dobj are subject to it, because relations created during this scan
            // are in certificateAddDO.
            Criteria delCriteria = new Criteria(Column.getColumn("InvCertToComputerRel", "CERT_REL_ID"), proccessedCertRelIDs.toArray(), 9);
            SyMLogger.debug(logger, sourceClass, sourceMethod, "DataObject to before delete rows : {0}", new Object[]{dobj});
            SyMLogger.debug(logger, sourceClass, sourceMethod, "Processed certificate IDs : " + proccessedCertRelIDs);
            dobj.deleteRows("InvCertToComputerRel", delCriteria);
            SyMLogger.debug(logger, sourceClass, sourceMethod, " Deleting removed Certificates mapping!! ");
            // Changes to existing rows, meaning updated certificates and pruned relations, are
            // written first. The separately collected new rows are added after that.
            DBHandlerFactoryProvider.getDBHandler().update(dobj);

            if (certificateAddDO != null && !certificateAddDO.isEmpty()) {
                SyMUtil.getPersistence().add(certificateAddDO);
            }

            // The count recorded is the number of WMI indexes for the class. It includes entries
            // that were skipped as invalid, as unknown or disabled stores, or as null data.
            InvLogger.getInstance().addDataToNestedObject(InventoryDataPopulator.recordCounts, Integer.toString(nClassID), indexList.size());

        } catch (Exception e) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Exception while populating Certificate data for : " + strComputer, e);
            throw new SyMException(1001, e);
        }
        SyMLogger.debug(logger, sourceClass, sourceMethod, strComputer + " : Population ended for Certificate data!!");
    }

    /**
     * Builds a map from STORE_SHORT_NAME to CERTIFICATE_STORE_ID using the store rows from
     * InvDBUtil. If two rows share a short name, the later one overwrites the earlier one. An
     * empty or null store object yields an empty map, which makes every certificate fall into the
     * unknown-store skip.
     */
    private static HashMap<String, Integer> getCertificateStoreMap(DataObject dobj) throws SyMException {
        String sourceMethod = "getCertificateStoresDO";
        HashMap<String, Integer> storeMap = new HashMap<>();
        try {
            DataObject storeDO = InvDBUtil.getCertificateStoresDO();
            if (storeDO != null && !storeDO.isEmpty()) {
                Iterator storeRows = storeDO.getRows("InvCertificateStores");
                while (storeRows != null && storeRows.hasNext()) {
                    Row row = (Row) storeRows.next();
                    String shortName = (String) row.get("STORE_SHORT_NAME");
                    Integer storeID = (Integer) row.get("CERTIFICATE_STORE_ID");
                    storeMap.put(shortName, storeID);
                }
            }
            return storeMap;
        } catch (Exception ex) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Exception while getting Certificate stores.", ex);
            throw new SyMException(1001, ex);
        }
    }

    /**
     * Copies whatever CERT_REL_ID the given computer relation row holds at this moment. That
     * shared value is the only link between the user row and its computer relation.
     */
    private static Row createCertToUserRelRow(Row certToCompRelRow, Long userCompID) {
        Row certToUserRelRow = new Row("InvCertToUserRel");
        certToUserRelRow.set("CERT_REL_ID", certToCompRelRow.get("CERT_REL_ID"));
        certToUserRelRow.set("USER_COMPONENT_ID", userCompID);
        return certToUserRelRow;
    }

    /**
     * The new relation takes its CERTIFICATE_ID from the certificate row passed in. For a freshly
     * constructed row, that ID comes from the generateValues call in constructCertificateRow, so
     * the certificate row must be built before this method is called.
     */
    private static Row createCertToCompRelRow(Long resID, Integer storeID, Row certificateRow) {
        Row certToCompRelRow = new Row("InvCertToComputerRel");

        certToCompRelRow.set("COMPUTER_ID", resID);
        certToCompRelRow.set("STORE_ID", storeID);
        certToCompRelRow.set("CERTIFICATE_ID", certificateRow.get("CERTIFICATE_ID"));
        return certToCompRelRow;
    }

    /**
     * Works in two steps. First it collects every InvCertToComputerRel row in dobj that matches
     * computer, store and certificate. Then it picks one of them by user ownership, as described
     * at the branches below. It returns null when dobj is null or empty, when nothing matches, or
     * when any exception occurs, and each caller reacts to null by creating a new relation.
     */
    private static Row getCertToCompRelRow(DataObject dobj, Long resID, Long userCompID, Integer store, Long certID, Boolean isUserData) {
        String sourceMethod = "getCertToCompRelRow";

        try {
            Column compCol = Column.getColumn("InvCertToComputerRel", "COMPUTER_ID");
            Criteria crit = new Criteria(compCol, resID, 0, false);

            Column storeCol = Column.getColumn("InvCertToComputerRel", "STORE_ID");
            Criteria crit2 = new Criteria(storeCol, store, 0);

            Column certCol = Column.getColumn("InvCertToComputerRel", "CERTIFICATE_ID");
            Criteria crit3 = new Criteria(certCol, certID, 0);

            Column userCol = Column.getColumn("InvCertToUserRel", "USER_COMPONENT_ID");
            // The user criterion is built only for user entries. The non-user branch never reads
            // it.
            Criteria userCrit = null;
            if (isUserData) {
                userCrit = new Criteria(userCol, userCompID, 0);
            }

            Row certToCompRelRow = null;
            if (dobj != null && !dobj.isEmpty()) {
                ArrayList<Long> certRelIDs = new ArrayList<>();
                Iterator certToCompRelRows = dobj.getRows("InvCertToComputerRel", crit.and(crit2).and(crit3));
                while (certToCompRelRows != null && certToCompRelRows.hasNext()) {
                    Row row = (Row) certToCompRelRows.next();
                    certRelIDs.add((Long) row.get("CERT_REL_ID"));
                }

                if (!certRelIDs.isEmpty()) {
                    // For an entry without a user, the first candidate that has no
                    // InvCertToUserRel row is returned. Example: candidates 11 and 12, where only
                    // 11 has a user row, gives 12. If every candidate has a user row, the method
                    // falls through and returns null.
                    if (!isUserData) {
                        Long certRelID;
                        Row certToUserRelRow;
                        for (Iterator<Long> iterator = certRelIDs.iterator(); iterator.hasNext();) {
                            certRelID = iterator.next();
                            crit = new Criteria(Column.getColumn("InvCertToUserRel", "CERT_REL_ID"), certRelID, 0);
                            certToUserRelRow = dobj.getRow("InvCertToUserRel", crit);
                            if(certToUserRelRow != null){
                                continue;
                            }
                            crit = new Criteria(Column.getColumn("InvCertToComputerRel", "CERT_REL_ID"), certRelID, 0);
                            certToCompRelRow = dobj.getRow("InvCertToComputerRel", crit);
                            return certToCompRelRow;
                        }
                    } else {
                        // For a user entry, the candidates' CERT_REL_IDs are combined with the
                        // user component criterion. getRow returns a single user row, whose
                        // computer relation is then fetched by its CERT_REL_ID.
                        crit = new Criteria(Column.getColumn("InvCertToUserRel", "CERT_REL_ID"), certRelIDs.toArray(), 8);

                        Row certToUserRelRow = dobj.getRow("InvCertToUserRel", crit.and(userCrit));

                        if (certToUserRelRow != null) {
                            crit = new Criteria(Column.getColumn("InvCertToComputerRel", "CERT_REL_ID"), certToUserRelRow.get("CERT_REL_ID"), 0);
                            certToCompRelRow = dobj.getRow("InvCertToComputerRel", crit);
                        }
                    }
                }
            }
            return certToCompRelRow;
        } catch (Exception ex) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Exception while getting Certificate row.", ex);
            return null;
        }
    }

    /**
     * Searches dobj first and then certificateAddDo, using the same serial, customer and issuer
     * criterion for both. Either object may be null or empty and is then skipped. A lookup
     * exception is logged and turned into null, which callers handle as "certificate not found".
     */
    private static Row getCertificateRowInDO(DataObject dobj, DataObject certificateAddDo, String serialNumber, String issuerFullName, Long custID) {
        String sourceMethod = "getCertificateRowInDO";

        try {
            Row certRow;
            Column serialCol = Column.getColumn("InvCertificates", "SERIAL_NUMBER");
            Criteria crit = new Criteria(serialCol, serialNumber, 0, false);

            Column custidCol = Column.getColumn("InvCertificates", "CUSTOMER_ID");
            Criteria crit1 = new Criteria(custidCol, custID, 0);

            Column issuerFNCol = Column.getColumn("InvCertificates", "ISSUER_FULL_NAME");
            Criteria crit2 = new Criteria(issuerFNCol, issuerFullName, 0);

            certRow = null;
            if (dobj != null && !dobj.isEmpty()) {
                certRow = dobj.getRow("InvCertificates", crit.and(crit1).and(crit2));
            }
            if (certRow == null && certificateAddDo != null && !certificateAddDo.isEmpty()) {
                certRow = certificateAddDo.getRow("InvCertificates", crit.and(crit1).and(crit2));
            }

            return certRow;
        } catch (Exception ex) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Exception while getting Certificate row.", ex);
            return null;
        }
    }

    /**
     * Builds a full InvCertificates row from one reported certificate. Missing text fields become
     * "--". The keys read with get, used for the two dates, the status and the key length, must be
     * present: a missing one throws, and the exception is rethrown as SyMException.
     */
    private static Row constructCertificateRow(JSONObject certificateData, Long customerID) throws SyMException {
        try {
            Row row = new Row("InvCertificates");

            row.set("ISSUED_TO", certificateData.optString(String.valueOf(4703), "--"));
            row.set("ISSUED_BY", certificateData.optString(String.valueOf(4704), "--"));
            row.set("FRIENDLY_NAME", certificateData.optString(String.valueOf(4706), "--"));
            row.set("SERIAL_NUMBER", certificateData.optString(String.valueOf(4701), "--"));
            row.set("VERSION", certificateData.optString(String.valueOf(4709), "--"));
            row.set("SIGN_ALGORITHM", certificateData.optString(String.valueOf(4710), "--"));
            row.set("SIGN_HASH_ALGORITHM", certificateData.optString(String.valueOf(4715), "--"));
            row.set("SIGN_ALGORITHM_OID", certificateData.optString(String.valueOf(4711), "--"));
            row.set("ISSUER_FULL_NAME", certificateData.optString(String.valueOf(4705), "--"));
            // StringUtils.isNumeric accepts only digits, so "1700000000000" is stored as is, while
            // "", "N/A" or a negative value such as "-5" is stored as 0.
            String date = (certificateData.get(String.valueOf(4707))).toString();
            if (!StringUtils.isNumeric(date)) {
                date = "0";
            }
            row.set("VALID_FROM", Long.parseLong(date));
            date = (certificateData.get(String.valueOf(4708))).toString();
            if (!StringUtils.isNumeric(date)) {
                date = "0";
            }
            row.set("VALID_TO", Long.parseLong(date));

            // The status has no numeric fallback. A non-numeric status throws
            // NumberFormatException, which becomes a SyMException here and ends the caller's
            // processing.
            String status = (certificateData.get(String.valueOf(4713))).toString();
            row.set("STATUS", Integer.parseInt(status));
            row.set("SUBJECT", certificateData.optString(String.valueOf(4716), "--"));
            String length = (certificateData.get(String.valueOf(4714))).toString();
            if (!StringUtils.isNumeric(length)) {
                length = "0";
            }
            row.set("PUBLIC_KEY_LENGTH", Integer.parseInt(length));
            row.set("CERTIFICATE_TYPE", certificateData.optString(String.valueOf(4712), "--"));
            row.set("CUSTOMER_ID", customerID);
            // Generated columns are filled in before the row is returned. The relation rows built
            // right after copy CERTIFICATE_ID from this row before anything is persisted.
            DataAccess.generateValues(row);
            return row;
        } catch (Exception e) {
            SyMLogger.error(logger, sourceClass, "constructCertificateRow", "Exception while Constructing Certificate Row", e);
            throw new SyMException(1001, e);
        }
    }

    /**
     * The diff path runs when isDiffData is true. Otherwise the full path runs, but only when key
     * "47" is present, so a snapshot without it changes nothing. After the diff path, the caller
     * must still call processedCertificatesData for the queued deletions and updates to reach the
     * database.
     */
    public void populateCertificateData(JSONObject inventoryData, boolean isDiffData) throws SyMException {
        String sourceMethod = "populateCertificateData";

        try {
            // Resets the per-run state. Queued deletions and updates from any earlier call that
            // were not yet applied are dropped here.
            this.toBeDeletedCertRelIDS = new HashSet<>();
            this.updatedCertificatesData = new ArrayList<>();
            this.commonCertificatesData = null;

            if (isDiffData) {
                populateCertificateDiffData(inventoryData);
            } else if (inventoryData.has(String.valueOf(47))) {
                // Loads this computer's existing class-47 inventory rows. The full path needs them
                // to match reported certificates against stored ones.
                DataObject certificateDO = InvDBUtil.getInventoryDataInDB(this.inventoryBasePopulator.getInventoryDataPopulator().getComputerName(), this.inventoryBasePopulator.getInventoryDataPopulator().getResourceID(), 47, this.inventoryBasePopulator.getInventoryDataPopulator().getCustomerID(), false);
                populateCertificateData(certificateDO, inventoryData.getJSONObject(String.valueOf(47)));
            }
            SyMLogger.debug(logger, sourceClass, sourceMethod, "Completed populating certificate details...");
        } catch (Exception e) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Exception occurred while populating certificate diff data : ", e);
            throw new SyMException(1001, e);
        }
    }

    /**
     * Returns true when any of the three values is null, "" or "--", and logs one line in that
     * case. Callers use a true result to skip the certificate without touching any data object.
     */
    private static boolean isInvalidCertificateData(String serialNumber, String issuerFullName, String store) {
        String sourceMethod = "isValidCertificateData";
        boolean isInvalid = false;
        if (serialNumber == null || issuerFullName == null || store == null) {
            isInvalid = true;
        }
        if (!isInvalid && (serialNumber.equalsIgnoreCase("--") || serialNumber.equalsIgnoreCase("")
                || store.equalsIgnoreCase("--") || store.equalsIgnoreCase("")
                || issuerFullName.equalsIgnoreCase("--") || issuerFullName.equalsIgnoreCase(""))) {
            isInvalid = true;
        }

        if (isInvalid) {
            SyMLogger.info(logger, sourceClass, sourceMethod, "Empty serial number/Issuer full name/store received. Skipping.");
        }
        return isInvalid;
    }

    /**
     * The full snapshot path. Here certificateData maps each SID to an array of certificates.
     * Unlike the static path, it edits the shared update and add data objects of
     * InventoryDataPopulator, which are written elsewhere. Every certificate in this path belongs
     * to a user, so a user relation is always created along with each new computer relation.
     */
    private void populateCertificateData(DataObject certificateDO, JSONObject certificateData) throws SyMException {
        String sourceMethod = "populateCertificateData";

        try {
            if (certificateData != null) {
                int recordCounts = 0;

                if (certificateDO != null && !certificateDO.isEmpty()) {
                    // Merging the existing rows into the shared update object lets the lookups,
                    // updateRow calls and relation pruning below work on one object.
                    this.inventoryBasePopulator.getInventoryDataPopulator().getInventoryUpdateDO().merge(certificateDO);
                }

                // The cached SID list is dropped and users are remapped before
                // userComponentMapping is read from the cache. The lookup below therefore relies
                // on mapUserComponent having run first.
                ApiFactoryProvider.getCacheAccessAPI().removeCache("sidList", 2);

                this.inventoryBasePopulator.getInvSystemUsersDataPopulator().mapUserComponent();

                Hashtable<String, Object> userComponentMapping = (Hashtable) ApiFactoryProvider.getCacheAccessAPI().getCache("userComponentMapping", 2);
                // With no cached mapping, the empty table makes the first SID lookup below throw,
                // which aborts the whole path as a SyMException.
                if (userComponentMapping == null) {
                    userComponentMapping = new Hashtable<>();
                }

                Column serialCol = Column.getColumn("InvCertificates", "SERIAL_NUMBER");
                Column custidCol = Column.getColumn("InvCertificates", "CUSTOMER_ID");
                Column issuerFNCol = Column.getColumn("InvCertificates", "ISSUER_FULL_NAME");
                Long custID = this.inventoryBasePopulator.getInventoryDataPopulator().getCustomerID();

                HashMap<String, Integer> certStoreMap = getCertificateStoreMap(certificateDO);
                HashSet<Integer> disabledStores = new InvCertificateUtils().getStoresForCustomer(this.inventoryBasePopulator.getInventoryDataPopulator().getCustomerID(), false);

                Iterator<String> sidIte = certificateData.keys();
                List<Long> proccessedCertRelIDs = new ArrayList<>();
                while (sidIte.hasNext()) {
                    String sid = sidIte.next();
                    // A SID missing from the mapping makes toString throw a NullPointerException.
                    // There is no per-SID catch, so the outer handler rethrows it and no further
                    // SID is processed.
                    Long userCompID = Long.parseLong(userComponentMapping.get(sid).toString());
                    JSONArray certificatesForSID = certificateData.optJSONArray(sid);
                    if (certificatesForSID != null) {
                        Row certificateToUserRel;
                        int noOfCert = certificatesForSID.length();
                        // The array length is counted before validation, so skipped certificates
                        // are included in the logged record count.
                        recordCounts += noOfCert;
                        for (int i = 0; i < noOfCert; i++) {
                            JSONObject certificate = certificatesForSID.getJSONObject(i);
                            String serialNumber = certificate.optString(String.valueOf(4701), "");
                            String store = certificate.optString(String.valueOf(4702), "");
                            String issuerFullName = certificate.optString(String.valueOf(4705), "");
                            boolean isInvalidCertData = isInvalidCertificateData(serialNumber, store, issuerFullName);
                            if (isInvalidCertData) {
                                SyMLogger.info(logger, sourceClass, sourceMethod, "Skipping index." + i);
                                continue;
                            }

                            if (!certStoreMap.containsKey(store)) {
                                SyMLogger.warning(logger, sourceClass, sourceMethod, "Certificate store with store short name: " + store + " not found in DB. Skipping");
                                continue;
                            }
                            Integer storeID = certStoreMap.get(store);

                            if (disabledStores.contains(storeID)) {
                                SyMLogger.debug(logger, sourceClass, sourceMethod, "Certificate store with ID: " + storeID + " is disabled. Skipping");
                                continue;
                            }
                            // Searches the shared update object first, then the shared add object.
                            // A certificate created earlier in this run for another SID or store
                            // is therefore reused instead of duplicated.
                            Row certificateRowInDB = getCertificateRowInDO(this.inventoryBasePopulator.getInventoryDataPopulator().getInventoryUpdateDO(), this.inventoryBasePopulator.getInventoryDataPopulator().getInventoryAddDO(), serialNumber, issuerFullName, custID);
                            certificateToUserRel = null;
                            if (certificateRowInDB == null) {
                                // Same database fallback as the static path: fetch by serial,
                                // filter by customer and issuer, and merge everything fetched into
                                // the update object so the later lookups can see it.
                                DataObject certDO = InvDBUtil.getCertificateDOFromDB(serialNumber);
                                if (certDO != null && !certDO.isEmpty()) {
                                    Criteria crit = new Criteria(serialCol, serialNumber, 0, false);
                                    crit = crit.and(new Criteria(custidCol, custID, 0));
                                    crit = crit.and(new Criteria(issuerFNCol, issuerFullName, 0));
                                    certificateRowInDB = certDO.getRow("InvCertificates", crit);
                                    this.inventoryBasePopulator.getInventoryDataPopulator().getInventoryUpdateDO().merge(certDO);
                                }
                            }
                            if (certificateRowInDB == null) {
                                certificateRowInDB = constructCertificateRow(certificate, custID);
                                this.inventoryBasePopulator.getInventoryDataPopulator().getInventoryAddDO().addRow(certificateRowInDB);

                                Row certificateToComputerRel = createCertToCompRelRow(this.inventoryBasePopulator.getInventoryDataPopulator().getResourceID(), storeID, certificateRowInDB);
                                this.inventoryBasePopulator.getInventoryDataPopulator().getInventoryAddDO().addRow(certificateToComputerRel);

                                certificateToUserRel = createCertToUserRelRow(certificateToComputerRel, userCompID);
                                this.inventoryBasePopulator.getInventoryDataPopulator().getInventoryAddDO().addRow(certificateToUserRel);

                                continue;
                            }
                            Long certID = Long.parseLong(certificateRowInDB.get("CERTIFICATE_ID").toString());
                            Row certificateRow = constructCertificateRow(certificate, custID);
                            certificateRow.set("CERTIFICATE_ID", certID);

                            //Reset alert_sent column on certificate renewal
                            Long oldExpiryDate = (Long) certificateRowInDB.get("VALID_TO");
                            Long newExpiryDate = (Long) certificateRow.get("VALID_TO");

                            if (Objects.equals(oldExpiryDate, newExpiryDate)) {
                                certificateRow.set("ALERT_SENT", certificateRowInDB.get("ALERT_SENT"));
                            }

                            // The update is applied only when the certificate row is in the update
                            // object. A certificate found in the add object was created in this
                            // run and is left as built.
                            if (this.inventoryBasePopulator.getInventoryDataPopulator().getInventoryUpdateDO().getRow("InvCertificates", new Criteria(Column.getColumn("InvCertificates", "CERTIFICATE_ID"), certID, 0)) != null) {
                                this.inventoryBasePopulator.getInventoryDataPopulator().getInventoryUpdateDO().updateRow(certificateRow);
                            }

                            // isUserData is always true here, so only a relation that has a user
                            // row for this user component counts as existing.
                            Row certificateToComputerRel = getCertToCompRelRow(this.inventoryBasePopulator.getInventoryDataPopulator().getInventoryUpdateDO(), this.inventoryBasePopulator.getInventoryDataPopulator().getResourceID(), userCompID, storeID, certID, true);
                            if (certificateToComputerRel == null) {
                                certificateToComputerRel = createCertToCompRelRow(this.inventoryBasePopulator.getInventoryDataPopulator().getResourceID(), storeID, certificateRowInDB);
                                this.inventoryBasePopulator.getInventoryDataPopulator().getInventoryAddDO().addRow(certificateToComputerRel);

                                certificateToUserRel = createCertToUserRelRow(certificateToComputerRel, userCompID);
                                this.inventoryBasePopulator.getInventoryDataPopulator().getInventoryAddDO().addRow(certificateToUserRel);
                            } else {
                                proccessedCertRelIDs.add(Long.parseLong(certificateToComputerRel.get("CERT_REL_ID").toString()));
                            }
                        }
                    }
                }
                // Prunes the shared update object with operator 9 over the confirmed CERT_REL_IDs.
                // The relations added in this run sit in the add object and are not affected.
                Criteria delCriteria = new Criteria(Column.getColumn("InvCertToComputerRel", "CERT_REL_ID"), proccessedCertRelIDs.toArray(), 9);
                SyMLogger.debug(logger, sourceClass, sourceMethod, "Processed certificate IDs : " + proccessedCertRelIDs);
                this.inventoryBasePopulator.getInventoryDataPopulator().getInventoryUpdateDO().deleteRows("InvCertToComputerRel", delCriteria);
                SyMLogger.debug(logger, sourceClass, sourceMethod, " Deleting removed Certificates mapping!! ");

                InvLogger.getInstance().addDataToNestedObject(InventoryDataPopulator.recordCounts, Integer.toString(47), recordCounts);
            }
        } catch (Exception e) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Exception while populating Certificate data  ", e);
            throw new SyMException(1001, e);
        }
    }

    /**
     * Handles one added certificate from the diff path. It first checks the computer's relations
     * in certificatesData; if none match, it checks the customer-wide lookup; if that fails, it
     * checks certificates created earlier in this run; only then does it build a new certificate.
     * It always queues a new computer relation, plus a user relation when userCompID is non-zero.
     * DataAccessException is rethrown, while any other exception is only logged, so that
     * certificate is dropped and the caller continues with the next one.
     */
    private void addCertificateData(JSONObject certificate, List<Record> certificatesData, Long userCompID, HashMap<String, Integer> certStoreMap, HashSet<Integer> disabledStores, Set<String> certificateIdentifierStrSet) throws SyMException {
        String sourceMethod = "addCertificateData";

        try {
            if (certificate == null) {
                return;
            }

            String serialNumber = InventoryDataHandler.getValueFromJSONObject(certificate, 4701);
            String issuerFullName = InventoryDataHandler.getValueFromJSONObject(certificate, 4705);
            String store = InventoryDataHandler.getValueFromJSONObject(certificate, 4702);

            // A null from getValueFromJSONObject is caught by the validator, as are "" and "--".
            boolean isInvalidCertData = isInvalidCertificateData(serialNumber, issuerFullName, store);
            if (isInvalidCertData) {
                return;
            }
            if (!certStoreMap.containsKey(store)) {
                SyMLogger.warning(logger, sourceClass, sourceMethod, "Certificate store with store short name: " + store + " not found in DB. Skipping");
                return;
            }

            Integer storeID = certStoreMap.get(store);
            if (disabledStores.contains(storeID)) {
                SyMLogger.debug(logger, sourceClass, sourceMethod, "Certificate store with ID: " + storeID + " is disabled. Skipping");
                return;
            }

            Long customerId = this.inventoryBasePopulator.getInventoryDataPopulator().getCustomerID();
            Long resourceId = this.inventoryBasePopulator.getInventoryDataPopulator().getResourceID();
            // A user component ID of 0 marks a certificate that belongs to no user.
            // getCertificateRecord uses this convention to match relation rows that have no
            // USER_COMPONENT_ID.
            boolean isUserData = userCompID != 0L;

            // The result holds CERTIFICATE_ID when any record matches serial, issuer and customer.
            // It holds CERT_REL_ID only when a relation also matches this computer, store and
            // user.
            HashMap<String, Object> certificateRecord = getCertificateRecord(certificatesData, resourceId, userCompID, storeID, serialNumber, issuerFullName, customerId, isUserData);
            Long certificateId = certificateRecord != null ? (Long) certificateRecord.getOrDefault("CERTIFICATE_ID", null) : null;
            Long certToCompRelId = certificateRecord != null ? (Long) certificateRecord.getOrDefault("CERT_REL_ID", null) : null;
            
            // Both IDs are present, which means this exact relation already exists. Adding another
            // would duplicate the mapping, so the certificate is skipped.
            if (certificateId != null && certToCompRelId != null)
            {
                SyMLogger.warning(logger, sourceClass, sourceMethod, "Certificate with serial number and issuer full name already present. Skipping");
                return;
            }
            
            Row certificateRow = null;
            
            // When the certificate is known to this computer but not for this store or user,
            // CERTIFICATE_ID is already set and this block is skipped. The relation below then
            // links to that existing certificate.
            if ((certificateRecord == null || certificateRecord.isEmpty() || !certificateRecord.containsKey("CERTIFICATE_ID")))
            {
                // One grouped query covers every added identifier collected in
                // populateCertificateDiffData. Later added certificates in the same run reuse its
                // result instead of querying again.
                if (this.commonCertificatesData == null)
                {
                    long startTime = System.currentTimeMillis();
                    this.commonCertificatesData = getCertificateDataFromDB(certificateIdentifierStrSet);
                    InvLogger.getInstance().getLogObject().put("CommonCertFetchTime", System.currentTimeMillis() - startTime);
                }
                // With null resource and store, the later filters in getCertificateRecord reject
                // every record. Only the CERTIFICATE_ID part of the result can be filled.
                certificateRecord = getCertificateRecord(this.commonCertificatesData,
                                null, null, null, serialNumber, issuerFullName,
                                customerId,
                                isUserData);
                
                if (certificateRecord != null && !certificateRecord.isEmpty() && certificateRecord.containsKey("CERTIFICATE_ID"))
                {
                    certificateId = (Long)certificateRecord.get("CERTIFICATE_ID");
                }
                else
                {
                    // Looks only in the network add object. This catches a certificate constructed
                    // earlier in this run for another SID or store, so it is not constructed
                    // twice.
                    certificateRow = getCertificateRowInDO(null, this.inventoryBasePopulator.getInventoryDataPopulator().getInventoryNWAddDO(), serialNumber, issuerFullName, customerId);
        
                    if (certificateRow == null) {
                        certificateRow = constructCertificateRow(certificate, customerId);
                        certificateRow.set("CUSTOMER_ID", customerId);
                        this.inventoryBasePopulator.getInventoryDataPopulator().getInventoryNWAddDO().addRow(certificateRow);
                    }
                }
            }
            // The relation's CERTIFICATE_ID comes from certificateId when a stored certificate was
            // found, and otherwise from the row found or built just above. Exactly one of the two
            // is set at this point.
            Row certToCompRelRow = new Row("InvCertToComputerRel");
            certToCompRelRow.set("COMPUTER_ID", resourceId);
            certToCompRelRow.set("STORE_ID", storeID);
            certToCompRelRow.set("CERTIFICATE_ID", certificateId != null ? certificateId : certificateRow.get("CERTIFICATE_ID"));
            this.inventoryBasePopulator.getInventoryDataPopulator().getInventoryAddDO().addRow(certToCompRelRow);

            if (isUserData) {

                Row certToUserRelRow = createCertToUserRelRow(certToCompRelRow, userCompID);
                this.inventoryBasePopulator.getInventoryDataPopulator().getInventoryAddDO().addRow(certToUserRelRow);
            }
        } catch (DataAccessException e) {

            SyMLogger.error(logger, sourceClass, sourceMethod, "DataAccessException occurred while populating certificate data : ", e);
            throw new SyMException(1001, e);
        } catch (Exception e) {

            SyMLogger.error(logger, sourceClass, sourceMethod, "Exception occurred while populating certificate data : ", e);
        }
    }

    /**
     * Applies the same validation and store checks as adding. It then only records the CERT_REL_ID
     * of the matching relation for this computer, store and user; nothing is deleted until
     * processedCertificatesData runs. A certificate with no matching relation is logged and
     * ignored.
     */
    private void deleteCertificateData(JSONObject certificate, Long userCompID, HashMap<String, Integer> certStoreMap,
            HashSet<Integer> disabledStores, List<Record> certificatesData) throws SyMException {
        String sourceMethod = "deleteCertificateData";

        if (certificate != null) {
            String serialNumber = InventoryDataHandler.getValueFromJSONObject(certificate, 4701);
            String issuerFullName = InventoryDataHandler.getValueFromJSONObject(certificate, 4705);
            String store = InventoryDataHandler.getValueFromJSONObject(certificate, 4702);

            boolean isInvalidCertData = isInvalidCertificateData(serialNumber, issuerFullName, store);
            if (isInvalidCertData) {
                return;
            }

            if (!certStoreMap.containsKey(store)) {
                SyMLogger.warning(logger, sourceClass, sourceMethod, "Certificate store with store short name: " + store + " not found in DB. Skipping");
                return;
            }

            Integer storeID = certStoreMap.get(store);
            if (disabledStores.contains(storeID)) {
                SyMLogger.debug(logger, sourceClass, sourceMethod, "Certificate store with ID: " + storeID + " is disabled. Skipping");
                return;
            }
            boolean isUserData = userCompID != 0L;

            HashMap<String, Object> certToCompRelId = getCertificateRecord(certificatesData,
                    this.inventoryBasePopulator.getInventoryDataPopulator().getResourceID(),
                    userCompID, storeID, serialNumber, issuerFullName,
                    this.inventoryBasePopulator.getInventoryDataPopulator().getCustomerID(),
                    isUserData);
            // getCertificateRecord yields null only when its lookup threw. Otherwise a missing
            // CERT_REL_ID means no relation matched computer, store and user.
            Long certRelId = certToCompRelId != null ? (Long)certToCompRelId.getOrDefault("CERT_REL_ID", null) : null;

            if (certRelId == null) {
                SyMLogger.info(logger, sourceClass, sourceMethod, "Certificate mapping not found. Skipping");
                return;
            }

            this.toBeDeletedCertRelIDS.add(certRelId);
        }
    }

    /**
     * Builds a full replacement row for one updated certificate. The lookup ignores computer,
     * store and user, so any stored record of the customer with the same serial and issuer
     * supplies CERTIFICATE_ID, CUSTOMER_ID, VALID_TO and ALERT_SENT. It returns null for a null
     * certificate, for invalid identifying data, or when the lookup threw.
     */
    private Row updateCertificateData(JSONObject certificate, List<Record> certificatesData) throws SyMException {
        String sourceMethod = "updateCertificateData";

        if (certificate != null) {
            String serialNumber = InventoryDataHandler.getValueFromJSONObject(certificate, 4701);
            String issuerFullName = InventoryDataHandler.getValueFromJSONObject(certificate, 4705);
            String store = InventoryDataHandler.getValueFromJSONObject(certificate, 4702);

            boolean isInvalidCertData = isInvalidCertificateData(serialNumber, issuerFullName, store);
            if (isInvalidCertData) {
                return null;
            }

            Long customerId = this.inventoryBasePopulator.getInventoryDataPopulator().getCustomerID();

            // With null resource and store, only the first stored record matching serial, issuer
            // and customer is used. Its certificate ID is shared by every computer, so the update
            // affects the certificate wherever it is mapped.
            HashMap<String, Object> certificateRecord = getCertificateRecord(certificatesData, null, null, null,
                    serialNumber, issuerFullName, customerId, false);
            
            Row newCertRow = constructCertificateRow(certificate, customerId);
                    
            if (certificateRecord != null) {
                newCertRow.set("CERTIFICATE_ID", certificateRecord.get("CERTIFICATE_ID"));
                newCertRow.set("CUSTOMER_ID", certificateRecord.get("CUSTOMER_ID"));
                //Reset alert_sent column on certificate renewal
                Long oldExpiryDate = (Long)certificateRecord.get("VALID_TO");
                Long newExpiryDate = (Long)newCertRow.get("VALID_TO");

                if (Objects.equals(oldExpiryDate, newExpiryDate)) {
                    newCertRow.set("ALERT_SENT", certificateRecord.get("ALERT_SENT"));
                }
                return newCertRow;
            }
        }
        return null;
    }

    /**
     * The diff path runs in two passes. The first gathers the SIDs, serial numbers and
     * added-certificate identifiers so that the computer's stored certificates are fetched in one
     * query. The second walks sections "0", "1" and "2" with that shared result, queuing new rows
     * in the shared add objects, CERT_REL_IDs for deletion, and update queries. A JSONException or
     * any other failure outside the per-certificate catches is rethrown as SyMException.
     */
    private void populateCertificateDiffData(JSONObject inventoryData) throws SyMException {
        String sourceMethod = "populateCertificateDiffData";
        boolean isMerged = false;

        try {
            int recordCounts = 0;

            JSONObject certificateData = inventoryData.optJSONObject(Integer.toString(47));
            if (certificateData != null) {
                // Same ordering as the full path: the SID cache is cleared and users are remapped
                // before the mapping is read.
                ApiFactoryProvider.getCacheAccessAPI().removeCache("sidList", 2);
                this.inventoryBasePopulator.getInvSystemUsersDataPopulator().mapUserComponent();
                Hashtable<String, Object> userComponentMapping = (Hashtable)ApiFactoryProvider.getCacheAccessAPI().getCache("userComponentMapping", 2);

                userComponentMapping = userComponentMapping == null ? new Hashtable<>() : userComponentMapping;

                Set<String> sidSet = new HashSet<>();
                Set<String> serialNumberSet = new HashSet<>();
                Set<String> addedCertificateIdentifierStrSet = new HashSet<>();

                // Every section key except "3" is read, and getJSONObject throws when a section is
                // not an object. Only section "0" contributes serial-and-issuer identifiers, and
                // only those feed the customer-wide lookup in addCertificateData. Serial numbers
                // are collected from every section, with "--" when absent, so the removed and
                // updated lookups find their records too.
                certificateData.keys().forEachRemaining(key -> {
                    if (!key.equalsIgnoreCase("3")) {
                        JSONObject innerObject = certificateData.getJSONObject(key);
                        innerObject.keys().forEachRemaining(innerKey->{
                            sidSet.add(innerKey);
                            innerObject.getJSONArray(innerKey).forEach(data->{
                                JSONObject certificate = (JSONObject)data;
                                if (key.equalsIgnoreCase("0")) {
                                    String certificateIdentifierString = certificate.optString(Integer.toString(4701), "--");
                                    certificateIdentifierString = certificateIdentifierString + "@@@" + certificate.optString(Integer.toString(4705), "--");
                                    addedCertificateIdentifierStrSet.add(certificateIdentifierString);
                                }
                                serialNumberSet.add(certificate.optString(Integer.toString(4701), "--"));
                            });
                        });
                    }
                });
                long startTime = System.currentTimeMillis();
                // With no SIDs and no serials there is nothing to look up. The method returns
                // before any record count is logged.
                if (sidSet.isEmpty() && serialNumberSet.isEmpty()) {
                    return;
                }
                // Fetched once and shared by add, delete and update handling. Relations created
                // during this run are not in it, so two added entries for the same computer, store
                // and user would each create a relation.
                List<Record> certificatesData = getComputerCertificateDataFromDB(sidSet, serialNumberSet);
                InvLogger.getInstance().getLogObject().put("compCertsFetchTime", System.currentTimeMillis() - startTime);
                HashMap<String, Integer> certStoreMap = getCertificateStoreMap();
                // The disabled set holds store IDs whose setting row for this customer has
                // IS_ENABLED false. A store without a setting row for the customer is not in the
                // set, so its certificates are processed.
                HashSet<Integer> disabledStores = getStoreSettingForCustomer(this.inventoryBasePopulator.getInventoryDataPopulator().getCustomerID());
                SyMLogger.info(logger, sourceClass, sourceMethod,
                        "Time for fetching certificates store and disabled stores {0} ms",
                        System.currentTimeMillis() - startTime);
                if (certificateData.has("0")) {
                    JSONObject addedCertificates = certificateData.optJSONObject("0");

                    SyMLogger.debug(logger, sourceClass, sourceMethod, "Going to populate added certificates");
                    if (addedCertificates != null && !addedCertificates.isEmpty()) {
                        Iterator<String> sidIte = addedCertificates.keys();
                        while (sidIte.hasNext()) {
                            String sid = sidIte.next();
                            // The SID lookup sits outside the per-certificate try. A SID missing
                            // from the mapping throws a NullPointerException that aborts the diff
                            // path, while a NullPointerException inside one certificate only skips
                            // that certificate.
                            Long userCompID = Long.parseLong(userComponentMapping.get(sid).toString());
                            JSONArray certificatesForSID = addedCertificates.optJSONArray(sid);
                            if (certificatesForSID != null) {
                                int noOfCert = certificatesForSID.length();
                                recordCounts += noOfCert;
                                for (int i = 0; i < noOfCert; i++) {
                                    try {
                                        JSONObject certificate = certificatesForSID.getJSONObject(i);
                                        addCertificateData(certificate, certificatesData, userCompID, certStoreMap, disabledStores, addedCertificateIdentifierStrSet);
                                    } catch (NullPointerException e) {
                                        SyMLogger.error(logger, sourceClass, sourceMethod, "NullPointerException occurred while adding software details : ", e);
                                    }
                                }
                            }
                        }
                    }
                    SyMLogger.debug(logger, sourceClass, sourceMethod, "Added certificates populated");
                }

                if (certificateData.has("1")) {
                    JSONObject removedCertificates = certificateData.optJSONObject("1");
                    if (removedCertificates != null && !removedCertificates.isEmpty()) {
                        SyMLogger.debug(logger, sourceClass, sourceMethod, "Going to populate removed certificates");
                        Iterator<String> sidIte = removedCertificates.keys();
                        while (sidIte.hasNext()) {
                            String sid = sidIte.next();
                            // Same SID lookup as for added certificates; a SID that is not mapped
                            // aborts the path here as well.
                            Long userCompID = Long.parseLong(userComponentMapping.get(sid).toString());
                            JSONArray certificatesForSID = removedCertificates.optJSONArray(sid);
                            if (certificatesForSID != null) {
                                int noOfCert = certificatesForSID.length();
                                recordCounts += noOfCert;
                                for (int i = 0; i < noOfCert; i++) {
                                    try {
                                        JSONObject certificate = certificatesForSID.getJSONObject(i);
                                        deleteCertificateData(certificate, userCompID, certStoreMap, disabledStores, certificatesData);
                                    } catch (NullPointerException e) {
                                        SyMLogger.error(logger, sourceClass, sourceMethod, "NullPointerException occurred while adding software details : ", e);
                                    }
                                }
                            }
                        }
                    }
                    SyMLogger.debug(logger, sourceClass, sourceMethod, "Completed removing certificates");
                }

                if (certificateData.has("2")) {
                    JSONObject updatedCertificates = certificateData.optJSONObject("2");
                    if (updatedCertificates != null && !updatedCertificates.isEmpty()) {
                        SyMLogger.debug(logger, sourceClass, sourceMethod, "Going to populate updated certificates");
                        Iterator<String> sidIte = updatedCertificates.keys();
                        while (sidIte.hasNext()) {
                            String sid = sidIte.next();
                            // Updated certificates are matched by serial, issuer and customer
                            // alone, so no user component ID is needed for them.
                            JSONArray certificatesForSID = updatedCertificates.optJSONArray(sid);
                            if (certificatesForSID != null) {
                                int noOfCert = certificatesForSID.length();
                                recordCounts += noOfCert;
                                for (int i = 0; i < noOfCert; i++) {
                                    try {
                                        JSONObject certificate = certificatesForSID.getJSONObject(i);
                                        Row certificateRow = updateCertificateData(certificate, certificatesData);
                                        if (certificateRow != null) {
                                            // Only descriptive columns and ALERT_SENT are set.
                                            // Serial number, issuer full name and customer ID stay
                                            // as stored, and the criterion targets one
                                            // CERTIFICATE_ID.
                                            UpdateQuery query = new UpdateQueryImpl("InvCertificates");
                                            query.setUpdateColumn("ISSUED_TO", certificateRow.get("ISSUED_TO"));
                                            query.setUpdateColumn("ISSUED_BY", certificateRow.get("ISSUED_BY"));
                                            query.setUpdateColumn("FRIENDLY_NAME", certificateRow.get("FRIENDLY_NAME"));
                                            query.setUpdateColumn("VERSION", certificateRow.get("VERSION"));
                                            query.setUpdateColumn("SIGN_ALGORITHM", certificateRow.get("SIGN_ALGORITHM"));
                                            query.setUpdateColumn("SIGN_HASH_ALGORITHM", certificateRow.get("SIGN_HASH_ALGORITHM"));
                                            query.setUpdateColumn("VALID_TO", certificateRow.get("VALID_TO"));
                                            query.setUpdateColumn("VALID_FROM", certificateRow.get("VALID_FROM"));
                                            query.setUpdateColumn("STATUS", certificateRow.get("STATUS"));
                                            query.setUpdateColumn("SUBJECT", certificateRow.get("SUBJECT"));
                                            query.setUpdateColumn("PUBLIC_KEY_LENGTH", certificateRow.get("PUBLIC_KEY_LENGTH"));
                                            query.setUpdateColumn("CERTIFICATE_TYPE", certificateRow.get("CERTIFICATE_TYPE"));
                                            query.setUpdateColumn("ALERT_SENT", certificateRow.get("ALERT_SENT"));
                                            query.setCriteria(new Criteria(Column.getColumn("InvCertificates", "CERTIFICATE_ID"), certificateRow.get("CERTIFICATE_ID"), 0));
                                            // Queued rather than executed, so all updates run
                                            // together in processedCertificatesData.
                                            this.updatedCertificatesData.add(query);
                                        }
                                    } catch (NullPointerException e) {
                                        SyMLogger.error(logger, sourceClass, sourceMethod, "NullPointerException occurred while adding software details : ", e);
                                    }
                                }
                            }
                        }
                        SyMLogger.debug(logger, sourceClass, sourceMethod, "Completed populating updated certificates");
                    }
                }
                InvLogger.getInstance().addDataToNestedObject(InventoryDataPopulator.recordCounts, Integer.toString(47), recordCounts);
            } else {
                SyMLogger.debug(logger, sourceClass, sourceMethod, "Data absent for certificate from agent");
            }
            SyMLogger.debug(logger, sourceClass, sourceMethod, "certificate data merged to update DataObject" + isMerged);

        } catch (JSONException e) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "JSONException occurred while populating certificate data : ", e);
            throw new SyMException(1001, e);
        } catch (Exception e) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Exception occurred while populating certificate data : ", e);
            throw new SyMException(1001, e);
        }
    }

    /**
     * Returns the STORE_ID values whose InvCertStoreSetting row for this customer has IS_ENABLED
     * false. Both conditions are on the setting table, so a store without a setting row for the
     * customer can never be in the result.
     */
    private HashSet<Integer> getStoreSettingForCustomer(Long customerID) {
        SelectQuery query = new SelectQueryImpl(Table.getTable("InvCertificateStores"));
        query.addSelectColumn(Column.getColumn(null, "*"));
        Join join = new Join("InvCertificateStores", "InvCertStoreSetting", new String[] {
            "CERTIFICATE_STORE_ID"
        }, new String[] {
            "STORE_ID"
        }, 2);
        Criteria criteria = new Criteria(Column.getColumn("InvCertStoreSetting", "CUSTOMER_ID"),customerID, 0);
        criteria = criteria.and(new Criteria(Column.getColumn("InvCertStoreSetting", "IS_ENABLED"), Boolean.valueOf(false), 0));
        query.addJoin(join);
        query.setCriteria(criteria);
        try (Stream<Record> storeSettings = Records.query(query).stream()) {
            return (HashSet<Integer>) storeSettings
              .map(stores -> Integer.valueOf(stores.getObject("STORE_ID").toString()))
              .collect(Collectors.toSet());
        }
    }

    /**
     * Builds the same short-name-to-ID map as the static variant, but through Records.
     * Collectors.toMap throws IllegalStateException if two stores share a short name, instead of
     * keeping the later one.
     */
    private HashMap<String, Integer> getCertificateStoreMap() {
        SelectQuery query = new SelectQueryImpl(Table.getTable("InvCertificateStores"));
        query.addSelectColumn(Column.getColumn(null, "*"));
        try (Stream<Record> storeDetails = Records.query(query).stream()) {
            return (HashMap<String, Integer>) storeDetails
              .collect(Collectors.toMap(recordValue -> recordValue.getObject("STORE_SHORT_NAME").toString(), 
              recordKey -> Integer.valueOf(recordKey.getObject("CERTIFICATE_STORE_ID").toString())));
        }
    }

    /**
     * Splits a long list of serial-and-issuer pairs into several queries. Each query ANDs
     * baseCriteria with an OR of (serial AND issuer) pairs. The estimated SQL length is the base
     * query length plus the OR string length plus 30 characters per criterion already added, and a
     * batch runs once that estimate would pass 63000. Example: base 1000 and about 200 characters
     * per pair give roughly 269 pairs per query. Any exception is logged and the records gathered
     * so far are returned.
     */
    private List<Record> getCertificateRecordDataInDB(SelectQuery selectQuery, Criteria baseCriteria, Stack<String> certificateIdentifierStack) {
        List<Record> certificatesData = new ArrayList();
        try {
            int itr = 0;
            int dbCallCount = 0;
            int noOfCriteriaAdded = 0;
            Criteria certificateCriteria = null;

            selectQuery.setCriteria(baseCriteria);
            int baseQueryLength = RelationalAPI.getInstance().getSelectSQL(selectQuery).length();
            while (!certificateIdentifierStack.isEmpty()) {
                itr++;
                String certificateIdentifierStr = certificateIdentifierStack.peek();
                // split with limit -1 keeps an empty issuer after the separator. An identifier
                // without the separator throws at index 1, which ends batching through the catch.
                String[] certIdStrArray = certificateIdentifierStr.split("@@@", -1);
                String serialNumber = certIdStrArray[0];
                String issuerFullName = certIdStrArray[1];

                Criteria tempCertCriteria = new Criteria(Column.getColumn("InvCertificates", "SERIAL_NUMBER"), serialNumber, 0)
                        .and(new Criteria(Column.getColumn("InvCertificates", "ISSUER_FULL_NAME"), issuerFullName, 0));

                int criteriaLength = 0;

                // The first pair of a batch is always taken without a length check. A batch
                // therefore never runs empty, even when a single pair is longer than the limit.
                if (certificateCriteria == null) {
                    certificateIdentifierStack.pop();
                    certificateCriteria = tempCertCriteria;
                    noOfCriteriaAdded++;
                } else {
                    {
                        criteriaLength = certificateCriteria.or(tempCertCriteria).toString().length() + (30 * noOfCriteriaAdded);
                        noOfCriteriaAdded++;
                        // The peeked identifier is not popped when the limit is reached, so it
                        // starts the next batch. itr is decremented here because this pass
                        // consumed no identifier.
                        if (baseQueryLength + criteriaLength > 63000) {
                            itr--;
                            dbCallCount++;

                            selectQuery.setCriteria(baseCriteria.and(certificateCriteria));
                            int fullQueryLength = RelationalAPI.getInstance().getSelectSQL(selectQuery).length();
                            SyMLogger.info(logger, sourceClass, "getCertificateRecordDataInDB", "DB Call: {0} and AssumedQueryLength=> {1} and ActualQueryLength=> {2}", new Object[] {dbCallCount, baseQueryLength + criteriaLength, fullQueryLength });
                            try (Stream<Record> userCertificatesData = Records.query(selectQuery).type(Record.Type.IN_MEMORY).stream()) {
                                certificatesData.addAll(userCertificatesData.collect(Collectors.toList()));
                            }

                            // The base criteria are restored before the next batch is built.
                            // Without this, the next length check would be measured against a
                            // query that still holds the previous batch.
                            selectQuery.setCriteria(baseCriteria);
                            certificateCriteria = null;
                            noOfCriteriaAdded = 0;
                        } else {
                            certificateIdentifierStack.pop();
                            certificateCriteria = certificateCriteria.or(tempCertCriteria);
                        }
                    }
                }
            }
            // Whatever pairs remain after the loop go into one final query. There is always at
            // least one, because the loop only flushes a batch while an identifier is still
            // waiting on the stack.
            int fullQueryLength = RelationalAPI.getInstance().getSelectSQL(selectQuery).length();
            dbCallCount++;
            selectQuery.setCriteria(baseCriteria.and(certificateCriteria));
            SyMLogger.info(logger, sourceClass, "getCertificateRecordDataInDB", "Last DB Call. ActualQueryLength=> {0}", new Object[] {
                dbCallCount, fullQueryLength });
            try (Stream<Record> userCertificatesData = Records.query(selectQuery)
              .type(Record.Type.IN_MEMORY)
              .stream()) {
                certificatesData.addAll(userCertificatesData.collect(Collectors.toList()));
            }
        }
        catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in getCertificateIdentifierCriteria", e);
        }
        return certificatesData;
    }

    /**
     * Splits a large serial-number set into several IN queries. The estimate starts at 100
     * characters and adds each serial's length plus 10, and a batch runs once base plus estimate
     * would pass 63000. Example: base 2000 and 20-character serials give about 2030 serials per
     * query. The caller's only criterion is the serial filter, so clearing it and replacing it per
     * batch keeps the same kind of filter over a subset.
     */
    private List<Record> getCertificateRecordDataForComputerInDB(SelectQuery selectQuery, Stack<String> serialNumberStack) {
        List<Record> certificatesData = new ArrayList();
        try {
            int itr = 0;
            Criteria serialNumberCriteria = null;
            int criteriaLength = 100;
            int dbCallCount = 0;
            selectQuery.setCriteria((Criteria)null);
            List<String> serialNumberList = new ArrayList();

            int baseQueryLength = RelationalAPI.getInstance().getSelectSQL(selectQuery).length();
            while (!serialNumberStack.isEmpty()) {
                itr++;
                String serialNumberStr = serialNumberStack.peek();
                criteriaLength += serialNumberStr.length() + 10;
                // As in the identifier batching, the peeked serial stays on the stack and starts
                // the next batch. The estimate and list are reset after the query runs.
                if (baseQueryLength + criteriaLength > 63000) {
                    serialNumberCriteria = new Criteria(Column.getColumn("InvCertificates", "SERIAL_NUMBER"), serialNumberList.toArray(), 8);

                    selectQuery.setCriteria(serialNumberCriteria);
                    itr--;
                    int fullQueryLength = RelationalAPI.getInstance().getSelectSQL(selectQuery).length();
                    SyMLogger.info(logger, sourceClass, "getCertificateRecordDataForComputerInDB", "DB Call: {0} and AssumedQueryLength=> {1} and ActualQueryLength=> {2}", new Object[] {itr, baseQueryLength + criteriaLength, fullQueryLength });

                    try (Stream<Record> userCertificatesData = Records.query(selectQuery).type(Record.Type.IN_MEMORY).stream()) {
                        certificatesData.addAll(userCertificatesData.collect(Collectors.toList()));
                    }

                    criteriaLength = 100;
                    serialNumberList = new ArrayList();
                } else {
                    serialNumberStack.pop();
                    serialNumberList.add(serialNumberStr);
                }
            }
            // Queries the serials left over after the loop. The results of every batch accumulate
            // in one list.
            serialNumberCriteria = new Criteria(Column.getColumn("InvCertificates", "SERIAL_NUMBER"), serialNumberList.toArray(), 8);

            selectQuery.setCriteria(serialNumberCriteria);
            int fullQueryLength = RelationalAPI.getInstance().getSelectSQL(selectQuery).length();
            SyMLogger.info(logger, sourceClass, "getCertificateRecordDataForComputerInDB", "Last DB Call. ActualQueryLength=> {0}", new Object[] {itr, fullQueryLength });
            try (Stream<Record> userCertificatesData = Records.query(selectQuery).type(Record.Type.IN_MEMORY).stream()) {
                certificatesData.addAll(userCertificatesData.collect(Collectors.toList()));
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in getCertificateIdentifierCriteria", e);
        }
        return certificatesData;
    }

    /**
     * Finds, for each reported serial-and-issuer pair of this customer, the highest CERTIFICATE_ID
     * among stored certificates, so duplicates in the table collapse to one ID. One query is used
     * when the generated SQL is at most 64500 characters. Otherwise the pairs are batched through
     * getCertificateRecordDataInDB, with only the customer criterion as the base.
     */
    private List<Record> getCertificateDataFromDB(Set<String> certificateIdentifierStrSet) throws QueryConstructionException {
        long startTime = System.currentTimeMillis();
        List<Record> certificatesData = new ArrayList();

        List<String> certificateIdentifierStrList = new ArrayList(certificateIdentifierStrSet);

        Column serialNumberColumn = Column.getColumn("InvCertificates", "SERIAL_NUMBER");
        Column customerIDColumn = Column.getColumn("InvCertificates", "CUSTOMER_ID");
        Column issuerFullNameColumn = Column.getColumn("InvCertificates", "ISSUER_FULL_NAME");
        // Aliasing the maximum as CERTIFICATE_ID lets getCertificateRecord read it under the plain
        // column name, as it does for ungrouped records.
        Column maximumCertIDColum = Column.getColumn("InvCertificates", "CERTIFICATE_ID").maximum();
        maximumCertIDColum.setColumnAlias("CERTIFICATE_ID");

        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("InvCertificates"));
        selectQuery.addSelectColumn(issuerFullNameColumn);
        selectQuery.addSelectColumn(serialNumberColumn);
        selectQuery.addSelectColumn(customerIDColumn);
        selectQuery.addSelectColumn(maximumCertIDColum);

        Criteria customerCriteria = new Criteria(Column.getColumn("InvCertificates", "CUSTOMER_ID"), this.inventoryBasePopulator.getInventoryDataPopulator().getCustomerID(), 0);

        List<Column> groupByColumns = new ArrayList();
        groupByColumns.add(serialNumberColumn);
        groupByColumns.add(issuerFullNameColumn);
        groupByColumns.add(customerIDColumn);
        selectQuery.setGroupByClause(new GroupByClause(groupByColumns));
        // The pair criterion is ANDed with the customer criterion. The batched path later replaces
        // the combined criterion, keeping only the customer part as its base.
        Criteria certCriteria = getCertificateCriteria(certificateIdentifierStrList);
        selectQuery.setCriteria(customerCriteria.and(certCriteria));

        int fullQueryLength = RelationalAPI.getInstance().getSelectSQL(selectQuery).length();
        SyMLogger.info(logger, sourceClass, "getCertificateDataFromDB", "QueryLength {0} ms", fullQueryLength);
        long maxTimeOut = 64500L;

        if (fullQueryLength <= maxTimeOut) {
            SyMLogger.info(logger, sourceClass, "getCertificateDataFromDB", "Single DB Query since query length is less than {0} ms", Long.valueOf(maxTimeOut));
            try (Stream<Record> userCertificatesData = Records.query(selectQuery).type(Record.Type.IN_MEMORY).stream()) {
                certificatesData.addAll(userCertificatesData.collect(Collectors.toList()));
            }
        } else {
            SyMLogger.info(logger, sourceClass, "getCertificateDataFromDB", "Multiple DB Query since query length is greater than {0} ms", Long.valueOf(maxTimeOut));
            Stack<String> certificateIdentifierStack = new Stack();
            certificateIdentifierStack.addAll(certificateIdentifierStrSet);

            certificatesData.addAll(getCertificateRecordDataInDB(selectQuery, customerCriteria, certificateIdentifierStack));
        }

        SyMLogger.info(logger, sourceClass, "getCertificateDataFromDB", "Time for fetching certificates DB: {0}",  System.currentTimeMillis() - startTime);
        return certificatesData;
    }

    private Criteria getCertificateCriteria(List<String> certificateIdentifierStrList) {
        Criteria certCriteria = null;

        for (String certificateIdentifierStr : certificateIdentifierStrList) {
            String[] certIdStrArray = certificateIdentifierStr.split("@@@", -1);
            String serialNumber = certIdStrArray[0];
            String issuerFullName = certIdStrArray[1];

            if (certCriteria == null) {
                certCriteria = new Criteria(Column.getColumn("InvCertificates", "SERIAL_NUMBER"), serialNumber, 0).and(
                                        new Criteria(Column.getColumn("InvCertificates", "ISSUER_FULL_NAME"), issuerFullName, 0));
            } else {
                certCriteria = certCriteria.or(
                                        new Criteria(Column.getColumn("InvCertificates", "SERIAL_NUMBER"), serialNumber, 0).and(
                                        new Criteria(Column.getColumn("InvCertificates", "ISSUER_FULL_NAME"), issuerFullName, 0)));
            }
        }

        return certCriteria;
    }

    /**
     * Fetches the certificates whose serial is among those reported, together with this computer's
     * relations to them. The subquery keeps relations of this computer that either belong to one
     * of the reported SIDs or have a null InvCertToUserRel CERT_REL_ID. The outer query joins
     * those relations to InvCertificates by CERTIFICATE_ID. Records carry store, computer, user
     * component, VALID_TO and ALERT_SENT, which is what getCertificateRecord filters on.
     */
    private List<Record> getComputerCertificateDataFromDB(Set<String> sidSet, Set<String> serialNumberSet) throws QueryConstructionException {
        List<Record> certificatesData = new ArrayList();

        SelectQuery subQuery = new SelectQueryImpl(Table.getTable("InvCertToComputerRel"));
        subQuery.addSelectColumn(Column.getColumn("InvCertToUserRel", "USER_COMPONENT_ID"));
        subQuery.addSelectColumn(Column.getColumn("InvCertToComputerRel", "CERTIFICATE_ID"));
        subQuery.addSelectColumn(Column.getColumn("InvCertToComputerRel", "CERT_REL_ID"));
        subQuery.addSelectColumn(Column.getColumn("InvCertToComputerRel", "STORE_ID"));
        subQuery.addSelectColumn(Column.getColumn("InvCertToComputerRel", "COMPUTER_ID"));
        subQuery.addJoin(new Join("InvCertToComputerRel", "InvCertToUserRel", new String[] {"CERT_REL_ID" }, new String[] {"CERT_REL_ID" }, 1));
        subQuery.addJoin(new Join("InvCertToUserRel", "InvSystemUsers", new String[] {"USER_COMPONENT_ID" }, new String[] {"COMPONENT_ID" }, 1));

        Criteria computerCriteria = new Criteria(Column.getColumn("InvCertToComputerRel", "COMPUTER_ID"), this.inventoryBasePopulator.getInventoryDataPopulator().getResourceID(), 0);
        Criteria userCriteria = new Criteria(Column.getColumn("InvSystemUsers", "SID"), sidSet.toArray(), 8);
        userCriteria = userCriteria.or(new Criteria(Column.getColumn("InvCertToUserRel", "CERT_REL_ID"), null, 0));

        subQuery.setCriteria(computerCriteria.and(userCriteria));
        
        // The derived table reuses the InvCertToComputerRel name. The outer select columns and
        // join can therefore refer to its fields as if it were the plain relation table.
        DerivedTable certComputerTable = new DerivedTable("InvCertToComputerRel", subQuery);

        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("InvCertificates"));
        selectQuery.addSelectColumn(Column.getColumn("InvCertificates", "CERTIFICATE_ID"));
        selectQuery.addSelectColumn(Column.getColumn("InvCertificates", "ISSUER_FULL_NAME"));
        selectQuery.addSelectColumn(Column.getColumn("InvCertificates", "SERIAL_NUMBER"));
        selectQuery.addSelectColumn(Column.getColumn("InvCertificates", "CUSTOMER_ID"));
        selectQuery.addSelectColumn(Column.getColumn("InvCertificates", "VALID_TO"));
        selectQuery.addSelectColumn(Column.getColumn("InvCertificates", "ALERT_SENT"));
        selectQuery.addSelectColumn(Column.getColumn("InvCertToComputerRel", "USER_COMPONENT_ID", "USER_COMPONENT_ID"));
        selectQuery.addSelectColumn(Column.getColumn("InvCertToComputerRel", "CERT_REL_ID"));
        selectQuery.addSelectColumn(Column.getColumn("InvCertToComputerRel", "STORE_ID"));
        selectQuery.addSelectColumn(Column.getColumn("InvCertToComputerRel", "COMPUTER_ID"));
        selectQuery.addJoin(new Join(Table.getTable("InvCertificates"), certComputerTable, new String[] {"CERTIFICATE_ID" }, new String[] {"CERTIFICATE_ID" }, 2));

        Criteria serialCriteria = new Criteria(Column.getColumn("InvCertificates", "SERIAL_NUMBER"), serialNumberSet.toArray(), 8);
        selectQuery.setCriteria(serialCriteria);

        int fullQueryLength = RelationalAPI.getInstance().getSelectSQL(selectQuery).length();
        SyMLogger.info(logger, sourceClass, "getComputerCertificateDataFromDB", "QueryLength {0} ms", fullQueryLength);
        long maxTimeOut = 64500L;

        // Above 64500 characters, the serial set is split across queries by
        // getCertificateRecordDataForComputerInDB, which rebuilds only the serial criterion on
        // this same query.
        if (fullQueryLength <= maxTimeOut) {
            SyMLogger.debug(logger, sourceClass, "getComputerCertificateDataFromDB", "Single DB Query since query length is less than {0} ms", Long.valueOf(maxTimeOut));
            try (Stream<Record> userCertificatesData = Records.query(selectQuery).type(Record.Type.IN_MEMORY).stream()) {
                certificatesData.addAll(userCertificatesData.collect(Collectors.toList()));
            }
        } else {
            SyMLogger.info(logger, sourceClass, "getComputerCertificateDataFromDB", "Multiple DB Query since query length is greater than {0} ms", Long.valueOf(maxTimeOut));
            Stack<String> serialNumberStack = new Stack();
            serialNumberStack.addAll(serialNumberSet);

            certificatesData.addAll(getCertificateRecordDataForComputerInDB(selectQuery, serialNumberStack));
        }
        return certificatesData;
    }

    /**
     * Returns a map that can hold two kinds of result. CERTIFICATE_ID, CUSTOMER_ID and, when the
     * record has them, VALID_TO and ALERT_SENT come from the first record matching customer,
     * serial and issuer. CERT_REL_ID is added only when a record also matches computer, store and
     * user. When nothing matches, the map is empty; null is returned only when an exception was
     * caught.
     */
    private HashMap<String, Object> getCertificateRecord(List<Record> certificatesData, Long resourceID, Long userCompID, Integer storeId, String serialNumber, String issuerFullName, Long customerId, boolean isUserData) {
        String sourceMethod = "getCertToCompRelRow";
        try {
            long startTime = System.currentTimeMillis();
            HashMap<String, Object> results = new HashMap<>();

            // The stream is lazy, so peek sees records one by one until findFirst stops. The first
            // record passing the identity filter is always peeked before anything later, so the
            // certificate fields come from it even when it fails the relation filters.
            certificatesData.stream()
                    .filter(record -> {
                        return (customerId.equals(record.getObject("CUSTOMER_ID"))
                                && serialNumber.equals(record.getObject("SERIAL_NUMBER"))
                                && issuerFullName.equals(record.getObject("ISSUER_FULL_NAME")));
                    })
                    .peek(record -> {
                        if (!results.containsKey("CERTIFICATE_ID")) {
                            results.put("CERTIFICATE_ID", record.getObject("CERTIFICATE_ID"));
                            results.put("CUSTOMER_ID", record.getObject("CUSTOMER_ID"));
                            if (record.hasColumnName("VALID_TO")) {
                                results.put("VALID_TO", record.getObject("VALID_TO"));
                            }
                            if (record.hasColumnName("ALERT_SENT")) {
                                results.put("ALERT_SENT", record.getObject("ALERT_SENT"));
                            }
                        }
                    })
                    .filter(record -> (resourceID != null && resourceID.equals(record.getObject("COMPUTER_ID"))))
                    .filter(record -> (storeId != null && storeId.equals(record.getObject("STORE_ID"))))
                    .filter(record -> (!isUserData && (userCompID != null && userCompID.equals(0L) && record.getObject("USER_COMPONENT_ID") == null)
                            || (userCompID != null && userCompID.equals(record.getObject("USER_COMPONENT_ID")))))
                    .findFirst().ifPresent(record -> {
                        if (record.hasColumnName("CERT_REL_ID")){
                            results.put("CERT_REL_ID", record.getObject("CERT_REL_ID"));
                        }
                    });
            
                SyMLogger.debug(logger, sourceClass, sourceMethod, "Time for fetching certificateRel Row {0} ms", System.currentTimeMillis() - startTime);
            return results;
        } catch (Exception ex) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Exception while getting Certificate row.", ex);
            return null;
        }
    }
    
    /**
     * Applies the diff path's queued work: first the deletion of removed relations, then the batch
     * of certificate updates. Each step runs only when its queue is non-empty, and both queues
     * stay null until populateCertificateData has run once. Timing and counts are written to the
     * InvLogger object.
     */
    public void processedCertificatesData() throws DataAccessException {

        long startTime = System.currentTimeMillis();
        if (this.toBeDeletedCertRelIDS != null && !this.toBeDeletedCertRelIDS.isEmpty()) {
            // Deletes the collected InvCertToComputerRel rows, using operator 8 over the queued
            // CERT_REL_IDs.
            Criteria delCriteria = new Criteria(Column.getColumn("InvCertToComputerRel", "CERT_REL_ID"), this.toBeDeletedCertRelIDS.toArray(), 8);
            DataAccess.delete("InvCertToComputerRel", delCriteria);
            InvLogger.getInstance().getLogObject().put("totalDeletedCertificates", this.toBeDeletedCertRelIDS.size());
            InvLogger.getInstance().getLogObject().put("certificatesDeletionTime", System.currentTimeMillis() - startTime);
        }
        
        if (this.updatedCertificatesData != null && !this.updatedCertificatesData.isEmpty()) {
            startTime = System.currentTimeMillis();
            // All queued update queries are passed to DataAccess together. Each one targets a
            // single CERTIFICATE_ID.
            DataAccess.update(this.updatedCertificatesData);
            InvLogger.getInstance().getLogObject().put("totalUpdatedCertificates", this.updatedCertificatesData.size());
            InvLogger.getInstance().getLogObject().put("certificatesUpdateTime", System.currentTimeMillis() - startTime);
        }
    }

}
