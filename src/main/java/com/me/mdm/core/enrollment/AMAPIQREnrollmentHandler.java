package com.me.mdm.core.enrollment;

import com.google.api.services.androidmanagement.v1.model.EnrollmentToken;
import com.me.mdm.googlemgmt.AndroidMgmtRequestProcessor;
import com.me.mdm.googlemgmt.GoogleESAUtil;
import com.me.mdm.googlemgmt.GoogleMgmtURIBuilder;
import com.me.mdm.googlemgmt.Model.AMAPIEnrollmentTokenRequest;
import com.me.mdm.server.apps.android.afw.GoogleForWorkSettings;
import com.me.mdm.server.enrollment.googlemgmt.GoogleMgmtEnrollmentManager;

import java.util.logging.Level;

import org.json.JSONObject;

/**
 * Android Enterprise QR code enrollment through the Android Management API (template type 25): a
 * device scans the QR code of an enrollment token of the customer's enterprise, made for the
 * template (its token data names the customer and the template's token, by which the server
 * takes the device under the template). The provisioning mode picks what the device becomes: 1
 * fully managed, 2 a work profile on the company owned device.
 */
public class AMAPIQREnrollmentHandler extends AdminEnrollmentHandler {

    public AMAPIQREnrollmentHandler() {
        super(25);
    }

    /**
     * The template's QR codes: qr_data, Google's QR code of a new enrollment token, and
     * adv_qr_data, the same with the template's Wi-Fi network added when it has one.
     */
    public JSONObject getEnrollmentQRs(Long templateId, Long customerId, int provisioningMode) throws Exception {
        EnrollmentToken token = createEnrollmentToken(templateId, customerId, provisioningMode);
        JSONObject advancedQR = new JSONObject(token.getQrCode());
        JSONObject wifi = new AndroidEnrollmentHandlerUtil().getWifiConfiguration(templateId);
        if (wifi.has("ssid")) {
            advancedQR.put("android.app.extra.PROVISIONING_WIFI_SSID", wifi.get("ssid"));
            advancedQR.putOpt("android.app.extra.PROVISIONING_WIFI_SECURITY_TYPE", wifi.opt("security_type"));
            advancedQR.putOpt("android.app.extra.PROVISIONING_WIFI_PASSWORD", wifi.opt("password"));
        }
        JSONObject qrs = new JSONObject();
        qrs.put("qr_data", token.getQrCode());
        qrs.put("adv_qr_data", advancedQR.toString());
        return qrs;
    }

    /**
     * A new enrollment token of the customer's enterprise for the template, under the
     * enterprise's default policy, for devices of the provisioning mode.
     */
    static EnrollmentToken createEnrollmentToken(Long templateId, Long customerId, int provisioningMode) throws Exception {
        JSONObject additionalData = new JSONObject();
        additionalData.put("customerID", customerId);
        additionalData.put("templateToken", EnrollmentTemplateHandler.getTemplateTokenForTemplateOrGroup(templateId, customerId));
        GoogleMgmtURIBuilder uriBuilder = new GoogleMgmtURIBuilder(new GoogleESAUtil(customerId, GoogleForWorkSettings.SERVICE_TYPE_AFW));
        EnrollmentToken token = new EnrollmentToken()
                .setAdditionalData(additionalData.toString())
                .setPolicyName(uriBuilder.getPolicyName(GoogleMgmtEnrollmentManager.DEFAULT_POLICY_ID))
                .setAllowPersonalUsage(provisioningMode == 2 ? "PERSONAL_USAGE_ALLOWED" : "PERSONAL_USAGE_DISALLOWED");
        AMAPIEnrollmentTokenRequest request = new AMAPIEnrollmentTokenRequest().setEnrollmentToken(token);
        request.setCustomerID(customerId);
        EnrollmentToken created = new AndroidMgmtRequestProcessor(customerId).createEnrollmentToken(request).get(0);
        LOGGER.log(Level.INFO, "Enrollment token {0} made for template {1} of customer {2}", new Object[]{created.getName(), templateId, customerId});
        return created;
    }
}
