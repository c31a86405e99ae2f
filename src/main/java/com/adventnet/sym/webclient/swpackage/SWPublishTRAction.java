/*
 * Narrows the software-package publish views to the current customer, an optional collection-type
 * filter, a requested custom group and, for users without the All_Managed_Computer role, the
 * custom groups within the technician's scope. setCriteria chooses its branch by the view's unique
 * id, ANDs each extra condition onto the customer criterion and sets the result on the query.
 * scopedCG builds the subquery of in-scope group ids. setCriteria joins that subquery into the
 * list, and updateViewModel runs it directly to refuse group ids outside scope with
 * IAMSecurityException. setscopeDetails stores the scoped group ids in the "includeCGList" request
 * attribute, which SWPublishTransformer's action and checkbox cells read.
 */
package com.adventnet.sym.webclient.swpackage;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.iam.security.IAMSecurityException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.admin.SoMUtil;
import com.adventnet.sym.server.authentication.DCCoreUserHandler;
import com.adventnet.sym.server.authentication.SoMUserHandler;
import com.adventnet.sym.webclient.admin.MSPWebClientUtil;
import com.adventnet.sym.webclient.common.DCViewRetrieverAction;
import com.adventnet.sym.webclient.common.SYMClientUtil;
import com.adventnet.sym.webclient.configurations.SYMConfigUtil;
import com.me.dc.customgroup.core.CustomGroupCoreUtil;
import com.me.dc.softwaredeployment.core.SelfServicePortalUtil;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class SWPublishTRAction extends DCViewRetrieverAction{


	/**
	 * The logger name is the same one SWPublishTransformer uses, so both classes write to one log.
	 */
	private static Logger swdistributelog=Logger.getLogger("SWDistributionLogger");

	@Override
	public void setCriteria(SelectQuery selectQuery, ViewContext viewCtx)
	{
		HttpServletRequest request = viewCtx.getRequest();
		try
		{

			String viewName = viewCtx.getUniqueId();
			Long customerID  = MSPWebClientUtil.getCustomerID(request);
			
			// Every branch below starts from this customer condition and only ANDs more onto it.
			Criteria customerCriteria = new Criteria(Column.getColumn("CollnToCustomerRel", "CUSTOMER_ID"),customerID,QueryConstants.EQUAL);


			Criteria criteria = customerCriteria;
			Long loginID = SYMClientUtil.getLoginId(request);
			Long userID = SYMConfigUtil.getUserID(request);

			
			// View names are compared ignoring case; a view matching no branch gets no criteria
			// here but still reaches setscopeDetails and the superclass.
			if(viewName.equalsIgnoreCase("SWPackagePublish")){
				//to filter based on User/Computer Group
				String groupType=request.getParameter("filterType");
				// An absent filterType, or "0", means no collection-type filter. Otherwise the
				// value is parsed as a Long, so "2" keeps only collections whose COLLECTION_TYPE
				// is 2, which the transformer labels as user. A non-numeric value throws
				// NumberFormatException into the catch below.
				if(groupType!=null && !groupType.equals("0")){
					Long group=Long.parseLong(groupType);
					Criteria groupCrit =new Criteria(Column.getColumn("Collection", "COLLECTION_TYPE"),group,QueryConstants.EQUAL);
					criteria = criteria.and(groupCrit);
				}
				selectQuery.setCriteria(criteria);
				selectQuery.setDistinct(true);
				
				// Users in the All_Managed_Computer role see every group. For other users, the
				// inner join on CustomGroup.RESOURCE_ID = GROUP_RESOURCE_ID drops each row whose
				// group is not in the technician's scoped set.
				boolean isAllManagedComputerUser = DMUserHandler.isUserInRole(loginID, "All_Managed_Computer");
		
				if(!isAllManagedComputerUser) {
					DerivedTable derivedTable = scopedCG(loginID,customerID);
					selectQuery.addJoin(new Join(Table.getTable("CustomGroup"),
							derivedTable,
							new String[] {"RESOURCE_ID"},
							new String[] {"GROUP_RESOURCE_ID"}, Join.INNER_JOIN));		}
			}
			else if(viewName.equalsIgnoreCase("CGPublishedPackagesView")){
				// Without a customGroupId parameter, the group criterion is built with a null
				// value.
				Long customGroupID=request.getParameter("customGroupId") != null ? Long.parseLong(request.getParameter("customGroupId")) : null;
				Criteria cgCriteria = new Criteria(Column.getColumn("FilterToCustomGroupRel","GROUP_RESOURCE_ID"),customGroupID,QueryConstants.EQUAL);
				criteria = criteria.and(cgCriteria);
				selectQuery.setCriteria(criteria);
				selectQuery.setDistinct(true);
			}
			else if(viewName.equalsIgnoreCase("PublishedPackagesInGroupView")  || viewName.equalsIgnoreCase("PublishedApprovalPkgInGroupView")){
				// Adds CollnToCustomerRel, matched on COLLECTION_ID, because the customer
				// criterion refers to that table.
				selectQuery.addJoin(new Join("SWPackageCollection","CollnToCustomerRel",
						new String[] {"COLLECTION_ID"},
						new String[] {"COLLECTION_ID"}, Join.INNER_JOIN));
				// Here groupResourceID is parsed without a null check, so a missing parameter
				// throws into the catch below instead of producing a null criterion.
				long resID = Long.parseLong(request.getParameter("groupResourceID"));
				Criteria resCri = new Criteria(Column.getColumn("FilterToCustomGroupRel","GROUP_RESOURCE_ID"),resID,QueryConstants.EQUAL);
				criteria = criteria.and(resCri);
				selectQuery.setCriteria(criteria);
			}setscopeDetails(loginID,userID,request);

		}
		catch (Exception ex)
		{
			// Any failure, including an unparsable id parameter, is logged and rethrown, so the
			// view does not render with partially set criteria.
			swdistributelog.log(Level.WARNING, "Exception Occured while setting criteria ",ex);
			throw new RuntimeException(ex);
		}
		// Reached only when no exception occurred above, so the superclass always receives the
		// criteria already set.
		super.setCriteria(selectQuery, viewCtx);
	}
	

	/**
	 * Technicians mapped to a remote office or a custom group get their scoped custom group ids.
	 * Everyone else gets an empty list, so the transformer grants them no per-group actions.
	 */
	public static void  setscopeDetails(Long loginID, Long userID,HttpServletRequest request) {
			
		boolean isTechMapWithRO = DCCoreUserHandler.isUserMappedWithRO(loginID);
		boolean isTechMapWithCG = DCCoreUserHandler.isUserMappedWithCustomGroup(loginID);
		ArrayList cgIDList = new ArrayList();

		if (isTechMapWithCG || isTechMapWithRO) {
			 cgIDList = SelfServicePortalUtil.getCustomGroupListForScopedUser("",
					1, loginID,userID);
		}
		request.setAttribute("includeCGList", cgIDList);
	}
	
	/**
	 * A group qualifies for the CGCriteria subquery if it has GROUP_TYPE 2, has GROUP_CATEGORY 2
	 * or 10, has a member among the technician's managed computers, or appears in the technician's
	 * scoped group list. The left joins keep groups with no members, so the type and category
	 * tests still match them. Example: a category-10 group with no members is still returned.
	 */
	public static DerivedTable scopedCG (Long loginID,Long customerId) throws Exception
	{
		String derivedTableAlias = "CGCriteria";
		
		List managedResourceList =  SoMUtil.getInstance().getManagedComputerResourceIDsByTech(loginID,customerId);

		SelectQuery query = new SelectQueryImpl(Table.getTable("CustomGroup"));
		
		Join customGroupMemberRelJoin = new Join("CustomGroup", "CustomGroupMemberRel", new String[]{"RESOURCE_ID"}, new String[]{"GROUP_RESOURCE_ID"},Join.LEFT_JOIN);
		Join managedComputerJoin = new Join("CustomGroupMemberRel", "ManagedComputer", new String[]{"MEMBER_RESOURCE_ID"}, new String[]{"RESOURCE_ID"},Join.LEFT_JOIN);

		query.addJoin(customGroupMemberRelJoin);
		query.addJoin(managedComputerJoin);
		
		Criteria groupType = new Criteria(Column.getColumn("CustomGroup", "GROUP_TYPE"), 2,QueryConstants.EQUAL );//No i18n
		Criteria groupCategory = new Criteria(Column.getColumn("CustomGroup", "GROUP_CATEGORY"), 2,QueryConstants.EQUAL );//No i18n
		Criteria allManagedComputer = new Criteria(Column.getColumn("CustomGroup", "GROUP_CATEGORY"), 10,QueryConstants.EQUAL );//No i18n
		Criteria criteria = groupType.or(groupCategory).or(allManagedComputer);
	
		// A null or empty resource list adds no membership test, so an IN with no values is never
		// built.
		if(managedResourceList != null && !managedResourceList.isEmpty()){
		Criteria managedResourceID =new Criteria(Column.getColumn("ManagedComputer", "RESOURCE_ID"),managedResourceList.toArray(), QueryConstants.IN);
		criteria= criteria.or(managedResourceID);
		}
		
		// The scoped list is looked up with the user id derived from the login id, not the one
		// setCriteria reads from the request.
		DataObject scopedCG = CustomGroupCoreUtil.getCustomGroupListDOWithinTechScopeForScopedUser("", 1, loginID,SoMUserHandler.getUserID(loginID));
		if(scopedCG != null && !scopedCG.isEmpty()){
			List cgList = new ArrayList();
			Iterator iterator = scopedCG.getRows("CustomGroup");

			while (iterator.hasNext()) 
			{
				Row resourceRow = (Row) iterator.next();
				Long resID = (Long) resourceRow.get("RESOURCE_ID");
				cgList.add(resID);
			}
			Criteria managedCGID =new Criteria(Column.getColumn("CustomGroup", "RESOURCE_ID"),cgList.toArray(), QueryConstants.IN);
			criteria= criteria.or(managedCGID);
		}
				
		// The GROUP_RESOURCE_ID alias is the column name that setCriteria's join and the
		// derived-table alias depend on.
		query.addSelectColumn(Column.getColumn("CustomGroup", "RESOURCE_ID","GROUP_RESOURCE_ID"));	
		query.setCriteria(criteria);
		query.setDistinct(true);
		DerivedTable derivedTable = new DerivedTable(derivedTableAlias, query);
		
		return derivedTable;
	} 
	@Override
	public void updateViewModel(ViewContext viewCtx) throws Exception {
		
		HttpServletRequest request = viewCtx.getRequest();		
		String viewName = viewCtx.getUniqueId();
		Long loginID = SYMClientUtil.getLoginId(request);
		// The customer id here comes from CustomerInfoUtil, whereas setCriteria reads it from the
		// request through MSPWebClientUtil.
		Long customerID = CustomerInfoUtil.getInstance().getCustomerId();
		boolean isAllManagedComputerUser = DMUserHandler.isUserInRole(loginID, "All_Managed_Computer");
		// The requested group must come back from the customer-scoped group query; an empty result
		// refuses the view before it renders.
		if(viewName.equalsIgnoreCase("CGPublishedPackagesView")){
			List<Long> cgIds = new ArrayList<>();
			Long customGroupID=request.getParameter("customGroupId") != null ? Long.parseLong(request.getParameter("customGroupId")) : null;
			cgIds.add(customGroupID);
			SelectQuery selectQuery = com.me.devicemanagement.framework.server.customgroup.CustomGroupCoreUtil.getCGQueryWithScope(cgIds,customerID);
			DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
			if(dataObject.isEmpty()) {
				throw new IAMSecurityException("UNAUTHORISED");
			}
		}
		else if((viewName.equalsIgnoreCase("PublishedPackagesInGroupView") || viewName.equalsIgnoreCase("PublishedApprovalPkgInGroupView")) && !isAllManagedComputerUser) {
			// A missing groupResourceID gives a null id here, unlike setCriteria, which parses the
			// parameter unconditionally.
			Long resID = request.getParameter("groupResourceID") != null ? Long.parseLong(request.getParameter("groupResourceID")) : null;
			DerivedTable derivedTable = scopedCG(loginID,customerID);
			
			// Reuses the scope subquery and ANDs the requested group id onto it. A non-empty
			// result means that group is within the technician's scope; an empty one raises
			// IAMSecurityException.
			SelectQuery selectQuery =   (SelectQuery) derivedTable.getSubQuery();
			Criteria criteria1 = selectQuery.getCriteria();
			Criteria criteria =  criteria1.and(new Criteria(Column.getColumn("CustomGroup","RESOURCE_ID"),resID,QueryConstants.EQUAL));
			selectQuery.setCriteria(criteria);
			DataObject dataObj = SyMUtil.getPersistence().get(selectQuery);
			if(dataObj.isEmpty()) {
				throw new IAMSecurityException("UNAUTHORISED");
			}		
		}
		// Reached only when the applicable scope check passed or none applied.
		super.updateViewModel(viewCtx);
	}
}
