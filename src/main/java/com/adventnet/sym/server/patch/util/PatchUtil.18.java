package com.adventnet.sym.server.patch.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.authentication.DCCoreUserHandler;
import com.me.devicemanagement.framework.server.cache.CacheAccess;
import com.me.devicemanagement.framework.server.logger.SyMLogger;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.ems.framework.summaryscope.utils.SummaryScopeConstants;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

public class PatchUtil {

    private static final Logger logger = Logger.getLogger("PatchManagementLogger");

    private static String sourceClass = "PatchUtil";

    /**
     * delete all summary required scope ids from summary table
     */
    public void clearSummaryRequiredScopes() {
        String methodName = "clearSummaryRequiredScopes";
        try {
            // Having no criteria, this removes every row of SummaryReqScopes. Failures are only
            // logged.
            DeleteQuery deleteQuery = new DeleteQueryImpl("SummaryReqScopes");

            SyMUtil.getPersistence().delete(deleteQuery);
        } catch (Exception exp) {
            logger.log(Level.SEVERE, "Exception occurred in Class :: " + sourceClass + ".Method :: " + "clearSummaryRequiredScopes" + ".  Exception is " + exp.getMessage());
        }
    }

    /**
     * delete summary scope ids
     *
     * @param scopeList -- scope ids that to be cleared
     */
    public void deleteSummaryRequiredScopes(List<Long> scopeList) {
        String methodName = "deleteSummaryRequiredScopes";
        try {
            DeleteQuery deleteQuery = new DeleteQueryImpl("SummaryReqScopes");
            // A null list throws here. The exception is logged and nothing is deleted.
            deleteQuery.setCriteria(new Criteria(Column.getColumn("SummaryReqScopes", "SUMMARY_SCOPE_ID"), scopeList.toArray(new Long[0]), QueryConstants.IN));

            SyMUtil.getPersistence().delete(deleteQuery);
        } catch (Exception exp) {
            logger.log(Level.SEVERE, "Exception occurred in Class :: " + sourceClass + ".Method :: " + "deleteSummaryRequiredScopes" + ".  Exception is " + exp.getMessage());
        }
    }

    public List<Long> getSummaryScopeIdForTechnicians() {
        return getSummaryScopeIdForTechnicians(null);
    }

