/*
 * Builds quick-search suggestions for computers and users. getSuggestData reads the caller's
 * login, admin status and role modules, parses params, then builds and runs a computer query and a
 * user query that match names starting with the search text. Each result row becomes one
 * "&&"-joined string in a shared list; computers are added first, so they come before users.
 * Instance fields carry state between the steps: the lists parsed from params and the flags that
 * filter rows for non-admins, and names seen more than once, which addSameUserListData tags before
 * getSuggestData keeps the first ten entries as Properties.
 */
package com.adventnet.sym.server.tools;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.sym.server.tools.util.ToolsRecentActivityHandler;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.search.SuggestQueryIfc;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ToolsQuickSearchListQueryImpl implements SuggestQueryIfc {

    static String className = ToolsQuickSearchListQueryImpl.class.getName();
    Logger logger = Logger.getLogger(className);
    private static final String IP_ADDRESS = "IP_ADDRESS";
    private static final String CLIENT_NAME = "CLIENT_NAME";
    private static final String LIVE_STATUS = "LIVE_STATUS";
    /**
     * Upper limit on the number of entries getSuggestData returns, even though the computer and
     * user queries together can supply more rows than this.
     */
    private static final Integer SUGGEST_RANGE = 10;


    /**
     * Module IDs available to the caller's role. It is filled only for non-admin callers, which is
     * the only case in which addOrRemoveComp and addOrRemoveUsers read it.
     */
    Set modulueList = null;
    /**
     * Module ID that addOrRemoveComp and addOrRemoveUsers look for in modulueList; if the caller's
     * role has it, every matched row is kept without checking the params lists.
     */
    Long toolsRoleID = new Long(5);

    /**
     * Set to true when params are parsed; the row handlers read it, so getSuggestData must set it
     * before it runs the queries.
     */
    boolean isPatchEdition = false;
    /**
     * Upper-cased names that appeared more than once within the computer results or within the
     * user results. addSameUserListData uses it to tag every suggestion carrying such a name.
     */
    List sameNameList = new ArrayList();
    /**
     * Holds the tagged suggestion list produced by addSameUserListData; getSuggestData takes at
     * most SUGGEST_RANGE entries from it.
     */
    List suggestSearchDataList = new ArrayList();
    /**
     * Resource ID strings taken from the part of params before ":USERDATA:". For non-admins
     * without module 5, only computers whose IDs are listed here are kept.
     */
    List patchCompList = new ArrayList();
    List patchUsersList = new ArrayList();

    /**
     * Returns a list of Properties, each holding "dataValue" (a suggestion string) and "dataId"
     * (its position starting at 0). If nothing matches, the list holds a single NO_DATA_FOUND
     * entry with dataId 1. Any exception, including a null searchString or params without
     * ":USERDATA:", is logged and the method returns null.
     */
    @Override
    public List getSuggestData(String searchString, String params) {
        DataObject dobj = null;
        SelectQuery toolsQuickSearchCompQuery = null ;
        SelectQuery toolsQuickSearchUserQuery = null;
        SelectQuery toolsQuickSearchIPAddrQuery = null;
        List suggestList = new ArrayList();
        try  {
            // The login ID decides admin handling and, for callers who do not manage all
            // computers, the LOGIN_ID filter in both queries.
            Long loginId = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
            boolean isAdmin = DMUserHandler.isUserInAdminRole(loginId);
            boolean isAllComputerManagerUser = DMUserHandler.isUserManagingAllComputers(loginId);
            // Admins skip the module lookup, so modulueList stays unset; this is safe because the
            // row handlers consult it only when isAdmin is false.
            if (!isAdmin) {
                   Long roleID = DMUserHandler.getRoleIdForUser(loginId);
                   String[] roleList =  {"Tools_Read", "Tools_Common_Read", "Tool_RDS_Read", "Tools_PM_Read"}; //No I18N
                   Map<String, Long> moduleIdMap = ToolsRecentActivityHandler.getInstance().getDCModuleIds(roleList);

                   Long toolsModId = moduleIdMap.get("Tools_Read"); //No I18N
                   Long toolsCommonModId = moduleIdMap.get("Tools_Common_Read"); //No I18N
                   Long rdsModId = moduleIdMap.get("Tool_RDS_Read"); //No I18N
                   Long toolsPMModId = moduleIdMap.get("Tools_PM_Read"); //No I18N
                 
                   Long toolsRdsModIds[] = {toolsModId, toolsCommonModId, rdsModId, toolsPMModId};
                   // Narrows the four tools module IDs to the ones granted to the caller's role.
                   // addOrRemoveComp and addOrRemoveUsers test this set for module 5.
                   modulueList = ToolsRecentActivityHandler.getInstance().getModulesList(roleID, toolsRdsModIds);
                   
           }
           // Both parsers run on the same params string, and the user parser indexes the part
           // after ":USERDATA:" directly, so params must contain that marker or an exception is
           // thrown and caught below.
           if (params != null && !CustomerInfoUtil.isPMP()) {

                addPatchComputers(params);
                addPatchUers(params);
                isPatchEdition = true;
            }
            // A search text with any other character runs no query, leaving suggestList empty, so
            // the caller gets the NO_DATA_FOUND entry.
            if (searchString.matches("[a-zA-Z0-9-_ ]*")) {  // No I18N
                // searchString can contain letters ( both uppercase and lowercase ), numerals and spaces. The allowed special characters are _ and -
                toolsQuickSearchCompQuery = getComputerSuggestListDO(searchString, params, "FULL_NAME", loginId, isAdmin, isAllComputerManagerUser); //No I18N
                logger.log(Level.FINEST, "toolsQuickSearchCompQuery - {0}", toolsQuickSearchCompQuery);
                toolsQuickSearchUserQuery = getUserSuggestListDO(searchString, params, "NAME", loginId, isAdmin, isAllComputerManagerUser); //No I18N
                logger.log(Level.FINEST, "toolsQuickSearchUserQuery - {0}", toolsQuickSearchUserQuery);
                // The computer query runs before the user query and both append to the same list,
                // so computer suggestions sit at the front and survive the ten-entry cut first.
                suggestList = getCompSearchSuggestionQuery(toolsQuickSearchCompQuery, suggestList, "FULL_NAME", params, isAdmin); //No I18N
                suggestList = getUserSearchSuggestionQuery(toolsQuickSearchUserQuery, suggestList, "NAME", params, isAdmin); //NO I18N
            }
            logger.log(Level.INFO, "Quick Action Search Result - {0}", suggestList.toString());
            // Tags duplicate names and stores the result in suggestSearchDataList, which the
            // following lines read instead of suggestList.
            addSameUserListData(suggestList);
            List dataList = new ArrayList();
            int listLength = suggestSearchDataList.size();
            // Example: 14 suggestions give a listLength of 10, so only indexes 0 to 9 are copied.
            // 3 suggestions are all copied.
            if(listLength > SUGGEST_RANGE.intValue()) {
                listLength = SUGGEST_RANGE;
            } else if( listLength == 0) {
                // The empty case adds a placeholder and leaves listLength at 0, so the loop below
                // adds nothing after it.
                Properties dataProperty = new Properties();
                dataProperty.put("dataValue", "NO_DATA_FOUND");
                dataProperty.put("dataId", 1);
                dataList.add(dataProperty);
            }
            // Each dataId equals the entry's index in suggestSearchDataList, so entries are
            // numbered 0, 1, 2 in suggestion order.
            for(int i=0; i<listLength; i++) {
                Properties dataProperty = new Properties();
                dataProperty.put("dataValue", suggestSearchDataList.get(i).toString());
                dataProperty.put("dataId", i);
                dataList.add(dataProperty);
            }
            return dataList;
        }
        catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while taking Users and Computers list with search string : " + searchString + " and params : " + params, ex);
            return null;
        }
    }

    /**
     * Builds, but does not run, a ManagedComputer query that selects name, ID, live status, domain
     * and OS platform. The name must start with the search text and the live status must not be 3.
     * If the query cannot be built, the method logs the error and returns what it has: null, or a
     * query that is only partly set up.
     */
    public SelectQuery getComputerSuggestListDO(String searchString, String params, String searchField, Long loginId, boolean isAdmin, boolean isAllComputerManagerUser) {//NO I18N
        SelectQuery selectQuery = null;
        logger.log(Level.INFO, "getSuggestListDO method Called");
        try {
            selectQuery = (SelectQuery) new SelectQueryImpl(Table.getTable("ManagedComputer")); //No I18N
            String baseColumns[] = {"RESOURCE_ID"};
            String refColumns[] = {"RESOURCE_ID", }; //NO I18N
            String subRefColumns[] = {"RESOURCE_ID"};
            // 10 = contains match, case-insensitive
            Criteria criteria = new Criteria(Column.getColumn("ManagedComputer", searchField), searchString, QueryConstants.STARTS_WITH, false); //No I18N
            criteria = criteria.and(new Criteria(Column.getColumn("ResourceLiveStatus", "STATUS"), 3, QueryConstants.NOT_EQUAL)); //No I18N
            // Callers who do not manage all computers see only computers mapped to their own login
            // through UserResourceMapping. The join is added only in this case because the
            // criterion refers to that table.
            if (!isAllComputerManagerUser) {
                Criteria newCrit = new Criteria(Column.getColumn("UserResourceMapping", "LOGIN_ID"), loginId, QueryConstants.EQUAL); //No I18N
                criteria = criteria.and(newCrit);
                Join resourceIDJoin2 = new Join("ManagedComputer", "UserResourceMapping", baseColumns, refColumns, Join.INNER_JOIN);//No I18N
                selectQuery.addJoin(resourceIDJoin2);
            }
            // Inner joins drop computers that have no live-status, Resource or Computer row, so
            // every returned row has all five selected values.
            Join liveStatusJoin = new Join("ManagedComputer", "ResourceLiveStatus", refColumns, subRefColumns, Join.INNER_JOIN); //No I18N
            Join domainJoin = new Join("ManagedComputer", "Resource", refColumns, subRefColumns, Join.INNER_JOIN); //No I18N
            Join platformJoin = new Join("ManagedComputer", "Computer", baseColumns, refColumns, Join.INNER_JOIN); //No I18N
            Column resourceIDCol = new Column("ManagedComputer", "RESOURCE_ID"); //No I18N
            Column resourceName = new Column("ManagedComputer", "FULL_NAME"); //No I18N
            Column domainName = new Column("Resource", "DOMAIN_NETBIOS_NAME"); //No I18N
            Column platformCol = new Column("Computer", "OS_PLATFORM"); //No I18N
            Column liveStatusCol = new Column("ResourceLiveStatus", "STATUS"); //No I18N

            selectQuery.addJoin(liveStatusJoin);
            selectQuery.addJoin(domainJoin);
            selectQuery.addJoin(platformJoin);

            selectQuery.setCriteria(criteria);
            selectQuery.addSelectColumn(Column.getColumn("ManagedComputer", "FULL_NAME")); //No I18N
            selectQuery.addSelectColumn(Column.getColumn("ManagedComputer", "RESOURCE_ID")); //No I18N
            selectQuery.addSelectColumn(Column.getColumn("ResourceLiveStatus", "STATUS")); //No I18N
            selectQuery.addSelectColumn(Column.getColumn("Resource", "DOMAIN_NETBIOS_NAME")); //No I18N
            selectQuery.addSelectColumn(Column.getColumn("Computer", "OS_PLATFORM")); //No I18N

            List colList = new ArrayList();
            colList.add(liveStatusCol);
            colList.add(resourceIDCol);
            colList.add(resourceName);
            colList.add(domainName);
            colList.add(platformCol);
            // Grouping on every selected column turns repeated join rows with the same values into
            // a single row.
            GroupByClause grpBy = new GroupByClause(colList);
            selectQuery.setGroupByClause(grpBy);

            SortColumn sortClientName = new SortColumn(Column.getColumn("ManagedComputer", "FULL_NAME"), true); //No I18N
            selectQuery.addSortColumn(sortClientName);

            // The range limits how many rows the database returns for this search.
            Range range = new Range(1, 10);
            selectQuery.setRange(range);
        }
        catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while getting computer list with searchString '" + searchString + "' and params '" + params + "'", ex); //NO I18n
        }
        return selectQuery;
    }

    /**
     * Runs the computer query and appends one string per row. Example: name "pc01", domain "WG",
     * status 1, ID 301, platform 1 become
     * "COMPUTER_DATA&&PC01&&DOMAIN_NETBIOS_NAME:WG&&LIVE_STATUS:1&&RESOURCE_ID:301&&OS_PLATFORM:1".
     * If the query fails, the error is logged and the list is returned with whatever was added
     * before the failure.
     */
    private List getCompSearchSuggestionQuery(SelectQuery selectQuery, List suggestList, String searchField, String params, boolean isAdmin) {//No I18N
        Connection con = null;
        DataSet computerDataSet = null;
        List sameNameComputerList = new ArrayList();
        try {
            con = RelationalAPI.getInstance().getConnection();
            computerDataSet = RelationalAPI.getInstance().executeQuery(selectQuery, con);
            while (computerDataSet.next()) {
                Long resID = (Long) computerDataSet.getValue("RESOURCE_ID"); //No I18N
                String suggestData = "COMPUTER_DATA";
                String computerName = (String) computerDataSet.getValue(searchField);
                // The first time a name is seen it is only recorded; each later time, it is added
                // to sameNameList. Names are compared in upper case, so "pc01" and "PC01" count as
                // the same.
                if(!sameNameComputerList.contains(computerName.toUpperCase())) {
                    sameNameComputerList.add(computerName.toUpperCase()); //No I18N
                } else {
                    sameNameList.add(computerName.toUpperCase()); //No I18N
                }
                suggestData = suggestData + "&&"+ computerName ;
                // Only the prefix and the name are upper-cased, because the domain and the numeric
                // fields are appended after this line.
                suggestData = suggestData.toUpperCase();
                String computerDomain = (String) computerDataSet.getValue("DOMAIN_NETBIOS_NAME");
                Integer liveStatus = (Integer) computerDataSet.getValue("STATUS");
                Integer osPlatform = (Integer)computerDataSet.getValue("OS_PLATFORM"); //No I18N
                suggestData = suggestData + "&&DOMAIN_NETBIOS_NAME:" + computerDomain; //No I18N
                suggestData = suggestData + "&&LIVE_STATUS:" + String.valueOf(liveStatus); //No I18N
                suggestData = suggestData + "&&RESOURCE_ID:" + String.valueOf(resID); //No I18N
                suggestData = suggestData + "&&OS_PLATFORM:" + String.valueOf(osPlatform); //No I18N

                // For non-admins with patch params, the row is added only if addOrRemoveComp
                // allows it; in every other case it is added directly.
                if (!isAdmin && isPatchEdition) {
                    addOrRemoveComp(suggestList, suggestData, String.valueOf(resID));
                }else{
                    suggestList.add(suggestData);
                }
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception in getCompSearchSuggestionQuery", ex); //NO I18N
            return suggestList;
        } finally {
            // The data set is closed before the connection it reads from, and both are closed even
            // when reading fails.
            if (computerDataSet != null) {
                try {
                    computerDataSet.close();
                } catch (SQLException ex) {
                    logger.log(Level.WARNING, "Exception in  computerDataSet.close()", ex); //NO I18N
                }
            }
            closeConnection(con);
        }
        return suggestList;
    }

    /**
     * Builds a query for user Resource rows (RESOURCE_TYPE 2) whose name starts with the search
     * text. Only users linked through UserComputerMappingRel to a managed computer with
     * MANAGED_STATUS 61 and OS_PLATFORM 1 are included. Errors are logged, and the method then
     * returns null or the partly built query.
     */
    private SelectQuery getUserSuggestListDO(String searchString, String params, String searchField, Long loginId, boolean isAdmin, boolean isAllComputerManagerUser) {//NO I18N
        SelectQuery selectQuery = null;
        logger.log(Level.INFO, "getUserSuggestListDO method Called");
        try {
            selectQuery = (SelectQuery) new SelectQueryImpl(Table.getTable("Resource")); //No I18N
            String baseColumns[] = {"RESOURCE_ID"};
            String refColumns[] = {"USER_RESOURCE_ID"};
            String subRefColumns[] = {"RESOURCE_ID"}; //NO I18N
            String compSubRefColumn[] = {"COMPUTER_RESOURCE_ID"}; //No I18N
            String compIDRefCol[] = {"RESOURCE_ID"};
            String userResCol[] = {"RESOURCE_ID"};
            Criteria criteria = new Criteria(Column.getColumn("Resource", searchField), searchString, QueryConstants.STARTS_WITH, false); //No I18N
            criteria = criteria.and(new Criteria(Column.getColumn("Resource", "RESOURCE_TYPE"), 2, QueryConstants.EQUAL));//No I18N
            criteria = criteria.and(new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"), 61, QueryConstants.EQUAL));//No I18N
            criteria = criteria.and(new Criteria(Column.getColumn("Computer", "OS_PLATFORM"), 1, QueryConstants.EQUAL)); //No I18N
            // The join path is Resource.RESOURCE_ID to UserComputerMappingRel.USER_RESOURCE_ID,
            // then COMPUTER_RESOURCE_ID to ManagedComputer, then to Computer. A user mapped to
            // several computers therefore gives several rows before grouping.
            Join userResourceIDJoin = new Join("Resource", "UserComputerMappingRel", baseColumns, refColumns, Join.INNER_JOIN); //No I18N
            selectQuery.addJoin(userResourceIDJoin);

            Join managedComputersJoin = new Join("UserComputerMappingRel", "ManagedComputer", compSubRefColumn, subRefColumns, Join.INNER_JOIN); //No I18N
            selectQuery.addJoin(managedComputersJoin);

            Join computerJoin = new Join("ManagedComputer", "Computer", subRefColumns, compIDRefCol, Join.INNER_JOIN); //No I18N
            selectQuery.addJoin(computerJoin);
            // Callers who do not manage all computers see only users mapped to a computer that
            // belongs to their login.
            if (!isAllComputerManagerUser) {
                Criteria newCrit = new Criteria(Column.getColumn("UserResourceMapping", "LOGIN_ID"), loginId, QueryConstants.EQUAL); //No I18N
                criteria = criteria.and(newCrit);
                Join resourceIDJoin2 = new Join("ManagedComputer", "UserResourceMapping", baseColumns, userResCol, Join.INNER_JOIN);//No I18N
                selectQuery.addJoin(resourceIDJoin2);
            }

            Column userResIDCol = new Column("Resource", "RESOURCE_ID");  //NO I18N
            Column userNameCol = new Column("Resource", "NAME");  //NO I18N
            Column resDomainNameCol = new Column("Resource", "DOMAIN_NETBIOS_NAME");  //NO I18N

            selectQuery.setCriteria(criteria);
            selectQuery.addSelectColumn(userNameCol);
            selectQuery.addSelectColumn(userResIDCol);
            selectQuery.addSelectColumn(resDomainNameCol);

            List colList = new ArrayList();
            colList.add(userResIDCol);
            colList.add(userNameCol);
            colList.add(resDomainNameCol);
            // DISTINCT together with grouping on ID, name and domain returns one row per user, no
            // matter how many of their computers matched.
            GroupByClause grpBy = new GroupByClause(colList);
            selectQuery.setGroupByClause(grpBy);

            selectQuery.setDistinct(true);

            SortColumn sortClientName = new SortColumn(Column.getColumn("Resource", "NAME"), true); //No I18N
            selectQuery.addSortColumn(sortClientName);

            Range range = new Range(1, 10);
            selectQuery.setRange(range);
        }
        catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while getting users list with searchString '" + searchString + "' and params '" + params + "'", ex); //NO I18n
        }
        return selectQuery;
    }

    /**
     * Runs the user query and appends one string per row, such as
     * "USER_DATA&&JDOE&&USER_DOMAIN:WG&&USER_RESOURCE_ID:55". Failures are logged, and the list is
     * returned as filled so far.
     */
    private List getUserSearchSuggestionQuery(SelectQuery selectQuery, List suggestList, String searchField, String params, boolean isAdmin) {//NO I18N
        Connection con = null;
        DataSet usersListDataSet = null;
        List sameUserList = new ArrayList();
        try {
            con = RelationalAPI.getInstance().getConnection();
            usersListDataSet = RelationalAPI.getInstance().executeQuery(selectQuery, con);
            while (usersListDataSet.next()) {
                Long userResID = (Long) usersListDataSet.getValue("RESOURCE_ID"); //No I18N
                String suggestData = "USER_DATA"; //No I18N
                String userName = (String) usersListDataSet.getValue(searchField);
                // Duplicate user names go into the same sameNameList as computer names, but they
                // are compared only with other user rows because sameUserList is local to this
                // method.
                if(!sameUserList.contains(userName.toUpperCase())) {
                    sameUserList.add(userName.toUpperCase());
                } else {
                    sameNameList.add(userName.toUpperCase());
                }
                suggestData = suggestData + "&&"+ userName ;
                suggestData = suggestData.toUpperCase();
                String userDomain = (String) usersListDataSet.getValue("DOMAIN_NETBIOS_NAME"); //NO I18N
                suggestData = suggestData + "&&USER_DOMAIN:"+userDomain; //No I18N
                suggestData = suggestData + "&&USER_RESOURCE_ID:"+String.valueOf(userResID); //No I18N
                // Non-admin rows under patch params pass through addOrRemoveUsers, which checks
                // user resource IDs rather than computer IDs.
                if (!isAdmin && isPatchEdition) {
                    addOrRemoveUsers(suggestList, suggestData, String.valueOf(userResID));
                } else{
                    suggestList.add(suggestData);
                }
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception in getUserSearchSuggestionQuery", ex); //NO I18N
            return suggestList;
        } finally {
            if (usersListDataSet != null) {
                try {
                    usersListDataSet.close();
                } catch (SQLException ex) {
                    logger.log(Level.WARNING, "Exception in  usersListDataSet.close()", ex); //NO I18N
                }
            }
            closeConnection(con);
        }
        return suggestList;
    }

    /**
     * Builds a ManagedComputer query that matches searchField in ResourceMACIP against the text
     * anywhere in the value and excludes live status 3. It selects the same computer columns plus
     * the IP address.
     */
    private SelectQuery getIPAddressSuggestDO(String searchString, String params, String searchField, Long loginId, boolean isAdmin, boolean isAllComputerManagerUser) {//NO I18N
        SelectQuery selectQuery = null;
        logger.log(Level.INFO, "getSuggestListDO method Called");
        try {
            searchString = "*" + searchString + "*";
            selectQuery = (SelectQuery) new SelectQueryImpl(Table.getTable("ManagedComputer")); //No I18N
            String baseColumns[] = {"RESOURCE_ID"};
            String refColumns[] = {"RESOURCE_ID"};
            String subRefColumns[] = {"RESOURCE_ID"};
            // 2 = wildcard (like) match, case-insensitive
            Criteria criteria = new Criteria(Column.getColumn("ResourceMACIP", searchField), searchString, QueryConstants.LIKE, false); //No I18N
            criteria = criteria.and(new Criteria(Column.getColumn("ResourceLiveStatus", "STATUS"), 3, QueryConstants.NOT_EQUAL)); //No I18N
            if (!isAllComputerManagerUser) {
                Criteria newCrit = new Criteria(Column.getColumn("UserResourceMapping", "LOGIN_ID"), loginId, QueryConstants.EQUAL); //No I18N
                criteria = criteria.and(newCrit);
                Join resourceIDJoin2 = new Join("ManagedComputer", "UserResourceMapping", baseColumns, refColumns, Join.INNER_JOIN);//No I18N
                selectQuery.addJoin(resourceIDJoin2);
            }
            // The ResourceMACIP join is needed because the criterion and the selected IP column
            // come from that table; a computer with several addresses can give one row per
            // address.
            Join ipAddressJoin = new Join("ManagedComputer", "ResourceMACIP", baseColumns, refColumns, Join.INNER_JOIN); //No I18N
            Join liveStatusJoin = new Join("ManagedComputer", "ResourceLiveStatus", refColumns, subRefColumns, Join.INNER_JOIN); //No I18N
            Join domainJoin = new Join("ManagedComputer", "Resource", refColumns, subRefColumns, Join.INNER_JOIN); //No I18N
            Join platformJoin = new Join("ManagedComputer", "Computer", baseColumns, refColumns, Join.INNER_JOIN); //No I18N
            Column resourceIDCol = new Column("ManagedComputer", "RESOURCE_ID"); //No I18N
            Column resourceNameCol = new Column("ManagedComputer", "FULL_NAME"); //No I18N
            Column domainName = new Column("Resource", "DOMAIN_NETBIOS_NAME"); //No I18N
            Column platformCol = new Column("Computer", "OS_PLATFORM"); //No I18N
            Column liveStatusCol = new Column("ResourceLiveStatus", "STATUS"); //No I18N
            Column ipAddressCol = new Column("ResourceMACIP", "IP_ADDRESS"); //No I18N

            selectQuery.addJoin(liveStatusJoin);
            selectQuery.addJoin(domainJoin);
            selectQuery.addJoin(platformJoin);
            selectQuery.addJoin(ipAddressJoin);

            selectQuery.setCriteria(criteria);
            selectQuery.addSelectColumn(resourceNameCol);
            selectQuery.addSelectColumn(resourceIDCol);
            selectQuery.addSelectColumn(liveStatusCol);
            selectQuery.addSelectColumn(domainName);
            selectQuery.addSelectColumn(platformCol);
            selectQuery.addSelectColumn(ipAddressCol);

            List colList = new ArrayList();
            colList.add(liveStatusCol);
            colList.add(resourceIDCol);
            colList.add(resourceNameCol);
            colList.add(ipAddressCol);
            colList.add(domainName);
            colList.add(platformCol);
            GroupByClause grpBy = new GroupByClause(colList);
            selectQuery.setGroupByClause(grpBy);

            Range range = new Range(1, 10);
            selectQuery.setRange(range);
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while getting computer list with searchString '" + searchString + "' and params '" + params + "'", ex); //NO I18n
        }
        return selectQuery;
    }

    /**
     * Turns each IP-query row into an "IP_ADDRESS_DATA" string carrying domain, status, ID,
     * platform and RESOURCE_NAME. No admin or params filtering is applied here.
     */
    private List getIPAddressSuggestDOQuery(SelectQuery selectQuery, List suggestList, String searchField, String params) {//No I18N
        Connection con = null;
        DataSet computerDataSet = null;
        try {
            con = RelationalAPI.getInstance().getConnection();
            computerDataSet = RelationalAPI.getInstance().executeQuery(selectQuery, con);
            while (computerDataSet.next()) {
                Long resID = (Long) computerDataSet.getValue("RESOURCE_ID"); //No I18N
                String suggestData = "";
                suggestData = "IP_ADDRESS_DATA"; //No I18N
                // The address is included only when searchField is IP_ADDRESS; otherwise the
                // string goes straight from the prefix to the domain part.
                if (searchField.equals(IP_ADDRESS)) {
                    String ipAddress = (String)computerDataSet.getValue("IP_ADDRESS"); //No I18N
                    suggestData = suggestData + "&&"+ ipAddress;
                }
                String computerDomain = (String) computerDataSet.getValue("DOMAIN_NETBIOS_NAME"); //NO I18N
                Integer liveStatus = (Integer) computerDataSet.getValue("STATUS"); //NO I18N
                Integer osPlatform = (Integer)computerDataSet.getValue("OS_PLATFORM"); //No I18N
                suggestData = suggestData + "&&DOMAIN_NETBIOS_NAME:" + computerDomain; //No I18N
                suggestData = suggestData + "&&LIVE_STATUS:" + String.valueOf(liveStatus); //No I18N
                suggestData = suggestData + "&&RESOURCE_ID:" + String.valueOf(resID); //No I18N
                suggestData = suggestData + "&&OS_PLATFORM:" + String.valueOf(osPlatform); //No I18N
                suggestData = suggestData + "&&RESOURCE_NAME:" + (String)computerDataSet.getValue("FULL_NAME"); //No I18N
                // Here the whole string is upper-cased, including domain and computer name, unlike
                // the computer and user suggestions, which upper-case only the prefix and name.
                suggestData = suggestData.toUpperCase();
                suggestList.add(suggestData);
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception in getIPAddressSuggestDOQuery", ex); //NO I18N
            return suggestList;
        } finally {
            if (computerDataSet != null) {
                try {
                    computerDataSet.close();
                } catch (SQLException ex) {
                    logger.log(Level.WARNING, "Exception in  computerDataSet.close()", ex); //NO I18N
                }
            }
            closeConnection(con);
        }
        return suggestList;
    }

    /**
     * close Connection
     * @param conn
     */
    public void closeConnection(Connection conn) {
        // A null connection, which can happen when getConnection fails, is skipped. A failure
        // while closing is logged and not rethrown, so it cannot hide an earlier result.
        try {
            if (conn != null) {
                conn.close();
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception occoured in closeConnection....", ex); //NO I18N
        }
    }

    /**
     * Appends "&&SAME_DATA" to each suggestion whose name appears in sameNameList. Example: two
     * computers named "PC01" both end with "&&SAME_DATA". The input list is tagged in place and
     * then stored in suggestSearchDataList, whether or not anything was tagged.
     */
    public void addSameUserListData(List suggestList) {
        if(suggestList.size() > 0 ) {
            if (sameNameList.size() > 0) {
                ListIterator sameNameItr = sameNameList.listIterator();
                while(sameNameItr.hasNext()) {
                    String sameName = (String)sameNameItr.next();
                    for (int i = 0; i < suggestList.size(); i++) {
                        String innerData = (String)suggestList.get(i);
                        // The second "&&" field is the name for computer and user suggestions, so
                        // the duplicate check compares names and nothing else.
                        String compareData = innerData.split("&&")[1];
                        if (compareData.equalsIgnoreCase(sameName)) {
                            // A name listed several times in sameNameList, for example one that
                            // appears three times, gets the suffix once for each listing.
                            innerData = innerData + "&&SAME_DATA";
                            suggestList.set(i, innerData);
                        }
                    }
                }
            }
        }
        suggestSearchDataList = suggestList;
    }


    /**
     * Used only for non-admin callers when params are present. A role holding module 5 keeps every
     * computer; otherwise only resource IDs from patchCompList are kept, compared as strings such
     * as "301".
     */
    public void addOrRemoveComp(List suggestList, String suggestData, String resourceID) {
        if (modulueList.contains(toolsRoleID)) {
            suggestList.add(suggestData);
        } else {
            if(patchCompList.contains(resourceID)) {
                suggestList.add(suggestData);
            }
        }
    }



    /**
     * Works the same way as addOrRemoveComp, but checks user resource IDs against patchUsersList.
     */
    public void addOrRemoveUsers(List suggestList, String suggestData, String userID) {
        if (modulueList.contains(toolsRoleID)) {
            suggestList.add(suggestData);
        } else {
            if(patchUsersList.contains(userID)) {
                suggestList.add(suggestData);
            }
        }
    }


    /**
     * Reads computer IDs from the part of params before ":USERDATA:". Example:
     * "x:DC:301:DC:302:USERDATA:..." adds "301" and "302".
     */
    public void addPatchComputers(String params) {

        String[] comData = params.split(":USERDATA:");
        String[] paramsVals = comData[0].split(":DC:");
        int len = paramsVals.length;

        // The loop starts at index 1, so the text before the first ":DC:" is skipped; values are
        // trimmed before they are stored.
        for(int i=1;i<len;i++){
        patchCompList.add(paramsVals[i].trim());
        }
    }

    /**
     * Reads user IDs from the part after ":USERDATA:". Example: "...:USERDATA:y:DC:55:DC:56" adds
     * "55" and "56".
     */
    public void addPatchUers(String params) {

        String[] userData = params.split(":USERDATA:");
        // Index 1 exists only if params contains ":USERDATA:" followed by text; otherwise this
        // line throws, and getSuggestData catches the exception and returns null.
        String[] paramsVals = userData[1].split(":DC:");
        int len = paramsVals.length;

        for(int i=1;i<len;i++){
        patchUsersList.add(paramsVals[i].trim());
        }
    }
}
