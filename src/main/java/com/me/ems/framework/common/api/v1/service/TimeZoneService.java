package com.me.ems.framework.common.api.v1.service;

import com.me.devicemanagement.framework.server.core.TimezoneUtil;
import com.me.devicemanagement.framework.server.model.DCTimezone;
import com.me.ems.framework.common.api.utils.APIException;

import java.util.List;

/**
 * The time zones a user or a schedule may be set to.
 */
public class TimeZoneService {

    public List<DCTimezone> getTimezones() throws APIException {
        return TimezoneUtil.getTimeZones();
    }
}
