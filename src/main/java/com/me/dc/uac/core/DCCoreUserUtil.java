/*
 * Reads the custom groups and remote offices a login may manage and returns each row as a
 * Hashtable of named fields. It also validates login IDs and fetches Active Directory user
 * objects, throwing DCAPIException with BAD_REQUEST or INTERNAL_SERVER_ERROR. Both mapping queries
 * follow one pattern: when isUserManagingAllComputers is false or the caller asks for the UAC page
 * view, the query joins a per-login mapping table filtered by LOGIN_ID; otherwise it returns every
 * row. The name and auth-type lookups call validateLoginId first, so an unknown ID fails with the
 * same INVALID_LOGIN_ID error everywhere.
 */
package com.me.dc.uac.core;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.authentication.DCCoreUserHandler;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.server.factory.DCApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.devicemanagement.framework.webclient.common.ProductUrlLoader;
import com.adventnet.sym.winaccess.ADAccessProvider;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.Response;

public class DCCoreUserUtil extends com.me.dc.common.util.uac.DCCoreUserUtil {
    protected static Logger logger = Logger.getLogger("UserManagementLogger");

    public static List getUserMappingCG(final Long loginID) {
        return getUserMappingCG(loginID, false);
    }

    public static List getUserMappingCG(final Long loginID, final boolean forUACPage) {
        return getUserMappingCG(loginID, forUACPage, null);
    }

    /**
     * Never returns null. Any exception is logged and the list built so far is returned, so a
     * failure before the query gives an empty list and a failure mid-loop gives a partial one.
     */
    public static List getUserMappingCG(final Long loginID, final boolean forUACPage, final String domainName) {
        final List customGroupList = new ArrayList();

        try {
            final SelectQueryImpl selectQuery = new SelectQueryImpl(Table.getTable("Resource"));
            final Join cgJoin = new Join("Resource", "CustomGroup", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN);
            // The filters are chained with and() into one Criteria: group type, then the optional
            // domain, then the group categories, then the login filter, before being set once on
            // the query.
            Criteria computerTypeCriteria = new Criteria(Column.getColumn("CustomGroup", "GROUP_TYPE"), 1, QueryConstants.EQUAL);
            final Criteria staticUniqueCriteria = new Criteria(Column.getColumn("CustomGroup", "GROUP_CATEGORY"), new Integer[]{1, 5}, QueryConstants.IN);
            // A null or empty domainName adds no domain filter, so groups from every domain are
            // returned.
            if (domainName != null && !domainName.equals("")) {
                final Criteria domainCri = new Criteria(Column.getColumn("Resource", "DOMAIN_NETBIOS_NAME"), domainName, QueryConstants.EQUAL);
                computerTypeCriteria = computerTypeCriteria.and(domainCri);
            }
            computerTypeCriteria = computerTypeCriteria.and(staticUniqueCriteria);
            selectQuery.addJoin(cgJoin);
            // forUACPage forces the login join even for a login that manages all computers, so
            // that view lists only groups explicitly mapped to this login.
            if (!isUserManagingAllComputers(loginID) || forUACPage) {
                final Join userJoin = new Join("Resource", "UserCustomGroupMapping", new String[]{"RESOURCE_ID"}, new String[]{"GROUP_RESOURCE_ID"}, Join.INNER_JOIN);
                selectQuery.addJoin(userJoin);
                final Criteria userCriteria = new Criteria(Column.getColumn("UserCustomGroupMapping", "LOGIN_ID"), loginID, QueryConstants.EQUAL);
                computerTypeCriteria = computerTypeCriteria.and(userCriteria);
            }
            selectQuery.setCriteria(computerTypeCriteria);
            // Selecting all columns puts the Resource, CustomGroup and mapping rows in the
            // DataObject, which the CustomGroup lookup inside the loop needs.
            selectQuery.addSelectColumn(Column.getColumn(null, "*"));
            // Results are ordered by domain and then by name within each domain, so for example
            // DOM-A/Zeta comes before DOM-B/Alpha.
            final SortColumn sortColumn = new SortColumn(Column.getColumn("Resource", "DOMAIN_NETBIOS_NAME"), true);
            final SortColumn sortCol = new SortColumn(Column.getColumn("Resource", "NAME"), true);
            selectQuery.addSortColumn(sortColumn, 0);
            selectQuery.addSortColumn(sortCol, 1);
            final DataObject cgResourceDO = SyMUtil.getPersistence().get(selectQuery);
            if (!cgResourceDO.isEmpty() && cgResourceDO.containsTable("Resource")) {
                final Iterator iterator = cgResourceDO.getRows("Resource");
                while (iterator.hasNext()) {
                    final Row row = (Row) iterator.next();
                    final Hashtable customGroupHashtable = new Hashtable();
                    customGroupHashtable.put("customGroupID", row.get("RESOURCE_ID"));
                    customGroupHashtable.put("customGroupName", row.get("NAME"));
                    customGroupHashtable.put("customGroupDomain", row.get("DOMAIN_NETBIOS_NAME"));
                    // Finds this group's CustomGroup row in the same DataObject by RESOURCE_ID,
                    // not by a new query. The inner join means every returned Resource row has a
                    // matching CustomGroup row.
                    final Row cgRow = cgResourceDO.getRow("CustomGroup", new Criteria(Column.getColumn("CustomGroup", "RESOURCE_ID"), row.get("RESOURCE_ID"), QueryConstants.EQUAL));
                    customGroupHashtable.put("customGroupCategory", cgRow.get("GROUP_CATEGORY"));
                    customGroupHashtable.put("customerID", row.get("CUSTOMER_ID"));
                    customGroupList.add(customGroupHashtable);
                }
            }
        } catch (final Exception e) {
            DCCoreUserUtil.logger.log(Level.WARNING, "Error in getting the CG list of user IDs", e);
        }
        return customGroupList;
    }

