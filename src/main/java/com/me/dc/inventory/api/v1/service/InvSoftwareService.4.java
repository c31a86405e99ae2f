package com.me.dc.inventory.api.v1.service;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.SoMUtil;
import com.adventnet.sym.server.authentication.DCCoreUserHandler;
import com.adventnet.sym.server.inventory.InvDBUtil;
import com.adventnet.sym.server.inventory.InvUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.dc.inventory.api.authorization.CGFeatureLevelSetting;
import com.me.dc.inventory.api.authorization.CGScopeValidator;
import com.me.dc.inventory.factory.InvSoftwareInterface;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

// Builds lists of custom groups and managed computers, and the maps of excluded groups and
// computers used when filtering software inventory.
public class InvSoftwareService implements InvSoftwareInterface {

    /**
     * Returns custom groups of type 1 in category 1 or 5, sorted by name. Each group is a table
     * with customGroupID, customGroupName and domainID. Groups whose ID is a key of excludedCGMap
     * are left out, so that map must not be null. Returns an empty list when nothing matches.
     */
    public List getUserMappingCG(Long loginID, String domainName, String searchString, Integer offset, Integer limit, Hashtable excludedCGMap) throws DataAccessException {
        List customGpList=new ArrayList();
        SelectQueryImpl sq = new SelectQueryImpl (Table.getTable("Resource"));
        Join join = new Join("Resource","CustomGroup",new String[] {"RESOURCE_ID"},new String[] {"RESOURCE_ID"},2);
        Criteria criteria = new Criteria(Column.getColumn("CustomGroup","GROUP_TYPE"), Integer.valueOf(1), 0);
        Criteria cri = new Criteria(Column.getColumn("CustomGroup","GROUP_CATEGORY"), new Integer[]{Integer.valueOf(1), Integer.valueOf(5)},  8);
        // A null or empty domain name adds no domain filter.
        if ((domainName != null) && !domainName.equals("")) {
            Criteria domainCri = new Criteria(Column.getColumn("Resource","DOMAIN_NETBIOS_NAME"), domainName, 0);
            criteria = criteria.and(domainCri);
        }
        criteria =criteria.and(cri);
        sq.addJoin(join);
        // Users who do not manage all computers see only custom groups mapped to their login.
        if(!DCCoreUserHandler.isUserManagingAllComputers(loginID)) {
            Join userJoin = new Join("Resource", "UserCustomGroupMapping", new String[] {"RESOURCE_ID"}, new String[] {"GROUP_RESOURCE_ID"}, 2);
            sq.addJoin(userJoin);
            Criteria userCriteria = new Criteria(Column.getColumn("UserCustomGroupMapping","LOGIN_ID"), loginID,0);
            criteria = criteria.and(userCriteria);

        }

        if(searchString!=null){
            Criteria filterCrit = null;
            // Short search strings match the start of the name, longer ones anywhere in it
            if((searchString.length()<3)) {
                filterCrit = new Criteria(Column.getColumn("Resource", "NAME"), searchString, 10,Boolean.FALSE);
            } else {
                filterCrit = new Criteria(Column.getColumn("Resource", "NAME"), searchString, 12,Boolean.FALSE);
            }
            criteria = criteria.and(filterCrit);
        }
        // Paging runs in the query, but excluded groups are dropped afterwards in Java, so a page
        // can hold fewer than limit entries. offset must not be null, and -1 turns paging off.
        if(offset!= -1) {
        	sq.setRange(new Range(offset,limit));
        }
        sq.setCriteria(criteria);
        sq.addSelectColumn(Column.getColumn("Resource","RESOURCE_ID"));
        sq.addSelectColumn(Column.getColumn("Resource","NAME"));
        sq.addSelectColumn(Column.getColumn("Resource","DOMAIN_NETBIOS_NAME"));
        SortColumn sortCol = new SortColumn(Column.getColumn("Resource","NAME"), true);
        sq.addSortColumn(sortCol);
        DataObject cgResDo = SyMUtil.getPersistence().get(sq);

        if (!cgResDo.isEmpty() && cgResDo.containsTable("Resource")) {
            customGpList = new ArrayList();
            Iterator iterator = cgResDo.getRows("Resource");
            HashSet<String> domains = new HashSet();
            while (iterator.hasNext()) {
                Row row = (Row) iterator.next();
                Long customGroupID= (Long)row.get("RESOURCE_ID");
                // Skipped groups add no domain, so no ID is fetched for domains that only excluded
                // groups use.
                if(excludedCGMap.containsKey(customGroupID)){
                    continue;
                }
                String domain = (String) row.get("DOMAIN_NETBIOS_NAME");
                domains.add(domain);
            }

            // Domain IDs are fetched in one lookup for all distinct domains of the kept groups,
            // which is why the rows are read twice.
            HashMap<String,Long> domainIDs = getDomainID(domains.toArray(new String[domains.size()]));
            iterator = cgResDo.getRows("Resource");
            while (iterator.hasNext()) {
                Row row = (Row) iterator.next();
                Hashtable cgHash = new Hashtable();
                Long customGroupID = (Long) row.get("RESOURCE_ID");
                if(excludedCGMap.containsKey(customGroupID)){
                    continue;
                }
                String cgName = (String) row.get("NAME");
                String domain = (String) row.get("DOMAIN_NETBIOS_NAME");
                Long domainID = domainIDs.get(domain);
                cgHash.put("customGroupID", customGroupID);
                cgHash.put("customGroupName", cgName);
                // String.valueOf stores the text "null" for a domain with no ID. A plain null here
                // would be rejected by Hashtable.
                cgHash.put("domainID", String.valueOf(domainID));
                customGpList.add(cgHash);
            }
        }
        return customGpList;
    }
    /**
     * Lists managed computers that are not yet excluded for this customer and software ID.
     */
    private List getComputersForExclusions(Long softwareID,String domainName, Long customerID,Long loginID,String searchString, Integer offset,Integer limit)
            throws DataAccessException {
        Hashtable addedFiltersList=getExcludedComputersMap(customerID,softwareID);
        return getManagedComputers(domainName,customerID,loginID,searchString,offset,limit,addedFiltersList);
    }

