/*
 * Splits Android device resource IDs by management type and queues each named command for the
 * matching subset, recording which IDs were targeted. The constructors group the IDs through
 * ManagedDeviceHandler. addDeviceCommand then routes each command by list membership. ADP-only
 * commands are dropped, common commands go to both agent groups, MDM-in-ADP commands go to the
 * Google-agent group and all others go to the ME-agent group. Each routed group is merged into
 * resultantList, and assignCommandToResourceList turns the name into a DeviceCommandRepository
 * call.
 */
package com.adventnet.sym.server.mdm.command;

import com.adventnet.sym.server.mdm.DeviceDetails;
import com.adventnet.sym.server.mdm.core.ManagedDeviceHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AndroidCommandRepository extends DeviceCommandRepository {
    
    public Logger logger = Logger.getLogger("MDMLogger"); // No I18N
    
    private List<Long> resourceList = new ArrayList<Long>();
    private List<Long> meAgentResourceList = new ArrayList<Long>();
    private List<Long> googleAgentResourceList = new ArrayList<Long>();
    
    /**
     * Accumulates every resource ID routed by any addDeviceCommand call. As a set it holds each ID
     * once, however many commands target it.
     */
    private Set<Long> resultantList = new HashSet<Long>();
    
    /**
     * Stays a fresh, empty DeviceDetails when the single-argument constructor is used. It is what
     * the AssetScanContainer, Restrictions and CertificateList cases pass on.
     */
    private DeviceDetails deviceDetails = new DeviceDetails();
    
    public static final List<String> ADP_ONLY_COMMANDS_LIST = Arrays.asList(
    	
    );
    	
    public static final List<String> COMMON_COMMANDS_LIST = Arrays.asList(
    	
    );
    
   public static final List<String> MDM_IN_ADP_COMMANDS_LIST = Arrays.asList(
	   
   );
    
    private DeviceCommandRepository cmdRepository = DeviceCommandRepository.getInstance();
    
    public AndroidCommandRepository(DeviceDetails deviceDetails, List<Long> resourceList) {
		this.deviceDetails = deviceDetails;
    	initializeLists(resourceList);    	
	}

	public AndroidCommandRepository(List<Long> resourceList) {
    	initializeLists(resourceList);
    }
    
    private void initializeLists(List<Long> resourceList) {
    	this.resourceList = resourceList;
    	// Groups the IDs by management type. Only keys 10 and 9 are read, so IDs under any other
    	// type never get commands unless a common command adds them through resourceList.
    	Map<Integer, List<Long>> resourceListMap = ManagedDeviceHandler.getInstance().getAndroidResourceListOnMgmtType(resourceList, null);
    	// management type 10: ME agent, 9: Google agent
    	meAgentResourceList = resourceListMap.get(Integer.valueOf(10)) != null ? resourceListMap.get(Integer.valueOf(10)) : new ArrayList<Long>();
    	// A missing key becomes an empty list, so later handlers never see null;
    	// isValidResourceList then skips the empty group.
    	googleAgentResourceList = resourceListMap.get(Integer.valueOf(9)) != null ? resourceListMap.get(Integer.valueOf(9)) : new ArrayList<Long>();
    }
    
    private List<String> getADPOnlyApplicableCommands(){
    	return ADP_ONLY_COMMANDS_LIST;
    }
    
    private List<String> getMDMInADPApplicableCommands() {
    	return MDM_IN_ADP_COMMANDS_LIST;
	}
    
    private List<String> getCommonAgentCommandsList() {
    	return COMMON_COMMANDS_LIST;
   	}

    public List<Long> getResourceList() {
    	// Returns a copy in HashSet order, so callers cannot change resultantList through it.
    	List<Long> resourceList = new ArrayList<Long>(resultantList);
        return resourceList;
    }
    
    public void addDeviceCommands(List<String> commandList){
    	for(String command : commandList) {
    		addDeviceCommand(command);
    	}
    }
    
    public void addDeviceCommand(String commandName) {
    	addDeviceCommand(commandName,null);
    }

    public void addDeviceCommand(String commandName, Integer commandRepositoryType) {
        // Checked first, so a name listed as ADP-only is dropped even if it also appears in
        // another list.
        if(isADPOnlyApplicableCommand(commandName)) {
        	return;
        }
        if(isCommonAgentCommand(commandName))	{
        	handleCommonAgentCommand(commandName,commandRepositoryType);
        }
        else if(isMDMInADPApplicableCommand(commandName)) {
        	handleMDMInADPApplicableCommand(commandName);
        }
        else {
        	handleMDMCommand(commandName, commandRepositoryType);
        }
    }
    
    private boolean isADPOnlyApplicableCommand(String commandName) {
		return getADPOnlyApplicableCommands().contains(commandName);
	}   
    
    private boolean isCommonAgentCommand(String commandName) {
    	return getCommonAgentCommandsList().contains(commandName);
    }
    
    private boolean isMDMInADPApplicableCommand(String commandName) {
		return getMDMInADPApplicableCommands().contains(commandName);
	}

	private void handleCommonAgentCommand(String commandName, Integer commandRepositoryType) {
		// Adds the whole input list, not just the two agent groups. For input [1,2,3] with
		// {10:[1], 9:[2]}, resultantList gains {1,2,3}; ID 1 gets the caller's type or 1, and ID 2
		// gets 6.
		resultantList.addAll(resourceList);
		int repoType = commandRepositoryType != null ? commandRepositoryType : 1;
		assignCommandToResourceList(commandName, meAgentResourceList, repoType);
		assignCommandToResourceList(commandName, googleAgentResourceList, 6);
	}
	
	private void handleMDMInADPApplicableCommand(String commandName) {
		// Only Google-agent IDs are recorded and commanded; ME-agent IDs are left out for these
		// commands.
		resultantList.addAll(googleAgentResourceList);
		assignCommandToResourceList(commandName, googleAgentResourceList, 6);
	}
	
	private void handleMDMCommand(String commandName, Integer commandRepositoryType) {
		// With input [1,2,3] and ME-agent group [1], only ID 1 is recorded and commanded, with the
		// given type or 1 if null.
		resultantList.addAll(meAgentResourceList);
		int repoType = commandRepositoryType != null ? commandRepositoryType : 1;
		assignCommandToResourceList(commandName, meAgentResourceList, repoType);
	}
    
    protected boolean isValidResourceList(List resourceList) {
		if (resourceList != null && !resourceList.isEmpty()) {
			return true;
		}
		return false;
	}

	/**
	 * Does nothing for a null or empty group. Known names map to dedicated repository methods.
	 * Some use deviceDetails instead of the list, and SyncAgentSettings ignores the repository
	 * type.
	 */
	private void assignCommandToResourceList(String commandName, List resourceList, int commandRepositoryType) {
        if (isValidResourceList(resourceList)) {
            switch (commandName) {
            case "SyncPrivacySettings": {
                cmdRepository.addSyncPrivacySettingsCommand(resourceList, commandRepositoryType);
                break;
            }
            case "SyncDownloadSettings": {
                cmdRepository.addSyncDownloadSettingsCommand(resourceList, commandRepositoryType);
                break;
            }
            case "SecurityInfo": {
            	cmdRepository.addSecurityInfoCommand(resourceList, commandRepositoryType);
            	break;
            }
            case "SyncAnnouncement": {
                cmdRepository.addAnnouncementSyncCommand(resourceList, commandRepositoryType);
                break;
            }
            case "SyncDocuments": {
                cmdRepository.addContentSyncCommand(resourceList, commandRepositoryType);
                break;
            }
            case "TermsOfUse": {
                cmdRepository.addTermsSyncCommand(resourceList, commandRepositoryType);
                break;
            }
            case "BATTERY_CONFIGURATION":
                cmdRepository.addBatteryConfigurationCommand(resourceList, commandRepositoryType);
                break;
            case "LocationConfiguration":
                cmdRepository.addLocationConfigurationCommand(resourceList, commandRepositoryType);
                break;
            case "SyncAgentSettings": {
                cmdRepository.addSyncAgentSettingsCommandForAndroid(resourceList);
                break;
                }
                case "AssetScanContainer":{
                    cmdRepository.addContainerScanCommand(deviceDetails);
                    break;
                }
            case "Restrictions": {
                cmdRepository.addRestrictionCommandToDevice(deviceDetails);
                break;
            }
            case "CertificateList": {
                cmdRepository.addCertificateCommandToDevice(deviceDetails);
                break;
            }
            case "MigrateAppToContainer" : 
            case "UpdateUserInfo" :
            	 // Both names share one method that takes the command name as a parameter.
            	 cmdRepository.addSecurityCommand(resourceList, commandName, commandRepositoryType);
                 break;
            default:
                // Unknown names fall through to the private three-argument overload, not the
                // public two-argument one, so routing is not repeated.
                addDeviceCommand(commandName, resourceList, commandRepositoryType);
                break;
            }
        } 
    }

    
    /**
     * Builds a generic DeviceCommand whose UUID and type are both the command name and whose body
     * is "--". It stores it through the inherited addCommand, then assigns the returned ID to the
     * devices.
     */
    private void addDeviceCommand(String commandName, List resourceList, int commandRepositoryType) {
        if (resourceList != null && !resourceList.isEmpty()) {
            logger.log(Level.INFO, "addDeviceCommand(): resourceList: {0} for Command: {1}", new Object[]{resourceList, commandName});
            DeviceCommand command = null;
            Long commandID = null;
            command = new DeviceCommand();
            command.commandUUID = commandName;
            command.commandType = commandName;
            command.commandStr = "--";

            try {
                commandID = addCommand(command);
                cmdRepository.assignCommandToDevices(commandID, resourceList, commandRepositoryType);
            } catch (Exception exception) {
                logger.log(Level.SEVERE, "Exception in addDeviceCommand  {0}", exception);
            }
        }
    }
}
