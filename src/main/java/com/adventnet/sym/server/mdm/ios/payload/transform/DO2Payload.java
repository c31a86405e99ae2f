package com.adventnet.sym.server.mdm.ios.payload.transform;

import com.adventnet.persistence.DataObject;
import com.adventnet.sym.server.mdm.ios.payload.IOSPayload;

/**
 * Turns a policy's configuration data object into the Apple payloads of that policy.
 */
public interface DO2Payload {

    IOSPayload[] createPayload(DataObject dataObject);
}
