/*
 * Runs the enrollment-template operations behind an API layer: fetch, create, modify, delete, list
 * by type, replicate, download encoded file content, read a DEP token's notification address and
 * obtain a Google web token. The actual storage and rule logic is handed to
 * EnrollmentTemplateHandler, UserAssignmentRuleHandler, AdminEnrollmentFacade and type-specific
 * handlers. Create and modify both call validateOnboardRules first, which settles the template
 * type on the model; later steps branch on that type. Only create wraps its writes in an
 * MDMTransactionManager transaction. Failures pass through handleException, which rethrows API
 * exceptions unchanged and turns anything else into APIException COM0004.
 */
package com.me.mdm.server.enrollment.api.service.enrollmenttemplate;

import com.adventnet.sym.server.mdm.core.EnrollmentTemplateEvent;
import com.adventnet.sym.server.mdm.core.EnrollmentTemplateListenerHandler;
import com.adventnet.sym.server.mdm.enroll.MDMEnrollmentConstants;
import com.adventnet.sym.server.mdm.util.JSONUtil;
import com.adventnet.sym.server.mdm.util.MDMEventLogHandler;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.dmj.core.error.DmjAPIException;
import com.me.ems.framework.common.api.utils.APIException;
import com.me.mdm.api.error.APIHTTPException;
import com.me.mdm.core.enrollment.AndroidQREnrollmentHandler;
import com.me.mdm.core.enrollment.AndroidZTEnrollmentHandler;
import com.me.mdm.core.enrollment.AppleAccountDrivenUserEnrollmentHandler;
import com.me.mdm.core.enrollment.EnrollmentTemplateHandler;
import com.me.mdm.core.enrollment.settings.GroupAssignmentHandler;
import com.me.mdm.core.enrollment.settings.UserAssignmentRuleHandler;
import com.me.mdm.core.enrollment.settings.UserRuleHandler;
import com.me.mdm.server.adep.ABMAuthTokenFacade;
import com.me.mdm.server.adep.AppleDEPAuthTokenHandler;
import com.me.mdm.server.adep.AppleDEPProfileFacade;
import com.me.mdm.server.adep.DEPEnrollmentUtil;
import com.me.mdm.server.apps.android.afw.GoogleAPIErrorHandler;
import com.me.mdm.server.apps.android.afw.GoogleForWorkSettings;
import com.me.mdm.server.apps.android.afw.GooglePlayEnterpriseBusinessStore;
import com.me.mdm.server.enrollment.admin.AdminEnrollmentDownloadInterface;
import com.me.mdm.server.enrollment.admin.AdminEnrollmentFacade;
import com.me.mdm.server.enrollment.admin.BaseAdminEnrollmentHandler;
import com.me.mdm.server.enrollment.api.model.AppleUserEnrollmentTemplateModel;
import com.me.mdm.server.enrollment.api.model.enrollmenttemplate.DEPProfileModel;
import com.me.mdm.server.enrollment.api.model.enrollmenttemplate.EnrollmentTemplateModel;
import com.me.mdm.server.enrollment.api.model.enrollmenttemplate.GoogleWebtokenEnrollmentModel;
import com.me.mdm.server.enrollment.api.model.enrollmenttemplate.GoogleWebtokenEnrollmentResponseModel;
import com.me.mdm.server.enrollment.api.model.enrollmenttemplate.GsuiteConfigModel;
import com.me.mdm.server.enrollment.api.model.enrollmenttemplate.UserRuleModel;
import com.me.mdm.server.metracker.MEMDMTrackParamManager;
import com.me.mdm.server.util.MDMTransactionManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds no instance fields. Each method builds fresh handler and facade objects, so calls share
 * nothing but the static logger.
 */
public class EnrollmentTemplateService {
    
    private static final Logger logger = Logger.getLogger("MDMEnrollment");
    public EnrollmentTemplateService() {
    }

    /**
     * The stored type is resolved from the group id first because getAssignUserSettings reads it
     * from the model. The settings response supplies a template id, which is written back into the
     * model for the details lookup. The caller's group id is then restored under "template_id" in
     * the returned map. Response keys are lowercase forms of column names.
     */
    public Map fetchEnrollmentTemplateService(EnrollmentTemplateModel enrollTemplateModel, String ipAddress, String userAgentStr) throws Exception {
        JSONObject response = null;
        try {
            Long templateGroupId= enrollTemplateModel.getTemplateId();
            Integer templateType = EnrollmentTemplateHandler.getTemplateType(templateGroupId);
            enrollTemplateModel.setTemplateType(templateType);
            response = new AdminEnrollmentFacade().getAssignUserSettings(enrollTemplateModel);
            // The id in the settings response can differ from the group id the caller sent, and
            // getEnrollmentTemplateDetails needs this resolved one.
            enrollTemplateModel.setTemplateId(response.getLong("TEMPLATE_ID".toLowerCase()));
            JSONObject extraDetailsJson = new AdminEnrollmentFacade().getEnrollmentTemplateDetails(enrollTemplateModel, ipAddress, userAgentStr);
            // Overwrites the id taken from the settings response, so the client gets back the
            // group id it asked for.
            response.put("TEMPLATE_ID".toLowerCase(), templateGroupId);
            response.put("template_details", extraDetailsJson);
        } catch (Exception exception) {
            logger.log(Level.SEVERE,"[EnrollmentTemplate] Exception in fetchEnrollmentTemplateService method..",exception);
            // handleException throws in every branch, so the null response is never converted to a
            // map below.
            handleException(exception);
        }
        return response.toMap();
    }

