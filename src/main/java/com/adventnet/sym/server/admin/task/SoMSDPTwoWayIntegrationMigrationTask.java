/*
 * Pre-registers managed computers in SDPComputerApprovalRel, marking each row as added in SDP. The
 * scheduler calls executeTask, which reads the EXISTING_INTEGRATION flag, splits the
 * managed-computer count into ranges of 500 and passes each range to
 * preApproveManagedComputersToSDP. That method queries one page of joined computer details sorted
 * by resource ID. It updates approval rows that already exist one at a time and collects new rows
 * for a single insert at the end of the page. The flag picks the STATUS written to every row:
 * approved for an existing integration, mismatch otherwise.
 */
package com.adventnet.sym.server.admin.task;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DMDataSetWrapper;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.SoMUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.devicemanagement.framework.server.license.LicenseProvider;
import com.me.devicemanagement.framework.server.scheduler.SchedulerExecutionInterface;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class contains MSDP 2 Way Integration Migration Task
 */
public class SoMSDPTwoWayIntegrationMigrationTask implements SchedulerExecutionInterface {
    private static Logger somLogger = Logger.getLogger("SoMLogger");
    /**
     * Set from the scheduler properties on each run; the same value is also passed explicitly to
     * every batch call.
     */
    private Boolean existingIntegration;
    						
    /**
     * Values written to SDPComputerApprovalRel.STATUS; which one is used depends only on the
     * existing-integration flag.
     */
    private static final int APPROVED = 1;
    private static final int MISMATCH = 5;
    
    @Override
    public void executeTask(Properties props) {        
        // Read once per run, so every batch below receives the same flag.
        existingIntegration = (Boolean) props.get("EXISTING_INTEGRATION");                
        somLogger.log(Level.INFO, "Migration Task for enabling 2-way integration with SDP-OD starts:");
        somLogger.log(Level.INFO, "EXISTING_INTEGRATION: {0}", new Object[]{existingIntegration});
        try {
            // The ranges below page over the rows of the joined, scope-filtered query, not over
            // this count directly.
            int managedComputerCount = LicenseProvider.getInstance().getDCLicenseAPI().getManagedComputersCount((String) null);
            // Example: 1234 computers give noOfBatches = 2, full ranges starting at rows 1 and
            // 501, remainingBatchStart = 1001 and a last range of 234 rows; with fewer than 500
            // computers no full batch runs and remainingBatchStart stays 1.
            int batchSize = 500, noOfBatches = managedComputerCount / batchSize, remainingBatchStart = 1;
            somLogger.log(Level.INFO, "No of Existing Managed Computers: {0},  No of batches : {1}", new Object[]{managedComputerCount, noOfBatches});
            for(int batch = 0; batch < noOfBatches; batch++) {
                // Starts are counted from 1 here: batch 0 starts at row 1, batch 1 at row 501.
                int batchNo = (batch * batchSize) + 1;
                Range range = new Range(batchNo, batchSize);
                preApproveManagedComputersToSDP(range, existingIntegration);
                somLogger.log(Level.INFO, "Migration completed for Batch {0}", new Object[]{batch+1});
                // Points one past the last full batch, where the leftover rows begin.
                remainingBatchStart = batchNo + batchSize;
            }
            int remainingCount = managedComputerCount % batchSize;
            somLogger.log(Level.INFO, "No of Remaining batch Managed Computers: {0}", new Object[]{remainingCount});
            // This call is made even when remainingCount is 0, as for exactly 1000 computers.
            Range range = new Range(remainingBatchStart, remainingCount);
            preApproveManagedComputersToSDP(range,existingIntegration);
            somLogger.log(Level.INFO, "Migration completed for Remaining Batch");
        } catch (Exception ex) {
            // Only failures outside the batch method reach here, such as the count lookup; batch
            // failures are logged inside preApproveManagedComputersToSDP and do not stop later
            // batches.
            somLogger.log(Level.SEVERE, "Exception in SDP Migration Task ", ex);
        }
    }

