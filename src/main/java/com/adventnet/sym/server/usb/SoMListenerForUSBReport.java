/*
 * Reacts to newly added domains by generating the USB report settings XMLs and the USB alert
 * report settings XMLs for each one. Each domain is identified by the customer ID and NetBIOS
 * domain name read from its event's resource properties. A failure for one domain is logged, and
 * the loop moves on to the next domain.
 */
package com.adventnet.sym.server.usb;

import com.adventnet.sym.server.admin.AbstractSoMListenerImpl;
import com.me.devicemanagement.framework.server.admin.SoMEvent;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SoMListenerForUSBReport extends AbstractSoMListenerImpl{

	private Logger logger = Logger.getLogger( "SoMLogger" );
	/**
	 * This method is to be implemented by Listener Implementation to take actions on adding new domains.
	 * @param somEvents[]
	 */
	@Override
	public void domainsAdded(SoMEvent[] somEvents) {
		
		for (int i = 0; i < somEvents.length; i++ ) {
            Properties props = somEvents[i].resourceProperties;
            String domainName = (String)props.get("DOMAIN_NETBIOS_NAME");
            Long customerID = (Long)props.get("CUSTOMER_ID");
            // Both calls share one try block, so an exception from the report-settings call skips
            // the alert-settings call for that domain.
            try{
            	USBDataUtil.getInstance().generateUsbReportSettingsXMLs(customerID,domainName);
            	USBDataUtil.getInstance().generateUsbAlertReportSettingsXMLs(customerID,domainName);
            }catch(Exception exp){
            	logger.log(Level.WARNING,"Exception while setting default client scan status",exp);
            }
        }
	}
}
