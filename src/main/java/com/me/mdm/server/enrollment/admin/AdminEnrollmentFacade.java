package com.me.mdm.server.enrollment.admin;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.mdm.util.MDMUtil;
import com.me.mdm.api.APIUtil;
import com.me.mdm.api.enrollment.ChromeURLRequestModel;
import com.me.mdm.api.enrollment.ChromeURLResponseModel;
import com.me.mdm.api.error.APIHTTPException;
import com.me.mdm.chrome.agent.enrollment.ChromeEnrollmentUtil;
import com.me.mdm.chrome.agent.templatesSync.ChromeTemplatesSyncHandler;
import com.me.mdm.core.enrollment.EnrollmentTemplateHandler;
import com.me.mdm.core.enrollment.settings.GroupAssignmentHandler;
import com.me.mdm.server.apps.android.afw.GoogleForWorkSettings;
import com.me.mdm.server.enrollment.api.model.enrollmenttemplate.EnrollmentTemplateModel;
import com.me.mdm.server.enrollment.api.model.enrollmenttemplate.GsuiteConfigModel;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The admin side of the enrollment templates: a template group's assign-user settings and its
 * type's enrollment details, and the Chrome integration (template type 40) set up and removed
 * with its template. The Google sign-in the Chrome integration starts with is Google's: the
 * client it signs in with is a setting (chrome.oauth.client.id and chrome.oauth.redirect.uri of
 * conf/MDM/mdmApplication.properties); without one the sign-in is refused (CM002).
 */
public class AdminEnrollmentFacade {

    private static final Logger LOGGER = Logger.getLogger("MDMEnrollment");

    /** The resource type of a business store (see IOSStoreHandler). */
    private static final int CHROME_STORE_RESOURCE_TYPE = 1201;

    private static final String GOOGLE_AUTH_URL = "https://accounts.google.com/o/oauth2/v2/auth";

    private static final String CHROME_SCOPES = "https://www.googleapis.com/auth/admin.directory.device.chromeos "
            + "https://www.googleapis.com/auth/chrome.management.policy";

    /**
     * The template group's settings (its id in the model): the caller's own template of it as
     * template_id, its name and type, its user rule (user_assign_setting) and group rule
     * (group_assign_setting).
     */
    public JSONObject getAssignUserSettings(EnrollmentTemplateModel enrollTemplateModel) throws Exception {
        Long templateGroupId = enrollTemplateModel.getTemplateId();
        Long customerId = enrollTemplateModel.getCustomerId();
        JSONObject settings = new JSONObject();
        settings.put("template_id", EnrollmentTemplateHandler.getTemplateIdForTemplateGroup(templateGroupId, enrollTemplateModel.getUserId(), customerId));
        settings.put("template_name", new EnrollmentTemplateHandler().getTemplateNameForTemplateGroupId(templateGroupId, customerId));
        settings.put("template_type", enrollTemplateModel.getTemplateType());
        DataObject ruleDO = MDMUtil.getPersistence().get("EnrollmentTemplateUserRule",
                new Criteria(Column.getColumn("EnrollmentTemplateUserRule", "TEMPLATE_GROUP_ID"), templateGroupId, QueryConstants.EQUAL));
        if (!ruleDO.isEmpty()) {
            Row rule = ruleDO.getFirstRow("EnrollmentTemplateUserRule");
            JSONObject userRule = new JSONObject();
            userRule.putOpt("rule_type", rule.get("RULE_TYPE"));
            userRule.putOpt("include", rule.get("INCLUDE_USERS"));
            JSONArray users = new JSONArray();
            JSONArray domains = new JSONArray();
            DataObject membersDO = MDMUtil.getPersistence().get("EnrollmentTemplateUserRuleMembers",
                    new Criteria(Column.getColumn("EnrollmentTemplateUserRuleMembers", "TEMPLATE_GROUP_ID"), templateGroupId, QueryConstants.EQUAL));
            for (Iterator iterator = membersDO.getRows("EnrollmentTemplateUserRuleMembers"); iterator.hasNext(); ) {
                Row member = (Row) iterator.next();
                boolean isUser = Integer.valueOf(String.valueOf(member.get("MEMBER_TYPE"))) == 1;
                (isUser ? users : domains).put(member.get("MEMBER_ID"));
            }
            userRule.put("managed_user_id", users);
            userRule.put("managed_domain_id", domains);
            settings.put("user_assign_setting", userRule);
        }
        settings.put("group_assign_setting", new JSONObject().put("group_resource_id",
                new JSONArray(new GroupAssignmentHandler().getGroupsForTemplate(templateGroupId))));
        return settings;
    }