    /**
     * Validation shared by create and modify. It checks the requested type, replaces it with the
     * stored type when an id is given, then checks the name, user rule, group-to-customer relation
     * and rule type, in that order.
     */
    private void validateOnboardRules(EnrollmentTemplateModel enrollTemplateModel) throws Exception {
        Integer templateType = enrollTemplateModel.getTemplateType();
        Long templateId = enrollTemplateModel.getTemplateId();
        Long customerId = enrollTemplateModel.getCustomerId();
        String templateName = enrollTemplateModel.getTemplateName();
        // A type missing from defaultTemplateNamesForAllType is rejected as COM0008. A null type
        // passes here and is left to be resolved from the template id.
        if(templateType != null && EnrollmentTemplateHandler.defaultTemplateNamesForAllType.get(templateType) == null){
            throw new APIHTTPException("COM0008",templateType);
        }
        if(templateId != null) {
            // The type returned for an existing template replaces whatever type the request
            // carried. Create and modify later branch on the model's type, so they act on this
            // stored value.
            templateType = EnrollmentTemplateHandler.validateRelationShipAndGetTemplateType(enrollTemplateModel);
            enrollTemplateModel.setTemplateType(templateType);
        }
        UserRuleModel userRuleModel = enrollTemplateModel.getUserRule();
        if(templateName != null) {
            // Runs after the type is settled, so the name is checked against the final type. On
            // create the template id is still null here.
            EnrollmentTemplateHandler.validateTemplateName(templateId, templateName, templateType, enrollTemplateModel.getCustomerId());
        }
        new UserRuleHandler().validateUserRule(enrollTemplateModel.getUserRule(), customerId);
        Long[] groupIdList=null;
        if(enrollTemplateModel.getGroupRule() != null) {
            groupIdList = enrollTemplateModel.getGroupRule().getGroupResourceId();
            // Each group id in the group rule must belong to the same customer before it can be
            // used as the template's scope.
            new GroupAssignmentHandler().validateGroupCustomerRelation(groupIdList, customerId);
        }
        if(userRuleModel != null) {
            userRuleModel.validateRuleType(customerId);
        }
    }

