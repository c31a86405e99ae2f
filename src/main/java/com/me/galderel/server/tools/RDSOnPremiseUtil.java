/*
 * Manages the remote-control gateway ports on an on-premise server. It checks whether candidate
 * ports are free and writes accepted ports to the web server settings. It records a per-port
 * status code: 1 means taken by the server or another process, 2 means usable but blocked by the
 * firewall, 3 means usable and open. At startup, a background thread either opens the WebSocket
 * gateway ports in the firewall or starts TCP endpoints. The stored statuses are later read back
 * to fill settings properties and the IS_GATEWAY_STARTED parameter, and to show or hide the
 * firewall dialog.
 */
package com.me.galderel.server.tools;

import com.adventnet.i18n.I18N;
import com.adventnet.sym.server.admin.SoMHandler;
import com.adventnet.sym.server.tools.RDSSoMListenerImpl;
import com.adventnet.sym.server.tools.RDSUtil;
import com.adventnet.sym.server.tools.ToolsCommonUtil;
import com.adventnet.sym.server.toolsgateway.call.RTCTurnServerManager;
import com.adventnet.sym.server.util.SyMUtil;
import com.adventnet.sym.winaccess.RDSTerminationHandler;
import com.adventnet.taskengine.util.PersistenceUtil;
import com.me.galderel.start.util.DCWebServerUtil;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.websockets.TCPServerEndpoint;
import com.me.devicemanagement.onpremise.server.scheduler.SchedulerTuningUtil;
import com.me.devicemanagement.onpremise.start.util.WebServerUtil;
import com.me.devicemanagement.onpremise.winaccess.WinAccessProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.tomcat.util.net.openssl.ciphers.OpenSSLCipherConfigurationParser;

public class RDSOnPremiseUtil extends RDSUtil
{
    /**
     * All diagnostics go to the shared "RDSLogger" logger, so the gateway's startup, port checks
     * and firewall changes appear in one log.
     */
    private static Logger logger = Logger.getLogger("RDSLogger");
    /**
     * Lazily created shared instance; getInstance creates it on its first call and returns the
     * same object after that.
     */
    private static RDSOnPremiseUtil rdsUtil = null;
    /**
     * Connector class name that marks a port as held by the server's own NIO connector; a busy
     * port with this protocol is still accepted as a gateway port.
     */
    private static final String CONNECTOR_NIO_PROTOCOL = "org.apache.coyote.http11.Http11NioProtocol";

    public static RDSOnPremiseUtil getInstance() {
        if (rdsUtil == null) {
            rdsUtil = new RDSOnPremiseUtil();
        }
        return rdsUtil;
    }

    /**
     * Only the SSL, non-SSL and useSSL arguments reach updatePortSettings; the two WebSocket port
     * arguments are not passed on.
     */
    public Properties applyPortChanges(int sslPort, int sslPortInDB, int nonSSLPort, int nonSSLPortInDB, int wsSSLPort, int wsNonSSLPort, int useSSL) {
        Properties resultProp = updatePortSettings(sslPort, sslPortInDB, nonSSLPort, nonSSLPortInDB, useSSL);
        return resultProp;
    }

