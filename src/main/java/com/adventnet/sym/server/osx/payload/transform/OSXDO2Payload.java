package com.adventnet.sym.server.osx.payload.transform;

import com.adventnet.persistence.DataObject;
import com.adventnet.sym.server.osx.payload.OSXPayload;

/**
 * Turns the stored rows of one macOS configuration into its profile payload.
 */
public interface OSXDO2Payload {

    OSXPayload createPayload(DataObject dataObject);
}
