package com.adventnet.sym.server.patch.util;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.SoMUtil;
import com.adventnet.sym.server.authentication.DCCoreUserHandler;
import com.me.dc.patch.util.PatchUtils;
import com.me.devicemanagement.framework.server.customer.CustomerInfoThreadLocal;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class PatchUtil 
{
        /**
         * Returns the distinct patch ids from DeclinedAffPatchStatus that belong to this
         * customer's resources and appear in patches. The results can be narrowed to a custom
         * group.
         */
        public ArrayList getDeclinedAffectedPatches(List patches, Long customerId, Long customGroupId, boolean currentGroupOnly) {
                ArrayList decaffectedPatches = new ArrayList();
                Connection conn = null;
                DataSet ds = null;
                RelationalAPI relapi = RelationalAPI.getInstance();
                // Bypass the thread-level customer filter for this query; it is restored in finally
                String skipCustomerFilter = CustomerInfoThreadLocal.getSkipCustomerFilter();
                boolean flagSet = false;
                try {

                    // The filter is switched only when it is exactly "false". If it is null or
                    // already "true", it is left alone, flagSet stays false, and the finally block
                    // does not touch it. Customer scoping then comes only from the
                    // Resource.CUSTOMER_ID criterion below.
                    if (skipCustomerFilter != null && skipCustomerFilter.equals("false")) {
                        CustomerInfoThreadLocal.setSkipCustomerFilter("true");
                        flagSet = true;
                    }

                SelectQuery selectQuery = new SelectQueryImpl(Table
                .getTable("DeclinedAffPatchStatus"));
                Join resJoin = new Join("DeclinedAffPatchStatus", "Resource",
                new String[] {"RESOURCE_ID"}, new String[] { "RESOURCE_ID" },
                2);
                selectQuery.addJoin(resJoin);
                if(customGroupId!=null)
                    {
                    Criteria cgCriteria = null;
                        // When currentGroupOnly is true, only direct members of customGroupId
                        // match. Otherwise, members of every group returned by
                        // PatchUtils.getAllAssociatedGroupId match. A null customGroupId adds no
                        // group join at all.
                        if(currentGroupOnly) {
                           cgCriteria = new Criteria(Column.getColumn("CustomGroupMemberRel","GROUP_RESOURCE_ID"),customGroupId,0);
                        } else {
                           Set groupIdSet = PatchUtils.getAllAssociatedGroupId(customGroupId);
                           cgCriteria = new Criteria(Column.getColumn("CustomGroupMemberRel","GROUP_RESOURCE_ID"),groupIdSet.toArray(),8);
                        }
                    // The group condition is part of the CustomGroupMemberRel join criteria, not
                    // the WHERE criteria set below.
                    Criteria joincriteria =new Criteria(Column.getColumn("Resource","RESOURCE_ID"),Column.getColumn("CustomGroupMemberRel","MEMBER_RESOURCE_ID"), 0).and(cgCriteria);
                    Join cgJoin = new Join("Resource", "CustomGroupMemberRel", joincriteria, 2);
                    selectQuery.addJoin(cgJoin);
                    }
                Criteria criteria = new Criteria(Column.getColumn("Resource",
                "CUSTOMER_ID"), customerId, 0);
                criteria = criteria.and(new Criteria(Column.getColumn(
                "DeclinedAffPatchStatus", "PATCH_ID"), patches.toArray(), 8));
                selectQuery.setCriteria(criteria);
                selectQuery.addSelectColumn(Column.getColumn("DeclinedAffPatchStatus",
                "PATCH_ID"));
                conn = relapi.getConnection();
                ds = relapi.executeQuery(selectQuery, conn);
                while(ds.next()) {
                Long patchId = (Long) ds.getValue(1);
                // A patch can appear once per resource. The contains check keeps each id once, in
                // first-seen order.
                if (!decaffectedPatches.contains(patchId)) {
                    decaffectedPatches.add(patchId);
                }
                }
                } catch (Exception ee) {
                ee.printStackTrace();
                } finally {
                    try {
                        if(conn != null)
                        {
                            conn.close();
                        }  

                        if(ds != null){
                        ds.close();}
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // The filter is reset only when this method set it, so a caller's "true"
                    // survives the call. This runs even when the query throws.
                    if(flagSet) {
                        CustomerInfoThreadLocal.setSkipCustomerFilter("false");
                    }
                }
                        return decaffectedPatches;
        }
        public ArrayList getAffectedResources(List patches,Long customerId)
        {
                // Calls the full method with no group restriction.
                return getAffectedResources(patches , customerId , null);
        }
        /**
         * Returns the distinct ManagedComputer resource ids of this customer that have any of the
         * given patches in AffectedPatchStatus. It also requires MANAGED_STATUS 61.
         */
        public ArrayList getAffectedResources(List patches,Long customerId , Long customGroupId)
        {
            ArrayList affectedResources = new ArrayList();
            // Bypass the thread-level customer filter for this query; it is restored in finally
            String skipCustomerFilter = CustomerInfoThreadLocal.getSkipCustomerFilter();
            boolean flagSet = false;
            try {
                if (skipCustomerFilter != null && skipCustomerFilter.equals("false")) {
                    CustomerInfoThreadLocal.setSkipCustomerFilter("true");
                    flagSet = true;
                }

                SelectQuery selectQuery = new SelectQueryImpl(Table
                        .getTable("AffectedPatchStatus"));
                Join mcJoin = new Join("AffectedPatchStatus", "ManagedComputer",
                        new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" },
                        2);
                selectQuery.addJoin(mcJoin);
                Join resJoin = new Join("ManagedComputer", "Resource",
                        new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" },
                        2);
                selectQuery.addJoin(resJoin);
                if(customGroupId!=null)
                {
                    // Unlike the declined variants, this always expands to all associated groups.
                    // It has no current-group-only option.
                    Set groupIdSet = PatchUtils.getAllAssociatedGroupId(customGroupId); 
                    Criteria cgCriteria = new Criteria(Column.getColumn("CustomGroupMemberRel","GROUP_RESOURCE_ID"),groupIdSet.toArray(),8);
                    Criteria joincriteria =new Criteria(Column.getColumn("Resource","RESOURCE_ID"),Column.getColumn("CustomGroupMemberRel","MEMBER_RESOURCE_ID"), 0).and(cgCriteria);
                    Join cgJoin = new Join("Resource", "CustomGroupMemberRel", joincriteria, 2);
                    selectQuery.addJoin(cgJoin);
                }
                Criteria criteria = new Criteria(Column.getColumn("Resource",
                        "CUSTOMER_ID"), customerId, 0);
                criteria = criteria.and(new Criteria(Column.getColumn(
                        "ManagedComputer", "MANAGED_STATUS"), Integer.valueOf(61), 0));
                criteria = criteria.and(new Criteria(Column.getColumn(
                        "AffectedPatchStatus", "PATCH_ID"), patches.toArray(), 8));
                selectQuery.setCriteria(criteria);
                selectQuery.addSelectColumn(Column.getColumn("ManagedComputer",
                        "RESOURCE_ID"));

                Persistence perAPI = SyMUtil.getPersistence();
                DataObject dobj = perAPI.get(selectQuery);
                if (!dobj.isEmpty()) {
                    for (Iterator it = dobj.getRows("ManagedComputer"); it.hasNext();) {
                        Row resRow = (Row) it.next();
                        Long resourceId = (Long) resRow.get("RESOURCE_ID");
                        if (!affectedResources.contains(resourceId)) {
                            affectedResources.add(resourceId);
                        }
                    }
                }
            } catch (Exception ee) {
                ee.printStackTrace();
            } finally {
                if(flagSet) {
                    CustomerInfoThreadLocal.setSkipCustomerFilter("false");
                }
            }
            return affectedResources;
        }
        public ArrayList getDecAffectedResources(List patches,Long customerId)
        {
                // Calls the full method with no group restriction.
                return getDecAffectedResources(patches , customerId , null);
        }
        public ArrayList getDecAffectedResources(List patches,Long customerId , Long customGroupId)
        {
             // Expands to all groups associated with customGroupId rather than only that group.
             return getDecAffectedResources(patches , customerId , customGroupId , false);
        }
        /**
         * This is the declined counterpart of getAffectedResources. It returns distinct resource
         * ids from DeclinedAffPatchStatus and has the same group options as
         * getDeclinedAffectedPatches.
         */
        public ArrayList getDecAffectedResources(List patches,Long customerId , Long customGroupId , boolean currentGroupOnly)
        {
                ArrayList decaffectedResources = new ArrayList();
                // Bypass the thread-level customer filter for this query; it is restored in finally
                String skipCustomerFilter = CustomerInfoThreadLocal.getSkipCustomerFilter();
                boolean flagSet = false;
                try {

                    if (skipCustomerFilter != null && skipCustomerFilter.equals("false")) {
                        CustomerInfoThreadLocal.setSkipCustomerFilter("true");
                        flagSet = true;
                    }

                 SelectQuery selectQuery = new SelectQueryImpl(Table
                .getTable("DeclinedAffPatchStatus"));
                Join mcJoin = new Join("DeclinedAffPatchStatus", "ManagedComputer",
                new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" },
                2);
                selectQuery.addJoin(mcJoin);
                Join resJoin = new Join("ManagedComputer", "Resource",
                new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" },
                2);
                selectQuery.addJoin(resJoin);
                if(customGroupId!=null)
                    {
                        Criteria cgCriteria = null;
                        if(currentGroupOnly) {
                            cgCriteria = new Criteria(Column.getColumn("CustomGroupMemberRel","GROUP_RESOURCE_ID"),customGroupId,0);
                        } else {
                            Set groupIdSet = PatchUtils.getAllAssociatedGroupId(customGroupId); 
                            cgCriteria = new Criteria(Column.getColumn("CustomGroupMemberRel","GROUP_RESOURCE_ID"),groupIdSet.toArray(),8);
                        }
                    Criteria joincriteria =new Criteria(Column.getColumn("Resource","RESOURCE_ID"),Column.getColumn("CustomGroupMemberRel","MEMBER_RESOURCE_ID"), 0).and(cgCriteria);
                    Join cgJoin = new Join("Resource", "CustomGroupMemberRel", joincriteria, 2);
                    selectQuery.addJoin(cgJoin);
                    }
                Criteria criteria = new Criteria(Column.getColumn("Resource",
                "CUSTOMER_ID"), customerId, 0);
                criteria = criteria.and(new Criteria(Column.getColumn(
                "ManagedComputer", "MANAGED_STATUS"), Integer.valueOf(61), 0));
                criteria = criteria.and(new Criteria(Column.getColumn(
                "DeclinedAffPatchStatus", "PATCH_ID"), patches.toArray(), 8));
                selectQuery.setCriteria(criteria);
                selectQuery.addSelectColumn(Column.getColumn("ManagedComputer",
                "RESOURCE_ID"));

                Persistence perAPI = SyMUtil.getPersistence();
                DataObject dobj = perAPI.get(selectQuery);
                if (!dobj.isEmpty()) {
                for (Iterator it = dobj.getRows("ManagedComputer"); it.hasNext();) {
                Row resRow = (Row) it.next();
                Long resourceId = (Long) resRow.get("RESOURCE_ID");
                if (!decaffectedResources.contains(resourceId)) {
                decaffectedResources.add(resourceId);
                }
                }
                }
                } catch (Exception ee) {
                ee.printStackTrace();
                } finally {
                    if(flagSet) {
                        CustomerInfoThreadLocal.setSkipCustomerFilter("false");
                    }
                }
                return decaffectedResources;
        }
        /**
         * Returns this customer's resources with MANAGED_STATUS 61 whose PatchClientScanStatus
         * SCAN_DIFF is 1. Unlike the methods above, it does not bypass the customer filter.
         */
        public ArrayList getSummaryNotGeneratedResources(Long customerId)
        {
            ArrayList  resourcesList = new ArrayList();
            try
            {
            SelectQuery selectQuery = new SelectQueryImpl(Table
                    .getTable("PatchClientScanStatus"));
            Join mcJoin = new Join("PatchClientScanStatus", "ManagedComputer",
                    new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" },
                    2);
            selectQuery.addJoin(mcJoin);
            Join resJoin = new Join("ManagedComputer", "Resource",
                    new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" },
                    2);
            selectQuery.addJoin(resJoin);
            Criteria criteria  = new Criteria( Column.getColumn("Resource", "CUSTOMER_ID"),customerId, 0);
            criteria = criteria.and(new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"),Integer.valueOf(61),0));
            criteria = criteria.and(new Criteria(Column.getColumn("PatchClientScanStatus", "SCAN_DIFF"),Integer.valueOf(1),0));
            selectQuery.setCriteria(criteria);
            selectQuery.addSelectColumn(Column.getColumn("ManagedComputer",
                    "RESOURCE_ID"));
            // The query is distinct, and the contains check below also guards against duplicates.
            // Both keep each resource id once.
            selectQuery.setDistinct(true);

            Persistence perAPI = SyMUtil.getPersistence();
            DataObject dobj = perAPI.get(selectQuery);
          if (!dobj.isEmpty()) {
                for (Iterator it = dobj.getRows("ManagedComputer"); it.hasNext();) {
                    Row mcRow = (Row) it.next();
                    Long resourceId = (Long) mcRow.get("RESOURCE_ID");
                    if (!resourcesList.contains(resourceId)) {
                    	resourcesList.add(resourceId);
                    }
                }
            }
            }
            catch(Exception ee)
            {
                ee.printStackTrace();
            }
            return resourcesList;
        }
        /**
         * Returns the distinct patch ids affecting any of the given resources. Results are
         * gathered in a HashSet, so the returned order is not defined.
         */
        public ArrayList getAffectedPatchesForResources(List resources)
        {
            Set affectedPatches = new HashSet();
            try
            {

                    SelectQuery selectQuery = new SelectQueryImpl(Table
                            .getTable("AffectedPatchStatus"));
                Join mcJoin = new Join("AffectedPatchStatus", "ManagedComputer",
                        new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" },
                        2);
                    selectQuery.addJoin(mcJoin);
                    int size = resources.size();
                // Consumes the given list in chunks of at most 250 resources per query
                do
                {
                        if(size > 250)
                        {
                                size = 250;
                        }
                        ArrayList resourceLongList = new ArrayList();
                        for(int i=0;i<size && !resources.isEmpty();i++)
                        {
                                Long resId = (Long) resources.get(0);
                                // Removing from the caller's list is what advances the loop. A
                                // successful call leaves the passed list empty, so callers must
                                // pass a mutable list they no longer need. Elements must be Long.
                                resources.remove(0);
                                resourceLongList.add(resId);
                        }
                        Long[] resourceArray = (Long[]) resourceLongList.toArray(new Long[0]);
                        Criteria criteria  = new Criteria( Column.getColumn("AffectedPatchStatus", "RESOURCE_ID"),resourceArray, 8);
                        // The same query object is reused for every chunk. setCriteria replaces
                        // the previous chunk's condition, so each query sees only its own resource
                        // ids. The result is also limited by the SoMUtil scope criteria.
                        selectQuery.setCriteria(criteria.and(SoMUtil.getInstance().getScopeCriteria()));
                    selectQuery.addSelectColumn(Column.getColumn("AffectedPatchStatus",
                            "RESOURCE_ID"));
                        selectQuery.addSelectColumn(Column.getColumn("AffectedPatchStatus",
                                "PATCH_ID"));

                    Persistence perAPI = SyMUtil.getPersistence();
                    DataObject dobj = perAPI.get(selectQuery);
                    if (!dobj.isEmpty()) {
                        for (Iterator it = dobj.getRows("AffectedPatchStatus"); it.hasNext();) {
                            Row patchRow = (Row) it.next();
                            Long patchId = (Long) patchRow.get("PATCH_ID");
                            affectedPatches.add(patchId);
                        }
                    }

                }while(resources.size() >0);
            }catch(Exception ee)
            {
                ee.printStackTrace();
            }
            return new ArrayList(affectedPatches);
        }
        /**
         * Returns the distinct declined patch ids for the given resources, in first-seen order. No
         * SoMUtil scope criteria is applied here.
         */
        public ArrayList getDeclinedAffPatchesForResources(List resources)
        {
            ArrayList affectedDecPatches = new ArrayList();
            try
            {
                    SelectQuery selectQuery = new SelectQueryImpl(Table
                            .getTable("DeclinedAffPatchStatus"));
                Join mcJoin = new Join("DeclinedAffPatchStatus", "ManagedComputer",
                        new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" },
                        2);
                    selectQuery.addJoin(mcJoin);
                    int size = resources.size();
                // Consumes the given list in chunks of at most 250 resources per query
                do
                {
                        if(size > 250)
                        {   size = 250;
                        }
                    ArrayList resLongList = new ArrayList();
                        for(int i=0;i<size && !resources.isEmpty();i++)
                        {
                        Long resId = (Long) resources.get(0);
                        // The caller's list is drained the same way as in
                        // getAffectedPatchesForResources. A successful call leaves it empty.
                        resources.remove(0);
                                resLongList.add(resId);
                        }
                        Long[] resourceArray = (Long[]) resLongList.toArray(new Long[0]);
                    Criteria criteria  = new Criteria( Column.getColumn("DeclinedAffPatchStatus", "RESOURCE_ID"),resourceArray, 8);
                    selectQuery.setCriteria(criteria);
                    selectQuery.addSelectColumn(Column.getColumn("DeclinedAffPatchStatus",
                            "RESOURCE_ID"));
                        selectQuery.addSelectColumn(Column.getColumn("DeclinedAffPatchStatus",
                                "PATCH_ID"));

                    Persistence perAPI = SyMUtil.getPersistence();
                    DataObject dobj = perAPI.get(selectQuery);
                    if (!dobj.isEmpty()) {
                        for (Iterator it = dobj.getRows("DeclinedAffPatchStatus"); it.hasNext();) {
                            Row patchRow = (Row) it.next();
                            Long patchId = (Long) patchRow.get("PATCH_ID");
                            if(!affectedDecPatches.contains(patchId))
                            {
                                affectedDecPatches.add(patchId);
                            }
                        }
                    }

                }while(resources.size() >0);
            }catch(Exception ee)
            {
                ee.printStackTrace();
            }
            return affectedDecPatches;
        }
        /**
         * Keeps only the login ids for which DCCoreUserHandler reports that the user does not
         * manage all computers. Elements must be Long.
         */
        public ArrayList getLimitedCompsManagedTechs(ArrayList allTechs)
        {
            ArrayList limitedTechs  = new ArrayList();
            try
            {
                for(int i =0;i<allTechs.size();i++)
                {
                    Long loginID = (Long)allTechs.get(i);
                    boolean isAllManagedTech = DCCoreUserHandler.isUserManagingAllComputers(loginID);
		    if(!isAllManagedTech)
		    {
                        limitedTechs.add(loginID);
                    }
                }
            }catch(Exception ee)
            {
                ee.printStackTrace();
            }
            return limitedTechs;
        }    
        /**
         * Returns true if the technician is linked through TechnicianScopeRel to at least one
         * SummaryReqScopes row. When customerId is null, any scope counts.
         */
        public boolean isTechSummaryRequired(Long techId ,Long customerId)
        {
            boolean isTechSummaryReq = false;
            
            try
            {
            Persistence persistence = SyMUtil.
            getPersistence();
            SelectQuery selectQuery  =
            new SelectQueryImpl(Table.getTable("SummaryReqScopes"));
            selectQuery.addSelectColumn(Column.
            getColumn("SummaryReqScopes","*"));
            selectQuery.addJoin(new Join("SummaryReqScopes",
                    "TechnicianScopeRel"
            ,new String []{"SUMMARY_SCOPE_ID"},new String []{"SUMMARY_SCOPE_ID"},2));
            Criteria criteria = new Criteria(Column.
            getColumn("TechnicianScopeRel","TECH_ID"),techId,
            0);
            if(customerId != null)
            {
                // With a customer, only the summary scope id returned for that customer counts.
                criteria = criteria.and(new Criteria(Column.getColumn
                ("TechnicianScopeRel","SUMMARY_SCOPE_ID"),getSummaryScopeIdForCustomer(customerId),0));
            }
            selectQuery.setCriteria(criteria);
            
            DataObject dataObject = persistence.get(selectQuery);
                    if(!dataObject.isEmpty()){
                        isTechSummaryReq = true;
                    }
                    
            } catch (Exception ee)
            {
                ee.printStackTrace();
            }
            return  isTechSummaryReq;
        }
        /**
         * Returns true if techId holds PatchMgmt_Read, VulnerabilityMgmt_Read or Report_Read. It
         * returns false otherwise or on any exception.
         */
        public boolean isPatchSummaryGenerationRequired(Long techId)
        {
            Boolean summaryGenRequired = Boolean.FALSE;
            try
            {
                ArrayList techArray = DCCoreUserHandler.getLoginIDsForAAARoleName("PatchMgmt_Read");
                ArrayList techVulArray = DCCoreUserHandler.getLoginIDsForAAARoleName("VulnerabilityMgmt_Read");
                if(techArray.contains(techId))
                {
                    summaryGenRequired = Boolean.TRUE;
                    
                }
                else if(techVulArray.contains(techId)) {
                       summaryGenRequired = Boolean.TRUE; 
                    }
                else
                    {
                        // The Report_Read list is fetched only when neither of the first two roles
                        // matched.
                        ArrayList reportTechArray = DCCoreUserHandler.getLoginIDsForAAARoleName("Report_Read");
                        
				if(reportTechArray.contains(techId))
				{
                            summaryGenRequired	=	Boolean.TRUE;                            
                    }
                }
            } catch(Exception ee)
            {
                ee.printStackTrace();
            }
            // summaryGenRequired is never null here, so auto-unboxing to boolean cannot throw.
            return summaryGenRequired;
        }
    }