    /**
     * Flow: validate; for type 10, return early if a template already exists for an unoccupied DEP
     * token. Otherwise enforce the single-manual-template rule, then inside one transaction save
     * the group, the rule settings, the per-user template and the type-specific extras. The
     * transaction is committed or rolled back in finally. Only after a commit does type 40 add
     * Chrome details, outside the transaction.
     */
    public Map createEnrollmentTemplateService(EnrollmentTemplateModel enrollTemplateModel) throws Exception {
        // Three states: null means the transaction was never begun, so finally neither commits nor
        // rolls back. TRUE is set right after begin. FALSE means an exception occurred after begin
        // and triggers the rollback.
        Boolean isCommitFlag= null;
        Long startTime=0L;
        JSONObject response = new JSONObject();
        MDMTransactionManager transactionManager=new MDMTransactionManager();
        try {
            validateOnboardRules(enrollTemplateModel);
            Integer templateType = enrollTemplateModel.getTemplateType();
            if(templateType.equals(10)){
                // If the helper returns a non-empty object, its TEMPLATE_ID is returned and
                // nothing new is created. This happens before begin, so no transaction is opened.
                JSONObject templateDetails = AppleDEPAuthTokenHandler.getActiveTemplateIdForUnoccupiedDepToken(enrollTemplateModel.getCustomerId());
                if(templateDetails.length() != 0){
                    response.put("TEMPLATE_ID".toLowerCase(), templateDetails.get("TEMPLATE_ID"));
                    logger.log(Level.INFO,"[EnrollmentTemplate] New dep enrollment template is already present template Group Id : {0}, token Id : {1}",new Object[]{response.get("TEMPLATE_ID".toLowerCase()),templateDetails.get("DEP_TOKEN_ID")});
                    return response.toMap();
                }
            }
            EnrollmentTemplateHandler enrollmentTemplateHandler = new EnrollmentTemplateHandler();
            Long customerId = enrollTemplateModel.getCustomerId();
            String templateName = enrollTemplateModel.getTemplateName();
            // No user rule means a manual template. getManualEnrollmentTemplateId returns -1 when
            // none exists. For example, if manual template 42 already exists for type 22, this
            // throws ET001. Type 10 is exempt from the one-manual-per-type rule.
            if (enrollTemplateModel.getUserRule() == null) {
                if (!UserAssignmentRuleHandler.getManualEnrollmentTemplateId(templateType, customerId).equals(-1L) && !templateType.equals(10)) {
                    throw new APIHTTPException("ET001");
                }
                logger.info("[EnrollmentTemplate] Manual template is not founded. Going to create Manual template");
                if (templateName == null) {
                    // Default name when none is given. Type 22 uses the i18n key built by
                    // getI18NKeyForEnrollType. Other types append " Template" to the type's
                    // default name.
                    templateName = templateType.equals(22) ? getI18NKeyForEnrollType(templateType) : (EnrollmentTemplateHandler.defaultTemplateNamesForAllType.get(templateType) + " Template");
                }
                enrollTemplateModel.setTemplateName(templateName);
            }
            // Timing starts here, so validation and the type-10 early return are not included in
            // the logged execution time.
            startTime = System.currentTimeMillis();
            transactionManager.begin();
            // Set immediately after begin, so any exception from the following steps leads to a
            // rollback in finally.
            isCommitFlag = Boolean.TRUE;
            // The group id is returned to the caller and stored on the model, because
            // addOrUpdateUserRuleSettings and the provisioning step read the id from the model.
            Long templateGroupId = enrollmentTemplateHandler.addOrUpdateEnrollmentTemplateGroup(enrollTemplateModel);
            response.put("TEMPLATE_ID".toLowerCase(), templateGroupId);
            enrollTemplateModel.setTemplateId(templateGroupId);
            new UserAssignmentRuleHandler().addOrUpdateUserRuleSettings(enrollTemplateModel);
            // CreateEnrollmentTemplateModel is an inner class, so it needs an enclosing
            // EnrollmentTemplateHandler instance to be constructed.
            EnrollmentTemplateHandler.CreateEnrollmentTemplateModel addEnrollTemplateModel = (new EnrollmentTemplateHandler()).new CreateEnrollmentTemplateModel();
            if(templateType.equals(10)){
                // Type 10 first creates a token record. Its server_id becomes depTokenId, which is
                // used again further down to build the hidden custom group.
                JSONObject responseJson = ABMAuthTokenFacade.createTokenId(customerId);
                addEnrollTemplateModel.depTokenId = responseJson.getLong("server_id");
            }
            addEnrollTemplateModel.templateGroupId = templateGroupId;
            addEnrollTemplateModel.templateName = templateName;
            addEnrollTemplateModel.customerId = customerId;
            addEnrollTemplateModel.templateType = templateType;
            // The new template is attached only to the requesting user.
            addEnrollTemplateModel.addEnrollTemplateForUserIds = new Long[]{enrollTemplateModel.getUserId()};
            Map<Long, EnrollmentTemplateHandler.CreateEnrollmentTemplateModel> addTemplateForUsers = new HashMap<Long, EnrollmentTemplateHandler.CreateEnrollmentTemplateModel>();
            addTemplateForUsers.put(templateGroupId, addEnrollTemplateModel);
            new EnrollmentTemplateHandler().addEnrollmentTemplateForUsers(addTemplateForUsers, customerId);
            // Type 13 requires the request to carry a user-enrollment config, because it is
            // dereferenced without a check. Its domains are saved, verification is queued to run
            // asynchronously, and an enable event is logged.
            if(templateType.equals(13)) {
                AppleAccountDrivenUserEnrollmentHandler handler = new AppleAccountDrivenUserEnrollmentHandler();
                AppleUserEnrollmentTemplateModel appleUserEnrollmentTemplateModel = enrollTemplateModel.getUserEnrollmentConfig();
                handler.addOrUpdateAccountDrivenUserEnrollmentDomains(appleUserEnrollmentTemplateModel.getDomains(), enrollTemplateModel.getTemplateId(), enrollTemplateModel.getCustomerId());
                handler.verifyTemplateDomainsAsynchronously(enrollTemplateModel.getCustomerId(), enrollTemplateModel.getTemplateId());
                MDMEventLogHandler.getInstance().MDMEventLogEntry(2001, null,
                        ApiFactoryProvider.getAuthUtilAccessAPI().getLoginName(), "mdm.api.appleuserenrollment.enabled", null, customerId);
            }
            // Every type except 10 gets an audit remark, plus a usage counter when the user rule
            // has a rule type. Type 10 instead gets a hidden custom group for its token, linked to
            // the template group.
            if(!templateType.equals(10)){
                addRemarksForEnrollmentTemplate(templateType,templateName,"mdm.enrollment_template.created",enrollTemplateModel.getCustomerId());
                UserRuleModel userRuleModel = enrollTemplateModel.getUserRule();
                if (userRuleModel != null && userRuleModel.getRuleType() != null) {
                    addMETrackingDataForAutomaticTemplate(templateType, userRuleModel.getRuleType(), customerId);
                }
            } else {
                Long hiddenGroupId = DEPEnrollmentUtil.createNewCustomGroupForDEPToken(addEnrollTemplateModel.depTokenId,customerId);
                EnrollmentTemplateHandler.addOrUpdateEnrollmentTemplateToInvisibleGroup(hiddenGroupId,templateGroupId);
            }
            // getInstance may return null for types with no admin handler. In that case
            // provisioning mode is simply not stored.
            BaseAdminEnrollmentHandler instance = BaseAdminEnrollmentHandler.getInstance(templateType);
            if(instance != null){
                instance.addOrUpdateProvisioningMode(enrollTemplateModel);
            }
        } catch (Exception exception) {
            // Switches to rollback only when begin has already run. A failure during validation
            // leaves the flag null, so finally skips the transaction entirely.
            if(isCommitFlag != null){
                isCommitFlag = Boolean.FALSE;
            }
            logger.log(Level.SEVERE,"[EnrollmentTemplate] Exception in createEnrollmentTemplateService method.. ",exception);
            // handleException rethrows, but finally still runs first, so the commit or rollback
            // completes before the exception leaves the method.
            handleException(exception);
        }finally{
            if(isCommitFlag != null){
                if (isCommitFlag) {
                    transactionManager.commit();
                } else {
                    transactionManager.rollBack();
                }
                // Logged in milliseconds and seconds. For example, 2500 ms is written as "2500ms,
                // 2.5s".
                Long execTime=System.currentTimeMillis()-startTime;
                logger.log(Level.INFO,"[EnrollmentTemplate] Creating enrollment template exec time - {0}ms, {1}s",new Object[]{execTime,execTime/1000.0f});
            }
        }
        // Runs only when the transaction was committed. Chrome integration happens after the
        // commit, so its failure does not undo the saved template.
        if(isCommitFlag != null && isCommitFlag){
            Integer templateType = enrollTemplateModel.getTemplateType();
            GsuiteConfigModel gsuiteConfigModel = enrollTemplateModel.getChromeConfig();
            if(templateType.equals(40) && gsuiteConfigModel != null){
                gsuiteConfigModel.setUserId(enrollTemplateModel.getUserId());
                gsuiteConfigModel.setCustomerId(enrollTemplateModel.getCustomerId());
                // The returned map becomes the Chrome result with lowercased keys, replacing the
                // template_id response built above.
                response = (JSONObject) JSONUtil.convertJsonKeyIntoLowerCase(new AdminEnrollmentFacade().addChromeEnrollmentDetails(gsuiteConfigModel));
                if(!response.get("status").equals("success")){
                    return response.toMap();
                }
            }
        }
        return response.toMap();
    }

