/*
 * Builds and filters the database queries behind the USB policy report views, choosing what to do
 * by the view's unique id, compared case-insensitively. getSelectQuery extends the inherited query
 * for three views: it chains joins from ResourceUSBDeviceDetails through the config history tables
 * to SecureUSBConfig and Collection, and it joins a derived table from getSubQuery that supplies a
 * per-resource ConfigCount. setCriteria then adds filters for each view, taken from request
 * parameters and the user's scope, ANDs them onto any criteria already present and hands over to
 * the superclass. updateViewModel refuses the report views when the USB feature flag is off,
 * before any model is built.
 */
package com.adventnet.sym.webclient.usb;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.iam.security.IAMSecurityException;
import com.adventnet.sym.webclient.common.DCViewRetrieverAction;
import com.me.dc.core.featureflags.ConfigurationFeatureFlags;
import com.me.dc.server.factory.DCApiFactoryProvider;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.authentication.UserMgmtUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.webclient.common.SYMClientUtil;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

/**
 * Overrides three hooks of the inherited view retriever. Query shape, filtering and authorization
 * are each decided per view name.
 */
public class USBPolicyReportTRAction extends DCViewRetrieverAction {

	/**
	 * Shared by every instance; the criteria method logs the full generated SQL through it at INFO
	 * level.
	 */
	private static Logger logger = Logger.getLogger("USBReportLogger");


    /**
     * Compared with the statusFilter request parameter to decide whether the device filter
     * searches BLOCKED_LIST; UNBLOCKED selects UNBLOCKED_LIST instead.
     */
    private static final String BLOCKED = "0"; 
    private static final String UNBLOCKED = "1";
    /**
     * Compared with AppliedConfigHistory.STATUS, and the suspended value is excluded from
     * CollectionStatus.STATUS, both here and in the count subquery.
     */
    private static final int CONFIG_DATA_SUCCESS=6;
    private static final int CONFIG_DATA_SUSPENDED=5;
    