    public static List getUserMappingRO(final Long loginID) {
        return getUserMappingRO(loginID, false);
    }

    public static List getUserMappingRO(final Long loginID, final boolean forUACPage) {
        // Starts as null and stays null when no office matches or the query throws. Unlike
        // getUserMappingCG, callers must therefore handle a null result.
        List remoteOfficeList = null;
        try {
            final SelectQueryImpl selectQuery = new SelectQueryImpl(Table.getTable("BranchOfficeDetails"));
            // Without the join, and with no criteria, every branch office is returned, sorted by
            // name.
            if (!isUserManagingAllComputers(loginID) || forUACPage) {
                final Join join = new Join("BranchOfficeDetails", "UserRemoteOfficeMapping", new String[]{"BRANCH_OFFICE_ID"}, new String[]{"BRANCH_OFFICE_ID"}, Join.INNER_JOIN);
                selectQuery.addJoin(join);
                final Criteria criteria = new Criteria(Column.getColumn("UserRemoteOfficeMapping", "LOGIN_ID"), loginID, QueryConstants.EQUAL);
                selectQuery.setCriteria(criteria);
            }
            selectQuery.addSelectColumn(Column.getColumn(null, "*"));
            final SortColumn sortCol = new SortColumn(Column.getColumn("BranchOfficeDetails", "BRANCH_OFFICE_NAME"), true);
            selectQuery.addSortColumn(sortCol, 0);
            final DataObject branOffDo = SyMUtil.getPersistence().get(selectQuery);
            if (!branOffDo.isEmpty() && branOffDo.containsTable("BranchOfficeDetails")) {
                remoteOfficeList = constructUserHashFromBranchDO(branOffDo);
            }
        } catch (final Exception e) {
            DCCoreUserUtil.logger.log(Level.WARNING, "Error in getting the RO list of user IDs", e);
        }
        return remoteOfficeList;
    }

    /**
     * Each BranchOfficeDetails row becomes one Hashtable, in the DataObject's row order. For
     * example, a row with BRANCH_OFFICE_ID 7 and BRANCH_OFFICE_NAME "East" gives remoteOfficeID=7
     * and remoteOfficeName="East", plus customerID, agentLoc and hasDS.
     */
    public static List constructUserHashFromBranchDO(final DataObject branOffDo) throws DataAccessException {
        final List remoteOfficeList = new ArrayList();
        final Iterator iterator = branOffDo.getRows("BranchOfficeDetails");
        while (iterator.hasNext()) {
            final Row row = (Row) iterator.next();
            final Hashtable customGroupHashtable = new Hashtable();
            customGroupHashtable.put("remoteOfficeID", row.get("BRANCH_OFFICE_ID"));
            customGroupHashtable.put("customerID", row.get("CUSTOMER_ID"));
            customGroupHashtable.put("remoteOfficeName", row.get("BRANCH_OFFICE_NAME"));
            customGroupHashtable.put("agentLoc", row.get("AGENT_ARC_LOC"));
            customGroupHashtable.put("hasDS", row.get("HAS_MASTERAGENT"));
            remoteOfficeList.add(customGroupHashtable);
        }
        return remoteOfficeList;
    }

