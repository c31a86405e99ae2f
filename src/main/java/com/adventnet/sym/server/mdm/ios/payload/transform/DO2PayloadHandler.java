package com.adventnet.sym.server.mdm.ios.payload.transform;

import com.adventnet.sym.server.mdm.ios.payload.IOSPayload;

/**
 * Helpers shared by the DataObject-to-payload transformers.
 */
public class DO2PayloadHandler {

    /**
     * The payloads of both arrays, those of the first one first; a null array adds nothing, and
     * null is answered only when both are null.
     */
    public static IOSPayload[] mergePayload(IOSPayload[] payloads, IOSPayload[] morePayloads) {
        if (payloads == null) {
            return morePayloads;
        }
        if (morePayloads == null) {
            return payloads;
        }
        IOSPayload[] merged = new IOSPayload[payloads.length + morePayloads.length];
        System.arraycopy(payloads, 0, merged, 0, payloads.length);
        System.arraycopy(morePayloads, 0, merged, payloads.length, morePayloads.length);
        return merged;
    }
}
