/*
 * Makes the command that sets the organization name on a device. It finds the customer that owns
 * the resource, looks up that customer's organization name, and puts the name into the command
 * payload.
 */
package com.me.mdm.server.command.ios.QueryGenerator;

import com.adventnet.sym.server.mdm.command.CommandQueryCreator;
import com.adventnet.sym.server.mdm.command.DeviceCommand;
import com.adventnet.sym.server.mdm.ios.payload.IOSCommandPayload;
import com.adventnet.sym.server.mdm.ios.payload.PayloadHandler;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.mdm.server.factory.MDMApiFactoryProvider;

import java.util.HashMap;

public class OrganizationSettingQueryGenerator implements CommandQueryCreator{
	public String createCmdQuery(DeviceCommand deviceCommand, String strUDID,Long resourceID, HashMap requestMap) throws Exception{
		String orgName = null;
        // The path runs from resource to customer to organization name, so the name always comes
        // from the customer that owns the resource.
        Long customerID = CustomerInfoUtil.getInstance().getCustomerIDForResID(resourceID);
        orgName = MDMApiFactoryProvider.getMDMUtilAPI().getOrgName(customerID);
		IOSCommandPayload organizationSetCmdQuery =PayloadHandler.createOrganizationSettingCommand(orgName);
		return organizationSetCmdQuery.toString();
	}
}
