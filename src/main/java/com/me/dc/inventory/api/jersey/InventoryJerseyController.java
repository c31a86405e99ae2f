/*
 * Collects the inventory authorization filter and the inventory REST resource classes into one
 * set, which a Jersey application can register. The static method builds and returns a new set on
 * each call, and the private constructor keeps the class from being instantiated.
 */
package com.me.dc.inventory.api.jersey;

import com.me.dc.inventory.api.authorization.InventoryAuthorizationFilter;
import com.me.dc.inventory.api.v1.controller.InvBlockExecutableController;
import com.me.dc.inventory.api.v1.controller.InvComputerController;
import com.me.dc.inventory.api.v1.controller.InvFileScanController;
import com.me.dc.inventory.api.v1.controller.InvHardwareController;
import com.me.dc.inventory.api.v1.controller.InvSoftwareController;
import com.me.dc.inventory.api.v1.controller.InventoryContoller;

import java.util.HashSet;
import java.util.Set;

public class InventoryJerseyController {

    private InventoryJerseyController() {
    }

    public static Set<Class<?>> inventoryJerseyController() {

        // A new set is built per call, so a caller that adds or removes entries does not change
        // what later callers receive.
        final Set<Class<?>> inventoryJerseyControllerSet = new HashSet<>(8);

        inventoryJerseyControllerSet.add(InventoryAuthorizationFilter.class);

        inventoryJerseyControllerSet.add(InvBlockExecutableController.class);
        inventoryJerseyControllerSet.add(InvComputerController.class);
        inventoryJerseyControllerSet.add(InvFileScanController.class);
        inventoryJerseyControllerSet.add(InvHardwareController.class);
        inventoryJerseyControllerSet.add(InvSoftwareController.class);
        inventoryJerseyControllerSet.add(InventoryContoller.class);

        return inventoryJerseyControllerSet;
    }
}
