package com.me.devicemanagement.framework.server.customer;

import java.util.List;
import java.util.Properties;

/**
 * Interface that defines the Remote Office Lister for a MSP - IntegratedProduct relationship
 */
public interface IntegratedProductROListener {
	
	/**
	 * Returns the Authorised Remote Office list for an MSP Remote Office and IntegratedProduct relationship
	 */
	List getRemoteOfficeList(Properties paramsMap);
}
