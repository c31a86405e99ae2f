/*
 * Maps inventory alert identifiers onto the event codes and template variables of the shared alert
 * framework by overriding two lookups of EMSAlertsConvertor. getEventCode turns an alert constant
 * into an inventory event constant. getEventVariables rewrites a template placeholder such as
 * $software_name$ into a dotted, namespaced form such as $application.name$. Both methods are
 * chains of early returns tested in written order, and anything no branch claims falls through to
 * the parent class. The class holds no fields, so instances share no state and calls need no set
 * order.
 */
package com.adventnet.sym.server.inventory.alerts;

import com.adventnet.sym.server.inventory.InvEventConstants;
import com.me.dc.inventory.constants.InvAlertConstants;
import com.me.devicemanagement.framework.server.alerts.EMSAlertsConvertor;

import java.util.ArrayList;

/**
 * Adds the inventory alert types on top of the parent convertor. Any input it does not recognise
 * still gets the parent's answer, so a new inventory mapping needs only a branch here.
 */
public class InvAlertsConvertor extends EMSAlertsConvertor {

	/**
	 * Returns a new object on every call. Nothing is cached, which is harmless because the class
	 * keeps no state.
	 */
	public static InvAlertsConvertor newInstance(){		
		return new InvAlertsConvertor();		
	}

