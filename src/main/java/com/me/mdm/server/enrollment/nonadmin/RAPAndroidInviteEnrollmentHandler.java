/*
 * Handles invite enrollment for template type 60, acting as both a BaseEnrollmentHandler and an
 * InviteEnrollmentImpl. Mapping a request first looks up the customer's type-60 template, creates
 * one through the base class when none exists, then links the request to the first template id
 * found. It also picks a mail alert type from an OTP flag, supplies a Play Store URL, forces fixed
 * owner and platform values on new request models, and tests whether a managed device's agent type
 * is 101.
 */
package com.me.mdm.server.enrollment.nonadmin;

import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.mdm.core.enrollment.EnrollmentTemplateHandler;
import com.me.mdm.server.alerts.MDMAlertConstants;
import com.me.mdm.server.enrollment.api.model.invite.EnrollmentRequestModel;

import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Objects;
import java.util.Properties;
import java.util.logging.Level;

public class RAPAndroidInviteEnrollmentHandler extends BaseEnrollmentHandler implements InviteEnrollmentImpl {
    public RAPAndroidInviteEnrollmentHandler() {
        super(60);
    }

    public static String PLAY_STORE_URL = "https://play.google.com/store/apps/details?id=com.manageengine.rap.android";
    public static final int AGENT_TYPE = 101;

    @Override
    public void addOrUpdateEnrollmentRequestToTemplateMapping(Properties properties) throws Exception{

        Long erid = (Long) properties.get("ENROLLMENT_REQUEST_ID");
        Long customerId  = (Long) properties.get("CUSTOMER_ID");
        List<Long> templateIdList = EnrollmentTemplateHandler.getSingleEnrollmentTemplateIdForTemplateType(60,customerId);

        // An empty list means the customer has no type-60 template yet; the lookup is repeated
        // after creation so get(0) below has an id.
        if (templateIdList.isEmpty()){
            // Fall back to the first default administrator when no user is given
            Long userId = (Long) properties.get("USER_ID");
            userId = userId != null ? userId : (Long)((Hashtable) (DMUserHandler.getDefaultAdministratorRoleUserList().get(0))).get("USER_ID");
            super.addEnrollmentTemplate(userId,customerId);
            templateIdList = EnrollmentTemplateHandler.getSingleEnrollmentTemplateIdForTemplateType(60,customerId);
        }

        // Only the first template id is used, even when the lookup returns several.
        EnrollmentTemplateHandler.addOrUpdateEnrollmentRequestToTemplate(Arrays.asList(erid),
                templateIdList.get(0));
    }

    @Override
    public Long getEnrollmentMailAlertType(Integer flag){
        // Flag 0 selects the mail template without OTP and 1 the one with OTP; null or any other
        // value returns -1.
        if (flag != null) {
            if (flag.equals(0)){
                return MDMAlertConstants.RAP_AGENT_ENROLLMENT_MAIL_TEMPLATE_WITHOUT_OTP;
            } else if (flag.equals(1)) {
                return MDMAlertConstants.RAP_AGENT_ENROLLMENT_MAIL_TEMPLATE_WITH_OTP;
            }
        }
        return -1L;
    }

    @Override
    public String getPlayStoreUrl(){
        return PLAY_STORE_URL;
    }


    @Override
    public EnrollmentRequestModel.CreateEnrollmentRequestModel validateAndSetDefaultEnrollmentRequestDetails(EnrollmentRequestModel.CreateEnrollmentRequestModel createERModel){
        // Overwrites any owner and platform values the caller set, using 2 for both.
        createERModel.setOwnedBy(2);
        createERModel.setPlatformType(2);
        return createERModel;
    }

    public static Boolean isRAPAgent(Long resourceId){
        try {
            // Reads AGENT_TYPE from the ManagedDevice row keyed by RESOURCE_ID; any exception is
            // logged at INFO and the method returns false.
            return Objects.equals(DBUtil.getValueFromDB("ManagedDevice", "RESOURCE_ID", resourceId, "AGENT_TYPE"), AGENT_TYPE);
        }
        catch (Exception exception) {
            logger.log(Level.INFO, "Exception in isRAPAgent", exception);
        }
        return Boolean.FALSE;
    }



}
