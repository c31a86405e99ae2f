/*
 * Stores the Wi-Fi settings of an Android QR enrollment template. addOrUpdateWifiConfiguration
 * asks AndroidEnrollmentHandlerUtil.getWifiRow whether the template already has a row. If it has
 * none, a new row is inserted. If it has one, the new SSID, security type and encrypted password
 * are copied onto the row read again by TEMPLATE_ID. deleteWifiConfiguration removes the
 * template's rows by the same TEMPLATE_ID criteria.
 */
package com.me.mdm.core.enrollment;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.mdm.util.MDMUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.mdm.server.enrollment.api.model.enrollmenttemplate.EmmWifiConfigModel;

import java.util.logging.Level;

/**
 * Android QR code enrollment (template type 22): the Wi-Fi network the device joins while it
 * provisions, kept per template (EnrollmentTemplateWifiConfig; the password encrypted).
 */
public class AndroidQREnrollmentHandler extends AdminEnrollmentHandler {

    public AndroidQREnrollmentHandler() {
        // Fixes the template type this handler serves at 22.
        super(22);
    }

    /** Makes the network the template's Wi-Fi configuration. */
    public void addOrUpdateWifiConfiguration(EmmWifiConfigModel wifiConfig, Long templateId) throws Exception {
        Row row = AndroidEnrollmentHandlerUtil.getWifiRow(templateId);
        // A null row means the template has no Wi-Fi configuration yet; this flag picks insert or
        // update both here and below.
        boolean isNew = row == null;
        if (isNew) {
            row = new Row("EnrollmentTemplateWifiConfig");
            row.set("TEMPLATE_ID", templateId);
        }
        row.set("SSID", wifiConfig.getSSID());
        row.set("SECURITY_TYPE", wifiConfig.getSecurityType());
        // A null password is stored as null, not encrypted. Any other value goes through the
        // platform crypto API, so whoever reads PASSWORD gets ciphertext and must decrypt it.
        row.set("PASSWORD", wifiConfig.getPassword() == null ? null : ApiFactoryProvider.getCryptoAPI().encrypt(wifiConfig.getPassword()));
        DataObject dataObject = MDMUtil.getPersistence().constructDataObject();
        if (isNew) {
            dataObject.addRow(row);
            MDMUtil.getPersistence().add(dataObject);
        } else {
            // On update the row from getWifiRow is not saved itself. The stored row is read again
            // by TEMPLATE_ID and the three values are copied onto it, so only the first row found
            // for the template changes.
            dataObject = MDMUtil.getPersistence().get("EnrollmentTemplateWifiConfig",
                    new Criteria(Column.getColumn("EnrollmentTemplateWifiConfig", "TEMPLATE_ID"), templateId, QueryConstants.EQUAL));
            Row stored = dataObject.getFirstRow("EnrollmentTemplateWifiConfig");
            stored.set("SSID", row.get("SSID"));
            stored.set("SECURITY_TYPE", row.get("SECURITY_TYPE"));
            stored.set("PASSWORD", row.get("PASSWORD"));
            dataObject.updateRow(stored);
            MDMUtil.getPersistence().update(dataObject);
        }
        LOGGER.log(Level.INFO, "Wi-Fi configuration {0} set for template {1}", new Object[]{wifiConfig.getSSID(), templateId});
    }

    /** Removes the template's Wi-Fi configuration. */
    public void deleteWifiConfiguration(Long templateId) throws Exception {
        // Deletes by TEMPLATE_ID criteria, so every Wi-Fi row of the template is removed in one
        // call.
        MDMUtil.getPersistence().delete(new Criteria(Column.getColumn("EnrollmentTemplateWifiConfig", "TEMPLATE_ID"), templateId, QueryConstants.EQUAL));
    }
}
