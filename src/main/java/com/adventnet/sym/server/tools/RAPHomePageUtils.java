/*
 * Builds the home-page data for remote-access tools: lists of favorite, recently used and
 * live-session computers, details for a single computer or for a set of AD objects, and agent
 * installation status per resource. Each list follows the same path: a query method builds a
 * SelectQuery by joining ManagedComputer to status, domain, platform, AD mapping and meeting
 * tables; an info-list method runs it on a pooled connection; a row converter turns each row into
 * a JSON object, which is wrapped under a "computerData" key and stored as a string. Favorites are
 * kept as TechFavComputers rows keyed by technician and resource ID and are read back to set an
 * "isFavourite" flag on every list. Recent-action remarks come from the feature that last acted on
 * the computer, chosen by ToolsActionStatus.FEATURE_CODE. The remaining methods hide or show
 * banner messages through MessageProvider.
 */
package com.adventnet.sym.server.tools;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.SoMUtil;
import com.adventnet.sym.server.authentication.DCCoreUserHandler;
import com.adventnet.sym.server.tools.liveconnect.LiveConnectUtil;
import com.adventnet.sym.server.util.DBUtil;
import com.adventnet.sym.webclient.chat.DCChatUtil;
import com.adventnet.sym.webclient.message.MessageProvider;
import com.me.dc.server.factory.DCApiFactoryProvider;
import com.me.dc.server.factory.DCApiFactoryProviderCore;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.EMSProductUtil;
import com.me.devicemanagement.framework.server.util.I18NUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.devicemanagement.framework.server.util.UrlReplacementUtil;
import com.me.devicemanagement.framework.server.util.Utils;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every field is static and every method reads only its arguments, the database and static
 * helpers, so instances hold no state of their own and callers can create one per use.
 */
public class RAPHomePageUtils
{
    /**
     * Used only to build the "Class::method - " prefix that each method puts at the start of its
     * log messages.
     */
    private static String sourceClass = RAPHomePageUtils.class.getSimpleName();
    private static Logger toolsLogger = Logger.getLogger("ToolsLogger");
    /**
     * Length in milliseconds of the window in which a feature's remarks are attached to a
     * computer: 300000 ms is five minutes, measured from ToolsActionStatus.LAST_UPDATED_TIME.
     */
    private static final Integer REMARKS_VALIDITY = 300000;
    /**
     * Cap shared by the favorite and recent lists and by saveFavoriteComputer, which refuses a new
     * favorite once a technician already has this many rows.
     */
    public static final Integer TAB_COMP_COUNT = 20;
    public static final Long DEFAULT_TECH_ID = 0L;
    public static final String SHOW_OVERLAY_OP = "SHOW_OVERLAY_OP";
    
    /**
     * Returns the RESOURCE_ID values of every TechFavComputers row whose TECH_ID equals loginId,
     * in the order the persistence layer yields them. With no rows it returns an empty list; if
     * the read fails it returns null, because the list is created only after the read succeeds.
     */
    public List<Long> getFavoriteComputerListForLoginId(Long loginId) {
        final String sourceMethod = "getFavoriteComputerListForLoginId";
        final String methodDetail = String.format("%s::%s - ", sourceClass, sourceMethod);
        List<Long> favCompList = null;
        try {
            final Criteria criteria = new Criteria(Column.getColumn("TechFavComputers", "TECH_ID"), loginId, QueryConstants.EQUAL);
            final DataObject favCompDO = SyMUtil.getPersistence().get("TechFavComputers", criteria);
            // Rows are taken straight from the DataObject, so there is no sorting and no removal
            // of repeats here.
            Iterator itr = favCompDO.getRows("TechFavComputers");
            favCompList = new ArrayList<>();
            while (itr.hasNext()) {
                final Row row = (Row) itr.next();
                Long resourceId = (Long) row.get("RESOURCE_ID");
                favCompList.add(resourceId);
            }
        } catch (final DataAccessException ex) {
            toolsLogger.log(Level.SEVERE, "{0}Exception while fetching favorite computers list for login ID : {1} \n{2}",
                    new Object[] { methodDetail, loginId, ex });
        }
        return favCompList;
    }
    
    /**
     * Runs the favorites query with the given offset and limit, converts the rows, and returns at
     * most TAB_COMP_COUNT entries. Each entry is a JSON string of the form {"computerData":{...}},
     * not a JSONObject. Returns null only when a JSONException escapes; errors inside the query
     * run are logged lower down and give an empty array.
     */
    public JSONArray getFavoriteComputersInfoJson(Long technicianId, Integer offset, Integer limit) {
        final String sourceMethod = "getFavoriteComputersInfoJson";
        final String methodDetail = String.format("%s::%s - ", sourceClass, sourceMethod);
        JSONArray favCompJsonFull = new JSONArray();
        try {
            final SelectQuery favCompListQuery = getFavoriteComputersListQuery(technicianId, offset, limit);
            toolsLogger.log(Level.FINE, "{0}Favorite computers list query - {1}", new Object[] { methodDetail, favCompListQuery });
            favCompJsonFull = getFavoriteComputersInfoList(favCompListQuery);
            toolsLogger.log(Level.FINE, "{0}Favorite computers list - {1}", new Object[] { methodDetail, favCompJsonFull.toString() });
            final JSONArray favCompJson = new JSONArray();
            // The cap applies after the query's own range, so both limits hold: with limit 50 and
            // 27 favorites the array has 20 entries, with 5 favorites it has 5.
            int listLength = favCompJsonFull.length();
            if (listLength > TAB_COMP_COUNT) {
                listLength = TAB_COMP_COUNT;
            }
            for (int i = 0; i < listLength; ++i) {
                favCompJson.put(favCompJsonFull.get(i));
            }
            return favCompJson;
        } catch (final JSONException ex) {
            toolsLogger.log(Level.SEVERE, methodDetail + "Exception while taking favorite computers list", ex);
            return null;
        }
    }
    
    /**
     * Builds the favorites query rooted at ManagedComputer and restricted to one technician
     * through the TechFavComputers join. The inner joins drop any computer that lacks a row in the
     * favorites, live-status, Resource, Computer or AD mapping tables; the left joins keep the
     * computer and give nulls that the row converter turns into defaults. If building fails with
     * IllegalArgumentException the query is returned in whatever state it reached, or null if the
     * SelectQueryImpl itself was not created.
     */
    private SelectQuery getFavoriteComputersListQuery(Long technicianId, Integer offset, Integer limit) {
        final String sourceMethod = "getFavoriteComputersListQuery";
        final String methodDetail = String.format("%s::%s - ", sourceClass, sourceMethod);
        SelectQuery selectQuery = null;
        try {
            selectQuery = (SelectQuery) new SelectQueryImpl(Table.getTable("ManagedComputer"));
            
            // The criteria refer to the TechFavComputers table, which only becomes part of the
            // query through the inner join added below.
            Criteria criteria = new Criteria(Column.getColumn("TechFavComputers", "TECH_ID"), technicianId, QueryConstants.EQUAL);
            selectQuery.setCriteria(criteria);
            
            Join favCompJoin = new Join("ManagedComputer", "TechFavComputers", new String[] { "RESOURCE_ID" },
                    new String[] { "RESOURCE_ID" }, Join.INNER_JOIN);
            Join liveStatusJoin = new Join("ManagedComputer", "ResourceLiveStatus", new String[] { "RESOURCE_ID" },
                    new String[] { "RESOURCE_ID" }, Join.INNER_JOIN);
            Join domainJoin = new Join("ManagedComputer", "Resource", new String[] { "RESOURCE_ID" },
                    new String[] { "RESOURCE_ID" }, Join.INNER_JOIN);
            Join platformJoin = new Join("ManagedComputer", "Computer", new String[] { "RESOURCE_ID" },
                    new String[] { "RESOURCE_ID" }, Join.INNER_JOIN);
            Join adCompMappingJoin = new Join("ManagedComputer", "ManagedCompADContainerObjMapping",
                    new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, Join.INNER_JOIN);
            // This join hangs off the mapping table rather than ManagedComputer, so the AD object
            // name is reached through ManagedCompADContainerObjMapping.ADOBJECT_ID.
            Join adCompJoin = new Join("ManagedCompADContainerObjMapping", "ContainerADObjectRel",
                    new String[] { "ADOBJECT_ID" }, new String[] { "ADOBJECT_ID" }, Join.INNER_JOIN);
            // With a left join, a computer that has several rows in one of these tables appears
            // once per row; getFavoriteComputersInfoList drops such repeats by resource ID.
            Join ipAddressJoin = new Join("ManagedComputer", "ResourceMACIP", new String[] { "RESOURCE_ID" },
                    new String[] { "RESOURCE_ID" }, Join.LEFT_JOIN);
            Join loggedOnUsersJoin = new Join("ManagedComputer", "AgentContact", new String[] { "RESOURCE_ID" },
                    new String[] { "RESOURCE_ID" }, Join.LEFT_JOIN);
            Join actionStatusJoin = new Join("ManagedComputer", "ToolsActionStatus", new String[] { "RESOURCE_ID" },
                    new String[] { "RESOURCE_ID" }, Join.LEFT_JOIN);
            Join meetingStatusJoin = new Join("ManagedComputer", "RCOnGoingMeetings", new String[] { "RESOURCE_ID" },
                    new String[] { "RESOURCE_ID" }, Join.LEFT_JOIN);
            
            selectQuery.addJoin(favCompJoin);
            selectQuery.addJoin(liveStatusJoin);
            selectQuery.addJoin(domainJoin);
            selectQuery.addJoin(platformJoin);
            selectQuery.addJoin(adCompMappingJoin);
            selectQuery.addJoin(adCompJoin);
            selectQuery.addJoin(ipAddressJoin);
            selectQuery.addJoin(loggedOnUsersJoin);
            selectQuery.addJoin(actionStatusJoin);
            selectQuery.addJoin(meetingStatusJoin);
            
            // The favorites, recent and live-session queries, as well as the single-computer
            // query, share this select list, so the row converters can read the same column names
            // from each of them.
            addSelectColumnsForHomePageComputer(selectQuery);
            
            // Rows are ordered by FULL_NAME and then by DOMAIN_NETBIOS_NAME, so two computers with
            // the same name are ordered by domain.
            SortColumn sortClientName = new SortColumn(Column.getColumn("ManagedComputer", "FULL_NAME"), true);
            SortColumn sortDomainName = new SortColumn(Column.getColumn("Resource", "DOMAIN_NETBIOS_NAME"),true);
            selectQuery.addSortColumn(sortClientName);
            selectQuery.addSortColumn(sortDomainName);
            
            // A range is set only when both offset and limit are given and limit is above zero; a
            // null or zero limit returns every favorite, and a null offset also returns every
            // favorite even if a limit is given.
            if (limit != null && offset != null && Integer.valueOf(limit) > 0) {
                selectQuery.setRange(new Range(Integer.valueOf(offset), Integer.valueOf(limit)));
            }
        } catch (final IllegalArgumentException ex) {
            toolsLogger.log(Level.SEVERE, methodDetail + "Exception while getting favorite computers list query", ex);
        }
        return selectQuery;
    }
    