    /**
     * A login with no details, whether a null or an empty map, is rejected as BAD_REQUEST with
     * INVALID_LOGIN_ID and no message arguments.
     */
    public static void validateLoginId(final long loginId) throws DCAPIException {
        final Map<String, Object> loginDetails = DCCoreUserHandler.getLoginDetails(loginId);
        if (loginDetails == null || loginDetails.isEmpty()) {
            throw new DCAPIException(Response.Status.BAD_REQUEST, DCAPIErrorCodes.INVALID_LOGIN_ID, "dc.admin.uac.invalid_login_id", new String[0]);
        }
    }

    public static void validateLoginId(final String loginIdStr) throws DCAPIException {
        long loginId;
        try {
            // Null, non-numeric and out-of-range strings all throw here and are reported with the
            // same error as an unknown ID.
            loginId = Long.parseLong(loginIdStr);
        } catch (final Exception e) {
            throw new DCAPIException(Response.Status.BAD_REQUEST, DCAPIErrorCodes.INVALID_LOGIN_ID, "dc.admin.uac.invalid_login_id", new String[0]);
        }
        validateLoginId(loginId);
    }

    public static String getLoginNameFromId(final long loginId) throws DCAPIException {
        validateLoginId(loginId);
        // Looks up the login details a second time after validation. Validation has already
        // ensured a non-empty map, so get() is not called on null.
        return (String) DCCoreUserHandler.getLoginDetails(loginId).get("NAME");
    }

    public static String getLoginNameFromId(final String loginIdStr) throws DCAPIException {
        validateLoginId(loginIdStr);
        // Parsing again cannot fail here, because validateLoginId(String) has already parsed the
        // same string successfully.
        return getLoginNameFromId(Long.parseLong(loginIdStr));
    }

    public static String getAuthTypeFromId(final long loginId) throws DCAPIException {
        validateLoginId(loginId);
        // A null DOMAINNAME makes the result "local", so a login without a domain is reported with
        // that auth type.
        String domainName = (String) DCCoreUserHandler.getLoginDetails(loginId).get("DOMAINNAME");
        if (domainName == null) {
            domainName = "local";
        }
        return domainName;
    }

    public static List<Properties> getUserAdObjects(final String domainName, final List<String> propsRequired, String filterString) throws DCAPIException {
        // The logged typeConstant is the fixed value 2 that is passed to both AD lookups below.
        DCCoreUserUtil.logger.log(Level.INFO, "In getAdObjects: domainName : {0}, typeConstant : {1}, propList : {2}", new Object[]{domainName, 2, propsRequired});
        List<Properties> resourceList = null;
        // The domain check runs before the try block, so a missing domain gives BAD_REQUEST rather
        // than being turned into an internal error.
        if (domainName == null || domainName.isEmpty()) {
            throw new DCAPIException(Response.Status.BAD_REQUEST, DCAPIErrorCodes.INVALID_DATA, "dc.admin.uac.invalid_domain", new String[0]);
        }
        try {
            // A null or empty filter is replaced with "All" before either AD provider is called.
            filterString = ((filterString == null || filterString.isEmpty()) ? "All" : filterString);
            final String productCode = ProductUrlLoader.getInstance().getValue("productcode");
            // When the product code is "DCMSP", ADAccessProvider is called directly; any other
            // value, including a missing one, goes through DCApiFactoryProvider.
            if (productCode != null && productCode.equals("DCMSP")) {
                resourceList = ADAccessProvider.getInstance().getADObjectByCharacter(domainName, 2, propsRequired, filterString);
            } else {
                resourceList = DCApiFactoryProvider.getDCADAccessAPI().getADObjectByCharacter(domainName, 2, propsRequired, filterString);
            }
        } catch (final Exception e) {
            // Only an exception whose message contains "info_not_present_for_domain" becomes
            // BAD_REQUEST with invalid_domain. Every other exception, and any exception with a
            // null message, becomes INTERNAL_SERVER_ERROR, and the caught exception is not passed
            // on.
            if (e.getMessage() != null && e.getMessage().contains("info_not_present_for_domain")) {
                throw new DCAPIException(Response.Status.BAD_REQUEST, DCAPIErrorCodes.INVALID_DATA, "dc.admin.uac.invalid_domain", new String[0]);
            }
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "dc.rest.api_internal_error", new String[0]);
        }
        // Returns whatever the chosen AD provider returned for the domain, type 2, the requested
        // properties and the filter.
        return resourceList;
    }
}