    /**
     * Same validation as create, but the steps run one after another without a transaction of
     * their own. Manual-template checks, rule settings, the group save, type-specific work
     * (tokens, profiles, Wi-Fi, user-enrollment status), provisioning mode and group-scope pruning
     * follow in sequence.
     */
    public Map modifyEnrollmentTemplateService(EnrollmentTemplateModel enrollTemplateModel) throws Exception {
        JSONObject response = new JSONObject();
        EnrollmentTemplateHandler enrollmentTemplateHandler = new EnrollmentTemplateHandler();
        try {
            validateOnboardRules(enrollTemplateModel);
            Long customerId = enrollTemplateModel.getCustomerId();
            Integer templateType = enrollTemplateModel.getTemplateType();
            Long templateId = enrollTemplateModel.getTemplateId();
            // Kept for the final call, which marks the template inactive for users outside these
            // groups. It stays null when the request has no group rule.
            Long groupIdList[] = null;
            if(enrollTemplateModel.getGroupRule() != null) {
                groupIdList = enrollTemplateModel.getGroupRule().getGroupResourceId();
            }
            // An existing template with no user rule is treated as manual. For example, with
            // manual id 42 for this type, a request for id 57 throws ET001, while a request for 42
            // passes. Type 10 is exempt.
            if (templateId != null && enrollTemplateModel.getUserRule() == null) {
                Long manualTemplateId = UserAssignmentRuleHandler.getManualEnrollmentTemplateId(templateType, customerId);
                if (!manualTemplateId.equals(-1L) && !templateId.equals(manualTemplateId) && !templateType.equals(10)) {
                    throw new APIHTTPException("ET001");
                }
                // A manual template's user-assignment settings are cleared. The exception is a
                // type-10 request that uploads a DEP token, which leaves them in place.
                if(!templateType.equals(10) || enrollTemplateModel.getDEPUploadToken() == null) {
                    new UserAssignmentRuleHandler().deleteAssignUserSettings(enrollTemplateModel);
                }
            } else{
                // Reached when the id is null or a user rule is supplied; the rule settings are
                // then created or updated.
                new UserAssignmentRuleHandler().addOrUpdateUserRuleSettings(enrollTemplateModel);
            }
            Long templateGroupId = enrollmentTemplateHandler.addOrUpdateEnrollmentTemplateGroup(enrollTemplateModel);
            // Type 10 handles either a token upload or a profile change. If both are present the
            // upload wins. The "addedNewToken" flag is removed before the token result is returned
            // under abm_token_upload.
            if (templateType.equals(10)) {
                if (enrollTemplateModel.getDEPUploadToken() != null) {
                    JSONObject depTokenResponse = ABMAuthTokenFacade.saveDEPToken(enrollTemplateModel);
                    depTokenResponse.remove("addedNewToken");
                    response.put("abm_token_upload",depTokenResponse);
                } else if(enrollTemplateModel.getDEPProfile() != null){
                    // Creating or changing a profile needs an existing template, because the DEP
                    // token is looked up from the template id.
                    if(templateId == null){
                        throw new APIHTTPException("COM0005",new Object[]{"TEMPLATE_ID"});
                    }
                    DEPProfileModel depProfileModel = enrollTemplateModel.getDEPProfile();
                    depProfileModel.setCustomerId(customerId);
                    depProfileModel.setLogInId(DMUserHandler.getLoginIdForUserId(enrollTemplateModel.getUserId()));
                    depProfileModel.setUserId(enrollTemplateModel.getUserId());
                    depProfileModel.setTokenId(DEPEnrollmentUtil.getDEPTokenIDForTemplateID(enrollTemplateModel.getTemplateId()));
                    response.put("abm_profile",new AppleDEPProfileFacade().createOrModifyDEPProfile(depProfileModel));
                }
            }
            // For types 22 and 25, a Wi-Fi config with an SSID is saved. Otherwise any stored
            // config for the template is deleted, so leaving it out of the request clears it.
            if(templateType.intValue() == 22 || templateType.intValue() == 25){
                if((enrollTemplateModel.getEmmWifiConfig() != null) && (enrollTemplateModel.getEmmWifiConfig().getSSID() != null)) {
                    new AndroidQREnrollmentHandler().addOrUpdateWifiConfiguration(enrollTemplateModel.getEmmWifiConfig(),templateId);
                } else {
                    new AndroidQREnrollmentHandler().deleteWifiConfiguration(templateId);
                }
            }
            if(templateType.equals(13)) {
                AppleAccountDrivenUserEnrollmentHandler handler = new AppleAccountDrivenUserEnrollmentHandler();
                AppleUserEnrollmentTemplateModel appleUserEnrollmentTemplateModel = enrollTemplateModel.getUserEnrollmentConfig();
                handler.addOrUpdateAccountDrivenUserEnrollmentDomains(appleUserEnrollmentTemplateModel.getDomains(), enrollTemplateModel.getTemplateId(), enrollTemplateModel.getCustomerId());
                handler.verifyTemplateDomainsAsynchronously(enrollTemplateModel.getCustomerId(),enrollTemplateModel.getTemplateId());
                // Status is changed only when it equals the ACTIVE or DORMANT constant. Any other
                // value, or null, leaves the status untouched, although the domains above are
                // still updated.
                if(appleUserEnrollmentTemplateModel.getTemplateStatus()!=null && (appleUserEnrollmentTemplateModel.getTemplateStatus().longValue() == MDMEnrollmentConstants.EnrollmentTemplateConstants.ACTIVE.intValue() || appleUserEnrollmentTemplateModel.getTemplateStatus().longValue() == MDMEnrollmentConstants.EnrollmentTemplateConstants.DORMANT.intValue())){
                    EnrollmentTemplateHandler
                            .EnrollmentTemplateUpdateModel updateModel = enrollmentTemplateHandler
                            .new EnrollmentTemplateUpdateModel();
                    updateModel.templateGroupId = enrollTemplateModel
                            .getTemplateId();
                    updateModel.templateType = 13;
                    // The empty array removes no users; only the status of the template group
                    // changes.
                    updateModel.deleteEnrollTemplateForUserIds = new Long[] {};
                    updateModel.customerId = enrollTemplateModel
                            .getCustomerId();
                    List<EnrollmentTemplateHandler
                            .EnrollmentTemplateUpdateModel> updateModelsList = new ArrayList<EnrollmentTemplateHandler
                            .EnrollmentTemplateUpdateModel>();
                    updateModelsList.add(updateModel);
                    // Math.toIntExact narrows the Long status to the int the handler expects. The
                    // value already matched one of the constants, so it fits in an int.
                    enrollmentTemplateHandler
                            .updateEnrollmentTemplateStatusForUsers(
                                    updateModelsList, Math.toIntExact(appleUserEnrollmentTemplateModel.getTemplateStatus()));
                    // A status of 1 is logged as enabled; the other accepted status is logged as
                    // disabled.
                    MDMEventLogHandler.getInstance().MDMEventLogEntry(2001, null,
                            ApiFactoryProvider.getAuthUtilAccessAPI().getLoginName(), appleUserEnrollmentTemplateModel.getTemplateStatus() == 1L ? "mdm.api.appleuserenrollment.enabled" : "mdm.api.appleuserenrollment.disabled",
                            null, customerId);
                }
            }
            // Type 24 is skipped. Unlike create, the handler is used here without a null check, so
            // every other type that reaches this point is expected to have one.
            if(templateType.intValue() != 24){
                BaseAdminEnrollmentHandler.getInstance(templateType).addOrUpdateProvisioningMode(enrollTemplateModel);
            }
            // Uses the group ids captured above, which may be null, to deactivate this template
            // for users outside the group scope.
            new EnrollmentTemplateHandler().markTemplateAsInactiveForUsersWithoutGroupScope(templateGroupId, templateType, groupIdList, customerId);
            response.put("TEMPLATE_ID".toLowerCase(), templateGroupId);
            // addRemarksForEnrollmentTemplate logs non-creation remarks only for type 22, so a
            // modification is audited only for that type.
            addRemarksForEnrollmentTemplate(templateType, enrollTemplateModel.getTemplateName(), "mdm.enrollment_template.modified", enrollTemplateModel.getCustomerId());
        } catch (Exception exception) {
            logger.log(Level.SEVERE, "[EnrollmentTemplate] Exception in modifyEnrollmentTemplateService method.. ",exception);
            handleException(exception);
        }
        return response.toMap();
    }
    
