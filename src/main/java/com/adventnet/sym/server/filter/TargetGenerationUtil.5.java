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
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.activedir.ADPostUpdateActionsHandler;
import com.adventnet.sym.server.admin.CustomGroupUtil;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.util.SyMUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static helpers that turn selected scope ids (custom groups, remote offices, domains) into JSON
 * arrays of {scopeID, values} entries, where values lists the target id, name and domain or DN
 * found in each scope.
 */
public class TargetGenerationUtil extends TargetGenerationUtilCore {

    private static Logger out = Logger.getLogger("ConfigLogger");

    // Target description for CustomGroups
    /**
    *
    * @return targetDescriptionArray
    * @throws DataAccessException
    * @throws JSONException
    */
    public static JSONArray getCGValues(JSONArray cgList, int targetType, int platformID, int configID, int adTargetType) throws DataAccessException, JSONException{
        // Returns one {scopeID, values} entry per requested group in input order; groups with no
        // members, or an empty query result, get an empty values list.
        JSONArray valueList = new JSONArray();
        List<String> customGroupList = new ArrayList<String>();
        for(int i=0; i<cgList.length(); i++) {
            String cgname = (String)cgList.getString(i);
            customGroupList.add(cgname);
        }

        SelectQuery selectQuery = getQueryToFetchCGValues(customGroupList, targetType, platformID, configID);
        DataObject dobj = SyMUtil.getPersistence().get(selectQuery);
        int cgCount = customGroupList.size();
        for (int j=0; j< cgCount;j++) {
            // Duplicate group ids in cgList produce duplicate entries, each with the same members.
            String cgID = customGroupList.get(j);  
            JSONObject targetDescription = new JSONObject();
            JSONArray list = new JSONArray();
            if (!dobj.isEmpty()){  
                Criteria cgCriteria = new Criteria(Column.getColumn("CustomGroupMemberRel", "GROUP_RESOURCE_ID"), cgID, 0);
                Iterator iterator = dobj.getRows("CustomGroupMemberRel", cgCriteria);                
                while (iterator.hasNext()) {
                    JSONObject targetDetails = new JSONObject();
                    Row row = (Row) iterator.next();
                    Row resourceRow = dobj.getRow("Resource", new Criteria(new Column("Resource", "RESOURCE_ID"), row.get("MEMBER_RESOURCE_ID"), 0));
                    // computer targets take their name from ManagedComputer
                    if(targetType == 1){
                        Row mcRow = dobj.getRow("ManagedComputer", new Criteria(new Column("ManagedComputer", "RESOURCE_ID"), row.get("MEMBER_RESOURCE_ID"), 0));
                        targetDetails.put("name", mcRow.get("FULL_NAME"));
                    }else{
                        targetDetails.put("name", resourceRow.get("NAME"));
                    }
                    targetDetails.put("id", resourceRow.get("RESOURCE_ID"));
                    targetDetails.put("domainName", resourceRow.get("DOMAIN_NETBIOS_NAME"));
                    list.put(targetDetails);
                }
            }
            targetDescription.put("scopeID",cgID);
            targetDescription.put("values",list);
            valueList.put(targetDescription);
        }
        return valueList;
    }
    /**
     *
     * @return targetDescriptionArray
     * @throws DataAccessException
     * @throws JSONException
     */
    public static JSONArray getCGValuesfromDataset(JSONArray cgList, int targetType, int platformID, int configID, int adTargetType) throws DataAccessException, JSONException, SQLException, QueryConstructionException {
        out.log(Level.INFO,"Inside getCGValuesfromDataset.");
        JSONArray targetList = new JSONArray();
        Connection conn = null;
        DataSet ds = null;
        // cgHash holds the output list per requested group and is filled while the DataSet is
        // read, so each group's values keep query row order.
        HashMap<Long, Long[]> cgMap = new HashMap<Long, Long[]>();
        HashMap<Long, JSONArray> cgHash = new HashMap<Long, JSONArray>();
        Long[] cgArr = null;
        try {
            // The query covers the union of mapped ids of all requested groups, while cgMap keeps
            // each requested group's own mapped ids so rows can be split back per group
            // afterwards.
            cgArr = CustomGroupUtil.getAllMappedCGIds(cgList.toList().toArray());
            for (int i = 0; i < cgList.length(); i++) {
                // Every entry must parse as a Long; otherwise the generic catch below logs the
                // error and an empty array is returned.
                Long cgname = Long.parseLong((String) cgList.getString(i));
                cgHash.put(cgname, new JSONArray());
                cgMap.put(cgname, CustomGroupUtil.getAllMappedCGIds(cgname));
            }
            SelectQuery selectQuery = getQueryToFetchCGValuesfromDataset(cgArr, targetType, platformID, configID, adTargetType);
            conn = RelationalAPI.getInstance().getConnection();
            ds = RelationalAPI.getInstance().executeQuery(selectQuery, conn);
            if (!ds.wasNull()) {
                while (ds.next()) {
                    JSONObject targetDetails = new JSONObject();
                    Long cg = (Long) ds.getValue("GROUP_RESOURCE_ID");
                    // requested groups whose mapped group ids contain this row's group
                    List cgKeyList = Arrays.asList(cgMap.keySet().stream().filter(key -> Arrays.asList(cgMap.get(key)).contains(cg)).map(Object::toString).toArray());
                    for (Object cgId : cgKeyList) {
                        JSONArray list = cgHash.get(Long.parseLong(cgId.toString()));
                        targetDetails.put("id", ds.getValue("RESOURCE_ID"));
                        targetDetails.put("name", ds.getValue("name"));
                        targetDetails.put("domainName", ds.getValue("DOMAIN_NETBIOS_NAME"));
                        list.put(targetDetails);
                        cgHash.put(Long.parseLong(cgId.toString()), list);
                    }
                }
            }
            for (int cg = 0; cg < cgList.length(); cg++) {
                JSONObject targetDescription = new JSONObject();
                // scopeID keeps the caller's original value rather than the parsed Long.
                JSONArray list = cgHash.get(Long.parseLong((String) cgList.getString(cg)));
                targetDescription.put("scopeID", cgList.get(cg));
                targetDescription.put("values", list);
                targetList.put(targetDescription);
            }
        } catch (NullPointerException ee) {
            out.log(Level.WARNING, "Null Pointer Exception Occurred in getCGValuesfromDataset.", ee);
        } catch (Exception ex) {
            ex.printStackTrace();
            out.log(Level.WARNING, "Exception occurred in getCGValuesfromDataset " + ex);
        } finally {
            // Closing each resource in its own try means a failure closing the DataSet still lets
            // the connection be closed.
            if (ds != null) {
                try {
                    ds.close();
                } catch (SQLException ex) {
                    out.log(Level.WARNING, "Exception while closing DataSet  ", ex);
                }
            }
            if (conn != null) {
                try {
                    conn.close();
                } catch (SQLException ex) {
                    out.log(Level.WARNING, "Exception while closing Connection  ", ex);
                }
            }
        }
        return targetList;
    }