    /**
     * Returns managed computers sorted by full name. Each computer is a table with computerName,
     * computerID and domainID. A computer is left out when its resource ID is a key of
     * excludedMap. Only the keys of that map are used.
     */
    public List getManagedComputers(String domain, Long customerID, Long loginID,String searchString, Integer offset, Integer limit, Hashtable excludedMap) throws DataAccessException {
        List computersList=new ArrayList();
        SelectQuery query = new SelectQueryImpl(Table.getTable("ManagedComputer"));
        query.addJoin(new Join("ManagedComputer","Resource", new String[]{"RESOURCE_ID"},new String[]{"RESOURCE_ID"},2));
        Criteria crit = null;
        // The customer ID is matched only when a domain is given.
        if (domain != null) {
            crit = new Criteria(Column.getColumn("Resource", "DOMAIN_NETBIOS_NAME"), domain, 0, false);
            crit = crit.and(new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerID, 0, false));
        }
        // Users who do not manage all computers see only computers mapped to their login.
        if(!DMUserHandler.isUserManagingAllComputers(loginID)) {
            query.addJoin(new Join("ManagedComputer", "UserResourceMapping", new String[] {"RESOURCE_ID"},new String[] {"RESOURCE_ID"},2));
            Criteria userCriteria = new Criteria(new Column("UserResourceMapping","LOGIN_ID"), loginID,0);
            if (crit != null) {
                crit= crit.and(userCriteria);
            } else {
                crit = userCriteria;
            }
        }
        Criteria filterCrit=null;
        if(searchString!=null){
            filterCrit= new Criteria(Column.getColumn("ManagedComputer","FULL_NAME"), searchString,12,Boolean.FALSE);
        }
        // Excluded computers are removed after the range is applied, so a page can hold fewer than
        // limit entries. offset must not be null, and -1 turns paging off.
        if(offset!= -1) {
        	query.setRange(new Range(offset,limit));
        }
        if(crit!=null) {
            crit = crit.and(SoMUtil.getInstance().getScopeCriteria());
            if(filterCrit!=null){
                crit= crit.and(filterCrit);
            }
            query.setCriteria(crit);
        }
        Column resColumn = new Column("Resource" , "RESOURCE_ID") ;
        // The alias keeps Resource.RESOURCE_ID apart from ManagedComputer.RESOURCE_ID in the
        // result. The same column is used below to find the matching Resource row.
        resColumn.setColumnAlias("COMPUTER_ID");
        query.addSelectColumn(resColumn);
        query.addSelectColumn(Column.getColumn("ManagedComputer","RESOURCE_ID"));
        query.addSelectColumn(Column.getColumn("ManagedComputer","FULL_NAME"));
        query.addSelectColumn(Column.getColumn("Resource","DOMAIN_NETBIOS_NAME"));
        SortColumn sortCol = new SortColumn("ManagedComputer", "FULL_NAME", true);
        query.addSortColumn(sortCol);
        DataObject resDo = SyMUtil.getPersistence().get(query);
        if(!resDo.isEmpty()) {
            Iterator iter = resDo.getRows("Resource");
            HashSet<String> domainNames=new HashSet();
            while(iter.hasNext()) {
                Row row = (Row) iter.next();
                Long resourceID= (Long)row.get("RESOURCE_ID");
                if(excludedMap.containsKey(resourceID)){
                    continue;
                }
                domainNames.add((String)row.get("DOMAIN_NETBIOS_NAME"));
            }
            Hashtable<String,Long> domainIDs=InvDBUtil.getDomainID(domainNames.toArray(new String[domainNames.size()]));
            iter=resDo.getRows("ManagedComputer");
            while(iter.hasNext()){
                Hashtable<String,Object> computerHash= new Hashtable();
                Row managedComputerRow=(Row)iter.next();
                Long resourceID= (Long)managedComputerRow.get("RESOURCE_ID");
                if(excludedMap.containsKey(resourceID)){
                    continue;
                }
                String computerName=(String)managedComputerRow.get("FULL_NAME");
                // The domain is held on the Resource row, so it is looked up per computer by its
                // resource ID.
                String domainName=(String) resDo.getRow("Resource",new Criteria(resColumn, resourceID,0,false)).get("DOMAIN_NETBIOS_NAME");
                Long domainID= domainIDs.get(domainName);
                computerHash.put("computerName",computerName);
                computerHash.put("computerID", resourceID);
                // Hashtable rejects null values, so every domain of a kept computer must resolve
                // to an ID in domainIDs.
                computerHash.put("domainID", domainID);
                computersList.add(computerHash);
            }
        }
        return computersList;
    }

    /**
     * Maps resource ID to name for each custom group named in a class-16 component of one of this
     * customer's exclusion filters. With a software ID, only type-1 filters linked to that
     * software count. Without one, only type-19 filters count.
     */
    private Hashtable<Long, String> getExcludedCGMap(Long customerID, Long softwareID) throws DataAccessException {
        Hashtable<Long, String> excludedCGs=new Hashtable();
        SelectQuery selectQuery= new SelectQueryImpl(Table.getTable("Filter"));
        selectQuery.addJoin(new Join("Filter", "FilterExpression", new String[]{"FILTER_ID"}, new String[]{"FILTER_ID"}, 2));
        selectQuery.addJoin(new Join("FilterExpression", "FilterComponentExpr", new String[]{"FILTER_EXPRESSION_ID"}, new String[]{"FILTER_EXPRESSION_ID"}, 2));
        selectQuery.addJoin(new Join("Filter", "PSWExclusionToFilterRel", new String[]{"FILTER_ID"}, new String[]{"FILTER_ID"}, 2));
        // Filter components refer to groups by name, so Resource is joined on NAME and limited to
        // type 101.
        selectQuery.addJoin(new Join("FilterComponentExpr", "Resource", new String[]{"FILTER_COMP_VALUE"}, new String[]{"NAME"},2));
        selectQuery.addSelectColumn(new Column(null, "*"));
        Criteria criteria=new Criteria(Column.getColumn("PSWExclusionToFilterRel", "CUSTOMER_ID"), customerID, 0);
        criteria= criteria.and(new Criteria(Column.getColumn("Resource", "RESOURCE_TYPE"), 101, 0));
        if(softwareID!=null) {
            selectQuery.addJoin(new Join("Filter", "FilterToInvSW", new String[]{"FILTER_ID"}, new String[]{"FILTER_ID"}, 2));
            criteria= criteria.and(new Criteria(Column.getColumn("Filter", "FILTER_TYPE"), 1, 0));
            criteria= criteria.and(new Criteria(Column.getColumn("FilterToInvSW", "SOFTWARE_ID"), softwareID, 0));
        } else{
            criteria= criteria.and(new Criteria(Column.getColumn("Filter", "FILTER_TYPE"), 19, 0));
        }
        selectQuery.setCriteria(criteria);
        CGFeatureLevelSetting cgFeatureLevelSetting = InvUtil.getProhibitSoftwareCGSetting(customerID).provideWriteConfiguration();
        CGScopeValidator.appendCGCriteria(selectQuery,customerID,true,false,cgFeatureLevelSetting);
        DataObject dataObject= DataAccess.get(selectQuery);
        if(!dataObject.isEmpty()) {
            Row filterComponentRow;
            Row resourceRow;
            Iterator<Row> iterator=dataObject.getRows("FilterComponentExpr");
            while (iterator.hasNext()) {
                filterComponentRow=iterator.next();
                int filterClass=(Integer)filterComponentRow.get("FILTER_CLASS_ID");
                if(filterClass==16) {
                    // The data object holds each joined table separately, so the group row is
                    // found again by name and type. A group named in several components keeps one
                    // entry because the map is keyed by ID.
                    resourceRow= dataObject.getRow("Resource",new Criteria(Column.getColumn("Resource", "NAME"), filterComponentRow.get("FILTER_COMP_VALUE"), 0)
                                            .and(new Criteria(Column.getColumn("Resource", "RESOURCE_TYPE"), 101, 0)));
                    excludedCGs.put((Long)resourceRow.get("RESOURCE_ID"),(String)resourceRow.get("NAME"));
                }
            }
        }
        return excludedCGs;
    }

    /**
     * Uses the same selection as getExcludedCGMap. Each group is returned as a table with
     * customGroupID and customGroupName.
     */
    private ArrayList getExcludedCGList(Long customerID, Long softwareID, Long loginID) throws DataAccessException {
        ArrayList arrayList=new ArrayList();
        SelectQuery selectQuery= new SelectQueryImpl(Table.getTable("Filter"));
        selectQuery.addJoin(new Join("Filter", "FilterExpression", new String[]{"FILTER_ID"}, new String[]{"FILTER_ID"}, 2));
        selectQuery.addJoin(new Join("FilterExpression", "FilterComponentExpr", new String[]{"FILTER_EXPRESSION_ID"}, new String[]{"FILTER_EXPRESSION_ID"}, 2));
        selectQuery.addJoin(new Join("Filter", "PSWExclusionToFilterRel", new String[]{"FILTER_ID"}, new String[]{"FILTER_ID"}, 2));
        selectQuery.addJoin(new Join("FilterComponentExpr", "Resource", new String[]{"FILTER_COMP_VALUE"}, new String[]{"NAME"},2));
        selectQuery.addSelectColumn(new Column(null, "*"));
        Criteria criteria=new Criteria(Column.getColumn("PSWExclusionToFilterRel", "CUSTOMER_ID"), customerID, 0);
        criteria= criteria.and(new Criteria(Column.getColumn("Resource", "RESOURCE_TYPE"), 101, 0));
        if(softwareID!=null) {
            selectQuery.addJoin(new Join("Filter", "FilterToInvSW", new String[]{"FILTER_ID"}, new String[]{"FILTER_ID"}, 2));
            criteria= criteria.and(new Criteria(Column.getColumn("Filter", "FILTER_TYPE"), 1, 0));
            criteria= criteria.and(new Criteria(Column.getColumn("FilterToInvSW", "SOFTWARE_ID"), softwareID, 0));
        } else{
            criteria= criteria.and(new Criteria(Column.getColumn("Filter", "FILTER_TYPE"), 19, 0));
        }
        selectQuery.setCriteria(criteria);
        CGFeatureLevelSetting cgFeatureLevelSetting = InvUtil.getProhibitSoftwareCGSetting(customerID).provideWriteConfiguration();
        CGScopeValidator.appendCGCriteria(selectQuery,customerID,true,false,cgFeatureLevelSetting);
        DataObject dataObject= DataAccess.get(selectQuery);
        if(!dataObject.isEmpty()) {
            Row filterComponentRow;
            Row resourceRow;
            Iterator<Row> iterator=dataObject.getRows("FilterComponentExpr");
            ArrayList addedList= new ArrayList();
            while (iterator.hasNext()) {
                filterComponentRow=iterator.next();
                int filterClass=(Integer)filterComponentRow.get("FILTER_CLASS_ID");
                if(filterClass==16) {
                    resourceRow= dataObject.getRow("Resource",new Criteria(Column.getColumn("Resource", "NAME"), filterComponentRow.get("FILTER_COMP_VALUE"), 0)
                            .and(new Criteria(Column.getColumn("Resource", "RESOURCE_TYPE"), 101, 0)));
                    // Groups are de-duplicated by name, so a group named in several filter
                    // components is listed once.
                    if(addedList.contains(resourceRow.get("NAME"))){
                        continue;
                    }
                    Hashtable excludedCGs=new Hashtable();
                    excludedCGs.put("customGroupID", resourceRow.get("RESOURCE_ID"));
                    excludedCGs.put("customGroupName", resourceRow.get("NAME"));
                    arrayList.add(excludedCGs);
                    addedList.add(resourceRow.get("NAME"));
                }
            }
        }
        return arrayList;
    }

    /**
     * Maps resource ID to full name for each computer named in a class-9 component of one of this
     * customer's exclusion filters. The software-ID rule is the same as for groups: type-1 filters
     * linked to that software, or type-19 filters when no software ID is given.
     */
    private Hashtable getExcludedComputersMap(Long customerID, Long softwareID) throws DataAccessException {
        Hashtable<Long, String> excludedComputers=new Hashtable();
        SelectQuery selectQuery= new SelectQueryImpl(Table.getTable("Filter"));
        selectQuery.addJoin(new Join("Filter", "FilterExpression", new String[]{"FILTER_ID"}, new String[]{"FILTER_ID"}, 2));
        selectQuery.addJoin(new Join("FilterExpression", "FilterComponentExpr", new String[]{"FILTER_EXPRESSION_ID"}, new String[]{"FILTER_EXPRESSION_ID"}, 2));
        selectQuery.addJoin(new Join("Filter", "PSWExclusionToFilterRel", new String[]{"FILTER_ID"}, new String[]{"FILTER_ID"}, 2));
        // Filter components refer to computers by full name, so ManagedComputer is joined on
        // FULL_NAME and Resource is limited to type 1.
        selectQuery.addJoin(new Join("FilterComponentExpr", "ManagedComputer", new String[]{"FILTER_COMP_VALUE"},new String[]{"FULL_NAME"}, 2));
        selectQuery.addJoin(new Join("ManagedComputer", "Resource", new String[]{"RESOURCE_ID"},new String[]{"RESOURCE_ID"}, 2));
        selectQuery.addSelectColumn(new Column("ManagedComputer", "RESOURCE_ID"));
        selectQuery.addSelectColumn(new Column("ManagedComputer", "FULL_NAME"));
        selectQuery.addSelectColumn(new Column("FilterComponentExpr", "FILTER_CLASS_ID"));
        selectQuery.addSelectColumn(new Column("FilterComponentExpr", "FILTER_COMP_VALUE"));
        selectQuery.addSelectColumn(new Column("FilterComponentExpr", "FILTER_COMP_EXPR_ID"));
        Criteria criteria=new Criteria(Column.getColumn("PSWExclusionToFilterRel", "CUSTOMER_ID"), customerID, 0);
        criteria= criteria.and(new Criteria(Column.getColumn("Resource", "RESOURCE_TYPE"), 1, 0));
        if(softwareID!=null) {
            criteria= criteria.and(new Criteria(Column.getColumn("Filter", "FILTER_TYPE"), 1, 0));
            selectQuery.addJoin(new Join("Filter", "FilterToInvSW", new String[]{"FILTER_ID"}, new String[]{"FILTER_ID"}, 2));
            criteria= criteria.and(new Criteria(Column.getColumn("FilterToInvSW", "SOFTWARE_ID"), softwareID, 0));
        } else{
            criteria= criteria.and(new Criteria(Column.getColumn("Filter", "FILTER_TYPE"), 19, 0));
        }
        selectQuery.setCriteria(criteria);
        DataObject dataObject= DataAccess.get(selectQuery);
        if(!dataObject.isEmpty()) {
            Row filterComponentRow;
            Row managedComputerRow;
            Iterator<Row> iterator=dataObject.getRows("FilterComponentExpr");
            while (iterator.hasNext()) {
                filterComponentRow=iterator.next();
                int filterClass=(Integer)filterComponentRow.get("FILTER_CLASS_ID");
                if(filterClass==9) {
                    // The computer row is found again among the fetched rows by full name. A
                    // computer named in several components collapses to one entry because the map
                    // is keyed by resource ID.
                    managedComputerRow= dataObject.getRow("ManagedComputer",new Criteria(Column.getColumn("ManagedComputer", "FULL_NAME"),
                            filterComponentRow.get("FILTER_COMP_VALUE"), 0, false));
                    excludedComputers.put((Long)managedComputerRow.get("RESOURCE_ID"),(String)managedComputerRow.get("FULL_NAME"));
                }
            }
        }
        return excludedComputers;
    }

}
