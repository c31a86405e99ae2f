package com.me.mdm.server.enrollment.admin.apple;

import com.me.mdm.core.enrollment.AdminEnrollmentHandler;
import com.me.mdm.server.enrollment.admin.BaseAdminEnrollmentHandler;

import org.json.JSONObject;

/**
 * Server side of the Apple Configurator templates (type 11), over the core handler of the same name: the
 * template's details are the customer's devices enrolled through them that still have no user. Devices
 * prepared with Apple Configurator get no user by CSV, so the type has no bulk assignment.
 */
public class AppleConfiguratorEnrollmentHandler extends BaseAdminEnrollmentHandler {

    public AppleConfiguratorEnrollmentHandler(int templateType) {
        super(templateType);
    }

    @Override
    protected AdminEnrollmentHandler getHandler() {
        return new com.me.mdm.core.enrollment.AppleConfiguratorEnrollmentHandler();
    }

    @Override
    public String getOperationLabelForTemplate() {
        return null;
    }

    @Override
    public JSONObject getEnrollmentDetails(JSONObject requestJSON) throws Exception {
        com.me.mdm.core.enrollment.AppleConfiguratorEnrollmentHandler handler = (com.me.mdm.core.enrollment.AppleConfiguratorEnrollmentHandler) getHandler();
        return new JSONObject().put("unassigned_device_count", handler.getUnassignedDeviceCount(requestJSON.getLong("CUSTOMER_ID")));
    }
}
