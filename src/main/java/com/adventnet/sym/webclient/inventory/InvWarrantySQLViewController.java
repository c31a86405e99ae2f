/*
 * Supplies the SQL fragments for two warranty reports, told apart by the view unique id
 * "SoonToExpireWarranty" or "ExpiredWarranty". getVariableValue starts from the parent's value for
 * each template variable. For SCRITERIA it appends AND-ed filters built from request parameters,
 * the customer scope, expiry-date bounds and, for users without the All_Managed_Computer role, a
 * login filter. ID_JOIN returns the inner joins those filters refer to, and CUSTOM_COLUMNS returns
 * a comma-led list of custom columns. updateViewModel sets custom column info before the parent
 * builds the model, and getSQLString only logs the query it assembles.
 */
package com.adventnet.sym.webclient.inventory;

import com.adventnet.client.components.table.web.DMSqlViewRetrieverAction;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.sym.server.inventory.InvUtil;
import com.adventnet.sym.webclient.admin.customcolumn.DCCustomColumnHandler;
import com.me.dc.server.factory.DCApiFactoryProvider;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.devicemanagement.framework.server.util.DMIAMEncoder;
import com.me.devicemanagement.framework.webclient.common.SYMClientUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class InvWarrantySQLViewController extends DMSqlViewRetrieverAction {

    private static String className = InvWarrantySQLViewController.class.getName();
    private static Logger logger = Logger.getLogger(className);

    @Override
    public void updateViewModel(ViewContext viewCtx) throws Exception {
        // These calls run before super.updateViewModel, so the primary key and PII custom column
        // information they set is in place when the parent builds the model.
        DCApiFactoryProvider.getDCCustomColumnHandler().setTablePrimaryKeyInfoInRequest(viewCtx);
        DCApiFactoryProvider.getDCCustomColumnHandler().setPIICustomColumnsInfo(viewCtx);
        super.updateViewModel(viewCtx);
    }

    @Override
    public String getVariableValue(ViewContext viewCtx, String variableName) {
        // scrit starts as the parent's value for this variable. Each branch below either appends
        // to it or returns a different string, and variables no branch handles come back
        // unchanged.
        String scrit = super.getVariableValue(viewCtx, variableName);
        String uniqueID = viewCtx.getUniqueId();
        DCCustomColumnHandler customColumnHandler = null;
        Criteria crit = null;
        try {
            HttpServletRequest request = viewCtx.getRequest();
            Long currentTime = System.currentTimeMillis();
            String domain = request.getParameter("domain");
            if(domain != null)
            {
                // The domain is encoded because the Criteria built from it is turned into text
                // with toString and concatenated into the criteria string.
                domain = DMIAMEncoder.encodeSQLForNonPatternContext(domain);//No i18n
            }
            String branchIdStr = request.getParameter("branchOffice");
            // branchOffice takes precedence, and branch is read only when branchOffice is absent.
            if(branchIdStr==null)
            {
                branchIdStr = request.getParameter("branch");
            }
            branchIdStr = DMIAMEncoder.encodeSQL(branchIdStr);
            String daysCnt = request.getParameter("daysLeft");
            String customGpStr = request.getParameter("customGroup");
            if(customGpStr != null)
            {
                customGpStr = DMIAMEncoder.encodeSQL(customGpStr);
            }
            
            Long loginID = SYMClientUtil.getLoginId(request);
            int days = 0;
            // A missing or "all" daysLeft leaves days at 0, which skips the days-left filter. A
            // non-numeric value throws, and SCRITERIA then resolves to a criteria that matches
            // no rows.
            if (daysCnt != null && !daysCnt.equalsIgnoreCase("all")) {
                days = Integer.valueOf(daysCnt);
            }
            boolean isSAS = CustomerInfoUtil.getInstance().isSAS();
            // The handler is fetched only outside SAS mode. In SAS mode it stays null, so
            // CUSTOM_COLUMNS resolves to an empty string.
            if (!isSAS) {
                customColumnHandler = DCApiFactoryProvider.getDCCustomColumnHandler();
            }
            String customerCrit = CustomerInfoUtil.getInstance().getCustomerCritForACSQLString("Resource.CUSTOMER_ID");
            if (("SoonToExpireWarranty").equals(uniqueID)) {
                String scriteria = "SCRITERIA";
                if (variableName.equals(scriteria)) {
                    // The customer criteria string is appended as-is, and only when it is
                    // non-empty.
                    if (customerCrit != null && !customerCrit.isEmpty()) {
                        scrit = scrit + " and " + customerCrit;
                    }
                    // For domain, branch and custom group, an absent parameter or the value "all"
                    // adds no filter.
                    if (domain != null && !"all".equals(domain)) { //No I18N
                        crit = new Criteria(Column.getColumn("Resource", "DOMAIN_NETBIOS_NAME"), domain, QueryConstants.EQUAL);
                        scrit = scrit + " and " + crit.toString();
                    }
                    if (branchIdStr != null && !branchIdStr.equals("") && !branchIdStr.equals("all")) { //No I18N
                        // A non-numeric branch id throws here, and SCRITERIA then resolves to a
                        // criteria that matches no rows.
                        crit = new Criteria(Column.getColumn("BranchMemberResourceRel", "BRANCH_OFFICE_ID"), Long.valueOf(branchIdStr), QueryConstants.EQUAL);
                        scrit = scrit + " and " + crit.toString();
                    }
                    if (customGpStr != null && !"all".equals(customGpStr)) {
                        // An IN criteria over the ids that getAllMappedSubCustomGroupIDs returns
                        // for the chosen group. It relies on the CustomGroupMemberRel join that
                        // ID_JOIN adds under the same condition.
                        crit = new Criteria(Column.getColumn("CustomGroupMemberRel", "GROUP_RESOURCE_ID"), InvUtil.getAllMappedSubCustomGroupIDs(Long.valueOf(Long.parseLong(customGpStr))), QueryConstants.IN);
                        scrit = scrit + " and " + crit.toString();
                    }
                    // Raw SQL per database. The expiry is divided by 1000 and the current epoch
                    // seconds are subtracted, then the result is divided by 86400 and floored to
                    // whole days. Example: expiry 10.5 days ahead with days 30 gives FLOOR(10.5) =
                    // 10, and 10 < 30 keeps the row. Any other database name adds no days clause.
                    if (days > 0) {
                        String dbName = DBUtil.getActiveDBName();
                        if (dbName.equals("mssql")) {
                            scrit = scrit + " and FLOOR(((InvComputerExtn.WARRANTY_EXPIRY_DATE/1000)- CAST(DATEDIFF(s,'19700101',GETDATE()) as bigint)) / 86400) < " + days;
                        } else if (dbName.equals("mysql")) {
                            scrit = scrit + " and FLOOR(((InvComputerExtn.WARRANTY_EXPIRY_DATE/1000)- UNIX_TIMESTAMP()) / 86400) < " + days;

                        } else if(dbName.equals("postgres")){
                            scrit = scrit+" and FLOOR(((InvComputerExtn.WARRANTY_EXPIRY_DATE/1000)-extract(epoch from now()-TIMESTAMP  '19700101'):: bigint) / 86400) < " + days;
                        }
                    }
                    // Adds expiry > now, which drops already expired machines, unless the criteria
                    // already contains that exact lower-bound text. The check is a plain substring
                    // match.
                    if (!scrit.contains("InvComputerExtn.WARRANTY_EXPIRY_DATE >")) //No I18N
                    {
                        crit = new Criteria(Column.getColumn("InvComputerExtn", "WARRANTY_EXPIRY_DATE"), currentTime, QueryConstants.GREATER_THAN);
                        scrit = scrit + " and " + crit.toString();
                    }
                    // Users without the All_Managed_Computer role see only computers mapped to
                    // their login. ID_JOIN adds the UserResourceMapping join under the same role
                    // check.
                    if (!DMUserHandler.isUserInRole(loginID, "All_Managed_Computer")) {
                        crit = new Criteria(Column.getColumn("UserResourceMapping", "LOGIN_ID"), loginID, QueryConstants.EQUAL);
                        // A blank criteria would leave a dangling leading "and", so in that case
                        // the login criteria is used on its own.
                        if (scrit != null && !scrit.trim().trim().equalsIgnoreCase("")) {
                            scrit = scrit + " and " + crit.toString();
                        } else {
                            scrit = crit.toString();
                        }
                    }
                }
                // The list is prefixed with a comma so it can follow other columns. When there are
                // no custom columns, an empty string is returned.
                if (variableName.equalsIgnoreCase("CUSTOM_COLUMNS")) {
                    String customColumn = "";
                    if (customColumnHandler != null) {
                        customColumn = customColumnHandler.getCustomColumns("ManagedComputerCustomFields");

                        String comma = ",";
                        if (customColumn != null && !customColumn.isEmpty()) {
                            customColumn = comma.concat(customColumn);
                            return customColumn;
                        }
                    }
                    return customColumn;
                } else if (variableName.equals("ID_JOIN")) {
                    String userJoin = "";

                    // Uses the same role and custom group conditions as SCRITERIA, so the joined
                    // tables match the filters that reference them.
                    boolean isAdmin = DMUserHandler.isUserInRole(loginID, "All_Managed_Computer");
                    if (!isAdmin) {
                        userJoin = "inner join UserResourceMapping on ManagedComputer.RESOURCE_ID = UserResourceMapping.RESOURCE_ID";
                    }
                    if (customGpStr != null && !"all".equals(customGpStr)) {
                        userJoin = userJoin + " inner join CustomGroupMemberRel on CustomGroupMemberRel.MEMBER_RESOURCE_ID = Resource.RESOURCE_ID";
                    }
                    return userJoin;
                }
            }
            // Applies the same domain, branch and custom group filters, but without the days-left
            // filter, and bounds the expiry to the past.
            if (("ExpiredWarranty").equals(uniqueID)) {
                String scriteria = "SCRITERIA";
                if (variableName.equals(scriteria)) {
                    if (customerCrit != null && !customerCrit.isEmpty()) {
                        scrit = scrit + " and " + customerCrit+" ";
                    }

                    if (domain != null && !"all".equals(domain)) { //No I18N
                        crit = new Criteria(Column.getColumn("Resource", "DOMAIN_NETBIOS_NAME"), domain, QueryConstants.EQUAL);
                        scrit = scrit + " and " + crit.toString();
                    }
                    if (branchIdStr != null && !branchIdStr.equals("") && !branchIdStr.equals("all")) { //No I18N
                        crit = new Criteria(Column.getColumn("BranchMemberResourceRel", "BRANCH_OFFICE_ID"), Long.valueOf(branchIdStr), QueryConstants.EQUAL);
                        scrit = scrit + " and " + crit.toString();
                    }
                    if (customGpStr != null && !"all".equals(customGpStr)) {
                        // A non-numeric custom group id throws here. The catch below then turns
                        // SCRITERIA into a criteria that matches no rows.
                        Long customGroupID = new Long(customGpStr);
                        crit = new Criteria(Column.getColumn("CustomGroupMemberRel", "GROUP_RESOURCE_ID"), InvUtil.getAllMappedSubCustomGroupIDs(customGroupID), QueryConstants.IN);
                        scrit = scrit + " and " + crit.toString();
                    }
                    // Keeps rows where 0 < expiry < now, so an expiry of 0 or below is excluded
                    // along with future dates. Example: an expiry of yesterday's milliseconds
                    // passes both bounds.
                    crit = new Criteria(Column.getColumn("InvComputerExtn", "WARRANTY_EXPIRY_DATE"), new Integer(0), QueryConstants.GREATER_THAN).and(Column.getColumn("InvComputerExtn", "WARRANTY_EXPIRY_DATE"), currentTime, QueryConstants.LESS_THAN);
                    scrit = scrit + " and " + crit.toString();
                }
                if (variableName.equals("ID_JOIN")) {
                    String userJoin = "";
                    boolean isAdmin = DMUserHandler.isUserInRole(loginID, "All_Managed_Computer");
                    if (!isAdmin) {
                        userJoin = "inner join UserResourceMapping on ManagedComputer.RESOURCE_ID = UserResourceMapping.RESOURCE_ID";
                    }
                    if (customGpStr != null && !"all".equals(customGpStr)) {
                        userJoin = userJoin + " inner join CustomGroupMemberRel on CustomGroupMemberRel.MEMBER_RESOURCE_ID = Resource.RESOURCE_ID";
                    }
                    return userJoin;
                }
                if (variableName.equalsIgnoreCase("CUSTOM_COLUMNS")) {
                    String customColumn = "";
                    if (customColumnHandler != null) {
                        customColumn = customColumnHandler.getCustomColumns("ManagedComputerCustomFields");
                        String comma = ",";
                        if (customColumn != null && !customColumn.isEmpty()) {
                            customColumn = comma.concat(customColumn);
                        }
                    }
                    return customColumn;
                }
                // This is reached by SCRITERIA and by every other variable not returned above. The
                // login filter is therefore appended, with a leading " and ", to each of their
                // values.
                if (!DMUserHandler.isUserInRole(loginID, "All_Managed_Computer")) {
                    crit = new Criteria(Column.getColumn("UserResourceMapping", "LOGIN_ID"), loginID, QueryConstants.EQUAL);
                    scrit = scrit + " and " + crit.toString();
                }
            }
        } catch (Exception ex) {
            // Any failure is logged. SCRITERIA then matches no rows, since its filters may be
            // incomplete.
            logger.log(Level.WARNING, "Inventory Management : Exception occured in warranty report : ", ex);
            if ("SCRITERIA".equals(variableName)) {
                scrit = "1 = 0";
            }
        }
        // Logs the final value for every variable, including the "1 = 0" fallback.
        logger.log(Level.INFO, "Inventory Management : Criteria for " + uniqueID + " is : " + scrit);
        return scrit;
    }

    @Override
    public String getSQLString(ViewContext viewContext) {
        String sQuery = null;
        // Returns the parent's SQL and logs it. If the parent throws, the failure is logged and
        // null is returned.
        try {
            sQuery = super.getSQLString(viewContext);
            logger.log(Level.INFO, "Query  ---- " + sQuery);

        } catch (Exception ex) {
            logger.log(Level.WARNING, "Inventory Management : Exception occured in warranty report : ", ex);
        }
        return sQuery;
    }
}
