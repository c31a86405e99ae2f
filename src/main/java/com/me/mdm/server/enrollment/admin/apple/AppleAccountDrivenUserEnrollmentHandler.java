/*
 * Serves admin enrollment for template type 13: it reads a template's status and domain rows into
 * a model returned as JSON, and builds a downloadable discovery document. getEnrollmentDetails
 * depends on getDoForTemplateDomains, which filters by type, customer and template. The download
 * path in getEncodedFileContent first requires APNs and then NAT to be configured, and records a
 * server parameter saying the content was downloaded. It then serializes a discovery model with a
 * single server entry from getDiscoveryURLJson to JSON and Base64-encodes it.
 */
package com.me.mdm.server.enrollment.admin.apple;

import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.sym.server.mdm.enroll.MDMEnrollmentUtil;
import com.adventnet.sym.server.mdm.util.MDMUtil;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.dmj.core.util.PojoUtil;
import com.me.mdm.api.error.APIHTTPException;
import com.me.mdm.core.enrollment.AdminEnrollmentHandler;
import com.me.mdm.core.enrollment.AppleUserEnrollmentDomainsQueryBuilder;
import com.me.mdm.server.enrollment.admin.AdminEnrollmentDownloadInterface;
import com.me.mdm.server.enrollment.admin.BaseAdminEnrollmentHandler;
import com.me.mdm.server.enrollment.api.model.AppleUserEnrollmentTemplateModel;
import com.me.mdm.server.enrollment.api.model.DiscoveryUrlJSONModel;
import com.me.mdm.server.enrollment.api.model.DomainInfoModel;
import com.me.mdm.server.enrollment.api.model.UserEnrollmentURLObjectModel;
import com.me.mdm.server.enrollment.api.model.enrollmenttemplate.EnrollmentTemplateModel;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.codec.binary.Base64;
import org.json.JSONObject;

public class AppleAccountDrivenUserEnrollmentHandler extends BaseAdminEnrollmentHandler implements AdminEnrollmentDownloadInterface {
	
	Logger mdmEnrollmentLogger = Logger.getLogger("MDMEnrollment");
	public AppleAccountDrivenUserEnrollmentHandler() {
		// The same type value 13 is used again as the template type criterion in
		// getDoForTemplateDomains, so the two must stay in step.
		super(13);
	}

	@Override
	protected AdminEnrollmentHandler getHandler() {
		return new com.me.mdm.core.enrollment.AppleAccountDrivenUserEnrollmentHandler();
	}

	@Override
	public String getOperationLabelForTemplate() {
		return null;
	}
	
	public JSONObject getEnrollmentDetails(JSONObject requestJSON) throws Exception {
        try {
            // optLong yields 0 for a missing key, so a request without ids queries for template 0
            // and customer 0 rather than failing here.
            DataObject dataObject = this.getDoForTemplateDomains(requestJSON.optLong("TEMPLATE_ID"), requestJSON.optLong("CUSTOMER_ID"));
            AppleUserEnrollmentTemplateModel templateModel = new AppleUserEnrollmentTemplateModel();
            // Any failure from here on is logged with the customer id and rethrown wrapped. This
            // includes no matching template row, or an empty data object from a failed lookup.
            Row templateRow = dataObject.getFirstRow("EnrollmentTemplate");
            // STATUS goes through its string form so any integral column type converts to Long; a
            // null value becomes "null" and throws.
            templateModel.setTemplateStatus(Long.valueOf(String.valueOf(templateRow.get("STATUS"))));
            templateModel.setDomainDetails(PojoUtil.getModelListFromRows(dataObject.getRows("AppleUserEnrollmentTemplateDomains"), DomainInfoModel.class));
            // Jackson writes the model to a string, which is then reparsed into an org.json object
            // for the caller.
            return new JSONObject(new ObjectMapper().writeValueAsString((Object)templateModel));
        }
        catch (Exception e) {
            this.mdmEnrollmentLogger.log(Level.SEVERE, "Exception Occured in getEnrollmentDetails for AppleUserEnrollment for Customer" + requestJSON.optLong("CUSTOMER_ID"), e);
            throw new Exception("Exception Occured in getEnrollmentDetails for AppleUserEnrollment", e);
        }
    }
	
