package com.me.mdm.server.profiles.googlemgmt;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.sym.server.mdm.core.ManagedDeviceHandler;
import com.google.api.services.androidmanagement.v1.model.Device;
import com.google.api.services.androidmanagement.v1.model.Policy;
import com.me.mdm.googlemgmt.AndroidMgmtRequestProcessor;
import com.me.mdm.googlemgmt.GoogleESAUtil;
import com.me.mdm.googlemgmt.GoogleMgmtURIBuilder;
import com.me.mdm.googlemgmt.Model.GoogleMgmtDeviceUpdate;
import com.me.mdm.googlemgmt.Model.GoogleMgmtRequestModel;
import com.me.mdm.googlemgmt.Model.androidmgmt.PolicyCreationCallbackModel;
import com.me.mdm.googlemgmt.Utils.DeviceUtil;
import com.me.mdm.server.apps.android.afw.GoogleForWorkSettings;
import com.me.mdm.server.enrollment.googlemgmt.GoogleMgmtEnrollmentManager;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The Android Management API policies of the devices: every device the server manages through the
 * API has a policy of its own, named by the device's id, which the server changes for the device
 * alone. A device gets it, as a copy of the enterprise's default policy, once it enrolls; the
 * device's policy is kept in AndroidMgmtDevicePolicy for its resource.
 */
public class GoogleMgmtPolicyManager {

    private static final Logger LOGGER = Logger.getLogger("MDMGoogleMgmtLogger");

    private static GoogleMgmtPolicyManager instance = null;

    public static synchronized GoogleMgmtPolicyManager getInstance() {
        if (instance == null) {
            instance = new GoogleMgmtPolicyManager();
        }
        return instance;
    }

    /**
     * Creates the device's own policy at Google (the customer's default policy under the
     * device's id), moves the device to it and keeps it for the device's resource, when the
     * server already has one for the device.
     */
    public void assignPolicyToDevice(Long customerId, Device device, AndroidMgmtRequestProcessor requestProcessor) throws Exception {
        String deviceId = DeviceUtil.getInstance().getDeviceID(device.getName());
        GoogleMgmtURIBuilder uriBuilder = new GoogleMgmtURIBuilder(new GoogleESAUtil(customerId, GoogleForWorkSettings.SERVICE_TYPE_AFW));
        Policy policy = new GoogleMgmtEnrollmentManager().getDefaultAMPolicy(customerId).setName(uriBuilder.getPolicyName(deviceId));

        PolicyCreationCallbackModel policies = new PolicyCreationCallbackModel();
        policies.getPolicies().put(deviceId, policy);
        GoogleMgmtRequestModel policyRequest = new GoogleMgmtRequestModel();
        policyRequest.setCustomerID(customerId);
        policyRequest.setRequestModel(policies);
        requestProcessor.createPolicy(policyRequest);

        GoogleMgmtDeviceUpdate deviceUpdate = new GoogleMgmtDeviceUpdate();
        deviceUpdate.setCustomerID(customerId);
        deviceUpdate.setRequestModel(new Device().setName(device.getName()).setPolicyName(policy.getName()));
        deviceUpdate.setUpdateMask("policyName");
        requestProcessor.updateDevices(new GoogleMgmtDeviceUpdate[]{deviceUpdate});

        Long resourceId = ManagedDeviceHandler.getInstance().getResourceIDFromUDID(deviceId, customerId);
        if (resourceId == null) {
            LOGGER.log(Level.INFO, "Device {0} has its policy {1}; it has no resource yet", new Object[]{deviceId, deviceId});
            return;
        }
        DataObject dataObject = DataAccess.get("AndroidMgmtDevicePolicy", new Criteria(Column.getColumn("AndroidMgmtDevicePolicy", "RESOURCE_ID"), resourceId, QueryConstants.EQUAL));
        Row row = dataObject.getRow("AndroidMgmtDevicePolicy");
        boolean isNew = row == null;
        if (isNew) {
            dataObject = new WritableDataObject();
            row = new Row("AndroidMgmtDevicePolicy");
            row.set("RESOURCE_ID", resourceId);
        }
        row.set("POLICY_ID", uriBuilder.getPolicyId(policy.getName()));
        row.set("POLICY_MODIFIED_TIME", System.currentTimeMillis());
        if (isNew) {
            dataObject.addRow(row);
            DataAccess.add(dataObject);
        } else {
            dataObject.updateRow(row);
            DataAccess.update(dataObject);
        }
        LOGGER.log(Level.INFO, "Device {0} (resource {1}) has its policy {2}", new Object[]{deviceId, resourceId, row.get("POLICY_ID")});
    }
}
