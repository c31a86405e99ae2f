package com.adventnet.sym.server.inventory;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.authentication.DCCoreUserHandler;
import com.adventnet.sym.server.authentication.SoMUserHandler;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.logger.SyMLogger;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * Builds the per-technician inventory summary tables (software, hardware, audit, compliance and OS
 * counts) at whole-customer, domain and branch-office scope. Every method deletes or resets a
 * technician's rows before it writes new ones, so running one again replaces its rows.
 */
public class InvSummaryGenerator {

    private static Logger logger = Logger.getLogger("InvSummaryGenerationLog");
    private static String sourceClass = "InvSummaryGenerator";

    public static void generateTechnicianSummary(Long technicianID, Long customerID) throws DataAccessException {
        // The whole run is gated on a login row for this ID. With no such row nothing is
        // generated, logged or raised as an event.
        DataObject dataObject = DataAccess.get("AaaLogin", new Criteria(Column.getColumn("AaaLogin", "LOGIN_ID"), technicianID, QueryConstants.EQUAL));
        if (!dataObject.isEmpty()) {
            String sourceMethod = "generateTechnicianSummary";
            SyMLogger.info(logger, sourceClass, sourceMethod, "====================================================================");
            SyMLogger.info(logger, sourceClass, sourceMethod, "Going to start technician summary for technician : " + DMUserHandler.getDCUser(technicianID));
            SyMLogger.info(logger, sourceClass, sourceMethod, "====================================================================");
            Long startTime = System.currentTimeMillis();
            // generateTechnicianSummaryCounts catches its own exceptions, so the steps below and
            // the event still run when the summary fails partway.
            generateTechnicianSummaryCounts(technicianID, customerID);
            uninstalledProhSWHandler();
            updateLicensedSoftwareIDs(false);
            Long endTime = System.currentTimeMillis();
            SyMLogger.info(logger, sourceClass, sourceMethod, "====================================================================");
            // Integer division of milliseconds gives whole seconds: 2500 ms is logged as 2 Sec.
            SyMLogger.info(logger, sourceClass, sourceMethod, "     Time taken for summary generation is : " + (endTime - startTime) / 1000 + " Sec.");
            SyMLogger.info(logger, sourceClass, sourceMethod, "====================================================================");
            SyMLogger.info(logger, sourceClass, sourceMethod, "Technician added : " + technicianID);
            InvEventHandler.addInvTechnicianEvent(2, technicianID);
        }
    }

