/*
 * Turns mobile-device event requests, passed as a map of named values, into calls on the shared
 * event log utility, and names the view used to list those events.
 */
package com.me.dc.server.eventlog;

import com.adventnet.sym.server.util.DCEventLogUtil;
import com.me.devicemanagement.framework.server.eventlog.EventLogAPI;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DCEventLogImpl implements EventLogAPI
{
    protected static final Logger LOGGER = Logger.getLogger("EventLogLogger");

    @Override
    public void addEventLogForMobileDevice(Map<String, Object> details)
    {
        try
        {
            // A null or empty map is silently ignored.
            if (details != null && !details.isEmpty())
            {
                // Unboxing throws if eventId is absent or not an Integer; the exception is caught
                // below and only logged.
                final int eventId   = (int) details.get("eventId");
                final String userName = (String) details.get("userName");
                final HashMap resourceMap  = (HashMap) details.get("resourceMap");
                final String remarks    = (String) details.get("remarks");
                final Object remarksArg   = details.get("remarksArg");
                final Long   customerId   = (Long) details.get("customerId");

                // Other absent entries reach addEvent as null; the fixed true is passed for every
                // mobile-device event.
                DCEventLogUtil.getInstance().addEvent(eventId, userName, resourceMap, remarks, remarksArg, true, customerId);
            }
        }
        catch (Exception ex)
        {
            DCEventLogImpl.LOGGER.log(Level.SEVERE, "Exception in addEventLogForMobileDevice func ", ex);
        }
    }

    @Override
    public String getViewNameForEventLogAPI()
    {
        return "RCEventView";
    }
}
