/*
 * Forwards customer added, deleted, updated and first-customer-added notifications to the Endpoint
 * Intelligence API when the add-on is enabled. Unlike the custom group listener, it passes each
 * CustomerEvent through whole, without unpacking fields or logging the event first.
 */
package com.me.intelligence.core.listener;

import com.me.dc.server.factory.DCApiFactoryProvider;
import com.me.devicemanagement.framework.server.customer.CustomerEvent;
import com.me.devicemanagement.framework.server.customer.CustomerListener;
import com.me.intelligence.core.constants.EIDCConstants;

import java.util.logging.Level;
import java.util.logging.Logger;

public class EICustomerListener implements CustomerListener
{
    private static final Logger EA_LOGGER = Logger.getLogger(EIDCConstants.EA_LOGGER);
    private static final Logger EXCEPTION_LOGGER = Logger.getLogger(EIDCConstants.EA_EXCEPTION_LOGGER);

    @Override
    public void customerAdded(CustomerEvent customerEvent)
    {
        try
        {
            // Gate on the add-on state: when the add-on is disabled, the event is ignored with no
            // log entry and the delegate is never called.
            if (DCApiFactoryProvider.getEndpointIntelligenceCommonAPI().isEndpointIntelligenceAddonEnabled())
            {
                DCApiFactoryProvider.getEndpointIntelligenceCommonAPI().customerAdded(customerEvent);
            }
        }
        catch (Exception exception)
        {
            // Exceptions from the check or the delegate stop here at WARNING, so none propagates
            // back to the caller of this method.
            EXCEPTION_LOGGER.log(Level.WARNING, "Exception while adding customer in EI: ", exception);
        }
    }

    @Override
    public void customerDeleted(CustomerEvent customerEvent)
    {
        try
        {
            if (DCApiFactoryProvider.getEndpointIntelligenceCommonAPI().isEndpointIntelligenceAddonEnabled())
            {
                DCApiFactoryProvider.getEndpointIntelligenceCommonAPI().customerDeleted(customerEvent);
            }
        }
        catch (Exception exception)
        {
            EXCEPTION_LOGGER.log(Level.WARNING, "Exception while deleting customer in EI: ", exception);
        }
    }

    @Override
    public void customerUpdated(CustomerEvent customerEvent)
    {
        try
        {
            if (DCApiFactoryProvider.getEndpointIntelligenceCommonAPI().isEndpointIntelligenceAddonEnabled())
            {
                DCApiFactoryProvider.getEndpointIntelligenceCommonAPI().customerUpdated(customerEvent);
            }
        }
        catch (Exception exception)
        {
            EXCEPTION_LOGGER.log(Level.WARNING, "Exception while updating customer in EI: ", exception);
        }
    }

    @Override
    public void firstCustomerAdded(CustomerEvent customerEvent)
    {
        try
        {
            // This callback goes to its own API method, firstCustomerAdded, rather than to
            // customerAdded, so work attached to one API method does not run for the other.
            if (DCApiFactoryProvider.getEndpointIntelligenceCommonAPI().isEndpointIntelligenceAddonEnabled())
            {
                DCApiFactoryProvider.getEndpointIntelligenceCommonAPI().firstCustomerAdded(customerEvent);
            }
        }
        catch (Exception exception)
        {
            EXCEPTION_LOGGER.log(Level.WARNING, "Exception while processing first customer added in EI: ", exception);
        }
    }

}