	public DataObject getDoForTemplateDomains(long templateId, long customerId) {
        DataObject dataObject = (DataObject)new WritableDataObject();
        try {
            // All three criteria are combined, so only domain rows of this template type, customer
            // and template are fetched.
            SelectQuery selectQuery = new AppleUserEnrollmentDomainsQueryBuilder().addTemplateTypeCriteria(13L, 0).addCustomerIdCriteria(customerId, 0).addTemplateIdCriteria(templateId, 0).build();
            dataObject = MDMUtil.getPersistence().get(selectQuery);
        }
        catch (Exception e) {
            this.mdmEnrollmentLogger.log(Level.SEVERE, "Exception Occured While getting Enrollment Template Domains For TemplateId " + templateId + " and CustomerId " + customerId, e);
        }
        return dataObject;
    }

	public DiscoveryUrlJSONModel getDiscoveryURLJson(Long templateId, Long customerId) throws Exception {
		// Either id being null yields null; Jackson then writes the literal text "null" in
		// getEncodedFileContent.
		if(customerId == null || templateId == null) {
			return null;
		}
		DiscoveryUrlJSONModel discoveryUrlJSONModel = new DiscoveryUrlJSONModel();
		UserEnrollmentURLObjectModel urlObject = new UserEnrollmentURLObjectModel();
		urlObject.setBaseUrlUsingTemplateId(templateId, customerId);
		// Every server entry carries the fixed version string "mdm-byod".
		urlObject.setVersion("mdm-byod");
		List<UserEnrollmentURLObjectModel> servers = new ArrayList<UserEnrollmentURLObjectModel>();
		servers.add(urlObject);
		discoveryUrlJSONModel.setServers(servers);
		return discoveryUrlJSONModel;
	}

	@Override
	public String getEncodedFileContent(EnrollmentTemplateModel enrollTemplateModel) throws Exception {
		// Checks run in order, APNs before NAT, so a server missing both reports only the APNs
		// error code.
		if (!MDMEnrollmentUtil.isAPNsConfigured()) {
            mdmEnrollmentLogger.log(Level.WARNING, "APNS not configured Hence Not Allowing to Download the JSON contents for User Enrollment templateId {0}, templateType {1} customerID {2}", new Object[]{enrollTemplateModel.getTemplateId(), enrollTemplateModel.getTemplateType(), enrollTemplateModel.getCustomerId()});
            throw new APIHTTPException("APNS101", new Object[0]);
        }
        if (!MDMEnrollmentUtil.isNATConfigured()) {
            mdmEnrollmentLogger.log(Level.WARNING, "NAT not configured Hence Not Allowing to Download the JSON contents for User Enrollment templateId {0}, templateType {1} customerID {2}", new Object[]{enrollTemplateModel.getTemplateId(), enrollTemplateModel.getTemplateType(), enrollTemplateModel.getCustomerId()});
            throw new APIHTTPException("SCN0003", new Object[0]);
        }
        // The flag is set before the content is built, so it stays recorded even if serialization
        // below throws.
        SyMUtil.updateSyMParameter("Is_Apple_User_Enrollment_JSON_Content_Downloaded", Boolean.TRUE.toString());
        DiscoveryUrlJSONModel discoveryUrlJSONModel = this.getDiscoveryURLJson(enrollTemplateModel.getTemplateId(), enrollTemplateModel.getCustomerId());
        String jsonString = new ObjectMapper().writeValueAsString((Object)discoveryUrlJSONModel);
        // getBytes uses the platform default charset; the Base64 bytes are ASCII, so turning them
        // back into a String is lossless.
        byte[] jsonContentsBytes = Base64.encodeBase64(jsonString.getBytes());
        return new String(jsonContentsBytes);
	}
	
}