    /**
     * Returns a Properties with RESTART_STATUS ("true"/"false"), STATUS_MESSAGE and HELP_MESSAGE.
     * The SSL port is validated first, and the non-SSL port only if the SSL port passed, so
     * STATUS_MESSAGE names the first port that failed. Example: sslPortNo 8443 equals sslPortDb
     * and the secure WS status is 3, so it is accepted without probing; nonSSLPortNo 8080 is new
     * and busy, but its connector is the NIO protocol, so it is accepted too and both are stored.
     */
    public Properties updatePortSettings(int sslPortNo, int sslPortDb, int nonSSLPortNo, int nonSSLPortDb, int useSSL)
    {
        String sourceMethod = "RDSUtil::updatePortSettings -> ";
        Properties resultProp = new Properties();
        boolean status = true;
        String statusMsg = "";
        String helpMsg = "";
        try
        {
            logger.log(Level.INFO, "Checking availability of ports for restart ...");
            logger.log(Level.INFO, "IS SECURE CONNECTION - " + useSSL);
            logger.log(Level.INFO, "Gateway SSL PORT - " + sslPortNo);
            logger.log(Level.INFO, "Gateway NON SSL PORT - " + nonSSLPortNo);

            boolean isPortAvailable = false;
            String connectorProtocol = null;

            // An unchanged SSL port whose recorded status is 2 or 3 is taken as already usable, so
            // it is not probed. Probing it would fail because the running gateway itself holds it.
            if (sslPortNo == sslPortDb && getSecureWSPortStatus() > 1)
            {
                isPortAvailable = true;
            } else
            {
                // The SSL port must be free for both TCP and UDP, because the same port number is
                // also opened for UDP further down in this class.
                isPortAvailable = checkPortAvailability(sslPortNo) && checkUdpPortAvailability(sslPortNo);
                if (!isPortAvailable)
                {
                    connectorProtocol = DCWebServerUtil.getConnectorProtocolByPort(String.valueOf(sslPortNo));
                    if (connectorProtocol != null && connectorProtocol.equals(CONNECTOR_NIO_PROTOCOL))
                    {
                        isPortAvailable = true;
                    } else
                    {
                        statusMsg = I18N.getMsg("dc.rc.rdsSetngsAction.portInUse", new Object[]{String.valueOf(sslPortNo)});
                    }
                }
            }
            // Cleared so the non-SSL check starts from no connector result, independent of the SSL
            // lookup.
            connectorProtocol = null;
            if (isPortAvailable)
            {
                if (nonSSLPortNo == nonSSLPortDb && getNonSecureWSPortStatus() > 1)
                {
                    isPortAvailable = true;
                } else
                {
                    // Only a TCP probe is done for the non-SSL port, unlike the SSL port.
                    isPortAvailable = checkPortAvailability(nonSSLPortNo);
                    if (!isPortAvailable)
                    {
                        connectorProtocol = DCWebServerUtil.getConnectorProtocolByPort(String.valueOf(nonSSLPortNo));
                        if (connectorProtocol != null && connectorProtocol.equals(CONNECTOR_NIO_PROTOCOL))
                        {
                            isPortAvailable = true;
                        } else
                        {
                            statusMsg = I18N.getMsg("dc.rc.rdsSetngsAction.portInUse", new Object[]{String.valueOf(nonSSLPortNo)});
                        }
                    }
                }
            }
            if (isPortAvailable)
            {
                // Both keys are written together in one settings update, and only after both ports
                // passed.
                Properties portProps = new Properties();
                portProps.setProperty("wss.port", String.valueOf(sslPortNo));
                portProps.setProperty("ws.port", String.valueOf(nonSSLPortNo));
                DCWebServerUtil.storeProperWebServerSettings(portProps, Boolean.FALSE);

                status = true;
                // Stores status 2 for a port the firewall blocks and 3 otherwise, matching the
                // codes produced by checkPortCurrentStatus. The first argument picks the secure
                // (true) or non-secure (false) gateway port.
                if (WinAccessProvider.getInstance().isFirewallEnabledInDCServer(sslPortNo))
                {
                    ToolsCommonUtil.getInstance().setGatewayPortStatus(true, 2);
                }
                else
                {
                    ToolsCommonUtil.getInstance().setGatewayPortStatus(true, 3);
                }
                if (WinAccessProvider.getInstance().isFirewallEnabledInDCServer(nonSSLPortNo))
                {
                    ToolsCommonUtil.getInstance().setGatewayPortStatus(false, 2);
                }
                else
                {
                    ToolsCommonUtil.getInstance().setGatewayPortStatus(false, 3);
                }
                logger.log(Level.INFO, sourceMethod + "Gateway ports updated in websettings configuration file !!!");

                // Replaces any earlier message; on this path no port-in-use message was set
                // anyway.
                statusMsg = I18N.getMsg("dc.tools.port_settings.modified");
                helpMsg = I18N.getMsg("dc.tools.port_settings.restart_server");
                // Marks the server as not restarted since the change, because the new ports take
                // effect only after a restart.
                ToolsCommonUtil.getInstance().setServerRestartedStatus(false);
            }
            else
            {
                status = false;
                logger.log(Level.WARNING, sourceMethod + "Gateway ports update failed due to port unavailability ...");
            }
        }
        catch (Exception ex)
        {
            status = false;
            // Message lookup is wrapped separately so a failing I18N call cannot escape the outer
            // catch; STATUS_MESSAGE then keeps its earlier value.
            try
            {
                statusMsg = I18N.getMsg("dc.rc.rccontent.gw_restart_unable");
            }
            catch (Exception excep)
            {
                logger.log(Level.WARNING, sourceMethod + "Exception while accessing I18N key.", excep);
            }
            logger.log(Level.WARNING, sourceMethod + "Caught exception while restarting port ...", ex);
        }

        resultProp.setProperty("RESTART_STATUS", Boolean.toString(status));
        resultProp.setProperty("STATUS_MESSAGE", statusMsg);
        resultProp.setProperty("HELP_MESSAGE", helpMsg);

        return resultProp;
    }

