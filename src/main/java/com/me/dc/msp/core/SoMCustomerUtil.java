package com.me.dc.msp.core;

/**
 * The scope-of-management layer of the customer utilities: the framework's customer checks
 * (com.me.ems.framework.common.core.CustomerUtil), under which the DC CustomerUtil adds its own.
 */
public class SoMCustomerUtil extends com.me.ems.framework.common.core.CustomerUtil {
}
