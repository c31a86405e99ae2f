package com.me.mdm.server.util;

import com.me.devicemanagement.framework.server.csv.CustomerParamsHandler;

/**
 * The MDM parameters kept per customer; they are the product's customer parameters (CustomerParams).
 */
public class MDMCustomerParamsHandler extends CustomerParamsHandler {
}
