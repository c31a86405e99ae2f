package com.me.dc.inventory.api.v1.service;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.CustomGroupingHandler;
import com.adventnet.sym.server.inventory.InvDBUtil;
import com.adventnet.sym.server.inventory.InvProhibitedSWReqUtil;
import com.adventnet.sym.server.inventory.InvSWUtils;
import com.adventnet.sym.server.inventory.InvUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.inventory.api.authorization.CGFeatureLevelSetting;
import com.me.dc.inventory.api.authorization.CGScopeValidator;
import com.me.dc.inventory.core.InventoryUtil;
import com.me.dc.inventory.factory.InvSoftwareInterface;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.logger.SyMLogger;
import com.me.devicemanagement.framework.server.logger.seconelinelogger.SecurityOneLineLogger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import javax.ws.rs.core.Response;
import org.json.simple.JSONObject;

public class InvSoftwareService implements InvSoftwareInterface {

    Logger logger = Logger.getLogger("InvSoftwareService");
    private static String sourceClass = InvSoftwareService.class.getName();


    /**
     * Reassigns software to a category and optionally renames it. The rename runs even when no
     * software IDs are sent, but the returned status then still says IDs were not provided. Any
     * exception inside the try ends as status "failure" and is not rethrown.
     */
    @Override
    public Hashtable assignCategory(Long categoryID, Map postData, Long customerID, Long loginID) throws DCAPIException {
        Hashtable output = new Hashtable();
        JSONObject logData = new JSONObject();
        logData.put("Customer_ID", customerID);
        logData.put("Category_ID", categoryID);
        // Status is fixed before any work is done. Only the catch below changes it.
        String status = categoryID == null ? "Category ID Not Provided" : !postData.containsKey("softwareIDs") ? "Software IDs not provided to perform operation" : "success";

        try {
            if(categoryID != null) {
                if (postData.containsKey("softwareIDs")) {
                    List softwareList = (ArrayList) postData.get("softwareIDs");
                    logData.put("Software_ID", softwareList);
                    // A failed scope check stops before any category row is written.
                    boolean isSoftwaresManaged = InvSWUtils.getInstance().checkIfSoftwaresManaged(softwareList, loginID);
                    if (!isSoftwaresManaged) {
                        throw new DCAPIException(Response.Status.BAD_REQUEST, DCAPIErrorCodes.USER_AUTH_FAILED, "Softwares are not under Scope of the User", new String[0]);
                    }
                    assignSWToCategory(softwareList, categoryID);
                }
                if (postData.containsKey("categoryName")) {
                    // Trims and collapses runs of spaces, so "  Dev   Tools " becomes "Dev Tools".
                    String categoryName = postData.get("categoryName").toString().trim().replaceAll(" +", " ");
                    DataObject dataObject = DataAccess.get("InvSWCategory",
                            new Criteria(Column.getColumn("InvSWCategory", "SW_CATEGORY_ID"), categoryID, 0));
                    // An unknown category ID leaves nothing to rename and is not reported as an
                    // error.
                    if(!dataObject.isEmpty() && categoryName != null){
                        Row row = dataObject.getRow("InvSWCategory");
                        row.set("SW_CATEGORY_NAME",categoryName);
                        dataObject.updateRow(row);
                        DataAccess.update(dataObject);
                    }
                }
            }
        } catch (Exception ex) {
            status = "failure";
            SyMLogger.error(logger,sourceClass,"assignCategory","Exception occurred while assigning the category to the given softwares.",ex);
        }

        // This runs whatever the outcome, so the pending category message is closed for
        // Inventory_Read users even after a failure.
        InventoryUtil inventoryUtil = new InventoryUtil();
        inventoryUtil.closeMessagesForUsers(DMUserHandler.getLoginIDsForAAARoleName("Inventory_Read"), (ArrayList) inventoryUtil.getMessageDetails().get("ADD_SOFTWARE_CATEGORY"), customerID);


        output.put("status",status);

        // The security log always gets the final status, including "failure".
        logData.put("status", status);
        SecurityOneLineLogger.log("Inventory", "Category_Changes", logData, Level.INFO);

        return output;
    }