    /**
     * Returns right after starting a background thread. Only the pool resize and the password load
     * run on the caller's thread, and an exception from either skips the thread entirely. Inside
     * the thread, each of the four stages has its own try, so a failure in one stage is logged and
     * the later stages still run.
     */
    public void doRDSStartupHandling()
    {
        try
        {
            updateOutgoingDataSenderCorePoolSize();
            ToolsCommonUtil.getInstance().populateCompressPassword();
            Thread threadObj = new Thread()
            {
                @Override
                public void run()
                {
                    try
                    {
                        // Reset the server restarted status on gateway start
                        ToolsCommonUtil.getInstance().resetServerRestartedStatus();

                        // The casts below unbox Integer values, so a missing key throws
                        // NullPointerException. The catch below then logs it, and the
                        // termination-handler stage still follows.
                        HashMap gwDetails = getRDSPortDetails();
                        if (gwDetails != null)
                        {
                            logger.log(Level.INFO, "---------------Starting Remote Control Gateway------------------");
                            logger.log(Level.INFO, "Gateway Details - " + gwDetails);
                            int sslPortNo = (Integer) gwDetails.get("GATEWAY_SSL_PORT");
                            int nonSSLPortNo = (Integer) gwDetails.get("GATEWAY_NONSSL_PORT");

                            int tcpSSLPort = (Integer) gwDetails.get("TCP_SSL_PORT");
                            int tcpNonSSLPort = (Integer) gwDetails.get("TCP_NONSSL_PORT");

                            int wsSSLPortNo = (Integer) gwDetails.get("WS_SSL_PORT");
                            int wsNonSSLPortNo = (Integer) gwDetails.get("WS_NONSSL_PORT");

                            int useSsl = (Integer) gwDetails.get("USE_SSL");
                            boolean isPortFree = false;
                            logger.log(Level.INFO, "doRdsStartupHandling - useMyComputerGateway flag not Set - Setting up WebSocket Gateway");
                            // With isTcpEnabled false, only WebSocket gateway statuses and the
                            // started flag are set. Otherwise each TCP endpoint is started only
                            // when its port differs from the server's HTTP/SSL ports, passes
                            // checkWithGatewayPorts, and is free.
                            if (!isTcpEnabled)
                            {
                                // Must run before setGatewayStatus, which reads the port statuses
                                // this call stores.
                                checkAndSetGatewayPortStatus(sslPortNo, nonSSLPortNo);
                                setGatewayStatus(useSsl);
                            }
                            else
                            {
                                logger.log(Level.INFO, "doRdsStartupHandling - UseTcp Flag enabled - Starting TCP Server Endpoint");
                                if (checkWithServerPorts(tcpSSLPort) && checkWithGatewayPorts(tcpSSLPort, sslPortNo, nonSSLPortNo))
                                {
                                    isPortFree = checkPortAvailability(tcpSSLPort);
                                    if (!isPortFree)
                                    {
                                        logger.log(Level.INFO, "SSL port : " + tcpSSLPort + " is in use");
                                    }
                                    else
                                    {
                                        TCPServerEndpoint.getInstance().setSSLPort(tcpSSLPort);
                                        // start(true) starts the SSL endpoint after its port is
                                        // set. The non-SSL endpoint below follows the same pattern
                                        // with start(false).
                                        TCPServerEndpoint.getInstance().start(true);
                                    }
                                }
                                else
                                {
                                    logger.log(Level.WARNING, "TCP SSL port : " + tcpSSLPort + " is invalid");
                                }
                                // Reset so the non-SSL decision is not influenced by the SSL
                                // result.
                                isPortFree = false;
                                if (checkWithServerPorts(tcpNonSSLPort) && checkWithGatewayPorts(tcpNonSSLPort, sslPortNo, nonSSLPortNo) )
                                {
                                    isPortFree = checkPortAvailability(tcpNonSSLPort);
                                    if (!isPortFree)
                                    {
                                        logger.log(Level.INFO, "Non SSL port : " + tcpNonSSLPort + " is in use");
                                    } else
                                    {
                                        TCPServerEndpoint.getInstance().setNonSslPort(tcpNonSSLPort);
                                        TCPServerEndpoint.getInstance().start(false);
                                    }
                                }
                                else
                                {
                                    logger.log(Level.WARNING, "TCP Non SSL port : " + tcpNonSSLPort + " is invalid");
                                }
                            }
                        }
                    } catch (Exception ex)
                    {
                        logger.log(Level.SEVERE, "RDSUtil::doRDSStartupHandling -> Exception while starting Gateway. ", ex);
                    }
                    try
                    {
                        // The instance is obtained before the static notify call, so the handler
                        // has been created before it is notified.
                        RDSTerminationHandler.getInstance();
                        RDSTerminationHandler.notifyIsAliveThread();
                    } catch (Exception ex)
                    {
                        logger.log(Level.SEVERE, "RDSUtil::doRDSStartupHandling -> Exception while notifying RDSTerminationHandler. " + ex);
                    }
                    try
                    {
                        updateConnectionStoppedStatus();
                    } catch (Exception ex)
                    {
                        logger.log(Level.SEVERE, "RDSUtil::doRDSStartupHandling -> Exception while updating Connection Stop Status. " + ex);
                    }
                    try
                    {
                        RDSSoMListenerImpl rdsSoMListener = new RDSSoMListenerImpl();
                        // Registers a listener with SoMHandler; it is created anew on every
                        // startup run.
                        SoMHandler.getInstance().addSoMListener(rdsSoMListener);
                    } catch (Exception ex)
                    {
                        logger.log(Level.SEVERE, "RDSUtil::doRDSStartupHandling -> Exception while adding RDS SoM Listener. " + ex);
                    }
                }
            };
            threadObj.start();
        } catch (Exception ex)
        {
            logger.log(Level.SEVERE, "RDSUtil::doRDSStartupHandling -> Caught exception Gateway start function call. ", ex);
        }

        logger.log(Level.INFO, "RDSUtil::doRDSStartupHandling -> Ends");
    }

