/*
 * Helpers for the inventory module. They record scan tasks and scan failures, turn agent XML or
 * JSON payloads into DataObjects and JSON, and resolve computer resource IDs, registering a
 * computer as managed when needed. They also build technician- and customer-scoped queries,
 * maintain alert, metering and cleanup tables, copy default configuration files into client data,
 * and fill servlet request attributes for modern management. Many methods open their own
 * persistence or RelationalAPI access, log failures to the "InventoryLog" logger and return null,
 * false, zero or an empty collection instead of throwing. The only shared state is that logger and
 * the class label used in log calls.
 */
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
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.sym.server.admin.SoMComputerUtil;
import com.adventnet.sym.server.admin.SoMHandler;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.eventlog.DCEventLogUtil;
import com.me.devicemanagement.framework.server.eventlog.EventConstant;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.DMSecurityUtil;
import com.me.devicemanagement.framework.utils.XMLUtils;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import com.adventnet.persistence.DataAccess;
import com.adventnet.sym.server.admin.SoMUtil;
import com.adventnet.sym.server.deploy.DCMetaDataUtil;
import com.adventnet.sym.webclient.message.MessageProvider;
import com.me.dc.server.factory.SoMApiFactoryProvider;
import com.me.dc.som.core.DcMetaDataObject;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.mailmanager.MailDetails;
import java.io.File;
import java.io.FileReader;
import java.io.LineNumberReader;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.logging.Level;
import com.adventnet.sym.server.util.SoMAgentSettingsUtil;
import java.util.LinkedHashSet;
import java.util.Set;
import com.adventnet.i18n.I18N;
import com.adventnet.sym.server.config.ConfigHandler;
import com.me.dc.server.factory.DCApiFactoryProvider;
import com.me.devicemanagement.framework.server.authentication.UserMgmtUtil;
import com.me.devicemanagement.framework.server.license.LicenseProvider;
import com.me.devicemanagement.framework.webclient.customer.MSPWebClientUtil;
import java.util.LinkedHashMap;
import java.util.Map;
import javax.servlet.http.HttpServletRequest;
import org.json.JSONArray;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.persistence.WritableDataObject;
import java.io.IOException;
import org.apache.commons.io.FileUtils;
import com.me.devicemanagement.framework.server.util.DBUtil;
import java.util.HashSet;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.sym.server.inventory.alerts.InvAlertsUtil;
import java.sql.PreparedStatement;
import com.adventnet.sym.server.util.RemoteResourceUtil;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.inventory.api.authorization.CGFeatureLevelSetting;
import com.me.dc.uac.api.v1.model.DCUser;
import com.me.devicemanagement.framework.server.customgroup.CustomGroupUtil;
import com.me.ems.framework.common.api.utils.APIException;
import java.util.Arrays;
import java.util.function.Supplier;
import javax.ws.rs.WebApplicationException;
import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

/**
 * All fields are static and there is no instance state, so a new InvUtil() is enough to reach the
 * instance methods; no instance needs to be shared between callers.
 */
public class InvUtil {

    /**
     * Shared by the methods of this class; the static block near the end of the class assigns the
     * same named logger to it again at class load.
     */
    private static Logger logger = Logger.getLogger("InventoryLog");

    /**
     * Class label passed to the SyMLogger calls together with a per-method sourceMethod string, so
     * log lines can be traced back to this helper.
     */
    private static String sourceClass = "InvUtil";

    /**
     * Holds the parameter name under which the stored WMI class version is kept;
     * regenrateInvWMIClassesXML reads and writes the same literal text through InvDBUtil.
     */
    private static final String INV_WMI_CLASS_VERSION = "INV_WMI_CLASS_VERSION";

