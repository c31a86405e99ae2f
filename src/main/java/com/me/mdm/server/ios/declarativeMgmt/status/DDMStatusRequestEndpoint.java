package com.me.mdm.server.ios.declarativeMgmt.status;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.sym.server.mdm.util.MDMUtil;
import com.me.devicemanagement.framework.server.queue.DCQueueData;
import com.me.mdm.server.ios.declarativeMgmt.DDMEndpointResponseGenerator;
import com.me.mdm.server.ios.declarativeMgmt.response.AppleDeclarativeManagementResponseProcessor;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * The status endpoint of declarative device management: the device posts its status report (Data,
 * the Base64 of a JSON report whose StatusItems hold the status items it is subscribed to). Each
 * kind of item the report carries is handed to its processor as a message of its type, as the
 * declarative management queue hands them: management.client-capabilities
 * (DeclarativeManagementClientCapabilities) and management.declarations
 * (DeclarativeManagementDeviceDeclarationsStatusInfo) with the management items as message;
 * device, passcode, diskmanagement and mdm (DeclarativeManagementDeviceInfo, ...PasscodeInfo,
 * ...DeviceFilevaultInfo, ...MDMAppInfo) with all the status items as message. The endpoint answers
 * no body.
 */
public class DDMStatusRequestEndpoint implements DDMEndpointResponseGenerator {

    private static final Logger LOGGER = Logger.getLogger("MDMDeclarativeMgmtLogger");

    @Override
    public String getDDMResponseData(String endpoint, String strUDID, Long resourceId, HashMap hashPlist) throws Exception {
        Object data = hashPlist.get("Data");
        if (data == null) {
            LOGGER.log(Level.INFO, "DDM status report without data from {0}", strUDID);
            return null;
        }
        JSONObject report = new JSONObject(new String(Base64.getMimeDecoder().decode(String.valueOf(data)), StandardCharsets.UTF_8));
        JSONObject statusItems = report.optJSONObject("StatusItems");
        if (statusItems == null) {
            return null;
        }
        Long customerId = getCustomerId(resourceId);
        JSONObject management = statusItems.optJSONObject("management");
        if (management != null && management.has("client-capabilities")) {
            dispatch("DeclarativeManagementClientCapabilities", strUDID, customerId, management);
        }
        if (management != null && management.has("declarations")) {
            dispatch("DeclarativeManagementDeviceDeclarationsStatusInfo", strUDID, customerId, management);
        }
        if (statusItems.has("device")) {
            dispatch("DeclarativeManagementDeviceInfo", strUDID, customerId, statusItems);
        }
        if (statusItems.has("passcode")) {
            dispatch("DeclarativeManagementPasscodeInfo", strUDID, customerId, statusItems);
        }
        if (statusItems.has("diskmanagement")) {
            dispatch("DeclarativeManagementDeviceFilevaultInfo", strUDID, customerId, statusItems);
        }
        if (statusItems.has("mdm")) {
            dispatch("DeclarativeManagementMDMAppInfo", strUDID, customerId, statusItems);
        }
        return null;
    }

    private static Long getCustomerId(Long resourceId) throws Exception {
        DataObject dataObject = MDMUtil.getPersistence().get("Resource", new Criteria(Column.getColumn("Resource", "RESOURCE_ID"), resourceId, QueryConstants.EQUAL));
        return dataObject.isEmpty() ? null : Long.valueOf(String.valueOf(dataObject.getFirstValue("Resource", "CUSTOMER_ID")));
    }

    private static void dispatch(String messageType, String udid, Long customerId, JSONObject message) {
        JSONObject deviceData = new JSONObject();
        deviceData.put("UDID", udid);
        deviceData.put("message", message);
        DCQueueData queueData = new DCQueueData();
        queueData.queueData = new JSONObject().put("DeviceData", deviceData.toString()).toString();
        queueData.queueExtnTableData = new HashMap<String, Object>();
        queueData.queueExtnTableData.put("CUSTOMER_ID", customerId);
        queueData.postTime = System.currentTimeMillis();
        AppleDeclarativeManagementResponseProcessor.getInstance().processDeclarativeManagementQueue(messageType, queueData);
    }
}
