/*
 * Turns computer lifecycle events into modern-management queue items. Added, managed, unmanaged
 * and deleted events are split into a Windows group and a Mac group by OS platform. Each non-empty
 * group becomes one JSON item holding RESOURCE_ID, PLATFORM_TYPE and, for removals,
 * operation_type. That item is posted to the "modern-listener-data" queue with type
 * RESOURCE_MANAGED or RESOURCE_UNMANAGED. Each handler with a body first checks the
 * stopUEMPopulation feature parameter and does nothing while it is set, and agent-moved events
 * produce no item.
 */
package com.me.dc.integration.mdm;

import com.adventnet.sym.server.admin.AbstractSoMListenerImpl;
import com.adventnet.sym.server.util.DBUtil;
import com.me.dc.integration.mdm.mdmactions.FeatureParamAction;
import com.me.dc.server.factory.DCApiFactoryProvider;
import com.me.devicemanagement.framework.server.admin.SoMEvent;
import com.me.devicemanagement.framework.server.queue.DCQueue;
import com.me.devicemanagement.framework.server.queue.DCQueueData;
import com.me.devicemanagement.framework.server.queue.DCQueueHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class SoMListenerForModernMgmt extends AbstractSoMListenerImpl
{
    private Logger logger = Logger.getLogger("MDMModernMgmtLogger");

    @Override
    public void computersAdded(SoMEvent[] somEventArr)
    {

        // Added and managed events take the same path, and both queue a RESOURCE_MANAGED item.
        if (!isStopUEMPopulationEnabled())
        {
            addOrUpdateModernMgmtResources(somEventArr);
        }
    }

    @Override
    public void computersManaged(SoMEvent[] somEventArr)
    {
        if (!isStopUEMPopulationEnabled())
        {
            addOrUpdateModernMgmtResources(somEventArr);

        }

    }

    @Override
    public void computersNotManaged(SoMEvent[] somEventArr)
    {
        if (!isStopUEMPopulationEnabled())
        {
            // Queued as RESOURCE_UNMANAGED, with operation_type also RESOURCE_UNMANAGED.
            removeModernMgmtResources(somEventArr, ModernMgmtHandler.RESOURCE_UNMANAGED);
        }
    }

    /**
     * Overridden with an empty body, so agent moves queue nothing from this listener.
     */
    @Override
    public void computerAgentMoved(SoMEvent[] somEventArr)
    {
    }

    @Override
    public void computersDeleted(SoMEvent[] somEventArr)
    {
        if (!isStopUEMPopulationEnabled())
        {

            List resourceList = new ArrayList<>();
            for (SoMEvent somEvent : somEventArr)
            {
                resourceList.add(somEvent.resourceID);
            }
            try
            {
                // Deletions reuse the removal path with RESOURCE_MANAGED as operation_type; the
                // queue type is still RESOURCE_UNMANAGED, so the processor tells deletions from
                // unmanaged computers only by operation_type.
                removeModernMgmtResources(somEventArr, ModernMgmtHandler.RESOURCE_MANAGED);
            }
            catch (Exception ex)
            {
                logger.log(Level.SEVERE, "Exception in SoMListenerForModernMgmt.computersDeleted", ex);
            }

        }
    }

    /**
     * Asks the feature-param API for stopUEMPopulation and returns its paramValue; a null
     * response, a missing value or a JSONException all yield false, so population goes ahead by
     * default.
     */
    public static boolean isStopUEMPopulationEnabled()
    {
        try
        {
            JSONObject featureparam = DCApiFactoryProvider.getDCModernMgmtAPI().featureParamListener(FeatureParamAction.IS_FEATURE_ENABLED, new JSONObject().put("paramName", "stopUEMPopulation"));
            if (featureparam != null)
            {
                return featureparam.optBoolean("paramValue");
            }
        }
        catch (JSONException e)
        {
            Logger.getLogger("MDMModernMgmtLogger").log(Level.SEVERE, "isStopUEMPopulationEnabled JSONExceptipn : ", e);
        }
        return false;
    }

    /**
     * Reads OS_PLATFORM from the event's properties, falling back to the Computer table when the
     * property is absent; returns -1 when the properties are null or the lookup fails.
     */
    private int getOSPlatformForSoM(SoMEvent somEvent)
    {
        int osPlatform = -1;
        // Both callers already skip events with null properties, so from them this guard does not
        // produce -1 on its own.
        if (somEvent.resourceProperties != null)
        {
            if (somEvent.resourceProperties.getProperty("OS_PLATFORM") == null)
            {
                try
                {
                    // If the lookup returns null, unboxing throws, the catch logs it and the
                    // result stays -1.
                    osPlatform = (Integer) DBUtil.getValueFromDB("Computer", "RESOURCE_ID", somEvent.resourceID, "OS_PLATFORM");
                }
                catch (Exception ex)
                {
                    logger.log(Level.SEVERE, "removeModernMgmtResources() Exception while fetching Platform ", ex);
                }
            }
            else
            {
                // A non-numeric property throws NumberFormatException, which is not caught here
                // and reaches the caller.
                osPlatform = Integer.parseInt(somEvent.resourceProperties.getProperty("OS_PLATFORM"));
            }
        }
        return osPlatform;
    }

    private void addOrUpdateModernMgmtResources(SoMEvent[] somEventArr)
    {
        Map<Long, Properties> windowsPlatfomResources = new HashMap<>();
        Map<Long, Properties> macPlatfomResources = new HashMap<>();
        for (SoMEvent somEvent : somEventArr)
        {
            if (somEvent.resourceProperties != null)
            {
                // Maps are keyed by resource ID, so repeated events for one computer collapse into
                // one entry; platform 1 goes to the Windows group, 2 to the Mac group, and any
                // other value is dropped.
                int osPlatform = getOSPlatformForSoM(somEvent);
                if (osPlatform == 1)
                {
                    windowsPlatfomResources.put(somEvent.resourceID, somEvent.resourceProperties);
                }
                else if (osPlatform == 2)
                {
                    macPlatfomResources.put(somEvent.resourceID, somEvent.resourceProperties);
                }
            }
        }
        // The emptiness check matters: toArray(new Long[1]) on an empty set returns a one-slot
        // array holding null, which would queue a null resource ID.
        if (!windowsPlatfomResources.isEmpty())
        {
            try
            {
                JSONObject data = new JSONObject();
                data.put("RESOURCE_ID", windowsPlatfomResources.keySet().toArray(new Long[1]));
                data.put("PLATFORM_TYPE", UEMConstants.MODERN_MGMT_WINDOWS);
                addToModernQueue(data, ModernMgmtHandler.RESOURCE_MANAGED);
            }
            catch (JSONException ex)
            {
                logger.log(Level.SEVERE, "JSONException in SoMListenerForModernMgmt.computersManaged/Added", ex);
            }
        }
        if (!macPlatfomResources.isEmpty())
        {
            logger.log(Level.INFO, "Inside addOrUpdateModernMgmtResources for  macPlatfomResources...");
            logger.log(Level.INFO, "Following mac machine resourceIDss has come for mac management :{0}", new Object[]
            {
                macPlatfomResources.keySet()
            });

            try
            {

                JSONObject data = new JSONObject();
                data.put("RESOURCE_ID", macPlatfomResources.keySet().toArray(new Long[1]));
                data.put("PLATFORM_TYPE", UEMConstants.MODERN_MGMT_MAC);
                addToModernQueue(data, ModernMgmtHandler.RESOURCE_MANAGED);
            }
            catch (JSONException ex)
            {
                logger.log(Level.SEVERE, "macPlatfomResources JSONException in SoMListenerForModernMgmt.computersManaged/Added", ex);
            }
        }

    }

    private void removeModernMgmtResources(SoMEvent[] somEventArr, Integer operationType)
    {
        Map<Long, Properties> windowsPlatfomResources = new HashMap<>();
        Map<Long, Properties> macPlatfomResources = new HashMap<>();
        for (SoMEvent somEvent : somEventArr)
        {
            if (somEvent.resourceProperties != null)
            {
                int osPlatform = getOSPlatformForSoM(somEvent);
                if (osPlatform == 1)
                {
                    windowsPlatfomResources.put(somEvent.resourceID, somEvent.resourceProperties);
                }
                else if (osPlatform == 2)
                {
                    macPlatfomResources.put(somEvent.resourceID, somEvent.resourceProperties);
                }
            }
        }

        // Both groups share one try, so a failure while building or posting the Windows item also
        // skips the Mac item.
        try
        {
            if (!windowsPlatfomResources.isEmpty())
            {
                JSONObject data = new JSONObject();
                data.put("RESOURCE_ID", windowsPlatfomResources.keySet().toArray(new Long[1]));
                data.put("PLATFORM_TYPE", UEMConstants.MODERN_MGMT_WINDOWS);
                data.put("operation_type", operationType);
                addToModernQueue(data, ModernMgmtHandler.RESOURCE_UNMANAGED);
            }
            if (!macPlatfomResources.isEmpty())
            {
                JSONObject data = new JSONObject();
                data.put("RESOURCE_ID", macPlatfomResources.keySet().toArray(new Long[1]));
                data.put("PLATFORM_TYPE", UEMConstants.MODERN_MGMT_MAC);
                data.put("operation_type", operationType);
                addToModernQueue(data, ModernMgmtHandler.RESOURCE_UNMANAGED);
            }
        }
        catch (JSONException ex)
        {
            logger.log(Level.SEVERE, "JSONException in SoMListenerForModernMgmt.computersNotManaged", ex);
        }
        catch (Exception ex)
        {
            logger.log(Level.SEVERE, "Exception in SoMListenerForModernMgmt.computersNotManaged", ex);
        }
    }

    /**
     * Each call posts one item stamped with the current time in milliseconds, used as postTime and
     * in the file name (modern-listner-<millis>.txt); failures are logged, not thrown, so callers
     * cannot tell whether the item was queued.
     */
    public void addToModernQueue(JSONObject data, Integer event)
    {
        try
        {
            logger.log(Level.INFO, "Going to add data tp modern queue for processing : {0} event : {1}", new Object[]
            {
                data, event
            });
            DCQueue queue = DCQueueHandler.getQueue("modern-listener-data");
            DCQueueData queueData = new DCQueueData();
            Long postedTime = System.currentTimeMillis();
            queueData.postTime = postedTime;
            queueData.fileName = "modern-listner-" + postedTime + ".txt";
            queueData.queueDataType = event;
            queueData.queueData = data.toString();
            queue.addToQueue(queueData);
        }
        catch (Exception e)
        {
            logger.log(Level.SEVERE, "Exception in SoMListenerForModernMgmt.addToModernQueue", e);
        }
    }
}
