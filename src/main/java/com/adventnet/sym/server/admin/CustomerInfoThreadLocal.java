/*
 * Subclass of the framework's CustomerInfoThreadLocal that adds no members.
 */
package com.adventnet.sym.server.admin;

public class CustomerInfoThreadLocal extends com.me.devicemanagement.framework.server.customer.CustomerInfoThreadLocal {

    public CustomerInfoThreadLocal() {
    }
}