    private static void generateTechnicianSummaryCounts(Long technicianID, Long customerID) {
        String sourceMethod = "generateTechnicianSummaryCounts";
        try {
            Boolean isMSP = CustomerInfoUtil.getInstance().isMSP();
            // This flag is set before any table is touched. If a later step throws, the catch
            // below skips the closing writes and the flag keeps this value.
            InvDBUtil.updateInvTechnicianParameter(technicianID, "COMPLETE_SUMMARY_GEN_IN_PROGRESS", "true");
            generateHwSwCounts(technicianID, customerID);
            // Domain and branch counts are refreshed only outside MSP mode. The complete-summary
            // steps below run in both modes.
            if (!isMSP) {
                generateDomainHwSwCounts(technicianID, customerID);
                generateBranchHwSwCounts(technicianID, customerID);
            }
            generateCompleteSummaryCounts(technicianID, customerID);
            generateCompleteBranchSummaryCounts(technicianID);
            generateCompleteDomainSummaryCounts(technicianID);
            generateRecentSWSummary(customerID, technicianID);
            // MSP mode writes only a per-customer up-to-date flag. The generation time and the
            // in-progress reset are written only in the non-MSP branch.
            if (CustomerInfoUtil.getInstance().isMSP()) {
                InvDBUtil.addInvCustTechnicianParameter(customerID, technicianID, "COMPLETE_SUMMARY_UPTODATE", "true");
            } else {
                InvDBUtil.updateInvTechnicianParameter(technicianID, "FULL_SUMMARY_GEN_TIME", String.valueOf(System.currentTimeMillis()));
                InvDBUtil.updateInvTechnicianParameter(technicianID, "COMPLETE_SUMMARY_GEN_IN_PROGRESS", "false");
                InvDBUtil.updateInvTechnicianParameter(technicianID, "COMPLETE_SUMMARY_UPTODATE", "true");
            }
        } catch (Exception ex) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Exception occurred while generating technician wise summary.. " + "Going to rollback..", ex);
        }
    }

    /**
     * Runs the same sequence as generateTechnicianSummaryCounts, limited to one branch office. The
     * branch ID goes into every query's variables, including the non-branch ones.
     */
    private void generateTechnicianROSummaryCounts(Long technicianID, Long customerID, Long remoteOfficeID) {
        String sourceMethod = "generateTechnicianROSummaryCounts";
        Boolean isMSP = CustomerInfoUtil.getInstance().isMSP();
        try {
            InvDBUtil.updateInvTechnicianParameter(technicianID, "COMPLETE_SUMMARY_GEN_IN_PROGRESS", "true");
            HashMap variableProps = new HashMap();
            variableProps.put("TECHNICIAN_ID", technicianID);
            variableProps.put("CUSTOMER_ID", customerID);
            variableProps.put("BRANCH_OFFICE_ID", remoteOfficeID);
            executeSummaryQuery(31030, variableProps, "INV_TECH_SW_DELETE_SUMMARY");
            executeSummaryQuery(31031, variableProps, "INV_TECH_SW_INSERT_SUMMARY");
            executeSummaryQuery(31032, variableProps, "INV_TECH_SW_UPDATE_SUMMARY");
            executeSummaryQuery(31039, variableProps, "INV_TECH_HW_DELETE_SUMMARY");
            executeSummaryQuery(31040, variableProps, "INV_TECH_HW_INSERT_SUMMARY");
            executeSummaryQuery(31041, variableProps, "INV_TECH_HW_UPDATE_SUMMARY");
            if (!isMSP) {
                executeSummaryQuery(31036, variableProps, "INV_TECH_SW_BRANCH_DELETE_SUMMARY");
                executeSummaryQuery(31037, variableProps, "INV_TECH_SW_BRANCH_INSERT_SUMMARY");
                executeSummaryQuery(31038, variableProps, "INV_TECH_SW_BRANCH_UPDATE_SUMMARY");
                executeSummaryQuery(31045, variableProps, "INV_TECH_HW_BRANCH_DELETE_SUMMARY");
                executeSummaryQuery(31046, variableProps, "INV_TECH_HW_BRANCH_INSERT_SUMMARY");
                executeSummaryQuery(31047, variableProps, "INV_TECH_HW_BRANCH_UPDATE_SUMMARY");
            }
            Criteria criteria = null;
            // This delete matches on TECH_ID alone, so it clears the technician's rows for every
            // branch. Only remoteOfficeID is rebuilt below.
            criteria = new Criteria(Column.getColumn("InvTechBranchSummary", "TECH_ID"), new Long(technicianID.longValue()), QueryConstants.EQUAL);
            DataAccess.delete("InvTechBranchSummary", criteria);
            criteria = new Criteria(Column.getColumn("InvTechBranchOSSummary", "TECH_ID"), new Long(technicianID.longValue()), QueryConstants.EQUAL);
            DataAccess.delete("InvTechBranchOSSummary", criteria);
            Hashtable summaryInfoHash = new Hashtable();
            summaryInfoHash.put("BRANCH_OFFICE_ID", remoteOfficeID);
            // Each helper takes the table and returns it, and the next call builds on that result.
            // Keep the reassignment when reordering these calls.
            summaryInfoHash = generateAuditSummaryForTechnician(summaryInfoHash, null, remoteOfficeID, customerID, technicianID);
            summaryInfoHash = generateSWSummaryForTechnician(summaryInfoHash, null, remoteOfficeID, customerID, technicianID);
            summaryInfoHash = generateSWByComplianceForTechnician(summaryInfoHash, null, remoteOfficeID, customerID, technicianID);
            Hashtable primaryTableHash = new Hashtable();
            primaryTableHash.put("BRANCH_OFFICE_ID", remoteOfficeID);
            primaryTableHash.put("TECH_ID", technicianID);
            populateSummaryTable(summaryInfoHash, "InvTechBranchSummary", primaryTableHash);
            generateOSSummary(null, remoteOfficeID, customerID, technicianID, null, "InvTechBranchOSSummary", primaryTableHash);
            if (CustomerInfoUtil.getInstance().isMSP()) {
                InvDBUtil.addInvCustTechnicianParameter(customerID, technicianID, "COMPLETE_SUMMARY_UPTODATE", "true");
            } else {
                InvDBUtil.updateInvTechnicianParameter(technicianID, "FULL_SUMMARY_GEN_TIME", String.valueOf(System.currentTimeMillis()));
                InvDBUtil.updateInvTechnicianParameter(technicianID, "COMPLETE_SUMMARY_GEN_IN_PROGRESS", "false");
                InvDBUtil.updateInvTechnicianParameter(technicianID, "COMPLETE_SUMMARY_UPTODATE", "true");
            }
        } catch (Exception ex) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Exception occurred while generating technician wise summary.. " + "Going to rollback..", ex);
        }
    }

    /**
     * Each of software and hardware runs three queries, in the order their labels name: delete,
     * insert, update. The rows they work on are chosen by the IDs in variableProps.
     */
    private static void generateHwSwCounts(Long technicianID, Long customerID) throws Exception {
        String sourceMethod = "generateHwSwCounts";
        try {
            HashMap variableProps = new HashMap();
            variableProps.put("TECHNICIAN_ID", technicianID);
            variableProps.put("CUSTOMER_ID", customerID);
            executeSummaryQuery(31030, variableProps, "INV_TECH_SW_DELETE_SUMMARY");
            executeSummaryQuery(31031, variableProps, "INV_TECH_SW_INSERT_SUMMARY");
            executeSummaryQuery(31032, variableProps, "INV_TECH_SW_UPDATE_SUMMARY");
            executeSummaryQuery(31039, variableProps, "INV_TECH_HW_DELETE_SUMMARY");
            executeSummaryQuery(31040, variableProps, "INV_TECH_HW_INSERT_SUMMARY");
            executeSummaryQuery(31041, variableProps, "INV_TECH_HW_UPDATE_SUMMARY");
        } catch (Exception e) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Exception occurred while generating hardware and software summary..", e);
            // Rethrown so the caller's catch skips every later summary step.
            throw e;
        }
    }

    private static void generateDomainHwSwCounts(Long technicianID, Long customerID) throws Exception {
        String sourceMethod = "generateHwSwCounts";
        Boolean isMSP = CustomerInfoUtil.getInstance().isMSP();
        try {
            Long domainID;
            String domainName;
            List managedDomains = DCCoreUserHandler.getUserMappingDomainName(technicianID);
            for (int i = 0; i < managedDomains.size(); i++) {
                Properties domainProps = (Properties) managedDomains.get(i);
                // Each entry must carry a Long RESOURCE_ID and a DOMAIN_NETBIOS_NAME. A missing
                // name throws on toString and ends the loop for all remaining domains.
                domainID = (Long) domainProps.get("RESOURCE_ID");
                domainName = domainProps.get("DOMAIN_NETBIOS_NAME").toString();
                HashMap variableProps = new HashMap();
                variableProps.put("TECHNICIAN_ID", technicianID);
                variableProps.put("CUSTOMER_ID", customerID);
                variableProps.put("DOMAIN_ID", domainID);
                variableProps.put("DOMAIN_NAME", domainName);
                if (!isMSP) {
                    executeSummaryQuery(31033, variableProps, "INV_TECH_SW_DOMAIN_DELETE_SUMMARY");
                    executeSummaryQuery(31034, variableProps, "INV_TECH_SW_DOMAIN_INSERT_SUMMARY");
                    executeSummaryQuery(31035, variableProps, "INV_TECH_SW_DOMAIN_UPDATE_SUMMARY");
                    executeSummaryQuery(31042, variableProps, "INV_TECH_HW_DOMAIN_DELETE_SUMMARY");
                    executeSummaryQuery(31043, variableProps, "INV_TECH_HW_DOMAIN_INSERT_SUMMARY");
                    executeSummaryQuery(31044, variableProps, "INV_TECH_HW_DOMAIN_UPDATE_SUMMARY");
                }
            }
        } catch (Exception e) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Exception occurred while generating hardware and software summary..", e);
            throw e;
        }
    }

    /**
     * Returns one Hashtable per branch office reachable from the technician's mapped resources.
     * The keys are REMOTE_OFF_ID, CUSTOMER_ID, REMOTE_OFF_NAME, agentLoc and hasDS. With no match
     * the list is empty, never null.
     */
    public static List getBranchOfficeList(Long technicianID) throws Exception {
        String sourceMethod = "generateHwSwCounts";
        List branchList = new ArrayList();
        List roList = new ArrayList();
        try {
            SelectQuery query = (SelectQuery) new SelectQueryImpl(Table.getTable("UserResourceMapping"));
            query.addJoin(new Join("UserResourceMapping", "BranchMemberResourceRel", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, 2));
            query.addJoin(new Join("BranchMemberResourceRel", "BranchOfficeDetails", new String[] { "BRANCH_OFFICE_ID" }, new String[] { "BRANCH_OFFICE_ID" }, 2));
            query.addSelectColumn(Column.getColumn(null, "*"));
            Criteria crit = new Criteria(Column.getColumn("UserResourceMapping", "LOGIN_ID"), technicianID, QueryConstants.EQUAL);
            query.setCriteria(crit);
            DataObject dO = DataAccess.get(query);
            if (!dO.isEmpty()) {
                if (dO.containsTable("BranchOfficeDetails")) {
                    Iterator iterator = dO.getRows("BranchOfficeDetails");
                    while (iterator.hasNext()) {
                        Row row = (Row) iterator.next();
                        Hashtable customGpHash = new Hashtable();
                        // Hashtable rejects null values, so a null in any of these five columns
                        // throws and fails the whole call.
                        customGpHash.put("REMOTE_OFF_ID", row.get("BRANCH_OFFICE_ID"));
                        customGpHash.put("CUSTOMER_ID", row.get("CUSTOMER_ID"));
                        customGpHash.put("REMOTE_OFF_NAME", row.get("BRANCH_OFFICE_NAME"));
                        customGpHash.put("agentLoc", row.get("AGENT_ARC_LOC"));
                        customGpHash.put("hasDS", row.get("HAS_MASTERAGENT"));
                        roList.add(customGpHash);
                    }
                }
            }
            return roList;
        } catch (Exception e) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Exception occurred while generating hardware and software summary..", e);
            throw e;
        }
    }

    private static void generateBranchHwSwCounts(Long technicianID, Long customerID) throws Exception {
        String sourceMethod = "generateHwSwCounts";
        try {
            List branchNameList = SoMUserHandler.getUserMappingRO(technicianID);
            // The query fallback runs only when the handler returns null. An empty list is used as
            // it is and produces no branch counts.
            if (branchNameList == null) {
                branchNameList = getBranchOfficeList(technicianID);
            }
            if (branchNameList != null) {
                for (int i = 0; i < branchNameList.size(); i++) {
                    Hashtable hashtable = (Hashtable) branchNameList.get(i);
                    HashMap variableProps = new HashMap();
                    variableProps.put("TECHNICIAN_ID", technicianID);
                    variableProps.put("CUSTOMER_ID", customerID);
                    // Entries from either source are read by the REMOTE_OFF_ID key, so both must
                    // use the Hashtable shape built in getBranchOfficeList.
                    variableProps.put("BRANCH_OFFICE_ID", (Long) hashtable.get("REMOTE_OFF_ID"));
                    executeSummaryQuery(31036, variableProps, "INV_TECH_SW_BRANCH_DELETE_SUMMARY");
                    executeSummaryQuery(31037, variableProps, "INV_TECH_SW_BRANCH_INSERT_SUMMARY");
                    executeSummaryQuery(31038, variableProps, "INV_TECH_SW_BRANCH_UPDATE_SUMMARY");
                    executeSummaryQuery(31045, variableProps, "INV_TECH_HW_BRANCH_DELETE_SUMMARY");
                    executeSummaryQuery(31046, variableProps, "INV_TECH_HW_BRANCH_INSERT_SUMMARY");
                    executeSummaryQuery(31047, variableProps, "INV_TECH_HW_BRANCH_UPDATE_SUMMARY");
                }
            }
        } catch (Exception e) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Exception occurred while generating hardware and software summary..", e);
            throw e;
        }
    }

    protected static void generateCompleteSummaryCounts(Long technicianID, Long customerID) throws Exception {
        String sourceMethod = "generateCompleteSummaryCounts";
        try {
            // new Long(technicianID.longValue()) unboxes, so a null technician or customer ID
            // throws here before anything is written.
            Criteria criteria = new Criteria(Column.getColumn("InvTechCompleteSummary", "TECH_ID"), new Long(technicianID.longValue()), QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(Column.getColumn("InvTechCompleteSummary", "CUSTOMER_ID"), new Long(customerID.longValue()), QueryConstants.EQUAL));
            DataObject dataObject = SyMUtil.getPersistence().get("InvTechCompleteSummary", criteria);
            // Counts are reset on the rows read above, then filled in place by the three calls. A
            // single update at the end writes them all.
            dataObject = resetSummaryCount(dataObject, "InvTechCompleteSummary", "CUSTOMER_ID", customerID, technicianID);
            dataObject = generateAuditCountsForTechnician(dataObject, technicianID, customerID);
            dataObject = generateSWCountForTechnicianFromSummary(dataObject, technicianID, customerID);
            dataObject = generateSWComplianceCountForTechnician(dataObject, technicianID, customerID);
            SyMUtil.getPersistence().update(dataObject);
            Hashtable primaryTableHash = new Hashtable();
            primaryTableHash.put("CUSTOMER_ID", customerID);
            primaryTableHash.put("TECH_ID", technicianID);
            // The OS summary delete matches TECH_ID only. It removes this technician's OS rows for
            // every customer, and only customerID is regenerated.
            criteria = new Criteria(Column.getColumn("InvTechCompleteOSSummary", "TECH_ID"), new Long(technicianID.longValue()), QueryConstants.EQUAL);
            DataAccess.delete("InvTechCompleteOSSummary", criteria);
            SyMLogger.info(logger, sourceClass, sourceMethod, "Deleted complete OS Summary tale..");
            generateOSSummary(null, null, customerID, technicianID, null, "InvTechCompleteOSSummary", primaryTableHash);
            SyMLogger.info(logger, sourceClass, sourceMethod, "Complete Summary updated successfully..");
        } catch (Exception e) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Exception occurred while generating complete summary..", e);
            throw e;
        }
    }

    /**
     * Multi-customer form: it deletes and recreates the complete rows for all listed customers
     * instead of resetting existing ones.
     */
    private void generateCompleteSummaryCounts(Long technicianID, List<Long> customerIDS) throws Exception {
        String sourceMethod = "generateCompleteSummaryCounts";
        try {
            Criteria criteria = new Criteria(Column.getColumn("InvTechCompleteSummary", "TECH_ID"), new Long(technicianID.longValue()), QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(Column.getColumn("InvTechCompleteSummary", "CUSTOMER_ID"), customerIDS.toArray(), QueryConstants.IN));
            DataAccess.delete("InvTechCompleteSummary", criteria);
            criteria = new Criteria(Column.getColumn("InvTechCompleteOSSummary", "TECH_ID"), new Long(technicianID.longValue()), QueryConstants.EQUAL);
            DataAccess.delete("InvTechCompleteOSSummary", criteria);
            SyMLogger.info(logger, sourceClass, sourceMethod, "Deleted InvTechCompleteOSSummary table rows for the technician : " + technicianID);
            // Rows start from an empty data object built here. They are not loaded from the table,
            // because the matching rows were deleted just above.
            DataObject dataObject = DataAccess.constructDataObject();
            dataObject = initializeInvTechCompleteSummaryRows(dataObject, "InvTechCompleteSummary", customerIDS, technicianID);
            for (Long customerID : customerIDS) {
                dataObject = generateAuditCountsForTechnician(dataObject, technicianID, customerID);
                dataObject = generateSWCountForTechnicianFromSummary(dataObject, technicianID, customerID);
                dataObject = generateSWComplianceCountForTechnician(dataObject, technicianID, customerID);
                // The same data object is persisted on every pass, so each update also carries the
                // rows filled for the customers handled in earlier passes.
                SyMUtil.getPersistence().update(dataObject);
                Hashtable primaryTableHash = new Hashtable();
                primaryTableHash.put("CUSTOMER_ID", customerID);
                primaryTableHash.put("TECH_ID", technicianID);
                generateOSSummary(null, null, customerID, technicianID, null, "InvTechCompleteOSSummary", primaryTableHash);
                SyMLogger.info(logger, sourceClass, sourceMethod, "Complete Summary updated successfully for the technician: " + technicianID);
            }
        } catch (Exception e) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Exception occurred while generating complete summary..", e);
            throw e;
        }
    }

    private static void generateCompleteDomainSummaryCounts(Long technicianID) throws Exception {
        String sourceMethod = "generateCompleteDomainSummaryCounts";
        try {
            // Both domain tables are cleared for the technician before the mapping is read. With
            // no mapped domains they stay empty.
            Criteria criteria = new Criteria(Column.getColumn("InvTechDomainSummary", "TECH_ID"), new Long(technicianID.longValue()), QueryConstants.EQUAL);
            DataAccess.delete("InvTechDomainSummary", criteria);
            criteria = new Criteria(Column.getColumn("InvTechDomainOSSummary", "TECH_ID"), new Long(technicianID.longValue()), QueryConstants.EQUAL);
            DataAccess.delete("InvTechDomainOSSummary", criteria);
            List domainIDs = DCCoreUserHandler.getUserMappingDomainName(technicianID);
            if (domainIDs != null && !domainIDs.isEmpty()) {
                for (int i = 0; i < domainIDs.size(); i++) {
                    Properties somProps = (Properties) domainIDs.get(i);
                    Long resourceID = (Long) somProps.get("RESOURCE_ID");
                    // The customer comes from each domain's own mapping, not from a caller
                    // argument, so one technician's domains may span customers.
                    Long customerID = (Long) somProps.get("CUSTOMER_ID");
                    Hashtable summaryInfoHash = new Hashtable();
                    summaryInfoHash.put("RESOURCE_ID", resourceID);
                    String domainName = (String) somProps.get("DOMAIN_NETBIOS_NAME");
                    // The domain name is passed and the branch argument is null, the reverse of
                    // generateTechnicianROSummaryCounts.
                    summaryInfoHash = generateAuditSummaryForTechnician(summaryInfoHash, domainName, null, customerID, technicianID);
                    summaryInfoHash = generateSWSummaryForTechnician(summaryInfoHash, domainName, null, customerID, technicianID);
                    summaryInfoHash = generateSWByComplianceForTechnician(summaryInfoHash, domainName, null, customerID, technicianID);
                    Hashtable primaryTableHash = new Hashtable();
                    primaryTableHash.put("RESOURCE_ID", resourceID);
                    primaryTableHash.put("TECH_ID", technicianID);
                    populateSummaryTable(summaryInfoHash, "InvTechDomainSummary", primaryTableHash);
                    generateOSSummary(domainName, null, customerID, technicianID, null, "InvTechDomainOSSummary", primaryTableHash);
                }
            } else {
                SyMLogger.info(logger, sourceClass, sourceMethod, "No domains mapped for the technician..");
            }
        } catch (Exception e) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Exception occurred while generating complete summary..", e);
            throw e;
        }
    }
}
