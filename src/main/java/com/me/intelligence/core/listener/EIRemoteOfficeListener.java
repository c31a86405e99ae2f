/*
 * Hands remote office add, modify and delete events to the Endpoint Intelligence API when the
 * add-on is enabled, logging the office and customer IDs first. The IDs are read through the
 * event's getters and used only for the log line; the whole RemoteOfficeEvent goes to the API.
 */
package com.me.intelligence.core.listener;

import com.me.dc.server.factory.DCApiFactoryProvider;
import com.me.dc.som.core.remoteoffice.RemoteOfficeEvent;
import com.me.dc.som.core.remoteoffice.RemoteOfficeListener;
import com.me.intelligence.core.constants.EIDCConstants;

import java.util.logging.Level;
import java.util.logging.Logger;

public class EIRemoteOfficeListener implements RemoteOfficeListener
{
    private static final Logger EA_LOGGER = Logger.getLogger(EIDCConstants.EA_LOGGER);
    private static final Logger EXCEPTION_LOGGER = Logger.getLogger(EIDCConstants.EA_EXCEPTION_LOGGER);

    public void remoteOfficeAdded(RemoteOfficeEvent roEvent)
    {
        try
        {
            // The check and the call use separate factory lookups, and a false result skips both
            // the log line and the delegate.
            if (DCApiFactoryProvider.getEndpointIntelligenceCommonAPI().isEndpointIntelligenceAddonEnabled())
            {
                Long remoteOfficeID = roEvent.getRemoteOfficeID();
                Long customerID = roEvent.getCustomerID();
                // This is logged before delegation, so the line appears even when the API call
                // then fails.
                EA_LOGGER.log(Level.INFO, "Remote Office {0} to be added for customer: {1}", new Object[]{remoteOfficeID, customerID});
                DCApiFactoryProvider.getEndpointIntelligenceCommonAPI().remoteOfficeAdded(roEvent);
            }
        }
        catch (Exception exception)
        {
            // Failures are swallowed here at WARNING, and the method returns normally either way.
            EXCEPTION_LOGGER.log(Level.WARNING, "Exception while adding remote office: ", exception);
        }
    }

    public void remoteOfficeModified(RemoteOfficeEvent roEvent)
    {
        try
        {
            // Same check, log, delegate order as remoteOfficeAdded.
            if (DCApiFactoryProvider.getEndpointIntelligenceCommonAPI().isEndpointIntelligenceAddonEnabled())
            {
                Long remoteOfficeID = roEvent.getRemoteOfficeID();
                Long customerID = roEvent.getCustomerID();
                EA_LOGGER.log(Level.INFO, "Remote Office {0} to be modified for customer: {1}", new Object[]{remoteOfficeID, customerID});
                DCApiFactoryProvider.getEndpointIntelligenceCommonAPI().remoteOfficeModified(roEvent);
            }

        }
        catch (Exception exception)
        {
            EXCEPTION_LOGGER.log(Level.WARNING, "Exception while modifying remote office: ", exception);
        }
    }

    public void remoteOfficeDeleted(RemoteOfficeEvent roEvent)
    {
        try
        {
            if (DCApiFactoryProvider.getEndpointIntelligenceCommonAPI().isEndpointIntelligenceAddonEnabled())
            {
                Long remoteOfficeID = roEvent.getRemoteOfficeID();
                Long customerID = roEvent.getCustomerID();
                EA_LOGGER.log(Level.INFO, "Remote Office {0} to be deleted for customer: {1}", new Object[]{remoteOfficeID, customerID});
                DCApiFactoryProvider.getEndpointIntelligenceCommonAPI().remoteOfficeDeleted(roEvent);
            }

        }
        catch (Exception exception)
        {
            // A null event throws NullPointerException at the first getter, but only after the
            // add-on check has passed, and is logged here.
            EXCEPTION_LOGGER.log(Level.WARNING, "Exception while deleting remote office: ", exception);
        }
    }
}