	@Override
	public SelectQuery getSelectQuery(Object customViewId, ViewContext viewCtx) throws Exception {
		// Starts from the inherited query, so for any view not named below it is returned
		// untouched.
		SelectQuery query = super.getSelectQuery(customViewId, viewCtx);
        String viewName = viewCtx.getUniqueId();
        HttpServletRequest request = viewCtx.getRequest();
        
		if (viewName.equalsIgnoreCase("ComputerUSBPolicyReportView") ||
        		viewName.equalsIgnoreCase("UserUSBPolicyReportView") ||
        		viewName.equalsIgnoreCase("UserListOfComputerView")) {
			SelectQuery subQry = getSubQuery();
			// The alias COUNTTABLE is the table name later used to read ConfigCount. The inner
			// join drops every resource the subquery has no row for, that is, resources with no
			// qualifying applied configuration.
			DerivedTable dtab = new DerivedTable("COUNTTABLE", subQry);
            Join qryJoin1 = new Join(Table.getTable("ResourceUSBDeviceDetails"), dtab, new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN);
            Join qryJoin2 = new Join("ResourceUSBDeviceDetails", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN);
            Join qryJoin3 = new Join("ResourceUSBDeviceDetails", "UpdatedConfigHistory", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN);
            Join qryJoin31 = new Join("UpdatedConfigHistory", "AppliedConfigHistory", new String[]{"HISTORY_ID"}, new String[]{"HISTORY_ID"}, Join.INNER_JOIN);
            // A left join, so resources that belong to no custom group still appear. The
            // customGroup filter in setCriteria relies on this table being present.
            Join qryJoin4 = new Join("Resource", "CustomGroupMemberRel", new String[]{"RESOURCE_ID"}, new String[]{"MEMBER_RESOURCE_ID"}, Join.LEFT_JOIN);
            query.addJoin(qryJoin1);
            query.addJoin(qryJoin2);
            query.addJoin(qryJoin3);
            query.addJoin(qryJoin31);
            query.addJoin(qryJoin4);
            // Only the computer view gets ManagedComputer here. The user-list branch below joins
            // ManagedComputer through the user mapping instead, so the two joins never meet in one
            // query.
            if(viewName.equalsIgnoreCase("ComputerUSBPolicyReportView")) {
                Join qryJoin5 = new Join("Resource", "ManagedComputer", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.LEFT_JOIN);
                query.addJoin(qryJoin5);
                query.addSelectColumn(Column.getColumn("ManagedComputer", "FRIENDLY_NAME", "ManagedComputer.FRIENDLY_NAME"));
            }
            // Each of these joins starts from a table already added above, continuing the chain
            // from AppliedConfigHistory to Collection, whose SHOW_IN_VIEW and COLLECTION_STATE
            // columns the criteria filter on.
            Join qryJoin7 = new Join("AppliedConfigHistory", "SecureUSBConfig", new String[]{"CONFIG_DATA_ID"}, new String[]{"CONFIG_DATA_ID"}, Join.INNER_JOIN);
            Join qryJoin8 = new Join("SecureUSBConfig", "CfgDataToCollection", new String[]{"CONFIG_DATA_ID"}, new String[]{"CONFIG_DATA_ID"}, Join.INNER_JOIN);
            Join qryJoin9 = new Join("CfgDataToCollection", "Collection", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, Join.INNER_JOIN);
            query.addJoin(qryJoin7);
            query.addJoin(qryJoin8);
            query.addJoin(qryJoin9);
            query.addSelectColumn(Column.getColumn("Resource", "RESOURCE_ID", "Resource.RESOURCE_ID"));
            Column resourceNameCol = Column.getColumn("Resource", "NAME", "Resource.NAME");
            query.addSelectColumn(resourceNameCol);
            if(viewName.equalsIgnoreCase("UserListOfComputerView"))
            {
            	// For this view the Resource row is the user: it is matched on USER_RESOURCE_ID,
            	// and the mapped computer's id and full name are selected.
            	Join qryJoin10 = new Join("Resource", "UserComputerMappingRel", new String[]{"RESOURCE_ID"}, new String[]{"USER_RESOURCE_ID"}, Join.INNER_JOIN);
                Join qryJoin11 = new Join("UserComputerMappingRel", "ManagedComputer", new String[]{"COMPUTER_RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN);
                query.addJoin(qryJoin10);
                query.addJoin(qryJoin11);
                query.addSelectColumn(Column.getColumn("ManagedComputer", "RESOURCE_ID", "ManagedComputer.RESOURCE_ID"));
                query.addSelectColumn(Column.getColumn("ManagedComputer", "FULL_NAME"));
                Column domainNameCol = Column.getColumn("Resource", "DOMAIN_NETBIOS_NAME");
                query.addSelectColumn(domainNameCol);
            }
            // Reads the count column by the alias set in getSubQuery, so renaming either one
            // breaks the other.
            query.addSelectColumn(Column.getColumn(dtab.getTableName(), "ConfigCount"));
            // The user-list view already added this domain column in its own branch, so only the
            // user report view adds it here.
            if(viewName.equalsIgnoreCase("UserUSBPolicyReportView"))
            {
                Column domainNameCol = Column.getColumn("Resource", "DOMAIN_NETBIOS_NAME");
                query.addSelectColumn(domainNameCol);
            }
            // Distinct is needed because the group-membership and history joins can give several
            // identical rows for one resource, for example one row per custom group it belongs to.
            query.setDistinct(true);
		}
		return query;
	}
	
	@Override
	public void setCriteria(SelectQuery selectQuery, ViewContext viewCtx) {
		logger.log(Level.FINE,"Entered into USBPolicyReportTRAction.setCriteria()");
		try{
        	Criteria finalCri = null;

    		HttpServletRequest request = viewCtx.getRequest();
            String viewUnique = viewCtx.getUniqueId();
			// Any criteria already on the query are kept, and each new filter is ANDed onto them.
			Criteria criteria = selectQuery.getCriteria();
            if(viewUnique.equalsIgnoreCase("ConfiguraionsListForResource"))
            {
            	String resourceId = request.getParameter("RESOURCE_ID");
            	if(resourceId!=null)
            	{
            		// The parameter is passed as a string, and the filter applies only when
            		// RESOURCE_ID is present in the request.
            		Criteria resoureCrit = new Criteria(Column.getColumn("AppliedConfigHistory", "RESOURCE_ID"), resourceId, QueryConstants.EQUAL);
                    Criteria statusCri = new Criteria(Column.getColumn("AppliedConfigHistory", "STATUS"),CONFIG_DATA_SUCCESS, QueryConstants.EQUAL);
                    Criteria statusSuspendedCri = new Criteria(Column.getColumn("CollectionStatus", "STATUS"),CONFIG_DATA_SUSPENDED, QueryConstants.NOT_EQUAL);
                    Criteria collectionStateCrii = new Criteria(Column.getColumn("Collection", "COLLECTION_STATE"), 0, QueryConstants.EQUAL);
            		if (criteria != null) {
                        criteria = criteria.and(resoureCrit.and(statusCri).and(statusSuspendedCri).and(collectionStateCrii));
                    }
                    else {
                        criteria = resoureCrit.and(statusCri).and(statusSuspendedCri).and(collectionStateCrii);
                    } 	
            	}
            	// added for rbac check
            	boolean allScope = DMUserHandler.isUserManagingAllComputers(DCApiFactoryProvider.getAuthUtilAccessAPI().getLoginID());
                // The scope restriction below applies only when the user does not manage all
                // computers and task sharing is off; it runs even if RESOURCE_ID was absent.
                boolean isTaskSharingEnabled=Boolean.parseBoolean(UserMgmtUtil.getUserMgmtParameter("ENABLE_TASK_SHARING"));
                if(!allScope && !isTaskSharingEnabled)
                {
                	// The inner join keeps only collections that have a mapping row. The user
                	// filter itself is added only when a user ID is returned.
                	Join qryJoin15 = new Join("Collection", "DCUsersCollectionMapping", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, Join.INNER_JOIN);
    				selectQuery.addJoin(qryJoin15);
    				Long userID = ApiFactoryProvider.getAuthUtilAccessAPI().getUserID();
    				if(userID != null) {
    					Criteria crit = new Criteria(Column.getColumn("DCUsersCollectionMapping", "DC_USER_ID"),userID,QueryConstants.EQUAL);
    					if (criteria != null) {
    				         criteria = criteria.and(crit);
    				    }
    				    else {
    				        criteria = crit;
    				    }
    				}
                }
            }
            if(viewUnique.equalsIgnoreCase("UserListOfComputerView"))
            {
            	// Narrows the user list to the users mapped to the computer named by
            	// compResourceId; with the parameter absent, the user list is not narrowed.
            	String resourceId = request.getParameter("compResourceId");
            	if(resourceId!=null)
            	{
            		Criteria resoureCrit = new Criteria(Column.getColumn("UserComputerMappingRel", "COMPUTER_RESOURCE_ID"), resourceId, QueryConstants.EQUAL); 
            		if (criteria != null) {
                        criteria = criteria.and(resoureCrit);
                    }
                    else {
                        criteria = resoureCrit;
                    } 	
            	}
            }
            if(viewUnique.equalsIgnoreCase("ComputerUSBPolicyReportView") || viewUnique.equalsIgnoreCase("UserUSBPolicyReportView"))
            {
            	// The report filters are gathered in finalCri and merged with the existing
            	// criteria only at the end of this branch.
            	finalCri = new Criteria(Column.getColumn("SecureUSBConfig", "IS_FOR_USB_REPORT"), true, QueryConstants.EQUAL);
                Criteria showInView = new Criteria(Column.getColumn("Collection", "SHOW_IN_VIEW"), true, QueryConstants.EQUAL);
                Criteria collnState = new Criteria(Column.getColumn("Collection", "COLLECTION_STATE"), 0, QueryConstants.EQUAL);
                finalCri = finalCri.and(showInView.and(collnState));
                if(viewUnique.equalsIgnoreCase("ComputerUSBPolicyReportView")) {
                    // The two report views differ here by the RESOURCE_TYPE they require: 1 for
                    // the computer view and 2 for the user view.
                    Criteria resoureTypeCrit = new Criteria(Column.getColumn("Resource", "RESOURCE_TYPE"), 1, QueryConstants.EQUAL);
                    finalCri = finalCri.and(resoureTypeCrit);
                }
                if(viewUnique.equalsIgnoreCase("UserUSBPolicyReportView")) {
                    Criteria resoureTypeCrit = new Criteria(Column.getColumn("Resource", "RESOURCE_TYPE"), 2, QueryConstants.EQUAL);
                    finalCri = finalCri.and(resoureTypeCrit);

                	boolean allScope = DMUserHandler.isUserManagingAllComputers(DCApiFactoryProvider.getAuthUtilAccessAPI().getLoginID());
                    boolean isTaskSharingEnabled=Boolean.parseBoolean(UserMgmtUtil.getUserMgmtParameter("ENABLE_TASK_SHARING"));
                	// In this branch the mapping join is added for every user, not just restricted
                	// ones, so rows whose collection has no mapping are dropped. Only the
                	// DC_USER_ID filter depends on scope and task sharing.
                	Join qryJoin15 = new Join("Collection", "DCUsersCollectionMapping", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, Join.INNER_JOIN);
    				selectQuery.addJoin(qryJoin15);
                    if(!allScope && !isTaskSharingEnabled)
                    {
        				Long userID = ApiFactoryProvider.getAuthUtilAccessAPI().getUserID();
        				if(userID != null) {
        					Criteria crit = new Criteria(Column.getColumn("DCUsersCollectionMapping", "DC_USER_ID"),userID,QueryConstants.EQUAL);
        					if (criteria != null) {
        				        criteria = criteria.and(crit);
        				    }
        				    else {
        				        criteria = crit;
        				    }
        				}
                    }
                }

                String domainName = request.getParameter("domain");
                // An absent or empty domain, or the value "All", means no domain filter.
                if(domainName != null && !domainName.equals("") && !domainName.equals("All")) {
                    finalCri = finalCri.and(new Criteria(Column.getColumn("Resource", "DOMAIN_NETBIOS_NAME"), domainName, QueryConstants.EQUAL));
                }
                String customGPId = request.getParameter("customGroup");
                // An absent or empty group id, or "-1", means no custom group filter.
                if(customGPId != null && !customGPId.equals("") && !customGPId.equals("-1")) {
                    finalCri = finalCri.and(new Criteria(Column.getColumn("CustomGroupMemberRel", "GROUP_RESOURCE_ID"), customGPId, QueryConstants.EQUAL));
                }

                String deviceType = request.getParameter("deviceFilter");
                String statusFilter = request.getParameter("statusFilter");
                // The device filter needs both parameters: for example, deviceFilter=x with
                // statusFilter=0 requires BLOCKED_LIST to contain x, and with 1 UNBLOCKED_LIST.
                // Any other status value adds nothing.
                if(deviceType != null && !"all".equals(deviceType))
                {
                	if(statusFilter != null && statusFilter.equalsIgnoreCase(BLOCKED))
                	{
                		finalCri = finalCri.and(new Criteria(Column.getColumn("ResourceUSBDeviceDetails", "BLOCKED_LIST"), deviceType, QueryConstants.CONTAINS));
                	}
                	else if(statusFilter != null && statusFilter.equalsIgnoreCase(UNBLOCKED))
                	{
                		finalCri = finalCri.and(new Criteria(Column.getColumn("ResourceUSBDeviceDetails", "UNBLOCKED_LIST"), deviceType, QueryConstants.CONTAINS));
                	}

                }

                if (criteria != null) {
                    criteria = criteria.and(finalCri);
                }
                else {
                    criteria = finalCri;
                }

            }
            // Set even when every branch was skipped, in which case the query keeps its original
            // criteria, possibly null.
            selectQuery.setCriteria(criteria);
            // Renders the finished query to SQL only for logging; getSelectSQL itself can throw,
            // which lands in the catch below.
            String querytest = RelationalAPI.getInstance().getSelectSQL(selectQuery);
            logger.log(Level.INFO,"Secure USB Configurations Details : Configurations list Query : "+querytest);
            logger.log(Level.FINE,"Finished Executing USBPolicyReportTRAction.setCriteria()");
        }catch (Exception ex) {
        	logger.log(Level.WARNING,"Exception occured while setting criteria for USBPolicyReportTRAction report  ",ex);
        }
		super.setCriteria(selectQuery, viewCtx);
	}
	
	// Counts the applied USB report configurations per resource.
	private SelectQuery getSubQuery() {
		// The subquery repeats the outer join chain but goes through CollectionStatus, which the
		// outer query does not join, so that suspended collections can be excluded from the count.
		SelectQuery subQry = new SelectQueryImpl(Table.getTable("ResourceUSBDeviceDetails"));
        Join collnToResJoin = new Join("ResourceUSBDeviceDetails", "UpdatedConfigHistory", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN);
        Join historyJoin = new Join("UpdatedConfigHistory", "AppliedConfigHistory", new String[]{"HISTORY_ID"}, new String[]{"HISTORY_ID"}, Join.INNER_JOIN);
        Join collnTocfgJoin = new Join("AppliedConfigHistory", "SecureUSBConfig", new String[]{"CONFIG_DATA_ID"}, new String[]{"CONFIG_DATA_ID"}, Join.INNER_JOIN);
        Join cfgTocfgdataJoin = new Join("SecureUSBConfig", "CfgDataToCollection", new String[]{"CONFIG_DATA_ID"}, new String[]{"CONFIG_DATA_ID"}, Join.INNER_JOIN);
        Join cfgdataTocollnstaJoin = new Join("CfgDataToCollection", "CollectionStatus", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, Join.INNER_JOIN);
        Join collnstaTocollnJoin = new Join("CollectionStatus", "Collection", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, Join.INNER_JOIN);
        subQry.addJoin(collnToResJoin);
        subQry.addJoin(historyJoin);
        subQry.addJoin(collnTocfgJoin);
        subQry.addJoin(cfgTocfgdataJoin);
        subQry.addJoin(cfgdataTocollnstaJoin);
        subQry.addJoin(collnstaTocollnJoin);
        
        subQry.addSelectColumn(Column.getColumn("ResourceUSBDeviceDetails", "RESOURCE_ID"));
        Criteria isForReport = new Criteria(Column.getColumn("SecureUSBConfig", "IS_FOR_USB_REPORT"), true, QueryConstants.EQUAL);
        Criteria statusCri = new Criteria(Column.getColumn("AppliedConfigHistory", "STATUS"),CONFIG_DATA_SUCCESS, QueryConstants.EQUAL);
        Criteria configStatus = new Criteria(Column.getColumn("CollectionStatus", "STATUS"),CONFIG_DATA_SUSPENDED, QueryConstants.NOT_EQUAL);
        Criteria configCollectionState = new Criteria(Column.getColumn("Collection", "COLLECTION_STATE"),  0, QueryConstants.EQUAL);
        // Only configurations flagged for the USB report, applied with the success status, whose
        // collection is not suspended and has COLLECTION_STATE 0, are counted.
        subQry.setCriteria(isForReport.and(statusCri).and(configStatus).and(configCollectionState));
        
        Column resourceIdCol = Column.getColumn("ResourceUSBDeviceDetails", "RESOURCE_ID");
        // Counts the joined rows left after filtering; for example, a resource whose filtered join
        // yields three rows gets ConfigCount 3. The count column is given the type of RESOURCE_ID.
        Column resourceCount = resourceIdCol.count();
        resourceCount.setType(resourceIdCol.getType());
        resourceCount.setColumnAlias("ConfigCount");
        subQry.addSelectColumn(resourceCount);
        
        // Grouping on RESOURCE_ID gives exactly one row per resource, which is what the outer
        // inner join on RESOURCE_ID expects.
        Column grpByCol = new Column("ResourceUSBDeviceDetails", "RESOURCE_ID");
        ArrayList list = new ArrayList();
        list.add(grpByCol);
        GroupByClause gbc = new GroupByClause(list);
        subQry.setGroupByClause(gbc);
        
        return subQry;
        
	}
	
	@Override
	public void updateViewModel(ViewContext viewCtx) throws Exception{
		String viewName = viewCtx.getUniqueId();
		HttpServletRequest request = viewCtx.getRequest();
		// Four views are checked here, including the configurations list, which gets no extra
		// joins in getSelectQuery.
		if (viewName.equalsIgnoreCase("ComputerUSBPolicyReportView") ||
        		viewName.equalsIgnoreCase("UserUSBPolicyReportView") ||
        		viewName.equalsIgnoreCase("ConfiguraionsListForResource") ||
        		viewName.equalsIgnoreCase("UserListOfComputerView")) {
			// With USB disabled the exception is thrown before the superclass builds the view
			// model, so no report data is retrieved.
			if (!ConfigurationFeatureFlags.getInstance().isUSBAllowed()) {
				logger.log(Level.INFO, "Authorization for USB Policy Reports access is restricted for the loginId: " + SYMClientUtil.getLoginId(request));
				throw new IAMSecurityException("UNAUTHORISED");
			}
		}
		super.updateViewModel(viewCtx);
	}
}