    /**
     * Adds the sixteen columns the row converters read. They read values by bare column name such
     * as "RESOURCE_ID" or "STATUS", so a column added here is looked up by its name alone and not
     * by its table. The converters' "lastContactTime" comes from
     * ToolsActionStatus.LAST_UPDATED_TIME, the same column getRemarksData uses for its validity
     * window.
     */
    public void addSelectColumnsForHomePageComputer(SelectQuery selectQuery){
    	selectQuery.addSelectColumn(Column.getColumn("ManagedComputer", "FULL_NAME"));
        selectQuery.addSelectColumn(Column.getColumn("ManagedComputer", "RESOURCE_ID"));
        selectQuery.addSelectColumn(Column.getColumn("ResourceLiveStatus", "STATUS"));
        selectQuery.addSelectColumn(Column.getColumn("ManagedComputer", "MANAGED_STATUS"));
        selectQuery.addSelectColumn(Column.getColumn("Resource", "DOMAIN_NETBIOS_NAME"));
        selectQuery.addSelectColumn(Column.getColumn("Computer", "OS_NAME"));
        selectQuery.addSelectColumn(Column.getColumn("Computer", "OS_PLATFORM"));
        selectQuery.addSelectColumn(Column.getColumn("ResourceMACIP", "IP_ADDRESS"));
        selectQuery.addSelectColumn(Column.getColumn("RCOnGoingMeetings", "MEETING_STATUS"));
        selectQuery.addSelectColumn(Column.getColumn("AgentContact", "LOGGED_ON_USERS"));
        selectQuery.addSelectColumn(Column.getColumn("RCOnGoingMeetings", "LOGIN_ID"));
        selectQuery.addSelectColumn(Column.getColumn("AgentContact", "LAST_CONTACT_TIME"));
        selectQuery.addSelectColumn(Column.getColumn("ToolsActionStatus", "FEATURE_CODE"));
        selectQuery.addSelectColumn(Column.getColumn("ToolsActionStatus", "LAST_UPDATED_TIME"));
        // ADOBJECT_ID and NAME from ContainerADObjectRel feed the "adObjectID" key and the
        // computer name used in the converters' branch for rows with no RESOURCE_ID.
        selectQuery.addSelectColumn(Column.getColumn("ContainerADObjectRel", "ADOBJECT_ID"));
        selectQuery.addSelectColumn(Column.getColumn("ContainerADObjectRel", "NAME"));
    }

    
    /**
     * Runs the favorites query and turns each distinct computer into a {"computerData":{...}}
     * string with "isFavourite" set to "true". Any exception, including one from the row
     * converter, is logged and ends the loop, so the method returns the entries built so far. The
     * dataset and connection are closed in finally on every path.
     */
    private JSONArray getFavoriteComputersInfoList(SelectQuery selectQuery) {
        final String sourceMethod = "getFavoriteComputersInfoList";
        final String methodDetail = String.format("%s::%s - ", sourceClass, sourceMethod);
        Connection conn = null;
        DataSet computerDataSet = null;
        final JSONArray favCompListJsonArray = new JSONArray();
        final Set<Long> addedResIds = new HashSet<Long>();
        try {
            conn = RelationalAPI.getInstance().getConnection();
            computerDataSet = RelationalAPI.getInstance().executeQuery(selectQuery, conn);
            while (computerDataSet.next()) {
                final Long rowResId = (Long) computerDataSet.getValue("RESOURCE_ID");
                // HashSet.add returns false for an ID already seen, so only the first row of each
                // computer is kept. For example, if resource 101 has two IP address rows, the
                // second row is skipped and the first row's IP address is the one shown. Rows with
                // a null RESOURCE_ID are never skipped.
                if (rowResId != null && !addedResIds.add(rowResId)) {
                    continue;
                }
                final JSONObject compInfoJson = getHomePageComputerInfoJsonNew(computerDataSet);
                // The flag is set only on entries that carry a resource ID; every such entry here
                // came through the favorites join, so the flag is always "true".
                if (compInfoJson.has("resourceID")) {
                    compInfoJson.put("isFavourite",String.valueOf(Boolean.TRUE));
                }
                final JSONObject compData = new JSONObject();
                compData.put("computerData", compInfoJson);
                // The wrapper is serialized at once, so the array holds strings and callers must
                // parse each entry to reach the object.
                favCompListJsonArray.put(compData.toString());
            }
        } catch (Exception ex) {
            toolsLogger.log(Level.SEVERE, methodDetail + "Exception while getting favorite computer list", ex);
        } finally {
            // The dataset is closed before the connection it was read from; a SQLException in
            // either close is logged and does not change the returned array.
            try {
                if (computerDataSet != null) {
                    computerDataSet.close();
                }
                if (conn != null) {
                    conn.close();
                }
            } catch (SQLException ex2) {
                toolsLogger.log(Level.SEVERE, methodDetail + "Exception while closing computerDataSet and DB connection",
                        ex2);
            }
        }
        return favCompListJsonArray;
    }
    /**
     * Converts the current row of a computer dataset into the JSON used on the home page. It
     * expects the columns added by addSelectColumnsForHomePageComputer and throws any error to the
     * caller. It writes the same keys as getHomePageComputerInfoJsonNew, except that the
     * disconnect permission is stored under "isDisconAuthorized"; getRecentRdsComputersInfoList is
     * the caller that uses this form.
     */
    public JSONObject getHomePageComputerInfoJson(DataSet computerDataSet) throws Exception {
        final String sourceMethod = "getHomePageComputerInfoJson";
        final String methodDetail = String.format("%s::%s - ", sourceClass, sourceMethod);
        final JSONObject compInfoJson = new JSONObject();
        Long resourceId = (Long) computerDataSet.getValue("RESOURCE_ID");
        // Rows without a RESOURCE_ID take the else branch, which reports only the AD object NAME
        // and a live status of 3.
        if (resourceId != null) {
            compInfoJson.put("resourceID", (Object) String.valueOf(resourceId));
            String computerName = (String) computerDataSet.getValue("FULL_NAME");
            // A null FULL_NAME makes toUpperCase throw NullPointerException, which the list
            // builders catch and which ends their loop.
            compInfoJson.put("computerName", (Object) computerName.toUpperCase());
            String computerDomain = (String) computerDataSet.getValue("DOMAIN_NETBIOS_NAME");
            compInfoJson.put("domainName", (Object) computerDomain);
            Integer liveStatus = (Integer) computerDataSet.getValue("STATUS");
            // Unboxing MANAGED_STATUS requires it to be non-null. When it is 62 the row's STATUS
            // is replaced by 3, the same value the else branch reports: STATUS 1 with
            // MANAGED_STATUS 62 gives "liveStatus":"3".
            if (((Integer) computerDataSet.getValue("MANAGED_STATUS")) == 62) {
                liveStatus = 3;
            }
            // String.valueOf on a null Integer gives the text "null", so a missing status is sent
            // as that string rather than left out.
            compInfoJson.put("liveStatus", (Object) String.valueOf(liveStatus));
            
            String osName = (String) computerDataSet.getValue("OS_NAME");
            // System-manager availability is false when the OS name contains "Windows XP"
            // anywhere, e.g. "Microsoft Windows XP Professional", and true for any other name or
            // when OS_NAME is null. It is stored as a JSON boolean, unlike the string flags
            // elsewhere in the object.
            List<String> sysMgrNotSupportOSList = Arrays.asList("Windows XP");
            final boolean isSysMgrAvail = osName == null || !sysMgrNotSupportOSList.stream().anyMatch(osName::contains);
            compInfoJson.put("isSysMgrAvail", isSysMgrAvail);

            Integer osPlatform = (Integer) computerDataSet.getValue("OS_PLATFORM");
            // osPlatform and ipAddress are only added when present, so the front end must handle
            // these keys being absent.
            if (osPlatform != null) {
                compInfoJson.put("osPlatform", (Object) String.valueOf(osPlatform));
            }
            String ipAddress = (String) computerDataSet.getValue("IP_ADDRESS");
            if (ipAddress != null) {
                compInfoJson.put("ipAddress", (Object) ipAddress);
            }
            // 7 is used when the RCOnGoingMeetings left join found no row, so every computer has a
            // meetingStatus; 1 is the value that turns on the session fields below.
            int meetingStatus = 7;
            Integer meetingStatusDb = (Integer) computerDataSet.getValue("MEETING_STATUS");
            if (meetingStatusDb != null) {
                meetingStatus = meetingStatusDb;
            }
            compInfoJson.put("meetingStatus", (Object) String.valueOf(meetingStatus));
            
            String loggedOnUsers = (String) computerDataSet.getValue("LOGGED_ON_USERS");
            if (loggedOnUsers == null) {
                loggedOnUsers = "--";
            }
            compInfoJson.put("loggedOnUsers", (Object) loggedOnUsers);
            String lastContactTime;
            // Only a positive timestamp is formatted through Utils.getEventTime; null or 0 becomes
            // "--".
            final Long contactTimeInMillis = (Long) computerDataSet.getValue("LAST_UPDATED_TIME");
            if (contactTimeInMillis != null && contactTimeInMillis > 0L) {
                lastContactTime = Utils.getEventTime(contactTimeInMillis);
            } else {
                lastContactTime = "--";
            }
            compInfoJson.put("lastContactTime", (Object) lastContactTime);
           
            // The session fields are added only when meetingStatus is 1, the same value
            // getLiveSessionComputersListQuery filters on, so for any other status the keys
            // isSameUser, the disconnect flag and isViewerAlive are absent.
            if (meetingStatus == 1) {
            
                boolean isSameUser = false;
                Long userId = SyMUtil.getInstance().getLoggedInUserID();
                Long sessionUserId = (Long)computerDataSet.getValue("LOGIN_ID");
                // The session is the caller's own when the logged-in user ID equals the meeting's
                // LOGIN_ID; if either is null the answer stays false.
                if(userId != null && sessionUserId != null && Objects.equals(userId, sessionUserId)){
                    isSameUser = true;
                }
                compInfoJson.put("isSameUser",String.valueOf(isSameUser));
                
                boolean isDisconnAuthorized = true;
                String loginUserName = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginName();
                String loginUserRole = DMUserHandler.getRoleForUser(loginUserName);
                
                toolsLogger.log(Level.INFO, "{0}LoginUserName - {1}, LoginUserRole - {2}", new Object[] { methodDetail, loginUserName, loginUserRole });
                // Disconnect is denied only when all three hold: the logged-in user's role is not
                // "Administrator", the session belongs to someone else, and that owner's role is
                // "Administrator". An administrator viewer, the session's own owner, or a
                // non-administrator facing a non-administrator owner all get true.
                if(!loginUserRole.equals("Administrator") && !isSameUser){
                    // Here the owner's role is found by mapping the meeting's user ID to a login
                    // ID through DCCoreUserHandler; getHomePageResourceInfoMap and
                    // getResourceDetailsInfoList instead look up a user name through RDSUtil.
                    Long sessionLoginID = DCCoreUserHandler.getLoginIDForUserID(sessionUserId);
                    String sessionUserRole = DMUserHandler.getRoleForUser(sessionLoginID);
                    if(sessionUserRole.equals("Administrator")){
                        isDisconnAuthorized = false;
                    }
                }
                
                compInfoJson.put("isDisconAuthorized", String.valueOf(isDisconnAuthorized));
                // Whether a viewer is still running for this resource is asked of the remote
                // access API with the current login name, and stored as "true" or "false".
                boolean isViewerAlive = DCApiFactoryProvider.getDCRemoteAccessAPI().isViewerAliveForResID(resourceId,loginUserName);
                compInfoJson.put("isViewerAlive", String.valueOf(isViewerAlive));
            }
        } else {
            String computerName = (String) computerDataSet.getValue("NAME");
            compInfoJson.put("computerName", (Object) computerName);
            compInfoJson.put("liveStatus", (Object) String.valueOf(3));
        }
        // adObjectID is written for both branches; a null ADOBJECT_ID becomes the string "null".
        Long adObjectId = (Long) computerDataSet.getValue("ADOBJECT_ID");
        compInfoJson.put("adObjectID", (Object) String.valueOf(adObjectId));
        return compInfoJson;
    }
    /**
     * Same conversion as getHomePageComputerInfoJson, with the disconnect permission stored under
     * "isDisconnAuthorized"; the favorites, recent and live-session list builders use this form.
     * Its log prefix reuses the name "getHomePageComputerInfoJson", so log lines from the two
     * methods carry the same prefix.
     */
    public JSONObject getHomePageComputerInfoJsonNew(DataSet computerDataSet) throws Exception {
        final String sourceMethod = "getHomePageComputerInfoJson";
        final String methodDetail = String.format("%s::%s - ", sourceClass, sourceMethod);
        final JSONObject compInfoJson = new JSONObject();
        Long resourceId = (Long) computerDataSet.getValue("RESOURCE_ID");
        if (resourceId != null) {
            compInfoJson.put("resourceID", (Object) String.valueOf(resourceId));
            String computerName = (String) computerDataSet.getValue("FULL_NAME");
            compInfoJson.put("computerName", (Object) computerName.toUpperCase());
            String computerDomain = (String) computerDataSet.getValue("DOMAIN_NETBIOS_NAME");
            compInfoJson.put("domainName", (Object) computerDomain);
            Integer liveStatus = (Integer) computerDataSet.getValue("STATUS");
            // As in the other converter, MANAGED_STATUS 62 forces "liveStatus" to "3" whatever the
            // row's STATUS is, and a null MANAGED_STATUS throws on unboxing.
            if (((Integer) computerDataSet.getValue("MANAGED_STATUS")) == 62) {
                liveStatus = 3;
            }
            compInfoJson.put("liveStatus", (Object) String.valueOf(liveStatus));
            
            String osName = (String) computerDataSet.getValue("OS_NAME");
            List<String> sysMgrNotSupportOSList = Arrays.asList("Windows XP");
            // XP check: any OS name containing "Windows XP" gives false, a null name gives true.
            final boolean isSysMgrAvail = osName == null || !sysMgrNotSupportOSList.stream().anyMatch(osName::contains);
            compInfoJson.put("isSysMgrAvail", isSysMgrAvail);

            Integer osPlatform = (Integer) computerDataSet.getValue("OS_PLATFORM");
            if (osPlatform != null) {
                compInfoJson.put("osPlatform", (Object) String.valueOf(osPlatform));
            }
            String ipAddress = (String) computerDataSet.getValue("IP_ADDRESS");
            if (ipAddress != null) {
                compInfoJson.put("ipAddress", (Object) ipAddress);
            }
            // Default meeting status 7 stands in when there is no meeting row; only 1 adds the
            // session keys below.
            int meetingStatus = 7;
            Integer meetingStatusDb = (Integer) computerDataSet.getValue("MEETING_STATUS");
            if (meetingStatusDb != null) {
                meetingStatus = meetingStatusDb;
            }
            compInfoJson.put("meetingStatus", (Object) String.valueOf(meetingStatus));
            
            String loggedOnUsers = (String) computerDataSet.getValue("LOGGED_ON_USERS");
            if (loggedOnUsers == null) {
                loggedOnUsers = "--";
            }
            compInfoJson.put("loggedOnUsers", (Object) loggedOnUsers);
            String lastContactTime;
            final Long contactTimeInMillis = (Long) computerDataSet.getValue("LAST_UPDATED_TIME");
            // Zero and negative timestamps are treated like null and shown as "--".
            if (contactTimeInMillis != null && contactTimeInMillis > 0L) {
                lastContactTime = Utils.getEventTime(contactTimeInMillis);
            } else {
                lastContactTime = "--";
            }
            compInfoJson.put("lastContactTime", (Object) lastContactTime);
           
            if (meetingStatus == 1) {
            
                boolean isSameUser = false;
                Long userId = SyMUtil.getInstance().getLoggedInUserID();
                Long sessionUserId = (Long)computerDataSet.getValue("LOGIN_ID");
                if(userId != null && sessionUserId != null && Objects.equals(userId, sessionUserId)){
                    isSameUser = true;
                }
                compInfoJson.put("isSameUser",String.valueOf(isSameUser));
                
                boolean isDisconnAuthorized = true;
                String loginUserName = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginName();
                String loginUserRole = DMUserHandler.getRoleForUser(loginUserName);
                
                toolsLogger.log(Level.INFO, "{0}LoginUserName - {1}, LoginUserRole - {2}", new Object[] { methodDetail, loginUserName, loginUserRole });
                // The owner's role is looked up only when the caller is neither an administrator
                // nor the session owner, so the extra lookups happen only in that case.
                if(!loginUserRole.equals("Administrator") && !isSameUser){
                    Long sessionLoginID = DCCoreUserHandler.getLoginIDForUserID(sessionUserId);
                    String sessionUserRole = DMUserHandler.getRoleForUser(sessionLoginID);
                    if(sessionUserRole.equals("Administrator")){
                        isDisconnAuthorized = false;
                    }
                }
                
                // Key spelled "isDisconnAuthorized" here; readers of lists built by this converter
                // must use this spelling.
                compInfoJson.put("isDisconnAuthorized", String.valueOf(isDisconnAuthorized));
                boolean isViewerAlive = DCApiFactoryProvider.getDCRemoteAccessAPI().isViewerAliveForResID(resourceId,loginUserName);
                compInfoJson.put("isViewerAlive", String.valueOf(isViewerAlive));
            }
        } else {
            // Rows without a resource ID carry only the AD object name, live status "3" and
            // adObjectID.
            String computerName = (String) computerDataSet.getValue("NAME");
            compInfoJson.put("computerName", (Object) computerName);
            compInfoJson.put("liveStatus", (Object) String.valueOf(3));
        }
        Long adObjectId = (Long) computerDataSet.getValue("ADOBJECT_ID");
        compInfoJson.put("adObjectID", (Object) String.valueOf(adObjectId));
        return compInfoJson;
    }
    /**
     * Adds resourceId to the technician's favorites. Returns false when either ID is null or when
     * the technician already has TAB_COMP_COUNT favorites, and true when the row is added or was
     * already there. Because the cap is checked first, re-saving an existing favorite returns
     * false once the cap is reached: with 20 favorites including resource 5, saving 5 again gives
     * false. Persistence errors from the insert are thrown to the caller.
     */
    public boolean saveFavoriteComputer(Long technicianId, Long resourceId) throws DataAccessException {
        final String sourceMethod = "saveFavoriteComputer";
        final String methodDetail = String.format("%s::%s - ", sourceClass, sourceMethod);
        boolean isFavAdded = false;
        if (technicianId == null || resourceId == null) {
            return false;
        }
        final DataObject favCompDO = getFavoriteComputersDO(technicianId);
        // Counts every favorite row loaded for this technician.
        int favCompCount = favCompDO.size("TechFavComputers");
        if (favCompCount < TAB_COMP_COUNT) {
            final Criteria resCri = new Criteria(Column.getColumn("TechFavComputers", "RESOURCE_ID"), resourceId, QueryConstants.EQUAL);
            // getRow with criteria searches the rows already loaded into favCompDO, so no second
            // database read is made to detect a repeat.
            Row favCompRow = favCompDO.getRow("TechFavComputers", resCri);
            if (favCompRow == null) {
                favCompRow = new Row("TechFavComputers");
                favCompRow.set("TECH_ID", technicianId);
                favCompRow.set("RESOURCE_ID", resourceId);
                // A fresh DataObject holds only the new row, so add inserts exactly that one row
                // and leaves the loaded rows untouched.
                final DataObject newFavDO = SyMUtil.getPersistence().constructDataObject();
                newFavDO.addRow(favCompRow);
                SyMUtil.getPersistence().add(newFavDO);
                toolsLogger.log(Level.INFO,
                        "{0}Computer with ResourceId - {1} is added as a favorite for technician ID - {2}", new Object[] { methodDetail,
                                resourceId, technicianId });
            }
            // Reached for both a new and an existing favorite, so the result tells the caller the
            // computer is a favorite, not that a row was written.
            isFavAdded = true;
        }
        return isFavAdded;
    }
    