    /**
     * The enrollment details of the model's template by its type: those of the type's admin
     * enrollment handler, the Chrome integration's for type 40; empty for the other types.
     */
    public JSONObject getEnrollmentTemplateDetails(EnrollmentTemplateModel enrollTemplateModel, String ipAddress, String userAgent) throws Exception {
        Integer templateType = enrollTemplateModel.getTemplateType();
        if (Integer.valueOf(40).equals(templateType)) {
            return ChromeEnrollmentUtil.getInstance().getEnrollmentDetails(ipAddress, userAgent, enrollTemplateModel);
        }
        BaseAdminEnrollmentHandler handler = BaseAdminEnrollmentHandler.getInstance(templateType);
        if (handler == null) {
            return new JSONObject();
        }
        JSONObject request = new JSONObject();
        request.put("TEMPLATE_ID", enrollTemplateModel.getTemplateId());
        request.put("CUSTOMER_ID", enrollTemplateModel.getCustomerId());
        return handler.getEnrollmentDetails(request);
    }

    /** The Google sign-in address the console sends the administrator to, to allow the Chrome integration. */
    public ChromeURLResponseModel getChromeRedirectURL(String remoteIp, String remoteUserAgent, ChromeURLRequestModel requestModel) throws Exception {
        Properties props = MDMUtil.getInstance().getMDMApplicationProperties();
        String clientId = props.getProperty("chrome.oauth.client.id");
        String redirectUri = props.getProperty("chrome.oauth.redirect.uri");
        if (clientId == null || clientId.trim().isEmpty() || redirectUri == null || redirectUri.trim().isEmpty()) {
            throw new APIHTTPException("CM002");
        }
        String scopes = CHROME_SCOPES + (Boolean.TRUE.equals(requestModel.getDir_integ()) ? " https://www.googleapis.com/auth/admin.directory.user.readonly" : "");
        String url = GOOGLE_AUTH_URL + "?response_type=code&access_type=offline&prompt=consent"
                + "&client_id=" + URLEncoder.encode(clientId.trim(), StandardCharsets.UTF_8.name())
                + "&redirect_uri=" + URLEncoder.encode(redirectUri.trim(), StandardCharsets.UTF_8.name())
                + "&scope=" + URLEncoder.encode(scopes, StandardCharsets.UTF_8.name())
                + "&state=" + requestModel.getCustomerId();
        LOGGER.log(Level.INFO, "Chrome sign-in address given to user {0} at {1}", new Object[]{requestModel.getUserId(), remoteIp});
        ChromeURLResponseModel response = new ChromeURLResponseModel();
        response.setRedirect_url(url);
        return response;
    }