    /**
     * Creates a row in the TaskDetails table with the task details/state
     *
     * @return Long taskId
     */
    public Long addInvScanTask(Row taskRow) {
        // The caller supplies a fully built TaskDetails row, and TASK_ID is read from that same
        // row only after add() returns. Any exception, whether from the database layer or
        // elsewhere, is logged and turns into a null return, so callers must null-check the result
        // before passing it on to updateInvScanTask.
        String sourceMethod = "addInvScanTask";
        DataObject dobj = null;
        try {
            // A fresh DataObject is built on every call and holds only the caller's row, so each
            // call inserts exactly one TaskDetails row.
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
        // Looks up the TaskDetails row by TASK_ID, stamps COMPLETIONTIME with the current epoch
        // millis, sets STATUS to COMPLETED and writes the DataObject back. An unknown id yields an
        // empty DataObject, and nothing is written. Failures are logged and never reach the
        // caller.
        String sourceMethod = "updateInvScanTask";
        DataObject dobj;
        try {
            Column col = Column.getColumn("TaskDetails", "TASK_ID");
            Criteria cri = new Criteria(col, taskID, 0);
            dobj = SyMUtil.getPersistence().get("TaskDetails", cri);
            SyMLogger.debug(logger, sourceClass, sourceMethod, "DataObject in InvUtil : {0}", new Object[]{dobj});
            if (!dobj.isEmpty()) {
                // getRow returns the first TaskDetails row in the fetched DataObject, which is the
                // only one the TASK_ID lookup is built to return.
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
        // Every row matched by the caller's criteria is changed in memory first. All of them are
        // persisted by a single update() after the loop, so an exception inside the loop leaves
        // the InvClientScanStatus table as it was. Each row gets SCAN_STATUS 0, the
        // interrupted-scan remark key and the current time.
        String sourceMethod = "updateScanStatusToFail";
        DataObject dobj;
        try {
            dobj = SyMUtil.getPersistence().get("InvClientScanStatus", scanStatusCrit);
            SyMLogger.debug(logger, sourceClass, sourceMethod, "DataObject in InvUtil : {0}", new Object[]{dobj});
            if (!dobj.isEmpty()) {
                Iterator rowIterator = dobj.getRows("InvClientScanStatus");
                while (rowIterator.hasNext()) {
                    Row row = (Row) rowIterator.next();
                    // Parsing through toString accepts any numeric column type whose text is a
                    // plain long value.
                    Long resourceId = Long.parseLong(row.get("RESOURCE_ID").toString());
                    row.set("SCAN_STATUS", new Integer(0));
                    row.set("REMARKS", "dc.wc.inv.common.SCAN_FAILED_INTERRUPTED");
                    row.set("DB_UPDATED_TIME", System.currentTimeMillis());
                    // Runs once per row, before the batched update below is issued, so the failure
                    // count is raised even for rows that are later written in the same batch.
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

    /**
     * Builds a TASKNAME criterion against the pattern "*inventory*" with comparator 2. The result
     * is the negation of CoreDBUtil.checkNoOfTableRows for TaskDetails, called with 2 as its last
     * argument. Both declared exceptions propagate to the caller unchanged.
     */
    public static boolean isFirstInventoryScan() throws DataAccessException, Exception {
        String sourceMethod = "isFirstInventoryScan";
        Column col = Column.getColumn("TaskDetails", "TASKNAME");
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
        // A non-null resID is used as given. Otherwise the computer is resolved through
        // getClientComputerResID, which may register it as a managed computer. errMap must be
        // non-null on that path and whenever an integration mode is on. Only SyMException is
        // caught, so runtime failures such as a non-numeric AUDIT_ID reach the caller.
        String sourceMethod = "populateLockError";
        try {
            Computer computerObj;
            Long resid = null;
            if (resID != null) {
                resid = resID;
            } else {
                Integer osPlatForm = null;
                // OS_PLATFORM may be stored as any type; its text is parsed, so a value of "1"
                // becomes Integer 1, while a missing key leaves the platform null for the Computer
                // constructor.
                if (errMap.containsKey("OS_PLATFORM")) {
                    osPlatForm = Integer.parseInt(errMap.get("OS_PLATFORM").toString());
                }
                computerObj = new Computer(computer, domain, customerId, uniqueValue, osPlatForm);
                resid = getClientComputerResID(computerObj);
            }
            // Writes SCAN_STATUS 0 and the parsed remark into InvClientScanStatus, creating the
            // row for the resource if none exists yet.
            populateErrorRemarks(resid, errorMessage, remarksEn);
            // Only codes 2004 and 2008 are recorded as a scan-failed code. The comparison ignores
            // case, and a null or any other code skips this step entirely.
            if (errorCode != null && errorCode.equalsIgnoreCase("2004")) {
                InvDBUtil.updateScanFailedErrorCode(resid, new Integer(2004));
            } else if (errorCode != null && errorCode.equalsIgnoreCase("2008")) {
                InvDBUtil.updateScanFailedErrorCode(resid, new Integer(2008));
            }
            boolean bServiceDeskEnabled = SolutionUtil.getInstance().isIntegrationMode();
            boolean bAssetExplorerEnabled = SolutionUtil.getInstance().isAEIntegrationMode();
            // The status is posted when either integration mode reports enabled. The audit id
            // defaults to "0" without an AUDIT_ID key and is cast to String, so errMap must hold
            // it as text; Long.parseLong then converts it.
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

    /**
     * Converts the XML to a DataObject and retries once, after stripping control characters, when
     * the first parse throws SAXParseException. The result goes to
     * InvDataPopulator.populateInventoryDetails with true. A second parse failure or any
     * population error is logged together with the computer and domain and is not rethrown.
     */
    public void populateInvDataAndNotify(String computer, String domain, String strXml) {
        String sourceMethod = "populateLockError";
        DataObject invDataDO = null;
        try {
            try {
                invDataDO = convertInventoryXMLtoDataObject(strXml);
            } catch (SAXParseException ex) {
                SyMLogger.warning(logger, sourceClass, sourceMethod, "SAX Parse Exception occured. So gonna remove non-printable chars.");
                // The cleaned copy is used only for the retry; the original strXml is left as it
                // was.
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
        // Walks the string once and keeps only characters whose code is above 0x1F and is neither
        // 127 nor 65535, so tab, newline and carriage return are dropped with the other control
        // characters. For example "a\tb" followed by character 127 becomes "ab". A null input
        // throws NullPointerException from the length() call in the log line, before the try
        // block.
        String sourceMethod = "removeNonPrintableChar";
        SyMLogger.debug(logger, sourceClass, sourceMethod, "Entered the function!!");
        SyMLogger.info(logger, sourceClass, sourceMethod, "Received inventory XML with size : " + strReceivedXML.length());
        Long start = System.currentTimeMillis();
        StringBuilder builder = null;
        try {
            int size = strReceivedXML.length();
            builder = new StringBuilder(size);
            char c;
            // 0x1F is 31, the top of the ASCII control range; any character at or below it is
            // discarded.
            final int UPPERLIMIT = 0x001F;

            for (int i = 0; i < size; i++) {
                c = strReceivedXML.charAt(i);
                int charCode = (int) c;
                // The test is per UTF-16 char, so the two halves of a surrogate pair both lie
                // above the limit and are kept, leaving characters outside the basic plane intact.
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
        // String.getBytes() uses the JVM default charset, so the bytes handed to
        // SyMUtil.convertXMLToDO follow that platform setting. Every failure is logged and
        // rethrown unchanged, which lets populateInvDataAndNotify catch SAXParseException
        // specifically and retry with cleaned text.
        String sourceMethod = "convertInventoryXMLtoDataObject";
        SyMLogger.debug(logger, sourceClass, sourceMethod, "Entered the function!!");
        try {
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
        // A null input is rejected with a plain Exception before parsing. A JSONException from
        // malformed text is logged as a warning and rethrown. Any other exception is logged as an
        // error and rethrown, so the caller always sees the original exception object.
        String sourceMethod = "convertInventoryStringToJSONObject";
        SyMLogger.debug(logger, sourceClass, sourceMethod, "Entered the function!!");
        JSONObject inventoryData = null;

        try {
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

    /**
     * Finds Resource rows by DOMAIN_NETBIOS_NAME, RESOURCE_TYPE 1 and ManagedComputer.FULL_NAME,
     * joined on RESOURCE_ID. It returns the RESOURCE_ID of the first match. Both string criteria
     * pass false as the fourth Criteria argument. No match, like every other failure, surfaces as
     * SyMException 1001 wrapping the cause.
     */
    public Long getResourceID(String strComputer, String strDomain) throws SyMException {
        try {
            String sourceMethod = "getClientComputerResID";
            SyMLogger.info(logger, sourceClass, sourceMethod, "Computer Name : " + strComputer);
            SyMLogger.info(logger, sourceClass, sourceMethod, "Domain Name   : " + strDomain);
            Column col1 = Column.getColumn("Resource", "DOMAIN_NETBIOS_NAME");
            Column col2 = Column.getColumn("Resource", "RESOURCE_TYPE");
            Column col3 = Column.getColumn("ManagedComputer", "FULL_NAME");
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
            // An empty result is turned into an exception here, so callers get SyMException 1001
            // rather than a null id when the computer is unknown.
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
     * Upserts the InvClientScanStatus row for the resource. It stores SCAN_STATUS 0, the first
     * part of the parsed i18n remark as REMARKS, its English rendering as REMARKS_EN, and the
     * current time as both PROCESS_END_TIME and DB_UPDATED_TIME. Any failure is wrapped in
     * SyMException 1001.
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

            // parseI18NString splits the remark; only element 0 is stored by this method, so any
            // arguments in later elements are not written to the scan status row.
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

            // Runs after the row is prepared but before the write below, so it runs even though
            // the row itself may still fail to persist.
            InvDataPopulator.setSystemParamsEntry();

            SyMLogger.debug(logger, sourceClass, sourceMethod, "Scan Status DO : " + dobj);
            SyMUtil.getPersistence().update(dobj);
        } catch (Exception ex) {
            throw new SyMException(1001, ex);
        }
    }

    /**
     * Appends a PARAM_NAME/PARAM_VALUE row to the caller's DataObject without persisting anything.
     * Duplicate names are not checked, and a failure to add the row is only logged.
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

    /**
     * Reads COMPUTER_NAME, DOMAIN_NETBIOS_NAME, SOFTWARE_NAME, SOFTWARE_VERSION and IS_UNINSTALLED
     * from the AgentParams rows in updateDO. If any of them is absent, the chained get fails and
     * the exception is logged, so nothing is stored. It then resolves the resource, upserts the
     * UninstallSWRemarks row for that computer and software, and recomputes the summary count.
     */
    public void populateUninstallSWRemarks(DataObject updateDO) {
        String sourceMethod = "populateUninstallSWRemarks";
        try {
            int status = 0;
            String computer = updateDO.getRow("AgentParams", new Criteria(Column.getColumn("AgentParams", "PARAM_NAME"), "COMPUTER_NAME", 0)).get("PARAM_VALUE").toString();
            String domain = updateDO.getRow("AgentParams", new Criteria(Column.getColumn("AgentParams", "PARAM_NAME"), "DOMAIN_NETBIOS_NAME", 0)).get("PARAM_VALUE").toString();
            String swName = updateDO.getRow("AgentParams", new Criteria(Column.getColumn("AgentParams", "PARAM_NAME"), "SOFTWARE_NAME", 0)).get("PARAM_VALUE").toString();
            String swVersion = updateDO.getRow("AgentParams", new Criteria(Column.getColumn("AgentParams", "PARAM_NAME"), "SOFTWARE_VERSION", 0)).get("PARAM_VALUE").toString();
            String swUninstalled = updateDO.getRow("AgentParams", new Criteria(Column.getColumn("AgentParams", "PARAM_NAME"), "IS_UNINSTALLED", 0)).get("PARAM_VALUE").toString();
            boolean isSWUninstalled = Boolean.FALSE;
            // UNINSTALLATION_STATUS becomes 1 only for a case-insensitive "true"; any other text,
            // including "yes", leaves it at 0.
            if ("true".equalsIgnoreCase(swUninstalled)) {
                isSWUninstalled = Boolean.TRUE;
                status = 1;
            }
            // getResourceID throws SyMException when the computer is unknown, which ends the
            // method in the catch block before any remarks are written.
            Long resID = getResourceID(computer, domain);
            Hashtable agentParams = getAgentParamsHash(updateDO);
            String[] remark = com.me.devicemanagement.framework.server.util.I18NUtil.parseI18NString(agentParams.get("REMARKS").toString());
            String remarkss = remark[0];
            if (remark.length > 1) {
                remarkss += "@@@" + remark[1];
            }

            // When the name and version pair has no InvSW row, the remarks step is skipped, but
            // the count below is still refreshed for the resource.
            Row row = InvDBUtil.getSWRow(swName, swVersion);
            if (row != null) {
                Long swID = (Long) row.get("SOFTWARE_ID");

                Column col1 = Column.getColumn("UninstallSWRemarks", "COMPUTER_ID");
                Criteria crit1 = new Criteria(col1, resID, 0);
                Column col2 = Column.getColumn("UninstallSWRemarks", "SOFTWARE_ID");
                Criteria crit2 = new Criteria(col2, swID, 0);
                crit1 = crit1.and(crit2);

                DataObject dobj = SyMUtil.getPersistence().get("UninstallSWRemarks", crit1);
                Row remarksRow = dobj.getRow("UninstallSWRemarks", crit1);

                // Both branches write the same fields. REMARKS_ARGS is set only when the parsed
                // remark has a second part, so an existing row keeps its previous REMARKS_ARGS
                // when the new remark carries none.
                if (remarksRow != null) {
                    remarksRow.set("TIMESTAMP", System.currentTimeMillis()); // No I18N
                    String[] remarks = com.me.devicemanagement.framework.server.util.I18NUtil.parseI18NString(agentParams.get("REMARKS").toString());
                    remarksRow.set("REMARKS", remarks[0]); // No I18N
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

            // Runs on every successful pass, so UninstallSWSummary reflects the distinct software
            // count even when this call added no row.
            updateUninstallSWCount(resID);

        } catch (Exception ex) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Exception while populating uninstall sw message for : ", ex);
        }
    }

    /**
     * Add inventory event log
     *
     * @param eventConstant integer event log constant
     * @param customerID Long customer id
     * @param remarks single key remark for logging
     * @param remarksArgs multiple event logging args(with i18n)
     */
    public static void addEventLog(int eventConstant, Long customerID, String remarks, String... remarksArgs) {
        // The technician defaults to the system user and is replaced by the current login name. If
        // that lookup throws, the default stays and the event is still written. Calling with no
        // varargs passes an empty array, which transformRemarkArgs turns into an empty string
        // rather than null.
        String technicianName = EventConstant.DC_SYSTEM_USER;
        try {
            technicianName = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginName();
        } catch (Exception e) {
            SyMLogger.error(logger, sourceClass, "addEventLog", "Exception adding action log entries : ", e);
        }
        // Arguments are flattened into one "@@@"-separated string, the form DCEventLogUtil
        // receives for the i18n remark arguments.
        String I18NRemarks = transformRemarkArgs(remarksArgs);
        DCEventLogUtil.getInstance().addEvent(eventConstant, technicianName, null, remarks, I18NRemarks, false, customerID);
    }

    /**
     * Add inventory event log
     *
     * @param eventConstant integer event log constant
     * @param customerID Long customer id
     * @param remarks single key remark for logging
     * @param resMap Hashmap used in event logging
     * @param remarksArgs multiple event logging args(with i18n)
     */
    public static void addEventLog(int eventConstant, Long customerID, String remarks, HashMap resMap, String... remarksArgs) {
        // Same flow as the overload above; the only difference is that resMap is passed to
        // DCEventLogUtil instead of null.
        String technicianName = EventConstant.DC_SYSTEM_USER;
        try {
            technicianName = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginName();
        } catch (Exception e) {
            SyMLogger.error(logger, sourceClass, "addEventLog", "Exception adding action log entries : ", e);
        }
        String I18NRemarks = transformRemarkArgs(remarksArgs);
        DCEventLogUtil.getInstance().addEvent(eventConstant, technicianName, resMap, remarks, I18NRemarks, false, customerID);
    }

    public static String transformRemarkArgs(String[] remarksArgs) {
        if (remarksArgs == null) {
            return null;
        }
        return String.join("@@@", remarksArgs);
    }

    /**
     * Checks whether classVersion stored in DB and saved record for wmiClasses in XML is different
     */
    public void regenrateInvWMIClassesXML() {
        // Nothing happens when the customer list is null. A missing stored version, or a new
        // version that differs ignoring case, regenerates the XML for every customer and then
        // stores the new version. Otherwise only customers whose XML file is missing are
        // regenerated, and the stored version is left as is. The version is written only after all
        // regenerations finish, so a failure midway keeps the old value.
        String sourceMethod = "regenrateInvWMIClassesXML";
        try {
            String oldVersion = InvDBUtil.getInvParameter("INV_WMI_CLASS_VERSION");
            String newVersion = InvDBUtil.getInvWMIClassVersion();
            // Customer ids come from the MSP-filtered list with 0 as the filter argument; a null
            // array skips all work below.
            Long customerIDs[] = CustomerInfoUtil.getInstance().getCxIdsWithMspFilter(0);
            boolean generateXML = false;
            if (customerIDs != null) {
                if (oldVersion == null) {
                    generateXML = true;
                } else {
                    // A null new version together with a stored old one falls through to the
                    // per-file check instead of forcing regeneration for every customer.
                    if (newVersion != null && !oldVersion.equalsIgnoreCase(newVersion)) {
                        generateXML = true;
                    } else {
                        for (Long customerID : customerIDs) {
                            String fileName = InvScanSettingsUtil.getXMLFilePath(customerID);
                            if (!ApiFactoryProvider.getFileAccessAPI().isFileExists(fileName)) {
                                InvScanSettingsUtil.generateInvWmiClassesXML(customerID);
                            }
                        }
                    }
                }
                if (generateXML) {
                    for (Long customerID : customerIDs) {
                        InvScanSettingsUtil.generateInvWmiClassesXML(customerID);
                    }
                    // Stored after the loop, so a customer failing to regenerate leaves the old
                    // version in place and the next call takes this branch again.
                    InvDBUtil.updateInvParameter("INV_WMI_CLASS_VERSION", newVersion);
                }
            }
        } catch (Exception e) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Exception while regenerating inv wmiclasses.xml ", e);
        }
    }

    /**
     * For deriving the <code>Resource</code> id .
     *
     * @param computer - The <code>Computer</code>Value Object which has the
     * details of Computer.
     * @return <code>Long</code> Client Computer Resource Id
     */
    private static Long getClientComputerResID(Computer computer) throws SyMException {
        // Prefers the managed-computer resource id. When there is none, it takes the plain
        // computer resource id and registers the computer through addOrUpdateManagedComputer with
        // MANAGED_STATUS 61, INSTALLATION_STATUS "22" and a success remark. If neither id exists
        // it throws. Every failure is logged and rethrown as SyMException 1001, so a SyMException
        // raised inside is wrapped a second time.
        String sourceMethod = "getClientComputerResID";
        try {

            Long resourceId = SoMComputerUtil.getInstance().getManagedCompResourceId(computer);
            String strComputer = computer.getName();
            String strDomain = computer.getDomainNetBiosName();
            Long custID = computer.getCustomerId();
            if (resourceId == null) {
                resourceId = SoMComputerUtil.getInstance().getComputerResourceId(computer);
                if (resourceId == null) {
                    SyMLogger.warning(logger, sourceClass, sourceMethod, "Could not add resource row for computer : " + strComputer + " and domain : " + strDomain);
                    throw new SyMException(1001,
                            new Exception("Computer -> " + strComputer + "Domain -> " + strDomain + " could not be added into Resource table!!"));
                }
                Boolean isADDomain = Boolean.FALSE;
                // IS_AD_DOMAIN defaults to false when the customer has no domain info for this
                // domain or the flag is missing from it.
                Properties domainInfo = SoMHandler.getInstance().getDomainInfoForCustomer(strDomain, custID);
                if (domainInfo != null) {
                    Boolean isAD = (Boolean) domainInfo.get("IS_AD_DOMAIN");
                    if (isAD != null) {
                        isADDomain = isAD.booleanValue();
                    }
                }
                String resName = strComputer;
                if (isADDomain) {//Checking if its an AD domain. If it is limit the resource name to 15 chars as per AD conventions.
                    // For example "ACCOUNTING-LAPTOP-07", 20 characters long, is stored as NAME
                    // "ACCOUNTING-LAPT", while FULL_NAME keeps all 20 characters.
                    if (resName.length() > 15) {
                        resName = strComputer.substring(0, 15);
                    }
                }
                Properties mcProps = new Properties();
                mcProps.put("CUSTOMER_ID", custID);
                mcProps.put("NAME", resName);
                mcProps.put("DOMAIN_NETBIOS_NAME", strDomain);
                mcProps.put("RESOURCE_ID", resourceId);
                mcProps.put("FULL_NAME", strComputer);
                mcProps.put("ADDED_TIME", SyMUtil.getCurrentTime());
                // INSTALLATION_STATUS is put as the string "22", not as an Integer, while
                // MANAGED_STATUS is the boxed Integer 61.
                mcProps.put("MANAGED_STATUS", 61);
                mcProps.put("INSTALLATION_STATUS", String.valueOf(22));
                mcProps.put("REMARKS", "[i18n]dc.db.agent.install.success[/i18n]");
                mcProps.put("OS_PLATFORM",computer.getOsPlatForm());
                // Runs only when the computer had no managed-computer id, so an already managed
                // computer is never rewritten by this method.
                SoMHandler.getInstance().addOrUpdateManagedComputer(mcProps);
            }
            return resourceId;
        } catch (Exception ex2) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Exception occured.", ex2);
            throw new SyMException(1001, ex2);
        }

    }

    /**
     * Returns distinct InvGroups names in ascending order for groups whose COMPUTER_ID joins a
     * ManagedComputer with MANAGED_STATUS 61. Each name is wrapped in a Hashtable under
     * GROUP_NAME. On exception, the list built so far is returned, or null if the query never ran.
     */
    public List getGroupNameList(String filterChar, int rangeIndex) {
        List groupList = null;
        String sourceMethod = "getGroupNameList";
        SyMLogger.info(logger, sourceClass, sourceMethod, "Inside the Method...");
        Connection conn = null;
        DataSet ds = null;
        try {

            SelectQuery query = new SelectQueryImpl(Table.getTable("InvGroups"));
            SortColumn sortCol = new SortColumn("InvGroups", "NAME", true);
            query.addSortColumn(sortCol);
            query.addSelectColumn(Column.getColumn("InvGroups", "NAME"));
            query.setDistinct(true);
            Join join = new Join("InvGroups", "ManagedComputer", new String[]{"COMPUTER_ID"}, new String[]{"RESOURCE_ID"}, 2);
            query.addJoin(join);
            Criteria criteria = new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"), new Integer(61), 0);
            // An empty filter pages by rangeIndex unless it is -1. A filter shorter than three
            // characters uses comparator 10 and a longer one uses comparator 12, both with false
            // as the fourth argument.
            if ("".equals(filterChar)) {
                if (rangeIndex != -1) {
                    // Range(rangeIndex, 30) limits the result to a page of 30 rows starting at
                    // rangeIndex. It is set only with an empty filter but stays on the query for
                    // the retry below.
                    query.setRange(new Range(rangeIndex, 30));
                    query.setDistinct(true);
                }
            } else {

                if (filterChar != null && filterChar.length() < 3) {
                    criteria = criteria.and(new Criteria(Column.getColumn("InvGroups", "NAME"), filterChar, 10, false));
                } else {
                    criteria = criteria.and(new Criteria(Column.getColumn("InvGroups", "NAME"), filterChar, 12, false));
                }
            }
            query.setCriteria(criteria);
            RelationalAPI relApi = RelationalAPI.getInstance();
            conn = relApi.getConnection();
            ds = relApi.executeQuery(query, conn);
            groupList = new ArrayList();
            // The first next() doubles as the emptiness test. This is why the other branch uses
            // do/while: the cursor already sits on the first row, and that row must be read before
            // next() is called again.
            boolean check = ds.next();
            // With no rows and a filter under three characters, the query is rerun with comparator
            // 12 in place of 10. An empty filter qualifies as well, since its length is 0.
            if ((!check) && (filterChar.length() < 3)) {
                criteria = new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"), new Integer(61), 0);
                criteria = criteria.and(new Criteria(Column.getColumn("InvGroups", "NAME"), filterChar, 12, false));
                query.setCriteria(criteria);
                ds.close();
                ds = relApi.executeQuery(query, conn);
                while (ds.next()) {
                    // Null names are skipped, because Hashtable rejects null values with
                    // NullPointerException.
                    Object value = ds.getValue(1);
                    if (value != null) {
                        String groupName = (String) value;
                        Hashtable groupHash = new Hashtable();
                        groupHash.put("GROUP_NAME", groupName);
                        groupList.add(groupHash);
                    }
                }
            } else if (check) {
                do {
                    Object value = ds.getValue(1);
                    if (value != null) {
                        String groupName = (String) value;
                        Hashtable groupHash = new Hashtable();
                        groupHash.put("GROUP_NAME", groupName);
                        groupList.add(groupHash);
                    }
                } while (ds.next());
            }

        } catch (Exception ex) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Exception while getting group info. Rerurning null...", ex);
        } finally {
            if (ds != null) {
                try {
                    ds.close();
                } catch (SQLException ex) {
                    SyMLogger.error(logger, sourceClass, sourceMethod, "Exception while closing DataSet", ex);
                }
            }
            if (conn != null) {
                try {
                    conn.close();
                } catch (SQLException ex) {
                    SyMLogger.error(logger, sourceClass, sourceMethod, "Exception while closing Connection ", ex);
                }
            }
        }
        return groupList;
    }

    /**
     * Delegates with a default page size of 30 rows.
     */
    public List getRuleNameList(String filterChar, int offset, Long customerID) {
        return getRuleNameList(filterChar, offset, 30, customerID);
    }

    /**
     * Lists app definitions filtered on APP_DEFINITION_STATUS TRUE and the given customer id,
     * sorted by DEFINITION_NAME. Each entry is a Hashtable with RULE_NAME and DEFINITION_ID.
     * Failures return the partial list, or null if the query never ran.
     */
    public List getRuleNameList(String filterChar, Integer offset, Integer limit, Long customerID) {
        List ruleList = null;
        String sourceMethod = "getRuleNameList";
        SyMLogger.info(logger, sourceClass, sourceMethod, "Inside the Method...");
        Connection conn = null;
        DataSet ds = null;
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("AppDefinitionDetails"));
            SortColumn sortCol = new SortColumn("AppDefinitionDetails", "DEFINITION_NAME", Boolean.TRUE);
            query.addSortColumn(sortCol);
            query.addSelectColumn(Column.getColumn("AppDefinitionDetails", "DEFINITION_NAME"));
            query.addSelectColumn(Column.getColumn("AppDefinitionDetails", "APP_DEFINITION_ID"));
            query.setDistinct(true);
            query.addJoin(new Join("AppDefinitionDetails", "AppDefDetailsToCustomerRel", new String[]{"APP_DEFINITION_ID"}, new String[]{"APP_DEFINITION_ID"}, 2));
            Criteria criteria = new Criteria(Column.getColumn("AppDefDetailsToCustomerRel", "APP_DEFINITION_STATUS"), Boolean.TRUE, 0);

            criteria = criteria.and(new Criteria(Column.getColumn("AppDefDetailsToCustomerRel", "CUSTOMER_ID"), customerID, 0));
            // A filter under three characters uses comparator 10 and anything else uses comparator
            // 12. A null filter takes the second branch with a null value.
            if (filterChar != null && filterChar.length() < 3) {
                criteria = criteria.and(new Criteria(Column.getColumn("AppDefinitionDetails", "DEFINITION_NAME"), filterChar, 10, Boolean.FALSE));
            } else {
                criteria = criteria.and(new Criteria(Column.getColumn("AppDefinitionDetails", "DEFINITION_NAME"), filterChar, 12, Boolean.FALSE));
            }
            // offset is unboxed for this test, so it must not be null; -1 turns paging off and
            // returns every match.
            if (offset != -1) {
                query.setRange(new Range(offset, limit));
            }
            query.setCriteria(criteria);
            RelationalAPI relApi = RelationalAPI.getInstance();
            conn = relApi.getConnection();
            ds = relApi.executeQuery(query, conn);
            ruleList = new ArrayList();
            while (ds.next()) {
                Object value = ds.getValue(1);
                if (value != null) {
                    Hashtable groupHash = new Hashtable();
                    groupHash.put("RULE_NAME", value);
                    groupHash.put("DEFINITION_ID", ds.getValue(2));
                    ruleList.add(groupHash);
                }
            }
        } catch (Exception ex) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Exception while getting rule info. Returning null...", ex);
        } finally {
            if (ds != null) {
                try {
                    ds.close();
                } catch (SQLException ex) {
                    SyMLogger.error(logger, sourceClass, sourceMethod, "Exception while closing DataSet", ex);
                }
            }
            if (conn != null) {
                try {
                    conn.close();
                } catch (SQLException ex) {
                    SyMLogger.error(logger, sourceClass, sourceMethod, "Exception while closing Connection ", ex);
                }
            }
        }

        return ruleList;
    }

    /**
     * Copies every key of props into a fresh Properties, so keys added to the caller's object
     * later do not reach the task. It then schedules AsynInventoryTask on the "inventoryPool" pool
     * with the current time as schedulerTime. Keys are cast to String. Despite the throws clause,
     * failures are only logged.
     */
    public static void executeAsAsynTask(Properties props) throws SyMException {
        try {
            String taskClassName = "com.adventnet.sym.server.inventory.task.AsynInventoryTask";
            Properties taskProps = new Properties();
            if (props != null && !props.isEmpty()) {
                Enumeration keys = props.keys();
                while (keys.hasMoreElements()) {
                    String key = (String) keys.nextElement();
                    taskProps.put(key, props.get(key));
                }
            }
            HashMap taskInfoMap = new HashMap();
            taskInfoMap.put("schedulerTime", System.currentTimeMillis());
            // The task is named by its class name string; the scheduler API resolves and runs it
            // asynchronously in the named pool.
            ApiFactoryProvider.getSchedulerAPI().executeAsynchronously(taskClassName, taskInfoMap, taskProps, "inventoryPool");
        } catch (Exception ex) {
            SyMLogger.error(logger, sourceClass, "executeAsAsynTask", "Exception occured : ", ex);
        }
    }

    /**
     * Converts the agent's XML element into JSON through getPSWUserRequestJSON, which gathers the
     * AgentParams and InvSWProhibitedExcReq attributes. The JSON is handed to
     * InvDataPopulator.populateProhibitedRequestData. Any failure is logged and never rethrown.
     */
    public void prohibitedSoftwareRequest(Element element) {
        String sourceMethod = "prohibitedSoftwareRequest";
        SyMLogger.info(logger, sourceClass, sourceMethod, "starting to process Prohibited Software Request");
        try {
            JSONObject pswUserRequestJSON = getPSWUserRequestJSON(element);
            SyMLogger.info(logger, sourceClass, sourceMethod, "pswUserRequestJSON obtained is : {0} ", new Object[]{pswUserRequestJSON});
            InvDataPopulator.populateProhibitedRequestData(pswUserRequestJSON);
        } catch (Exception ex) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Exception while processing prohibited software approval request... ", ex);
        }
    }

    /**
     *
     * @param resID
     * @return String - mail id of the owner.
     */
    public static String getOwnerMailId(Long resID) {
        // Reads OWNER_EMAIL_ID from the first ManagedComputerExtn row for the resource. Returns
        // null when there is no row, the column is empty or the query fails.
        String sourceMethod = "getOwnerMailID";
        String mailID = null;
        try {
            Criteria crit = new Criteria(Column.getColumn("ManagedComputerExtn", "RESOURCE_ID"), resID, 0, false);
            DataObject dObj = SyMUtil.getPersistence().get("ManagedComputerExtn", crit);
            if (dObj != null && !dObj.isEmpty()) {
                Row row = dObj.getFirstRow("ManagedComputerExtn");
                mailID = (String) row.get("OWNER_EMAIL_ID");
            }
        } catch (Exception ex) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Exception while fetching owner mail id... ", ex);
        }

        return mailID;
    }

    /**
     * Parses the file with the document builder supplied by DMSecurityUtil and serialises the
     * document's first child node. By DOM rules, that node can be a comment or processing
     * instruction if one precedes the root element. Any failure prints the stack trace and returns
     * null.
     */
    public static String XMLToString(String path) {
        InputStream xmlStream = null;
        try {
            DocumentBuilder db = DMSecurityUtil.getDocumentBuilder();
            xmlStream = new FileInputStream(path);
            Document doc = db.parse(xmlStream);
            Node node = doc.getFirstChild();

            Source source = new DOMSource(node);
            StringWriter stringWriter = new StringWriter();
            Result result = new StreamResult(stringWriter);
            Transformer transformer = XMLUtils.getTransformerInstance();
            transformer.transform(source, result);

            return stringWriter.getBuffer().toString();
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            // The stream is closed in finally on both the success and failure paths; a close error
            // is only printed.
            try {
                if (xmlStream != null) {
                    xmlStream.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

	/**
	 * Adds the mail details to the mail queue.
	 * @param fromAddress
	 * @param toAddress
	 * @param message
	 * @param fromName
	 * @param subject
	 * @param attachments
	 */
	public static void sendMail(String fromAddress, String toAddress, String message, String fromName, String subject, String[] attachments)
	{
		// Builds MailDetails from sender and recipient, sets body, display name, subject and
		// attachments, and queues it through the mail settings API with 0 as the second argument.
		// The log line records that the mail was queued, not that it was delivered.
		MailDetails details = new MailDetails(fromAddress, toAddress);
		details.bodyContent = message;
		details.senderDisplayName = fromName;
		details.subject = subject;
		details.attachment = attachments;
		ApiFactoryProvider.getMailSettingAPI().addToMailQueue(details, 0);
		SyMLogger.info(logger, sourceClass, "send mail for prohibited sw installation ", "Successfully added inventory alert mail to mail queue..");	
	}

	/**
	 * Adds the mail for the given receivers to the mail queue.
	 * @param fromAddress
	 * @param toAddress
	 * @param message
	 * @param fromName
	 * @param subject
	 * @param attachments
	 */
	public static void sendMailToMultipleReceipents(String fromAddress, String toAddress, String message, String fromName, String subject, String[] attachments) {

		// toAddress is passed through unchanged, so multiple recipients must already be combined
		// in that one string. The success message is logged twice: once here and once inside
		// sendMail.
		InvUtil.sendMail(fromAddress, toAddress, message, fromName, subject, attachments);
		SyMLogger.info(logger, sourceClass, "send mail for prohibited sw installation ", "Successfully added inventory alert mail to mail queue..");	
	}

	/**
	 * Selects Resource rows joined to ManagedComputer for one domain and customer, optionally
	 * filtered against addedFiltersList with comparator 9. The list must not be null, since its
	 * size is read. Results are always ANDed with SoMUtil's scope criteria and sorted by NAME.
	 * Errors leave the list empty or partly filled.
	 */
	public static List getManagedComputers(String domain,Long customerID,Long loginID, List addedFiltersList){

		String sourceMethod = "getManagedComputers";
		List computersList = new ArrayList();

		try{
			SelectQuery query = new SelectQueryImpl(Table.getTable("Resource"));

			query.addJoin(new Join("Resource","ManagedComputer", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));

			Criteria crit = new Criteria(Column.getColumn("Resource", "DOMAIN_NETBIOS_NAME"), domain, 0,false);
			crit = crit.and(new Criteria(Column.getColumn("Resource","CUSTOMER_ID"),customerID,0,false));

			if(addedFiltersList.size()>0){
				crit = crit.and(new Criteria(Column.getColumn("Resource","RESOURCE_ID"),addedFiltersList.toArray(), 9));
			}
			// Users without the All_Managed_Computer role see only computers mapped to their login
			// through UserResourceMapping.
			if(!DMUserHandler.isUserInRole(loginID, "All_Managed_Computer")){
				query.addJoin(new Join("ManagedComputer","UserResourceMapping", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));
				Criteria userCriteria = new Criteria(new Column("UserResourceMapping", "LOGIN_ID"), loginID, 0);
				if(crit != null){
					crit = crit.and(userCriteria);
				}
				else{
					crit =userCriteria;
				}
			}
			if(crit != null){
				crit = crit.and(SoMUtil.getInstance().getScopeCriteria());
				query.setCriteria(crit);
			}

			query.addSelectColumn(Column.getColumn(null, "*"));

			SortColumn sortCol = new SortColumn("Resource","NAME", true);
			query.addSortColumn(sortCol);

			DataObject resDo = SyMUtil.getPersistence().get(query);

			if(!resDo.isEmpty()){
				Iterator iter = resDo.getRows("Resource");

				while(iter.hasNext()){
					Hashtable ht = new Hashtable();

					Row row = (Row)iter.next();
					ht.put("RESOURCE_ID", row.get("RESOURCE_ID"));	
					ht.put("NAME",row.get("NAME"));
					ht.put("DOMAIN_NETBIOS_NAME", row.get("DOMAIN_NETBIOS_NAME"));	
					String domainName = (String) row.get("DOMAIN_NETBIOS_NAME");
					// The domain id is looked up once per row, so n computers cost n extra
					// lookups.
					Long domainID =InvDBUtil.getDomainID(domainName);

					// The domain id and resource id are joined with an underscore, so domain 3 and
					// resource 1201 give "3_1201". A null domain id would yield "null_1201".
					ht.put("DISPLAY_NAME",domainID+"_"+row.get("RESOURCE_ID"));
					ht.put("DOMAIN_ID",domainID);

					computersList.add(ht);
				}
			}

		}catch(Exception ex){
			SyMLogger.error(logger, sourceClass, sourceMethod, "Exception occured while getting managed computers ", ex);
		}
		return computersList;
	}

	/**
	 * Hides the SCAN_NOT_DONE message for the customer once an inventory scan is done, shows it
	 * otherwise, and then logs the status. Failures are only logged.
	 */
	public static void invMessageBoxSettings(Long customerID){

		String sourceMethod = "invMessageBoxSettings";

		try{

			ArrayList hideList=new ArrayList();
			ArrayList showList=new ArrayList();

			boolean scanDone =InvDBUtil.isInventoryScanDone(customerID);

			if(scanDone){
				hideList.add("SCAN_NOT_DONE");
				MessageProvider.getInstance().hideMessage("SCAN_NOT_DONE", customerID);
			}else{
				showList.add("SCAN_NOT_DONE");
				MessageProvider.getInstance().unhideMessage("SCAN_NOT_DONE", customerID);
			}

			SyMLogger.info(logger, sourceClass, sourceMethod, "Scan Done status for message box is : "+scanDone);
		}catch(Exception ex){
			SyMLogger.error(logger, sourceClass, sourceMethod, "Exception occured when setting message box details for Inventory module ", ex);
		}
	}

	/**
	 * Updates the metadata for every managed domain of the customer and then regenerates the inventory metadata.
	 * @param mode
	 * @param customerID
	 */
	
	public static void updateMetaData(String mode,Long customerID){

		// Runs addOrUpdateMetaData with the given mode for the DOMAIN_NETBIOS_NAME of every
		// ManagedDomain row of the customer. The finally block then regenerates the customer's
		// INVENTORY metadata for that mode, even when the query failed or found no domains.
		String sourceMethod = "updateMetaData";

		SelectQuery query = new SelectQueryImpl(Table.getTable("ManagedDomain"));
		query.addJoin(new Join("ManagedDomain","Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));
		query.addSelectColumn(new Column("Resource","DOMAIN_NETBIOS_NAME"));

		Criteria crit = new Criteria(Column.getColumn("Resource","CUSTOMER_ID"),customerID,0);

		query.setCriteria(crit);
		RelationalAPI relapi = RelationalAPI.getInstance();
		Connection conn = null;
		DataSet ds = null;
		try {
			conn = relapi.getConnection();
			ds = relapi.executeQuery(query,conn);

			while(ds.next()){
				String domain = (String) ds.getValue(1);
				SoMApiFactoryProvider.getDcMetaDataAPI().addOrUpdateMetaData(mode, customerID, domain);
			}
            // Closed here on success. The finally block closes the DataSet again, which is also
            // what releases it when the loop throws.
            ds.close();
		}catch(Exception ex){
			SyMLogger.error(logger, sourceClass, sourceMethod, "Exception while setting meta data params", ex);
		}finally{
            try{
                if(conn!=null){conn.close();}
                if(ds!=null){ds.close();}
                // Built in finally, so metadata generation always follows the per-domain updates,
                // whether or not they succeeded.
                DcMetaDataObject metaDataObject = new DcMetaDataObject(customerID, new String[]{mode}, "INVENTORY");
                DCMetaDataUtil.getInstance().generateMetaData(metaDataObject);
            }catch(Exception exe){
                exe.printStackTrace();
            }
		}
	}

	/**
	 * Checks the access log file. If it does not exist or holds no more than the header lines,
	 * the header lines are written to the given logger.
	 * @param accessFileName
	 * @param loggerName
	 */
	public static void doAccessFileHandling(String accessFileName, String loggerName){
		// Writes the two header lines through the named logger when the access file is missing or
		// holds at most two lines. Errors are logged. A reader left open by an exception inside
		// the read loop is not closed.
		String sourceMethod = "doAccessFileHandling";
		
	try {
		boolean bRet = false;
		// Builds the path from the server.home system property with backslash separators, not
		// File.separator.
		String str = System.getProperty("server.home")+ "\\logs\\"+accessFileName;//No I18N
		
		File file = new File(str);
		if(file.exists()){
			FileReader fr = new FileReader(file);
			LineNumberReader ln = new LineNumberReader(fr);
			
			int count =0;
			while(ln.readLine() != null){
				if(count >= 2){
					bRet = true;
					break;
				}
				count +=1;
			}
			
			ln.close();
			fr.close();
		}
		
		else{
			SyMLogger.info(logger, sourceClass, sourceMethod, "File "+accessFileName+" does not exists!");//No I18N
			bRet = false;
		}
		
		if(!bRet){
			SyMLogger.info(logger, sourceClass, sourceMethod, accessFileName+"-> DATA ABSENT");//No I18N
			
			String line1 = "COMPUTER              DOMAIN              CUSTOMER              REMARKS";//No I18N
			String line2 = "--------              ------              --------              -------";//No I18N
			
			// The two lines go out as separate INFO records, title first, then the dashes.
			Logger accesslog = Logger.getLogger(loggerName);
			accesslog.log (Level.INFO, line1);
			accesslog.log (Level.INFO, line2);
		}
	}
		catch (Exception ex) {
         SyMLogger.error(logger, sourceClass, sourceMethod, "Exception in doAccessFileHandling" , ex);
       }
	}

	//Writes one space-padded row to the access log
	
	public static void doSWMAccessLogEntries(String comp, String domain, String customer, String remarks, String loggerName){
		
		// After each value it adds (title length minus value length) plus a gap of 12 spaces, or 6
		// after the remark. For example, computer "PC1" gets (8 - 3) + 12 = 17 spaces, so the
		// domain starts at position 20, as it would after an 8-character name. A value longer than
		// its title plus gap gives a negative count and no padding. Any failure, such as a null
		// argument, is silently ignored.
		try {
			// len1 to len4 equal the lengths of the header words COMPUTER, DOMAIN, CUSTOMER and
			// REMARKS: 8, 6, 8 and 7.
			int len1 = 8;
			int len2 = 6;
			int len3 = 8;
			int len4 = 7;
			int gaplen1 = 12;
			int gaplen2 = 6;
			String printstr = comp;
			printstr = fillgaps(printstr, (len1 - comp.length()) + gaplen1);
		
			printstr += domain;
			printstr = fillgaps(printstr, (len2 - domain.length()) + gaplen1);
		
			printstr += customer;
			printstr = fillgaps(printstr, (len3 - customer.length()) + gaplen1);
		
			printstr += remarks;
			printstr = fillgaps(printstr, (len4 - remarks.length()) + gaplen2);
		
			Logger accesslog = Logger.getLogger(loggerName);
			accesslog.log (Level.INFO, printstr);
			
		} 
		catch (Exception e) {
		}
		
	}

	/**
	 * Appends gaplen spaces one at a time; a zero or negative gaplen returns strVal unchanged.
	 */
	private static String fillgaps(String strVal, int gaplen)
	{
		try
		{
			for(int i=0; i<gaplen; i++)
			{
				strVal = strVal + " ";
			}
		}
		catch(Exception ex)
		{

		}
		return strVal;
	}

	/**
	 * Reads RESOURCE_ID, COMPUTER_NAME, DOMAIN_NETBIOS_NAME and CUSTOMER_ID from AgentParams rows,
	 * all required, plus optional UNIQUE_VALUE and OS_PLATFORM. Returns an empty table for an
	 * empty DataObject and null when anything fails, including a missing required parameter.
	 */
	public static Hashtable getResourceDetails(DataObject dobj){

		String sourceMethod = "getResourceDetails";
		Hashtable resDetails=new Hashtable();
		try {
			if(!dobj.isEmpty()){
				Row row = dobj.getRow("AgentParams", new Criteria(  Column.getColumn("AgentParams","PARAM_NAME"),"RESOURCE_ID",0));
				Long resID = Long.parseLong(row.get("PARAM_VALUE").toString());
				row = dobj.getRow("AgentParams", new Criteria(  Column.getColumn("AgentParams","PARAM_NAME"),"COMPUTER_NAME",0));
				String compName =(String) row.get("PARAM_VALUE");
				row = dobj.getRow("AgentParams", new Criteria(  Column.getColumn("AgentParams","PARAM_NAME"),"DOMAIN_NETBIOS_NAME",0));
				String domain =(String) row.get("PARAM_VALUE");
				row = dobj.getRow("AgentParams", new Criteria(  Column.getColumn("AgentParams","PARAM_NAME"),"CUSTOMER_ID",0));
				Long custID =Long.parseLong(row.get("PARAM_VALUE").toString());
				row = dobj.getRow("AgentParams", new Criteria(  Column.getColumn("AgentParams","PARAM_NAME"),"UNIQUE_VALUE",0));
				String uniqueValue = null; 
				// UNIQUE_VALUE is optional; when absent it stays null for the Computer object and
				// is left out of the returned table.
				if(row!=null){	
					uniqueValue=(String) row.get("PARAM_VALUE");
					resDetails.put("UNIQUE_VALUE", uniqueValue);
		   	    }	
				
				Row compRow = dobj.getRow("AgentParams", new Criteria(  Column.getColumn("AgentParams","PARAM_NAME"),"OS_PLATFORM",0));
					
				// The Computer is built before OS_PLATFORM is applied. The platform is set only
				// when that parameter row exists, and its value must parse as an integer.
				Computer computerObj=new Computer(compName, domain,custID, uniqueValue);
					
				if(compRow!=null){
					String osPlatFormStr=(String) compRow.get("PARAM_VALUE");
					computerObj.setOsPlatForm(Integer.parseInt(osPlatFormStr));
				}
				
				resDetails.put("COMPUTER_NAME", compName);
				resDetails.put("DOMAIN_NAME", domain);
				resDetails.put("CUSTOMER_ID", custID);
				
				// Comparing the Long with 0 unboxes it. Only exactly 0 triggers the lookup by
				// name, domain, customer, unique value and platform.
				if(resID == 0){
					   resID = SoMComputerUtil.getInstance().getManagedCompResourceId(computerObj);		   
				   }
				resDetails.put("RESOURCE_ID", resID);
			} else{
				SyMLogger.info(logger, sourceClass, sourceMethod, "Cannot get computer name and domain name from dataobject since it is empty.");
			}
			return resDetails;
		} catch (Exception ex) {
			SyMLogger.error(logger, sourceClass, sourceMethod, "Exception while computer name and domain name from dataobject : "+dobj,ex);
		return null;
		}
	}

	/**
	 * Reads PRODUCT_NUMBER, SHIPPING_DATE and WARRANTY_EXPIRY_DATE from the computer's
	 * InvComputerExtn row. They are returned under PRODUCT_NUMBER, SHIPPING_DATE and EXPIRY_DATE,
	 * with dates formatted as MM/dd/yyyy. Every field defaults to an empty string. Returns null on
	 * failure.
	 */
	public Hashtable getAvailableCustomFields(Long resID){

		String sourceMethod="getAvailableCustomFields";
		Hashtable customDetails=new Hashtable();
		try{

			String productNum="";
			String shipping="";
			String expiry="";

			Criteria crit=new Criteria(Column.getColumn("InvComputerExtn", "COMPUTER_ID"), resID,0);
			DataObject customDO = DataAccess.get("InvComputerExtn", crit);

			if(!customDO.isEmpty()){
				Row r = customDO.getFirstRow("InvComputerExtn");
				productNum = (String)r.get("PRODUCT_NUMBER");
				Long shippingDate = (Long)r.get("SHIPPING_DATE");
				Long expiryDate = (Long)r.get("WARRANTY_EXPIRY_DATE");


				// Only positive timestamps are formatted. A 0 leaves the empty string, where
				// getDate alone would have returned "--".
				if(shippingDate>0) {
					shipping = getDate(shippingDate,"MM/dd/yyyy");						
					SyMLogger.info(logger, sourceClass, sourceMethod,"Shipping :"+shippingDate);
					SyMLogger.info(logger, sourceClass, sourceMethod,"Shipping :"+shipping);
				}

				if(expiryDate>0) {
					expiry = getDate(expiryDate,"MM/dd/yyyy");						
					SyMLogger.info(logger, sourceClass, sourceMethod,"Expiry :"+expiryDate);
					SyMLogger.info(logger, sourceClass, sourceMethod,"Expiry :"+expiry);
				}
			}
			customDetails.put("PRODUCT_NUMBER", productNum);
			customDetails.put("SHIPPING_DATE", shipping);
			customDetails.put("EXPIRY_DATE", expiry);

			return customDetails;
		}catch(Exception ex){
			SyMLogger.error(logger, sourceClass, sourceMethod,"Exception occurred ", ex);
		}

		return null;
	}

	/**
	 * Returns "--" for a ts of 0 or less. Otherwise it formats the epoch millis with the given
	 * pattern in the default locale and JVM time zone. An invalid pattern makes SimpleDateFormat
	 * throw, which is logged and also yields "--".
	 */
	public static String getDate(Long ts,String format) {

		String sourceMethod = "getAvailableCustomFields";

		String strDate="--";//No I18N

		try {
			if(ts <= 0){
				return strDate;
			}else{
				Timestamp st = new Timestamp(ts);
				Date date = new Date(st.getTime());
				// A new SimpleDateFormat is created per call; instances of that class are not
				// thread-safe, so none is shared across calls.
				SimpleDateFormat sdf = new SimpleDateFormat(format,Locale.getDefault());
				return sdf.format(date);
			}
		}catch(Exception ex){
			SyMLogger.error(logger, sourceClass, sourceMethod,"Exception occured ", ex);
		}
		return strDate;
	}

	/**
	 * Parses text in the MM/dd/yyyy pattern in the JVM default time zone and returns epoch millis
	 * at local midnight. Null, empty or unparsable text gives 0. SimpleDateFormat is lenient by
	 * default, so out-of-range month or day values roll over instead of failing.
	 */
	public static Long getTimeStamp(String date) {

		String sourceMethod = "getTimeStamp";

		Long timeStamp = 0L;

		try {
			if(date != null && ! date.equals("")){
				Date parsedDate = null;

				DateFormat formatter = new SimpleDateFormat("MM/dd/yyyy");//No I18N
				parsedDate = formatter.parse(date);
				Timestamp timeStampDate = new Timestamp(parsedDate.getTime());
				timeStamp= timeStampDate.getTime();
			}

			return timeStamp;
		}catch(Exception ex){
			SyMLogger.error(logger, sourceClass, sourceMethod,"Exception occured ", ex);
		}
		return timeStamp;
	}      

	/**
	 * Counts distinct SOFTWARE_ID values in UninstallSWRemarks for the computer and upserts that
	 * number into UninstallSWSummary.SW_COUNT. For instance, three remark rows covering two
	 * software ids store 2.
	 */
	public void updateUninstallSWCount(Long resourceID){
		String sourceMethod = "updateUninstallSWCount";
		try{
			SelectQuery sq = new SelectQueryImpl(Table.getTable("UninstallSWRemarks"));
			Column col1 = new Column("UninstallSWRemarks", "SOFTWARE_ID").distinct().count();
			col1.setColumnAlias("SWCount");
			Criteria criteria = new Criteria( Column.getColumn("UninstallSWRemarks", "COMPUTER_ID"), resourceID, 0 );
			sq.addSelectColumn(col1);
			sq.setCriteria(criteria);
			Connection c =null;
			DataObject uninstallSWSummaryDO = null;
			DataSet ds = null;
			try{
			c = RelationalAPI.getInstance().getConnection();
			ds = RelationalAPI.getInstance().executeQuery(sq, c);	
			Row row = null;
			// An aggregate query without GROUP BY returns one row, so this branch runs even for a
			// computer with no remarks, storing 0.
			if(ds.next())
			{
				int swCount = ds.getInt("SWCount");
				Criteria computerCriteria =  new Criteria( Column.getColumn("UninstallSWSummary", "COMPUTER_ID"), resourceID, 0 );
				uninstallSWSummaryDO = SyMUtil.getPersistence().get("UninstallSWSummary", computerCriteria);
				// The summary row is updated when present and created with COMPUTER_ID otherwise,
				// keeping one row per computer.
				if(!uninstallSWSummaryDO.isEmpty()){
					row = uninstallSWSummaryDO.getRow("UninstallSWSummary");
					row.set("SW_COUNT", swCount);
					uninstallSWSummaryDO.updateRow(row);
					SyMUtil.getPersistence().update(uninstallSWSummaryDO);	
				}else{
					row = new Row("UninstallSWSummary");
					row.set("SW_COUNT", swCount);
					row.set("COMPUTER_ID", resourceID);
					uninstallSWSummaryDO.addRow(row);
					SyMUtil.getPersistence().add(uninstallSWSummaryDO);
				}
			}
			}finally{
				try {
					if(ds!=null) {
						ds.close();
					}
					if(!c.isClosed()) {
						c.close();	
				    }
					
                }
               catch (Exception exc) {
                	SyMLogger.error(logger, sourceClass, sourceMethod, "Exception when closing connections ", exc);
                }
			}
		}catch(Exception ex){
			SyMLogger.error(logger, sourceClass, sourceMethod,"Exception : ",ex);
		}
	}

    /**
     * Maps every AgentParams PARAM_NAME to its PARAM_VALUE; a repeated name keeps the last value
     * read. Only DataAccessException is caught, and it turns into a null return.
     */
    public Hashtable getAgentParamsHash(DataObject dataObject)
    {
       String sourceMethod = "getAgentParamsHash";
       Hashtable ht = new Hashtable();
       try 
        { 
            Iterator iter = dataObject.getRows("AgentParams");
	    while(iter.hasNext())
		{
		    Row agentParamsRow = (Row)iter.next();
		    String paramName = (String)agentParamsRow.get("PARAM_NAME");
		    String paramValue = (String)agentParamsRow.get("PARAM_VALUE");
		    // A null name or value makes Hashtable.put throw NullPointerException, which is not
		    // caught here and reaches the caller.
		    ht.put(paramName,paramValue);
		}
          return ht;
      } catch(DataAccessException e) {
          SyMLogger.error(logger, sourceClass, sourceMethod, "Exception when closing connections ", e);
      }
      return null;
	 
    }

    /**
     * Returns null, meaning no technician filter is built, when technicianID is null or the
     * technician manages all computers outside MSP mode. In MSP mode even such a technician is
     * filtered. Otherwise it returns a criterion on tableName.columnName with technicianID, ANDed
     * onto criteria when one is given. Errors also give null.
     */
    public static Criteria getTechnicianCriteria(Long technicianID, Criteria criteria, String tableName, String columnName) {
       String sourceMethod = "getTechnicianCriteria";
        try {
            if(technicianID == null || (DMUserHandler.isUserManagingAllComputers(technicianID) && !CustomerInfoUtil.getInstance().isMSP())) {
                return null;
            }
                Criteria technicianCriteria = new Criteria(Column.getColumn(tableName, columnName), technicianID, 0);
                if(criteria == null) {
                    return technicianCriteria;
                }
                return criteria.and(technicianCriteria);
            
        } catch (Exception e) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Exception when getting Technician Criteria : ", e);
        }
        return null;
    }

    /**
     * True only when a CustomGroup row exists with this RESOURCE_ID, GROUP_TYPE 1 and
     * GROUP_CATEGORY compared to 2 with comparator 1. A missing row or any error gives false.
     */
    public static boolean checkCGTypeAndCategoryForInventory(Long customGroupID){
        String sourceMethod = "checkCGTypeAndCategoryForInventory";
        try {
            Criteria cgType = new Criteria(Column.getColumn("CustomGroup", "GROUP_TYPE"), Integer.valueOf(1), 0);
            cgType = cgType.and(new Criteria(Column.getColumn("CustomGroup", "GROUP_CATEGORY"), Integer.valueOf(2), 1));
            cgType = cgType.and(new Criteria(Column.getColumn("CustomGroup", "RESOURCE_ID"), customGroupID, 0));
            DataObject dataObject = SyMUtil.getPersistence().get("CustomGroup", cgType);
            if (dataObject == null || dataObject.isEmpty()) {
                return false;
            }
        } catch (Exception e) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Exception while checking the CG Type and Category : ", e);
            return false;
        }
        return true;
    }

    /**
     * In MSP mode, admins pass at once; other technicians need a matching resource count and a
     * LoginUserCustomerMapping row for the current customer. Outside MSP mode, technicians
     * managing all computers pass, and others need a UserResourceMapping count equal to the number
     * of distinct ids. Errors give false.
     */
    public static boolean checkIfResourceManaged(List<Long> resourceIDList, long techID) {
        String sourceMethod = "checkIfResourceManaged";
        // The LinkedHashSet drops repeated ids, so the expected count is the number of distinct
        // ids; [5, 5, 7] expects 2.
        Set<Long> resourceIDs = new LinkedHashSet(resourceIDList);
        if(CustomerInfoUtil.getInstance().isMSP()){
            if(DMUserHandler.isUserInAdminRole(techID)) {
                return true;
            }
            try {
                Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
                SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Resource"));
                Join userJoin;
                Criteria criteria = new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"),customerId, 0);
                // Counts Resource rows matched by the current customer id and by the id array with
                // comparator 8.
                criteria = criteria.and(new Criteria(Column.getColumn("Resource", "RESOURCE_ID"),resourceIDs.toArray(), 8));

                // Technicians who do not manage all computers are further limited to rows mapped
                // to their login in UserResourceMapping.
                if(!DMUserHandler.isUserManagingAllComputers(techID)) {
                    userJoin = new Join("Resource", "UserResourceMapping", new String[] {
                                "RESOURCE_ID"
                            }, new String[] {
                                "RESOURCE_ID"
                            }, 2);
                    selectQuery.addJoin(userJoin);
                    criteria = criteria.and(new Criteria(Column.getColumn("UserResourceMapping", "LOGIN_ID"),techID, 0));
                }
                selectQuery.setCriteria(criteria);
                selectQuery.addSelectColumn(Column.getColumn("Resource", "RESOURCE_ID").count());
                    Connection conn = null;
                    DataSet dataSet = null;
                    try {
                        RelationalAPI relationalAPI = RelationalAPI.getInstance();
                        conn = relationalAPI.getConnection();
                        dataSet = relationalAPI.executeQuery(selectQuery, conn);
                        while(dataSet.next()){
                            int resourceCount = Integer.parseInt(dataSet.getValue(1).toString());
                            // A count different from the number of distinct ids ends the check
                            // with false, before the customer mapping is looked up.
                            if (resourceCount != resourceIDs.size()) {
                                return false;
                            }
                            // With the counts equal, the result depends only on whether the
                            // technician is mapped to the current customer.
                            Criteria newCriteria = new Criteria(Column.getColumn("LoginUserCustomerMapping", "CUSTOMER_ID"), customerId, 0);
                            newCriteria = newCriteria.and(new Criteria(Column.getColumn("LoginUserCustomerMapping", "DC_USER_ID"), techID, 0));
                            try {
                                DataObject dataObject = SyMUtil.getPersistence().get("LoginUserCustomerMapping", newCriteria);
                                if(dataObject != null && !dataObject.isEmpty()){
                                     return true;
                                }
                                 return false;
                            }
                            catch(DataAccessException e) {
                                SyMLogger.error(logger, sourceClass, sourceMethod, "Exception when getting managed computer status : ", e);
                            }
                        }
                    } catch(Exception e) {
                        SyMLogger.error(logger, sourceClass, sourceMethod, "Exception when getting managed computer status : ", e);
                    }finally{
                        try{
                             if(conn!=null){
                                 conn.close();
                             }
                             if(dataSet!=null){
                                 dataSet.close();
                             }
                        }
                        catch(Exception e){
                            SyMLogger.debug(logger, sourceClass, sourceMethod, "Could not close the connection!!"+e);
                        }

                    }
            } catch (Exception ex) {
                logger.log(Level.WARNING, "Error while checking if user is managing the computers", ex);
                return false;
            }
        } else{
            // Outside MSP mode a technician managing all computers is accepted without any query.
            if(DMUserHandler.isUserManagingAllComputers(techID)) {
                return true;
            } else {
                SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("UserResourceMapping"));
                Criteria criteria = new Criteria(Column.getColumn("UserResourceMapping", "LOGIN_ID"),techID, 0);
                criteria = criteria.and(new Criteria(Column.getColumn("UserResourceMapping", "RESOURCE_ID"),resourceIDs.toArray(), 8));
                selectQuery.setCriteria(criteria);
                selectQuery.addSelectColumn(Column.getColumn("UserResourceMapping", "RESOURCE_ID").count());
                    Connection conn = null;
                    DataSet dataSet = null;
                    try {
                        RelationalAPI relationalAPI = RelationalAPI.getInstance();
                        conn = relationalAPI.getConnection();
                        dataSet = relationalAPI.executeQuery(selectQuery, conn);
                        while(dataSet.next()){
                            int resourceCount = Integer.parseInt(dataSet.getValue(1).toString());
                            // An equal count returns true; a different count, no row or an error
                            // falls through to the final false.
                            if (resourceCount == resourceIDs.size()) {
                                return true;
                            }
                       }
                    } catch(Exception e) {
                        SyMLogger.error(logger, sourceClass, sourceMethod, "Exception when getting managed computer status : ", e);
                    }finally{
                        try{
                            if(conn!=null){
                                conn.close();
                            }
                            if(dataSet!=null){
                                dataSet.close();
                            }
                        }
                        catch(Exception e){
                            SyMLogger.debug(logger, sourceClass, sourceMethod, "Could not close the connection!!"+e);
                        }
                    }
            }
        }
        return false;
    }

    /**
     * Holders of the All_Managed_Computer role always pass. Others need a Resource row whose NAME
     * and RESOURCE_TYPE match the arguments, with a technician mapping that depends on the type. A
     * query error gives false.
     */
    public static boolean checkIfResourceManaged(String filterValue, int ares_type, long techID) {
        String sourceMethod = "checkIfResourceManaged";
        boolean isAllManagedComputersTechnician = DMUserHandler.isUserInRole(techID, "All_Managed_Computer");
        if(!isAllManagedComputersTechnician) {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Resource"));
            Criteria criteria = new Criteria(new Column("Resource", "NAME"), filterValue, 0);
            criteria = criteria.and(new Criteria(new Column("Resource", "RESOURCE_TYPE"), ares_type, 0));
            // Type 1 must be mapped to the technician in UserResourceMapping, and type 101 through
            // UserCustomGroupMapping on GROUP_RESOURCE_ID. Any other type only checks that the
            // named resource exists.
            if(ares_type == 1)
            {
                selectQuery.addJoin(new Join("Resource", "UserResourceMapping", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));
                criteria = criteria.and(new Criteria(new Column("UserResourceMapping", "LOGIN_ID"), techID, 0));
            }
            else if(ares_type == 101)
            {
                selectQuery.addJoin(new Join("Resource", "UserCustomGroupMapping", new String[]{"RESOURCE_ID"}, new String[]{"GROUP_RESOURCE_ID"}, 2));
                criteria = criteria.and(new Criteria(new Column("UserCustomGroupMapping", "LOGIN_ID"), techID, 0));
            }
            selectQuery.setCriteria(criteria);
            selectQuery.addSelectColumn(Column.getColumn(null, "*"));
            try {
                DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
                if(dataObject == null || dataObject.isEmpty()) {
                    return false;
                }
            }
            catch(DataAccessException e) {
                SyMLogger.error(logger, sourceClass, sourceMethod, "Exception when getting managed computer status : ", e);
                return false;
            }
        }
        else
        {
            return true;
        }
        return true;
    }

    /**
     * Lowercases the input and uses String.matches, which tests the whole string against the
     * pattern. The result is true only when the entire input is one of the listed tokens or a
     * short and/or/= expression over 1, 0, x or y, such as "1 or 1". A match is logged as a
     * warning. A null input throws inside the try and yields false.
     */
    public static boolean isSQLInjectionAttempted(String sql){
        
        try{
            sql = sql.toLowerCase();
            if(sql.matches("(`|\\\\|\\/|@|'='|#|--|((1|0|x|y)\\s*(and|or|=)\\s*(1|0|x|y)))")){
                String sourceMethod = "isSQLInjectionAttempted";
                String message = "An attempt to SQL Injection noticed in :" + sql;
                SyMLogger.warning(logger, sourceClass, sourceMethod, message);
                return true;
            }
            return false;
        }catch(Exception e){
            String sourceMethod = "isSQLInjectionAttempted";
            String message = "Exception Occurred while validating SQL:" + sql;
            SyMLogger.error(logger, sourceClass, sourceMethod, message, e);
            return false;
        }
    }

    /**
     * Builds the scheduler name for operation types 97, 98 and 9000. Technicians managing all
     * computers get "<base>_<customerID>"; others get "<tech base>__<customerID>__<technicianID>"
     * with double underscores. For example, type 97, customer 5 and a limited technician 9 give
     * "InvTechScanTaskScheduler__5__9". Any other type returns the empty string.
     */
    public static String getScheduleNameForInvTechnician(int operationType, Long customerID, Long technicianID)
    {
        String scheduleName = null;
        scheduleName = "";
        boolean isAdmin = DMUserHandler.isUserManagingAllComputers(technicianID);
        if(operationType == 97)
        {
            scheduleName = "InvScanTaskScheduler"+"_"+customerID;
            if(!isAdmin)
            {
                scheduleName = "InvTechScanTaskScheduler";
                scheduleName = scheduleName + "__" + customerID + "__" + technicianID;
            }
        }
        else if(operationType == 98)
        {
            scheduleName = "InvSummaryGenerationScheduler"+"_"+customerID;
            if(!isAdmin)
            {
                scheduleName =  "InvTechSummaryGenerationScheduler";
                scheduleName = scheduleName + "__" + customerID + "__" + technicianID;
            }
        }
        else if(operationType == 9000)
        {
            scheduleName = "InvFileScanTaskScheduler";
            scheduleName = scheduleName + "_" + customerID;
            if(!isAdmin)
            {
                scheduleName = "InvTechFileScanTaskScheduler";
                scheduleName = scheduleName + "__" + customerID + "__" + technicianID;
            }
        }
        SyMLogger.info(logger, sourceClass, "", "Schedule name returned is : "+scheduleName);//No I18N
        return scheduleName;
    }

    /**
     * Returns null for a null audit id. An InvScanCollectionToAuditRel row for the audit supplies
     * its TECH_ID. Otherwise the first login id holding the Common_Write role for the customer is
     * returned, or null when there is none. A DataAccessException also yields null.
     */
    public static Long getTechIDForAudit(Long auditID, Long customerID)
    {
        String sourceMethod = "getTechIDForAudit";
        try
        {
            if(auditID == null)
            {
                return null;
            }
            Long technicianID = null;
            Criteria criteria = new Criteria(Column.getColumn("InvScanCollectionToAuditRel","AUDIT_ID"),auditID,0);
            DataObject techAuditDO = DataAccess.get("InvScanCollectionToAuditRel",criteria);
            if(!techAuditDO.isEmpty())
            {
                Row row = (Row)techAuditDO.getFirstRow("InvScanCollectionToAuditRel");
                technicianID = (Long)row.get("TECH_ID");
                return technicianID;
            }
            else
            {
                // The first element of the role's login list is used as is; the order comes from
                // DMUserHandler.
                ArrayList invWriteUsers = DMUserHandler.getLoginIDsForAAARoleName("Common_Write",customerID);
                if(invWriteUsers != null && invWriteUsers.size()>0)
                {
                    return (Long)invWriteUsers.get(0);
                }
                else
                {
                    return null;
                }
            }
        }
        catch (DataAccessException e)
        {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Exception Occurred : ", e);
            return null;
        }
    }

    /**
     * Any platform other than 2 needs configuration. For platform 2 it is needed only when the
     * customer's cached setting is "true", ignoring case, and the technician has a computer mapped
     * in UserResourceMapping with Computer.OS_PLATFORM 2. Any exception gives FALSE.
     */
    public static Boolean isConfigNeeded(int platform_id,Long technicianID,Long customerID){
        SoMAgentSettingsUtil agentSettingsUtil = new SoMAgentSettingsUtil();
        String sourceMethod = "executeTask";
        try {
        // platform 2 is Mac OS
        if(platform_id!=2){
            return Boolean.TRUE;
        }else{
                String isMacEnabled = agentSettingsUtil.getMacSettingsfromCache(customerID);
                if(isMacEnabled.equalsIgnoreCase("true")) {
                    SyMLogger.info(logger, sourceClass, sourceMethod, "Mac enabled , Going to check for technican's mac machines");
                    SelectQuery query = null;
                    String baseTableName = "Resource";
                    query = new SelectQueryImpl(Table.getTable(baseTableName));
                    // Inner joins on RESOURCE_ID tie each Resource to both its technician mapping
                    // and its Computer row, so only the technician's computers of that platform
                    // are returned.
                    query.addJoin(new Join(baseTableName,"UserResourceMapping",new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, 2));
                    query.addJoin(new Join(baseTableName,"Computer",new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, 2));
                    Column col = Column.getColumn("Computer","OS_PLATFORM");
                    Criteria plat_Criteria = new Criteria(col,platform_id,0);
                    Column col1 = Column.getColumn("UserResourceMapping","LOGIN_ID");
                    Criteria id_Criteria = new Criteria(col1, technicianID, 0);
                    Criteria cri = plat_Criteria.and(id_Criteria);
                    query.setCriteria(cri);
                    query.addSelectColumn(new Column(null,"*"));
                    DataObject resultDO = SyMUtil.getPersistence().get(query);
                    if(resultDO.isEmpty()) {
                        SyMLogger.info(logger, sourceClass, sourceMethod, "Technician doesn't contains computers of platform"+platform_id);
                        return Boolean.FALSE;
                    }
                    SyMLogger.info(logger, sourceClass, sourceMethod, "Technician contains computers of platform"+platform_id);
                    return Boolean.TRUE;
                }else{
                    SyMLogger.info(logger, sourceClass, sourceMethod, "Mac is not enabled , hence skipping inv configuration creation for Mac OS");
                    return Boolean.FALSE;
                }
            }
        } catch (Exception ex) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Caught exception in isConfigNeeded method", ex);
        }
        return Boolean.FALSE;
    }

	/**
	 * Deletes the collection whose id is stored in the technician's platform parameter, then
	 * stores collectionID in its place. The new id is written even when deletion fails or the
	 * stored value is not a number, so the old id is overwritten either way.
	 */
	public static void deleteOldCollection(int platform_id, Long technicianID, Long collectionID) {
		String sourceMethod = "executeTask";
		String paramName = "SCHEDULED_COLLECTION_ID";
		// Platforms 2 and 3 use their own parameter names; any other platform shares the base
		// SCHEDULED_COLLECTION_ID.
		if (platform_id == 2) {
			paramName = "SCHEDULED_COLLECTION_ID_MAC";
		} else if (platform_id == 3) {
			paramName = "SCHEDULED_COLLECTION_ID_LINUX";
		}
		String oldCollectionID = InvDBUtil.getInvParameter(technicianID, paramName);
		if (oldCollectionID != null) {
			try {
				ConfigHandler.getInstance().deleteCollection(Long.valueOf(oldCollectionID));
			} catch (SyMException e) {
				SyMLogger.error(logger, sourceClass, sourceMethod, "SyMException while deleting inv scan collection : ",
						e);
			} catch (NumberFormatException e) {
				SyMLogger.error(logger, sourceClass, sourceMethod,
						"NumberFormatException while deleting inv scan collection : ", e);
			} catch (Exception e) {
				SyMLogger.error(logger, sourceClass, sourceMethod, "Exception while deleting inv scan collection : ", e);
			}
		}
		InvDBUtil.updateInvTechnicianParameter(technicianID, paramName, collectionID.toString());
	}

	/**
	 * Returns null when the liveStatus parameter is absent or "none". Otherwise it returns a
	 * criterion on ResourceLiveStatus.STATUS with the parsed value. A non-numeric value throws
	 * NumberFormatException to the caller.
	 */
	public static Criteria getLiveStatusCriteria(HttpServletRequest req) {
		Criteria criteria = null;
		String liveStatus = req.getParameter("liveStatus");
		if (liveStatus != null && !liveStatus.equals("none")) {
			criteria = new Criteria(Column.getColumn("ResourceLiveStatus", "STATUS"),
					Integer.valueOf(Integer.parseInt(liveStatus)), 0);
		}
		return criteria;
	}

	/**
	 * Puts the architecture list and its size on the request; getArchitectures must not return
	 * null, since size() is called on it.
	 */
	public void setArchitecturesData(HttpServletRequest request) {
		List architectures = InvSWUtils.getInstance().getArchitectures();
		request.setAttribute("architectures", architectures);
		request.setAttribute("architecturesSize", architectures.size());
	}

	/**
	 * Collects email addresses for the users who installed a piece of software, via
	 * InvDBUtil.getEmailAddress into one builder, and then trims the trailing separator. The
	 * values "-", "--", "" and "null" are all treated as "no users".
	 */
	public static String getADUserEmailID(Row swInstalledRow, Row resourceRow,
			String loggedOnUsers)
			throws DataAccessException {
		StringBuilder emailAddr = new StringBuilder();
		ArrayList invalidValues = new ArrayList();
		invalidValues.add("-");
		invalidValues.add("--");
		invalidValues.add("");
		invalidValues.add("null");
		String installedUsers = swInstalledRow.get("INSTALLED_USERS_LOGIN").toString().trim();
		// Fallback order: the installed users from the row, then loggedOnUsers, then the users
		// read from the database for the resource row.
		if (invalidValues.contains(installedUsers)) {
			if (invalidValues.contains(loggedOnUsers)) {
				installedUsers = InvDBUtil.getLoggedOnUsersFromDB(resourceRow);
			} else {
				installedUsers = loggedOnUsers;
			}
		}
		// A null loggedOnUsers is not in the placeholder list, so it is taken as is and leaves
		// installedUsers null. The result is then an empty string.
		if (installedUsers != null) {
			String[] installedUsersArray = installedUsers.split(",");
			for (String user : installedUsersArray) {
				InvDBUtil.getEmailAddress(user, emailAddr);
			}
		}
		String finalEmailAddress = emailAddr.toString();
		// Drops one trailing comma left by the appends; a value ending "x,y," becomes "x,y". The
		// length check keeps a lone "," unchanged.
		if ((finalEmailAddress.length() > 1)
				&& (finalEmailAddress.charAt(emailAddr.length() - 1) == ',')) {
			return finalEmailAddress.substring(0, finalEmailAddress.lastIndexOf(","));
		}
		return finalEmailAddress;
	}

	/**
	 * True when either request parameter parses as true; Boolean.parseBoolean treats null, and
	 * anything other than a case-insensitive "true", as false.
	 */
	public static boolean isScheduleReport(HttpServletRequest request) {
		return Boolean.parseBoolean(request.getParameter("isScheduledReport"))
				|| Boolean.parseBoolean(request.getParameter("reportInitByScheduledReport"));
	}

	/**
	 * Runs InvDBUtil.lastLogonUserQuery restricted to the computer and returns column 2 of the
	 * last row read. Returns "--" when there are no rows or the query fails.
	 */
	public static String getLastLogonUserForComputer(Long resourceID) {
		logger.log(Level.INFO, "Getting last logon user for resourceID: " + resourceID);
		String lastLogonUser = "--";
		Connection con = null;
		try {
			SelectQuery selectQuery = InvDBUtil.lastLogonUserQuery();
			selectQuery.setCriteria(new Criteria(
					Column.getColumn("CurrentComputerLogon", "COMPUTER_RESOURCE_ID"), resourceID, 0));
			con = RelationalAPI.getInstance().getConnection();
			DataSet ds = RelationalAPI.getInstance().executeQuery(selectQuery, con);
			if (ds != null) {
				// Each row overwrites the previous value, so the row order of the query decides
				// which user is returned.
				while (ds.next()) {
					lastLogonUser = (String) ds.getValue(2);
				}
				ds.close();
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception when getting last logon user: " + e);
		} finally {
			if (con != null) {
				try {
					con.close();
				} catch (SQLException e) {
					logger.log(Level.SEVERE, "Exception when closing connection." + e);
				}
			}
		}
		return lastLogonUser;
	}

	/**
	 * Fetches name, manufacturer, component label and overall HW_COUNT for one hardware id. hwID
	 * must be numeric; parse or query failures leave an empty or partial table.
	 */
	public static Hashtable getHardwareDetails(String hwID, Long technicianID) {
		logger.log(Level.INFO, "Getting hardware details for hwID: " + hwID);
		Hashtable hwDetails = new Hashtable();
		Connection con = null;
		boolean isAdmin = DMUserHandler.isUserManagingAllComputers(technicianID);
		try {
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("InvHW"));
			selectQuery.addJoin(new Join("InvHW", "InvManufacturer", new String[] { "MANUFACTURER_ID" },
					new String[] { "MANUFACTURER_ID" }, 2));

			selectQuery.addJoin(new Join("InvHW", "InvComponentType", new String[] { "COMPONENT_TYPE" },
					new String[] { "COMPONENT_TYPE" }, 2));
			selectQuery.addJoin(new Join("InvHW", "InvHWSummary", new String[] { "HW_ID" }, new String[] { "HW_ID" },
					1));
			selectQuery.addSelectColumn(Column.getColumn("InvHW", "HW_NAME"));
			selectQuery.addSelectColumn(Column.getColumn("InvManufacturer", "MANUFACTURER_NAME"));
			selectQuery.addSelectColumn(Column.getColumn("InvComponentType", "COMPONENT_LABEL"));
			selectQuery.addSelectColumn(Column.getColumn("InvHWSummary", "HW_COUNT"));
			Criteria criteria = new Criteria(Column.getColumn("InvHW", "HW_ID"), Long.valueOf(Long.parseLong(hwID)), 0);
			// Technicians who do not manage all computers also get InvTechHWSummary limited to
			// their TECH_ID, which adds a fifth select column with their own count.
			if (!isAdmin) {
				selectQuery.addJoin(new Join("InvHW", "InvTechHWSummary", new String[] { "HW_ID" },
						new String[] { "HW_ID" }, 1));
				selectQuery.addSelectColumn(Column.getColumn("InvTechHWSummary", "HW_COUNT"));
				criteria = criteria.and(Column.getColumn("InvTechHWSummary", "TECH_ID"), technicianID, 0);
			}
			selectQuery.setCriteria(criteria);
			con = RelationalAPI.getInstance().getConnection();
			DataSet ds = RelationalAPI.getInstance().executeQuery(selectQuery, con);
			if (ds != null) {
				while (ds.next()) {
					hwDetails.put("hardwareName", ds.getValue(1));
					hwDetails.put("manufacturer", ds.getValue(2));
					hwDetails.put("componentType", ds.getValue(3));
					hwDetails.put("nwInstallations", ds.getValue(4));
					// managedInstallations is column 5 for limited technicians. For admins it
					// repeats column 4, the same value as nwInstallations.
					if (!isAdmin) {
						hwDetails.put("managedInstallations", ds.getValue(5));
					} else {
						hwDetails.put("managedInstallations", ds.getValue(4));
					}
				}
				ds.close();
			}
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "Exception occurred when getting hardware details: " + ex);
		} finally {
			if (con != null) {
				try {
					con.close();
				} catch (SQLException e) {
					logger.log(Level.SEVERE, "Exception when closing connection." + e);
				}
			}
		}
		return hwDetails;
	}

	/**
	 * Because && binds tighter than ||, the test reads as: (UEM license version, UEM product type,
	 * or trial parameter "Enabled") with license type "R"; or type "T"; or type "F". A T or F
	 * license returns true whatever the version, while an R license needs one of the three UEM
	 * checks.
	 */
	public static boolean isUEMEdition() {
		String licenseVersion = LicenseProvider.getInstance().getLicenseVersion();
		String productType = LicenseProvider.getInstance().getProductType();
		String licenseType = LicenseProvider.getInstance().getLicenseType();
		String uemTrailEnableParameter = UserMgmtUtil.getUserMgmtParameter("UEMTrailEnable");
		if ((licenseVersion.equals("UEM") || (productType.equals("UEM")
				|| (uemTrailEnableParameter != null && uemTrailEnableParameter.equals("Enabled"))
		)) && licenseType.equals("R") || licenseType.equals("T")
				|| licenseType.equals("F")
		) {
			return true;
		}
		return false;
	}

	/**
	 * A missing resourceID parameter passes null on, and the overload below adds actions only for
	 * a non-null id.
	 */
	public org.json.simple.JSONObject addModernMgmtActions(HttpServletRequest request,
			org.json.simple.JSONObject jsonObject) throws Exception {
		String resourceIDStr = request.getParameter("resourceID");
		Long resourceID = resourceIDStr != null ? Long.valueOf(Long.parseLong(resourceIDStr)) : null;
		return addModernMgmtActions(resourceID, jsonObject);
	}

	/**
	 * Adds the "modermMgmtDetails" array only for a device that is not unmanaged and whose
	 * computer live status is 1. Otherwise jsonObject is returned unchanged.
	 */
	public org.json.simple.JSONObject addModernMgmtActions(Long resourceID,
			org.json.simple.JSONObject jsonObject) throws Exception {
		Long deviceID = com.adventnet.sym.server.util.SyMUtil.getManagedDeviceID(resourceID);
		if ((resourceID != null) && (deviceID != null) && (!DCApiFactoryProvider
				.getModernManagementUtilAPI()
				.isUnmanaged(deviceID))) {
			// Live status is checked only after the device checks pass, so unmanaged devices never
			// trigger the status lookup.
			int liveStatus = SoMUtil.getInstance().getManagedComputerLiveStatus(resourceID);
			if (liveStatus == 1) {
				JSONArray modernMgmtArr = new JSONArray();
				org.json.simple.JSONObject completeWipe = new org.json.simple.JSONObject();
				completeWipe.put("imageName", "/images/mdm_complete_wipe.png");
				completeWipe.put("displyName", I18N.getMsg("dc.mdm.inv.remote_wipe", new Object[0]));
				completeWipe.put("displayOrder", "2");
				completeWipe.put("scriptName", "initEraseDevice()");
				completeWipe.put("category", Integer.valueOf(2));
				completeWipe.put("liveStatus", "1");
				completeWipe.put("platform", "2");
				completeWipe.put("actionName", "initEraseDevice");
				completeWipe.put("osFlavorId", "10000");
				modernMgmtArr.put(completeWipe);
				org.json.simple.JSONObject corporateWipe = new org.json.simple.JSONObject();
				corporateWipe.put("imageName", "/images/mdm_corporate_wipe.png");
				corporateWipe.put("displyName", I18N.getMsg("dc.mdm.inv.corporate_wipe", new Object[0]));
				corporateWipe.put("displayOrder", "2");
				corporateWipe.put("scriptName", "initCorporateWipe()");
				corporateWipe.put("category", Integer.valueOf(2));
				corporateWipe.put("liveStatus", "1");
				corporateWipe.put("platform", "2");
				corporateWipe.put("actionName", "initCorporateWipe");
				corporateWipe.put("osFlavorId", "10000");
				modernMgmtArr.put(corporateWipe);
				// Both wipe actions are always included; the location action is added only when
				// getOperatingSystemType returns 1 or 2. It may be called twice with the same id.
				if ((CoreDBUtil.getOperatingSystemType(resourceID) == 1)
						|| (CoreDBUtil.getOperatingSystemType(resourceID) == 2)) {
					org.json.simple.JSONObject locateDevice = new org.json.simple.JSONObject();
					locateDevice.put("imageName", "/images/mdm_locate_device.png");
					locateDevice.put("displyName", I18N.getMsg("dc.mdm.inv.get_Location", new Object[0]));
					locateDevice.put("displayOrder", "2");
					locateDevice.put("scriptName", "getLocation(event)");
					locateDevice.put("category", Integer.valueOf(2));
					locateDevice.put("liveStatus", "1");
					locateDevice.put("platform", "2");
					locateDevice.put("actionName", "getLocation");
					locateDevice.put("osFlavorId", "10000");
					modernMgmtArr.put(locateDevice);
				}
				jsonObject.put("modermMgmtDetails", modernMgmtArr);
			}
		}
		return jsonObject;
	}

	/**
	 * Asks the modern management API for the three actions keyed in actionToImageMap and sets each
	 * returned action's imageName from that map. A returned name that is not in the map gets a
	 * null image. The result is empty or holds one entry named "modermMgmtAction" wrapping the
	 * list.
	 */
	public List<Map<String, Object>> addModernMgmtActions(Long resourceID,
			Long customerID) throws Exception {
		List<Map<String, Object>> actionList = new ArrayList<>(1);
		Map<String, Object> actionDetails = new LinkedHashMap<>(3);
		Long deviceID = com.adventnet.sym.server.util.SyMUtil.getManagedDeviceID(resourceID);
		// An anonymous LinkedHashMap subclass with an initializer block. Its insertion order fixes
		// the order of the action names sent to the API.
		Map<String, String> actionToImageMap = new LinkedHashMap<String, String>(3) {
			{
				put("complete_wipe", "/images/mdm_complete_wipe.png");
				put("corporate_wipe", "/images/mdm_corporate_wipe.png");
				put("fetch_location", "/images/mdm_locate_device.png");
			}
		};
		if ((resourceID != null) && (deviceID != null)
				&& (!DCApiFactoryProvider.getModernManagementUtilAPI().isUnmanaged(deviceID))) {
			List<Map<String, Object>> modernManagementList = DCApiFactoryProvider
					.getModernManagementUtilAPI()
					.getResourceActionsList(deviceID, customerID,
							new ArrayList(actionToImageMap.keySet()));
			for (Map<String, Object> action : modernManagementList) {
				String actionName = (String) action.get("actionName");
				action.put("imageName", actionToImageMap.get(actionName));
			}
			actionDetails.put("actionName", "modermMgmtAction");
			actionDetails.put("actionList", modernManagementList);
			actionList.add(actionDetails);
		}
		return actionList;
	}

	/**
	 * The device id comes from the deviceid parameter, or from the RESOURCE_ID parameter through
	 * getManagedDeviceID. If neither is present, Long.parseLong(null) throws
	 * NumberFormatException.
	 */
	public void setModernManagementData(HttpServletRequest request) throws Exception {
		String deviceIDStr = request.getParameter("deviceid");
		Long deviceid = null;
		if (deviceIDStr != null) {
			deviceid = Long.parseLong(deviceIDStr);
		}
		if (deviceid == null) {
			Long resourceID = Long.parseLong(request.getParameter("RESOURCE_ID"));
			deviceid = com.adventnet.sym.server.util.SyMUtil.getManagedDeviceID(resourceID);
		}
		// showModernMgmtInfo is always set to "false" first. It turns "true", and the remaining
		// attributes are filled, only when a device id is known and isUEMEdition() holds.
		request.setAttribute("showModernMgmtInfo", "false");
		if (deviceid != null && isUEMEdition()) {
			request.setAttribute("showModernMgmtInfo", "true");
			request.setAttribute("DEVICE_ID", deviceid);
			request.setAttribute("adminEnrollmentTemplateType",
					DCApiFactoryProvider.getModernManagementUtilAPI()
							.getEnrollmentTemplateTypeForErid(deviceid));
			Long customerId = MSPWebClientUtil.getCustomerID(request);
			boolean isLocationTrackingEnable = DCApiFactoryProvider
					.getModernManagementUtilAPI().isLocationTrackingEnabled(customerId);
			request.setAttribute("isLocationTrackingEnable", isLocationTrackingEnable);
			DCApiFactoryProvider.getModernManagementUtilAPI().setLostModeRequestData(deviceid, request);
			request.setAttribute("TRACKING_STATUS",
					DCApiFactoryProvider.getModernManagementUtilAPI()
							.getLocationTrackingStatus(customerId));
			boolean isResourceIncluded = DCApiFactoryProvider.getModernManagementUtilAPI()
					.isResourceIncluded(customerId);
			request.setAttribute("resourceCriteria", isResourceIncluded);
			boolean isLocationTrackingDeviceEnable = DCApiFactoryProvider
					.getModernManagementUtilAPI()
					.isLocationTrackingEnabledforDevice(deviceid);
			request.setAttribute("isLocationTrackingDeviceEnable",
					isLocationTrackingDeviceEnable);
			request.setAttribute("hasLocationTrackingEnabledAgent", DCApiFactoryProvider
					.getModernManagementUtilAPI()
					.hasLocationSupportCompatibleAgent(deviceid));
			request.setAttribute("isAppBasedEnrollmentForWindowsPhone",
					DCApiFactoryProvider.getModernManagementUtilAPI()
							.getSyMParameter("IsAppBasedEnrollmentForWindowsPhone"));
			request.setAttribute("isAgentVersionNotNull", DCApiFactoryProvider
					.getModernManagementUtilAPI().isAgentVersionNotNull(deviceid));
			request.setAttribute("isIOSNativeAgentEnable", DCApiFactoryProvider
					.getModernManagementUtilAPI().isIOSNativeAgentEnable(customerId));
			request.setAttribute("isWin10Redstone4Above", DCApiFactoryProvider
					.getModernManagementUtilAPI().isWin10Redstone4OrAboveOSVersion(deviceid));
			request.setAttribute("deviceName", DCApiFactoryProvider
					.getModernManagementUtilAPI().getDeviceName(deviceid));
		}
	}

	/**
	 * Returns SOFTWARE_NAME of the InvSW row joined through InvComputerOSRel for the computer;
	 * with several rows, getRow gives the first one.
	 */
	private String getOperatingSystem(Long resourceID)
			throws DataAccessException {
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("InvComputerOSRel"));
		selectQuery.addJoin(new Join("InvComputerOSRel", "InvSW", new String[] { "SOFTWARE_ID" },
				new String[] { "SOFTWARE_ID" }, 2));
		selectQuery.setCriteria(
				new Criteria(Column.getColumn("InvComputerOSRel", "COMPUTER_ID"), resourceID, 0));
		selectQuery.addSelectColumn(new Column(null, "*"));
		DataObject dataObject = DataAccess.get(selectQuery);
		Row softwareRow = dataObject.getRow("InvSW");
		return softwareRow.get("SOFTWARE_NAME").toString();
	}

    /**
     * Keeps one InvUEMTracking row per license type and OS name and uses action as a column name,
     * so action must name a column of that table. A new row starts the column at 1, and an
     * existing row has it incremented, so 4 becomes 5.
     */
    public void addUEMTracking(final String action, final String resID) throws DataAccessException {
        final Long resourceID = Long.parseLong(resID);
        final String operatingSystem = this.getOperatingSystem(resourceID);
        final String license = LicenseProvider.getInstance().getLicenseType();
        Criteria criteria = new Criteria(Column.getColumn("InvUEMTracking", "LICENSE"), (Object)license, 0, false);
        criteria = criteria.and(new Criteria(Column.getColumn("InvUEMTracking", "OS_NAME"), (Object)operatingSystem, 0, false));
        try {
            final DataObject dataObject = DataAccess.get("InvUEMTracking", criteria);
            Row trackingRow = dataObject.getRow("InvUEMTracking");
            if (trackingRow == null) {
                trackingRow = new Row("InvUEMTracking");
                trackingRow.set("LICENSE", (Object)license);
                trackingRow.set("OS_NAME", (Object)operatingSystem);
                trackingRow.set(action, (Object)1);
                dataObject.addRow(trackingRow);
                DataAccess.update(dataObject);
            }
            else {
                // The stored value is unboxed as long, so the column must hold a Long.
                trackingRow.set(action, (Object)(1L + (long)trackingRow.get(action)));
                dataObject.updateRow(trackingRow);
                DataAccess.update(dataObject);
            }
        }
        catch (final DataAccessException e) {
            InvUtil.logger.log(Level.SEVERE, "Exception occured while getting tracking information from database." + e);
        }
    }

    /**
     * Copies aggregated usage from SystemAppDefUsageSummary into the software metering tables:
     * users, per-user usage and per-user summary, plus a per-computer summary. Everything is
     * collected into one WritableDataObject first. DataAccessException and SQLException are
     * logged; QueryConstructionException propagates to the caller.
     */
    public static void copySoftwareMeteringData() throws QueryConstructionException {
        Connection connection = null;
        DataSet dataSet = null;
        try {
            final DataObject meteringDO = (DataObject)new WritableDataObject();
            // The subquery groups by resource, app definition and user SID, taking MAX of
            // timestamps and text fields and SUM of counts and times. For example, two rows for
            // the same triple with run counts 3 and 4 give TOTAL_RUN_COUNT 7 and the later
            // LAST_USED.
            final SelectQuery subQuery = (SelectQuery)new SelectQueryImpl(Table.getTable("SystemAppDefUsageSummary"));
            final Column resourceIDCol = new Column("SystemAppDefUsageSummary", "RESOURCE_ID");
            final Column appDefIDCol = new Column("SystemAppDefUsageSummary", "APP_DEFINITION_ID");
            final Column userSIDCol = new Column("SystemAppDefUsageSummary", "USER_SID");
            final Column lastUsedCol = new Column("SystemAppDefUsageSummary", "LAST_USED").maximum();
            final Column totalRunCountCol = new Column("SystemAppDefUsageSummary", "TOTAL_RUN_COUNT").summation();
            final Column totalRunTimeCol = new Column("SystemAppDefUsageSummary", "TOTAL_RUN_TIME").summation();
            final Column totalDeniedCountCol = new Column("SystemAppDefUsageSummary", "TOTAL_DENIED_COUNT").summation();
            final Column fileVersionCol = new Column("SystemAppDefUsageSummary", "FILE_VERSION").maximum();
            final Column productNameCol = new Column("SystemAppDefUsageSummary", "PRODUCT_NAME").maximum();
            final Column productVersionCol = new Column("SystemAppDefUsageSummary", "PRODUCT_VERSION").maximum();
            final Column updatedTimeCol = new Column("SystemAppDefUsageSummary", "UPDATED_TIME").maximum();
            // Each aggregate keeps its original column name as alias, so the outer query and the
            // DataSet lookups by name still find the aggregated values.
            lastUsedCol.setColumnAlias("LAST_USED");
            totalRunCountCol.setColumnAlias("TOTAL_RUN_COUNT");
            totalRunTimeCol.setColumnAlias("TOTAL_RUN_TIME");
            totalDeniedCountCol.setColumnAlias("TOTAL_DENIED_COUNT");
            fileVersionCol.setColumnAlias("FILE_VERSION");
            productNameCol.setColumnAlias("PRODUCT_NAME");
            productVersionCol.setColumnAlias("PRODUCT_VERSION");
            updatedTimeCol.setColumnAlias("UPDATED_TIME");
            subQuery.addSelectColumn(resourceIDCol);
            subQuery.addSelectColumn(appDefIDCol);
            subQuery.addSelectColumn(userSIDCol);
            subQuery.addSelectColumn(lastUsedCol);
            subQuery.addSelectColumn(totalRunCountCol);
            subQuery.addSelectColumn(totalRunTimeCol);
            subQuery.addSelectColumn(totalDeniedCountCol);
            subQuery.addSelectColumn(fileVersionCol);
            subQuery.addSelectColumn(productNameCol);
            subQuery.addSelectColumn(productVersionCol);
            subQuery.addSelectColumn(updatedTimeCol);
            List groupByCols = new ArrayList();
            groupByCols.add(resourceIDCol);
            groupByCols.add(appDefIDCol);
            groupByCols.add(userSIDCol);
            GroupByClause groupByClause = new GroupByClause(groupByCols);
            subQuery.setGroupByClause(groupByClause);
            final DerivedTable derivedTable = new DerivedTable("SystemAppDefUsageSummary", subQuery);
            final SelectQuery selectQuery = (SelectQuery)new SelectQueryImpl((Table)derivedTable);
            Criteria criteria = new Criteria(Column.getColumn("SystemAppDefUsageSummary", "RESOURCE_ID"), (Object)Column.getColumn("InvSystemUsers", "COMPUTER_ID"), 0);
            criteria = criteria.and(new Criteria(Column.getColumn("SystemAppDefUsageSummary", "USER_SID"), (Object)Column.getColumn("InvSystemUsers", "SID"), 0));
            // The join requires both computer and SID to match, so usage for a SID with no
            // InvSystemUsers row on that computer is not copied.
            selectQuery.addJoin(new Join((Table)derivedTable, Table.getTable("InvSystemUsers"), criteria, 2));
            selectQuery.addSelectColumn(Column.getColumn("SystemAppDefUsageSummary", "RESOURCE_ID"));
            selectQuery.addSelectColumn(Column.getColumn("SystemAppDefUsageSummary", "APP_DEFINITION_ID"));
            selectQuery.addSelectColumn(Column.getColumn("SystemAppDefUsageSummary", "USER_SID"));
            selectQuery.addSelectColumn(Column.getColumn("SystemAppDefUsageSummary", "LAST_USED"));
            selectQuery.addSelectColumn(Column.getColumn("SystemAppDefUsageSummary", "TOTAL_RUN_COUNT"));
            selectQuery.addSelectColumn(Column.getColumn("SystemAppDefUsageSummary", "TOTAL_RUN_TIME"));
            selectQuery.addSelectColumn(Column.getColumn("SystemAppDefUsageSummary", "TOTAL_DENIED_COUNT"));
            selectQuery.addSelectColumn(Column.getColumn("SystemAppDefUsageSummary", "FILE_VERSION"));
            selectQuery.addSelectColumn(Column.getColumn("SystemAppDefUsageSummary", "PRODUCT_NAME"));
            selectQuery.addSelectColumn(Column.getColumn("SystemAppDefUsageSummary", "PRODUCT_VERSION"));
            selectQuery.addSelectColumn(Column.getColumn("SystemAppDefUsageSummary", "UPDATED_TIME"));
            selectQuery.addSelectColumn(Column.getColumn("InvSystemUsers", "COMPONENT_ID"));
            selectQuery.addSelectColumn(Column.getColumn("InvSystemUsers", "COMPUTER_ID"));
            selectQuery.addSelectColumn(Column.getColumn("InvSystemUsers", "DOMAIN"));
            selectQuery.addSelectColumn(Column.getColumn("InvSystemUsers", "SID"));
            selectQuery.addSelectColumn(Column.getColumn("InvSystemUsers", "NAME"));
            selectQuery.addSelectColumn(Column.getColumn("InvSystemUsers", "FULL_NAME"));
            connection = RelationalAPI.getInstance().getConnection();
            dataSet = RelationalAPI.getInstance().executeQuery(selectQuery, connection);
            while (dataSet.next()) {
                // Users rows are looked up in the pending DataObject by SID only. A SID seen on
                // several computers or apps therefore reuses the first row created, with that
                // first computer's RESOURCE_ID.
                final Criteria sidCri = new Criteria(Column.getColumn("InvSoftwareMeteringUsers", "SID"), dataSet.getValue("USER_SID"), 0);
                Row meteringUsersRow = meteringDO.getRow("InvSoftwareMeteringUsers", sidCri);
                if (meteringUsersRow == null) {
                    meteringUsersRow = new Row("InvSoftwareMeteringUsers");
                    meteringUsersRow.set("RESOURCE_ID", dataSet.getValue("COMPUTER_ID"));
                    meteringUsersRow.set("DOMAIN", dataSet.getValue("DOMAIN"));
                    meteringUsersRow.set("SID", dataSet.getValue("SID"));
                    meteringUsersRow.set("USER_NAME", dataSet.getValue("NAME"));
                    meteringUsersRow.set("FULL_NAME", dataSet.getValue("FULL_NAME"));
                    meteringDO.addRow(meteringUsersRow);
                }
                final Row meteringUsageRow = new Row("InvSoftwareMeteringUsage");
                meteringUsageRow.set("RESOURCE_ID", dataSet.getValue("RESOURCE_ID"));
                meteringUsageRow.set("APP_DEFINITION_ID", dataSet.getValue("APP_DEFINITION_ID"));
                // COMPONENT_ID is taken from the users row held in meteringDO before anything is
                // persisted, linking both usage rows to that pending row.
                meteringUsageRow.set("USER_COMPONENT_ID", meteringUsersRow.get("COMPONENT_ID"));
                meteringUsageRow.set("LAST_USED", dataSet.getValue("LAST_USED"));
                meteringUsageRow.set("TOTAL_DENIED_COUNT", dataSet.getValue("TOTAL_DENIED_COUNT"));
                meteringUsageRow.set("TOTAL_RUN_COUNT", dataSet.getValue("TOTAL_RUN_COUNT"));
                meteringUsageRow.set("TOTAL_RUN_TIME", dataSet.getValue("TOTAL_RUN_TIME"));
                meteringUsageRow.set("FILE_VERSION", dataSet.getValue("FILE_VERSION"));
                meteringUsageRow.set("PRODUCT_NAME", dataSet.getValue("PRODUCT_NAME"));
                meteringUsageRow.set("PRODUCT_VERSION", dataSet.getValue("PRODUCT_VERSION"));
                meteringUsageRow.set("UPDATED_TIME", dataSet.getValue("UPDATED_TIME"));
                meteringDO.addRow(meteringUsageRow);
                final Row meteringUserUsageSummaryRow = new Row("InvSoftwareMeteringUserUsageSummary");
                meteringUserUsageSummaryRow.set("RESOURCE_ID", dataSet.getValue("RESOURCE_ID"));
                meteringUserUsageSummaryRow.set("APP_DEFINITION_ID", dataSet.getValue("APP_DEFINITION_ID"));
                meteringUserUsageSummaryRow.set("USER_COMPONENT_ID", meteringUsersRow.get("COMPONENT_ID"));
                meteringUserUsageSummaryRow.set("LAST_USED", dataSet.getValue("LAST_USED"));
                meteringUserUsageSummaryRow.set("TOTAL_DENIED_COUNT", dataSet.getValue("TOTAL_DENIED_COUNT"));
                meteringUserUsageSummaryRow.set("TOTAL_RUN_COUNT", dataSet.getValue("TOTAL_RUN_COUNT"));
                meteringUserUsageSummaryRow.set("TOTAL_RUN_TIME", dataSet.getValue("TOTAL_RUN_TIME"));
                meteringUserUsageSummaryRow.set("FILE_VERSION", dataSet.getValue("FILE_VERSION"));
                meteringUserUsageSummaryRow.set("PRODUCT_NAME", dataSet.getValue("PRODUCT_NAME"));
                meteringUserUsageSummaryRow.set("PRODUCT_VERSION", dataSet.getValue("PRODUCT_VERSION"));
                meteringUserUsageSummaryRow.set("UPDATED_TIME", dataSet.getValue("UPDATED_TIME"));
                meteringDO.addRow(meteringUserUsageSummaryRow);
            }
            // The second pass reuses the subquery, regrouped by resource and app definition only
            // and without USER_SID, to sum over all users. Counts of 3 and 4 from two users give 7
            // per computer and app.
            groupByCols = new ArrayList();
            groupByCols.add(resourceIDCol);
            groupByCols.add(appDefIDCol);
            groupByClause = new GroupByClause(groupByCols);
            subQuery.setGroupByClause(groupByClause);
            // USER_SID must leave the select list once it is no longer grouped, or the regrouped
            // query would select a non-aggregated column.
            subQuery.removeSelectColumn(userSIDCol);
            dataSet.close();
            dataSet = RelationalAPI.getInstance().executeQuery(subQuery, connection);
            while (dataSet.next()) {
                final Row meteringUsageSummaryRow = new Row("InvSoftwareMeteringUsageSummary");
                meteringUsageSummaryRow.set("RESOURCE_ID", dataSet.getValue("RESOURCE_ID"));
                meteringUsageSummaryRow.set("APP_DEFINITION_ID", dataSet.getValue("APP_DEFINITION_ID"));
                meteringUsageSummaryRow.set("LAST_USED", dataSet.getValue("LAST_USED"));
                meteringUsageSummaryRow.set("TOTAL_DENIED_COUNT", dataSet.getValue("TOTAL_DENIED_COUNT"));
                meteringUsageSummaryRow.set("TOTAL_RUN_COUNT", dataSet.getValue("TOTAL_RUN_COUNT"));
                meteringUsageSummaryRow.set("TOTAL_RUN_TIME", dataSet.getValue("TOTAL_RUN_TIME"));
                meteringUsageSummaryRow.set("FILE_VERSION", dataSet.getValue("FILE_VERSION"));
                meteringUsageSummaryRow.set("PRODUCT_NAME", dataSet.getValue("PRODUCT_NAME"));
                meteringUsageSummaryRow.set("PRODUCT_VERSION", dataSet.getValue("PRODUCT_VERSION"));
                meteringUsageSummaryRow.set("UPDATED_TIME", dataSet.getValue("UPDATED_TIME"));
                meteringDO.addRow(meteringUsageSummaryRow);
            }
            // All four tables are written by one DataAccess.update, and the success flag is set
            // only after that call returns.
            DataAccess.update(meteringDO);
            InvDBUtil.updateInvParameter("COPYING_METERING_DATA_SUCCESS", "true");
        }
        catch (final DataAccessException | SQLException e) {
            InvUtil.logger.severe(e.getMessage());
        }
        finally {
            try {
                if (dataSet != null) {
                    dataSet.close();
                }
                if (connection != null) {
                    connection.close();
                }
            }
            catch (final SQLException e2) {
                InvUtil.logger.severe(e2.getMessage());
            }
        }
    }

    /**
     * Sums the InvPhysicalMemory__CAPACITY__SIZE_IN_BYTES value of every Hashtable in the list.
     * Each value must be a Long; entries of 4294967296 and 8589934592 total 12884901888. An empty
     * list gives 0.
     */
    public static long getSizeInBytes(final List detailHash) {
        long totalMemoryInBytes = 0L;
        for (int i = 0; i < detailHash.size(); ++i) {
            final Hashtable hashtable = (Hashtable)detailHash.get(i);
            totalMemoryInBytes += (long)hashtable.get("InvPhysicalMemory__CAPACITY__SIZE_IN_BYTES");
        }
        return totalMemoryInBytes;
    }

    /**
     * Resolves to <server.home>/conf/InventoryManagement/VMConfiguration with the platform
     * separator.
     */
    public static String getVMConfFilePath() {
        return System.getProperty("server.home") + File.separator + "conf" + File.separator + "InventoryManagement" + File.separator + "VMConfiguration";
    }

    /**
     * Resolves to the agent folder under the client data parent directory, which holds the default
     * antivirus list.
     */
    public static String getAntivirusConfFilePath() {
        return DCMetaDataUtil.getInstance().getClientDataParentDir()+ File.separator + "agent";
    }

    /**
     * Skipped when CustomerInfoUtil.isSAS() is true. It copies the VM names file from
     * getVMConfFilePath() into the client data directory only when the target is missing, so an
     * existing copy is never overwritten. The copy time is then recorded in
     * VM_Ware_File_Last_Modified.
     */
    public static void copyVMConfFile() {
        if(!CustomerInfoUtil.isSAS()) {
            String vmFileName = "vmware-names.conf";
            String srcFile = InvUtil.getVMConfFilePath() + File.separator + vmFileName;
            String destFile = DCMetaDataUtil.getInstance().getClientDataDir() + File.separator + vmFileName;
            try {
                File src = new File(srcFile);
                File dest = new File(destFile);
                // The timestamp parameter is updated only together with a copy, so it records when
                // the default file was placed.
                if (!dest.exists()) {
                    InvUtil.logger.log(Level.INFO, "VMConf file not found in client-data. Copying default VMConf file.");
                    FileUtils.copyFile(src, dest);
                    SyMUtil.updateSyMParameter("VM_Ware_File_Last_Modified", String.valueOf(System.currentTimeMillis()));
                }
            } catch (Exception e) {
                logger.log(Level.SEVERE, "IOException occurred while copying default VMConf to client-data. ", e);
            }
        }
    }

    /**
     * Same pattern as copyVMConfFile for antivirus_list.conf: the source comes from
     * getAntivirusConfFilePath(), and AV_File_Last_Modified is stamped after a copy.
     */
    public static void copyAVListConfFileToClientData() {
    	if(!CustomerInfoUtil.isSAS()) {
    		String avFileName = "antivirus_list.conf";
    		String srcFile=InvUtil.getAntivirusConfFilePath() + File.separator + avFileName;
    		String destFile=DCMetaDataUtil.getInstance().getClientDataDir()+ File.separator + avFileName;
    		try {
    			File src = new File(srcFile);
    			File dest = new File(destFile);
    			if (!dest.exists()) {
    				InvUtil.logger.log(Level.INFO,"antivirus_list.conf file not found in client-data. Copying default antivirus_list.conf file.");
    				FileUtils.copyFile(src, dest);
    				SyMUtil.updateSyMParameter("AV_File_Last_Modified", String.valueOf(System.currentTimeMillis()));
    			}
    		} catch (Exception e) {
    			logger.log(Level.SEVERE, "IOException occurred while copying default antivirus_list.conf to client-data. ", e);
    		}
    	}
    }

    /**
     * Resolves to <server.home>/conf/InventoryManagement with the platform separator.
     */
    public static String getInvConfPath() {
		String filePath = System.getProperty("server.home") + File.separator + "conf" +
				File.separator + "InventoryManagement";
		return filePath;
    }

    /**
     * Unlike the two copy methods above, it is not skipped for SAS. After copying, it registers
     * the file as InvAntivirusList metadata for all customers by passing a null customer id.
     */
    public static void copyAVListToClientData() {
    	String fileName = "antivirus_list.json";
    	String srcFile = InvUtil.getInvConfPath() + File.separator + "AntivirusList" + File.separator + fileName;
		String destFile = DCMetaDataUtil.getInstance().getClientDataDir() + File.separator + fileName;
		try {
			File src = new File(srcFile);
			File dest = new File(destFile);
			if (!dest.exists()) {
				InvUtil.logger.log(Level.INFO, fileName + " not found in client-data. Copying default file.");
				FileUtils.copyFile(src, dest);
				// Runs only after a successful copy, so an existing client-data file is never
				// registered again by this method.
				addClientDataFileToMetaData("InvAntivirusList", fileName,null);
			}
		} catch (IOException ex) {
			logger.log(Level.SEVERE, "IOException occurred while copying default file " + fileName + " to client-data. " + ex);
		} catch (SyMException ex) {
			logger.log(Level.SEVERE, "SyMException occurred while adding file " + fileName + " to metadata " + ex);
		}
	}

    static {
        // Runs at class load after the field initializer and assigns the same "InventoryLog"
        // logger again.
        InvUtil.logger = Logger.getLogger("InventoryLog");
    }

	/**
	 * Recursively turns nested JSONObject values into Maps and JSONArray values into Lists; other
	 * values, including JSONObject.NULL, are stored as they are. The result is a Hashtable, so key
	 * order from the JSON is not kept.
	 */
	public static Map<String, Object> JSONObjectToMap(JSONObject jObject) throws JSONException {
		Map<String, Object> map = new Hashtable<String, Object>();
		Iterator<String> keysItr = jObject.keys();
		while (keysItr.hasNext()) {
			String key = keysItr.next();
			Object value = jObject.get(key);

			if (value instanceof JSONArray) {
				value = JSONArraytoList((JSONArray) value);
			} else if (value instanceof JSONObject) {
				value = JSONObjectToMap((JSONObject) value);
			}
			map.put(key, value);
		}
		return map;
	}

	/**
	 * Companion of JSONObjectToMap for arrays. Element order is preserved, and nested objects and
	 * arrays are converted the same way.
	 */
	public static List<Object> JSONArraytoList(JSONArray array) throws JSONException {
		List<Object> list = new ArrayList<Object>();
		for (int i = 0; i < array.length(); i++) {
			Object value = array.get(i);
			if (value instanceof JSONArray) {
				value = JSONArraytoList((JSONArray) value);
			} else if (value instanceof JSONObject) {
				value = JSONObjectToMap((JSONObject) value);
			}
			list.add(value);
		}
		return list;
	}

	/**
	 * Works in the opposite direction: nested Lists become JSONArrays and Maps become JSONObjects
	 * before each element is put.
	 */
	public static JSONArray ListToJSONArray(List list) throws JSONException {
		JSONArray jsonArray = new JSONArray();
		for (int i = 0; i < list.size(); i++) {
			Object value = list.get(i);
			if (value instanceof List) {
				value = ListToJSONArray((List) value);
			} else if (value instanceof Map) {
				value = MapToJSONObject((Map) value);
			}
			jsonArray.put(value);
		}
		return jsonArray;
	}

	/**
	 * The List check runs first, and its result is a JSONArray, which the Map check then leaves
	 * alone. Map keys are Strings, as the signature requires.
	 */
	public static JSONObject MapToJSONObject(Map<String, Object> attribMap) throws JSONException {
		JSONObject jsonAttribObject = new JSONObject();
		for (Map.Entry<String, Object> entry : attribMap.entrySet()) {
			String key = entry.getKey();
			Object value = entry.getValue();
			if (value instanceof List) {
				value = ListToJSONArray((List) value);
			}
			if (value instanceof Map) {
				value = MapToJSONObject((Map) value);
			}
			jsonAttribObject.put(key, value);
		}
		return jsonAttribObject;
	}

	/**
	 * A null customerId registers fileName under schemaName in the global data store for all
	 * customers. It then regenerates master metadata for all of them and per-domain INVENTORY
	 * metadata with false. A given customerId does the same for that customer only, with true.
	 * Both branches run repository, master metadata and domain metadata in that order.
	 */
	public static void addClientDataFileToMetaData(String schemaName, String fileName, Long customerId) throws SyMException {
		if (customerId == null) {
			SoMApiFactoryProvider.getDcMetaDataAPI().addOrUpdateMasterRepositoryForAllCustomers(schemaName, null, fileName, DCMetaDataUtil.DS_GLOBAL_DATA);
			SoMApiFactoryProvider.getDcMetaDataAPI().generateMasterMetaDataForAllCustomers();
			DCMetaDataUtil.getInstance().generateMetaDataForAllDomains(schemaName, customerId, false, "INVENTORY");
		} else {
			SoMApiFactoryProvider.getDcMetaDataAPI().addOrUpdateMasterRepository(schemaName, null, fileName, DCMetaDataUtil.DS_GLOBAL_DATA, customerId);
			SoMApiFactoryProvider.getDcMetaDataAPI().generateMasterMetaData(customerId);
			DCMetaDataUtil.getInstance().generateMetaDataForAllDomains(schemaName, customerId, true, "INVENTORY");
		}

	}

	/**
	 * Counts managed computers of the customer, with MANAGED_STATUS 61, whose OS software name
	 * matches the pattern and whose derived SWCountTable value compares to 1 with comparator 4.
	 * Errors give 0.
	 */
	public static int get32BitSoftwareComputersCount(Long customerID, Long loginID, boolean isDCSystem, String osName) {
		try {

			SelectQueryImpl query = new SelectQueryImpl(Table.getTable("InvComputer"));
			query.addSelectColumn(Column.getColumn("InvComputer", "COMPUTER_ID").count());
			query.addJoin(new Join("InvComputer", "ManagedComputer", new String[] { "COMPUTER_ID" }, new String[] { "RESOURCE_ID" }, 2));
			query.addJoin(new Join("InvComputer", "InvComputerOSRel", new String[] { "COMPUTER_ID" }, new String[] { "COMPUTER_ID" }, 2));
			query.addJoin(new Join("InvComputerOSRel", "InvSW", new String[] { "SOFTWARE_ID" }, new String[] { "SOFTWARE_ID" }, 2));
			query.addJoin(new Join("ManagedComputer", "Resource", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, 2));

			Criteria cQuery = new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerID, 0);
			cQuery = cQuery.and(new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"), 61, 0));

			// Non-system logins are limited to computers mapped to them in UserResourceMapping.
			if (!isDCSystem) {
				query.addJoin(new Join("Resource", "UserResourceMapping", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, 2));
				cQuery = cQuery.and(new Criteria(Column.getColumn("UserResourceMapping", "LOGIN_ID"), loginID, 0));
			}

			// A given osName is wrapped as "*osName*" with comparator 2. Without one, five fixed
			// name patterns are ORed together.
			if (osName != null) {
				cQuery = cQuery.and(new Criteria(Column.getColumn("InvSW", "SOFTWARE_NAME"), "*" + osName + "*", 2, false));
			} else {
				Criteria subCri = new Criteria(Column.getColumn("InvSW", "SOFTWARE_NAME"), "*Mavericks*", 2, false);
				subCri = subCri.or(new Criteria(Column.getColumn("InvSW", "SOFTWARE_NAME"), "*Yosemite*", 2, false));
				subCri = subCri.or(new Criteria(Column.getColumn("InvSW", "SOFTWARE_NAME"), "*Capitan*", 2, false));
				subCri = subCri.or(new Criteria(Column.getColumn("InvSW", "SOFTWARE_NAME"), "*Sierra*", 2, false));
				subCri = subCri.or(new Criteria(Column.getColumn("InvSW", "SOFTWARE_NAME"), "*Mojave*", 2, false));
				cQuery = cQuery.and(subCri);
			}

			// The derived table counts, per computer, InvSWInstalled rows whose
			// InvSWExtn.ARCHITECTURE is "32-bit".
			SelectQueryImpl subQueryInner = new SelectQueryImpl(Table.getTable("InvSWInstalled"));
			subQueryInner.addJoin(new Join("InvSWInstalled", "InvSW", new String[] { "SOFTWARE_ID" }, new String[] { "SOFTWARE_ID" }, 2));
			subQueryInner.addJoin(new Join("InvSWInstalled", "InvSWExtn", new String[] { "SOFTWARE_EXTN_ID" }, new String[] { "SOFTWARE_EXTN_ID" }, 2));
			subQueryInner.addJoin(new Join("InvSWInstalled", "InvComputer", new String[] { "COMPUTER_ID" }, new String[] { "COMPUTER_ID" }, 2));

			if (!isDCSystem) {
				subQueryInner.addJoin(new Join("InvComputer", "UserResourceMapping", new String[] { "COMPUTER_ID" }, new String[] { "RESOURCE_ID" }, 2));
				cQuery = cQuery.and(new Criteria(Column.getColumn("UserResourceMapping", "LOGIN_ID"), loginID, 0));
			}

			subQueryInner.setCriteria(new Criteria(Column.getColumn("InvSWExtn", "ARCHITECTURE"), "32-bit", 0, false));

			// Aliased as COM_ID so the outer join can match InvComputer.COMPUTER_ID against the
			// derived table's column.
			Column comIDcol = Column.getColumn("InvComputer", "COMPUTER_ID", "COM_ID");
			Column distinctID = Column.getColumn("InvSWInstalled", "SOFTWARE_ID");

			Column countCol = distinctID.count();
			countCol.setColumnAlias("SWCountTable.SWCount");

			List groupByCols = new ArrayList<>();
			groupByCols.add(comIDcol);

			GroupByClause groupBy = new GroupByClause(groupByCols);

			subQueryInner.setGroupByClause(groupBy);

			subQueryInner.addSelectColumn(comIDcol);

			subQueryInner.addSelectColumn(countCol);

			DerivedTable derivedTable = new DerivedTable("SWCountTable", subQueryInner);

			query.addJoin(new Join(Table.getTable("InvComputer"), derivedTable, new String[] { "COMPUTER_ID" }, new String[] { "COM_ID" }, 2));

			// Filters on the per-computer software count taken from the derived table.
			cQuery = cQuery.and(new Criteria(Column.getColumn("SWCountTable", "SWCountTable.SWCount", "SWCountTable.SWCount"), 1, 4));

			query.setCriteria(cQuery);

			return DBUtil.getRecordCount(query);
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception in getting the Mac");
		}
		return 0;
	}

	/**
	 * Returns the distinct LOGIN_IDs mapped through UserResourceMapping to the customer's managed
	 * computers that pass dateCri, the OS name filter and the join to the architecture-count
	 * table. Errors return the set gathered so far.
	 */
	public static Set get32BitSoftwareComputersMappedUsers(Long customerID, Criteria dateCri, String osName) {
		Set usersSet = new HashSet();
		RelationalAPI relAPI = RelationalAPI.getInstance();
		Connection con = null;
		DataSet dataSet = null;

		try {
			SelectQueryImpl query = new SelectQueryImpl(Table.getTable("InvComputer"));

			Column countCol = Column.getColumn("InvComputer", "COMPUTER_ID");
			countCol = countCol.count();
			Column userID = Column.getColumn("UserResourceMapping", "LOGIN_ID");
			List groupByCols = new ArrayList<>();
			groupByCols.add(userID);
			GroupByClause groupBy = new GroupByClause(groupByCols);
			query.setGroupByClause(groupBy);
			query.addSelectColumn(userID);
			query.addSelectColumn(countCol);
			query.addJoin(new Join("InvComputer", "ManagedComputer", new String[] { "COMPUTER_ID" }, new String[] { "RESOURCE_ID" }, 2));
			query.addJoin(new Join("InvComputer", "InvComputerOSRel", new String[] { "COMPUTER_ID" }, new String[] { "COMPUTER_ID" }, 2));
			query.addJoin(new Join("InvComputerOSRel", "InvSW", new String[] { "SOFTWARE_ID" }, new String[] { "SOFTWARE_ID" }, 2));
			query.addJoin(new Join("ManagedComputer", "Resource", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, 2));
			query.addJoin(new Join("Resource", "UserResourceMapping", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, 2));

			Criteria cQuery = new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerID, 0);
			cQuery = cQuery.and(new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"), 61, 0));
			// dateCri is ANDed in as given by the caller.
			cQuery = cQuery.and(dateCri);

			if (osName != null) {
				cQuery = cQuery.and(new Criteria(Column.getColumn("InvSW", "SOFTWARE_NAME"), "*" + osName + "*", 2, false));
			} else {
				Criteria subCri = new Criteria(Column.getColumn("InvSW", "SOFTWARE_NAME"), "*Mavericks*", 2, false);
				subCri = subCri.or(new Criteria(Column.getColumn("InvSW", "SOFTWARE_NAME"), "*Yosemite*", 2, false));
				subCri = subCri.or(new Criteria(Column.getColumn("InvSW", "SOFTWARE_NAME"), "*Capitan*", 2, false));
				subCri = subCri.or(new Criteria(Column.getColumn("InvSW", "SOFTWARE_NAME"), "*Sierra*", 2, false));
				subCri = subCri.or(new Criteria(Column.getColumn("InvSW", "SOFTWARE_NAME"), "*Mojave*", 2, false));
				cQuery = cQuery.and(subCri);
			}

			SelectQueryImpl subQueryInner = new SelectQueryImpl(Table.getTable("InvSWInstalled"));
			subQueryInner.addJoin(new Join("InvSWInstalled", "InvSWExtn", new String[] { "SOFTWARE_EXTN_ID" }, new String[] { "SOFTWARE_EXTN_ID" }, 2));

			// Three spellings of the architecture are compared against with comparator 8.
			String[] archStr = { "32Bit", "32-bit", "32" };

			subQueryInner.setCriteria(new Criteria(Column.getColumn("InvSWExtn", "ARCHITECTURE"), archStr, 8, false));

			Column comIDcol = Column.getColumn("InvSWInstalled", "COMPUTER_ID", "COM_ID");

			Column distinctID = Column.getColumn("InvSWInstalled", "SOFTWARE_ID");

			countCol = distinctID.count();
			countCol.setColumnAlias("SWCountTable.SWCount");

			List groupByCols1 = new ArrayList<>();
			groupByCols1.add(comIDcol);

			GroupByClause groupBy1 = new GroupByClause(groupByCols1);

			subQueryInner.setGroupByClause(groupBy1);

			subQueryInner.addSelectColumn(comIDcol);

			subQueryInner.addSelectColumn(countCol);

			DerivedTable derivedTable = new DerivedTable("SWCountTable", subQueryInner);

			query.addJoin(new Join(Table.getTable("InvComputer"), derivedTable, new String[] { "COMPUTER_ID" }, new String[] { "COM_ID" }, 2));

			query.setCriteria(cQuery);

			con = relAPI.getConnection();
			dataSet = relAPI.executeQuery(query, con);
			// Rows are grouped by login id, so each id appears once. The count column is selected,
			// but only the ids are kept.
			while (dataSet.next()) {
				Long loginID = (Long) dataSet.getValue("LOGIN_ID");
				usersSet.add(loginID);
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception in get32BitSoftwareComputersMappedUsers", e);
		} finally {
			try {
				if (dataSet != null) {
					dataSet.close();
				}

				if (con != null) {
					con.close();
				}
			} catch (Exception ex) {
				logger.log(Level.WARNING, "Exception occurred while closing dataset....", ex);
			}
		}
		return usersSet;
	}

	/*
	 * Get AlertType for each Computer.
	 */

		public static Hashtable AuditGenerate(Long resID, int nClassID) {
			// Returns a table with ALERTTYPE: the ALERT value of the computer's
			// InvComponentAlertSettings row for that component type, or 3 when no row exists. A
			// DataAccessException is logged and leaves the table empty, so callers must handle a
			// missing key.
			final String sourceMethod = "AuditGenerate";
			Hashtable hash = new Hashtable();
			SelectQueryImpl gettypevalue = new SelectQueryImpl(Table.getTable("InvComponentAlertSettings"));
			Criteria auditCheck = new Criteria(Column.getColumn("InvComponentAlertSettings", "COMPUTER_ID"), resID, 0);
			auditCheck = auditCheck.and(new Criteria(Column.getColumn("InvComponentAlertSettings", "COMPONENT_TYPE"), nClassID, 0));
			gettypevalue.addSelectColumn(new Column(null, "*"));
			gettypevalue.setCriteria(auditCheck);
			DataObject checkDo = null;
			try {
				checkDo = SyMUtil.getPersistenceLite().get(gettypevalue);
				Row dotypevalue = checkDo.getRow("InvComponentAlertSettings");
				// No row means no per-computer setting, and 3 is used as the ALERTTYPE value.
				if (dotypevalue == null) {
					hash.put("ALERTTYPE", 3);
				} else {
					hash.put("ALERTTYPE", dotypevalue.get("ALERT"));
				}
			} catch (DataAccessException ex2) {
				SyMLogger.error(logger, sourceClass, sourceMethod, "Caught exception while generating audit for alert type : ", ex2);
			}
			return hash;
		}

		/*
		 * Remove the alert setting entries of the computer for every component type other than 18.
		 */
			public static void RemoveAuditEntry(Long resID){
			// Deletes in one call, by criteria: the computer's rows whose COMPONENT_TYPE compares
			// to 18 with comparator 1. Failures are only logged.
			final String sourceMethod = "RemoveAuditEntry";
			Criteria removesoftauditcheck = new Criteria(Column.getColumn("InvComponentAlertSettings", "COMPUTER_ID"), resID, 0);
			removesoftauditcheck = removesoftauditcheck.and(new Criteria(Column.getColumn("InvComponentAlertSettings","COMPONENT_TYPE"), 18, 1));
			try{
				DataAccess.delete("InvComponentAlertSettings", removesoftauditcheck);
			}catch (DataAccessException ex2) {
				SyMLogger.error(logger, sourceClass, sourceMethod, "Caught exception while remove audit for alert type : ", ex2);
			}
		}

			/**
			 * If the computer has an InvComponentAlertSettings row with COMPONENT_TYPE 18 and
			 * ALERT 2, that row is deleted and true is returned. Otherwise, or on error, the
			 * result is false. The read and the delete use the same criteria.
			 */
			public static Boolean updateSWListAlert(long resourceID){
				final String sourceMethod = "updateSWListAlert";
				Boolean alertRestricted = false;
				try {
					SelectQueryImpl computerCheck = new SelectQueryImpl(Table.getTable("InvComponentAlertSettings"));
					Criteria aRowCheckCri = new Criteria(Column.getColumn("InvComponentAlertSettings", "COMPONENT_TYPE"), 18, 0);
					aRowCheckCri = aRowCheckCri.and(new Criteria(Column.getColumn("InvComponentAlertSettings", "ALERT"), 2, 0));
					aRowCheckCri = aRowCheckCri.and(new Criteria(Column.getColumn("InvComponentAlertSettings","COMPUTER_ID"), resourceID, 0));
					computerCheck.addSelectColumn(Column.getColumn(null, "*"));
					computerCheck.setCriteria(aRowCheckCri);
					DataObject aDataObject =  DataAccess.get(computerCheck);
					if (aDataObject != null && !(aDataObject.isEmpty())) {
					    DataAccess.delete("InvComponentAlertSettings", aRowCheckCri);
					    alertRestricted = true;
					}
				} catch (DataAccessException ex1) {
					SyMLogger.error(logger, sourceClass, sourceMethod,"DataAccessException while updating scan parameters : ", ex1);
				}
				return alertRestricted;
			}

			/**
			 * True when an InvHW row has this HW_ID and CUSTOMER_ID; a DataAccessException
			 * propagates to the caller.
			 */
			public static boolean isHWPresent(Long hwId, Long customerId) throws DataAccessException {
				Criteria hwCriteria = new Criteria(Column.getColumn("InvHW", "HW_ID"), hwId, 0);
				hwCriteria = hwCriteria.and(new Criteria(Column.getColumn("InvHW","CUSTOMER_ID"), customerId, 0));
				DataObject hwDO = SyMUtil.getPersistence().get("InvHW", hwCriteria);
				return !hwDO.isEmpty();
			}

    /**
     * Reads PARAM_VALUE of the first InvParams row whose PARAM_NAME matches paramKey, with false
     * as the fourth argument. Returns null when the row is missing or on any error.
     */
    public static String getCrawlerDBParameter(String paramKey)
    {

        try
        {
            
            Column col = Column.getColumn("InvParams", "PARAM_NAME");
            Criteria criteria = new Criteria(col, (Object)paramKey, 0, false);
            DataObject crawlerDO = DataAccess.get("InvParams", criteria);
            if(crawlerDO == null || crawlerDO.isEmpty()) {
                return null;
            }
            Row sfrow = crawlerDO.getFirstRow("InvParams");
            return (String) sfrow.get("PARAM_VALUE");
        }
        catch (Exception ex)
        {
            logger.log(Level.WARNING,
                       "Caught exception while retrieving Inventory Crawler Parameter:"+paramKey+" from DB.", ex);
           
            return null;
        }
    }

    /**
     * Sets IS_EMAIL_ALERT_SENT back to false for sent-status rows whose free-space condition is
     * checked below. Each alert type is skipped when getDiskSpaceAlertPercent returns -1.
     * DataAccessException propagates.
     */
    public static void checkAndResetDiskSpaceAlerts(Long resourceID, Long customerID) throws DataAccessException
    {
        // Alert type 66: free space of the whole computer
        int specifiedPercent = InvAlertsUtil.getInstance().getDiskSpaceAlertPercent(customerID, 66L);
        if (specifiedPercent != -1) {
            Hashtable diskInfo = InvAlertsUtil.getInstance().getComputerDiskInfo(resourceID);
            if (diskInfo != null && diskInfo.containsKey("percentFree")) {
                Float freePercent = (Float) diskInfo.get("percentFree");
                // Free space above the threshold clears the flag. With a threshold of 10, 25.5
                // percent free resets it and 8 percent leaves it.
                if (freePercent > specifiedPercent) {
                    Criteria criteria = new Criteria(Column.getColumn("InvDiskSpaceAlertSentStatus", "CUSTOMER_ID"), customerID, 0);
                    criteria = criteria.and(new Criteria(Column.getColumn("InvDiskSpaceAlertSentStatus", "ALERT_TYPE_ID"), new Long(66L), 0));
                    criteria = criteria.and(new Criteria(Column.getColumn("InvDiskSpaceAlertSentStatus", "RESOURCE_ID"), resourceID, 0));
                    UpdateQuery updateQuery = new UpdateQueryImpl("InvDiskSpaceAlertSentStatus");
                    updateQuery.setUpdateColumn("IS_EMAIL_ALERT_SENT", Boolean.FALSE);
                    updateQuery.setCriteria(criteria);
                    // UpdateQuery changes matching rows directly, without loading them; if no
                    // sent-status row exists, nothing changes.
                    DataAccess.update(updateQuery);
                }
            }
        }

        // Alert type 67: free space per local logical drive
        specifiedPercent = InvAlertsUtil.getInstance().getDiskSpaceAlertPercent(customerID, 67L);
        if (specifiedPercent != -1) {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("InvLogicalDisk"));
            selectQuery.addJoin(new Join("InvLogicalDisk", "InvHWComponent", new String[]{"COMPONENT_ID"}, new String[]{"COMPONENT_ID"}, 2));
            Criteria criteria = new Criteria(Column.getColumn("InvHWComponent", "COMPUTER_ID"), resourceID, 0);
            criteria = criteria.and(new Criteria(Column.getColumn("InvLogicalDisk", "DRIVE_TYPE"), "Local Disk", 0));
            // Drives are chosen by comparing FREE_PERCENTAGE with the threshold and SIZE with 0,
            // both with comparator 5. The flag of each matching drive is reset by name.
            criteria = criteria.and(new Criteria(Column.getColumn("InvLogicalDisk", "FREE_PERCENTAGE"), new Integer(specifiedPercent), 5));
            criteria = criteria.and(new Criteria(Column.getColumn("InvLogicalDisk", "SIZE"), new Long(0), 5));
            selectQuery.addSelectColumn(Column.getColumn(null, "*"));
            selectQuery.setCriteria(criteria);
            DataObject dobj = SyMUtil.getPersistence().get(selectQuery);
            if (dobj != null && !dobj.isEmpty()) {
                Iterator iter = dobj.getRows("InvLogicalDisk");
                while (iter.hasNext()) {
                    Row row = (Row) iter.next();
                    String logicalDrive = row.get("NAME").toString();
                    Criteria criteria1 = new Criteria(Column.getColumn("InvDiskSpaceAlertSentStatus", "CUSTOMER_ID"), customerID, 0);
                    criteria1 = criteria1.and(new Criteria(Column.getColumn("InvDiskSpaceAlertSentStatus", "ALERT_TYPE_ID"), new Long(67L), 0));
                    criteria1 = criteria1.and(new Criteria(Column.getColumn("InvDiskSpaceAlertSentStatus", "DRIVE_NAME"), logicalDrive, 0, false));
                    criteria1 = criteria1.and(new Criteria(Column.getColumn("InvDiskSpaceAlertSentStatus", "RESOURCE_ID"), resourceID, 0));
                    UpdateQuery updateQuery = new UpdateQueryImpl("InvDiskSpaceAlertSentStatus");
                    updateQuery.setUpdateColumn("IS_EMAIL_ALERT_SENT", Boolean.FALSE);
                    updateQuery.setCriteria(criteria1);
                    DataAccess.update(updateQuery);
                }
            }
        }
    }

    /**
     * Works through one database-specific script. Row counts before and after, plus an
     * INVCLEANUP_SUCCESS or INVCLEANUP_FAIL status, are saved as inventory parameters. Only
     * postgres and mssql get a script.
     */
    public static void dcAlertCleanup(){
      int initialDcalertCount = 0,initialComputerrelCount = 0,initialTaskrelCount = 0;

      logger.info("Fetching DCAlert Row Count....");
      try {
        // A counting failure leaves the initial counts at 0, and the cleanup still runs.
        initialDcalertCount = DBUtil.getRecordActualCount("DCAlert", "ALERT_ID",null);
        initialComputerrelCount = DBUtil.getRecordActualCount("DCAlertsToComputerRel", "ALERT_ID",null);
        initialTaskrelCount =  DBUtil.getRecordActualCount("DCAlertsToTaskRel", "ALERT_ID",null);
      } catch (Exception e) {
        logger.log(Level.WARNING, "Exception occurred while retrieving row count..", e);
      }
      
      InvDBUtil.updateInvParameter("DCALERT_INITIAL_COUNT", String.valueOf(initialDcalertCount));
      InvDBUtil.updateInvParameter("DCALERTSTOCOMPUTERREL_INITIAL_COUNT", String.valueOf(initialComputerrelCount));
      InvDBUtil.updateInvParameter("DCALERTSTOTASKREL_INITIAL_COUNT", String.valueOf(initialTaskrelCount));
      
      logger.log(Level.INFO, "Row Count in DCAlert table before cleanup: "+initialDcalertCount);
      logger.log(Level.INFO, "Row Count in DCAlertsToComputerRel table before cleanup: "+initialComputerrelCount);
      logger.log(Level.INFO, "Row Count in DCAlertsToTaskRel table before cleanup: "+initialTaskrelCount);
      
      logger.info("Initiating DcAlert Cleanup from InventoryCleanupTask....");
      Long startTime = new Long(System.currentTimeMillis());
      logger.log(Level.INFO, "********** DCALERT Cleanup Query is invoked at "+startTime+" **********");
      String dbName = DBUtil.getActiveDBName();
      String sql = null;
      Connection connection = null;
      // Keeps one alert per distinct remark/args pair and rebuilds the dependent tables
      if(dbName.equals("postgres")){
         // The temporary copies are made before TRUNCATE ... CASCADE empties dcalert and the
         // tables referencing it; they are then copied back and dropped. Alerts 10, 11 and 12
         // sharing remarks and args collapse to alert 12, and relation rows for 10 and 11 are
         // lost. MAX is taken per column, so the kept type and timestamp may come from different
         // original rows.
         sql="SET LOCAL WORK_MEM = '64MB'; "
                 +"CREATE TABLE dcalert_tmp as( SELECT MAX(alert_id) AS alert_id,MAX(alert_type_id) as alert_type_id,MAX(alert_timestamp)"
                 + " as alert_timestamp,alert_remarks,alert_remarks_args FROM dcalert GROUP BY alert_remarks,alert_remarks_args); "
                 +"CREATE TABLE dcalertstocomputerrel_tmp as(SELECT * FROM dcalertstocomputerrel WHERE dcalertstocomputerrel.alert_id IN"
                 + " (SELECT alert_id FROM dcalert_tmp)); " 
                 +"CREATE TABLE dcalertstotaskrel_tmp as(SELECT * FROM dcalertstotaskrel WHERE dcalertstotaskrel.alert_id IN"
                 + " (SELECT alert_id FROM dcalert_tmp)); "
                 +"CREATE TABLE dsalert_tmp as(SELECT * FROM dsalert WHERE dsalert.alert_id IN (SELECT alert_id FROM dcalert_tmp)); "  
                 +"TRUNCATE TABLE dcalert CASCADE; "
                 +"INSERT INTO dcalert SELECT * from dcalert_tmp;"
                 +"INSERT INTO dcalertstocomputerrel select * from dcalertstocomputerrel_tmp; "
                 +"INSERT INTO dcalertstotaskrel select * from dcalertstotaskrel_tmp; "
                 +"INSERT INTO dsalert select * from dsalert_tmp; "
                 +"DROP TABLE dcalert_tmp; "
                 +"DROP TABLE dcalertstocomputerrel_tmp; "
                 +"DROP TABLE dcalertstotaskrel_tmp; "
                 +"DROP TABLE dsalert_tmp;";
      }
      else if(dbName.equals("mssql")){
        // Same steps for mssql. The three foreign keys are dropped before the TRUNCATE statements
        // and re-added WITH CHECK after the rows are restored, so the restored data is validated
        // against DCAlert.
        sql="SELECT MAX(alert_id) AS alert_id,MAX(alert_type_id) as alert_type_id,MAX(alert_timestamp) as alert_timestamp,alert_remarks,alert_remarks_args into dcalert_tmp FROM dcalert GROUP BY alert_remarks,alert_remarks_args; "
                +"SELECT * into dcalertstocomputerrel_tmp FROM dcalertstocomputerrel WHERE dcalertstocomputerrel.alert_id IN (SELECT alert_id FROM dcalert_tmp); "
                +"SELECT * into dcalertstotaskrel_tmp FROM dcalertstotaskrel WHERE dcalertstotaskrel.alert_id IN (SELECT alert_id FROM dcalert_tmp); "   
                +"SELECT * into dsalert_tmp FROM dsalert WHERE dsalert.alert_id IN (SELECT alert_id FROM dcalert_tmp); "
                +"ALTER TABLE DCAlertsToComputerRel DROP CONSTRAINT DCAlertsToComputerRel_FK1; "
                +"ALTER TABLE DCAlertsToTaskRel DROP CONSTRAINT DCAlertsToTaskRel_FK1; "
                +"ALTER TABLE DSAlert DROP CONSTRAINT DSAlert_FK1; "
                +"TRUNCATE TABLE DCAlert; "
                +"TRUNCATE TABLE DCAlertsToComputerRel; "
                +"TRUNCATE TABLE DCAlertsToTaskRel; "
                +"TRUNCATE TABLE DSALERT; "
                +"INSERT INTO dcalert SELECT * from dcalert_tmp; "
                +"INSERT INTO dcalertstocomputerrel select * from dcalertstocomputerrel_tmp; "
                +"INSERT INTO dcalertstotaskrel select * from dcalertstotaskrel_tmp; "
                +"INSERT INTO dsalert SELECT * from dsalert_tmp; "
                +"ALTER TABLE [dbo].[DCAlertsToComputerRel] WITH CHECK ADD CONSTRAINT [DCAlertsToComputerRel_FK1] FOREIGN KEY([ALERT_ID]) REFERENCES [dbo].[DCAlert] ([ALERT_ID]) "
                +"ALTER TABLE [dbo].[DCAlertsToComputerRel] CHECK CONSTRAINT [DCAlertsToComputerRel_FK1]; "
                +"ALTER TABLE [dbo].[DCAlertsToTaskRel] WITH CHECK ADD CONSTRAINT [DCAlertsToTaskRel_FK1] FOREIGN KEY([ALERT_ID]) REFERENCES [dbo].[DCAlert] ([ALERT_ID]) "
                +"ALTER TABLE [dbo].[DCAlertsToTaskRel] CHECK CONSTRAINT [DCAlertsToTaskRel_FK1]; "
                +"ALTER TABLE [dbo].[DSAlert] WITH CHECK ADD CONSTRAINT [DSAlert_FK1] FOREIGN KEY([ALERT_ID]) REFERENCES [dbo].[DCAlert] ([ALERT_ID]) "
                +"ALTER TABLE [dbo].[DSAlert] CHECK CONSTRAINT [DSAlert_FK1]; "
                +"DROP TABLE dcalert_tmp; "
                +"DROP TABLE dcalertstocomputerrel_tmp; "
                +"DROP TABLE dcalertstotaskrel_tmp; "
                +"DROP TABLE dsalert_tmp;";
      }
      try{
        RelationalAPI relationalAPI = RelationalAPI.getInstance();
        connection = relationalAPI.getConnection();
        logger.log(Level.INFO, "Going to execute the Cleanup query : "+ sql);
        // The whole multi-statement script goes through one PreparedStatement.execute. Success is
        // recorded right after it returns, before the final counts are read.
        PreparedStatement preparedStatement = connection.prepareStatement(sql);
        preparedStatement.execute();
        InvDBUtil.updateInvParameter("DCALERT_CLEANUP_STATUS", "INVCLEANUP_SUCCESS");
        Long endTime = new Long(System.currentTimeMillis());
        logger.log(Level.INFO,"********** DCALERT Cleanup Query completed execution at "+endTime+" **********");
        int finalDcalertCount = DBUtil.getRecordActualCount("DCAlert", "ALERT_ID",null);
        int finalComputerrelCount = DBUtil.getRecordActualCount("DCAlertsToComputerRel", "ALERT_ID",null);
        int finalTaskrelCount =  DBUtil.getRecordActualCount("DCAlertsToTaskRel", "ALERT_ID",null);
        InvDBUtil.updateInvParameter("DCALERT_FINAL_COUNT", String.valueOf(finalDcalertCount));
        InvDBUtil.updateInvParameter("DCALERTSTOCOMPUTERREL_FINAL_COUNT", String.valueOf(finalComputerrelCount));
        InvDBUtil.updateInvParameter("DCALERTSTOTASKREL_FINAL_COUNT", String.valueOf(finalTaskrelCount));
        logger.log(Level.INFO, "Row Count in DCAlert table after cleanup: "+finalDcalertCount);
        logger.log(Level.INFO, "Row Count in DCAlertsToComputerRel table after cleanup: "+finalComputerrelCount);
        logger.log(Level.INFO, "Row Count in DCAlertsToTaskRel table after cleanup: "+finalTaskrelCount);
      }catch(Exception e){
        logger.log(Level.WARNING, "Exception occurred while executing the Cleanup query..",e);
        InvDBUtil.updateInvParameter("DCALERT_CLEANUP_STATUS", "INVCLEANUP_FAIL");
      }finally{
        if (connection != null) {
          try {
            connection.close();
          } catch (SQLException e) {
            logger.log(Level.WARNING, "Unable to close Connection ");
          }
        }
      }
      
    }

    /**
     * Same approach for InvSWExtn, keeping the MAX extension id and MAX DB_UPDATED_TIME per group
     * and saving counts and a status parameter. Extension ids 40 and 41 for the same software and
     * architecture leave only 41.
     */
    public static void invSwExtnCleanup() {
      
      int initialInvSwExtnCount = 0;

      logger.info("Fetching InvSwExtn Row Count....");
      try {
        initialInvSwExtnCount = DBUtil.getRecordActualCount("InvSWExtn", "SOFTWARE_EXTN_ID",null);
      } catch (Exception e) {
        logger.log(Level.WARNING, "Exception occurred while retrieving row count..", e);
      }
      
      InvDBUtil.updateInvParameter("INVSWEXTN_INITIAL_COUNT", String.valueOf(initialInvSwExtnCount));
      
      logger.log(Level.INFO, "Row Count in invswextn table before cleanup: "+initialInvSwExtnCount);
      
      logger.info("Initiating invswextn Cleanup from InventoryCleanupTask....");
      
      Long startTime = new Long(System.currentTimeMillis());
      logger.log(Level.INFO, "********** INVSWEXTN Cleanup Query is invoked at "+startTime+" **********");
      
      String dbName = DBUtil.getActiveDBName();
      String sql = null;
      Connection connection = null;
      
      // Keeps one row per software and architecture pair
      if(dbName.equals("postgres")){
        // TRUNCATE with CASCADE also empties every table that references invswextn through a
        // foreign key.
        sql="SET LOCAL WORK_MEM = '64MB';"
                + "create table invswextn_temp as "
                + "(select max(software_extn_id) as software_extn_id , max(software_id) as software_id , max(architecture) as architecture , max(db_updated_time)"
                + " as db_updated_time from invswextn i group by software_id ,architecture);"
                + "TRUNCATE TABLE invswextn CASCADE;"
                + "insert into invswextn select * from invswextn_temp;"
                + "drop table invswextn_temp ;";
      }
      else if(dbName.equals("mssql")){
        sql= "SELECT MAX(software_extn_id) AS software_extn_id,MAX(software_id) "
                + "as software_id,MAX(architecture) as architecture,max(db_updated_time) "
                + "as db_updated_time into invswextn_temp FROM invswextn GROUP BY software_id,architecture; "
                + "TRUNCATE TABLE invswextn; "
                + "INSERT INTO invswextn SELECT * from invswextn_temp; "
                + "DROP TABLE invswextn_temp;";
      }
      try{
        RelationalAPI relationalAPI = RelationalAPI.getInstance();
        connection = relationalAPI.getConnection();
        logger.log(Level.INFO, "Going to execute the Cleanup query : "+ sql);
        PreparedStatement preparedStatement = connection.prepareStatement(sql);
        preparedStatement.execute();
        InvDBUtil.updateInvParameter("INVSWEXTN_CLEANUP_STATUS", "INVCLEANUP_SUCCESS");
        Long endTime = new Long(System.currentTimeMillis());
        logger.log(Level.INFO,"********** INVSWEXTN Cleanup Query completed execution at "+endTime+" **********");
        int finalInvSwExtnCount = DBUtil.getRecordActualCount("InvSWExtn", "SOFTWARE_EXTN_ID",null);
        InvDBUtil.updateInvParameter("INVSWEXTN_FINAL_COUNT", String.valueOf(finalInvSwExtnCount));
        logger.log(Level.INFO, "Row Count in invswextn table after cleanup: "+finalInvSwExtnCount);
      }catch(Exception e){
        logger.log(Level.WARNING, "Exception occurred while executing the Cleanup query..",e);
        InvDBUtil.updateInvParameter("INVSWEXTN_CLEANUP_STATUS", "INVCLEANUP_FAIL");
      }finally{
        if (connection != null) {
          try {
            connection.close();
          } catch (SQLException e) {
            logger.log(Level.WARNING, "Unable to close Connection ");
          }
        }
      }
    }

	/**
	 * Method to trigger the Current Scan Task which sends request to agent and fetches the Inventory
	 * 
	 * @param resourceID
	 * @param domainName
	 * @param customerID
	 * @param auditIDStr
	 */
	public void initiateOnDemandFullScan(Long resourceID , String domainName, Long customerID, String auditIDStr) {
		// Builds a one-computer scan request and hands it to InvScanTaskExecutor.executeTaskNow
		// with -1. Failures are logged.
		try {
			Long auditID;
			// A numeric audit id string that exists in the database is reused. Null, empty, signed
			// or unknown ids fall back to a full-scan audit id derived for the resource.
			if ((auditIDStr != null) && (StringUtils.isNumeric(auditIDStr))) {
				auditID = Long.parseLong(auditIDStr);
				if(!InvAuditPopulator.isAuditIDPresentInDB(auditID)){
					auditID = InvAuditPopulator.getAuditIDForFullScan(resourceID);
				}
			} else {
				auditID = InvAuditPopulator.getAuditIDForFullScan(resourceID);
			}
			
			// The resource is removed from the pending task list before the new request is built.
			InvScanTaskExecutor.removeFromTaskList(resourceID);
			Hashtable clientsHash = new Hashtable();
			ArrayList domainsList = new ArrayList();
			domainsList.add(domainName);
			HashMap resourceMap = new HashMap();
			// CLIENTS maps the single resource id to 1, and SCAN_TYPE and ACTION_TO_CALL are both
			// 1; these are the keys the executor receives.
			resourceMap.put(resourceID, new Integer(1));
			clientsHash.put("CLIENTS", resourceMap);
			clientsHash.put("DOMAINS", domainsList);
			clientsHash.put("SCAN_TYPE", new Integer(1));
			clientsHash.put("AUDIT_ID", auditID);
			clientsHash.put("ACTION_TO_CALL", new Integer(1));
			// The scan status flag is set to false before the task starts.
			RemoteResourceUtil.getInstance().setInvetoryScanStatus(false);
			logger.log(java.util.logging.Level.INFO,	"Inventory Management : going to initiate scan for clients " + resourceMap + " under domains " + domainsList);
			InvScanTaskExecutor.executeTaskNow(clientsHash, customerID, -1L);
			logger.log(java.util.logging.Level.INFO,	"Inventory Management : Inventory Data Fetching for" + resourceMap + " successfully initiated!!!");
		} catch (Exception e) {
			logger.log(java.util.logging.Level.WARNING,	"Inventory Management : Exception Occurred while initiating a full scan for resource ID :" + resourceID, e);
		}
	}

	/**
	 * Checks whether inventory data of a resource exists in DB and its last scan has not failed.
	 * @param resourceID - Long
	 * @return boolean status
	 */
	public boolean checkIfInventoryDataPresent(Long resourceID) {
		// Joins InvComputer to InvComputerScan and filters IS_LAST_SCAN_FAILED against true with
		// comparator 1. An error also returns false, the same answer as no data.
		logger.log(java.util.logging.Level.INFO,	"Inventory Management : Checking if inventory data is present for the Resource ID : {0}", resourceID);
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("InvComputer"));
			query.addJoin(new Join("InvComputer","InvComputerScan",new String []{ "COMPUTER_ID"}, new String []{ "COMPUTER_ID"}, 2));
			Criteria criteria = new Criteria(Column.getColumn("InvComputer", "COMPUTER_ID"), resourceID, 0);
			criteria = criteria.and(new Criteria(Column.getColumn("InvComputerScan", "IS_LAST_SCAN_FAILED"), true, 1));
			query.setCriteria(criteria);
			query.addSelectColumn(new Column(null, "*"));
			DataObject dataObject = SyMUtil.getPersistence().get(query);
			return !dataObject.isEmpty();
		} catch (Exception e) {
			logger.log(java.util.logging.Level.WARNING,	"Inventory Management : Exception Occurred while checking if inventory data is present for the  :" + resourceID, e);
		}
		return false;
	}

	/**
	 * Method to convert the xml data into a JSON
	 * 
	 * @param element
	 * @param tagName
	 * @return
	 */
	public static JSONObject convertElementToJSON(Element element, String tagName) {
		// getElementsByTagName searches all descendants in document order, not only direct
		// children. Each match becomes an object of its attributes, so <AgentParams PARAM_NAME="A"
		// PARAM_VALUE="B"/> gives {"AgentParams":[{"PARAM_NAME":"A","PARAM_VALUE":"B"}]}, and
		// child text is ignored. A null element returns an empty object, and no matches give an
		// empty array.
		JSONObject resultJSON = new JSONObject();
		if (element != null) {
			JSONArray elementArray = new JSONArray();
			NodeList nodeList = element.getElementsByTagName(tagName);
			for (int i = 0; i < nodeList.getLength(); i++) {
				JSONObject elementJSON = new JSONObject();
				Node agentParam = nodeList.item(i);
				NamedNodeMap namedNodeMap = agentParam.getAttributes();
				for (int j = 0; j < namedNodeMap.getLength(); j++) {
					elementJSON.put(namedNodeMap.item(j).getNodeName(), namedNodeMap.item(j).getNodeValue());
				}
				elementArray.put(elementJSON);
			}
			resultJSON.put(tagName, elementArray);
		}
		return resultJSON;
	}

	/**
	 * Method to convert the xml data into a JSON
	 * 
	 * @param element
	 * @return
	 */
	public JSONObject getPSWUserRequestJSON(Element element) {
		// Starts from the AgentParams array and adds the InvSWProhibitedExcReq array under its own
		// key. With a null element, the second lookup finds no key and getJSONArray throws
		// JSONException.
		JSONObject resultJSON = convertElementToJSON(element, "AgentParams");
		resultJSON.put("InvSWProhibitedExcReq", convertElementToJSON(element, "InvSWProhibitedExcReq").getJSONArray("InvSWProhibitedExcReq"));
		return resultJSON;
	}

	/**
	 * Rethrows WebApplicationException, DCAPIException and APIException unchanged, so their status
	 * and codes survive. Any other exception becomes DCAPIException INTERNAL_SERVER_ERROR with
	 * errorMessage, or with the exception's own message when errorMessage is null. It never
	 * returns normally.
	 */
	public static void handleException(Exception exception,String errorMessage) throws DCAPIException, APIException {
		if(exception instanceof WebApplicationException) {
			throw (WebApplicationException) exception;
		}
		else if(exception instanceof DCAPIException) {
			throw (DCAPIException) exception;
		}
		else if(exception instanceof APIException) {
			throw (APIException) exception;
		} else {
			if (errorMessage == null) {
				errorMessage = exception.getMessage();
			}
			throw new DCAPIException(DCAPIErrorCodes.INTERNAL_SERVER_ERROR, errorMessage);
		}
	}

    /**
     * Reads the queue entry with opt getters, so missing fields become empty strings or 0, and
     * WIN11_PROCESSOR defaults to "--". The InvSysCompatibility row is inserted when absent and
     * updated only when the value differs. Errors go to the InvWin11CompatibilityLog logger.
     */
    public void populateSystemCompatibilityData(JSONObject queueData) {

        Logger win11Logger = Logger.getLogger("InvWin11CompatibilityLog");
        try {
            String computer = queueData.optString("COMPUTER_NAME");
            String domain = queueData.optString("DOMAIN_NAME");
            Long customerID = queueData.optLong("CUSTOMER_ID");
            String uniqueValue = queueData.optString("UNIQUE_VALUE");
            String processor = queueData.optString("WIN11_PROCESSOR","--");
            Long resourceID = queueData.optLong("RESOURCE_ID");
            // A RESOURCE_ID of 0, which is also what a missing key gives, is resolved from name,
            // domain, customer and unique value with platform 1.
            if (resourceID == 0L) {
                resourceID = SoMComputerUtil.getInstance().getManagedCompResourceId(new Computer(computer, domain, customerID, uniqueValue, 1));
            }
            if (resourceID != null && !processor.equalsIgnoreCase("--")) {
                // Boolean.valueOf is true only for a case-insensitive "true"; any other text
                // stores false.
                Boolean win11Processor = Boolean.valueOf(processor);
                Column col = Column.getColumn("InvSysCompatibility", "COMPUTER_ID");
                Criteria criteria = new Criteria(col, resourceID, 0, false);
                DataObject dob = SyMUtil.getPersistence().get("InvSysCompatibility", criteria);
                if (dob.isEmpty()) {
                    Row row = new Row("InvSysCompatibility");
                    row.set("COMPUTER_ID", resourceID);
                    row.set("WIN11_PROCESSOR", win11Processor);
                    dob.addRow(row);
                    SyMUtil.getPersistence().add(dob);
                    win11Logger.log(java.util.logging.Level.INFO, "Win11 Processor Compatibility - Server Data - Adding InvSysCompatibility Entry for the First TIme - Computer Name : {0}, Resource ID (DB) : {1}, Win11 Processor : {2}", new Object[]{computer, resourceID, win11Processor});
                } else {
                    Row row = dob.getFirstRow("InvSysCompatibility");
                    boolean value = (Boolean) row.get("WIN11_PROCESSOR");
                    win11Logger.log(java.util.logging.Level.INFO, "Win11 Processor Compatibility - Server Data - Updating InvSysCompatibility Entry - Computer Name : {0}, Resource ID (DB) : {1}, Win11 Processor (DB): {2}, Win11 Processor (From Agent) : {3}", new Object[]{computer, resourceID, value, win11Processor});
                    // value is a primitive, so the boxed agent value is unboxed and the two
                    // compare by value; an equal value skips the write.
                    if (value == win11Processor) {
                        win11Logger.log(java.util.logging.Level.INFO, "Win11 Processor Compatibility - Skipping InvSysCompatibility data update as same value is present in DB");
                    } else {
                        row.set("WIN11_PROCESSOR", win11Processor);
                        dob.updateRow(row);
                        SyMUtil.getPersistence().update(dob);
                        win11Logger.log(java.util.logging.Level.INFO, "Win11 Processor Compatibility - InvSysCompatibility data has been updated in the server");
                    }
                }
            } else {
                win11Logger.log(java.util.logging.Level.WARNING, "Win11 Processor Compatibility - Resource ID / Processor Compatibility details not available.");
            }
        } catch (Exception ex) {
            win11Logger.log(java.util.logging.Level.SEVERE, "Win11 Processor Compatibility - Exception while populating InvSysCompatibility data", ex);
        }

    }

	/**
	 * Drops from the removed software list of the inventory data the entries that are still installed on the resource.
	 */
	public static JSONObject getQueueDataForSDP(JSONObject inventoryData, JSONArray swAuditList, Long resourceID) {
		// Returns the same inventoryData object it was given, changed in place; on any error it is
		// returned as changed so far.
		try {
			int size = swAuditList.length();
			ArrayList unInstalledSW = new ArrayList();
			for (int i = 0; i < size; i++) {
				JSONObject hash = new JSONObject(swAuditList.get(i).toString());
				// Only entries with OPERATION_TYPE 3 are collected, and the value must be an
				// Integer for the cast to succeed.
				int operationType = (Integer) hash.get("OPERATION_TYPE");
				if (operationType == 3) {
					unInstalledSW.add(Long.parseLong(hash.get("SOFTWARE_ID").toString()));
				}
			}
			// The query keeps those ids that are still installed on the resource and keys them as
			// lowercase name_version, so "Editor" version "2.1" becomes "editor_2.1".
			if (unInstalledSW.size() > 0) {
				SelectQuery query = new SelectQueryImpl(Table.getTable("InvSW"));
				query.addJoin(new Join("InvSW", "InvSWInstalled", new String[] {"SOFTWARE_ID"}, new String[] {"SOFTWARE_ID"}, 2));
				Criteria criteria = new Criteria(Column.getColumn("InvSWInstalled", "COMPUTER_ID"), resourceID, 0);
				criteria = criteria.and(new Criteria(Column.getColumn("InvSW", "SOFTWARE_ID"), unInstalledSW.toArray(), 8));
				query.addSelectColumn(Column.getColumn("InvSW", "SOFTWARE_ID"));
				query.addSelectColumn(Column.getColumn("InvSW", "SOFTWARE_NAME"));
				query.addSelectColumn(Column.getColumn("InvSW", "SOFTWARE_VERSION"));
				query.setCriteria(criteria);
				DataObject dobj = SyMUtil.getPersistence().get(query);
				if ((dobj != null) && (!dobj.isEmpty())) {
					Iterator iter = dobj.getRows("InvSW");
					HashSet<String> installedSoftware = new HashSet<String>();
					while (iter.hasNext()) {
						Row row = (Row) iter.next();
						String swName = row.get("SOFTWARE_NAME").toString().toLowerCase();
						String swVersion = row.get("SOFTWARE_VERSION").toString().toLowerCase();
						installedSoftware.add(swName.concat("_").concat(swVersion));
					}
					if (!installedSoftware.isEmpty()) {
						// Entries under key "18", then "1", are grouped by SID. An entry is
						// removed when its values at keys 1801 and 1802 form a key in
						// installedSoftware.
						JSONObject softwareData = inventoryData.optJSONObject(Integer.toString(18));
						if (softwareData.has("1")) {
							JSONObject removedSoftwares = softwareData.optJSONObject("1");
							if ((removedSoftwares != null) && (removedSoftwares.length() > 0)) {
								Iterator<String> sidIte = removedSoftwares.keys();
								while (sidIte.hasNext()) {
									String sid = sidIte.next();
									JSONArray softwaresForSID = removedSoftwares.optJSONArray(sid);
									if (softwaresForSID != null) {
										int noOFSoftware = softwaresForSID.length();
										// Walks backwards so that removing index i does not shift
										// entries still waiting to be checked.
										for (int i = noOFSoftware - 1; i >= 0; i--) {
											JSONObject software = softwaresForSID.getJSONObject(i);
											String swName = software.optString(Integer.toString(1801)).toLowerCase();
											String swVersion = software.optString(Integer.toString(1802)).toLowerCase();
											if (installedSoftware.contains(swName.concat("_").concat(swVersion))) {
												softwaresForSID.remove(i);
											}
										}
										removedSoftwares.put(sid, softwaresForSID);
									}
								}
								softwareData.put("1", removedSoftwares);
							}
							inventoryData.put(Integer.toString(18), softwareData);
						}
					}
				}
			}

		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception while getting Queue Data For SDP for Diff User Data", e);
		}
		return inventoryData;
	}

	/**
	 * Set and return the Data in a Request specific memory. <br>
	 * Note : Use this only for the data which is specific to request and other threads should not access it. <br>
	 * 
	 * @param supplier
	 * @param request
	 * @param attributeName
	 * @return
	 * @param <T>
	 */
	@SuppressWarnings("unchecked")
	public static <T> T setRequestCache(Supplier supplier,
			HttpServletRequest request, String attributeName) {
		// Calls the supplier only while the attribute is absent and stores the result on the
		// request, so later calls in the same request reuse it. A null result leaves the attribute
		// unset, and the supplier runs again on the next call. The cast to T is unchecked, so a
		// wrong type fails at the caller's assignment.
		if (request.getAttribute(attributeName) == null) {
			request.setAttribute(attributeName, supplier.get());
		}
		return (T) request.getAttribute(attributeName);
	}

	/**
	 * Method to check if the user can access the scheduled file scan,
	 * based on the All_Managed_Computer and Inventory_Admin roles
	 * 
	 * @param dcUser -- context of the user
	 * @return boolean
	 */
	public static boolean checkifScheduleFileScanAccessible(DCUser dcUser){
		// Both roles are required; holding either one alone gives false.
		return dcUser.isUserInRole("All_Managed_Computer") && ((dcUser.isUserInRole("Inventory_Admin")));
	}

	/**
	 * API to get all Sub CG ids for  customGroupID 
	 * 
	 * @param customGroupID:Long
	 * @return customGroupIDs:Long[]
	 */
	public static Long[] getAllMappedSubCustomGroupIDs(Long customGroupID) {
		// When the lookup throws, the result falls back to a one-element array holding only
		// customGroupID.
		try {
			return CustomGroupUtil.getAllMappedCGIds(customGroupID);
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception in getAllMappedSubCustomGroupIDs for customGroupID: {0}. Hence retuning customGroupID", customGroupID);
		}
		return new Long[] { customGroupID };
	}

	/**
	 * Checks whether an InvComputer row exists in DB for a resource.
	 * @param resourceID - Long
	 * @return boolean status
	 */
	public boolean checkIfInventoryComputerDataPresent(Long resourceID) {
		// Selects only COMPUTER_ID to test whether the row exists; errors give false.
		logger.log(java.util.logging.Level.INFO,	"Inventory Management : Checking if inventory data is present for the Resource ID : {0}", resourceID);
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("InvComputer"));
			Criteria criteria = new Criteria(Column.getColumn("InvComputer", "COMPUTER_ID"), resourceID, 0);
			query.addSelectColumn(new Column("InvComputer","COMPUTER_ID"));
			query.setCriteria(criteria);
			DataObject dataObject = SyMUtil.getPersistence().get(query);
			return !dataObject.isEmpty();
		} catch (Exception e) {
			logger.log(java.util.logging.Level.WARNING,	"Inventory Management : Exception Occurred while checking if InvComputer Row  is present for the  :" + resourceID, e);
		}
		return false;
	}

	/**
	 * Builds the custom group setting used for checking the eligibility of a CG for prohibited software
	 *
	 * @param customerID
	 * @return
	 */
	public static CGFeatureLevelSetting getProhibitSoftwareCGSetting(Long customerID){
		// Write access disables computer-group sharing and higher-technician sharing, while read
		// access enables both. User-group sharing is off and technician group sharing is on. The
		// supported group type is 1, and the supported categories are 1 and 5.
		CGFeatureLevelSetting cgFeatureLevelSetting = new CGFeatureLevelSetting(customerID);
		(cgFeatureLevelSetting.writeSetting).setCompCGShareSettingsEnabled(false);
		(cgFeatureLevelSetting.readSetting).setCompCGShareSettingsEnabled(true);
		cgFeatureLevelSetting.setUserCGShareSettingsEnabled(false);
		(cgFeatureLevelSetting.writeSetting).setHigherTechShareEnabled(false);
		(cgFeatureLevelSetting.readSetting).setHigherTechShareEnabled(true);
		cgFeatureLevelSetting.setTechCGShareEnabled(true);
		cgFeatureLevelSetting.setSupportedGroupTypes(Arrays.asList(new Integer[]{1}));
		cgFeatureLevelSetting.setSupportedGroupCategories(Arrays.asList(new Integer[] { 1 , 5 }));
		return cgFeatureLevelSetting;
	}

	/**
	 * Erasure makes the cast to E unchecked and a no-op at run time. Any Throwable, checked or
	 * not, is therefore thrown without the caller declaring it, and E is inferred at the call
	 * site.
	 */
	public static <E extends Throwable> void sneakyThrow(Throwable e) throws E { throw (E)e; }

}
