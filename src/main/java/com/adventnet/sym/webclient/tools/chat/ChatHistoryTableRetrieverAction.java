/*
 * Narrows the chat-session history query for a list view by combining customer scope, request
 * filters and the logged-in user's role into one Criteria. The method starts from the query's
 * existing criteria and ANDs on conditions in a fixed order: the MSP customer filter, the join and
 * request filters for the four history views, a participant-versus-initiator condition, a resource
 * filter for the event view, and finally a login-name filter for non-administrators. The combined
 * criteria replace the query's criteria, and the generated SQL is logged. The base class's
 * setCriteria runs last, so it sees the finished query.
 */
package com.adventnet.sym.webclient.tools.chat;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.Table;
import com.adventnet.sym.server.admin.CustomerInfoThreadLocal;
import com.adventnet.sym.webclient.common.DCViewRetrieverAction;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.customgroup.CustomGroupUtil;
import com.me.devicemanagement.framework.server.dcViewFilter.DurationFilter;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class ChatHistoryTableRetrieverAction extends DCViewRetrieverAction 
{
    /**
     * Static logger under the ChatClientLogger name; FINE entries trace the filter inputs and the
     * resulting SQL, and WARNING records failures.
     */
    protected static Logger chatlog = Logger.getLogger("ChatClientLogger");
    
    /**
     * If any step throws, the exception is logged and rethrown unchecked. super.setCriteria is then
     * skipped, so the query is not run with partial criteria.
     */
    @SuppressWarnings("rawtypes")
	@Override
    public void setCriteria(SelectQuery selectQuery, ViewContext viewCtx) 
    {
    	// Used as the first argument of every log message so entries from this method can be
    	// picked out.
    	String sourceMethod = "ChatHistoryTableRetrieverAction::setCriteria";
    	try 
    	{
    		// When this is false the whole customer-ID block is skipped and no CUSTOMER_ID
    		// condition is added.
    		boolean isMSP = CustomerInfoUtil.getInstance().isMSP();
            CustomerInfoThreadLocal.setSkipCustomerFilter("true");
            String viewUnique = viewCtx.getUniqueId();
            String userName = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginName();
            // The role is only read at the administrator check near the end; a null role would
            // throw there and surface as the RuntimeException.
            String userRole = DMUserHandler.getRoleForUser(userName);
            HttpServletRequest request = viewCtx.getRequest();
            
            // Each parameter is null when absent; for domain and branchOffice the literal text
            // "null" is also treated as absent.
            String domainBranchFilter = request.getParameter("domainBranchFilter");
            String domain = request.getParameter("domain");
            String branchIdStr = request.getParameter("branchOffice");
            String customGroup = request.getParameter("customGroup");
            String resourceID = request.getParameter("resourceID");
            request.getParameter("actionFrom");
            
            chatlog.log(Level.FINE, "{0} ->  Filter Requests => Domain Name  : {1} , Custom Group Filter : {2}", new Object[]{sourceMethod , domain , customGroup});
            
            // Starting from the criteria already on the query keeps any view-defined conditions,
            // since every later step ANDs onto this value.
            Criteria commonCrit = selectQuery.getCriteria();

            if(isMSP)
            {
            	// Only the presence of this thread-local value is checked, not its content.
            	String isClientCall = CustomerInfoThreadLocal.getIsClientCall();
            	if (isClientCall != null)
            	{
            		Long[] customers = CustomerInfoUtil.getInstance().getCustomers();
            		chatlog.log(Level.FINE, "{0} ->  Msp Customers  : {1}", new Object[]{sourceMethod , customers});
            		// a single customer id of -1 stands for all customers, so no customer filter is added
            		if(customers != null && customers.length > 0 && !(customers.length == 1 && customers[0].longValue() == -1L))
                    {
                		Criteria customerIDCriteria = null;
                		// One customer gives an equality test, several give IN; for example {5}
                		// yields CUSTOMER_ID = 5 and {5, 7} yields CUSTOMER_ID IN (5, 7).
                		if(customers.length == 1)
                        {
                			customerIDCriteria = new Criteria(Column.getColumn("GatewaySession","CUSTOMER_ID"), customers[0], QueryConstants.EQUAL);
                        }
                        else
                        {
                            customerIDCriteria = new Criteria(Column.getColumn("GatewaySession","CUSTOMER_ID"), customers, QueryConstants.IN);
                        }
                		if(commonCrit != null)
                        {
                			commonCrit = commonCrit.and(customerIDCriteria);
                        }
                        else
                        {
                        	commonCrit = customerIDCriteria;
                        }
                    }
            	}
                      
            }
            chatlog.log(Level.FINE, "{0} ->  MSP Customers Criteria   : {1}", new Object[]{sourceMethod , commonCrit});
            
            // Joins and request filters apply only to these four views. Every other view gets
            // just the participant and role criteria further down.
            if (viewUnique.equals("ChatHistoryView") || viewUnique.equals("ChatResourceHistoryView") || viewUnique.equals("SSChatHistoryView") || viewUnique.equals("SSChatResourceHistoryView")) 
            {
                ArrayList columnList = new ArrayList();
                columnList.add(new Column("ManagedComputer", "RESOURCE_ID"));
                // An inner join, so rows whose Resource has no matching ManagedComputer row drop
                // out of these four views.
                Join newjoin = new Join("Resource", "ManagedComputer", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN);
                selectQuery.addJoin(newjoin);
                selectQuery.addSelectColumns(columnList);

                // A domainBranchFilter of "all" (any case) skips both domain and branch filtering;
                // otherwise a usable domain takes precedence and the branch is only checked when
                // no domain is given.
                if(domainBranchFilter==null || !domainBranchFilter.equalsIgnoreCase("all"))
                {
                	if(domain != null && !domain.equalsIgnoreCase("null"))
	                    {
	                        Criteria domainCrit = new Criteria(new Column("Resource", "DOMAIN_NETBIOS_NAME"), domain, QueryConstants.EQUAL, false);
	                        if(commonCrit != null)
	                        {
	                            commonCrit = commonCrit.and(domainCrit);
	                        }
	                        else
	                        {
	                            commonCrit = domainCrit;
	                        }
	                    }
	                    else if(branchIdStr != null && !branchIdStr.equalsIgnoreCase("null") && !branchIdStr.equalsIgnoreCase("all"))
	                    {
	                        // A non-numeric branchOffice value throws NumberFormatException, which
	                        // the catch block logs and rethrows unchecked.
	                        Long branchId = Long.valueOf(branchIdStr);
	                        // The BranchMemberResourceRel join is added only on this path, so
	                        // branch membership never limits results unless a branch filter
	                        // applies.
	                        selectQuery.addJoin(new Join("ManagedComputer", "BranchMemberResourceRel", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
	                        Column branchOfficeCol = Column.getColumn("BranchMemberResourceRel", "BRANCH_OFFICE_ID");
	                        Criteria branchOfficeCrit = new Criteria(branchOfficeCol, branchId, QueryConstants.EQUAL);
	                        if(commonCrit != null)
	                        {
	                            commonCrit = commonCrit.and(branchOfficeCrit);
	                        }
	                        else
	                        {
	                            commonCrit = branchOfficeCrit;
	                        }
	                    }
                }
                
                // Unlike the domain and branch checks, "all" here is matched case-sensitively, so
                // "ALL" would reach the numeric parse and throw.
                if (customGroup != null && !"all".equals(customGroup)) 
                {
                    Long cgId = new Long(customGroup);
                    selectQuery.addJoin(new Join("Resource", "CustomGroupMemberRel", new String[]{"RESOURCE_ID"}, new String[]{"MEMBER_RESOURCE_ID"}, Join.INNER_JOIN));
                    // The returned Criteria replaces commonCrit instead of being ANDed here, so
                    // the earlier conditions carry forward only through the criteria passed in.
                    commonCrit = CustomGroupUtil.getCGMemberRelCriteriaWithSubCGs(commonCrit, Collections.singleton(cgId), QueryConstants.IN);
                    
                }
                
                DurationFilter durationFilter = new DurationFilter();
                String fromDateValue = request.getParameter("fromDate");
                String toDateValue = request.getParameter("toDate");
                String preDefined = request.getParameter("preDefined");
                String filterYear = request.getParameter("filterYear");
                String filterDuration = null;
                chatlog.log(Level.FINE, "{0} ->  Filter Requests => FromDate : {1}, ToDate : {2}, PreDefined : {3}, FilterYear : {4}", new Object[]{sourceMethod , fromDateValue, toDateValue, preDefined, filterYear});
                // At most one duration source is used, in this order: preDefined, then filterYear
                // with filterMonth, then fromDate with toDate; a preDefined of "all" means no date
                // filter at all, even if the other parameters are present.
                if (preDefined != null) 
                {
                    if (!preDefined.equalsIgnoreCase("all")) 
                    {
                        filterDuration = durationFilter.lastSelectedValue(preDefined);
                    }
                }
                else if (filterYear != null) 
                {
                    // A year without a filterMonth parameter yields no duration; non-numeric year
                    // or month values throw from parseInt.
                    if (!filterYear.equalsIgnoreCase("all") && !filterYear.equalsIgnoreCase("allValue")) 
                    { 
                        String filterMonth = request.getParameter("filterMonth");
                        if (filterMonth != null) 
                        {
                            filterDuration = durationFilter.monthyear(Integer.parseInt(filterYear), Integer.parseInt(filterMonth));
                        }
                    }
                }
                else if (fromDateValue != null && toDateValue != null) 
                {
                    // Both ends must be present; a single fromDate or toDate is ignored.
                    filterDuration = durationFilter.customDate(fromDateValue, toDateValue);
                }
                if (filterDuration != null) {
                    // The duration text is comma-separated, and the pieces become the BETWEEN
                    // bounds on START_TIME; a value "a,b" gives START_TIME BETWEEN a AND b.
                    String[] duration = filterDuration.split(",");
                    Criteria durationCri = new Criteria(Column.getColumn("GatewaySession", "START_TIME"), duration, QueryConstants.BETWEEN);
                    commonCrit = (commonCrit != null) ? commonCrit.and(durationCri) : durationCri;
                }
                
                // Only the two per-resource views filter on resourceID; an empty or missing value
                // leaves them unfiltered by resource.
                if(( viewUnique.equals("ChatResourceHistoryView") || viewUnique.equals("SSChatResourceHistoryView")) && resourceID != null && !resourceID.equals(""))
                {
                	Long resourceIdLong = Long.parseLong(resourceID);
                	Criteria resCrit = new Criteria(Column.getColumn("ManagedComputer","RESOURCE_ID"),resourceIdLong,QueryConstants.EQUAL);
                	if(commonCrit != null)
                    {
                        commonCrit = commonCrit.and(resCrit);
                    }
                    else
                    {
                        commonCrit = resCrit;
                    }
                }
                
            }
            
            // Column-to-column comparison applied to every view: a session member row is kept only
            // when its participant differs from the session's initiating participant.
            Criteria crit = new Criteria(Column.getColumn("GatewaySessionMembers", "PARTCIPANT_ID"), Column.getColumn("GatewaySession", "INIT_PARTICIPANT_ID"), QueryConstants.NOT_EQUAL);
            if(commonCrit != null)
            {
                commonCrit = commonCrit.and(crit);
            }
            else
            {
                commonCrit = crit;
            }
            
            // The view name is matched case-insensitively here, unlike the exact matches above.
            // This view did not get the earlier ManagedComputer join, so it adds its own, using
            // Resource under the alias UserResource.
            if(viewUnique.equalsIgnoreCase("ChatHistoryEventView") && resourceID!=null && !resourceID.equals(""))
            {
            	ArrayList columnList = new ArrayList();
                columnList.add(new Column("ManagedComputer", "RESOURCE_ID"));
                Join newjoin = new Join( new Table("Resource", "UserResource"), new Table("ManagedComputer"), new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN);
                selectQuery.addJoin(newjoin);
                selectQuery.addSelectColumns(columnList);
             
                Long lresourceID = Long.parseLong(resourceID);
                
                // The filter is on Resource.RESOURCE_ID rather than on
                // ManagedComputer.RESOURCE_ID, which the resource views use.
                Criteria resCrit = new Criteria(Column.getColumn("Resource","RESOURCE_ID"),lresourceID,QueryConstants.EQUAL);
               
                if (commonCrit != null) 
                {
                    if (resCrit != null) 
                    {
                        commonCrit = commonCrit.and(resCrit);
                    }
                } 
                else 
                {
                    commonCrit = resCrit;
                }
            }
            
            // Any role other than Administrator (any case) sees only sessions whose initiating
            // member's PARTICIPANT_NAME equals the login name.
            if ( ! userRole.equalsIgnoreCase("Administrator"))
        	{
        		Criteria logOnUserCrit = new Criteria(Column.getColumn("GatewaySessionInitMembers","PARTICIPANT_NAME"),userName,QueryConstants.EQUAL,false);
        		if (commonCrit != null) 
                {
                    if (logOnUserCrit != null) 
                    {
                        commonCrit = commonCrit.and(logOnUserCrit);
                    }
                } 
                else 
                {
                    commonCrit = logOnUserCrit;
                }
        	}
            
            // Replacing the query's criteria loses nothing, because commonCrit began as those
            // criteria.
            selectQuery.setCriteria(commonCrit);
            chatlog.log(Level.FINE, "{0} ->  SelectQuery is  : {1}", new Object[]{sourceMethod , selectQuery});
            // The generated SQL text is used only for the FINE log entry that follows.
            String test = RelationalAPI.getInstance().getSelectSQL(selectQuery);
            chatlog.log(Level.FINE, "{0} ->  Relational Api Query is  : {1}", new Object[]{sourceMethod , test});
            // Called after the criteria are set so the base class works on the fully filtered
            // query.
            super.setCriteria(selectQuery, viewCtx);
    	}
    	catch(Exception ex)
    	{   
    		chatlog.log(Level.WARNING, sourceMethod + " -> Exception occured while setting the criteria for ChatHistory due to : ", ex);
    		// Wrapping keeps the method signature free of checked exceptions while still failing
    		// the view request.
    		throw new RuntimeException(ex);
    	}
    }

}
