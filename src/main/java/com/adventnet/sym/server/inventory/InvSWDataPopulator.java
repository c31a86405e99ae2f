/*
 * Loads one computer's software inventory from a scan data object into the inventory tables and
 * reports what changed as a JSON history list. populateSWData walks each software entry in the
 * scan and matches it against the computer's existing rows, or the database when those lack it.
 * Matched installs are updated in place. New software, extension, component and install rows are
 * gathered in one pending data object that is added in a single call under SW_LOCK. After that
 * write, installs missing from the scan are deleted, older versions of the same software name are
 * removed, and prohibited-software mails go out. The static isOSIndex flag and the SW_LOCK monitor
 * are shared by all callers.
 */
package com.adventnet.sym.server.inventory;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.persistence.internal.UniqueValueHolder;
import com.adventnet.persistence.xml.Do2XmlConverter;
import com.adventnet.sym.server.deploy.DCMetaDataUtil;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.factory.DBHandlerFactoryProvider;
import com.me.devicemanagement.framework.server.logger.SyMLogger;
import com.me.devicemanagement.framework.server.mailmanager.MailContentGeneratorUtil;
import com.me.devicemanagement.framework.server.resource.ResourceDataProvider;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.io.File;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.math.NumberUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Apart from two instance methods, everything here is static; populateSWData creates a throwaway
 * instance only to call addOrUpdateAppIdentifierAndOSPlatform.
 */
public class InvSWDataPopulator {

    /**
     * Passed as the class name to the SyMLogger calls so log lines can be traced to this class.
     */
    private static String sourceClass = "InvSWDataPopulator";
    /**
     * Public and static, so one value is shared by every caller. populateSWData sets it to true
     * while it handles the scan index that matches the OS index, and clears it at the top of the
     * next loop pass. If the OS entry is the last one processed, the flag stays true after the
     * method returns.
     */
    public static boolean isOSIndex = Boolean.FALSE;
    private static Logger logger = Logger.getLogger("InventoryLog");
    /**
     * Written to only from deleteUninstalledSW, so uninstall messages also land in a log of their
     * own.
     */
    private static Logger invUnslogger = Logger.getLogger("InvUninstallLogger");

