/*
 * Answers the four customer lifecycle callbacks: the delete, update and first-customer handlers do
 * nothing, and the added handler only unboxes the event's customer ID, which throws if that ID is
 * null.
 */
package com.adventnet.sym.server.admin;

import com.me.devicemanagement.framework.server.customer.CustomerAsyncListener;
import com.me.devicemanagement.framework.server.customer.CustomerEvent;

public class GeneralCustomerAsyncListenerImpl implements CustomerAsyncListener{

	@Override
	public void customerAdded(CustomerEvent customerEvent) {
		customerEvent.customerID.longValue();
	}

	@Override
	public void customerDeleted(CustomerEvent customerEvent) {
		
	}

	@Override
	public void customerUpdated(CustomerEvent customerEvent) {
		
	}

	@Override
	public void firstCustomerAdded(CustomerEvent customerEvent) {
		
	}

}