    /**
     * Points each listed software at categoryId, updating its relation row or adding one. A null
     * or empty list only logs a warning. Each ID's string form must parse as a long; anything else
     * throws NumberFormatException, which is logged and rethrown.
     */
    public void assignSWToCategory(List<Long> lisSoftwareIDs,Long categoryId) throws DataAccessException {
        String sourceMethod = "assignSWToCategory";
        try
        {
            if (lisSoftwareIDs == null || lisSoftwareIDs.size() <= 0)
            {
                SyMLogger.warning(logger, sourceClass,sourceMethod, "Cannot set software category. Software list is empty.");
                return ;
            }

            // One read loads the existing relation rows for all listed IDs, so the loop below
            // decides per ID in memory between update and insert.
            Criteria criteria = new Criteria(Column.getColumn("InvSWCategoryRel", "SOFTWARE_ID"), lisSoftwareIDs.toArray(), 8);
            DataObject dobj = SyMUtil.getPersistence().get("InvSWCategoryRel", criteria);
            Criteria cri;
            for(Object swID: lisSoftwareIDs){
                cri = new Criteria(Column.getColumn("InvSWCategoryRel", "SOFTWARE_ID"), Long.parseLong(String.valueOf(swID)), 0);
                Row row = dobj.getRow("InvSWCategoryRel", cri);
                if (row != null) {//Update the Category Details
                    row.set("SW_CATEGORY_ID", categoryId);
                    dobj.updateRow(row);
                } else {  //Category Details needs to be added to InvSWCategoryRel
                    row = new Row("InvSWCategoryRel");
                    row.set("SOFTWARE_ID", Long.parseLong(String.valueOf(swID)));
                    row.set("SW_CATEGORY_ID", categoryId);
                    dobj.addRow(row);
                }

            }
            // The updates and inserts collected above are written in a single call.
            SyMUtil.getPersistenceLite().update(dobj);

        } catch (DataAccessException ex)
        {
            logger.log(Level.SEVERE, "Caught exception while changing the software category : ", ex);
            throw ex;
        } catch (Exception ex)
        {
            logger.log(Level.SEVERE, "Caught exception while changing the software category : ", ex);
            throw ex;
        }
    }

    @Override
    public Hashtable addComment(Long softwareID, String comment) throws DCAPIException {
        Hashtable output = new Hashtable();
        // A missing ID is reported ahead of a missing comment. An empty comment string counts as
        // provided and is saved.
        String status = softwareID == null ? "Software ID Not Provided" : comment == null ? "No comment provided to update the software" : "success";
        try{
            if(softwareID != null && comment != null){
                InvSWUtils.getInstance().updateSwComments(softwareID,comment);
            }
        }
        catch (Exception ex){
            status = "failure";
            SyMLogger.error(logger,sourceClass,"addComment","Exception occurred while adding comment to the given software.",ex);

        }
        output.put("status",status);
        return output;
    }

    /**
     * Maps category ID to display name for one customer. Names pass through I18N.getMsg, so a
     * stored name may be a message key. On error the table is returned as far as it was filled,
     * possibly empty.
     */
    @Override
    public Hashtable listAllCategories(Long customerID) throws DCAPIException {
        Hashtable hashtable = new Hashtable();

        try {
            Criteria criteria = new Criteria(Column.getColumn("InvSWCategory", "CUSTOMER_ID"),
                    customerID, 0);
            DataObject dataObject = DataAccess.get("InvSWCategory", criteria);
            Iterator<Row> iterator = dataObject.getRows("InvSWCategory");

            while (iterator.hasNext()) {
                Row row = iterator.next();
                hashtable.put(row.get("SW_CATEGORY_ID"), I18N.getMsg(row.get("SW_CATEGORY_NAME").toString(), new Object[0]));
            }
        } catch (Exception ex) {
            SyMLogger.error(logger, sourceClass, "listAllCategories", "Exception occurred while fetching the list of all the software categories", ex);
        }

        return hashtable;
    }

