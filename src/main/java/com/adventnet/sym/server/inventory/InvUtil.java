package com.adventnet.sym.server.inventory;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.mesolutions.util.SolutionUtil;
import com.me.dc.common.util.CoreDBUtil;
import com.me.dc.som.core.Computer;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.logger.SyMLogger;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.TreeMap;
import java.util.logging.Logger;
import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.SAXParseException;

/**
 * Helper methods for inventory scans: task bookkeeping, scan failure remarks, inventory XML/JSON
 * conversion and uninstall remarks. Most methods log failures and return instead of throwing.
 */
public class InvUtil {

    private static Logger logger = Logger.getLogger("InventoryLog");

    private static String sourceClass = "InvUtil";

    private static final String INV_WMI_CLASS_VERSION = "INV_WMI_CLASS_VERSION";

    /**
     * Creates a row in the TaskDetails table with the task details/state
     *
     * @return Long taskId
     */
    public Long addInvScanTask(Row taskRow) {
        // Returns the TASK_ID read from taskRow after the add, or null when the add fails.
        // Failures are only logged.
        String sourceMethod = "addInvScanTask";
        DataObject dobj = null;
        try {
            dobj = SyMUtil.getPersistence().constructDataObject();
            dobj.addRow(taskRow);
            SyMLogger.debug(logger, sourceClass, sourceMethod, "DataObject in InvUtil : {0}", new Object[]{dobj});
            synchronized (dobj) {
                SyMUtil.getPersistence().add(dobj);
            }
            return (Long) taskRow.get("TASK_ID");
        } catch (DataAccessException ex) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Caught exception while retrieving Inventory population status : ", ex);
        } catch (Exception ex) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Caught exception while retrieving Inventory population status : ", ex);
        }
        return null;
    }

    /**
     * Marks the task as completed after the completion of the population.
     *
     * @param taskID Task id of the TaskDetails row.
     */
    public void updateInvScanTask(Long taskID) {
        String sourceMethod = "updateInvScanTask";
        DataObject dobj;
        try {
            Column col = Column.getColumn("TaskDetails", "TASK_ID");
            Criteria cri = new Criteria(col, taskID, 0);
            dobj = SyMUtil.getPersistence().get("TaskDetails", cri);
            SyMLogger.debug(logger, sourceClass, sourceMethod, "DataObject in InvUtil : {0}", new Object[]{dobj});
            // When no TaskDetails row has this id, nothing is changed. Otherwise the first row is
            // stamped COMPLETED with the current time.
            if (!dobj.isEmpty()) {
                Row row = dobj.getRow("TaskDetails");
                row.set("COMPLETIONTIME", System.currentTimeMillis());
                row.set("STATUS", "COMPLETED");
                dobj.updateRow(row);
                SyMUtil.getPersistence().update(dobj);
            }
        } catch (DataAccessException ex) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Caught exception while retrieving Inventory population status : ", ex);
        } catch (Exception ex) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Caught exception while retrieving Inventory population status : ", ex);
        }
    }

    /**
     * Marks the matching InvClientScanStatus rows as failed (interrupted)
     * and updates the failure count of each resource.
     *
     * @param scanStatusCrit Criteria selecting the scan status rows
     */
    public static void updateScanStatusToFail(Criteria scanStatusCrit) {
        String sourceMethod = "updateScanStatusToFail";
        DataObject dobj;
        try {
            dobj = SyMUtil.getPersistence().get("InvClientScanStatus", scanStatusCrit);
            SyMLogger.debug(logger, sourceClass, sourceMethod, "DataObject in InvUtil : {0}", new Object[]{dobj});
            if (!dobj.isEmpty()) {
                // Each row is first marked failed with the interrupted remark, and the resource's
                // failure count is updated at once. All rows are written in the single update
                // below, so if that update throws, the failure counts have already been changed.
                Iterator rowIterator = dobj.getRows("InvClientScanStatus");
                while (rowIterator.hasNext()) {
                    Row row = (Row) rowIterator.next();
                    // RESOURCE_ID is read through toString(), so a row with a null RESOURCE_ID
                    // throws and stops the loop. The error is logged and no rows are written.
                    Long resourceId = Long.parseLong(row.get("RESOURCE_ID").toString());
                    row.set("SCAN_STATUS", new Integer(0));
                    row.set("REMARKS", "dc.wc.inv.common.SCAN_FAILED_INTERRUPTED");
                    row.set("DB_UPDATED_TIME", System.currentTimeMillis());
                    InvPostPopulationHandler.updateAuditCountforFailure(resourceId);//To update failure count the resourceID has to be passed
                    dobj.updateRow(row);
                }
                SyMUtil.getPersistence().update(dobj);
            }
        } catch (DataAccessException ex) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Caught exception while retrieving Inventory population status : ", ex);
        } catch (Exception ex) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Caught exception while retrieving Inventory population status : ", ex);
        }
    }

    public static boolean isFirstInventoryScan() throws DataAccessException, Exception {
        String sourceMethod = "isFirstInventoryScan";
        Column col = Column.getColumn("TaskDetails", "TASKNAME");
        // Matches TaskDetails rows whose TASKNAME fits the pattern "*inventory*". The result is
        // the negation of what checkNoOfTableRows reports for those rows.
        Criteria crit = new Criteria(Column.getColumn("TaskDetails", "TASKNAME"), new String("*inventory*"), 2);
        return !CoreDBUtil.checkNoOfTableRows("TaskDetails", crit, col, 2);
    }

    /**
     * Stores the error remarks of a failed inventory scan for a resource.
     * If the given resource ID is null it is looked up from the computer details,
     * otherwise it is used directly for populateErrorRemarks().
     *
     * @param computer computer name
     * @param domain domain name
     * @param errorMessage error message
     * @param errorCode error code for the error
     */
    public void populateInvErrorCode(String computer, String domain, String errorMessage, String remarksEn, String errorCode, Long customerId, Long resID, String uniqueValue, TreeMap errMap) {
        String sourceMethod = "populateLockError";
        try {
            Computer computerObj;
            Long resid = null;
            // A given resID is used as is. Otherwise the resource is looked up from the computer
            // details, with OS_PLATFORM taken from errMap when present. errMap must then be
            // non-null, and a non-numeric OS_PLATFORM throws NumberFormatException, which is not
            // caught here.
            if (resID != null) {
                resid = resID;
            } else {
                Integer osPlatForm = null;
                if (errMap.containsKey("OS_PLATFORM")) {
                    osPlatForm = Integer.parseInt(errMap.get("OS_PLATFORM").toString());
                }
                computerObj = new Computer(computer, domain, customerId, uniqueValue, osPlatForm);
                resid = getClientComputerResID(computerObj);
            }
            populateErrorRemarks(resid, errorMessage, remarksEn);
            // Only error codes 2004 and 2008 are stored as scan-failed codes. Any other code, or
            // null, only records the remarks.
            if (errorCode != null && errorCode.equalsIgnoreCase("2004")) {
                InvDBUtil.updateScanFailedErrorCode(resid, new Integer(2004));
            } else if (errorCode != null && errorCode.equalsIgnoreCase("2008")) {
                InvDBUtil.updateScanFailedErrorCode(resid, new Integer(2008));
            }
            boolean bServiceDeskEnabled = SolutionUtil.getInstance().isIntegrationMode();
            boolean bAssetExplorerEnabled = SolutionUtil.getInstance().isAEIntegrationMode();
            // The scan status is posted only when either integration mode is on. AUDIT_ID defaults
            // to "0" and must be a numeric String, or the cast or parseLong throws past the
            // SyMException handler.
            if (bServiceDeskEnabled || bAssetExplorerEnabled) {
                String auditID = "0";
                if (errMap.containsKey("AUDIT_ID")) {
                    auditID = (String) errMap.get("AUDIT_ID");
                }
                ArrayList<Long> resids = new ArrayList<Long>();
                resids.add(resid);
                SDPInvDataPost.getInstance().postInvScanStatustoSDP(resids, Long.parseLong(auditID), errorMessage,errorCode);
            }
        } catch (SyMException ex) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "SyMException while error message for : " + computer + "; " + domain, ex);
        }
    }

    public void populateInvDataAndNotify(String computer, String domain, String strXml) {
        String sourceMethod = "populateLockError";
        DataObject invDataDO = null;
        try {
            // Parsing is tried at most twice: once as received, then once after control chars are
            // stripped. A second SAXParseException reaches the outer catch, is only logged, and
            // nothing is populated.
            try {
                invDataDO = convertInventoryXMLtoDataObject(strXml);
            } catch (SAXParseException ex) {
                SyMLogger.warning(logger, sourceClass, sourceMethod, "SAX Parse Exception occured. So gonna remove non-printable chars.");
                String strTemp = removeNonPrintableChar(strXml);
                invDataDO = convertInventoryXMLtoDataObject(strTemp);
            }
            InvDataPopulator.populateInventoryDetails(invDataDO, true);
        } catch (Exception ex) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "SyMException while error message for : " + computer + "; " + domain, ex);
        }
    }

    /**
     *
     * @param strReceivedXML - Inventory XML with non-printable characters
     * @return - Inventory XML without Non-printable character
     * @throws java.lang.Exception
     */
    public static String removeNonPrintableChar(String strReceivedXML) throws Exception {
        String sourceMethod = "removeNonPrintableChar";
        SyMLogger.debug(logger, sourceClass, sourceMethod, "Entered the function!!");
        // A null input throws NullPointerException here, before the try block, so that path is
        // neither logged nor wrapped.
        SyMLogger.info(logger, sourceClass, sourceMethod, "Received inventory XML with size : " + strReceivedXML.length());
        Long start = System.currentTimeMillis();
        StringBuilder builder = null;
        try {
            int size = strReceivedXML.length();
            builder = new StringBuilder(size);
            char c;
            final int UPPERLIMIT = 0x001F;

            for (int i = 0; i < size; i++) {
                c = strReceivedXML.charAt(i);
                int charCode = (int) c;
                // Drops every char with code 0x1F or below, which includes tab, LF and CR as well
                // as other control chars. Also drops 127 and 65535 and keeps everything else,
                // including non-ASCII text. Example: "a\tb" + (char)127 + "c" becomes "abc", and
                // "" gives "".
                if (charCode > UPPERLIMIT && charCode != 127 && charCode != 65535) {
                    builder.append(c);
                }
            }
            SyMLogger.info(logger, sourceClass, sourceMethod, "Completed in : " + (System.currentTimeMillis() - start));
            SyMLogger.debug(logger, sourceClass, sourceMethod, "Inventory XML after removal of Non-Printable characters: " + builder);
            SyMLogger.debug(logger, sourceClass, sourceMethod, "Entered the function!!");
            return builder.toString();
        } catch (Exception ex) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Exception while removing non-printable characters from XML.", ex);
            throw ex;
        }
    }

    /**
     * It will convert InventoryData into DataObject.
     *
     * @param strXML inventory XML
     */
    public static DataObject convertInventoryXMLtoDataObject(String strXML) throws Exception {
        String sourceMethod = "convertInventoryXMLtoDataObject";
        SyMLogger.debug(logger, sourceClass, sourceMethod, "Entered the function!!");
        try {
            // getBytes() with no charset encodes with the platform default charset, so non-ASCII
            // content depends on the JVM's default encoding.
            DataObject doXML = SyMUtil.convertXMLToDO(strXML.getBytes());
            SyMLogger.debug(logger, sourceClass, sourceMethod, "Successfully converted the Xml to DataObject.");
            return doXML;

        } catch (Exception exp) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Exception while converting StringReader to InputSource. ", exp);
            throw exp;
        }
    }

    /**
     * It will convert InventoryData into JSONObject.
     *
     * @param strXML inventory data as a JSON string
     */
    public static JSONObject convertInventoryStringToJSONObject(String strXML) throws Exception {
        String sourceMethod = "convertInventoryStringToJSONObject";
        SyMLogger.debug(logger, sourceClass, sourceMethod, "Entered the function!!");
        JSONObject inventoryData = null;

        try {
            // A null input is rejected with a plain Exception. Malformed JSON surfaces as
            // JSONException, which is logged as a warning and rethrown unchanged.
            if (strXML == null) {
                SyMLogger.warning(logger, sourceClass, sourceMethod, "Converted InventoryData is null!!");
                throw new Exception("Converted InputSource is null!!");
            }
            inventoryData = new JSONObject(strXML);
            SyMLogger.debug(logger, sourceClass, sourceMethod, "Successfully converted the InventoryData to JSONObject.");
            SyMLogger.debug(logger, sourceClass, sourceMethod, "Leaving the function!!");
            return inventoryData;
        } catch (JSONException exp) {
            SyMLogger.warning(logger, sourceClass, sourceMethod, "JSONException while converting data to JSONObject.");
            throw exp;
        } catch (Exception exp) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Exception while converting data to JSONObject. ", exp);
            throw exp;
        }
    }

    public Long getResourceID(String strComputer, String strDomain) throws SyMException {
        try {
            String sourceMethod = "getClientComputerResID";
            SyMLogger.info(logger, sourceClass, sourceMethod, "Computer Name : " + strComputer);
            SyMLogger.info(logger, sourceClass, sourceMethod, "Domain Name   : " + strDomain);
            Column col1 = Column.getColumn("Resource", "DOMAIN_NETBIOS_NAME");
            Column col2 = Column.getColumn("Resource", "RESOURCE_TYPE");
            Column col3 = Column.getColumn("ManagedComputer", "FULL_NAME");
            // Matches on domain, full computer name and resource type 1, through the Resource to
            // ManagedComputer join on RESOURCE_ID.
            Criteria cri1 = new Criteria(col1, strDomain, 0, false);
            Criteria cri2 = new Criteria(col2, new Integer("1"), 0);//Resource type

            Criteria cri3 = new Criteria(col3, strComputer, 0, false);
            cri1 = cri1.and(cri2);
            cri1 = cri1.and(cri3);
            Join join = new Join(new Table("Resource"), new Table("ManagedComputer"), new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2);
            SelectQuery query = new SelectQueryImpl(Table.getTable("Resource"));
            query.addSelectColumn(Column.getColumn(null, "*"));
            query.setCriteria(cri1);
            query.addJoin(join);
            SyMLogger.debug(logger, sourceClass, sourceMethod, "Query : {0}", new Object[]{query});
            DataObject adresDO = SyMUtil.getPersistence().get(query);
            RelationalAPI.getInstance().getSelectSQL(query);
            // No match is turned into an exception. This and every other failure reach the caller
            // as SyMException 1001, and when several rows match, the first Resource row is
            // returned.
            if (adresDO.isEmpty()) {
                throw new Exception("Resource table is empty for Computer : " + strComputer + " Domain : " + strDomain);
            }
            SyMLogger.debug(logger, sourceClass, sourceMethod, "Resource dataobject : {0}", new Object[]{adresDO});
            Row row = adresDO.getFirstRow("Resource");
            return (Long) row.get("RESOURCE_ID");
        } catch (Exception ex) {
            throw new SyMException(1001, ex);
        }
    }

    /**
     * Keeps one InvClientScanStatus row per resource: it is created when missing and updated
     * otherwise, with SCAN_STATUS 0 and the parsed remark key. REMARKS_EN is derived from the same
     * key.
     */
    private void populateErrorRemarks(Long resid, String strRemarks, String remarksEn) throws SyMException {
        try {
            String sourceMethod = "populateErrorRemarks";
            Column col = Column.getColumn("InvClientScanStatus", "RESOURCE_ID");
            Criteria cri = new Criteria(col, resid, 0);
            SelectQuery query = new SelectQueryImpl(Table.getTable("InvClientScanStatus"));
            query.addSelectColumn(Column.getColumn(null, "*"));
            query.setCriteria(cri);
            SyMLogger.debug(logger, sourceClass, sourceMethod, "Query : " + query);
            DataObject dobj;
            Row row = null;
            dobj = SyMUtil.getPersistence().get(query);

            // parseI18NString splits the remarks string; only its first element is stored in this
            // table.
            String[] remarks = com.me.devicemanagement.framework.server.util.I18NUtil.parseI18NString(strRemarks);
            if (dobj.isEmpty()) {
                row = new Row("InvClientScanStatus");
                row.set("RESOURCE_ID", new Long(resid));
                row.set("SCAN_STATUS", new Integer(0));
                row.set("REMARKS", remarks[0]);
                row.set("REMARKS_EN", com.me.devicemanagement.framework.server.util.I18NUtil.transformRemarksInEnglish(remarks[0], null));
                row.set("PROCESS_END_TIME", System.currentTimeMillis());
                row.set("DB_UPDATED_TIME", System.currentTimeMillis());
                dobj.addRow(row);

            } else {
                row = dobj.getRow("InvClientScanStatus");
                row.set("SCAN_STATUS", new Integer(0));
                row.set("REMARKS", remarks[0]);
                row.set("REMARKS_EN", com.me.devicemanagement.framework.server.util.I18NUtil.transformRemarksInEnglish(remarks[0], null));
                row.set("PROCESS_END_TIME", System.currentTimeMillis());
                row.set("DB_UPDATED_TIME", System.currentTimeMillis());
                dobj.updateRow(row);
            }

            // Called before the scan status row is written, so it runs even if the update below
            // fails.
            InvDataPopulator.setSystemParamsEntry();

            SyMLogger.debug(logger, sourceClass, sourceMethod, "Scan Status DO : " + dobj);
            // The same update call writes the DataObject in both branches. Any failure is wrapped
            // as SyMException 1001.
            SyMUtil.getPersistence().update(dobj);
        } catch (Exception ex) {
            throw new SyMException(1001, ex);
        }
    }

    /**
     * Only adds the row to the caller's DataObject; nothing is persisted here. On failure the row
     * is left out and the error is only logged.
     */
    public void addAgentParamRow(DataObject dataObject, String paramName, String paramValue) {
        Row row = new Row("AgentParams");
        row.set("PARAM_NAME", paramName);
        row.set("PARAM_VALUE", paramValue);
        try {
            dataObject.addRow(row);
        } catch (DataAccessException e) {
            SyMLogger.error(logger, sourceClass, "addAgentParamRow", "Exception while adding agent params row", e);
        }
    }

    public void populateUninstallSWRemarks(DataObject updateDO) {
        String sourceMethod = "populateUninstallSWRemarks";
        try {
            int status = 0;
            // All five AgentParams entries must be present. A missing one throws
            // NullPointerException, which is caught below, so nothing is written and the uninstall
            // count is not updated.
            String computer = updateDO.getRow("AgentParams", new Criteria(Column.getColumn("AgentParams", "PARAM_NAME"), "COMPUTER_NAME", 0)).get("PARAM_VALUE").toString();
            String domain = updateDO.getRow("AgentParams", new Criteria(Column.getColumn("AgentParams", "PARAM_NAME"), "DOMAIN_NETBIOS_NAME", 0)).get("PARAM_VALUE").toString();
            String swName = updateDO.getRow("AgentParams", new Criteria(Column.getColumn("AgentParams", "PARAM_NAME"), "SOFTWARE_NAME", 0)).get("PARAM_VALUE").toString();
            String swVersion = updateDO.getRow("AgentParams", new Criteria(Column.getColumn("AgentParams", "PARAM_NAME"), "SOFTWARE_VERSION", 0)).get("PARAM_VALUE").toString();
            String swUninstalled = updateDO.getRow("AgentParams", new Criteria(Column.getColumn("AgentParams", "PARAM_NAME"), "IS_UNINSTALLED", 0)).get("PARAM_VALUE").toString();
            boolean isSWUninstalled = Boolean.FALSE;
            // UNINSTALLATION_STATUS is 1 only when IS_UNINSTALLED is "true" in any case, and 0
            // otherwise.
            if ("true".equalsIgnoreCase(swUninstalled)) {
                isSWUninstalled = Boolean.TRUE;
                status = 1;
            }
            Long resID = getResourceID(computer, domain);
            Hashtable agentParams = getAgentParamsHash(updateDO);
            String[] remark = com.me.devicemanagement.framework.server.util.I18NUtil.parseI18NString(agentParams.get("REMARKS").toString());
            String remarkss = remark[0];
            if (remark.length > 1) {
                remarkss += "@@@" + remark[1];
            }

            Row row = InvDBUtil.getSWRow(swName, swVersion);
            // When the software is unknown, no remarks row is written, but the uninstall count is
            // still updated below.
            if (row != null) {
                Long swID = (Long) row.get("SOFTWARE_ID");

                Column col1 = Column.getColumn("UninstallSWRemarks", "COMPUTER_ID");
                Criteria crit1 = new Criteria(col1, resID, 0);
                Column col2 = Column.getColumn("UninstallSWRemarks", "SOFTWARE_ID");
                Criteria crit2 = new Criteria(col2, swID, 0);
                crit1 = crit1.and(crit2);

                DataObject dobj = SyMUtil.getPersistence().get("UninstallSWRemarks", crit1);
                // At most one remarks row is kept per computer and software pair: it is updated if
                // found, otherwise added.
                Row remarksRow = dobj.getRow("UninstallSWRemarks", crit1);

                if (remarksRow != null) {
                    remarksRow.set("TIMESTAMP", System.currentTimeMillis()); // No I18N
                    String[] remarks = com.me.devicemanagement.framework.server.util.I18NUtil.parseI18NString(agentParams.get("REMARKS").toString());
                    remarksRow.set("REMARKS", remarks[0]); // No I18N
                    // REMARKS_ARGS is set only when the parsed remarks carry a second part. On an
                    // existing row, earlier args are left untouched.
                    if (remarks.length > 1) {
                        remarksRow.set("REMARKS_ARGS", remarks[1]); // No I18N
                    }
                    remarksRow.set("REMARKS_EN", com.me.devicemanagement.framework.server.util.I18NUtil.transformRemarksInEnglish(remarks[0], null)); // No I18N
                    remarksRow.set("UNINSTALLATION_STATUS", Integer.valueOf(status));
                    dobj.updateRow(remarksRow);
                    SyMUtil.getPersistence().update(dobj);
                } else {
                    remarksRow = new Row("UninstallSWRemarks");
                    remarksRow.set("SOFTWARE_ID", swID);
                    remarksRow.set("COMPUTER_ID", resID);
                    remarksRow.set("TIMESTAMP", System.currentTimeMillis()); // No I18N
                    String[] remarks = com.me.devicemanagement.framework.server.util.I18NUtil.parseI18NString(agentParams.get("REMARKS").toString());
                    remarksRow.set("REMARKS", remarks[0]); // No I18N
                    if (remarks.length > 1) {
                        remarksRow.set("REMARKS_ARGS", remarks[1]); // No I18N
                    }
                    remarksRow.set("REMARKS_EN", com.me.devicemanagement.framework.server.util.I18NUtil.transformRemarksInEnglish(remarks[0], null)); // No I18N
                    remarksRow.set("UNINSTALLATION_STATUS", Integer.valueOf(status));
                    dobj.addRow(remarksRow);
                    SyMUtil.getPersistence().add(dobj);
                }

            }

            updateUninstallSWCount(resID);

        } catch (Exception ex) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Exception while populating uninstall sw message for : ", ex);
        }
    }

}
