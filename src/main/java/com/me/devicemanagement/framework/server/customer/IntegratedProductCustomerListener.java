package com.me.devicemanagement.framework.server.customer;

import java.util.List;
import java.util.Properties;

/**
 * Interface that defines the Customer Lister for a MSP - IntegratedProduct relationship
 */
public interface IntegratedProductCustomerListener {
	
	/**
	 * Returns the Authorised Customer list for an MSP Customer and IntegratedProduct relationship
	 */
	List getCustomerList(Properties paramsMap);
}
