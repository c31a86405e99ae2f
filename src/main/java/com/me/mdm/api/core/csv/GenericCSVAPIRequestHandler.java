/*
 * Runs the lifecycle of a CSV import kept per customer and operation label: reading its progress,
 * starting it from an uploaded file, and clearing it. Subclasses must set operation, and may set
 * errorReport or add entries to inputJSON, before calling doGet, doPost or doDelete. All three
 * read operation to choose a status handler, so a null operation ends in a NullPointerException
 * that is reported as COM0004. Every failure passes through handleCSVAPIsException, which maps it
 * to an API error and always throws.
 */
package com.me.mdm.api.core.csv;

import com.adventnet.i18n.I18N;
import com.adventnet.sym.server.mdm.config.WebContentFilterStatusHandler;
import com.adventnet.sym.server.mdm.util.JSONUtil;
import com.me.devicemanagement.framework.server.csv.CSVImportStatusHandler;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.dmj.core.error.DmjAPIException;
import com.me.dmj.core.error.DmjApiError;
import com.me.mdm.api.APIRequest;
import com.me.mdm.api.APIUtil;
import com.me.mdm.api.ApiRequestHandler;
import com.me.mdm.api.error.APIHTTPException;
import com.me.mdm.files.FileFacade;
import com.me.mdm.files.security.SecureFile;
import com.me.mdm.files.security.SecureFileValidationRule;
import com.me.mdm.files.security.SingleDirectoryValidationRule;
import com.me.mdm.files.upload.FileUploadManager;
import com.me.mdm.server.enrollment.MDMEnrollmentRequestHandler;
import com.me.mdm.server.enrollment.adminenroll.UserAssignmentStatusHandler;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * APIRequestHandler to perform different CSV Import operations for Bulk Update,Bulk Enrollment,Bulk Deprovision,Bulk Assign User operations
 */
public class GenericCSVAPIRequestHandler extends ApiRequestHandler {
    private static final Logger LOGGER = Logger.getLogger("MDMLogger");
    private static final String SERVER_HOME = ApiFactoryProvider.getUtilAccessAPI().getServerHome();
    private static final String API_TEMP_DOWNLOADS = "api_temp_downloads";
    /**
     * Uploaded CSV files are accepted only from this folder under the server home.
     */
    private static final String MDM_API_TEMP_FOLDER = SERVER_HOME + File.separator + API_TEMP_DOWNLOADS;
    /**
     * Replaced by setCsvImportStatusHandler for web content filter and assign-user operations.
     * Once replaced on this object, it stays replaced for later calls.
     */
    private CSVImportStatusHandler csvImportStatusHandler = CSVImportStatusHandler.getInstance();
    protected Long customerID;
    protected JSONObject body;
    protected String errorReport;
    protected String operation;
    protected String className = GenericCSVAPIRequestHandler.class.getSimpleName();
    protected Integer templateType;
    /**
     * Extra parameters handed to processCSVFile along with the file content; doPost always adds
     * the login ID.
     */
    protected org.json.simple.JSONObject inputJSON = new org.json.simple.JSONObject();

    /**
     * handles get CSV import status request
     *
     * @param apiRequest APIRequest
     * @return API response
     * @throws APIHTTPException
     */
    @Override
    public Object doGet(APIRequest apiRequest) throws APIHTTPException {
        try {
            JSONObject request = apiRequest.toJSONObject();
            this.customerID = APIUtil.getCustomerID(request);
            return getSuccessResponseForGetAPI((JSONObject) processCSVGetRequest());
        } catch (Exception e) {
            handleCSVAPIsException(e, "GET", className);
        }
        return null;
    }

    /**
     * handles post CSV import request
     *
     * @param apiRequest APIRequest
     * @return API response
     * @throws APIHTTPException
     */
    @Override
    public Object doPost(APIRequest apiRequest) throws APIHTTPException {
        try {
            // For WebContentFilter, the customer ID and body are not read from the request here,
            // so they must already be set before this runs.
            if (!operation.equals("WebContentFilter")) {
                JSONObject request = apiRequest.toJSONObject();
                customerID = APIUtil.getCustomerID(request);
                body = request.getJSONObject("msg_body");
                if (!body.has("csv_file")) {
                    throw new APIHTTPException("COM0005", new Object[]{"csv_file"});
                }
            }
            inputJSON.put("loginID", String.valueOf(ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID()));
            processCSVPostRequest();
            // A 202 status is returned because processing is only started here; progress is read
            // later through doGet.
            return JSONUtil.toJSON("status", 202);
        } catch (Exception e) {
            handleCSVAPIsException(e, "POST", className);
        }
        return null;
    }

