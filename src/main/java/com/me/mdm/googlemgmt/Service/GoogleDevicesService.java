/*
 * Sends the Android Management API device calls for one customer's enterprise. Each bulk method
 * queues one request per device in a batch, keyed by the device id captured in its callback, and
 * hands the batch to flushIfFull after each request and to flush at the end. The callbacks fill a
 * result object only when the batch runs, so each method returns that object after its final
 * flush. Device ids become full resource names through the context's URI builder, and a plain id
 * such as "abc" becomes enterprises/{enterprise}/devices/abc.
 */
package com.me.mdm.googlemgmt.Service;

import com.google.api.client.googleapis.batch.BatchRequest;
import com.google.api.client.googleapis.batch.json.JsonBatchCallback;
import com.google.api.client.googleapis.json.GoogleJsonError;
import com.google.api.client.http.HttpHeaders;
import com.google.api.services.androidmanagement.v1.model.Empty;
import com.google.api.services.androidmanagement.v1.AndroidManagement;
import com.google.api.services.androidmanagement.v1.model.Command;
import com.google.api.services.androidmanagement.v1.model.Device;
import com.google.api.services.androidmanagement.v1.model.ListDevicesResponse;
import com.google.api.services.androidmanagement.v1.model.Operation;
import com.me.mdm.googlemgmt.BaseContext;
import com.me.mdm.googlemgmt.Model.Command.CommandResponseModel;
import com.me.mdm.googlemgmt.Model.DevicesAPIResponseStatusModel;
import com.me.mdm.googlemgmt.Model.DevicesDeletionStatusModel;
import com.me.mdm.googlemgmt.Model.GoogleMgmtDeviceUpdate;
import com.me.mdm.googlemgmt.Model.PagingRequest;
import com.me.mdm.googlemgmt.queue.model.InventoryQueueData;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;

/**
 * The customer's devices at the Android Management API, named by the UDID the server keeps for
 * them (the device id): listing and reading them, changing them, wiping (deleting) them and
 * issuing commands to them.
 */
public class GoogleDevicesService extends GoogleService {

    public GoogleDevicesService(BaseContext context) {
        super(context);
    }

    /** Reads the devices of the UDIDs, with the fields of the paging request when it names them. */
    public DevicesAPIResponseStatusModel getDevices(PagingRequest pagingRequest, List<String> udids) throws Exception {
        // Only the batch callbacks fill this, so it holds each device read or failed once the
        // batches have run.
        DevicesAPIResponseStatusModel status = new DevicesAPIResponseStatusModel();
        BatchRequest batch = client().batch();
        for (final String udid : udids) {
            // An id that already starts with "enterprises/" is sent as it is; any other id is put
            // under the enterprise's devices.
            AndroidManagement.Enterprises.Devices.Get get = client().enterprises().devices().get(context.uriBuilder.getDeviceName(udid));
            // Only the fields of the paging request apply here; its page size and token mean
            // nothing to a single get.
            if (pagingRequest != null && pagingRequest.getFields() != null) {
                get.setFields(pagingRequest.getFields());
            }
            get.queue(batch, new JsonBatchCallback<Device>() {
                @Override
                public void onSuccess(Device device, HttpHeaders headers) {
                    // The success list holds the Device as Google answered it, not the UDID, so a
                    // caller matches it by the device's name.
                    status.addUpdatedAMDevicesList(device);
                }

                @Override
                public void onFailure(GoogleJsonError error, HttpHeaders headers) {
                    // The failure is keyed by the UDID the caller passed, which the anonymous
                    // callback keeps from the loop's final variable.
                    status.addFailedDevicesList(udid, error);
                }
            });
            // flushIfFull may hand back another batch, so the loop keeps queuing into whatever it
            // returns.
            batch = flushIfFull(batch);
        }
        // This runs what the loop left queued; skipping it would drop the last requests and their
        // callbacks.
        flush(batch);
        return status;
    }

    /** One page of the enterprise's devices, as the paging request asks. */
    public ListDevicesResponse listDevices(PagingRequest pagingRequest, Long businessStoreID) throws Exception {
        // Unlike the other methods, this is a single direct call, so it returns the API's response
        // page as is and not a status model.
        AndroidManagement.Enterprises.Devices.List list = client().enterprises().devices().list(context.uriBuilder.getEnterpriseName());
        if (pagingRequest != null) {
            list.setPageSize(pagingRequest.getPageSize());
            list.setPageToken(pagingRequest.getPageToken());
            if (pagingRequest.getFields() != null) {
                list.setFields(pagingRequest.getFields());
            }
        }
        // The business store id plays no part in the request and only appears in this log line.
        context.logger.log(Level.FINE, "Listing the devices of business store {0}", businessStoreID);
        return list.execute();
    }

