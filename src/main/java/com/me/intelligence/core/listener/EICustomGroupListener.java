/*
 * Relays custom group add, delete and modify notifications from the framework to the Endpoint
 * Intelligence API, but only while the add-on reports itself enabled. Each handler looks up the
 * API through DCApiFactoryProvider and checks isEndpointIntelligenceAddonEnabled. It then copies
 * the group ID, customer ID and properties out of the event's public fields, logs them at INFO,
 * and passes them on as separate arguments.
 */
package com.me.intelligence.core.listener;

import com.me.dc.server.factory.DCApiFactoryProvider;
import com.me.devicemanagement.framework.server.customgroup.CustomGroupEvent;
import com.me.devicemanagement.framework.server.customgroup.CustomGroupListener;
import com.me.intelligence.core.constants.EIDCConstants;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class EICustomGroupListener implements CustomGroupListener
{
    /**
     * EA_LOGGER records each event before it is delegated, and EXCEPTION_LOGGER records failures;
     * both logger names come from EIDCConstants.
     */
    private static final Logger EA_LOGGER=Logger.getLogger(EIDCConstants.EA_LOGGER);
    private static final Logger EXCEPTION_LOGGER=Logger.getLogger(EIDCConstants.EA_EXCEPTION_LOGGER);
    @Override
    public void customGroupAdded(CustomGroupEvent cgEvent)
    {
        try
        {
            // The API is fetched twice, once for the check and once for the call. When the add-on
            // is disabled, nothing is logged and the event is dropped.
            if(DCApiFactoryProvider.getEndpointIntelligenceCommonAPI().isEndpointIntelligenceAddonEnabled()){
                Long customGroupID=cgEvent.customGroupID;
                Long customerID=cgEvent.customerID;
                Properties cgProperties=cgEvent.cgProperties;
                // Placeholders {0} and {1} are filled from the array in order, so the group ID
                // prints first and the customer ID second.
                EA_LOGGER.log(Level.INFO , "Custom Group {0} to be added for customer: {1}" , new Object[]{customGroupID,customerID});
                DCApiFactoryProvider.getEndpointIntelligenceCommonAPI().customGroupAdded(customGroupID,customerID,cgProperties);
            }

        }
        catch (Exception exception)
        {
            // Any failure, including one from the enabled check itself, is logged at WARNING and
            // swallowed, so the code that fired the event never sees it.
            EXCEPTION_LOGGER.log(Level.WARNING, "Exception while adding custom group: ", exception);
        }
    }

    @Override
    public void customGroupDeleted(CustomGroupEvent cgEvent)
    {
        try
        {
            if(DCApiFactoryProvider.getEndpointIntelligenceCommonAPI().isEndpointIntelligenceAddonEnabled()){
                Long customGroupID=cgEvent.customGroupID;
                Long customerID=cgEvent.customerID;
                Properties cgProperties=cgEvent.cgProperties;
                EA_LOGGER.log(Level.INFO , "Custom Group {0} to be deleted for customer: {1}" , new Object[]{customGroupID,customerID});
                DCApiFactoryProvider.getEndpointIntelligenceCommonAPI().customGroupDeleted(customGroupID,customerID,cgProperties);
            }

        }
        catch (Exception exception)
        {
            EXCEPTION_LOGGER.log(Level.WARNING, "Exception while deleting custom group: ", exception);
        }
    }

    @Override
    public void customGroupModified(CustomGroupEvent cgEvent)
    {
        try
        {
            if(DCApiFactoryProvider.getEndpointIntelligenceCommonAPI().isEndpointIntelligenceAddonEnabled()){
                Long customGroupID=cgEvent.customGroupID;
                Long customerID=cgEvent.customerID;
                Properties cgProperties=cgEvent.cgProperties;
                EA_LOGGER.log(Level.INFO , "Custom Group {0} to be modified for customer: {1}" , new Object[]{customGroupID,customerID});
                DCApiFactoryProvider.getEndpointIntelligenceCommonAPI().customGroupModified(customGroupID,customerID,cgProperties);
            }

        }
        catch (Exception exception)
        {
            EXCEPTION_LOGGER.log(Level.WARNING, "Exception while modifying custom groups: ", exception);
        }
    }

}
