package com.me.ems.framework.common.core;

/**
 * Keys of the customer API; each product adds its own in a subclass.
 */
public class APICustomerConstants {
}
