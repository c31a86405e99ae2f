/*
 * Serves the remote-access home page and its side panels. Each public method gathers data from
 * utility singletons, the database or caches, packs it into a JSONObject or JSONArray, and
 * converts it to a plain Map or List for the REST layer. Most methods log any failure and rethrow
 * it as a DCAPIException with HTTP 500 and the internal-error code. getManagedComputerCount,
 * getDefaultRemoteOfficeResourceID, isGettingStartedClosed and getFirstComputerResourceID instead
 * swallow errors and fall back to defaults. State that lasts across calls is kept in tools tech
 * parameters and user parameters, which displayHomePage and isGettingStartedClosed read and write.
 * A home page load may mark a first favorite through markFirstComputerFav, which chooses a
 * computer with getFirstComputerResourceID and saves it through saveFavoriteComputer's permission
 * check.
 */
package com.me.dc.tools.common.api.v1.service;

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
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.LiveStatusConstants;
import com.adventnet.sym.server.admin.SoMCoreUtil;
import com.adventnet.sym.server.admin.SoMHandler;
import com.adventnet.sym.server.admin.SoMUtil;
import com.adventnet.sym.server.authentication.DCCoreUserHandler;
import com.adventnet.sym.server.authentication.SoMUserHandler;
import com.adventnet.sym.server.inventory.InvDBUtil;
import com.adventnet.sym.server.ldap.ADTreeHandler;
import com.adventnet.sym.server.tools.RAPHomePageUtils;
import com.adventnet.sym.server.tools.RAPQuickSearchListQueryImpl;
import com.adventnet.sym.server.tools.RDSUtil;
import com.adventnet.sym.server.tools.ServiceUtil;
import com.adventnet.sym.server.tools.ToolsCommonUtil;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.configuration.core.SingleConfigUtil;
import com.me.dc.customgroup.core.CustomGroupCoreUtil;
import com.me.dc.server.factory.DCApiFactoryProvider;
import com.me.dc.tools.common.api.v1.util.ToolsSearchUtil;
import com.me.dc.tools.remotecontrol.api.v1.service.RDSService;
import com.me.dc.uac.api.v1.model.DCUser;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.logger.SyMLogger;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RAPToolsService {

    /**
     * Class name passed as the source class to every SyMLogger call in this service.
     */
    private static String sourceClass = RAPToolsService.class.getSimpleName();
    /**
     * Key of the tools tech parameter, stored under the default tech id, that records whether a
     * first computer has been marked favorite when not SAS and RAP. Once it reads "true",
     * displayHomePage stops attempting the marking.
     */
    private static final String RAP_OP_MARKED_FAV = "RAP_OP_MARKED_FAV";
    /**
     * Shared tools log; logger.log calls write to it directly and SyMLogger calls receive it as
     * their target.
     */
    private Logger logger = Logger.getLogger("ToolsLogger");
    /**
     * Supplies the home-page device lists, favorites, resource details, agent status and alert
     * settings; each service object holds its own instance.
     */
    private RAPHomePageUtils rapUtils = new RAPHomePageUtils();
    /**
     * Builds the computer suggestions for showSearchList from a search value and a JSON filter
     * string.
     */
    private RAPQuickSearchListQueryImpl rapSearchUtil= new RAPQuickSearchListQueryImpl();
    /**
     * Builds the home-page state from paramsMap, which must hold customerID, loginID, userName and
     * isAdmin. A missing key fails on toString, and that failure is returned as the internal error
     * like any other exception in the body.
     */
    public Map<String,Object> displayHomePage(Map<String,Object> paramsMap) throws DCAPIException {
        String sourceMethod = "displayHomePage";
        JSONObject resJSON = new JSONObject();
        try {
            // customerID and loginID may be of any type whose toString is a decimal number, since
            // both are parsed from text.
            Long customerId = Long.valueOf(paramsMap.get("customerID").toString());
            Long loginId = Long.valueOf(paramsMap.get("loginID").toString());
            // A missing parameter counts as enabled, so a technician sees the mobile app message
            // until the stored value becomes something other than "true".
            String showMobileAppMessage = ToolsCommonUtil.getInstance().getToolsTechParamValue(loginId,"SHOW_MOBILE_APP_MESSAGE");
            if (showMobileAppMessage == null || showMobileAppMessage.equals("true")) {
                resJSON.put("showMobileAppMessage",Boolean.TRUE);
            }
            else {
                resJSON.put("showMobileAppMessage",Boolean.FALSE);
            }
            String showOverlay;
            // Under SAS the overlay flag is read per login. Otherwise a single SHOW_OVERLAY_OP
            // value under the default tech id is shared by all technicians, so the block below can
            // switch it off for everyone.
            if (CustomerInfoUtil.isSAS()) {
                showOverlay = ToolsCommonUtil.getInstance().getToolsTechParamValue(loginId,"SHOW_OVERLAY");
            } else {
                showOverlay = ToolsCommonUtil.getInstance().getToolsTechParamValue(RAPHomePageUtils.DEFAULT_TECH_ID,"SHOW_OVERLAY_OP");
            }
            resJSON.put("settingProps",RDSService.getSettingsMap(paramsMap));
            resJSON.put("isServerRestarted",ToolsCommonUtil.getInstance().isServerRestarted());
            String userName = paramsMap.get("userName").toString();
            resJSON.put("techName",userName);
            Boolean isAdmin = Boolean.valueOf(paramsMap.get("isAdmin").toString());
            // Only entries whose DISABLED_STATUS parses as true are mapped to client names:
            // COMMAND_PROMPT becomes commandPrompt, FILE_MANAGER becomes fileManager, and other
            // tool names are dropped. For example, [{COMMAND_PROMPT,true},{FILE_MANAGER,false}]
            // yields [commandPrompt].
            JSONArray disableJSONArray = ToolsCommonUtil.getInstance().getDisabledToolsList(customerId,isAdmin);
            List<String> disabledTools = new ArrayList<>();
            for (int index = 0; index < disableJSONArray.length(); index++) {
                JSONObject jsonObj = (JSONObject) disableJSONArray.get(index);
                if (Boolean.parseBoolean(jsonObj.get("DISABLED_STATUS").toString())) {
                    if (jsonObj.getString("DISABLED_TOOL").equals("COMMAND_PROMPT")) {
                        disabledTools.add("commandPrompt");
                    } else if (jsonObj.getString("DISABLED_TOOL").equals("FILE_MANAGER")) {
                        disabledTools.add("fileManager");
                    }
                }
            }
            resJSON.put("disabledTools", disabledTools);
            // Counts ManagedComputer rows from a lookup with null arguments. The count is reported
            // and also decides whether a first favorite can be attempted below.
            int mcCount = SoMUtil.getInstance().getAllSoMComputer(null, null).size("ManagedComputer");
            resJSON.put("managedComputerCount", mcCount);
            // Runs only while the first-favorite flag is unset or "false". If computers exist and
            // one is saved as favorite, the flag becomes "true" and this block is skipped on later
            // loads. Otherwise an unset or "true" overlay is switched off both locally and in the
            // stored SHOW_OVERLAY_OP, and the flag stays unset, so the attempt repeats on the next
            // load. For example, with zero computers the overlay is hidden and no favorite is
            // marked.
            if (!CustomerInfoUtil.isSAS() && CustomerInfoUtil.getInstance().isRAP()) {
                String isOPFirstComputerMarkedFav = ToolsCommonUtil.getInstance().getToolsTechParamValue(RAPHomePageUtils.DEFAULT_TECH_ID, RAP_OP_MARKED_FAV);
                if (isOPFirstComputerMarkedFav == null || isOPFirstComputerMarkedFav.equals("false")) {
                    if (mcCount > 0 && markFirstComputerFav(loginId)) {
                        ToolsCommonUtil.getInstance().setToolsTechParam(RAPHomePageUtils.DEFAULT_TECH_ID, RAP_OP_MARKED_FAV, "true");
                    } else if (showOverlay == null || showOverlay.equals("true")) {
                        showOverlay = "false";
                        ToolsCommonUtil.getInstance().setToolsTechParam(RAPHomePageUtils.DEFAULT_TECH_ID,"SHOW_OVERLAY_OP","false");
                    }
                }
            }
            // The overlay is shown only when its flag is unset or "true" and
            // isGettingStartedClosed returns true. A request carrying isUserClose stores the
            // closed state, but in that same response it gets showOverlay false and
            // loadGettingStarted true. Later requests without the flag read back the stored true.
            if (showOverlay == null || showOverlay.equals("true")){
                if(isGettingStartedClosed(paramsMap)) {
                    resJSON.put("showOverlay",Boolean.TRUE);
                }
                else{
                    resJSON.put("showOverlay",Boolean.FALSE);
                }
            }
            else{
                resJSON.put("showOverlay",Boolean.FALSE);
            }
            // Second read of the same state; when the request has a close flag, this call writes
            // the user parameter again. loadGettingStarted is added only when the result is false
            // and is otherwise left out rather than set to false.
            boolean isGettingStartedClosed =  isGettingStartedClosed(paramsMap);
            if(!isGettingStartedClosed) {
                resJSON.put("loadGettingStarted", true);
            }
            boolean isToolsLargeCustomer = ToolsCommonUtil.getInstance().isToolsLargeCustomer();
            resJSON.put("isToolsLargeCustomer", isToolsLargeCustomer);
            return SingleConfigUtil.toMap(resJSON);
        }catch (Exception ex) {
            SyMLogger.error(logger, sourceClass, "displayHomePage", "Exception Occurred : ", ex);
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "dc.rest.api_internal_error");
        }
    }

    /**
     * Collects the filter choices for the device list: managed domains, the login's remote
     * offices, the mapped custom groups, OS platform details and disabled tools, each list paired
     * with a size field. The admin flag and login id come from dcUser and drive the disabled-tools
     * lookup and the remote-office mapping.
     */
    public Map<String,Object> fetchFilterDetails(Long customerId, DCUser dcUser) throws DCAPIException {
        String sourceMethod = String.format("%s::%s - ",sourceClass,"fetchFilterDetails");
        List domainsList = new ArrayList();
        List customGroupList = new ArrayList();
        JSONObject resJSON = new JSONObject();
        Boolean isAdmin = dcUser.isAdminUser();
        Long loginID = dcUser.getLoginID();
        try {
            List allDomainList = SoMHandler.getInstance().getAllManagedDomains();
            Iterator iterator = allDomainList.iterator();
            while (iterator.hasNext()) {
                // Each domain is reduced to string values; String.valueOf turns a missing property
                // into the text "null" rather than dropping the key.
                Properties domainProperty = (Properties) iterator.next();
                Map<String, String> domainMap = new HashMap<String, String>();
                domainMap.put("domainName", String.valueOf(domainProperty.get("DOMAIN_NETBIOS_NAME")));
                domainMap.put("domainId", String.valueOf(domainProperty.get("RESOURCE_ID")));
                domainsList.add(domainMap);
            }
            resJSON.put("domainList", new JSONArray(domainsList));
            resJSON.put("domainListSize", domainsList.size());
            List remoteOfficeList = SoMUserHandler.getUserMappingRO(loginID);
            // A null mapping becomes an empty list, so remoteOfficeList and its size appear in
            // every successful response; a non-null list is sorted before it is serialized.
            remoteOfficeList = (remoteOfficeList == null) ? new ArrayList() : InvDBUtil.sortBranchOfficeList(remoteOfficeList);
            resJSON.put("remoteOfficeList", new JSONArray(remoteOfficeList));
            resJSON.put("remoteOfficeListSize", remoteOfficeList.size());
            // Custom groups are fetched without the login id, whereas remote offices are fetched
            // per login. Each group map is reduced to groupName and cgResourceId with the same
            // "null" text for missing values.
            List customGpList = CustomGroupCoreUtil.getUserMappedCustomGroups();
            customGpList = (customGpList == null) ? new ArrayList() : InvDBUtil.sortCGList(customGpList);
            iterator = customGpList.iterator();
            while (iterator.hasNext()) {
                Map<String, String> customGroupProperty = (HashMap) iterator.next();
                Map<String, String> customGroupMap = new HashMap<String, String>();
                customGroupMap.put("groupName", String.valueOf(customGroupProperty.get("CUSTOM_GP_NAME")));
                customGroupMap.put("cgResourceId", String.valueOf(customGroupProperty.get("CUSTOM_GP_ID")));
                customGroupList.add(customGroupMap);
            }
            resJSON.put("customGroupList", new JSONArray(customGroupList));
            resJSON.put("customGroupListSize", customGroupList.size());
            Map<String, Object> osPlatformDetails = RDSUtil.updateOsPlatformDetails();
            // os_list_size must be an Integer in the returned map; a missing value fails the
            // unboxing cast, and that failure surfaces as the internal error.
            int osListSize = (int) osPlatformDetails.get("os_list_size");
            JSONObject osPlatformDetailsMap = new JSONObject(osPlatformDetails);
            resJSON.put("osPlatformDetails",osPlatformDetailsMap);
            resJSON.put("osListSize",osListSize);
            // Same DISABLED_STATUS filtering and name mapping as in displayHomePage, using the
            // customer id and the admin flag from dcUser.
            JSONArray disableJSONArray = ToolsCommonUtil.getInstance().getDisabledToolsList(customerId, isAdmin);
            List<String> disabledTools = new ArrayList<>();
            for (int index = 0; index < disableJSONArray.length(); index++) {
                JSONObject jsonObj = (JSONObject) disableJSONArray.get(index);
                if (Boolean.parseBoolean(jsonObj.get("DISABLED_STATUS").toString())) {
                    if (jsonObj.getString("DISABLED_TOOL").equals("COMMAND_PROMPT")) {
                        disabledTools.add("commandPrompt");
                    } else if (jsonObj.getString("DISABLED_TOOL").equals("FILE_MANAGER")) {
                        disabledTools.add("fileManager");
                    }
                }
            }
            resJSON.put("disabledTools", disabledTools);
            return SingleConfigUtil.toMap(resJSON);
        } catch (Exception e) {
            SyMLogger.error(logger, sourceClass, sourceMethod,  "Exception Occurred : ", e);
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "dc.rest.api_internal_error");
        }
    }

    /**
     * Counts managed computers whose INSTALLATION_STATUS equals 22 and writes the count into the
     * caller's paramsMap, which is also the return value. With a count above zero it adds
     * defaultRemoteOfficeResourceID and stores GS_Agent_Install as "true". Errors are only logged,
     * so the map comes back with whatever keys were set before the failure, possibly none of them.
     */
    public Map<String,Object> getManagedComputerCount(Map<String,Object> paramsMap) {
        String sourceMethod = "getManagedComputerCount";
        int mcCount = 0;
        try{
            Criteria cr = new Criteria(Column.getColumn("ManagedComputer", "INSTALLATION_STATUS"), new Integer(22), QueryConstants.EQUAL);
            mcCount = SoMCoreUtil.getInstance().getAllSoMComputer(cr).size("ManagedComputer");
            paramsMap.put("managedComputerCount",mcCount);
            if(mcCount>0){
                // Resolved only when at least one counted computer exists;
                // getDefaultRemoteOfficeResourceID itself yields -1 when it finds no row.
                Long resourceID = getDefaultRemoteOfficeResourceID();
                paramsMap.put("defaultRemoteOfficeResourceID",resourceID);
                Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
                // The customer id is used as the tech id key for this parameter, whereas other
                // calls use login ids or the default tech id.
                ToolsCommonUtil.getInstance().setToolsTechParam(customerId,"GS_Agent_Install","true");
            }
        }catch (Exception ex) {
            SyMLogger.error(logger, sourceClass, "getManagedComputerCount", "Exception Occurred : ", ex);
        }
        return paramsMap;
    }

    /**
     * Returns the RESOURCE_ID of the first ManagedComputer row from a lookup with null arguments,
     * or -1 when there is no row or the lookup throws. The boxed null is mapped to -1 because the
     * return type is primitive long.
     */
    private long getDefaultRemoteOfficeResourceID() {
        Long resourceId = null;
        String sourceMethod = "getDefaultRemoteOfficeResourceID";
        try {
               DataObject mcDo = SoMCoreUtil.getInstance().getManagedComputerDO(null, null);
                // An empty DataObject leaves resourceId null, which the return statement turns
                // into -1.
                if (!mcDo.isEmpty()) {
                    Row mcRow = mcDo.getFirstRow("ManagedComputer");
                     resourceId = (Long) mcRow.get("RESOURCE_ID");
                }
        } catch (Exception ex) {
            SyMLogger.error(logger, sourceClass, "getDefaultRemoteOfficeResourceID", "Exception Occurred : ", ex);

        }
        return resourceId != null ? resourceId : -1L;
    }

    /**
     * Reads the close flag from isUserClose and falls back to close. When either key is present,
     * any value, even "false", stores HOME_GETTING_STARTED_CLOSE as "true" for the current user,
     * and the call returns false. When both are absent, it returns the stored value, and a missing
     * value or any error gives false. For example, a request with close=yes stores true and
     * returns false, and the next request without the key returns true.
     */
    private boolean isGettingStartedClosed(Map<String,Object> requestParams){
        String sourceMethod = "isGettingStartedClosed";
        String param = "HOME_GETTING_STARTED_CLOSE";
        boolean close = false;
        String closeStr = (String) requestParams.get("isUserClose");
        closeStr = closeStr == null ? (String)requestParams.get("close") : closeStr;
        try{
            Long userID = ApiFactoryProvider.getAuthUtilAccessAPI().getUserID();
            if(closeStr != null){
                SyMUtil.updateUserParameter(userID,param,String.valueOf(true));
            }
            else{
                String closeDB = SyMUtil.getUserParameter(userID,param);
                if(closeDB != null) {
                    close = Boolean.parseBoolean(closeDB);
                }
            }
        }catch(Exception ex) {
            SyMLogger.error(logger, sourceClass, "isGettingStartedClosed", "Exception Occurred : ", ex);
        }
        return close;
    }

    public List fetchRecentlyConnectedDevices(Long loginID, Integer offset, Integer limit) throws DCAPIException {
        String sourceMethod = "fetchRecentlyConnectedDevices";
        JSONObject resJSON = new JSONObject();
        try {
            // Offsets above 11 skip all lookups and fall through to the empty list at the end. A
            // null offset fails unboxing here and becomes the internal error.
            if(offset<=11){
                // Returns recent remote-session computers for the login, paged by offset and
                // limit.
                JSONArray recentDeviceList =rapUtils.getRecentRdsComputersJson(loginID, offset,limit);
                // When not SAS, recent mobile devices are fetched without paging and appended
                // after the computers as JSON text strings rather than objects.
                if (! CustomerInfoUtil.isSAS()) {
                    JSONArray recentRdsMobileDevices = ToolsSearchUtil.getInstance().fetchMobileDevicesDetails("fetch_recent_session_rap_devices", null);
                    for (int i = 0; i < recentRdsMobileDevices.length(); i++) {
                        recentDeviceList.put(recentRdsMobileDevices.getJSONObject(i).toString());
                    }
                }
                // An empty result is replaced by a single placeholder object whose computerData is
                // noRecentComputerList, so for offsets up to 11 the caller never receives an empty
                // list.
                if(recentDeviceList.length() == 0){
                    resJSON.put("computerData", "noRecentComputerList");
                    recentDeviceList.put(resJSON);
                }
                return SingleConfigUtil.toList(recentDeviceList);
            }
        }catch (Exception ex){
            SyMLogger.error(logger, sourceClass, sourceMethod, "Exception Occurred : ", ex);
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "dc.rest.api_internal_error");
        }
        return new ArrayList();
    }

    /**
     * Same offset gate and empty-list placeholder as fetchRecentlyConnectedDevices, with
     * noFavComputerList as the marker. No mobile devices are added here.
     */
    public List fetchFavoriteComputers(Long loginID, Integer offset, Integer limit) throws DCAPIException{
        String sourceMethod = "fetchFavoriteComputer";
        JSONObject resJSON = new JSONObject();
        try {
            if(offset<=11){
                JSONArray favCompList = rapUtils.getFavoriteComputersInfoJson(loginID, offset,limit);
                if(favCompList.length() == 0){
                    resJSON.put("computerData", "noFavComputerList");
                    favCompList.put(resJSON);
                }
                return SingleConfigUtil.toList(favCompList);
            }
        }catch (Exception ex){
            SyMLogger.error(logger, sourceClass, sourceMethod, "Exception Occurred : ", ex);
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "dc.rest.api_internal_error");
        }
        return new ArrayList();
    }

    /**
     * Same flow as fetchRecentlyConnectedDevices for live sessions. Computers come from rapUtils,
     * then, when not SAS, live mobile sessions are appended as JSON strings, and noLiveSessionList
     * is the placeholder.
     */
    public List fetchLiveSessionDevices(Long loginID, Integer offset, Integer limit) throws DCAPIException{
        String sourceMethod = "fetchLiveSessionDevices";
        JSONObject resJSON = new JSONObject();
        try {
            if(offset<=11){
                JSONArray liveSessionList = rapUtils.getLiveSessionComputersJson(loginID, offset,limit);
                if (! CustomerInfoUtil.isSAS()) {
                    JSONArray getLiveSessionMobileDevices = ToolsSearchUtil.getInstance().fetchMobileDevicesDetails("fetch_live_session_rap_devices", null);
                    for (int i = 0; i < getLiveSessionMobileDevices.length(); i++) {
                        liveSessionList.put(getLiveSessionMobileDevices.getJSONObject(i).toString());
                    }
                }

                if(liveSessionList.length() == 0){
                    resJSON.put("computerData", "noLiveSessionList");
                    liveSessionList.put(resJSON);
                }
                return SingleConfigUtil.toList(liveSessionList);
            }
        }catch (Exception ex){
            SyMLogger.error(logger, sourceClass, sourceMethod, "Exception Occurred : ", ex);
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "dc.rest.api_internal_error");
        }
        return new ArrayList();
    }

    /**
     * Reports Live_Session_Count as the number of entries in the cached meetings map across all
     * sessions, or 0 when the cache holds no map.
     */
    public Map<String,Object> fetchLiveSessionsCount(Long loginID) throws DCAPIException {
        String sourceMethod = String.format("%s::%s - ",sourceClass,"fetchLiveSessionsCount");
        try{
            int liveSessionsCount = 0;
            Map<String, Object> liveSessionsCountJson = new HashMap<>();
            Optional<Map> liveMeetingsOptMap = ServiceUtil.getInstance().getRCMeetingsMapFromCache();
            if ( liveMeetingsOptMap.isPresent() ){
                Map liveMeetings = liveMeetingsOptMap.get();
                liveSessionsCount = liveMeetings.size();
            }
            liveSessionsCountJson.put("Live_Session_Count", liveSessionsCount);
            return liveSessionsCountJson;
        }
        catch (Exception ex){
            SyMLogger.error(logger, sourceClass, sourceMethod, "Exception Occurred : ", ex);
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "dc.rest.api_internal_error");
        }

    }

    /**
     * Converts the home-page resource info JSON for resourceID into a map; any failure in the
     * lookup or the conversion becomes the internal error.
     */
    public Map<String,Object> fetchResourceDetails(Long resourceID) throws DCAPIException {
    String sourceMethod = "fetchResourceDetails";
    try{
         JSONObject resourceInfoMap = rapUtils.getHomePageResourceInfo(resourceID);
         return SingleConfigUtil.toMap(resourceInfoMap);
    }catch (Exception ex){
      SyMLogger.error(logger, sourceClass, sourceMethod, "Exception Occurred : ", ex);
        throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "dc.rest.api_internal_error");
     }
    }

    /**
     * rapUtils takes loginID first and then resourceID, the reverse of this method's parameters.
     * Its boolean result is returned unchanged.
     */
    public Boolean removeFavoriteComputer(Long resourceID, Long loginID) throws DCAPIException {
       String sourceMethod = "removeFavoriteComputer";
       Boolean isRemovedFavorite = Boolean.FALSE;
       try{
            isRemovedFavorite =  rapUtils.removeFavoriteComputer(loginID, resourceID);
            return isRemovedFavorite;
       }catch (Exception ex){
           SyMLogger.error(logger,sourceClass,sourceMethod,"Exception Occurred : ",ex);
           throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "dc.rest.api_internal_error");
       }
   }

    /**
     * Saves the favorite only when the login manages the computer. Otherwise it logs a warning and
     * returns false without touching favorites. markFirstComputerFav uses this result, so
     * displayHomePage stores the first-favorite flag only after a successful save.
     */
    public Boolean saveFavoriteComputer(Long resourceID, Long loginID) throws DCAPIException{
        String sourceMethod = "saveFavoriteComputer";
        Boolean isFavAdded = Boolean.FALSE;
        try{
            if(SoMUserHandler.isUserManagingComputer(loginID, resourceID)){
                isFavAdded =  rapUtils.saveFavoriteComputer(loginID, resourceID);
                SyMLogger.debug(logger, sourceClass, sourceMethod, "Favorite Added : {0}", new Object[]{isFavAdded});
                return isFavAdded;
            }
            else{
                SyMLogger.warning(logger, sourceClass, sourceMethod, "User with loginId - {0} do not have sufficient permission to access resourceId - {1}", new Object[]{loginID,resourceID});
            }
        }catch (Exception ex){
            SyMLogger.error(logger,sourceClass,sourceMethod,"Exception Occurred : ",ex);
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "dc.rest.api_internal_error");
        }
        return isFavAdded;
    }

    /**
     * Compares the client's updateVersion with the server's status version. isStatusUpdated starts
     * false and flips to true only when a change is reported, while updatedVersion carries the
     * latest number in every successful response for the client to send back on its next check.
     */
    public Map<String,Object> checkForStatusChange(String updateVersion) throws DCAPIException {
        String sourceMethod = "checkForStatusChange";
        Map<String,Object> statusMap = new HashMap<>();
        try{
            statusMap.put("isStatusUpdated",Boolean.FALSE);
            boolean isStatusUpdated = ToolsCommonUtil.getInstance().isChangeInStatus(updateVersion);
            int latestVersion = ToolsCommonUtil.getInstance().getUpdatedStatusVersion();
            if(isStatusUpdated){
                statusMap.put("isStatusUpdated",Boolean.TRUE);
            }
            statusMap.put("updatedVersion",latestVersion);
            SyMLogger.debug(logger,sourceClass,sourceMethod,"showProps : {0}",new Object[]{statusMap});
            return statusMap;
        }catch (Exception ex){
            SyMLogger.error(logger,sourceClass,sourceMethod,"Exception Occurred : ",ex);
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "dc.rest.api_internal_error");
        }
    }

    /**
     * Requires resourceIds as an ArrayList of numeric strings. Every id is checked against the
     * current login's scope before any status is read. The first id outside that scope stops the
     * call with 401, which the next catch rethrows unchanged instead of turning it into 500. A
     * non-numeric id fails parsing and becomes the internal error.
     */
    public Map<String, Object> checkAgentInstallationStatus(Map<String,Object> paramsMap) throws DCAPIException {
        String sourceMethod = "checkAgentInstallationStatus";
        try{
            ArrayList<String> resIdsList = (ArrayList<String>) paramsMap.get("resourceIds");
            String[] resourceIdsArr = resIdsList.toArray(new String[0]);
            Long loginId = DMUserHandler.getLoginId();
            for(String resourceid:resourceIdsArr) {
                if(!DCCoreUserHandler.isUserManagingComputer(loginId, Long.parseLong(resourceid))) {
                    logger.log(Level.INFO, "{0} doesn't come under user's scope of managed computers", resourceid);
                    throw new DCAPIException(Response.Status.UNAUTHORIZED, DCAPIErrorCodes.UAC_UNAUTHORIZED, "dc.rest.authentication.unauthorized");
                }
            }
            JSONObject agentInstStatus = rapUtils.getAgentInstallationStatusForResIds(resourceIdsArr);
            return SingleConfigUtil.toMap(agentInstStatus);
        }catch (DCAPIException ex){
            throw ex;
        }catch (Exception ex){
            SyMLogger.error(logger,sourceClass,sourceMethod,"Exception Occurred : ",ex);
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "dc.rest.api_internal_error");
        }
    }

    /**
     * loginID and adObjIds are both required. The AD object ids are passed as an array, and the
     * resulting details array is wrapped under resourceDetails.
     */
    public Map<String,Object> fetchResourceListDetails(Map<String,Object> paramsMap) throws DCAPIException {
        String sourceMethod = "fetchResourceListDetails";
        JSONObject resJSON = new JSONObject();
        try{
            Long loginId = Long.valueOf(paramsMap.get("loginID").toString());
            ArrayList<String> adObjIdsList = (ArrayList<String>) paramsMap.get("adObjIds");
            String[] adObjIdsArr = adObjIdsList.toArray(new String[0]);
            JSONArray resourceDetails =  rapUtils.getResourceDetailsJson(loginId, adObjIdsArr);
            resJSON.put("resourceDetails",resourceDetails);
            return SingleConfigUtil.toMap(resJSON);
        }catch (Exception ex){
            SyMLogger.error(logger,sourceClass,sourceMethod,"Exception Occurred : ",ex);
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "dc.rest.api_internal_error");
        }
    }

    /**
     * Applies three settings in order: notification-server alerts, tools alerts using isSecure,
     * then the new-feature message visibility. A failure in a later step leaves the earlier ones
     * applied and returns the internal error.
     */
    public Response setAlertMessages(boolean isSecure) throws DCAPIException{
        try{
            rapUtils.setNotificationServerAlertSettings();
            rapUtils.setToolsAlertSettings(isSecure);
            rapUtils.hideOrUnhideRAPNewFeatureMsg();
            return Response.ok().build();
        }catch (Exception ex){
            logger.log(Level.SEVERE,"Exception while setting homepage messages",ex);
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "dc.rest.api_internal_error");
        }
    }

    /**
     * Lists the current customer's managed domains with their credential state, then finds a
     * default local domain and its computer count. Only query, SQL and JSON exceptions become the
     * internal error. Failures while reading local domains are logged and leave the count at 0 and
     * the default domain empty.
     */
    public Map<String,Object> getDiscoveredDomainsComputers() throws DCAPIException {
        String sourceMethod = "getDiscoveredDomainsComputers";
        Connection conn = null;
        DataSet computerDataSet = null;
        JSONObject domainComputerInfo = new JSONObject();
        try{
            Long customerID = CustomerInfoUtil.getInstance().getCustomerId();
            // The inner join keeps only resources that have a ManagedDomain row, and the criteria
            // limit them to the current customer.
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Resource"));
            Join domainJoin = new Join("Resource", "ManagedDomain", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN);
            selectQuery.addJoin(domainJoin);
            selectQuery.addSelectColumn(Column.getColumn("Resource", "RESOURCE_ID"));
            selectQuery.addSelectColumn(Column.getColumn("Resource", "NAME"));
            selectQuery.addSelectColumn(Column.getColumn("ManagedDomain", "HAS_CREDENTIALS"));

            Criteria cri = new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL);
            selectQuery.setCriteria(cri);

            JSONArray domainArr = new JSONArray();
            // The finally block releases the data set and then the connection, even when iteration
            // throws.
            conn = RelationalAPI.getInstance().getConnection();
            try {
                computerDataSet = RelationalAPI.getInstance().executeQuery(selectQuery, conn);
                while (computerDataSet.next()) {
                    Long RId = (Long) computerDataSet.getValue("RESOURCE_ID");
                    String domainName = (String) (computerDataSet.getValue("NAME"));
                    boolean credStatus = (Boolean) computerDataSet.getValue("HAS_CREDENTIALS");
                    String credStatusStr = Boolean.toString(credStatus);
                    // Null names and the macosgroup and linuxosgroup entries, compared ignoring
                    // case, are left out. HAS_CRED is sent as the text "true" or "false".
                    if ((domainName!=null) && (!domainName.equalsIgnoreCase("macosgroup")) && (!domainName.equalsIgnoreCase("linuxosgroup"))) {
                        JSONObject newDom = new JSONObject();
                        newDom.put("DOMAIN_NAME", domainName);
                        newDom.put("DOMAIN_ID", RId);
                        newDom.put("HAS_CRED", credStatusStr);
                        domainArr.put(newDom);
                    }
                }
            }finally {
                if(computerDataSet != null) {
                    try {
                        computerDataSet.close();
                    } catch (SQLException ex) {
                        SyMLogger.error(logger, sourceClass, sourceMethod, "Exception while closing computerDataSet {0}", ex);
                    }
                }
                ToolsCommonUtil.getInstance().closeConnection(conn);
            }

            int computersCount = 0;
            String defaultDomain = "";
            try {
                // Starts empty, so a failed local-domain lookup below skips the loop instead of
                // failing the call.
                List lisADObjects = new ArrayList();
                try {
                    lisADObjects = DCApiFactoryProvider.getADAccessAPI().nativeGetLocalDomain();
                } catch (Exception ex) {
                    SyMLogger.error(logger, sourceClass, sourceMethod, "Exception while closing computerDataSet {0}", ex);
                }
                ADTreeHandler adT = new ADTreeHandler();
                // The first local domain whose ContainerADObjectRel lookup is non-empty sets both
                // the count and the default domain, and the loop stops there. For example, with
                // domain A having no rows and domain B having 5, the result is 5 and B.
                for (Object lisADObject : lisADObjects) {
                    Properties domainProp = (Properties) lisADObject;
                    String domain = domainProp.getProperty("domainName");
                    DataObject compsCountDO = adT.getADObjectRelDO(customerID, domain, null);
                    if (compsCountDO != null && !compsCountDO.isEmpty()) {
                        int rowCount = compsCountDO.size("ContainerADObjectRel");
                        if (computersCount == 0) {
                            computersCount = rowCount;
                            defaultDomain = domain;
                         break;
                        }
                    }
                }
            } catch (DataAccessException ex) {
                SyMLogger.error(logger, sourceClass, sourceMethod, "Exception while getting computer resource information by AD object ID", ex);
            }

            domainComputerInfo.put("DOMAINS_LIST",domainArr);
            domainComputerInfo.put("COMPUTER_COUNT", computersCount);
            domainComputerInfo.put("DEFAULT_DOMAIN", defaultDomain);
            return SingleConfigUtil.toMap(domainComputerInfo);
        }catch (QueryConstructionException | SQLException | JSONException ex) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Exception while getting computer resource information by AD object ID {0}", ex);
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "dc.rest.api_internal_error");
        }
    }

    /**
     * Looks up the current customer's managed domain by NetBIOS name and reports its resource id
     * and credential flag as strings. With no match it returns "-1" and "false", and a null
     * HAS_CREDENTIALS also reads as "false".
     */
    public Map<String, Object> checkDomainCredentials(String domainNetBiosName) throws DCAPIException {
        String sourceMethod = "checkDomainCredentials";
        JSONObject domainValidationInfo = new JSONObject();
        try{
            String domainResId = "-1";
            Boolean hasCred = false;
            Long customerID = CustomerInfoUtil.getInstance().getCustomerId();
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ManagedDomain"));
            selectQuery.addSelectColumn(Column.getColumn("ManagedDomain", "RESOURCE_ID"));
            selectQuery.addSelectColumn(Column.getColumn("ManagedDomain", "HAS_CREDENTIALS"));
            selectQuery.addJoin(new Join("ManagedDomain", "Resource", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, Join.INNER_JOIN));

            Criteria cri = new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL);
            // Both conditions must hold: the resource belongs to the current customer and its
            // DOMAIN_NETBIOS_NAME equals the argument.
            cri = cri.and(new Criteria(Column.getColumn("Resource", "DOMAIN_NETBIOS_NAME"), domainNetBiosName, QueryConstants.EQUAL, false));

            selectQuery.setCriteria(cri);
            DataObject domainDO = SyMUtil.getPersistenceLite().get(selectQuery);
            if(domainDO!=null && !domainDO.isEmpty()){
                Row domainRow = domainDO.getRow("ManagedDomain");
                hasCred =(domainRow != null) ? (Boolean) domainRow.get("HAS_CREDENTIALS"): null;
                if (hasCred == null) {
                    hasCred = false;
                }
                Long resIdLong = domainRow != null ? (Long) domainRow.get("RESOURCE_ID"): null;
                if(resIdLong !=null){
                    domainResId = String.valueOf(resIdLong);
                }
            }
            domainValidationInfo.put("resourceID", domainResId);
            domainValidationInfo.put("hasCredential", String.valueOf(hasCred));
            return SingleConfigUtil.toMap(domainValidationInfo);
        } catch (DataAccessException | JSONException ex) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Exception while checking domain credentials ", ex);
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "dc.rest.api_internal_error");
        }
    }

    /**
     * Resolves an AD object id to a computer name and domain, adds that container resource as a
     * managed computer, and returns the resulting resource id and domain name. When the container
     * lookup is empty or yields nulls, each missing value is returned as "-1".
     */
    public Map<String, Object> addResourceForADObjectId(String adObjectIdStr) throws DCAPIException {
        String sourceMethod = "addResourceForADObjectId";
        JSONObject computerDomainInfo = new JSONObject();
        try{
            String resourceId = null;
            String domainName = null;
            long adObjectId = Long.parseLong(adObjectIdStr);
            Long customerId = CustomerInfoUtil.getInstance().getCustomerId();

            ADTreeHandler adT = new ADTreeHandler();
            DataObject containerDetailsDO = adT.getADContainerObjectDO(customerId,adObjectId);
            if(containerDetailsDO !=null && !containerDetailsDO.isEmpty()){
                Row containerObjRow = containerDetailsDO.getRow("ContainerADObjectRel");
                String compName = containerObjRow != null ? (String) containerObjRow.get("NAME"): null;
                Row containerRow = containerDetailsDO.getRow("Container");
                domainName = containerRow != null ? (String) containerRow.get("DOMAIN_NETBIOS_NAME"): null;
                // Runs even when compName or domainName is null; a null result is reported as "-1"
                // below.
                resourceId = ToolsCommonUtil.getInstance().addContainerResourceToManagedComputer(compName,domainName,customerId);
            }
            if(resourceId == null){
                resourceId = "-1";
            }
            if(domainName == null){
                domainName = "-1";
            }
            computerDomainInfo.put("resourceID",resourceId);
            computerDomainInfo.put("domainName",domainName);
            return SingleConfigUtil.toMap(computerDomainInfo);
        } catch (DataAccessException | JSONException ex) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Exception while getting computer resource information by AD object ID{0}", ex);
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "dc.rest.api_internal_error");
        }
    }

   /**
    * Gets computer suggestions for searchValue, passing filterParams serialized as a JSON string.
    * When not SAS, it appends matching mobile devices as JSON text. searchValue is required; a
    * missing key fails on toString and becomes the internal error.
    */
   public List showSearchList(HashMap searchParamsMap, DCUser dcUser) throws DCAPIException{
        List resourceList = new ArrayList();
       try {
            String searchValue = searchParamsMap.get("searchValue").toString();
            LinkedHashMap<String, Object> searchFilters = (LinkedHashMap)searchParamsMap.get("filterParams");
            String filterString = new JSONObject(searchFilters).toString();
            resourceList = rapSearchUtil.getSuggestData(searchValue,filterString);
            if (! CustomerInfoUtil.isSAS()) {
                JSONArray mobileDevicesData = ToolsSearchUtil.getInstance().fetchMobileDevicesDetails("fetch_rap_devices", searchValue);
                for (int i = 0; i < mobileDevicesData.length(); i++) {
                    resourceList.add(mobileDevicesData.getJSONObject(i).toString());
                }
            }
           return resourceList;
        }catch (Exception ex) {
            SyMLogger.error(logger, sourceClass, "showSearchList", "Exception Occurred : ", ex);
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "dc.rest.api_internal_error");
        }
    }

    /**
     * Marks one computer as favorite for the login. Returns false when no computer qualifies or
     * when the login does not manage the chosen one, and in either case displayHomePage leaves the
     * first-favorite flag unset.
     */
    public boolean markFirstComputerFav(Long loginId) throws DCAPIException {
        Long resourceId = getFirstComputerResourceID();
        if (resourceId == null) {
            logger.log(Level.INFO,"Cannot mark first computer favorite.Resource ID is null");
            return false;
        }
        return saveFavoriteComputer(resourceId,loginId);
    }

    /**
     * Chooses a computer by inner-joining live status, excluding the unknown status, sorting and
     * taking the first row. Returns null when no row matches or the query throws.
     */
    public Long getFirstComputerResourceID() {
        Long resourceId = null;
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ManagedComputer"));
            Join liveStatusJoin = new Join("ManagedComputer", "ResourceLiveStatus", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, Join.INNER_JOIN);
            // Skip computers whose live status is unknown
            Criteria liveStatusCriteria = new Criteria(new Column("ResourceLiveStatus", "STATUS"),Integer.valueOf(LiveStatusConstants.resourceUnknown), QueryConstants.NOT_EQUAL);
            // Ascending on STATUS, so the first row returned has the smallest status value among
            // the remaining computers.
            SortColumn liveStatusSort = new SortColumn("ResourceLiveStatus", "STATUS", Boolean.TRUE);
            selectQuery.addSelectColumn(Column.getColumn("ManagedComputer", "RESOURCE_ID"));

            selectQuery.addJoin(liveStatusJoin);
            selectQuery.setCriteria(liveStatusCriteria);
            selectQuery.addSortColumn(liveStatusSort);
            DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
            if (dataObject != null && !dataObject.isEmpty()) {
                Row row = dataObject.getFirstRow("ManagedComputer");
                resourceId = (row != null) ? row.getLong("RESOURCE_ID") : null;
            }
        } catch (Exception e) {
            SyMLogger.error(logger, sourceClass, "markFirstComputerFav", "Exception Occurred while marking first computer Fav : ", e);
        }
        return resourceId;
    }
}
