/*
 * Serves the legacy patch API handlers: it creates and modifies automatic patch deployment (APD)
 * tasks, and it installs or uninstalls patches by building and persisting a deployment
 * configuration. Each public entry point reads its input from the APIRequest parameter map and
 * validates it step by step. The first failed check returns an error JSON, either from
 * setErrorDetails or built inline. Only when every check passes is a plain settings map assembled
 * and handed to APDService or ConfigDeployService. Target names (domains, remote offices, custom
 * groups, IP addresses) are resolved through shared helpers into resource IDs or into a
 * target-data tree of the form allTargets → singleTargetComponent → singleTargetRow, which
 * convertJSONtoHash flattens into nested maps. Several steps also store values as servlet request
 * and session attributes.
 */
package com.me.dc.patch.legacy_api;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.admin.SoMUtil;
import com.adventnet.sym.server.authentication.DCCoreUserHandler;
import com.adventnet.sym.server.config.ConfigUtil;
import com.adventnet.sym.server.filter.FilterHandler;
import com.adventnet.sym.server.filter.TargetGenerationUtil;
import com.adventnet.sym.server.patch.epm.EPMDataProvider;
import com.adventnet.sym.server.patch.util.PatchAPIUtil;
import com.adventnet.sym.server.patch.util.PatchConfigUtil;
import com.adventnet.sym.server.patch.util.PatchUtil;
import com.adventnet.sym.server.util.DCEventLogUtil;
import com.adventnet.sym.server.util.TaskUtil;
import com.adventnet.sym.webclient.configurations.ConfigurationUtil;
import com.adventnet.sym.webclient.configurations.SYMConfigUtil;
import com.me.dc.configuration.api.v1.service.ConfigDeployService;
import com.me.dc.patch.ssp.util.PatchSSPUtil;
import com.me.dc.patch.util.DeploymentUtils;
import com.me.dc.uac.api.v1.model.DCUser;
import com.me.dc.uac.api.v1.service.DCCoreUserService;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.devicemanagement.framework.server.util.Utils;
import com.me.devicemanagement.framework.webclient.api.util.APIRequest;
import com.me.devicemanagement.framework.webclient.api.util.APIUtil;
import com.me.ecp.deployment_policy.util.DeploymentPolicyAuthorizationUtil;
import com.me.ecp.deployment_policy.util.DeploymentTemplateHandler;
import com.me.uems.patch_mgmt.deployment.apd.api.v1.service.APDService;
import com.me.uems.patch_mgmt.deployment.apd.util.APDUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LegacyPatchApis {
    /**
     * Two named loggers. patchLogger receives failures from the lookup helpers. actionLogger
     * records task additions and modifications, the patches and resources a deployment targets,
     * and crashes caught in installPatches.
     */
    private final Logger patchLogger = Logger.getLogger("PatchManagementLogger");
    private final Logger actionLogger = Logger.getLogger("PatchActionLogger");
    /**
     * Shared event-log instance. Both APD task handlers write one event through it, and only after
     * the task has been saved, so a request rejected by validation writes no event.
     */
    DCEventLogUtil dcEventLogUtil = DCEventLogUtil.getInstance();

    /*
     * This API creates Automatic Patch Deployment Task
     */
    @SuppressWarnings("rawtypes")
    public JSONObject createAPDTask(APIRequest apiRequest) throws JSONException {
        // Validation runs in a fixed order and the first failed rule returns an error JSON; the
        // task is persisted only after all checks pass. Any unexpected exception, such as a
        // wrongly typed settings value, is caught at the end and reported as code 6004 together
        // with the exception message.
        JSONObject status = new JSONObject();
        try {
            PatchConfigUtil patchConfigUtil = new PatchConfigUtil();
            // The settings object must be a JSONObject under the "settings" key. If it is absent,
            // details is null and the first details.has call throws, which the outer catch turns
            // into a 6004 response.
            JSONObject details = (JSONObject) apiRequest.getParameterList().get("settings");
            // retValue counts the update categories that are missing or false. Each such key is
            // rewritten to the string "false", so the later details.getBoolean calls on these keys
            // succeed and yield false. For example, a request with only security_update true
            // leaves retValue at 7 and passes; a request with none of the eight keys reaches 8 and
            // is rejected.
            int retValue = 0;
            if (!details.has("security_update") || !details.getBoolean("security_update")) {
                details.put("security_update", "false");
                retValue++;
            }
            if (!details.has("non_security_update") || !details.getBoolean("non_security_update")) {
                details.put("non_security_update", "false");
                retValue++;
            }
            if (!details.has("thirdparty_update") || !details.getBoolean("thirdparty_update")) {
                details.put("thirdparty_update", "false");
                retValue++;
            }
            if (!details.has("definition_update") || !details.getBoolean("definition_update")) {
                details.put("definition_update", "false");
                retValue++;
            }
            if (!details.has("servicepack_update") || !details.getBoolean("servicepack_update")) {
                details.put("servicepack_update", "false");
                retValue++;
            }
            if (!details.has("featurepack_update") || !details.getBoolean("featurepack_update")) {
                details.put("featurepack_update", "false");
                retValue++;
            }
            if (!details.has("rollups") || !details.getBoolean("rollups")) {
                details.put("rollups", "false");
                retValue++;
            }
            if (!details.has("optional_updates") || !details.getBoolean("optional_updates")) {
                details.put("optional_updates", "false");
                retValue++;
            }
            if (retValue == 8) {
                return setErrorDetails("6004", "Specify at least one update");
            }
            // Missing app-filter keys default to "Patch All Applications" with empty lists. The
            // include_*_app_type branches below therefore always run and choose filter 0 when the
            // caller sends nothing.
            if (!details.has("include_tp_app_type")) {
                details.put("include_tp_app_type", "Patch All Applications");
            }
            if (!details.has("include_os_app_type")) {
                details.put("include_os_app_type", "Patch All Applications");
            }
            if (!details.has("os_applications")) {
                details.put("os_applications", "");
            }
            if (!details.has("tp_applications")) {
                details.put("tp_applications", "");
            }

            HashMap requestParams = apiRequest.getParameterList();
            // loginid is expected as a Long in the parameter map. The DCUser looked up from it is
            // passed to APDService when the task is saved.
            Long loginId = (Long) requestParams.get("loginid");
            DCUser dcUser = DCCoreUserService.getInstance().getLoginDataForUser(loginId);
            HttpServletRequest request = apiRequest.getHttpServletRequest();

            // The PatchMgmt_Write role is checked before any settings are read for the task. The
            // refusal is returned as JSON and is also recorded as the error code and message on
            // the APIUtil singleton.
            if (!DMUserHandler.isUserInRole(loginId, "PatchMgmt_Write")) {
                status.put("error_code", "7005");
                status.put("error", "User doesn't have access privileges to perform this operation");
                status.put("error_description", "User doesn't have access privileges to perform this operation");
                APIUtil.getInstance().setErrorCode("7005");
                APIUtil.getInstance().setErrorMessage("User doesn't have access privileges to perform this operation");
                return status;
            } else {
                if (details != null && details.length() > 0) {
                    String taskName = "";
                    String description = "";
                    // taskName is required, is read with toString (so a numeric value is accepted
                    // as text), must be non-empty and must be at most 80 characters.
                    if (!details.has("taskName")) {
                        return setErrorDetails("6004", I18N.getMsg("dc.wol.addWolTask.task_empty"));
                    }
                    taskName = details.get("taskName").toString();
                    if (taskName.equals("")) {
                        return setErrorDetails("6004", I18N.getMsg("dc.wol.addWolTask.task_empty"));
                    }
                    if (taskName.length() > 80) {
                        return setErrorDetails("6004", I18N.getMsg("desktopcentral.admin.scheduleTaskSettings.taskLengthAlert"));
                    }
                    // The two character checks have opposite polarity: validateSpecialChar returns
                    // true when the name is bad, while validateSpecialCharForLabel returns false
                    // when it is bad.
                    if (new PatchAPIUtil().validateSpecialChar(taskName)) {
                        return setErrorDetails("6004", I18N.getMsg("dc.common.TASK_NAME") + I18N.getMsg("dc.conf.ffconfig.not_contain_char") + "? < > * \\ ?  | : / / ");
                    }
                    if (!new PatchAPIUtil().validateSpecialCharForLabel(taskName)) {
                        return setErrorDetails("6004", "task Name cannot contain any of the following characters \\ / : * ? \" < >  & |");
                    }
                    // A name that isNameAvailable reports as already in use is rejected, so a task
                    // name cannot be used by two tasks.
                    boolean isTaskPresent = patchConfigUtil.isTaskNameAvailable(taskName, -1L, false);
                    if (isTaskPresent) {
                        return setErrorDetails("6004", I18N.getMsg("desktopcentral.admin.scheduleTaskSettings.taskNameAvailable"));
                    }
                    // The description is optional. It is limited to 250 characters and to the
                    // label character rule. An empty or blank description is later stored as "--".
                    if (details.has("description")) {
                        description = details.get("description").toString();
                        if (description.length() > 250) {
                            return setErrorDetails("6004", I18N.getMsg("dc.som.som_list.description_exceed"));
                        }
                        if (!new PatchAPIUtil().validateSpecialCharForLabel(description)) {
                            return setErrorDetails("6004", "description cannot contain any of the following characters \\ / : * ? \" < >  & |");
                        }
                    }
                    // platFormId starts at 1, but platform is effectively required: without a
                    // "platform" key the method ends with "Specify Platform". The membership check
                    // means the nested ternary maps Windows to 1, Mac to 2, and anything else
                    // (only Linux can reach that branch) to 3.
                    int platFormId = 1;
                    if (details.has("platform")) {
                        ArrayList platFormList = new ArrayList();
                        platFormList.add("Windows");
                        platFormList.add("Mac");
                        platFormList.add("Linux");
                        if (!platFormList.contains(details.get("platform").toString())) {
                            return setErrorDetails("6004", "Specify Valid Platform (Windows/Mac/Linux)");
                        }
                        platFormId = details.get("platform").toString().equals("Windows") ? 1 : details.get("platform").toString().equals("Mac") ? 2 : 3;
                        //  If platform const is windows,updates should be valid windows updates,similarly for mac and linux
                        if (platFormId == 1 && (!details.has("security_update") && !details.has("non_security_update") && !details.has("thirdparty_update") && !details.has("definition_update") && !details.has("featurepack_update") && !details.has("servicepack_update") && !details.has("rollups") && !details.has("optional_updates"))) {
                            return setErrorDetails("6004", "Specify at least one update");
                        }
                        if (platFormId == 2 && (!details.has("security_update") && !details.has("non_security_update") && !details.has("thirdparty_update"))) {
                            return setErrorDetails("6004", "Specify at least one update");
                        }
                        if (platFormId == 3 && (!details.has("security_update") && !details.has("thirdparty_update"))) {
                            return setErrorDetails("6004", "Specify at least one update");
                        }
                        // Validation OS applications
                        int osAppFilterType = 0;
                        int tpAppFilterType = 0;
                        String osApplications = "";
                        String tpApplications = "";
                        ArrayList<LinkedHashMap> osApplicationsList = null;
                        ArrayList<LinkedHashMap> tpApplicationsList = null;
                        if (details.has("include_os_app_type")) {
                            String osAppFilterTypeStr = details.get("include_os_app_type").toString();
                            osAppFilterType = osAppFilterTypeStr.equals("Patch All Applications") ? 0 : osAppFilterTypeStr.equals("Patch Specific Applications") ? 1 : osAppFilterTypeStr.equals("Patch All Applications Except") ? 2 : -1;
                            if (!(osAppFilterType == 0 || osAppFilterType == 1 || osAppFilterType == 2)) {
                                return setErrorDetails("6004", "Application type you have specified is invalid");
                            }
                            if (osAppFilterType != 0) {                //  If an OS app type exists , list should be valid & not empty. That is check for specific and except type
                                if (details.has("os_applications")) {
                                    osApplications = details.get("os_applications").toString();
                                    if (osApplications.equals("")) {
                                        return setErrorDetails("6004", "Provided OS Applications list is empty");
                                    }
                                }
                                // checkValidApplications is called with 0 for the OS list and 1
                                // for the third-party list, along with the platform. It returns
                                // the resolved application entries, and an empty result means none
                                // of the given names matched.
                                osApplicationsList = new PatchAPIUtil().checkValidApplications(osApplications, 0, platFormId);
                                if (osApplicationsList.isEmpty()) {
                                    return setErrorDetails("6004", "Provided OS Applications list is invalid ");
                                }
                            } else {
                                osApplicationsList = new ArrayList();
                            }
                        }
                        if (details.has("include_tp_app_type")) {
                            String tpAppFilterTypeStr = details.get("include_tp_app_type").toString();
                            tpAppFilterType = tpAppFilterTypeStr.equals("Patch All Applications") ? 0 : tpAppFilterTypeStr.equals("Patch Specific Applications") ? 1 : tpAppFilterTypeStr.equals("Patch All Applications Except") ? 2 : -1;
                            if (!(tpAppFilterType == 0 || tpAppFilterType == 1 || tpAppFilterType == 2)) {
                                return setErrorDetails("6004", "Application type you have specified is invalid");
                            }
                            if (tpAppFilterType != 0) {            //  If a tp app type exists , list should be valid & not empty. That is check for specific and except type
                                if (details.has("tp_applications")) {
                                    tpApplications = details.get("tp_applications").toString();
                                    if (tpApplications.equals("")) {
                                        return setErrorDetails("6004", "Provided TP Applications list is empty");
                                    }
                                }
                                tpApplicationsList = new PatchAPIUtil().checkValidApplications(tpApplications, 1, platFormId);
                                if (tpApplicationsList.isEmpty()) {
                                    return setErrorDetails("6004", "Provided TP Applications list is invalid");
                                }
                            } else {
                                tpApplicationsList = new ArrayList();
                            }
                        }
                        // Delay in days, counted from release time or approval time
                        int days = 0;
                        int date_type = 0;
                        if (details.has("delay_deployment_by_released_time")) {
                            try {
                                days = details.getInt("delay_deployment_by_released_time");
                                if (days < 0 || days > 1000) {
                                    return setErrorDetails("5001", "Specify delay deployment interval between 0 and 1000");
                                }
                            } catch (Exception e) {
                                return setErrorDetails("5001", "Specify delay deployment interval between 0 and 1000");
                            }
                        } else if (details.has("delay_deployment_by_approved_time")) {
                            date_type = 1;
                            try {
                                days = details.getInt("delay_deployment_by_approved_time");
                                if (days < 0 || days > 1000) {
                                    return setErrorDetails("5001", "Specify delay deployment interval between 0 and 1000");
                                }
                            } catch (Exception e) {
                                return setErrorDetails("5001", "Specify delay deployment interval between 0 and 1000");
                            }
                        }
                        // The deployment template is required. Its name is resolved for this
                        // login, and an unknown or inaccessible name gives a null ID. Everything
                        // that builds and saves the task is nested inside this branch.
                        if (details.has("templateName")) {
                            String templateName = details.get("templateName").toString();
                            Long templateId = new PatchAPIUtil().getTemplateIdFromTempName(templateName, loginId);
                            if (templateId == null) {
                                return setErrorDetails("6004", "Specify Valid Deployment template");
                            }
                            boolean expiryEnabled = false;
                            String expiryTimeStr = "";
                            // Expiry is optional. When it is given, it must pass
                            // validateExpiryDate, and taskExpiryEnabled is then set to true. When
                            // it is absent, an empty string is stored with expiry disabled.
                            if (details.has("EXPIRY_TIME")) {
                                expiryTimeStr = details.get("EXPIRY_TIME").toString();
                                if (expiryTimeStr.equals("")) {
                                    return setErrorDetails("6004", "Expiry Time is invalid.it should be MM/DD/YYYY, HH:mm and Configure the Expiry Time, after 3 hours from the Current Time");
                                }
                                if (!new PatchAPIUtil().validateExpiryDate(expiryTimeStr)) {
                                    return setErrorDetails("6004", "Expiry Time is invalid.it should be MM/DD/YYYY, HH:mm and Configure the Expiry Time, after 3 hours from the Current Time");
                                }
                                expiryEnabled = true;
                            }
                            /*
                             * Failure and daily report notification settings.
                             * Notification intervals should be 1 to 24
                             */
                            boolean failedNotifyEnable = false;
                            boolean reportNotifyEnable = false;
                            boolean failureAttachment = false;
                            boolean scanAttachment = false;
                            boolean downloadAttachment = false;
                            boolean deploymentAttachment = false;
                            int failedNotifyDuration = 1;
                            int attachmentFormatForFailure = 1;
                            int attachmentFormatForReport = 1;
                            int reportTime = 1;
                            JSONObject failureNotificationSettings = new JSONObject();
                            failureNotificationSettings.put("attachmentFormat", 1);
                            failureNotificationSettings.put("enableAttachment", false);
                            failureNotificationSettings.put("enableNotify", false);
                            failureNotificationSettings.put("reportDuration", 3);
                            JSONObject reportNotificationSettings = new JSONObject();
                            reportNotificationSettings.put("attachmentFormat", 1);
                            reportNotificationSettings.put("enableAttachment", false);
                            reportNotificationSettings.put("reportDuration", 1);
                            reportNotificationSettings.put("enableNotify", false);
                            String email = "";
                            // The failure duration and attachment keys are read only when
                            // failure_notify_enable is true and failure_notify_duration is
                            // present. validateIntervalDurationValue and validateAttachmentFormat
                            // signal an invalid value by returning 0, which is rejected.
                            if (details.has("failure_notify_enable")) {
                                failedNotifyEnable = details.getBoolean("failure_notify_enable");
                                failureNotificationSettings.put("enableNotify", failedNotifyEnable);
                                if (failedNotifyEnable && details.has("failure_notify_duration")) {
                                    failedNotifyDuration = new PatchAPIUtil().validateIntervalDurationValue(details, "failure_notify_duration");
                                    failureNotificationSettings.put("reportDuration", failedNotifyDuration);
                                    if (failedNotifyDuration == 0) {
                                        return setErrorDetails("6004", "Failure Notification interval value should be between 1 to 24");
                                    }
                                    if (details.has("NeedFailureAttachment")) {
                                        failureAttachment = details.getBoolean("NeedFailureAttachment");
                                        failureNotificationSettings.put("enableAttachment", failureAttachment);
                                        if (failureAttachment) {
                                            // When NeedFailureAttachment is true,
                                            // attachmentFormatForFailure must be present. If it is
                                            // missing, details.get throws, and the request ends in
                                            // the outer 6004 catch rather than the format message.
                                            String attachmentFormatForFailureStr = details.get("attachmentFormatForFailure").toString();
                                            attachmentFormatForFailure = new PatchAPIUtil().validateAttachmentFormat(attachmentFormatForFailureStr);
                                            failureNotificationSettings.put("attachmentFormat", attachmentFormatForFailure);
                                            if (attachmentFormatForFailure == 0) {
                                                return setErrorDetails("6004", "Failure attachment format should be pdf/csv/xls");
                                            }
                                        }
                                    }
                                }
                            }
                            // Report notifications follow the same chain as failure notifications,
                            // using report_notify_duration, NeedReportAttachment and
                            // attachmentFormatForReport.
                            if (details.has("report_notify_enable")) {
                                reportNotifyEnable = details.getBoolean("report_notify_enable");
                                reportNotificationSettings.put("enableNotify", reportNotifyEnable);
                                if (reportNotifyEnable && details.has("report_notify_duration")) {
                                    reportTime = new PatchAPIUtil().validateIntervalDurationValue(details, "report_notify_duration");
                                    reportNotificationSettings.put("reportDuration", reportTime);
                                    if (reportTime == 0) {
                                        return setErrorDetails("6004", "Daily Report Notification interval value should be between 1 to 24");
                                    }
                                    if (details.has("NeedReportAttachment")) {
                                        deploymentAttachment = details.getBoolean("NeedReportAttachment");
                                        reportNotificationSettings.put("enableAttachment", deploymentAttachment);
                                        if (deploymentAttachment) {
                                            String attachmentFormatForReportStr = details.get("attachmentFormatForReport").toString();
                                            attachmentFormatForReport = new PatchAPIUtil().validateAttachmentFormat(attachmentFormatForReportStr);
                                            reportNotificationSettings.put("attachmentFormat", attachmentFormatForReport);
                                            if (attachmentFormatForReport == 0) {
                                                return setErrorDetails("6004", "Report attachment format should be pdf/csv/xls");
                                            }
                                        }
                                    }
                                }
                            }
                            // An email key is required if either notification type is enabled. Its
                            // content is passed on as text without further checks.
                            if (failedNotifyEnable || reportNotifyEnable) {
                                if (details.has("email")) {
                                    email = details.get("email").toString();
                                } else {
                                    return setErrorDetails("6004", "Specify a valid email address for notification");
                                }
                            }
                            // ************** DEADLINE SETTINGS VALIDATION***************
                            LinkedHashMap deadlineSettings = new LinkedHashMap();
                            if (details.has("deadlineSettings")) {
                                JSONObject deadlineSettingsJSON = ((JSONObject) details.get("deadlineSettings"));
                                deadlineSettings = new LinkedHashMap(deadlineSettingsJSON.toMap());
                                if (details.has("deadlineSettings") && deadlineSettings.size() > 0) {
                                    Boolean enableDeadline = (Boolean) deadlineSettings.get("enableDeadline");
                                    if (enableDeadline) {
                                        // preferredDays must arrive as a JSON integer of at least
                                        // 1. A string or decimal value fails the Integer cast and
                                        // ends in the generic 6004 error.
                                        Integer preferredDays = (Integer) deadlineSettings.get("preferredDays");
                                        if (preferredDays == null || preferredDays < 1) {
                                            return setErrorDetails("6004", "Specify preferred days value for deadlineSettings. value should be greater than zero");
                                        }
                                        // forceRebootOption is parsed from its text, so both 1 and
                                        // "1" are accepted. A missing key throws on toString and
                                        // ends in the outer catch.
                                        Integer forceRebootOption = Integer.valueOf(deadlineSettings.get("forceRebootOption").toString());
                                        DeploymentTemplateHandler templateHandler = DeploymentTemplateHandler.getInstance();
                                        Boolean preRebootEnabled = templateHandler.isRebootEnabled(templateId, 1);
                                        Boolean postForceRebootEnabled = templateHandler.isRebootEnabled(templateId, 2);
                                        if (forceRebootOption == null || forceRebootOption > 2 || forceRebootOption < 0) {
                                            return setErrorDetails("6004", "Specify forceRebootOption param in deadlineSettings. Mandatory param if deadline Settings has enabled.value should be in 0-2");
                                        }
                                        // The allowed option depends on the template's reboot
                                        // flags. With pre-reboot enabled, the option must be 2.
                                        // With neither flag enabled, it must be 0. With only post
                                        // force reboot enabled, it must not be 0: for example,
                                        // option 0 is rejected, while option 1 or 2 passes.
                                        if (preRebootEnabled) {
                                            if (forceRebootOption != 2) {
                                                return setErrorDetails("6004", "if pre reboot enabled then force reboot option should be 2(force reboot outside of window)");
                                            }
                                        } else if ((!preRebootEnabled && !postForceRebootEnabled)) {
                                            if (forceRebootOption != 0) {
                                                return setErrorDetails("6004", "force reboot option value should be zero when force reboot not enabled in policy");
                                            }
                                        } else if (forceRebootOption == 0 || ((preRebootEnabled && postForceRebootEnabled))) {
                                            return setErrorDetails("6004", "force reboot option value should not be zero when force reboot enabled in policy");
                                        }
                                    }
                                }
                            }
                            //Target
                            String targetValueString = "";
                            List<String> targetTypeList = new ArrayList<String>();
                            targetTypeList.add("DOMAIN");
                            targetTypeList.add("REMOTE_OFFICE");
                            targetTypeList.add("CUSTOM_GROUP");
                            if (!details.has("target_type")) {
                                return setErrorDetails("6004", "Specify Target Type");
                            }
                            String targetTypeVal = details.get("target_type").toString();
                            if (!targetTypeList.contains(targetTypeVal)) {
                                return setErrorDetails("6004", "Target type should be DOMAIN/REMOTE_OFFICE/CUSTOM_GROUP ");
                            }
                            if (!details.has("target_list")) {
                                return setErrorDetails("6004", "Specify Targets");
                            }
                            // target_list is split on commas without trimming, so "A, B" yields
                            // "A" and " B". An empty string skips the scope check and splits into
                            // a single empty name.
                            targetValueString = String.valueOf(details.get("target_list"));
                            String[] targetValueStringArray = targetValueString.split(",");
                            List<String> targetValueList = Arrays.asList(targetValueStringArray);
                            if (!targetValueString.equals("")) {
                                if (!new PatchAPIUtil().isValidateTarget(targetTypeVal, targetValueStringArray, loginId)) {
                                    return setErrorDetails("6004", "Provide valid targets which are in your scope ");
                                }
                            }
                            // The target tree is built as the main target. It is also stored on
                            // the request as the targetData attribute, alongside the ismigrateTask
                            // flag and LOGINID.
                            JSONObject targetDataJSON = createTargetDataJSON(Boolean.TRUE, targetTypeVal, targetValueList);
                            request.setAttribute("ismigrateTask", true);
                            request.setAttribute("targetData", targetDataJSON);
                            request.setAttribute("LOGINID", loginId);
                            Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
                            HashMap configFieldsMap = new HashMap();
                            // A blank description is saved as "--".
                            if(description.trim().equals("")){
                                description = "--";
                            }
                            configFieldsMap.put("label", taskName);
                            configFieldsMap.put("description", description);
                            configFieldsMap.put("platformId", platFormId);
                            // The nested JSON settings are converted to LinkedHashMaps because the
                            // saved configuration map holds plain maps. Any JSONArray inside them
                            // stays a JSONArray.
                            configFieldsMap.put("targetData", convertJSONtoHash(targetDataJSON));
                            configFieldsMap.put("reportNotificationSettings", convertJSONtoHash(reportNotificationSettings));
                            configFieldsMap.put("failureNotificationSettings", convertJSONtoHash(failureNotificationSettings));
                            configFieldsMap.put("deadlineSettings", deadlineSettings);

                            // osUpdates is a list of maps keyed by id. Security (0) and
                            // non-security (1) entries carry the shared severities list 0–4.
                            // Service packs (5), feature packs (6), rollups (7) and optional
                            // updates (10) carry only the id. For example, Windows with security
                            // and rollups selected yields [{id:0, severities:[0..4]}, {id:7}].
                            ArrayList<LinkedHashMap> osUpdates = new ArrayList<LinkedHashMap>();
                            String owner = DCCoreUserHandler.getUserName(loginId);
                            ArrayList ids = new ArrayList();
                            ids.add(0);
                            ids.add(1);
                            ids.add(2);
                            ids.add(3);
                            ids.add(4);
                            if (details.getBoolean("security_update")) {
                                LinkedHashMap security = new LinkedHashMap();
                                security.put("id", 0);
                                security.put("severities", ids);
                                osUpdates.add(security);
                            }
                            // Third-party updates are not an osUpdates entry. They are expressed
                            // as tpSeverities, which is the same 0–4 list when enabled and empty
                            // otherwise.
                            if (details.getBoolean("thirdparty_update")) {
                                configFieldsMap.put("tpSeverities", ids);
                            } else {
                                configFieldsMap.put("tpSeverities", new ArrayList());
                            }
                            configFieldsMap.put("definitionUpdates", false);
                            // Linux (3) gets only security and third-party updates. Mac adds
                            // non-security updates. Definition, service pack, feature pack, rollup
                            // and optional updates are added only for Windows (1).
                            if (platFormId != 3) {
                                if (details.getBoolean("non_security_update")) {
                                    LinkedHashMap non_security = new LinkedHashMap();
                                    non_security.put("id", 1);
                                    non_security.put("severities", ids);
                                    osUpdates.add(non_security);
                                }
                                if (platFormId == 1) {
                                    if (details.has("definition_update")) {
                                        configFieldsMap.put("definitionUpdates", details.getBoolean("definition_update"));
                                    }
                                    if (details.getBoolean("servicepack_update")) {
                                        LinkedHashMap servicepack = new LinkedHashMap();
                                        servicepack.put("id", 5);
                                        osUpdates.add(servicepack);
                                    }
                                    if (details.getBoolean("featurepack_update")) {
                                        LinkedHashMap featurepack = new LinkedHashMap();
                                        featurepack.put("id", 6);
                                        osUpdates.add(featurepack);
                                    }
                                    if (details.getBoolean("rollups")) {
                                        LinkedHashMap rollups = new LinkedHashMap();
                                        rollups.put("id", 7);
                                        osUpdates.add(rollups);
                                    }
                                    if (details.getBoolean("optional_updates")) {
                                        LinkedHashMap optional = new LinkedHashMap();
                                        optional.put("id", 10);
                                        osUpdates.add(optional);
                                    }

                                }
                            }
                            configFieldsMap.put("osUpdates", osUpdates);
                            configFieldsMap.put("includeOSAppType", osAppFilterType);
                            configFieldsMap.put("includeTPAppType", tpAppFilterType);
                            configFieldsMap.put("osApplications", osApplicationsList);
                            configFieldsMap.put("tpApplications", tpApplicationsList);
                            configFieldsMap.put("delayDeploymentType", date_type);
                            configFieldsMap.put("delayDuration", days);
                            //Deployment Template Id
                            configFieldsMap.put("templateId", templateId);
                            // A new task is saved with deploymentType 0. modifyAPDTask instead
                            // keeps the type already stored for the task.
                            configFieldsMap.put("deploymentType", 0);
                            configFieldsMap.put("expiryDate", expiryTimeStr);
                            configFieldsMap.put("taskExpiryEnabled", expiryEnabled);
                            configFieldsMap.put("email", email);
                            configFieldsMap.put("driver", false);
                            configFieldsMap.put("bios", false);
                            configFieldsMap.put("enablePushNotification", false);
                            configFieldsMap.put("usersToBeNotified", new ArrayList());

                            // The task is persisted first; the event entry and the action log
                            // follow only if addTaskDetails returns without throwing.
                            APDService apdService = new APDService();
                            apdService.addTaskDetails(customerId, configFieldsMap, dcUser);

                            String i18n = "desktopcentral.webclient.admin.APDTask_added";
                            Object remarksArgs = taskName;
                            dcEventLogUtil.addEvent(123, owner, null, i18n, remarksArgs, false, customerId);
                            this.actionLogger.log(Level.INFO, "Added apd Task with  task id :: not created here and name ::" + taskName
                                    + " and with operationType as:: 18 from ip :: " + request.getRemoteHost() + " by :: " + DCCoreUserHandler.getUserName(loginId));
                            status.put("status", taskName + "  task created successfully");
                            return status;

                        }
                        // Reached when the platform is valid but no templateName was sent.
                        return setErrorDetails("6004", "Specify Deployment template");
                    }
                    // Reached when the settings carry no platform key.
                    return setErrorDetails("6004", "Specify Platform");
                }
                return setErrorDetails("6004", "No such information is provided for creating/modifying task");
            }
        } catch (Exception e) {
            // Any exception from the validation or save steps ends here. The stack trace is
            // printed, and the message is returned with code 6004.
            e.printStackTrace();
            return setErrorDetails("6004", "Problem occurred while creating task.  " + e.getMessage());
        }
    }

    /**
     * Recursively copies a JSONObject into a LinkedHashMap, in the order keys() yields. Only
     * nested JSONObject values are converted; JSONArray values, including any objects inside them,
     * are copied unchanged.
     */
    private static LinkedHashMap<String, Object> convertJSONtoHash(JSONObject object) throws JSONException {

        LinkedHashMap<String, Object> map = new LinkedHashMap<String, Object>();
        Iterator<String> keysItr = object.keys();
        while (keysItr.hasNext()) {
            String key = keysItr.next();
            Object value = object.get(key);
            if (value instanceof JSONObject) {
                value = convertJSONtoHash((JSONObject) value);
            }
            map.put(key, value);
        }
        return map;
    }

    /*
     * This API modifies Automatic Patch Deployment Task
     */
    public JSONObject modifyAPDTask(APIRequest apiRequest) throws JSONException {
        // Updates an existing APD task identified by taskName. Unlike creation, the name must
        // refer to an existing task, access is checked against that task, the platform cannot
        // change, and the stored deployment type and description are reused when the request omits
        // them. After saving, the task's collection is repopulated.
        JSONObject status = new JSONObject();
        try {
            HashMap requestParams = apiRequest.getParameterList();
            JSONObject details = (JSONObject) apiRequest.getParameterList().get("settings");
            Long loginId = (Long) requestParams.get("loginid");
            DCUser dcUser = DCCoreUserService.getInstance().getLoginDataForUser(loginId);
            // taskName is cast directly to String. A missing key or a non-string value throws, and
            // the outer catch reports it as a modification failure.
            String taskName = (String) details.get("taskName");
            if (taskName.equals("")) {
                return setErrorDetails("6004", I18N.getMsg("dc.wol.addWolTask.task_empty"));
            }
            if (taskName.length() > 80) {
                return setErrorDetails("6004", I18N.getMsg("desktopcentral.admin.scheduleTaskSettings.taskLengthAlert"));
            }
            if (new PatchAPIUtil().validateSpecialChar(taskName)) {
                return setErrorDetails("6004", I18N.getMsg("dc.common.TASK_NAME")
                        + "\t" + I18N.getMsg("dc.conf.ffconfig.not_contain_char")
                        + "? < > * \\ ? | : / / ");
            }
            if (!new PatchAPIUtil().validateSpecialCharForLabel(taskName)) {
                return setErrorDetails("6004", "task Name cannot contain any of the following characters \\ / : * ? \" < >  & |");
            }
            // Uses the same update-category normalisation and eight-category check as creation,
            // but here it runs after the name checks.
            int retValue = 0;
            if (!details.has("security_update") || !details.getBoolean("security_update")) {
                details.put("security_update", "false");
                retValue++;
            }
            if (!details.has("non_security_update") || !details.getBoolean("non_security_update")) {
                details.put("non_security_update", "false");
                retValue++;
            }
            if (!details.has("thirdparty_update") || !details.getBoolean("thirdparty_update")) {
                details.put("thirdparty_update", "false");
                retValue++;
            }
            if (!details.has("definition_update") || !details.getBoolean("definition_update")) {
                details.put("definition_update", "false");
                retValue++;
            }
            if (!details.has("servicepack_update") || !details.getBoolean("servicepack_update")) {
                details.put("servicepack_update", "false");
                retValue++;
            }
            if (!details.has("featurepack_update") || !details.getBoolean("featurepack_update")) {
                details.put("featurepack_update", "false");
                retValue++;
            }
            if (!details.has("rollups") || !details.getBoolean("rollups")) {
                details.put("rollups", "false");
                retValue++;
            }
            if (!details.has("optional_updates") || !details.getBoolean("optional_updates")) {
                details.put("optional_updates", "false");
                retValue++;
            }
            if (retValue == 8) {
                return setErrorDetails("6004", "Specify at least one update");
            }
            if (!details.has("include_tp_app_type")) {
                details.put("include_tp_app_type", "Patch All Applications");
            }
            if (!details.has("include_os_app_type")) {
                details.put("include_os_app_type", "Patch All Applications");
            }
            if (!details.has("os_applications")) {
                details.put("os_applications", "");
            }
            if (!details.has("tp_applications")) {
                details.put("tp_applications", "");
            }
            // The task ID is resolved from the name. If isAPDTaskPresent returns false for that
            // ID, the request is rejected with 7001.
            Long taskId = new PatchAPIUtil().getTaskIdFromTaskName(taskName);
            boolean isTaskPresent = APDUtil.isAPDTaskPresent(taskId);
            if (!isTaskPresent) {
                return setErrorDetails("7001", "Provided task name is invalid. No such task is present");
            }
            PatchConfigUtil patchConfigUtil = new PatchConfigUtil();
            HttpServletRequest request = apiRequest.getHttpServletRequest();
            // Access is decided per task by isRestrictedUser, which takes the task ID and the
            // servlet request, rather than by the role check that creation uses.
            if (new PatchAPIUtil().isRestrictedUser(loginId, taskId, request)) {
                status.put("error_code", "7005");
                status.put("error", "User doesn't have access privileges to perform this operation");
                status.put("error_description", "User doesn't have access privileges to perform this operation");
                APIUtil.getInstance().setErrorCode("7005".toString());
                APIUtil.getInstance().setErrorMessage("User doesn't have access privileges to perform this operation");
                return status;
            }
            if (details != null && details.length() > 0) {
                // The stored TaskDetails row supplies the existing description when the request
                // sends none.
                DataObject taskDO = TaskUtil.getInstance().getTaskDetailsDO(taskId);
                Row taskRow = taskDO.getRow("TaskDetails");
                String description;
                APDService apdService = new APDService();
                DeploymentUtils.getInstance();
                if (details.has("description")) {
                    description = details.get("description").toString();
                    if (description.length() > 250) {
                        return setErrorDetails("6004", I18N.getMsg("dc.som.som_list.description_exceed"));
                    }
                } else {
                    description = (String) taskRow.get("DESCRIPTION");
                }
                // The task's stored platform and collection ID are read before anything changes.
                // The collection ID is reused after saving to repopulate the task's patches.
                int platFormId = patchConfigUtil.getTaskPlatForm(taskId);
                HashMap configFieldsMap = new HashMap();
                long collectionId = patchConfigUtil.getCollectionIdFromTask(taskId);
                // This second description pass applies the label character rule, which the earlier
                // pass does not.
                if (details.has("description")) {
                    description = details.get("description").toString();
                    if (description.length() > 250) {
                        return setErrorDetails("6004", I18N.getMsg("dc.som.som_list.description_exceed"));
                    }
                    if (!new PatchAPIUtil().validateSpecialCharForLabel(description)) {
                        return setErrorDetails("6004", "description cannot contain any of the following characters \\ / : * ? \" < >  & |");
                    }
                }
                int platFormIdExist = 1;
                if (details.has("platform")) {
                    ArrayList platFormList = new ArrayList();
                    platFormList.add("Windows");
                    platFormList.add("Mac");
                    platFormList.add("Linux");
                    if (!platFormList.contains(details.get("platform").toString())) {
                        return setErrorDetails("6004", "Specify Valid Platform (Windows/Mac/Linux)");
                    }
                    // The requested platform must equal the task's stored platform. For example,
                    // sending "Mac" for a Windows task (stored 1, requested 2) is rejected.
                    platFormIdExist = details.get("platform").toString().equals("Windows") ? 1 : details.get("platform").toString().equals("Mac") ? 2 : 3;
                    //  If platform const is windows,updates should be valid windows updates,similarly for mac and linux
                    if (platFormId != platFormIdExist) {
                        return setErrorDetails("6004", "specified platform is invalid for task. task has belong to other platform");
                    }
                    platFormId = platFormIdExist;
                    if (platFormId == 1 && (!details.has("security_update") && !details.has("non_security_update") && !details.has("thirdparty_update") && !details.has("definition_update") && !details.has("featurepack_update") && !details.has("servicepack_update") && !details.has("rollups") && !details.has("optional_updates"))) {
                        return setErrorDetails("6004", "Specify at least one update");
                    }
                    if (platFormId == 2 && (!details.has("security_update") && !details.has("non_security_update") && !details.has("thirdparty_update"))) {
                        return setErrorDetails("6004", "Specify at least one update");
                    }
                    if (platFormId == 3 && (!details.has("security_update") && !details.has("thirdparty_update"))) {
                        return setErrorDetails("6004", "Specify at least one update");
                    }
                    if (details.has("templateName")) {
                        String templateName = details.get("templateName").toString();
                        Long templateId = new PatchAPIUtil().getTemplateIdFromTempName(templateName, loginId);
                        if (templateId == null) {
                            return setErrorDetails("6004", "Specify Valid Deployment template");
                        }
                        LinkedHashMap deadlineSettings = new LinkedHashMap();
                        // The stored deployment type is kept. A task of type 1 rejects any
                        // non-empty deadlineSettings with the SSP message, before the deadline
                        // rules run.
                        Integer deploymentType = PatchSSPUtil.getInstance().getDeploymentTypeForTaskId(taskId);
                        if (details.has("deadlineSettings")) {
                            JSONObject deadlineSettingsJSON = ((JSONObject) details.get("deadlineSettings"));
                            deadlineSettings = new LinkedHashMap(deadlineSettingsJSON.toMap());
                            if (details.has("deadlineSettings") && deadlineSettings.size() > 0) {
                                if (deploymentType == 1) {
                                    return setErrorDetails("6004", "task created for publish to SSP.deadline settings are not applicable for SSP (for publishing). remove deadline settings and try for deployment");
                                }
                                Boolean enableDeadline = (Boolean) deadlineSettings.get("enableDeadline");
                                if (enableDeadline) {
                                    Integer preferredDays = (Integer) deadlineSettings.get("preferredDays");
                                    if (preferredDays == null || preferredDays < 1) {
                                        return setErrorDetails("6004", "Specify preferred days value for deadlineSettings. value should be greater than zero");
                                    }
                                    Integer forceRebootOption = Integer.valueOf(deadlineSettings.get("forceRebootOption").toString());
                                    DeploymentTemplateHandler templateHandler = DeploymentTemplateHandler.getInstance();
                                    Boolean preRebootEnabled = templateHandler.isRebootEnabled(templateId, 1);
                                    Boolean postForceRebootEnabled = templateHandler.isRebootEnabled(templateId, 2);
                                    if (forceRebootOption == null || forceRebootOption > 2 || forceRebootOption < 0) {
                                        return setErrorDetails("6004", "Specify forceRebootOption param in deadlineSettings. Mandatory param if deadline Settings has enabled.value should be in 0-2");
                                    }
                                    if (preRebootEnabled) {
                                        if (forceRebootOption != 2) {
                                            return setErrorDetails("6004", "if pre reboot enabled then force reboot option should be 2(force reboot outside of window)");
                                        }
                                    } else if ((!preRebootEnabled && !postForceRebootEnabled)) {
                                        if (forceRebootOption != 0) {
                                            return setErrorDetails("6004", "force reboot option value should be zero when force reboot not enabled in policy");
                                        }
                                    } else if (forceRebootOption == 0 && ((preRebootEnabled || postForceRebootEnabled))) {
                                        return setErrorDetails("6004", "force reboot option value should not be zero when force reboot enabled in policy");
                                    }
                                }
                            }
                        }
                        // Validation OS applications
                        int osAppFilterType = 0;
                        int tpAppFilterType = 0;
                        String osApplications = "";
                        String tpApplications = "";
                        ArrayList<LinkedHashMap> osApplicationsList = null;
                        ArrayList<LinkedHashMap> tpApplicationsList = null;
                        if (details.has("include_os_app_type")) {
                            String osAppFilterTypeStr = details.get("include_os_app_type").toString();
                            osAppFilterType = osAppFilterTypeStr.equals("Patch All Applications") ? 0 : osAppFilterTypeStr.equals("Patch Specific Applications") ? 1 : osAppFilterTypeStr.equals("Patch All Applications Except") ? 2 : -1;
                            if (!(osAppFilterType == 0 || osAppFilterType == 1 || osAppFilterType == 2)) {
                                return setErrorDetails("6004", "Application type you have specified is invalid");
                            }
                            if (osAppFilterType != 0) {
                                if (details.has("os_applications")) {
                                    osApplications = details.get("os_applications").toString();
                                    if (osApplications.equals("")) {
                                        return setErrorDetails("6004", "Provided OS Applications list is empty");
                                    }
                                }
                                osApplicationsList = new PatchAPIUtil().checkValidApplications(osApplications, 0, platFormId);
                                if (osApplicationsList.isEmpty()) {
                                    return setErrorDetails("6004", "Provided OS Applications list is invalid ");
                                }
                            } else {
                                osApplicationsList = new ArrayList();
                            }
                        }
                        if (details.has("include_tp_app_type")) {
                            String tpAppFilterTypeStr = details.get("include_tp_app_type").toString();
                            tpAppFilterType = tpAppFilterTypeStr.equals("Patch All Applications") ? 0 : tpAppFilterTypeStr.equals("Patch Specific Applications") ? 1 : tpAppFilterTypeStr.equals("Patch All Applications Except") ? 2 : -1;
                            if (!(tpAppFilterType == 0 || tpAppFilterType == 1 || tpAppFilterType == 2)) {
                                return setErrorDetails("6004", "Application type you have specified is invalid");
                            }
                            if (tpAppFilterType != 0) {
                                if (details.has("tp_applications")) {
                                    tpApplications = details.get("tp_applications").toString();
                                    if (tpApplications.equals("")) {
                                        return setErrorDetails("6004", "Provided TP Applications list is empty");
                                    }
                                }
                                tpApplicationsList = new PatchAPIUtil().checkValidApplications(tpApplications, 1, platFormId);
                                if (tpApplicationsList.isEmpty()) {
                                    return setErrorDetails("6004", "Provided TP Applications list is invalid");
                                }
                            } else {
                                tpApplicationsList = new ArrayList();
                            }
                        }
                        // Delay in days, counted from release time or approval time
                        int days = 0;
                        int date_type = 0;
                        if (details.has("delay_deployment_by_released_time")) {
                            try {
                                days = details.getInt("delay_deployment_by_released_time");
                                if (days < 0 || days > 1000) {
                                    return setErrorDetails("5001", "Specify delay deployment interval between 0 and 1000");
                                }
                            } catch (Exception e) {
                                return setErrorDetails("5001", "Specify delay deployment interval between 0 and 1000");
                            }
                        } else if (details.has("delay_deployment_by_approved_time")) {
                            date_type = 1;
                            try {
                                days = details.getInt("delay_deployment_by_approved_time");
                                if (days < 0 || days > 1000) {
                                    return setErrorDetails("5001", "Specify delay deployment interval between 0 and 1000");
                                }
                            } catch (Exception e) {
                                return setErrorDetails("5001", "Specify delay deployment interval between 0 and 1000");
                            }
                        }
                        // Expiry, notification and email handling match creation: the same keys,
                        // defaults and error messages.
                        boolean expiryEnabled = false;
                        String expiryTimeStr = "";
                        if (details.has("EXPIRY_TIME")) {
                            expiryTimeStr = details.get("EXPIRY_TIME").toString();
                            if (expiryTimeStr.equals("")) {
                                return setErrorDetails("6004", "Expiry Time is invalid.it should be MM/DD/YYYY, HH:mm and Configure the Expiry Time, after 3 hours from the Current Time");
                            }
                            if (!new PatchAPIUtil().validateExpiryDate(expiryTimeStr)) {
                                return setErrorDetails("6004", "Expiry Time is invalid.it should be MM/DD/YYYY, HH:mm and Configure the Expiry Time, after 3 hours from the Current Time");
                            }
                            expiryEnabled = true;
                        }
                        boolean failedNotifyEnable = false;
                        boolean reportNotifyEnable = false;
                        boolean failureAttachment = false;
                        boolean scanAttachment = false;
                        boolean downloadAttachment = false;
                        boolean deploymentAttachment = false;
                        int failedNotifyDuration = 1;
                        int attachmentFormatForFailure = 1;
                        int attachmentFormatForReport = 1;
                        int reportTime = 1;
                        JSONObject failureNotificationSettings = new JSONObject();
                        failureNotificationSettings.put("attachmentFormat", 1);
                        failureNotificationSettings.put("enableAttachment", false);
                        failureNotificationSettings.put("enableNotify", false);
                        failureNotificationSettings.put("reportDuration", 3);
                        JSONObject reportNotificationSettings = new JSONObject();
                        reportNotificationSettings.put("attachmentFormat", 1);
                        reportNotificationSettings.put("enableAttachment", false);
                        reportNotificationSettings.put("reportDuration", 1);
                        reportNotificationSettings.put("enableNotify", false);
                        String email = "";
                        if (details.has("failure_notify_enable")) {
                            failedNotifyEnable = details.getBoolean("failure_notify_enable");
                            failureNotificationSettings.put("enableNotify", failedNotifyEnable);
                            if (failedNotifyEnable && details.has("failure_notify_duration")) {
                                failedNotifyDuration = new PatchAPIUtil().validateIntervalDurationValue(details, "failure_notify_duration");
                                failureNotificationSettings.put("reportDuration", failedNotifyDuration);
                                if (failedNotifyDuration == 0) {
                                    return setErrorDetails("6004", "Failure Notification interval value should be between 1 to 24");
                                }
                                if (details.has("NeedFailureAttachment")) {
                                    failureAttachment = details.getBoolean("NeedFailureAttachment");
                                    failureNotificationSettings.put("enableAttachment", failureAttachment);
                                    if (failureAttachment) {
                                        String attachmentFormatForFailureStr = details.get("attachmentFormatForFailure").toString();
                                        attachmentFormatForFailure = new PatchAPIUtil().validateAttachmentFormat(attachmentFormatForFailureStr);
                                        failureNotificationSettings.put("attachmentFormat", attachmentFormatForFailure);
                                        if (attachmentFormatForFailure == 0) {
                                            return setErrorDetails("6004", "Failure attachment format should be pdf/csv/xls");
                                        }
                                    }
                                }
                            }
                        }
                        if (details.has("report_notify_enable")) {
                            reportNotifyEnable = details.getBoolean("report_notify_enable");
                            reportNotificationSettings.put("enableNotify", reportNotifyEnable);
                            if (reportNotifyEnable && details.has("report_notify_duration")) {
                                reportTime = new PatchAPIUtil().validateIntervalDurationValue(details, "report_notify_duration");
                                reportNotificationSettings.put("reportDuration", reportTime);
                                if (reportTime == 0) {
                                    return setErrorDetails("6004", "Daily Report Notification interval value should be between 1 to 24");
                                }
                                if (details.has("NeedReportAttachment")) {
                                    deploymentAttachment = details.getBoolean("NeedReportAttachment");
                                    reportNotificationSettings.put("enableAttachment", deploymentAttachment);
                                    if (deploymentAttachment) {
                                        String attachmentFormatForReportStr = details.get("attachmentFormatForReport").toString();
                                        attachmentFormatForReport = new PatchAPIUtil().validateAttachmentFormat(attachmentFormatForReportStr);
                                        reportNotificationSettings.put("attachmentFormat", attachmentFormatForReport);
                                        if (attachmentFormatForReport == 0) {
                                            return setErrorDetails("6004", "Report attachment format should be pdf/csv/xls");
                                        }
                                    }
                                }
                            }
                        }
                        if (failedNotifyEnable || reportNotifyEnable) {
                            if (details.has("email")) {
                                email = details.get("email").toString();
                            } else {
                                return setErrorDetails("6004", "Specify a valid email address for notification");
                            }
                        }
                        //Target
                        String targetValueString = "";
                        List<String> targetTypeList = new ArrayList<String>();
                        targetTypeList.add("DOMAIN");
                        targetTypeList.add("REMOTE_OFFICE");
                        targetTypeList.add("CUSTOM_GROUP");
                        if (!details.has("target_type")) {
                            return setErrorDetails("6004", "Specify Target Type");
                        }
                        String targetTypeVal = details.get("target_type").toString();
                        if (!targetTypeList.contains(targetTypeVal)) {
                            return setErrorDetails("6004", "Target type should be DOMAIN/REMOTE_OFFICE/CUSTOM_GROUP ");
                        }
                        if (!details.has("target_list")) {
                            return setErrorDetails("6004", "Specify Targets");
                        }
                        targetValueString = String.valueOf(details.get("target_list"));
                        String[] targetValueStringArray = targetValueString.split(",");
                        List<String> targetValueList = Arrays.asList(targetValueStringArray);
                        if (!targetValueString.equals("")) {
                            if (!new PatchAPIUtil().isValidateTarget(targetTypeVal, targetValueStringArray, loginId)) {
                                return setErrorDetails("6004", "Provide valid targets which are in your scope ");
                            }
                        }
                        JSONObject targetDataJSON = createTargetDataJSON(Boolean.TRUE, targetTypeVal, targetValueList);
                        request.setAttribute("ismigrateTask", true);
                        request.setAttribute("targetData", targetDataJSON);
                        request.setAttribute("LOGINID", loginId);
                        Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
                        if(description.trim().equals("")){
                            description = "--";
                        }
                        configFieldsMap.put("label", taskName);
                        configFieldsMap.put("description", description);
                        configFieldsMap.put("platformId", platFormId);
                        configFieldsMap.put("targetData", convertJSONtoHash(targetDataJSON));
                        configFieldsMap.put("reportNotificationSettings", convertJSONtoHash(reportNotificationSettings));
                        configFieldsMap.put("failureNotificationSettings", convertJSONtoHash(failureNotificationSettings));
                        configFieldsMap.put("deadlineSettings", deadlineSettings);

                        ArrayList<LinkedHashMap> osUpdates = new ArrayList<LinkedHashMap>();
                        String owner = DCCoreUserHandler.getUserName(loginId);
                        ArrayList ids = new ArrayList();
                        ids.add(0);
                        ids.add(1);
                        ids.add(2);
                        ids.add(3);
                        ids.add(4);
                        if (details.getBoolean("security_update")) {
                            LinkedHashMap security = new LinkedHashMap();
                            security.put("id", 0);
                            security.put("severities", ids);
                            osUpdates.add(security);
                        }
                        if (details.getBoolean("thirdparty_update")) {
                            configFieldsMap.put("tpSeverities", ids);
                        } else {
                            configFieldsMap.put("tpSeverities", new ArrayList());
                        }
                        configFieldsMap.put("definitionUpdates", false);
                        if (platFormId != 3) {
                            if (details.getBoolean("non_security_update")) {
                                LinkedHashMap non_security = new LinkedHashMap();
                                non_security.put("id", 1);
                                non_security.put("severities", ids);
                                osUpdates.add(non_security);
                            }
                            if (platFormId == 1) {
                                if (details.has("definition_update")) {
                                    configFieldsMap.put("definitionUpdates", details.getBoolean("definition_update"));
                                }
                                if (details.getBoolean("servicepack_update")) {
                                    LinkedHashMap servicepack = new LinkedHashMap();
                                    servicepack.put("id", 5);
                                    osUpdates.add(servicepack);
                                }
                                if (details.getBoolean("featurepack_update")) {
                                    LinkedHashMap featurepack = new LinkedHashMap();
                                    featurepack.put("id", 6);
                                    osUpdates.add(featurepack);
                                }
                                if (details.getBoolean("rollups")) {
                                    LinkedHashMap rollups = new LinkedHashMap();
                                    rollups.put("id", 7);
                                    osUpdates.add(rollups);
                                }
                                if (details.getBoolean("optional_updates")) {
                                    LinkedHashMap optional = new LinkedHashMap();
                                    optional.put("id", 10);
                                    osUpdates.add(optional);
                                }
                            }
                        }

                        configFieldsMap.put("osUpdates", osUpdates);
                        configFieldsMap.put("includeOSAppType", osAppFilterType);
                        configFieldsMap.put("includeTPAppType", tpAppFilterType);
                        configFieldsMap.put("osApplications", osApplicationsList);
                        configFieldsMap.put("tpApplications", tpApplicationsList);
                        configFieldsMap.put("delayDeploymentType", date_type);
                        configFieldsMap.put("delayDuration", days);
                        //Deployment Template Id
                        configFieldsMap.put("templateId", templateId);
                        configFieldsMap.put("expiryDate", expiryTimeStr);
                        configFieldsMap.put("deploymentType", deploymentType);
                        configFieldsMap.put("taskExpiryEnabled", expiryEnabled);
                        configFieldsMap.put("email", email);
                        configFieldsMap.put("driver", false);
                        configFieldsMap.put("bios", false);
                        configFieldsMap.put("enablePushNotification", false);
                        configFieldsMap.put("usersToBeNotified", new ArrayList());
                        // taskID tells addModifiedTaskDetails which existing task the map
                        // replaces.
                        configFieldsMap.put("taskID", taskId);
                        apdService.addModifiedTaskDetails(customerId, configFieldsMap, dcUser);

                        // After saving, the collection captured earlier is repopulated for this
                        // task, customer and user.
                        Long userID = DMUserHandler.getUserIdForLoginId(loginId);
                        new PatchConfigUtil().populateCollectionToPatch(collectionId, taskId, customerId, userID);

                        String i18n = "desktopcentral.webclient.admin.APDTask_modified";
                        Object remarksArgs = taskName;
                        dcEventLogUtil.addEvent(123, owner, null, i18n, remarksArgs, false, customerId);
                        this.actionLogger.log(Level.INFO, "Modified apd Task with  task id ::" + taskId + " and name ::" + taskName + " and with operationType as:: 18 from ip :: " + request.getRemoteHost() + " by :: " + DCCoreUserHandler.getUserName(loginId));
                        status.put("status", taskName + "  task modified successfully");
                        return status;

                    }
                    return setErrorDetails("6004", "Specify Deployment template");
                }
                return setErrorDetails("6004", "Specify Platform");
            }
            return setErrorDetails("6004", "No such information is provided for creating/modifying task");
        } catch (Exception e) {
            e.printStackTrace();
            return setErrorDetails("6004", "Problem occurred while modifying task. " + e.getMessage());
        }

    }

    /**
     * This API helps to create a target row as IP Address type.
     * This should be a child element of "singleTargetRow" - which is further a child element of "targetData.allTargets[].singleTargetComponent[]".
     */
    public JSONObject createIPAddressTargetRow(Boolean isMainTarget, int targetType, List ipList) throws JSONException, DataAccessException, SyMException {
        // Builds one singleTargetRow for IP addresses. Each list element must be a String. Each
        // one becomes a rowValue whose id, display text and entered value are the same string,
        // marked valid without any lookup.
        JSONObject singleTargetRow = new JSONObject();
        JSONObject rowProperties = new JSONObject();
        JSONArray rowValues = new JSONArray();

        rowProperties.put("isMainTarget", isMainTarget);
        boolean isExclude = Boolean.FALSE;
        rowProperties.put("isExclude", isExclude);
        rowProperties.put("targetType", targetType);

        int rowValueOrder = 1;
        int resourceCount = ipList.size();
        // The order values start at 1 and rise by one per address, so a two-address list yields
        // orders 1 and 2.
        for (int i = 0; i < resourceCount; i++) {
            JSONObject rowValue = new JSONObject();
            String ipAddress = (String) ipList.get(i);
            rowValue.put("order", rowValueOrder);
            rowValue.put("idValue", ipAddress);
            rowValue.put("targetDisplayText", ipAddress);
            rowValue.put("enteredValue", ipAddress);
            rowValue.put("isTargetValid", true);
            rowValueOrder += 1;
            rowValues.put(rowValue);
        }

        singleTargetRow.put("rowProperties", rowProperties);
        singleTargetRow.put("rowValues", rowValues);
        return singleTargetRow;
    }

    /**
     * Resolves computer full names to ManagedComputer resource IDs.
     */
    public JSONArray getResIdForResNames(JSONArray resNames, Long loginId) {
        JSONArray resIds = new JSONArray();
        ArrayList<String> resArray = new ArrayList<String>();
        // This copy loop is outside the try, so a non-string element in resNames throws a
        // ClassCastException to the caller instead of producing null.
        for (int i = 0; i < resNames.length(); i++) {
            resArray.add((String) resNames.get(i));
        }
        boolean isAllManagedComputers = DCCoreUserHandler.isUserManagingAllComputers(loginId);
        SelectQuery query = new SelectQueryImpl(Table.getTable("ManagedComputer"));
        Criteria criteria = new Criteria(Column.getColumn("ManagedComputer", "FULL_NAME"), resArray.toArray(), 8, false);
        query.addSelectColumn(new Column("ManagedComputer", "RESOURCE_ID"));
        // Users who do not manage all computers only see computers joined to their own
        // UserResourceMapping rows.
        if (!isAllManagedComputers) {
            query.addJoin(new Join("ManagedComputer", "UserResourceMapping", new String[]{
                "RESOURCE_ID"
            }, new String[]{
                "RESOURCE_ID"
            }, 2));
            criteria = criteria.and(new Criteria(new Column("UserResourceMapping", "LOGIN_ID"), loginId, 0));
        }

        query.setCriteria(criteria);
        try {
            DataObject dobj = SyMUtil.getPersistence().get(query);
            if (dobj != null && !dobj.isEmpty()) {
                Iterator iterator = dobj.getRows("ManagedComputer");
                while (iterator.hasNext()) {
                    Row row = (Row) iterator.next();
                    resIds.put(row.get("RESOURCE_ID"));
                }
            }
            // Returns null both when nothing matched and when the query failed. installPatches
            // treats either case as an invalid names list.
            if (resIds.isEmpty()) {
                return null;
            }
            return resIds;
        } catch (Exception e) {
            this.patchLogger.log(Level.SEVERE, "Caught exception while getResIdForResName ", e);
            return null;
        }
    }

    /*
     * This API Installs Missing Patches for the requested resource ID by creating a config and deploying it.
     */
    public JSONObject installPatches(APIRequest apiRequest) throws Exception {
        // Resolves targets first. At most one of five target lists is allowed; with none, targets
        // are derived from the patches. It then validates IDs, labels, the deployment policy
        // template and the action, reconciles patches against resources, detects the platform, and
        // builds deadline, scheduler and retry settings. It finishes by persisting the
        // configuration through ConfigDeployService. On success the returned JSON is empty; every
        // failure fills in error_code, error and error_description.
        ConfigDeployService deployService = new ConfigDeployService();
        JSONObject patchInstallSummary = new JSONObject();
        JSONArray patchIdList = (JSONArray) apiRequest.getParameterList().get("patchids");
        JSONArray resIdList = (JSONArray) apiRequest.getParameterList().get("resourceids");
        JSONArray resNameList = (JSONArray) apiRequest.getParameterList().get("resourcenames");
        JSONArray cgList = (JSONArray) apiRequest.getParameterList().get("customgroups");
        JSONArray remoteOfficeList = (JSONArray) apiRequest.getParameterList().get("remoteoffices");
        JSONArray ipAddressList = (JSONArray) apiRequest.getParameterList().get("ipaddresses");
        JSONArray targetList = null;
        Boolean isMaintarget = Boolean.valueOf(false);
        Long loginId = (Long) apiRequest.getParameterList().get("loginid");
        // deploymenttype arrives as a string and defaults to 0. Type 1 makes the template
        // optional, rejects any deadline and forces the template ID to -1.
        int deploymentType = apiRequest.getParameterList().get("deploymenttype") == null ? 0 : Integer.parseInt((String) apiRequest.getParameterList().get("deploymenttype"));
        String targetType = null;
        JSONObject alltargetJSON = null;
        List<String> targetValueList = null;
        Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
        // targetSetCount counts how many target lists were supplied. For example, resourceids plus
        // customgroups gives 2 and is rejected. A count of 0 means the patches alone decide the
        // target computers.
        int targetSetCount = 0;
        int platFormID;
        if (resIdList != null) {
            targetSetCount++;
        }
        if (resNameList != null) {
            targetSetCount++;
        }
        if (cgList != null) {
            targetSetCount++;
        }
        if (remoteOfficeList != null) {
            targetSetCount++;
        }
        if (ipAddressList != null) {
            targetSetCount++;
        }
        // Users mapped to custom groups may not target remote offices.
        boolean isCG = DCCoreUserHandler.isUserMappedWithCustomGroup(loginId);
        if ((targetSetCount != 1) && (targetSetCount > 0)) {
            patchInstallSummary.put("error_code", "3010");
            patchInstallSummary.put("error", "Patch Installation Failed");
            patchInstallSummary.put("error_description", "Either one of the targets can be specified : ResourceIDs (or) resourceNames (or) customGroups (or) remoteOffices (or) ipAddresses");
            APIUtil.getInstance().setErrorMessage("Patch Installation Failed");
            return patchInstallSummary;
        } else if (isCG && remoteOfficeList != null) {
            patchInstallSummary.put("error_code", "3010");
            patchInstallSummary.put("error", "Patch Installation Failed");
            patchInstallSummary.put("error_description", "Custom Group managing user cannot specify remoteOffices target. Use either : ResourceIDs (or) resourceNames (or) customGroups (or) ipAddresses");
            APIUtil.getInstance().setErrorMessage("Patch Installation Failed");
            return patchInstallSummary;
        } else if (targetSetCount == 1 && resIdList == null) {
            if (resNameList != null && !resNameList.isEmpty()) {
                resIdList = getResIdForResNames(resNameList, loginId);
                if (resIdList == null) {
                    patchInstallSummary.put("error_code", "3010");
                    patchInstallSummary.put("error", "Patch Installation Failed");
                    patchInstallSummary.put("error_description", "Verify if the resourceNames list is valid!");
                    APIUtil.getInstance().setErrorMessage("Patch Installation Failed");
                    return patchInstallSummary;
                }
            } else {
                if (cgList != null && !cgList.isEmpty()) {
                    targetList = cgList;
                    targetType = "CUSTOM_GROUP";
                } else if (remoteOfficeList != null && !remoteOfficeList.isEmpty()) {
                    targetList = remoteOfficeList;
                    targetType = "REMOTE_OFFICE";
                    isMaintarget = true;
                } else {
                    targetList = ipAddressList;
                    targetType = "IP_ADDRESS";
                }
                String[] targetValueStringArray = new PatchAPIUtil().jsonArrayToStringArray(targetList);
                targetValueList = Arrays.asList(targetValueStringArray);
                // Only remote-office names go through isValidateTarget. Custom groups are narrowed
                // to the user's scope by getOnlyManagedTargets instead.
                if (remoteOfficeList != null) {
                    if (!new PatchAPIUtil().isValidateTarget(targetType, targetValueStringArray, loginId)) {
                        return setErrorDetails("6004", "Provide valid targets which are in your scope ");
                    }
                }
                // IP lists skip scope filtering. If no named group or office is in scope,
                // getOnlyManagedTargets returns null; getResId then fails inside its try, logs and
                // returns null, which leads to the "Verify if the … list is valid" error.
                if (ipAddressList == null) {
                    targetValueList = getOnlyManagedTargets(targetType, targetValueList, loginId);
                }
                // Only managed computers belonging to the given targets are returned as resource
                // IDs.
                resIdList = getResId(targetType, targetValueList);
                if (resIdList == null) {
                    patchInstallSummary.put("error_code", "3010");
                    patchInstallSummary.put("error", "Patch Installation Failed");
                    patchInstallSummary.put("error_description", "Verify if the " + targetType + " list is valid!");
                    APIUtil.getInstance().setErrorMessage("Patch Installation Failed");
                    return patchInstallSummary;
                }
                // For custom groups, remote offices and IP addresses, the target tree is built
                // from the names now. It is either kept or rebuilt with the user's scope row just
                // before the configuration is assembled.
                alltargetJSON = createTargetDataJSON(isMaintarget, targetType, targetValueList);
            }
        }
        try {
            if (resIdList != null) {
                // Every resource and patch ID must read as a long. getLong also accepts numeric
                // strings.
                boolean isValidated = validateParamForLongValue(resIdList);
                if (!isValidated) {
                    patchInstallSummary.put("error_code", "3010");
                    patchInstallSummary.put("error", "Patch Installation Failed");
                    patchInstallSummary.put("error_description", "Verify if the resource list is valid!");
                    APIUtil.getInstance().setErrorCode("3010".toString());
                    APIUtil.getInstance().setErrorMessage("Patch Installation Failed");
                    return patchInstallSummary;
                }
            }
            if (patchIdList != null) {
                boolean isValidated = validateParamForLongValue(patchIdList);
                if (!isValidated) {
                    patchInstallSummary.put("error_code", "3010");
                    patchInstallSummary.put("error", "Patch Installation Failed");
                    patchInstallSummary.put("error_description", "Verify if the patches list is valid!");
                    APIUtil.getInstance().setErrorCode("3010".toString());
                    APIUtil.getInstance().setErrorMessage("Patch Installation Failed");
                    return patchInstallSummary;
                }
            }
            // The configuration name and description must both pass the label character rule.
            String configLabel = (String) apiRequest.getParameterList().get("configname");
            if (!new PatchAPIUtil().validateSpecialCharForLabel(configLabel)) {
                patchInstallSummary.put("error_code", "3010");
                patchInstallSummary.put("error", "Patch Installation Failed");
                patchInstallSummary.put("error_description", "Configuration Name cannot contain any of the following characters \\ / : * ? \" < >  & |");
                APIUtil.getInstance().setErrorCode("3010".toString());
                APIUtil.getInstance().setErrorMessage("Patch Installation Failed");
                return patchInstallSummary;
            }
            String configDescription = (String) apiRequest.getParameterList().get("configdescription");
            if (!new PatchAPIUtil().validateSpecialCharForLabel(configDescription)) {
                patchInstallSummary.put("error_code", "3010");
                patchInstallSummary.put("error", "Patch Installation Failed");
                patchInstallSummary.put("error_description", "Configuration description cannot contain any of the following characters \\ / : * ? \" < >  & |");
                APIUtil.getInstance().setErrorCode("3010".toString());
                APIUtil.getInstance().setErrorMessage("Patch Installation Failed");
                return patchInstallSummary;
            }
            // The template ID defaults to -1. If the parameter is missing or not a long, the
            // request is rejected unless deploymenttype is 1. In MSP setups the template must also
            // be accessible to this customer and user.
            Long deploymentPolicyTemplateID = Long.valueOf(-1L);
            try {
                deploymentPolicyTemplateID = Long.valueOf(apiRequest.getParameterList().get("deploymentpolicytemplateid").toString());
                if (CustomerInfoUtil.getInstance().isMSP()) {
                    boolean accessible = DeploymentPolicyAuthorizationUtil.getInstance().isAccessible(deploymentPolicyTemplateID, customerId, DMUserHandler.getUserID(loginId));
                    if (!accessible) {
                        patchInstallSummary.put("error_code", "3010");
                        patchInstallSummary.put("error", "Patch Installation Failed");
                        patchInstallSummary.put("error_description", "The parameter deploymentPolicyTemplateID doesn't belong to this customer");
                        APIUtil.getInstance().setErrorCode("3010".toString());
                        APIUtil.getInstance().setErrorMessage("Patch Installation Failed");
                        return patchInstallSummary;
                    }
                }
            } catch (Exception e) {
                if (deploymentType != 1) {
                    patchInstallSummary.put("error_code", "3010");
                    patchInstallSummary.put("error", "Patch Installation Failed");
                    patchInstallSummary.put("error_description", "The parameter templateID must have a long value!");
                    APIUtil.getInstance().setErrorCode("3010".toString());
                    APIUtil.getInstance().setErrorMessage("Patch Installation Failed");
                    return patchInstallSummary;
                }
            }
            // The action must be Deploy, DeployImmediately or Draft; any other value reaches the
            // error at the end of the try. A missing action throws on equals and ends in the
            // generic failure.
            String actionToPerform = (String) apiRequest.getParameterList().get("actiontoperform");
            // TOTAL_COMPUTER from the apply-now parameters caps how many computers a
            // DeployImmediately request may target.
            Hashtable applyNowParam = ConfigurationUtil.getInstance().getApplyNowParams(9);
            int applyNowConfigMaxComputers = ((Integer) applyNowParam.get("TOTAL_COMPUTER")).intValue();
            if (actionToPerform.equals("Deploy") || actionToPerform.equals("DeployImmediately") || actionToPerform.equals("Draft")) {
                // isonlyapproved may be a String or a Boolean. Any other type, or an absent value,
                // leaves it false.
                Boolean isOnlyApproved = Boolean.valueOf(false);
                if (apiRequest.getParameterList().get("isonlyapproved") != null) {
                    Object isOnlyAppObj = apiRequest.getParameterList().get("isonlyapproved");
                    if (isOnlyAppObj instanceof String) {
                        isOnlyApproved = Boolean.parseBoolean(String.valueOf(isOnlyAppObj));
                    } else if (isOnlyAppObj instanceof Boolean) {
                        isOnlyApproved = (Boolean) isOnlyAppObj;
                    }
                }
                // When both patches and resources are given, at least one resource must appear
                // among the computers getResourceForPatches returns for those patches. For
                // example, if the patches apply to {5, 7}, resources [9, 7] pass, but [9] alone
                // fails.
                if (resIdList != null) {
                    if ((resIdList.length() > 0) && (patchIdList != null) && (patchIdList.length() > 0)) {
                        List copyPatchList = new ArrayList();
                        List resList = new ArrayList();
                        copyPatchList = convertAsLongList(patchIdList);
                        resList = convertAsLongList(resIdList);
                        List tempResList = PatchUtil.getInstance().getResourceForPatches(copyPatchList, customerId, Integer.valueOf(202), loginId);
                        if (tempResList.size() == 0) {
                            patchInstallSummary.put("error_code", "3010");
                            patchInstallSummary.put("error", "Patch Installation Failed");
                            patchInstallSummary.put("error_description", "Patches are already installed/not applicable for the managed computers.");
                            APIUtil.getInstance().setErrorMessage("Patch Installation Failed");
                            return patchInstallSummary;
                        }
                        boolean checkResrcPresent = false;
                        for (int i = 0; i < resList.size(); i++) {
                            long resID = (Long) resList.get(i);
                            if (tempResList.contains(Long.valueOf(resID))) {
                                checkResrcPresent = true;
                                break;
                            }
                        }
                        if (!checkResrcPresent) {
                            patchInstallSummary.put("error_code", "3010");
                            patchInstallSummary.put("error", "Patch Installation Failed");
                            patchInstallSummary.put("error_description", "Patches are already installed/not applicable for the managed computers.");
                            APIUtil.getInstance().setErrorMessage("Patch Installation Failed");
                            return patchInstallSummary;
                        }
                    }
                }
                // If resources are given without patches, the patch list is filled with those
                // resources' missing patches, honouring the approved-only flag.
                if ((resIdList != null) && (resIdList.length() > 0)) {
                    if ((patchIdList == null) || (patchIdList.length() == 0)) {
                        patchIdList = new JSONArray(PatchUtil.getInstance().getMissingPatchForResource(resIdList.toList(), Integer.valueOf(202), null, customerId, isOnlyApproved.booleanValue()));
                    }
                }
                List scopeResIdList;
                // With the approved-only flag set, the patch list is replaced by its approved
                // subset. An empty subset sets patchIdList to null, which triggers the "No Patches
                // have been approved" error below.
                if ((isOnlyApproved) && (patchIdList != null)) {
                    ArrayList patchesList = convertAsLongList(patchIdList);
                    Long[] patchesArray = (Long[]) patchesList.toArray(new Long[0]);
                    ArrayList approvedPatches = new PatchConfigUtil().getApprovedPatchListOnlyPatches(customerId, patchesArray);
                    patchIdList = new JSONArray();
                    if (approvedPatches.size() == 0) {
                        patchIdList = null;
                    } else {
                        for (int i = 0; i < approvedPatches.size(); i++) {
                            patchIdList.put(approvedPatches.get(i));
                        }
                    }
                }
                List<Long> patchList = new ArrayList();
                List<Long> resList = new ArrayList();
                if (patchIdList != null) {
                    patchList = convertAsLongList(patchIdList);
                }
                if (resIdList != null) {
                    resList = convertAsLongList(resIdList);
                }
                // For users without the All_Managed_Computer role, the resources are narrowed to
                // those mapped to this login. If none remain, the request is rejected.
                if ((resIdList != null) && (resIdList.length() > 0)) {
                    boolean isAllManagedCmpUser = DCCoreUserHandler.isUserInRole(loginId, "All_Managed_Computer");
                    if (!isAllManagedCmpUser) {
                        scopeResIdList = getComputerListForUser(resIdList, loginId);
                        if (scopeResIdList.size() == 0) {
                            patchInstallSummary.put("error_code", "3010");
                            patchInstallSummary.put("error", "Patch Installation Failed");
                            patchInstallSummary.put("error_description", "Resource is not managed by this user");
                            APIUtil.getInstance().setErrorCode("3010".toString());
                            APIUtil.getInstance().setErrorMessage("Patch Installation Failed");
                            return patchInstallSummary;
                        }
                        resIdList = new JSONArray(scopeResIdList);
                        resList = convertAsLongList(resIdList);
                    }
                }
                // The approved-only error is checked before the general "No Missing Patches"
                // error, so that a list emptied by the approval filter reports the more specific
                // message.
                if (((patchIdList == null) || (patchIdList.length() == 0)) && (isOnlyApproved)) {
                    patchInstallSummary.put("error_code", "3010");
                    patchInstallSummary.put("error", "Patch Installation Failed");
                    patchInstallSummary.put("error_description", "No Patches have been approved");
                    APIUtil.getInstance().setErrorCode("3010".toString());
                    APIUtil.getInstance().setErrorMessage("Patch Installation Failed");
                    return patchInstallSummary;
                }
                if ((patchIdList == null) || (patchIdList.length() == 0)) {
                    patchInstallSummary.put("error_code", "3010");
                    patchInstallSummary.put("error", "Patch Installation Failed");
                    patchInstallSummary.put("error_description", "No Missing Patches Found");
                    APIUtil.getInstance().setErrorCode("3010".toString());
                    APIUtil.getInstance().setErrorMessage("Patch Installation Failed");
                    return patchInstallSummary;
                }
                if ((patchIdList == null) && (resIdList == null)) {
                    patchInstallSummary.put("error_code", "3010");
                    patchInstallSummary.put("error", "Patch Installation Failed");
                    patchInstallSummary.put("error_description", "No Patches and Resources Specified");
                    APIUtil.getInstance().setErrorCode("3010".toString());
                    APIUtil.getInstance().setErrorMessage("Patch Installation Failed");
                    return patchInstallSummary;
                }
                String patchOperation = "PATCH_INSTALL";
                String configName = "PATCH_INSTALL";
                // The entity value uninstallpatch switches the operation and configuration to
                // PATCH_UNINSTALL.
                if (apiRequest.getParameterList().get("entity").equals("uninstallpatch")) {
                    patchOperation = "PATCH_UNINSTALL";
                    configName = "PATCH_UNINSTALL";
                    if (patchIdList == null) {
                        patchInstallSummary.put("error_code", "3014");
                        patchInstallSummary.put("error", "Patch Uninstallation Failed");
                        patchInstallSummary.put("error_description", "No Patches Specified");
                        APIUtil.getInstance().setErrorCode("3014".toString());
                        APIUtil.getInstance().setErrorMessage("Patch Uninstallation Failed");
                        return patchInstallSummary;
                    }
                    this.actionLogger.log(Level.INFO, "Uninstall Patch Deployment initiated for patches :: " + patchIdList);
                }
                // This attribute is stored before the platform checks below. It therefore keeps
                // PATCH_INSTALL or PATCH_UNINSTALL even when patchOperation is reassigned for Mac
                // or Linux patches.
                apiRequest.getHttpServletRequest().setAttribute("patchOperation", patchOperation);
                platFormID = 1;
                String platform = "windows";
                int patchesCount = 0;
                int systemsCount = 0;
                // All patches must share one platform and patch type. Once that holds, the first
                // patch's platform decides the configuration: 2 selects the Mac configuration, 3
                // the Linux one, and anything else stays Windows.
                if ((patchIdList != null) && (patchIdList.length() > 0)) {
                    if (!isSamePlatform(patchList, "PATCH")) {
                        patchInstallSummary.put("error_code", "3010");
                        patchInstallSummary.put("error", "Patch Installation Failed");
                        patchInstallSummary.put("error_description", "Specified Patches are not of the same platform/type");
                        APIUtil.getInstance().setErrorCode("3010".toString());
                        APIUtil.getInstance().setErrorMessage("Patch Installation Failed");
                        return patchInstallSummary;
                    }
                    this.actionLogger.log(Level.INFO, "Deployment initiated for patches :: " + patchIdList);
                    Long oneOfthePatchId = patchList.get(0);
                    int platForm = EPMDataProvider.getInstance().getPlatformType(oneOfthePatchId);
                    if (platForm == 2) {
                        configName = "MAC_PATCH_INSTALL";
                        platFormID = 2;
                        patchOperation = "MAC_PATCH_INSTALL";
                        platform = "mac";
                    } else if (platForm == 3) {
                        configName = "LINUX_PATCH_INSTALL";
                        platFormID = 3;
                        patchOperation = "LINUX_PATCH_INSTALL";
                        platform = "linux";
                    }
                    // With no target given at all, the computers are derived from the patches.
                    // Uninstalls use installed resources for declined patches, or the lookup with
                    // the other status code. Installs use the missing-patch lookup and fail when
                    // it returns no computers.
                    if ((targetSetCount == 0) && ((resIdList == null) || (resIdList.length() == 0))) {
                        List copyPatchList = (ArrayList) ((ArrayList) patchList).clone();
                        if (patchOperation.equals("PATCH_UNINSTALL")) {
                            int count = copyPatchList.size();
                            if (count != 0) {
                                ArrayList<Long> copyPatchesLongList = new ArrayList();
                                for (int i = 0; i < count; i++) {
                                    Long patchID = (Long) copyPatchList.get(i);
                                    copyPatchesLongList.add(patchID);
                                }
                                Long[] patches = copyPatchesLongList.toArray(new Long[0]);
                                if (PatchUtil.getInstance().isDeclinedPatches(patches, customerId)) {
                                    resList = PatchUtil.getInstance().getInstalledResourceForDeclinePatches(copyPatchList, customerId);
                                } else {
                                    resList = PatchUtil.getInstance().getResourceForPatches(copyPatchList, customerId, Integer.valueOf(201), loginId);
                                }
                            }
                        } else {
                            resList = PatchUtil.getInstance().getResourceForPatches(copyPatchList, customerId, Integer.valueOf(202), loginId);
                            if (resList.size() == 0) {
                                patchInstallSummary.put("error_code", "3010");
                                patchInstallSummary.put("error", "Patch Installation Failed");
                                patchInstallSummary.put("error_description", "Patches are already installed/not applicable for the managed computers.   ");
                                APIUtil.getInstance().setErrorMessage("Patch Installation Failed");
                                return patchInstallSummary;
                            }
                        }
                        // The resource IDs are joined with commas, with no spaces, into the
                        // includeValue attribute. For example, [11, 12] becomes "11,12".
                        String resourceString = null;
                        systemsCount = resList.size();
                        for (int i = 0; i < systemsCount; i++) {
                            if (resourceString == null) {
                                resourceString = resList.get(i).toString();
                            } else {
                                resourceString = resourceString + "," + resList.get(i).toString();
                            }
                        }
                        if ((resourceString != null) && (!resourceString.equalsIgnoreCase(""))) {
                            apiRequest.getHttpServletRequest().setAttribute("includeValue", resourceString);
                            apiRequest.getHttpServletRequest().setAttribute("isDeclineView", "true");
                        }
                    }

                    // The cap is inclusive. With a cap of 50, for example, exactly 50 computers
                    // are already rejected for immediate deployment.
                    if ((actionToPerform.equals("DeployImmediately")) && (resList.size() >= applyNowConfigMaxComputers)) {
                        patchInstallSummary.put("error_code", "3010");
                        patchInstallSummary.put("error", "Patch Installation Failed");
                        patchInstallSummary.put("error_description", "Exceeded the maximum computer count " + applyNowConfigMaxComputers + "for immediate deployment.");
                        APIUtil.getInstance().setErrorMessage("Patch Installation Failed");
                        return patchInstallSummary;
                    }
                }
                // When resources are known, they must share one platform. The first resource's
                // platform then sets configName and platform, overriding the patch-based choice
                // made above.
                if ((resIdList != null) && (resIdList.length() > 0)) {
                    if (!isSamePlatform(resList, "RESOURCE")) {
                        patchInstallSummary.put("error_code", "3010");
                        patchInstallSummary.put("error", "Patch Installation Failed");
                        patchInstallSummary.put("error_description", "Specified resources are not of the same platform");
                        APIUtil.getInstance().setErrorCode("3010".toString());
                        APIUtil.getInstance().setErrorMessage("Patch Installation Failed");
                        return patchInstallSummary;
                    }
                    Long oneOftheResourceId = resList.get(0);
                    int osPlatformType = PatchUtil.getInstance().getPlatFormIdForResource(oneOftheResourceId);
                    if (osPlatformType == 2) {
                        configName = "MAC_PATCH_INSTALL";
                        platFormID = 2;
                        platform = "mac";
                    } else if (osPlatformType == 3) {
                        configName = "LINUX_PATCH_INSTALL";
                        platFormID = 3;
                        platform = "linux";
                    }
                    this.actionLogger.log(Level.INFO, "Deployment initiated for resources :: " + resList);

                    String resourceString = null;
                    systemsCount = resList.size();
                    for (int i = 0; i < systemsCount; i++) {
                        if (resourceString == null) {
                            resourceString = resList.get(i).toString();
                        } else {
                            resourceString = resourceString + "," + resList.get(i).toString();
                        }
                    }
                    if ((resourceString != null) && (!resourceString.equalsIgnoreCase(""))) {
                        apiRequest.getHttpServletRequest().setAttribute("includeValue", resourceString);
                        apiRequest.getHttpServletRequest().setAttribute("isDeclineView", "true");
                    }
                }
                String isDeployPatch = "false";
                if (((patchIdList == null) || (patchIdList.length() == 0)) && (resIdList != null) && (resIdList.length() != 0)) {
                    isDeployPatch = "true";
                }
                if (isDeployPatch.equals("true")) {
                    List resListTemp = new ArrayList();
                    resListTemp.addAll(resList);
                    patchList = PatchUtil.getInstance().getMissingPatchForResource(resListTemp, Integer.valueOf(202), null, null, isOnlyApproved);
                    this.actionLogger.log(Level.INFO, "Actual Auto Populate Patches :: " + patchList);
                }
                // The chosen patches' ID, name, reboot flag and bulletin are queried. The result
                // and a ", "-joined ID string (for example "101, 102") are stored as request
                // attributes.
                if (patchList.size() > 0) {
                    DataObject cddo = com.adventnet.sym.server.util.SyMUtil.getPersistence().constructDataObject();
                    SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Patch"));

                    Criteria criteria = null;
                    StringBuilder patchStrBuilder = new StringBuilder();
                    for (int i = 0; i < patchList.size(); i++) {
                        patchStrBuilder.append(patchList.get(i));
                        if (i < (patchList.size() - 1)) {
                            patchStrBuilder.append(", ");
                        }
                    }
                    String patchStr = patchStrBuilder.toString();
                    apiRequest.getHttpServletRequest().setAttribute("patchStr", patchStr);
                    patchesCount = patchList.size();
                    ArrayList<Long> patchLongList = new ArrayList();
                    for (int i = 0; i < patchesCount; i++) {
                        Long patch = patchList.get(i);
                        patchLongList.add(patch);
                    }
                    Long[] patches = patchLongList.toArray(new Long[0]);
                    Column column = Column.getColumn("Patch", "PATCHID");
                    criteria = new Criteria(column, patches, 8);
                    selectQuery.addSelectColumn(Column.getColumn("Patch", "PATCHID"));
                    selectQuery.addSelectColumn(Column.getColumn("Patch", "PATCHNAME"));
                    selectQuery.addSelectColumn(Column.getColumn("Patch", "NOREBOOT"));
                    selectQuery.addSelectColumn(Column.getColumn("Patch", "BULLETINID"));
                    selectQuery.setCriteria(criteria);
                    cddo = com.adventnet.sym.server.util.SyMUtil.getPersistence().get(selectQuery);
                    apiRequest.getHttpServletRequest().setAttribute("ExportPatchData", cddo);
                } else {
                    apiRequest.getHttpServletRequest().setAttribute("ExportPatchData", null);
                }
                if ((patchList.isEmpty()) && (resList.isEmpty())) {
                    patchInstallSummary.put("error_code", "3010");
                    patchInstallSummary.put("error", "Patch Installation Failed");
                    if ((patchIdList != null) && (!patchIdList.toString().equals(""))) {
                        patchInstallSummary.put("error_description", "Patch(es) already installed in all resources.");
                    } else if ((resIdList != null) && (!resIdList.toString().equals(""))) {
                        patchInstallSummary.put("error_description", "Specified Resources do not have any missing patches");
                    }
                    APIUtil.getInstance().setErrorCode("3010".toString());
                    APIUtil.getInstance().setErrorMessage("Patch Installation Failed");
                    return patchInstallSummary;
                }

                // Deployment type 1 cannot carry a deadline, and its template ID is reset to -1
                // here, after the earlier template checks.
                HashMap deadlineSettings = new HashMap();
                if (deploymentType == 1) {
                    if (apiRequest.getParameterList().containsKey("deadlinetime")) {
                        patchInstallSummary.put("error_code", "3010");
                        patchInstallSummary.put("error", "Patch Installation Failed");
                        patchInstallSummary.put("error_description", "Deadline settings are not applicable for SSP (for publishing). Remove deadline settings and try for deployment");
                        APIUtil.getInstance().setErrorMessage("Patch Installation Failed");
                        return patchInstallSummary;
                    }
                    deploymentPolicyTemplateID = Long.valueOf(-1L);
                }

                // deadlinetime is epoch milliseconds. It must be at least three hours (10800000
                // ms) ahead and at most 365 whole days ahead by integer division. So now plus 365
                // days and 23 hours passes, while now plus 366 days fails.
                if (apiRequest.getParameterList().containsKey("deadlinetime")) {
                    deadlineSettings.put("enableDeadline", true);
                    long currentTimeInMillisec = System.currentTimeMillis();
                    long deadLineTime = Long.parseLong((String) apiRequest.getParameterList().get("deadlinetime"));
                    if (deadLineTime < currentTimeInMillisec + 10800000L) {
                        patchInstallSummary.put("error_code", "3010");
                        patchInstallSummary.put("error", "Patch Installation Failed");
                        patchInstallSummary.put("error_description", "Specified deadLineTime should be after 3 hours from Current Time and should be in milliseconds.");
                        APIUtil.getInstance().setErrorMessage("Patch Installation Failed");
                        return patchInstallSummary;
                    }
                    if (((deadLineTime - currentTimeInMillisec) / 86400000L) > 365) {
                        patchInstallSummary.put("error_code", "3010");
                        patchInstallSummary.put("error", "Patch Installation Failed");
                        patchInstallSummary.put("error_description", "deadlinetime Days should not exceed 365 days");
                        APIUtil.getInstance().setErrorMessage("Patch Installation Failed");
                        return patchInstallSummary;
                    }

                    // forcerebootoption is optional and defaults to 0. It is checked against the
                    // template's reboot flags with the same rules as APD deadline settings.
                    Integer forceRebootOption = 0;
                    if (apiRequest.getParameterList().containsKey("forcerebootoption")) {
                        forceRebootOption = Integer.parseInt((String) apiRequest.getParameterList().get("forcerebootoption"));
                    }
                    DeploymentTemplateHandler templateHandler = DeploymentTemplateHandler.getInstance();
                    Boolean preRebootEnabled = templateHandler.isRebootEnabled(deploymentPolicyTemplateID, 1);
                    Boolean postForceRebootEnabled = templateHandler.isRebootEnabled(deploymentPolicyTemplateID, 2);
                    if (forceRebootOption == null || forceRebootOption > 2 || forceRebootOption < 0) {
                        return setErrorDetails("6004", "Specify forceRebootOption param in deadlineSettings. Mandatory param if deadline Settings has enabled.value should be in 0-2");
                    }
                    if (preRebootEnabled) {
                        if (forceRebootOption != 2) {
                            return setErrorDetails("6004", "if pre reboot enabled then force reboot option should be 2(force reboot outside of window)");
                        }
                    } else if (!preRebootEnabled && !postForceRebootEnabled) {
                        if (forceRebootOption != 0) {
                            return setErrorDetails("6004", "force reboot option value should be zero when force reboot not enabled in policy");
                        }
                    } else if (forceRebootOption == 0 && (preRebootEnabled || postForceRebootEnabled)) {
                        return setErrorDetails("6004", "force reboot option value should not be zero when force reboot enabled in policy");
                    }
                    // The deadline is stored as text in the "yyyy-MM-dd HH:mm" format, together
                    // with the chosen reboot option.
                    deadlineSettings.put("deadlineTime", Utils.getDate(Long.valueOf(Long.parseLong(String.valueOf(deadLineTime))), "yyyy-MM-dd HH:mm"));
                    deadlineSettings.put("forceRebootOption", forceRebootOption);
                }

                // The install-after time is validated on its own. The expiry time is validated
                // against it, using an empty string when none was given. An absent value is stored
                // as an empty string with its enable flag false.
                String installAfterTime = (String) apiRequest.getParameterList().get("installaftertime");
                Boolean enableInstallAfter = Boolean.valueOf(false);
                String expiryTime = (String) apiRequest.getParameterList().get("expirytime");
                Boolean enableExpiry = Boolean.valueOf(false);

                if ((installAfterTime != null) && (!installAfterTime.isEmpty())) {
                    String errorDesc = new PatchAPIUtil().validateExpiryDateWithoutComma(installAfterTime);
                    if (errorDesc != null) {
                        patchInstallSummary.put("error_code", "3010");
                        patchInstallSummary.put("error", "Patch Installation Failed");
                        patchInstallSummary.put("error_description", errorDesc);
                        APIUtil.getInstance().setErrorMessage("Patch Installation Failed");
                        return patchInstallSummary;
                    }
                    enableInstallAfter = Boolean.valueOf(true);
                } else {
                    installAfterTime = "";
                }
                if ((expiryTime != null) && (!expiryTime.isEmpty())) {
                    String errorDesc = new PatchAPIUtil().validateInstallExpiryDate(installAfterTime, expiryTime);
                    if (errorDesc != null) {
                        patchInstallSummary.put("error_code", "3010");
                        patchInstallSummary.put("error", "Patch Installation Failed");
                        patchInstallSummary.put("error_description", errorDesc);
                        APIUtil.getInstance().setErrorMessage("Patch Installation Failed");
                        return patchInstallSummary;
                    }
                    enableExpiry = Boolean.valueOf(true);
                } else {
                    expiryTime = "";
                }

                this.actionLogger.log(Level.INFO, "Deployment Initiated successfully");
                Long loginID = (Long) apiRequest.getParameterList().get("loginid");
                // The final resource and patch counts are placed in the session, and the resource
                // list on the request.
                apiRequest.getHttpServletRequest().getSession().setAttribute("ResourceCount", Integer.valueOf(resList.size()));
                apiRequest.getHttpServletRequest().getSession().setAttribute("PatchCount", Integer.valueOf(patchList.size()));
                apiRequest.getHttpServletRequest().setAttribute("setTargetValues", "true");
                apiRequest.getHttpServletRequest().setAttribute("resIdList", resList);
                // When no target tree was built (resource IDs, names or derived computers), one is
                // generated from the resource IDs as computers. Custom-group and IP trees are
                // rebuilt by generateTargetSetJson from their first component entry. Remote-office
                // trees are kept as built, and an empty tree fails.
                if (alltargetJSON == null) {
                    alltargetJSON = TargetGenerationUtil.getInstance().generateTargetJsonFromResIDList("computer", resList, loginID);
                } else if ((alltargetJSON != null) && (alltargetJSON.length() > 0)) {
                    if (!targetType.equalsIgnoreCase("REMOTE_OFFICE")) {
                        JSONObject json = (JSONObject) ((JSONArray) ((JSONObject) ((JSONArray) alltargetJSON.get("allTargets")).get(0)).get("singleTargetComponent")).get(0);
                        alltargetJSON = generateTargetSetJson("computer", resList, loginID, json);
                    }
                } else {
                    patchInstallSummary.put("error_code", "3010");
                    patchInstallSummary.put("error", "Patch Installation Failed");
                    patchInstallSummary.put("error_description", "Patch Installation Failed");
                    APIUtil.getInstance().setErrorCode("3010".toString());
                    APIUtil.getInstance().setErrorMessage("Patch Installation Failed");
                    return patchInstallSummary;
                }
                // With no label given, the persisted configuration-suffix counter is incremented
                // and stored, and the new value is appended to a prefix chosen by configName. For
                // example, a stored "41" becomes 42, giving "InstallWindowsPatch42".
                if ((configLabel == null) || (configLabel.equals(""))) {
                    String configurationSuffix = com.adventnet.sym.server.util.SyMUtil.getSyMParameter("configuration-suffix");
                    int suffixInt = Integer.parseInt(configurationSuffix) + 1;
                    com.adventnet.sym.server.util.SyMUtil.updateSyMParameter("configuration-suffix", suffixInt + "");
                    if (configName.equalsIgnoreCase("PATCH_INSTALL")) {
                        configLabel = "InstallWindowsPatch" + suffixInt;
                    } else if (configName.equalsIgnoreCase("PATCH_UNINSTALL")) {
                        configLabel = "UninstallWindowsPatch" + suffixInt;
                    } else if (configName.equalsIgnoreCase("MAC_PATCH_INSTALL")) {
                        configLabel = "InstallMACPatch" + suffixInt;
                    } else if (configName.equalsIgnoreCase("LINUX_PATCH_INSTALL")) {
                        configLabel = "InstallLinuxPatch" + suffixInt;
                    } else {
                        configLabel = "MyConfiguration" + suffixInt;
                    }

                }
                // continueDeployment is put again further down as the integer 1, which replaces
                // this Boolean in the map.
                HashMap multipleConfigForm = new HashMap();
                multipleConfigForm.put("IS_SINGLE_CONFIG", Boolean.TRUE);
                multipleConfigForm.put("applyAlways", Boolean.valueOf(false));
                multipleConfigForm.put("description", configDescription);
                multipleConfigForm.put("IS_CONFIG_COLLECTION", Boolean.valueOf(true));
                multipleConfigForm.put("configType", "Computer");
                multipleConfigForm.put("platform", platform);
                multipleConfigForm.put("deploymentPolicyId", deploymentPolicyTemplateID);
                multipleConfigForm.put("deploymentType", Integer.valueOf(deploymentType));
                multipleConfigForm.put("continueDeployment", Boolean.valueOf(true));
                multipleConfigForm.put("label", configLabel);
                multipleConfigForm.put("targetData", convertJSONtoHash(alltargetJSON));
                multipleConfigForm.put("collectionType", Integer.valueOf(1));
                // The configuration ID is looked up from configName. Its parameters provide the
                // retry defaults used below.
                int configID = SYMConfigUtil.getConfigID(configName);
                ArrayList configDetails = new ArrayList();
                // configDetails holds one entry with configName, a details list containing a
                // single {patchIDs} map, and the deadline settings, which is an empty map when no
                // deadline was given.
                LinkedHashMap configDetail = new LinkedHashMap();
                ArrayList details = new ArrayList();
                LinkedHashMap detail = new LinkedHashMap();
                configDetail.put("configName", configName);
                detail.put("patchIDs", patchList);
                details.add(detail);
                configDetail.put("details", details);
                configDetail.put("deadlineSettings", deadlineSettings);

                configDetails.add(configDetail);
                multipleConfigForm.put("configDetails", configDetails);

                Properties cfgParams = ConfigUtil.getConfigurationParams(configID);
                // DeployImmediately is stored as the ApplyNow action. After saving, ApplyNow also
                // triggers an immediate deploy attempt for the new collection.
                if (actionToPerform.equals("DeployImmediately")) {
                    actionToPerform = "ApplyNow";
                }

                // Retry defaults come from the configuration parameters. A non-empty retrysettings
                // object must contain a Boolean enableRetrySettings: false turns retry off, and
                // true turns it on and overrides the counts only when noOfRetries is present.
                JSONObject retrySettingsJSON = (JSONObject) apiRequest.getParameterList().get("retrysettings");
                HashMap retrySettings = new HashMap();
                boolean enableRetry = ((Boolean) cfgParams.get("DEFAULT_RETRY_ENABLE")).booleanValue();
                int noOfRetries = ((Integer) cfgParams.get("DEFAULT_RETRY_COUNT")).intValue();
                int refreshMinRetry = ((Integer) cfgParams.get("REFRESH_MIN_RETRY")).intValue();
                int logonStartupMinRetry = ((Integer) cfgParams.get("LOGON_STARTUP_MIN_RETRY")).intValue();
                if ((retrySettingsJSON != null) && (retrySettingsJSON != null) && (retrySettingsJSON.length() > 0)) {
                    retrySettings = new HashMap(retrySettingsJSON.toMap());
                    if (retrySettings.size() > 0) {
                        Boolean enableRetrySetting = (Boolean) retrySettings.get("enableRetrySettings");
                        if (enableRetrySetting.booleanValue()) {
                            enableRetry = true;
                            if (retrySettings.containsKey("noOfRetries")) {
                                if ((retrySettings.containsKey("noOfRetries")) && (retrySettings.get("noOfRetries") != null)) {
                                    // After toMap, JSON numbers become Integers, so these counts
                                    // must be sent as strings; numeric values fail the String cast
                                    // and end in the generic failure.
                                    noOfRetries = Integer.parseInt((String) retrySettings.get("noOfRetries"));
                                }
                                if ((retrySettings.containsKey("logonStartupMinRetry")) && (retrySettings.get("logonStartupMinRetry") != null)) {
                                    logonStartupMinRetry = Integer.parseInt((String) retrySettings.get("logonStartupMinRetry"));
                                }
                                if ((retrySettings.containsKey("refreshMinRetry")) && (retrySettings.get("refreshMinRetry") != null)) {
                                    refreshMinRetry = Integer.parseInt((String) retrySettings.get("refreshMinRetry"));
                                }
                                // The retry count must cover both minimums. For example, 5 retries
                                // with minimums of 2 and 2 (total 4) passes, while 3 retries
                                // fails.
                                int validateCount = logonStartupMinRetry + refreshMinRetry;
                                if (noOfRetries < validateCount) {
                                    patchInstallSummary.put("error_code", "3010");
                                    patchInstallSummary.put("error", "Patch Installation Failed");
                                    patchInstallSummary.put("error_description", "Provide valid enableRetrySettings. logonStartupMinRetry + refreshMinRetry should not be greater than noOfRetries");
                                    APIUtil.getInstance().setErrorMessage("Patch Installation Failed");
                                    return patchInstallSummary;
                                }
                            }
                        } else {
                            enableRetry = false;
                        }
                    }
                }
                multipleConfigForm.put("enableRetry", Boolean.valueOf(enableRetry));
                multipleConfigForm.put("noOfRetries", Integer.valueOf(noOfRetries));
                multipleConfigForm.put("applyAtRefresh", Boolean.valueOf(false));
                multipleConfigForm.put("refreshMinRetry", Integer.valueOf(refreshMinRetry));
                multipleConfigForm.put("applyAtStartupLogon", Boolean.valueOf(false));
                multipleConfigForm.put("logonStartupMinRetry", Integer.valueOf(logonStartupMinRetry));
                multipleConfigForm.put("enableMobileNotificationForUserIDs", new ArrayList());
                multipleConfigForm.put("enableNotification", Boolean.valueOf(false));
                multipleConfigForm.put("notificationDuration", Integer.valueOf(6));
                multipleConfigForm.put("notificationEnabledDays", Integer.valueOf(3));
                multipleConfigForm.put("email", "");
                LinkedHashMap schedulerSettings = new LinkedHashMap();
                schedulerSettings.put("enableExpiry", enableExpiry);
                schedulerSettings.put("expiryDateTime", expiryTime);
                schedulerSettings.put("enableInstallAfter", enableInstallAfter);
                schedulerSettings.put("installAfterDateTime", installAfterTime);
                multipleConfigForm.put("schedulerSettings", schedulerSettings);
                multipleConfigForm.put("mimeVersion", "v1");
                multipleConfigForm.put("deployAction", actionToPerform);
                multipleConfigForm.put("configCategory", 1);
                multipleConfigForm.put("continueDeployment", 1);
                DCUser dcUser = DCCoreUserService.getInstance().getLoginDataForUser(loginId);
                // persistConfiguration returns a Hashtable whose collectionId entry identifies the
                // saved collection.
                Hashtable status = deployService.persistConfiguration(customerId, multipleConfigForm, dcUser);
                if (actionToPerform.equals("ApplyNow")) {
                    new ConfigDeployService().initiateDeployNowIfTargetCountIsLess((Long) status.get("collectionId"));
                }
                // Success returns the summary object without any keys added.
                return patchInstallSummary;
            }
            // Reached only for an action other than the three accepted ones.
            patchInstallSummary.put("error_code", "3010");
            patchInstallSummary.put("error", "Patch Installation Failed");
            patchInstallSummary.put("error_description", "The parameter actionToPerform must be either 'Deploy' or 'DeployImmediately'! or 'Draft'!");
            APIUtil.getInstance().setErrorMessage("Patch Installation Failed");
            return patchInstallSummary;
        } catch (Exception ex) {
            // Any other exception is printed, logged as a crash and reported with the generic 3010
            // failure.
            ex.printStackTrace();
            this.actionLogger.log(Level.SEVERE, "crash", ex);
            patchInstallSummary.put("error_code", "3010");
            patchInstallSummary.put("error", "Patch Installation Failed");
            patchInstallSummary.put("error_description", "Patch Installation Failed");
            APIUtil.getInstance().setErrorCode("3010".toString());
            APIUtil.getInstance().setErrorMessage("Patch Installation Failed");
        }
        return patchInstallSummary;
    }

    /**
     * This method helps in providing only the targets (remote offices/custom groups) that are in the user's scope.
     *
     * @param targetType
     * @param targetValueList
     * @param loginId
     * @return List of managed target names, or null if none
     */
    private List<String> getOnlyManagedTargets(String targetType, List<String> targetValueList, Long loginId) {
        // Users in the All_Managed_Computer role get every named target that exists. Other users
        // get only the targets mapped to their login, plus, for custom groups, the ones they
        // created. Names come back as stored in the database. Target types other than remote
        // office and custom group leave the list empty.
        List<String> managedTargets = new LinkedList<>();
        boolean isAllManaged = DCCoreUserHandler.isUserInRole(loginId, "All_Managed_Computer");
        try {
            switch (targetType) {
                case "REMOTE_OFFICE":
                    SelectQuery query = new SelectQueryImpl(Table.getTable("BranchOfficeDetails"));
                    query.addJoin(new Join("BranchOfficeDetails", "UserRemoteOfficeMapping", new String[]{"BRANCH_OFFICE_ID"}, new String[]{"BRANCH_OFFICE_ID"}, 1));
                    query.addSelectColumn(Column.getColumn("BranchOfficeDetails", "BRANCH_OFFICE_ID"));
                    query.addSelectColumn(Column.getColumn("BranchOfficeDetails", "BRANCH_OFFICE_NAME"));
                    Criteria criteria = new Criteria(Column.getColumn("BranchOfficeDetails", "BRANCH_OFFICE_NAME"), targetValueList.toArray(), 8);
                    if (!isAllManaged) {
                        criteria = criteria.and(new Criteria(Column.getColumn("UserRemoteOfficeMapping", "LOGIN_ID"), loginId, 0));
                    }
                    query.setCriteria(criteria);
                    DataObject dataObject = com.adventnet.sym.server.util.SyMUtil.getPersistence().get(query);
                    if (!(dataObject.isEmpty())) {
                        Iterator itr = dataObject.getRows("BranchOfficeDetails");
                        while (itr.hasNext()) {
                            Row row = (Row) itr.next();
                            managedTargets.add((String) row.get("BRANCH_OFFICE_NAME"));
                        }
                    }
                    break;
                // Custom groups are Resource rows of resource type 101 that have CustomGroup and
                // CustomGroupExtn rows, matched by name.
                case "CUSTOM_GROUP":
                    SelectQuery query1 = new SelectQueryImpl(Table.getTable("Resource"));
                    query1.addJoin(new Join("Resource", "CustomGroup", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));
                    query1.addJoin(new Join("CustomGroup", "CustomGroupExtn", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));
                    query1.addJoin(new Join("Resource", "UserCustomGroupMapping", new String[]{"RESOURCE_ID"}, new String[]{"GROUP_RESOURCE_ID"}, 1));
                    query1.addSelectColumn(Column.getColumn("Resource", "RESOURCE_ID"));
                    query1.addSelectColumn(Column.getColumn("Resource", "NAME"));
                    Criteria crit = new Criteria(new Column("Resource", "RESOURCE_TYPE"), Integer.valueOf(101), 0)
                            .and(new Criteria(new Column("Resource", "NAME"), targetValueList.toArray(), 8));
                    if (!isAllManaged) {
                        crit = crit.and(new Criteria(new Column("UserCustomGroupMapping", "LOGIN_ID"), loginId, 0)
                                .or(new Criteria(new Column("CustomGroupExtn", "CREATED_BY"), loginId, 0)));
                    }
                    query1.setCriteria(crit);
                    DataObject dobj = com.adventnet.sym.server.util.SyMUtil.getPersistence().get(query1);
                    if (!(dobj.isEmpty())) {
                        Iterator itr = dobj.getRows("Resource");
                        while (itr.hasNext()) {
                            Row row = (Row) itr.next();
                            managedTargets.add((String) row.get("NAME"));
                        }
                    }
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            this.patchLogger.log(Level.WARNING, e.getMessage());
        }
        // An empty result is reported as null, not as an empty list.
        if ((managedTargets != null) && (managedTargets.isEmpty())) {
            return null;
        }
        return managedTargets;
    }

    /**
     * To generate target set json in case target selection is done.
     * The user's scope row (custom groups or remote offices of the resources) is combined with the given target row.
     *
     * @param targetTypeStr
     * @param resourceIDList
     * @param loginID
     * @param singleTargetRow
     * @return target data JSON
     * @throws JSONException
     * @throws DataAccessException
     * @throws SyMException
     */
    public JSONObject generateTargetSetJson(String targetTypeStr, List<Long> resourceIDList, Long loginID, JSONObject singleTargetRow) throws JSONException, DataAccessException, SyMException {
        // Removes duplicates while keeping order, and does so in place: the caller's list is
        // cleared and refilled.
        Set resourceSet = new LinkedHashSet();
        resourceSet.addAll(resourceIDList);
        resourceIDList.clear();
        resourceIDList.addAll(resourceSet);
        JSONObject targetData = new JSONObject();
        JSONArray allTargets = new JSONArray();
        boolean isTechMappedWithCG = DCCoreUserHandler.isUserMappedWithCustomGroup(loginID);
        Boolean isMainTarget = Boolean.TRUE;
        JSONArray singleFilterComponent = new JSONArray();
        // The main row describes the user's scope for these computers. It lists their custom
        // groups (as seen by this login) when the user is mapped to custom groups, and their
        // remote offices otherwise.
        if (isTechMappedWithCG) {
            Long[] resourceArr = resourceIDList.toArray(new Long[0]);
            List cgList = FilterHandler.getInstance().getCGListForResource(resourceArr, loginID);
            JSONObject mainTargetRowObject = new JSONObject();
            JSONObject mainTargetRow = new JSONObject();
            mainTargetRow = TargetGenerationUtil.getInstance().createCGTargetRow(isMainTarget, 3, cgList);
            mainTargetRowObject.put("singleTargetRow", mainTargetRow);
            singleFilterComponent.put(mainTargetRowObject);
        } else {
            Long[] resourceArr = resourceIDList.toArray(new Long[0]);
            List roList = FilterHandler.getInstance().getRoListForResource(resourceArr);
            JSONObject mainTargetRowObject = new JSONObject();
            JSONObject mainTargetRow = new JSONObject();
            mainTargetRow = TargetGenerationUtil.getInstance().createROTargetRow(isMainTarget, 2, roList);
            mainTargetRowObject.put("singleTargetRow", mainTargetRow);
            singleFilterComponent.put(mainTargetRowObject);
        }
        isMainTarget = Boolean.FALSE;
        // The caller's row follows the scope row in the same component, so the tree holds one
        // component with two entries.
        singleFilterComponent.put(singleTargetRow);
        JSONObject singleTargetCompObject = new JSONObject();
        singleTargetCompObject.put("singleTargetComponent", singleFilterComponent);
        allTargets.put(singleTargetCompObject);
        targetData.put("allTargets", allTargets);
        return targetData;
    }

    /**
     * Fetches the resource IDs of managed computers for the given remote office, custom group or IP address targets.
     *
     * @param targetType
     * @param targetValueList
     * @return resource IDs, or null if none
     */
    private JSONArray getResId(String targetType, List<String> targetValueList) {
        // Only computers whose MANAGED_STATUS is 61 are included. An unrecognised target type
        // leaves crit null, and the resulting exception is caught and logged, producing null.
        SelectQuery selectQuery = new SelectQueryImpl(new Table("ManagedComputer"));
        selectQuery.addSelectColumn(new Column("ManagedComputer", "RESOURCE_ID"));
        JSONArray resIds = new JSONArray();
        Criteria crit = null;
        try {
            switch (targetType) {
                case "REMOTE_OFFICE":
                    selectQuery.addJoin(new Join("ManagedComputer", "BranchMemberResourceRel", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));
                    selectQuery.addJoin(new Join("BranchMemberResourceRel", "BranchOfficeDetails", new String[]{"BRANCH_OFFICE_ID"}, new String[]{"BRANCH_OFFICE_ID"}, 2));
                    crit = new Criteria(new Column("BranchOfficeDetails", "BRANCH_OFFICE_NAME"), targetValueList.toArray(), 8, false);
                    break;
                case "CUSTOM_GROUP":
                    selectQuery.addJoin(new Join("ManagedComputer", "CustomGroupMemberRel", new String[]{"RESOURCE_ID"}, new String[]{"MEMBER_RESOURCE_ID"}, 2));
                    selectQuery.addJoin(new Join("CustomGroupMemberRel", "Resource", new String[]{"GROUP_RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));
                    crit = new Criteria(new Column("Resource", "NAME"), targetValueList.toArray(), 8, false);
                    break;
                case "IP_ADDRESS":
                    selectQuery.addJoin(new Join("ManagedComputer", "ResourceIPRel", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));
                    crit = new Criteria(new Column("ResourceIPRel", "IP_ADDRESS"), targetValueList.toArray(), 8, false);
                    break;
            }
            selectQuery.setCriteria(crit.and(new Criteria(new Column("ManagedComputer", "MANAGED_STATUS"), Integer.valueOf(61), 0)));
            DataObject dobj = DataAccess.get(selectQuery);
            if (!(dobj.isEmpty())) {
                Iterator it = dobj.getRows("ManagedComputer");
                while (it.hasNext()) {
                    Row resRow = (Row) it.next();
                    resIds.put(resRow.get("RESOURCE_ID"));
                }
            }
        } catch (Exception e) {
            this.patchLogger.log(Level.WARNING, "Exception caught on resId fetch for {0}", targetType);
        }
        // No matches, or a failed query, both give null.
        if (resIds.isEmpty()) {
            return null;
        }
        return resIds;
    }

    /**
     * Builds only error_code and error_description. Unlike the inline error objects, it adds no
     * "error" key and does not set the error on APIUtil.
     */
    private JSONObject setErrorDetails(String errorCode, String errorMessage) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("error_code", errorCode);
            jsonObject.put("error_description", errorMessage);
        } catch (Exception e) {
            this.patchLogger.log(Level.SEVERE, "Exception while setting error details in message response ", e);
        }
        return jsonObject;
    }

    /**
     * Wraps one main row as allTargets[0].singleTargetComponent[0].singleTargetRow. Remote-office
     * and custom-group names are first resolved to database rows.
     */
    private JSONObject createTargetDataJSON(Boolean isMainTarget, String targetTypeVal, List targetValueList) {
        JSONObject mainTargetRow;
        List<Hashtable> targetValueListHash;
        JSONObject targetData = new JSONObject();
        try {
            mainTargetRow = new JSONObject();
            // Each builder receives the target type code it expects. An unknown type keeps an
            // empty row object.
            switch (targetTypeVal) {
                case "DOMAIN":
                    mainTargetRow = TargetGenerationUtil.getInstance().createDomainTargetRow(isMainTarget, 4, targetValueList);
                    break;
                case "REMOTE_OFFICE":
                    targetValueListHash = getROTargetsList(targetValueList);
                    mainTargetRow = TargetGenerationUtil.getInstance().createROTargetRow(isMainTarget, 2, targetValueListHash);
                    break;
                case "CUSTOM_GROUP":
                    List<Hashtable> targetValueListHashCG = getCGTargetsList(targetValueList);
                    mainTargetRow = TargetGenerationUtil.createCGTargetRow(isMainTarget, 3, targetValueListHashCG);
                    break;
                case "IP_ADDRESS":
                    mainTargetRow = createIPAddressTargetRow(isMainTarget, 10, targetValueList);
                    break;
            }
            JSONArray allTargets = new JSONArray();
            JSONArray singleFilterComponent = new JSONArray();
            JSONObject mainTargetRowObject = new JSONObject();
            mainTargetRowObject.put("singleTargetRow", mainTargetRow);
            singleFilterComponent.put(mainTargetRowObject);
            JSONObject singleTargetCompObject = new JSONObject();
            singleTargetCompObject.put("singleTargetComponent", singleFilterComponent);
            allTargets.put(singleTargetCompObject);
            targetData.put("allTargets", allTargets);
        } catch (Exception ex) {
            this.patchLogger.log(Level.WARNING, "Exception on setTargetDataJSON - {0}", ex);
        }
        return targetData;
    }

    /**
     * Names without a matching BranchOfficeDetails row are dropped silently. Each match becomes a
     * Hashtable with REMOTE_OFF_ID and REMOTE_OFF_NAME.
     */
    public List getROTargetsList(List targetValueList) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("BranchOfficeDetails", "BRANCH_OFFICE_NAME"), targetValueList.toArray(), 8);
        DataObject dobj = com.adventnet.sym.server.util.SyMUtil.getPersistence().get("BranchOfficeDetails", criteria);
        List roList = new ArrayList();
        if ((dobj != null) && (!dobj.isEmpty())) {
            Iterator iter = dobj.getRows("BranchOfficeDetails");
            while (iter.hasNext()) {
                Hashtable roDetails = new Hashtable();
                Row roRow = (Row) iter.next();
                roDetails.put("REMOTE_OFF_ID", roRow.get("BRANCH_OFFICE_ID"));
                roDetails.put("REMOTE_OFF_NAME", roRow.get("BRANCH_OFFICE_NAME"));
                roList.add(roDetails);
            }
        }
        return roList;
    }

    /**
     * Returns the RESOURCE_ID values, as Longs, of matching resources of type 101. The per-row
     * Hashtable is not used.
     */
    public List getCGTargetsList(List targetValueList) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("Resource", "NAME"), targetValueList.toArray(), 8);
        criteria = criteria.and(new Criteria(Column.getColumn("Resource", "RESOURCE_TYPE"), Integer.valueOf(101), 0));
        DataObject dobj = com.adventnet.sym.server.util.SyMUtil.getPersistence().get("Resource", criteria);
        List roList = new ArrayList();
        if ((dobj != null) && (!dobj.isEmpty())) {
            Iterator iter = dobj.getRows("Resource");
            while (iter.hasNext()) {
                Hashtable roDetails = new Hashtable();
                Row roRow = (Row) iter.next();
                Long resourceId = (Long) roRow.get("RESOURCE_ID");
                roList.add(resourceId);
            }
        }
        return roList;
    }

    /**
     *
     * @param idList
     * @return if the given JSONArray is having long values, return true , else
     * return false
     */
    public boolean validateParamForLongValue(JSONArray idList) {
        // Returns false at the first element that cannot be read as a long; an empty array passes.
        // Numeric strings pass because getLong parses them.
        try {
            for (int i = 0; i < idList.length(); i++) {
                Long.valueOf(idList.getLong(i));
            }
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
     *
     * @param valList list of all resources/patches
     * @param listType RESOURCE/PATCH
     * @return from same platform - true , else false
     */
    private boolean isSamePlatform(List valList, String listType) {
        // A one-element list is trivially the same platform. Patches must share both platform and
        // patch type, and resources only platform. Any other listType passes.
        Long[] valListLong = (Long[]) valList.toArray(new Long[0]);
        if (valListLong.length == 1) {
            return true;
        }
        if (listType.equals("PATCH")) {
            if (EPMDataProvider.getInstance().isPatchesFromSamePlatForm(valListLong)) {
                if (EPMDataProvider.getInstance().isPatchesFromSamePatchType(valListLong)) {
                    return true;
                }
                return false;
            }
            return false;
        }
        if (listType.equals("RESOURCE")) {
            if (PatchUtil.getInstance().isResourcesFromSamePlatform(valListLong)) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * This method helps to get all the computers which is managed by this user.
     *
     * @param computersList
     * @param loginId
     * @return scopeComputersList - List contains computer which are only mapped
     * with this user
     */
    public List getComputerListForUser(JSONArray computersList, Long loginId) throws Exception {
        // Keeps only the given computers that satisfy the scope criteria and are mapped to this
        // login. Unlike getResId, it returns an empty list, not null, when none match.
        List scopeComputersList = new ArrayList();
        ArrayList resourceList = new ArrayList();
        for (int i = 0; i < computersList.length(); i++) {
            resourceList.add(computersList.get(i));
        }
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ManagedComputer"));
        selectQuery.addJoin(new Join("ManagedComputer", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));
        selectQuery.addJoin(new Join("Resource", "UserResourceMapping", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));
        selectQuery.addSelectColumn(Column.getColumn("Resource", "RESOURCE_ID"));

        // The base scope criteria come from SoMUtil; the login mapping and resource-ID filters are
        // added to them.
        Criteria criteria = SoMUtil.getInstance().getScopeCriteria();
        criteria = criteria.and(new Criteria(Column.getColumn("UserResourceMapping", "LOGIN_ID"), loginId, 0));
        criteria = criteria.and(new Criteria(Column.getColumn("Resource", "RESOURCE_ID"), resourceList.toArray(), 8));
        selectQuery.setCriteria(criteria);
        DataObject dataObject = com.adventnet.sym.server.util.SyMUtil.getPersistence().get(selectQuery);
        if (!dataObject.isEmpty()) {
            Iterator itr = dataObject.getRows("Resource");
            while (itr.hasNext()) {
                Row r = (Row) itr.next();
                scopeComputersList.add(r.get("RESOURCE_ID"));
            }
        }
        return scopeComputersList;
    }

    /**
     * Throws JSONException for an element that is not a long. The callers run
     * validateParamForLongValue on the same arrays first.
     */
    private ArrayList<Long> convertAsLongList(JSONArray jarr) throws JSONException {
        ArrayList<Long> larr = new ArrayList();
        for (int i = 0; i < jarr.length(); i++) {
            larr.add(Long.valueOf(jarr.getLong(i)));
        }
        return larr;
    }
}