    /**
     * Reads the configured size of "wsOutgoingDataPool" and applies it as the executor's core
     * size. A size of 0 is treated as invalid and leaves the executor unchanged.
     */
    private void updateOutgoingDataSenderCorePoolSize() throws Exception {
        String outgoingDataSenderPoolName = "wsOutgoingDataPool";
        int outgoingDataPoolSize = SchedulerTuningUtil.getThreadPoolSize(outgoingDataSenderPoolName);
        if (outgoingDataPoolSize != 0) {
            ThreadPoolExecutor outgoingDataSenderPoolExecutor = PersistenceUtil.getExecutor(outgoingDataSenderPoolName);
            outgoingDataSenderPoolExecutor.setCorePoolSize(outgoingDataPoolSize);
            // With a 10 ms keep-alive and core-thread timeout enabled, even core threads exit
            // after 10 ms idle, so the pool shrinks to zero when there is no outgoing data.
            outgoingDataSenderPoolExecutor.setKeepAliveTime(10, TimeUnit.MILLISECONDS);
            outgoingDataSenderPoolExecutor.allowCoreThreadTimeOut(true);
            logger.log(Level.INFO, "Setting outgoing data sender thread pool size to {0}", new Object[]{outgoingDataPoolSize});
        } else {
            logger.log(Level.WARNING, "Invalid thread pool size for outgoing data sender thread pool");
        }
    }

    /**
     * Writes "true" to IS_GATEWAY_STARTED only when the port for the chosen mode has status 2 or
     * 3. Example: useSsl 1 and secure status 3 gives "true"; useSsl 0 and non-secure status 1
     * gives "false". Any useSsl other than 1 is treated as non-secure.
     */
    private void setGatewayStatus(int useSsl) {
        String paramName = "IS_GATEWAY_STARTED";
        String gatewayStatus = "false";
        if (useSsl == 1) {
            if (getGatewaySecurePortStatus() > 1) {
                gatewayStatus = "true";
            }
        } else {
            if (getGatewayNonSecurePortStatus() > 1) {
                gatewayStatus = "true";
            }
        }
        logger.log(Level.INFO, "Setting {0} = {1}", new Object[]{paramName, gatewayStatus});
        SyMUtil.updateSyMParameter(paramName, gatewayStatus);
    }