    /**
     * Deletes the favorite row for this technician and resource. Returns false for null IDs, when
     * the lookup fails or when no such row exists, and true after the deletion is saved. Errors
     * from the update are thrown.
     */
    public Boolean removeFavoriteComputer(Long technicianId, Long resourceId) throws DataAccessException {
        final String sourceMethod = "removeFavoriteComputer";
        final String methodDetail = String.format("%s::%s - ", sourceClass, sourceMethod);
        Boolean isRemoved = false;
        if (technicianId == null || resourceId == null) {
            return isRemoved;
        }
        final DataObject favCompDO = getFavoriteComputerDO(technicianId, resourceId);
        if (favCompDO != null && !favCompDO.isEmpty()) {
            // Only the first matching row is deleted; the technician and resource pair is expected
            // to select at most one row.
            Row favCompRow = favCompDO.getRow("TechFavComputers");
            if (favCompRow != null) {
                // deleteRow only marks the row in the DataObject; the following update call is
                // what deletes it in the database.
                favCompDO.deleteRow(favCompRow);
                SyMUtil.getPersistence().update(favCompDO);
                isRemoved = true;
                toolsLogger.log(Level.INFO,
                        "{0}Computer with Resource ID - {1} is removed from favorites for technician ID - {2}",
                        new Object[] { methodDetail, resourceId, technicianId });
            }
        }
        return isRemoved;
    }
    
    /**
     * Loads every favorite row of one technician; returns null if the read fails, an empty
     * DataObject if there are none.
     */
    private DataObject getFavoriteComputersDO(Long technicianId) {
        final String sourceMethod = "getFavoriteComputerDO";
        final String methodDetail = String.format("%s::%s - ", sourceClass, sourceMethod);
        DataObject favComputerDO = null;
        try {
            final Criteria criteria = new Criteria(Column.getColumn("TechFavComputers", "TECH_ID"), technicianId, QueryConstants.EQUAL);
            favComputerDO = SyMUtil.getPersistence().get("TechFavComputers", criteria);
        } catch (final DataAccessException ex) {
            toolsLogger.log(Level.SEVERE, methodDetail + "Exception while fetching favorite computers DO", ex);
        }
        return favComputerDO;
    }
    
    /**
     * Loads the favorite rows matching both technician and resource; returns null if the read
     * fails.
     */
    private DataObject getFavoriteComputerDO(Long technicianId, Long resourceId) {
        final String sourceMethod = "getFavoriteComputerDO";
        final String methodDetail = String.format("%s::%s - ", sourceClass, sourceMethod);
        DataObject favComputerDO = null;
        try {
            Criteria criteria = new Criteria(Column.getColumn("TechFavComputers", "TECH_ID"), technicianId, QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(Column.getColumn("TechFavComputers", "RESOURCE_ID"), resourceId, QueryConstants.EQUAL));
            favComputerDO = SyMUtil.getPersistence().get("TechFavComputers", criteria);
        } catch (final DataAccessException ex) {
            toolsLogger.log(Level.SEVERE, methodDetail + "Exception while saving favorite computer", ex);
        }
        return favComputerDO;
    }
    
    /**
     * Returns the detail JSON for one computer. An empty object means no row matched the resource
     * ID; null means an exception was raised while building or running the query.
     */
    public JSONObject getHomePageResourceInfo(Long resourceId) {
        final String sourceMethod = "getHomePageResourceInfo";
        final String methodDetail = String.format("%s::%s - ", sourceClass, sourceMethod);
        JSONObject resourceInfoMap = null;
        try {
            final SelectQuery resourceInfoQuery = getHomePageResourceInfoQuery(resourceId);
            toolsLogger.log(Level.FINE, "{0}Homepage resource list query - {1}",
                    new Object[] { methodDetail, resourceInfoQuery });
            resourceInfoMap = getHomePageResourceInfoMap(resourceInfoQuery);
        } catch (final Exception ex) {
            toolsLogger.log(Level.SEVERE, methodDetail
                    + "Exception while getting homepage resource info", ex);
            resourceInfoMap = null;
        }
        return resourceInfoMap;
    }
    
    /**
     * Builds the single-computer query: the same joins as the list queries without the favorites
     * join, plus left joins to inventory tables for model, manufacturer and memory, and the MAC
     * address. Any exception is logged and the query is returned as far as it was built.
     */
    private SelectQuery getHomePageResourceInfoQuery(final Long resourceId) {
        final String sourceMethod = "getHomePageResourceInfoQuery";
        final String methodDetail = String.format("%s::%s - ", sourceClass, sourceMethod);
        SelectQuery selectQuery = null;
        try {
            selectQuery = (SelectQuery)new SelectQueryImpl(Table.getTable("ManagedComputer"));
            
            Criteria criteria = new Criteria(Column.getColumn("ManagedComputer", "RESOURCE_ID"), resourceId, QueryConstants.EQUAL);
            Join liveStatusJoin = new Join("ManagedComputer", "ResourceLiveStatus", new String[] {"RESOURCE_ID"},
                    new String[] { "RESOURCE_ID" }, Join.INNER_JOIN);
            Join domainJoin = new Join("ManagedComputer", "Resource", new String[] { "RESOURCE_ID" },
                    new String[] { "RESOURCE_ID" }, Join.INNER_JOIN);
            Join platformJoin = new Join("ManagedComputer", "Computer", new String[] { "RESOURCE_ID" },
                    new String[] { "RESOURCE_ID" }, Join.INNER_JOIN);
            Join adCompMappingJoin = new Join("ManagedComputer", "ManagedCompADContainerObjMapping",
                    new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, Join.INNER_JOIN);
            Join adCompJoin = new Join("ManagedCompADContainerObjMapping", "ContainerADObjectRel",
                    new String[] { "ADOBJECT_ID" }, new String[] { "ADOBJECT_ID" }, Join.INNER_JOIN);
            Join ipAddressJoin = new Join("ManagedComputer", "ResourceMACIP", new String[] { "RESOURCE_ID" },
                    new String[] { "RESOURCE_ID" }, Join.LEFT_JOIN);
            Join loggedOnUsersJoin = new Join("ManagedComputer", "AgentContact", new String[] { "RESOURCE_ID" },
                    new String[] { "RESOURCE_ID" }, Join.LEFT_JOIN);
            Join actionStatusJoin = new Join("ManagedComputer", "ToolsActionStatus", new String[] { "RESOURCE_ID" },
                    new String[] { "RESOURCE_ID" }, Join.LEFT_JOIN);
            Join meetingStatusJoin = new Join("ManagedComputer", "RCOnGoingMeetings", new String[] { "RESOURCE_ID" },
                    new String[] { "RESOURCE_ID" }, Join.LEFT_JOIN);
            // InvComputer is matched on COMPUTER_ID against the resource ID, and InvManufacturer
            // is reached through InvComputer; a computer without inventory rows still appears,
            // with null model, manufacturer and memory.
            Join invCompJoin = new Join("ManagedComputer", "InvComputer", new String[] { "RESOURCE_ID" },
                    new String[] { "COMPUTER_ID" }, Join.LEFT_JOIN);
            Join invManufacturerJoin = new Join("InvComputer", "InvManufacturer", new String[] { "MANUFACTURER_ID" },
                    new String[] { "MANUFACTURER_ID" }, Join.LEFT_JOIN);
            selectQuery.addJoin(liveStatusJoin);
            selectQuery.addJoin(domainJoin);
            selectQuery.addJoin(platformJoin);
            selectQuery.addJoin(adCompMappingJoin);
            selectQuery.addJoin(adCompJoin);
            selectQuery.addJoin(ipAddressJoin);
            selectQuery.addJoin(loggedOnUsersJoin);
            selectQuery.addJoin(actionStatusJoin);
            selectQuery.addJoin(meetingStatusJoin);
            selectQuery.addJoin(invCompJoin);
            selectQuery.addJoin(invManufacturerJoin);
            addSelectColumnsForHomePageComputer(selectQuery);
            selectQuery.addSelectColumn(Column.getColumn("Computer", "OS_NAME"));
            selectQuery.addSelectColumn(Column.getColumn("InvComputer", "MODEL"));
            selectQuery.addSelectColumn(Column.getColumn("InvManufacturer", "MANUFACTURER_NAME"));
            selectQuery.addSelectColumn(Column.getColumn("InvComputer", "TOTAL_RAM_MEMORY_MB"));
            selectQuery.addSelectColumn(Column.getColumn("ResourceMACIP", "MAC_ADDRESS"));
            // The criteria limit the query to one ManagedComputer.RESOURCE_ID, but one-to-many
            // left joins can still return several rows for it.
            selectQuery.setCriteria(criteria);
        }
        catch (Exception ex) {
            toolsLogger.log(Level.SEVERE, methodDetail
                    + "Exception while getting homepage resource info query", ex);
        }
        return selectQuery;
    }
    
