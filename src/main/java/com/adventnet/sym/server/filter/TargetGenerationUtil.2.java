package com.adventnet.sym.server.filter;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.configuration.api.v1.service.ConfigSettingsService;
import com.me.dc.core.featureflags.ConfigurationFeatureFlags;
import com.me.ems.framework.featureflags.UMFlags;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TargetGenerationUtil extends TargetGenerationUtilCore {
    private static Logger out = Logger.getLogger("ConfigLogger");

    public static JSONArray getTargetNames(String configType, Long loginID, int platFormID) throws JSONException, DataAccessException {
        JSONArray targetNames = new JSONArray();
        SelectQuery query = new SelectQueryImpl(Table.getTable("DTTargetsList"));
        query.addJoin(new Join("DTTargetsList", "DTTargetsScope", new String[]{"TARGET_ID"}, new String[]{"TARGET_ID"}, 2));
        // configType must not be null. Only "Computer" (any case) gives 2; every other value gives
        // 1. The same value later decides whether targets 8 and 20 are forced to targetScope 0.
        int configTypeIsNot = (configType.equalsIgnoreCase("Computer")) ? 2 : 1;
        Criteria criteria = new Criteria(new Column("DTTargetsList", "CONFIG_TYPE"), configTypeIsNot, 1);
        boolean isEnterpriseEdition = ConfigurationFeatureFlags.getInstance().isEnterpriseTargetFilters();
        if (isEnterpriseEdition) {
            criteria = criteria.and(new Criteria(new Column("DTTargetsScope", "PRODUCT_TYPE"), 2, 0));
        }
        else {
            criteria = criteria.and(new Criteria(new Column("DTTargetsScope", "PRODUCT_TYPE"), 1, 0));
        }
        // Stays 0 when no loginID is given, and the per-row scope logic below then treats the
        // caller as unscoped.
        Long loginScope = 0L;
        if (loginID != null) {
            loginScope = getLoginScope(loginID);
            Criteria rbcaCriteria = null;
            // Scope 0 means no login restriction. Scopes 2 and 1 limit LOGIN_SCOPE to 0 plus the
            // login's own scope value.
            if (loginScope != 0L) {
                if (loginScope == 2L) {
                    rbcaCriteria = new Criteria(new Column("DTTargetsScope", "LOGIN_SCOPE"), new Integer[]{0, 2}, 8);
                }
                else if (loginScope == 1L) {
                    rbcaCriteria = new Criteria(new Column("DTTargetsScope", "LOGIN_SCOPE"), new Integer[]{0, 1}, 8);
                }
                criteria = criteria.and(rbcaCriteria);
            }
        }
        if (platFormID == 3) {
            Criteria mspCriteria = null;
            mspCriteria = new Criteria(new Column("DTTargetsList", "IS_ENTERPRISE_ONLY"), 1, 1);
            criteria = criteria.and(mspCriteria);
        }
        // Platform 2 drops target IDs 13 and 5. Every other platform, including 3, drops 19
        // instead.
        if (platFormID == 2) {
            Criteria osArchCriteria = null;
            osArchCriteria = new Criteria(new Column("DTTargetsList", "TARGET_ID"), 13, 1);
            Criteria siteCriteria = new Criteria(new Column("DTTargetsList", "TARGET_ID"), 5, 1);
            criteria = criteria.and(osArchCriteria).and(siteCriteria);
        }
        else {
            Criteria osArchCriteria = null;
            osArchCriteria = new Criteria(new Column("DTTargetsList", "TARGET_ID"), 19, 1);
            criteria = criteria.and(osArchCriteria);
        }

        Long customerID = CustomerInfoUtil.getInstance().getCustomerId();
        Map configSetting = new HashMap();
        // On DCAPIException the failure is only logged and configSetting stays an empty map.
        try {
            configSetting = new ConfigSettingsService().getConfigSettings(customerID);
        }
        catch (DCAPIException e) {
            out.log(Level.SEVERE, "DCAPIException while fetching configuration settings for customerID = "+customerID+". ", e);
        }
        boolean isDeviceFriendlyNameEnabled = (boolean) configSetting.get("enableDeviceFriendlyName");

        // Target 20 is listed only when device friendly names are enabled for the current
        // customer.
        if (!isDeviceFriendlyNameEnabled) {
            criteria = criteria.and(new Criteria(new Column("DTTargetsList", "TARGET_ID"), 20, 1));
        }

        query.addSelectColumn(new Column(null, "*"));
        query.setCriteria(criteria);
        // The output array follows DISPLAY_ORDER, ascending.
        query.addSortColumn(new SortColumn(new Column("DTTargetsScope", "DISPLAY_ORDER"), true));

        DataObject resultDO = null;
        try {
            resultDO = SyMUtil.getPersistence().get(query);
            if (!resultDO.isEmpty()) {
                Iterator targetRows = resultDO.getRows("DTTargetsList");
                Iterator targetScopeRows = resultDO.getRows("DTTargetsScope");
                // Rows of the two tables are paired by position, the i-th DTTargetsList row with
                // the i-th DTTargetsScope row, and the loop stops when the shorter iterator runs
                // out.
                while (targetRows.hasNext() && targetScopeRows.hasNext()) {
                    Row row = (Row) targetRows.next();
                    Row scopeRow = (Row) targetScopeRows.next();
                    Long targetID = (Long) row.get("TARGET_ID");
                    int targetScope;
                    // A scoped login only gets the target matching its own scope as a main target
                    if (loginID == null || loginScope == 0L) {
                        // With enterprise target filters on, targets 2 and 3 are never main for an
                        // unscoped login. All other targets take IS_MAIN_TARGET from the scope
                        // row.
                        if (isEnterpriseEdition) {
                            if (targetID == 2L || targetID == 3L) {
                                targetScope = 0;
                            }
                            else {
                                targetScope = (int) scopeRow.get("IS_MAIN_TARGET");
                            }
                        }
                        else {
                            targetScope = (int) scopeRow.get("IS_MAIN_TARGET");
                        }
                    }
                    else if (loginScope == 2L && targetID == 2L) {
                        targetScope = 1;
                    }
                    else if (loginScope == 1L && targetID == 3L) {
                        targetScope = 1;
                    }
                    else {
                        targetScope = 0;
                    }
                    // This runs after every branch above, so for any non-Computer config type,
                    // targets 8 and 20 are never main targets, even when IS_MAIN_TARGET or the
                    // login scope says otherwise.
                    if (configTypeIsNot == 1 && (targetID == 8L || targetID == 20L)) {
                        targetScope = 0;
                    }
                    String groupNameI18N = (String) row.get("GROUP_NAME_I18N");
                    String targetName = (String) row.get("TARGET_NAME");
                    String dispNameI18n = (String) row.get("DISPLAY_NAME_I18N");
                    int valueBrowseType = (int) row.get("VALUE_BROWSE_TYPE");
                    int displayOrder = (int) scopeRow.get("DISPLAY_ORDER");
                    boolean isADTarget = (boolean) row.get("IS_AD_TARGET");
                    JSONObject targetTypeDetails = new JSONObject();
                    // targetID, valueBrowseType and displayOrder are sent as strings, while
                    // targetScope and isADTarget keep their JSON number and boolean types.
                    targetTypeDetails.put("targetID", String.valueOf(targetID));
                    targetTypeDetails.put("targetName", targetName);
                    targetTypeDetails.put("dispNameI18n", dispNameI18n);
                    targetTypeDetails.put("valueBrowseType", String.valueOf(valueBrowseType));
                    targetTypeDetails.put("displayOrder", String.valueOf(displayOrder));
                    targetTypeDetails.put("groupName", groupNameI18N);
                    targetTypeDetails.put("targetScope", targetScope);
                    targetTypeDetails.put("isADTarget", isADTarget);
                    targetNames.put(targetTypeDetails);
                }
            }
        }
        catch (Exception ex) {
            out.log(Level.SEVERE, "Caught exception while getting isADDomain value ", ex);
        }
        return  targetNames;
    }


    /**
     * Returns the BRANCH_OFFICE_ID of every UserRemoteOfficeMapping row for the login. The list is
     * empty when there are none.
     */
    public static List getROInScope(Long loginID) throws DataAccessException{
        List roList = new ArrayList();
        Row roMappingForUser = new Row("UserRemoteOfficeMapping");
        roMappingForUser.set("LOGIN_ID", loginID);
        DataObject dobj = SyMUtil.getPersistence().get("UserRemoteOfficeMapping", roMappingForUser);
        if(!dobj.isEmpty()){
            Iterator<Row> roMappingIter = dobj.getRows("UserRemoteOfficeMapping");
            while(roMappingIter.hasNext()){
                Row roMappingRow = roMappingIter.next();
                roList.add(roMappingRow.get("BRANCH_OFFICE_ID"));
            }
        }
        return roList;
    }
    /**
     * Returns the custom group IDs mapped to the login, limited by group type and category. The
     * category set is wider when static group scope is supported.
     */
    public static List getCGInScope(Long loginID) throws DataAccessException {
        List cgList = new ArrayList();
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("UserCustomGroupMapping"));
        selectQuery.addJoin(new Join("UserCustomGroupMapping", "CustomGroup", new String[]{"GROUP_RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));
        Criteria loginIDCriteria = new Criteria(Column.getColumn("UserCustomGroupMapping", "LOGIN_ID"), loginID, 0);
        Criteria groupTypeCriteria = new Criteria(Column.getColumn("CustomGroup", "GROUP_TYPE"), new Integer[]{1}, 8);
        Criteria categoryCriteria = null;
        if (UMFlags.isStaticGroupScopeSupported()) {
            categoryCriteria = new Criteria(Column.getColumn("CustomGroup", "GROUP_CATEGORY"), new Integer[]{5, 1}, 8);
        }
        else {
            categoryCriteria = new Criteria(Column.getColumn("CustomGroup", "GROUP_CATEGORY"), new Integer[]{5}, 8);
        }
        selectQuery.setCriteria(loginIDCriteria.and(groupTypeCriteria).and(categoryCriteria));
        selectQuery.addSelectColumn(Column.getColumn("UserCustomGroupMapping", "GROUP_RESOURCE_ID"));
        selectQuery.addSelectColumn(Column.getColumn("UserCustomGroupMapping", "LOGIN_ID"));
        DataObject dataObject = DataAccess.get(selectQuery);
        if (dataObject != null && !dataObject.isEmpty()) {
            Iterator iterator = dataObject.getRows("UserCustomGroupMapping");
            while (iterator.hasNext()) {
                Row row = (Row) iterator.next();
                Long cgResourceId = (Long) row.get("GROUP_RESOURCE_ID");
                cgList.add(cgResourceId);
            }
        }
        return cgList;
    }

    public static Long getLoginScope(Long loginID) throws DataAccessException {
        Row loginExtnRow = new Row("DCLoginExtn");
        loginExtnRow.set("LOGIN_ID", loginID);
        DataObject dobj = SyMUtil.getPersistence().get("DCLoginExtn", loginExtnRow);
        // A login with no DCLoginExtn row is treated as scope 0, which callers read as
        // unrestricted.
        if (dobj.isEmpty()) {
            return 0L;
        }
        // Only the first row is read, and SCOPE is returned exactly as stored.
        Row loginScope = dobj.getFirstRow("DCLoginExtn");
        return (Long) loginScope.get("SCOPE");
    }

    /**
     * Builds one entry per target for the platform. Each entry holds its groups, and each group
     * holds the translated display names and raw values belonging to it.
     */
    public static JSONArray getTargetValues(Integer platFormID) {
         JSONArray targetValues = new JSONArray();
        SelectQuery query = new SelectQueryImpl(Table.getTable("DTTargetValues"));
        query.addSelectColumn(new Column(null, "*"));
        Criteria platFormCrit = new Criteria(Column.getColumn("DTTargetValues", "PLATFORM_ID"), platFormID, 0);
        query.setCriteria(platFormCrit);
        DataObject resultDO = null;
        try {
            resultDO = SyMUtil.getPersistence().get(query);
            if (!resultDO.isEmpty()) {
                Iterator targetRows = resultDO.getRows("DTTargetValues");
                ArrayList<Long> targetIDlist = new ArrayList<Long>();
                while (targetRows.hasNext()) {
                    Row row = (Row) targetRows.next();
                    Long targetID = (Long) row.get("TARGET_ID");
                    // Each target is emitted once, in the order its first row appears. All of its
                    // rows are then fetched from resultDO by criteria rather than read from the
                    // outer iterator.
                    if (!targetIDlist.contains(targetID)) {
                        targetIDlist.add(targetID);
                        Criteria setScopeCrit = new Criteria(new Column("DTTargetValues", "TARGET_ID"), targetID, 0);
	                    Iterator rowsForGivenTargetID = resultDO.getRows("DTTargetValues", setScopeCrit);
	                    JSONArray targetGroup = new JSONArray();
	                    ArrayList<String> groupList = new ArrayList<String>();
	                    while (rowsForGivenTargetID.hasNext()) {
	                        Row rowWithTargetScope = (Row) rowsForGivenTargetID.next();
	                        String groupNameI18N = (String) rowWithTargetScope.get("GROUP_NAME_I18N");
	                        String groupName = I18N.getMsg(groupNameI18N, new Object[0]);
	                        // groupList holds translated names, not keys. A second GROUP_NAME_I18N
	                        // key that translates to the same text is skipped, and its values do
	                        // not appear in the output.
	                        if (!groupList.contains(groupName)) {
	                            groupList.add(groupName);
	                            Criteria setGroupCrit = new Criteria(new Column("DTTargetValues", "GROUP_NAME_I18N"), groupNameI18N, 0);
	                            setGroupCrit = setGroupCrit.and(setScopeCrit);
	                            Iterator rowsForGivenTargetIDAndGroup = resultDO.getRows("DTTargetValues", setGroupCrit);
                                JSONArray targetListOfGroup = new JSONArray();
	                            while (rowsForGivenTargetIDAndGroup.hasNext()) {
	                                Row rowForGivenTargetIDAndGroup = (Row) rowsForGivenTargetIDAndGroup.next();
	                                String dispNameI18n = I18N.getMsg( (String) rowForGivenTargetIDAndGroup.get("DISPLAY_NAME_I18N") ,new Object[0]);
	                                String value = (String) rowForGivenTargetIDAndGroup.get("VALUE");
                                    JSONObject targetTypeDetails = new JSONObject();
		                            targetTypeDetails.put("dispNameI18n", dispNameI18n);
		                            targetTypeDetails.put("value", String.valueOf(value));
                                    targetListOfGroup.put(targetTypeDetails);
	                            }
	                            JSONObject singleTargetGroup = new JSONObject();
	                            singleTargetGroup.put("groupName",  groupName);
		                        singleTargetGroup.put("targetsList", targetListOfGroup);
	                            targetGroup.put(singleTargetGroup);
	                        }
	                    }
	                    JSONObject targetName = new JSONObject();
	                    targetName.put("targetID",  targetID);
	                    targetName.put("targetGroup",  targetGroup);
	                    targetValues.put(targetName);
                    }
                }
            }
        }
        catch (Exception ex) {
            out.log(Level.SEVERE, "Caught exception while getting isADDomain value ", ex);
        }
            return  targetValues;
    }

    /**
     * Builds the minimum search-text length per resource type. A type only gets the configured
     * length once its resource count exceeds the threshold; otherwise it gets 1.
     */
    public static JSONObject getMinLengthForSearchText() {
       JSONObject minLengthForSearch = new JSONObject();
        try{
            // Defaults are a threshold of 5000 resources and a minimum length of 1. Either can be
            // replaced by a SyM parameter.
            Long minLengthcondition = 5000L; int minLengthForSearchText = 1;
            String minLengthCond = SyMUtil.getSyMParameter("MIN_RES_COUNT_FOR_SEARCH_CONDITION");
            if (minLengthCond!=null ){
                minLengthcondition = Long.parseLong(minLengthCond);
            }
            String minLengthForSearchTxt = SyMUtil.getSyMParameter("MIN_LENGTH_FOR_SEARCH_TEXT");
            if (minLengthForSearchTxt!=null){
                minLengthForSearchText = Integer.parseInt(minLengthForSearchTxt);
            } else if (minLengthcondition >= 5000L){
                minLengthForSearchText = 3;
            }
            minLengthForSearch.put("Computer", getMinLengthForSearchTextComputer(minLengthcondition, minLengthForSearchText));
            minLengthForSearch.put("User", getMinLengthForSearchTextUser(minLengthcondition, minLengthForSearchText));   
            minLengthForSearch.put("OU", getMinLengthForSearchTextOU(minLengthcondition, minLengthForSearchText));
            minLengthForSearch.put("Group", getMinLengthForSearchTextGroup(minLengthcondition, minLengthForSearchText));  
        } catch (JSONException e) {
            out.log(Level.SEVERE, "getMinLengthForSearchText : JSONException : ", e);
        }
        return minLengthForSearch;
    }

    /**
     * Counts Resource rows of RESOURCE_TYPE 2 with a single COUNT query on its own connection,
     * which is closed in finally.
     */
    public static int getMinLengthForSearchTextUser(Long minLengthcondition, int minLengthForSearchText) {
        int userLimitCount = 1;
        SelectQuery query = new SelectQueryImpl(Table.getTable("Resource"));
        Criteria crit = new Criteria(Column.getColumn("Resource", "RESOURCE_TYPE"), new Integer(2), 0);
        Column resCountColumn = new Column("Resource", "RESOURCE_ID").count();
        query.addSelectColumn(resCountColumn);
        query.setCriteria(crit);

        RelationalAPI relationalAPI = null;
        Connection conn = null;
        DataSet ds = null;
        try {
            relationalAPI = RelationalAPI.getInstance();
            conn = relationalAPI.getConnection();
            ds = relationalAPI.executeQuery(query, conn);
            if (ds.next() && ds.getValue(1) != null) {
                Long resCount = Long.parseLong(ds.getValue(1).toString());
                // The count must be strictly greater than the threshold. A count equal to it, a
                // query failure or a null count all leave the result at 1.
                if (resCount > minLengthcondition) {
                    userLimitCount = minLengthForSearchText;
                }
            }
        } catch (SQLException e) {
            out.log(Level.SEVERE, "getMinLengthForSearchText : SQLException : ", e);
        } catch (QueryConstructionException e) {
            out.log(Level.SEVERE, "getMinLengthForSearchText : QueryConstructionException : ", e);
        } finally {
            try {
                if (ds != null) {
                    ds.close();
                }
                if (!conn.isClosed()) {
                    conn.close();
                }
            } catch (Exception e) {
                out.log(Level.SEVERE, "getMinLengthForSearchText : Exception when closing streams : ", e);
            }
        }
       return userLimitCount;
    }

   
    /**
     * Counts Resource rows of RESOURCE_TYPE 1 joined to ManagedComputer, using its own connection.
     */
    public static int getMinLengthForSearchTextComputer(Long minLengthcondition, int minLengthForSearchText) {
        int computerLimitCount = 1;
        SelectQuery query = new SelectQueryImpl(Table.getTable("Resource"));
        // Only resources that also have a ManagedComputer row are counted, so the count covers
        // managed computers rather than every computer resource.
        query.addJoin(new Join("Resource", "ManagedComputer", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));
        Criteria crit = new Criteria(Column.getColumn("Resource", "RESOURCE_TYPE"), new Integer(1), 0);
        Column resCountColumn = new Column("Resource", "RESOURCE_ID").count();
        query.addSelectColumn(resCountColumn);
        query.setCriteria(crit);

        RelationalAPI relationalAPI = null;
        Connection conn = null;
        DataSet ds = null;
        try {
            relationalAPI = RelationalAPI.getInstance();
            conn = relationalAPI.getConnection();
            ds = relationalAPI.executeQuery(query, conn);
            if (ds.next() && ds.getValue(1) != null) {
                Long resCount = Long.parseLong(ds.getValue(1).toString());
                // Same rule as the user count: a strictly greater count gives
                // minLengthForSearchText. Anything else, including a failed query, keeps 1.
                if (resCount > minLengthcondition) {
                    computerLimitCount = minLengthForSearchText;
                }
            }
        } catch (SQLException e) {
            out.log(Level.SEVERE, "getMinLengthForSearchText : SQLException : ", e);
        } catch (QueryConstructionException e) {
            out.log(Level.SEVERE, "getMinLengthForSearchText : QueryConstructionException : ", e);
        } finally {
            try {
                if (ds != null) {
                    ds.close();
                }
                if (!conn.isClosed()) {
                    conn.close();
                }
            } catch (Exception e) {
                out.log(Level.SEVERE, "getMinLengthForSearchText : Exception when closing streams : ", e);
            }
        }
       return computerLimitCount;
    }

}
