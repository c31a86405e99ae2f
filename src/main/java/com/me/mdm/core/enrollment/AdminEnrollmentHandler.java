package com.me.mdm.core.enrollment;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Base of the handlers of one admin enrollment type (DEP, Apple user enrollment, Android QR and zero
 * touch): each fixes its template type. Also adds the one template of the single-type template types
 * (see EnrollmentTemplateHandler.singleTypeEnrollmentTemplate).
 */
public abstract class AdminEnrollmentHandler {

    protected static final Logger LOGGER = Logger.getLogger("MDMEnrollment");

    protected final int templateType;

    protected AdminEnrollmentHandler(int templateType) {
        this.templateType = templateType;
    }

    public int getTemplateType() {
        return templateType;
    }

    /**
     * Adds the customer's template of the type (with its default name, held by the user) when the
     * customer has none; true when one was added.
     */
    public static synchronized Boolean addSingleTypeEnrollmentTemplateForUser(int templateType, Long userId, Long customerId) throws Exception {
        if (!EnrollmentTemplateHandler.getSingleEnrollmentTemplateIdForTemplateType(templateType, customerId).isEmpty()) {
            return Boolean.FALSE;
        }
        EnrollmentTemplateHandler handler = new EnrollmentTemplateHandler();
        com.me.mdm.server.enrollment.api.model.enrollmenttemplate.EnrollmentTemplateModel model = new com.me.mdm.server.enrollment.api.model.enrollmenttemplate.EnrollmentTemplateModel();
        String templateName = EnrollmentTemplateHandler.defaultTemplateNamesForAllType.get(templateType) + " Template";
        model.setTemplateName(templateName);
        model.setTemplateType(templateType);
        model.setCustomerId(customerId);
        Long templateGroupId = handler.addOrUpdateEnrollmentTemplateGroup(model);
        EnrollmentTemplateHandler.CreateEnrollmentTemplateModel createModel = handler.new CreateEnrollmentTemplateModel();
        createModel.templateGroupId = templateGroupId;
        createModel.templateName = templateName;
        createModel.templateType = templateType;
        createModel.customerId = customerId;
        createModel.addEnrollTemplateForUserIds = new Long[]{userId};
        Map<Long, EnrollmentTemplateHandler.CreateEnrollmentTemplateModel> addTemplateForUsers = new HashMap<Long, EnrollmentTemplateHandler.CreateEnrollmentTemplateModel>();
        addTemplateForUsers.put(templateGroupId, createModel);
        handler.addEnrollmentTemplateForUsers(addTemplateForUsers, customerId);
        LOGGER.log(Level.INFO, "[EnrollmentTemplate] Template of single type {0} added for customer {1}", new Object[]{templateType, customerId});
        return Boolean.TRUE;
    }
}
