package com.me.devicemanagement.framework.webclient.audit;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.me.devicemanagement.framework.server.util.EMSServiceUtil;
import java.util.ArrayList;
import java.util.List;

/**
 * Helpers of the action log (event) views.
 */
public class EventLogUtil {

    private static final EventLogUtil INSTANCE = new EventLogUtil();

    /** The event modules (EventCode.EVENT_MODULE) of the security add-ons, each shown only while licensed. */
    public static final String APPLICATION_CONTROL = "Application Control";
    public static final String DEVICE_CONTROL = "Device Control";
    public static final String BITLOCKER = "BitLocker Management";
    public static final String DLP = "DLP";

    public static EventLogUtil getInstance() {
        return INSTANCE;
    }

    /** The modules whose add-on is not licensed now (see EMSServiceUtil). */
    public List<String> getUnlicensedEventModules() {
        List<String> modules = new ArrayList<>();
        if (!EMSServiceUtil.isApplicationControlEnabled()) {
            modules.add(APPLICATION_CONTROL);
        }
        if (!EMSServiceUtil.isDeviceControlEnabled()) {
            modules.add(DEVICE_CONTROL);
        }
        if (!EMSServiceUtil.isBitLockerEnabled()) {
            modules.add(BITLOCKER);
        }
        if (!EMSServiceUtil.isDataLossPreventionEnabled()) {
            modules.add(DLP);
        }
        return modules;
    }

    /**
     * The criteria (on EventCode.EVENT_MODULE) that leaves out events of security add-ons not
     * licensed now; null when every one is licensed, so no restriction is needed.
     */
    public Criteria getLicenseCriteriaForEventCode() {
        List<String> unlicensed = getUnlicensedEventModules();
        if (unlicensed.isEmpty()) {
            return null;
        }
        return new Criteria(Column.getColumn("EventCode", "EVENT_MODULE"), unlicensed.toArray(), QueryConstants.NOT_IN);
    }
}
