package com.me.dc.server.factory;

/**
 * Base of DCFactoryConstants, the keys under which the product's implementation classes are
 * looked up. The keys the product uses are all declared by DCFactoryConstants.
 */
public class DCFactoryConstantsCore {
}
