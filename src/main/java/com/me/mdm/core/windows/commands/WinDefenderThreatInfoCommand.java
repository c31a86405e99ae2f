/*
 * Queues a single SyncML Get command that asks a Windows device for its Defender detections list,
 * then marks the outgoing message's sync body final.
 */
package com.me.mdm.core.windows.commands;

import com.me.mdm.framework.syncml.core.SyncMLMessage;
import com.me.mdm.framework.syncml.core.data.Item;
import com.me.mdm.framework.syncml.core.data.Location;
import com.me.mdm.framework.syncml.requestcmds.GetRequestCommand;

import java.util.ArrayList;

public class WinDefenderThreatInfoCommand
{
    /**
     * Takes the full location URI as it stands, unlike the health command's helper, which joins a
     * base and a node.
     */
    static Item createTargetItemTagElement(String locationUri)
    {
        Item item = new Item();
        Location location = new Location(locationUri);
        item.setTarget(location);
        return item;
    }

    public static void processRequest(SyncMLMessage syncMLRespMessage)
    {
        GetRequestCommand commands = new GetRequestCommand();
        commands.setRequestCmdId("WindowsDefenderThreatInfo");
        ArrayList<Item> itemsList = new ArrayList();
        // The "?list=StructData" query asks for the detections list as structured data.
        itemsList.add(createTargetItemTagElement("./Device/Vendor/MSFT/Defender/Detections?list=StructData"));
        commands.setRequestItems(itemsList);
        syncMLRespMessage.getSyncBody().addRequestCmd(commands);
        syncMLRespMessage.getSyncBody().setFinalMessage(Boolean.TRUE);
    }
}