    /**
     * Reads only the first row of the result into a JSON object; if the joins return several rows,
     * the first one the database returns is the one shown. Unlike the row converters it does not
     * apply the MANAGED_STATUS override and does not set isSysMgrAvail. It adds hardware details
     * and platformName. Any exception is logged and the object built so far is returned; the
     * dataset and connection are closed in finally.
     */
    private JSONObject getHomePageResourceInfoMap(SelectQuery selectQuery) {
        final String sourceMethod = "getHomePageResourceInfoMap";
        final String methodDetail = String.format("%s::%s - ", sourceClass, sourceMethod);
        Connection conn = null;
        DataSet resourceDataSet = null;
        JSONObject resourceInfoMap = new JSONObject();
        try {
            conn = RelationalAPI.getInstance().getConnection();
            resourceDataSet = RelationalAPI.getInstance().executeQuery(selectQuery, conn);
            if (resourceDataSet.next()) {
                Long resourceId = (Long) resourceDataSet.getValue("RESOURCE_ID");
                if (resourceId != null) {
                    resourceInfoMap.put("resourceID", (Object) String.valueOf(resourceId));
                    String resourceName = (String) resourceDataSet.getValue("FULL_NAME");
                    // A null FULL_NAME throws here, which the catch below turns into a partial
                    // object.
                    resourceInfoMap.put("computerName", (Object) resourceName.toUpperCase());
                    String domainName = (String) resourceDataSet.getValue("DOMAIN_NETBIOS_NAME");
                    resourceInfoMap.put("domainName", (Object) domainName);
                    Integer liveStatus = (Integer) resourceDataSet.getValue("STATUS");
                    resourceInfoMap.put("liveStatus", (Object) String.valueOf(liveStatus));
                    Integer platformId = (Integer) resourceDataSet.getValue("OS_PLATFORM");
                    // osPlatform is always put, so a null platform is sent as the string "null".
                    resourceInfoMap.put("osPlatform", (Object) String.valueOf(platformId));
                    String ipAddress = (String) resourceDataSet.getValue("IP_ADDRESS");
                    // org.json's put with a null value removes the key, so a computer without an
                    // IP address has no "ipAddress" key.
                    resourceInfoMap.put("ipAddress", (Object) ipAddress);
                    int meetingStatus = 7;
                    Integer meetingStatusDb = (Integer) resourceDataSet.getValue("MEETING_STATUS");
                    if (meetingStatusDb != null) {
                        meetingStatus = meetingStatusDb;
                    }
                    resourceInfoMap.put("meetingStatus", (Object) String.valueOf(meetingStatus));
                    String loggedOnUsers = (String) resourceDataSet.getValue("LOGGED_ON_USERS");
                    if (loggedOnUsers == null) {
                        loggedOnUsers = "--";
                    }
                    resourceInfoMap.put("loggedOnUsers", (Object) loggedOnUsers);
                    
                    String deviceManufacturer = (String) resourceDataSet.getValue("MANUFACTURER_NAME");
                    if (deviceManufacturer == null) {
                        deviceManufacturer = "--";
                    }
                    resourceInfoMap.put("deviceManufacturer", (Object) deviceManufacturer);
                    String deviceModel = (String) resourceDataSet.getValue("MODEL");
                    if (deviceModel == null) {
                        deviceModel = "--";
                    }
                    resourceInfoMap.put("deviceModel", (Object) deviceModel);
                    String processorName = "--";
                    
                    // The processor name is the HW_NAME of the first entry returned by the
                    // inventory API; null or empty results keep "--".
                    List processorList = DCApiFactoryProviderCore.getInventoryAPI().getProcessorInfo(resourceId);
                    if(processorList != null && !processorList.isEmpty()){
                        Hashtable processorHash = (Hashtable) processorList.get(0);
                        processorName = (String) processorHash.get("HW_NAME");
                    }
                    resourceInfoMap.put("processorName", (Object) processorName);
                    
                    String totalMemory = "--";
                    Integer ramInMb = (Integer) resourceDataSet.getValue("TOTAL_RAM_MEMORY_MB");
                    if(ramInMb != null){
                        // The amount is followed by a localized unit text: ramInMb 8192 gives
                        // "8192 " followed by the message for key dc.common.MB_OF_RAM.
                        totalMemory = String.format("%d %s", ramInMb,I18N.getMsg("dc.common.MB_OF_RAM"));
                    }
                    resourceInfoMap.put("totalMemory", (Object) totalMemory);
                    String macAddress = (String) resourceDataSet.getValue("MAC_ADDRESS");
                    // As with ipAddress, a null MAC address leaves the key out.
                    resourceInfoMap.put("macAddress", (Object) macAddress);
                    
                    if (meetingStatus == 1) {
                        
                        boolean isSameUser = false;
                        Long userId = SyMUtil.getInstance().getLoggedInUserID();
                        Long sessionUserId = (Long)resourceDataSet.getValue("LOGIN_ID");
                        if(userId != null && sessionUserId != null && Objects.equals(userId, sessionUserId)){
                            isSameUser = true;
                        }
                        resourceInfoMap.put("isSameUser",String.valueOf(isSameUser));

                        boolean isDisconnAuthorized = true;
                        String loginUserName = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginName();
                        String loginUserRole = DMUserHandler.getRoleForUser(loginUserName);
                        toolsLogger.log(Level.INFO, "{0}LoginUserName - {1}, LoginUserRole - {2}", new Object[] { methodDetail, loginUserName, loginUserRole });
                        
                        // The same disconnect rule as the converters, but the session owner's role
                        // is found by user name from RDSUtil, and the result is stored under
                        // "isDisConAuth".
                        if(!loginUserRole.equals("Administrator") && !isSameUser){
                            String sessionUserName  = RDSUtil.getInstance().getUserName(sessionUserId);
                            String sessionUserRole = DMUserHandler.getRoleForUser(sessionUserName);
                            if(sessionUserRole.equals("Administrator")){
                                isDisconnAuthorized = false;
                            }
                        }
                        
                        resourceInfoMap.put("isDisConAuth",String.valueOf(isDisconnAuthorized));
                        boolean isViewerAlive = DCApiFactoryProvider.getDCRemoteAccessAPI().isViewerAliveForResID(resourceId,loginUserName);
                        resourceInfoMap.put("isViewerAlive", String.valueOf(isViewerAlive));
                    }
                    // platformName is added only for rows with a resource ID.
                    String platformName = (String)resourceDataSet.getValue("OS_NAME");
                    resourceInfoMap.put("platformName", platformName);
                }
                else {
                    // Rows without a resource ID get only the AD object name, live status "3" and
                    // adObjectID.
                    String computerName = (String) resourceDataSet.getValue("NAME");
                    resourceInfoMap.put("computerName", (Object) computerName);
                    resourceInfoMap.put("liveStatus", (Object) String.valueOf(3));
                }
                Long adObjectId = (Long) resourceDataSet.getValue("ADOBJECT_ID");
                resourceInfoMap.put("adObjectID", (Object) String.valueOf(adObjectId));
            }
        }
        catch (Exception ex) {
            toolsLogger.log(Level.SEVERE, methodDetail
                    + "Exception while getting homepage resource info json", ex);
        }
        finally {
            try {
                if (resourceDataSet != null) {
                    resourceDataSet.close();
                }
                if (conn != null) {
                    conn.close();
                }
            }
            catch (SQLException ex2) {
                toolsLogger.log(Level.SEVERE, methodDetail
                        + "Exception while closing DB connection", ex2);
            }
        }
        return resourceInfoMap;
    }
    
    /**
     * Returns up to TAB_COMP_COUNT entries for computers that have a ToolsActionStatus row, each
     * as a {"computerData":{...}} string with favorite flag and any current remarks. A technician
     * who manages all computers sees every such computer; anyone else sees only computers mapped
     * to them. Returns null only on JSONException.
     */
    public JSONArray getRecentRdsComputersJson(final Long technicianId, Integer offset, Integer limit) {
        final String sourceMethod = "getRecentRdsComputersJson";
        final String methodDetail = String.format("%s::%s - ", sourceClass, sourceMethod);
        try {
            // The technician ID is used as a login ID both for this scope check and for the
            // UserResourceMapping.LOGIN_ID criteria in the query.
            boolean isAllComputerManagerUser = DMUserHandler.isUserManagingAllComputers(technicianId);
            final SelectQuery recentCompListQuery = getRecentComputersListQuery(isAllComputerManagerUser,technicianId, offset, limit);
            toolsLogger.log(Level.FINE, "{0}Recent RDS computers list query - {1}", new Object[] { methodDetail, recentCompListQuery });
            // Favorites are loaded once here so each row's flag is a list lookup instead of a
            // database read.
            final List<Long> favCompList = getFavoriteComputerListForLoginId(technicianId);
            final List<Object> recentCompList = getRecentComputersInfoList(recentCompListQuery, favCompList);
            toolsLogger.log(Level.FINE, "{0}Recent RDS computers list - {1}",
                    new Object[] { methodDetail, recentCompList.toString() });
            final JSONArray recentCompJson = new JSONArray();
            // The cap applies after the query's range, so at most 20 entries are returned whatever
            // limit is passed.
            int listLength = recentCompList.size();
            if (listLength > TAB_COMP_COUNT) {
                listLength = TAB_COMP_COUNT;
            }
            for (int i = 0; i < listLength; ++i) {
                recentCompJson.put(recentCompList.get(i));
            }
            return recentCompJson;
        } catch (final JSONException ex) {
            toolsLogger.log(Level.SEVERE, methodDetail
                    + "Exception while fetching recently connected computer list", ex);
            return null;
        }
    }
    
