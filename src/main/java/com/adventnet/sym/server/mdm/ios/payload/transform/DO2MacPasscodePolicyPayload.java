/*
 * Builds the Mac passcode policy payloads by passing the same data object to the generic passcode
 * policy transformer and returning its payloads merged into a fresh result.
 */
package com.adventnet.sym.server.mdm.ios.payload.transform;

import com.adventnet.persistence.DataObject;
import com.adventnet.sym.server.mdm.ios.payload.IOSPayload;

public class DO2MacPasscodePolicyPayload implements DO2Payload{

	@Override
	public IOSPayload[] createPayload(DataObject dobj)
	{
		IOSPayload[] iosps = null;
		DO2PasscodePolicyPayload dopp = new DO2PasscodePolicyPayload();
		IOSPayload[] payloads = dopp.createPayload(dobj);
		iosps = DO2PayloadHandler.mergePayload(iosps, payloads);

		return iosps;
	}
}