    /**
     * handles delete CSV import request
     *
     * @param apiRequest APIRequest
     * @return API response
     * @throws APIHTTPException
     */
    @Override
    public Object doDelete(APIRequest apiRequest) throws APIHTTPException {
        try {
            JSONObject request = apiRequest.toJSONObject();
            this.customerID = APIUtil.getCustomerID(request);
            return processCSVDeleteRequest();
        } catch (Exception e) {
            handleCSVAPIsException(e, "DELETE", className);
        }
        return null;
    }

    /**
     * @return Import status Object
     * @throws Exception
     */
    protected Object processCSVGetRequest() throws Exception {
        // Maps the handler's STATUS string to a CSVStatus constant. A string that is not a
        // constant name makes valueOf throw, which is reported as COM0004. A status outside the
        // four cases below leaves the result empty.
        setCsvImportStatusHandler();
        org.json.simple.JSONObject props = csvImportStatusHandler.getImportStatus(customerID, operation);
        JSONObject temp = new JSONObject(props.toJSONString());
        JSONObject result = new JSONObject();
        String status = String.valueOf(temp.get("STATUS"));
        switch (MDMCSVConstants.CSVStatus.valueOf(status)) {
            case NO_HISTORY:
                result.put("status_id", MDMCSVConstants.CSVStatus.NO_HISTORY.getOrdinal());
                break;
            case IN_PROGRESS:
                JSONObject tempDetails = temp.getJSONObject("DETAILS");
                result.put("status_id", MDMCSVConstants.CSVStatus.IN_PROGRESS.getOrdinal());
                result.put("completed", tempDetails.get("COMPLETED"));
                result.put("total", tempDetails.get("TOTAL"));
                break;
            // FAILED falls through to COMPLETED and gets the same ordinal. For example, DETAILS
            // with SUCCESS 8 and FAILURE 2 gives success 8 and failure 2 under the COMPLETED
            // status_id.
            case FAILED:
            case COMPLETED:
                tempDetails = temp.getJSONObject("DETAILS");
                result.put("status_id", MDMCSVConstants.CSVStatus.COMPLETED.getOrdinal());
                Object successCount = tempDetails.get("SUCCESS");
                Object failureCount = tempDetails.get("FAILURE");
                result.put("success", successCount);
                result.put("failure", failureCount);
                LOGGER.log(Level.INFO, "{0} operation {1} with success:{2}, failure:{3}", new Object[]{operation, status, successCount, failureCount});
                // The query suffix is appended to the field itself, not to a copy, and subclasses
                // may append more to it afterwards.
                if (errorReport != null) {
                    errorReport = errorReport.concat("?fileName=ErrorReport");
                    result.put("error_csv", errorReport);
                }
        }
        return result;
    }

