/*
 * Builds the query and filter for a view of managed computers and their scan state.
 * fetchAndCacheSelectQuery takes the parent's query and left-joins a derived table aliased
 * AuditDetails, built by InvDBUtil.lastScanTypeQuery, on RESOURCE_ID, so each row gains an
 * AUDIT_TYPE column. setCriteria starts from the scope criteria given by SoMUtil and ANDs in the
 * filters read from the request: scan filter, domain, branch, live status and custom group. It
 * then hands the query to the parent. The three private helpers each return null when their
 * request value asks for no filtering, and setCriteria skips a null filter.
 */
package com.adventnet.sym.webclient.inventory;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.sym.server.admin.SoMUtil;
import com.adventnet.sym.server.inventory.InvDBUtil;
import com.adventnet.sym.server.inventory.InvUtil;
import com.adventnet.sym.webclient.common.DCViewRetrieverAction;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class InvScanSystemsTRAction extends DCViewRetrieverAction
{
    
    static String className = InvScanSystemsTRAction.class.getName();
    static Logger logger = Logger.getLogger(className);

    @Override
    protected SelectQuery fetchAndCacheSelectQuery(ViewContext viewCtx) throws Exception 
    {
        // The parent's query is extended in place and returned even when adding the join fails, so
        // the view still loads, only without the AUDIT_TYPE column.
        SelectQuery selectQuery = super.fetchAndCacheSelectQuery(viewCtx);
        try
        {
            SelectQuery selQuery = InvDBUtil.lastScanTypeQuery();
            DerivedTable derivedTable = new DerivedTable("AuditDetails",selQuery); 
            // LEFT_JOIN keeps computers that have no row in the derived table; for them AUDIT_TYPE
            // is null. The derived table's name must match the table name used for the column on
            // the next line.
            selectQuery.addJoin(new Join(Table.getTable("ManagedComputer"), derivedTable,new String[] {"RESOURCE_ID"}, new String[] {"RESOURCE_ID"}, Join.LEFT_JOIN));
            selectQuery.addSelectColumn(Column.getColumn("AuditDetails","AUDIT_TYPE","AuditDetails.AUDIT_TYPE"));
            
        }catch(Exception ex)
            {
                logger.log(Level.WARNING, "Inventory Management : Exception occured while adding last scan type details to query", ex);
            }
         return selectQuery;
         
    }
    
    @Override
    public void setCriteria(SelectQuery selectQuery, ViewContext viewCtx) 
                { 
               try{
                logger.log(Level.FINE, "Inventory Manangement : setCriteria in InvScanSystemsTRAction");
                HttpServletRequest request = viewCtx.getRequest();
               // Each non-null filter narrows the scope criteria with AND, so all given filters
               // must hold at once. For example, scanFilter=22 with branch=5 gives scope AND
               // INSTALLATION_STATUS = 22 AND BRANCH_OFFICE_ID = 5.
               Criteria criteria = SoMUtil.getInstance().getScopeCriteria();
                Criteria scanCriteria = getScanCriteria(request);
                Criteria domainCriteria = getDomainCriteria(request);
                Criteria branchCriteria = getBranchCriteria(request);
                Criteria liveStatusCriteria  = InvUtil.getLiveStatusCriteria(request);
                if(scanCriteria != null)
                {
                    criteria = criteria.and(scanCriteria); 
                }
                if(domainCriteria != null)
                {
                    criteria = criteria.and(domainCriteria);
                }
                if(branchCriteria != null)
                {
                    criteria = criteria.and(branchCriteria);
                }
                if(liveStatusCriteria != null){
                	criteria = criteria.and(liveStatusCriteria);
                }
                // A missing customGroup or the value "all" adds no join and no criteria. Any other
                // value must parse as a long; a non-numeric value throws NumberFormatException,
                // which this method does not catch.
                String customGpStr = request.getParameter("customGroup");
                if (customGpStr != null && !"all".equals(customGpStr)) {
                    Long customGroupID = new Long(customGpStr);
                    selectQuery.addJoin(new Join("Resource", "CustomGroupMemberRel", new String[]{"RESOURCE_ID"}, new String[]{"MEMBER_RESOURCE_ID"}, Join.INNER_JOIN));
                    // The IN list comes from getAllMappedSubCustomGroupIDs, so members of the
                    // chosen group's mapped sub-groups match as well as members of the group
                    // itself.
                    Criteria customGpCriteria =new Criteria(Column.getColumn("CustomGroupMemberRel", "GROUP_RESOURCE_ID"), InvUtil.getAllMappedSubCustomGroupIDs(customGroupID), QueryConstants.IN);
                    if(criteria==null){
                        criteria=customGpCriteria;
                    }else{
                        criteria=criteria.and(customGpCriteria);
                    }
                }

                logger.log(Level.FINE, "Inventory Management : Criteria for scan systems view : " + criteria);
                selectQuery.setCriteria(criteria);
                logger.log(Level.FINE, "Inventory Management : SelectQuery for scan systems view : " + selectQuery);

                // The parent receives the query with the combined criteria already set.
                super.setCriteria(selectQuery, viewCtx);
       }
               catch(UnsupportedEncodingException ex){
                logger.log(Level.SEVERE,"Unsupported Encoding detected! while trying to set criteria");
                        }                
}
    /**
     * Returns an EQUAL criteria on BranchMemberResourceRel.BRANCH_OFFICE_ID when the branch
     * parameter is present and non-empty, and null otherwise. A non-numeric branch value throws
     * NumberFormatException.
     */
    private Criteria getBranchCriteria(HttpServletRequest request) 
    {
        Criteria criteria = null;
        String branchIdStr = request.getParameter("branch");
        if (branchIdStr != null && !"".equals(branchIdStr)) 
        {
            Long branchId = new Long(branchIdStr);
            criteria =
                    new Criteria(Column.getColumn("BranchMemberResourceRel", "BRANCH_OFFICE_ID"), new Long(branchId), QueryConstants.EQUAL);
        }
        return criteria;
    }
    
    /**
     * Reads domain from the map InvDBUtil builds from the query string rather than from
     * request.getParameter, which is where the UnsupportedEncodingException can come from. A
     * missing value, an empty value or "all" returns null. Any other value gives an equality
     * criteria on Resource.DOMAIN_NETBIOS_NAME.
     */
    private Criteria getDomainCriteria(HttpServletRequest request) throws UnsupportedEncodingException
    {
       Criteria criteria = null;
        HashMap<String, String> reqParamMap = InvDBUtil.getRequestParamsMapFromQueryString(request);
        String domainFilter = null;
        if(reqParamMap.containsKey("domain")){
           domainFilter = reqParamMap.get("domain");
        }
        if(domainFilter != null && !"".equals(domainFilter))
        {
            if(!"all".equals(domainFilter))
            {
				criteria = new Criteria(Column.getColumn("Resource", "DOMAIN_NETBIOS_NAME"), domainFilter, QueryConstants.EQUAL, false);
            }
        }
        return criteria;
    }
    
    /**
     * Turns scanFilter into criteria. The values 22 and 29 match INSTALLATION_STATUS equal to that
     * value, and 21 matches INSTALLATION_STATUS not equal to 22. Any other number is compared with
     * InvClientScanStatus.SCAN_STATUS. A missing value or "all" returns null, and a non-numeric
     * value throws NumberFormatException.
     */
    private Criteria getScanCriteria(HttpServletRequest request) 
    {
        Criteria criteria = null;
        String scanFilter = request.getParameter("scanFilter");
        if(scanFilter != null && !"all".equals(scanFilter))
        { 
            int filter = Integer.parseInt(scanFilter);
            if(filter == 22)
            {
                 Column critCol = Column.getColumn("ManagedComputer", "INSTALLATION_STATUS");
                 criteria = new Criteria(critCol,
                        22, QueryConstants.EQUAL);
                
            }else if(filter == 29)
            {
                 Column critCol = Column.getColumn("ManagedComputer", "INSTALLATION_STATUS");
                 criteria = new Criteria(critCol,
                        29, QueryConstants.EQUAL);
                
            }else if(filter == 21)
            {
                 Column critCol = Column.getColumn("ManagedComputer", "INSTALLATION_STATUS");
                 criteria = new Criteria(critCol,
                        22, QueryConstants.NOT_EQUAL);
                
            }
            else
            {
                // Some filters widen the base comparison with OR. For example, filter 1 gives
                // SCAN_STATUS = 1 OR (SCAN_STATUS = 5 OR SCAN_STATUS = 3), and filter -1 also lets
                // rows with a null SCAN_STATUS match.
                Column scanStatus = Column.getColumn("InvClientScanStatus", "SCAN_STATUS");
                criteria = new Criteria(scanStatus, filter, QueryConstants.EQUAL);
                if(filter == -1)
                {
                     Criteria nullCrit = new Criteria(Column.getColumn("InvClientScanStatus", "SCAN_STATUS"), null, QueryConstants.EQUAL, false);
                     criteria = criteria.or(nullCrit);
                }
                if(filter == 1)
                {
                     Criteria queueCrit = new Criteria(Column.getColumn("InvClientScanStatus", "SCAN_STATUS"), 5, QueryConstants.EQUAL);
                     queueCrit = queueCrit.or(new Criteria(Column.getColumn("InvClientScanStatus", "SCAN_STATUS"), 3, QueryConstants.EQUAL));
                     criteria = criteria.or(queueCrit);
                }
                if(filter == 0)
                {
                     Criteria queueCrit = new Criteria(Column.getColumn("InvClientScanStatus", "SCAN_STATUS"), 0, QueryConstants.EQUAL);
                     criteria = criteria.or(queueCrit);
                }
            }
        }
        return criteria;
    }
    
}
