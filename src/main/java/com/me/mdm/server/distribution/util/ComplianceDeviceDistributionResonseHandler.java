/*
 * Turns query rows into compliance device models, keeping only rows whose MANAGED_STATUS is 2 and
 * recording, by device ownership, whether location is collected. A row that throws while being
 * read is logged at SEVERE and skipped, so one bad row does not lose the rest.
 */
package com.me.mdm.server.distribution.util;

import com.adventnet.ds.query.DMDataSetWrapper;
import com.adventnet.i18n.I18N;
import com.me.mdm.server.device.api.model.DeviceModel;
import com.me.mdm.server.distribution.model.ComplianceDeviceDistributionModel;
import com.me.mdm.server.distribution.model.ComplianceDeviceModel;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ComplianceDeviceDistributionResonseHandler {

    private Logger logger = Logger.getLogger("MDMProfileConfigLogger");

    public List<DeviceModel> getResponseDeviceDetails(DMDataSetWrapper ds, ComplianceDeviceDistributionModel deviceDistributionModel) {
        List<DeviceModel> result = new ArrayList<>();
        logger.log(Level.INFO, "starting converting device details to json");
        while (ds.next()) {
            ComplianceDeviceModel deviceModel = new ComplianceDeviceModel();
            try {
                if (ds.getValue("MANAGED_STATUS") != null) {
                    // The value is parsed through its string form, so a numeric or a text column
                    // both work. A non-numeric value throws and that row is skipped.
                    Integer enrollStatus = Integer.valueOf(String.valueOf(ds.getValue("MANAGED_STATUS")));
                    deviceModel.setManagedStatus(enrollStatus);
                    // Only status 2 reaches the result; rows with any other status, or a null one,
                    // are dropped.
                    switch (enrollStatus) {
                        case 2:
                            new DistributionUtil().setResponseValues(ds, deviceModel);
                            // ownedBy comes from the value setResponseValues just stored. If it is
                            // null or not a number, parseInt throws and the row is skipped.
                            int ownedBy = Integer.parseInt(deviceModel.getOwnedBy());
                            // 2: personal device, 1: corporate device
                            if (ownedBy == 2) {
                                deviceModel.setCollect_location(deviceDistributionModel.getPersonalFetchLocation());
                                if (!deviceDistributionModel.getPersonalFetchLocation()) {
                                    // Remarks are set only when location collection is off for
                                    // that ownership; when it is on, remarks stay unset.
                                    deviceModel.setRemarks(I18N.getMsg("mdm.compliance.privacy.location_personal_devices"));
                                }
                            } else if (ownedBy == 1) {
                                deviceModel.setCollect_location(deviceDistributionModel.getCorpFetchLocation());
                                if (!deviceDistributionModel.getCorpFetchLocation()) {
                                    deviceModel.setRemarks(I18N.getMsg("mdm.compliance.privacy.location_corp_devices"));
                                }
                            }
                            // Rows whose ownership is neither 1 nor 2 are still added, with
                            // neither the location flag nor the remarks set.
                            result.add(deviceModel);
                            break;
                    }
                }
            } catch (Exception e) {
                logger.log(Level.SEVERE, "exception while converting device details to json", e);
            }
        }
        logger.log(Level.INFO, "finished converting device details to json");
        return result;
    }

}
