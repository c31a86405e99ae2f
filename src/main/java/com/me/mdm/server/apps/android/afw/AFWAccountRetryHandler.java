/*
 * Retries adding the managed Google Play account on a customer's Android devices, and reads one
 * device's account state. It loads the devices and their AFWAccountStatus rows in one query and
 * decides per device. It then writes the changed rows, and only after that queues the command and
 * the notification for the devices chosen. The queries and the per-device JSON come from
 * AFWAccountStatusHandler.
 */
package com.me.mdm.server.apps.android.afw;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.sym.server.mdm.command.DeviceCommandRepository;
import com.me.mdm.api.APIUtil;
import com.me.mdm.api.error.APIHTTPException;
import com.me.mdm.server.notification.NotificationHandler;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Asks the customer's Android devices again to add their managed Google Play account: the
 * devices get the AddAFWAccount command and their account (AFWAccountStatus) is marked being
 * added, with one more attempt. A request of an admin retries the accounts that failed; one of the
 * server itself (isInternal) also those never asked for. An added account, or one being added, is
 * left alone.
 */
public class AFWAccountRetryHandler {

    private static final Logger LOGGER = Logger.getLogger("MDMBStoreLogger");

    static final String ADD_ACCOUNT_COMMAND = "AddAFWAccount";

    private final AFWAccountStatusHandler statusHandler = new AFWAccountStatusHandler();

    /**
     * A request through this overload counts as not internal, so only failed accounts are retried.
     */
    public JSONObject handleRetryRequest(JSONObject request) throws Exception {
        return handleRetryRequest(request, false);
    }

    /**
     * Retries the accounts of the request's devices (msg_body device_ids; COM0005 without them):
     * {"devices": [the devices retried]}.
     */
    public JSONObject handleRetryRequest(JSONObject request, boolean isInternal) throws Exception {
        Long customerId = APIUtil.getCustomerID(request);
        JSONObject body = request.optJSONObject("msg_body");
        JSONArray deviceIds = body == null ? null : body.optJSONArray("device_ids");
        if (deviceIds == null || deviceIds.length() == 0) {
            throw new APIHTTPException("COM0005", new Object[]{"device_ids"});
        }
        // One query returns the ManagedDevice rows and their AFWAccountStatus rows for the ids, as
        // getAccountQuery selects them; each device's status row is then picked out of that
        // result.
        DataObject dataObject = DataAccess.get(statusHandler.getAccountQuery(customerId, deviceIds.toList().toArray()));
        List<Long> retried = new ArrayList<>();
        DataObject statusDO = new WritableDataObject();
        long now = System.currentTimeMillis();
        Iterator<Row> rows = dataObject.getRows("ManagedDevice");
        while (rows.hasNext()) {
            Long resourceId = (Long) rows.next().get("RESOURCE_ID");
            Row statusRow = dataObject.getRow("AFWAccountStatus", new Criteria(Column.getColumn("AFWAccountStatus", "RESOURCE_ID"), resourceId, QueryConstants.EQUAL));
            // A device without a status row counts as not added.
            int status = statusRow == null ? AFWAccountStatusHandler.ACCOUNT_NOT_ADDED : (Integer) statusRow.get("ACCOUNT_STATUS");
            // Example: a failed account is retried on every request, a not-added one only when
            // isInternal is true, and accounts in progress or already added are skipped.
            boolean retry = status == AFWAccountStatusHandler.ACCOUNT_FAILED || (isInternal && status == AFWAccountStatusHandler.ACCOUNT_NOT_ADDED);
            if (!retry) {
                continue;
            }
            // New rows go into statusDO for DataAccess.add, while existing rows are updated in the
            // loaded DataObject; both are written after the loop.
            boolean isNew = statusRow == null;
            if (statusRow == null) {
                statusRow = new Row("AFWAccountStatus");
                statusRow.set("RESOURCE_ID", resourceId);
                statusRow.set("ATTEMPT_COUNT", 0);
            }
            statusRow.set("ACCOUNT_STATUS", AFWAccountStatusHandler.ACCOUNT_IN_PROGRESS);
            statusRow.set("ERROR_CODE", null);
            statusRow.set("REMARKS", null);
            // A new row starts at 0 and is saved with 1; an existing count of 2 becomes 3.
            statusRow.set("ATTEMPT_COUNT", (statusRow.get("ATTEMPT_COUNT") == null ? 0 : (Integer) statusRow.get("ATTEMPT_COUNT")) + 1);
            statusRow.set("LAST_ATTEMPT_TIME", now);
            if (isNew) {
                statusDO.addRow(statusRow);
            } else {
                dataObject.updateRow(statusRow);
            }
            retried.add(resourceId);
        }
        DataAccess.update(dataObject);
        DataAccess.add(statusDO);
        // One AddAFWAccount command is added and assigned to all retried devices, which are then
        // notified; when none were retried, nothing is queued.
        if (!retried.isEmpty()) {
            DeviceCommandRepository repository = DeviceCommandRepository.getInstance();
            repository.assignCommandToDevices(repository.addCommand(ADD_ACCOUNT_COMMAND), retried);
            NotificationHandler.getInstance().SendNotification(retried);
        }
        LOGGER.log(Level.INFO, "Managed Google Play accounts retried for {0} (internal {1})", new Object[]{retried, isInternal});
        // Only the devices actually retried are listed.
        return new JSONObject().put("devices", new JSONArray(retried));
    }

    /**
     * The account of the customer's Android device; COM0008 when it is not one.
     */
    public JSONObject getAccountStatusForDevice(Long deviceId, Long customerId) throws Exception {
        DataObject dataObject = DataAccess.get(statusHandler.getAccountQuery(customerId, new Object[]{deviceId}));
        Row deviceRow = dataObject.getRow("ManagedDevice");
        // The device must be among the rows the account query returns for the customer; otherwise
        // the answer is COM0008.
        if (deviceRow == null) {
            throw new APIHTTPException("COM0008", new Object[]{"device_id - " + deviceId});
        }
        return statusHandler.getAccountJSON(dataObject, deviceRow);
    }
}