    /**
     * Builds the recent-computers query rooted at ToolsActionStatus, so only computers with a
     * tools action row appear, ordered by that row's LAST_UPDATED_TIME. When the technician does
     * not manage all computers, an inner join to UserResourceMapping with LOGIN_ID equal to
     * technicianId restricts the rows; otherwise no criteria are set. ToolsActionStatus is the
     * base table here, so it is not joined again as in the other list queries.
     */
    private SelectQuery getRecentComputersListQuery(boolean isAllComputerManagerUser, Long technicianId, Integer offset, Integer limit) {
        final String sourceMethod = "getRecentComputersListQuery";
        final String methodDetail = String.format("%s::%s - ", sourceClass, sourceMethod);
        SelectQuery selectQuery = null;
        try {
            selectQuery = (SelectQuery)new SelectQueryImpl(Table.getTable("ToolsActionStatus"));
            Join recentCompJoin = new Join("ToolsActionStatus", "ManagedComputer", new String[] { "RESOURCE_ID" },
                    new String[] { "RESOURCE_ID" }, Join.INNER_JOIN);
            Join liveStatusJoin = new Join("ManagedComputer", "ResourceLiveStatus", new String[] { "RESOURCE_ID" },
                    new String[] { "RESOURCE_ID" }, Join.INNER_JOIN);
            Join domainJoin = new Join("ManagedComputer", "Resource", new String[] { "RESOURCE_ID" },
                    new String[] { "RESOURCE_ID" }, Join.INNER_JOIN);
            Join platformJoin = new Join("ManagedComputer", "Computer", new String[] { "RESOURCE_ID" },
                    new String[] { "RESOURCE_ID" }, Join.INNER_JOIN);
            Join adCompMappingJoin = new Join("ManagedComputer", "ManagedCompADContainerObjMapping",
                    new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, Join.INNER_JOIN);
            Join adCompJoin = new Join("ManagedCompADContainerObjMapping", "ContainerADObjectRel",
                    new String[] { "ADOBJECT_ID" }, new String[] { "ADOBJECT_ID" }, Join.INNER_JOIN);
            Join ipAddressJoin = new Join("ManagedComputer", "ResourceMACIP", new String[] { "RESOURCE_ID" },
                    new String[] { "RESOURCE_ID" }, Join.LEFT_JOIN);
            Join loggedOnUsersJoin = new Join("ManagedComputer", "AgentContact", new String[] { "RESOURCE_ID" },
                    new String[] { "RESOURCE_ID" }, Join.LEFT_JOIN);
            Join meetingStatusJoin = new Join("ManagedComputer", "RCOnGoingMeetings", new String[] { "RESOURCE_ID" },
                    new String[] { "RESOURCE_ID" }, Join.LEFT_JOIN);

            selectQuery.addJoin(recentCompJoin);
            selectQuery.addJoin(liveStatusJoin);
            selectQuery.addJoin(domainJoin);
            selectQuery.addJoin(platformJoin);
            selectQuery.addJoin(adCompMappingJoin);
            selectQuery.addJoin(adCompJoin);
            selectQuery.addJoin(ipAddressJoin);
            selectQuery.addJoin(loggedOnUsersJoin);
            selectQuery.addJoin(meetingStatusJoin);
            
            if(!isAllComputerManagerUser){
                Join resourceIdJoin = new Join("ManagedComputer", "UserResourceMapping", new String[] { "RESOURCE_ID" },
                        new String[] { "RESOURCE_ID" }, Join.INNER_JOIN);
                selectQuery.addJoin(resourceIdJoin);
                
                // This is the only criteria in the query, so it is set rather than combined.
                Criteria cri = new Criteria(Column.getColumn("UserResourceMapping", "LOGIN_ID"), technicianId, QueryConstants.EQUAL);
                selectQuery.setCriteria(cri);
            }
            
            addSelectColumnsForHomePageComputer(selectQuery);
            // The flag is false, the opposite setting from the name sort in the favorites query.
            SortColumn sortUpdatedTime = new SortColumn(Column.getColumn("ToolsActionStatus", "LAST_UPDATED_TIME"), false);
            selectQuery.addSortColumn(sortUpdatedTime);
            // Same range rule as the favorites query: a range is set only when both values are
            // given and limit is above zero.
            if (limit != null && offset != null && Integer.valueOf(limit) > 0) {
                selectQuery.setRange(new Range(Integer.valueOf(offset), Integer.valueOf(limit)));
            }
        } catch (final IllegalArgumentException ex) {
            toolsLogger.log(Level.SEVERE,
                    methodDetail + "Exception while getting recent computers list query", ex);
        }
        return selectQuery;
    }
    
    /**
     * Builds a query for computers with a meeting row whose LOGIN_ID is not -1 and whose
     * MEETING_STATUS is not 1. It adds MEETING_REQUEST_TIME to the shared columns, sorts on it
     * with the flag false, and fixes the range to 20 rows from index 1 instead of taking offset
     * and limit.
     */
    private SelectQuery getRecentRdsComputersListQuery() {
        final String sourceMethod = "getRecentRdsComputersListQuery";
        final String methodDetail = String.format("%s::%s - ", sourceClass, sourceMethod);
        SelectQuery selectQuery = null;
        try {
            selectQuery = (SelectQuery)new SelectQueryImpl(Table.getTable("ManagedComputer"));

            Criteria criteria = new Criteria(Column.getColumn("RCOnGoingMeetings", "LOGIN_ID"), Long.valueOf(-1L), QueryConstants.NOT_EQUAL);
            criteria = criteria.and(new Criteria(Column.getColumn("RCOnGoingMeetings", "MEETING_STATUS"), Integer.valueOf(1), QueryConstants.NOT_EQUAL));
            selectQuery.setCriteria(criteria);
            
            Join recentCompJoin = new Join("ManagedComputer", "RCOnGoingMeetings", new String[] { "RESOURCE_ID" },
                    new String[] { "RESOURCE_ID" }, Join.INNER_JOIN);
            Join liveStatusJoin = new Join("ManagedComputer", "ResourceLiveStatus", new String[] { "RESOURCE_ID" },
                    new String[] { "RESOURCE_ID" }, Join.INNER_JOIN);
            Join domainJoin = new Join("ManagedComputer", "Resource", new String[] { "RESOURCE_ID" },
                    new String[] { "RESOURCE_ID" }, Join.INNER_JOIN);
            Join platformJoin = new Join("ManagedComputer", "Computer", new String[] { "RESOURCE_ID" },
                    new String[] { "RESOURCE_ID" }, Join.INNER_JOIN);
            Join adCompMappingJoin = new Join("ManagedComputer", "ManagedCompADContainerObjMapping",
                    new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, Join.INNER_JOIN);
            Join adCompJoin = new Join("ManagedCompADContainerObjMapping", "ContainerADObjectRel",
                    new String[] { "ADOBJECT_ID" }, new String[] { "ADOBJECT_ID" }, Join.INNER_JOIN);
            Join ipAddressJoin = new Join("ManagedComputer", "ResourceMACIP", new String[] { "RESOURCE_ID" },
                    new String[] { "RESOURCE_ID" }, Join.LEFT_JOIN);
            Join loggedOnUsersJoin = new Join("ManagedComputer", "AgentContact", new String[] { "RESOURCE_ID" },
                    new String[] { "RESOURCE_ID" }, Join.LEFT_JOIN);
            Join actionStatusJoin = new Join("ManagedComputer", "ToolsActionStatus", new String[] { "RESOURCE_ID" },
                    new String[] { "RESOURCE_ID" }, Join.LEFT_JOIN);
            
            selectQuery.addJoin(recentCompJoin);
            selectQuery.addJoin(liveStatusJoin);
            selectQuery.addJoin(domainJoin);
            selectQuery.addJoin(platformJoin);
            selectQuery.addJoin(adCompMappingJoin);
            selectQuery.addJoin(adCompJoin);
            selectQuery.addJoin(ipAddressJoin);
            selectQuery.addJoin(loggedOnUsersJoin);
            selectQuery.addJoin(actionStatusJoin);
            
            addSelectColumnsForHomePageComputer(selectQuery);
            selectQuery.addSelectColumn(Column.getColumn("RCOnGoingMeetings", "MEETING_REQUEST_TIME"));
            
            final SortColumn sortStartupTime = new SortColumn(Column.getColumn("RCOnGoingMeetings", "MEETING_REQUEST_TIME"), false);
            selectQuery.addSortColumn(sortStartupTime);
            final Range range = new Range(1, 20);
            selectQuery.setRange(range);
        } catch (final IllegalArgumentException ex) {
            toolsLogger.log(Level.SEVERE, methodDetail + "Exception while getting recent RDS computers list query", ex);
        }
        return selectQuery;
    }
    
    /**
     * Runs the recent-computers query and turns each row into a {"computerData":{...}} string.
     * Rows with a resource ID get "isFavourite" from favCompList and, when a feature acted
     * recently, a "remarksData" object. Unlike the favorites list, rows are not de-duplicated. Any
     * exception ends the loop and returns the entries built so far.
     */
    private List<Object> getRecentComputersInfoList(SelectQuery selectQuery, List<Long> favCompList) {
        final String sourceMethod = "getRecentComputersInfoList";
        final String methodDetail = String.format("%s::%s - ", sourceClass, sourceMethod);
        Connection conn = null;
        DataSet computerDataSet = null;
        final List<Object> recentCompList = new ArrayList<Object>();
        try {
            conn = RelationalAPI.getInstance().getConnection();
            computerDataSet = RelationalAPI.getInstance().executeQuery(selectQuery, conn);
            while (computerDataSet.next()) {
                final JSONObject computerInfoJson = getHomePageComputerInfoJsonNew(computerDataSet);
                if (computerInfoJson.has("resourceID")) {
                    boolean isFavComputer = false;
                    Long resourceId = (Long) computerDataSet.getValue("RESOURCE_ID");
                    // List.contains compares with Long.equals, so a resource ID matches by value.
                    if (favCompList.contains(resourceId)) {
                        isFavComputer = true;
                    }
                    computerInfoJson.put("isFavourite", (Object) String.valueOf(isFavComputer));
                    // Adds "remarksData" only when the action row is recent enough and the feature
                    // reports a non-empty status; otherwise the JSON is left unchanged.
                    getRemarksData(computerInfoJson, resourceId, computerDataSet);
                }
                final JSONObject computerData = new JSONObject();
                computerData.put("computerData", (Object) computerInfoJson);
                recentCompList.add(computerData.toString());
            }
        } catch (Exception ex) {
            toolsLogger.log(Level.SEVERE, methodDetail + "Exception while getting recently connection computers list", ex);
        } finally {
            try {
                if (computerDataSet != null) {
                    computerDataSet.close();
                }
                if (conn != null) {
                    conn.close();
                }
            } catch (SQLException ex2) {
                toolsLogger.log(Level.SEVERE, methodDetail + "Exception while closing computerDataSet and DB connection",
                        ex2);
            }
        }
        return recentCompList;
    }

    /**
     * Converts rows with the older converter and stores results under upper-case keys:
     * "COMPUTER_DATA", "IS_FAVORITE" and "RECENT_SESSION_TIME". The favorite, time and remarks
     * step runs only when the converted JSON has a "RESOURCE_ID" key. Any exception ends the loop
     * and returns what was built.
     */
    private List getRecentRdsComputersInfoList(SelectQuery selectQuery, List favCompList) {
        final String sourceMethod = "getRecentRdsComputersInfoList";
        final String methodDetail = String.format("%s::%s - ", sourceClass, sourceMethod);
        Connection conn = null;
        DataSet computerDataSet = null;
        final List recentCompList = new ArrayList();
        try {
            conn = RelationalAPI.getInstance().getConnection();
            computerDataSet = RelationalAPI.getInstance().executeQuery(selectQuery, conn);
            while (computerDataSet.next()) {
                final JSONObject computerInfoJson = getHomePageComputerInfoJson(computerDataSet);
                if (computerInfoJson.has("RESOURCE_ID")) {
                    boolean isFavComputer = false;
                    Long resourceId = (Long) computerDataSet.getValue("RESOURCE_ID");
                    if (favCompList.contains(resourceId)) {
                        isFavComputer = true;
                    }
                    computerInfoJson.put("IS_FAVORITE", (Object) String.valueOf(isFavComputer));
                    String recentConnectedTime;
                    final Long timeInMillis = (Long) computerDataSet.getValue("MEETING_REQUEST_TIME");
                    // Meeting request time is formatted only when positive; otherwise "--".
                    if (timeInMillis != null && timeInMillis > 0L) {
                        recentConnectedTime = Utils.getEventTime(timeInMillis);
                    } else {
                        recentConnectedTime = "--";
                    }
                    computerInfoJson.put("RECENT_SESSION_TIME", (Object) recentConnectedTime);
                    getRemarksData(computerInfoJson, resourceId, computerDataSet);
                }
                final JSONObject computerData = new JSONObject();
                computerData.put("COMPUTER_DATA", (Object) computerInfoJson);
                recentCompList.add(computerData.toString());
            }
        } catch (final Exception ex) {
            toolsLogger.log(Level.SEVERE,
                    methodDetail + "Exception while getting recently connected computer list", ex);
        }
        finally {
            try {
                if (computerDataSet != null) {
                    computerDataSet.close();
                }
                if (conn != null) {
                    conn.close();
                }
            }
            catch (SQLException ex2) {
                toolsLogger.log(Level.SEVERE, methodDetail
                        + "Exception while closing computerDataSet and DB connection", ex2);
            }
        }
        return recentCompList;
    }
    
