/*
 * Builds the SQL for the tools status report views by filling named placeholders in stored query
 * templates. getSQLString picks a template by view name, then asks getVariableValue for each
 * placeholder: a free-edition join, the row criteria, and joins that limit non-admin users to
 * their mapped resources. The criteria come from request parameters such as collection, computer,
 * tool, status, domain, branch office and custom group. Each is parsed as numbers or passed
 * through DMIAMEncoder.encodeSQL before it is placed in the SQL, and the result is merged with the
 * criteria the parent class returns. Views not named here fall back to the parent class.
 */
package com.adventnet.sym.webclient.tools;

import com.adventnet.client.components.table.web.DMSqlViewRetrieverAction;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.FreeEditionHandler;
import com.adventnet.sym.server.authentication.DCCoreUserHandler;
import com.adventnet.sym.webclient.common.SYMClientUtil;
import com.adventnet.sym.webclient.configurations.views.ViewConfigTableRetrieverAction;
import com.me.dc.tools.systemtools.api.v1.service.SystemToolsService;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.sql.SQLProvider;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.devicemanagement.framework.server.util.DMIAMEncoder;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class PMToolsStatusSqlViewController extends DMSqlViewRetrieverAction {
       
    private Logger logger = Logger.getLogger(PMToolsStatusSqlViewController.class.getName());
    
    @Override
    public String getVariableValue(ViewContext viewCtx, String variableName) {
        // The parent's value for the variable: SCRITERIA merges it in at the end, and unmatched
        // variables return it with null turned into an empty string.
        String scrit = super.getVariableValue(viewCtx, variableName);
        HttpServletRequest request = viewCtx.getRequest();
        boolean freeEdition = FreeEditionHandler.getInstance().isFreeEdition();
        if(variableName.equals("FREEEDITION")){
            String join = "";
            if(freeEdition){
               logger.log(Level.INFO, "Comes inside Free Edition status view");
               // Adds the managedComputer alias that the free-edition MANAGED_STATUS filter in
               // SCRITERIA uses for views outside the two status view CVIDs.
               join = " inner join ManagedComputer as managedComputer on ctr.resource_id=managedComputer.resource_id ";
            }
            return join;
        }
        else if (variableName.equals("SCRITERIA")) {

            // Starts as an always-true term so later parts can be joined with " and "; the
            // non-summary branch replaces it outright.
            String crit = "(1 = 1)";
            String uniqueID = viewCtx.getUniqueId();
            if (uniqueID.equals("PMToolsSummaryView") || uniqueID.equals("PMToolsSummaryCGReportView")) {
                try {
                    // Restricts rows to the customers the current session may see; an empty string
                    // means no customer restriction is added.
                    String customerCrit = CustomerInfoUtil.getInstance().getCustomerCritForACSQLString("CollnToCustomerRel.CUSTOMER_ID");
                    if (!customerCrit.equals("")) {
                        if (crit.equals("")) {
                            crit = customerCrit;
                        } else {
                            crit += " and " + customerCrit;
                        }
                    }
                    Long userID = ApiFactoryProvider.getAuthUtilAccessAPI().getUserID();
                    Long loginID = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();

                    // Pass the scope details from the request
                    ViewConfigTableRetrieverAction viewconf = new ViewConfigTableRetrieverAction();
                    viewconf.setscopeDetails(loginID, userID, request);
                    if (uniqueID.equals("PMToolsSummaryCGReportView")) {
                        String customGroupID = request.getParameter("customGroupId");
                        // Appends like '<encoded id>' with no wildcard added, so the group ID is
                        // matched against the encoded parameter value as given.
                        crit += " and filtercomponentvalue.id like '" + DMIAMEncoder.encodeSQL(customGroupID) + "'";
                    }
                } catch (Exception ex) {
                    Logger.getLogger(PMToolsStatusSqlViewController.class.getName()).log(Level.SEVERE, null, ex);
                    // Any failure, including the customer lookup, aborts the view with an
                    // unchecked exception rather than returning partial criteria.
                    throw new RuntimeException(ex);
                }
            } else {

                // Both IDs go through toNumericList, so a non-numeric value throws
                // NumberFormatException here, outside the try below, while a missing parameter
                // stays null.
                String comp_id= toNumericList(viewCtx.getRequest().getParameter("computerResourceID"));
                String reqValue = toNumericList(viewCtx.getRequest().getParameter("collectionID"));
                try {
                    Long userID = ApiFactoryProvider.getAuthUtilAccessAPI().getUserID();
                    Long loginID = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
                    // Long.valueOf needs the collection ID to be a single number; a missing or
                    // comma-separated ID throws inside the try and ends as a RuntimeException.
                    Boolean validSTAction = SystemToolsService.validateSystemToolsAction(Long.valueOf(reqValue), userID);
                    // Non-admin users without rights to this action get (1 = 0), which matches no
                    // rows; the early return also skips the merge with the parent criteria.
                    if (!DCCoreUserHandler.isUserInRole(loginID, "admin") && validSTAction==false) {
                        crit = "(1 = 0)";
                        return crit;
                    }
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
                if (reqValue == null) {
                    logger.log(Level.FINEST, "collectionID sent for Status Report is null");
                } else {
                    // Replaces the (1 = 1) starting term, so every later term is appended to the
                    // collection filter.
                    crit = " ctr.collection_id = "+ reqValue;
                }

                // Without a computer ID the tool and status filters apply: tool=all with
                // status=3,4 adds " and ach.status in (3,4)", while tool=5 with status=3 adds
                // config_id in (5) and status = (3); no tool adds nothing.
                if(comp_id == null) {
                String tool = viewCtx.getRequest().getParameter("tool");
                String status = viewCtx.getRequest().getParameter("status");
                if (tool == null || tool.equals("")) {
                    logger.log(Level.FINEST, "Filter value is All");
                } else if(tool.equals("all")) {
                    crit += " and ach.status in ("+(toNumericList(status))+")";
                } else {
                    crit += " and cd1.config_id in (" + toNumericList(tool) + ") and ach.status = ("+(toNumericList(status))+")";
                }
                } else {
                    // A computer ID overrides the tool and status filtering and narrows the result
                    // to that one resource in the collection.
                    crit = " ctr.collection_id = "+reqValue+" and ctr.resource_id = "+comp_id ;
                }
                if (freeEdition) {
                   try {
                       // The CVNAME value of the current view's table config is read as a Long and
                       // compared with the CVID set to pick which alias carries MANAGED_STATUS.
                       Long viewId = (Long) viewCtx.getModel().getViewConfiguration().getRow("ACTableViewConfig").get("CVNAME");
                       HashSet<Long> cvid = new HashSet<Long>();
                       try {
                           // A failed lookup is logged and leaves the set empty, so the
                           // managedComputer alias is used.
                           cvid = new HashSet<Long>(getCVIDForToolsStatusViews());
                       } catch (Exception ex) {
                           Logger.getLogger(PMToolsStatusSqlViewController.class.getName()).log(Level.SEVERE, null, ex);
                       }
                       if (cvid.contains(viewId)) {
                           crit += " and mcr.MANAGED_STATUS=61";
                       } else {
                           crit += " and managedComputer.MANAGED_STATUS=61";
                       }
                   } catch (DataAccessException ex) {
                       // If the view configuration cannot be read, the managed-status filter is
                       // skipped rather than failing the view.
                       logger.log(Level.INFO, "Parent View could not be determined : {0}", ex);
                   }
                }
                // The encoded value is compared with All; both the domain and branch office values
                // become quoted literals prefixed by DBUtil.getConditionPrefix().
                String domainName = DMIAMEncoder.encodeSQL(viewCtx.getRequest().getParameter("domain"));
                if (domainName != null && !domainName.equals("All")) {
                    String domainCrit = "res.domain_netbios_name = " + DBUtil.getConditionPrefix() + "'" + domainName + "'";
                    if (crit.equals("")) {
                        crit = domainCrit;
                    } else {
                        crit = crit + " and " + domainCrit;
                    }
                }
                String branchOfficeName = DMIAMEncoder.encodeSQL(viewCtx.getRequest().getParameter("branchOffice"));
                if (branchOfficeName != null && !branchOfficeName.equals("All")) {
                    String branchOffCrit = "bod.BRANCH_OFFICE_ID = " + DBUtil.getConditionPrefix() + "'" + branchOfficeName + "'";
                    if (crit.equals("")) {
                        crit = branchOffCrit;
                    } else {
                        crit = crit + " and " + branchOffCrit;
                    }
                }

            }
            // An empty crit takes the parent criteria as is; otherwise a non-null parent criteria
            // is ANDed on.
            if (crit.equals("")) {
                crit = scrit;
            } else {
                if (scrit != null) {
                    crit += " and " + scrit;
                }
            }
            logger.log(Level.INFO, "Criteria : {0}", crit);
            return crit;
        }
        Long loginID = SYMClientUtil.getLoginId(viewCtx.getRequest());
        // Users with the All_Managed_Computer role count as admin here and see every resource;
        // others get UserResourceMapping joins, which getSQLString pairs with LOGIN_ID filters.
        boolean isAdmin = DCCoreUserHandler.isUserInRole(loginID, "All_Managed_Computer");
        
        if (variableName.equalsIgnoreCase("TECH_JOIN")) {
            String tech_join = "";
            if (!isAdmin) {
                tech_join += "inner join UserResourceMapping urm on urm.RESOURCE_ID = res.RESOURCE_ID ";
            }
            return tech_join;
        }

         if(variableName.equalsIgnoreCase("INNER_TECH_JOIN")) {
            String inner_tech_join = "";
            if (!isAdmin) {
                inner_tech_join += "inner join UserResourceMapping urmg on urmg.RESOURCE_ID = subres.RESOURCE_ID ";
            }
            return inner_tech_join;
        }
        
        // Any other variable returns the parent's value, with null mapped to an empty string so
        // templates never receive null.
        if(scrit == null){
            scrit = "";
        }
        return scrit;
    }
    
    @Override
    public String getSQLString(ViewContext viewCtx) throws Exception {
        String sqlString = null;
        String viewName = viewCtx.getUniqueId();
        HttpServletRequest request = viewCtx.getRequest();
        Long loginID = SYMClientUtil.getLoginId(viewCtx.getRequest());
        boolean isAdmin = DCCoreUserHandler.isUserInRole(loginID, "All_Managed_Computer");
        // Summary status views use template 12001, which also takes the tech joins and an inner
        // subquery criteria; the property keys are the literal ${NAME} placeholders.
        if (viewName.equalsIgnoreCase("PMToolsStatusView") || viewName.equalsIgnoreCase("PMStatusCheckDiskView") || viewName.equalsIgnoreCase("PMStatusCleanDiskView")
                || viewName.equalsIgnoreCase("PMStatusDefragmenterView") || viewName.equalsIgnoreCase("PMStatusCheckCleanView") || viewName.equalsIgnoreCase("PMStatusCheckDefragView")
                || viewName.equalsIgnoreCase("PMStatusCleanDefragView")) {
            String scrit = getVariableValue(viewCtx, "SCRITERIA");
            // The inner subquery alias subctr is filtered to the same collection as the outer
            // criteria.
            String innercrit = " and subctr.collection_id = " + toNumericList(viewCtx.getRequest().getParameter("collectionID"));
            if(!isAdmin) {
                // These LOGIN_ID terms rely on the urm and urmg aliases that TECH_JOIN and
                // INNER_TECH_JOIN add for the same non-admin users.
                scrit += " and  urm.LOGIN_ID = " + loginID;
                innercrit += " and  urmg.LOGIN_ID = " + loginID;
            }
            Properties variableProps = new Properties();
            variableProps.setProperty("${FREEEDITION}", getVariableValue(viewCtx, "FREEEDITION"));
            // Each single quote in the criteria becomes a backslash plus quote (the replacement
            // string needs four backslashes for one literal backslash), so name = 'x' becomes name
            // = \'x\'.
            variableProps.setProperty("${SCRITERIA}",  scrit.replaceAll("'", "\\\\'"));
            variableProps.setProperty("${TECH_JOIN}", getVariableValue(viewCtx, "TECH_JOIN"));
            variableProps.setProperty("${INNER_TECH_JOIN}",getVariableValue(viewCtx, "INNER_TECH_JOIN"));
            variableProps.setProperty("${innercriteria}",innercrit);
            sqlString = SQLProvider.getInstance().getSQLString(12001, variableProps);
        } else if (viewName.equalsIgnoreCase("PMToolsComputerStatusView") || viewName.equalsIgnoreCase("PMComputerStatusCheckDiskView") || viewName.equalsIgnoreCase("PMComputerStatusCleanDiskView")
                || viewName.equalsIgnoreCase("PMComputerStatusDefragmenterView") || viewName.equalsIgnoreCase("PMComputerStatusCheckCleanView") || viewName.equalsIgnoreCase("PMComputerStatusCheckDefragView")
                || viewName.equalsIgnoreCase("PMComputerStatusCleanDefragView")) {
            Properties variableProps = new Properties();
            variableProps.setProperty("${FREEEDITION}", getVariableValue(viewCtx, "FREEEDITION"));
            // Computer status views use template 12002 with only the free-edition join and the
            // criteria, whose quotes are not escaped.
            variableProps.setProperty("${SCRITERIA}", getVariableValue(viewCtx, "SCRITERIA"));
            sqlString = SQLProvider.getInstance().getSQLString(12002, variableProps);
        } else {
            // Any other view name falls back to the parent class's SQL.
            sqlString = super.getSQLString(viewCtx);
        }
        logger.log(Level.FINEST,"SQL String before :{0}",sqlString);
        // Turn every \'' sequence back into a single quote
        sqlString = sqlString.replaceAll("\\\\''", "'");
        logger.log(Level.FINEST,"SQL String after :{0}",sqlString);
        return sqlString;
    }
    
   /**
    * Normalises a comma-separated ID list by parsing each trimmed part as a long, so only numbers
    * reach the SQL; for example " 3, 07" becomes "3,7". Null gives null, and an empty string or
    * any non-numeric part throws NumberFormatException.
    */
   private static String toNumericList(String value) {
       if (value == null) {
           return null;
       }
       StringBuilder sb = new StringBuilder();
       for (String part : value.split(",")) {
           if (sb.length() > 0) {
               sb.append(",");
           }
           sb.append(Long.parseLong(part.trim()));
       }
       return sb.toString();
   }

   /**
    * Looks up CustomViewConfiguration rows whose CVNAME is PMToolsStatusView or
    * PMToolsComputerStatusView and returns their CVID values; no match gives an empty set, and
    * database errors propagate to the caller, which logs them.
    */
   private HashSet<Long> getCVIDForToolsStatusViews() throws Exception {
       SelectQuery selectQuery = new SelectQueryImpl(new Table("CustomViewConfiguration"));
       Column col = Column.getColumn("CustomViewConfiguration", "CVNAME");
       selectQuery.addSelectColumn(new Column(null, "*"));
       Criteria criteria1 = new Criteria(col, "PMToolsStatusView", QueryConstants.EQUAL);
       Criteria criteria2 = new Criteria(col, "PMToolsComputerStatusView", QueryConstants.EQUAL);
         Criteria criteria = criteria1.or(criteria2);
       selectQuery.setCriteria(criteria);
         HashSet<Long> cvid = new HashSet<Long>();
         HashSet<Long> queryid = new HashSet<Long>();
       DataObject collRelDO =  SyMUtil.getPersistence().get(selectQuery);
       if(!collRelDO.isEmpty()){
             Iterator rows = collRelDO.getRows("CustomViewConfiguration");
             while(rows.hasNext()){
		   Row row = (Row)rows.next();
		   queryid.add((Long)row.get("QUERYID"));
                 cvid.add((Long)row.get("CVID"));
	
             }
	}
        return cvid;
   }
}