	 /**
	  * Looks up the event code for an inventory alert constant by testing it against each known
	  * constant in turn and returning the paired InvEventConstants value on the first hit. The
	  * generic HARDWARE_ADDED and HARDWARE_REMOVED come first, then the software, licence,
	  * certificate and disk-space alerts, then one branch per device kind. If two constants ever
	  * shared a value, the branch written earlier would win, so a new mapping placed below an
	  * equal-valued one would never be reached. Inputs that match none of the branches are passed
	  * to the parent.
	  */
	 @Override
	 public Long getEventCode(Long alertConstantId) {
	        if (alertConstantId == InvAlertConstants.HARDWARE_ADDED) {
	            return InvEventConstants.HARDWARE_ADDED;
	        }
	        if (alertConstantId == InvAlertConstants.HARDWARE_REMOVED) {
	            return InvEventConstants.HARDWARE_REMOVED;
	        }
	        if (alertConstantId == InvAlertConstants.SOFTWARE_INSTALLED) {
	            return InvEventConstants.SOFTWARE_INSTALLATION;
	        }
	        if (alertConstantId == InvAlertConstants.COMMERCIAL_SOFTWARE_INSTALLED) {
	            return InvEventConstants.COMMERCIAL_SOFTWARE_INSTALLATION;
	        }
	        if (alertConstantId == InvAlertConstants.PROHIBITED_SW_INSTALLED) {
	            return InvEventConstants.PROHIBITED_SOFTWARE_INSTALLATION;
	        }
	        if (alertConstantId == InvAlertConstants.SOFTWARE_UNINSTALLED) {
	            return InvEventConstants.SOFTWARE_UNINSTALLATION;
	        }
	        if (alertConstantId == InvAlertConstants.COMMERCIAL_SOFTWARE_UN_INSTALLED) {
	            return InvEventConstants.COMMERCIAL_SOFTWARE_UNINSTALLATION;
	        }
	        if (alertConstantId == InvAlertConstants.UNDER_LICENSE) {
	            return InvEventConstants.UNDER_LICENSED_SOFTWARE;
	        }
	        if (alertConstantId == InvAlertConstants.LICENSE_EXPIRED) {
	            return InvEventConstants.LICENSE_EXPIRED_SOFTWARE_DETECTION_ALERT;
	        }
	        if (alertConstantId == InvAlertConstants.OVER_LICENSE) {
	            return InvEventConstants.SOFTWARE_LICENSE_USAGE_ALERT;
	        }
	        if (alertConstantId == InvAlertConstants.CERTIFICATE_ALERT) {
	            return InvEventConstants.CERTIFICATE_TO_BE_EXPIRED;
	        }
	        // Partition-level and whole-disk free-space alerts are separate inputs with separate
	        // event codes, though getEventVariables groups both with the hardware alerts.
	        if (alertConstantId == InvAlertConstants.PARTITION_DISK_SPACE_ALERT) {
	            return InvEventConstants.INDIVIDUAL_DISK_FREE_SPACE_ALERT;
	        }
	        if (alertConstantId == InvAlertConstants.DISK_SPACE_ALERT) {
	            return InvEventConstants.OVERALL_FREE_SPACE_ALERT;
	        }
	        // Device-specific additions follow, each mapping one alert constant to its matching
	        // event constant. A few names differ between the two sides: for example, CDROM_ADDED
	        // becomes CD_ROM_ADDED and MAPPED_LOG_ADDED becomes MAPPED_LOGICAL_DISK_ADDED.
	        if (alertConstantId == InvAlertConstants.MONITOR_ADDED) {
	            return InvEventConstants.MONITOR_ADDED;
	        }
	        if (alertConstantId == InvAlertConstants.KEYBOARD_ADDED) {
	            return InvEventConstants.KEYBOARD_ADDED;
	        }
	        if (alertConstantId == InvAlertConstants.SOUND_DEVICE_ADDED) {
	            return InvEventConstants.SOUND_DEVICE_ADDED;
	        }
	        if (alertConstantId == InvAlertConstants.POINTING_DEVICE_ADDED) {
	            return InvEventConstants.POINTING_DEVICE_ADDED;
	        }
	        if (alertConstantId == InvAlertConstants.USB_CONTROLLER_ADDED) {
	            return InvEventConstants.USB_CONTROLLER_ADDED;
	        }
	        if (alertConstantId == InvAlertConstants.USB_HUB_ADDED) {
	            return InvEventConstants.USB_HUB_ADDED;
	        }
	        if (alertConstantId == InvAlertConstants.PRINTER_ADDED) {
	            return InvEventConstants.PRINTER_ADDED;
	        }
	        if (alertConstantId == InvAlertConstants.LOGICAL_PARTITION_ADDED) {
	            return InvEventConstants.LOGICAL_PARTITION_ADDED;
	        }
	        if (alertConstantId == InvAlertConstants.MAPPED_LOG_ADDED) {
	            return InvEventConstants.MAPPED_LOGICAL_DISK_ADDED;
	        }
	        if (alertConstantId == InvAlertConstants.PHYSICAL_MEM_ADDED) {
	            return InvEventConstants.PHYSICAL_MEMORY_ADDED;
	        }
	        if (alertConstantId == InvAlertConstants.VIDEO_CONTROLLER_ADDED) {
	            return InvEventConstants.VIDEO_CONTROLLER_ADDED;
	        }
	        if (alertConstantId == InvAlertConstants.IDE_CONTROLLER_ADDED) {
	            return InvEventConstants.IDE_CONTROLLER_ADDED;
	        }
	        if (alertConstantId == InvAlertConstants.PCMCIA_CONTROLLER_ADDED) {
	            return InvEventConstants.PCMCIA_CONTROLLER_ADDED;
	        }
	        if (alertConstantId == InvAlertConstants.NETWORK_ADAPTER_ADDED) {
	            return InvEventConstants.NETWORK_ADAPTER_ADDED;
	        }
	        if (alertConstantId == InvAlertConstants.MODEM_ADDED) {
	            return InvEventConstants.MODEM_ADDED;
	        }
	        if (alertConstantId == InvAlertConstants.SERIAL_PORT_ADDED) {
	            return InvEventConstants.SERIAL_PORT_ADDED;
	        }
	        if (alertConstantId == InvAlertConstants.PARALLEL_PORT_ADDED) {
	            return InvEventConstants.PARALLEL_PORT_ADDED;
	        }
	        if (alertConstantId == InvAlertConstants.MEMORY_SLOT_ADDED) {
	            return InvEventConstants.MEMORY_SLOT_ADDED;
	        }
	        if (alertConstantId == InvAlertConstants.BATTERY_ADDED) {
	            return InvEventConstants.BATTERY_ADDED;
	        }
	        if (alertConstantId == InvAlertConstants.CDROM_ADDED) {
	            return InvEventConstants.CD_ROM_ADDED;
	        }
	        if (alertConstantId == InvAlertConstants.HARD_DRIVE_ADDED) {
	            return InvEventConstants.HARD_DRIVE_ADDED;
	        }
	        if (alertConstantId == InvAlertConstants.BIOS_ADDED) {
	            return InvEventConstants.BIOS_ADDED;
	        }
	        if (alertConstantId == InvAlertConstants.PROCESSOR_ADDED) {
	            return InvEventConstants.PROCESSOR_ADDED;
	        }
	        if (alertConstantId == InvAlertConstants.MOTHERBOARD_ADDED) {
	            return InvEventConstants.MOTHERBOARD_ADDED;
	        }

	        // Removal counterparts of the device branches above, in the same device order, so
	        // adding a device kind means adding one branch to each group.
	        if (alertConstantId == InvAlertConstants.MONITOR_REMOVED) {
	            return InvEventConstants.MONITOR_REMOVED;
	        }
	        if (alertConstantId == InvAlertConstants.KEYBOARD_REMOVED) {
	            return InvEventConstants.KEYBOARD_REMOVED;
	        }
	        if (alertConstantId == InvAlertConstants.SOUND_DEVICE_REMOVED) {
	            return InvEventConstants.SOUND_DEVICE_REMOVED;
	        }
	        if (alertConstantId == InvAlertConstants.POINTING_DEVICE_REMOVED) {
	            return InvEventConstants.POINTING_DEVICE_REMOVED;
	        }
	        if (alertConstantId == InvAlertConstants.USB_CONTROLLER_REMOVED) {
	            return InvEventConstants.USB_CONTROLLER_REMOVED;
	        }
	        if (alertConstantId == InvAlertConstants.USB_HUB_REMOVED) {
	            return InvEventConstants.USB_HUB_REMOVED;
	        }
	        if (alertConstantId == InvAlertConstants.PRINTER_REMOVED) {
	            return InvEventConstants.PRINTER_REMOVED;
	        }
	        if (alertConstantId == InvAlertConstants.LOGICAL_PARTITION_REMOVED) {
	            return InvEventConstants.LOGICAL_PARTITION_REMOVED;
	        }
	        if (alertConstantId == InvAlertConstants.MAPPED_LOG_REMOVED) {
	            return InvEventConstants.MAPPED_LOGICAL_DISK_REMOVED;
	        }
	        if (alertConstantId == InvAlertConstants.PHYSICAL_MEM_REMOVED) {
	            return InvEventConstants.PHYSICAL_MEMORY_REMOVED;
	        }
	        if (alertConstantId == InvAlertConstants.VIDEO_CONTROLLER_REMOVED) {
	            return InvEventConstants.VIDEO_CONTROLLER_REMOVED;
	        }
	        if (alertConstantId == InvAlertConstants.IDE_CONTROLLER_REMOVED) {
	            return InvEventConstants.IDE_CONTROLLER_REMOVED;
	        }
	        if (alertConstantId == InvAlertConstants.PCMCIA_CONTROLLER_REMOVED) {
	            return InvEventConstants.PCMCIA_CONTROLLER_REMOVED;
	        }
	        if (alertConstantId == InvAlertConstants.NETWORK_ADAPTER_REMOVED) {
	            return InvEventConstants.NETWORK_ADAPTER_REMOVED;
	        }
	        if (alertConstantId == InvAlertConstants.MODEM_REMOVED) {
	            return InvEventConstants.MODEM_REMOVED;
	        }
	        if (alertConstantId == InvAlertConstants.SERIAL_PORT_REMOVED) {
	            return InvEventConstants.SERIAL_PORT_REMOVED;
	        }
	        if (alertConstantId == InvAlertConstants.PARALLEL_PORT_REMOVED) {
	            return InvEventConstants.PARALLEL_PORT_REMOVED;
	        }
	        if (alertConstantId == InvAlertConstants.MEMORY_SLOT_REMOVED) {
	            return InvEventConstants.MEMORY_SLOT_REMOVED;
	        }
	        if (alertConstantId == InvAlertConstants.BATTERY_REMOVED) {
	            return InvEventConstants.BATTERY_REMOVED;
	        }
	        if (alertConstantId == InvAlertConstants.CDROM_REMOVED) {
	            return InvEventConstants.CD_ROM_REMOVED;
	        }
	        if (alertConstantId == InvAlertConstants.HARD_DRIVE_REMOVED) {
	            return InvEventConstants.HARD_DRIVE_REMOVED;
	        }
	        if (alertConstantId == InvAlertConstants.BIOS_REMOVED) {
	            return InvEventConstants.BIOS_REMOVED;
	        }
	        if (alertConstantId == InvAlertConstants.PROCESSOR_REMOVED) {
	            return InvEventConstants.PROCESSOR_REMOVED;
	        }
	        if (alertConstantId == InvAlertConstants.MOTHERBOARD_REMOVED) {
	            return InvEventConstants.MOTHERBOARD_REMOVED;
	        }
	        // The two licence-alert levels map to separate event codes, so a critical licence
	        // alert is reported as its own event rather than as LICENSE_ALERT.
	        if (alertConstantId == InvAlertConstants.LICENSE_ALERT) {
	            return InvEventConstants.LICENSE_ALERT;
	        }
	        if (alertConstantId == InvAlertConstants.LICENSE_ALERT_CRITICAL) {
	            return InvEventConstants.LICENSE_ALERT_CRITICAL;
	        }
	        // Unrecognised constants are resolved by the parent, and whatever it returns is passed
	        // back unchanged.
	        return super.getEventCode(alertConstantId);
	    }