    /**
     * Attaches the status of the last tools action to the computer JSON as "remarksData". Nothing
     * is added for large tools customers, when LAST_UPDATED_TIME is null, when the action is older
     * than REMARKS_VALIDITY, or when FEATURE_CODE is outside 1 to 5. Codes 1 to 5 map to the RDS,
     * chat, system manager, shutdown and wake-on-LAN helpers below.
     */
    void getRemarksData(JSONObject computerInfoJson, Long resourceId, DataSet computerDataSet) throws SQLException, JSONException {
        if (ToolsCommonUtil.getInstance().isToolsLargeCustomer()) {
            return;
        }
        Long lastUpdatedTime = (Long)computerDataSet.getValue("LAST_UPDATED_TIME");
        if (lastUpdatedTime != null) {
            // Example: an action updated 200000 ms ago passes, since 200000 is below 300000; one
            // updated exactly 300000 ms ago does not, because the comparison is strict.
            long currentTime = System.currentTimeMillis();
            // Remarks are shown only for actions updated within the validity period
            if (lastUpdatedTime+REMARKS_VALIDITY > currentTime) {
                // FEATURE_CODE is read only inside the window, so for computers with older or no
                // actions its value is never examined.
                int featureCode = (int)computerDataSet.getValue("FEATURE_CODE");
                switch(featureCode) {
                    case 1: 
                        getRdsRemarksData(computerInfoJson, resourceId);
                        break;
                    case 2:
                        getChatRemarksData(computerInfoJson, resourceId);
                        break;
                    case 3: 
                        getSysMgrRemarksData(computerInfoJson, resourceId);
                        break;
                    case 4:
                        getShutdownRemarksData(computerInfoJson, resourceId);
                        break;
                    case 5:
                        getWolRemarksData(computerInfoJson, resourceId);
                        break;
                }
            }
        }
    }

    /**
     * Code 1: copies the RDS status map into JSON, tags it with "featureCode":"1" and stores it as
     * "remarksData"; an empty map adds nothing.
     */
    private void getRdsRemarksData(JSONObject computerInfoJson, Long resourceId) throws JSONException {
        Map<String, String> rdsStatusMap = RDSUtil.getInstance().getRdsStatusForResourceId(resourceId);
        if (!rdsStatusMap.isEmpty()) {
            JSONObject rdsRemarksJson = ToolsCommonUtil.getInstance().getJsonFromMap(rdsStatusMap);
            rdsRemarksJson.put("featureCode", String.valueOf(1));
            computerInfoJson.put("remarksData", rdsRemarksJson);
        }
    }

    /**
     * Code 2: same pattern with the chat status map and "featureCode":"2".
     */
    private void getChatRemarksData(JSONObject computerInfoJson, Long resourceId) throws JSONException {
        Map<String, String> chatStatusMap = DCChatUtil.getInstance().getChatStatusForResourceId(resourceId);
        if (!chatStatusMap.isEmpty()) {
            JSONObject chatRemarksJson = ToolsCommonUtil.getInstance().getJsonFromMap(chatStatusMap);
            chatRemarksJson.put("featureCode", String.valueOf(2));
            computerInfoJson.put("remarksData", chatRemarksJson);
        }
    }

    /**
     * Code 3: same pattern with the system manager status from LiveConnectUtil and
     * "featureCode":"3".
     */
    private void getSysMgrRemarksData(JSONObject computerInfoJson, Long resourceId) throws JSONException {
        Map<String, String> sysMgrStatusMap = LiveConnectUtil.getInstance().getSysMgrStatusForResourceId(resourceId);
        if (!sysMgrStatusMap.isEmpty()) {
            JSONObject sysMgrRemarksJson = ToolsCommonUtil.getInstance().getJsonFromMap(sysMgrStatusMap);
            sysMgrRemarksJson.put("featureCode", String.valueOf(3));
            computerInfoJson.put("remarksData", sysMgrRemarksJson);
        }
    }

    /**
     * Code 4: same pattern with the shutdown remarks from RemoteShutdownUtil and
     * "featureCode":"4".
     */
    private void getShutdownRemarksData(JSONObject computerInfoJson, Long resourceId) throws JSONException {
        Map<String, String> shutdownStatusMap = RemoteShutdownUtil.getInstance().getShutdownRemarksForResourceId(resourceId);
        if (!shutdownStatusMap.isEmpty()) {
            JSONObject shutdownRemarksJson = ToolsCommonUtil.getInstance().getJsonFromMap(shutdownStatusMap);
            shutdownRemarksJson.put("featureCode", String.valueOf(4));
            computerInfoJson.put("remarksData", shutdownRemarksJson);
        }
    }

    /**
     * Code 5: same pattern with the wake-up status from RemoteWakeOnLan and "featureCode":"5";
     * that helper returns a raw HashMap, which is passed through to getJsonFromMap as it is.
     */
    private void getWolRemarksData(JSONObject computerInfoJson, Long resourceId) throws JSONException {
        HashMap wolStatusMap = RemoteWakeOnLan.getInstance().getWakeUpNowStatusForResourceId(resourceId);
        if (!wolStatusMap.isEmpty()) {
            JSONObject wolRemarksJson = ToolsCommonUtil.getInstance().getJsonFromMap(wolStatusMap);
            wolRemarksJson.put("featureCode", String.valueOf(5));
            computerInfoJson.put("remarksData", wolRemarksJson);
        }
    }

    /**
     * Returns the computers whose meeting status is 1, each as a {"computerData":{...}} string
     * with favorite flag, session time, live technician list and remarks. Unlike the favorite and
     * recent lists there is no TAB_COMP_COUNT cap, so only the query's offset and limit bound the
     * size. Returns null only on JSONException.
     */
    public JSONArray getLiveSessionComputersJson(Long technicianId, Integer offset, Integer limit) {
        final String sourceMethod = "getLiveSessionComputersJson";
        final String methodDetail = String.format("%s::%s - ", sourceClass, sourceMethod);
        try {
            boolean isAllComputerManagerUser = DMUserHandler.isUserManagingAllComputers(technicianId);
            final SelectQuery liveCompListQuery = getLiveSessionComputersListQuery(isAllComputerManagerUser,technicianId, offset, limit);
            toolsLogger.log(Level.FINE, "{0}Live RDS session computers list query - {1}",
                    new Object[] { methodDetail, liveCompListQuery });
            final List<Long> favCompList = getFavoriteComputerListForLoginId(technicianId);
            final List<String> liveCompList = getLiveSessionComputersInfoList(liveCompListQuery, favCompList);
            toolsLogger.log(Level.FINE, "{0}Live RDS session computers list - {1}",
                    new Object[] { methodDetail, liveCompList.toString() });
            final JSONArray liveCompJson = new JSONArray();
            int listLength = liveCompList.size();
            for (int i = 0; i < listLength; ++i) {
                liveCompJson.put(liveCompList.get(i));
            }
            return liveCompJson;
        } catch (final JSONException ex) {
            toolsLogger.log(Level.SEVERE, methodDetail
                    + "Exception while fetching live session computer list", ex);
            return null;
        }
    }
    
    /**
     * Builds the live-session query: inner join to RCOnGoingMeetings with LOGIN_ID not -1 and
     * MEETING_STATUS equal to 1, plus the same tables as the other lists. For technicians who do
     * not manage all computers, the UserResourceMapping condition is ANDed onto those meeting
     * conditions instead of replacing them. MEETING_KEY is selected for the live technician
     * lookup.
     */
    private SelectQuery getLiveSessionComputersListQuery(boolean isAllComputerManagerUser, Long technicianId, Integer offset, Integer limit) {
        final String sourceMethod = "getLiveSessionComputersListQuery";
        final String methodDetail = String.format("%s::%s - ", sourceClass, sourceMethod);
        SelectQuery selectQuery = null;
        try {
            selectQuery = (SelectQuery)new SelectQueryImpl(Table.getTable("ManagedComputer"));
            Join liveCompJoin = new Join("ManagedComputer", "RCOnGoingMeetings", new String[] { "RESOURCE_ID" },
                    new String[] { "RESOURCE_ID" }, Join.INNER_JOIN);
            Join liveStatusJoin = new Join("ManagedComputer", "ResourceLiveStatus", new String[] { "RESOURCE_ID" },
                    new String[] { "RESOURCE_ID" }, Join.INNER_JOIN);
            Join domainJoin = new Join("ManagedComputer", "Resource", new String[] { "RESOURCE_ID" },
                    new String[] { "RESOURCE_ID" }, Join.INNER_JOIN);
            Join platformJoin = new Join("ManagedComputer", "Computer", new String[] { "RESOURCE_ID" },
                    new String[] { "RESOURCE_ID" }, Join.INNER_JOIN);
            Join adCompMappingJoin = new Join("ManagedComputer", "ManagedCompADContainerObjMapping",
                    new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, Join.INNER_JOIN);
            Join adCompJoin = new Join("ManagedCompADContainerObjMapping", "ContainerADObjectRel",
                    new String[] { "ADOBJECT_ID" }, new String[] { "ADOBJECT_ID" }, Join.INNER_JOIN);
            Join ipAddressJoin = new Join("ManagedComputer", "ResourceMACIP", new String[] { "RESOURCE_ID" },
                    new String[] { "RESOURCE_ID" }, Join.LEFT_JOIN);
            Join loggedOnUsersJoin = new Join("ManagedComputer", "AgentContact", new String[] { "RESOURCE_ID" },
                    new String[] { "RESOURCE_ID" }, Join.LEFT_JOIN);
            Join actionStatusJoin = new Join("ManagedComputer", "ToolsActionStatus", new String[] { "RESOURCE_ID" },
                    new String[] { "RESOURCE_ID" }, Join.LEFT_JOIN);
            
            selectQuery.addJoin(liveCompJoin);
            selectQuery.addJoin(liveStatusJoin);
            selectQuery.addJoin(domainJoin);
            selectQuery.addJoin(platformJoin);
            selectQuery.addJoin(adCompMappingJoin);
            selectQuery.addJoin(adCompJoin);
            selectQuery.addJoin(ipAddressJoin);
            selectQuery.addJoin(loggedOnUsersJoin);
            selectQuery.addJoin(actionStatusJoin);
            
            // -1 as LOGIN_ID is excluded both here and in the recent-RDS and resource-details
            // queries.
            Criteria criteria = new Criteria(Column.getColumn("RCOnGoingMeetings", "LOGIN_ID"), Long.valueOf(-1L), QueryConstants.NOT_EQUAL);
            criteria = criteria.and(new Criteria(Column.getColumn("RCOnGoingMeetings", "MEETING_STATUS"), Integer.valueOf(1), QueryConstants.EQUAL));
            
            if(!isAllComputerManagerUser){
                Join resourceIdJoin = new Join("ManagedComputer", "UserResourceMapping", new String[] { "RESOURCE_ID" },
                        new String[] { "RESOURCE_ID" }, Join.INNER_JOIN);
                selectQuery.addJoin(resourceIdJoin);
                Criteria newCri = new Criteria(Column.getColumn("UserResourceMapping", "LOGIN_ID"), technicianId, QueryConstants.EQUAL);
                criteria = criteria.and(newCri);
            }
            // Criteria are set once, after the optional scope condition has been combined in.
            selectQuery.setCriteria(criteria);
            
            addSelectColumnsForHomePageComputer(selectQuery);
            selectQuery.addSelectColumn(Column.getColumn("RCOnGoingMeetings", "MEETING_REQUEST_TIME"));
            selectQuery.addSelectColumn(Column.getColumn("RCOnGoingMeetings", "MEETING_KEY"));
            
            // Newest or oldest order depends on the flag, which is false here as in the recent
            // query.
            final SortColumn sortStartupTime = new SortColumn(Column.getColumn("RCOnGoingMeetings", "MEETING_REQUEST_TIME"), false);
            selectQuery.addSortColumn(sortStartupTime);
            
            if (limit != null && offset != null && Integer.valueOf(limit) > 0) {
                selectQuery.setRange(new Range(Integer.valueOf(offset), Integer.valueOf(limit)));
            }
        } catch (final IllegalArgumentException ex) {
            toolsLogger.log(Level.SEVERE,
                    methodDetail + "Exception while getting live RDS computers list query", ex);
        }
        return selectQuery;
    }
    
