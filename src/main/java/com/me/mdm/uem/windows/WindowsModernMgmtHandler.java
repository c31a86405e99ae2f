/*
 * Decides, for each Windows resource being brought under management, whether to queue a legacy
 * agent install command, skip it, or move it to a waiting-for-license status.
 * addAgentInstallationCommand collects per-device property JSON and adds the customer ID and the
 * inherited prepareCommandJSON fields. It then asks getAgentProps for agent details through the
 * modern management API. A null reply skips the device; otherwise license headroom and the
 * isManagedEndPoint flag choose between addAgentInstallCommand and collecting the ID. Collected
 * IDs get a single status update at the end, and the three-argument overload only delegates.
 */
package com.me.mdm.uem.windows;

import com.adventnet.sym.server.mdm.command.DeviceCommandRepository;
import com.adventnet.sym.server.mdm.command.DeviceInvCommandHandler;
import com.adventnet.sym.server.mdm.core.ManagedDeviceHandler;
import com.adventnet.sym.server.mdm.util.MDMUtil;
import com.me.devicemanagement.framework.server.license.LicenseProvider;
import com.me.mdm.server.factory.MDMApiFactoryProvider;
import com.me.mdm.server.util.MDMFeatureParamsHandler;
import com.me.mdm.uem.ModernMgmtHandler;
import com.me.mdm.uem.ModernMgmtUtils;
import com.me.mdm.uem.actionconstants.DeviceAction;
import com.me.mdm.uem.log.UemMdmLogDeviceEvent;
import com.me.mdm.uem.log.UemMdmOneLineLogger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;

import org.json.JSONObject;

public class WindowsModernMgmtHandler extends ModernMgmtHandler 
{

	@Override
	protected JSONObject getAgentProps(JSONObject commandJSON) 
	{
        // Stays null if the API call throws, which the caller treats as agent details being
        // unavailable for that device.
        JSONObject installDCMSI = null;
        try {
        	// UEM platform type of Windows
        	commandJSON.put("uemPlatformType", 3);
            mdmEnrollmentLogger.log(Level.INFO,"WindowsModernMgmtHandler : getAgentProps | CommandJSON : {0}",commandJSON);
            // The reply carries the install properties, including the isManagedEndPoint flag that
            // the caller reads.
            installDCMSI = MDMApiFactoryProvider.getMDMModernMgmtAPI().deviceListener(DeviceAction.GETLEGACY_AGENT_DETAILS, commandJSON);
        } catch (Exception ex) {
            mdmEnrollmentLogger.log(Level.SEVERE, "Exception while checking for legacy agent installation {0}", ex);
        }
        return installDCMSI;
    }

