package com.me.mdm.server.device.api.service;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.sym.server.mdm.core.ManagedDeviceHandler;
import com.me.mdm.api.error.APIHTTPException;
import com.me.mdm.server.device.api.model.DeprovisionWipeOptionsRequestModel;
import com.me.mdm.server.device.api.model.DeprovisionWipeOptionsResponseModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The wipe options offered when devices are deprovisioned, from their ownership, management status
 * and platform.
 */
public class DeprovisionService {

    /** ManagedDevice.OWNED_BY of a corporate device. */
    private static final int CORPORATE = 1;
    /** ManagedDevice.OWNED_BY of a personal device. */
    private static final int PERSONAL = 2;
    /** ManagedDevice.PLATFORM_TYPE of iOS devices. */
    private static final int IOS = 1;

    /**
     * Counts the customer's chosen devices by ownership and lists those no longer managed. A complete
     * wipe erases the device, so it is offered only for corporate devices: enabled when any chosen
     * device is corporate, and for all devices when none is personal. A corporate wipe (removing
     * what the organisation put on the device) is offered for every managed device.
     */
    public DeprovisionWipeOptionsResponseModel validateWipeStatus(DeprovisionWipeOptionsRequestModel request) throws Exception {
        if (request.getDeviceIds() == null || request.getDeviceIds().isEmpty()) {
            throw new APIHTTPException("COM0005");
        }
        Criteria criteria = new Criteria(Column.getColumn("ManagedDevice", "RESOURCE_ID"), request.getDeviceIds().toArray(), QueryConstants.IN);
        if (request.getCustomerId() != null) {
            criteria = criteria.and(new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), request.getCustomerId(), QueryConstants.EQUAL));
        }
        List<Map> devices = ManagedDeviceHandler.getInstance().getManagedDeviceList(criteria);
        if (devices.size() != request.getDeviceIds().size()) {
            throw new APIHTTPException("COM0008", new Object[]{request.getDeviceIds().toString()});
        }
        long personal = 0;
        long corporate = 0;
        boolean iosDevice = false;
        List<Long> unmanaged = new ArrayList<Long>();
        for (Map device : devices) {
            Object ownedBy = device.get("OWNED_BY");
            if (ownedBy != null && ((Number) ownedBy).intValue() == PERSONAL) {
                personal++;
            } else if (ownedBy != null && ((Number) ownedBy).intValue() == CORPORATE) {
                corporate++;
            }
            Object status = device.get("MANAGED_STATUS");
            if (status == null || ((Number) status).intValue() != ManagedDeviceHandler.MANAGED) {
                unmanaged.add((Long) device.get("RESOURCE_ID"));
            }
            Object platform = device.get("PLATFORM_TYPE");
            iosDevice = iosDevice || (platform != null && ((Number) platform).intValue() == IOS);
        }
        DeprovisionWipeOptionsResponseModel response = new DeprovisionWipeOptionsResponseModel();
        response.setPersonalDevicesCount(personal);
        response.setCorporateDevicesCount(corporate);
        response.setUnManagedDeviceIds(unmanaged);
        response.setIsIosDeviceExist(iosDevice);
        response.setIsCompleteWipeEnabled(corporate > 0);
        response.setIsCompleteWipeEnabledForAllDevices(corporate > 0 && personal == 0);
        Map<String, Boolean> showWipeOptions = new HashMap<String, Boolean>();
        showWipeOptions.put("complete_wipe", corporate > 0);
        showWipeOptions.put("corporate_wipe", unmanaged.size() < devices.size());
        response.setShowWipeOptions(showWipeOptions);
        return response;
    }
}
