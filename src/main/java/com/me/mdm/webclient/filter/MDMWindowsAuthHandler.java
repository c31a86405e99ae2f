/*
 * For sixty days after a time stored in SystemParams, each Windows SyncML request is checked for
 * its device. If the device is managed by the header's user but has no enrollment request link,
 * the handler rebuilds the missing DeviceEnrollmentRequest, EnrollmentRequestToDevice, optional
 * EnrollmentTemplateToRequest and DeviceToken rows from the SyncML header and the encapiKey
 * parameter. It writes them in one persistence update. Whether the restore succeeds, fails or is
 * skipped, the request then goes to the parent authentication.
 */
package com.me.mdm.webclient.filter;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.mdm.util.JSONUtil;
import com.adventnet.sym.server.mdm.util.MDMUtil;
import com.me.devicemanagement.framework.server.logger.seconelinelogger.SecurityOneLineLogger;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.mdm.agent.handlers.DeviceRequest;
import com.me.mdm.core.windows.SyncMLMessageParser;
import com.me.mdm.framework.syncml.core.SyncMLMessage;
import com.me.mdm.framework.syncml.xml.XML2SyncMLMessageConverter;
import com.me.mdm.server.enrollment.EnrollmentSettingsHandler;

import java.io.IOException;
import java.util.logging.Level;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class MDMWindowsAuthHandler extends SyncMlAuthenticationHandler {

    /**
     * Counts managed devices whose left join to EnrollmentRequestToDevice finds no row, so the
     * request ID comes back null. Returns true when at least one such device exists in any
     * customer.
     */
    public static boolean isCustomerAffectedByJunkEntryDeletion() throws Exception{
        SelectQuery sq = new SelectQueryImpl(Table.getTable("ManagedDevice"));
        sq.addJoin(new Join("ManagedDevice", "EnrollmentRequestToDevice", new String[]{"RESOURCE_ID"}, new String[]{"MANAGED_DEVICE_ID"}, Join.LEFT_JOIN));
        Criteria enrollmentRequestCriteria = new Criteria(Column.getColumn("EnrollmentRequestToDevice","ENROLLMENT_REQUEST_ID"), null, QueryConstants.EQUAL);
        sq.setCriteria(enrollmentRequestCriteria);
        Integer count = DBUtil.getRecordActualCount(sq, "ManagedDevice", "RESOURCE_ID");
        if(count > 0){
            return true;
        }
        return false;
    }

    /**
     * Selects the ManagedDevice row for this UDID that is mapped to this managed user and has no
     * enrollment request link. The inner join means a device with no user mapping never matches.
     * The result is empty when the device is already linked or unknown; otherwise it is reused as
     * the container for the restored rows.
     */
    private DataObject getEnrollmentRequestToDeviceDO(String udid,String managedUserID) throws DataAccessException {
        SelectQuery sq = new SelectQueryImpl(Table.getTable("ManagedDevice"));
        sq.addSelectColumn(Column.getColumn("ManagedDevice", "RESOURCE_ID"));
        sq.addJoin(new Join("ManagedDevice", "ManagedUserToDevice", new String[]{"RESOURCE_ID"}, new String[]{"MANAGED_DEVICE_ID"}, Join.INNER_JOIN));
        sq.addJoin(new Join("ManagedDevice", "EnrollmentRequestToDevice", new String[]{"RESOURCE_ID"}, new String[]{"MANAGED_DEVICE_ID"}, Join.LEFT_JOIN));
        Criteria requestIDCriteria = new Criteria(Column.getColumn("EnrollmentRequestToDevice","ENROLLMENT_REQUEST_ID"), null, QueryConstants.EQUAL);
        Criteria managedUserIDCriteria = new Criteria(Column.getColumn("ManagedUserToDevice", "MANAGED_USER_ID"), managedUserID, QueryConstants.EQUAL);
        Criteria udidCriteria = new Criteria(Column.getColumn("ManagedDevice", "UDID"), udid, QueryConstants.EQUAL);
        sq.setCriteria(requestIDCriteria.and(udidCriteria.and(managedUserIDCriteria)));
        return MDMUtil.getPersistence().get(sq);
    }

    /**
     * Returns the TEMPLATE_ID of the first type-33 enrollment template for the customer, or null
     * when the customer has none, in which case no template link is written.
     */
    private Long getWindowsModernMgmtTemplateIDForCustomerID(Long customerID) throws DataAccessException {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("EnrollmentTemplate"));
        selectQuery.addSelectColumn(Column.getColumn("EnrollmentTemplate", "TEMPLATE_ID"));
        selectQuery.setCriteria(new Criteria(Column.getColumn("EnrollmentTemplate", "TEMPLATE_TYPE"), 33, QueryConstants.EQUAL).and(new Criteria(Column.getColumn("EnrollmentTemplate", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL)));
        DataObject enrollmentTemplateDO = MDMUtil.getPersistenceLite().get(selectQuery);
        if (!enrollmentTemplateDO.isEmpty()) {
            return (Long) enrollmentTemplateDO.getFirstValue("EnrollmentTemplate", "TEMPLATE_ID");
        }
        return null;
    }

    /**
     * The restore is best effort: every exception inside the try is caught and logged, so a
     * failure never blocks authentication.
     */
    @Override
    public boolean authentication(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        JSONObject logData = new JSONObject();
        try {
            // Within 60 days of the auth handler's introduction, restore missing enrollment request entries for the device
            Object ppmInstalledTime = DBUtil.getValueFromDB("SystemParams", "PARAM_NAME", "auth_handler_introduced_time", "PARAM_VALUE");
            // The window is 1000*60*60*24*60 = 5,184,000,000 ms, larger than the int range, so the
            // long literal 1000l keeps the product from overflowing. For example, a stored value
            // of 1,000,000,000,000 keeps the check active until 1,005,184,000,000.
            if (ppmInstalledTime != null && (SyMUtil.getCurrentTimeInMillis() < (Long.valueOf(ppmInstalledTime.toString()) + 1000l * 60 * 60 * 24 * 60))) {
                XML2SyncMLMessageConverter converter = new XML2SyncMLMessageConverter();
                SyncMLMessageParser parser = new SyncMLMessageParser();
                // The request body is parsed as SyncML, and the identifiers come from its header.
                // Absent header fields come back as null, and a null customer or request ID makes
                // the later Long.valueOf throw, which is caught as a failure.
                DeviceRequest windowsDeviceRequest = AuthenticationHandlerUtil.prepareDeviceRequest(request,enrollmentLog);
                String syncMLRequestData = windowsDeviceRequest.deviceRequestData.toString();
                SyncMLMessage requestSyncML = converter.transform(syncMLRequestData);
                JSONObject syncMLHeader = parser.parseSyncMLMessageHeader(requestSyncML);
                String udid = JSONUtil.getString(syncMLHeader, "UDID", null);
                String enrollmentRequestID = JSONUtil.getString(syncMLHeader, "ENROLLMENT_REQUEST_ID", null);
                String customerID = JSONUtil.getString(syncMLHeader, "CUSTOMER_ID", null);
                String managedUserID = JSONUtil.getString(syncMLHeader, "MANAGED_USER_ID", null);
                String encAPIKey = request.getParameter("encapiKey");
                DataObject dataObject = getEnrollmentRequestToDeviceDO(udid, managedUserID);
                // An empty result means nothing needs restoring, so the handler writes no rows and
                // no security log.
                if (!dataObject.isEmpty()) {
                    // Putting UDID here is what later lets the finally block emit the security
                    // log.
                    logData.put("Remarks", "Adding entries for the device");
                    logData.put("UDID", udid);
                    logData.put("ENROLLMENT_REQUEST_ID", enrollmentRequestID);
                    logData.put("Status", "Initiated");
                    Long templateID = getWindowsModernMgmtTemplateIDForCustomerID(Long.valueOf(customerID));
                    // The device ID is read again by UDID alone rather than from the fetched
                    // DataObject.
                    Long managedDeviceId = Long.valueOf(DBUtil.getValueFromDB("ManagedDevice", "UDID", udid, "RESOURCE_ID").toString());

                    Row enrollRequestRow = new Row("DeviceEnrollmentRequest");
                    enrollRequestRow.set("ENROLLMENT_REQUEST_ID", Long.valueOf(enrollmentRequestID));
                    enrollRequestRow.set("MANAGED_USER_ID", managedUserID);
                    enrollRequestRow.set("OWNED_BY", 1);
                    enrollRequestRow.set("PLATFORM_TYPE", 3);
                    enrollRequestRow.set("REQUESTED_TIME", System.currentTimeMillis());
                    enrollRequestRow.set("ENROLLMENT_TYPE", 4);
                    enrollRequestRow.set("REQUEST_STATUS", 3);
                    // Any non-zero invitation auth mode is stored as 1, so a setting of 2 is saved
                    // as 1.
                    int authMode = EnrollmentSettingsHandler.getInstance().getInvitationEnrollmentSettings(Long.parseLong(customerID)).getInt("AUTH_MODE");
                    if(authMode == 0)
                    {
                        enrollRequestRow.set("AUTH_MODE", 0);
                    }
                    else
                    {
                        enrollRequestRow.set("AUTH_MODE", 1);
                    }
                    enrollRequestRow.set("REMARKS", "dc.mdm.db.agent.enroll.agent_enroll_finished");
                    enrollRequestRow.set("IS_SELF_ENROLLMENT", false);
                    enrollRequestRow.set("DB_UPDATED_TIME", System.currentTimeMillis());
                    // New rows go into the same DataObject that holds the fetched ManagedDevice
                    // row, so the single update below persists all of them together.
                    dataObject.addRow(enrollRequestRow);

                    Row enrollRequestToDevice = new Row("EnrollmentRequestToDevice");
                    enrollRequestToDevice.set("ENROLLMENT_REQUEST_ID", Long.valueOf(enrollmentRequestID));
                    enrollRequestToDevice.set("MANAGED_DEVICE_ID", managedDeviceId);
                    enrollRequestToDevice.set("DB_UPDATED_TIME", System.currentTimeMillis());
                    dataObject.addRow(enrollRequestToDevice);
                    
                    // The template link is added only when the customer has a type-33 template.
                    if (templateID != null) {
                        Row enrollmentTemplateToRequestRow = new Row("EnrollmentTemplateToRequest");
                        enrollmentTemplateToRequestRow.set("ENROLLMENT_REQUEST_ID", Long.valueOf(enrollmentRequestID));
                        enrollmentTemplateToRequestRow.set("TEMPLATE_ID", templateID);
                        dataObject.addRow(enrollmentTemplateToRequestRow);
                    }
                    Row deviceTokenRow = new Row("DeviceToken");
                    // The request ID is stored as the header string here, unlike the Long
                    // conversions above. The token is the raw encapiKey parameter, which is null
                    // when the request omits it.
                    deviceTokenRow.set("ENROLLMENT_REQUEST_ID", enrollmentRequestID);
                    deviceTokenRow.set("TOKEN_ENCRYPTED", encAPIKey);
                    dataObject.addRow(deviceTokenRow);

                    // If this update throws, the catch replaces the Initiated status with Failure.
                    MDMUtil.getPersistence().update(dataObject);
                    logData.put("Status", "Success");
                }
            }
        } catch (Exception ex) {
            // When the exception occurs before UDID was added, such as in header parsing, the
            // status is recorded but never logged.
            logData.put("Status", "Failure");
            enrollmentLog.log(Level.WARNING, "Unable to restore enrollment request entries for the device", ex);
        }finally{
            // The one-line security log is written only for requests that reached the restore
            // branch, with a final status of Initiated, Success or Failure.
            if(logData.has("UDID")){
                SecurityOneLineLogger.log("MDM","DEVICE_ENROLLED",logData.toString(),Level.INFO);
            }
        }
        // Runs on every path, so normal SyncML authentication always decides the response.
        return super.authentication(request, response);
    }
}
