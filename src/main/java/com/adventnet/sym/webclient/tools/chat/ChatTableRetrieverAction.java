/*
 * Builds the SQL fragments that are substituted into the chat user view's query template, chosen
 * by variable name and driven by request parameters. ID_JOIN and SUBID_JOIN add a
 * UserResourceMapping join for logins without the All_Managed_Computer role, and SCRITERIA then
 * filters on that mapping's LOGIN_ID under the same role test, so the joins and the criterion must
 * stay in step. CRITERIA_JOIN adds the custom-group join that SCRITERIA's GROUP_RESOURCE_ID filter
 * needs. Each parameter goes through DMIAMEncoder.encodeSQL before it is concatenated, and
 * getSQLString returns the superclass query unchanged.
 */
package com.adventnet.sym.webclient.tools.chat;

import com.adventnet.client.components.table.web.DMSqlViewRetrieverAction;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.sym.server.admin.CustomerInfoThreadLocal;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.customgroup.CustomGroupUtil;
import com.me.devicemanagement.framework.server.util.DMIAMEncoder;
import com.me.devicemanagement.framework.webclient.common.SYMClientUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

public class ChatTableRetrieverAction extends DMSqlViewRetrieverAction {

  private Logger logger = Logger.getLogger("ChatClientLogger");

