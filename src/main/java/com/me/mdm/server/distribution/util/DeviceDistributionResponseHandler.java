/*
 * Converts query rows into plain device models for distribution lists. Each row whose
 * MANAGED_STATUS is 2 is filled by DistributionUtil.setResponseValues and added, while rows with
 * another status or a null status are dropped. A row that throws is logged at SEVERE and skipped.
 */
package com.me.mdm.server.distribution.util;

import com.adventnet.ds.query.DMDataSetWrapper;
import com.me.mdm.server.device.api.model.DeviceDistributionModel;
import com.me.mdm.server.device.api.model.DeviceModel;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DeviceDistributionResponseHandler {
    private Logger logger = Logger.getLogger("MDMAppMgmtLogger");

    public List<DeviceModel> getResponseDeviceDetails(DMDataSetWrapper ds, DeviceDistributionModel deviceDistributionModel) {

        List<DeviceModel> result = new ArrayList<>();
        logger.log(Level.INFO, "started converting device details for app distribution");
        while (ds.next()) {
            try {
                DeviceModel deviceModel = new DeviceModel();
                if (ds.getValue("MANAGED_STATUS") != null) {
                    // Parsing goes through the string form, so a non-numeric status throws here
                    // and only that row is lost.
                    Integer enrollStatus = Integer.valueOf(String.valueOf(ds.getValue("MANAGED_STATUS")));
                    deviceModel.setManagedStatus(enrollStatus);
                    switch (enrollStatus) {
                        case 2:
                            new DistributionUtil().setResponseValues(ds, deviceModel);
                            result.add(deviceModel);
                            break;
                    }
                }
            } catch (Exception e) {
                logger.log(Level.SEVERE, "exception while converting device details to json", e);
            }
        }
        logger.log(Level.INFO, "finsihed converting device details for app distribution");
        return result;
    }

}
