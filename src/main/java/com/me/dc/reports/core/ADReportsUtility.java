/*
 * Turns Active Directory resource data from the persistence layer into plain maps and lists for
 * report responses, and reads and stores the report e-mail settings. Detail methods start from
 * getHashMapFromDO, which flattens every table of a resource's DataObject into "Table.COLUMN"
 * keys, with dates, flags and GPO status turned into display text. Group, domain controller, site
 * and GPO helpers then add counts and member lists, and each member is reduced to a short map by
 * getRowAsHash. Container and report-view helpers map a container type to a report constant, count
 * members of built-in containers and gather view record counts per report category. Most database
 * failures are logged and rethrown as a DCAPIException with an internal-error status, so API
 * callers see one error shape.
 */
package com.me.dc.reports.core;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.i18n.I18N;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.SyMLogger;
import com.adventnet.sym.server.activedir.ADDataProvider;
import com.adventnet.sym.server.activedir.util.ADReportsUtil;
import com.adventnet.sym.server.resource.ResourceDataProvider;
import com.adventnet.sym.server.util.DBUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.Utils;
import com.me.devicemanagement.framework.webclient.reports.SYMReportUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.Response;

/**
 * Holds only static helpers; its only state is the shared logger and the container-type keys.
 */
public class ADReportsUtility extends SYMReportUtil {

    /**
     * Shared AD logger that the methods use to record a failure before rethrowing it.
     */
    private static Logger logger = SyMLogger.getADLogger();
    
    /**
     * Lower-case container-type keys that getReportConstant matches after lower-casing its input;
     * GROUPS has no case there.
     */
    public final static String USERS = "users";
    public final static String COMPUTERS = "computers";
    public final static String BUILTIN = "builtin";
    public final static String GROUPS = "groups";