    private void processCSVPostRequest() throws Exception {
        setCsvImportStatusHandler();
        // The csv_file value is an uploaded file ID; a value that is not numeric throws
        // NumberFormatException and is reported as COM0004.
        Long csvFileID = Long.valueOf(String.valueOf(body.optString("csv_file")));
        String csvFile = String.valueOf(FileUploadManager.getFilePath(JSONUtil.toJSON("file_id", csvFileID)).get("file_path"));
        File file = new File(csvFile);
        File expectedFilePath = new File(MDM_API_TEMP_FOLDER);
        // Comparing canonical paths resolves ".." segments and links, so only files really inside
        // the temp folder and ending in ".csv" get past this point; all others get FIL0002.
        if (file.getCanonicalPath().startsWith(expectedFilePath.getCanonicalPath()) && file.toString().endsWith(".csv")) {
            // Reads the file and writes its content back through SecureFile under the
            // single-directory rule for the API temp folder, before the content is checked or
            // imported.
            new FileFacade().writeFile(new SecureFile(csvFile, SecureFileValidationRule.getSingleDirectoryValidationRule(SingleDirectoryValidationRule.API_TEMP_DOWNLOADS_V1)), ApiFactoryProvider.getFileAccessAPI().readFileContentAsArray(csvFile));
            boolean bomPresent = MDMEnrollmentRequestHandler.isBOMPresent(ApiFactoryProvider.getFileAccessAPI().readFile(csvFile));
            boolean isUTFEncoding = MDMEnrollmentRequestHandler.isUTFencoding(ApiFactoryProvider.getFileAccessAPI().readFile(csvFile));
            // Only UTF-encoded content without a byte order mark is imported; anything else is
            // rejected with CSV0001.
            if (isUTFEncoding && !bomPresent) {
                org.json.simple.JSONObject statusProps = csvImportStatusHandler.getImportStatus(customerID, operation);
                // A second upload is refused with CSV0005 while an import for the same customer
                // and operation is still in progress.
                if (statusProps.get("STATUS").equals("IN_PROGRESS")) {
                    throw new APIHTTPException("CSV0005");
                }

                org.json.simple.JSONObject props = csvImportStatusHandler.processCSVFile(ApiFactoryProvider.getFileAccessAPI().readFile(csvFile), inputJSON, customerID, operation);
                // A FAILURE with a CODE becomes a 400 DmjAPIException that uses CAUSE as its i18n
                // key in the current locale; a FAILURE without a CODE becomes CSV0003.
                if (props.containsKey("STATUS") && props.get("STATUS").equals("FAILURE")) {
                    if (props.containsKey("CODE")) {
                        DmjApiError.Builder errorBuilder = DmjApiError.newBuilder();
                        if (props.containsKey("CODE")) {
                            errorBuilder.setErrorCode(String.valueOf(props.get("CODE")));
                        } else {
                            errorBuilder.setErrorCode("CSV0002");
                        }
                        errorBuilder.setErrorCode(String.valueOf(props.get("CODE")));
                        errorBuilder.setErrorI18nKey(String.valueOf(props.get("CAUSE")));
                        errorBuilder.setLocale(I18N.getLocale());
                        errorBuilder.setHttpStatus(400);
                        DmjApiError error = errorBuilder.build();
                        throw new DmjAPIException(error);
                    } else {
                        throw new APIHTTPException("CSV0003");
                    }
                }
            } else {
                throw new APIHTTPException("CSV0001");
            }
        } else {
            throw new APIHTTPException("FIL0002");
        }
    }

    private JSONObject processCSVDeleteRequest() throws Exception {
        setCsvImportStatusHandler();
        // Clears the stored status for this customer and operation, so a later doGet sees whatever
        // the handler reports once the record is gone.
        csvImportStatusHandler.clearImportStatus(customerID, operation);
        return JSONUtil.toJSON("status", 204);
    }

    /**
     * Wraps a result under RESPONSE with status 200; the BulkAssign subclass also uses it to wrap
     * its own results.
     */
    protected static JSONObject getSuccessResponseForGetAPI(JSONObject result) {
        JSONObject response = new JSONObject();
        response.put("RESPONSE", result);
        response.put("status", 200);
        return response;
    }

    /**
     * WebContentFilter is checked first, then labels ending in "_AssignUser"; any other label
     * keeps the current handler.
     */
    private void setCsvImportStatusHandler() {
        if (operation.equals("WebContentFilter")) {
            csvImportStatusHandler = WebContentFilterStatusHandler.getInstance();
        } else if (operation.endsWith("_AssignUser")) {
            csvImportStatusHandler = new UserAssignmentStatusHandler();
        }
    }

    /**
     * This method used for handle Exception 
     * @param e
     * @param method
     * @param operation
     * @throws APIHTTPException
     */    
    protected void handleCSVAPIsException(Exception e, String method, String operation) throws APIHTTPException {
        // Callers pass their className as the operation argument, so the log names the handler
        // class. API exceptions are rethrown unchanged, while JSON and any other exceptions are
        // logged and replaced by COM0004.
        if (e instanceof APIHTTPException) {
            LOGGER.log(Level.SEVERE, e, () -> "APIHTTPException occurred in " + method + " method of " + operation + ":");
            throw (APIHTTPException) e;
        } else if (e instanceof DmjAPIException) {
            LOGGER.log(Level.SEVERE, e, () -> "DmjAPIException occurred in " + method + " method of " + operation + ":");
            throw (DmjAPIException) e;
        } else if (e instanceof JSONException) {
            LOGGER.log(Level.SEVERE, e, () -> "JSONException occurred in " + method + " method of " + operation + ":");
            throw new APIHTTPException("COM0004");
        } else {
            LOGGER.log(Level.SEVERE, e, () -> "Exception occurred in " + method + " method of " + operation + ":");
            throw new APIHTTPException("COM0004");
        }
    }
}