    /**
     * Validates a single port for the chosen mode and returns the same three keys as
     * updatePortSettings. I18N failures propagate to the caller through the throws clause.
     */
    public Properties updateUseSslChange(int useSsl, int port) throws Exception
    {
        String sourceMethod = "RDSUtil::updateUseSslChange -> ";
        String statusMsg = "";
        String helpMsg = "";
        Properties resultProps = new Properties();
        logger.log(Level.INFO, sourceMethod + "USE_SSL : " + useSsl + ", PORT_NO : " + port);
        String portKey;
        if (useSsl == 1)//SSL implies secure. (1 -> secure; 0 -> non-secure)
        {
            portKey = "wss.port";
        } else
        {
            portKey = "ws.port";
        }

        // A port the web server has already started counts as success, with nothing stored and
        // empty messages.
        boolean isPortStarted = DCWebServerUtil.isPortStarted(String.valueOf(port));
        boolean status;

        if (isPortStarted)
        {
            status = true;
        } else
        {
            // Only a free port is written, under wss.port for SSL or ws.port otherwise, and the
            // restarted flag is cleared because the change needs a restart.
            if (checkPortAvailability(port))
            {
                Properties portProp = new Properties();
                portProp.setProperty(portKey, String.valueOf(port));
                DCWebServerUtil.storeProperWebServerSettings(portProp, Boolean.FALSE);
                status = true;
                statusMsg = I18N.getMsg("dc.tools.port_settings.modified");
                helpMsg = I18N.getMsg("Restart Endpoint Central Server to work with Tools");
                ToolsCommonUtil.getInstance().setServerRestartedStatus(false);
            } else
            {
                status = false;
                statusMsg = I18N.getMsg("dc.rc.rdsSetngsAction.portInUse", new Object[]{String.valueOf(port)});
            }
        }
        logger.log(Level.INFO, sourceMethod + "RESTART_STATUS : " + status + ", STATUS_MESSAGE : " + statusMsg);

        resultProps.setProperty("RESTART_STATUS", Boolean.toString(status));
        resultProps.setProperty("STATUS_MESSAGE", statusMsg);
        resultProps.setProperty("HELP_MESSAGE", helpMsg);

        return resultProps;
    }

    /**
     * The two modes answer different questions. For a web server port, true means the web server
     * already has that port started. Otherwise, true means checkPortAvailability found it free.
     */
    public boolean isPortAvailableForDC(int port, boolean isWebServerPort) {
        boolean portStatus = false;
        if (isWebServerPort) {
            portStatus = DCWebServerUtil.isPortStarted(String.valueOf(port));
        } else {
            portStatus = checkPortAvailability(port);
        }
        return portStatus;
    }

    /**
     * Probes both gateway ports as web server ports and reads the TURN status. Any port with
     * status 2 is opened in the firewall and promoted to 3, and the three results are stored at
     * the end.
     */
    public void checkAndSetGatewayPortStatus(int securePort, int nonSecurePort) {
        String sourceMethod = "RDSUtil::checkAndSetGatewayPortStatus -> ";

        // The second argument true makes the probe ask whether the web server has started the
        // port, rather than whether it is free.
        int gwSecurePortStatus = checkPortCurrentStatus(securePort, true);
        int gwNonSecurePortStatus = checkPortCurrentStatus(nonSecurePort, true);
        int turnPortStatus = RTCTurnServerManager.getInstance().getTurnPortStatus();
        
        try {
            if (gwSecurePortStatus == 2) {
                // If an open fails, the SyMException skips the remaining opens. Those ports keep
                // status 2, while any already opened stay at 3.
                WinAccessProvider.getInstance().openFirewallPort(securePort);
                logger.log(Level.INFO, "{0}Opening TCP secure port {1} in Windows Firewall", new Object[]{sourceMethod, securePort});
                gwSecurePortStatus = 3;
            }
            if (gwNonSecurePortStatus == 2) {
                WinAccessProvider.getInstance().openFirewallPort(nonSecurePort);
                logger.log(Level.INFO, "{0}Opening TCP insecure port {1} in Windows Firewall", new Object[]{sourceMethod, nonSecurePort});
                gwNonSecurePortStatus = 3;
            }
            if (turnPortStatus == 2) {
                // The TURN rule is opened for UDP on the secure gateway port number, not on a
                // separate port.
                WinAccessProvider.getInstance().openFirewallPort(securePort,"UDP");
                logger.log(Level.INFO, "{0}Opening UDP port {1} in Windows Firewall", new Object[]{sourceMethod, securePort});
                turnPortStatus = 3;
            }
        } catch (SyMException ex) {
            logger.log(Level.SEVERE, "{0}Exception while opening port in firewall\n{1}", new Object[]{sourceMethod, ex});
        }
        // Reached even after an exception, so the stored statuses always reflect what was actually
        // opened.
        ToolsCommonUtil.getInstance().setGatewayPortStatus(true, gwSecurePortStatus);
        ToolsCommonUtil.getInstance().setGatewayPortStatus(false, gwNonSecurePortStatus);
        RTCTurnServerManager.getInstance().setTurnPortStatus(turnPortStatus);
    }

