/*
 * Reads and writes two settings for Android admin enrollment templates, each kept in its own table
 * keyed by template or template group. The provisioning mode readers fall back to
 * DEFAULT_PROVISIONING_MODE when there is no row or the read fails, and the writer inserts or
 * updates a single row. The Wi-Fi reader tries the template's own row, then its group's, and
 * decrypts any stored password. Failures are logged and swallowed, so readers return the default
 * or an empty object and the writer leaves the table as it was.
 */
package com.me.mdm.core.enrollment;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.mdm.util.MDMUtil;
import com.me.mdm.server.enrollment.api.model.enrollmenttemplate.EnrollmentTemplateModel;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Settings of the Android admin enrollment templates: the provisioning mode of a template group
 * (EnrollmentTemplateProvisioning; 1 when never set) and the Wi-Fi network a template's QR code
 * joins (EnrollmentTemplateWifiConfig, see AndroidQREnrollmentHandler).
 */
public class AndroidEnrollmentHandlerUtil {

    private static final Logger LOGGER = Logger.getLogger("MDMEnrollment");

    /**
     * Returned for a template group with no stored row, and also whenever reading that row throws.
     */
    public static final int DEFAULT_PROVISIONING_MODE = 1;

    /** The provisioning mode of a QR code template group. */
    public int getQRProvisioningMode(Long templateGroupId) {
        // QR and zero-touch groups read the same table, so both methods give the same value for
        // the same group id.
        return getProvisioningMode(templateGroupId);
    }

    /** The provisioning mode of a zero-touch template group. */
    public int getZTEProvisioningMode(Long templateGroupId) {
        return getProvisioningMode(templateGroupId);
    }

    private int getProvisioningMode(Long templateGroupId) {
        try {
            DataObject dataObject = MDMUtil.getPersistence().get("EnrollmentTemplateProvisioning",
                    new Criteria(Column.getColumn("EnrollmentTemplateProvisioning", "TEMPLATE_GROUP_ID"), templateGroupId, QueryConstants.EQUAL));
            if (!dataObject.isEmpty()) {
                // The cast to Number accepts whichever numeric type the column is read as;
                // intValue then narrows it to int.
                return ((Number) dataObject.getFirstValue("EnrollmentTemplateProvisioning", "PROVISIONING_MODE")).intValue();
            }
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Unable to read the provisioning mode of template group " + templateGroupId, ex);
        }
        return DEFAULT_PROVISIONING_MODE;
    }

    /** Stores the provisioning mode the model carries for its template group; a model without one changes nothing. */
    public void addOrUpdateProvisioningMode(EnrollmentTemplateModel enrollmentTemplateModel) {
        if (enrollmentTemplateModel.getProvisioningModel() == null || enrollmentTemplateModel.getTemplateId() == null) {
            return;
        }
        // The model's template id serves as the group key, so a second call for the same group
        // updates the existing row instead of adding a duplicate.
        Long templateGroupId = enrollmentTemplateModel.getTemplateId();
        try {
            DataObject dataObject = MDMUtil.getPersistence().get("EnrollmentTemplateProvisioning",
                    new Criteria(Column.getColumn("EnrollmentTemplateProvisioning", "TEMPLATE_GROUP_ID"), templateGroupId, QueryConstants.EQUAL));
            int mode = enrollmentTemplateModel.getProvisioningModel().getProvisioningMode();
            if (dataObject.isEmpty()) {
                Row row = new Row("EnrollmentTemplateProvisioning");
                row.set("TEMPLATE_GROUP_ID", templateGroupId);
                row.set("PROVISIONING_MODE", mode);
                dataObject.addRow(row);
                MDMUtil.getPersistence().add(dataObject);
            } else {
                Row row = dataObject.getFirstRow("EnrollmentTemplateProvisioning");
                row.set("PROVISIONING_MODE", mode);
                dataObject.updateRow(row);
                MDMUtil.getPersistence().update(dataObject);
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Unable to store the provisioning mode of template group " + templateGroupId, ex);
        }
    }

    /**
     * The Wi-Fi network of the template (or, when it has none, of its template group): ssid,
     * security_type and password; empty when none is set.
     */
    public JSONObject getWifiConfiguration(Long templateId) {
        JSONObject wifi = new JSONObject();
        try {
            Row row = getWifiRow(templateId);
            if (row == null) {
                // Example: template 7 with no row of its own but in group 3 uses the row stored
                // under id 3; with no row there either, or no group, the result stays empty.
                Long templateGroupId = new EnrollmentTemplateHandler().getTemplateGroupForTemplateId(templateId);
                row = templateGroupId == null ? null : getWifiRow(templateGroupId);
            }
            if (row != null) {
                wifi.put("ssid", row.get("SSID"));
                wifi.put("security_type", row.get("SECURITY_TYPE"));
                Object password = row.get("PASSWORD");
                if (password != null) {
                    // If decryption throws, the catch below keeps the ssid and security_type
                    // already put, and the result has no password.
                    wifi.put("password", com.me.devicemanagement.framework.server.factory.ApiFactoryProvider.getCryptoAPI().decrypt((String) password));
                }
            }
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Unable to read the Wi-Fi configuration of template " + templateId, ex);
        }
        return wifi;
    }

    /**
     * Returns the first row whose TEMPLATE_ID equals the given id, or null; callers pass either a
     * template id or a template group id.
     */
    static Row getWifiRow(Long templateId) throws Exception {
        DataObject dataObject = MDMUtil.getPersistence().get("EnrollmentTemplateWifiConfig",
                new Criteria(Column.getColumn("EnrollmentTemplateWifiConfig", "TEMPLATE_ID"), templateId, QueryConstants.EQUAL));
        return dataObject.isEmpty() ? null : dataObject.getFirstRow("EnrollmentTemplateWifiConfig");
    }
}
