package com.me.mdm.server.inv.actions.resource;

/**
 * An action a device's inventory page offers (name as the actions API takes it, e.g. "fetch_location"): its
 * localized name, and whether it can be taken now, with the remarks why not when it cannot.
 */
public class InventoryAction {

    public String name;

    public String localizedName;

    public boolean isEnabled;

    public String remarks;

    public InventoryAction(String name, String localizedName, boolean isEnabled, String remarks) {
        this.name = name;
        this.localizedName = localizedName;
        this.isEnabled = isEnabled;
        this.remarks = remarks;
    }
}
