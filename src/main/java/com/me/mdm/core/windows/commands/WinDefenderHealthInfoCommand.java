/*
 * Builds one SyncML Get command that asks a Windows device for its Defender health values and its
 * secure boot state, and appends it to an outgoing message. processRequest is the entry point:
 * getHealthItems builds the request items, and each item comes from createTargetItemTagElement,
 * which sets a target location and nothing else. The command is then added to the message's sync
 * body, and the body is marked final.
 */
package com.me.mdm.core.windows.commands;

import com.me.mdm.framework.syncml.core.SyncMLMessage;
import com.me.mdm.framework.syncml.core.data.Item;
import com.me.mdm.framework.syncml.core.data.Location;
import com.me.mdm.framework.syncml.requestcmds.GetRequestCommand;

import java.util.ArrayList;

public class WinDefenderHealthInfoCommand {
	
	/**
	 * The location is plain string concatenation, so the base URI must end with a slash; for
	 * example "./Vendor/MSFT/Defender/Health/" plus "ComputerState" gives
	 * "./Vendor/MSFT/Defender/Health/ComputerState". The item carries a target but no data, which
	 * is the shape a Get request item takes here.
	 */
	private static Item createTargetItemTagElement(String DefenderBaseHealthURI, String node){
		Item item =new Item();
    	Location location=new Location(DefenderBaseHealthURI + node);
    	item.setTarget(location);
    	
    	return item;
    }

	/**
	 * Returns a new list on each call with nineteen items, in the order of the add calls below.
	 */
	private static ArrayList<Item> getHealthItems(){
		String DefenderBaseHealthURI = "./Vendor/MSFT/Defender/Health/";
		String DeviceStatusBaseURI = "./Vendor/MSFT/DeviceStatus/";
    	ArrayList<Item> HealthInfoItems = new ArrayList<Item>();
    	HealthInfoItems.add(createTargetItemTagElement(DefenderBaseHealthURI, "ComputerState"));
    	HealthInfoItems.add(createTargetItemTagElement(DefenderBaseHealthURI, "DefenderEnabled"));
    	HealthInfoItems.add(createTargetItemTagElement(DefenderBaseHealthURI, "DefenderVersion"));
    	HealthInfoItems.add(createTargetItemTagElement(DefenderBaseHealthURI, "EngineVersion"));
    	HealthInfoItems.add(createTargetItemTagElement(DefenderBaseHealthURI, "FullScanOverdue"));
    	HealthInfoItems.add(createTargetItemTagElement(DefenderBaseHealthURI, "FullScanRequired"));
    	HealthInfoItems.add(createTargetItemTagElement(DefenderBaseHealthURI, "FullScanSigVersion"));
    	HealthInfoItems.add(createTargetItemTagElement(DefenderBaseHealthURI, "FullScanTime"));
    	HealthInfoItems.add(createTargetItemTagElement(DefenderBaseHealthURI, "NisEnabled"));
    	HealthInfoItems.add(createTargetItemTagElement(DefenderBaseHealthURI, "ProductStatus"));
    	HealthInfoItems.add(createTargetItemTagElement(DefenderBaseHealthURI, "QuickScanOverdue"));
    	HealthInfoItems.add(createTargetItemTagElement(DefenderBaseHealthURI, "QuickScanSigVersion"));
    	HealthInfoItems.add(createTargetItemTagElement(DefenderBaseHealthURI, "QuickScanTime"));
    	HealthInfoItems.add(createTargetItemTagElement(DefenderBaseHealthURI, "RebootRequired"));
    	HealthInfoItems.add(createTargetItemTagElement(DefenderBaseHealthURI, "RtpEnabled"));
    	HealthInfoItems.add(createTargetItemTagElement(DefenderBaseHealthURI, "SignatureOutOfDate"));
    	HealthInfoItems.add(createTargetItemTagElement(DefenderBaseHealthURI, "SignatureVersion"));
    	HealthInfoItems.add(createTargetItemTagElement(DefenderBaseHealthURI, "TamperProtectionEnabled"));
    	// This item is built on the DeviceStatus base instead of the Defender health base, so the
    	// same helper covers nodes from both trees.
    	HealthInfoItems.add(createTargetItemTagElement(DeviceStatusBaseURI, "SecureBootState"));

    	return HealthInfoItems;
	}

    public static void processRequest(SyncMLMessage syncMlRespMessage)
    {
        GetRequestCommand WinDefenderHealthInfoCommand = new GetRequestCommand();
        // Sets a fixed id for this command, which differs from the id the threat info command
        // uses.
        WinDefenderHealthInfoCommand.setRequestCmdId("WindowsDefenderHealthInfo");
        WinDefenderHealthInfoCommand.setRequestItems(getHealthItems());
        syncMlRespMessage.getSyncBody().addRequestCmd(WinDefenderHealthInfoCommand);
        // Marks the body as the final message once the command has been added.
        syncMlRespMessage.getSyncBody().setFinalMessage(Boolean.TRUE);
    }
}
