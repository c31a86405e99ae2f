// Stand-in for the maker's notification server, which holds a live connection to every agent and
// pushes requests to them. No such server runs here, so no agent is ever connected: the live
// lists are empty, requests to an agent fail as unreachable, and TLS cannot be switched. The port
// it would listen on is read from home/conf/ns-settings.conf (ns.port).
package com.me.dc.server.factory;

import com.adventnet.sym.server.nsclient.NSResponse;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class NotificationServiceStandIn implements NotificationServiceAPI {

    private static final Logger LOGGER = Logger.getLogger("SoMLogger");

    @Override
    public boolean isNSEnabled() {
        return false;
    }

    @Override
    public boolean isNSComponentEnabled() {
        return false;
    }

    @Override
    public String getNSMessageAlerts() {
        return null;
    }

    @Override
    public int getNSPort() {
        Properties settings = new Properties();
        File file = new File(System.getProperty("server.home", "."), "conf" + File.separator + "ns-settings.conf");
        try (InputStream in = new FileInputStream(file)) {
            settings.load(in);
        } catch (IOException ex) {
            LOGGER.log(Level.WARNING, "Notification server settings not read from {0}: {1}", new Object[]{file, ex.getMessage()});
        }
        return Integer.parseInt(settings.getProperty("ns.port", "8027").trim());
    }

    @Override
    public ArrayList<Long> getLiveResourceList() {
        return new ArrayList<>();
    }

    @Override
    public ArrayList<Long> getLiveResourceList(Long[] resourceIds) {
        return new ArrayList<>();
    }

    @Override
    public ArrayList<Long> getNoNDCLiveResourceList(String target) {
        return new ArrayList<>();
    }

    @Override
    public boolean getLiveStatusFromNS(Long resourceId) throws IOException {
        return false;
    }

    @Override
    public void syncLiveStatus() {
        LOGGER.log(Level.FINE, "No notification server runs; no resource is live");
    }

    @Override
    public boolean updateTLS(Boolean tlsEnabled) {
        return false;
    }

    @Override
    public NSResponse sendRequest(Long resourceId, String request, int requestCommand, String target) throws Exception {
        LOGGER.log(Level.INFO, "No notification server runs; request {0} not sent to {1} {2}", new Object[]{requestCommand, target, resourceId});
        NSResponse response = new NSResponse();
        response.setResponseStatus(resourceId, NSResponse.CLIENT_NOT_CONNECTED);
        return response;
    }

    @Override
    public void initiatePatchScan(Long resourceId, Properties userProps, HashMap taskInfoMap) throws Exception {
        throw new IOException("Resource " + resourceId + " is not connected to the notification server");
    }
}
