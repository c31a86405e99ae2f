package com.adventnet.sym.server.inventory;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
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
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.factory.DBHandlerFactoryProvider;
import com.me.devicemanagement.framework.server.logger.SyMLogger;
import com.me.devicemanagement.framework.server.metracker.METrackParamManager;
import com.me.devicemanagement.framework.server.util.CreatorUtil;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONObject;

/**
 * These are software inventory helpers that set prohibition status in chunks, read warranty data,
 * and post prohibited software and blocked executable details to Creator in batches of 50.
 */
public class InvSWUtils {

    private static Logger logger = Logger.getLogger("InventoryLog");
    private static String sourceClass = "InvSWUtils";

    /**
     * The software ids, plus the parent, are set to status 2 in chunks of at most 200 ids per
     * update. Any failure is logged and not rethrown.
     */
    public void assignProhibitionStatus(List childSW, Long parent) {
        String sourceMethod = "resetProhibitedStatus";
        try {
            // The parent id is added to the caller's list, so the caller sees the extra element
            // afterwards. The parent is marked with status 2 together with its children.
            childSW.add(parent);
            Criteria crit = null;
            Column col = Column.getColumn("InvSW", "SOFTWARE_ID");
            // update the software ids in chunks of 200
            if (childSW.size() < 200) {
                crit = new Criteria(col, childSW.toArray(), 8);
                executeResetPSWStatus(crit, 2);
            } else {
                while (childSW.size() > 200) {
                    List subList = childSW.subList(0, 200);
                    // childSW is rebound to a view of its own tail, so each pass consumes 200 ids
                    // from the front. For example, 450 ids are updated as 200, 200 and then the
                    // remaining 50 after the loop. A list of exactly 200 skips the loop and is
                    // sent in one update.
                    childSW = childSW.subList(200, childSW.size());
                    crit = new Criteria(col, subList.toArray(), 8);
                    executeResetPSWStatus(crit, 2);
                }
                crit = new Criteria(col, childSW.toArray(), 8);
                executeResetPSWStatus(crit, 2);
            }
        } catch (Exception ex) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Exception occurred ", ex);
        }

    }

    /**
     * This method is synchronized, so concurrent resets on the same instance run one at a time. It
     * only acts when the parent software row is currently prohibited (2).
     */
    private synchronized void resetProhibitedStatus(List childSW, Long parentSW) {
        String sourceMethod = "resetProhibitedStatus";
        try {
            Criteria crit = new Criteria(Column.getColumn("InvSW", "SOFTWARE_ID"), parentSW, 0);
            DataObject dobj = DataAccess.get("InvSW", crit);
            // Children are reset to 1 only while the parent is still 2. The casts throw
            // NullPointerException on a null value, and that ends in the catch with nothing
            // updated.
            int usage = (int) dobj.getFirstRow("InvSW").get("IS_USAGE_PROHIBITED");
            if (usage == 2) {
                // This keeps the full list for the event log, because childSW is rebound to
                // shorter sublists while chunking.
                List allChildSW = childSW;
                Column col = Column.getColumn("InvSW", "SOFTWARE_ID");
                if (childSW.size() < 200) {
                    crit = new Criteria(col, childSW.toArray(), 8);
                    executeResetPSWStatus(crit, 1);
                } else {
                    while (childSW.size() > 200) {
                        List subList = childSW.subList(0, 200);
                        childSW = childSW.subList(200, childSW.size());
                        crit = new Criteria(col, subList.toArray(), 8);
                        executeResetPSWStatus(crit, 1);
                    }
                    crit = new Criteria(col, childSW.toArray(), 8);
                    executeResetPSWStatus(crit, 1);
                }
                // The remark uses 1, matching the status just written to the children, so the log
                // reads as UNPROHIBITED.
                String remarks = appendRemarksForProhibitedStatus(1L, allChildSW);
                InvUtil.addEventLog(1111, CustomerInfoUtil.getInstance().getCustomerId(), remarks, null);
            }
        } catch (Exception ex) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Exception occurred ", ex);
        }
    }

    /**
     * This method will prepare the remarks to be added in the action log.
     *
     * @param accessType 1 for unprohibited, 2 for prohibited, otherwise unassigned
     * @param swIDs list of software to be updated
     * @return the remarks, or "--" if they could not be prepared
     */
    public String appendRemarksForProhibitedStatus(Long accessType, List swIDs) {
        try {
            StringBuilder remarks = InvDBUtil.getDisplayNameForSWIDs(swIDs);
            if (accessType.longValue() == 1L) {
                return "UNPROHIBITED: " + remarks;
            } else if (accessType.longValue() == 2L) {
                return "PROHIBITED: " + remarks;
            } else {
                return "PROHIBIT UNASSIGNED: " + remarks;
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception happens while appending prohibited remarks for action log", e);
            return "--";
        }
    }

    /**
     * Each update also stamps DB_UPDATED_TIME. A DataAccessException is printed and not rethrown,
     * so the remaining chunks still run and callers go on as if the update succeeded.
     */
    private void executeResetPSWStatus(Criteria criteria, int status) {
        UpdateQuery updateQuery = new UpdateQueryImpl("InvSW");
        updateQuery.setCriteria(criteria);
        updateQuery.setUpdateColumn("IS_USAGE_PROHIBITED", status);
        updateQuery.setUpdateColumn("DB_UPDATED_TIME", System.currentTimeMillis());
        try {
            DBHandlerFactoryProvider.getDBHandler().update(updateQuery);
        } catch (DataAccessException e) {
            e.printStackTrace();
        }
    }

    private void deleteChildLicenseDetails(List swList, Long customerID, Long parentSWID, Long previousParentID) {
        String sourceMethod = "deleteChildLicenseDetails";
        try {
            InvSWLicenseHandler swLicenseHandler = new InvSWLicenseHandler();
            new InvUtil();
            SyMLogger.debug(logger, sourceClass, sourceMethod, "Lis will be deleted for the sw list : " + swList);
            // License rows are deleted before the asynchronous task is queued for the same
            // customer. An exception at either step is logged, and the task is not queued if the
            // deletion throws.
            swLicenseHandler.deleteSWLicense(swList, null, customerID, parentSWID, previousParentID);
            Properties props = new Properties();
            props.put("operationType", 6132);
            props.put("customerID", customerID);
            InvUtil.executeAsAsynTask(props);
            SyMLogger.debug(logger, sourceClass, sourceMethod, "Successfully deleted license details");
        } catch (Exception ex) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Exception occurred ", ex);
        }
    }

    /**
     * This collects SOFTWARE_ID from every InvGroupedSW row. It returns an empty list, or the ids
     * read so far, if the read fails.
     */
    public List getGroupSWParentIDs() {
        String sourceMethod = "getGroupSWParentIDs";
        ArrayList parentSWList = new ArrayList();
        try {
            DataObject dobj = DataAccess.get("InvGroupedSW", (Criteria) null);
            Iterator iter = dobj.getRows("InvGroupedSW");
            while (iter.hasNext()) {
                Row row = (Row) iter.next();
                parentSWList.add(row.get("SOFTWARE_ID"));
            }
        } catch (Exception ex) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Exception occurred ", ex);
        }
        return parentSWList;
    }

    /**
     * This fetches every column of the computer, manufacturer, extension and warranty rows for one
     * computer. It returns null if the query fails.
     */
    public DataObject getWarrantyDO(Long resID) {
        String sourceMethod = "getWarrantyDO";
        DataObject dataObject = null;
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("InvComputer"));
            query.addJoin(new Join("InvComputer", "InvManufacturer", new String[]{"MANUFACTURER_ID"}, new String[]{"MANUFACTURER_ID"}, 2));
            query.addJoin(new Join("InvComputer", "InvComputerExtn", new String[]{"COMPUTER_ID"}, new String[]{"COMPUTER_ID"}, 1));
            query.addJoin(new Join("InvComputer", "InvWarrantyInfo", new String[]{"COMPUTER_ID"}, new String[]{"RESOURCE_ID"}, 1));
            Criteria crit = new Criteria(Column.getColumn("InvComputer", "COMPUTER_ID"), resID, 0);
            query.addSelectColumn(Column.getColumn(null, "*"));
            query.setCriteria(crit);
            dataObject = DataAccess.get(query);
            SyMLogger.debug(logger, sourceClass, sourceMethod, "Data Object obtained : " + dataObject);
        } catch (Exception ex) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Exception occurred ", ex);
        }
        return dataObject;
    }

    /**
     * This method will return data object of warranty details for given resource
     * id list
     *
     * @param resID resource id list for which warranty details are required
     * @return data object of warranty details for given resource id list
     */
    public DataObject getWarrantyDO(ArrayList<Long> resID) {
        String sourceMethod = "getWarrantyDO";
        DataObject dataObject = null;
        try {
            // An empty list returns null without running a query, the same as a failed query.
            if (resID.size() > 0) {
                SelectQuery query = new SelectQueryImpl(Table.getTable("InvComputer"));
                query.addJoin(new Join("InvComputer", "InvManufacturer", new String[]{"MANUFACTURER_ID"}, new String[]{"MANUFACTURER_ID"}, 2));
                query.addJoin(new Join("InvComputer", "InvComputerExtn", new String[]{"COMPUTER_ID"}, new String[]{"COMPUTER_ID"}, 1));
                query.addJoin(new Join("InvComputer", "InvWarrantyInfo", new String[]{"COMPUTER_ID"}, new String[]{"RESOURCE_ID"}, 1));
                Criteria crit = new Criteria(Column.getColumn("InvComputer", "COMPUTER_ID"), resID.toArray(), 8);
                // Only the computer and manufacturer columns are selected, so the warranty and
                // extension joins do not add their columns to the result.
                query.addSelectColumn(new Column("InvComputer", "COMPUTER_ID"));
                query.addSelectColumn(new Column("InvComputer", "MANUFACTURER_ID"));
                query.addSelectColumn(new Column("InvManufacturer", "MANUFACTURER_ID"));
                query.addSelectColumn(new Column("InvManufacturer", "MANUFACTURER_NAME"));
                query.setCriteria(crit);
                RelationalAPI.getInstance().getSelectSQL(query);
                dataObject = DataAccess.get(query);
                SyMLogger.debug(logger, sourceClass, sourceMethod, "Data Object obtained : " + dataObject);
            }
        } catch (Exception ex) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Exception occurred ", ex);
        }
        return dataObject;
    }

    /**
     * Method to send prohibited S/W details to creator api
     */
    public void sendProhibitedSWDetails() {
        String sourceMethod = "sendProhobitedSWDetails";
        OutputStream outStream = null;
        try {
            SelectQuery query = new SelectQueryImpl(new Table("InvSW"));
            query.addJoin(new Join("InvSW", "InvManufacturer", new String[]{"MANUFACTURER_ID"}, new String[]{"MANUFACTURER_ID"}, 2));
            query.addJoin(new Join("InvSW", "InvSWSwitches", new String[]{"SOFTWARE_ID"}, new String[]{"SOFTWARE_ID"}, 1));
            query.addJoin(new Join("InvSW", "InvProhibitedSWDetails", new String[]{"SOFTWARE_ID"}, new String[]{"SOFTWARE_ID"}, 1));
            query.addSelectColumn(Column.getColumn("InvSW", "SOFTWARE_ID"));
            query.addSelectColumn(Column.getColumn("InvSW", "SOFTWARE_NAME"));
            query.addSelectColumn(Column.getColumn("InvSW", "SOFTWARE_VERSION"));
            query.addSelectColumn(Column.getColumn("InvSW", "MANUFACTURER_ID"));
            query.addSelectColumn(Column.getColumn("InvSW", "INSTALLED_FORMAT"));
            query.addSelectColumn(Column.getColumn("InvManufacturer", "MANUFACTURER_ID"));
            query.addSelectColumn(Column.getColumn("InvManufacturer", "MANUFACTURER_NAME"));
            query.addSelectColumn(Column.getColumn("InvSWSwitches", "SOFTWARE_ID"));
            query.addSelectColumn(Column.getColumn("InvSWSwitches", "SILENT_SWITCH"));
            query.addSelectColumn(Column.getColumn("InvSWSwitches", "MODE"));
            query.addSelectColumn(Column.getColumn("InvProhibitedSWDetails", "SOFTWARE_ID"));
            Criteria criteria = new Criteria(Column.getColumn("InvSW", "IS_USAGE_PROHIBITED"), new Integer(2), 0);
            // The null check on the joined InvProhibitedSWDetails.SOFTWARE_ID keeps only
            // prohibited software that has no row there yet. Rows are added by
            // updateProhibitedSWMailDetails after a successful post, so software already sent is
            // skipped on later runs, while software from a failed post is picked up again.
            criteria = criteria.and(new Criteria(Column.getColumn("InvProhibitedSWDetails", "SOFTWARE_ID"), null, 0));
            query.setCriteria(criteria);
            DataObject dobj = DataAccess.get(query);
            Iterator iter = dobj.getRows("InvSW");
            ArrayList<String> fieldList = new ArrayList<>();
            fieldList.add("SoftwareName");
            fieldList.add("SoftwareVersion");
            fieldList.add("Manufacturer");
            fieldList.add("InstallerType");
            fieldList.add("SilentSwitch");
            fieldList.add("UninstallMode");
            fieldList.add("METrackingID");
            List<List<Object>> valuesList = new ArrayList<>();
            String meTrackID = METrackParamManager.getMEDCTrackId();
            ArrayList swList = new ArrayList();
            while (iter.hasNext()) {
                List<Object> list = new ArrayList<>();
                Row row = (Row) iter.next();
                Long manufacturerID = (Long) row.get("MANUFACTURER_ID");
                Row manRow = dobj.getRow("InvManufacturer", new Criteria(Column.getColumn("InvManufacturer", "MANUFACTURER_ID"), manufacturerID, 0));
                Long swID = (Long) row.get("SOFTWARE_ID");
                Row swIDRow = dobj.getRow("InvSWSwitches", new Criteria(Column.getColumn("InvSWSwitches", "SOFTWARE_ID"), swID, 0));
                String manufacturerName = String.valueOf(manRow.get("MANUFACTURER_NAME")).trim();
                String swName = String.valueOf(row.get("SOFTWARE_NAME")).trim();
                String swVersion = String.valueOf(row.get("SOFTWARE_VERSION")).trim();
                String installerType = String.valueOf(row.get("INSTALLED_FORMAT")).trim();
                String silentSwitch;
                String silentModeStr;
                // Software with an InvSWSwitches row reports its stored switch. Mode 0 is shown as
                // the pre-filled uninstall command, and any other mode as user specified.
                if (swIDRow != null) {
                    silentSwitch = String.valueOf(swIDRow.get("SILENT_SWITCH")).trim();
                    int silentMode = (int) swIDRow.get("MODE");
                    if (silentMode == 0) {
                        silentModeStr = "Pre-filled Uninstall Command";
                    } else {
                        silentModeStr = "Specified by user";
                    }
                } else {
                    // Without a switch row, only EXE installers are reported as "Not Assigned".
                    // Every other installer type is "Not Applicable", and the mode is left empty.
                    if (!installerType.equalsIgnoreCase("EXE")) {
                        silentSwitch = "Not Applicable";
                    } else {
                        silentSwitch = "Not Assigned";
                    }
                    silentModeStr = "";
                }
                // These values are added in the same order as fieldList, and both lists are passed
                // together to postProhibitedSWDataToCreator. A new field has to be added at the
                // same position in both.
                list.add(swName);
                list.add(swVersion);
                list.add(manufacturerName);
                list.add(installerType);
                list.add(silentSwitch);
                list.add(silentModeStr);
                list.add(meTrackID);
                swList.add(row.get("SOFTWARE_ID"));
                valuesList.add(list);
                // The count is checked right after each add, so every post carries at most 50
                // records. swList is replaced together with valuesList, so each post marks only
                // the ids whose records it sent.
                if ((valuesList.size() % 50) == 0) {
                    postProhibitedSWDataToCreator(valuesList, fieldList, swList);
                    valuesList = new ArrayList<>();
                    swList = new ArrayList();
                }
            }
            SyMLogger.info(logger, sourceClass, sourceMethod, "PSW DETAILS:\n" + valuesList.toString());
            // This final call runs even when the last batch is empty, for example when there are
            // no rows or the row count is a multiple of 50.
            postProhibitedSWDataToCreator(valuesList, fieldList, swList);

        } catch (Exception ex) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Exception Occurred : ", ex);
        } finally {
            try {
                if (outStream != null) {
                    outStream.close();
                }
            } catch (IOException ex) {
                SyMLogger.error(logger, sourceClass, sourceMethod, "Exception while closing stream... ", ex);
            }
        }
    }

    /**
     * Method to send data to creator form invoking the creator API
     *
     * @param valuesList list of values to be posted to creator API.
     * @param fieldList list of fields corresponding to their respective values.
     * @param swList list of SW id's whose details are posted
     */
    private static void postProhibitedSWDataToCreator(List<List<Object>> valuesList, List<String> fieldList, ArrayList swList) {
        String sourceMethod = "postProhibitedSWDataToCreator";

        //creator props
        String formName = "ProhibitedSoftware";
        Map<String, String> apiProps = new HashMap<>();
        apiProps.put("zcOwnerName", "<CREATOR_OWNER_NAME>");
        apiProps.put("appLinkName", "<CREATOR_APP_LINK_NAME>");
        apiProps.put("formLinkName", formName);

        List<JSONObject> formData = new ArrayList<>();
        for (List<Object> list : valuesList) {
            JSONObject formRecord = new JSONObject(CreatorUtil.zipListsToMap(fieldList, list));
            formData.add(formRecord);
        }
        try {
            CreatorUtil creatorUtil = new CreatorUtil();
            creatorUtil.setMultiRecordFormData(formData);
            boolean result = creatorUtil.creatorDataPost(apiProps, 1);
            if (result) {
                SyMLogger.debug(logger, sourceClass, sourceMethod, "Status code obtained is 200.. Modifying Mail status to SENT");
                // Ids are recorded as sent only when the post reports success. On failure nothing
                // is written, so the same software is selected again by sendProhibitedSWDetails.
                InvSWUtils.getInstance().updateProhibitedSWMailDetails(swList);
            } else {
                SyMLogger.debug(logger, sourceClass, sourceMethod, "Error Code obtained while posting data to creator : " + creatorUtil.getReturnCode());
            }
        } catch (Exception e) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Exception occurred : ", e);
        }

    }

    /**
     * Method to update InvProhibitedSWDetails table with SW id's whose mail is
     * already sent
     *
     * @param swList list of SW id's whose mail is already sent
     */
    public void updateProhibitedSWMailDetails(ArrayList swList) {
        String sourceMethod = "updateProhibitedSWMailDetails";
        try {
            // An empty list only logs. Ids are parsed from their string form, so any element whose
            // text is a valid long is accepted.
            if (!swList.isEmpty()) {
                DataObject dobj = new WritableDataObject();
                for (int i = 0; i < swList.size(); i++) {
                    Row row = new Row("InvProhibitedSWDetails");
                    row.set("SOFTWARE_ID", Long.parseLong(swList.get(i).toString()));
                    dobj.addRow(row);
                }
                DataAccess.add(dobj);
            } else {
                SyMLogger.info(logger, sourceClass, sourceMethod, "Data Object obtained is empty..");
            }

        } catch (Exception ex) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Exception occurred ", ex);
        }
    }

    /**
     * Method to send Blockexe details to creator api
     */
    public void sendBlockExeDetails() {
        String sourceMethod = "sendBlockExeDetails";
        OutputStream outStream = null;
        try {
            SelectQuery query = new SelectQueryImpl(new Table("ApplicationDetails"));
            query.addJoin(new Join("ApplicationDetails", "BlockExecutableDetails", new String[]{"APP_ID"}, new String[]{"APP_ID"}, 1));
            // Applications that already have a BlockExecutableDetails row are excluded by
            // requiring its joined APP_ID to be null.
            query.setCriteria(new Criteria(Column.getColumn("BlockExecutableDetails", "APP_ID"), null, 0));
            query.addSelectColumn(Column.getColumn("ApplicationDetails", "APP_ID"));
            query.addSelectColumn(Column.getColumn("ApplicationDetails", "APP_NAME"));
            query.addSelectColumn(Column.getColumn("ApplicationDetails", "APP_VERSION"));
            query.addSelectColumn(Column.getColumn("ApplicationDetails", "BLOCK_METHOD"));
            query.addSelectColumn(Column.getColumn("ApplicationDetails", "MD5_HASH"));
            query.addSelectColumn(Column.getColumn("ApplicationDetails", "SHA256_HASH"));
            query.addSelectColumn(Column.getColumn("ApplicationDetails", "EXEC_NAME"));
            DataObject dobj = DataAccess.get(query);
            Iterator iter = dobj.getRows("ApplicationDetails");
            ArrayList<String> fieldList = new ArrayList<>();
            fieldList.add("ApplicationName");
            fieldList.add("BlockRule");
            fieldList.add("Version");
            fieldList.add("ExecutableName");
            fieldList.add("MD5Hash");
            fieldList.add("SHA256Hash");
            fieldList.add("METrackingID");
            List<List<Object>> valuesList = new ArrayList<>();
            String meTrackID = METrackParamManager.getMEDCTrackId();
            ArrayList appList = new ArrayList();
            while (iter.hasNext()) {
                List<Object> list = new ArrayList<>();
                Row row = (Row) iter.next();
                String appName = String.valueOf(row.get("APP_NAME")).trim();
                int blockRule = (int) row.get("BLOCK_METHOD");
                String appVersion = String.valueOf(row.get("APP_VERSION")).trim();
                String exeName = String.valueOf(row.get("EXEC_NAME")).trim();
                String md5 = "";
                String sha256 = "";
                // A null hash is sent as an empty string, because String.valueOf on null would
                // send the text "null".
                if (row.get("MD5_HASH") != null) {
                    md5 = String.valueOf(row.get("MD5_HASH")).trim();
                }
                if (row.get("SHA256_HASH") != null) {
                    sha256 = String.valueOf(row.get("SHA256_HASH")).trim();
                }
                String blockRuleStr = "";
                // Only 1 and 2 have labels. Any other block method is sent with an empty
                // BlockRule.
                if (blockRule == 1) {
                    blockRuleStr = "Path";
                } else if (blockRule == 2) {
                    blockRuleStr = "Hash";
                }
                // These values are added in the same order as fieldList, for example BlockRule
                // second and Version third. Keep the two lists in step.
                list.add(appName);
                list.add(blockRuleStr);
                list.add(appVersion);
                list.add(exeName);
                list.add(md5);
                list.add(sha256);
                list.add(meTrackID);

                appList.add(row.get("APP_ID"));
                valuesList.add(list);
                if (valuesList.size() % 50 == 0) {
                    postBlockExeDataToCreator(valuesList, fieldList, appList);
                    valuesList = new ArrayList<>();
                    appList = new ArrayList();
                }
            }
            SyMLogger.info(logger, sourceClass, sourceMethod, "Blockexe DETAILS:\n" + valuesList.toString());
            // Unlike the prohibited software path, an empty final batch is not posted.
            if (valuesList.size() > 0) {
                postBlockExeDataToCreator(valuesList, fieldList, appList);
            }

        } catch (Exception ex) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Exception Occurred : ", ex);
        } finally {
            try {
                if (outStream != null) {
                    outStream.close();
                }
            } catch (IOException ex) {
                SyMLogger.error(logger, sourceClass, sourceMethod, "Exception while closing stream... ", ex);
            }
        }
    }

}