    /**
     * Probes both WebSocket ports as non-web-server ports and stores their statuses. It returns a
     * two-bit code: bit 0 is set when the secure port is usable (status above 1) and bit 1 when
     * the non-secure port is usable. Example: secure 3 and non-secure 1 gives 1; both 2 gives 3.
     */
    public int checkAndSetWSPortStatus(int securePort, int nonSecurePort) {
        String sourceMethod = "RDSUtil::checkAndSetWSPortStatus ";
        int validationResult = 0;
        int wsSecurePortStatus = checkPortCurrentStatus(securePort, false);
        int wsNonSecurePortStatus = checkPortCurrentStatus(nonSecurePort, false);
        setWSPortStatus(true, wsSecurePortStatus);
        setWSPortStatus(false, wsNonSecurePortStatus);
        // Every pair of statuses falls into exactly one of these four branches, so the initial 0
        // is kept only when both ports are unusable.
        if ((wsSecurePortStatus <= 1) && (wsNonSecurePortStatus <= 1)) {
            validationResult = 0;
        } else if ((wsSecurePortStatus > 1) && (wsNonSecurePortStatus <= 1)) {
            validationResult = 1;
        } else if ((wsSecurePortStatus <= 1) && (wsNonSecurePortStatus > 1)) {
            validationResult = 2;
        } else if ((wsSecurePortStatus > 1) && (wsNonSecurePortStatus > 1)) {
            logger.log(Level.SEVERE, sourceMethod + "Both Web socket secure and non secure ports are not occupied by DC processes.");
            validationResult = 3;
        }
        return validationResult;
    }

    /**
     * Returns 1 when the port is one of the server's own HTTP, SSL or NIO ports, or is not
     * available. Otherwise it returns 2 when the firewall blocks the port and 3 when it does not.
     * The initial 0 is always replaced.
     */
    public int checkPortCurrentStatus(int portNum, boolean isWebServerPort) {
        String sourceMethod = "checkPortCurrentStatus ";
        int portStatus = 0;
        ArrayList<Integer> dcUsedPorts = new ArrayList<>();
        // The int port numbers are boxed into Integers, so contains compares by value against the
        // autoboxed portNum.
        dcUsedPorts.add(com.me.devicemanagement.onpremise.server.util.SyMUtil.getWebServerPort());
        dcUsedPorts.add(com.me.devicemanagement.onpremise.server.util.SyMUtil.getSSLPort());
        dcUsedPorts.add(com.me.devicemanagement.onpremise.server.util.SyMUtil.getNioWebServerPort());
        if (!dcUsedPorts.contains(portNum)) {
            logger.log(Level.FINE, sourceMethod + "Port not used by DC Server");
            if (isPortAvailableForDC(portNum, isWebServerPort)) {
                logger.log(Level.FINE, sourceMethod+"Port "+portNum+" is available for use !!");
                try {
                    if (!(WinAccessProvider.getInstance().isFirewallEnabledInDCServer(portNum))) {
                        logger.log(Level.FINE, sourceMethod+"Port "+portNum+" is not blocked in Server Firewall !!");
                        portStatus = 3;
                    }
                    else{
                        logger.log(Level.INFO, sourceMethod+"Port "+portNum+" is blocked in Server Firewall !!");
                        portStatus = 2;
                    }
                } catch (Exception ex) {
                    logger.log(Level.SEVERE, sourceMethod + "Exception while checking Firewall status for port - " + portNum, ex);
                    // A failed firewall query is treated as not blocked (3), so the port is not
                    // reported as needing a firewall change.
                    portStatus = 3;
                }
            } else {
                logger.log(Level.INFO, sourceMethod+"Port "+portNum+" is being used by some other process !!");
                portStatus = 1;
            }
        } else {
            logger.log(Level.INFO, sourceMethod+"Port "+portNum+" is being used by DC Server !!");
            portStatus = 1;
        }
        return portStatus;
    }