    /**
     * Returns a JSONObject rather than a map. For type 10 it is the removeDEPToken result, and
     * empty otherwise. Type 13 cannot be deleted. The template is marked inactive and listeners
     * are notified even when the token removal reports an error.
     */
    public JSONObject deleteEnrollmentTemplateService(EnrollmentTemplateModel enrollTemplateModel) throws Exception {
        JSONObject response = new JSONObject();
        try {
            Long templateGroupId = enrollTemplateModel.getTemplateId();
            Long customerId = enrollTemplateModel.getCustomerId();
            // Resolves the stored type for the template. The model's type is overwritten so the
            // later handlers see the stored value.
            Integer templateType = EnrollmentTemplateHandler.validateRelationShipAndGetTemplateType(enrollTemplateModel);
            enrollTemplateModel.setTemplateType(templateType);
            String templateName = new EnrollmentTemplateHandler().getTemplateNameForTemplateGroupId( templateGroupId,customerId);
            if(templateType.equals(10)){
                // The token-removal result becomes the response. Its "error" key is checked below
                // to decide whether settings and remarks are cleaned up.
                response = ABMAuthTokenFacade.removeDEPToken(enrollTemplateModel);
            } 
            if(templateType.equals(13)) {
                logger.log(Level.SEVERE, "Deleting Template type of {0} is not Allowed", new Object[]{templateType});
                throw new APIHTTPException("COM0008", enrollTemplateModel.getTemplateType());
            }
            else if(templateType.equals(40)) {
                new AdminEnrollmentFacade().removeChromeIntegration(enrollTemplateModel);
            }
            logger.log(Level.INFO,"[EnrollmentTemplate] Going to Delete Enrollment Template Template Group Id : {0}, Template Name : {1}, Customer Id : {2}",new Object[]{templateGroupId,templateName,customerId});
            new EnrollmentTemplateHandler().markInactiveEnrollmentTemplateAndTemplateGroup(templateGroupId, customerId);
            // When token removal reported an error, user-assignment settings and the delete remark
            // are skipped, but the template has already been marked inactive.
            if (!response.has("error")) {
                new UserAssignmentRuleHandler().deleteAssignUserSettings(enrollTemplateModel);
                addRemarksForEnrollmentTemplate(templateType,templateName,"mdm.enrollment_template.deleted",customerId);
            }
            EnrollmentTemplateEvent templateEvent = new EnrollmentTemplateEvent.Builder()
                                                            .setTemplateID(templateGroupId)
                                                            .setTemplateType(templateType)
                                                            .setCustomerID(customerId)
                                                            .build();
            // Listeners receive the template id, type and customer id, with 1 passed as the second
            // argument.
            EnrollmentTemplateListenerHandler.getInstance().invokeEnrollmentTemplateListeners(templateEvent, 1);
        } catch (Exception exception) {
            logger.log(Level.SEVERE,"[EnrollmentTemplate] Exception in deleteEnrollmentTemplateService method.. ",exception);
            handleException(exception);
        }
        return response;
    }