    /** Changes each device (the request model of each update) in the fields of its update mask. */
    public DevicesAPIResponseStatusModel updateDevices(GoogleMgmtDeviceUpdate[] deviceUpdates) throws Exception {
        DevicesAPIResponseStatusModel status = new DevicesAPIResponseStatusModel();
        BatchRequest batch = client().batch();
        for (GoogleMgmtDeviceUpdate update : deviceUpdates) {
            final String deviceId = update.getDeviceID();
            // The update's device is cast to Device, so getDevice must return one, or the cast
            // throws before anything is queued.
            AndroidManagement.Enterprises.Devices.Patch patch = client().enterprises().devices()
                    .patch(context.uriBuilder.getDeviceName(deviceId), (Device) update.getDevice());
            // With no mask the patch is sent without one, and with no fields the whole Device
            // comes back.
            if (update.getUpdateMask() != null) {
                patch.setUpdateMask(update.getUpdateMask());
            }
            if (update.getFields() != null) {
                patch.setFields(update.getFields());
            }
            patch.queue(batch, new JsonBatchCallback<Device>() {
                @Override
                public void onSuccess(Device device, HttpHeaders headers) {
                    status.addUpdatedAMDevicesList(device);
                }

                @Override
                public void onFailure(GoogleJsonError error, HttpHeaders headers) {
                    status.addFailedDevicesList(deviceId, error);
                }
            });
            batch = flushIfFull(batch);
        }
        flush(batch);
        return status;
    }

    /**
     * Wipes the queued devices by deleting them, with the queued reason shown on the device: an
     * EraseDevice also wipes the external storage; a CorporateWipe keeps it.
     */
    public DevicesDeletionStatusModel deleteDevices(InventoryQueueData queueData) throws Exception {
        DevicesDeletionStatusModel status = new DevicesDeletionStatusModel();
        // The command name is compared with "EraseDevice" from the constant side, so a null name
        // gets the empty list. Any other name, CorporateWipe included, sends no wipe flags.
        List<String> wipeFlags = "EraseDevice".equals(queueData.getCommandName())
                ? Arrays.asList("WIPE_EXTERNAL_STORAGE") : Collections.<String>emptyList();
        BatchRequest batch = client().batch();
        for (final String udid : queueData.getUdids()) {
            // Each delete gets the same flags and reason; only the device name differs.
            AndroidManagement.Enterprises.Devices.Delete delete = client().enterprises().devices().delete(context.uriBuilder.getDeviceName(udid));
            if (!wipeFlags.isEmpty()) {
                delete.setWipeDataFlags(wipeFlags);
            }
            // A null wipe reason leaves the message unset on the request.
            if (queueData.getWipeReason() != null) {
                delete.setWipeReasonMessage(queueData.getWipeReason());
            }
            delete.queue(batch, new JsonBatchCallback<Empty>() {
                @Override
                public void onSuccess(Empty empty, HttpHeaders headers) {
                    status.addRemovedDevicesList(udid);
                }

                @Override
                public void onFailure(GoogleJsonError error, HttpHeaders headers) {
                    status.addPersistDevicesList(udid, error);
                }
            });
            batch = flushIfFull(batch);
        }
        flush(batch);
        return status;
    }

    /**
     * Issues the queued command to the devices: DeviceLock locks them, ResetPasscode and
     * ClearPasscode clear their password, RelinquishOwner gives a company owned device to its user.
     */
    public CommandResponseModel issueCommandToDevices(InventoryQueueData queueData) throws Exception {
        CommandResponseModel response = new CommandResponseModel();
        // The type is worked out once and one Command is shared by all the devices' requests. An
        // unknown or null command name throws here, before anything is queued.
        Command command = new Command().setType(getCommandType(queueData.getCommandName()));
        BatchRequest batch = client().batch();
        for (final String udid : queueData.getUdids()) {
            client().enterprises().devices().issueCommand(context.uriBuilder.getDeviceName(udid), command)
                    .queue(batch, new JsonBatchCallback<Operation>() {
                        @Override
                        public void onSuccess(Operation operation, HttpHeaders headers) {
                            // The Operation Google returns per device is kept under the UDID,
                            // alongside any failures in the other map of the same response.
                            response.getSuccessCommandList().put(udid, operation);
                        }

                        @Override
                        public void onFailure(GoogleJsonError error, HttpHeaders headers) {
                            response.getFailedCommandList().put(udid, error);
                        }
                    });
            batch = flushIfFull(batch);
        }
        flush(batch);
        return response;
    }

    /**
     * The queue's command names map to the API's command types, and two names give the same type.
     * A null name makes the String switch throw NullPointerException; any other unlisted name
     * throws the IOException below.
     */
    private static String getCommandType(String commandName) throws IOException {
        switch (commandName) {
            case "DeviceLock":
                return "LOCK";
            case "ResetPasscode":
            case "ClearPasscode":
                return "RESET_PASSWORD";
            case "RelinquishOwner":
                return "RELINQUISH_OWNERSHIP";
            default:
                throw new IOException("No Android Management API command for " + commandName);
        }
    }
}
