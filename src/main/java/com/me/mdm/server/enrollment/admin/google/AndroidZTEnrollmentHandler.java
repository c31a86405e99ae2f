package com.me.mdm.server.enrollment.admin.google;

import com.me.mdm.core.enrollment.AdminEnrollmentHandler;
import com.me.mdm.core.enrollment.AndroidEnrollmentHandlerUtil;
import com.me.mdm.server.enrollment.admin.BaseAdminEnrollmentHandler;
import com.me.mdm.server.enrollment.adminenroll.AndroidZeroTouchAssignUserCSVProcessor;
import com.me.mdm.server.enrollment.api.model.enrollmenttemplate.EnrollmentTemplateModel;

import org.json.JSONObject;

/**
 * Server side of the Android zero touch templates (type 23), over the core handler of the same name: the
 * template's details are its zero touch profile (the DPC extras to enter in the zero touch portal); users are
 * assigned in bulk by the zero touch assignment CSV.
 */
public class AndroidZTEnrollmentHandler extends BaseAdminEnrollmentHandler {

    public AndroidZTEnrollmentHandler(int templateType) {
        super(templateType);
    }

    @Override
    protected AdminEnrollmentHandler getHandler() {
        return new com.me.mdm.core.enrollment.AndroidZTEnrollmentHandler();
    }

    @Override
    public String getOperationLabelForTemplate() {
        return new AndroidZeroTouchAssignUserCSVProcessor().operationLabel;
    }

    @Override
    public JSONObject getEnrollmentDetails(JSONObject requestJSON) throws Exception {
        com.me.mdm.core.enrollment.AndroidZTEnrollmentHandler handler = (com.me.mdm.core.enrollment.AndroidZTEnrollmentHandler) getHandler();
        return new JSONObject().put("ztJSONFile", handler.getZTEnrollmentProfile(requestJSON.getLong("TEMPLATE_ID"), requestJSON.getLong("CUSTOMER_ID")));
    }

    @Override
    public void addOrUpdateProvisioningMode(EnrollmentTemplateModel enrollmentTemplateModel) {
        new AndroidEnrollmentHandlerUtil().addOrUpdateProvisioningMode(enrollmentTemplateModel);
    }
}
