package com.me.mdm.server.dep;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.mdm.enroll.MDMEnrollmentConstants;
import com.adventnet.sym.server.mdm.inv.MDMInvDataPopulator;
import com.adventnet.sym.server.mdm.ios.payload.PayloadSigningFactory;
import com.adventnet.sym.server.mdm.util.MDMUtil;
import com.me.devicemanagement.framework.server.apikeymgmt.APIKeyMgmtUtil;
import com.me.mdm.core.enrollment.EnrollmentTemplateHandler;
import com.me.mdm.server.enrollment.EnrollmentFacade;
import com.me.mdm.server.enrollment.MDMEnrollmentRequestHandler;
import com.me.mdm.server.enrollment.ios.IOSMobileConfigHandler;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.codec.binary.Hex;
import org.json.JSONObject;

/**
 * Answers the messages of admin (template) enrollment: each message names its kind (MsgRequestType) and carries
 * its data under MsgRequest (or Message); the answer carries MsgResponseType, Status (Acknowledged or Error, with
 * ErrorMsg) and the data under MessageResponse.
 * <ul>
 * <li>AdminEnrollAgentSolicitation: an Android device of a template asks to enroll; an enrollment request of the
 * template is added for it (EnrollmentReqID).</li>
 * <li>ADUEWebViewSolicitation: the sign-in web view of an Apple account-driven user enrollment (template type 13)
 * for the Managed Apple ID; an enrollment request of the template is added for its user and the device is sent
 * (AutherzationURL) to the Apple callback with the access token naming that request and a random key kept for
 * it (DeviceToken).</li>
 * <li>DEPDeviceProvisioning: an Apple device of a template gets a new enrollment request and its signed MDM
 * profile (MobileConfigContent, Base64; ENROLLMENT_REQUEST_ID).</li>
 * </ul>
 * A request is added as an admin enrollment (ENROLLMENT_TYPE 4) of the template's technician, yet to enroll, and
 * tied to the template. A template whose user rule has the user sign in (authenticated user, SAML or account
 * sign-in) is refused: the tree holds no sign-in page for devices.
 */
public class AdminEnrollmentHandler {

    private static final Logger LOGGER = Logger.getLogger("MDMEnrollment");

    private static final int ADMIN_ENROLLMENT = 4;
    private static final int REQUEST_YET_TO_ENROLL = 1;
    private static final List<Integer> SIGN_IN_USER_RULES = Arrays.asList(
            MDMEnrollmentConstants.UserAssignmentRules.UserRules.AUTHENTICATED_USER_TYPE,
            MDMEnrollmentConstants.UserAssignmentRules.UserRules.SAML_AUTHENTICATION,
            6); // the rule of the cloud account sign-in (UserRules value 6)
    static final String APPLE_AUTHENTICATION_RESULT_URL = "apple-remotemanagement-user-login://authentication-results?access-token=";

    public JSONObject processMessage(String remoteAddress, String userAgent, JSONObject message) {
        String msgRequestType = message.optString("MsgRequestType");
        JSONObject response = new JSONObject();
        response.put("MsgResponseType", msgRequestType + "Response");
        try {
            JSONObject request = message.optJSONObject("MsgRequest") != null ? message.getJSONObject("MsgRequest") : message.optJSONObject("Message");
            if (request == null) {
                throw new Exception("The message carries no request");
            }
            JSONObject messageResponse;
            switch (msgRequestType) {
                case "AdminEnrollAgentSolicitation":
                    messageResponse = processAgentSolicitation(request);
                    break;
                case "ADUEWebViewSolicitation":
                    messageResponse = processUserEnrollmentWebViewSolicitation(request);
                    break;
                case "DEPDeviceProvisioning":
                    messageResponse = processDeviceProvisioning(request);
                    break;
                default:
                    throw new Exception("Unknown admin enrollment message " + msgRequestType);
            }
            response.put("Status", "Acknowledged");
            response.put("MessageResponse", messageResponse);
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Admin enrollment message " + msgRequestType + " from " + remoteAddress + " (" + userAgent + ") refused", ex);
            response.put("Status", "Error");
            response.put("ErrorMsg", String.valueOf(ex.getMessage()));
        }
        return response;
    }

    private JSONObject processAgentSolicitation(JSONObject request) throws Exception {
        TemplateInfo template = getTemplate(request.optString("TemplateToken", null));
        int ownedBy = "PERSONALLY_OWNED".equalsIgnoreCase(request.optString("Ownership")) ? 2 : 1;
        Long erid = addTemplateEnrollmentRequest(template, 2, ownedBy, getManagedUserId(template.customerId, request.optString("EmailAddress", null)), null);
        JSONObject messageResponse = new JSONObject();
        messageResponse.put("EnrollmentReqID", erid);
        return messageResponse;
    }

    private JSONObject processUserEnrollmentWebViewSolicitation(JSONObject request) throws Exception {
        TemplateInfo template = getTemplate(request.optString("TemplateToken", request.optString("templateToken", null)));
        if (template.type != 13) {
            throw new Exception("Template " + template.id + " is no account-driven user enrollment template");
        }
        String managedAppleId = request.optString("managedAppleId", null);
        Long managedUserId = getManagedUserId(template.customerId, managedAppleId);
        Long erid = addTemplateEnrollmentRequest(template, 1, 2, managedUserId, null);
        String key = APIKeyMgmtUtil.generateSecureKey(32);
        Row tokenRow = new Row("DeviceToken");
        tokenRow.set("ENROLLMENT_REQUEST_ID", erid);
        tokenRow.set("TOKEN_ENCRYPTED", key);
        DataObject tokenDO = MDMUtil.getPersistence().constructDataObject();
        tokenDO.addRow(tokenRow);
        MDMUtil.getPersistence().add(tokenDO);
        JSONObject messageResponse = new JSONObject();
        messageResponse.put("EnrollmentReqID", erid);
        messageResponse.put("AutherzationURL", APPLE_AUTHENTICATION_RESULT_URL + Hex.encodeHexString(("erid=" + erid + "&token=" + key).getBytes(StandardCharsets.UTF_8)));
        return messageResponse;
    }