    /**
     * Reports whether a category with this name exists. The lookup has no customer filter. On
     * exception the table comes back without the SWCategoryExists key, so callers must handle its
     * absence.
     */
    @Override
    public Hashtable checkSWCategoryExists(Long categoryID, String categoryName) throws DCAPIException {

        Hashtable hashtable = new Hashtable();


        try{
            Column categoryNameCol = Column.getColumn("InvSWCategory", "SW_CATEGORY_NAME");

            Criteria categoryNamecriteria = new Criteria(categoryNameCol, categoryName, 0, false);
            Column categoryIDCol = Column.getColumn("InvSWCategory", "SW_CATEGORY_ID");
            if(categoryID != null)
                categoryNamecriteria = categoryNamecriteria.and(new Criteria(categoryIDCol, categoryID, 1));

            DataObject dataObject = DataAccess.get("InvSWCategory", categoryNamecriteria);
            if(dataObject.isEmpty()){
                hashtable.put("SWCategoryExists",false);
            }else {
                hashtable.put("SWCategoryExists",true);
            }
        }catch (Exception ex){
            SyMLogger.error(logger,sourceClass,"swCategoryExists","Exception while checking if given software category name already exists",ex);
        }


        return hashtable;
    }

    @Override
    public List<Hashtable> getSoftwareList(String softwareName, Long technicianID, Integer offset, Integer limit) throws DCAPIException {
        // Defaults are an empty name, offset -1 (no paging) and a page of 30. A null result
        // becomes an empty list, so callers never get null.
        softwareName =  softwareName == null ? "" : softwareName;
        offset = offset == null ? -1 : offset;
        limit = limit == null ? 30 : limit;

        List softwareList = InvSWUtils.getInstance().getAllAllowedSoftware(softwareName,new long[]{-1l},1,technicianID,offset,limit);
        if(softwareList==null){
            softwareList = new ArrayList();
        }
        return softwareList;
    }

    /**
     * Unlike assignCategory, there is no catch here, so failures from the helpers reach the
     * caller.
     */
    @Override
    public Hashtable updateProhibitedSoftwareStatus(Long customerID, Map postData, int accessType, Long loginID) throws DCAPIException {
        Hashtable hashtable = new Hashtable();
        String message = "success";
        JSONObject logData = new JSONObject();
        logData.put("Customer_ID", customerID);
        if (postData.containsKey("softwareIDs")) {
            List listOfSWToProhibit = (ArrayList) postData.get("softwareIDs");
            logData.put("Prohibited_SW_IDs", listOfSWToProhibit);
            logData.put("SW_Access_Type", accessType);
            boolean isSoftwaresManaged = InvSWUtils.getInstance().checkIfSoftwaresManaged(listOfSWToProhibit, loginID);
            // The security log is written here because the throw skips the log at the end of the
            // method.
            if (!isSoftwaresManaged) {
                logData.put(DCAPIErrorCodes.RESOURCE_NOT_IN_SCOPE, "Softwares are not under Scope of the User");
                SecurityOneLineLogger.log("Inventory", "Prohibited_SW_Changes", logData, Level.INFO);
                throw new DCAPIException(Response.Status.BAD_REQUEST, DCAPIErrorCodes.USER_AUTH_FAILED, "Softwares are not under Scope of the User", new String[0]);
            }
            InvSWUtils.getInstance().changeSWAccessType( listOfSWToProhibit, accessType);
            List<Long> techIds = InvDBUtil.getTechniciansMappedToSoftware(listOfSWToProhibit);
            // The overall summary flag is cleared on every change. Per-technician flags are
            // cleared only when technicians map to this software.
            InvDBUtil.updateInvParameter("COMPLETE_SUMMARY_UPTODATE", "false");
            if (techIds != null && techIds.size() > 0) {
                InvDBUtil.updateCompleteSummaryForTechnicians(techIds, customerID, "false");
                logData.put("Tech_IDs", techIds);
            }
            // Access type 1 also removes filters and user requests for these software. Other types
            // leave them in place.
            if (accessType == 1) {    //on making this as prohibited requests/filters for this sw shud be deleted.
                ArrayList<Long> softwareIDs = new ArrayList<>();
                // IDs are normalized to Long because the posted list may hold other numeric types
                // or strings.
                softwareIDs = (ArrayList) listOfSWToProhibit.stream().map(element -> Long.parseLong(element.toString())).collect(Collectors.toList());
                InvSWUtils.getInstance().deleteFilters((Long[]) softwareIDs.toArray(new Long[softwareIDs.size()]));
                InvSWUtils.getInstance().deleteRequestsFromUsers(null, (Long[]) softwareIDs.toArray(new Long[softwareIDs.size()]), customerID);
            }
            // Regenerated after the status change and any deletions so that it reflects them.
            InvProhibitedSWReqUtil.regenerateXML(customerID);
            String remarks = InvSWUtils.getInstance().appendRemarksForProhibitedStatus((long) accessType, listOfSWToProhibit);
            InvUtil.addEventLog(1111, customerID,remarks,null);
        } else {
            message = "Software IDs not provided to change access type.";
        }
        // This also runs when no IDs were posted.
        InventoryUtil inventoryUtil = new InventoryUtil();
        inventoryUtil.closeMessagesForUsers(DMUserHandler.getLoginIDsForAAARoleName("Inventory_Read"), (ArrayList) inventoryUtil.getMessageDetails().get("CONFIGURE_PROHIBITED_SOFTWARE"), customerID);

        hashtable.put("status",message);

        logData.put("status", message);
        SecurityOneLineLogger.log("Inventory", "Prohibited_SW_Changes", logData, Level.INFO);
        return hashtable;
    }