    /**
     * The unboxing into int throws on a null type; like every other failure here, that is caught
     * and reported as COM0008 with the requested type. This method does not use handleException,
     * so it maps all errors to COM0008.
     */
    public Map fetchAllTemplatesForType(EnrollmentTemplateModel enrollTemplateModel) throws Exception {
        try {
            int templateType = enrollTemplateModel.getTemplateType();
            Long customerId = enrollTemplateModel.getCustomerId();
            JSONObject response = new JSONObject();

            // Type 10 skips the admin-status lookup, so its response holds only the two keys added
            // below.
            if (templateType != 10) {
                BaseAdminEnrollmentHandler baseAdminEnrollmentHandler = BaseAdminEnrollmentHandler.getInstance(templateType);
                response = baseAdminEnrollmentHandler.getAdminEnrollStatus(customerId);
            }
            JSONArray jsonArray = EnrollmentTemplateHandler.getTemplateIdsForTemplateType(templateType, enrollTemplateModel.getUserId(), customerId);
            // True when getManualEnrollmentTemplateId finds a manual template, meaning it returns
            // anything other than -1.
            response.put("is_manual_template_exist", !UserAssignmentRuleHandler.getManualEnrollmentTemplateId(Integer.valueOf(templateType), customerId).equals(Long.valueOf(-1L)));
            response.put("templateDetails", jsonArray);
            return response.toMap();
        } catch (Exception exception) {
            logger.log(Level.SEVERE, "[EnrollmentTemplate] Exception in fetchAllTemplatesForType method.. ",exception);
            throw new APIHTTPException("COM0008",enrollTemplateModel.getTemplateType());
        }
    }

    public JSONObject fetchNotifyEmailAddr(Long templateId, Long customerId) throws Exception{
        JSONObject response = null;
        try {
            // A template with no DEP token gives null, which is reported as COM0008 with the
            // template id.
            Long tokenId = DEPEnrollmentUtil.getDEPTokenIDForTemplateID(templateId);
            if (tokenId == null) {
                throw new APIHTTPException("COM0008", templateId);
            }
            response = ABMAuthTokenFacade.getNotifyEmailAddr(tokenId, customerId);
        } catch (Exception exception) {
            logger.log(Level.SEVERE,"[EnrollmentTemplate] Exception in fetchNotifyEmailAddr method..",exception);
            handleException(exception);
        }
        return response;
    }

    /**
     * Only types listed in allowedAdminEnrollmentToFetchFileContent are served. Their admin
     * handler must implement AdminEnrollmentDownloadInterface for the cast to succeed.
     */
    public Map fetchEncodeFileContentService(EnrollmentTemplateModel enrollTemplateModel) throws Exception {
        JSONObject response = new JSONObject();
        try {
            Integer templateType = EnrollmentTemplateHandler.validateRelationShipAndGetTemplateType(enrollTemplateModel);
            if (!AdminEnrollmentDownloadInterface.allowedAdminEnrollmentToFetchFileContent.contains(templateType)) {
                throw new APIHTTPException("COM0008");
            }

            AdminEnrollmentDownloadInterface enrollHandler = (AdminEnrollmentDownloadInterface) BaseAdminEnrollmentHandler.getInstance(templateType);
            // The resolved type is placed on the model before the handler reads it to build the
            // encoded content.
            enrollTemplateModel.setTemplateType(templateType);
            response.put("file_contents", enrollHandler.getEncodedFileContent(enrollTemplateModel));
        } catch (Exception exception) {
            logger.log(Level.SEVERE,"[EnrollmentTemplate] Exception in downloadDepTokenOrWindowsEnrollmentZip method.. ",exception);
            handleException(exception);
        }
        return response.toMap();
    }

    public Map getTemplateDetailsAssociatedWithResourceId(EnrollmentTemplateModel.TemplateAssociateModel templateAssocModel) throws Exception {
        JSONObject response = new JSONObject();
        try {
            // Looks up template names for the given resource ids, scoped by customer and type, and
            // returns them under "template_name".
            response.put("TEMPLATE_NAME".toLowerCase(), EnrollmentTemplateHandler.getTemplateNameForResourceId(templateAssocModel.getResourceIds(),templateAssocModel.getCustomerId(),templateAssocModel.getType()));
        } catch (Exception exception) {
            logger.log(Level.SEVERE,"[EnrollmentTemplate] Exception in getTemplateDetailsAssociatedWithResourceId func : ",exception);
            handleException(exception);
        }
        return response.toMap();
    }
    
    /**
     * Writes an audit entry. Type 22 logs any remark, with the default name and the i18n form of
     * the template name joined by "@@@". Other types log only on creation, with types 50, 10, 33,
     * 12 and 13 excluded, and the type's i18n key used as the remark.
     */
    private static void addRemarksForEnrollmentTemplate(Integer templateType ,String templateName,String remarks,Long customerId) throws Exception{
        if(templateType.intValue() == 22) {
            MDMEventLogHandler.getInstance().MDMEventLogEntry(2001, null,
                    ApiFactoryProvider.getAuthUtilAccessAPI().getLoginName(), remarks,
                    EnrollmentTemplateHandler.defaultTemplateNamesForAllType.get(templateType) + "@@@" +  EnrollmentTemplateHandler.getI18NForManualTemplateName(templateName), customerId);
        }else if(!Arrays.asList(50, 10, 33, 12, 13).contains(templateType) && remarks.equals("mdm.enrollment_template.created")){
            MDMEventLogHandler.getInstance().MDMEventLogEntry(2001, null,
                    ApiFactoryProvider.getAuthUtilAccessAPI().getLoginName(), getI18NKeyForEnrollType(templateType), null, customerId);
        }
    }

