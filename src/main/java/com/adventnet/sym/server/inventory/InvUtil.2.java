package com.adventnet.sym.server.inventory;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.SoMComputerUtil;
import com.adventnet.sym.server.admin.SoMHandler;
import com.me.dc.som.core.Computer;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.eventlog.DCEventLogUtil;
import com.me.devicemanagement.framework.server.eventlog.EventConstant;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.logger.SyMLogger;
import com.me.devicemanagement.framework.server.util.DMSecurityUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.devicemanagement.framework.utils.XMLUtils;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.logging.Logger;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class InvUtil {

    private static Logger logger = Logger.getLogger("InventoryLog");
    private static String sourceClass = "InvUtil";

    /**
     * Add inventory event log
     *
     * @param eventConstant integer event log constant
     * @param customerID Long customer id
     * @param remarks single key remark for logging
     * @param remarksArgs multiple event logging args(with i18n)
     */
    public static void addEventLog(int eventConstant, Long customerID, String remarks, String... remarksArgs) {
        // Stays the system user when the login name lookup throws, so the event is still logged.
        String technicianName = EventConstant.DC_SYSTEM_USER;
        try {
            technicianName = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginName();
        } catch (Exception e) {
            SyMLogger.error(logger, sourceClass, "addEventLog", "Exception adding action log entries : ", e);
        }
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
        // Args are joined with "@@@", so {"a", "b"} becomes "a@@@b". An empty array gives an empty
        // string; a null array returns null.
        return String.join("@@@", remarksArgs);
    }

    /**
     * Checks whether classVersion stored in DB and saved record for wmiClasses in XML is different
     */
    public void regenrateInvWMIClassesXML() {
        String sourceMethod = "regenrateInvWMIClassesXML";
        try {
            String oldVersion = InvDBUtil.getInvParameter("INV_WMI_CLASS_VERSION");
            String newVersion = InvDBUtil.getInvWMIClassVersion();
            Long customerIDs[] = CustomerInfoUtil.getInstance().getCxIdsWithMspFilter(0);
            boolean generateXML = false;
            // A null customer array skips all work, including the version update.
            if (customerIDs != null) {
                // No stored version yet counts as a change, so every customer's XML is rebuilt.
                if (oldVersion == null) {
                    generateXML = true;
                } else {
                    // The versions match or the new version is unknown. Only customers whose XML
                    // file is missing get one generated, and the stored version is left unchanged.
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
                // Every customer's file is regenerated before the new version is stored. If
                // generation throws, the stored version stays old, so the next call regenerates
                // again.
                if (generateXML) {
                    for (Long customerID : customerIDs) {
                        InvScanSettingsUtil.generateInvWmiClassesXML(customerID);
                    }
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
        String sourceMethod = "getClientComputerResID";
        try {

            Long resourceId = SoMComputerUtil.getInstance().getManagedCompResourceId(computer);
            String strComputer = computer.getName();
            String strDomain = computer.getDomainNetBiosName();
            Long custID = computer.getCustomerId();
            // There is no managed-computer id, so the general resource id is looked up and a
            // managed-computer row is registered for it below. A null there is an error.
            if (resourceId == null) {
                resourceId = SoMComputerUtil.getInstance().getComputerResourceId(computer);
                if (resourceId == null) {
                    SyMLogger.warning(logger, sourceClass, sourceMethod, "Could not add resource row for computer : " + strComputer + " and domain : " + strDomain);
                    throw new SyMException(1001,
                            new Exception("Computer -> " + strComputer + "Domain -> " + strDomain + " could not be added into Resource table!!"));
                }
                // Missing domain info or a missing IS_AD_DOMAIN entry is treated as a non-AD
                // domain.
                Boolean isADDomain = Boolean.FALSE;
                Properties domainInfo = SoMHandler.getInstance().getDomainInfoForCustomer(strDomain, custID);
                if (domainInfo != null) {
                    Boolean isAD = (Boolean) domainInfo.get("IS_AD_DOMAIN");
                    if (isAD != null) {
                        isADDomain = isAD.booleanValue();
                    }
                }
                String resName = strComputer;
                if (isADDomain) {//Checking if its an AD domain. If it is limit the resource name to 15 chars as per AD conventions.
                    // A 17-character name keeps its first 15 characters. FULL_NAME below still
                    // holds the untruncated name.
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
                mcProps.put("MANAGED_STATUS", 61);
                mcProps.put("INSTALLATION_STATUS", String.valueOf(22));
                mcProps.put("REMARKS", "[i18n]dc.db.agent.install.success[/i18n]");
                mcProps.put("OS_PLATFORM",computer.getOsPlatForm());
                SoMHandler.getInstance().addOrUpdateManagedComputer(mcProps);
            }
            return resourceId;
        } catch (Exception ex2) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Exception occured.", ex2);
            throw new SyMException(1001, ex2);
        }

    }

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
            // An empty filter adds no name criteria and pages 30 rows from rangeIndex, unless
            // rangeIndex is -1. A non-empty filter returns all matches with no range.
            if ("".equals(filterChar)) {
                if (rangeIndex != -1) {
                    query.setRange(new Range(rangeIndex, 30));
                    query.setDistinct(true);
                }
            } else {

                // Filters shorter than three characters use a different name comparator than
                // longer ones.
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
            // Each entry is a Hashtable keyed GROUP_NAME. Null names are skipped. The method
            // returns null if any step throws.
            groupList = new ArrayList();
            boolean check = ds.next();
            // The first ds.next() has already moved onto the first row, so the else branch reads
            // with do-while to keep that row. When a filter shorter than three characters matched
            // nothing, the query is run again with the comparator used for longer filters, and
            // those rows are returned instead.
            if ((!check) && (filterChar.length() < 3)) {
                criteria = new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"), new Integer(61), 0);
                criteria = criteria.and(new Criteria(Column.getColumn("InvGroups", "NAME"), filterChar, 12, false));
                query.setCriteria(criteria);
                ds = relApi.executeQuery(query, conn);
                while (ds.next()) {
                    Object value = ds.getValue(1);
                    if (value != null) {
                        String groupName = (String) value;
                        Hashtable groupHash = new Hashtable();
                        groupHash.put("GROUP_NAME", groupName);
                        groupList.add(groupHash);
                    }
                }
            } else {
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
     * Uses a default page size of 30.
     */
    public List getRuleNameList(String filterChar, int offset, Long customerID) {
        return getRuleNameList(filterChar, offset, 30, customerID);
    }

    /**
     * Returns only definitions active for the given customer, sorted by name. Each entry holds
     * RULE_NAME and DEFINITION_ID, and rows with a null name are skipped. Any exception, including
     * a null offset failing to unbox, yields null.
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
            if (filterChar != null && filterChar.length() < 3) {
                criteria = criteria.and(new Criteria(Column.getColumn("AppDefinitionDetails", "DEFINITION_NAME"), filterChar, 10, Boolean.FALSE));
            } else {
                criteria = criteria.and(new Criteria(Column.getColumn("AppDefinitionDetails", "DEFINITION_NAME"), filterChar, 12, Boolean.FALSE));
            }
            // An offset of -1 disables paging and returns every match.
            if (offset != -1) {
                query.setRange(new Range(offset, limit));
            }
            query.setCriteria(criteria);
            RelationalAPI relApi = RelationalAPI.getInstance();
            conn = relApi.getConnection();
            ds = relApi.executeQuery(query, conn);
            ruleList = new ArrayList();
            ds = relApi.executeQuery(query, conn);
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

    public static void executeAsAsynTask(Properties props) throws SyMException {
        try {
            String taskClassName = "com.adventnet.sym.server.inventory.task.AsynInventoryTask";
            Properties taskProps = new Properties();
            if (props != null && !props.isEmpty()) {
                // Entries are copied into a fresh Properties object for the task. Keys must be
                // Strings, or the cast throws and the task is never scheduled. Null or empty props
                // schedule the task with empty properties.
                Enumeration keys = props.keys();
                while (keys.hasMoreElements()) {
                    String key = (String) keys.nextElement();
                    taskProps.put(key, props.get(key));
                }
            }
            HashMap taskInfoMap = new HashMap();
            // Records the submission time in epoch milliseconds.
            taskInfoMap.put("schedulerTime", System.currentTimeMillis());
            ApiFactoryProvider.getSchedulerAPI().executeAsynchronously(taskClassName, taskInfoMap, taskProps, "inventoryPool");
        } catch (Exception ex) {
            SyMLogger.error(logger, sourceClass, "executeAsAsynTask", "Exception occured : ", ex);
        }
    }

    public void prohibitedSoftwareRequest(Element element) {
        String sourceMethod = "prohibitedSoftwareRequest";
        SyMLogger.info(logger, sourceClass, sourceMethod, "starting to process Prohibited Software Request");
        // Errors while building or storing the request are logged and not passed to the caller.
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
        String sourceMethod = "getOwnerMailID";
        String mailID = null;
        try {
            Criteria crit = new Criteria(Column.getColumn("ManagedComputerExtn", "RESOURCE_ID"), resID, 0, false);
            DataObject dObj = SyMUtil.getPersistence().get("ManagedComputerExtn", crit);
            // Only the first matching row is read. Null is returned when there is no row or the
            // lookup throws.
            if (dObj != null && !dObj.isEmpty()) {
                Row row = dObj.getFirstRow("ManagedComputerExtn");
                mailID = (String) row.get("OWNER_EMAIL_ID");
            }
        } catch (Exception ex) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Exception while fetching owner mail id... ", ex);
        }

        return mailID;
    }

    public static String XMLToString(String path) {
        InputStream xmlStream = null;
        try {
            DocumentBuilder db = DMSecurityUtil.getDocumentBuilder();
            xmlStream = new FileInputStream(path);
            Document doc = db.parse(xmlStream);
            // Only the document's first child is serialized. That child is the root element only
            // when no comment or processing instruction comes before it.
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

}