    /**
     * Runs the live-session query. For each row with a resource ID it sets "isFavourite",
     * "recentSessionTime" from MEETING_REQUEST_TIME, "liveTechInfo" from the remote access API,
     * and any remarks. Any exception, including a JSONException while reading technician entries,
     * ends the loop and returns what was built so far.
     */
    private List<String> getLiveSessionComputersInfoList(SelectQuery selectQuery, List<Long> favCompList) {
        final String sourceMethod = "getLiveSessionComputersInfoList";
        final String methodDetail = String.format("%s::%s - ", sourceClass, sourceMethod);
        Connection conn = null;
        DataSet computerDataSet = null;
        final List<String> liveCompList = new ArrayList<String>();
        try {
            conn = RelationalAPI.getInstance().getConnection();
            computerDataSet = RelationalAPI.getInstance().executeQuery(selectQuery, conn);
            while (computerDataSet.next()) {
                final JSONObject computerInfoJson = getHomePageComputerInfoJsonNew(computerDataSet);
                if (computerInfoJson.has("resourceID")) {
                    boolean isFavComputer = false;
                    Long resourceId = (Long) computerDataSet.getValue("RESOURCE_ID");
                    if (favCompList.contains(resourceId)) {
                        isFavComputer = true;
                    }
                    computerInfoJson.put("isFavourite", (Object) String.valueOf(isFavComputer));
                    String recentConnectedTime;
                    Long timeInMillis = (Long) computerDataSet.getValue("MEETING_REQUEST_TIME");
                    if (timeInMillis != null && timeInMillis > 0L) {
                        recentConnectedTime = Utils.getEventTime(timeInMillis);
                    } else {
                        recentConnectedTime = "--";
                    }
                    computerInfoJson.put("recentSessionTime", (Object) recentConnectedTime);
                    String meetingKey = (String) computerDataSet.getValue("MEETING_KEY");
                    // The key for the live technician lookup is the resource ID as a string when
                    // CustomerInfoUtil.isSAS() is true, and the row's MEETING_KEY otherwise.
                    String keyIntoMap = CustomerInfoUtil.isSAS() ? resourceId.toString() : meetingKey;
                    JSONArray techInfoArr = DCApiFactoryProvider.getDCRemoteAccessAPI().getLiveTechInfo(keyIntoMap);

                    JSONArray techArray = new JSONArray();
                    // Each technician entry is reduced to two string fields; org.json's get throws
                    // JSONException if SESSION_INFO or TECH_NAME is missing, which stops the whole
                    // list.
                    for (int i=0; i < techInfoArr.length(); i++) {
                        JSONObject liveInfoObject = (JSONObject)techInfoArr.get(i);
                        JSONObject newJSON = new JSONObject();
                        newJSON.put("sessionInfo", liveInfoObject.get("SESSION_INFO").toString());
                        newJSON.put("techName", liveInfoObject.get("TECH_NAME").toString());
                        techArray.put(newJSON);
                    }
                    // liveTechInfo is left out when no technician entries came back, so the front
                    // end sees either a non-empty array or no key.
                    if (techArray.length() != 0) {
                        computerInfoJson.put("liveTechInfo", techArray);
                    }
                    getRemarksData(computerInfoJson, resourceId, computerDataSet);
                }
                final JSONObject computerData = new JSONObject();
                computerData.put("computerData", (Object) computerInfoJson);
                liveCompList.add(computerData.toString());
            }
        } catch (Exception ex) {
            toolsLogger.log(Level.SEVERE,
                    methodDetail + "Exception while getting live session computer list", ex);
        }
        finally {
            try {
                if (computerDataSet != null) {
                    computerDataSet.close();
                }
                if (conn != null) {
                    conn.close();
                }
            }
            catch (SQLException ex2) {
                toolsLogger.log(Level.SEVERE, methodDetail
                        + "Exception while closing computerDataSet and DB connection", ex2);
            }
        }
        return liveCompList;
    }
    
    /**
     * Returns details for the computers under the given AD object IDs, each wrapped as
     * {"dataValue": computer string, "dataId": index}. Favorites are limited to the same AD
     * objects, and each computer is checked against loginId's scope while rows are built. Returns
     * null only on JSONException.
     */
    public JSONArray getResourceDetailsJson(final Long loginId, final String[] adObjIdArr) {
        final String sourceMethod = "getResourceDetailsJson";
        final String methodDetail = String.format("%s::%s - ", sourceClass, sourceMethod);
        try {
            final SelectQuery resCompListQuery = getResourceDetailsListQuery(adObjIdArr);
            toolsLogger.log(Level.FINE, "{0}Resource details list query - {1}",
                    new Object[] { methodDetail, resCompListQuery });
            final List<Long> favCompList = getFavoriteComputerListInResIds(loginId, adObjIdArr);
            final List<String> resCompList = getResourceDetailsInfoList(resCompListQuery, favCompList, loginId);
            toolsLogger.log(Level.FINE, "{0}Resource details list - {1}",
                    new Object[] { methodDetail, resCompList.toString() });
            final JSONArray resCompJson = new JSONArray();
            int listLength = resCompList.size();
            // dataId is the position in the list: with two computers the entries get dataId 0 and
            // 1.
            for (int i = 0; i < listLength; ++i) {
                final JSONObject dataJson = new JSONObject();
                dataJson.put("dataValue", (Object) resCompList.get(i));
                dataJson.put("dataId", i);
                resCompJson.put(dataJson);
            }
            return resCompJson;
        } catch (final JSONException ex) {
            toolsLogger.log(Level.SEVERE, methodDetail
                    + "Exception while fetching resource details json list", ex);
            return null;
        }
    }
    
    /**
     * Returns the resource IDs among loginId's favorites that map to one of the given AD object
     * IDs. Returns an empty list when none match and null if building or running the query fails.
     * The dataset and connection are closed in finally.
     */
    private List<Long> getFavoriteComputerListInResIds(final Long loginId, final String[] adObjIdArr) {
        final String sourceMethod = "getFavoriteComputerListInResIds";
        final String methodDetail = String.format("%s::%s - ", sourceClass, sourceMethod);
        List<Long> favCompList = null;
        Connection conn = null;
        DataSet compDataSet = null;
        try {
            final SelectQuery selectQuery = (SelectQuery)new SelectQueryImpl(Table.getTable("TechFavComputers"));
            Criteria criteria = new Criteria(Column.getColumn("TechFavComputers", "TECH_ID"), loginId, QueryConstants.EQUAL);
            // The IN condition takes the string array as given; the criteria refer to the mapping
            // table, which is added by the inner join below.
            criteria = criteria.and(new Criteria(Column.getColumn("ManagedCompADContainerObjMapping", "ADOBJECT_ID"), adObjIdArr, QueryConstants.IN));
            selectQuery.setCriteria(criteria);
            
            Join adCompMappingJoin = new Join("TechFavComputers", "ManagedCompADContainerObjMapping",
                    new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, Join.INNER_JOIN);
            selectQuery.addJoin(adCompMappingJoin);
            selectQuery.addSelectColumn(Column.getColumn("TechFavComputers", "RESOURCE_ID"));
            
            conn = RelationalAPI.getInstance().getConnection();
            compDataSet = RelationalAPI.getInstance().executeQuery(selectQuery, conn);
            favCompList = new ArrayList<Long>();
            while (compDataSet.next()) {
                Long resourceId = (Long) compDataSet.getValue("RESOURCE_ID");
                favCompList.add(resourceId);
            }
        } catch (final SQLException | QueryConstructionException ex) {
            toolsLogger.log(Level.SEVERE, "{0}Exception while fetching favorite computers list for login ID : {1} \n{2}",
                    new Object[] { methodDetail, loginId, ex });
        }
        finally {
            try {
                if (compDataSet != null) {
                    compDataSet.close();
                }
                if (conn != null) {
                    conn.close();
                }
            }
            catch (SQLException ex2) {
                toolsLogger.log(Level.SEVERE, methodDetail
                        + "Exception while closing computerDataSet and DB connection", ex2);
            }
        }
        return favCompList;
    }
    
    /**
     * Builds the resource-details query starting from ContainerADObjectRel and joining through the
     * AD mapping to ManagedComputer, live status, agent contact and meetings. The criteria are
     * built left to right as (LOGIN_ID not -1 OR LOGIN_ID null) AND ADOBJECT_ID in the array; the
     * null branch keeps computers with no meeting row, since RCOnGoingMeetings is left joined. At
     * most 20 rows from index 1 are returned.
     */
    private SelectQuery getResourceDetailsListQuery(final String[] adObjIdArr) {
        final String sourceMethod = "getResourceDetailsListQuery";
        final String methodDetail = String.format("%s::%s - ", sourceClass, sourceMethod);
        SelectQuery selectQuery = null;
        try {
            selectQuery = (SelectQuery)new SelectQueryImpl(Table.getTable("ContainerADObjectRel"));
            
            Criteria criteria = new Criteria(Column.getColumn("RCOnGoingMeetings", "LOGIN_ID"), Long.valueOf(-1L), QueryConstants.NOT_EQUAL);
            criteria = criteria.or(new Criteria(Column.getColumn("RCOnGoingMeetings", "LOGIN_ID"), null, QueryConstants.EQUAL));
            criteria = criteria.and(new Criteria(Column.getColumn("ContainerADObjectRel", "ADOBJECT_ID"), adObjIdArr, QueryConstants.IN));
            selectQuery.setCriteria(criteria);
            
            Join adCompJoin = new Join("ContainerADObjectRel", "ManagedCompADContainerObjMapping",
                    new String[] { "ADOBJECT_ID" }, new String[] { "ADOBJECT_ID" }, Join.INNER_JOIN);
            Join adCompMappingJoin = new Join("ManagedCompADContainerObjMapping", "ManagedComputer",
                    new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, Join.INNER_JOIN);
            Join liveStatusJoin = new Join("ManagedComputer", "ResourceLiveStatus", new String[] { "RESOURCE_ID" },
                    new String[] { "RESOURCE_ID" }, Join.INNER_JOIN);
            Join loggedOnUsersJoin = new Join("ManagedComputer", "AgentContact", new String[] { "RESOURCE_ID" },
                    new String[] { "RESOURCE_ID" }, Join.LEFT_JOIN);
            Join meetingStatusJoin = new Join("ManagedComputer", "RCOnGoingMeetings", new String[] { "RESOURCE_ID" },
                    new String[] { "RESOURCE_ID" }, Join.LEFT_JOIN);
            
            selectQuery.addJoin(adCompJoin);
            selectQuery.addJoin(adCompMappingJoin);
            selectQuery.addJoin(liveStatusJoin);
            selectQuery.addJoin(loggedOnUsersJoin);
            selectQuery.addJoin(meetingStatusJoin);
            
            // This select list is narrower than the shared one: no domain, OS, IP address or
            // action status columns are read for these rows.
            selectQuery.addSelectColumn(Column.getColumn("ManagedComputer", "FULL_NAME"));
            selectQuery.addSelectColumn(Column.getColumn("ManagedComputer", "RESOURCE_ID"));
            selectQuery.addSelectColumn(Column.getColumn("ResourceLiveStatus", "STATUS"));
            selectQuery.addSelectColumn(Column.getColumn("RCOnGoingMeetings", "MEETING_STATUS"));
            selectQuery.addSelectColumn(Column.getColumn("AgentContact", "LOGGED_ON_USERS"));
            selectQuery.addSelectColumn(Column.getColumn("RCOnGoingMeetings", "LOGIN_ID"));
            selectQuery.addSelectColumn(Column.getColumn("ContainerADObjectRel", "ADOBJECT_ID"));
            selectQuery.addSelectColumn(Column.getColumn("ContainerADObjectRel", "NAME"));
            
            // Rows are sorted on MEETING_REQUEST_TIME even though that column is not in the select
            // list.
            final SortColumn sortStartupTime = new SortColumn(Column.getColumn("RCOnGoingMeetings", "MEETING_REQUEST_TIME"), false);
            selectQuery.addSortColumn(sortStartupTime);
            final Range range = new Range(1, 20);
            selectQuery.setRange(range);
        } catch (final IllegalArgumentException ex) {
            toolsLogger.log(Level.SEVERE,
                    methodDetail + "Exception while getting resource details query", ex);
        }
        return selectQuery;
    }
    
