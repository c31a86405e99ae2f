/*
 * Contract for building the response body string for one endpoint request.
 */
package com.me.mdm.server.ios.declarativeMgmt;

import java.util.HashMap;

public interface DDMEndpointResponseGenerator {
    String getDDMResponseData(String endPoint, String strUDID, Long collectionID, HashMap hashPlist) throws Exception;
}
