/*
 * Forwards role added, deleted and updated events unchanged to the Endpoint Intelligence API while
 * the add-on is enabled, and logs any failure at WARNING without rethrowing.
 */
package com.me.intelligence.core.listener;

import com.me.dc.server.factory.DCApiFactoryProvider;
import com.me.devicemanagement.framework.server.authorization.RoleEvent;
import com.me.devicemanagement.framework.server.authorization.RoleListener;
import com.me.intelligence.core.constants.EIDCConstants;

import java.util.logging.Level;
import java.util.logging.Logger;

public class EIRoleListener implements RoleListener
{
    private static final Logger EA_LOGGER = Logger.getLogger(EIDCConstants.EA_LOGGER);
    private static final Logger EXCEPTION_LOGGER = Logger.getLogger(EIDCConstants.EA_EXCEPTION_LOGGER);

    @Override
    public void roleAdded(RoleEvent roleEvent)
    {
        try
        {
            // When the add-on is disabled, the event is dropped with no log entry.
            if (DCApiFactoryProvider.getEndpointIntelligenceCommonAPI().isEndpointIntelligenceAddonEnabled())
            {
                DCApiFactoryProvider.getEndpointIntelligenceCommonAPI().roleAdded(roleEvent);
            }
        }
        catch (Exception exception)
        {
            // The catch covers both the enabled check and the delegate, so an error in either is
            // reported under the same adding-roles message.
            EXCEPTION_LOGGER.log(Level.WARNING, "Exception while adding roles in EI: ", exception);
        }
    }

    @Override
    public void roleDeleted(RoleEvent roleEvent)
    {
        try
        {
            if (DCApiFactoryProvider.getEndpointIntelligenceCommonAPI().isEndpointIntelligenceAddonEnabled())
            {
                DCApiFactoryProvider.getEndpointIntelligenceCommonAPI().roleDeleted(roleEvent);
            }
        }
        catch (Exception exception)
        {
            EXCEPTION_LOGGER.log(Level.WARNING, "Exception while deleting roles in EI: ", exception);
        }
    }

    @Override
    public void roleUpdated(RoleEvent roleEvent)
    {
        try
        {
            // Each handler repeats the same check-then-delegate shape inside its own try block. A
            // further RoleListener callback needs its own try block to keep exceptions from
            // reaching the caller.
            if (DCApiFactoryProvider.getEndpointIntelligenceCommonAPI().isEndpointIntelligenceAddonEnabled())
            {
                DCApiFactoryProvider.getEndpointIntelligenceCommonAPI().roleUpdated(roleEvent);
            }
        }
        catch (Exception exception)
        {
            EXCEPTION_LOGGER.log(Level.WARNING, "Exception while updating roles in EI: ", exception);
        }
    }
}
