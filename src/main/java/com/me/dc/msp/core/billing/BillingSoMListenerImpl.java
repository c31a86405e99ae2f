/*
 * Turns computer lifecycle notifications into JSON messages on the "som-agent-listener-data"
 * queue, one message per event. The notifications are deletion, agent move, duplication, managed
 * or unmanaged, and agent status change. Each callback passes its events to
 * addToComputersEventQueue with its own numeric type code, which readers of the queue use to tell
 * the events apart. The helper builds the payload from the event's resource properties, names each
 * message after its customer, resource and post time, and posts it. Failures are only logged, so a
 * callback never throws back to its caller.
 */
package com.me.dc.msp.core.billing;

import com.adventnet.sym.server.admin.AbstractSoMListenerImpl;
import com.me.devicemanagement.framework.server.admin.SoMEvent;
import com.me.devicemanagement.framework.server.queue.DCQueue;
import com.me.devicemanagement.framework.server.queue.DCQueueData;
import com.me.devicemanagement.framework.server.queue.DCQueueHandler;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class BillingSoMListenerImpl extends AbstractSoMListenerImpl
{
    private static Logger logger = Logger.getLogger(BillingSoMListenerImpl.class.getName());

    public void computersDeleted(SoMEvent[] somEvents)
    {
        addToComputersEventQueue(somEvents, 101);
    }

    public void computerAgentMoved(SoMEvent[] somEvents)
    {
        addToComputersEventQueue(somEvents, 109);
    }

    @Override
    public void computerDuplicated(SoMEvent[] somEvents)
    {
        addToComputersEventQueue(somEvents, 108);
    }

    public void computersNotManaged(SoMEvent[] somEvents)
    {
        addToComputersEventQueue(somEvents, 111);
    }

    public void computersManaged(SoMEvent[] somEvents)
    {
        addToComputersEventQueue(somEvents, 110);
    }

    @Override
    public void computersAgentStatusChanged(SoMEvent[] somEvents)
    {
        addToComputersEventQueue(somEvents, 104);
    }

    /**
     * Returns at once for a null array. One queue lookup serves the whole batch, and any exception
     * ends the loop, so messages posted before the failing event stay queued while later ones are
     * dropped.
     */
    private void addToComputersEventQueue(SoMEvent[] somEvents, int eventType)
    {
        if (somEvents == null)
        {
            return;
        }
        try
        {
            DCQueue queue = DCQueueHandler.getQueue("som-agent-listener-data");
            for (SoMEvent soMEvent : somEvents)
            {
                Long customerID = soMEvent.customerID;
                Properties resProps = soMEvent.resourceProperties;
                // Events that carry no customer id take it from the CUSTOMER_ID resource property;
                // if that is absent too, the payload gets no customer id and the file name starts
                // with "null".
                if (customerID == null)
                {
                    customerID = (Long) resProps.get("CUSTOMER_ID");
                }
                JSONObject qData = new JSONObject();
                qData.put("resource_Id", soMEvent.resourceID);
                qData.put("customer_Id", customerID);
                qData.put("REMOTE_OFFICE_NAME", resProps.getProperty("BRANCH_OFFICE_NAME"));
                // Only duplication events are expected to carry DuplicatedId; org.json drops a key
                // whose put value is null, so other events simply omit OLD_RESOURCE_ID.
                qData.put("OLD_RESOURCE_ID", resProps.get("DuplicatedId"));
                // Added only when present, so the key is absent rather than empty for events that
                // do not report an install status.
                if (resProps.containsKey("INSTALLATION_STATUS"))
                {
                    qData.put("INSTALLATION_STATUS", resProps.get("INSTALLATION_STATUS"));
                }
                qData.put("OS_NAME", resProps.getProperty("OS_NAME"));
                qData.put("IS_SERVER_OS", resProps.getProperty("IS_SERVER_OS"));
                Long postedTime = System.currentTimeMillis();
                // Example: customer 5, resource 42 and post time 1000 give "5-42-1000.txt"; the
                // same postedTime is stored as the message's post time.
                String qFileName = customerID + "-" + soMEvent.resourceID + "-" + postedTime + ".txt";

                DCQueueData queueData = new DCQueueData();
                queueData.postTime = postedTime;
                queueData.queueData = qData.toString();
                queueData.queueDataType = eventType;
                queueData.fileName = qFileName;

                queue.addToQueue(queueData);
            }
        }
        catch (Exception e)
        {
            logger.log(Level.WARNING, "Exception in BillingSoMListenerImpl:addToComputersEventQueue ", e);
        }
    }
}