    /**
     * Any exclusionType other than "customGroup" (in any case) lists computers. A null
     * exclusionType, like any other error here, surfaces as an internal-error DCAPIException.
     */
    @Override
    public List getExclusions(Long softwareID, String exclusionType, Long domainID, Long customerID,Long loginID, String searchString, Integer offset, Integer limit) throws DCAPIException {
        searchString = searchString == null ? "" : searchString;
        offset = offset == null ? -1 : offset;
        limit = limit == null ? 30 : limit;
        try {
            String domainName = InvDBUtil.getDomainName(domainID);
            if(exclusionType.equalsIgnoreCase("customGroup")) {
                return getCustomGroupsForExclusions(softwareID, domainID, customerID, searchString, offset, limit);
            }else{
                return getComputersForExclusions(softwareID, domainName, customerID, loginID, searchString, offset, limit);
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception occurred while exclusions for prohibited software.", ex);
            throw new DCAPIException(DCAPIErrorCodes.INSUFFICIENT_DATA,"dc.mdm.db.agent.location.error_msg.internal_error", new String[0]);
        }
    }


    private List getCustomGroupsForExclusions(Long softwareID, Long domainID, Long customerID, String searchString, Integer offset, Integer limit) throws DataAccessException {
        Hashtable<Long,String> exclusionIdVsName = new Hashtable<>();

        if(softwareID != null) {
            Hashtable<Long, String> softwareExclusions = getExcludedCGMap(customerID, softwareID);
            exclusionIdVsName.putAll(softwareExclusions);
        }
        // These are added after the software-specific entries, so for a shared ID the global name
        // wins.
        Hashtable<Long, String> globalExclusions = getExcludedCGMap(customerID, null);
        exclusionIdVsName.putAll(globalExclusions);
        return getCGForUser(domainID, exclusionIdVsName, searchString, offset, limit);
    }

    /*
     * This method returns a list of CG
     */

    public List getCGForUser(Long domainID, Hashtable addedFiltersList, String searchString, Integer offset, Integer limit) {
        // A null or empty group list yields a new empty list.
        List customGroupsList = getGroupsInList(domainID, searchString, offset, limit);
        if (customGroupsList == null || customGroupsList.isEmpty()) {
            return new ArrayList();
        }
        else {
            List cgList = sortCustomGroupList(domainID, customGroupsList, addedFiltersList);
            return cgList;
        }
    }

    /**
     * Loads groups sorted by name, limited to the caller's write scope for prohibited-software
     * groups. Any error is logged and an empty list is returned.
     */
    public List getGroupsInList(Long domainID, String searchString, Integer offset, Integer limit) {
        List groupList = new ArrayList();
        try {
            Criteria criteria = new Criteria(Column.getColumn("Resource", "RESOURCE_TYPE"), new Integer(101),0);
            criteria = criteria.and(new Criteria(Column.getColumn("MultiDomainCGMetaData", "CG_STATUS"), Integer.valueOf(1), 0));

            if(domainID != null)
                criteria = criteria.and(new Criteria(Column.getColumn("MultiDomainCGMetaData", "DOMAIN_NETBIOS_ID"),domainID, 0));

            SelectQuery sq = new SelectQueryImpl(Table.getTable("Resource"));
            sq.addJoin(new Join("Resource", "CustomGroup", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));
            sq.addJoin(new Join("CustomGroup", "MultiDomainCGMetaData", new String[]{"RESOURCE_ID"}, new String[]{"GROUP_RESOURCE_ID"}, 2));
            ArrayList colList = new ArrayList();
            colList.add(Column.getColumn("Resource","RESOURCE_ID"));
            colList.add(Column.getColumn("MultiDomainCGMetaData", "DOMAIN_NETBIOS_ID"));
            colList.add(Column.getColumn("Resource", "RESOURCE_TYPE"));
            colList.add(Column.getColumn("Resource", "NAME"));
            colList.add(Column.getColumn("CustomGroup", "GROUP_TYPE"));
            colList.add(Column.getColumn("CustomGroup", "GROUP_CATEGORY"));
            sq.addSelectColumns(colList);
            SortColumn sortCol = new SortColumn("Resource", "NAME", true);
            sq.addSortColumn(sortCol);

            // A null search string adds no name filter. getExclusions always passes at least "".
            if (searchString != null) {
                criteria = criteria.and(new Criteria(Column.getColumn("Resource", "NAME"), searchString, 12, Boolean.valueOf(false).booleanValue()));
            }
            // -1 means no paging. A null offset fails unboxing here and ends in the catch, which
            // returns an empty list.
            if(offset != -1){
                sq.setRange(new Range(offset, limit));
            }
            sq.setCriteria(criteria);


            // The customer comes from the current request context, not from a parameter.
            Long customerID = Optional.of(CustomerInfoUtil.getInstance().getCustomerId())
                    .orElseThrow(() -> new IllegalArgumentException("All cx handling not required for this API"));
            CGFeatureLevelSetting cgFeatureLevelSetting = InvUtil.getProhibitSoftwareCGSetting(customerID).provideWriteConfiguration();
            CGScopeValidator.appendCGCriteria(sq, customerID, true, false, cgFeatureLevelSetting);

            logger.log(Level.FINE, " getGroupsInList Criteria : "+ criteria);
            groupList = CustomGroupingHandler.setCGroupDetails(sq);
            logger.log(Level.FINE, "List obtained from db : "+ groupList);
        }
        catch (Exception e) {
            logger.log(Level.WARNING, "Exception occoured in getGroupsInList....", e);
        }
        return groupList;
    }

    /**
     * Drops groups whose name is already among the exclusions and keeps only the first group for
     * each name. Hashtable.contains checks values, so the match is by name, not ID. Paging
     * happened in the query, so a page of 30 with 5 excluded names returns only 25 entries.
     */
    public List sortCustomGroupList(Long domainID, List customGroupList, Hashtable addedFiltersList) {
        List sortedCustomGroupList = new ArrayList();
        List addedList = new ArrayList();
        for (Object cg: customGroupList) {
            Properties ht = (Properties) cg;
            Hashtable cgHash = new Hashtable();
            if (!addedFiltersList.contains(ht.get("name").toString()) && !addedList.contains(ht.get("name").toString())) {
                addedList.add(ht.get("name").toString());
                cgHash.put("customGroupID", ht.get("objectGUID").toString());
                cgHash.put("customGroupName", ht.get("name"));
                cgHash.put("domainID", domainID);
                sortedCustomGroupList.add(cgHash);
            }
        }
        // Sorted again, case-insensitively, because the query sorted by the raw name.
        sortFilterList(sortedCustomGroupList, "customGroupName");
        return sortedCustomGroupList;
    }

    /**
     * Sorts case-insensitively on hashMapKey. A missing or null value throws NullPointerException.
     * Collections.sort is stable, so equal names keep their order.
     */
    public void sortFilterList(List filterList, final String hashMapKey ){
        Collections.sort(filterList, new Comparator<Hashtable<String, String>>() {
            @Override
            public int compare(Hashtable<String, String> m1, Hashtable<String, String> m2) {
                return m1.get(hashMapKey).toLowerCase().compareTo(m2.get(hashMapKey).toLowerCase());
            }
        });
    }

}
