package com.adventnet.sym.server.inventory;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.logger.SyMLogger;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Logger;

/**
 * Keeps the per-domain and per-branch software summary tables in line with installation counts
 * summed from managed computers. Counts come from InvComputerToManagedSWRel joined to
 * ManagedComputer, keeping only rows with MANAGED_STATUS 61.
 */
public class InvSWUtils {

    private static Logger logger = Logger.getLogger("InventoryLog");
    private static String sourceClass = "InvSWUtils";

    /**
     * Recomputes SW_COUNT for each software in softwareList within one domain. A row is added when
     * it is absent and the count is positive, updated when present and positive, and deleted when
     * present and zero. Absent with zero does nothing.
     */
    public void updateInvSWDomainSummary(List<Long> softwareList, Long domainID, String strDomain)
        throws DataAccessException, QueryConstructionException, SQLException
    {
        CustomerInfoUtil.getInstance().isMSP();

        // Software missing from this map counts as zero. The lookup logs and returns an empty or
        // partial map when its query fails, so then every existing row for the listed software is
        // deleted.
        HashMap<Long, Integer> domainInstallationHash = this.getDomainInstallationCount(softwareList, strDomain);

        DataObject swDomainDO;
        Row swDomainRow;
        List deleteSWList = new ArrayList();
        Criteria crit;
        // Only rows for the listed software in this domain are loaded, so the per-software getRow
        // below searches just this set.
        Criteria summaryCriteria = new Criteria(Column.getColumn("InvSWDomainSummary", "SOFTWARE_ID"), softwareList.toArray(), QueryConstants.IN);
        summaryCriteria = summaryCriteria.and(new Criteria(Column.getColumn("InvSWDomainSummary", "DOMAIN_ID"), domainID, QueryConstants.EQUAL));

        swDomainDO = DataAccess.get("InvSWDomainSummary", summaryCriteria);

        // Unboxing to long throws NullPointerException if the list holds a null element.
        for (long sw_id : softwareList) {
            // sw_id is autoboxed to Long for the lookup, which matches the Long keys the count
            // query puts in the map.
            int domainInstallationCount = (domainInstallationHash.get(sw_id) != null ? ((Integer)domainInstallationHash.get(sw_id)).intValue() : 0);
            crit = new Criteria(Column.getColumn("InvSWDomainSummary","SOFTWARE_ID"),sw_id,QueryConstants.EQUAL);
            swDomainRow = swDomainDO.getRow("InvSWDomainSummary",crit);

            if (swDomainRow == null && domainInstallationCount > 0) {//swdomainrow could be null if this particular software is newly installed
                swDomainRow = new Row("InvSWDomainSummary");
                swDomainRow.set("SOFTWARE_ID",sw_id);
                swDomainRow.set("DOMAIN_ID",domainID);
                swDomainRow.set("SW_COUNT",Integer.valueOf(domainInstallationCount));
                swDomainDO.addRow(swDomainRow);

            }
            //else if the count is zero then installation count must be removed from summary table
            else if (swDomainRow != null) {
                if (domainInstallationCount > 0) {
                    swDomainRow.set("SW_COUNT",Integer.valueOf(domainInstallationCount));
                    swDomainDO.updateRow(swDomainRow);
                }
                if (domainInstallationCount == 0) {
                    deleteSWList.add(sw_id);
                }
            }
        }

        // Adds and updates are saved first. Rows with a zero count are left untouched in the
        // DataObject and removed afterwards by a separate criteria delete.
        DataAccess.update(swDomainDO);

        // The delete is skipped when no existing row dropped to zero.
        if (deleteSWList.size() > 0) {
            Criteria swSummaryDeleteCriteria =
                new Criteria(Column.getColumn("InvSWDomainSummary", "SOFTWARE_ID"), deleteSWList.toArray(), QueryConstants.IN)
                                .and(Column.getColumn("InvSWDomainSummary", "DOMAIN_ID"), domainID, QueryConstants.EQUAL);
            DataAccess.delete("InvSWDomainSummary", swSummaryDeleteCriteria);
        }
    }