	@Override
	protected void addAgentInstallationCommand(List resourceList, Long customerID) throws Exception 
	{
		mdmEnrollmentLogger.log(Level.INFO,"Going to Check and Add Legacy agent Installation Command For the Windows Resources {0}",resourceList);
	    List<Long> awaitingForLicenseList=new ArrayList<Long>();
	    // Both the edition check and the StopCoMgmt feature flag must allow it; otherwise no API
	    // call is made and every given resource goes to the waiting list.
	    if(ModernMgmtUtils.isModernMgmtAllowed() && !MDMFeatureParamsHandler.getInstance().isFeatureEnabled("StopCoMgmt"))
	    {
	      	// Keys are resource IDs and values are per-device JSON objects, which the loop then
	      	// changes in place.
	      	HashMap deviceUniqueProps= ManagedDeviceHandler.getUniquePropsFromResource(resourceList);
	      	mdmEnrollmentLogger.log(Level.INFO,"Unique props for the Windows resource are  {0}",deviceUniqueProps);
	      	for (Object deviceId : deviceUniqueProps.keySet()) {
	      	 	Long currentResourceID = (Long) deviceId;
	      	  	JSONObject commandJSON = (JSONObject) deviceUniqueProps.get(currentResourceID);
	      	  	commandJSON.put("CUSTOMER_ID", customerID);
	      	  	// Runs before getAgentProps so the request JSON is complete when it is sent.
	      	  	prepareCommandJSON(commandJSON);
	      	  	JSONObject response = getAgentProps(commandJSON);
	      	  	if (response == null) {
	      	  		mdmEnrollmentLogger.log(Level.WARNING,"Legacy agent details unavailable, skipping resource {0}",currentResourceID);
	      	  		continue;
	      	  	}
	      	  	// A missing flag defaults to false, so the device counts as not yet managed and
	      	  	// gets an install command when the license allows it.
	      	  	boolean isManagedEndPoint = response.optBoolean("isManagedEndPoint",Boolean.FALSE);
	      	  	mdmEnrollmentLogger.log(Level.WARNING,"DC Props for installing legacy agent in device:{0}",response);
	      	  	mdmEnrollmentLogger.log(Level.INFO,"Obtained the agent installtion props for the resource  {0}",commandJSON);
	      	  	// When the limit is reached, endpoints that are already managed are left as they
	      	  	// are, and only unmanaged ones are collected for the waiting status.
	      	  	if(!LicenseProvider.getInstance().getMDMLicenseAPI().isMDMLicenseLimitReached())
	      	  	{
	      	  		if(!isManagedEndPoint)
	      	  		{
	      	  			UemMdmOneLineLogger.logDeviceEvent(UemMdmLogDeviceEvent.WINDOWS_EC_AGENT_INSTALLATION_INITIATED, Level.INFO,
	    							String.valueOf(commandJSON.opt("SerialNumber")), "", -1L, currentResourceID);
	      	  			addAgentInstallCommand(currentResourceID, response);
	      	  		}
	      	  		else
	      	  		{
	      	  		  	mdmEnrollmentLogger.log(Level.INFO,"Device already managed in SoM hence skipping agent installation {0}",currentResourceID);
	      	  		  	UemMdmOneLineLogger.logDeviceEvent(UemMdmLogDeviceEvent.MANAGED_IN_EC_AND_INSTALL_APP_COMMAND_SUCCESS, Level.INFO,"","",-1L,
    						currentResourceID);
	      	  		}
	      	  	}
	      	  	else
	      	  	{
	      	  		if(!isManagedEndPoint)
	      	  		{
	      	  			awaitingForLicenseList.add(currentResourceID);
	      	  		}
	      	  	}
	      	}
	    }
	    else
	    {
        	mdmEnrollmentLogger.log(Level.INFO,"Modern management is not allowed for the resources in this edition {0}",resourceList);
        	// Uses the whole input list, not only the resources that had unique properties.
        	awaitingForLicenseList = resourceList;
	    }
		// One status update covers the whole batch and is skipped when nothing was collected.
		if(!awaitingForLicenseList.isEmpty())
        {
        	// 6 : waiting for license managed status
        	ManagedDeviceHandler.getInstance().updateManagedDeviceStatus(awaitingForLicenseList, 6);
        	mdmEnrollmentLogger.log(Level.INFO,"The list of windows devices were Moved to Waiting for license state :  {0} , reason : UEM License limit exceeded",awaitingForLicenseList);
        }
	}

	@Override
	public List addAgentInstallationCommand(List resourceList, Long customerID,Boolean isAppMissingInScan) throws Exception {
		// Delegates to the two-argument version and always returns an empty list.
		addAgentInstallationCommand(resourceList, customerID);
		return new ArrayList<>();
	}

	@Override
	protected void addAgentInstallCommand(Long resourceID, JSONObject commandProps) 
	{
		// Creates one InstallLegacyAgent command for this single resource; the returned ID ties
		// the history entry, recorded under the admin user, to that command.
		Long commandID = DeviceCommandRepository.getInstance().addWindowsCommand(Arrays.asList(resourceID), "InstallLegacyAgent");
		DeviceInvCommandHandler.getInstance().addOrUpdateCommandInitiatedCommandHistory(resourceID, commandID, MDMUtil.getAdminUserId(), "InstallLegacyAgent");		
	}

}