    /**
     * Validates the type the same way validateOnboardRules does. Types in
     * singleTypeEnrollmentTemplate are skipped without an error. The execution time is logged in
     * finally, even when the call fails.
     */
    public void replicateEnrollmentTemplate(EnrollmentTemplateModel enrollTemplateModel) throws Exception {
        long startTime = System.currentTimeMillis();
        try {
            Integer templateType = enrollTemplateModel.getTemplateType();
            if (templateType == null || EnrollmentTemplateHandler.defaultTemplateNamesForAllType.get(templateType) == null) {
                throw new APIHTTPException("COM0008", templateType);
            }
            // Only types not limited to a single template are copied for the requesting user.
            if(!EnrollmentTemplateHandler.singleTypeEnrollmentTemplate.contains(templateType)) {
                Long userId = enrollTemplateModel.getUserId();
                Long customerId = enrollTemplateModel.getCustomerId();
                new EnrollmentTemplateHandler().replicateTemplatesForUser(templateType, userId, customerId);
            }
        } catch (Exception exception) {
            logger.log(Level.SEVERE,"[EnrollmentTemplate] Exception in getTemplateDetailsAssociatedWithResourceId method.. ",exception);
            handleException(exception);
        } finally {
            long execTime=System.currentTimeMillis()-startTime;
            logger.log(Level.INFO,"[EnrollmentTemplate] Replicate enrollment template exec time - {0}ms, {1}s",new Object[]{execTime,execTime/1000.0f});
        }
    }

    /**
     * Used to get the Web token from Google.Inturn calls the Bussiness store service to get the Webtoken for
     * building the URL. This API is also used for getting the Webtoken from Google for the ZTE enrollment.
     *
     * @param googleWebtokenEnrollmentModel consists of the customerId,userId and parent(enterprise id)
     * @return a GoogleWebtokenEnrollmentResponseModel object with the webtoken, and for zero touch also the dpcId and dpcExtras
     */
    public GoogleWebtokenEnrollmentResponseModel getGoogleForWorkEnrollmentWebToken(GoogleWebtokenEnrollmentModel googleWebtokenEnrollmentModel) {
        GoogleWebtokenEnrollmentResponseModel googleWebtokenEnrollmentResponseModel = new GoogleWebtokenEnrollmentResponseModel();
        try {
            // The incoming id is a template group id. The type must be resolved from it first,
            // because the next line replaces it with the user's template id from
            // getTemplateIdForTemplateGroup.
            googleWebtokenEnrollmentModel.setTemplateType(EnrollmentTemplateHandler.getTemplateType(googleWebtokenEnrollmentModel.getTemplateId()));
            googleWebtokenEnrollmentModel.setTemplateId(EnrollmentTemplateHandler.getTemplateIdForTemplateGroup(googleWebtokenEnrollmentModel.getTemplateId(), googleWebtokenEnrollmentModel.getUserId(), googleWebtokenEnrollmentModel.getCustomerId()));
            validateMandatoryParamsForWebtoken(googleWebtokenEnrollmentModel);
            googleWebtokenEnrollmentResponseModel = constructWebtokenResponse(googleWebtokenEnrollmentResponseModel, googleWebtokenEnrollmentModel);
            return googleWebtokenEnrollmentResponseModel;
        } catch (APIHTTPException ae) {
            logger.log(Level.WARNING, "APIHTTPException while getting the web token ", ae);
            throw ae;
        } catch (GoogleJsonResponseException ex) {
            logger.log(Level.WARNING, "GoogleJsonResponseException while getting the web token ", ex);
            JSONObject errorResponseJSON = GoogleAPIErrorHandler.getErrorResponseJSON(ex);
            String apiErrorCode = errorResponseJSON.optString("apiErrorCode");
            // optString returns an empty string rather than null when the key is absent, so the
            // equals test is what decides the outcome.
            if (apiErrorCode != null && apiErrorCode.equals("APP0026")) {
                throw new APIHTTPException(apiErrorCode);
            }
            throw new APIHTTPException("COM0004", new Object[]{ex.getMessage()});
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception while getting the web token ", e);
            throw new APIHTTPException("COM0004", new Object[]{e.getMessage()});
        }
    }

    /**
     * This private method is used to validate the mandatory parameters for Webtoken which are enterprise id and to check if G4W is enabled in the first place.The Enterprise id is required from Google end to get the Webtoken
     *
     * @param googleWebtokenEnrollmentModel consists of the customerId,userId and enterprise id(parent) which is got from the request.
     */
    private void validateMandatoryParamsForWebtoken(GoogleWebtokenEnrollmentModel googleWebtokenEnrollmentModel) throws Exception {
        // The Android for Work check is made before the parent is examined, but its result matters
        // only when a parent is present.
        Long customerId = googleWebtokenEnrollmentModel.getCustomerId();
        String parent = googleWebtokenEnrollmentModel.getParent();
        Boolean isEnterpriseCreated = GoogleForWorkSettings.isGoogleForWorkSettingsConfigured(customerId, GoogleForWorkSettings.SERVICE_TYPE_AFW);
        if (parent != null && !parent.isEmpty()) {
            if (!parent.startsWith("https://")) {
                throw new APIHTTPException("COM0005", new Object[]{"Field : parent, must start with https://"});
            }
            if (!isEnterpriseCreated) {
                throw new APIHTTPException("COM0015", new Object[]{"Android for Work not yet configured"});
            }
        } else {
            throw new APIHTTPException("COM0005", new Object[]{"Missing mandatory param : parent"});
        }
    }

