package com.adventnet.sym.server.filter;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.WANUtil;
import com.adventnet.sym.server.authentication.DCCoreUserHandler;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.dc.core.featureflags.ConfigurationFeatureFlags;
import com.me.devicemanagement.framework.server.exception.SyMException;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TargetGenerationUtil extends TargetGenerationUtilCore
{
  private static Logger out = Logger.getLogger("ConfigLogger");

  /**
   * Builds one domain target row, keeping only the first occurrence of each name in domainList
   * (List.contains, so case-sensitive). An empty list gives a row with an empty rowValues array.
   * Every value gets order 0.
   */
  private static JSONObject getDomainsRow(List domainList,boolean isMainTarget, boolean isExclude) throws JSONException, SyMException, DataAccessException{
        JSONObject mainTargetRowJSON = new JSONObject();
        JSONObject mainTargetObject = new JSONObject();
        JSONArray rowValues=new JSONArray();
        JSONObject mainTargetProperties = new JSONObject();
        int domainsCount = domainList.size();
        List existDomainList = new ArrayList();
        for(int i=0;i<domainsCount;i++){
            JSONObject rowValue=new JSONObject();
            String value = (String) domainList.get(i);
            rowValue.put("idValue", value);
            if(!existDomainList.contains(value)){
                existDomainList.add(value);

                Criteria domainNameCrit = new Criteria( new Column("Resource","NAME"), value,0,false);
                DataObject domainDO = WANUtil.getInstance().getBranchDomainDO(domainNameCrit);
                
                // With no match, idValue stays the domain name as entered, so a row can mix names
                // and RESOURCE_ID values.
                if(domainDO != null && !domainDO.isEmpty()){
                    Row managedDomainRow = domainDO.getFirstRow("ManagedDomain");
                    rowValue.put("idValue", managedDomainRow.get("RESOURCE_ID"));
                }
                rowValue.put("targetDisplayText", value);
                rowValue.put("enteredValue", value);
                rowValue.put("order", 0);
                rowValue.put("isTargetValid", true);
                rowValues.put(rowValue);

            }
        }
        mainTargetProperties.put("isMainTarget", isMainTarget);
        mainTargetProperties.put("targetType", 4);
        mainTargetProperties.put("isExclude", isExclude);
        mainTargetObject.put("rowProperties", mainTargetProperties);
        mainTargetObject.put("rowValues", rowValues);   
        mainTargetRowJSON.put("singleTargetRow", mainTargetObject);
        return mainTargetRowJSON ;
    }
    /**
     * Builds an exclude row listing every domain of the branch office except the one in
     * DOMAIN_NETBIOS_NAME. FILTER_TYPE_VALUE must hold a decimal number, or Long.parseLong throws
     * NumberFormatException.
     */
    private static JSONObject getExludeDomainRowForRO(Row mainTargetRow) throws JSONException, SyMException, DataAccessException{
        JSONObject mainTargetRowJSON = new JSONObject();
        JSONObject mainTargetObject = new JSONObject();
        JSONArray rowValues=new JSONArray();
        JSONObject mainTargetProperties = new JSONObject();
        String includeValue = (String) mainTargetRow.get("DOMAIN_NETBIOS_NAME");
        String roID = (String) mainTargetRow.get("FILTER_TYPE_VALUE");
        Criteria roIDCrit = new Criteria( new Column("BranchToDomainRel","BRANCH_OFFICE_ID"), Long.parseLong(roID),0);
        DataObject domainDO = WANUtil.getInstance().getBranchDomainDO(roIDCrit);
        if(!domainDO.isEmpty()){
            Iterator mdIter = domainDO.getRows("ManagedDomain");
            Iterator resourceIter = domainDO.getRows("Resource");
            int order=0;
            // ManagedDomain and Resource rows are paired by position, so each pair must come back
            // in matching order. The loop stops at the shorter of the two lists.
            while(mdIter.hasNext() && resourceIter.hasNext()){
                JSONObject rowValue=new JSONObject();
                Row managedDomainRow = (Row) mdIter.next();
                Row resourceRow = (Row) resourceIter.next();
                String value = (String) resourceRow.get("DOMAIN_NETBIOS_NAME");
                String idValue = (String) managedDomainRow.get("AD_DOMAIN_NAME");
                // The match ignores case. order rises only for kept rows, so the values run 0, 1,
                // 2 with no gaps.
                if(!(includeValue.equalsIgnoreCase(value))){
                    rowValue.put("targetDisplayText", value);
                    rowValue.put("enteredValue", value);
                    rowValue.put("order", order++);
                    rowValue.put("isTargetValid", true);
                    rowValue.put("idValue", idValue);
                    rowValues.put(rowValue);
                }

            }
        }

        // When nothing is left to exclude, the returned object has no singleTargetRow key, and
        // callers must allow for that.
        if(rowValues.length() > 0){
            mainTargetProperties.put("isMainTarget", false);
            mainTargetProperties.put("targetType", 4);
            mainTargetProperties.put("isExclude", true);
            mainTargetObject.put("rowProperties", mainTargetProperties);
            mainTargetObject.put("rowValues", rowValues);
            mainTargetRowJSON.put("singleTargetRow", mainTargetObject);
        }
        return mainTargetRowJSON ;
    }
    /**
     * Builds the main include row for one branch office. idValue keeps FILTER_TYPE_VALUE as the
     * stored string, not the parsed long.
     */
    private static JSONObject getRemoteOfficeRow(Row mainTargetRow) throws JSONException, DataAccessException{
        JSONObject mainTargetRowJSON = new JSONObject();
        JSONObject mainTargetObject = new JSONObject();
        int targetType = (Integer) mainTargetRow.get("FILTER_TYPE");
        JSONArray rowValues=new JSONArray();
        JSONObject rowValue=new JSONObject();
        JSONObject mainTargetProperties = new JSONObject();
        String roID = (String) mainTargetRow.get("FILTER_TYPE_VALUE");
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("BranchOfficeDetails"));
        selectQuery.addSelectColumn(new Column(null, "*"));
        Criteria colCrit = new Criteria(new Column("BranchOfficeDetails","BRANCH_OFFICE_ID"), Long.parseLong(roID), 0);
        selectQuery.setCriteria(colCrit);
        DataObject roDO = SyMUtil.getPersistence().get(selectQuery);                
        Row roRow = roDO.getFirstRow("BranchOfficeDetails");
        String value = (String) roRow.get("BRANCH_OFFICE_NAME");
        rowValue.put("targetDisplayText", value);
        rowValue.put("enteredValue", value);
        rowValue.put("order", 0);
        rowValue.put("isTargetValid", true);
        rowValue.put("idValue", roID);
        rowValues.put(rowValue);
        mainTargetProperties.put("isMainTarget", true);
        mainTargetProperties.put("targetType", 2);
        mainTargetProperties.put("isExclude", false);
        mainTargetObject.put("rowProperties", mainTargetProperties);
        mainTargetObject.put("rowValues", rowValues);
        mainTargetRowJSON.put("singleTargetRow", mainTargetObject);
        return mainTargetRowJSON ;
    }

    /**
     * Same result as generateTargetJsonFromResIDList, passed through targetPayloadWrapperOldToNew
     * with a null second argument.
     */
    public JSONObject generateTargetJsonFromResIDListNewPayload(String targetTypeStr, List<Long> resourceIDList, Long loginID) throws JSONException, DataAccessException, SyMException
    {
        JSONObject targetData = generateTargetJsonFromResIDList(targetTypeStr, resourceIDList, loginID);

        targetData = targetPayloadWrapperOldToNew(targetData, null);
        
        return targetData;
    }
    
    /**
     * Removes duplicates from resourceIDList in place, keeping first-seen order, so the caller's
     * list changes. For example, [5, 3, 5, 7] becomes [5, 3, 7]. The list must support clear and
     * addAll.
     */
    public JSONObject generateTargetJsonFromResIDList(String targetTypeStr, List<Long> resourceIDList, Long loginID) throws JSONException, DataAccessException, SyMException
    {
        Set resourceSet = new LinkedHashSet();
        resourceSet.addAll(resourceIDList);
        resourceIDList.clear();
        resourceIDList.addAll(resourceSet);
        JSONObject targetData = new JSONObject();
        JSONArray allTargets  = new JSONArray();
        int targetType;
        // Any value other than "Computer" (case ignored) falls to targetType 9. A null
        // targetTypeStr throws NullPointerException.
        if(targetTypeStr.equalsIgnoreCase("Computer"))
        {
            targetType = 8;
        }
        else
        {
            targetType = 9;
        }
        boolean isTechMappedWithCG =  DCCoreUserHandler.isUserMappedWithCustomGroup(loginID);
        boolean isTechMappedWithRO =  DCCoreUserHandler.isUserMappedWithRO(loginID);
        // Only the first row added to the component is the main target. After a parent row is
        // added, the flag turns false so the resource row becomes secondary.
        Boolean isMainTarget = Boolean.TRUE;
        boolean isEnterPriseEdition = ConfigurationFeatureFlags.getInstance().isEnterpriseTargetFilters();
        JSONArray singleFilterComponent = new JSONArray();
        // The Computer path always adds a parent row: custom groups when the technician is mapped
        // to one, otherwise remote offices.
        if(targetTypeStr.equalsIgnoreCase("Computer"))
        {
            if(isTechMappedWithCG)
            {
                Long[] resourceArr = resourceIDList.toArray(new Long[resourceIDList.size()]);
                List cgList = FilterHandler.getInstance().getCGListForResource(resourceArr, loginID);
                JSONObject mainTargetRowObject = new JSONObject();
                JSONObject mainTargetRow = new JSONObject();
                mainTargetRow = TargetGenerationUtil.createCGTargetRow(isMainTarget, 3, cgList);
                mainTargetRowObject.put("singleTargetRow",mainTargetRow);
                singleFilterComponent.put(mainTargetRowObject);

            }
            else
            {
                Long[] resourceArr = resourceIDList.toArray(new Long[resourceIDList.size()]);
                List roList = FilterHandler.getInstance().getRoListForResource(resourceArr);
                JSONObject mainTargetRowObject = new JSONObject();
                JSONObject mainTargetRow = new JSONObject();
                mainTargetRow = createROTargetRow(isMainTarget, 2, roList);
                mainTargetRowObject.put("singleTargetRow",mainTargetRow);
                singleFilterComponent.put(mainTargetRowObject);
            }
            isMainTarget = Boolean.FALSE;
        }
        else
        {
            // Resources are first turned into their domains, and custom groups are then looked up
            // from those domains.
            if(isTechMappedWithCG)
            {
                 Long[] resourceArr = resourceIDList.toArray(new Long[resourceIDList.size()]);
                 List domainList = FilterHandler.getInstance().getDomainsListForResource(resourceArr);
                 List cgList = FilterHandler.getInstance().getCGListForDomain(domainList, loginID);
                 JSONObject mainTargetRowObject = new JSONObject();
                 JSONObject mainTargetRow = new JSONObject();
                 mainTargetRow = TargetGenerationUtil.createCGTargetRow(isMainTarget, 3, cgList);
                 mainTargetRowObject.put("singleTargetRow",mainTargetRow);
                 singleFilterComponent.put(mainTargetRowObject);
                 isMainTarget = Boolean.FALSE;
            }
            else if (isEnterPriseEdition)
            {
                Long[] resourceArr = resourceIDList.toArray(new Long[resourceIDList.size()]);
                List domainList = FilterHandler.getInstance().getDomainsListForResource(resourceArr);
                JSONObject mainTargetRowObject = new JSONObject();
                JSONObject mainTargetRow = new JSONObject();
                mainTargetRow = createDomainTargetRow(isMainTarget, 4, domainList);
                mainTargetRowObject.put("singleTargetRow",mainTargetRow);
                singleFilterComponent.put(mainTargetRowObject);
                isMainTarget = Boolean.FALSE;
            }
        }
        JSONObject singleTargetRowObject = new JSONObject();
        JSONObject singleTargetRow  = new JSONObject();
        // The resource row is always appended last, after any parent row, and always with the
        // deduplicated resourceIDList.
        singleTargetRow =  createTargetRow(isMainTarget, targetType,resourceIDList);
        singleTargetRowObject.put("singleTargetRow", singleTargetRow);
        singleFilterComponent.put(singleTargetRowObject);
        
        JSONObject singleTargetCompObject = new JSONObject();
        singleTargetCompObject.put("singleTargetComponent", singleFilterComponent);
        allTargets.put(singleTargetCompObject);
        
        targetData.put("allTargets", allTargets);
        return targetData;
    }
    /**
     * Orders start at 1. idValue becomes AD_DOMAIN_NAME only when IS_AD_DOMAIN is true, otherwise
     * it stays the NetBIOS name. Unlike getDomainsRow, duplicates are not removed here.
     */
    public JSONObject createDomainTargetRow(Boolean isMainTarget, int targetType, List domainList) throws JSONException, DataAccessException, SyMException
    {
        JSONObject singleTargetRow = new JSONObject();
        JSONObject rowProperties = new JSONObject();
        JSONArray rowValues = new JSONArray();
        rowProperties.put("isMainTarget",isMainTarget);
        boolean isExclude = Boolean.FALSE;
        rowProperties.put("isExclude",isExclude);
        rowProperties.put("targetType",targetType);
        int rowValueOrder = 1;
        int resourceCount = domainList.size();
        for (int i = 0; i < resourceCount; i++)
        {
            JSONObject rowValue = new JSONObject();
            String netbiosName = (String) domainList.get(i);            
            String value = netbiosName;
            String idValue = netbiosName;
            
            Criteria domainNameCrit = new Criteria( new Column("Resource","NAME"), netbiosName,0,false);
            DataObject domainDO = WANUtil.getInstance().getBranchDomainDO(domainNameCrit);
            
            if(!domainDO.isEmpty()){
                Row managedDomainRow = domainDO.getFirstRow("ManagedDomain");                    
                if((Boolean)managedDomainRow.get("IS_AD_DOMAIN")){
                    idValue = (String) managedDomainRow.get("AD_DOMAIN_NAME");
                }
            }
            
            rowValue.put("order", rowValueOrder);
            rowValue.put("idValue", idValue); 
            rowValue.put("targetDisplayText", value);
            rowValue.put("enteredValue", value);
            rowValue.put("isTargetValid", true);
            rowValueOrder ++;
            rowValues.put(rowValue);
        }
        singleTargetRow.put("rowProperties", rowProperties);
        singleTargetRow.put("rowValues", rowValues);
        return singleTargetRow;
    }
    /**
     * Only elements whose class is exactly Long produce a row value. Other elements are skipped
     * without using an order number, so orders stay contiguous from 1. idValue is the id as a
     * string, and the display text is the Resource NAME.
     */
    public static JSONObject createCGTargetRow(Boolean isMainTarget, int targetType, List cgIdLIst) throws JSONException, DataAccessException
    {
        JSONObject singleTargetRow = new JSONObject();
        JSONObject rowProperties = new JSONObject();
        JSONArray  rowValues = new JSONArray();
        rowProperties.put("isMainTarget",isMainTarget);
        boolean isExclude = Boolean.FALSE;
        rowProperties.put("isExclude",isExclude);
        rowProperties.put("targetType",targetType);
        int rowValueOrder = 1;
        int cgCount = cgIdLIst.size();
        for (int i = 0; i < cgCount; i++) {
            JSONObject rowValue = new JSONObject();
            
            Object roObject = cgIdLIst.get(i);
            if(roObject.getClass().equals(Long.class))
            {
                String id = String.valueOf(roObject);
                Row resourceDetails = new Row("Resource");
                resourceDetails.set("RESOURCE_ID", roObject);
                DataObject dobj = SyMUtil.getPersistence().get("Resource", resourceDetails);
                Row resourceRow = dobj.getFirstRow("Resource");
                String value = (String)resourceRow.get("NAME");
                rowValue.put("order", rowValueOrder);
                rowValue.put("idValue", id); 
                rowValue.put("targetDisplayText", value);
                rowValue.put("enteredValue", value);
                rowValue.put("isTargetValid", true);
                rowValueOrder ++;
                rowValues.put(rowValue);
            }
            
        }
        singleTargetRow.put("rowProperties", rowProperties);
        singleTargetRow.put("rowValues", rowValues);
        return singleTargetRow;
    }
    /**
     * Groups the branch-to-domain links of offices with HAS_MASTERAGENT true by domain name,
     * counting the offices for each. Query errors are logged, and whatever was read before the
     * error is returned.
     */
    public static List getDomainsMappedWithMultipleRO(){
        ArrayList domainList = new ArrayList();
        SelectQuery query = null;
        query = new SelectQueryImpl(Table.getTable("BranchToDomainRel"));
        query.addJoin(new Join("BranchToDomainRel", "Resource",new String[]{"RESOURCE_ID"},new String[]{"RESOURCE_ID"},2));
        query.addJoin(new Join("BranchToDomainRel", "BranchOfficeDetails",new String[]{"BRANCH_OFFICE_ID"},new String[]{"BRANCH_OFFICE_ID"},2));
        Criteria crit = new Criteria(Column.getColumn("BranchOfficeDetails", "HAS_MASTERAGENT"), Boolean.TRUE, 0);
        Column dnNameColumn = new Column("Resource","NAME");
        Column roCountColumn = new Column("BranchToDomainRel","BRANCH_OFFICE_ID").count();
        query.addSelectColumn(dnNameColumn);
        query.addSelectColumn(roCountColumn);
        query.setCriteria(crit);
        List list = new ArrayList();
        list.add(dnNameColumn);
        GroupByClause groupBy = new GroupByClause(list);
        query.setGroupByClause(groupBy);
        
        RelationalAPI relationalAPI = null;
        Connection conn = null;
        DataSet ds = null;
        // With roCount at 1, every grouped domain with a non-null count of one or more is
        // returned.
        Integer roCount = 1;
        try {
            relationalAPI = RelationalAPI.getInstance();
            conn = relationalAPI.getConnection();
            ds = relationalAPI.executeQuery(query, conn);          
            Object value = null;
            while(ds.next()){
                // DataSet columns are 1-based: 1 is the domain name and 2 is the count.
                value = ds.getValue(2);
                // The count is parsed through toString, so any numeric type the driver returns is
                // accepted.
                if(value!=null && Integer.parseInt(value.toString())>=roCount){
                    domainList.add(ds.getValue(1));
                }
            }
        } catch (SQLException e) {
            out.log(Level.SEVERE, "getDomainsMappedWithMultipleRO : SQLException : ",e);
        }catch (QueryConstructionException e) {
            out.log(Level.SEVERE, "getDomainsMappedWithMultipleRO : QueryConstructionException : ",e);
        }
        finally{
            try{
                if(ds != null){
                    ds.close();
                }
                if(!conn.isClosed()){
                    conn.close();;
                }
            }catch(Exception e){out.log(Level.SEVERE, "getDomainsMappedWithMultipleRO : Exception when closing streams : ",e);}
        }
        return domainList;
    }
    
     /**
      * Returns the ids from resIdsForVal that exist in the table chosen by filterClassId. Unlisted
      * class ids check Resource.RESOURCE_ID. On a query error the result can be partial or empty.
      */
     private static ArrayList getValidResourceIds(ArrayList resIdsForVal, int filterClassId,int collection_type)
     {
         ArrayList validResourceIds = new ArrayList();
         String baseTableName = "Resource";
         String critColumnName = "RESOURCE_ID";
         if(filterClassId == 52)
         {
             baseTableName = "BranchOfficeDetails";
             critColumnName = "BRANCH_OFFICE_ID";
         }
         else if(filterClassId == 16 || filterClassId == 25)
         {
             baseTableName = "CustomGroup";
             critColumnName = "RESOURCE_ID";
         }
         else if(filterClassId == 9 || filterClassId == 53)
         {
             baseTableName = "ManagedComputer";
             critColumnName = "RESOURCE_ID";
         }
         
         SelectQuery query = new SelectQueryImpl(Table.getTable(baseTableName));
         Criteria crit = new Criteria(Column.getColumn(baseTableName, critColumnName), resIdsForVal.toArray(), 8);
         Column resIdColumn = new Column(baseTableName,critColumnName);
         query.addSelectColumn(resIdColumn);
         query.setCriteria(crit);                    

         RelationalAPI relationalAPI = null;
         Connection conn = null;
         DataSet ds = null;
         try 
         {
             relationalAPI = RelationalAPI.getInstance();
             conn = relationalAPI.getConnection();
             ds = relationalAPI.executeQuery(query, conn);          
            
             while(ds.next())
             {
                 validResourceIds.add(ds.getValue(1));
             }
         } 
         catch (SQLException e) 
         {
             out.log(Level.SEVERE, "getValidResourceIds : SQLException : ",e);
         }
         catch (QueryConstructionException e) 
         {
             out.log(Level.SEVERE, "getValidResourceIds : QueryConstructionException : ",e);
         }
         finally
         {
             try
             {
                 if(ds != null)
                 {
                     ds.close();
                 }
                 if(!conn.isClosed())
                 {
                     conn.close();;
                 }
             }
             catch(Exception e)
             {
                 out.log(Level.SEVERE, "getValidResourceIds : Exception when closing streams : ",e);
             }
         }
         // Custom group share settings are applied only after the connection is released, and only
         // for the custom group class ids.
         if(filterClassId == 16 || filterClassId == 25 )
             handleCGShareSettings(validResourceIds, collection_type);
         return validResourceIds;
     }

}
