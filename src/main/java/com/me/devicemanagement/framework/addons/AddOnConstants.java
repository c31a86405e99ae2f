package com.me.devicemanagement.framework.addons;

/**
 * Constants of the add-ons.
 */
public class AddOnConstants {

    /** The file, in each customer's client data folder, that the Addons-Status meta data is written to. */
    public static final String meta_FILE = "addons-status.json";
}
