package com.adventnet.sym.server.sdp.factory;

import com.adventnet.sym.server.sdp.HelpDeskRequestInterface;

import java.util.Map;

/**
 * The help desk request operations that only the on-premise help desk server offers: its build
 * number, the technician behind the stored key and requester lookups through the v3 API.
 */
public interface SdpRequestInterface extends HelpDeskRequestInterface {

    Long getSDPBuildNumber();

    String getTechnicianNamefromSDP();

    Map getSDPRequesterDetailsV3(String domainName, String userName, String authenticationKey, String apiURL);
}