    /**
     * Synchronized on the class, so only one computer's software data is populated at a time. dobj
     * holds the computer's current software rows and may be null or empty; every entry is then
     * looked up in the database instead. When inventoryFirstAdd is true, names from the scan are
     * preloaded, and uninstall deletion, install alerts and prohibited-software mail are skipped.
     * The returned array holds install and uninstall history entries, minus software later removed
     * as older duplicate versions.
     */
    public static synchronized JSONArray populateSWData(DataObject dobj, DataObject wmiDO, String strComputer, Long resourceID,
            boolean inventoryFirstAdd, Long custID, Long auditID,
            Hashtable softwareHash, Integer osPlatform) throws SyMException {
        String sourceMethod = "populateSWData";
        SyMLogger.debug(logger, sourceClass, sourceMethod, "Function is called!!");
        String i18n = null;
        boolean isDBUpdateNeeded = Boolean.FALSE;
        int uninstallStringLength = 0;
        JSONArray lisHistory = new JSONArray();
        Hashtable swNameList = new Hashtable();
        ArrayList swListForAppDef = new ArrayList();
        HashMap processedCompIds = new HashMap();
        HashMap prohibitedSWs = new HashMap();
        String loggedOnUsers = "";
        // The computer's offset is subtracted from parsed install dates below, so that a date read
        // in the computer's local time is moved onto the server's default time zone.
        Long computerOffsetTime = InvDBUtil.getComputerOffsetTime(resourceID);
        // The ALERTTYPE read from this table gates the history output. Values 0 and 2 drop install
        // entries from the returned list, and values 1 and 2 drop uninstall entries. So 2
        // suppresses both kinds and any other value keeps both.
        Hashtable hashAuditGenerate = InvUtil.AuditGenerate(resourceID, 18);
        int alertType = ((Integer) hashAuditGenerate.get("ALERTTYPE")).intValue();
        try {
            // String.valueOf turns a missing value into the text "null". The result is only used
            // at the end, when a user mail address has to be found for a prohibited-software
            // notice.
            loggedOnUsers = String.valueOf(InvDataPopulator.getInstance().getAgentParamValue(wmiDO, "LOGGED_ON_USER"));

            // Selects the software entries in the scan data and the InvSWInstalled column list;
            // the literal 18 passed to the lookups below is the same class ID.
            int nClassID = 18;
            SyMLogger.debug(logger, sourceClass, sourceMethod, strComputer + " : Population started for Software data!!");
            // The uninstall string from the scan is cut to this length before it is stored or
            // compared, so it fits the InvSWInstalled column.
            uninstallStringLength = InvDBUtil.getColumnLength("InvSWInstalled", "UNINSTALL_STRING");
            // Collects every row to be inserted: software extensions, components, install rows,
            // user links, CD keys and OS relations. They are written in one add under SW_LOCK
            // after the loop.
            DataObject newdobj = DataAccess.constructDataObject();
            InvHistoryHandler historyObj = new InvHistoryHandler(strComputer);
            DataObject networkSWDO = null;
            // On a first add, every InvSW row whose name appears anywhere in the scan is fetched
            // in one query. Lookups can then run against this in-memory set, and newly built
            // software rows are appended to it so that later entries with the same name and
            // version find them.
            if (inventoryFirstAdd) {
                List swList = InvWMIDataHandler.getSoftwareListFromWMIData(wmiDO);
                Criteria criteria = new Criteria(new Column("InvSW", "SOFTWARE_NAME"), swList.toArray(), QueryConstants.IN);
                networkSWDO = DataAccess.get("InvSW", criteria);
            }
            // A null index list counts as a hard failure. The SyMException raised here is caught
            // below, logged and rethrown unchanged, so nothing is written for this computer.
            List lisIndexes = InvWMIDataHandler.getClassIDIndexes(wmiDO, nClassID);
            if (lisIndexes == null) {
                SyMLogger.warning(logger, sourceClass, sourceMethod, strComputer + ": Problem in getting S/W indexes");
                throw new SyMException(1001, new Exception("Problem in getting S/W indexes for : " + strComputer));
            } else {
                int size = lisIndexes.size();
                // An empty list is only logged; the loop body then never runs, but the post-loop
                // writes and the uninstall pass still run with an empty set of seen components.
                if (size == 0) {
                    SyMLogger.warning(logger, sourceClass, sourceMethod, "S/W data absent in WMI data for : " + strComputer);
                }
                SyMLogger.info(logger, sourceClass, sourceMethod, "Total No. of S/W present in WMI data are : " + size);

                SyMLogger.debug(logger, sourceClass, sourceMethod, "S/W DataObject from DB : {0}", new Object[]{dobj});
                // Starts at -1 so that no scan index matches when the scan does not name an OS
                // entry. A non-numeric value makes Integer.valueOf throw, and the generic handler
                // wraps that in a SyMException.
                int osIndex = -1;
                String odIndexStr = InvWMIDataHandler.getPropertyValueFromWMIData(1, wmiDO,
                        117, 0, 0);
                if (odIndexStr != null) {
                    osIndex = Integer.valueOf(odIndexStr);
                }
                SyMLogger.info(logger, sourceClass, sourceMethod, "osIndex in sw wmidata is : " + osIndex);
                // Maps a per-user index in the scan to that user's component ID. It narrows the
                // lookup of existing installs and is used to build InvSWInstalledToUserRel rows
                // for new installs.
                Hashtable<Integer, Long> userMapping = InvWMIDataHandler.getUsersMappingInWmiDO(wmiDO, resourceID);
                SyMLogger.debug(logger, sourceClass, sourceMethod, "userMapping : " + userMapping);
                // Key is the InvSW SOFTWARE_ID: a Long for stored software, or a generated-ID
                // placeholder for software created in this run. Value is the app identifier from
                // the scan. addOrUpdateAppIdentifierAndOSPlatform turns this map into InvSWToOSRel
                // rows after the loop.
                HashMap<Object, String> softwareIdentifierMap = new HashMap<>();
                for (int i = 0; i < size; i++) {
                    int index = (Integer) lisIndexes.get(i);
                    // Clears the flag left over from the previous entry, so it is true only while
                    // the OS entry itself is being handled.
                    if (isOSIndex) {
                        isOSIndex = Boolean.FALSE;
                    }
                    // A value above 0 marks a per-user install. Only such entries get a user
                    // filter when matching existing installs and a user link row when added.
                    int user_id = InvWMIDataHandler.getUserIDForIndex(wmiDO, index, nClassID);
                    // Written as COMPONENT_CATEGORY of new components; getInvComponentRowForSW
                    // filters on the same value, and the OS component is later moved to category
                    // 50.
                    Integer category = new Integer(3);
                    String swName = InvWMIDataHandler.getSWName(wmiDO, index, softwareHash, user_id);
                    String manufacturer = InvWMIDataHandler.getPropValueForSWAndService(18, wmiDO, 1803, index, softwareHash, user_id);
                    //update for storing sw family value
                    String swFamily = InvWMIDataHandler.getPropValueForSWAndService(18, wmiDO, 1816, index, softwareHash, user_id);
                    // A missing, empty, "-" or "--" family becomes "1", and the OS entry overrides
                    // it with "2" further down. The value is later read with Integer.parseInt, so
                    // it must stay numeric text.
                    if (swFamily == null || "".equalsIgnoreCase(swFamily) || "-".equalsIgnoreCase(swFamily) || "--".equalsIgnoreCase(swFamily)) {
                        swFamily = "1";
                    }
                    String swVersion = InvWMIDataHandler.getSWVersion(wmiDO, index, softwareHash, user_id);
                    String swUninstallStr = InvWMIDataHandler.getSWUninstallString(wmiDO, index, softwareHash, user_id);
                    // Trimmed before any comparison or storage, so the value checked in
                    // getInvSWRow is the same one that would be saved.
                    swUninstallStr = InvDBUtil.getTrimmedValue(swUninstallStr, uninstallStringLength);
                    String swArchitecture = InvWMIDataHandler.getSWArchitecture(wmiDO, index, softwareHash, user_id);
                    // A missing, blank or "-" architecture is recorded as "64-bit". That value
                    // then drives the InvSWExtn lookup and the install alert.
                    if (swArchitecture == null || swArchitecture.trim().length() == 0 || swArchitecture.equals("-")) {
                        swArchitecture = "64-bit";
                    }
                    String installedUsers = InvWMIDataHandler.getPropValueForSWAndService(18, wmiDO, 1814, index, softwareHash, user_id);

                    String editionType = InvWMIDataHandler.getPropValueForSWAndService(18, wmiDO, 1813, index, softwareHash, user_id);
                    // Normalised to "--" so that the lookups by name, version and edition always
                    // receive a non-empty edition.
                    if (editionType == null || editionType.trim().length() == 0 || editionType.equals("-")) {
                        editionType = "--";
                    }
                    String logString = "SW : " + swName + ", V : " + swVersion + ", E : " + editionType;
                    SyMLogger.debug(logger, sourceClass, sourceMethod, "Index : " + index + " --> SW Name : " + logString);
                    // Only names that are empty or all spaces are skipped. A null name passes the
                    // check and goes on through the lookups.
                    if (swName != null && swName.trim().isEmpty()) {
                        SyMLogger.debug(logger, sourceClass, sourceMethod, "SW Name retrieved is (empty). So continuing without processing");
                    } else {
                        Row swRow = null;
                        Row swExtnRow = null;
                        Row swInstalledRow = null;
                        Row componentRow = null;
                        // Matching against the computer's existing rows happens only when dobj has
                        // data. Otherwise swRow stays null and the software is resolved from the
                        // database in the block after this one.
                        if (dobj != null && !dobj.isEmpty()) {
                            // The OS entry is matched with version "-", the version new OS
                            // software rows are stored with, so an OS upgrade that changes the
                            // scanned version still hits the same InvSW row.
                            if (osIndex == index) {
                                isOSIndex = Boolean.TRUE;
                                swFamily = "2";
                                swRow = getInvSWRow(strComputer, dobj, swName, "-", swUninstallStr, custID, editionType);
                                //getting the software id associated with a particular computer.
                                //getting the os details
                                Criteria osCri = new Criteria(Column.getColumn("InvSW", "SW_FAMILY"), 2, QueryConstants.EQUAL);
                                Iterator osIte = dobj.getRows("InvSW", osCri);
                                if (osIte != null) {
                                    while (osIte.hasNext()) {
                                        int swInsRowCnt = 0;
                                        Row osRow = (Row) osIte.next();
                                        Long swId = (Long) osRow.get("SOFTWARE_ID");
                                        //retrieving the software installed details for a particular the software id.
                                        Criteria cri = new Criteria(Column.getColumn("InvSWInstalled", "SOFTWARE_ID"), swId, QueryConstants.EQUAL);
                                        Iterator iterator = dobj.getRows("InvSWInstalled", cri);
                                        //getting all the installed row and removing all rows which doesnt match with the return rom the getSWRow call
                                        while (iterator.hasNext()) {
                                            Row swInsRow = (Row) iterator.next();
                                            if (swInsRow != null && swInsRowCnt < 1) {//keeping only the first installed row of each OS software
                                                Long compId = (Long) swInsRow.get("COMPONENT_ID");
                                                Criteria swInsCri = new Criteria(Column.getColumn("InvSWInstalled", "COMPONENT_ID"), compId, QueryConstants.EQUAL);
                                                if (swRow == null) {
                                                    dobj.deleteRows("InvSWInstalled", swInsCri);
                                                } else if (swRow != null && swId.compareTo((Long) swRow.get("SOFTWARE_ID")) != 0) {
                                                    dobj.deleteRows("InvSWInstalled", swInsCri);
                                                }
                                                swInsRowCnt++;
                                            } else {
                                                Long compId = (Long) swInsRow.get("COMPONENT_ID");
                                                Criteria swInsCri = new Criteria(Column.getColumn("InvSWInstalled", "COMPONENT_ID"), compId, QueryConstants.EQUAL);
                                                dobj.deleteRows("InvSWInstalled", swInsCri);
                                            }
                                        }
                                    }
                                    //updating the os details.
                                    DBHandlerFactoryProvider.getDBHandler().update(dobj);
                                }
                            } else {
                                swRow = getInvSWRow(strComputer, dobj, swName, swVersion, swUninstallStr, custID, editionType);
                            }

                            if (swRow != null) {
                                Object swID = swRow.get("SOFTWARE_ID");
                                // Returns a stored extension row for this software and
                                // architecture, or a new unsaved one. An existing row may be
                                // rewritten and persisted on the way by setArchitecture.
                                swExtnRow = getInvSWExtnRow(strComputer, dobj, swID, swArchitecture);

                                if (swExtnRow != null) {
                                    Object swExtnId = swExtnRow.get("SOFTWARE_EXTN_ID");
                                    // A SOFTWARE_EXTN_ID that is still a generated-ID placeholder
                                    // means the extension is not in the database yet. It is queued
                                    // in newdobj once per software and architecture pair, so two
                                    // scan entries that share both add it only once.
                                    if (swExtnId.getClass().toString().contains("UniqueValueHolder")) {

                                        Criteria criteria = new Criteria(Column.getColumn(
                                                "InvSWExtn", "SOFTWARE_ID"), swID, QueryConstants.EQUAL);
                                        criteria = criteria.and(new Criteria(Column.getColumn("InvSWExtn", "ARCHITECTURE"), swArchitecture, QueryConstants.EQUAL));

                                        Row existingRow = newdobj.getRow("InvSWExtn", criteria);
                                        if (existingRow == null) {
                                            SyMLogger.debug(logger, sourceClass, sourceMethod, "INVSWEXTN addition " + swExtnRow);
                                            newdobj.addRow(swExtnRow);
                                        }
                                    }
                                    // processedCompIds makes each existing install row claimable
                                    // by only one scan entry. When two scan entries resolve to the
                                    // same software, the second takes the next unclaimed install
                                    // row. With none left, swInstalledRow stays null and the entry
                                    // is treated as a new install.
                                    Iterator swInstalledRows = getInvSWInstalledRow(strComputer, dobj, swID, swExtnId, user_id, userMapping);
                                    swInstalledRow = getInvSWInstalledRow(swInstalledRows, processedCompIds);
                                    if (swInstalledRow != null) {
                                        Long compID = (Long) swInstalledRow.get("COMPONENT_ID");

                                        //ProductKey
                                        String cdKey = InvWMIDataHandler.getPropValueForSWAndService(18, wmiDO, 1807, index, softwareHash, user_id);
                                        String productId = InvWMIDataHandler.getPropValueForSWAndService(18, wmiDO, 1810, index, softwareHash, user_id);

                                        // With no stored key row, one is queued only if the CD key
                                        // or product ID is something other than null or "-". With
                                        // a stored row, the else-if writes at most one of the two
                                        // columns per scan, checking CD_KEY first.
                                        Criteria msKeyCrit = new Criteria(Column.getColumn("InvSWInstalledCDKey", "COMPONENT_ID"), compID, QueryConstants.EQUAL);
                                        Row msRowInDB = dobj.getRow("InvSWInstalledCDKey", msKeyCrit);
                                        if (msRowInDB == null) {
                                            if ((((cdKey != null) && (cdKey.compareTo("-") != 0)) || ((productId != null) && (productId.compareTo("-") != 0)))) {
                                                Row msRow = new Row("InvSWInstalledCDKey");
                                                msRow.set("COMPONENT_ID", compID);
                                                msRow.set("CD_KEY", cdKey);
                                                msRow.set("PRODUCT_ID", productId);

                                                // Checks newdobj for an equal row first, so the same
                                                // key row is not queued twice.
                                                if (newdobj.getRow("InvSWInstalledCDKey", msRow) == null) {
                                                    newdobj.addRow(msRow);
                                                }
                                            }
                                        } else {
                                            boolean boolVal = false;
                                            if (cdKey != null && !cdKey.equals(msRowInDB.get("CD_KEY"))) {
                                                msRowInDB.set("CD_KEY", cdKey);
                                                boolVal = true;
                                            } else if (productId != null && !productId.equals(msRowInDB.get("PRODUCT_ID"))) {
                                                msRowInDB.set("PRODUCT_ID", productId);
                                                boolVal = true;
                                            }
                                            if (boolVal) {
                                                dobj.updateRow(msRowInDB);
                                                isDBUpdateNeeded = Boolean.TRUE;
                                            }
                                        }


                                        SyMLogger.debug(logger, sourceClass, sourceMethod, strComputer + "-> " + logString + " data already present in DB");
                                        Column col = Column.getColumn("InvSWInstalled", "COMPONENT_ID");
                                        Criteria criteria = new Criteria(col, compID, QueryConstants.EQUAL);
                                        // Rereads the stored install row by the claimed component
                                        // ID; its fields are compared with the scan to decide
                                        // whether an update is needed.
                                        Row dbRow = dobj.getRow("InvSWInstalled", criteria);
                                        String date = InvWMIDataHandler.getPropValueForSWAndService(18, wmiDO, 1804, index, softwareHash, user_id);
                                        String dateInStr = InvWMIDataHandler.getPropValueForSWAndService(18, wmiDO, 1817, index, softwareHash, user_id);
                                        if (dateInStr == null) {
                                            dateInStr = "--";
                                        }

                                        Long wmiDate;
                                        // A numeric date that differs from the date text is taken
                                        // as epoch milliseconds as it stands. Any other value is
                                        // parsed and, if positive, shifted by the server's raw
                                        // offset minus the computer's offset. For example, a
                                        // parsed 1,000,000 with a server offset of 19,800,000 and
                                        // a computer offset of 0 becomes 20,800,000.
                                        // NumberUtils.isNumber returns false for null.
                                        if (NumberUtils.isNumber(date) && !dateInStr.equals(date)) {
                                            wmiDate = new Long(date);
                                        } else {
                                            wmiDate = InvWMIDataHandler.convertDateToMillis(date);
                                            if (wmiDate > 0) {
                                                wmiDate = wmiDate + TimeZone.getDefault().getRawOffset() - (computerOffsetTime);
                                            }
                                        }
                                        Integer wmiusage = InvWMIDataHandler.getSoftwareUsage(InvWMIDataHandler.getPropValueForSWAndService(18, wmiDO, 1806, index, softwareHash, user_id));

                                        Date currentDate = new Date();
                                        // A date later than the server's current time is stored as
                                        // 0 with text "--", so a bad clock on the computer does
                                        // not record a future install.
                                        if (wmiDate > currentDate.getTime()) {
                                            wmiDate = 0L;
                                            dateInStr = "--";
                                        }

                                        // The row counts as changed if any of these differ:
                                        // install date, usage, date text, installed users or
                                        // extension ID. It also counts as changed when the stored
                                        // location or key was empty and is filled in from the
                                        // scan. Location, key and extension are written onto dbRow
                                        // as soon as they are detected, and the remaining fields
                                        // only when isModified ends up true.
                                        boolean isModified = isSWDataModified(strComputer, dbRow, compID, index, wmiDate, wmiusage);
                                        String tempDate = (String) dbRow.get("INSTALLED_DATE_STR");
                                        if (tempDate.compareTo(dateInStr) != 0) {
                                            isModified = true;
                                        }
                                        if (installedUsers == null) {
                                            installedUsers = "--";
                                        }
                                        Object loggedInUsers = dbRow.get("INSTALLED_USERS_LOGIN");
                                        if (loggedInUsers == null) {
                                            loggedInUsers = "--";
                                        }

                                        if (loggedInUsers.toString().compareTo(installedUsers) != 0) {
                                            isModified = true;
                                        }

                                        Object swExtn = dbRow.get("SOFTWARE_EXTN_ID");

                                        if (swExtn == null || !swExtn.equals(swExtnId)) {
                                            dbRow.set("SOFTWARE_EXTN_ID", swExtnId);
                                            isModified = true;
                                        }
                                        String installedLocation = (String) dbRow.get("LOCATION");
                                        // A stored location of literally "null" is treated the
                                        // same as no location and is replaced with the scanned
                                        // value.
                                        if (installedLocation == null || "null".equalsIgnoreCase(installedLocation)) {
                                            installedLocation = InvWMIDataHandler.getPropValueForSWAndService(18, wmiDO, 1812, index, softwareHash, user_id);
                                            dbRow.set("LOCATION", installedLocation);
                                            isModified = true;
                                        }
                                        String softwareKey = (String) dbRow.get("KEY");
                                        if (softwareKey == null || "--".equalsIgnoreCase(softwareKey)) {
                                            softwareKey = InvWMIDataHandler.getPropValueForSWAndService(18, wmiDO, 1811, index, softwareHash, user_id);
                                            dbRow.set("KEY", softwareKey);
                                            isModified = true;
                                        }
                                        // Marks the row updated in dobj only. It reaches the
                                        // database in the single dobj update after the loop, which
                                        // runs because isDBUpdateNeeded is set.
                                        if (isModified) {
                                            dbRow.set("INSTALLED_DATE_STR", dateInStr);
                                            dbRow.set("INSTALLED_DATE", wmiDate);
                                            dbRow.set("SW_USAGE_ID", wmiusage);
                                            dbRow.set("INSTALLED_USERS_LOGIN", installedUsers);
                                            dbRow.set("DB_UPDATED_TIME", System.currentTimeMillis());
                                            dobj.updateRow(dbRow);
                                            isDBUpdateNeeded = Boolean.TRUE;

                                            SyMLogger.debug(logger, sourceClass, sourceMethod, strComputer + "-> " + logString + " data is modified");
                                            SyMLogger.debug(logger, sourceClass, sourceMethod, "DataObject to be 'updated' in DB : {0}", new Object[]{dobj});
                                        }
                                    }
                                }
                            }
                        }

                        // Reached when nothing matched in dobj or dobj was empty. The OS entry is
                        // looked up with version "-". On a first add the lookup uses the preloaded
                        // networkSWDO; otherwise it goes to the database.
                        boolean isNewSWAdded = Boolean.FALSE;
                        if (swRow == null) {
                            SyMLogger.debug(logger, sourceClass, sourceMethod, strComputer + " --> Checking DB for :" + swName + " V." + swVersion);

                            if (osIndex == index) {
                                swRow = InvDBUtil.getSWRow(swName, "-", swUninstallStr, custID, editionType);
                            } else if (inventoryFirstAdd) {
                                swRow = InvDBUtil.getSWRow(networkSWDO, swName, swVersion, swUninstallStr, custID, editionType);
                            } else {
                                swRow = InvDBUtil.getSWRow(swName, swVersion, swUninstallStr, custID, editionType);
                            }
                            SyMLogger.debug(logger, sourceClass, sourceMethod, strComputer + " Received row : {0}", new Object[]{swRow});
                            // Still unknown, so a new InvSW row is built from the scan with its
                            // manufacturer ID, family and timestamp. It is not persisted here: it
                            // rides along with the rows that reference its SOFTWARE_ID, and the OS
                            // variant is stored with version "-".
                            if (swRow == null) {
                                isNewSWAdded = Boolean.TRUE;

                                //Building the new SW row
                                swRow = new Row("InvSW");
                                swRow = InvWMIDataHandler.setManufacturerID(wmiDO, nClassID, index, swRow, user_id);
                                swRow.set("SW_FAMILY", Integer.parseInt(swFamily));
                                swRow.set("DB_UPDATED_TIME", System.currentTimeMillis());
                                if (osIndex == index) {
                                    swVersion = "-";
                                    swRow = InvDBUtil.getInvSWRow(swRow, swName, swVersion, swUninstallStr, custID, editionType);
                                } else {
                                    swRow = InvDBUtil.getInvSWRow(swRow, swName, swVersion, swUninstallStr, custID, editionType);
                                }

                            } else if (swInstalledRow != null && swNameList.containsKey(swInstalledRow.get("COMPONENT_ID"))) {//skip duplicates of the same software
                                SyMLogger.info(logger, sourceClass, sourceMethod, "duplicate sw detected with name " + swName);
                                continue;
                            }

                            SyMLogger.debug(logger, sourceClass, sourceMethod, strComputer + " SW row with manufacturer_id : {0}", new Object[]{swRow});
                        }

                        //To populate software identifier based on software ID.
                        String appIdentifier = InvWMIDataHandler.getPropValueForSWAndService(18, wmiDO, 1818, index, softwareHash, user_id);
                        softwareIdentifierMap.put(swRow.get("SOFTWARE_ID"), appIdentifier);


                        // Known software gets its manufacturer brought in line with the scan. The
                        // manufacturer is looked up in dobj first, then in the database, and a
                        // database hit is merged into dobj. A different ID on the software row is
                        // then replaced. New software is skipped because setManufacturerID already
                        // filled its ID.
                        if (isNewSWAdded == Boolean.FALSE && swRow != null) {
                            Criteria criteria = new Criteria(Column.getColumn("InvManufacturer", "MANUFACTURER_NAME"), manufacturer, QueryConstants.EQUAL, false);
                            Row manufacturerRow = dobj.getRow("InvManufacturer", criteria);
                            if (manufacturerRow == null) {
                                DataObject manufacturerDO = InvDBUtil.getManufacturerDOFromDB(manufacturer);
                                if (manufacturerDO != null && !manufacturerDO.isEmpty()) {
                                    dobj.merge(manufacturerDO);
                                    manufacturerRow = manufacturerDO.getRow("InvManufacturer");
                                }
                            }

                            if (manufacturerRow != null) {
                                Long manufacturerIDInDB = Long.parseLong(swRow.get("MANUFACTURER_ID").toString());
                                Long manufacturerID = Long.parseLong(manufacturerRow.get("MANUFACTURER_ID").toString());
                                if (manufacturerID.longValue() != manufacturerIDInDB.longValue()) {
                                    swRow.set("MANUFACTURER_ID", manufacturerID);
                                    dobj.updateRow(swRow);
                                    isDBUpdateNeeded = Boolean.TRUE;
                                }
                            } else {
                                // An unknown manufacturer is added to the database at once in its
                                // own data object, not through newdobj. Its MANUFACTURER_ID is
                                // then copied onto the software row, which is marked updated in
                                // dobj.
                                manufacturerRow = new Row("InvManufacturer");
                                manufacturerRow.set("MANUFACTURER_NAME", manufacturer);
                                manufacturerRow.set("DB_UPDATED_TIME", System.currentTimeMillis());
                                DataObject manufacturerDO = SyMUtil.getPersistence().constructDataObject();
                                manufacturerDO.addRow(manufacturerRow);
                                DBHandlerFactoryProvider.getDBHandler().add(manufacturerDO);
                                swRow.set("MANUFACTURER_ID", manufacturerRow.get("MANUFACTURER_ID"));
                                dobj.updateRow(swRow);
                                isDBUpdateNeeded = Boolean.TRUE;
                            }
                        }

                        // Software found in the database, or built new, has no extension row yet.
                        // One is fetched or created here, and queued in newdobj only when its ID
                        // is still a placeholder.
                        if (swRow != null) {
                            if (swExtnRow == null) {
                                swExtnRow = getInvSWExtnRow(strComputer, dobj, swRow.get("SOFTWARE_ID"), swArchitecture);
                                Object swExtensionID = swExtnRow.get("SOFTWARE_EXTN_ID");
                                if (swExtensionID.getClass().toString().contains("UniqueValueHolder")) {

                                    Criteria criteria = new Criteria(Column.getColumn(
                                            "InvSWExtn", "SOFTWARE_ID"), swRow.get("SOFTWARE_ID"), QueryConstants.EQUAL);
                                    criteria = criteria.and(new Criteria(Column.getColumn("InvSWExtn", "ARCHITECTURE"), swArchitecture, QueryConstants.EQUAL));

                                    Row existingRow = newdobj.getRow("InvSWExtn", criteria);
                                    if (existingRow == null) {
                                        SyMLogger.debug(logger, sourceClass, sourceMethod, "INVSWEXTN addition " + swExtnRow);
                                        newdobj.addRow(swExtnRow);
                                    }
                                }
                            }
                        }

                        // A value of zero means no component was identified for this entry, so it
                        // is not recorded among the seen components.
                        Long componentID = 0L;
                        Long softwareID = 0L;

                        // New-install path: the software and its extension are known, but no
                        // existing install row on this computer was claimed for this entry.
                        if (swRow != null && swExtnRow != null && swInstalledRow == null) {
                            // 1 marks a new install of known software and 4 an install of newly
                            // created software. The value is passed to the history entry, and both
                            // values raise the install alert.
                            int operType = 1;

                            // The component's generated COMPONENT_ID is copied into the install
                            // row, the user link and the CD key row. All of them therefore refer
                            // to the same component once newdobj is added.
                            componentRow = new Row("InvComponent");
                            componentRow.set("COMPUTER_ID", resourceID);
                            componentRow.set("COMPONENT_CATEGORY", category);

                            Iterator colIter = InvDBUtil.getInvTableColumnRows(nClassID);
                            swInstalledRow = InvWMIDataHandler.createInvRowByClassIDForSWAndService (wmiDO, index, nClassID, softwareHash, colIter, "InvSWInstalled", user_id);
                            swInstalledRow.set("COMPONENT_ID", componentRow.get("COMPONENT_ID"));
                            swInstalledRow.set("COMPUTER_ID", componentRow.get("COMPUTER_ID"));
                            swInstalledRow.set("SOFTWARE_ID", swRow.get("SOFTWARE_ID"));
                  
                            swInstalledRow.set("DB_UPDATED_TIME", System.currentTimeMillis());

                            // A missing uninstall string is stored as "-".
                            if (swUninstallStr == null) {
                                swUninstallStr = "-";
                            }
                            swInstalledRow.set("UNINSTALL_STRING", swUninstallStr);
                            // Same date handling as the update path: a numeric value that differs
                            // from the text is used as milliseconds, and anything else is parsed
                            // and shifted from the computer's offset to the server's.
                            String date = InvWMIDataHandler.getPropValueForSWAndService(18, wmiDO, 1804, index, softwareHash, user_id);
                            String dateInStr = InvWMIDataHandler.getPropValueForSWAndService(18, wmiDO, 1817, index, softwareHash, user_id);
                            if (dateInStr == null) {
                                dateInStr = "--";
                            }
                            Long softwareInstalledDate;
                            if (NumberUtils.isNumber(date) && !dateInStr.equals(date)) {
                                softwareInstalledDate = new Long(date);
                            } else {
                                softwareInstalledDate = InvWMIDataHandler.convertDateToMillis(date);
                                if (softwareInstalledDate > 0) {
                                    softwareInstalledDate = softwareInstalledDate + TimeZone.getDefault().getRawOffset() - (computerOffsetTime);
                                }
                            }
                            swInstalledRow.set("INSTALLED_DATE", softwareInstalledDate);
                            swInstalledRow.set("INSTALLED_DATE_STR", dateInStr);

                            if (installedUsers == null) {
                                installedUsers = "--";
                            }
                            swInstalledRow.set("INSTALLED_USERS_LOGIN", installedUsers);
                            
                            swInstalledRow.set("SOFTWARE_EXTN_ID", swExtnRow.get("SOFTWARE_EXTN_ID"));
                            swInstalledRow.set("DETECTED_TIME", System.currentTimeMillis());

                            Row swUserRow = null;
                            // A link to the user is added only for per-user entries whose user
                            // index maps to a known user component.
                            if (user_id > 0 && userMapping.get(user_id) != null) {
                                swUserRow = new Row("InvSWInstalledToUserRel");
                                SyMLogger.debug(logger, sourceClass, sourceMethod, "userMapping.get(user_id) : " + userMapping.get(Integer.valueOf(user_id)));
                                swUserRow.set("SW_INSTALLED_ID", componentRow.get("COMPONENT_ID"));
                                swUserRow.set("USER_COMPONENT_ID", userMapping.get(Integer.valueOf(user_id)));
                                swUserRow.set("DB_UPDATED_TIME", System.currentTimeMillis());
                                newdobj.addRow(swUserRow);
                                SyMLogger.debug(logger, sourceClass, sourceMethod, "newdobj : "+newdobj);
                            }
                            // The OS install is added to the database at once in its own data
                            // object, because the OS block further down reads the software and
                            // component back from the database by ID. Other installs wait in
                            // newdobj.
                            if (osIndex == index) {
                                DataObject osDobj = DataAccess.constructDataObject();
                                osDobj.addRow(componentRow);
                                osDobj.addRow(swInstalledRow);
                                DBHandlerFactoryProvider.getDBHandler().add(osDobj);
                            } else {
                                newdobj.addRow(componentRow);
                                newdobj.addRow(swInstalledRow);
                                // On a first add the software row is appended to the preloaded set
                                // unless a row with the same name and version is already there, so
                                // later scan entries reuse it.
                                if (networkSWDO != null) {
                                    Row row = networkSWDO.getRow("InvSW", new Criteria(Column.getColumn("InvSW", "SOFTWARE_NAME"), swRow.get("SOFTWARE_NAME"), QueryConstants.EQUAL).and(new Criteria(Column.getColumn("InvSW", "SOFTWARE_VERSION"), swRow.get("SOFTWARE_VERSION"), QueryConstants.EQUAL)));
                                    if (row == null) {
                                        networkSWDO.addRow(swRow);
                                    }
                                }
                            }

                            // Only newly created software is listed, using the keys softwareName,
                            // softwareVersion, swId and guid that createAppDefDetails reads.
                            if (isNewSWAdded) {
                                operType = 4;
                                Hashtable swDetails = new Hashtable();
                                swDetails.put("softwareName", swRow.get("SOFTWARE_NAME"));
                                swDetails.put("softwareVersion", swRow.get("SOFTWARE_VERSION"));
                                swDetails.put("swId", swRow.get("SOFTWARE_ID"));
                                swDetails.put("guid", swInstalledRow.get("KEY"));
                                swListForAppDef.add(swDetails);
                            }

                            //To add History Object
                            JSONObject hash = historyObj.getSWAuditData((Long) swRow.get("SOFTWARE_ID"), (Integer) swInstalledRow.get("SW_USAGE_ID"), (Long) swInstalledRow.get("INSTALLED_DATE"), operType);
                            hash.put("SW_FAMILY", ((Integer) swRow.get("SW_FAMILY")).intValue());
                            hash.put("SOFTWARE_NAME", swRow.get("SOFTWARE_NAME"));
                            hash.put("SOFTWARE_VERSION", swRow.get("SOFTWARE_VERSION"));
                            // ALERTTYPE 0 or 2 keeps install entries out of the returned history;
                            // any other value adds them.
                            if (alertType == 0 || alertType == 2) {

                            } else {
                                lisHistory.put(hash);
                            }
                            // Install alerts are logged only on later scans, never on a first add.
                            // A failure here is logged and does not stop the inventory update.
                            try {
                                if (!inventoryFirstAdd) {
                                    if (operType == 1 || operType == 4) {
                                        Properties props = new Properties();
                                        props.put("state", "Installed");
                                        props.put("$computer_name$", strComputer);
                                        List compDetails = InvDBUtil.getComputerAndDomainName(resourceID);
                                        String domainName = (String) compDetails.get(1);
                                        props.put("$domain_name$", domainName);
                                        props.put("$software_name$", swName);
                                        props.put("$software_version$", swVersion);
                                        props.put("$manufacturer_name$", manufacturer);
                                        props.put("$software_architecture$", swArchitecture);
                                        String sid = "--";
                                        props.put("$sid$", sid);

                                        InvAlertsHandler alertHandler = new InvAlertsHandler();
                                        alertHandler.doSWLogFileHandling();
                                        alertHandler.logSWEntries(props);
                                    }
                                }
                            } catch (Exception ex) {
                                SyMLogger.warning(logger, sourceClass, sourceMethod, strComputer + " : Error occured while populating History data for Software : " + swRow);
                            }

                            //ProductKey
                            String cdKey = InvWMIDataHandler.getPropValueForSWAndService(18, wmiDO, 1807, index, softwareHash, user_id);
                            String productId = InvWMIDataHandler.getPropValueForSWAndService(18, wmiDO, 1810, index, softwareHash, user_id);
                            // Same rule as for stored installs: a key row is queued when either
                            // value is present and not "-".
                            if ((((cdKey != null) && (cdKey.compareTo("-") != 0)) || ((productId != null) && (productId.compareTo("-") != 0)))) {

                                Row msRow = new Row("InvSWInstalledCDKey");
                                msRow.set("COMPONENT_ID", componentRow.get("COMPONENT_ID"));
                                msRow.set("CD_KEY", cdKey);
                                msRow.set("PRODUCT_ID", productId);

                                if (newdobj.getRow("InvSWInstalledCDKey", msRow) == null) {
                                    newdobj.addRow(msRow);
                                }
                            }
                            SyMLogger.debug(logger, sourceClass, sourceMethod, strComputer + " --> DO to be 'added' for new SW :{0}", new Object[]{newdobj});
                            // Rows flagged 2 in IS_USAGE_PROHIBITED are collected for
                            // notification, except on a first add. The key is name plus version,
                            // so "Foo" with "1.2" becomes "Foo1.2", and a second entry with the
                            // same key replaces the first.
                            int usageProhibited = ((Integer) swRow.get("IS_USAGE_PROHIBITED")).intValue();
                            if (usageProhibited == 2) {
                                if (!inventoryFirstAdd) { // prohibited software is not reported on the first scan
                                    prohibitedSWs.put(swName.concat(swVersion), swInstalledRow);
                                }
                            }

                            // For a new OS install, the IDs come from the rows just added, for use
                            // by the OS block below.
                            if (osIndex == index) {
                                Object componentIDObj = componentRow.get("COMPONENT_ID");
                                componentID = (Long) componentIDObj;

                                Object softwareIDObj = swRow.get("SOFTWARE_ID");
                                softwareID = (Long) softwareIDObj;
                            }

                        } else if (swInstalledRow != null) {
                            componentID = (Long) swInstalledRow.get("COMPONENT_ID");
                            softwareID = (Long) swInstalledRow.get("SOFTWARE_ID");
                        }

                        //SW_FAMILY update
                        if (!swRow.get("SW_FAMILY").toString().equalsIgnoreCase(swFamily)) {
                            isDBUpdateNeeded = Boolean.TRUE;
                            swRow.set("SW_FAMILY", Integer.parseInt(swFamily));
                            dobj.updateRow(swRow);
                        }

                        //populate to the operating system table
                        if (osIndex == index) {
                            SyMLogger.debug(logger, sourceClass, sourceMethod, "found OS details.. going to populate InvComputerOSRel ");
                            DataObject dO = DataAccess.get("InvSW", new Criteria(Column.getColumn("InvSW", "SOFTWARE_ID"), softwareID, QueryConstants.EQUAL));
                            Row softRow = dO.getFirstRow("InvSW");
                            softRow.set("SW_FAMILY", 2);
                            softRow.set("DB_UPDATED_TIME", System.currentTimeMillis());
                            dO.updateRow(softRow);
                            DBHandlerFactoryProvider.getDBHandler().update(dO);
                            dO = DataAccess.get("InvComponent", new Criteria(Column.getColumn("InvComponent", "COMPONENT_ID"), componentID, QueryConstants.EQUAL));
                            Row compRow = dO.getFirstRow("InvComponent");
                            compRow.set("COMPONENT_CATEGORY", 50);
                            dO.updateRow(compRow);
                            DBHandlerFactoryProvider.getDBHandler().update(dO);
                            boolean updated = InvOSDataPopulator.populateOSData(wmiDO, strComputer, resourceID, componentID, softwareID);
                            SyMLogger.info(logger, sourceClass, sourceMethod, "os details populated to InvComputerOSRel : " + updated);
                        }
                        //keeping the current software details to avoid the duplicate rows
                        if (componentID != 0) {
                            swNameList.put(componentID, swName + swVersion + componentID);
                        }
                    }
                }
                InvSWDataPopulator populator = new InvSWDataPopulator();
                // Adds relation rows to newdobj and updates to dobj, so it must run before both of
                // those are written.
                populator.addOrUpdateAppIdentifierAndOSPlatform(softwareIdentifierMap, osPlatform, newdobj,dobj);
                // Any processed entry may have changed InvSWToOSRel rows in dobj, so a non-empty
                // map forces the dobj update.
                if (!softwareIdentifierMap.isEmpty()) {
                    isDBUpdateNeeded = Boolean.TRUE;
                }
                // Shares SW_LOCK with the per-component deletes in deleteInvComponentEntries, so
                // those deletes and this bulk add do not run at the same time.
                synchronized (SW_LOCK) {
                    if (!newdobj.isEmpty() ) {
                        DBHandlerFactoryProvider.getDBHandler().add(newdobj);
                    }
                }
                // Writes every change gathered in dobj during the loop in one update.
                if (isDBUpdateNeeded) {
                    DBHandlerFactoryProvider.getDBHandler().update(dobj);
                }
                // Runs only after the adds and updates above. Components that are stored for this
                // computer but were not seen in this scan are deleted as uninstalled.
                if (!inventoryFirstAdd) {
                    JSONArray deletedList = deleteUninstalledSW(strComputer, wmiDO, dobj, resourceID, custID, swNameList);
                    if (deletedList.length() > 0 ) {
                        // ALERTTYPE 1 or 2 keeps uninstall entries out of the history; any other
                        // value appends them.
                        if (alertType == 1 || alertType == 2) {

                        } else {
                            for (int i = 0; i < deletedList.length(); i++) {
                                lisHistory.put(deletedList.getJSONObject(i));
                            }
                        }
                    }
                    SyMLogger.debug(logger, sourceClass, sourceMethod, "Software history list with deleted details: {0}", new Object[]{lisHistory});
                }
                SyMLogger.debug(logger, sourceClass, sourceMethod, strComputer + " : Population completed for S/W data!!");
                // Records how many software entries the scan held, under this class ID, in the
                // shared record counts.
                InvLogger.getInstance().addDataToNestedObject(InventoryDataPopulator.recordCounts, Integer.toString(nClassID), size);
            }

        } catch (SyMException ex) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "SyMException while populating Software data for : " + strComputer, ex);
                throw ex;
         
        } catch (Exception ex) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Exception while populating Software data for : " + strComputer, ex);
            throw new SyMException(1001, ex);
        }
       // Runs even on a first add, after everything above has been written. It reloads the
       // computer's data from the database and can drop history entries for software it removes.
       Long startTime = System.currentTimeMillis();
        lisHistory = deleteDuplicateSW(strComputer, resourceID, custID, lisHistory, prohibitedSWs);
        Long endTime = System.currentTimeMillis();
        SyMLogger.info(logger, sourceClass, sourceMethod, "Time taken for deleteDuplicateSW method is : " + (endTime - startTime)+" ms");
        SyMLogger.debug(logger, sourceClass, sourceMethod, strComputer + " --> SW History list!!");
        //Trigger alert when prohibited software is installed
        if( prohibitedSWs.size() > 0 ){
            Set keySet = prohibitedSWs.keySet();
            Iterator iterator = keySet.iterator();
            while(iterator.hasNext()){
                String key = iterator.next().toString();
                Row swInstalledRow = (Row)prohibitedSWs.get(key);
                if(osPlatform.intValue() == 1){
                    sendProhibitedSWInstalledNotification(swInstalledRow , resourceID, loggedOnUsers, strComputer);
                }
            }
        }
        return lisHistory;
    }

    /**
     * Looks up the software by name, version and customer in dobj. When an uninstall string is
     * given, it checks the stored IS_UNINSTALLABLE flag against that string. A string containing
     * "msiexec.exe" in any case expects "Yes", and any other string expects "No". On a mismatch
     * the row is looked up again with InvDBUtil.getSWRow, which can return another row or null. A
     * null uninstall string returns the dobj row unchecked. Failures are wrapped as SyMException
     * 1001.
     */
    private static Row getInvSWRow(String strComputer, DataObject dobj, String swName, String swVersion, String swUninstallStr, Long customerID, String editionType) throws SyMException {
        String sourceMethod = "getInvSWRow";
        try {
            Column col1 = Column.getColumn("InvSW", "SOFTWARE_NAME");
            Column col2 = Column.getColumn("InvSW", "SOFTWARE_VERSION");
            Column col3 = Column.getColumn("InvSW", "CUSTOMER_ID");
            Criteria crit1 = new Criteria(col1, swName, QueryConstants.EQUAL, false);
            Criteria crit2 = new Criteria(col2, swVersion, QueryConstants.EQUAL, false);
            Criteria crit3 = new Criteria(col3, customerID, QueryConstants.EQUAL);
            crit1 = crit1.and(crit2).and(crit3);
            Row row = dobj.getRow("InvSW", crit1);
            if (row != null) {
                String tempStr = (String) row.get("IS_UNINSTALLABLE");
                if (swUninstallStr != null) {
                    boolean isUninstallable = false;
                    String temp = (swUninstallStr.toLowerCase());
                    if (temp.contains("msiexec.exe")) {
                        isUninstallable = true;
                    }
                    if (isUninstallable) {
                        if (tempStr.compareTo("Yes") != 0) {
                            row = InvDBUtil.getSWRow(swName, swVersion, swUninstallStr, customerID, editionType);
                        }
                    } else {
                        if (tempStr.compareTo("No") != 0) {
                            row = InvDBUtil.getSWRow(swName, swVersion, swUninstallStr, customerID, editionType);
                        }
                    }
                }
            }
            return row;
        } catch (Exception ex) {
            SyMLogger.warning(logger, sourceClass, sourceMethod, "Exception occured for:\nDataObject : " + dobj);
            SyMLogger.error(logger, sourceClass, sourceMethod, strComputer + ": Error occured for SW : " + swName + "V." + swVersion, ex);
            throw new SyMException(1001, ex);
        }
    }

    /**
     * Returns an iterator over the rows in dobj that can stand for this software's install. A row
     * qualifies when its extension ID equals the given one, is null or is 0. For a per-user entry
     * with a mapped user, only components in that user's software mapping qualify. For example,
     * user index 3 mapped to component 900 adds COMPONENT_ID IN getUserSWMapping(900).
     */
    private static Iterator getInvSWInstalledRow(String strComputer, DataObject dobj, Object swID, Object swExtnId, int user_id, Hashtable userMapping) throws SyMException {
        String sourceMethod = "getInvSWInstalledRow";
        try {
            Column col = Column.getColumn("InvSWInstalled", "SOFTWARE_ID");
            Criteria crit = new Criteria(col, swID, QueryConstants.EQUAL);

            Column col1 = Column.getColumn("InvSWInstalled", "SOFTWARE_EXTN_ID");
            crit = crit.and(
                    (new Criteria(col1, swExtnId, QueryConstants.EQUAL)).or(new Criteria(col1, null, QueryConstants.EQUAL)).or(new Criteria(col1, 0, QueryConstants.EQUAL))
                    );

            SyMLogger.debug(logger, sourceClass, sourceMethod, "user_id : " + user_id);
            SyMLogger.debug(logger, sourceClass, sourceMethod, "userMapping : " + userMapping);
            SyMLogger.debug(logger, sourceClass, sourceMethod, "userMapping.get(user_id) : " + userMapping.get(Integer.valueOf(user_id)));
            if (user_id > 0) {
                // String.valueOf turns a missing mapping into the text "null", which is why the
                // text is compared as well.
                String userMappedID = String.valueOf(userMapping.get(Integer.valueOf(user_id)));
                if (userMappedID != null && !userMappedID.equalsIgnoreCase("null")) {
                    long userComponentID = Long.parseLong(userMappedID);
                    crit = crit.and(new Criteria(Column.getColumn("InvSWInstalled", "COMPONENT_ID"), InvDBUtil.getUserSWMapping(Long.valueOf(userComponentID)), QueryConstants.IN));
                }
            }
            Row row = null;
            Iterator swInsRowIte = dobj.getRows("InvSWInstalled", crit);
            return swInsRowIte;
        } catch (Exception ex) {
            SyMLogger.warning(logger, sourceClass, sourceMethod, "Exception occured for:\nDataObject : " + dobj);
            SyMLogger.error(logger, sourceClass, sourceMethod, strComputer + ": Error occured.", ex);
            throw new SyMException(1001, ex);
        }
    }

    /**
     * Finds the extension row in three steps: dobj first, then the database, then a new unsaved
     * row with the software ID, architecture and timestamp. A found row goes through
     * setArchitecture, which also persists it. A new row has a placeholder ID that callers use to
     * decide whether to queue it.
     */
    private static Row getInvSWExtnRow(String strComputer, DataObject dobj, Object swID, String architecture) throws SyMException {
        String sourceMethod = "getInvSWExtnRow";
        Row row = null;
        try {
            Column col = Column.getColumn("InvSWExtn", "SOFTWARE_ID");
            Criteria crit = new Criteria(col, swID, QueryConstants.EQUAL);
            row = Row.class.cast(InvSWDataPopulator.checkSWExtnRowExists(row, dobj, crit, architecture));
            if (row == null) {
                DataObject swExtnObj = SyMUtil.getPersistence().get("InvSWExtn", crit);
                row = Row.class.cast(InvSWDataPopulator.checkSWExtnRowExists(row, swExtnObj, crit, architecture));
                if (row == null) {
                    row = new Row("InvSWExtn");
                    row.set("SOFTWARE_ID", swID);
                    row.set("ARCHITECTURE", architecture);
                    row.set("DB_UPDATED_TIME", System.currentTimeMillis());
                } else {
                    row = InvSWDataPopulator.setArchitecture(row, architecture, swExtnObj);
                }
            } else {
                row = InvSWDataPopulator.setArchitecture(row, architecture, dobj);
            }
            return row;
        } catch (Exception ex) {
            SyMLogger.warning(logger, sourceClass, sourceMethod, "Exception occured for:\nDataObject : " + dobj);
            SyMLogger.error(logger, sourceClass, sourceMethod, strComputer + ": Error occured.", ex);
            throw new SyMException(1001, ex);
        }
    }

    /**
     * Returns the InvSWExtn row matching the criteria whose architecture equals the given one or is "--".
     */
    private static Row checkSWExtnRowExists(Row row, DataObject dataObject, Criteria crit, String architecture) {
        String sourceMethod = "checkSWExtnRowExists";
        Object swArchitecture;
        try {
            if (dataObject != null && !dataObject.isEmpty()) {
                Iterator extnIte1 = dataObject.getRows("InvSWExtn", crit);
                if (extnIte1 != null) {
                    while (extnIte1.hasNext()) {
                        row = (Row) extnIte1.next();
                        swArchitecture = row.get("ARCHITECTURE");
                        // A stored "--" architecture matches any requested one, so an extension
                        // recorded without an architecture is reused and then given the real one
                        // by setArchitecture.
                        if (swArchitecture != null && (swArchitecture.toString().equalsIgnoreCase(architecture) || (swArchitecture.toString().equalsIgnoreCase("--")))) {
                            return row;
                        }
                        // Cleared after each miss, so a non-matching last row is never returned.
                        row = null;
                    }
                }
            }
        } catch (DataAccessException e) {
            SyMLogger.error(logger, sourceClass, sourceMethod, ": Error occured.", e);
        }
		return row;

    }

	/**
	 * Sets the architecture on the row and updates the data object in DB.
	 */
	private static Row setArchitecture (Row row, String architecture, DataObject dataobject){
		String sourceMethod = "setArchitecture";
		Object swArchitecture;
		try {
			swArchitecture = row.get("ARCHITECTURE");

			if (swArchitecture == null
					|| !swArchitecture.toString().equalsIgnoreCase(
							architecture)
					|| !(swArchitecture.toString().trim()
							.equalsIgnoreCase(""))) {
				row.set("ARCHITECTURE", architecture);
				row.set("DB_UPDATED_TIME",
						System.currentTimeMillis());
				dataobject.updateRow(row);
				DBHandlerFactoryProvider.getDBHandler().update(dataobject);
			}
		} catch (DataAccessException e) {
			SyMLogger.error(logger, sourceClass, sourceMethod,
					": Error occured.", e);
		}
		return row;
	}

    /**
     * Finds the software-category component (category 3) with the given ID on the given computer
     * in dobj. Failures are wrapped as SyMException 1001.
     */
    private static Row getInvComponentRowForSW(String strComputer, Long resourceID, DataObject dobj, Long id) throws SyMException {
        String sourceMethod = "getInvComponentRowForSW";
        try {
            Column col1 = Column.getColumn("InvComponent", "COMPONENT_CATEGORY");
            Column col2 = Column.getColumn("InvComponent", "COMPUTER_ID");
            Column col3 = Column.getColumn("InvComponent", "COMPONENT_ID");
            Criteria crit1 = new Criteria(col1, new Integer(3), QueryConstants.EQUAL);
            Criteria crit2 = new Criteria(col2, resourceID, QueryConstants.EQUAL);
            Criteria crit3 = new Criteria(col3, id, QueryConstants.EQUAL);
            crit1 = crit1.and(crit2);
            crit1 = crit1.and(crit3);
            Row row = dobj.getRow("InvComponent", crit1);
            return row;
        } catch (Exception ex) {
            SyMLogger.warning(logger, sourceClass, sourceMethod, "Exception occured for:\nDataObject : " + dobj);
            SyMLogger.error(logger, sourceClass, sourceMethod, strComputer + ": Error occured.", ex);
            throw new SyMException(1001, ex);
        }
    }

    /**
     * True when the stored install date or usage differs from the scanned one. Any failure reading
     * or unboxing the stored values is wrapped as SyMException 1001.
     */
    private static boolean isSWDataModified(String strComputer, Row dbRow, Long compID, int index, Long wmiDate, Integer wmiusage) throws SyMException {
        String sourceMethod = "isSWDataModified";
        boolean bRet = false;

        try {
            Long installedDate = (Long) dbRow.get("INSTALLED_DATE");
            Integer usage = (Integer) dbRow.get("SW_USAGE_ID");
            if (installedDate.longValue() != wmiDate.longValue() || usage.intValue() != wmiusage.intValue()) {
                bRet = true;
            }
        } catch (Exception ex) {
            SyMLogger.error(logger, sourceClass, sourceMethod, strComputer + ": Error occured for InvSWInstalled row : " + dbRow, ex);
            throw new SyMException(1001, ex);
        }
        return bRet;
    }

    /**
     * Goes through every install row in dobj whose component was not seen in this scan. Rows whose
     * software is missing from dobj are skipped. For each of the others it logs an uninstall
     * alert, builds a history entry with operation 3, and queues the component and software IDs.
     * It then deletes the queued InvComponent rows, plus this computer's InvSWProhibitedExcReq
     * rows for the queued software. The history entries are returned.
     */
    private static JSONArray deleteUninstalledSW(String strComputer, DataObject wmiDO, DataObject dobj, Long resourceID, Long custID, Hashtable swNamesList) throws SyMException {
        String sourceMethod = "deleteUninstalledSW";
        try {
            SyMLogger.debug(logger, sourceClass, sourceMethod, "Software names list to check :  " + swNamesList);
            Column col = Column.getColumn("InvSWInstalled", "COMPONENT_ID");
            // The keys of swNamesList are the component IDs recorded during the scan loop, so this
            // selects exactly the components the scan did not report.
            Criteria crit = new Criteria(col, swNamesList.keySet().toArray(), QueryConstants.NOT_IN);
            JSONArray lisDeletedHistory = new JSONArray();
            List softwareIDList = new ArrayList();
             List componentIDTOBeDeleted = new ArrayList();

            Iterator iter = dobj.getRows("InvSWInstalled", crit);

            while (iter.hasNext()) {
                Row swInstalledRow = (Row) iter.next();
                Long swID = (Long) swInstalledRow.get("SOFTWARE_ID");
                Long compID = (Long) swInstalledRow.get("COMPONENT_ID");
                Row swRow = dobj.getRow("InvSW", new Criteria(Column.getColumn("InvSW", "SOFTWARE_ID"), swID, QueryConstants.EQUAL));
                SyMLogger.debug(logger, sourceClass, sourceMethod, "InvSW row : {0}", new Object[]{swRow});
                Long manufacturerId = 0L;
                String swNameToTest = "";
                String swVerToTest = "";
                if (swRow != null) {
                    swNameToTest = (String) swRow.get("SOFTWARE_NAME");
                    swVerToTest = (String) swRow.get("SOFTWARE_VERSION");
                    String testStr = swNameToTest + swVerToTest + swInstalledRow.get("COMPONENT_ID");
                    manufacturerId = (Long) swRow.get("MANUFACTURER_ID");
                    int swFamily =  ((Integer) swRow.get("SW_FAMILY")).intValue() ;
                    boolean testBool = swNamesList.containsKey(compID);
                    if (!testBool) {
                        //Alert for Software Uninstalled
                        Properties props = new Properties();
                        props.put("state", "Uninstalled");
                        props.put("$computer_name$", strComputer);
                        List compDetails = InvDBUtil.getComputerAndDomainName(resourceID);
                        String domainName = (String) compDetails.get(1);
                        props.put("$domain_name$", domainName);
                        props.put("$software_name$", swNameToTest);
                        props.put("$software_version$", swVerToTest);
                        Criteria manufacCriteria = new Criteria(Column.getColumn("InvManufacturer", "MANUFACTURER_ID"), manufacturerId, QueryConstants.EQUAL);
                        // Read from the database, not from dobj; a missing manufacturer gives
                        // "--".
                        Row manufacRow = DataAccess.get("InvManufacturer", manufacCriteria).getFirstRow("InvManufacturer");
                        String manufacturerName = "--";
                        if (manufacRow != null) {
                            manufacturerName = (String) manufacRow.get("MANUFACTURER_NAME");
                        }
                        props.put("$manufacturer_name$", manufacturerName);

                        Criteria softArchCriteria = new Criteria(Column.getColumn("InvSWExtn", "SOFTWARE_ID"), swID, QueryConstants.EQUAL);
                        // Uses the first extension row found for the software in dobj, or "--"
                        // when it has none.
                        Row softArchRow = dobj.getRow("InvSWExtn", softArchCriteria);
                        String softArch = "--";
                        if (softArchRow != null) {
                            softArch = (String) softArchRow.get("ARCHITECTURE");
                        }
                        props.put("$software_architecture$", softArch);

                        String sid = "--";
                        // The SID comes through the install's user link to InvSystemUsers.
                        // Installs without a link or user keep "--".
                        Criteria sidCriteria1 = new Criteria(Column.getColumn("InvSWInstalledToUserRel", "SW_INSTALLED_ID"), compID, QueryConstants.EQUAL);
                        Row insSWInstalledToUserRelRows = dobj.getRow("InvSWInstalledToUserRel",sidCriteria1);
                        if(insSWInstalledToUserRelRows != null){
                            Long userComponentId = (Long) insSWInstalledToUserRelRows.get("USER_COMPONENT_ID");
                            Criteria sidCriteria2 = new Criteria(Column.getColumn("InvSystemUsers", "COMPONENT_ID"), userComponentId, QueryConstants.EQUAL);
                            Row invSystemUserRow = DataAccess.get("InvSystemUsers", sidCriteria2).getRow("InvSystemUsers");
                            if(invSystemUserRow != null){
                                sid = (String) invSystemUserRow.get("SID");
                            }

                        }
                        props.put("$sid$", sid);

                        InvAlertsHandler alertHandler = new InvAlertsHandler();
                        alertHandler.doSWLogFileHandling();
                        alertHandler.logSWEntries(props);

                        SyMLogger.debug(logger, sourceClass, sourceMethod, "Removing :  " + testStr);
                        componentIDTOBeDeleted.add(swInstalledRow.get("COMPONENT_ID"));
                        softwareIDList.add(swID);
                        //To add History Object
                        InvHistoryHandler historyObj = new InvHistoryHandler(strComputer);
                        JSONObject hash = historyObj.getSWAuditData(swID, (Integer) swInstalledRow.get("SW_USAGE_ID"), (Long) swInstalledRow.get("INSTALLED_DATE"), 3);
                        hash.put("SW_FAMILY", ((Integer) swRow.get("SW_FAMILY")).intValue());
                        hash.put("SOFTWARE_NAME", swRow.get("SOFTWARE_NAME"));
                        hash.put("SOFTWARE_VERSION", swRow.get("SOFTWARE_VERSION"));
                        lisDeletedHistory.put(hash);
                        SyMLogger.debug(logger, sourceClass, sourceMethod, (String) swRow.get("SOFTWARE_NAME") + " is un-installed from " + strComputer);
                        SyMLogger.debug(invUnslogger, sourceClass, sourceMethod, (String) swRow.get("SOFTWARE_NAME") + " is un-installed from " + strComputer);

                    }

                }
            }
                    Criteria deleteCriteria = new Criteria(Column.getColumn("InvComponent", "COMPONENT_ID"), componentIDTOBeDeleted.toArray(), QueryConstants.IN);
                    Criteria prohibitedSWCriteria = new Criteria(Column.getColumn("InvSWProhibitedExcReq", "SOFTWARE_ID"), softwareIDList.toArray(), QueryConstants.IN);
                     prohibitedSWCriteria = prohibitedSWCriteria.and(new Criteria(Column.getColumn("InvSWProhibitedExcReq", "RESOURCE_ID"), resourceID, QueryConstants.EQUAL));
                    // The deletions go through the persistence layer directly, not through dobj,
                    // so dobj still holds these rows afterwards.
                    SyMUtil.getPersistenceLite().delete(deleteCriteria);
                    SyMUtil.getPersistenceLite().delete(prohibitedSWCriteria);
                    SyMLogger.debug(logger, sourceClass, sourceMethod, "Deleting InvComponent row with criteria : {0}", new Object[]{deleteCriteria});
                    SyMLogger.debug(logger, sourceClass, sourceMethod, "Deleting INVSWPROHIBITEDEXCREQ row with criteria : {0}", new Object[]{prohibitedSWCriteria});
                    SyMLogger.debug(logger, sourceClass, sourceMethod, "Deleted Hardware history list : {0}", new Object[]{lisDeletedHistory});
            return lisDeletedHistory;

        } catch (DataAccessException ex1) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "DataAccessException occured ", ex1);
            throw new SyMException(1001, ex1);
        } catch (Exception ex2) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Exception occured ", ex2);
            throw new SyMException(1001, ex2);
        }

    }

    /**
     * Recomputes, for one computer, how many install rows exist for each managed software. It
     * joins InvSWInstalled, InvSW and InvManagedSW, grouped by MANAGED_SW_ID, then brings
     * InvComputerToManagedSWRel in line: new counts are added, changed ones updated and IDs no
     * longer installed removed. For example, two install rows of software under managed ID 7 give
     * a row (computer, 7, 2).
     */
    public static void populateCompToManagedSWRel(String strComputer, Long resID) throws SyMException {
        String sourceMethod = "populateCompToManagedSWRel";
        try {
            Column computerCol = Column.getColumn("InvSWInstalled", "COMPUTER_ID");
            Column swCol = Column.getColumn("InvComputerToManagedSWRel", "MANAGED_SW_ID");
            ArrayList<Long> processedSWIds = new ArrayList<Long>();
            DataObject compToManagedRelDO = DataAccess.get("InvComputerToManagedSWRel", new Criteria(Column.getColumn("InvComputerToManagedSWRel", "COMPUTER_ID"), resID, QueryConstants.EQUAL));
            SelectQuery query = new SelectQueryImpl(Table.getTable("InvSWInstalled"));
            query.addJoin(new Join("InvSWInstalled", "InvSW",
                    new String[]{"SOFTWARE_ID"}, new String[]{"SOFTWARE_ID"}, Join.INNER_JOIN));
            query.addJoin(new Join("InvSW", "InvManagedSW",
                    new String[]{"SOFTWARE_ID"}, new String[]{"SOFTWARE_ID"}, Join.INNER_JOIN));
            query.addSelectColumn(new Column("InvManagedSW", "MANAGED_SW_ID"));
            query.addSelectColumn(new Column("InvSWInstalled", "COMPUTER_ID").count());
            List groupByColList = new ArrayList();
            groupByColList.add(new Column("InvManagedSW", "MANAGED_SW_ID"));
            GroupByClause groupByClause = new GroupByClause(groupByColList);
            query.setGroupByClause(groupByClause);
            query.setCriteria(new Criteria(computerCol, resID, QueryConstants.EQUAL));
            SyMLogger.debug(logger, sourceClass, sourceMethod, "Query : {0}", new Object[]{query});
            RelationalAPI relapi = RelationalAPI.getInstance();
            Connection conn = null;
            try {
                conn = relapi.getConnection();
                // Column 1 is MANAGED_SW_ID and column 2 the install count, in the order the
                // select columns were added.
                DataSet ds = relapi.executeQuery(query, conn);
                while (ds.next()) {
                    Long swID = (Long) ds.getValue(1);
                    Integer count = (Integer) ds.getValue(2);
                    Row swCountRow = new Row("InvComputerToManagedSWRel");
                    swCountRow.set("COMPUTER_ID", resID);
                    swCountRow.set("MANAGED_SW_ID", swID);
                    swCountRow.set("INSTALLATION_COUNT", count);
                    Row rowInDB = compToManagedRelDO.findRow(swCountRow);
                    if (rowInDB == null) {
                        compToManagedRelDO.addRow(swCountRow);
                    } else if (!rowInDB.equals(swCountRow)) {
                        compToManagedRelDO.updateRow(swCountRow);
                    }
                    processedSWIds.add(swID);
                }
                ds.close();
            } catch (Exception ex) {
                throw ex;
            } finally {
                // The connection is closed whether or not the query succeeded; a failure to close
                // is rethrown and wrapped by the outer handler.
                try {
                    if (conn != null) {
                        conn.close();
                    }
                } catch (Exception ex) {
                    throw ex;
                }
            }
            // Removes relation rows for managed software that no longer appears in the query
            // result, then one update persists the adds, changes and removals together.
            compToManagedRelDO.deleteRows("InvComputerToManagedSWRel", new Criteria(swCol, processedSWIds.toArray(), QueryConstants.NOT_IN));
            SyMUtil.getPersistence().update(compToManagedRelDO);
            SyMLogger.debug(logger, sourceClass, sourceMethod, "Relation DataObject : {0}", new Object[]{compToManagedRelDO});
        } catch (Exception ex) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Exception while getting managed SW DataObject for : " + strComputer, ex);
            throw new SyMException(1001, ex);
        }
    }

    /**
     * Reloads the computer's software data from the database and runs the SQL from
     * getMaxSWVersionSQL. That query returns one name and version per result row. For each
     * returned name, InvSW rows of that name with any other version are collected, their install
     * components deleted, and their IDs removed from the history. For example, with "Foo" at 1.0
     * and 2.0 and the query returning 2.0, the 1.0 installs are deleted, and a fresh install entry
     * for 1.0 disappears from the history.
     */
    public static JSONArray deleteDuplicateSW(String strComputer, Long resourceID, Long custID, JSONArray lisHistory, HashMap prohibitedSWs) throws SyMException {
        String sourceMethod = "deleteDuplicateSW";
        DataSet ds = null;
        Connection conn = null;
        List componentIDsToBeDeleted = new ArrayList();
        List swList = new ArrayList();
        try {
            DataObject dobj = InvDBUtil.getInventoryDataInDB(strComputer, resourceID, 18, custID, false);
            String swQuery = InvDBUtil.getMaxSWVersionSQL(resourceID, custID);
            SyMLogger.info(logger, sourceClass, sourceMethod, "Query for getDuplicateSWNameEntries is : " + swQuery);
            RelationalAPI relApi = RelationalAPI.getInstance();
            conn = relApi.getConnection();
            ds = relApi.executeQuery(swQuery, conn);
            while (ds.next()) {
                String softwareVersion = ds.getString("SOFTWARE_VERSION");
                String softwareName = "";
                // The name column is read with a different case spelling when isSAS is true; the
                // version column is read the same way in both cases.
                if (CustomerInfoUtil.getInstance().isSAS()) {
                    softwareName = ds.getString("software_name");
                } else {
                    softwareName = ds.getString("SOFTWARE_NAME");
                }
                SyMLogger.info(logger, sourceClass, sourceMethod, "Duplicate entry found for " + softwareName);
                Criteria swCriteria = new Criteria(Column.getColumn("InvSW", "SOFTWARE_NAME"), softwareName, QueryConstants.EQUAL, false);
                Iterator iterator = dobj.getRows("InvSW", swCriteria);
                if (iterator != null) {
                    while (iterator.hasNext()) {
                        Row swRow = (Row) iterator.next();
                        if (!swRow.get("SOFTWARE_VERSION").equals(softwareVersion)) {
                            swList.add(swRow.get("SOFTWARE_ID"));
                        }
                    }
                }
            }
            Criteria duplicateSWCriteria = new Criteria(Column.getColumn("InvSWInstalled", "SOFTWARE_ID"), swList.toArray(), QueryConstants.IN);
            Iterator swIterator = dobj.getRows("InvSWInstalled", duplicateSWCriteria);
            if (swIterator != null) {
                while (swIterator.hasNext()) {
                    Row row = (Row) swIterator.next();
                    componentIDsToBeDeleted.add(row.get("COMPONENT_ID"));
                }
            }
            if (componentIDsToBeDeleted.size() > 0) {
                Criteria deleteCriteria = new Criteria(Column.getColumn("InvComponent", "COMPONENT_ID"), componentIDsToBeDeleted.toArray(), QueryConstants.IN);
                //Finally deleting all the old version SW entries
                DataAccess.delete("InvComponent", deleteCriteria);
            }
            // Drops history entries whose SOFTWARE_ID was removed here, so the caller never
            // reports an install of a version that was just deleted.
            lisHistory = updateNewlyDetectedSWList(swList, lisHistory);

        } catch (Exception ex2) {
            String obj = InvDBUtil.getInvObjectName(18);
            SyMLogger.error(logger, sourceClass, "getDuplicateSWNameEntries", "Exception while getting duplicate sw name entries " + obj + " DataObject for : " + strComputer, ex2);
            throw new SyMException(1001, ex2);
        } finally {
            try {
                if (conn != null) {
                    conn.close();
                }
                if (ds != null) {
                    ds.close();
                }
            } catch (SQLException e) {
                SyMLogger.error(logger, sourceClass, sourceMethod, "Exception occured while closing result set", e);
            }
        }
        return lisHistory;
    }

    private void getDuplicateSWNameEntries(Long resourceID, Long customerID) {
        SelectQuery query = new SelectQueryImpl(Table.getTable("InvSWInstalled"));
        query.addJoin(new Join("InvSWInstalled", "InvSW",
                new String[]{"SOFTWARE_ID"}, new String[]{"SOFTWARE_ID"}, Join.INNER_JOIN));
        query.addSelectColumn(new Column("InvSW", "SOFTWARE_NAME"));
        query.addSelectColumn(new Column("InvSW", "SOFTWARE_VERSION"));
        List groupByColList = new ArrayList();
        groupByColList.add(new Column("InvSW", "SOFTWARE_NAME"));
        GroupByClause groupByClause = new GroupByClause(groupByColList);
        query.setGroupByClause(groupByClause);
        Criteria criteria = null;
        criteria = new Criteria(Column.getColumn("InvSWInstalled", "COMPUTER_ID"),
                resourceID, QueryConstants.EQUAL);
        if (customerID != null) {
            criteria = new Criteria(Column.getColumn("InvSW", "CUSTOMER_ID"),
                    customerID, QueryConstants.EQUAL);
        }
    }

    /**
     * Among all InvSW rows in dobj named swName, it keeps the one with the highest version and
     * deletes the install components of the others. Versions are compared as strings. For example,
     * starting from "2.0", a row at "3.0" compares higher and becomes the kept version, while
     * lower versions have their name-plus-version key removed from prohibitedSWs. Errors are
     * logged, and the history list is returned unchanged.
     */
    private static JSONArray deleteInvComponentEntries(String strComputer, DataObject dobj, String swName, String swVersion, JSONArray lisHistory, HashMap prohibitedSWs) {
        String sourceMethod = "deleteInvComponentEntries";
        try {

            int count = 0;
            Long excludeSWId = null;
            ArrayList swList = new ArrayList();
            Column col = Column.getColumn("InvSW", "SOFTWARE_NAME");
            Criteria crit = new Criteria(col, swName, QueryConstants.EQUAL);
            Iterator iterator = dobj.getRows("InvSW", crit);

            while (iterator.hasNext()) {
                Row row = (Row) iterator.next();
                Long swID = (Long) row.get("SOFTWARE_ID");
                Row swInsRow = dobj.getRow("InvSWInstalled", new Criteria(Column.getColumn("InvSWInstalled", "SOFTWARE_ID"), swID, QueryConstants.EQUAL));
                // Only software that actually has an install row in dobj goes into the deletion
                // set.
                if (swInsRow != null) {
                    swList.add(swID);
                }
                String currentVersion = (String) row.get("SOFTWARE_VERSION");
                int result = swVersion.compareTo(currentVersion);
                if (result <= 0) {
                    swVersion = currentVersion;
                    excludeSWId = swID;
                } else {
                    prohibitedSWs.remove(swName.concat(currentVersion));
                }
            }

            SyMLogger.info(logger, sourceClass, sourceMethod, "Deleted software with versions : " + swList);
            SyMLogger.info(logger, sourceClass, sourceMethod, "Exclude Software version is : " + excludeSWId);

            Criteria delCrit1 = new Criteria(Column.getColumn("InvSWInstalled", "SOFTWARE_ID"), swList.toArray(), QueryConstants.IN);
            Criteria delCrit2 = new Criteria(Column.getColumn("InvSWInstalled", "SOFTWARE_ID"), excludeSWId, QueryConstants.NOT_EQUAL);
            delCrit1 = delCrit1.and(delCrit2);
            SyMLogger.debug(logger, sourceClass, sourceMethod, "Delete criteria is : " + delCrit1);

            Iterator iter = dobj.getRows("InvSWInstalled", delCrit1);
            while (iter.hasNext()) {
                Row tempRow = (Row) iter.next();
                if (tempRow != null) {
                    Column compIDCol = Column.getColumn("InvComponent", "COMPONENT_ID");
                    Criteria criteria = new Criteria(compIDCol, (Long) tempRow.get("COMPONENT_ID"), QueryConstants.EQUAL);
                    SyMLogger.debug(logger, sourceClass, sourceMethod, "Removing duplicate SW entry from DB. Details -> SOFTWARE_NAME : " + swName + "; Instance : " + count + "; COMPONENT_ID : " + (Long) tempRow.get("COMPONENT_ID"));
                    // Each delete holds SW_LOCK, the same monitor as the bulk add in
                    // populateSWData, and the row is then also removed from dobj.
                    synchronized (SW_LOCK) {
                         DBHandlerFactoryProvider.getDBHandler().delete(criteria);
                    }
                    dobj.deleteRow(tempRow);
                }
            }
        } catch (Exception ex) {
            SyMLogger.error(logger, sourceClass, sourceMethod, strComputer + ": Error occured.", ex);
        }
        return lisHistory;
    }

    /**
     * Mails the prohibited-software notice for one install. Nothing is sent when the computer is
     * in the globally excluded list or excluded for this software; both checks use the lower-cased
     * name. For each enabled "prohibited" EmailDetails row of the computer's customer, addressed
     * to admin or to user, it writes the mail data as XML. It then transforms that XML with a
     * localized XSL into HTML, reads the HTML back and sends it. Any failure is logged, not
     * thrown.
     */
    public static void sendProhibitedSWInstalledNotification(Row swInstalledRow, Long resID, String loggedOnUsers, String strComputer){

        String sourceMethod = "sendProhibitedSWInstalledNotification";
        // The cached exclusion list is used when present; otherwise it is loaded from the
        // database.
        ArrayList globallyExcludedList = (ArrayList) ApiFactoryProvider.getCacheAccessAPI().getCache("globallyExcludedList", 2);
        if (globallyExcludedList == null) {
            globallyExcludedList = InvDBUtil.getGloballyExcludedComputers();
        }
          try{
          OutputStream xmlStream = null;
          Long softwareID = (Long) swInstalledRow.get("SOFTWARE_ID");
          if ( globallyExcludedList.contains(strComputer.toLowerCase()) || InvDBUtil.getComputersExcludedForSW(softwareID, strComputer.toLowerCase()) ) {
              return ;
          }
          // All EmailDetails rows are loaded once, and the admin and user rows are then picked
          // from them in memory by recipient, type, enabled flag and customer.
          DataObject dObj = SyMUtil.getPersistence().get("EmailDetails",(Criteria)null);
          Criteria adminCrit = new Criteria(Column.getColumn("EmailDetails", "SEND_EMAIL_TO"), "admin", QueryConstants.EQUAL);
          Criteria adminCrit2 = new Criteria(Column.getColumn("EmailDetails", "EMAIL_TYPE"), "prohibited", QueryConstants.EQUAL);
          Criteria adminCrit3 = new Criteria(Column.getColumn("EmailDetails", "SEND_EMAIL_ENABLED"), true, QueryConstants.EQUAL);
          Criteria userCrit = new Criteria(Column.getColumn("EmailDetails", "SEND_EMAIL_TO"), "user", QueryConstants.EQUAL);
          Criteria userCrit2 = new Criteria(Column.getColumn("EmailDetails", "EMAIL_TYPE"), "prohibited", QueryConstants.EQUAL);
          Criteria userCrit3 = new Criteria(Column.getColumn("EmailDetails", "SEND_EMAIL_ENABLED"), true, QueryConstants.EQUAL);
          Long customerID = CustomerInfoUtil.getInstance().getCustomerIDForResID(resID);
          adminCrit = adminCrit.and(new Criteria(Column.getColumn("EmailDetails","CUSTOMER_ID"),customerID,QueryConstants.EQUAL));
          userCrit = userCrit.and(new Criteria(Column.getColumn("EmailDetails","CUSTOMER_ID"),customerID,QueryConstants.EQUAL));
          // The XSL templates live under the installation's conf folder. The XML and HTML work
          // files go to a folder under the server home, whose path depends on isSAS.
          String xslFileName = SyMUtil.getInstallationDir()+File.separator+"conf"+File.separator+"InventoryManagement"+File.separator+"xsl";
          String htmlPath = "";
          if(CustomerInfoUtil.isSAS()){
              htmlPath = com.adventnet.sym.server.util.SyMUtil.getServerHomeDir()+File.separator+"inventory"+File.separator+"prohibitedSWMail";
          } else {
              htmlPath = com.adventnet.sym.server.util.SyMUtil.getServerHomeDir()+File.separator+"webapps"+File.separator+"DesktopCentral"+File.separator+"inventory"+File.separator+"prohibitedSWMail";
          }
          MailContentGeneratorUtil mailManager = new MailContentGeneratorUtil(logger);
          DataObject adminMailDO = DataAccess.constructDataObject();
          DataObject userMailDO = DataAccess.constructDataObject();
          Row adminRow = dObj.getRow("EmailDetails", adminCrit3.and(adminCrit.and(adminCrit2)));
          Row userRow = dObj.getRow("EmailDetails", userCrit3.and(userCrit.and(userCrit2)));
          String fromAddr = (String) ApiFactoryProvider.getMailSettingAPI().getMailSenderDetails().get("mail.fromAddress");
          String msg = null;
          String toAddr = null;
          String sub = null;
          String[] attachments = null;
          Row swRow = InvDBUtil.getInvSWRow(swInstalledRow);
          if(adminRow != null){
              adminMailDO = getMailDO(swRow, resID, "admin");
              adminMailDO.addRow(adminRow);
              String fromName = (String) adminRow.get("SENDER_NAME");
              SyMLogger.debug(logger, sourceClass, sourceMethod, " dobj for sendin mail to admin : "+adminMailDO);
              String fileName = "";
              if(CustomerInfoUtil.isSAS()){
                  fileName = com.adventnet.sym.server.util.SyMUtil.getServerHomeDir()+File.separator+"inventory"+File.separator+"prohibitedSWMail"+File.separator+"adminMailDetails.xml";
              } else {
                  fileName = com.adventnet.sym.server.util.SyMUtil.getServerHomeDir()+File.separator+"webapps"+File.separator+"DesktopCentral"+File.separator+"inventory"+File.separator+"prohibitedSWMail"+File.separator+"adminMailDetails.xml";
              }
              String xmlRootTag = DCMetaDataUtil.getInstance().getRootTagName(fileName);
              // The admin XML is written to a fixed file name, so each call overwrites the
              // previous one; the stream is closed before the file is read for the HTML step.
              xmlStream = ApiFactoryProvider.getFileAccessAPI().writeFile(fileName);
              Do2XmlConverter.transform(adminMailDO, xmlStream, xmlRootTag, true);
              if(xmlStream != null){
                  xmlStream.close();
              }
              SyMLogger.debug(logger, sourceClass, sourceMethod, "Populated XML to send to admin in the path :  "+fileName);
              String adminXSL = xslFileName+File.separator+"prohibitedSWAdminMail.xsl";
              String i118nXSLFile = SyMUtil.createI18NxslFile(adminXSL,"prohibitedSWAdminMail-temp.xsl");
              String adminHTMLPath = htmlPath+File.separator+"adminMailHTML.html";
              boolean generated = InvAlertsMailGenerator.generateHTMLFile(i118nXSLFile, fileName, adminHTMLPath);
              if(generated){
                  msg = mailManager.getMailContentFromHTML(adminHTMLPath);
                  toAddr = (String) adminRow.get("EMAIL_TO");
                  sub = (String) adminRow.get("SUBJECT");
                  // The admin row's EMAIL_TO is passed as it stands to the multi-recipient sender.
                  InvUtil.sendMailToMultipleReceipents(fromAddr, toAddr, msg, fromName, sub, attachments);
              } else {
                  SyMLogger.warning(logger, sourceClass, sourceMethod, "Prohibited Software alert HTML for admin is not generated.  Mail Contents could not be generated.");
              }
          }
          if(userRow != null){
              userMailDO = getMailDO(swRow, resID, "user");
              userMailDO.addRow(userRow);
              String fromName = (String) userRow.get("SENDER_NAME");
              SyMLogger.debug(logger, sourceClass, sourceMethod, " dobj for sendin mail to user : "+userMailDO);
              String fileName = "";
              if(CustomerInfoUtil.isSAS()){
                  fileName = com.adventnet.sym.server.util.SyMUtil.getServerHomeDir()+File.separator+"inventory"+File.separator+"prohibitedSWMail"+File.separator+"userMailDetails.xml";
              } else {
                  fileName = com.adventnet.sym.server.util.SyMUtil.getServerHomeDir()+File.separator+"webapps"+File.separator+"DesktopCentral"+File.separator+"inventory"+File.separator+"prohibitedSWMail"+File.separator+"userMailDetails.xml";
              }
              String xmlRootTag = DCMetaDataUtil.getInstance().getRootTagName(fileName);
              xmlStream = ApiFactoryProvider.getFileAccessAPI().writeFile(fileName);
              Do2XmlConverter.transform(userMailDO, xmlStream, xmlRootTag, true);
              if(xmlStream != null){
                  xmlStream.close();
              }
              SyMLogger.debug(logger, sourceClass, sourceMethod, "Populated xml to send to the user in the path : "+fileName);
              String userXSL = xslFileName+File.separator+"prohibitedSWUserMail.xsl";
              String i118nXSLFile = SyMUtil.createI18NxslFile(userXSL,"prohibitedSWUserMail-temp.xsl");
              String userHTMLPath = htmlPath+File.separator+"userMailHTML.html";
              boolean generated = InvAlertsMailGenerator.generateHTMLFile(i118nXSLFile, fileName, userHTMLPath);
              if(generated){
                  toAddr = (String) userRow.get("EMAIL_TO");
                  Row resRow = ResourceDataProvider.getResourceRowAlone(new Long(resID.longValue()));
                  // For the user mail an EMAIL_TO of "ad" resolves the address from the install
                  // and the logged-on users; any other value sends to the computer's owner. A null
                  // or blank result sends no mail and is logged.
                  if("ad".equalsIgnoreCase(toAddr)){
                      toAddr = InvUtil.getADUserEmailID(swInstalledRow, resRow, loggedOnUsers);
                  } else {
                      toAddr = InvUtil.getOwnerMailId(resID);
                  }
                  msg = mailManager.getMailContentFromHTML(userHTMLPath);
                  sub = (String) userRow.get("SUBJECT");
                  if(toAddr != null && toAddr.trim().length() > 0 )    {
                      InvUtil.sendMail(fromAddr, toAddr, msg, fromName, sub, attachments);
                  } else {
                      SyMLogger.info(logger, sourceClass, sourceMethod, "To Address is invalid.. So not sending the mail..");
                  }
              } else {
                  SyMLogger.warning(logger, sourceClass, sourceMethod, "Prohibited Software alert HTML for user is not generated.  Mail Contents could not be generated.");
              }
          }
                 
          } catch (Exception ex){
              SyMLogger.error(logger, sourceClass, sourceMethod, " Error occured in sendProhibitedSWInstalledNotification : ", ex);
          }

  }

    /**
     * Builds the mail data: one InvProhibitedSWAlertMail row with computer name, domain, software
     * name and version, the current time formatted by SyMUtil.getDate, and the recipient type in
     * REMARKS. Server info is merged in when available. On an exception it is logged, and whatever
     * was built so far is returned, or null if no data object was created.
     */
    private static DataObject getMailDO(Row swRow, Long resID, String type)
    {
        String sourceMethod = "getMailDO";
        DataObject mailDO = null;
        try
        {
            mailDO = DataAccess.constructDataObject();
            Row emailContents = new Row("InvProhibitedSWAlertMail");
            Criteria resCrit = new Criteria(Column.getColumn("Resource", "RESOURCE_ID"), resID, QueryConstants.EQUAL, false);
            DataObject resDO = SyMUtil.getPersistence().get("Resource", resCrit);
            SyMLogger.debug(logger, sourceClass, sourceMethod, "resDO : "+resDO);
            Row resRow = resDO.getRow("Resource");
            String detectedTime = com.me.devicemanagement.framework.server.util.SyMUtil.getDate(System.currentTimeMillis());
            emailContents.set("COMPUTER_NAME", resRow.get("NAME"));
            emailContents.set("DOMAIN_NAME", resRow.get("DOMAIN_NETBIOS_NAME"));
            emailContents.set("SOFTWARE_NAME", swRow.get("SOFTWARE_NAME"));
            emailContents.set("SOFTWARE_VERSION", swRow.get("SOFTWARE_VERSION"));
            emailContents.set("DETECTED_TIME", detectedTime);
            emailContents.set("REMARKS", type);
            mailDO.addRow(emailContents);
            DataObject serverInfoDobj = InvAlertsMailGenerator.getServerInfoDobj();
            SyMLogger.debug(logger, sourceClass, sourceMethod, "Server Info Data Object Obtained is : "+serverInfoDobj);
            if(serverInfoDobj != null){
                mailDO.merge(serverInfoDobj);
            }
        }
        catch (Exception ex)
        {
            SyMLogger.error(logger, sourceClass, sourceMethod, " Error occured in sendProhibitedSWInstalledNotification : ", ex);
        }
        return mailDO;
    }

    /**
     * Returns a new array without the entries whose SOFTWARE_ID is in swList. If reading an entry
     * fails, the error is logged and only the entries copied before it are returned.
     */
    private static JSONArray updateNewlyDetectedSWList(List swList, JSONArray lisHistory)
    {
        String sourceMethod = "updateNewlyDetectedSWList";
        JSONArray updatedList = new JSONArray();
        try
        {
            for (int i = 0; i < lisHistory.length(); i++)
            {
                JSONObject ht = lisHistory.getJSONObject(i);
                Object swID = ht.get("SOFTWARE_ID");
                if (!swList.contains(swID))
                {
                    updatedList.put(ht);
                }
                else {
                    SyMLogger.info(logger, sourceClass, sourceMethod, "Duplicate software is identified as newly detcted.. Deleting The entry with swID : "+swID);
                }
            }
        }
        catch (Exception ex)
        {
            SyMLogger.error(logger, sourceClass, sourceMethod, " Error occured in sendProhibitedSWInstalledNotification : ", ex);
        }
        return updatedList;
    }

    /**
     * For each software entry built in populateSWData, it fetches the default metering rules that
     * match its guid, name and version. Any non-empty rule whose name does not exist yet
     * (checkForRuleExistence returns 0) is added as a system rule for that software ID. An
     * exception ends the whole run and is only logged.
     */
    public static void createAppDefDetails(ArrayList swListForAppDef, long customerID) {
        String sourceMethod = "createAppDefDetails";
        try {
            for (int i = 0; i < swListForAppDef.size(); i++) {
                Hashtable ht = (Hashtable) swListForAppDef.get(i);
                String guid = (String) ht.get("guid");
                String softwareName = (String) ht.get("softwareName");
                String softwareVersion = (String) ht.get("softwareVersion");
                Object swId = ht.get("swId");
                List appDefDetailsList = InvSWMeteringUtil.getInstance().getDefaultRules(guid, softwareName, softwareVersion);
                for (int j = 0; j < appDefDetailsList.size(); j++) {
                    Hashtable defDetails = (Hashtable) appDefDetailsList.get(j);
                    if (!defDetails.isEmpty()) {
                        String defnName = (String) defDetails.get("DEFINITION_NAME");
                        Long defnID = InvSWMeteringUtil.getInstance().checkForRuleExistence(defnName);
                        Object[] swIDs = {swId};
                        if (defnID == 0) {
                            defDetails.put("ADDED_BY", "DC-SYSTEM-USER");
                            defDetails.put("COMMENTS", I18N.getMsg("dc.inv.swm.AUTO_ADDED_RULE", new Object[]{softwareName}));
                            defDetails.put("POPULATION_MODE", new Integer(0));
                            SyMLogger.debug(logger, sourceClass, sourceMethod, "Going to create definition details for : " + defDetails);
                            InvSWMeteringUtil.getInstance().addOrUpdateRules(defDetails, customerID, "false", swIDs);
                            SyMLogger.debug(logger, sourceClass, sourceMethod, "successfully created definition details for : " + defDetails);
                        }
                    }
                }
            }
        } catch (Exception ex) {
            SyMLogger.error(logger, sourceClass, sourceMethod, " Error occured when creating default app definition rules : ", ex);
        }
    }

    /**
     * Shortens a name longer than the SOFTWARE_NAME column's maximum length, taking the first
     * maxLength-1 characters. For example, with a maximum of 5, "abcdefg" becomes "abcd". A
     * metadata error is logged and the name is returned unchanged.
     */
    private static String getSoftwareName(String swName){

        String sourceMethod  = "InvSWDataPopulator::getSoftwareName";
        try{
            int maxLength =  MetaDataUtil.getTableDefinitionByName("InvSW").getColumnDefinitionByName("SOFTWARE_NAME").getMaxLength();
            if (swName.length() > maxLength){
                swName = swName.substring(0,maxLength-1);
            }
        }
        catch(MetaDataException ex){
            SyMLogger.error(logger, sourceClass, sourceMethod, " Error while trimming software name ",ex);
        }
        return swName;
    }

    /**
     * This returns the first installed row whose component is not yet in processedCompIds and
     * records that component. It returns null when no such row is left.
     */
    private static Row getInvSWInstalledRow(Iterator swInstalledRows, HashMap processedCompIds) {
        Row row = null;
        while (swInstalledRows.hasNext()) {
            row = (Row) swInstalledRows.next();
            if (!processedCompIds.containsKey(row.get("COMPONENT_ID"))) {
                // Only the key matters here; the value is the same component ID.
                processedCompIds.put(row.get("COMPONENT_ID"), row.get("COMPONENT_ID"));
                return row;
            }
        }
        return null;
    }

    /**
     * Shared monitor for writing to and deleting from the inventory tables. new Integer creates a
     * distinct object, so it is not the cached boxed value that other code might lock on.
     */
    public static final Integer SW_LOCK = new Integer(1);




    /**
     * Brings InvSWToOSRel in line with the app identifiers from the scan. Software with a
     * placeholder ID gets a new relation row in newDO. Stored software found in updateDO has its
     * identifier replaced there. Stored software not found in updateDO is looked up in the
     * database for this OS platform and updated blindly, or given a new row when absent. A missing
     * identifier becomes "--", which never overwrites a stored value and is what new rows get.
     */
    protected void addOrUpdateAppIdentifierAndOSPlatform(HashMap<Object, String> softwareIdentifierMap,
                                                         Integer osPlatform,
                                                         DataObject newDO, DataObject updateDO) throws Exception {

        Set<Object> softwareSet = softwareIdentifierMap.keySet();
        Set<Long> softwareNotInUpdateDO = new HashSet<>();

        // Starts empty, so the size log and the lookups below still work when no database query is
        // needed.
        DataObject blindUpdateDO = new WritableDataObject();

        logger.log(Level.INFO, "updateAppIdentifier : softwareSetCount : " + softwareSet.size());

        //Finding softwares present in update DO and populating it.
        for (Object softwareID : softwareSet) {

            String appIdentifier = softwareIdentifierMap.get(softwareID);
            appIdentifier = appIdentifier == null ? "--" : appIdentifier;
            // A placeholder ID means the software row is new in this run, so no relation can exist
            // yet and a new row is added.
            if (softwareID instanceof UniqueValueHolder) {
                Row newRow = new Row("InvSWToOSRel");
                newRow.set("SOFTWARE_ID", softwareID);
                newRow.set("OS_PLATFORM", osPlatform);
                newRow.set("APP_IDENTIFIER", appIdentifier);
                newDO.addRow(newRow);

            } else {
                Criteria softwareIDCriteria = new Criteria(Column.getColumn("InvSWToOSRel", "SOFTWARE_ID"), softwareID, QueryConstants.EQUAL);

                Row row = updateDO.getRow("InvSWToOSRel",softwareIDCriteria );
                if (row != null) {
                    String appIdentifierInDB = (String) row.get("APP_IDENTIFIER");
                    // The comparison ignores case, so an identifier that differs only in case is
                    // not rewritten.
                    if (!appIdentifier.equals("--") && !appIdentifier.equalsIgnoreCase(appIdentifierInDB)) {
                        row.set("APP_IDENTIFIER", appIdentifier);
                        updateDO.updateRow(row);
                    }

                } else {
                    softwareNotInUpdateDO.add((Long) softwareID);
                }
            }

        }

        logger.log(Level.INFO,"updateAppIdentifier : softwareNotInUpdateDO : " + softwareNotInUpdateDO.size());
        if(!softwareNotInUpdateDO.isEmpty()){
            // One query fetches the stored relations of all remaining software for this OS
            // platform, instead of one query per software.
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("InvSWToOSRel"));
            Criteria osCriteria = new Criteria(Column.getColumn("InvSWToOSRel", "OS_PLATFORM"), osPlatform, QueryConstants.EQUAL);
            Criteria softwareNotPresentInUpdateDOCriteria = new Criteria(Column.getColumn("InvSWToOSRel", "SOFTWARE_ID"), softwareNotInUpdateDO.toArray(), QueryConstants.IN);
            selectQuery.setCriteria(osCriteria.and(softwareNotPresentInUpdateDOCriteria));
            selectQuery.addSelectColumn(Column.getColumn(null, "*"));
            blindUpdateDO = SyMUtil.getPersistence().get(selectQuery);
        }
        logger.log(Level.INFO,"updateAppIdentifier : blindUpdateDO : " + blindUpdateDO.size("InvSWToOSRel"));
        for (Long softwareID : softwareNotInUpdateDO) {
            String appIdentifier = softwareIdentifierMap.get(softwareID);
            appIdentifier = appIdentifier == null ? "--" : appIdentifier;
            Criteria softwareIDCriteria = new Criteria(Column.getColumn("InvSWToOSRel", "SOFTWARE_ID"), softwareID, QueryConstants.EQUAL);

            Row blindUpdateRow = blindUpdateDO.getRow("InvSWToOSRel",softwareIDCriteria );
            if(blindUpdateRow != null){
                String appIdentifierInDB = (String) blindUpdateRow.get("APP_IDENTIFIER");
                if (!appIdentifier.equals("--") && !appIdentifier.equalsIgnoreCase(appIdentifierInDB)) {
                    blindUpdateRow.set("APP_IDENTIFIER", appIdentifier);
                    // The change is applied to updateDO without the row being loaded into it, and
                    // is written with the caller's later dobj update.
                    updateDO.updateBlindly(blindUpdateRow);
                }

            }else{
                Row newRow = new Row("InvSWToOSRel");
                newRow.set("SOFTWARE_ID", softwareID);
                newRow.set("OS_PLATFORM", osPlatform);
                newRow.set("APP_IDENTIFIER", appIdentifier);
                newDO.addRow(newRow);
            }
        }
    }
}