	  /**
	   * Translates a placeholder from an alert template into the variable name used for the given
	   * alert type. Matching ignores case, so "$Software_Name$" and "$software_name$" both yield
	   * "$application.name$". Most placeholders map the same way whatever the alert type; only
	   * $detection_time$ and $specified_percent$ look at alertType. variableAlert must not be
	   * null, because the first test calls equalsIgnoreCase on it.
	   */
	  @Override
	  public String getEventVariables(Long alertType, String variableAlert) {
	    	// Alert types whose detection time belongs to hardware rather than to an application.
	    	// The list is rebuilt on each call and is read only by the $detection_time$ test,
	    	// where contains compares entries with equals.
	    	ArrayList hardwareAlertList = new ArrayList();
	    	hardwareAlertList.add(InvAlertConstants.HARDWARE_ADDED);
	    	hardwareAlertList.add(InvAlertConstants.HARDWARE_REMOVED);
	        hardwareAlertList.add(InvAlertConstants.DISK_SPACE_ALERT);
	        hardwareAlertList.add(InvAlertConstants.PARTITION_DISK_SPACE_ALERT);
	    	if (variableAlert.equalsIgnoreCase("$software_name$")) {
	            return "$application.name$";
	        }
	        // This test must stay ahead of the general $detection_time$ branch below; if the two
	        // were swapped, every alert type would get the application form. Example: alertType
	        // DISK_SPACE_ALERT with "$detection_time$" returns "$hardware.detectiontime$", while
	        // SOFTWARE_INSTALLED with the same placeholder returns "$application.detectiontime$".
	        if (variableAlert.equalsIgnoreCase("$detection_time$") && hardwareAlertList.contains(alertType)) {
	            return "$hardware.detectiontime$";
	        }
	        if (variableAlert.equalsIgnoreCase("$detection_time$")) {
	            return "$application.detectiontime$";
	        }
	        if (variableAlert.equalsIgnoreCase("$software_type$")) {
	            return "$application.licensetype$";
	        }
	        if (variableAlert.equalsIgnoreCase("$software_version$")) {
	            return "$application.version$";
	        }
	        if (variableAlert.equalsIgnoreCase("$partition_capacity$")) {
	            return "$hardware.partitioncapacity$";
	        }
	        if (variableAlert.equalsIgnoreCase("$partition_free_percentage$")) {
	            return "$hardware.partitionfreepercent$";
	        }
	        if (variableAlert.equalsIgnoreCase("$partition_free_space$")) {
	            return "$hardware.partitionfreespace$";
	        }
	        if (variableAlert.equalsIgnoreCase("$partition_label$")) {
	            return "$hardware.partitionlabel$";
	        }
	        if (variableAlert.equalsIgnoreCase("$total_capacity$")) {
	            return "$hardware.totalcapacity$";
	        }
	        // Certificate placeholders map into the certificates namespace whatever the alertType.
	        if (variableAlert.equalsIgnoreCase("$expiry_date$")) {
	            return "$certificates.expirydate$";
	        }
	        if (variableAlert.equalsIgnoreCase("$issued_by$")) {
	            return "$certificates.issuedby$";
	        }
	        if (variableAlert.equalsIgnoreCase("$issued_to$")) {
	            return "$certificates.issuedto$";
	        }
	        if (variableAlert.equalsIgnoreCase("$valid_from$")) {
	            return "$certificates.validfrom$";
	        }
	        if (variableAlert.equalsIgnoreCase("$specified_days$")) {
	            return "$certificates.specifieddays$";
	         }
	        if (variableAlert.equalsIgnoreCase("$hardware_desc$")) {
	            return "$hardware.desc$";
	        }
	        if (variableAlert.equalsIgnoreCase("$hardware_name$")) {
	            return "$hardware.name$";
	        }
	        // Two spellings, $hw_type$ and $hardware_type$, are accepted as aliases for the same
	        // variable.
	        if (variableAlert.equalsIgnoreCase("$hw_type$") || variableAlert.equalsIgnoreCase("$hardware_type$")) {
	            return "$hardware.type$";
	        }
	        if (variableAlert.equalsIgnoreCase("$purchase_licenses$")) {
	            return "$application.purchaselicenses$";
	        }
	        if (variableAlert.equalsIgnoreCase("$excess_licenses$")) {
	            return "$application.excesslicenses$";
	        }
	        // Here the placeholder and its target use different words: a shortage is reported as
	        // insufficientlicenses.
	        if (variableAlert.equalsIgnoreCase("$shortage_licenses$")) {
	            return "$application.insufficientlicenses$";
	        }
	        if (variableAlert.equalsIgnoreCase("$used_licenses$")) {
	            return "$application.usedlicenses$";
	        }
	        // The same placeholder serves licence and disk-space thresholds. Only OVER_LICENSE
	        // takes the application form, and any other type, for example DISK_SPACE_ALERT, gets
	        // the hardware form. alertType.equals throws NullPointerException when alertType is
	        // null, but only after this placeholder has matched.
	        if (variableAlert.equalsIgnoreCase("$specified_percent$")) {
	        	if(alertType.equals(InvAlertConstants.OVER_LICENSE)) {
	        		return "$application.specifiedpercent$";
	        	}
	            return "$hardware.specifiedpercent$";
	        }
	        if (variableAlert.equalsIgnoreCase("$total_free_space$")) {
	            return "$hardware.totalfreespace$";
	        }
	        if (variableAlert.equalsIgnoreCase("$free_percentage$")) {
	            return "$hardware.totalfreepercent$";
	        }

		// Placeholders not matched above are handed to the parent together with the original
		// alertType.
		return super.getEventVariables(alertType,variableAlert);
	}




}
