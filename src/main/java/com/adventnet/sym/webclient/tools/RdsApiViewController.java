/*
 * Narrows the query behind RDS API list views by adding criteria built from request parameters,
 * choosing the filter set from the view configuration's name. setCriteria dispatches to one of two
 * private builders. Each builder reads the query's current criteria, folds extra criteria into it
 * one at a time with getJoinedCriteria, and writes the result back onto the same query object. The
 * connections builder can also add joins and select columns for a custom group filter. The chat
 * history builder always adds a join to ToolsChatMapping and marks the thread's customer filter as
 * skipped before adding its own customer criteria.
 */
package com.adventnet.sym.webclient.tools;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.sym.server.admin.CustomerInfoThreadLocal;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.webclient.api.mapper.RequestMapper;
import com.me.devicemanagement.framework.webclient.api.util.APIRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RdsApiViewController extends ToolsRdsApiViewController {

	private Logger rdsApiLogger = Logger.getLogger("RDSAPILogger");

	private static final String RES_ID_FILTER = "residfilter";
	private static final String RDS_CONNECTIONS = "RDSConnectionsView";
	private static final String RDS_HISTORY = "RDSHistoryView";
	private static final String FROM_DATE = "from_date";
	private static final String TO_DATE = "to_date";
	private static final String CONN_ID_FILTER = "connidfilter";
	private static final String RDS_CHAT_HISTORY = "ChatHistoryView";

	/**
	 * A request with no view configuration, or for any view other than the connections and chat
	 * history views, gets the query back unchanged.
	 */
	public SelectQuery setCriteria(SelectQuery query, APIRequest request) {
		SelectQuery selectQuery = query;
		RequestMapper.Entity.Request requestData = request.getRequest();
		Map paramMap = request.getParameterList();
		RequestMapper.Entity.Request.ViewConfiguration vc = requestData.getViewConfiguration();
		if (vc != null) {
			String view = vc.getCvName();
			if (RDS_CONNECTIONS.equals(view)) {
				selectQuery = getRdsComputersCri(selectQuery, paramMap);
			} else if (RDS_CHAT_HISTORY.equals(view)) {
				selectQuery = getRDSChatHistoryCri(selectQuery, paramMap);
			}
		}
		return selectQuery;
	}

	private SelectQuery getRdsComputersCri(SelectQuery selectQuery, Map paramMap) {
		Criteria cri = selectQuery.getCriteria();
		// The managed status criterion with the fixed value 61 is always added; whether each of
		// the other criteria is added depends on the request parameters.
		Criteria	resIdCri = getFilterCri(paramMap, Column.getColumn("ManagedComputer", "RESOURCE_ID"), RES_ID_FILTER);
		Criteria managedCompCri = new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"),Integer.valueOf(61), QueryConstants.EQUAL);
		Criteria	domainCri = getFilterCri(paramMap, Column.getColumn("Resource", "DOMAIN_NETBIOS_NAME"), "domainfilter");
		Criteria	branchOfficeCri = getFilterCri(paramMap,Column.getColumn("BranchOfficeDetails", "BRANCH_OFFICE_NAME"), "branchofficefilter");
		Criteria	liveStatusCri = getFilterCri(paramMap,Column.getColumn("ResourceLiveStatus", "STATUS"),"livestatusfilter");

		cri = getJoinedCriteria(cri, resIdCri);
		cri = getJoinedCriteria(cri, managedCompCri);
		// Only one of the domain and branch office criteria is joined. The domain criterion wins
		// when both exist, and the branch office one is used only when the domain one is null.
		cri = getJoinedCriteria(cri, domainCri == null ? branchOfficeCri : domainCri);		
		cri = getJoinedCriteria(cri, liveStatusCri);
		

		// String.valueOf turns a missing parameter into the text "null", so both an absent filter
		// and the value "all" skip the group join.
		String customGpStr = String.valueOf(paramMap.get("customgroupfilter"));
		if(!("null".equalsIgnoreCase(customGpStr))&&!("all".equals(customGpStr)))
		{
			// The custom group join is added only when neither a domain nor a branch office
			// criterion exists. It joins Resource to its group memberships and then to Resource
			// again under the alias GroupResource, so the group name can be matched and also
			// returned as extra columns.
			if(domainCri == null && branchOfficeCri == null){
				selectQuery.addJoin(new Join("Resource", "CustomGroupMemberRel", new String[]{"RESOURCE_ID"},new String[]{"MEMBER_RESOURCE_ID"}, Join.INNER_JOIN));  //NO I18N
				selectQuery.addJoin(new Join("CustomGroupMemberRel", "Resource", new String[]{"GROUP_RESOURCE_ID"}, new String[]{"RESOURCE_ID"},"CustomGroupMemberRel", "GroupResource", Join.INNER_JOIN));  //NO I18N
				Criteria customGpCriteria = new Criteria(Column.getColumn("GroupResource", "NAME", "GroupResourceName"), customGpStr, QueryConstants.EQUAL);
				selectQuery.addSelectColumn(new Column("GroupResource", "RESOURCE_ID", "GroupResourceId"));  //NO I18N
				selectQuery.addSelectColumn(new Column("GroupResource", "NAME", "GroupResourceName"));  //NO I18N
				cri = getJoinedCriteria(cri, customGpCriteria);
			}
		}

		String platformStr = String.valueOf(paramMap.get("platformfilter"));
		// Only "-1" turns the platform filter off. A missing parameter becomes "null" and still
		// reaches getFilterCri.
		if(!("-1".equals(platformStr)))
		{
				Criteria platformCri	=	getFilterCri(paramMap,Column.getColumn("OSPlatformType", "OS_PLATFORM_ID"), "platformfilter");
				cri = getJoinedCriteria(cri, platformCri);
		}
		
		// The combined criteria replace the query's criteria in place, and the same query object
		// is returned.
		selectQuery.setCriteria(cri);
		return selectQuery;
	}

	private SelectQuery getRDSChatHistoryCri(SelectQuery selectQuery, Map paramMap) {
		
		String sourceMethod = "RdsApiViewController::getRDSChatHistoryCri";
		Criteria cri = selectQuery.getCriteria();
		boolean isMsp = CustomerInfoUtil.getInstance().isMSP();
		// Skip default MSP criteria
		CustomerInfoThreadLocal.setSkipCustomerFilter("true");

		List rdsChatColumnList = new ArrayList();
		rdsChatColumnList.add(new Column("ToolsChatMapping", "TOOLS_ID"));
		rdsChatColumnList.add(new Column("ToolsChatMapping", "TOOLS_SESSION_ID"));
		rdsChatColumnList.add(new Column("ToolsChatMapping", "CHAT_SESSION_ID"));

		// The inner join keeps only gateway sessions that have a mapping row, matching SESSION_ID
		// to CHAT_SESSION_ID, and the three mapping columns are added to the result.
		selectQuery.addJoin(new Join("GatewaySession", "ToolsChatMapping", new String[] {"SESSION_ID"}, new String[] { "CHAT_SESSION_ID" } , Join.INNER_JOIN));
		selectQuery.addSelectColumns(rdsChatColumnList);

		if (isMsp) {
			String isClientCall = CustomerInfoThreadLocal.getIsClientCall();
			// With the default customer filter switched off above, this block is where the method
			// restricts rows by customer, and only for MSP setups on client calls.
			if (isClientCall != null) {
				Long[] customers = CustomerInfoUtil.getInstance().getCustomers();
				rdsApiLogger.log(Level.FINE, "{0} - Customers : {1} ", new Object[]{ sourceMethod, customers});
				// A list holding only -1 adds no customer filter. For example, {7} gives
				// CUSTOMER_ID = 7 and {7, 9} gives CUSTOMER_ID IN (7, 9), while null, empty or
				// {-1} leave the criteria as they were.
				if (customers != null && customers.length > 0 && !(customers.length == 1 && customers[0] == -1)) {
					Criteria customeridCri;
					if (customers.length == 1) {
						customeridCri = new Criteria(Column.getColumn("RCHistoryResource", "CUSTOMER_ID"), customers[0], QueryConstants.EQUAL);
					} else {
						customeridCri = new Criteria(Column.getColumn("RCHistoryResource", "CUSTOMER_ID"), customers, QueryConstants.IN);
					}
					cri = getJoinedCriteria(cri, customeridCri);
				}
			}
		}

		Criteria	connectionIdCrit;
		// The connection id filter is matched against TOOLS_SESSION_ID on the mapping table.
		connectionIdCrit = getFilterCri(paramMap, com.adventnet.ds.query.Column.getColumn("ToolsChatMapping", "TOOLS_SESSION_ID"), CONN_ID_FILTER);
		cri = getJoinedCriteria(cri, connectionIdCrit);
		selectQuery.setCriteria(cri);
		return selectQuery;
	}

}
