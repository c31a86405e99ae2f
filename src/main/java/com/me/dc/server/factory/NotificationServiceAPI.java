package com.me.dc.server.factory;

import com.adventnet.sym.server.nsclient.NSResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;

/**
 * The notification server, which keeps a live connection to each agent: whether it runs, its port
 * and alerts, which resources are connected, and the requests sent to them. Obtained through
 * DCApiFactoryProvider.getNotificationServiceAPI (and SoMApiFactoryProvider) under the
 * DC_NOTIFICATION_SERVICE_API_CLASS key.
 */
public interface NotificationServiceAPI {

    boolean isNSEnabled();

    boolean isNSComponentEnabled();

    /** The alert to show about the notification server (for example its port being blocked); null when there is none. */
    String getNSMessageAlerts();

    int getNSPort();

    /** Ids of the resources connected to the notification server now. */
    ArrayList<Long> getLiveResourceList();

    /** The given resources that are connected now. */
    ArrayList<Long> getLiveResourceList(Long[] resourceIds);

    /** Ids of the connected clients of a target other than the agent (for example OSD). */
    ArrayList<Long> getNoNDCLiveResourceList(String target);

    boolean getLiveStatusFromNS(Long resourceId) throws IOException;

    /** Brings the stored live status of the resources in line with the notification server. */
    void syncLiveStatus();

    /** Switches TLS on the notification server; true when it is switched. */
    boolean updateTLS(Boolean tlsEnabled);

    /** Sends the request (with its command) to the connected client of the target; the answer holds the status for the client. */
    NSResponse sendRequest(Long resourceId, String request, int requestCommand, String target) throws Exception;

    /** Asks the agent of the device to scan for patches now. */
    void initiatePatchScan(Long resourceId, Properties userProps, HashMap taskInfoMap) throws Exception;
}