	@Override
  public String getVariableValue(ViewContext viewCtx, String variableName) {
    viewCtx.getUniqueId();
    HttpServletRequest request = viewCtx.getRequest();
    // customGroup and liveUserFilter are read before the branch because more than one variable
    // uses them: CRITERIA_JOIN and SCRITERIA must both see the same customGroup value.
    String customGroup = DMIAMEncoder.encodeSQL(request.getParameter("customGroup"));
    String liveUserFilter = DMIAMEncoder.encodeSQL(request.getParameter("liveUserFilter"));
    String crit = "";
    if (variableName.equals("ID_JOIN")) {
      // Conditional joins are needed as per rbac
      String userJoin = "";
      Long loginID = SYMClientUtil.getLoginId(request);
      // Holders of All_Managed_Computer see every computer, so they get no join; for everyone
      // else, an empty string here would leave the LOGIN_ID criterion added in SCRITERIA pointing
      // at a table missing from the query.
      boolean isAdmin = DMUserHandler.isUserInRole(loginID, "All_Managed_Computer");
      if (!isAdmin) {
        userJoin = "inner join UserResourceMapping on compresource.RESOURCE_ID = UserResourceMapping.RESOURCE_ID";
      }
      return userJoin;
    } else if (variableName.equals("SUBID_JOIN")) {
      // Conditional joins are needed as per rbac
      String userJoin = "";
      Long loginID = SYMClientUtil.getLoginId(request);
      boolean isAdmin = DMUserHandler.isUserInRole(loginID, "All_Managed_Computer");
      if (!isAdmin) {
        userJoin = "inner join UserResourceMapping on subcompresource.RESOURCE_ID = UserResourceMapping.RESOURCE_ID";
      }
      return userJoin;
    } else if (variableName.equals("CRITERIA_JOIN")) {
      String criteriaJoin = "";
      // A null or "all" group means no group filter; the join is added under the same condition
      // that SCRITERIA uses before it filters on CUSTOMGROUPMEMBERREL.
      if (customGroup != null && !"all".equals(customGroup)) {
        criteriaJoin = "inner join CUSTOMGROUPMEMBERREL on MANAGEDCOMPUTER.RESOURCE_ID = CUSTOMGROUPMEMBERREL.MEMBER_RESOURCE_ID";
      }
      return criteriaJoin;
    } else if (variableName.equals("SCRITERIA")) {
      // SCRITERIA starts from the superclass value and appends AND clauses, so every clause below
      // assumes that earlier text exists to follow.
      crit = super.getVariableValue(viewCtx, variableName);
      String domainBranchFilter = DMIAMEncoder.encodeSQL(request.getParameter("domainBranchFilter"));
      String domain = DMIAMEncoder.encodeSQL(request.getParameter("domain"));
      String branchId = DMIAMEncoder.encodeSQL(request.getParameter("branchOffice"));
      crit = crit + " and ManagedComputer.MANAGED_STATUS = " + 61;
      crit = crit + " and userresource.RESOURCE_TYPE = 2";

      if ((customGroup != null) && (!"all".equals(customGroup)))
      {
          Long customGroupID = new Long(customGroup);
          List<Long> cgsIncludingChildren = new ArrayList<>();
        // If the child-group lookup throws, the filter falls back to the selected group alone and
        // does not fail the view.
        try {
          cgsIncludingChildren.addAll(Arrays.asList(CustomGroupUtil.getAllMappedCGIds(customGroupID)));
        } catch (Exception ignored) {
          cgsIncludingChildren.add(customGroupID);
        }
        // IDs are quoted and comma-joined, so groups 5 and 7 give "GROUP_RESOURCE_ID IN
        // ('5','7')".
        crit = crit + " and CUSTOMGROUPMEMBERREL.GROUP_RESOURCE_ID IN (" + cgsIncludingChildren.stream().map(Object::toString).collect(Collectors.joining("','", "'","'")) + ")";
      }
      else  if(domainBranchFilter == null || !domainBranchFilter.equalsIgnoreCase("all")) {
        if(domain != null && !domain.equalsIgnoreCase("null")) {
          logger.log(Level.FINE, " -> Domain Name : {0}", domain);
          if (!domain.equalsIgnoreCase("all")) {
            crit = crit + " and compresource.DOMAIN_NETBIOS_NAME = '" + domain + "'" ;
          }
        } else if(branchId != null && !branchId.equalsIgnoreCase("null")) {
          logger.log(Level.FINE, " -> BranchOffice ID : {0}", branchId);
          if (!branchId.equalsIgnoreCase("all")) {
            crit = crit + " and BranchMemberResourceRel.BRANCH_OFFICE_ID = '" + branchId + "'" ;
          }
          }
      }
      // A missing liveUserFilter defaults to showing only online users; "all" skips the
      // login-state clause.
      if (liveUserFilter == null) {
				liveUserFilter = "online";
      }
      if (!"all".equals(liveUserFilter)) {
				String userFilterCriteria = " and (USERCOMPUTERSREL.LOGGED_IN_COMPUTERS IS NOT NULL and USERCOMPUTERSREL.LOGGED_IN_COMPUTERS!='Not Available')";
				if (liveUserFilter.equals("offline")) {
					userFilterCriteria = " and (USERCOMPUTERSREL.LOGGED_IN_COMPUTERS IS NULL or USERCOMPUTERSREL.LOGGED_IN_COMPUTERS = 'Not Available')";
        }
				crit = crit + userFilterCriteria;
      }
      if (crit != null) {
        crit = crit + " and COMPUTER.OS_PLATFORM=1";
      }
      Long loginID = SYMClientUtil.getLoginId(request);
      if ( !DMUserHandler.isUserInRole(loginID, "All_Managed_Computer")) { //No I18N
        String userCrit =  "UserResourceMapping.LOGIN_ID = " + loginID; //No I18N
        crit = crit + " and " + userCrit; //No I18N
      }
      boolean isMSP = CustomerInfoUtil.getInstance().isMSP();
      if(isMSP)
      {
        // The customer filter is added only in MSP mode and only when the thread-local marks this
        // as a client call.
        String isClientCall = CustomerInfoThreadLocal.getIsClientCall();
        if(isClientCall != null)
        {
          Long[] customers = CustomerInfoUtil.getInstance().getCustomers();
          // Example: customers {3,5} append " and userresource.CUSTOMER_ID in (3,5 )", while {3}
          // appends "= 3".
          if(customers != null && ((customers.length > 0) && ((customers.length != 1) || (customers[0] != -1)))) //No customer criteria for an empty list or a lone -1
          {
            if(customers.length == 1) {
              crit = crit + " and userresource.CUSTOMER_ID = "+customers[0];
            }
            else {
              crit = crit + " and userresource.CUSTOMER_ID in ("+customers[0];
              for(int i=1; i<customers.length; i++) {
                crit = crit + ","+customers[i];
              }
              crit = crit +" )";
            }
          }
        }
      }
    } else {
      // Every other variable is delegated to the superclass, with null turned into an empty string
      // so the template substitution never receives null.
      crit = super.getVariableValue(viewCtx, variableName);
      if (crit == null) {
        crit = "";
      }
    }
    return crit;
  }

  @Override
  public String getSQLString(ViewContext viewCtx) throws Exception
  {
      String uniqueID = viewCtx.getUniqueId();
      String sQuery = super.getSQLString(viewCtx);
      String join = "";
      if (uniqueID != null) {
          uniqueID = uniqueID.trim();
      }
      return sQuery;
  }

}
