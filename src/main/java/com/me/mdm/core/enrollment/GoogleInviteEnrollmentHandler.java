/*
 * Handles invite-based enrollment for template type 24. When the base class adds a template, it
 * records the customer's last-enrolled time. When a request is mapped, it links the request to the
 * customer's single type-24 template, then inserts or updates the request's token attributes from
 * the enrollmentTokenDetails JSON. It also returns a fixed mail alert type and Play Store URL.
 */
package com.me.mdm.core.enrollment;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.mdm.util.MDMUtil;
import com.me.mdm.server.alerts.MDMAlertConstants;
import com.me.mdm.server.enrollment.nonadmin.BaseEnrollmentHandler;
import com.me.mdm.server.enrollment.nonadmin.InviteEnrollmentImpl;
import com.me.mdm.server.util.MDMCustomerParamsHandler;

import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;

import org.json.JSONObject;

public class GoogleInviteEnrollmentHandler extends BaseEnrollmentHandler implements InviteEnrollmentImpl {

    public GoogleInviteEnrollmentHandler() {
        // Template type 24 is passed to the base class; the same literal is used for the template
        // lookup below, so the two must stay in step.
        super(24);
    }

    public static String PLAY_STORE_URL = "https://play.google.com/store/apps/details?id=com.google.android.apps.work.clouddpc";


    @Override
    public Boolean addEnrollmentTemplate(Long userId, Long customerID) throws Exception {

		if(super.addEnrollmentTemplate(userId,customerID)){

			MDMCustomerParamsHandler customerHandler = new MDMCustomerParamsHandler();
			// Stored as an epoch-milliseconds string, and only when the base template add reports
			// success.
			customerHandler.addOrUpdateParameter("LAST_ENROLLED_TIME", String.valueOf(System.currentTimeMillis()), customerID);

			return true;
		}

		return false;

    }

    @Override
    public void addOrUpdateEnrollmentRequestToTemplateMapping(Properties enrollmentProperties) throws Exception {
        Long erid = (Long) enrollmentProperties.get("ENROLLMENT_REQUEST_ID");
        Long customerID = (Long) enrollmentProperties.get("CUSTOMER_ID");
        List templateIdList = EnrollmentTemplateHandler.getSingleEnrollmentTemplateIdForTemplateType(24, customerID);
        // Precondition: the customer must already have a type-24 template, since an empty list
        // makes get(0) throw before any mapping is saved.
        Long templateId = (Long) templateIdList.get(0);
        EnrollmentTemplateHandler.addOrUpdateEnrollmentRequestToTemplate(Arrays.asList(erid), templateId);

        // The properties must carry a JSONObject under this key, as a missing one fails here
        // outside the try; missing fields fall back to the opt defaults of empty string, 0 and
        // false.
        JSONObject enrollToken =  (JSONObject) enrollmentProperties.get("enrollmentTokenDetails");
        String policyName = enrollToken.optString("POLICY_NAME");
		Long tokenDuration = enrollToken.optLong("VALIDITY");
        boolean oneTime = enrollToken.optBoolean("ONE_TIME_ONLY");

        try {
            Criteria devCri = new Criteria(Column.getColumn("EnrollmentTokenAttributes", "ENROLLMENT_REQUEST_ID"), erid, QueryConstants.EQUAL);
            DataObject dataObject = MDMUtil.getPersistence().get("DeviceEnrollmentRequest", devCri);
            if(dataObject.isEmpty()){ //No token attributes stored for this request yet
                Row enrollRequestRow = new Row("EnrollmentTokenAttributes");
                enrollRequestRow.set("ENROLLMENT_REQUEST_ID", erid);
				enrollRequestRow.set("POLICY_NAME", policyName);
				enrollRequestRow.set("VALIDITY", tokenDuration);
				enrollRequestRow.set("ONE_TIME_ONLY", oneTime);
				dataObject.addRow(enrollRequestRow);
            }
            else{
                Row enrollRequestRow = dataObject.getRow("EnrollmentTokenAttributes");
                enrollRequestRow.set("POLICY_NAME", policyName);
				enrollRequestRow.set("VALIDITY", tokenDuration);
				enrollRequestRow.set("ONE_TIME_ONLY", oneTime);
                dataObject.updateRow(enrollRequestRow);
            }
            // One update call persists whichever row was added or changed above.
            MDMUtil.getPersistence().update(dataObject);
        } catch (Exception e) {
            // Persistence failures are logged and swallowed, so the template mapping already made
            // stays and the caller sees no error.
            logger.log(Level.SEVERE, "Exception occurred while adding enrollment token attributes"+e);
        }
    }



    @Override
    public Long getEnrollmentMailAlertType(Integer workFlowType) {
        // The same alert type is returned for every workFlowType.
        return MDMAlertConstants.ANDROID_ADP_ENROLLMENT_MAIL_TEMPLATE;
    }

    @Override
    public String getPlayStoreUrl() {
        return PLAY_STORE_URL;
    }
}