    private JSONObject processDeviceProvisioning(JSONObject request) throws Exception {
        TemplateInfo template = getTemplate(request.optString("TemplateToken", null));
        String udid = request.optString("UDID", null);
        Long erid = addTemplateEnrollmentRequest(template, 1, 1, null, udid);
        int modelType = request.has("Product") ? MDMInvDataPopulator.getModelType(request.getString("Product")) : request.optInt("ModelType", 1);
        byte[] profile = IOSMobileConfigHandler.generateMobileConfig(erid, modelType, request.optInt("OSVersion", 5));
        byte[] signedProfile = PayloadSigningFactory.getEnrollmentSigning().signPayload(new String(profile, StandardCharsets.UTF_8));
        JSONObject messageResponse = new JSONObject();
        messageResponse.put("ENROLLMENT_REQUEST_ID", erid);
        messageResponse.put("MobileConfigContent", Base64.getEncoder().encodeToString(signedProfile));
        LOGGER.log(Level.INFO, "Enrollment request {0} provisioned for device {1} (serial {2})", new Object[]{erid, udid, request.optString("SerialNumber")});
        return messageResponse;
    }

    /** The active template of the token; refused when unknown, inactive, or when its users must sign in. */
    private TemplateInfo getTemplate(String templateToken) throws Exception {
        Long templateId = EnrollmentTemplateHandler.getTemplateIDForTemplateToken(templateToken);
        if (templateId == null) {
            throw new Exception("No enrollment template for the token");
        }
        DataObject dataObject = MDMUtil.getPersistence().get("EnrollmentTemplate",
                new Criteria(Column.getColumn("EnrollmentTemplate", "TEMPLATE_ID"), templateId, QueryConstants.EQUAL));
        Row row = dataObject.getFirstRow("EnrollmentTemplate");
        if (!String.valueOf(MDMEnrollmentConstants.EnrollmentTemplateConstants.ACTIVE).equals(String.valueOf(row.get("STATUS")))) {
            throw new Exception("Enrollment template " + templateId + " is not active");
        }
        Object groupId = row.get("TEMPLATE_GROUP_ID");
        if (groupId != null) {
            DataObject ruleDO = MDMUtil.getPersistence().get("EnrollmentTemplateUserRule",
                    new Criteria(Column.getColumn("EnrollmentTemplateUserRule", "TEMPLATE_GROUP_ID"), groupId, QueryConstants.EQUAL));
            Object ruleType = ruleDO.isEmpty() ? null : ruleDO.getFirstValue("EnrollmentTemplateUserRule", "RULE_TYPE");
            if (ruleType != null && SIGN_IN_USER_RULES.contains(Integer.valueOf(String.valueOf(ruleType)))) {
                throw new Exception("Enrollment template " + templateId + " has its users sign in; no sign-in page is available");
            }
        }
        TemplateInfo template = new TemplateInfo();
        template.id = templateId;
        template.type = Integer.parseInt(String.valueOf(row.get("TEMPLATE_TYPE")));
        template.customerId = row.get("CUSTOMER_ID") == null ? null : Long.valueOf(String.valueOf(row.get("CUSTOMER_ID")));
        template.technicianId = row.get("ADDED_USER") == null ? null : Long.valueOf(String.valueOf(row.get("ADDED_USER")));
        return template;
    }

    private Long addTemplateEnrollmentRequest(TemplateInfo template, int platformType, int ownedBy, Long managedUserId, String udid) throws Exception {
        Properties properties = new Properties();
        if (template.technicianId != null) {
            properties.put("USER_ID", template.technicianId);
        }
        if (managedUserId != null) {
            properties.put("MANAGED_USER_ID", managedUserId);
        }
        if (udid != null) {
            properties.put("UDID", udid);
        }
        properties.put("PLATFORM_TYPE", platformType);
        properties.put("OWNED_BY", ownedBy);
        properties.put("ENROLLMENT_TYPE", ADMIN_ENROLLMENT);
        properties.put("REQUEST_STATUS", REQUEST_YET_TO_ENROLL);
        Long erid = (Long) MDMEnrollmentRequestHandler.addEnrollmentRequest(properties).get("ENROLLMENT_REQUEST_ID");
        EnrollmentTemplateHandler.addOrUpdateEnrollmentRequestToTemplate(Collections.singletonList(erid), template.id);
        return erid;
    }

    /** The customer's managed user of the email address; null when there is none (or no address). */
    private Long getManagedUserId(Long customerId, String emailAddress) throws Exception {
        if (emailAddress == null || emailAddress.trim().isEmpty()) {
            return null;
        }
        return EnrollmentFacade.findManagedUser(new Criteria(Column.getColumn("ManagedUser", "EMAIL_ADDRESS"), emailAddress.trim(), QueryConstants.EQUAL, false)
                .and(new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL)));
    }

    /** The values of an enrollment template the messages use. */
    private static final class TemplateInfo {
        Long id;
        int type;
        Long customerId;
        Long technicianId;
    }
}
