package com.adventnet.sym.server.filter;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.authentication.DCCoreUserHandler;
import com.adventnet.sym.server.util.SyMUtil;
import com.adventnet.sym.webclient.common.SYMClientUtil;
import com.me.dc.customgroup.core.SoMCustomGroupCoreUtil;
import com.me.devicemanagement.framework.server.authentication.DCUserConstants;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.ems.framework.featureflags.UMFlags;

import java.sql.Connection;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class TargetGenerationUtil extends TargetGenerationUtilCore {

    private static Logger out = Logger.getLogger("ConfigLogger");

    /**
     * Strips from validResourceIds, in place, the custom groups created by other users, unless
     * sharing is enabled for this collection type or the user is an admin or has CA_Write. Any
     * exception is logged and swallowed, so the caller may get the list unchanged or only partly
     * filtered.
     */
    private static void handleCGShareSettings(ArrayList validResourceIds, int collection_type) {
        try {
            Long loginId = DMUserHandler.getLoginId();
            Long userScope = DCCoreUserHandler.getLoginScope(loginId);
            boolean isCGShareSettingsEnabled = false;
            // 1 is computers and 2 is users; each has its own sharing switch.
            if (collection_type == 1) {//Computers
                isCGShareSettingsEnabled = Boolean.parseBoolean(SyMUtil.getSyMParameter("isCompCGShareSettingsEnabled"));
            } else if (collection_type == 2) {//Users
                isCGShareSettingsEnabled = Boolean.parseBoolean(SyMUtil.getSyMParameter("isUserCGShareSettingsEnabled"));
            }
            // A collection_type other than 1 or 2 leaves the sharing flag false, so the filtering
            // still applies to non-admin users.
            if (!isCGShareSettingsEnabled && !DMUserHandler.isUserInAdminRole(loginId)&& !DMUserHandler.isUserInRole(loginId, "CA_Write")) {//Condition to skip for admin users or users with CA_Write role
                SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("CustomGroup"));
                Join customGrpExtn = new Join("CustomGroup", "CustomGroupExtn", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN);
                selectQuery.addJoin(customGrpExtn);
                selectQuery.addSelectColumn(Column.getColumn("CustomGroup", "RESOURCE_ID"));
                selectQuery.addSelectColumn(Column.getColumn("CustomGroup", "GROUP_CATEGORY"));
                selectQuery.addSelectColumn(Column.getColumn("CustomGroupExtn", "RESOURCE_ID"));
                selectQuery.addSelectColumn(Column.getColumn("CustomGroupExtn", "CREATED_BY"));
                Criteria resourceIdCriteria = new Criteria(Column.getColumn("CustomGroup", "RESOURCE_ID"), validResourceIds.toArray(), QueryConstants.IN);
                Criteria createdByCriteria = new Criteria(Column.getColumn("CustomGroupExtn", "CREATED_BY"), DMUserHandler.getUserID(loginId), QueryConstants.NOT_EQUAL);

                // For CG-mapped users, groups of the excluded categories are left out of the query
                // and so are never removed. Category 1 is spared only when static group scope is
                // supported; category 5 is always spared.
                if (userScope.equals(DCUserConstants.CG_MAPPED_USER)) {
                    Criteria staticUniqueSkipCriteria = null;
                    if (UMFlags.isStaticGroupScopeSupported()) {
                        staticUniqueSkipCriteria = new Criteria(Column.getColumn("CustomGroup", "GROUP_CATEGORY"), new Integer[]{5, 1}, QueryConstants.NOT_EQUAL);
                    }else{
                        staticUniqueSkipCriteria = new Criteria(Column.getColumn("CustomGroup", "GROUP_CATEGORY"), 5, QueryConstants.NOT_EQUAL);
                    }
                    selectQuery.setCriteria(resourceIdCriteria.and(staticUniqueSkipCriteria).and(createdByCriteria));
                } else {
                    selectQuery.setCriteria(resourceIdCriteria.and(createdByCriteria));
                }
                DataObject dataObject = DataAccess.get(selectQuery);
                if (dataObject != null && !dataObject.isEmpty()) {
                    Iterator iterator = dataObject.getRows("CustomGroup");
                    while (iterator.hasNext()) {
                        Row cgRow = (Row) iterator.next();
                        Object resourceId = cgRow.get("RESOURCE_ID");
                        // remove(Object) drops only the first equal entry, so a duplicated id
                        // stays in the list once per extra copy. It matches only if the list holds
                        // the same boxed type the row returns.
                        validResourceIds.remove(resourceId);
                    }
                }
            }
        } catch (Exception e) {
            out.log(Level.WARNING, "Exception in handleCGShareSettings ", e);
        }
    }

    /**
     * Despite the name, this returns name keys, not resource ids. Each key is FULL_NAME and
     * DOMAIN_NETBIOS_NAME joined by ":" and lowercased, e.g. "PC1.corp.local" with "CORP" gives
     * "pc1.corp.local:corp". Callers must build their lookup keys the same way.
     */
    private static ArrayList getValidResourceNames(ArrayList resNamesForVal, int filterClassId) {
        ArrayList validResourceIds = new ArrayList();
        String baseTableName = "Resource";
        SelectQuery query = new SelectQueryImpl(Table.getTable(baseTableName));
        query.addJoin(new Join("Resource", "ManagedComputer", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
        // The name match ignores case, and only computers with MANAGED_STATUS 61 are returned.
        Criteria crit = new Criteria(Column.getColumn("ManagedComputer", "FULL_NAME"), resNamesForVal.toArray(), QueryConstants.IN, false);
        crit = crit.and(new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"), 61, QueryConstants.EQUAL));
        query.addSelectColumn(Column.getColumn("Resource", "RESOURCE_ID"));
        query.addSelectColumn(Column.getColumn("Resource", "NAME"));
        query.addSelectColumn(Column.getColumn("Resource", "DOMAIN_NETBIOS_NAME"));
        query.addSelectColumn(Column.getColumn("ManagedComputer", "RESOURCE_ID"));
        query.addSelectColumn(Column.getColumn("ManagedComputer", "FULL_NAME"));
        query.setCriteria(crit);
        RelationalAPI relationalAPI = null;
        Connection conn = null;
        DataSet ds = null;
        try {
            relationalAPI = RelationalAPI.getInstance();
            conn = relationalAPI.getConnection();
            ds = relationalAPI.executeQuery(query, conn);
            while (ds.next()) {
                validResourceIds.add((ds.getValue("FULL_NAME") + ":" + ds.getValue("DOMAIN_NETBIOS_NAME")).toLowerCase());
            }
        } catch (SQLException ex) {
            out.log(Level.SEVERE, "getValidResourceNames : SQLException : ", ex);
        } catch (QueryConstructionException ex) {
            out.log(Level.SEVERE, "getValidResourceNames : QueryConstructionException : ", ex);
        } finally {
            try {
                if (ds != null) {
                    ds.close();
                }
                if (!conn.isClosed()) {
                    conn.close();
                }
            } catch (Exception ex) {
                out.log(Level.SEVERE, "getValidResourceNames : Exception when closing streams : ", ex);
            }
        }
        return validResourceIds;
    }

    /**
     * True when any row of baseTableName whose criteriaCol equals id has at least one
     * FilterToCustomGroupMap entry on the same FILTER_ID. Errors are reported as false.
     */
    private static boolean isTechMappedWithCG(Long id,String baseTableName,String criteriaCol){
        try{
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(baseTableName));
            Join Join1 = new Join(baseTableName,"FilterToCustomGroupMap",new String[]{"FILTER_ID"},new String[]{"FILTER_ID"},Join.INNER_JOIN);
            selectQuery.addJoin(Join1);

            Column taskColumns = Column.getColumn(baseTableName,"FILTER_ID");
            Column collColumns = Column.getColumn("FilterToCustomGroupMap","GROUP_RESOURCE_ID");
            selectQuery.addSelectColumn(taskColumns);
            selectQuery.addSelectColumn(collColumns);

            Column criteriaColumn = Column.getColumn(baseTableName,criteriaCol);
            Criteria criteria = new Criteria(criteriaColumn,id,QueryConstants.EQUAL);
            selectQuery.setCriteria(criteria);

            DataObject filterToCGMapDO  = SyMUtil.getPersistence().get(selectQuery);

             if(filterToCGMapDO != null && !filterToCGMapDO.isEmpty()){
                      return true;
               }
             else{
                    return false;
               }
          }
          catch(Exception ee){
           ee.printStackTrace();
           return false;
          }
    }
    
    /**
     * Same check as isTechMappedWithCG but against FilterToRemoteOfficeMap. Errors are reported as
     * false.
     */
    private static boolean isTechMappedWithRO(Long id,String baseTableName,String criteriaCol){
        try{
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(baseTableName));
            Join Join1 = new Join(baseTableName,"FilterToRemoteOfficeMap",new String[]{"FILTER_ID"},new String[]{"FILTER_ID"},Join.INNER_JOIN);
            selectQuery.addJoin(Join1);

            Column taskColumns = Column.getColumn(baseTableName,"FILTER_ID");
            Column collColumns = Column.getColumn("FilterToRemoteOfficeMap","BRANCH_OFFICE_ID");
            selectQuery.addSelectColumn(taskColumns);
            selectQuery.addSelectColumn(collColumns);

            Column criteriaColumn = Column.getColumn(baseTableName,criteriaCol);
            Criteria criteria = new Criteria(criteriaColumn,id,QueryConstants.EQUAL);
            selectQuery.setCriteria(criteria);

            DataObject filterToROMapDO  = SyMUtil.getPersistence().get(selectQuery);

             if(filterToROMapDO != null && !filterToROMapDO.isEmpty()){
                      return true;
               }
             else{
                    return false;
               }
          }
          catch(Exception ee){
           ee.printStackTrace();
           return false;
          }
    }

    private static JSONArray getDomainsMappedWithCG(List cgIDList,Long loginID) throws Exception{
      JSONArray rowValues = new JSONArray();
      int rowValueOrder = 0;
      // The order values follow the map's key iteration, starting at 0. Every domain is marked
      // valid, and idValue is the id the map holds for that name.
      Map<String, Long> cgDomainNameAndId = SoMCustomGroupCoreUtil.getCGActiveDomainList(cgIDList, true,loginID);
      Iterator<String> iterator = cgDomainNameAndId.keySet().iterator();
      while(iterator.hasNext()){
          String domainName = iterator.next();
          JSONObject rowValue = new JSONObject();
          rowValue.put("targetDisplayText", domainName);
          rowValue.put("enteredValue", domainName);
          rowValue.put("order", rowValueOrder++);
          rowValue.put("isTargetValid", true);
          rowValue.put("idValue", cgDomainNameAndId.get(domainName));
          rowValues.put(rowValue);
      }
      return rowValues;
    }

    /**
     * Returns the GROUP_RESOURCE_ID of every map row for filterID. It is empty when there are none
     * or when the query fails.
     */
    private static List getCGListFromFilterCGMap(Long filterID) {
        List cgList = new ArrayList();
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("FilterToCustomGroupMap"));
            Column collColumns = Column.getColumn("FilterToCustomGroupMap", "*");
            selectQuery.addSelectColumn(collColumns);

            Column criteriaColumn = Column.getColumn("FilterToCustomGroupMap", "FILTER_ID");
            Criteria criteria = new Criteria(criteriaColumn, filterID, QueryConstants.EQUAL);
            selectQuery.setCriteria(criteria);

            DataObject filterToCGMapDO = SyMUtil.getPersistence().get(selectQuery);

            if (filterToCGMapDO != null && !filterToCGMapDO.isEmpty()) {
                Iterator iterator = filterToCGMapDO.getRows("FilterToCustomGroupMap");
                while (iterator.hasNext()) {
                    Row row = (Row) iterator.next();
                    cgList.add(row.get("GROUP_RESOURCE_ID"));

                }
            } 
        } catch (Exception ee) {
            ee.printStackTrace();
        }
        return cgList;
    }
    
    /**
     * Returns false as soon as any exclude target type conflicts with the main target type. An
     * empty exclude list, or a main type outside 3, 5, 6, 7, 8, 9 and 20, always yields true.
     */
    private static boolean isValidFilterConversion(int mainTargetType, List excludeTargetList) {
        
        int targetSize = excludeTargetList.size();
        for(int i=0;i<targetSize;i++){
            // Every element must be a non-null Integer; anything else throws here rather than
            // returning false.
            int excludeTargetType = (Integer)excludeTargetList.get(i);
               if (mainTargetType == 6 && (excludeTargetType == 6 || excludeTargetType == 5)) {
                return false;
            }
            if (mainTargetType == 5 && excludeTargetType == 5) {
                return false;
            }
            if (mainTargetType == 7 && (excludeTargetType == 6 || excludeTargetType == 5)) {
                return false;
            }
            if (mainTargetType == 3 && (excludeTargetType == 5 || excludeTargetType == 6 || excludeTargetType == 7 || excludeTargetType == 3)) {
                return false;
            }
            if (mainTargetType == 8 && (excludeTargetType == 5 || excludeTargetType == 6 || excludeTargetType == 7 || excludeTargetType == 3 || excludeTargetType == 8)) {
                return false;
            }
            if (mainTargetType == 9 && (excludeTargetType == 5 || excludeTargetType == 6 || excludeTargetType == 7 || excludeTargetType == 3 || excludeTargetType == 9)) {
                return false;
            }
            if (mainTargetType == 20 && (excludeTargetType == 5 || excludeTargetType == 6 || excludeTargetType == 7 || excludeTargetType == 3 || excludeTargetType == 20)) {
                return false;
            }
        }
        return true;
    }

    /**
     * The inner joins keep only branch-domain links that have both a Resource and a ManagedDomain
     * row. The left joins keep branches that have no policy, with empty policy columns. Failures
     * are rethrown as SyMException 1002.
     */
    public static DataObject getBranchDomainAndPolicyDO(Criteria criteria) throws SyMException {
        SelectQuery query = new SelectQueryImpl(Table.getTable("BranchToDomainRel"));
        query.addJoin(new Join("BranchToDomainRel", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("BranchToDomainRel", "BranchOfficeDetails", new String[]{"BRANCH_OFFICE_ID"}, new String[]{"BRANCH_OFFICE_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("BranchToDomainRel", "ManagedDomain", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("BranchOfficeDetails", "PolicyToBranchOfficeRel", new String[]{"BRANCH_OFFICE_ID"}, new String[]{"BRANCH_OFFICE_ID"}, Join.LEFT_JOIN));
        query.addJoin(new Join("PolicyToBranchOfficeRel","ReplicationPolicyDetails", new String[] {"POLICY_ID"}, new String[] {"POLICY_ID"}, Join.LEFT_JOIN));
        query.setCriteria(criteria);
        query.addSelectColumn(new Column(null, "*"));
        DataObject resultDO=null;
        try {
            resultDO = SyMUtil.getPersistence().get(query);
        } catch (Exception ex) {
            out.log(Level.SEVERE, "Caught exception while retrieving getting branchtodomainrel DO..", ex);
            throw new SyMException(1002, ex.getMessage(), ex.fillInStackTrace());
        }
        return resultDO;
    }
 private static Boolean isRepWindowReached(String daysOfWeek, String windowStartTime, String windowEndTime, Integer replicationInterval) throws SyMException {
        try {
            out.log(Level.INFO, "Deployment Policy: Days      : {0} ", daysOfWeek);
            out.log(Level.INFO, "Deployment Policy: Start Time: {0} ", windowStartTime);
            out.log(Level.INFO, "Deployment Policy: End Time  : {0} ", windowEndTime);

            // Both times must be "HH:mm" strings. A missing part or non-numeric text throws, and
            // the catch below turns that into FALSE.
            String[] startTimeSplit = windowStartTime.split(":");
            int startTimeHours = Integer.parseInt(startTimeSplit[0]);
            int startTimeMinutes = Integer.parseInt(startTimeSplit[1]);
            int startTimeSeconds = 0;

            String[] endTimeSplit = windowEndTime.split(":");
            int endTimeHours = Integer.parseInt(endTimeSplit[0]);
            int endTimeMinutes = Integer.parseInt(endTimeSplit[1]);
            // End seconds are 59 so the whole end minute is inside the window. For example, an end
            // time of "18:30" is taken as 18:30:59.
            int endTimeSeconds = 59;

            // Weeks 1 to 5 cover every week of the month, so only daysOfWeek narrows the window.
            String templateWeeks = "1,2,3,4,5";
            Calendar c1 = Calendar.getInstance();
            String dates = SYMClientUtil.identifyDeploymentDay(templateWeeks, daysOfWeek, startTimeHours, startTimeMinutes, startTimeSeconds, endTimeHours, endTimeMinutes, endTimeSeconds);
            // Only the first date in the comma-separated result is used, and it must match the
            // formatter pattern below or parsing fails and FALSE is returned.
            String[] date_split = dates.split(",");
            SimpleDateFormat formatter = new SimpleDateFormat("E MMM dd HH:mm:ss Z yyyy");
            Date d = formatter.parse(date_split[0]);
            out.log(Level.INFO, "identifing deployment day" + d);
            c1.setTime(d);
            Calendar current = Calendar.getInstance();

            // Date.compareTo returns 1 exactly when the computed day is later than now. Both
            // branches return false in that case, so the day-of-month check has no effect: the
            // window counts as reached only when the computed time is now or already past.
            if ((c1.getTime()).compareTo(current.getTime()) == 1 && c1.get(Calendar.DAY_OF_MONTH) != current.get(Calendar.DAY_OF_MONTH)) {
                return Boolean.FALSE;
            } else if ((c1.getTime()).compareTo(current.getTime()) == 1 && c1.get(Calendar.DAY_OF_MONTH) == current.get(Calendar.DAY_OF_MONTH)) {
                return Boolean.FALSE;
            } else {
                return Boolean.TRUE;
            }
        } catch (Exception ex) {
            Logger.getLogger(TargetGenerationUtil.class.getName()).log(Level.SEVERE, null, ex);
        }
         return Boolean.FALSE;
    }
    
    public static String getResourceIDForDomainDetail(String domainID, String value) {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Resource"));
        selectQuery.addJoin(new Join("Resource", "ManagedDomain", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
        selectQuery.setCriteria(new Criteria(Column.getColumn("Resource", "NAME"), value, QueryConstants.EQUAL, Boolean.FALSE));
        selectQuery.addSelectColumn(Column.getColumn("Resource", "RESOURCE_ID"));
        selectQuery.addSelectColumn(Column.getColumn("Resource", "NAME"));
        selectQuery.addSelectColumn(Column.getColumn("ManagedDomain", "RESOURCE_ID"));
        selectQuery.addSelectColumn(Column.getColumn("ManagedDomain", "AD_DOMAIN_NAME"));
        selectQuery.addSelectColumn(Column.getColumn("ManagedDomain", "IS_AD_DOMAIN"));
        try {
            DataObject domainDO = SyMUtil.getPersistence().get(selectQuery);
            Row resourceRow = domainDO.getRow("Resource");
            // When domainID equals value (ignoring case), the first matching Resource row is used.
            // Otherwise a ManagedDomain row whose AD_DOMAIN_NAME matches domainID is preferred,
            // falling back to the first Resource row.
            if (domainID.equalsIgnoreCase(value)) {
                return resourceRow.get("RESOURCE_ID").toString();
            } else {
                Criteria adDomainCriteria = new Criteria(Column.getColumn("ManagedDomain", "AD_DOMAIN_NAME"), domainID, QueryConstants.EQUAL, Boolean.FALSE);
                Row adDomainRow = domainDO.getRow("ManagedDomain", adDomainCriteria);
                if (adDomainRow != null) {
                    return adDomainRow.get("RESOURCE_ID").toString();
                } else {
                    return resourceRow.get("RESOURCE_ID").toString();
                }
            }
        } catch (Exception ex) {
            out.log(Level.SEVERE, "Exception in getResourceIDForDomainDetail for: " + domainID + " " + value, ex);
            return domainID;
        }
    }

    public static String getFilterCompValue(Row filterValueRow, Integer filterClassId) throws Exception {
        String value = (String) filterValueRow.get("FILTER_COMP_VALUE");
        // ID is cast to String, so a non-string ID column throws ClassCastException to the caller.
        String id = (String) filterValueRow.get("ID");
        // For filter class 53 the stored value is replaced by the computer's FRIENDLY_NAME, looked
        // up by the row's ID as a RESOURCE_ID. If there is no friendly name, the stored value is
        // kept.
        if (filterClassId == 53) {
            Object friendlyName = DBUtil.getValueFromDB("ManagedComputer", "RESOURCE_ID", id, "FRIENDLY_NAME");
            if (friendlyName != null) {
                value = friendlyName.toString();
            }
        }
        return value;
    }

}
