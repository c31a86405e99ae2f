/*
 * Reacts to customer lifecycle events. On add, it enables full JSON for the new customer,
 * populates default file scan rules, generates the client rule data file and runs the file
 * extension rule populator, in that order; any exception stops the later steps and is logged. On
 * delete, it removes the customer's disk-space alert status rows. First-added and updated events
 * do nothing.
 */
package com.adventnet.sym.server.inventory;

import com.me.devicemanagement.framework.server.customer.CustomerEvent;
import com.me.devicemanagement.framework.server.customer.CustomerListener;

import java.util.logging.Level;
import java.util.logging.Logger;

public class InventoryCustomerListenerImpl implements CustomerListener {
	
	private static Logger logger = Logger.getLogger("InventoryLog");
	
	public void firstCustomerAdded(CustomerEvent customerEvent) {
		
	}

	public void customerAdded(CustomerEvent customerEvent) {
		try{
			Long customerId = customerEvent.customerID;
			InvDBUtil.updateFullJsonEnabled(customerId);

			InvFileScanUtil.populateDefaultFileScanRules(InvFileScanUtil.getFileScanRulesConfFileJSONObject(), customerId);
			new InvFileScanUtil().generateFileScanRulesClientDataJSONFile(customerId);

			InvFileScanRulesUtil.invFileExtentionRulepopulator(customerId, null);
		}catch(Exception e){
			logger.log(Level.SEVERE, "Exception in listener customersAdded", e);
		}
	}

	public void customerDeleted(CustomerEvent customerEvent) {
		InvDBUtil.delete("InvDiskSpaceAlertSentStatus", "CUSTOMER_ID", customerEvent.customerID);
	}

	public void customerUpdated(CustomerEvent customerEvent) {
	}

}
