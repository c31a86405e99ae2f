/*
 * Selects and runs enrollment handling per template type. getInstance maps a type code to a
 * concrete handler, and that handler's constructor stores the code in templateType. The shared
 * methods use templateType to create a single-type template for a user and customer, and to check
 * a request's template type. Subclasses must define how a request is mapped to its template.
 * Request defaulting passes the model through unchanged unless a subclass overrides it.
 */
package com.me.mdm.server.enrollment.nonadmin;

import com.me.mdm.core.enrollment.AdminEnrollmentHandler;
import com.me.mdm.core.enrollment.EnrollmentTemplateHandler;
import com.me.mdm.core.enrollment.GoogleInviteEnrollmentHandler;
import com.me.mdm.server.enrollment.api.model.invite.EnrollmentRequestModel;

import java.util.Properties;
import java.util.logging.Logger;

public abstract class BaseEnrollmentHandler {

    protected static final Logger logger = Logger.getLogger("MDMEnrollment");
    int templateType;


    public BaseEnrollmentHandler(int typeOfTemplate) {
        templateType = typeOfTemplate;
    }

    /**
     * Yields null for a null type or any code other than 24 or 60, so callers must handle a
     * missing handler.
     */
    public static BaseEnrollmentHandler getInstance(Integer templateType) {
        BaseEnrollmentHandler enrollmentTemplateImplHandler = null;
        if (templateType != null) {
            switch (templateType) {
                case 24:
                    enrollmentTemplateImplHandler = new GoogleInviteEnrollmentHandler();
                    break;
                case 60:
                    enrollmentTemplateImplHandler = new RAPAndroidInviteEnrollmentHandler();
                    break;
            }
        }
        return enrollmentTemplateImplHandler;
    }

    public Boolean addEnrollmentTemplate(Long userId, Long customerID) throws Exception {
        return AdminEnrollmentHandler.addSingleTypeEnrollmentTemplateForUser(templateType, userId, customerID);
    }
    public Boolean validateTemplateType(Long erid){
        return (EnrollmentTemplateHandler.getEnrollmentTemplateTypeForErid(erid) == templateType);
    }

    public abstract void addOrUpdateEnrollmentRequestToTemplateMapping(Properties properties) throws Exception;


    public EnrollmentRequestModel.CreateEnrollmentRequestModel validateAndSetDefaultEnrollmentRequestDetails(EnrollmentRequestModel.CreateEnrollmentRequestModel createERModel){
        return createERModel;
    }

}
