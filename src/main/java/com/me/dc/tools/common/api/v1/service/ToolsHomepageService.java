/*
 * Builds the payload for the tools home page and answers its other API calls: the patch computer
 * and user lists, search suggestions, and the recent-activity feed filtered by the caller's role.
 * Each public method turns its work into a Map or List through SingleConfigUtil. It logs any
 * exception and rethrows it as an internal-server-error DCAPIException, so callers see one failure
 * shape. The only state kept across calls is the logger and three fixed module ids used by
 * getRecentActivity.
 */
package com.me.dc.tools.common.api.v1.service;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.SoMCoreUtil;
import com.adventnet.sym.server.tools.RDSUtil;
import com.adventnet.sym.server.tools.ToolsCommonUtil;
import com.adventnet.sym.server.tools.util.ToolsRecentActivityHandler;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.configuration.core.SingleConfigUtil;
import com.me.dc.tools.common.api.v1.util.ToolsRecentActivityUtil;
import com.me.dc.tools.common.api.v1.util.ToolsSearchUtil;
import com.me.dc.tools.remotecontrol.api.v1.service.RDSService;
import com.me.dc.uac.api.v1.model.DCUser;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.customgroup.CustomGroupingHandler;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.logger.SyMLogger;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class ToolsHomepageService {
    private static String sourceClass = ToolsHomepageService.class.getName();
    Logger logger = Logger.getLogger("ToolsLogger");

   /**
    * Fixed module ids compared against the set that getModulesList returns in getRecentActivity;
    * they are not read from moduleIdMap.
    */
   private long rdsModID = 8;
   private long toolsModID = 5;
   private long toolsPMModID = 2;

    /**
     * Expects customerID, isAdmin, userName and userID in paramsMap; a missing key throws a
     * NullPointerException, which the catch turns into the 500 DCAPIException.
     */
    public Map displayHomePage(Map paramsMap) throws DCAPIException {
        JSONObject resJSON = new JSONObject();
        try {
            Long customerId = Long.valueOf(paramsMap.get("customerID").toString());
            Boolean isAdmin = Boolean.valueOf(paramsMap.get("isAdmin").toString());
            String userName = paramsMap.get("userName").toString();
            Map<String, Object> osPlatformDetails = RDSUtil.updateOsPlatformDetails();

            // The cast needs os_list_size to be present as an Integer, or the call fails through
            // the catch block.
            int osListSize = (Integer) osPlatformDetails.get("os_list_size");
            JSONObject osPlatformDetailsMap = new JSONObject(osPlatformDetails);
            resJSON.put("osPlatformDetails", osPlatformDetailsMap);
            resJSON.put("osListSize", osListSize);
            resJSON.put("settingProps", RDSService.getSettingsMap(paramsMap));
            resJSON.put("isServerRestarted", ToolsCommonUtil.getInstance().isServerRestarted());
            resJSON.put("techName", userName);
            // Rows whose DISABLED_STATUS is not "true" are skipped, and only three tool names are
            // mapped to client keys; any other DISABLED_TOOL value is ignored. For example,
            // {DISABLED_TOOL: "FILE_MANAGER", DISABLED_STATUS: "true"} adds "fileManager".
            JSONArray disableJSONArray = ToolsCommonUtil.getInstance().getDisabledToolsList(customerId, isAdmin);
            List disabledTools = new ArrayList();
            for (int mcCount = 0; mcCount < disableJSONArray.length(); mcCount++) {
                JSONObject jsonObj = (JSONObject) disableJSONArray.get(mcCount);
                if (Boolean.valueOf(jsonObj.get("DISABLED_STATUS").toString())) {
                    if (jsonObj.getString("DISABLED_TOOL").equals("COMMAND_PROMPT")) {
                        disabledTools.add("commandPrompt");
                    } else if (jsonObj.getString("DISABLED_TOOL").equals("FILE_MANAGER")) {
                        disabledTools.add("fileManager");
                    } else if (jsonObj.getString("DISABLED_TOOL").equals("COMPUTER_RENAME")) {
                        disabledTools.add("computerRename");
                    }
                }
            }
            resJSON.put("disabledTools", disabledTools);
            int mcCount = SoMCoreUtil.getInstance().getManagedComputersCount((String) null);
            resJSON.put("managedComputerCount", mcCount);
            // This call can also write the user parameter when the request carries isUserClose, so
            // a home-page load can persist the dismissal as a side effect.
            boolean isGettingStartedClosed = isGettingStartedClosed(paramsMap, "HOME_GETTING_STARTED_CLOSE");
            // loadGettingStarted is only added when the panel is still open; when it is closed the
            // key is absent rather than false.
            if (!isGettingStartedClosed) {
                resJSON.put("loadGettingStarted", true);
            }
            return SingleConfigUtil.toMap(resJSON);
        } catch (Exception e) {
            SyMLogger.error(logger, sourceClass, "displayHomePage", "Exception in displayHomePage", e);
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error");
        }
    }


    /**
     * Any non-null isUserClose value, even "false", counts as a close and stores "true" for the
     * user. Otherwise the stored value is read, and an absent parameter means not closed. Errors
     * are logged and the current value of close is returned: false if userID is missing, but true
     * if the update itself fails, because close is set before the write.
     */
    private boolean isGettingStartedClosed(Map paramsMap, String parameter) {
        boolean close = false;
        String closeStr = null;
        try {
            if (paramsMap.get("isUserClose") != null) {
                closeStr = paramsMap.get("isUserClose").toString();
            }
            Long userID = Long.valueOf(paramsMap.get("userID").toString());
            if (closeStr != null) {
                close = true;
                SyMUtil.updateUserParameter(userID, parameter, String.valueOf(close));
            } else {
                String closeDB = SyMUtil.getUserParameter(userID, parameter);
                if (closeDB != null) {
                    close = Boolean.valueOf(closeDB).booleanValue();
                }
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception in  isGettingStartedClosed  : ", ex);
        }
        return close;
    }

    /**
     * Reads in two steps. It first collects the member resource ids of the custom group named "All
     * Features Group", then finds the user ids mapped to those computers with an IN criteria. The
     * user list keeps one entry per mapping row and is not deduplicated, so a user mapped to two
     * of the computers appears twice.
     */
    public Map getPatchComputers() throws DCAPIException {
        JSONObject jsonObj = new JSONObject();
        List patchUsersList = new ArrayList();
        List patchComputersList = new ArrayList();
        try {
            Long cgId = CustomGroupingHandler.getCustomGroupID("All Features Group");

            Criteria critCom = new Criteria(Column.getColumn("CustomGroupMemberRel", "GROUP_RESOURCE_ID"), cgId, QueryConstants.EQUAL);
            DataObject cgCompDOCom = SyMUtil.getPersistence().get("CustomGroupMemberRel", critCom);
            if (!cgCompDOCom.isEmpty()) {
                Iterator it = cgCompDOCom.getRows("CustomGroupMemberRel");
                while (it.hasNext()) {
                    Row meetingRow = (Row) it.next();
                    Long resID = (Long) meetingRow.get("MEMBER_RESOURCE_ID");
                    patchComputersList.add(resID);
                }
            }
            // Must run after the first loop, since the IN list is built from the computer ids
            // gathered above.
            Criteria critUser = new Criteria(Column.getColumn("UserComputerMappingRel", "COMPUTER_RESOURCE_ID"), patchComputersList.toArray(), QueryConstants.IN);
            DataObject cgCompDOUser = SyMUtil.getPersistence().get("UserComputerMappingRel", critUser);
            if (!cgCompDOUser.isEmpty()) {
                Iterator it = cgCompDOUser.getRows("UserComputerMappingRel");
                while (it.hasNext()) {
                    Row meetingRow = (Row) it.next();
                    Long userID = (Long) meetingRow.get("USER_RESOURCE_ID");
                    patchUsersList.add(userID);
                }
            }
            JSONArray patchComputersArray = new JSONArray(patchComputersList);
            JSONArray patchUsersArray = new JSONArray(patchUsersList);
            jsonObj.put("computersList", patchComputersArray);
            jsonObj.put("usersList", patchUsersArray);
            return SingleConfigUtil.toMap(jsonObj);
        } catch (Exception ex) {
            SyMLogger.error(logger, sourceClass, "getPatchComputers", "Exception while getPatchComputers.....", ex);
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error");
        }
    }

    /**
     * Pure delegation to ToolsSearchUtil; it adds only the uniform error wrapping.
     */
    public List showSearchList(String searchValue, String selectedSearchParamId,DCUser dcUser) throws DCAPIException {
        try {
            return ToolsSearchUtil.getInstance().getSearchSuggestionList(searchValue, selectedSearchParamId, dcUser);
        } catch (Exception e) {
            SyMLogger.error(logger, sourceClass, "showSearchList", "Exception while showSearchList.....", e);
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error");
        }
    }

    /**
     * Admins always get TOOLS_RDS_MODULES. For other users, the read-module ids resolved from the
     * role names are narrowed to the ones this role holds. The checks then pick the module group,
     * in order: RDS with tools, RDS only, tools only, then patch only.
     */
    public List getRecentActivity(Integer offset, Integer limit,Long customerId) throws DCAPIException {
        try {
            Long loginID = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
            Long roleID = DMUserHandler.getRoleIdForUser(loginID);
            boolean isAdmin = DMUserHandler.isUserInAdminRole(loginID);
            String[] roleList = {"Tools_Read", "Tools_Common_Read", "Tool_RDS_Read", "Tools_PM_Read"};
            Map<String, Long> moduleIdMap = ToolsRecentActivityHandler.getInstance().getDCModuleIds(roleList);
            Long toolsModId = moduleIdMap.get("Tools_Read");
            Long toolsCommonModId = moduleIdMap.get("Tools_Common_Read");
            Long rdsModId = moduleIdMap.get("Tool_RDS_Read");
            Long toolsPMModId = moduleIdMap.get("Tools_PM_Read");
            // The order here only feeds getModulesList; the branch checks below compare against
            // the fixed id fields instead.
            Long[] toolsRdsModIds = new Long[]{toolsModId, toolsCommonModId, rdsModId, toolsPMModId};
            String[] modulesList = ToolsRecentActivityHandler.TOOLS_RDS_MODULES;
            // A non-admin whose set matches none of the branches keeps the default
            // TOOLS_RDS_MODULES assigned above.
            if (!isAdmin) {
                Set  modulueList = ToolsRecentActivityUtil.getInstance().getModulesList(roleID, toolsRdsModIds);
                if (modulueList.contains(this.rdsModID) && modulueList.contains(this.toolsModID)) {
                    modulesList = ToolsRecentActivityHandler.TOOLS_RDS_MODULES;
                } else if (modulueList.contains(this.rdsModID)) {
                    modulesList = ToolsRecentActivityHandler.RDS_MODULES;
                } else if (modulueList.contains(this.toolsModID)) {
                    modulesList = ToolsRecentActivityHandler.TOOLS_MODULES;
                } else if (modulueList.contains(this.toolsPMModID)) {
                    modulesList = ToolsRecentActivityHandler.TOOLS_PATCH_MODULES;
                }
            }
            return SingleConfigUtil.toList(ToolsRecentActivityUtil.getInstance().getToolsEventModuleList(isAdmin, modulesList, offset, limit,customerId));
        } catch (Exception e) {
            SyMLogger.error(logger, sourceClass, "getRecentActivity", "Exception while getRecentActivity.....", e);
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error");
        }
    }

}