    /**
     * Builds the resource-details entries directly from the rows instead of through a row
     * converter. Each computer is checked against loginID's managed computers; the first
     * out-of-scope computer throws, the catch logs it, and the entries built before it are
     * returned. For example, rows A in scope, B out of scope and C give a list with only A.
     */
    private List<String> getResourceDetailsInfoList(SelectQuery selectQuery, List<Long> favCompList, Long loginID) {
        final String sourceMethod = "getResourceDetailsInfoList";
        final String methodDetail = String.format("%s::%s - ", sourceClass, sourceMethod);
        Connection conn = null;
        DataSet computerDataSet = null;
        final List<String> resCompList = new ArrayList<String>();
        try {
            conn = RelationalAPI.getInstance().getConnection();
            computerDataSet = RelationalAPI.getInstance().executeQuery(selectQuery, conn);
            while (computerDataSet.next()) {
                final JSONObject computerInfoJson = new JSONObject();
                Long resourceId = (Long) computerDataSet.getValue("RESOURCE_ID");
                if (resourceId != null) {
                    if(!DCCoreUserHandler.isUserManagingComputer(loginID, resourceId)){
                        throw new Exception("The resource doesn't come under user's scope of managed computers");
                    }
                    computerInfoJson.put("resourceID", (Object) String.valueOf(resourceId));
                    String computerName = (String) computerDataSet.getValue("FULL_NAME");
                    computerInfoJson.put("computerName", (Object) computerName.toUpperCase());
                    Integer liveStatus = (Integer) computerDataSet.getValue("STATUS");
                    computerInfoJson.put("liveStatus", (Object) String.valueOf(liveStatus));
                    int meetingStatus = 7;
                    Integer meetingStatusDb = (Integer) computerDataSet.getValue("MEETING_STATUS");
                    if (meetingStatusDb != null) {
                        meetingStatus = meetingStatusDb;
                    }
                    computerInfoJson.put("meetingStatus", (Object) String.valueOf(meetingStatus));
                    String loggedOnUsers = (String) computerDataSet.getValue("LOGGED_ON_USERS");
                    if (loggedOnUsers == null) {
                        loggedOnUsers = "--";
                    }
                    computerInfoJson.put("loggedOnUsers", (Object) loggedOnUsers);
                    // Session fields follow the same rules as getHomePageResourceInfoMap: owner
                    // role by RDSUtil user name, result stored under "isDisconnAuthorized".
                    if (meetingStatus == 1) {
                        boolean isSameUser = false;
                        Long userId = SyMUtil.getInstance().getLoggedInUserID();
                        Long sessionUserId = (Long)computerDataSet.getValue("LOGIN_ID");
                        if(userId != null && sessionUserId != null && Objects.equals(userId, sessionUserId)){
                            isSameUser = true;
                        }
                        computerInfoJson.put("isSameUser",String.valueOf(isSameUser));

                        boolean isDisconnAuthorized = true;
                        String loginUserName = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginName();
                        String loginUserRole = DMUserHandler.getRoleForUser(loginUserName);
                        toolsLogger.log(Level.INFO, "{0}LoginUserName - {1}, LoginUserRole - {2}", new Object[] { methodDetail, loginUserName, loginUserRole });
                        if(!loginUserRole.equals("Administrator") && !isSameUser){
                        String sessionUserName = RDSUtil.getInstance().getUserName(sessionUserId);
                            String sessionUserRole = DMUserHandler.getRoleForUser(sessionUserName);
                            if(sessionUserRole.equals("Administrator")){
                                isDisconnAuthorized = false;
                            }
                        }
                        computerInfoJson.put("isDisconnAuthorized",String.valueOf(isDisconnAuthorized));
                        boolean isViewerAlive = DCApiFactoryProvider.getDCRemoteAccessAPI().isViewerAliveForResID(resourceId,loginUserName);
                        computerInfoJson.put("isViewerAlive", String.valueOf(isViewerAlive));
                    }
                    
                   // The favorite flag is set only for rows with a resource ID; the branch below
                   // for rows without one adds only name, live status and adObjectID.
                   boolean isFavComputer = false;
                    if (favCompList.contains(resourceId)) {
                        isFavComputer = true;
                    }
                    computerInfoJson.put("isFavourite", (Object) String.valueOf(isFavComputer));
                }
                else {
                    String computerName = (String) computerDataSet.getValue("NAME");
                    computerInfoJson.put("computerName", (Object) computerName);
                    computerInfoJson.put("liveStatus", (Object) String.valueOf(3));
                }
                Long adObjectId = (Long) computerDataSet.getValue("ADOBJECT_ID");
                computerInfoJson.put("adObjectID", (Object) String.valueOf(adObjectId));
                final JSONObject computerData = new JSONObject();
                computerData.put("computerData", (Object) computerInfoJson);
                resCompList.add(computerData.toString());
            }
        } catch (Exception ex) {
            toolsLogger.log(Level.SEVERE, methodDetail + "Exception while getting resource info list", ex);
        }
        finally {
            try {
                if (computerDataSet != null) {
                    computerDataSet.close();
                }
                if (conn != null) {
                    conn.close();
                }
            }
            catch (SQLException ex2) {
                toolsLogger.log(Level.SEVERE, methodDetail
                        + "Exception while closing computerDataSet and DB connection", ex2);
            }
        }
        return resCompList;
    }
    
    /**
     * Maps each resource ID string in resIdsArr to an object with "installStatus" and, for failed
     * installs, remarks, error flag and KB link. Statuses 29, 27, 31, 28, 33 and 34 always get
     * remarks; status 22 gets remarks only when an error code is stored, and is then reported as
     * 29. A non-numeric ID throws NumberFormatException, which stops the loop, so
     * ["101","abc","102"] returns only "101". A repeated ID overwrites the earlier entry.
     */
    public JSONObject getAgentInstallationStatusForResIds(String[] resIdsArr) {
        final String sourceMethod = "getAgentInstallationStatusForResIds";
        final String methodDetail = String.format("%s::%s - ", sourceClass, sourceMethod);
        JSONObject agentInstStatus = new JSONObject();
        try {
            for (String resId : resIdsArr) {
                JSONObject resourceStatus = new JSONObject();
                int installStatus = SoMUtil.getInstance().getAgentInstallationStatus(Long.valueOf(resId));
                resourceStatus.put("installStatus", (Object) String.valueOf(installStatus));
                
                if (installStatus == 29 || 
                        installStatus == 27 ||
                        installStatus == 31 ||
                        installStatus == 28 ||
                        installStatus == 33 ||
                        installStatus == 34) {
                    getAgentInstallFailureRemarks(resourceStatus, Long.valueOf(resId));
                }
                else if (installStatus == 22) {
                    // The error code is read from ManagedComputerToErrCode by resource ID; a null
                    // result leaves status 22 and no remarks.
                    Integer errorCode = (Integer) DBUtil.getValueFromDB("ManagedComputerToErrCode", "RESOURCE_ID", Long.valueOf(resId), "ERROR_CODE");
                    if (errorCode != null) {
                        getAgentInstallFailureRemarks(resourceStatus, Long.valueOf(resId));
                        // Replacing 22 with 29 makes this computer look like the first failure
                        // status handled above, so the front end treats both cases the same way.
                        resourceStatus.put("installStatus", (Object) String.valueOf(29));
                    }
                }
                agentInstStatus.put(resId, (Object) resourceStatus);
            }
        } catch (Exception ex) {
            toolsLogger.log(Level.SEVERE, methodDetail + "Exception while fetching agent installation status", ex);
        }
        return agentInstStatus;
    }
    
    /**
     * Adds install failure details for one computer to agentInstallStatus: "IS_ERROR":"true" when
     * a ManagedComputer row is found, "KB_URL" when a usable link exists, and "INSTALL_REMARKS" in
     * every case. Remarks default to "-1" when no row is found, when REMARKS is null, or when an
     * exception occurs.
     */
    private void getAgentInstallFailureRemarks(JSONObject agentInstallStatus, Long resourceId) {
        final String sourceMethod = "getAgentInstallFailureRemarks";
        final String methodDetail = String.format("%s::%s - ", sourceClass, sourceMethod);
        Connection conn = null;
        DataSet remarksDataSet = null;
        String renderableRemarks = "-1";
        try {
            SelectQuery selectQuery = (SelectQuery)new SelectQueryImpl(Table.getTable("ManagedComputer"));
            Criteria criteria = new Criteria(Column.getColumn("ManagedComputer", "RESOURCE_ID"), resourceId, QueryConstants.EQUAL);
            Criteria productCodeCriteria = EMSProductUtil.constructProductCodeCriteria("ErrorCodeToKBUrl", "PRODUCT_CODE");
            Criteria noProductCode = new Criteria(Column.getColumn("ErrorCodeToKBUrl", "PRODUCT_CODE"), null, QueryConstants.EQUAL);
            // ErrorCodeToKBUrl is left joined, so the PRODUCT_CODE condition is matched either by
            // the current product's code or by null; the null branch also keeps computers with no
            // error code or no KB row.
            selectQuery.setCriteria(criteria.and(productCodeCriteria.or(noProductCode)));

            Join mcErrorCodeJoin = new Join("ManagedComputer", "ManagedComputerToErrCode",
                    new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, Join.LEFT_JOIN);
            Join errorCodeKbJoin = new Join("ManagedComputerToErrCode", "ErrorCodeToKBUrl",
                    new String[] { "ERROR_CODE" }, new String[] { "ERROR_CODE" }, Join.LEFT_JOIN);
            selectQuery.addJoin(mcErrorCodeJoin);
            selectQuery.addJoin(errorCodeKbJoin);
            selectQuery.addSelectColumn(Column.getColumn("ManagedComputer", "REMARKS"));
            selectQuery.addSelectColumn(Column.getColumn("ManagedComputer", "REMARKS_ARGS"));
            selectQuery.addSelectColumn(Column.getColumn("ErrorCodeToKBUrl", "KB_URL"));
            
            conn = RelationalAPI.getInstance().getConnection();
            remarksDataSet = RelationalAPI.getInstance().executeQuery(selectQuery, conn);
            
            if (remarksDataSet.next()) {
                String remarks = (String)remarksDataSet.getValue("REMARKS");
                String remarksArgs = (String)remarksDataSet.getValue("REMARKS_ARGS");
                // REMARKS_ARGS is passed through I18N.getMsg before it is merged into the remarks
                // text.
                remarksArgs = I18N.getMsg(remarksArgs);
                
                if (remarks != null) {
                    // I18NUtil.transformRemarks merges the remarks key with the translated
                    // arguments; without REMARKS the "-1" default stays.
                    renderableRemarks = I18NUtil.transformRemarks(remarks,remarksArgs);
                }
                agentInstallStatus.put("IS_ERROR", String.valueOf(Boolean.TRUE));
                String kbUrl = (String)remarksDataSet.getValue("KB_URL");
                // Empty strings and "--" count as no link; only other values are passed through
                // UrlReplacementUtil and added.
                if (kbUrl != null && !kbUrl.equals("") && !kbUrl.equals("--")) {
                    kbUrl = UrlReplacementUtil.replaceUrlAndAppendTrackCode(kbUrl);
                    agentInstallStatus.put("KB_URL", kbUrl);
                }
            }
            agentInstallStatus.put("INSTALL_REMARKS", renderableRemarks);
        } 
        catch (Exception ex) {
            toolsLogger.log(Level.SEVERE, methodDetail + "Exception while fetching agent installation remarks info", ex);
        }
        finally {
            try {
                // Writing INSTALL_REMARKS again in finally makes sure the key is present even when
                // the query failed partway; in the success case it writes the same value.
                agentInstallStatus.put("INSTALL_REMARKS", renderableRemarks);
                if (remarksDataSet != null) {
                    remarksDataSet.close();
                }
                if (conn != null) {
                    conn.close();
                }
            } 
            catch (Exception ex) {
                toolsLogger.log(Level.SEVERE, methodDetail + "Exception while closing dataset and db connection", ex);
            }
        }
    }
    
    /**
     * Decides the visibility of the "NS_MESSAGE" banner. It is hidden first and then shown again
     * when the notification service reports an alert message, or, failing that, when the component
     * is enabled but the service itself is not. Example: no alert, component enabled and service
     * disabled shows it; no alert with both enabled leaves it hidden. Errors from the notification
     * service API are thrown.
     */
    public void setNotificationServerAlertSettings() throws Exception{
        boolean nsEnabled = DCApiFactoryProvider.getNotificationServiceAPI().isNSEnabled();
        boolean nsCompEnabled = DCApiFactoryProvider.getNotificationServiceAPI().isNSComponentEnabled();
        MessageProvider msgPro = MessageProvider.getInstance();
        String nsMessageAlert = DCApiFactoryProvider.getNotificationServiceAPI().getNSMessageAlerts();
        
        msgPro.hideMessage("NS_MESSAGE");
        if (nsMessageAlert != null){
            msgPro.unhideMessage("NS_MESSAGE");
        }
        else if(nsCompEnabled && !nsEnabled){
            msgPro.unhideMessage("NS_MESSAGE");
        }
    }
    
    /**
     * The "RAP_NEW_FEATURE" banner is shown by default and hidden for MSP or SAS setups or when a
     * secure gateway server is configured.
     */
    public void hideOrUnhideRAPNewFeatureMsg() {
        boolean showFeatureMessage = true;
        boolean isSGSConfigured = ApiFactoryProvider.getUtilAccessAPI().isSecureGatewayServerConfigured();
        if(CustomerInfoUtil.getInstance().isMSPorSAS() || isSGSConfigured){
            showFeatureMessage = false;
        }
        if(showFeatureMessage){
            MessageProvider.getInstance().unhideMessage("RAP_NEW_FEATURE");
        }else{
            MessageProvider.getInstance().hideMessage("RAP_NEW_FEATURE");
        }
    }
    
    /**
     * Passes the HTTPS mode to ToolsCommonUtil, which shows or hides the WebSocket-related alerts.
     */
    public void setToolsAlertSettings(boolean isHttpsMode) {
        ToolsCommonUtil.getInstance().showOrHideWSAlerts(isHttpsMode);
    }
}