    /**
     * Sets up the customer's Chrome integration with the signed-in domain administrator: a
     * business store of the domain and the Google settings of service type 2 on it, with the
     * administrator and the domain. Returns status
     * success with the settings, or status failure with the error code (COM0015 when the customer
     * already has it, CM002 without a signed-in administrator).
     */
    public JSONObject addChromeEnrollmentDetails(GsuiteConfigModel gsuiteConfigModel) throws Exception {
        Long customerId = gsuiteConfigModel.getCustomerId();
        JSONObject response = new JSONObject();
        if (GoogleForWorkSettings.isGoogleForWorkSettingsConfigured(customerId, GoogleForWorkSettings.SERVICE_TYPE_CHROME_MGMT)) {
            return response.put("status", "failure").put("error_code", "COM0015");
        }
        String adminEmail = gsuiteConfigModel.getAdminEmail();
        if (adminEmail == null || adminEmail.trim().isEmpty() || gsuiteConfigModel.getAuthCode() == null) {
            return response.put("status", "failure").put("error_code", "CM002");
        }
        long now = System.currentTimeMillis();
        DataObject storeDO = MDMUtil.getPersistence().constructDataObject();
        Row resourceRow = new Row("Resource");
        resourceRow.set("NAME", gsuiteConfigModel.getDomain() == null ? adminEmail.trim() : gsuiteConfigModel.getDomain());
        resourceRow.set("RESOURCE_TYPE", CHROME_STORE_RESOURCE_TYPE);
        resourceRow.set("CUSTOMER_ID", customerId);
        resourceRow.set("DB_ADDED_TIME", now);
        resourceRow.set("DB_UPDATED_TIME", now);
        storeDO.addRow(resourceRow);
        storeDO = MDMUtil.getPersistence().add(storeDO);
        Long businessStoreId = (Long) storeDO.getFirstValue("Resource", "RESOURCE_ID");
        DataObject dataObject = MDMUtil.getPersistence().constructDataObject();
        Row storeRow = new Row("ManagedBusinessStore");
        storeRow.set("BUSINESSSTORE_ID", businessStoreId);
        storeRow.set("BUSINESSSTORE_IDENTIFICATION", gsuiteConfigModel.getDomain());
        storeRow.set("BUSINESSSTORE_ADDED_BY", gsuiteConfigModel.getUserId());
        storeRow.set("LAST_MODIFIED_BY", gsuiteConfigModel.getUserId());
        dataObject.addRow(storeRow);
        Row row = new Row("GoogleForWorkSettings");
        row.set("CUSTOMER_ID", customerId);
        row.set("BUSINESSSTORE_ID", businessStoreId);
        row.set("SERVICE_TYPE", GoogleForWorkSettings.SERVICE_TYPE_CHROME_MGMT);
        row.set("DOMAIN_ADMIN_EMAIL_ID", adminEmail.trim());
        row.set("ENTERPRISE_ID", gsuiteConfigModel.getDomain());
        row.set("OAUTH_TYPE", 1);
        dataObject.addRow(row);
        MDMUtil.getPersistence().add(dataObject);
        LOGGER.log(Level.INFO, "Chrome integration of customer {0} set up by user {1} for {2}", new Object[]{customerId, gsuiteConfigModel.getUserId(), adminEmail});
        response.put("status", "success");
        response.put("settings", GoogleForWorkSettings.getGoogleForWorkSettings(customerId, GoogleForWorkSettings.SERVICE_TYPE_CHROME_MGMT));
        return response;
    }

    /**
     * Syncs the customer's Chrome integration with Google now (its policy templates, as
     * ChromeTemplateSyncTask does) and returns the state of its syncs; COM0027 when the customer
     * has no Chrome integration.
     */
    public JSONObject syncChromeDevice(String remoteIp, String remoteUserAgent, Long userId, Long customerId) throws Exception {
        JSONObject settings = GoogleForWorkSettings.getGoogleForWorkSettings(customerId, GoogleForWorkSettings.SERVICE_TYPE_CHROME_MGMT);
        if (!settings.optBoolean("isConfigured")) {
            throw new APIHTTPException("COM0027");
        }
        settings.put("CUSTOMER_ID", customerId);
        LOGGER.log(Level.INFO, "Chrome sync of customer {0} started by user {1} from {2}", new Object[]{customerId, userId, remoteIp});
        new ChromeTemplatesSyncHandler().initialize(settings).sync();
        return new JSONObject().put("sync_status_details", ChromeEnrollmentUtil.getInstance().getSyncStatusDetails(settings.getLong("BUSINESSSTORE_ID")));
    }

    /** The state of the syncs of the request's customer's Chrome integration; COM0027 when it has none. */
    public JSONObject getSyncChromeDeviceStatus(JSONObject request) throws Exception {
        Long customerId = APIUtil.getCustomerID(request);
        JSONObject settings = GoogleForWorkSettings.getGoogleForWorkSettings(customerId, GoogleForWorkSettings.SERVICE_TYPE_CHROME_MGMT);
        if (!settings.optBoolean("isConfigured")) {
            throw new APIHTTPException("COM0027");
        }
        return new JSONObject().put("sync_status_details", ChromeEnrollmentUtil.getInstance().getSyncStatusDetails(settings.getLong("BUSINESSSTORE_ID")));
    }

    /** Removes the customer's Chrome integration, as its template is deleted; nothing when it has none. */
    public void removeChromeIntegration(EnrollmentTemplateModel enrollTemplateModel) throws Exception {
        Long customerId = enrollTemplateModel.getCustomerId();
        JSONObject settings = GoogleForWorkSettings.getGoogleForWorkSettings(customerId, GoogleForWorkSettings.SERVICE_TYPE_CHROME_MGMT);
        if (settings.optBoolean("isConfigured")) {
            ChromeEnrollmentUtil.getInstance().resetChromeBookIntegration(settings.optLong("BUSINESSSTORE_ID"), customerId);
        }
    }
}