    /**
     * Loads all detail tables for one resource and flattens them. Both checked failures are logged
     * and turned into the same internal-error DCAPIException.
     */
    public static HashMap getDetailsAsHash(Long resourceID) throws DCAPIException{
        try {
            DataObject dataObject = ResourceDataProvider.getResourceDetails(resourceID);
            HashMap objectHash =  getHashMapFromDO(dataObject);
            return objectHash;
        } catch (DataAccessException ex) {
            logger.log(Level.SEVERE, "Exception while fetching details for resourceID: "+resourceID, ex);
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR,DCAPIErrorCodes.INTERNAL_ERROR,"dc.mdm.db.agent.location.error_msg.internal_error");
        } catch (SyMException ex) {
            logger.log(Level.SEVERE, "Exception while fetching details for resourceID: "+resourceID, ex);
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR,DCAPIErrorCodes.INTERNAL_ERROR,"dc.mdm.db.agent.location.error_msg.internal_error");
        }
    }

    /**
     * Makes one map entry per column from the first row of each table, keyed as "Table.COLUMN".
     * Only the first row of each table is read, and the same column name in two tables gives two
     * separate keys.
     */
    private static HashMap getHashMapFromDO(DataObject dataObject) throws DataAccessException {
        try{
            HashMap doHash = new HashMap();
            List tableList = dataObject.getTableNames();
            for(int i=0;i<tableList.size();i++) 
            {
                String tableName = (String)tableList.get(i);
                // Example: table ADUser and column LAST_LOGON give the key "ADUser.LAST_LOGON".
                String hashKey   = tableName+".";
                Row row = dataObject.getFirstRow(tableName);
                List columnList = row.getColumns();
                for(int j=0;j<columnList.size();j++) 
                {
                    String columnName = (String)columnList.get(j);
                    String key   = hashKey+columnName;
                    Object value;
                    // Timestamp columns hold long values that Utils.getEventTime formats. A null
                    // value here fails the unboxing and comes out as the generic
                    // DataAccessException below.
                    if(columnName.equals("CREATION_TIME") ||
                            columnName.equals("MODIFIED_TIME") ||
                            columnName.equals("LAST_LOGON") ||
                            columnName.equals("DHCP_EXPIRED") ||
                            columnName.equals("DHCP_LEASE_OBTAINED") ||
                            columnName.equals("LOCKOUT_TIME") ||
                            columnName.equals("BAD_PWD_TIME") ||
                            columnName.equals("PWD_LAST_SET_DATE") ||
                            columnName.equals("ACCOUNT_EXPIRY_DATE")) {
                        long time = ((Long)row.get(columnName));
                        value = Utils.getEventTime(time);
                        // For the account expiry column, -1 is shown as the localized never-expire
                        // text instead of a formatted date.
                        if(time == -1 && columnName.equals("ACCOUNT_EXPIRY_DATE")) {
                                value = I18N.getMsg("dc.rep.userreport.never_expire");
                        }
                        // An unset time formats as the epoch
                        if(value != null && value.equals("Jan 01,1970 05:30:00 AM"))
                        {
                            // An unset LAST_LOGON is shown as the localized not-logged-in text;
                            // every other unset time becomes "--".
                            if(columnName.equals("LAST_LOGON"))
                            {
                                value = I18N.getMsg("dc.rep.userreport.user_not_login_yet");
                            }
                            else
                            {
                               value = "--";
                            }
                        }
                    }
                    else if(columnName.equals("IS_LOCKED") || 
                            columnName.equals("IS_DISABLED") ||
                            columnName.equals("IS_PWD_REQUIRED") ||
                            columnName.equals("IS_PWD_NEVER_EXPIRES") ||
                            columnName.equals("IS_PWD_EXPIRED") ||
                            columnName.equals("IS_PWD_CANT_CHANGE") ||
                            columnName.equals("IS_DIALIN"))
                    {
                        // Flag columns become the localized yes/no text, which the password rule
                        // further down compares against.
                        boolean boolValue = ((Boolean)row.get(columnName));
                        value = boolValue ? I18N.getMsg("dc.common.YES"):I18N.getMsg("dc.common.NO");
                    }
                    else if(columnName.equals("GPO_STATUS"))
                    {
                       // GPO_STATUS holds an id. getGPOStatus resolves it to a message key and
                       // I18N localizes that key; an unknown id gives an empty key.
                       value = I18N.getMsg(getGPOStatus((Integer)row.get(columnName)));
                    }
                    else
                    {
                       // Any other column keeps its stored value, or "--" when DBUtil finds none.
                       value = DBUtil.getOrDefault(row,columnName, "--");
                    }
                    doHash.put(key, value);
                }
            }
           // Only user objects get this rule: when the password never expires, the days-to-expire
           // value is overwritten with "--".
           if(dataObject.containsTable("ADUser")){
                String isPswdNeverExpire = (String)doHash.get("ADUser.IS_PWD_NEVER_EXPIRES");
                // Compares against the text stored above for IS_PWD_NEVER_EXPIRES, using the same
                // localized dc.common.YES message.
                if(isPswdNeverExpire != null && !isPswdNeverExpire.equals("") && isPswdNeverExpire.equals(I18N.getMsg("dc.common.YES"))){
                    doHash.put("ADUser.DAYS_TO_PWD_EXPIRE","--");
                }
            }
            return doHash;
        }
        catch(DataAccessException ex){
            throw ex;
        }
        catch (Exception ex) {
            // Any other failure, such as a failed cast or message lookup, is wrapped so callers
            // only have to handle DataAccessException. The cause is not attached.
            throw new DataAccessException("Exception while fetching I18N values");
        }
    }
    
    /**
     * Returns a name/ID/type map for the Resource row found by the query, or null when the result
     * has no Resource table.
     */
    public static HashMap getParentDetailsHash(long resourceID) throws DCAPIException {
        try{
            LinkedHashMap hash = null;
            SelectQuery query = ADDataProvider.getADObjectsQuery(resourceID, null, 6);
            DataObject dataObject = SyMUtil.getPersistence().get(query);
            if (dataObject.containsTable("Resource")) {
                // Only one row is read, even if the query returns more.
                Row row = dataObject.getRow("Resource");
                hash = getRowAsHash(row);
            }
            return hash;
        } catch (DataAccessException ex) {
            logger.log(Level.SEVERE, "Exception while fetching parent details for resourceID: "+resourceID, ex);
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR,DCAPIErrorCodes.INTERNAL_ERROR,"dc.mdm.db.agent.location.error_msg.internal_error");
        } 
    }

    public static HashMap getGroupDetailsHash(Long resourceID, Integer resourceType, HashMap objectHash) throws DCAPIException {
        try {
            // The GroupMember category makes each of the six lookups return a one-element list
            // that holds a count.
            objectHash = getMemberCountInHash(objectHash, "GroupMember", resourceID);
            List members = getMemberList(resourceID, null, "GroupsForMember");
            // An empty membership list is stored as null rather than as an empty list.
            objectHash.put("memberOf", (members.size() != 0 ? members : null));
            return objectHash;
        } catch (DataAccessException ex) {
            logger.log(Level.SEVERE, "Exception while fetching details for group resourceID: "+resourceID, ex);
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR,DCAPIErrorCodes.INTERNAL_ERROR,"dc.mdm.db.agent.location.error_msg.internal_error");
        }
    }
    
    /**
     * Replaces six Boolean flags in objectHash with localized text. Each array holds the false
     * text at index 0 and the true text at index 1.
     */
    public static HashMap getDCDetailsHash(Long resourceID, HashMap objectHash) throws DCAPIException {
        try {
            // All six labels are localized once per call, before any flag is converted.
            String[] runningStatus = {I18N.getMsg("dc.common.STOPPED"),I18N.getMsg("dc.common.RUNNING")};
            String[] enableStatus = {I18N.getMsg("dc.common.DISABLED"),I18N.getMsg("dc.common.ENABLED")};
            String[] availableStatus = {I18N.getMsg("dc.common.NOT_AVAILABLE"),I18N.getMsg("dc.common.AVAILABLE")};
            objectHash = addStatusToHash(objectHash, "KDCStatus", runningStatus);
            objectHash = addStatusToHash(objectHash, "timeServiceStatus", runningStatus);
            objectHash = addStatusToHash(objectHash, "FRSStatus", runningStatus);
            objectHash = addStatusToHash(objectHash, "dirServiceStatus", runningStatus);
            objectHash = addStatusToHash(objectHash, "ADWriteStatus", enableStatus);
            objectHash = addStatusToHash(objectHash, "isGCExists", availableStatus);
            return objectHash;
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while fetching details for resourceID: "+resourceID, ex);
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR,DCAPIErrorCodes.INTERNAL_ERROR,"dc.mdm.db.agent.location.error_msg.internal_error");
        }
    }
    
    /**
     * A null or false value picks value[0], and true picks value[1]; for example, a missing
     * KDCStatus becomes the localized STOPPED text. The Boolean is replaced by a String, so a
     * second pass over the same key would fail the cast; each hash goes through getDCDetailsHash
     * once.
     */
    private static HashMap addStatusToHash(HashMap objectHash, String key, String[] value){
        Boolean status =  (Boolean) objectHash.get(key);
        if(status != null && status)
        {
            objectHash.put(key, value[1]);
        }
        else
        {
            objectHash.put(key, value[0]);
        }
        return objectHash;
    }
    
    /**
     * Dispatches on category. GroupsForMember returns a list of member maps. GroupMember and
     * getOUParent return a one-element list holding a count. OUForGPO and any other category
     * return a one-element list holding a list of member maps.
     */
    public static List getMemberList(Long resourceID, Integer type, String category) throws DataAccessException {
        List members = new ArrayList();
        try {
            // category must be non-null, because equals is called on it directly.
            if(category.equals("GroupsForMember")) 
            {
                SelectQuery query = ADDataProvider.getADObjectsQuery(resourceID, null, 8);
                DataObject dataObject = SyMUtil.getPersistence().get(query);
                members = getMemberListFromDO(dataObject);
            }
            else if(category.equals("GroupMember"))
            {
                SelectQuery query = ADDataProvider.getADObjectsQuery(resourceID, type, 10);
                // type is passed through to the query builder. getMemberCountInHash calls this
                // first with null and then with five type ids.
                members.add(ADDataProvider.getCount(query));
            }
            else if(category.equals("getOUParent"))
            {
                SelectQuery query = ADDataProvider.getADObjectsQuery(resourceID, type, 4);
                members.add(ADDataProvider.getCount(query));
            }
            else if(category.equals("OUForGPO"))
            {
                // This branch uses the containers-for-GPO query and ignores type.
                SelectQuery query = ADDataProvider.getADContainersForGPO(resourceID, null);
                DataObject dataObject = SyMUtil.getPersistence().get(query);
                members.add(getMemberListFromDO(dataObject));
            }
            else
            {
                // Uses the same query as GroupMember but returns the member rows instead of a
                // count.
                SelectQuery query = ADDataProvider.getADObjectsQuery(resourceID, type, 10);
                DataObject dataObject = SyMUtil.getPersistence().get(query);
                members.add(getMemberListFromDO(dataObject));
            }
            return members;
        } catch (DataAccessException ex) {
            logger.log(Level.SEVERE, "Exception while fetching member details for resourceID: "+resourceID, ex);
            throw ex;
        }catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while fetching member details for resourceID: "+resourceID, ex);
            // Unexpected failures become a DataAccessException with no message or cause; the
            // original appears only in the log.
            throw new DataAccessException();
        }
    }
    
    /**
     * Maps each Resource row to a short member map. An empty DataObject, or one without a Resource
     * table, gives an empty list, never null.
     */
    public static List getMemberListFromDO(DataObject dataObject) throws DataAccessException {
        ArrayList members = new ArrayList();
        try {
            if (!dataObject.isEmpty()) 
            {
                if(dataObject.containsTable("Resource")) 
                { 
                    Iterator iterator = dataObject.getRows("Resource");
                    while (iterator.hasNext()) 
                    {
                        Row row = (Row) iterator.next();
                        HashMap hash = getRowAsHash(row);
                        members.add(hash);
                    }
                }
            }
            return members;
        }
        catch(DataAccessException ex){
            throw ex;
        }
    }
    
    /**
     * Runs six count queries for the same resource and category: one with no type, then one for
     * each of five type ids. As the code pairs them, the results go under totalMembers,
     * usersCount, computersCount, groupsCount, FSPsCount and OUsCount.
     */
    public static HashMap getMemberCountInHash(HashMap objectHash, String category, long resourceID) throws DataAccessException{
            List members = getMemberList(resourceID, null, category);
            // Reads element 0, which the GroupMember and getOUParent branches always fill with a
            // count.
            objectHash.put("totalMembers", members.get(0));
            members = getMemberList(resourceID, 2, category);
            objectHash.put("usersCount", members.get(0));
            members = getMemberList(resourceID, 1, category);
            objectHash.put("computersCount", members.get(0));
            members = getMemberList(resourceID, 7, category);
            objectHash.put("groupsCount", members.get(0));
            members = getMemberList(resourceID, 11, category);
            objectHash.put("FSPsCount", members.get(0));
            members = getMemberList(resourceID, 6, category);
            objectHash.put("OUsCount", members.get(0));
            return objectHash;
    }
    
    /**
     * Looks up the GPOStatusDefn row with the matching id and returns its DESCRIPTION, which
     * callers use as an I18N key; no match gives "".
     */
    private static String getGPOStatus(int gpoStatus) throws DataAccessException {
        String status = "";
        try {
            Criteria criteria = new Criteria(Column.getColumn("GPOStatusDefn", "GPO_STATUS_ID"), new Integer(gpoStatus), 0);
            DataObject dataObject = SyMUtil.getPersistence().get("GPOStatusDefn", criteria);
            if (!dataObject.isEmpty()) 
            {
                status = (String) dataObject.getFirstValue("GPOStatusDefn", "DESCRIPTION");
            }
            return status;
        } catch (DataAccessException ex) {
            logger.log(Level.SEVERE, "Exception while fetching the gpoStatus ", ex);
            throw ex;
        }
    }
        
    /**
     * Starts from the flattened site details and adds the domain controllers linked to the site.
     * For each ADDCToSiteRel row it fetches that DC's Resource rows with a separate query, so the
     * query count grows with the number of DCs.
     */
    public static HashMap getSiteDetails(Long resourceID) throws DataAccessException, SyMException { 
        DataObject dataObject = ResourceDataProvider.getResourceDetails(resourceID);
        HashMap siteHash =  getHashMapFromDO(dataObject);
        SelectQuery query = ADDataProvider.getADObjectsQuery(resourceID, null, 1);
        DataObject dcDataObject = SyMUtil.getPersistence().get(query);
        // Each relation row from the query result carries the DC_RESOURCE_ID that is looked up
        // next.
        Iterator it = dcDataObject.getRows("ADDCToSiteRel");
        ArrayList dcNameList = new ArrayList();
        while(it.hasNext()) {
            Row row = (Row) it.next();
            Long dcResourceID = (Long) row.get("DC_RESOURCE_ID");
            DataObject resDataObject = DataAccess.get("Resource", new Criteria(Column.getColumn("Resource","RESOURCE_ID" ), dcResourceID, 0));
            Iterator iterator = resDataObject.getRows("Resource");
            while (iterator.hasNext()) {
                Row resRow = (Row) iterator.next();
                Map dcMap = getRowAsHash(resRow);
                dcNameList.add(dcMap);
            }
        }
        siteHash.put("dcSite", dcNameList);
        // dcSiteCount is the number of DC maps added; for example, two relation rows that each
        // match one Resource row give 2.
        siteHash.put("dcSiteCount", dcNameList.size());
        return siteHash;
    }
    
    /**
     * Counts users, computers and groups in the built-in container chosen by reportConst, using
     * three separate queries. membersCount is their sum; for example, 5 users, 3 computers and 2
     * groups give 10.
     */
    public static HashMap getContainerMemberCount(int reportConst) throws DCAPIException{
        HashMap objectHash = new HashMap();    
        int userCount = getBuiltInContainerMembersCount(reportConst, "Users");
        objectHash.put("usersCount", userCount);
        int compCount = getBuiltInContainerMembersCount(reportConst, "Computers");
        objectHash.put("computersCount", compCount);
        int groupCount = getBuiltInContainerMembersCount(reportConst, "Groups");
        objectHash.put("groupsCount", groupCount);
        int memberCount = (userCount + compCount + groupCount);
        objectHash.put("membersCount", memberCount);
        return objectHash;
    }
    
    /**
     * Fetches the GPO links of a container and converts them with getGPODetailHash, where
     * resourceType decides whether blocked inheritance filters links out.
     */
    public static List getContainerGPODetailsHash(Long resourceID, Integer resourceType) throws DataAccessException, DCAPIException {
        SelectQuery query = ADDataProvider.getGPOsForADContainer(resourceID);
        DataObject dataObject = SyMUtil.getPersistence().get(query);
        return getGPODetailHash(resourceID, resourceType, dataObject);
    }
    
    /**
     * Returns null when the DataObject is empty, and otherwise one map per kept GroupPolicyObject
     * row. The i-th GPO row is paired with the i-th ADContainerGPOLink row, so both tables must
     * hold matching rows in the same order.
     */
    public static List getGPODetailHash(Long containerResourceID, Integer resourceType, DataObject dataObject) throws DCAPIException{
        try {
            Iterator gpoIterator;
            Iterator gpoLinkIterator;
            List gpoList = null;
            if (!dataObject.isEmpty()) 
            {
                gpoList  =  new ArrayList();
                gpoIterator = dataObject.getRows("GroupPolicyObject");
                gpoLinkIterator = dataObject.getRows("ADContainerGPOLink");
                while(gpoIterator.hasNext())
                {
                    HashMap gpoMap = new LinkedHashMap();
                    Row gpoRow = (Row)gpoIterator.next();
                    Row gpoLinkRow = (Row)gpoLinkIterator.next();
                    gpoMap.put("name", gpoRow.get("DISPLAY_NAME"));
                    gpoMap.put("resourceID", gpoRow.get("RESOURCE_ID"));
                    // Every entry gets the resource type name looked up for the fixed id 12,
                    // whatever the row.
                    gpoMap.put("resourceType", ResourceDataProvider.getResourceTypeName(12));
                    gpoMap.put("gpoStatus", I18N.getMsg(getGPOStatus((Integer)gpoRow.get("GPO_STATUS"))));
                    Boolean isEnabled = (Boolean)gpoLinkRow.get("IS_ENABLED");
                    String enableStr = "No";
                    if(isEnabled)
                    {
                        enableStr = "Yes";
                    }
                    gpoMap.put("isEnabled", enableStr);
                    // From here on isEnabled holds NO_OVERRIDE, and that is the value the
                    // inheritance check below reads.
                    isEnabled = (Boolean)gpoLinkRow.get("NO_OVERRIDE");
                    enableStr = "No";
                    if(isEnabled)
                    {
                        enableStr = "Yes";
                    }
                    gpoMap.put("noOverride", enableStr); 
                    // When the result carries Resource rows, the first one is attached to every
                    // kept GPO as its location.
                    if(dataObject.containsTable("Resource")) {
                        // Inherited links that are not enforced are skipped when the container blocks inheritance
                        if(isEnabled || !ADDataProvider.isInheritanceBlocked(containerResourceID, resourceType)){
                            Row r = dataObject.getRow("Resource");
                            HashMap domainHash = getRowAsHash(r);     
                            gpoMap.put("location", domainHash);
                            gpoList.add(gpoMap);
                        }
                    }
                    else
                    {
                        // Without Resource rows, every GPO is kept and none gets a location.
                        gpoList.add(gpoMap);
                    }
                }

            }
            return gpoList;

        } catch (Exception ex){
            logger.log(Level.WARNING,"Exception while getting gpo details...",ex);
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR,DCAPIErrorCodes.INTERNAL_ERROR,"dc.mdm.db.agent.location.error_msg.internal_error");
        }
        
    }

    /**
     * Counts ADContainerRel child rows under resources of RESOURCE_TYPE 9 whose name matches the
     * container chosen by reportConst. The join to the user, group or computer table named by type
     * keeps only that kind of child.
     */
    private static Integer getBuiltInContainerMembersCount(int reportConst, String type) throws DCAPIException {
        try
        {
            String baseTableName = "Resource";    
            SelectQuery query = new SelectQueryImpl(Table.getTable(baseTableName));
            query.addJoin(new Join(baseTableName, "ADResource", new String[] {"RESOURCE_ID"}, new String[] {"RESOURCE_ID"}, 2));
            query.addJoin(new Join("ADResource", "ADContainer", new String[] {"RESOURCE_ID"}, new String[] {"RESOURCE_ID"}, 2));
            query.addJoin(new Join("ADContainer", "ADContainerRel", new String[] {"RESOURCE_ID"}, new String[] {"PARENT_RESOURCE_ID"}, 2));
            // At most one of these joins applies; a type other than Users, Groups or Computers
            // adds none, so every child is counted.
            if (type.equals("Users"))
            {
                query.addJoin(new Join("ADContainerRel", "ADUser", new String[] {"RESOURCE_ID"}, new String[] {"RESOURCE_ID"}, 2));
            }
            if (type.equals("Groups"))
            {
                query.addJoin(new Join("ADContainerRel", "ADGroup", new String[] {"RESOURCE_ID"}, new String[] {"RESOURCE_ID"}, 2));
            }
            if (type.equals("Computers"))
            {
                query.addJoin(new Join("ADContainerRel", "ADComputer", new String[] {"RESOURCE_ID"}, new String[] {"RESOURCE_ID"}, 2));
            }
            Column resCol =  Column.getColumn("Resource", "RESOURCE_TYPE");
            Criteria criteria = new Criteria(resCol, Integer.valueOf(9) , 0);
            Criteria crit = null;
            // reportConst 800 and 801 both select the container named Users, 802 selects Computers
            // and 803 selects Builtin, matching the constants that getReportConstant sets.
            if (reportConst == 800 || reportConst == 801) 
            {
                crit = new Criteria(Column.getColumn("Resource", "NAME"), "Users", 0);
            }
            if (reportConst == 803) 
            {
                crit = new Criteria(Column.getColumn("Resource", "NAME"), "Builtin", 0);
            }
            if (reportConst == 802) 
            {
                crit = new Criteria(Column.getColumn("Resource", "NAME"), "Computers", 0);
            }
            criteria = criteria.and(crit);
            query.setCriteria(criteria);
            // Selects COUNT of the child RESOURCE_ID column, so the query yields a single number
            // rather than rows.
            Column selectColumn = new Column("ADContainerRel", "RESOURCE_ID");
            selectColumn = selectColumn.count();
            query.addSelectColumn(selectColumn);
            Integer count = DBUtil.getRecordCount(query);
            return count;
        }
        catch (DataAccessException ex) {
            logger.log(Level.SEVERE,"Exception while fetching container details",ex);
            throw  new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR,DCAPIErrorCodes.INTERNAL_ERROR,"dc.mdm.db.agent.location.error_msg.internal_error");
        }
        catch (Exception ex) {
            logger.log(Level.SEVERE,"Exception while fetching container details",ex);
            throw  new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR,DCAPIErrorCodes.INTERNAL_ERROR,"dc.mdm.db.agent.location.error_msg.internal_error");
        }
    }
    
    /**
     * Finds the RESOURCE_ID of the built-in container for reportConst within the given NetBIOS
     * domain, using the same name mapping as getBuiltInContainerMembersCount. It returns null when
     * no row matches, and the first row's id when several do.
     */
    public static Long getResourceID(int reportConst, String domainName) throws DataAccessException {
        Long resid  = null;
        Criteria crit1 =  new Criteria(Column.getColumn("Resource", "RESOURCE_TYPE"), Integer.valueOf(9) , 0);
        Criteria crit  =  new Criteria(Column.getColumn("Resource", "DOMAIN_NETBIOS_NAME"), domainName , 0);
        // The type and domain conditions always apply; a name condition is set only for
        // reportConst 800 to 803.
        crit1 = crit1.and(crit);
        Criteria crit2 = null;
        if (reportConst == 800 || reportConst == 801)
        {
            crit2 = new Criteria(Column.getColumn("Resource", "NAME"), "Users", 0);
        }
        if (reportConst == 803) 
        {
            crit2 = new Criteria(Column.getColumn("Resource", "NAME"), "Builtin", 0);
        }
        if (reportConst == 802) 
        {
            crit2 = new Criteria(Column.getColumn("Resource", "NAME"), "Computers", 0);
        }
        crit1 = crit1.and(crit2);
        try {
            DataObject dataObject = SyMUtil.getPersistence().get("Resource", crit1);
            if (!dataObject.isEmpty()) 
            {
                resid = (Long) dataObject.getFirstValue("Resource", "RESOURCE_ID");
            }
            return resid;
        } catch (DataAccessException ex) {
            logger.log(Level.SEVERE, "Exception while fetching resourceID of domain: "+domainName, ex);
            throw ex;
        }
    }
    
    /**
     * Builds the short member map from a Resource-like row, with name, ID, type display label and
     * type id in that order. Each call runs one ResourceType lookup by the row's RESOURCE_TYPE, so
     * converting a list costs one query per row.
     */
    public static LinkedHashMap getRowAsHash(Row row) throws DataAccessException {
        LinkedHashMap hash = new LinkedHashMap();
        try {
            Integer resourceTypeID = (Integer) row.get("RESOURCE_TYPE");
            Row resTypeRow = new Row("ResourceType");
            resTypeRow.set("RESOURCE_TYPE_ID", resourceTypeID);
            DataObject resultantDO = SyMUtil.getPersistence().get("ResourceType",resTypeRow);
            Row resourceRow = resultantDO.getRow("ResourceType");
            String resourceType = (String) resourceRow.get("DISPLAY_LABEL");
            hash.put("name", row.get("NAME"));
            hash.put("ID", row.get("RESOURCE_ID"));
            hash.put("resourceType", resourceType);
            hash.put("resourceTypeID", resourceTypeID);
            return hash;
        }
        catch (DataAccessException ex)
        {
            throw ex;
        }
    }
    
    /**
     * Maps a container type to its report constant and display name, ignoring case. Example:
     * "Computers" is lower-cased to "computers", which gives reportConstant 802 and name
     * "Computers".
     */
    public static Map getReportConstant(String containerType) throws DCAPIException {
        Map map = new HashMap();
        // Null or empty input is reported as a missing parameter rather than as an unknown
        // container.
        if (containerType != null && !containerType.equals("")){
            containerType = containerType.toLowerCase();
            final Integer reportConstant;
            switch (containerType) {
                case USERS:
                    reportConstant = 800;
                    map.put("name", "Users");
                    break;
                case COMPUTERS:
                    reportConstant = 802;
                    map.put("name", "Computers");
                    break;
                case BUILTIN:
                    reportConstant = 803;
                    map.put("name", "Builtin");
                    break;
                // Any other value, including "groups", is rejected as an invalid container type.
                default:
                    throw new DCAPIException(Response.Status.BAD_REQUEST, DCAPIErrorCodes.INVALID_CONTAINER_TYPE, "dc.reports.no_such_container");
            }
            map.put("reportConstant",reportConstant);
        } else {
            throw new DCAPIException(Response.Status.BAD_REQUEST, DCAPIErrorCodes.INSUFFICIENT_DATA, "dc.rest.api_param_missing", new String[]{"containerType"});
            
        }
        return map;
    }
    
    /**
     * Fixed map from report category id to report name. getReportCategoryList takes its keys, and
     * getViewListForADReport uses the names as result keys.
     */
    public static Hashtable getReportNameList() {
        Hashtable reportName = new Hashtable();
        reportName.put(1, "USER_LIST");
        reportName.put(2, "COMPUTER_LIST");
        reportName.put(3, "GROUP_LIST");
        reportName.put(78, "GPO_LIST");
        reportName.put(6, "OU_LIST");
        reportName.put(10, "DOMAIN_LIST");
        return reportName;
    }
    
    /** The report categories to list: those of the report name list (its keys). */
    public static HashSet<Integer> getReportCategoryList(Hashtable reportIDList) {
        HashSet<Integer> categoryList = new HashSet<Integer>();
        for (Object categoryID : reportIDList.keySet()) {
            // The round trip through String turns any numeric key into an Integer; for example, 78
            // becomes "78" and then 78.
            categoryList.add(Integer.valueOf(String.valueOf(categoryID)));
        }
        return categoryList;
    }

    /**
     * The report views with their categories: ReportCategory, its ReportSubCategory rows, their
     * ViewParams and each view's ViewSummary (when counted), under the criteria.
     */
    public static SelectQuery getViewQuery(Criteria criteria) {
        SelectQuery query = new SelectQueryImpl(Table.getTable("ReportCategory"));
        query.addJoin(new Join("ReportCategory", "ReportSubCategory", new String[]{"CATEGORY_ID"}, new String[]{"CATEGORY_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("ReportSubCategory", "ViewParams", new String[]{"SUB_CATEGORY_ID"}, new String[]{"SUB_CATEGORY_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("ViewParams", "ViewSummary", new String[]{"VIEW_ID"}, new String[]{"VIEW_ID"}, Join.LEFT_JOIN));
        query.addSelectColumn(Column.getColumn(null, "*"));
        query.setCriteria(criteria);
        return query;
    }

    /**
     * For each category in reportCategoryList, builds a map with its name, its id and a
     * view-id-to-record-count map, keyed by the name from reportIDList. One query loads all
     * categories, subcategories, views and summaries, and the rest of the work filters that
     * DataObject in memory. It returns null when the query finds nothing, and any failure becomes
     * an internal-error DCAPIException.
     */
    public static Map getViewListForADReport(HashSet<Integer> reportCategoryList, Hashtable reportIDList) throws DCAPIException {
        LinkedHashMap categoryViewMap = null;
        // When this parameter holds anything other than "false", no counts are read and every view
        // maps to 0.
        String isCountQueryDisabled = com.adventnet.sym.webclient.reports.SYMReportUtil.getReportParamter("IsADCountQueryDisabled");
        try {
            Integer recordCount = 0;
            Integer catID;
            Criteria criteria = null;
            if (reportCategoryList != null) {
                // Limits the query to the requested categories; the loop below iterates over this
                // same set.
                criteria = new Criteria(Column.getColumn("ReportCategory", "CATEGORY_ID"), reportCategoryList.toArray(), 8);
            }
            SelectQuery query = getViewQuery(criteria);
            DataObject dataObject = SyMUtil.getPersistence().get(query);
            if (dataObject != null && !dataObject.isEmpty()) {
                categoryViewMap = new LinkedHashMap();
                for (Integer reportCategory : reportCategoryList) {
                    LinkedHashMap categoryMap = new LinkedHashMap();
                    HashMap viewCountMap = new HashMap();
                    Criteria reportCategoryCriteria = new Criteria(Column.getColumn("ReportSubCategory", "CATEGORY_ID"), reportCategory, 0);
                    // Sorting by ORDER_OF_DISPLAY makes subcategories come out in display order;
                    // the sort is repeated for each category.
                    dataObject.sortRows("ReportSubCategory", new SortColumn[] {new SortColumn(Column.getColumn("ReportSubCategory", "ORDER_OF_DISPLAY"), true)});
                    Iterator subCategoryItr = dataObject.getRows("ReportSubCategory", reportCategoryCriteria);
                    while (subCategoryItr.hasNext()) {
                        Row subCategoryRow = (Row) subCategoryItr.next();
                        catID = (Integer)subCategoryRow.get("CATEGORY_ID");
                        Integer subCatId = (Integer) subCategoryRow.get("SUB_CATEGORY_ID");
                        Criteria viewParamsCriteria = new Criteria(Column.getColumn("ViewParams", "SUB_CATEGORY_ID"), subCatId, 0);
                        Iterator viewParamsItr = dataObject.getRows("ViewParams", viewParamsCriteria);
                        while (viewParamsItr.hasNext()) {
                            Row row = (Row) viewParamsItr.next();
                            Integer viewID = (Integer) row.get("VIEW_ID");
                            if (isCountQueryDisabled == null || isCountQueryDisabled.equalsIgnoreCase("false")){
                            Criteria countCrit = new Criteria(Column.getColumn("ViewSummary", "VIEW_ID"), viewID, 0);
                            // Reads the stored count from the view's left-joined ViewSummary row.
                            recordCount = (Integer) dataObject.getValue("ViewSummary", "RECORD_COUNT", countCrit);
                                // In category 2, a user without the All_Managed_Computer role gets
                                // a count that ADReportsUtil computes for the view, in place of
                                // the stored summary.
                                if (catID == 2) {
                                    Long loginID = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
                                    boolean isUserManageAllComputer = DMUserHandler.isUserInRole(loginID, "All_Managed_Computer");
                                    if (!isUserManageAllComputer) {
                                        recordCount = new ADReportsUtil().getRecordCount(viewID);
                                    }
                                }
                            }
                            // viewCountMap is a HashMap, so the order of views in viewSummary is
                            // not kept.
                            viewCountMap.put(viewID, recordCount);
                        }
                    }
                    // Categories are added in the HashSet's iteration order, not in the order of
                    // reportIDList.
                    categoryMap.put("categoryName", reportIDList.get(reportCategory));
                    categoryMap.put("categoryID", reportCategory);
                    categoryMap.put("viewSummary", viewCountMap);
                    categoryViewMap.put(reportIDList.get(reportCategory), categoryMap);
                }
            }
        }
        catch (Exception ex) {
            logger.log(Level.SEVERE,"Exception while getting view List",ex);
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR,DCAPIErrorCodes.INTERNAL_ERROR,"dc.mdm.db.agent.location.error_msg.internal_error");
        }
        return categoryViewMap;
    }
    
    /**
     * Reads the report mail settings. The last ReportsToEmailDetails row supplies recipients,
     * subject and sender, and the first ADSchedulersettings row decides whether the mail tab is
     * shown. Recipients, sender and subject are returned only when the tab is enabled, with
     * defaults filled in for a blank sender or subject.
     */
    public static Map getADReportsMailSettings() throws DCAPIException, SQLException {
        Map adreportSettings = new HashMap();
        Connection conn= null;
        DataSet ds=null;
        try
        {
            SelectQuery query = new SelectQueryImpl(Table.getTable("ReportsToEmail"));             
  
            Column c1 =  Column.getColumn("ReportsToEmail", "VIEW_ID");
            Column c2 =  Column.getColumn("ViewParams", "TITLE");
            Column c3 =  Column.getColumn("ReportCategory", "CATEGORY_NAME");
            Column c4 =  Column.getColumn("ViewParams", "VIEW_ID");
            Column c5 =  Column.getColumn("ReportCategory", "CATEGORY_ID");
            
            ArrayList colList = new ArrayList();
            colList.add(c1);
            colList.add(c2);
            colList.add(c3);
            colList.add(c4);
            colList.add(c5);
            query.addSelectColumns(colList);
            
            Join join = new Join("ReportsToEmail", "ViewParams", new String[] { "VIEW_ID" }, new String[] { "VIEW_ID" }, 2);


            query.addJoin(join);
            query.addJoin(new Join("ViewParams","ReportSubCategory", new String[] {"SUB_CATEGORY_ID"}, new String[] {"SUB_CATEGORY_ID"}, 2));
            query.addJoin(new Join("ReportSubCategory","ReportCategory", new String[] {"CATEGORY_ID"}, new String[] {"CATEGORY_ID"}, 2));

            List viewId = new ArrayList();
            List viewname = new ArrayList();
            List categoryname = new ArrayList();

            // A raw connection and DataSet are opened here and closed in the finally block.
            RelationalAPI relapi = RelationalAPI.getInstance();
            conn = relapi.getConnection();
            ds = relapi.executeQuery(query, conn);

            // Collects the id, title and category of each view scheduled for e-mail into local
            // lists.
            while(ds.next()){
                Integer vid = (Integer)ds.getValue("VIEW_ID");
                String viewid = vid.toString();
                String title = (String)ds.getValue("TITLE");
                String categname = (String)ds.getValue("CATEGORY_NAME");          
                viewId.add(viewid);
                viewname.add(title);
                categoryname.add(categname);
            }
            
            SelectQuery emailquery = new SelectQueryImpl(Table.getTable("ReportsToEmailDetails"));
            
            Column col1 = Column.getColumn("ReportsToEmailDetails","TOADDRESSES");
            Column col2 = Column.getColumn("ReportsToEmailDetails","SUBJECT");
            Column col3 = Column.getColumn("ReportsToEmailDetails","DESCDETAIL");
            Column col4 = Column.getColumn("ReportsToEmailDetails","FROMADDRESS");
            
            ArrayList emailcolList = new ArrayList();
            
            emailcolList.add(col1);
            emailcolList.add(col2);
            emailcolList.add(col3);
            emailcolList.add(col4);
            emailquery.addSelectColumns(emailcolList);
            
            // The first DataSet is closed before the variable is reused for the second query, so
            // the finally block closes only the second one.
            ds.close();
            ds = relapi.executeQuery(emailquery, conn);             
            String eid="";
            String sub="";
            String fromadd="";
            Boolean showEmailTab=Boolean.FALSE;
            // If there are several rows, the last row's values win; with no rows, the empty
            // defaults stay.
            while(ds.next()){
                eid = (String)ds.getValue("TOADDRESSES");                     
                sub = (String)ds.getValue("SUBJECT");
                fromadd = (String)ds.getValue("FROMADDRESS");
            }
            SelectQuery enableEmailSettingQuery = new SelectQueryImpl(Table.getTable("ADSchedulersettings"));
            enableEmailSettingQuery.addSelectColumn(new Column(null, "*"));
            DataObject EmailSettingDO = SyMUtil.getPersistence().get(enableEmailSettingQuery);
            // With no settings row the mail tab stays hidden; otherwise only the first row's flag
            // is read.
            if(!EmailSettingDO.isEmpty())
            {
                showEmailTab = (Boolean) EmailSettingDO.getFirstValue("ADSchedulersettings", "IS_REPORT_EMAIL_ENABLE");
            } 
            adreportSettings.put("isShowMailTab", showEmailTab);
            if(showEmailTab){
                // A blank stored sender falls back to a fixed no-reply sender.
                if(fromadd != null && !fromadd.equals("")){
                    adreportSettings.put("fromAddress", fromadd);
                }
                else{
                    fromadd = "noreply@domainname.com";
                    adreportSettings.put("fromAddress", fromadd);
                }
                adreportSettings.put("emailList", eid);
                if(sub != null && !sub.equals("")){
                    adreportSettings.put("subject", sub);
                }
                else{
                    // A blank subject falls back to a fixed English title that is not localized.
                    adreportSettings.put("subject", "ADReports Update Summary");
                }
           }
        }
        catch(Exception e)
        {
            logger.log(Level.SEVERE,"Exception while getting view List",e);
            // This DCAPIException carries the exception's message where the others carry an I18N
            // key.
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR,DCAPIErrorCodes.INTERNAL_ERROR,e.getMessage());
        }
      finally {
          // The connection and DataSet are closed in separate try blocks, so a failure closing one
          // does not skip the other; such failures are only logged.
          try {
              conn.close();
          } catch (Exception e) {
              logger.log(Level.WARNING, "Could not Close the Connection... ", e);
          }
          try {
              ds.close();
          } catch (Exception e) {
              logger.log(Level.WARNING, "Could not close the Dataset", e);

          }

        }
        return adreportSettings;
    }
    
    /**
     * Replaces the stored mail settings with one new row. All existing ReportsToEmailDetails rows
     * are deleted and committed first, then the new row is inserted with a second update. If the
     * insert fails the table is left empty, and any exception is logged at INFO without reaching
     * the caller.
     */
    public static void saveADReportMailSettings(Map adReportSettings){
        try
        {
            Persistence per = (Persistence)BeanUtil.lookup("Persistence");
            DataObject d = per.get("ReportsToEmailDetails", (Criteria)null);
            d.deleteRows("ReportsToEmailDetails", (Criteria)null);
            per.update(d);
            
            String description = (String) adReportSettings.get("description");
            String subj = (String)adReportSettings.get("subject");
            String toaddr = (String)adReportSettings.get("emailList");
            String fromadd = (String)adReportSettings.get("fromAddress");
            // A missing description, subject or recipient list is stored as an empty string;
            // fromAddress is stored as given, even when null.
            if (description == null) {
                description = "";
            }
            if (subj == null) {
                subj = "";
            }
            if (toaddr == null) {
                toaddr = "";
            }
            
            Row r = new Row("ReportsToEmailDetails");
            r.set("TOADDRESSES", toaddr);
            r.set("SUBJECT", subj);
            r.set("DESCDETAIL", description);
            r.set("FROMADDRESS", fromadd);
            d.addRow(r);
            per.update(d);
            
        }
        catch(Exception e)
        {  
             logger.log(Level.INFO,"Exception while saving ADReport Mail settings",e);
        }
    }
}
