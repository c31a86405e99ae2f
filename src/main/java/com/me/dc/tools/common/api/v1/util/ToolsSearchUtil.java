/*
 * Turns typed text into type-ahead suggestions of managed computers and users.
 * getSearchSuggestionList checks that a suggest class is registered and that the text is not
 * empty. getSuggestData then builds a computer query and a user query and runs each through a
 * runner that returns one JSON option group and appends "&&"-joined strings to a shared suggestion
 * list. Finally it flags names that occur more than once. The single shared instance keeps
 * per-search state in fields that getSuggestData resets or fills before the runners read them, so
 * that method is synchronized. fetchMobileDevicesDetails separately lists mobile devices.
 */
package com.me.dc.tools.common.api.v1.util;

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
import com.me.dc.configuration.core.SingleConfigUtil;
import com.me.dc.integration.mdm.mdmactions.MobileDeviceAction;
import com.me.dc.server.factory.DCApiFactoryProvider;
import com.me.dc.uac.api.v1.model.DCUser;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.webclient.search.SuggestSearchHandler;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class ToolsSearchUtil {
    private        static Logger logger = Logger
            .getLogger("ToolsLogger");
    /**
     * Lazily created sole instance returned by getInstance. Its fields carry per-search state, so
     * every caller shares them.
     */
    private static ToolsSearchUtil criteria = null;
    /**
     * Row cap given to each query's Range, so one search returns at most this many computers and
     * this many users.
     */
    private static final Integer SUGGEST_RANGE = 10;
    /**
     * Module set of a logged-in non-admin, filled in getSuggestData. Only addOrRemoveComp and
     * addOrRemoveUsers read it, and they run only for non-admins, after it has been set for the
     * current search.
     */
    Set modulueList = null;
    /**
     * Id looked up in modulueList. contains compares with equals, so any Long of the same value
     * matches.
     */
    Long toolsRoleID = new Long(5);
    /**
     * True only when params were non-empty, isPMP returned false, and both patch lists parsed
     * without throwing. It switches the runners to filtered adding for non-admins.
     */
    boolean isPatchEdition = false;
    /**
     * Upper-cased names seen more than once within the computer rows, or within the user rows, of
     * one search. Both runners add to it and addSameUserListData reads it.
     */
    List sameNameList = new ArrayList();
    /**
     * Refers to the last suggestion list after duplicates were marked.
     */
    List suggestSearchDataList = new ArrayList();
    /**
     * Computer resource ids parsed from the part of params before ":USERDATA:", kept as trimmed
     * strings.
     */
    List patchCompList = new ArrayList();
    /**
     * User resource ids parsed from the part of params after ":USERDATA:".
     */
    List patchUsersList = new ArrayList();
    /**
     * Synchronized so that two first calls cannot create two instances.
     */
    public static synchronized ToolsSearchUtil getInstance() throws Exception {
        if (criteria == null) {
            criteria = new ToolsSearchUtil();
        }
        return criteria;
    }
    
    /**
     * Returns a list of option-group maps. The list is empty when no class is registered for
     * "toolsSuggestSearch", when the text is empty, or when anything throws. className is only
     * checked for being non-empty.
     */
    public List getSearchSuggestionList (String searchValue, String selectedSearchParamId, DCUser dcUser) {
        String classID= "toolsSuggestSearch" ;
        SuggestSearchHandler suggestSearchHandler = ApiFactoryProvider.getSuggestSearchHandler();
        String className = suggestSearchHandler.getClassNameFromId(classID);
        List searchResultList = new ArrayList();
        try {
            // isNotEmpty treats null and "" alike, so a null searchValue is stopped here before
            // getSuggestData calls matches on it.
            if(StringUtils.isNotEmpty(className) && StringUtils.isNotEmpty(searchValue)) {
                searchResultList = getSuggestData(searchValue, selectedSearchParamId, dcUser);
            }
            else {
                logger.log(Level.WARNING, "Values cannot be empty for Suggest Class Name or queryText.") ;
            }
        }
        catch (Exception ex) {
            logger.log(Level.SEVERE, "ToolsSuggestSearchUtil : Exception occurred - showSearchList() :  ", ex);
        }
        return searchResultList;
    }
    
    /**
     * Synchronized because it clears and refills instance fields that every caller shares; two
     * interleaved searches would otherwise mix their patch lists and duplicate names. The result
     * holds at most two maps: users first, but only for three roles, then computers.
     */
    public synchronized List getSuggestData(String searchString,String params, DCUser dcUser) {
        // Reset before any parsing so that nothing from an earlier search leaks into this one. If
        // parsing throws below, the flag stays false.
        isPatchEdition = false;
        patchCompList.clear();
        patchUsersList.clear();
        sameNameList.clear();
        
        DataObject dobj = null;
        SelectQuery toolsQuickSearchCompQuery = null;
        SelectQuery toolsQuickSearchUserQuery = null;
        SelectQuery toolsQuickSearchIPAddrQuery = null;
        List suggestList = new ArrayList();
        List searchList = new ArrayList();
        
        try {
            // The admin flag chooses between full and filtered adding. The all-computers flag
            // decides whether the queries are joined to UserResourceMapping on LOGIN_ID.
            Long loginId = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
            boolean isAdmin = DMUserHandler.isUserInAdminRole(loginId);
            boolean isAllComputerManagerUser = DMUserHandler.isUserManagingAllComputers(loginId);
            
            // For non-admins, resolve the four tool module ids by name and keep in modulueList
            // only those that the login's role holds.
            if(!isAdmin) {
                Long roleID = DMUserHandler.getRoleIdForUser(loginId);
                String[] roleList = {"Tools_Read","Tools_Common_Read","Tool_RDS_Read","Tools_PM_Read"};
                Map<String,Long> moduleIdMap =  ToolsRecentActivityHandler.getInstance().getDCModuleIds(roleList);
                Long toolsModId = moduleIdMap.get("Tools_Read");
                Long toolsCommonModId = moduleIdMap.get("Tools_Common_Read");
                Long rdsModId = moduleIdMap.get("Tool_RDS_Read");
                Long toolsPMModId = moduleIdMap.get("Tools_PM_Read");
                Long[] toolsRdsModIds = {toolsModId,toolsCommonModId,rdsModId,toolsPMModId}; 
                modulueList = ToolsRecentActivityHandler.getInstance().getModulesList(roleID,toolsRdsModIds);
            }
            // An empty params string leaves patch filtering off. Any other value is parsed into
            // the two patch lists, unless isPMP is true.
            if(!"".equals(params)){
                if(!CustomerInfoUtil.isPMP()){
                    // Both parse calls must finish before isPatchEdition is set. A params value
                    // without ":USERDATA:" makes addPatchUers throw; the outer catch logs it and
                    // the search returns an empty list.
                    addPatchComputers(params);
                    addPatchUers(params);
                    isPatchEdition = true;
                }
            }
            // Text with any character outside this pattern runs no query. searchList then stays
            // empty, though the result is still logged and addSameUserListData still runs on an
            // empty list.
            if(searchString.matches("[a-zA-Z0-9-_ ]*")){
                toolsQuickSearchCompQuery = getComputerSuggestListDO(searchString,params,"FULL_NAME",loginId,isAdmin,isAllComputerManagerUser); // computer name
                logger.log(Level.FINEST, "toolsQuickSearchCompQuery - {0}", toolsQuickSearchCompQuery);
                toolsQuickSearchUserQuery = getUserSuggestListDO(searchString,params,"NAME",loginId,isAdmin,isAllComputerManagerUser); // user name
                logger.log(Level.FINEST, "toolsQuickSearchUserQuery - {0}", toolsQuickSearchUserQuery);
                
                // The computer query runs first, so its rows enter suggestList and sameNameList
                // before the user rows do.
                JSONObject devicesJSON = getSearchSuggestionQuery(toolsQuickSearchCompQuery,suggestList,"FULL_NAME",params,isAdmin,searchString);
                // User suggestions appear only for these three roles. A user holding only
                // "Tools_PM_Read" gets computers only.
                if(dcUser.isUserInRole("Tools_Read") ||  dcUser.isUserInRole("Tools_Common_Read") ||  dcUser.isUserInRole("Tool_RDS_Read")){
                    JSONObject userJSON = getUserSearchSuggestionQuery(toolsQuickSearchUserQuery,suggestList,"NAME",params,isAdmin);
                    // The users map is added before the computers map, so the caller receives
                    // users first.
                    searchList.add(SingleConfigUtil.toMap(userJSON));
                }
                searchList.add(SingleConfigUtil.toMap(devicesJSON));
            }
            logger.log(Level.INFO, "Quick Action Search Result - {0}",suggestList.toString());
            // Must come after both runners, because it needs the full suggestion list and every
            // duplicate name.
            addSameUserListData(suggestList);
            
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while taking Users and Computers list with search string : "+searchString+" and params : "+params, ex);
        }
        
        return searchList;
    }
    /**
     * Example: params "a:DC:101:DC:102:USERDATA:b:DC:7" gives the part "a:DC:101:DC:102", which
     * splits into ["a","101","102"]. Index 0 is skipped, leaving "101" and "102". These strings
     * have the same form the runners compare String.valueOf(resID) against.
     */
    public void addPatchComputers(String params){
        String[] comData = params.split(":USERDATA:"); 
        String[] paramsVals = comData[0].split(":DC:");
        int len = paramsVals.length;
        for (int i =1; i< len;i++)
        {
            patchCompList.add(paramsVals[i].trim());
        }
    }
    /**
     * Same layout as addPatchComputers but reads the part after ":USERDATA:"; in that example
     * "b:DC:7" yields "7". Without the marker, index 1 does not exist and an
     * ArrayIndexOutOfBoundsException is thrown.
     */
    public void addPatchUers(String params){
        String[] userData = params.split(":USERDATA:"); 
        String[] paramsVals = userData[1].split(":DC:");
        int len = paramsVals.length;
        for (int i =1; i< len;i++)
        {
            patchUsersList.add(paramsVals[i].trim());
        }
    }
    
    /**
     * Builds, without running, a query for managed computers whose searchField starts with the
     * text. It returns null if building throws, and the runner then fails and logs. isAdmin and
     * params only reach the log.
     */
    private SelectQuery getComputerSuggestListDO(String searchString, String params, String searchField, Long loginId,boolean isAdmin,boolean isAllComputerManagerUser) {
        
        SelectQuery selectQuery = null;
        logger.log(Level.INFO, "getSuggestListDO method Called");
        try {
            
            
            selectQuery = new SelectQueryImpl(Table.getTable("ManagedComputer"));
            String[] baseColumns = {"RESOURCE_ID"};
            String[] refColumns = {"RESOURCE_ID"};
            String[] subRefColumns = {"RESOURCE_ID"};
            // The false argument is the case-sensitivity flag, so "pc" and "PC" match the same
            // names.
            Criteria criteria = new Criteria(Column.getColumn("ManagedComputer", searchField), searchString,QueryConstants.STARTS_WITH, false);
            // Keeps rows with MANAGED_STATUS equal to 61 and a live STATUS not equal to 3.
            criteria = criteria.and(new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"),Integer.valueOf(61),QueryConstants.EQUAL));
            criteria = criteria.and(new Criteria(Column.getColumn("ResourceLiveStatus", "STATUS"),Integer.valueOf(3),QueryConstants.NOT_EQUAL));
            
            // A login that does not manage all computers sees only computers mapped to it in
            // UserResourceMapping.
            if(!isAllComputerManagerUser){
                Criteria newCrit = new Criteria(Column.getColumn("UserResourceMapping", "LOGIN_ID"), loginId, QueryConstants.EQUAL);
                criteria = criteria.and(newCrit);
                Join resourceIDJoin2 = new Join("ManagedComputer", "UserResourceMapping", baseColumns, refColumns, Join.INNER_JOIN);
                selectQuery.addJoin(resourceIDJoin2);
            }
            
            // All joins are inner, so a computer lacking a row in ResourceLiveStatus, Resource or
            // Computer is left out.
            Join liveStatusJoin = new Join("ManagedComputer", "ResourceLiveStatus", refColumns,subRefColumns, Join.INNER_JOIN);
            Join domainJoin = new Join("ManagedComputer","Resource",refColumns,subRefColumns,Join.INNER_JOIN);
            Join platformJoin = new Join("ManagedComputer","Computer",baseColumns,refColumns,Join.INNER_JOIN);
            
            Column resourceIDCol = new Column("ManagedComputer","RESOURCE_ID");
            Column resourceName = new Column("ManagedComputer","FULL_NAME");
            Column domainName = new Column("Resource","DOMAIN_NETBIOS_NAME");
            Column platformCol = new Column("Computer","OS_PLATFORM");
            Column liveStatusCol = new Column("ResourceLiveStatus","STATUS");
            selectQuery.addJoin(liveStatusJoin);
            selectQuery.addJoin(domainJoin);
            selectQuery.addJoin(platformJoin);
            
            selectQuery.setCriteria(criteria);
            selectQuery.addSelectColumn(Column.getColumn("ManagedComputer", "FULL_NAME"));
            selectQuery.addSelectColumn(Column.getColumn("ManagedComputer", "RESOURCE_ID"));
            selectQuery.addSelectColumn(Column.getColumn("ResourceLiveStatus", "STATUS"));
            selectQuery.addSelectColumn(Column.getColumn("Resource", "DOMAIN_NETBIOS_NAME"));
            selectQuery.addSelectColumn(Column.getColumn("Computer", "OS_PLATFORM"));
            List colList = new ArrayList();
            colList.add(liveStatusCol);
            colList.add(resourceIDCol);
            colList.add(resourceName);
            colList.add(domainName);
            colList.add(platformCol);
            // Grouping by every selected column collapses rows that the joins duplicate into one
            // row per computer.
            GroupByClause grpBy = new GroupByClause(colList);
            selectQuery.setGroupByClause(grpBy);
            
            // Sorts by name in ascending order before the range applies, so the first names
            // alphabetically are kept.
            SortColumn sortClientName = new SortColumn(Column.getColumn("ManagedComputer", "FULL_NAME"), true);
            selectQuery.addSortColumn(sortClientName);
            
            
            Range range = new Range(1 ,SUGGEST_RANGE);
            selectQuery.setRange(range);
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while getting computer list with searchString '"+searchString+"' and params '"+params+"'", ex);
        }
        return selectQuery;
    }
     /**
      * Asks the modern management API for mobile device details of the current customer. The
      * customer id goes both at the top level and in the filter, and a non-empty search adds
      * "generic_search". The reply must hold "mobile_device_list" as a JSONArray: org.json get
      * throws when the key is missing, and the cast fails when it has another type.
      */
     public JSONArray fetchMobileDevicesDetails(String action , String search){
        JSONObject mobileDeviceJSON = new JSONObject();
        mobileDeviceJSON.put("action",action);
        mobileDeviceJSON.put("CUSTOMER_ID", CustomerInfoUtil.getInstance().getCustomerId());
        JSONObject filterJson = new JSONObject().put("CUSTOMER_ID", CustomerInfoUtil.getInstance().getCustomerId());
        if(search!= null && !search.isEmpty()){
            filterJson.put("generic_search",search);
        }
        mobileDeviceJSON.put("filter", filterJson);
        JSONObject resultJSON = DCApiFactoryProvider.getDCModernMgmtAPI().mobileDeviceActionListener(MobileDeviceAction.FETCH_RAP_MOBILE_DEVICE_DETAILS, mobileDeviceJSON);
        return (JSONArray)resultJSON.get("mobile_device_list");
    }


    /**
     * Runs the computer query and returns
     * {"id":"computerData","label":"computerData","options":[...]}. Each row also becomes a string
     * appended to suggestList. On failure the object can lack those keys. The data set and the
     * connection are closed in finally either way.
     */
    private JSONObject getSearchSuggestionQuery(SelectQuery selectQuery,List suggestList,String searchField,String params,boolean isAdmin,String searchString){
        JSONArray deviceJsonArray = new JSONArray();
        JSONObject jsonObj = new JSONObject();
        Connection con = null;
        DataSet computerDataSet=null;
        List sameNameComputerList = new ArrayList();
        try {
            con = RelationalAPI.getInstance().getConnection(); 
            computerDataSet = RelationalAPI.getInstance().executeQuery(selectQuery, con);
            while(computerDataSet.next()){
                JSONObject comJsonObj = new JSONObject();
                Long resID = (Long)computerDataSet.getValue("RESOURCE_ID");
                String suggestData = "COMPUTER_DATA";
                String computerName =  (String)computerDataSet.getValue(searchField);
                // sameNameComputerList is local to this call. The first sighting of an upper-cased
                // name is recorded there, and every later sighting goes into the shared
                // sameNameList. For example, rows "pc1" and "PC1" put "PC1" into sameNameList
                // once.
                if(!sameNameComputerList.contains(computerName.toUpperCase())){
                    sameNameComputerList.add(computerName.toUpperCase());
                }else{
                    sameNameList.add(computerName.toUpperCase());
                }   
                // Example row with name "pc1", domain "WG", status 1, id 42 and platform 1 gives
                // "COMPUTER_DATA&&PC1&&DOMAIN_NETBIOS_NAME:WG&&LIVE_STATUS:1&&RESOURCE_ID:42&&OS_PLATFORM:1".
                // Only the prefix and the name are upper-cased, because the rest is appended after
                // toUpperCase.
                suggestData = suggestData+"&&"+computerName;
                suggestData = suggestData.toUpperCase();
                String computerDomain = (String)computerDataSet.getValue("DOMAIN_NETBIOS_NAME");
                Integer liveStatus = (Integer)computerDataSet.getValue("STATUS");
                Integer osPlatform = (Integer)computerDataSet.getValue("OS_PLATFORM");
                comJsonObj.put("resourceName", computerName.toUpperCase());
                comJsonObj.put("domainName", computerDomain);
                comJsonObj.put("liveStatus", String.valueOf(liveStatus));
                comJsonObj.put("resourceID", String.valueOf(resID));
                comJsonObj.put("osPlatform",String.valueOf(osPlatform));
                // The JSON option is added for every row, before the patch check below. That check
                // filters only suggestList.
                deviceJsonArray.put(comJsonObj);
                suggestData = suggestData +"&&DOMAIN_NETBIOS_NAME:"+computerDomain;
                suggestData = suggestData+"&&LIVE_STATUS:"+String.valueOf(liveStatus);
                suggestData = suggestData+"&&RESOURCE_ID:"+String.valueOf(resID);
                suggestData = suggestData +"&&OS_PLATFORM:"+String.valueOf(osPlatform);
                // For non-admins with patch params, a row is added only when their modules include
                // toolsRoleID or the id is in patchCompList. Admins, and searches without patch
                // params, get every row.
                if(!isAdmin && isPatchEdition){
                    addOrRemoveComp(suggestList,suggestData,String.valueOf(resID)); 
                }else{
                    suggestList.add(suggestData);
                } 
            }
            jsonObj.put("id", "computerData");
            jsonObj.put("label", "computerData");
            jsonObj.put("options", deviceJsonArray);
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception in getSearchSuggestionQuery",ex);
        } finally {
            if(computerDataSet != null){
                try {
                    computerDataSet.close();
                } catch (SQLException ex) {
                    logger.log(Level.WARNING, "Exception in  computerDataSet.close()",ex);
                }   
            }
            closeConnection(con);
        }
        return jsonObj;
    }


    /**
     * Builds a query for resources of type 2 whose searchField starts with the text. It reaches
     * them through UserComputerMappingRel to managed computers with status 61 and OS_PLATFORM 1,
     * so only names with at least one such computer appear.
     */
    private SelectQuery getUserSuggestListDO(String searchString, String params, String searchField, Long loginId,boolean isAdmin,boolean isAllComputerManagerUser) {
        
        SelectQuery selectQuery = null;
        logger.log(Level.INFO, "getUserSuggestListDO method Called");
        try {
            selectQuery = new SelectQueryImpl(Table.getTable("Resource"));
            String[] baseColumns = {"RESOURCE_ID"};
            String[] refColumns = {"USER_RESOURCE_ID"};
            String[] subRefColumns = {"RESOURCE_ID"};
            String[] compSubRefColumn = {"COMPUTER_RESOURCE_ID"};
            String[] compIDRefCol = {"RESOURCE_ID"};
            
            Criteria criteria = new Criteria(Column.getColumn("Resource", searchField),searchString, QueryConstants.STARTS_WITH,false);
            criteria = criteria.and(new Criteria(Column.getColumn("Resource", "RESOURCE_TYPE"), Integer.valueOf(2),QueryConstants.EQUAL));
            criteria = criteria.and(new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"),Integer.valueOf(61),QueryConstants.EQUAL));
            criteria = criteria.and(new Criteria(Column.getColumn("Computer", "OS_PLATFORM"),Integer.valueOf(1),QueryConstants.EQUAL));
            
            // Resource.RESOURCE_ID joins USER_RESOURCE_ID, then COMPUTER_RESOURCE_ID joins
            // ManagedComputer.RESOURCE_ID, and ManagedComputer joins Computer on RESOURCE_ID.
            Join userResourceIDJoin = new Join("Resource","UserComputerMappingRel",baseColumns,refColumns,Join.INNER_JOIN);
            selectQuery.addJoin(userResourceIDJoin);
            Join managedComputersJoin = new Join("UserComputerMappingRel","ManagedComputer",compSubRefColumn,subRefColumns,Join.INNER_JOIN);
            selectQuery.addJoin(managedComputersJoin);
            Join computerJoin = new Join("ManagedComputer","Computer",subRefColumns,compIDRefCol,Join.INNER_JOIN);
            selectQuery.addJoin(computerJoin);
            
            
            // Limits the results to users with a computer mapped to the login. The join pairs
            // ManagedComputer with UserResourceMapping on RESOURCE_ID.
            if(!isAllComputerManagerUser){
                Criteria newCrit = new Criteria(Column.getColumn("UserResourceMapping", "LOGIN_ID"), loginId, QueryConstants.EQUAL);
                criteria = criteria.and(newCrit);
                Join resourceIDJoin2 = new Join("ManagedComputer", "UserResourceMapping", baseColumns, subRefColumns, Join.INNER_JOIN);
                selectQuery.addJoin(resourceIDJoin2);	   
            }
            Column userResIDCol = new Column("Resource","RESOURCE_ID");
            Column userNameCol = new Column("Resource","NAME");
            Column resDomainNameCol = new Column("Resource","DOMAIN_NETBIOS_NAME");
            selectQuery.setCriteria(criteria);
            selectQuery.addSelectColumn(userNameCol);
            selectQuery.addSelectColumn(userResIDCol);
            selectQuery.addSelectColumn(resDomainNameCol);
            
            List colList = new ArrayList();
            colList.add(userResIDCol);
            colList.add(userNameCol);
            colList.add(resDomainNameCol);
            // A user mapped to several computers yields one joined row per computer. Grouping by
            // the three selected columns, together with setDistinct, leaves one row per user.
            GroupByClause grpBy = new GroupByClause(colList);
            selectQuery.setGroupByClause(grpBy);
            selectQuery.setDistinct(true);
            SortColumn sortClientName = new SortColumn(Column.getColumn("Resource", "NAME"), true);
            selectQuery.addSortColumn(sortClientName);
            Range range = new Range(1,SUGGEST_RANGE);
            selectQuery.setRange(range);
            
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while getting users list with searchString '"+searchString+"' and params '"+params+"'", ex);
        }
        return selectQuery;
    }

    /**
     * Counterpart of getSearchSuggestionQuery for users. It returns the group "userData", fills
     * the shared sameNameList, and closes the data set and connection in finally.
     */
    private JSONObject getUserSearchSuggestionQuery(SelectQuery selectQuery,List suggestList,String searchField,String params,boolean isAdmin ){
        JSONObject jsonObj = new JSONObject();
        JSONArray userJsonArray = new JSONArray();
        Connection con = null;
        DataSet usersListDataSet=null;
        List sameUserList = new ArrayList();   
        // Fixed values written into every user option. Neither value is read from the query.
        Integer WINDOWS_OS = 1;
        Integer LIVE_STATUS = 1;
        try {
            con = RelationalAPI.getInstance().getConnection();
            usersListDataSet = RelationalAPI.getInstance().executeQuery(selectQuery, con);
            while(usersListDataSet.next()){
                JSONObject userJsonObj = new JSONObject();
                Long userResID = (Long)usersListDataSet.getValue("RESOURCE_ID");
                String suggestData = "USER_DATA";
                String userName =  (String)usersListDataSet.getValue(searchField);
                // Shares sameNameList with the computer runner, so the flagging step sees repeats
                // from both runners.
                if(!sameUserList.contains(userName.toUpperCase())){
                    sameUserList.add(userName.toUpperCase());
                }else{
                    sameNameList.add(userName.toUpperCase());
                }
                
                suggestData = suggestData+"&&"+userName;
                suggestData = suggestData.toUpperCase();
                String userDomain = (String)usersListDataSet.getValue("DOMAIN_NETBIOS_NAME");
                userJsonObj.put("resourceName", userName.toUpperCase());
                userJsonObj.put("domainName", userDomain);
                userJsonObj.put("resourceID", String.valueOf(userResID));
                userJsonObj.put("osPlatform",String.valueOf(WINDOWS_OS));
                userJsonObj.put("liveStatus",String.valueOf(LIVE_STATUS));
                userJsonArray.put(userJsonObj);
                // Example: name "user1" in domain "WG" with id 9 gives
                // "USER_DATA&&USER1&&USER_DOMAIN:WG&&USER_RESOURCE_ID:9".
                suggestData = suggestData+"&&USER_DOMAIN:"+userDomain;
                suggestData = suggestData+"&&USER_RESOURCE_ID:"+String.valueOf(userResID);
                // Same rule as for computers, checked against patchUsersList.
                if(!isAdmin && isPatchEdition){
                    addOrRemoveUsers(suggestList,suggestData,String.valueOf(userResID));
                }else{
                    suggestList.add(suggestData);
                }
            }
            jsonObj.put("id", "userData");
            jsonObj.put("label", "userData");
            jsonObj.put("options", userJsonArray);
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception in getUserSearchSuggestionQuery",ex);
        } finally {
            if(usersListDataSet != null){
                try {
                    usersListDataSet.close();
                } catch (SQLException ex) {
                    logger.log(Level.WARNING, "Exception in  usersListDataSet.close()",ex);
                }   
            }
            closeConnection(con);
        }
        return jsonObj;
    }

    /**
     * Builds a query that matches the text against a ResourceMACIP column. The result is capped by
     * the range but not sorted, and it has no MANAGED_STATUS condition.
     */
    private SelectQuery getIPAddressSuggestDO(String searchString, String params, String searchField, Long loginId,boolean isAdmin,boolean isAllComputerManagerUser) {
        
        SelectQuery selectQuery = null;
        logger.log(Level.INFO, "getSuggestListDO method Called");
        try {
            // Wraps the text in "*" on both sides for the LIKE comparison; for example, "10.0"
            // becomes "*10.0*".
            searchString = "*"+searchString+"*";
            selectQuery = new SelectQueryImpl(Table.getTable("ManagedComputer"));
            String[] baseColumns = {"RESOURCE_ID"};
            String[] refColumns = {"RESOURCE_ID"};
            String[] subRefColumns = {"RESOURCE_ID"};
            Criteria criteria = new Criteria(Column.getColumn("ResourceMACIP", searchField), searchString,QueryConstants.LIKE, false);
            criteria = criteria.and(new Criteria(Column.getColumn("ResourceLiveStatus", "STATUS"),Integer.valueOf(3),QueryConstants.NOT_EQUAL));
            
            if(!isAllComputerManagerUser){
                Criteria newCrit = new Criteria(Column.getColumn("UserResourceMapping", "LOGIN_ID"), loginId, QueryConstants.EQUAL);
                criteria = criteria.and(newCrit);
                Join resourceIDJoin2 = new Join("ManagedComputer", "UserResourceMapping", baseColumns, refColumns, Join.INNER_JOIN);
                selectQuery.addJoin(resourceIDJoin2);
            }
            
            Join ipAddressJoin = new Join("ManagedComputer","ResourceMACIP",baseColumns,refColumns,Join.INNER_JOIN);
            Join liveStatusJoin = new Join("ManagedComputer", "ResourceLiveStatus", refColumns,subRefColumns, Join.INNER_JOIN);
            Join domainJoin = new Join("ManagedComputer","Resource",refColumns,subRefColumns,Join.INNER_JOIN);
            Join platformJoin = new Join("ManagedComputer","Computer",baseColumns,refColumns,Join.INNER_JOIN);
            
            Column resourceIDCol = new Column("ManagedComputer","RESOURCE_ID");
            Column resourceNameCol = new Column("ManagedComputer","FULL_NAME");
            Column domainName = new Column("Resource","DOMAIN_NETBIOS_NAME");
            Column platformCol = new Column("Computer","OS_PLATFORM");
            Column liveStatusCol = new Column("ResourceLiveStatus","STATUS");
            Column ipAddressCol = new Column("ResourceMACIP","IP_ADDRESS");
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
            
            
            Range range = new Range(1 ,SUGGEST_RANGE);
            selectQuery.setRange(range);
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while getting computer list with searchString '"+searchString+"' and params '"+params+"'", ex);
        }
        return selectQuery;
    }
    
    /**
     * Runs an IP query, appends one string per row to suggestList, and returns that same list.
     * Unlike the computer and user strings, the whole string is upper-cased here.
     */
    private List getIPAddressSuggestDOQuery(SelectQuery selectQuery,List suggestList,String searchField,String params){
        Connection con = null;
        DataSet computerDataSet=null;
        try {
            con = RelationalAPI.getInstance().getConnection(); 
            computerDataSet = RelationalAPI.getInstance().executeQuery(selectQuery, con);
            while(computerDataSet.next()){
                Long resID = (Long)computerDataSet.getValue("RESOURCE_ID");
                String suggestData = "IP_ADDRESS_DATA";
                // The address is included only for "IP_ADDRESS". For any other field, the second
                // "&&" part is the domain entry.
                if(searchField.equals("IP_ADDRESS")){
                    String ipAddress =  (String)computerDataSet.getValue("IP_ADDRESS");
                    suggestData = suggestData+"&&"+ipAddress;
                }
                
                String computerDomain = (String)computerDataSet.getValue("DOMAIN_NETBIOS_NAME");
                Integer liveStatus = (Integer)computerDataSet.getValue("STATUS");
                Integer osPlatform = (Integer)computerDataSet.getValue("OS_PLATFORM");
                suggestData = suggestData +"&&DOMAIN_NETBIOS_NAME:"+computerDomain;
                suggestData = suggestData+"&&LIVE_STATUS:"+String.valueOf(liveStatus);
                suggestData = suggestData+"&&RESOURCE_ID:"+String.valueOf(resID);
                suggestData = suggestData +"&&OS_PLATFORM:"+String.valueOf(osPlatform);
                suggestData = suggestData+"&&RESOURCE_NAME:"+(String)computerDataSet.getValue("FULL_NAME");
                suggestData = suggestData.toUpperCase();
                suggestList.add(suggestData);
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception in getIPAddressSuggestDOQuery",ex);
        } finally {
            if(computerDataSet != null){
                try {
                    computerDataSet.close();
                } catch (SQLException ex) {
                    logger.log(Level.WARNING, "Exception in  computerDataSet.close()",ex);
                }   
            }
            closeConnection(con);
        }
        return suggestList;
    }
    
    /**
     * Logs and swallows close failures, so the finally blocks that call it always finish.
     */
    public void closeConnection(Connection conn) {
        try {
            if (conn != null) {
                conn.close();
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception occoured in closeConnection....", ex);
        }
    }
    /**
     * For each duplicated name, appends "&&SAME_DATA" to every suggestion, computer or user, whose
     * second "&&" part equals that name ignoring case. For example, with ["PC1"] the string
     * "COMPUTER_DATA&&PC1&&…" gains "&&SAME_DATA". A name seen three times appears twice in
     * sameNameList.
     */
    public void addSameUserListData(List suggestList){
        if(suggestList.size() > 0 && sameNameList.size() > 0){
            ListIterator sameNameItr = sameNameList.listIterator();
            while(sameNameItr.hasNext()){
                String sameName = (String)sameNameItr.next();
                for(int i = 0 ; i< suggestList.size() ; i++){
                    String innerData = (String)suggestList.get(i);
                    String compareData = innerData.split("&&")[1];
                    if(compareData.equalsIgnoreCase(sameName)){
                        innerData = innerData+"&&SAME_DATA";   
                        suggestList.set(i, innerData); 
                    }   
                }
            }
        }
        // Stores a reference to the caller's list, not a copy.
        suggestSearchDataList = suggestList;
    }
    /**
     * Called only for non-admins with patch params, after modulueList was set in this search. The
     * row is added when the module set holds toolsRoleID, or else when resourceID is in
     * patchCompList; otherwise it is dropped.
     */
    public void addOrRemoveComp(List suggestList,String suggestData,String resourceID){
        if(modulueList.contains(toolsRoleID)){
            suggestList.add(suggestData);
        }else if(patchCompList.contains(resourceID)){
            suggestList.add(suggestData);
        }
    }
    /**
     * User counterpart of addOrRemoveComp, checked against patchUsersList.
     */
    public void addOrRemoveUsers(List suggestList,String suggestData,String userID){
        if(modulueList.contains(toolsRoleID)){
            suggestList.add(suggestData);
        }else if(patchUsersList.contains(userID)){
            suggestList.add(suggestData);
        }
    }			
}
