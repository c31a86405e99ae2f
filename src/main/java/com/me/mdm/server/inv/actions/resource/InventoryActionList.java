package com.me.mdm.server.inv.actions.resource;

import java.util.ArrayList;
import java.util.List;

/**
 * The actions a device's inventory page offers, in the order shown.
 */
public class InventoryActionList {

    public List<InventoryAction> actions = new ArrayList<>();
}