    /**
     * Returns false if either port equals the server's HTTP or SSL port, or if reading those ports
     * throws. Example: server ports 8020/8383 and gateway 8443/8383 give false on the non-SSL
     * check.
     */
    private boolean checkWithServerPorts(int sslPort, int nonSslPort) {
        String methodName = "RDSUtil::checkWithServerPorts";
        try {
            int dcHttpPort = com.me.devicemanagement.onpremise.server.util.SyMUtil.getWebServerPort();
            int dcSslPort = com.me.devicemanagement.onpremise.server.util.SyMUtil.getSSLPort();

            logger.log(Level.INFO, methodName + " -> DC Ports -> HTTP : " + dcHttpPort + "; SSL : " + dcSslPort);
            logger.log(Level.INFO, methodName + " -> Gateway Ports -> SSL/ : " + sslPort + "; Non-SSL : " + nonSslPort);

            if (sslPort == dcHttpPort || sslPort == dcSslPort) {
                logger.log(Level.WARNING, "Gateway SSL port conflicts with DC Ports. Returning FALSE!!");
                return false;
            }

            if (nonSslPort == dcHttpPort || nonSslPort == dcSslPort) {
                logger.log(Level.WARNING, "Gateway Non-SSL port conflicts with DC Ports. Returning FALSE!!");
                return false;
            }


            logger.log(Level.INFO, methodName + " -> RDS ports and DC ports are DIFFERENT!!");
        } catch (Exception ex) {
            logger.log(Level.SEVERE, methodName + " -> Exception occured", ex);
            return false;
        }
        return true;
    }

