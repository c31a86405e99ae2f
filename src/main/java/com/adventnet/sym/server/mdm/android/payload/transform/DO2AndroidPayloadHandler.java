package com.adventnet.sym.server.mdm.android.payload.transform;

import com.adventnet.persistence.DataObject;
import com.adventnet.sym.server.mdm.android.payload.AndroidPayload;

/**
 * Turns a policy's configuration data object into its Android payload.
 */
public abstract class DO2AndroidPayloadHandler {

    public abstract AndroidPayload createPayload(DataObject dataObject);
}