    /**
     * get summary scope ids of all technicians or selected technicians
     *
     * @param techArr -- if null get all else get only mentioned techs
     * @return scopeList
     */
    public List<Long> getSummaryScopeIdForTechnicians(Long[] techArr) {
        String methodName = "getSummaryScopeIdForTechnicians";
        List<Long> summaryScopeList = null;
        try {
            logger.log(Level.INFO, "" + (techArr == null ? 0 : techArr.length));
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("TechnicianScopeRel"));
            selectQuery.addJoin(new Join("TechnicianScopeRel", "SummaryScopeDefn", new String[]{"SUMMARY_SCOPE_ID"}, new String[]{"SUMMARY_SCOPE_ID"}, Join.INNER_JOIN));
            selectQuery.addJoin(new Join("TechnicianScopeRel", "AaaAccount", new String[]{"TECH_ID"}, new String[]{"LOGIN_ID"}, Join.INNER_JOIN));
            selectQuery.addJoin(new Join("AaaAccount", "AaaAuthorizedRole", new String[]{"ACCOUNT_ID"}, new String[]{"ACCOUNT_ID"}, Join.INNER_JOIN));
            selectQuery.addJoin(new Join("AaaAuthorizedRole", "AaaRole", new String[]{"ROLE_ID"}, new String[]{"ROLE_ID"}, Join.INNER_JOIN));
            selectQuery.addSelectColumn(Column.getColumn("SummaryScopeDefn", "*"));
            Criteria roleNameCriteria = new Criteria(Column.getColumn("AaaRole", "NAME"), new String[]{"PatchMgmt_Read", "Report_Read"}, QueryConstants.IN);
            Criteria criteria = roleNameCriteria;
            // A null array means all technicians. The role filter applies either way.
            if (techArr != null) {
                Criteria techIdCriteria = new Criteria(Column.getColumn("TechnicianScopeRel", "TECH_ID"), techArr, QueryConstants.IN);
                criteria = criteria.and(techIdCriteria);
            }
            selectQuery.setCriteria(criteria);
            // Distinct removes repeats caused by a technician holding both roles or sharing a
            // scope with other technicians.
            selectQuery.setDistinct(Boolean.TRUE);
            logger.log(Level.INFO, "Query is " + RelationalAPI.getInstance().getSelectSQL(selectQuery));
            DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
            // On no rows or on failure this method returns null, not an empty list, so callers
            // must check for null.
            if (dataObject != null && !dataObject.isEmpty()) {
                Iterator summaryScopeIterator = dataObject.getRows("SummaryScopeDefn");
                summaryScopeList = DBUtil.getColumnValuesAsList(summaryScopeIterator, "SUMMARY_SCOPE_ID");
            }
        } catch (Exception exp) {
            logger.log(Level.SEVERE, "Exception occurred in Class :: " + sourceClass + ".Method :: " + "getSummaryScopeIdForTechnicians" + ".  Exception is " + exp.getMessage());
        }
        return summaryScopeList;
    }

    /**
     * get first technician for each of the given summary scope ids
     *
     * @param scopeId -- ids that need its first tech id
     * @return the first mapped technicians for the summary scope ids
     */
    public List<Long> getFirstTechIdForScopeId(List<Long> scopeId) {
        String methodName = "getFirstTechIdForScopeId";
        Long technicianId = 0L;
        Long scopeIdToMap = 0L;
        DataSet dataSet = null;
        Connection conn = null;
        Map<Long, Long> scopeIdToTechIdMap = new HashMap<>();
        try {
            Column summaryScopeColumn = Column.getColumn("TechnicianScopeRel", "SUMMARY_SCOPE_ID");
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("TechnicianScopeRel"));
            selectQuery.addSelectColumn(Column.getColumn("TechnicianScopeRel", "*"));
            // A null list throws here. The exception is caught and an empty list is returned.
            selectQuery.setCriteria(new Criteria(summaryScopeColumn, scopeId.toArray(), QueryConstants.IN));
            // Sorting by scope id groups each scope's rows together. Within a scope the rows are
            // not ordered, so the "first" technician is whichever row the database returns first.
            SortColumn sortColumn = new SortColumn(summaryScopeColumn, true);
            selectQuery.addSortColumn(sortColumn);
            conn = RelationalAPI.getInstance().getConnection();
            dataSet = RelationalAPI.getInstance().executeQuery(selectQuery, conn);
            logger.log(Level.INFO, "Query is " + RelationalAPI.getInstance().getSelectSQL(selectQuery));
            while (dataSet.next()) {
                scopeIdToMap = (Long) dataSet.getValue("SUMMARY_SCOPE_ID");
                technicianId = (Long) dataSet.getValue("TECH_ID");
                // Only the first row seen for a scope is kept, so later technicians of the same
                // scope are ignored.
                if (!scopeIdToTechIdMap.containsKey(scopeIdToMap)) {
                    //first tech of the summary scope id
                    scopeIdToTechIdMap.put(scopeIdToMap, technicianId);
                }
            }
        } catch (Exception exp) {
            logger.log(Level.SEVERE, "Exception occurred in Class :: " + sourceClass + ".Method :: " + "getFirstTechIdForScopeId" + ".  Exception is " + exp.getMessage());
        } finally {
            if (conn != null) {
                try {
                    conn.close();
                } catch (SQLException e) {
                    SyMLogger.log(logger.getName(), Level.INFO, "Unable to close connection ", e);
                }
            }
            if (dataSet != null) {
                try {
                    dataSet.close();
                } catch (SQLException e) {
                    SyMLogger.log(logger.getName(), Level.INFO, "Unable to close dataSet ", e);
                }
            }
        }
        // The values come from a HashMap, so their order follows neither the input list nor the
        // scope ids. There is one entry per scope that has at least one technician, and the list
        // is empty on failure.
        return scopeIdToTechIdMap.values().stream().collect(Collectors.toList());
    }

    /**
     * get first technician for the given summary scope id
     *
     * @param scopeId -- id that need its first tech id
     * @return the first mapped technician for the summary scopeid
     */
    public Long getFirstTechIdForScopeId(Long scopeId) {
        // When no TechnicianScopeRel row exists for the scope, or the lookup fails, the list is
        // empty and get(0) throws IndexOutOfBoundsException to the caller.
        return getFirstTechIdForScopeId(Arrays.asList(scopeId)).get(0);
    }

    public List<Long> getSummaryScopeIdForCustomer() {
        return getSummaryScopeIdForCustomer((Long[]) null);
    }

    /**
     * get Summary Scope id for Customers
     *
     * @param customerIdArr -- get summary scope id for selected customers
     * @return summary scope id for customers
     */
    public List<Long> getSummaryScopeIdForCustomer(Long[] customerIdArr) {
        String methodName = "getSummaryScopeIdForCustomer";
        // Unlike the technician lookup, this returns an empty list when nothing matches or the
        // query fails.
        List<Long> summaryScopeIds = new ArrayList<>();
        try {
            logger.log(Level.INFO, "" + (customerIdArr == null ? 0 : customerIdArr.length));
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("CustomerScopeRel"));
            selectQuery.addSelectColumn(Column.getColumn("CustomerScopeRel", "*"));
            // A null array means every customer's scopes are returned.
            if (customerIdArr != null) {
                selectQuery.setCriteria(new Criteria(Column.getColumn("CustomerScopeRel", "CUSTOMER_ID"), customerIdArr, QueryConstants.IN));
            }
            DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
            logger.log(Level.INFO, "Query is " + RelationalAPI.getInstance().getSelectSQL(selectQuery));
            if (dataObject != null && !dataObject.isEmpty()) {
                Iterator customerScopeRowIterator = dataObject.getRows("CustomerScopeRel");
                summaryScopeIds = DBUtil.getColumnValuesAsList(customerScopeRowIterator, "SUMMARY_SCOPE_ID");
            }
        } catch (Exception exp) {
            logger.log(Level.SEVERE, "Exception occurred in Class :: " + sourceClass + ".Method :: " + "getSummaryScopeIdForCustomer" + ".  Exception is " + exp.getMessage());
        }

        return summaryScopeIds;
    }

    public List<Long> getSummaryScopeIdForRemoteOffice() {
        // The cast picks the List overload. A bare null would be ambiguous against the Long
        // overload.
        return getSummaryScopeIdForRemoteOffice((List) null);
    }

    /**
     * get Summary Scope id for Remote Office
     *
     * @param boIdList -- get summary scope id for selected remote offices
     * @return summary scope id for remote offices
     */
    public List getSummaryScopeIdForRemoteOffice(List boIdList) {
        String methodName = "getSummaryScopeIdForRemoteOffice";
        List summaryScopeIdList = new ArrayList();
        try {
            logger.log(Level.INFO, "" + (boIdList == null ? 0 : boIdList.size()));
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ROScopeRel"));
            selectQuery.addJoin(new Join("ROScopeRel", "SummaryScopeDefn", new String[]{"SUMMARY_SCOPE_ID"}, new String[]{"SUMMARY_SCOPE_ID"}, Join.INNER_JOIN));
            selectQuery.addSelectColumn(Column.getColumn("ROScopeRel", "*"));
            // Only scopes of the remote-office type are returned, even if ROScopeRel links other
            // scope types.
            Criteria roScopeCriteria = new Criteria(Column.getColumn("SummaryScopeDefn", "SCOPE_TYPE"), SummaryScopeConstants.REMOTE_OFFICE, QueryConstants.EQUAL);
            Criteria criteria = roScopeCriteria;
            // A null list means all branch offices.
            if (boIdList != null) {
                Criteria boCriteria = new Criteria(Column.getColumn("ROScopeRel", "BRANCH_OFFICE_ID"), boIdList.toArray(new Long[0]), QueryConstants.IN);
                criteria = criteria.and(boCriteria);
            }
            selectQuery.setCriteria(criteria);
            selectQuery.setDistinct(Boolean.TRUE);
            DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
            logger.log(Level.INFO, "Query is " + RelationalAPI.getInstance().getSelectSQL(selectQuery));
            if (dataObject != null && !dataObject.isEmpty()) {
                Iterator roScopeRelIterator = dataObject.getRows("ROScopeRel");
                summaryScopeIdList = DBUtil.getColumnValuesAsList(roScopeRelIterator, "SUMMARY_SCOPE_ID");
            }
        } catch (Exception exp) {
            logger.log(Level.SEVERE, "Exception occurred in Class :: " + sourceClass + ".Method :: " + "getSummaryScopeIdForRemoteOffice" + ".  Exception is " + exp.getMessage());
        }

        return summaryScopeIdList;
    }

    /**
     * get summary scope id for a Remote office
     *
     * @param boId -- used to get summary scope of the given BO
     * @return summary scope id of the remote office
     */
    public Long getSummaryScopeIdForRemoteOffice(Long boId) {
        String methodName = "getSummaryScopeIdForRemoteOffice";
        Long boScopeID = 0L;
        try {
            // A cached scope id is returned without touching the database. A miss or a failure
            // leaves the result at 0, so 0 means no remote-office scope was found for this branch
            // office.
            if (CacheAccess.getLongImpl().OrgCache.key("SummaryScope::RemoteOffice::" + boId).get() != null) {
                boScopeID = CacheAccess.getLongImpl().OrgCache.key("SummaryScope::RemoteOffice::" + boId).get();
            } else {
                SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ROScopeRel"));
                selectQuery.addJoin(new Join("ROScopeRel", "SummaryScopeDefn", new String[]{"SUMMARY_SCOPE_ID"}, new String[]{"SUMMARY_SCOPE_ID"}, Join.INNER_JOIN));
                selectQuery.addSelectColumn(Column.getColumn("SummaryScopeDefn", "*"));
                Criteria boCriteria = new Criteria(Column.getColumn("ROScopeRel", "BRANCH_OFFICE_ID"), (Object) boId, QueryConstants.EQUAL);
                Criteria roScopeCriteria = new Criteria(Column.getColumn("SummaryScopeDefn", "SCOPE_TYPE"), SummaryScopeConstants.REMOTE_OFFICE, QueryConstants.EQUAL);
                selectQuery.setCriteria(boCriteria.and(roScopeCriteria));
                selectQuery.setDistinct(Boolean.TRUE);
                DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
                logger.log(Level.INFO, "Query is " + RelationalAPI.getInstance().getSelectSQL(selectQuery));
                if (dataObject != null && !dataObject.isEmpty()) {
                    // Only one SummaryScopeDefn row is read. If the branch office maps to several
                    // remote-office scopes, any one of them may be returned and cached.
                    Row scopeDefnRow = dataObject.getRow("SummaryScopeDefn");
                    if (scopeDefnRow != null) {
                        boScopeID = (Long) scopeDefnRow.get("SUMMARY_SCOPE_ID");
                        // Both directions are cached together, branch office to scope and scope to
                        // branch office, so either lookup can later be served from the cache.
                        CacheAccess.getLongImpl().OrgCache.key("SummaryScope::RemoteOffice::" + boId).set(boScopeID);
                        CacheAccess.getLongImpl().OrgCache.key("RemoteOfficeScope::Summary::" + boScopeID).set(boId);
                    }
                }
            }
        } catch (Exception exp) {
            logger.log(Level.SEVERE, "Exception occurred in Class :: " + sourceClass + ".Method :: " + "getSummaryScopeIdForRemoteOffice" + ".  Exception is " + exp.getMessage());
        }
        return boScopeID;
    }

    public List getBOScopesForTechId(Long[] techIdArr) {
        String methodName = "getBOScopesForTechId";
        List boScopeList = new ArrayList();
        List<Long> roMappedTechs = new ArrayList<>();
        List<Long> cgMappedTechs = new ArrayList<>();
        try {
            // A null array throws here. The exception is caught and an empty list is returned.
            for (Long techId : techIdArr) {
                boolean isTechMapWithCG = DCCoreUserHandler.isUserMappedWithCustomGroup(techId);
                boolean isTechMapWithRO = DCCoreUserHandler.isUserMappedWithRO(techId);
                // A technician mapped to both custom groups and remote offices is handled only
                // through the custom-group query. A technician mapped to neither contributes
                // nothing.
                if (isTechMapWithCG) {
                    cgMappedTechs.add(techId);
                } else if (isTechMapWithRO) {
                    roMappedTechs.add(techId);
                }
            }
            if (roMappedTechs.size() > 0) {
                //get scope for direct remote office mapping
                Criteria roScopeCriteria = new Criteria(Column.getColumn("SummaryScopeDefn", "SCOPE_TYPE"), SummaryScopeConstants.REMOTE_OFFICE, QueryConstants.EQUAL);
                Criteria techIdCriteria = new Criteria(Column.getColumn("UserRemoteOfficeMapping", "LOGIN_ID"), roMappedTechs.toArray(new Long[0]), QueryConstants.IN);

                // The scope-type filter and the technician filter are put into the join conditions
                // rather than into the WHERE clause. The only WHERE filter is the role check.
                Criteria scopeJoinCriteria = roScopeCriteria.and(new Criteria(Column.getColumn("SummaryScopeDefn", "SUMMARY_SCOPE_ID"), Column.getColumn("ROScopeRel", "SUMMARY_SCOPE_ID"), QueryConstants.EQUAL));
                Criteria remoteOfficeJoinCriteria = techIdCriteria.and(new Criteria(Column.getColumn("ROScopeRel", "BRANCH_OFFICE_ID"), Column.getColumn("UserRemoteOfficeMapping", "BRANCH_OFFICE_ID"), QueryConstants.EQUAL));
                SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("SummaryScopeDefn"));
                selectQuery.addJoin(new Join("SummaryScopeDefn", "ROScopeRel", scopeJoinCriteria, Join.INNER_JOIN));
                selectQuery.addJoin(new Join("ROScopeRel", "UserRemoteOfficeMapping", remoteOfficeJoinCriteria, Join.INNER_JOIN));
                selectQuery.addJoin(new Join("UserRemoteOfficeMapping", "AaaAccount", new String[]{"LOGIN_ID"}, new String[]{"LOGIN_ID"}, Join.INNER_JOIN));
                selectQuery.addJoin(new Join("AaaAccount", "AaaAuthorizedRole", new String[]{"ACCOUNT_ID"}, new String[]{"ACCOUNT_ID"}, Join.INNER_JOIN));
                selectQuery.addJoin(new Join("AaaAuthorizedRole", "AaaRole", new String[]{"ROLE_ID"}, new String[]{"ROLE_ID"}, Join.INNER_JOIN));
                // Only technicians holding PatchMgmt_Read or Report_Read contribute scopes, the
                // same role rule used for technician summary scopes.
                selectQuery.setCriteria(new Criteria(Column.getColumn("AaaRole", "NAME"), new String[]{"PatchMgmt_Read", "Report_Read"}, QueryConstants.IN));
                selectQuery.setDistinct(Boolean.TRUE);
                selectQuery.addSelectColumn(Column.getColumn("SummaryScopeDefn", "SUMMARY_SCOPE_ID"));
                DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
                if (dataObject != null && !dataObject.isEmpty()) {
                    Iterator summaryScopedefnRowIterator = dataObject.getRows("SummaryScopeDefn");
                    List<Long> remoteOfficeScopeList = DBUtil.getColumnValuesAsList(summaryScopedefnRowIterator, "SUMMARY_SCOPE_ID");
                    boScopeList.addAll(remoteOfficeScopeList);
                }
            }
            //get scope for techs mapped through custom groups
            if (cgMappedTechs.size() > 0) {

                SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("BranchOfficeDetails"));
                selectQuery.addJoin(new Join("BranchOfficeDetails", "BranchMemberResourceRel", new String[]{"BRANCH_OFFICE_ID"}, new String[]{"BRANCH_OFFICE_ID"}, Join.INNER_JOIN));
                selectQuery.addJoin(new Join("BranchOfficeDetails", "ROScopeRel", new String[]{"BRANCH_OFFICE_ID"}, new String[]{"BRANCH_OFFICE_ID"}, Join.INNER_JOIN));

                Criteria roScopeCriteria = new Criteria(Column.getColumn("SummaryScopeDefn", "SCOPE_TYPE"), SummaryScopeConstants.REMOTE_OFFICE, QueryConstants.EQUAL);
                Criteria joinCriteria = new Criteria(Column.getColumn("ROScopeRel", "SUMMARY_SCOPE_ID"), Column.getColumn("SummaryScopeDefn", "SUMMARY_SCOPE_ID"), QueryConstants.EQUAL);
                selectQuery.addJoin(new Join("ROScopeRel", "SummaryScopeDefn", roScopeCriteria.and(joinCriteria), Join.INNER_JOIN));

                Column column = new Column("SummaryScopeDefn", "SUMMARY_SCOPE_ID");
                // The distinct column keeps one row per scope even when many member resources fall
                // in the same branch office.
                column = column.distinct();
                selectQuery.addSelectColumn(column);

                SelectQuery subQuery = new SelectQueryImpl(Table.getTable("UserCustomGroupMapping"));
                subQuery.addJoin(new Join("UserCustomGroupMapping", "CustomGroupMemberRel", new String[]{"GROUP_RESOURCE_ID"}, new String[]{"GROUP_RESOURCE_ID"}, Join.INNER_JOIN));
                subQuery.addSelectColumn(Column.getColumn("CustomGroupMemberRel", "MEMBER_RESOURCE_ID"));
                subQuery.setCriteria(new Criteria(Column.getColumn("UserCustomGroupMapping", "LOGIN_ID"), cgMappedTechs.toArray(new Long[0]), QueryConstants.EQUAL));

                // The subquery yields the member resources of the custom groups mapped to the
                // selected technicians. Branch offices containing any of those resources are
                // matched.
                DerivedColumn derivedColumn = new DerivedColumn("RESOURCE_IDS", subQuery);
                Criteria criteria = new Criteria(Column.getColumn("BranchMemberResourceRel", "RESOURCE_ID"), derivedColumn, QueryConstants.IN);
                selectQuery.setCriteria(criteria);

                DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
                if (dataObject != null && !dataObject.isEmpty()) {
                    Iterator summaryScopedefnRowIterator = dataObject.getRows("SummaryScopeDefn");
                    List<Long> remoteOfficeScopeList = DBUtil.getColumnValuesAsList(summaryScopedefnRowIterator, "SUMMARY_SCOPE_ID");
                    // Results of the two queries are appended without removing duplicates between
                    // them.
                    boScopeList.addAll(remoteOfficeScopeList);
                }
            }
        } catch (Exception exp) {
            logger.log(Level.SEVERE, "Exception occurred in Class :: " + sourceClass + ".Method :: " + "getBOScopesForTechId" + ".  Exception is " + exp.getMessage());
        }
        return boScopeList;
    }
}
