package com.me.mdm.server.windows.profile.payload.transform;

import com.adventnet.persistence.DataObject;
import com.me.mdm.server.windows.profile.payload.WindowsPayload;

import java.util.logging.Logger;

/**
 * Turns a profile's stored configuration into its Windows payload, and into the payload that
 * removes it.
 */
public abstract class DO2WindowsPayload {

    protected Logger logger = Logger.getLogger("MDMConfigLogger");

    public abstract WindowsPayload createPayload(DataObject dataObject);

    public abstract WindowsPayload createRemoveProfilePayload(DataObject dataObject);
}