    /**
     * Same as updateInvSWDomainSummary, but scoped by branch office. Counts come from computers
     * that are members of that branch.
     */
    public void updateInvSWBranchSummary(List<Long> softwareList, Long branchOfficeID)
        throws DataAccessException, QueryConstructionException, SQLException
    {
        CustomerInfoUtil.getInstance().isMSP();

        HashMap<Long, Integer> branchInstallationHash = this.getBranchInstallationCount(softwareList, branchOfficeID);

        DataObject swDomainDO;
        Row swDomainRow;
        List deleteSWList = new ArrayList();
        Criteria crit;
        Criteria summaryCriteria = new Criteria(Column.getColumn("InvSWBranchSummary", "SOFTWARE_ID"), softwareList.toArray(), QueryConstants.IN);
        summaryCriteria = summaryCriteria.and(new Criteria(Column.getColumn("InvSWBranchSummary", "BRANCH_OFFICE_ID"), branchOfficeID, QueryConstants.EQUAL));

        swDomainDO = DataAccess.get("InvSWBranchSummary", summaryCriteria);

        for (long sw_id : softwareList) {
            int branchInstallationCount = (branchInstallationHash.get(sw_id) != null ?
                                           ((Integer)branchInstallationHash.get(sw_id)).intValue() : 0);
            crit = new Criteria(Column.getColumn("InvSWBranchSummary","SOFTWARE_ID"),sw_id,QueryConstants.EQUAL);
            swDomainRow = swDomainDO.getRow("InvSWBranchSummary",crit);

            if (swDomainRow == null && branchInstallationCount > 0) {//swdomainrow could be null if this particular software is newly installed
                swDomainRow = new Row("InvSWBranchSummary");
                swDomainRow.set("SOFTWARE_ID",sw_id);
                swDomainRow.set("BRANCH_OFFICE_ID",branchOfficeID);
                swDomainRow.set("SW_COUNT", Integer.valueOf(branchInstallationCount));
                swDomainDO.addRow(swDomainRow);

            }
            //else if the count is zero then installation count must be removed from summary table
            else if (swDomainRow != null) {
                if (branchInstallationCount > 0) {
                    swDomainRow.set("SW_COUNT",Integer.valueOf(branchInstallationCount));
                    swDomainDO.updateRow(swDomainRow);
                }
                if (branchInstallationCount == 0) {
                    deleteSWList.add(sw_id);
                }
            }
        }

        DataAccess.update(swDomainDO);

        if (deleteSWList.size() > 0) {
            Criteria swSummaryDeleteCriteria =
                new Criteria(Column.getColumn("InvSWBranchSummary", "SOFTWARE_ID"), deleteSWList.toArray(), QueryConstants.IN)
                                .and(Column.getColumn("InvSWBranchSummary", "BRANCH_OFFICE_ID"), branchOfficeID, QueryConstants.EQUAL);
            DataAccess.delete("InvSWBranchSummary", swSummaryDeleteCriteria);
        }
    }


