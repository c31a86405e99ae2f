/*
 * Narrows the announcement list view to one customer's active announcement collections, and adds
 * this user's scope and the request filters, before the parent view action runs the query.
 * setCriteria first ANDs the customer and collection-state terms. For technicians mapped to remote
 * offices or custom groups, it then limits the result to an IN list of collection IDs. That list
 * comes from one of the two scope helpers and is widened by getCollectionIDForCreated. Status,
 * category and custom-group parameters each add another AND term. Each helper catches its own
 * exceptions and returns the list it holds at that point.
 */
package com.adventnet.sym.webclient.tools;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.sym.server.authentication.SoMUserHandler;
import com.adventnet.sym.server.swpackage.SWPkgAutoUpdateHandler;
import com.adventnet.sym.server.util.DBUtil;
import com.adventnet.sym.webclient.common.DCViewRetrieverAction;
import com.adventnet.sym.webclient.configurations.views.ViewConfigTableRetrieverAction;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.devicemanagement.framework.webclient.common.SYMClientUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class AnnouncementController extends DCViewRetrieverAction {
            private Logger logger = Logger.getLogger(AnnouncementController.class.getName());

    @Override
    public String processPreRendering(ViewContext viewCtx, HttpServletRequest request, HttpServletResponse response, String viewUrl) throws Exception {
        // Only this view gets the isSAS request attribute. Every view still goes through the
        // parent pre-rendering.
        if(viewCtx.getUniqueId().equals("AnnouncementStatusView")) {
            boolean isSAS=CustomerInfoUtil.isSAS();
            viewCtx.getRequest().setAttribute("isSAS",isSAS);
        }
        return super.processPreRendering(viewCtx, request, response, viewUrl);
    }
    @Override
    public void setCriteria(SelectQuery selectQuery, ViewContext viewCtx) {
        // Declared outside the try so the warning in the catch can still log it, as null if the
        // lookup failed.
        Long customerId=null;
        try {
            customerId=CustomerInfoUtil.getInstance().getCustomerId();
            String status = viewCtx.getRequest().getParameter("status");
            String category = viewCtx.getRequest().getParameter("category");
            HttpServletRequest request = viewCtx.getRequest();
            logger.log(Level.INFO, "Showing AnnouncementSummary page.. CustomerID-> {0} && status --> {1}", new Object[]{customerId,status});
            // These two base terms apply to every user: rows for the current customer only, and
            // only collections whose COLLECTION_STATE is 0.
            Criteria crit=new Criteria(Column.getColumn("CollnToCustomerRel", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL);
            crit = crit.and(new Criteria(Column.getColumn("Collection", "COLLECTION_STATE"), 0, QueryConstants.EQUAL));
            // The login ID is used for the mapping checks below. The user ID is used for the
            // collection lookups and DC_USER_ID matches.
            Long loginID = SYMClientUtil.getLoginId(request);
            Long userID = ApiFactoryProvider.getAuthUtilAccessAPI().getUserID();
            boolean isTechMapWithCG = SoMUserHandler.isUserMappedWithCustomGroup(loginID);
            boolean isTechMapWithRO = SoMUserHandler.isUserMappedWithRO(loginID);
            // A user mapped to remote offices takes this branch even if also mapped to a custom
            // group. A user mapped to neither gets no COLLECTION_ID restriction at all.
            if(isTechMapWithRO)
            {
                ArrayList collectionIDsForROScopeView = getCollectionIDsForROScope(userID);
                // The scoped IDs are passed in and extended in place with the user's own
                // collections. The IN term therefore covers both, with no duplicates.
                collectionIDsForROScopeView= getCollectionIDForCreated(userID, collectionIDsForROScopeView);
                crit = crit.and(new Criteria(Column.getColumn("Collection", "COLLECTION_ID"), collectionIDsForROScopeView.toArray(), QueryConstants.IN));

            }
            else if(isTechMapWithCG)
            {
                // Same pattern as the remote office branch. The local variable keeps the RO name,
                // but it holds custom-group-scoped IDs here.
                ArrayList collectionIDsForROScopeView = getCollectionIDsForCGScope(userID,loginID);
                collectionIDsForROScopeView= getCollectionIDForCreated(userID, collectionIDsForROScopeView);
                crit = crit.and(new Criteria(Column.getColumn("Collection", "COLLECTION_ID"), collectionIDsForROScopeView.toArray(), QueryConstants.IN));

            }

            if(status != null && !status.equals("")){
                // This divides the current time by 1000 before comparing it with START_TIME and
                // END_TIME, so 1700000000123 becomes 1700000000.
                long currentTime = SyMUtil.getCurrentTime()/1000;
                // Status 3 matches an END_TIME at or before now, leaving out the -1 value. With
                // now = 1000, END_TIME 1000 matches here, but the same row does not match status
                // 2, which needs END_TIME > now.
                if(status.equalsIgnoreCase("3"))
                {
                        crit = crit.and(new Criteria(Column.getColumn("AnnouncementToolConfig", "END_TIME"), currentTime, QueryConstants.LESS_EQUAL));
                        crit = crit.and(new Criteria(Column.getColumn("AnnouncementToolConfig", "END_TIME"), -1L, QueryConstants.NOT_EQUAL));
                }
                else if(status.equalsIgnoreCase("4"))
                {
                        // The OR is built first and added as one AND term. An END_TIME of -1
                        // therefore counts the same as an end time still ahead. Only rows with
                        // ANNOUNCEMENT_ACTION 2 qualify.
                        crit = crit.and(new Criteria(Column.getColumn("AnnouncementToolConfig", "END_TIME"), currentTime, QueryConstants.GREATER_EQUAL).or(new Criteria(Column.getColumn("AnnouncementToolConfig", "END_TIME"), -1L, QueryConstants.EQUAL)));
                        crit = crit.and(new Criteria(Column.getColumn("AnnouncementToolConfig", "ANNOUNCEMENT_ACTION"), 2, QueryConstants.EQUAL));

                }
                else if(status.equalsIgnoreCase("1"))
                {
                        // Status 1 needs a START_TIME strictly after now and excludes
                        // ANNOUNCEMENT_ACTION 2. Status values other than 1 to 4 add no term.
                        crit = crit.and(new Criteria(Column.getColumn("AnnouncementToolConfig", "START_TIME"), (currentTime), QueryConstants.GREATER_THAN));
                        crit = crit.and(new Criteria(Column.getColumn("AnnouncementToolConfig", "ANNOUNCEMENT_ACTION"), 2, QueryConstants.NOT_EQUAL));

                }
                else if(status.equalsIgnoreCase("2"))
                {
                        // Status 2 needs START_TIME <= now and END_TIME > now or -1. With now =
                        // 1000, start 900 and end -1 match, and start 1000 also matches.
                        crit = crit.and(new Criteria(Column.getColumn("AnnouncementToolConfig", "START_TIME"), (currentTime), QueryConstants.LESS_EQUAL));
                        crit = crit.and(new Criteria(Column.getColumn("AnnouncementToolConfig", "ANNOUNCEMENT_ACTION"), 2, QueryConstants.NOT_EQUAL));
                        crit = crit.and(new Criteria(Column.getColumn("AnnouncementToolConfig", "END_TIME"), (currentTime), QueryConstants.GREATER_THAN).or(new Criteria(Column.getColumn("AnnouncementToolConfig", "END_TIME"), -1L, QueryConstants.EQUAL)));

                }

            }

            // Only category "1" or "2" filters, and it compares COLLECTION_TYPE as a string. Any
            // other value leaves the category open.
            if(category != null && !category.equals("")){
                if(category.equalsIgnoreCase("1"))
                {
                    crit = crit.and(new Criteria(Column.getColumn("Collection", "COLLECTION_TYPE"), "1", QueryConstants.EQUAL));
                }
                else if(category.equalsIgnoreCase("2"))
                {
                    crit = crit.and(new Criteria(Column.getColumn("Collection", "COLLECTION_TYPE"), "2", QueryConstants.EQUAL));

                }
            }
            // This applies only to the custom-group report view. Distinct rows are requested, and
            // the custom group's name is matched with LIKE against FILTER_COMP_VALUE, with no
            // wildcards added here.
            if(viewCtx.getUniqueId().equals("AnnouncementStatusCGReportView")) {
                selectQuery.setDistinct(true);
                String customGroupIDStr = viewCtx.getRequest().getParameter("customGroupId");
                if (customGroupIDStr != null && !customGroupIDStr.isEmpty()) {
                    Criteria customGroupCriteria = new Criteria(Column.getColumn("FilterComponentExpr", "FILTER_COMP_VALUE"), SWPkgAutoUpdateHandler.getInstance().getCustomGroupNameByCGId(Long.valueOf(customGroupIDStr)), QueryConstants.LIKE);
                    crit = crit.and(customGroupCriteria);
                }
            }
            // Any exception above, including a non-numeric customGroupId, skips this call; the
            // handler then sets a criteria matching no collection, and super.setCriteria still runs.
            selectQuery.setCriteria(crit);
        }
        catch (Exception ex) {
            logger.log(Level.WARNING, "Exception occured while setting criteria AnnouncementSummary page CustomerId-->" + customerId, ex);
            selectQuery.setCriteria(new Criteria(Column.getColumn("Collection", "COLLECTION_ID"), null, QueryConstants.EQUAL));
        }
        super.setCriteria(selectQuery, viewCtx);
    }

    /**
     * Returns the IDs of collections mapped to this user whose filter is tied to a remote office
     * that has a UserRemoteOfficeMapping row. The collection must also be joined to ConfigData
     * with CONFIG_ID 251. The method returns an empty list when nothing matches or a query fails.
     */
    public ArrayList getCollectionIDsForROScope(Long userID)
    {
        ArrayList arrList = new ArrayList();
        try{

        SelectQuery query = new SelectQueryImpl(new Table("FilterToRemoteOfficeMap"));
        // The LEFT JOIN keeps filters whose branch office has no mapping row. The second query
        // below then uses that to find them.
        query.addJoin(new Join("FilterToRemoteOfficeMap","UserRemoteOfficeMapping",new String[]{"BRANCH_OFFICE_ID"},new String[]{"BRANCH_OFFICE_ID"},Join.LEFT_JOIN));
        query.addJoin(new Join("FilterToRemoteOfficeMap", "FilterToCollection", new String[]{"FILTER_ID"}, new String[]{"FILTER_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("FilterToCollection","Collection", new String[]{"COLLECTION_ID"},new String[]{"COLLECTION_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("Collection", "DCUsersCollectionMapping", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("Collection","CfgDataToCollection", new String[]{"COLLECTION_ID"},new String[]{"COLLECTION_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("CfgDataToCollection","ConfigData", new String[]{"CONFIG_DATA_ID"},new String[]{"CONFIG_DATA_ID"}, Join.INNER_JOIN));
        Criteria criteria = new Criteria(new Column("ConfigData","CONFIG_ID"),251,QueryConstants.EQUAL );
        Criteria userCrit = new Criteria(Column.getColumn("DCUsersCollectionMapping", "DC_USER_ID"), userID, QueryConstants.EQUAL);
        criteria = criteria.and(userCrit);
        query.setCriteria(criteria);
        query.addSelectColumn(Column.getColumn("Collection", "COLLECTION_ID", "COLLECTION_ID"));
        DataObject dobj = SyMUtil.getPersistence().get(query);
        // The second run reuses the same query with an added null-mapping term. It yields the
        // collections whose filter has an unmapped branch office.
        if(!dobj.isEmpty()){
            List  allCollectionIDs=DBUtil.getColumnValuesAsList(dobj.getRows("Collection"), "COLLECTION_ID");
            Criteria removedScopeCriteria=new Criteria(Column.getColumn("UserRemoteOfficeMapping", "BRANCH_OFFICE_ID", "BRANCH_OFFICE_ID"), null, QueryConstants.EQUAL);
            query.setCriteria(criteria.and(removedScopeCriteria));
            dobj = SyMUtil.getPersistence().get(query);
            List unScopeCollectionIDs=DBUtil.getColumnValuesAsList(dobj.getRows("Collection"), "COLLECTION_ID");
            // removeAll drops every occurrence, so a collection reached through both a mapped and
            // an unmapped filter is removed. For example, [5, 7, 7, 9] minus [7] gives [5, 9].
            allCollectionIDs.removeAll(unScopeCollectionIDs);
            arrList= (ArrayList) allCollectionIDs;
        }
        }
        catch(Exception e)
        {
            logger.log(Level.WARNING,"Exception occured while getting collectionId for scope view ...  ", e);
        }
        return arrList;
    }
    /**
     * Works like getCollectionIDsForROScope, using custom group mappings in place of remote
     * offices. It also requires COLLECTION_STATE 0 and removes IDs reported for deleted custom
     * groups. It returns an empty list on no match or failure.
     */
    public ArrayList getCollectionIDsForCGScope(Long userID, Long loginID)
    {
        ArrayList arrList = new ArrayList();
        try{

        SelectQuery query = new SelectQueryImpl(new Table("FilterToCustomGroupMap"));
        // The LEFT JOIN on GROUP_RESOURCE_ID lets the second query pick out filters tied to groups
        // with no UserCustomGroupMapping row.
        query.addJoin(new Join("FilterToCustomGroupMap","UserCustomGroupMapping",new String[]{"GROUP_RESOURCE_ID"},new String[]{"GROUP_RESOURCE_ID"},Join.LEFT_JOIN));
        query.addJoin(new Join("FilterToCustomGroupMap", "FilterToCollection", new String[]{"FILTER_ID"}, new String[]{"FILTER_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("FilterToCollection","Collection", new String[]{"COLLECTION_ID"},new String[]{"COLLECTION_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("Collection","DCUsersCollectionMapping",new String[]{"COLLECTION_ID"},new String[]{"COLLECTION_ID"},Join.INNER_JOIN));
        query.addJoin(new Join("Collection","CfgDataToCollection", new String[]{"COLLECTION_ID"},new String[]{"COLLECTION_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("CfgDataToCollection","ConfigData", new String[]{"CONFIG_DATA_ID"},new String[]{"CONFIG_DATA_ID"}, Join.INNER_JOIN));
        Criteria criteria = new Criteria(new Column("ConfigData","CONFIG_ID"),251,QueryConstants.EQUAL );
        criteria = criteria.and(new Criteria(Column.getColumn("Collection", "COLLECTION_STATE"), 0, QueryConstants.EQUAL));
        Criteria userCrit = new Criteria(Column.getColumn("DCUsersCollectionMapping", "DC_USER_ID"), userID, QueryConstants.EQUAL);
        criteria = criteria.and(userCrit);
        query.setCriteria(criteria);
        query.addSelectColumn(Column.getColumn("Collection", "COLLECTION_ID", "COLLECTION_ID"));
        DataObject dobj = SyMUtil.getPersistence().get(query);
        if(!dobj.isEmpty()){
            List  allCollectionIDs=DBUtil.getColumnValuesAsList(dobj.getRows("Collection"), "COLLECTION_ID");
            Criteria removedScopeCriteria=new Criteria(Column.getColumn("UserCustomGroupMapping", "GROUP_RESOURCE_ID", "GROUP_RESOURCE_ID"), null, QueryConstants.EQUAL);
            query.setCriteria(criteria.and(removedScopeCriteria));
            dobj = SyMUtil.getPersistence().get(query);
            List unScopeCollectionIDs=DBUtil.getColumnValuesAsList(dobj.getRows("Collection"), "COLLECTION_ID");
            allCollectionIDs.removeAll(unScopeCollectionIDs);
            // A second, later subtraction takes out collections that
            // ViewConfigTableRetrieverAction reports for deleted custom groups of this user.
            ArrayList collectionIDsforDeletedCG = new ViewConfigTableRetrieverAction().getCollectionIDsforDeletedCG(userID);
            allCollectionIDs.removeAll(collectionIDsforDeletedCG);
            arrList= (ArrayList) allCollectionIDs;
        }
        }
        catch(Exception e)
        {
            logger.log(Level.WARNING,"Exception occured while getting collectionId for scope view ...  ", e);
        }
        return arrList;
    }

    /**
     * Appends to the given list, and returns that same list, each ID of a collection mapped to
     * this user with CONFIG_ID 251 and COLLECTION_STATE 0. Callers rely on the in-place change,
     * since the result replaces their variable.
     */
    public ArrayList getCollectionIDForCreated(Long userID,ArrayList arrList){
        try
        {
        SelectQuery query = new SelectQueryImpl(new Table("DCUsersCollectionMapping"));
        query.addJoin(new Join("DCUsersCollectionMapping","Collection", new String[]{"COLLECTION_ID"},new String[]{"COLLECTION_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("Collection","CfgDataToCollection", new String[]{"COLLECTION_ID"},new String[]{"COLLECTION_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("CfgDataToCollection","ConfigData", new String[]{"CONFIG_DATA_ID"},new String[]{"CONFIG_DATA_ID"}, Join.INNER_JOIN));
        Criteria criteria = new Criteria(new Column("ConfigData","CONFIG_ID"),251,QueryConstants.EQUAL );
        criteria = criteria.and(new Criteria(Column.getColumn("Collection", "COLLECTION_STATE"), 0, QueryConstants.EQUAL));
        Criteria userCrit = new Criteria(Column.getColumn("DCUsersCollectionMapping", "DC_USER_ID"), userID, QueryConstants.EQUAL);
        criteria = criteria.and(userCrit);
        query.setCriteria(criteria);
        query.addSelectColumn(Column.getColumn("Collection", "COLLECTION_ID", "COLLECTION_ID"));
        DataObject dobj = SyMUtil.getPersistence().get(query);
        if(!dobj.isEmpty()){
            List  allCollectionIDs=DBUtil.getColumnValuesAsList(dobj.getRows("Collection"), "COLLECTION_ID");
            // The contains check keeps the list free of repeats. For example, [5, 9] plus found
            // [9, 12] gives [5, 9, 12].
            for(Object collectionIDS:allCollectionIDs){
                if(!arrList.contains(collectionIDS)){
                    arrList.add(collectionIDS);
                }
            }
        }
        }
        catch(Exception e)
        {
            // On failure, the list is returned with whatever was appended before the exception, so
            // the caller still gets its scoped IDs.
            logger.log(Level.WARNING,"Exception occured while getting collectionId created user view ...  ", e);
        }
        return arrList;
    }
}
