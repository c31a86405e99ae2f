package com.adventnet.sym.webclient.admin.som;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.common.CSVImportUtil;
import com.adventnet.sym.server.util.BranchOfficeUtil;
import com.me.devicemanagement.framework.server.csv.UEMSCSVReader;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * What the console asks about the remote (branch) offices: their names, whether any exist, whether
 * any is managed through a distribution server, and which distribution servers fail to sync.
 */
public class BranchOfficeConf {

    private static final Logger LOGGER = Logger.getLogger("WANLogger");

    /**
     * DS_SYNC_STATUS values of a distribution server whose sync failed (the set the deployment
     * troubleshooting reads as distribution server failures).
     */
    public static final int[] SYNC_FAILURE_STATUSES = {101, 102, 35};

    /** The names of all branch offices, of every customer, in name order. */
    public ArrayList getAllBranches() {
        return getBranchNames(null);
    }

    /** The names of the customer's branch offices, in name order. */
    public ArrayList getAllBranches(Long customerID) {
        return getBranchNames(new Criteria(Column.getColumn("BranchOfficeDetails", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL));
    }

    /** "true" when at least one branch office exists, otherwise "false". */
    public String isBOCreated() {
        return String.valueOf(!getAllBranches().isEmpty());
    }

    /** Whether any branch office is managed through a distribution server (has a DisServerDetails row). */
    public Boolean isManagedRomoteOffices() {
        try {
            DataObject dsDO = SyMUtil.getPersistence().get("DisServerDetails", (Criteria) null);
            return dsDO != null && !dsDO.isEmpty();
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Exception while checking for distribution servers", ex);
            return Boolean.FALSE;
        }
    }

    /**
     * The distribution servers whose sync failed ({@link #SYNC_FAILURE_STATUSES}), one Properties
     * each: officeName, branchOfficeID, resourceID and dsName (the server computer's name when
     * known) and syncStatus. Ordered by office name; empty when none failed or the read failed.
     */
    public ArrayList getSyncErrorDSAgent() {
        ArrayList list = new ArrayList();
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("DisServerDetails"));
            query.addJoin(new Join("DisServerDetails", "BranchOfficeDetails", new String[]{"BRANCH_OFFICE_ID"}, new String[]{"BRANCH_OFFICE_ID"}, Join.INNER_JOIN));
            query.addJoin(new Join("DisServerDetails", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.LEFT_JOIN));
            query.addSelectColumn(Column.getColumn("DisServerDetails", "*"));
            query.addSelectColumn(Column.getColumn("BranchOfficeDetails", "*"));
            query.addSelectColumn(Column.getColumn("Resource", "*"));
            query.setCriteria(new Criteria(Column.getColumn("DisServerDetails", "DS_SYNC_STATUS"), SYNC_FAILURE_STATUSES, QueryConstants.IN));
            query.addSortColumn(new SortColumn(Column.getColumn("BranchOfficeDetails", "BRANCH_OFFICE_NAME"), true));
            DataObject dsDO = SyMUtil.getPersistence().get(query);
            Iterator rows = dsDO.getRows("BranchOfficeDetails");
            while (rows.hasNext()) {
                Row office = (Row) rows.next();
                Iterator servers = dsDO.getRows("DisServerDetails", new Criteria(Column.getColumn("DisServerDetails", "BRANCH_OFFICE_ID"), office.get("BRANCH_OFFICE_ID"), QueryConstants.EQUAL));
                while (servers.hasNext()) {
                    Row server = (Row) servers.next();
                    Properties props = new Properties();
                    props.put("officeName", office.get("BRANCH_OFFICE_NAME"));
                    props.put("branchOfficeID", office.get("BRANCH_OFFICE_ID"));
                    props.put("resourceID", server.get("RESOURCE_ID"));
                    props.put("syncStatus", server.get("DS_SYNC_STATUS"));
                    Row resource = dsDO.getRow("Resource", new Criteria(Column.getColumn("Resource", "RESOURCE_ID"), server.get("RESOURCE_ID"), QueryConstants.EQUAL));
                    if (resource != null && resource.get("NAME") != null) {
                        props.put("dsName", resource.get("NAME"));
                    }
                    list.add(props);
                }
            }
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Exception while listing distribution servers that failed to sync", ex);
        }
        return list;
    }

    private ArrayList getBranchNames(Criteria criteria) {
        ArrayList names = new ArrayList();
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("BranchOfficeDetails"));
            query.addSelectColumn(Column.getColumn("BranchOfficeDetails", "*"));
            if (criteria != null) {
                query.setCriteria(criteria);
            }
            query.addSortColumn(new SortColumn(Column.getColumn("BranchOfficeDetails", "BRANCH_OFFICE_NAME"), true));
            DataObject dobj = SyMUtil.getPersistence().get(query);
            Iterator rows = dobj.getRows("BranchOfficeDetails");
            while (rows.hasNext()) {
                names.add(((Row) rows.next()).get("BRANCH_OFFICE_NAME"));
            }
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Exception while listing branch offices", ex);
        }
        return names;
    }

    /**
     * Adds the remote offices of the CSV to the customer: one office a row, named by its
     * BRANCH_OFFICE_NAME column (DESCRIPTION optional). A row without a name, or naming an office
     * the customer has, fails and goes to the user's error files (roImportFail.csv and
     * roCsvImportFail.txt). The counts are kept in the RO_IMPORT_* user parameters of the user, and
     * RO_IMPORT_STATUS is FINISHED at the end whatever happens.
     */
    public void importRemoteOfficesFromCSV(Long userID, UEMSCSVReader reader, String userName, Long customerID) throws Exception {
        CSVImportUtil csvImportUtil = new CSVImportUtil();
        csvImportUtil.setImportFiles(userID, "roImportFail.csv", "roCsvImportFail.txt");
        csvImportUtil.deleteErrorFiles();
        int successCount = 0;
        int failureCount = 0;
        int totalCount = 0;
        SyMUtil.updateUserParameter(userID, "RO_IMPORT_STATUS", "STARTED");
        try {
            if (!reader.getHeadersAsList().contains("BRANCH_OFFICE_NAME")) {
                csvImportUtil.csvErrorHandlingFiles(reader, I18N.getMsg("dc.som.csv_import.header_mandatory", "BRANCH_OFFICE_NAME"), true);
                failureCount = -1;
                return;
            }
            while (reader.readNextWithHeader()) {
                totalCount++;
                String officeName = reader.get("BRANCH_OFFICE_NAME").trim();
                if (officeName.isEmpty()) {
                    csvImportUtil.csvErrorHandlingFiles(reader, I18N.getMsg("dc.som.csv_import.ro_name_empty"));
                    failureCount++;
                    continue;
                }
                if (BranchOfficeUtil.getBranchOfficeID(officeName, customerID) != -1L) {
                    csvImportUtil.csvErrorHandlingFiles(reader, I18N.getMsg("dc.som.csv_import.ro_exists", officeName));
                    failureCount++;
                    continue;
                }
                DataObject dataObject = SyMUtil.getPersistence().constructDataObject();
                Row branchRow = new Row("BranchOfficeDetails");
                branchRow.set("BRANCH_OFFICE_NAME", officeName);
                branchRow.set("CUSTOMER_ID", customerID);
                String description = reader.getHeadersAsList().contains("DESCRIPTION") ? reader.get("DESCRIPTION") : "";
                if (!description.isEmpty()) {
                    branchRow.set("DESCRIPTION", description);
                }
                branchRow.set("DB_UPDATED_TIME", System.currentTimeMillis());
                dataObject.addRow(branchRow);
                SyMUtil.getPersistence().add(dataObject);
                successCount++;
                LOGGER.log(Level.INFO, "Remote office {0} of customer {1} imported by {2}", new Object[]{officeName, customerID, userName});
            }
        } finally {
            SyMUtil.updateUserParameter(userID, "RO_IMPORT_TOTAL_COUNT", String.valueOf(totalCount));
            SyMUtil.updateUserParameter(userID, "RO_IMPORT_SUCCESS_COUNT", String.valueOf(successCount));
            SyMUtil.updateUserParameter(userID, "RO_IMPORT_FAIL_COUNT", String.valueOf(failureCount));
            SyMUtil.updateUserParameter(userID, "RO_IMPORT_STATUS", "FINISHED");
        }
    }
}
