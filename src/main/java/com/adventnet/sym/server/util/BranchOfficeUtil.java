package com.adventnet.sym.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.common.CSVImportUtil;
import com.me.devicemanagement.framework.server.csv.UEMSCSVReader;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Branch (remote) offices: BranchOfficeDetails, each customer's default office (DefaultBranchOffice)
 * and the office the server itself is in ("Local Office").
 */
public class BranchOfficeUtil {

    private static Logger logger = Logger.getLogger("RemoteOfficeLogger");

    static final String LOCAL_OFFICE = "Local Office";

    public static DataObject getBranchOfficeDO(Criteria criteria) throws DataAccessException {
        return SyMUtil.getPersistence().get("BranchOfficeDetails", criteria);
    }

    /** The customer's offices (BranchOfficeDetails rows). */
    public static DataObject getBranchOfficeDO(Long customerId) throws DataAccessException {
        return getBranchOfficeDO(new Criteria(Column.getColumn("BranchOfficeDetails", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL));
    }

    /** The offices under the criteria with their distribution servers (DisServerDetails, when they have one). */
    public static DataObject createBODataObject(Criteria criteria) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("BranchOfficeDetails"));
        query.addJoin(new Join("BranchOfficeDetails", "DisServerDetails", new String[]{"BRANCH_OFFICE_ID"}, new String[]{"BRANCH_OFFICE_ID"}, Join.LEFT_JOIN));
        query.addSelectColumn(Column.getColumn(null, "*"));
        if (criteria != null) {
            query.setCriteria(criteria);
        }
        return SyMUtil.getPersistence().get(query);
    }

    public static String getBranchNameFromBranchId(Long branchId) {
        try {
            return (String) DBUtil.getValueFromDB("BranchOfficeDetails", "BRANCH_OFFICE_ID", branchId, "BRANCH_OFFICE_NAME");
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while reading branch office " + branchId, ex);
        }
        return null;
    }

    /** The customer's office with the name (case ignored); -1 when there is none. */
    public static Long getBranchOfficeID(String branchOfficeName, Long customerId) {
        try {
            Criteria criteria = new Criteria(Column.getColumn("BranchOfficeDetails", "BRANCH_OFFICE_NAME"), branchOfficeName, QueryConstants.EQUAL, false);
            if (customerId != null) {
                criteria = criteria.and(new Criteria(Column.getColumn("BranchOfficeDetails", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL));
            }
            DataObject dataObject = getBranchOfficeDO(criteria);
            if (!dataObject.isEmpty()) {
                return (Long) dataObject.getFirstValue("BranchOfficeDetails", "BRANCH_OFFICE_ID");
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while finding branch office " + branchOfficeName, ex);
        }
        return -1L;
    }

    /** The office the server itself is in. */
    public static Long getLocalOfficeID() {
        return getBranchOfficeID(LOCAL_OFFICE, null);
    }

    /** The customer's default office (DefaultBranchOffice); null when it has none. */
    public static Long getDefaultRemoteOfficeId(Long customerID) {
        try {
            return (Long) DBUtil.getValueFromDB("DefaultBranchOffice", "CUSTOMER_ID", customerID, "BRANCH_OFFICE_ID");
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while reading the default office of customer " + customerID, ex);
        }
        return null;
    }

    /** The customer's default office under defaultRODetails: remoteOfficeID and remoteOfficeName. */
    public static Map getDefaultRemoteOffice(Long customerID) {
        Map result = new HashMap();
        Map details = new HashMap();
        Long branchId = getDefaultRemoteOfficeId(customerID);
        if (branchId != null) {
            details.put("remoteOfficeID", branchId);
            details.put("remoteOfficeName", getBranchNameFromBranchId(branchId));
        }
        result.put("defaultRODetails", details);
        return result;
    }

    /** The offices the login may see: those mapped to it, or all when it manages all computers. */
    public static List branchIDsForLoggedUser(Long loginID) {
        List branchIDs = new ArrayList();
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("BranchOfficeDetails"));
            query.addSelectColumn(Column.getColumn("BranchOfficeDetails", "BRANCH_OFFICE_ID"));
            if (!com.me.devicemanagement.framework.server.authentication.DMUserHandler.isUserManagingAllComputers(loginID)) {
                query.addJoin(new Join("BranchOfficeDetails", "UserRemoteOfficeMapping", new String[]{"BRANCH_OFFICE_ID"}, new String[]{"BRANCH_OFFICE_ID"}, Join.INNER_JOIN));
                query.setCriteria(new Criteria(Column.getColumn("UserRemoteOfficeMapping", "LOGIN_ID"), loginID, QueryConstants.EQUAL));
            }
            Iterator rows = SyMUtil.getPersistence().get(query).getRows("BranchOfficeDetails");
            while (rows.hasNext()) {
                branchIDs.add(((Row) rows.next()).get("BRANCH_OFFICE_ID"));
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while reading the offices of login " + loginID, ex);
        }
        return branchIDs;
    }

    /** Each customer's offices that have a distribution server: customer id to the offices' BRANCH_OFFICE_ID and BRANCH_OFFICE_NAME, also as "id", "customerID" and "hasDS" as the certificate jobs read them. */
    public static Map<Long, ArrayList<HashMap<String, Object>>> getAllCustomersAndBranchesWithDS() {
        Map<Long, ArrayList<HashMap<String, Object>>> result = new HashMap<Long, ArrayList<HashMap<String, Object>>>();
        try {
            Iterator rows = getBranchOfficeDO(new Criteria(Column.getColumn("BranchOfficeDetails", "HAS_MASTERAGENT"), Boolean.TRUE, QueryConstants.EQUAL)).getRows("BranchOfficeDetails");
            while (rows.hasNext()) {
                Row row = (Row) rows.next();
                Long customerID = (Long) row.get("CUSTOMER_ID");
                ArrayList<HashMap<String, Object>> offices = result.get(customerID);
                if (offices == null) {
                    offices = new ArrayList<HashMap<String, Object>>();
                    result.put(customerID, offices);
                }
                HashMap<String, Object> office = new HashMap<String, Object>();
                office.put("BRANCH_OFFICE_ID", row.get("BRANCH_OFFICE_ID"));
                office.put("BRANCH_OFFICE_NAME", row.get("BRANCH_OFFICE_NAME"));
                office.put("id", row.get("BRANCH_OFFICE_ID"));
                office.put("customerID", customerID);
                office.put("hasDS", Boolean.TRUE);
                offices.add(office);
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while reading offices with distribution servers", ex);
        }
        return result;
    }

    /** The offices that hold computers of the domain. */
    public List getManagedDomainBranchOffice(String domainName) {
        List branchIDs = new ArrayList();
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("BranchMemberResourceRel"));
            query.addJoin(new Join("BranchMemberResourceRel", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
            query.addSelectColumn(Column.getColumn(null, "*"));
            query.setCriteria(new Criteria(Column.getColumn("Resource", "DOMAIN_NETBIOS_NAME"), domainName, QueryConstants.EQUAL, false));
            Iterator rows = SyMUtil.getPersistence().get(query).getRows("BranchMemberResourceRel");
            while (rows.hasNext()) {
                Object branchID = ((Row) rows.next()).get("BRANCH_OFFICE_ID");
                if (!branchIDs.contains(branchID)) {
                    branchIDs.add(branchID);
                }
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while reading the offices of domain " + domainName, ex);
        }
        return branchIDs;
    }

    /** Folder of the customer's agent set-ups for remote offices: server home/agent/<customer>. */
    public static String getAgentDir(Long customerID) {
        return System.getProperty("server.home", ".") + File.separator + "agent" + File.separator + customerID;
    }

    /**
     * Gives a new customer its default office (named after the customer, CUSTOMER_NAME of
     * customerInfo), following the customer's default replication policy, and records it as the
     * customer's default (DefaultBranchOffice). Nothing changes for a customer that has one.
     */
    public static Long createDefaultRO(Long customerID, Properties customerInfo) throws Exception {
        Long branchId = getDefaultRemoteOfficeId(customerID);
        if (branchId != null) {
            return branchId;
        }
        Persistence persistence = SyMUtil.getPersistence();
        DataObject dataObject = persistence.constructDataObject();
        Row branchRow = new Row("BranchOfficeDetails");
        branchRow.set("BRANCH_OFFICE_NAME", String.valueOf(customerInfo.get("CUSTOMER_NAME")));
        branchRow.set("CUSTOMER_ID", customerID);
        branchRow.set("DB_UPDATED_TIME", System.currentTimeMillis());
        dataObject.addRow(branchRow);
        Row defaultRow = new Row("DefaultBranchOffice");
        defaultRow.set("CUSTOMER_ID", customerID);
        defaultRow.set("BRANCH_OFFICE_ID", branchRow.get("BRANCH_OFFICE_ID"));
        dataObject.addRow(defaultRow);
        Long policyId = com.adventnet.sym.webclient.admin.som.ReplicationPolicyUtil.getDefaultRepPolicyId(customerID);
        if (policyId != null) {
            Row policyRow = new Row("PolicyToBranchOfficeRel");
            policyRow.set("POLICY_ID", policyId);
            policyRow.set("BRANCH_OFFICE_ID", branchRow.get("BRANCH_OFFICE_ID"));
            dataObject.addRow(policyRow);
        }
        dataObject = persistence.add(dataObject);
        branchId = (Long) dataObject.getFirstValue("BranchOfficeDetails", "BRANCH_OFFICE_ID");
        logger.log(Level.INFO, "Default office {0} created for customer {1}", new Object[]{branchId, customerID});
        return branchId;
    }
    /**
     * Writes the settings file of each of the offices that its agents read, branch-office.xml in
     * the office's folder under the customer's agent folder (getAgentDir/branchoffice/<id>): the
     * office's id, name and whether its distribution server routes its agents (isDSRouteEnabled,
     * the value just stored in ENABLE_DS_ROUTE).
     */
    public static void generateXmlForBranchOffice(Long[] branchOfficeIds, boolean isDSRouteEnabled) throws Exception {
        DataObject branchDO = getBranchOfficeDO(new Criteria(Column.getColumn("BranchOfficeDetails", "BRANCH_OFFICE_ID"), branchOfficeIds, QueryConstants.IN));
        Iterator rows = branchDO.getRows("BranchOfficeDetails");
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            Long branchOfficeId = (Long) row.get("BRANCH_OFFICE_ID");
            File folder = new File(getAgentDir((Long) row.get("CUSTOMER_ID")) + File.separator + "branchoffice" + File.separator + branchOfficeId);
            folder.mkdirs();
            org.w3c.dom.Document document = javax.xml.parsers.DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            org.w3c.dom.Element office = document.createElement("BranchOffice");
            office.setAttribute("BRANCH_OFFICE_ID", String.valueOf(branchOfficeId));
            office.setAttribute("BRANCH_OFFICE_NAME", String.valueOf(row.get("BRANCH_OFFICE_NAME")));
            office.setAttribute("ENABLE_DS_ROUTE", String.valueOf(isDSRouteEnabled));
            document.appendChild(office);
            javax.xml.transform.TransformerFactory.newInstance().newTransformer().transform(new javax.xml.transform.dom.DOMSource(document),
                    new javax.xml.transform.stream.StreamResult(new File(folder, "branch-office.xml")));
            logger.log(Level.INFO, "Settings file of remote office {0} written, DS route {1}", new Object[]{branchOfficeId, isDSRouteEnabled});
        }
    }

    /** The tables that relate rows to a remote office by BRANCH_OFFICE_ID; they go with the office. */
    private static final String[] BRANCH_RELATED_TABLES = {"BranchMemberResourceRel", "BranchToDomainRel", "BranchToOsRel",
            "PolicyToBranchOfficeRel", "DefaultBranchOffice", "UserRemoteOfficeMapping", "ROScopeRel", "BranchOfficeIPScope"};

    /**
     * Deletes the customer's remote office of that id and name: the rows that relate computers,
     * domains, policies, users and IP scopes to it, the office itself and its settings folder under
     * the customer's agent folder. False when the customer has no such office or the delete fails.
     */
    public static boolean deleteBranchOffice(Long branchId, String branchOfficeName, Long customerID, Long userID) {
        try {
            Criteria officeCriteria = new Criteria(Column.getColumn("BranchOfficeDetails", "BRANCH_OFFICE_ID"), branchId, QueryConstants.EQUAL)
                    .and(new Criteria(Column.getColumn("BranchOfficeDetails", "BRANCH_OFFICE_NAME"), branchOfficeName, QueryConstants.EQUAL, false));
            if (customerID != null) {
                officeCriteria = officeCriteria.and(new Criteria(Column.getColumn("BranchOfficeDetails", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL));
            }
            DataObject officeDO = getBranchOfficeDO(officeCriteria);
            if (officeDO.isEmpty()) {
                logger.log(Level.INFO, "No remote office {0} named {1} to delete", new Object[]{branchId, branchOfficeName});
                return false;
            }
            Long officeCustomerID = (Long) officeDO.getFirstValue("BranchOfficeDetails", "CUSTOMER_ID");
            Persistence persistence = SyMUtil.getPersistence();
            for (String table : BRANCH_RELATED_TABLES) {
                persistence.delete(new Criteria(Column.getColumn(table, "BRANCH_OFFICE_ID"), branchId, QueryConstants.EQUAL));
            }
            persistence.delete(new Criteria(Column.getColumn("BranchOfficeDetails", "BRANCH_OFFICE_ID"), branchId, QueryConstants.EQUAL));
            if (officeCustomerID != null) {
                org.apache.commons.io.FileUtils.deleteDirectory(new File(getAgentDir(officeCustomerID) + File.separator + "branchoffice" + File.separator + branchId));
            }
            logger.log(Level.INFO, "Remote office {0} ({1}) deleted by user {2}", new Object[]{branchOfficeName, branchId, userID});
            return true;
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while deleting remote office " + branchId, ex);
        }
        return false;
    }

    /**
     * Adds the IP scopes of the CSV to the customer's remote offices: one scope a row, the range
     * START_IP to END_IP (IPv4) of the office named in BRANCH_OFFICE_NAME (BranchOfficeIPScope).
     * A row with a bad address, a range that ends before it starts or an office the customer
     * does not have fails and goes to the user's error files (ipScopeImportFail.csv and
     * ipScopeCsvImportFail.txt). The counts are kept in the IPSCOPE_IMPORT_* user parameters of
     * the user, and IPSCOPE_IMPORT_STATUS is FINISHED at the end whatever happens.
     */
    public void importIPScopeFromCSV(Long userID, UEMSCSVReader reader, String userName, Long customerID) throws Exception {
        CSVImportUtil csvImportUtil = new CSVImportUtil();
        csvImportUtil.setImportFiles(userID, "ipScopeImportFail.csv", "ipScopeCsvImportFail.txt");
        csvImportUtil.deleteErrorFiles();
        int successCount = 0;
        int failureCount = 0;
        int totalCount = 0;
        SyMUtil.updateUserParameter(userID, "IPSCOPE_IMPORT_STATUS", "STARTED");
        try {
            List<String> headers = reader.getHeadersAsList();
            for (String header : new String[]{"BRANCH_OFFICE_NAME", "START_IP", "END_IP"}) {
                if (!headers.contains(header)) {
                    csvImportUtil.csvErrorHandlingFiles(reader, I18N.getMsg("dc.som.csv_import.header_mandatory", header), true);
                    failureCount = -1;
                    return;
                }
            }
            while (reader.readNextWithHeader()) {
                totalCount++;
                String officeName = reader.get("BRANCH_OFFICE_NAME").trim();
                String startIP = reader.get("START_IP").trim();
                String endIP = reader.get("END_IP").trim();
                Long branchId = getBranchOfficeID(officeName, customerID);
                if (branchId == -1L) {
                    csvImportUtil.csvErrorHandlingFiles(reader, I18N.getMsg("dc.som.csv_import.ro_not_found", officeName));
                    failureCount++;
                    continue;
                }
                long start = ipv4ToLong(startIP);
                long end = ipv4ToLong(endIP);
                if (start < 0 || end < 0 || end < start) {
                    csvImportUtil.csvErrorHandlingFiles(reader, I18N.getMsg("dc.som.csv_import.ip_range_invalid", startIP, endIP));
                    failureCount++;
                    continue;
                }
                DataObject dataObject = SyMUtil.getPersistence().constructDataObject();
                Row scopeRow = new Row("BranchOfficeIPScope");
                scopeRow.set("BRANCH_OFFICE_ID", branchId);
                scopeRow.set("START_IP", startIP);
                scopeRow.set("END_IP", endIP);
                dataObject.addRow(scopeRow);
                SyMUtil.getPersistence().add(dataObject);
                successCount++;
                logger.log(Level.INFO, "IP scope {0}-{1} of remote office {2} imported by {3}", new Object[]{startIP, endIP, officeName, userName});
            }
        } finally {
            SyMUtil.updateUserParameter(userID, "IPSCOPE_IMPORT_TOTAL_COUNT", String.valueOf(totalCount));
            SyMUtil.updateUserParameter(userID, "IPSCOPE_IMPORT_SUCCESS_COUNT", String.valueOf(successCount));
            SyMUtil.updateUserParameter(userID, "IPSCOPE_IMPORT_FAIL_COUNT", String.valueOf(failureCount));
            SyMUtil.updateUserParameter(userID, "IPSCOPE_IMPORT_STATUS", "FINISHED");
        }
    }

    /** The dotted IPv4 address as a number; -1 when it is not one. */
    private static long ipv4ToLong(String address) {
        String[] parts = address.split("\\.", -1);
        if (parts.length != 4) {
            return -1;
        }
        long value = 0;
        for (String part : parts) {
            if (!part.matches("\\d{1,3}") || Integer.parseInt(part) > 255) {
                return -1;
            }
            value = value * 256 + Integer.parseInt(part);
        }
        return value;
    }
}
