/*
 * Forwards domain-deletion and domain-not-managed events from the framework's domain listener
 * callbacks to the endpoint intelligence common API, one event at a time. The added, updated and
 * managed callbacks do nothing. Each event's resource ID, customer ID and properties are passed on
 * unchanged. The API is fetched from DCApiFactoryProvider for each event, and this class keeps no
 * state beyond its two loggers.
 */
package com.me.intelligence.core.listener;

import com.me.dc.server.factory.DCApiFactoryProvider;
import com.me.devicemanagement.framework.server.admin.DomainListener;
import com.me.devicemanagement.framework.server.admin.SoMEvent;
import com.me.intelligence.core.constants.EIDCConstants;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class EIDomainListener implements DomainListener
{
    /**
     * Successful forwards are logged here at INFO; every failure goes to the separate exception
     * logger at SEVERE.
     */
    private static final Logger EA_LOGGER = Logger.getLogger(EIDCConstants.EA_LOGGER);
    private static final Logger EXCEPTION_LOGGER = Logger.getLogger(EIDCConstants.EA_EXCEPTION_LOGGER);

    /**
     * Added domains are not forwarded.
     */
    @Override
    public void domainsAdded(SoMEvent[] somEvents)
    {

    }

    @Override
    public void domainsDeleted(SoMEvent[] somEvents)
    {
        try
        {
            // No add-on enabled check here. Each forward has its own try, so when one domain
            // fails, the remaining events in the array are still forwarded. A null array is caught and
            // logged like any other failure.
            for (SoMEvent somEvent : somEvents)
            {
                // These reads sit outside the inner try, so a null element throws here and the
                // outer catch ends the loop, skipping the remaining events.
                Long resourceID = somEvent.resourceID;
                Long customerID = somEvent.customerID;
                Properties resourceProperties = somEvent.resourceProperties;

                try
                {
                    DCApiFactoryProvider.getEndpointIntelligenceCommonAPI().domainsDeleted(resourceID, customerID, resourceProperties);
                    // Runs only if the API call returns without throwing; for example, resourceID
                    // 5 and customerID 2 log "Domain 5 deleted for customer 2 successfully".
                    EA_LOGGER.log(Level.INFO, "Domain {0} deleted for customer {1} successfully", new Object[]{resourceID, customerID});
                }
                catch (Exception e)
                {
                    EXCEPTION_LOGGER.log(Level.SEVERE, "Exception Occurred while domains deletion listener", e);
                }
            }
        }
        catch (Exception e)
        {
            // Reached for a null array or a null element, after which no further events in the
            // batch are forwarded.
            EXCEPTION_LOGGER.log(Level.SEVERE, "Exception Occurred while domains deletion listener", e);
        }
    }

    /**
     * Updated domains are not forwarded.
     */
    @Override
    public void domainsUpdated(SoMEvent[] somEvents)
    {

    }

    /**
     * Managed domains are not forwarded.
     */
    @Override
    public void domainsManaged(SoMEvent[] somEvents)
    {

    }

    @Override
    public void domainsNotManaged(SoMEvent[] somEvents)
    {
        try
        {
            // Same rules as domainsDeleted: no enabled check, and one failure does not stop the rest
            // of the batch.
            for (SoMEvent somEvent : somEvents)
            {
                // As in domainsDeleted, a null element fails here and stops the rest of the batch.
                Long resourceID = somEvent.resourceID;
                Long customerID = somEvent.customerID;
                Properties resourceProperties = somEvent.resourceProperties;

                try
                {
                    DCApiFactoryProvider.getEndpointIntelligenceCommonAPI().domainsNotManaged(resourceID, customerID, resourceProperties);
                    EA_LOGGER.log(Level.INFO, "Domain {0} have not managed resources for customer {1} successfully", new Object[]{resourceID, customerID});
                }
                catch (Exception e)
                {
                    EXCEPTION_LOGGER.log(Level.SEVERE, "Exception Occurred while domains not managed listener", e);
                }
            }
        }
        catch (Exception e)
        {
            // Catches a null array or element, logged the same way as a per-event failure.
            EXCEPTION_LOGGER.log(Level.SEVERE, "Exception Occurred while domains not managed listener", e);
        }
    }
}
