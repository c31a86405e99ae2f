/*
 * Prepares the remote-control history and event list views: it narrows their query by customer,
 * user role and request filters, and for SAS deployments it gives the page lookup maps for the
 * rows being shown. setCriteria ANDs each applicable filter onto one Criteria, stores it on the
 * query and then hands over to the parent setCriteria. processPreRendering reads column values
 * already held by the view context. From them it builds a connection-to-file-ID map and a
 * login-name-to-first-name map, places them on the request as "fileMap" and "userMap", and then
 * calls the parent.
 */
package com.adventnet.sym.webclient.tools;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.sym.server.admin.CustomerInfoThreadLocal;
import com.adventnet.sym.server.authentication.DCCoreUserHandler;
import com.adventnet.sym.server.tools.ToolsCommonUtil;
import com.adventnet.sym.webclient.admin.RdsHistoryDetails;
import com.adventnet.sym.webclient.common.DCViewRetrieverAction;
import com.me.dc.server.factory.DCApiFactoryProvider;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.customgroup.CustomGroupUtil;
import com.me.devicemanagement.framework.server.dcViewFilter.DurationFilter;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.webclient.common.DMWebClientCommonUtil;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class RemoteControlHistory extends DCViewRetrieverAction
  {
      /**
       * Same logger name as RemoteControlTRAction asks for, so both classes write to one log
       * channel.
       */
      private static Logger logger = Logger.getLogger("RDSLogger");
   
      /**
       * This API is overridden so that the video file path of each connection
       * is mapped to a file id. To avoid the exposure of actual file path,
       * videofile is accessed by passing the fileId.
       * The names of the users who initiated the sessions are also mapped here.
       **/
      @Override
	public String processPreRendering(ViewContext viewCtx,
              HttpServletRequest request, HttpServletResponse response,
              String viewUrl) throws Exception {
            String viewID = viewCtx.getUniqueId();
            // Only SAS deployments and only the two history views get the maps; every other case
            // goes straight to the parent rendering.
            if (CustomerInfoUtil.isSAS()) {
                if (viewID.equalsIgnoreCase("RDSHistoryView") || viewID.equalsIgnoreCase("RDSEventView")) {
                   DMWebClientCommonUtil webClientUtil = new DMWebClientCommonUtil();
                   // Connection IDs of the rows in the view; each one gets exactly one entry in
                   // the file map.
                   List<Long> connectionIDList = webClientUtil.getColumnValues(viewCtx, "RCHistoryConnection.CONNECTION_ID");
                   HashMap fileIDMap = new HashMap();
                   for (Long connectionId : connectionIDList) {
                       RdsHistoryDetails rdsHistoryDetails = RdsHistoryDetails.getInstance();
                       String filePath = rdsHistoryDetails.getFilePathFromDB(connectionId);
                       // A connection with no recording path (null or the placeholder "--") maps
                       // to an empty string, so the page finds an entry for every listed
                       // connection.
                       if ( filePath != null && !filePath.equals("--")) {
                           // Each pair of consecutive backslashes becomes the platform separator,
                           // while single backslashes stay. For example, rec, two backslashes,
                           // a.mp4 becomes rec/a.mp4 where the separator is "/".
                           filePath = filePath.replace("\\\\", File.separator);
                           // The remote-access API turns the path into an ID, and only that ID is
                           // put on the request for the page.
                           String fileID = DCApiFactoryProvider.getDCRemoteAccessAPI().getfileID(filePath);
                           fileIDMap.put(connectionId, fileID);
                       } else {
                           fileIDMap.put(connectionId, "");
                       }
                   }
                   viewCtx.getRequest().setAttribute("fileMap", fileIDMap);
                   //To get name of users who have initiated remote control session
                   List<String> loginNameList = webClientUtil.getColumnValues(viewCtx, "RCHistoryResource.LOGON_USER_NAME");
                   HashMap<String, String> userMap = getUserNameMap(loginNameList);
                   viewCtx.getRequest().setAttribute("userMap", userMap);                                   
                }
            }
      	return super.processPreRendering(viewCtx, request, response, viewUrl);
      }
        
        //To getting username from first name field of aaauser table and displayed in list view
		private HashMap<String, String> getUserNameMap(List loginNameList) {
				// Looks up first names in one query: AaaUser inner-joined to AaaLogin on USER_ID,
				// filtered by NAME IN the given list, read into login NAME -> FIRST_NAME. If
				// several rows share a login, the last one read wins. Errors are logged, not
				// thrown: the result is null if the failure comes before the map exists, or holds
				// the rows read so far.
				DataSet userDataSet = null;
				Connection conn = null;
				HashMap<String, String> userMap = null;
				try{
					SelectQuery selectQuery = new SelectQueryImpl(new Table("AaaUser"));
					Join loginJoin = new Join("AaaUser","AaaLogin",new String[]{"USER_ID"},new String[]{"USER_ID"},Join.INNER_JOIN); 
					Criteria loginCriteria = new Criteria(Column.getColumn("AaaLogin", "NAME"),loginNameList.toArray(), QueryConstants.IN);
					selectQuery.addJoin(loginJoin);
					selectQuery.setCriteria(loginCriteria);
		            selectQuery.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME"));
		            selectQuery.addSelectColumn(Column.getColumn("AaaLogin", "NAME"));
					conn = RelationalAPI.getInstance().getConnection();
					userDataSet = RelationalAPI.getInstance().executeQuery(selectQuery, conn);
					userMap = new HashMap<String, String>();
			        while(userDataSet.next()) {
			        	String loginName = (String) userDataSet.getValue("NAME");
			        	String userName = (String) userDataSet.getValue("FIRST_NAME");
					    userMap.put(loginName, userName);
					}					
		        }catch(Exception exception){
		        	logger.log(Level.SEVERE, "Exception while getting rc initiated user names: ", exception);
				}finally{
		            // The dataset is closed before the connection it was read from, and the
		            // connection is released even when closing the dataset throws.
		            try{
		                if(userDataSet!=null){
		                	userDataSet.close();
		                 }
		            }catch(SQLException ex){
		                logger.log(Level.SEVERE,"Exception while closinf userDataSet", ex);
		            }
		            ToolsCommonUtil.getInstance().closeConnection(conn);
		        }
	        	return userMap;
		  }

      
      /**
       * This API is overridden to add customer based filter
       */
      @Override
      public void setCriteria(SelectQuery selectQuery, ViewContext viewCtx) {
          // Any exception in this method is logged and swallowed. The remaining filters and the
          // parent setCriteria call are then skipped, while joins and criteria already applied to
          // selectQuery stay on it.
          String sourceMethod = "RemoteControlHistory::setCriteria";
          try {
          boolean isMSP = CustomerInfoUtil.getInstance().isMSP();

          // Marks the current thread so the automatic customer filter is skipped; a customer
          // restriction is added explicitly below for MSP client calls.
          CustomerInfoThreadLocal.setSkipCustomerFilter("true");
          Long branchId = null;
          String viewUnique = viewCtx.getUniqueId();
          HttpServletRequest request = viewCtx.getRequest();
          String domain = request.getParameter("domain");
          String branchOffice = request.getParameter("branchOffice");
          String customGroup = request.getParameter("customGroup");
          String resourceIDStr = request.getParameter("resourceID");
          String userName = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginName();
          String userRole = DCCoreUserHandler.getRoleForUser(userName);
          Criteria commonCrit = selectQuery.getCriteria();
          ArrayList columnList = new ArrayList();
          columnList.add(new Column("ManagedComputer","RESOURCE_ID"));
          // Inner join: history rows whose RESOURCE_ID has no ManagedComputer row drop out of the
          // view. The branch-office join below also hangs off ManagedComputer.
          Join newjoin = new Join("RCHistoryResource","ManagedComputer", new String[] { "RESOURCE_ID" },
                     new String[] { "RESOURCE_ID" }, Join.INNER_JOIN);
          selectQuery.addJoin(newjoin);
          selectQuery.addSelectColumns(columnList);
          if (isMSP) {
              String isClientCall =CustomerInfoThreadLocal.getIsClientCall();
              if (isClientCall != null) {
                  Long[] customers = CustomerInfoUtil.getInstance().getCustomers();
                  logger.log(Level.FINE, " {0} ->  Domain Name  : {1}", new Object[]{sourceMethod, customers});
                  // Filters only with a real customer list; null, empty or the single value -1
                  // leave customers unrestricted. One customer uses EQUAL and several use IN, e.g.
                  // {5} gives CUSTOMER_ID = 5 and {5, 7} gives CUSTOMER_ID IN (5, 7).
                  if (customers != null && customers.length > 0 && !(customers.length == 1 && customers[0].longValue() == -1)) {
                      Criteria customerIDCriteria = null;
                      if (customers.length == 1) {
                          customerIDCriteria = new Criteria(Column.getColumn("RCHistoryResource", "CUSTOMER_ID"), customers[0], QueryConstants.EQUAL);
                      } else {
                          customerIDCriteria = new Criteria(Column.getColumn("RCHistoryResource", "CUSTOMER_ID"), customers, QueryConstants.IN);
                      }

                      if (commonCrit != null) {
                          commonCrit = commonCrit.and(customerIDCriteria);
                      } else {
                          commonCrit = customerIDCriteria;
                      }
                  }

              }

          }

          // A user whose role is not Administrator (compared ignoring case) sees only sessions
          // whose LOGON_USER_NAME equals their own login name.
          if (!userRole.equalsIgnoreCase("Administrator")) {
              Criteria logOnUserCrit = new Criteria(Column.getColumn("RCHistoryResource", "LOGON_USER_NAME"), userName, QueryConstants.EQUAL, false);
              if (commonCrit != null) {
                  commonCrit = commonCrit.and(logOnUserCrit);
              } else {
                  commonCrit = logOnUserCrit;
              }
          }
          // Stores the customer and user restrictions now; later filters keep ANDing onto
          // commonCrit, and the final setCriteria call replaces this value with the full set.
          selectQuery.setCriteria(commonCrit);

          logger.log(Level.FINE," {0} ->  Domain Name  : {1} , BranchOffice Id : {2}", new Object[]{sourceMethod, domain, branchId});
          // Skipped for null, empty or the text "null" in any case; otherwise results are limited
          // to computers that BranchMemberResourceRel links to the given branch office.
          if(branchOffice != null && !branchOffice.equals("") && !(branchOffice.equalsIgnoreCase("null"))){
              selectQuery.addJoin(new Join("ManagedComputer", "BranchMemberResourceRel",
                      new String[] { "RESOURCE_ID" },
                      new String[] { "RESOURCE_ID" },
                      Join.INNER_JOIN));
              Column statusCol = Column.getColumn("BranchMemberResourceRel", "BRANCH_OFFICE_ID");
              Criteria crit = new Criteria(statusCol, branchOffice, QueryConstants.EQUAL, false);
              if (commonCrit != null) {
                  if (crit != null) {
                      commonCrit = commonCrit.and(crit);
                  }
              } else {
                  commonCrit = crit;
              }
          }
          // Same skip rules as the branch filter: null, empty or "null" add no domain condition.
          if (domain != null && !domain.equals("") && !(domain.equalsIgnoreCase("null"))) {
              Criteria domainFilter = new Criteria(new Column("RCHistoryResource", "DOMAIN_NETBIOS_NAME"), domain, QueryConstants.EQUAL, false);
              if (commonCrit != null) {
                  if (domainFilter != null) {
                      commonCrit = commonCrit.and(domainFilter);
                  }
              } else {
                  commonCrit = domainFilter;
              }
          }
          // A custom group other than "all" must parse as a Long, or the exception ends the
          // method. The utility receives the criteria built so far and its result replaces
          // commonCrit, so earlier filters must already be in it.
          if(customGroup!=null && !"all".equals(customGroup) && !customGroup.isEmpty()){
              Long customGroupID = new Long(customGroup);
              selectQuery.addJoin(new Join("RCHistoryResource", "CustomGroupMemberRel",
                      new String[] { "RESOURCE_ID" },
                      new String[] { "MEMBER_RESOURCE_ID" },
                      Join.INNER_JOIN));
              commonCrit = CustomGroupUtil.getCGMemberRelCriteriaWithSubCGs(commonCrit, Collections.singleton(customGroupID), 8);
          }
          DurationFilter durationFilter = new DurationFilter();
          String preDefined = request.getParameter("preDefined");
          String filterYear = request.getParameter("filterYear");
          String fromDate = request.getParameter("fromDate");
          String toDate = request.getParameter("toDate");
          String filterDuration = null;
          // Only one duration source is used, tried in this order: preDefined, then filterYear
          // with filterMonth, then fromDate with toDate. A preDefined of "all" still takes the
          // first branch and adds no duration filter even when the other parameters are set.
          // filterYear without filterMonth also adds none.
          if(preDefined != null){
              if(!preDefined.equalsIgnoreCase("all")){
                  filterDuration = durationFilter.lastSelectedValue(preDefined);
              }
          }
          else if(filterYear != null){
              if(!filterYear.equalsIgnoreCase("all") && !filterYear.equalsIgnoreCase("allValue")){
                  String filterMonth = request.getParameter("filterMonth");
                  if(filterMonth != null){
                      filterDuration = durationFilter.monthyear(Integer.parseInt(filterYear),
                                                               Integer.parseInt(filterMonth));
                  }
              }
              
              
          }
          else if(fromDate != null && toDate != null){
              filterDuration = durationFilter.customDate(fromDate, toDate);
          }
          if(filterDuration!=null){
              // The duration helpers return both bounds as one comma-separated string. Splitting
              // "a,b" gives {a, b}, which BETWEEN uses as the lower and upper bound on START_TIME.
              String[] duration = filterDuration.split(",");
              Criteria durationCriteria = new Criteria(Column.getColumn("RCHistoryViewer", "START_TIME"),
                                                      duration,
                                                      QueryConstants.BETWEEN);
              commonCrit = commonCrit!=null?commonCrit.and(durationCriteria):durationCriteria;
          }
          String platform = request.getParameter("platform");
          // Empty or -1 means no platform filter; any other value must parse as a Long.
          if (platform != null && !platform.equals("-1") && !platform.equals("")) {
              Long platformID = new Long(platform);
              Criteria platformCriteria = new Criteria(Column.getColumn("OSPlatformType", "OS_PLATFORM_ID"), platformID, QueryConstants.EQUAL, false);
              if (commonCrit != null) {
                  if (platformCriteria != null) {
                      commonCrit = commonCrit.and(platformCriteria);
                  }
              } else {
                  commonCrit = platformCriteria;
              }
          }
          logger.log(Level.INFO,"{0} ->  Criteria is  : {1}",new Object[]{sourceMethod, commonCrit});
          // Only the event view narrows to a single computer by resourceID; the history view
          // ignores that parameter.
          if (viewUnique.equalsIgnoreCase("RDSEventView")) {
              if(resourceIDStr != null && !resourceIDStr.equals("")){
                  long resourceID = Long.parseLong(resourceIDStr);
                  Criteria crit = new Criteria(Column.getColumn("RCHistoryResource", "RESOURCE_ID"), resourceID, QueryConstants.EQUAL);
                  if(commonCrit != null){
                      if(crit != null){
                          commonCrit = commonCrit.and(crit);
                      }
                  }
                  else{
                      commonCrit = crit;
                  }
              }
          }

         // Sets the complete criteria, replacing the partial one stored earlier, before handing
         // over to the parent.
         selectQuery.setCriteria(commonCrit);  
         logger.log(Level.FINE,"{0} ->  SelectQuery is  : {1}",new Object[]{sourceMethod, selectQuery});
         logger.log(Level.FINE,"{0} ->  SelectQuery is  : {1}",new Object[]{sourceMethod, RelationalAPI.getInstance().getSelectSQL(selectQuery)});
          super.setCriteria(selectQuery, viewCtx);
        } catch(Exception ex) {
            logger.log(Level.WARNING,sourceMethod + " -> Exception occured while setting the criteria on RDSHistory due to : ",ex);
        }  
      }
      
     
  }