    /**
     * Single-port form used for the TCP endpoints at startup. It returns false on a clash with the
     * server HTTP/SSL port or on any exception, so an unreadable configuration blocks the start.
     */
    private boolean checkWithServerPorts(int portNo)
    {
        try
        {
            int dcHTTPPort = com.me.devicemanagement.onpremise.server.util.SyMUtil.getWebServerPort();
            int dcSSLPort = com.me.devicemanagement.onpremise.server.util.SyMUtil.getSSLPort();

            logger.log(Level.INFO, "RDSUtil::checkWithServerPorts -> DC Ports      -> HTTP : " + dcHTTPPort + "; SSL : " + dcSSLPort);
            logger.log(Level.INFO, "RDSUtil::checkWithServerPorts -> Gateway Ports -> SSL/Non-SSL : " + portNo);

            if ((portNo == dcHTTPPort) || (portNo == dcSSLPort)) {
                logger.log(Level.SEVERE, "Gateway port conflicts with DC Ports. Returning FALSE!!");
                return false;
            }

            logger.log(Level.INFO, "RDSUtil::checkWithServerPorts -> RDS Port and DC Ports are DIFFERENT!!");
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "RDSUtil::checkWithServerPorts -> Exception occured", ex);
            return false;
        }
        return true;
    }

    /**
     * Checks the gateway port for the current mode against the firewall and stores
     * SHOW_RDS_GETWAY_PORT_STATUS_DIALOG as "true" when blocked and "false" when open. A missing
     * USE_SSL value fails the unboxing and is only logged, leaving the parameter unset.
     */
    public void setRDSPortFirewallStatus()
    {
        int rdsPortFriewallStatus = -1;
        try
        {
            HashMap settingsHash = getRCConnectionDetailsHash();

            Integer gwPort = (Integer) settingsHash.get("GATEWAY_SSL_PORT");
            Integer useSSLInt = (Integer) settingsHash.get("USE_SSL");
            // useSSL 0 switches to the non-SSL port; any other value keeps the SSL port.
            if(useSSLInt == 0)
            {
                gwPort = (Integer) settingsHash.get("GATEWAY_NONSSL_PORT");
            }
            logger.log(Level.INFO, "RDSUtil::setRDSPortFirewallStatus -> GateWayPortNo  : "+ gwPort);

            boolean rdsPortRes = WinAccessProvider.getInstance().isFirewallEnabledInDCServer(gwPort);
            logger.log(Level.INFO, "RDSUtil::setRDSPortFirewallStatus -> webServerPortRes: " + rdsPortRes);

            if (rdsPortRes == false)
            {
                SyMUtil.updateSyMParameter("SHOW_RDS_GETWAY_PORT_STATUS_DIALOG", String.valueOf(Boolean.FALSE));
                logger.log(Level.INFO, "Firewall PORTs (geteWay) are opened.");
            }
            else
            {
                SyMUtil.updateSyMParameter("SHOW_RDS_GETWAY_PORT_STATUS_DIALOG", String.valueOf(Boolean.TRUE));
                logger.log(Level.INFO, "Firewall PORTs (geteWay) are not opened.");
            }
            logger.log(Level.INFO, "RDSUtil::setRDSPortFirewallStatus -> status           : " + rdsPortFriewallStatus);
        }
        catch (Exception ex)
        {
            logger.log(Level.WARNING, "RDSUtil::setRDSPortFirewallStatus -> Caught Exception : ", ex);
        }
    }

    /**
     * Reads the cached dialog flag. If the parameter is absent, it computes and stores the flag
     * but still returns false for this call. An empty value also returns false.
     */
    public boolean getGetwayPortFirewallStatus()
    {
        logger.log(Level.FINE, "Entering getGetwayPortFriewallStatus");

        String showDialogStr = SyMUtil.getSyMParameter("SHOW_RDS_GETWAY_PORT_STATUS_DIALOG");

        boolean showDialog = false;
        if (showDialogStr == null)
        {
            setRDSPortFirewallStatus();
        }
        else if(showDialogStr != null && !showDialogStr.equals(""))
        {
            showDialog = Boolean.parseBoolean(showDialogStr);
        }
        logger.log(Level.FINE, "Exit getGetwayPortFriewallStatus" + showDialog);
        return showDialog;
    }

    /**
     * Fills the caller's Properties in place. It adds the firewall flag and both gateway port
     * statuses as strings, and adds the WebSocket statuses and AWS gateway state only when
     * isMyComputerGatewayEnabled is true.
     */
    public void getRDSSettingsProps(Properties settingProps)
    {
        // May trigger the firewall check and store the flag on first use, through
        // getGetwayPortFirewallStatus.
        Boolean b = getGetwayPortFirewallStatus();
        settingProps.setProperty("isFirewallEnabled", b.toString());

        int gwSSLPortStatus = getGatewaySecurePortStatus();
        settingProps.setProperty("gatewaySecurePortStatus", getGatewayPortStatusString(gwSSLPortStatus));

        int gwNonSSLPortStatus = Integer.valueOf(getGatewayNonSecurePortStatus());
        settingProps.setProperty("gatewayNonSecurePortStatus", getGatewayPortStatusString(gwNonSSLPortStatus));

        if(isMyComputerGatewayEnabled())
        {
            int wsSSLPortStatus = getSecureWSPortStatus();
            int wsNonSSLPortStatus = getNonSecureWSPortStatus();
            settingProps.setProperty("wsSecurePortStatus", getGatewayPortStatusString(wsSSLPortStatus));
            settingProps.setProperty("wsNonSecurePortStatus", getGatewayPortStatusString(wsNonSSLPortStatus));
            settingProps.setProperty("isAwsGatewayStarted", String.valueOf(getAWSGatewayStatus()));
        }
    }

    /*
     * Returns the server's cipher suites in JSSE format,
     * parsed from the OpenSSL cipher expression in the web server settings.
     * Falls back to "TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384" when none are found or on error.
    */
    private String[] getServerCipherSuites(){
        String sourceMethod = "getServerCipherSuites";
        String[] defaultCipherList = {"TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384"};
        try {
            Properties webserverSettings = WebServerUtil.getWebServerSettings(false);
            String openSSLExpression = webserverSettings.getProperty("apache.sslciphersuite");
            // A null or unparsable expression surfaces as an exception and is handled by the catch
            // below.
            List<String> jsseList = OpenSSLCipherConfigurationParser.parseExpression(openSSLExpression);            
            if(jsseList.isEmpty())
            {
                return defaultCipherList;
        }
            // The array is sized exactly, so toArray fills and returns that same array with the
            // suites in parser order.
            String[] jsseArray = new String [jsseList.size()];
            jsseArray = jsseList.toArray(jsseArray);
            return jsseArray;
        }
        catch (Exception exp) {
        logger.log(Level.WARNING, "{0} Exception caught while fetching Server sslCipherSuite {1}",new Object[]{sourceMethod,exp});
        return defaultCipherList;
        }
    }
}