    /**
     * This method constructs the Request JSON needed for getting the Webtoken and gets the Webtoken from Google.
     *
     * @param googleWebtokenEnrollmentModel consists of the customerId,userId and enterprise id(parent) which is got from the request.
     * @return the webtoken generated by Google
     */
    private String getWebtokenBasedOnEnrollmentType(GoogleWebtokenEnrollmentModel googleWebtokenEnrollmentModel) throws Exception {
        // The request always carries the parent. Type 23 also sets zeroTouch to true; other types
        // send the parent only.
        JSONObject requestJSON = new JSONObject();
        requestJSON.put("parent", googleWebtokenEnrollmentModel.getParent());
        switch (googleWebtokenEnrollmentModel.getTemplateType()) {
            case 23:
                requestJSON.put("zeroTouch", Boolean.TRUE);
                break;
            default:
                break;
        }
        // The business store is built from the customer's Android for Work settings and returns
        // the token Google generates for this request.
        GooglePlayEnterpriseBusinessStore ebs = new GooglePlayEnterpriseBusinessStore(GoogleForWorkSettings.getGoogleForWorkSettings(googleWebtokenEnrollmentModel.getCustomerId(), GoogleForWorkSettings.SERVICE_TYPE_AFW.intValue()));
        return ebs.generateWebToken(requestJSON);
    }

    private String getDPCExtrasBasedOnEnrollmentType(GoogleWebtokenEnrollmentModel googleWebtokenEnrollmentModel) throws Exception {
        // Only type 23 has DPC extras, taken from the zero-touch enrollment profile of the
        // resolved template id. Every other type gets null.
        switch (googleWebtokenEnrollmentModel.getTemplateType()) {
            case 23:
                AndroidZTEnrollmentHandler ztEnrollmentHandler = new AndroidZTEnrollmentHandler();
                return ztEnrollmentHandler.getZTEnrollmentProfile(googleWebtokenEnrollmentModel.getTemplateId(), googleWebtokenEnrollmentModel.getCustomerId());
            default:
                return null;
        }
    }

    /**
     * This method is to construct the response fo the Webtoken
     *
     * @param googleWebtokenEnrollmentResponseModel response model to be returned
     * @param googleWebtokenEnrollmentModel         consists of the customerId,userId and enterprise id(parent) which is got from the request.
     * @return return the webtoken response
     */
    private GoogleWebtokenEnrollmentResponseModel constructWebtokenResponse(GoogleWebtokenEnrollmentResponseModel googleWebtokenEnrollmentResponseModel, GoogleWebtokenEnrollmentModel googleWebtokenEnrollmentModel) throws Exception {
        // Every type gets a web token. Type 23 additionally gets a fixed DPC package id and the
        // zero-touch profile as extras.
        googleWebtokenEnrollmentResponseModel.setWebtoken(getWebtokenBasedOnEnrollmentType(googleWebtokenEnrollmentModel));
        switch (googleWebtokenEnrollmentModel.getTemplateType()) {
            case 23:
                googleWebtokenEnrollmentResponseModel.setDpcId("com.manageengine.mdm.android");
                googleWebtokenEnrollmentResponseModel.setDpcExtras(getDPCExtrasBasedOnEnrollmentType(googleWebtokenEnrollmentModel));
                break;
            default:
                break;
        }
        return googleWebtokenEnrollmentResponseModel;
    }

    private void addMETrackingDataForAutomaticTemplate(Integer templateType,Integer ruleType, Long customerId) {
        // Counts only types that appear in meTrackingForAutomaticTemplate. The counter key is
        // "AUTO_ET_CREATED_FOR_SAMEUSER" for the same-user rule type, otherwise
        // "AUTO_ET_CREATED_FOR_ADUSER", followed by the type's suffix from that map.
        if(MDMEnrollmentConstants.EnrollmentTemplateConstants.meTrackingForAutomaticTemplate.get(templateType) != null) {
            String trackerConstants = ((MDMEnrollmentConstants.UserAssignmentRules.UserRules.SAME_USER_TYPE.equals(ruleType)) ? "AUTO_ET_CREATED_FOR_SAMEUSER" : "AUTO_ET_CREATED_FOR_ADUSER") + MDMEnrollmentConstants.EnrollmentTemplateConstants.meTrackingForAutomaticTemplate.get(templateType);
            MEMDMTrackParamManager.getInstance().incrementTrackValue(customerId, "Enrollment_Module", trackerConstants);
        }
    }

    /**
     * Never returns normally. APIHTTPException and DmjAPIException are rethrown as is; any other
     * exception is replaced by APIException COM0004, and the original cause is not attached.
     */
    private void handleException(Exception exception) throws Exception {
        if(exception instanceof APIHTTPException) {
            throw exception;
        } else if(exception instanceof DmjAPIException) {
            throw exception;
        } else {
            throw new APIException("COM0004");
        }
    }

    /**
     * Builds the key from the type's default name: lowercased, with spaces and slashes turned into
     * underscores. For example, a name "Abc Def/Ghi" gives "mdm.enrollment_template.abc_def_ghi".
     * The type must be present in defaultTemplateNamesForAllType.
     */
    private static String getI18NKeyForEnrollType(Integer templateType) {
        return "mdm.enrollment_template." +EnrollmentTemplateHandler.defaultTemplateNamesForAllType.get(templateType).toLowerCase().replaceAll(" ", "_").replaceAll("/", "_");
    }

}
