/*
 * Serves the bulk-assign CSV import endpoints for enrollment templates by validating the request's
 * template_type, deriving the operation label for that template and then delegating to the generic
 * CSV handler. Each verb sets className and operation before calling the base class, because the
 * base class picks its status handler and status record from operation. A missing or unsupported
 * template type is rejected with COM0005 before any import state is read or changed.
 */
package com.me.mdm.api.core.csv;

import com.adventnet.sym.server.mdm.enroll.MDMEnrollmentUtil;
import com.adventnet.sym.server.mdm.util.MDMStringUtils;
import com.me.mdm.api.APIRequest;
import com.me.mdm.api.APIUtil;
import com.me.mdm.api.error.APIHTTPException;
import com.me.mdm.server.enrollment.admin.BaseAdminEnrollmentHandler;

import org.json.JSONObject;

/**
 * APIRequestHandler to perform Bulk Assign operation
 */
public class BulkAssignCSVAPIRequestHandler extends GenericCSVAPIRequestHandler {

    /**
     * Besides setting operation, this stores templateType in the field so that
     * processCSVGetRequest can append it to the error report link.
     */
    @Override
    public Object doGet(APIRequest apiRequest) throws APIHTTPException {
        className = BulkAssignCSVAPIRequestHandler.class.getSimpleName();
        templateType = checkBulkAssignCSVAPIRolesAndReturnSupportedType(apiRequest);
        operation = BaseAdminEnrollmentHandler.getInstance(templateType).getOperationLabelForTemplate();
        // For a finished assign-user import, the link becomes
        // "/assignUserErrorDetails.csv?fileName=ErrorReport&enrollmentTemplate=N", where N is the
        // template type.
        errorReport = "/assignUserErrorDetails.csv";
        // BulkDEP uses its own error report and goes through the base doGet, which reads the
        // customer ID itself.
        if (operation.equals("BulkDEP")) {
            errorReport = "/bulkDEPErrorDetails.csv";
            return super.doGet(apiRequest);
        }
        // The customer ID must be set here, since processCSVGetRequest is called directly and
        // skips the base doGet.
        this.customerID = APIUtil.getCustomerID(apiRequest.toJSONObject());
        return processCSVGetRequest();
    }

    @Override
    public Object doPost(APIRequest apiRequest) throws APIHTTPException {
        className = BulkAssignCSVAPIRequestHandler.class.getSimpleName();
        Integer templateType = checkBulkAssignCSVAPIRolesAndReturnSupportedType(apiRequest);
        operation = BaseAdminEnrollmentHandler.getInstance(templateType).getOperationLabelForTemplate();
        // The template type travels in inputJSON to the base class, which hands that map to the
        // CSV processing call.
        inputJSON.put("EnrollmentTemplate", templateType);
        return super.doPost(apiRequest);
    }

    @Override
    public Object doDelete(APIRequest apiRequest) throws APIHTTPException {
        className = BulkAssignCSVAPIRequestHandler.class.getSimpleName();
        Integer templateType = checkBulkAssignCSVAPIRolesAndReturnSupportedType(apiRequest);
        this.customerID = APIUtil.getCustomerID(apiRequest.toJSONObject());
        // Assign-user import details are cleared for the customer before the base class clears the
        // import status for the operation.
        MDMEnrollmentUtil.clearAssignUserImportInfoDetails(customerID);

        operation = BaseAdminEnrollmentHandler.getInstance(templateType).getOperationLabelForTemplate();
        return super.doDelete(apiRequest);
    }

    /**
     * Extends the base status result by adding the template type to the error report link once the
     * import is completed.
     */
    @Override
    protected Object processCSVGetRequest() throws APIHTTPException {
        try {
            JSONObject result = ((JSONObject) super.processCSVGetRequest());
            // The base class also reports FAILED imports under the COMPLETED ordinal, so both
            // cases get the error report link.
            if (result.getInt("status_id") == MDMCSVConstants.CSVStatus.COMPLETED.getOrdinal()) {
                if (templateType != -1) {
                    errorReport = errorReport.concat("&enrollmentTemplate=");
                    errorReport = errorReport.concat(String.valueOf(templateType));
                }
                result.put("error_csv", errorReport);
            }
            return getSuccessResponseForGetAPI(result);
        } catch (Exception e) {
            handleCSVAPIsException(e, "GET", className);
        }
        return null;
    }

    /**
     * Reads template_type from the request filter and converts it to an Integer, then rejects
     * missing or unsupported types.
     */
    private Integer checkBulkAssignCSVAPIRolesAndReturnSupportedType(APIRequest apiRequest) throws APIHTTPException {
        Integer templateType = MDMStringUtils.convertToInteger(APIUtil.getStringFilter(apiRequest.toJSONObject(), "template_type"));
        checkIfTemplateTypeIsSupportedForBulkAssignOperation(templateType);
        return templateType;
    }

    private void checkIfTemplateTypeIsSupportedForBulkAssignOperation(Integer templateType) throws APIHTTPException {
        // A value that could not be converted arrives as null and gets the same COM0005 error as
        // an unsupported type.
        if (templateType == null || !MDMEnrollmentUtil.isBulkAssignCSVOperationSupportedForTemplateType(templateType))
            throw new APIHTTPException("COM0005", new Object[]{"template_type"});
    }
}