    /**
    * Fetch all associated RemoteOffice Resources / Computers
    * @return targetDescription
    * @throws DataAccessException
    * @throws JSONException
    */
    private static JSONArray getROValues(JSONArray roList, int targetType, int platformID, int configID, int adTargetType) throws DataAccessException,JSONException{
        // Same shape as getCGValues but keyed by remote office id, with members read from
        // BranchMemberResourceRel.
        JSONArray valueList = new JSONArray();
        List<String> remoteOfficeList = new ArrayList<String>();
        for (int i = 0; i < roList.length(); i++) {
            String domainName = (String) roList.getString(i);
            remoteOfficeList.add(domainName);
        }
        SelectQuery selectQuery = getQueryToFetchROValues(remoteOfficeList, targetType, platformID, configID);
        DataObject dobj = SyMUtil.getPersistence().get(selectQuery);
        int remoteOfficeCount = remoteOfficeList.size();
        for (int j = 0; j < remoteOfficeCount; j++) {
            String remoteOfficeID = remoteOfficeList.get(j);
            JSONObject targetDescription = new JSONObject();
            JSONArray list = new JSONArray();
            if (!dobj.isEmpty()){
                Criteria roCriteria = new Criteria(Column.getColumn("BranchMemberResourceRel", "BRANCH_OFFICE_ID"), remoteOfficeID, 0);
                Iterator iterator = dobj.getRows("BranchMemberResourceRel", roCriteria);
                while (iterator.hasNext()) {
                    JSONObject targetDetails = new JSONObject();
                    Row row = (Row) iterator.next();
                    Row resourceRow = dobj.getRow("Resource", new Criteria(new Column("Resource", "RESOURCE_ID"), row.get("RESOURCE_ID"), 0));
                    // computer targets take their name from ManagedComputer
                    if(targetType == 1){
                        Row mcRow = dobj.getRow("ManagedComputer", new Criteria(new Column("ManagedComputer", "RESOURCE_ID"), row.get("RESOURCE_ID"), 0));
                        // For this adTargetType computers are named by FRIENDLY_NAME instead of
                        // FULL_NAME.
                        if (adTargetType == 20) {
                            targetDetails.put("name", mcRow.get("FRIENDLY_NAME"));
                        } else {
                            targetDetails.put("name", mcRow.get("FULL_NAME"));
                        }
                    }else{
                        targetDetails.put("name", resourceRow.get("NAME"));
                    }
                    targetDetails.put("id", resourceRow.get("RESOURCE_ID"));
                    targetDetails.put("domainName", resourceRow.get("DOMAIN_NETBIOS_NAME"));
                    list.put(targetDetails);
                }
            }
            targetDescription.put("scopeID",remoteOfficeID);
            targetDescription.put("values",list);
            valueList.put(targetDescription);
        }
        return valueList;
    }
    /**
     * Builds the same per-office {scopeID, values} entries as getROValues from one DataSet query;
     * errors are logged, not thrown, and the connection and DataSet are closed in finally, DataSet
     * first.
     */
    private static JSONArray getROValuesfromDataSet(JSONArray roList, int targetType, int platformID, int configID, int adTargetType) throws JSONException {
        out.log(Level.INFO,"Inside getROValuesfromDataSet.");
        Connection conn = null;
        DataSet ds = null;
        JSONArray targetList = null;
        try {
            targetList = new JSONArray();
            conn = RelationalAPI.getInstance().getConnection();
            HashMap<String, JSONArray> remoteOfficeHash = new HashMap<String, JSONArray>();
            for (int i = 0; i < roList.length(); i++) {
                String remoteOfficeId = (String) roList.getString(i);
                remoteOfficeHash.put(remoteOfficeId, new JSONArray());
            }
            SelectQuery selectQuery = getQueryToFetchROValuesUsingDataSet(remoteOfficeHash, targetType, platformID, configID, adTargetType);
            ds = RelationalAPI.getInstance().executeQuery(selectQuery, conn);
            out.log(Level.INFO,"Fetched values from Database");
            if (!ds.wasNull()) {
                while (ds.next()) {
                    JSONObject targetDetails = new JSONObject();
                    // Rows are matched by String.valueOf(BRANCH_OFFICE_ID), so input ids must have
                    // exactly that string form; a row whose office is not a key gives a null list,
                    // and the NullPointerException catch then returns the array without any
                    // entries.
                    JSONArray list = remoteOfficeHash.get(String.valueOf(ds.getValue("BRANCH_OFFICE_ID")));
                    targetDetails.put("name", ds.getValue("name"));
                    targetDetails.put("id", ds.getValue("RESOURCE_ID"));
                    targetDetails.put("domainName", ds.getValue("DOMAIN_NETBIOS_NAME"));
                    list.put(targetDetails);
                    remoteOfficeHash.put(String.valueOf(ds.getValue("BRANCH_OFFICE_ID")), list);
                }
            }
            // Output order follows roList, and offices with no rows still get an entry with an
            // empty values list.
            for (int ro = 0; ro < roList.length(); ro++) {
                JSONObject targetDetails = new JSONObject();
                String remoteOfficeID = (String) roList.getString(ro);
                JSONArray list = remoteOfficeHash.get(remoteOfficeID);
                targetDetails.put("scopeID", remoteOfficeID);
                targetDetails.put("values", list);
                targetList.put(targetDetails);
            }
        } catch (NullPointerException ee) {
           out.log(Level.WARNING,"Null Pointer exception occurred in getROValuesfromDataSet",ee);
        } catch (JSONException je) {
            out.log(Level.WARNING,"JSonException while target list population ",je);
        } catch (Exception ex) {
            out.log(Level.WARNING,"Exception occurred in getROValuesfromDataSet ", ex);
        } finally {
            if (ds != null) {
                try {
                    ds.close();
                } catch (SQLException ex) {
                    out.log(Level.WARNING, "Exception while closing DataSet  ", ex);
                }
            }
            if (conn != null) {
                try {
                    conn.close();
                } catch (SQLException ex) {
                    out.log(Level.WARNING, "Exception while closing Connection  ", ex);
                }
            }
        }
        return targetList;
    }
    /**
     * function to get distinct AD objects of each domain having fetched ADDomain list(for MSP)
     * @param domainsList
     * @param targetType
     * @param platformID
     * @param configID
     * @return
     * @throws DataAccessException
     * @throws JSONException
     */
    private static JSONArray getDomainObjectsForMSP(List<String> domainsList, int targetType, int platformID, int configID) throws DataAccessException, JSONException, Exception {
        // Runs one query per domain, restricted to the current customer's containers and to
        // targetType, and returns one entry per domain in list order, even when it has no objects.
        JSONArray adObjectList = new JSONArray();
        int domainSize = domainsList.size();
        for (int i = 0 ; i< domainSize ;i++){
            String domain = domainsList.get(i);
            JSONObject targetDescription = new JSONObject();
            JSONArray adList = new JSONArray();
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ContainerADObjectRel"));
            selectQuery.addJoin(new Join("ContainerADObjectRel", "Container", new String[] { "CONTAINER_ID" }, new String[] { "CONTAINER_ID" }, 2));
            Criteria criteria = new Criteria(Column.getColumn("Container", "CUSTOMER_ID"), CustomerInfoUtil.getInstance().getCustomerId(), 0);
            criteria = criteria.and(new Criteria(Column.getColumn("Container","DOMAIN_NETBIOS_NAME"), domain, 0, Boolean.FALSE));
            criteria = criteria.and(new Criteria(Column.getColumn("ContainerADObjectRel", "RESOURCE_TYPE"), targetType, 0));
            selectQuery.setCriteria(criteria);
            selectQuery.addSelectColumn(new Column("ContainerADObjectRel", "ADOBJECT_ID"));
            selectQuery.addSelectColumn(new Column("ContainerADObjectRel", "NAME"));
            selectQuery.addSelectColumn(new Column("ContainerADObjectRel", "GUID"));
            selectQuery.addSelectColumn(new Column("ContainerADObjectRel", "DN"));
            selectQuery.addSelectColumn(new Column("Container","CONTAINER_ID"));
            selectQuery.addSelectColumn(new Column("Container","DOMAIN_NETBIOS_NAME"));
            selectQuery.addSortColumn(new SortColumn(new Column("ContainerADObjectRel", "NAME"), true));
            // Distinct rows, so an object reached through several matching containers is not
            // listed twice for that selection.
            selectQuery.setDistinct(true);
            DataObject domainObject = SyMUtil.getPersistence().get(selectQuery);
            if(domainObject!=null){
                Iterator iterator = domainObject.getRows("ContainerADObjectRel");
                while (iterator.hasNext()) {
                    JSONObject targetDetails = new JSONObject();
                    Row row = (Row) iterator.next();
                    // The id here is the AD object's GUID, not ADOBJECT_ID, unlike the resource
                    // ids used for groups and offices.
                    targetDetails.put("id", row.get("GUID"));
                    targetDetails.put("name", row.get("NAME"));
                    targetDetails.put("dn", row.get("DN"));
                    adList.put(targetDetails);
                }
            }
            targetDescription.put("scopeID",domain);
            targetDescription.put("values",adList);
            adObjectList.put(targetDescription);
        }
        return adObjectList;
    }
    /**
     *
     * @return domainDescription
     * @throws DataAccessException
     * @throws JSONException
     */
    private static JSONArray getDomainValuesForUser(JSONArray domains, int targetType) throws DataAccessException,JSONException, Exception{
        // Returns one {scopeID, values} entry per non-null domain, each value being a Resource of
        // targetType in that domain, sorted by name.
        JSONArray adValueList = new JSONArray();
        for(int i=0;i<domains.length();i++) {
            // Null entries are skipped, so the result can be shorter than the input and positions
            // need not line up with it.
            if (!domains.isNull(i)){
                String domainName = (String)domains.getString(i);
                Boolean isADDomain = new TargetGenerationUtil().isADDomain(domainName);
                Boolean isDomainSynced = !(new ADPostUpdateActionsHandler().isAdchangeSummaryEmpty(domainName));
                SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Resource"));
                Criteria domainsCriteria = new Criteria(Column.getColumn("Resource", "DOMAIN_NETBIOS_NAME"),domainName,0,Boolean.FALSE);
                Criteria adTypeCriteria = new Criteria(Column.getColumn("Resource", "RESOURCE_TYPE"),targetType,0);
                Criteria finalCriteria = domainsCriteria.and(adTypeCriteria);
                selectQuery.addSelectColumn(new Column("Resource", "RESOURCE_ID"));
                selectQuery.addSelectColumn(new Column("Resource", "NAME"));
                // synced AD domains list only resources known to AD
                if (isADDomain && isDomainSynced) {
                    selectQuery.addJoin(new Join("Resource", "ADResource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));
                    selectQuery.addSelectColumn(new Column("ADResource", "RESOURCE_ID"));
                }
                selectQuery.setCriteria(finalCriteria);
                selectQuery.addSortColumn(new SortColumn(new Column("Resource", "NAME"), true));

                DataObject dobj = SyMUtil.getPersistence().get(selectQuery);
                JSONObject targetDescription = new JSONObject();
                JSONArray adList = new JSONArray();
                if (!dobj.isEmpty()){
                    Iterator iterator = dobj.getRows("Resource");
                    while (iterator.hasNext()) {
                        JSONObject targetDetails = new JSONObject();
                        Row row = (Row) iterator.next();
                        targetDetails.put("name", row.get("NAME"));
                        targetDetails.put("id", row.get("RESOURCE_ID"));
                        // Holds the domain name, not a distinguished name as in
                        // getDomainObjectsForMSP.
                        targetDetails.put("dn", domainName);
                        adList.put(targetDetails);
                    }
                }
                targetDescription.put("scopeID",domainName);
                targetDescription.put("values",adList);
                adValueList.put(targetDescription);
            }
        }
        return adValueList;
    }
}