    /**
     * Sums INSTALLATION_COUNT per MANAGED_SW_ID across all qualifying computers. Software with no
     * matching rows is absent from the result. Errors are logged and never thrown, so callers get
     * an empty or partial map.
     */
    public HashMap<Long, Integer> getNetworkInstalltionCount(List softwareIDList) {
        final String sourceMethod = "getNetworkInstalltionCount";
        HashMap<Long, Integer> networkInstallationHash = new HashMap<>();
        try {
            SelectQuery query = new SelectQueryImpl(new Table("InvComputerToManagedSWRel"));

            Column installationCountCol = Column.getColumn("InvComputerToManagedSWRel","INSTALLATION_COUNT").summation();
            Column groupByCol1= Column.getColumn("InvComputerToManagedSWRel","MANAGED_SW_ID");
            List groupByColList=new ArrayList();
            groupByColList.add(groupByCol1);
            GroupByClause groupByClause=new GroupByClause(groupByColList);
            // The inner join drops relation rows whose computer has no ManagedComputer entry.
            query.addJoin(new Join("InvComputerToManagedSWRel", "ManagedComputer", new String[] {"COMPUTER_ID"}, new String[] {"RESOURCE_ID"}, Join.INNER_JOIN));
            query.setGroupByClause(groupByClause);
            query.addSelectColumn(groupByCol1);
            query.addSelectColumn(installationCountCol);

            query.setCriteria(new Criteria(Column.getColumn("InvComputerToManagedSWRel", "MANAGED_SW_ID"),softwareIDList.toArray(),QueryConstants.IN).and(new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"), 61, QueryConstants.EQUAL)));
            Connection conn = null;
            DataSet ds = null;
            try {
                conn = RelationalAPI.getInstance().getConnection();
                ds = RelationalAPI.getInstance().executeQuery(query, conn);
                if (ds != null) {
                    while (ds.next()) {
                        // Column 1 must come back as Long and column 2 as Integer. Any other type
                        // throws ClassCastException, which none of the catch blocks here handle.
                        networkInstallationHash.put((Long)ds.getValue(1),(Integer)ds.getValue(2));
                    }
                }
            }
            catch (SQLException e) {
                SyMLogger.error(logger, sourceClass, sourceMethod, "Exception Occurred while getting the network installation count of " + softwareIDList.toString(), e);
                // Rows read before the failure stay in the returned map.
                return networkInstallationHash;
            }
            catch (QueryConstructionException e) {
                SyMLogger.error(logger, sourceClass, sourceMethod, "Exception Occurred while getting the network installation count of  " + softwareIDList.toString(), e);
                return networkInstallationHash;
            }finally{
                // Closing can throw SQLException. The outer catch logs it, and the method still
                // returns whatever the map holds. If conn.close throws, ds.close is not reached.
                if(conn != null) {
                    conn.close();
                }
                if(ds != null) {
                    ds.close();
                }
            }
        }
        catch (SQLException e) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Exception Occurred while getting the network installation count of " + softwareIDList.toString(), e);
        }
        return networkInstallationHash;
    }

    /**
     * Like getNetworkInstalltionCount, but only for computers whose Resource row has the given
     * DOMAIN_NETBIOS_NAME.
     */
    public HashMap<Long, Integer> getDomainInstallationCount(List softwareIDList, String strDomain){
        final String sourceMethod = "getDomainInstallationCount";
        HashMap<Long, Integer> domainInstallationHash = new HashMap<>();
        try {
            SelectQuery query = new SelectQueryImpl(new Table("InvComputerToManagedSWRel"));
            query.addJoin(new Join("InvComputerToManagedSWRel", "ManagedComputer", new String[] {"COMPUTER_ID"}, new String[] {"RESOURCE_ID"}, Join.INNER_JOIN));
            // Joining through Resource is what makes the domain name available to the criteria.
            query.addJoin(new Join("ManagedComputer", "Resource", new String[] {"RESOURCE_ID"}, new String[] {"RESOURCE_ID"}, Join.INNER_JOIN));
            Column installationCountCol = Column.getColumn("InvComputerToManagedSWRel","INSTALLATION_COUNT").summation();
            Column groupByCol1= Column.getColumn("InvComputerToManagedSWRel","MANAGED_SW_ID");
            List groupByColList=new ArrayList();
            groupByColList.add(groupByCol1);
            GroupByClause groupByClause=new GroupByClause(groupByColList);
            query.setGroupByClause(groupByClause);

            query.addSelectColumn(groupByCol1);
            query.addSelectColumn(installationCountCol);

            query.setCriteria(new Criteria(Column.getColumn("InvComputerToManagedSWRel", "MANAGED_SW_ID"),softwareIDList.toArray(),QueryConstants.IN).and(new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"), 61, QueryConstants.EQUAL)).and(new Criteria(Column.getColumn("Resource", "DOMAIN_NETBIOS_NAME"),strDomain, QueryConstants.EQUAL, false)));
            Connection conn = null;
            DataSet ds = null;
            try {
                conn = RelationalAPI.getInstance().getConnection();
                ds = RelationalAPI.getInstance().executeQuery(query, conn);
                if (ds != null) {
                    while (ds.next()) {
                        domainInstallationHash.put((Long)ds.getValue(1),(Integer)ds.getValue(2));
                    }
                }
            }
            catch (SQLException e) {
                SyMLogger.error(logger, sourceClass, sourceMethod, "Exception Occurred while getting the domain installation count of " + softwareIDList.toString(), e);
                return  domainInstallationHash;
            }
            catch (QueryConstructionException e) {
                SyMLogger.error(logger, sourceClass, sourceMethod, "Exception Occurred while getting the domain installation count of  " + softwareIDList.toString(), e);
                return  domainInstallationHash;
            }finally{
                if(conn != null) {
                    conn.close();
                }
                if(ds != null) {
                    ds.close();
                }
            }
        }
        catch (SQLException e) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Exception Occurred while getting the domain installation count of " + softwareIDList.toString(), e);
        }
        return domainInstallationHash;
    }

    /**
     * Like getNetworkInstalltionCount, but only for computers listed in BranchMemberResourceRel
     * under the given branch office.
     */
    public HashMap<Long, Integer> getBranchInstallationCount(List softwareIDList, Long branchOfficeID){
        final String sourceMethod = "getBranchInstallationCount";
        HashMap<Long, Integer> branchInstallationHash = new HashMap<>();
        try {
            SelectQuery query = new SelectQueryImpl(new Table("InvComputerToManagedSWRel"));
            query.addJoin(new Join("InvComputerToManagedSWRel", "ManagedComputer", new String[] {"COMPUTER_ID"}, new String[] {"RESOURCE_ID"}, Join.INNER_JOIN));
            // A computer with several BranchMemberResourceRel rows for the same branch would be
            // summed once per row.
            query.addJoin(new Join("ManagedComputer", "BranchMemberResourceRel", new String[] {"RESOURCE_ID"}, new String[] {"RESOURCE_ID"}, Join.INNER_JOIN));
            Column installationCountCol = Column.getColumn("InvComputerToManagedSWRel","INSTALLATION_COUNT").summation();
            Column groupByCol1= Column.getColumn("InvComputerToManagedSWRel","MANAGED_SW_ID");
            List groupByColList=new ArrayList();
            groupByColList.add(groupByCol1);
            GroupByClause groupByClause=new GroupByClause(groupByColList);
            query.setGroupByClause(groupByClause);

            query.addSelectColumn(groupByCol1);
            query.addSelectColumn(installationCountCol);

            query.setCriteria(new Criteria(Column.getColumn("InvComputerToManagedSWRel", "MANAGED_SW_ID"),softwareIDList.toArray(),QueryConstants.IN).and(new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"), 61, QueryConstants.EQUAL)).and(new Criteria(Column.getColumn("BranchMemberResourceRel", "BRANCH_OFFICE_ID"),branchOfficeID, QueryConstants.EQUAL)));
            Connection conn = null;
            DataSet ds = null;
            try {
                conn = RelationalAPI.getInstance().getConnection();
                ds = RelationalAPI.getInstance().executeQuery(query, conn);
                if (ds != null) {
                    while (ds.next()) {
                        branchInstallationHash.put((Long)ds.getValue(1),(Integer)ds.getValue(2));
                    }
                }
            }
            catch (SQLException e) {
                SyMLogger.error(logger, sourceClass, sourceMethod, "Exception Occurred while getting the branch installation count of " + softwareIDList.toString(), e);
                return  branchInstallationHash;
            }
            catch (QueryConstructionException e) {
                SyMLogger.error(logger, sourceClass, sourceMethod, "Exception Occurred while getting the branch installation count of  " + softwareIDList.toString(), e);
                return  branchInstallationHash;
            }finally{
                if(conn != null) {
                    conn.close();
                }
                if(ds != null) {
                    ds.close();
                }
            }
        }
        catch (SQLException e) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Exception Occurred while getting the branch installation count of " + softwareIDList.toString(), e);
        }
        return branchInstallationHash;
    }
    /**
     * Writes per software and tech counts for one domain. Each map supplies SOFTWARE_ID, TECH_ID
     * and MANAGED_INSTALLATION_COUNT. Existing rows are loaded only for the software in swList. A
     * map whose software is not in swList finds no row, and is added as new when its count is
     * positive.
     */
    public void addOrUpdateInvTechDomainSummary(List<HashMap> swTechSummaryList, Long domainID, List<Long> swList) throws DataAccessException {
        ArrayList<Long> techList = new ArrayList<Long>();
        ArrayList<Long> softwareList = new ArrayList<Long>();
        Criteria techSummaryCriteria = new Criteria(Column.getColumn("InvTechSWDomainSummary", "SOFTWARE_ID"), swList.toArray(), QueryConstants.IN);
        techSummaryCriteria = techSummaryCriteria.and(new Criteria(Column.getColumn("InvTechSWDomainSummary", "DOMAIN_ID"), domainID, QueryConstants.EQUAL));

        DataObject techSWDomainDO = DataAccess.get("InvTechSWDomainSummary", techSummaryCriteria);

        for (HashMap swDetails : swTechSummaryList) {
            // The IDs go through toString and parseLong, so they may arrive as any type whose text
            // is a number. A missing key throws NullPointerException, and non-numeric text throws
            // NumberFormatException.
            long softwareID = Long.parseLong(swDetails.get("SOFTWARE_ID").toString());
            long techID = Long.parseLong(swDetails.get("TECH_ID").toString());
            // The count must be an Integer. A missing value throws NullPointerException on
            // unboxing, and another type throws ClassCastException.
            int managedInstallationCount = (Integer)swDetails.get("MANAGED_INSTALLATION_COUNT");
            // Every tech seen is collected, whatever its count. The collected list becomes the
            // TECH_ID filter of the delete below.
            techList.add(techID);
            Criteria crit = new Criteria(Column.getColumn("InvTechSWDomainSummary","SOFTWARE_ID"), softwareID, QueryConstants.EQUAL);
            crit = crit.and(new Criteria(Column.getColumn("InvTechSWDomainSummary","TECH_ID"), techID, QueryConstants.EQUAL));
            // A row is identified by software and tech. The domain is already fixed by the
            // criteria used to load techSWDomainDO.
            Row techSWDomainRow = techSWDomainDO.getRow("InvTechSWDomainSummary",crit);

            if (techSWDomainRow == null && managedInstallationCount > 0) {//swdomainrow could be null if this particular software is newly installed
                techSWDomainRow = new Row("InvTechSWDomainSummary");
                techSWDomainRow.set("TECH_ID",techID);
                techSWDomainRow.set("SOFTWARE_ID",softwareID);
                techSWDomainRow.set("DOMAIN_ID",domainID);
                techSWDomainRow.set("SW_COUNT",Integer.valueOf(managedInstallationCount));
                techSWDomainDO.addRow(techSWDomainRow);

            }
            //else if the count is zero then installation count must be removed from summary table
            else if (techSWDomainRow != null) {
                if (managedInstallationCount > 0) {
                    techSWDomainRow.set("SW_COUNT",Integer.valueOf(managedInstallationCount));
                    techSWDomainDO.updateRow(techSWDomainRow);
                }
                if (managedInstallationCount == 0) {
                    softwareList.add(softwareID);
                }
            }
        }
        // Adds and updates are saved before the zero-count delete, which runs as its own
        // statement.
        DataAccess.update(techSWDomainDO);

        if (softwareList.size() > 0) {
            Criteria deleteCriteria =
                new Criteria(Column.getColumn("InvTechSWDomainSummary", "TECH_ID"), techList.toArray(), QueryConstants.IN)
                                .and(Column.getColumn("InvTechSWDomainSummary", "SOFTWARE_ID"), softwareList.toArray(),QueryConstants.IN)
                                    .and(Column.getColumn("InvTechSWDomainSummary", "DOMAIN_ID"), domainID, QueryConstants.EQUAL);
             DataAccess.delete("InvTechSWDomainSummary", deleteCriteria);
        }
    }

    /**
     * Branch counterpart of addOrUpdateInvTechDomainSummary. It reads the same map keys and has
     * the same parse, unboxing and swList loading rules.
     */
    public void addOrUpdateInvBranchTechSummary(List<HashMap> swTechSummaryList, Long branchOfficeID, List<Long> swList) throws DataAccessException {
        ArrayList<Long> techList = new ArrayList<Long>();
        ArrayList<Long> softwareList = new ArrayList<Long>();
        Criteria techSummaryCriteria = new Criteria(Column.getColumn("InvTechSWBranchSummary", "SOFTWARE_ID"), swList.toArray(), QueryConstants.IN);
        techSummaryCriteria = techSummaryCriteria.and(new Criteria(Column.getColumn("InvTechSWBranchSummary", "BRANCH_OFFICE_ID"), branchOfficeID, QueryConstants.EQUAL));

        DataObject techSWDomainDO = DataAccess.get("InvTechSWBranchSummary", techSummaryCriteria);

        for (HashMap swDetails : swTechSummaryList) {
            long softwareID = Long.parseLong(swDetails.get("SOFTWARE_ID").toString());
            long techID = Long.parseLong(swDetails.get("TECH_ID").toString());
            int managedInstallationCount = (Integer)swDetails.get("MANAGED_INSTALLATION_COUNT");
            techList.add(techID);
            Criteria crit = new Criteria(Column.getColumn("InvTechSWBranchSummary","SOFTWARE_ID"), softwareID, QueryConstants.EQUAL);
            crit = crit.and(new Criteria(Column.getColumn("InvTechSWBranchSummary","TECH_ID"), techID, QueryConstants.EQUAL));
            Row techSWDomainRow = techSWDomainDO.getRow("InvTechSWBranchSummary",crit);

            if (techSWDomainRow == null && managedInstallationCount > 0) {//Swdomainrow could be null if this particular software is newly installed
                techSWDomainRow = new Row("InvTechSWBranchSummary");
                techSWDomainRow.set("TECH_ID",techID);
                techSWDomainRow.set("SOFTWARE_ID",softwareID);
                techSWDomainRow.set("BRANCH_OFFICE_ID",branchOfficeID);
                techSWDomainRow.set("SW_COUNT",Integer.valueOf(managedInstallationCount));
                techSWDomainDO.addRow(techSWDomainRow);

            }
            //else if the count is zero then installation count must be removed from summary table
            else if (techSWDomainRow != null) {
                if (managedInstallationCount > 0) {
                    techSWDomainRow.set("SW_COUNT",Integer.valueOf(managedInstallationCount));
                    techSWDomainDO.updateRow(techSWDomainRow);
                }
                if (managedInstallationCount == 0) {
                    softwareList.add(softwareID);
                }
            }
        }
        DataAccess.update(techSWDomainDO);
        // The delete runs only when some existing row dropped to zero.
        if (softwareList.size() > 0) {
            Criteria deleteCriteria =
                new Criteria(Column.getColumn("InvTechSWBranchSummary", "TECH_ID"), techList.toArray(), QueryConstants.IN)
                                .and(new Criteria(Column.getColumn("InvTechSWBranchSummary", "SOFTWARE_ID"), softwareList.toArray(),QueryConstants.IN))
                                    .and(new Criteria(Column.getColumn("InvTechSWBranchSummary", "BRANCH_OFFICE_ID") , branchOfficeID, QueryConstants.EQUAL));
             DataAccess.delete("InvTechSWBranchSummary", deleteCriteria);
        }
    }

}