    /**
     * Writes one page of managed computers into SDPComputerApprovalRel; errors are logged rather
     * than thrown, so the caller goes on with the next range.
     */
    private void preApproveManagedComputersToSDP(Range range, Boolean isExistingIntegration) {
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("Resource"));        
            // All joins are inner joins, so a computer without a row in ManagedComputer, Computer,
            // ResourceMACIP or a branch membership is left out of the migration.
            query.addJoin(new Join("Resource", "ManagedComputer", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
            query.addJoin(new Join("Resource", "Computer", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));            
            query.addJoin(new Join("Resource", "ResourceMACIP", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
            query.addJoin(new Join("Resource", "BranchMemberResourceRel", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
            query.addJoin(new Join("BranchMemberResourceRel", "BranchOfficeDetails", new String[]{"BRANCH_OFFICE_ID"}, new String[]{"BRANCH_OFFICE_ID"}, Join.INNER_JOIN));
            Criteria managedCriteria = SoMUtil.getInstance().getScopeCriteria();
            query.setCriteria(managedCriteria);
            // Sorting by resource ID gives the separate range queries one shared row order, so
            // consecutive ranges line up as long as the data does not change between them.
            query.addSortColumn(new SortColumn(Column.getColumn("Resource", "RESOURCE_ID"), true));
            query.setRange(range);
            query.addSelectColumn(Column.getColumn("Resource", "RESOURCE_ID"));
            query.addSelectColumn(Column.getColumn("Resource", "UNIQUE_VALUE"));
            query.addSelectColumn(Column.getColumn("Resource", "DOMAIN_NETBIOS_NAME"));
            // Aliases keep the joined tables' RESOURCE_ID columns apart by name; the inner joins
            // on RESOURCE_ID make them all equal to Resource.RESOURCE_ID.
            Column mcResIDColumn = Column.getColumn("ManagedComputer", "RESOURCE_ID", "MANAGEDCOMPUTER_RESOURCE_ID");
            query.addSelectColumn(mcResIDColumn);
            query.addSelectColumn(Column.getColumn("ManagedComputer", "FQDN_NAME"));
            query.addSelectColumn(Column.getColumn("ManagedComputer", "FULL_NAME"));
            Column computerResID = Column.getColumn("Computer", "RESOURCE_ID", "COMPUTER_RESOURCE_ID");
            query.addSelectColumn(computerResID);
            query.addSelectColumn(Column.getColumn("Computer", "OS_NAME"));
            query.addSelectColumn(Column.getColumn("Computer", "OS_VERSION"));            
            Column resMacIpResId = Column.getColumn("ResourceMACIP", "RESOURCE_ID", "RESOURCEMACIP_RESOURCE_ID");
            query.addSelectColumn(resMacIpResId);
            query.addSelectColumn(Column.getColumn("ResourceMACIP", "IP_ADDRESS"));
            query.addSelectColumn(Column.getColumn("ResourceMACIP", "MAC_ADDRESS"));
            // The membership's BRANCH_OFFICE_ID is aliased, leaving the plain name to
            // BranchOfficeDetails, whose value the loop reads as BRANCH_OFFICE_ID; the join makes
            // both equal.
            Column branchMemberResourceRelResId = Column.getColumn("BranchMemberResourceRel", "BRANCH_OFFICE_ID", "BRANCHMEMBERRESOURCEREL_BRANCH_OFFICE_ID");
            query.addSelectColumn(branchMemberResourceRelResId);
            query.addSelectColumn(Column.getColumn("BranchMemberResourceRel", "RESOURCE_ID"));
            query.addSelectColumn(Column.getColumn("BranchOfficeDetails", "BRANCH_OFFICE_ID"));
            query.addSelectColumn(Column.getColumn("BranchOfficeDetails", "BRANCH_OFFICE_NAME"));
            try {
                DMDataSetWrapper dataSet = DMDataSetWrapper.executeQuery(query);
                // Collects only new approval rows, inserted in one add call after the loop, while
                // existing rows are updated one by one inside it.
                DataObject sdpDO = SyMUtil.getPersistence().constructDataObject();
                // One lookup query is reused for every result row; only its criteria change per
                // row.
                SelectQuery sdpQuery = new SelectQueryImpl(Table.getTable("SDPComputerApprovalRel"));        
                sdpQuery.addSelectColumn(new Column("SDPComputerApprovalRel", "RESOURCE_ID"));
                while (dataSet.next()) {                                            
                    String serviceTag = (String) dataSet.getValue("UNIQUE_VALUE");
                    Long resID = (Long) dataSet.getValue("RESOURCE_ID");
                    String computerName = (String) dataSet.getValue("FULL_NAME");
                    String domain = (String) dataSet.getValue("DOMAIN_NETBIOS_NAME");
                    String remarks = "--";
                    String fqdnName = (String) dataSet.getValue("FQDN_NAME");
                    String ipAddress = (String) dataSet.getValue("IP_ADDRESS");
                    String macAddress = (String) dataSet.getValue("MAC_ADDRESS");        
                    Long branchOfficeId = (Long) dataSet.getValue("BRANCH_OFFICE_ID");
                    String OSName = (String) dataSet.getValue("OS_NAME");
                    String OSVersion = (String) dataSet.getValue("OS_VERSION");
                    // Example: an existing integration (true) gives STATUS 1 (APPROVED), false
                    // gives 5 (MISMATCH).
                    int status = isExistingIntegration ? APPROVED : MISMATCH;
                    // Looks up whether this resource already has an approval row.
                    sdpQuery.setCriteria(new Criteria(new Column("SDPComputerApprovalRel", "RESOURCE_ID"), resID, 0));
                    DataObject sdpWFADO = SyMUtil.getPersistenceLite().get(sdpQuery);
                    // Existing row: refreshed with the current details and saved at once;
                    // DB_ADDED_TIME is not touched, so the original add time stays.
                    if(sdpWFADO != null && !sdpWFADO.isEmpty()) {
                        Row existingSDPWFARow = sdpWFADO.getFirstRow("SDPComputerApprovalRel");
                        existingSDPWFARow.set("SERVICE_TAG", serviceTag);
                        existingSDPWFARow.set("NAME", computerName);
                        existingSDPWFARow.set("DOMAIN_NETBIOS_NAME", domain);
                        existingSDPWFARow.set("DB_UPDATED_TIME", new Long(System.currentTimeMillis()));
                        existingSDPWFARow.set("REMARKS", remarks);
                        existingSDPWFARow.set("FQDN_NAME", fqdnName);
                        existingSDPWFARow.set("IP_ADDRESS", ipAddress);
                        existingSDPWFARow.set("MAC_ADDRESS", macAddress);
                        existingSDPWFARow.set("BRANCH_OFFICE_ID", branchOfficeId);
                        existingSDPWFARow.set("OS_NAME", OSName);
                        existingSDPWFARow.set("OS_VERSION", OSVersion);
                        existingSDPWFARow.set("ADDED_IN_SDP", true);
                        existingSDPWFARow.set("STATUS", status);
                        sdpWFADO.updateRow(existingSDPWFARow);
                        SyMUtil.getPersistence().update(sdpWFADO);
                    } else {
                        // New row: both timestamps are taken at this moment.
                        Row sdpWFARow = new Row("SDPComputerApprovalRel");
                        sdpWFARow.set("SERVICE_TAG", serviceTag);
                        sdpWFARow.set("RESOURCE_ID", resID);
                        sdpWFARow.set("NAME", computerName);
                        sdpWFARow.set("DOMAIN_NETBIOS_NAME", domain);
                        sdpWFARow.set("DB_ADDED_TIME", new Long(System.currentTimeMillis()));
                        sdpWFARow.set("DB_UPDATED_TIME", new Long(System.currentTimeMillis()));
                        sdpWFARow.set("REMARKS", remarks);
                        sdpWFARow.set("FQDN_NAME", fqdnName);
                        sdpWFARow.set("IP_ADDRESS", ipAddress);
                        sdpWFARow.set("MAC_ADDRESS", macAddress);
                        sdpWFARow.set("BRANCH_OFFICE_ID", branchOfficeId);
                        sdpWFARow.set("OS_NAME", OSName);
                        sdpWFARow.set("OS_VERSION", OSVersion);
                        sdpWFARow.set("ADDED_IN_SDP", true);
                        sdpWFARow.set("STATUS", status);
                        sdpDO.addRow(sdpWFARow);
                    }
                }    
                // Runs once per page after all rows are read; if the loop throws first, the
                // collected new rows of this page are not added, while updates already saved stay.
                SyMUtil.getPersistence().add(sdpDO);
            } catch (Exception ex) {
                // This handler covers running the query and writing rows; the outer one covers
                // building the query.
                somLogger.log(Level.SEVERE, "Exception during fetching Managed computer details and populating in SDP WFA during SDP integration migration of existing data", ex);
            }
        } catch (Exception ex) {
            somLogger.log(Level.SEVERE, "Exception in pre approving managed computers during migration to SDP Integration", ex);
        }
    }
}
