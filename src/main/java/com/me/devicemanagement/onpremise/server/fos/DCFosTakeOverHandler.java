/*
 * Runs when this node takes over in failover. It first counts the takeover. It then reads the
 * peer's health counter, waits one poll period taken from fos.conf, and reads the counter again.
 * If the counter rose, the peer is still active, so the takeover is dropped and the console asks
 * for a full restart. Otherwise this node is marked serving and the peer down. Any failure is
 * logged and swallowed, never thrown as FOSException.
 */
package com.me.devicemanagement.onpremise.server.fos;

import com.adventnet.persistence.fos.DBUtil;
import com.adventnet.persistence.fos.FOSException;
import com.adventnet.persistence.fos.TakeOverHandler;
import com.adventnet.tools.prevalent.ConsoleOut;
import com.zoho.framework.utils.FileUtils;

import java.io.File;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DCFosTakeOverHandler implements TakeOverHandler {

    private static final Logger LOG = Logger.getLogger("FailoverMonitorLogger");

    @Override
    public void onTakeover() throws FOSException {
        // Counted before any check, so dropped or failed takeovers are counted too.
        FosUtil.incrementTakeOverCount();
        try {
            Properties Props = FosUtil.getCurrentAndPeerIP();
            if (Props.containsKey("peerIP")) {
                String peerIP = Props.getProperty("peerIP");
                List<String> healthStatus = DBUtil.getHealthStatus(peerIP);
                // Element 1 of the health status list is parsed as a long counter, so a shorter
                // list or a non-numeric value ends in the catch below.
                long counterValueAtTheBeginning = Long.parseLong(healthStatus.get(1));
                LOG.log(Level.SEVERE, "Checking whether server main server is stopped......");
                String confFilePath = (System.getProperty("server.home") + File.separator + "conf" + File.separator + "fos.conf");
                LOG.log(Level.FINER, "Loading FOS properties from file {0}", new Object[]{confFilePath});
                Properties props = FileUtils.readPropertyFile(new File(confFilePath));
                // The wait is the interval times the ratio: with the defaults 5 and 2 the sleep is
                // 10 seconds.
                int totalPollTime = Integer.parseInt(props.getProperty("updatecounter.interval", "5")) * Integer.parseInt(props.getProperty("ratioOfPollIntervaltoUpdateCounter", "2"));
                Thread.sleep(totalPollTime * 1000);
                healthStatus = DBUtil.getHealthStatus(peerIP);
                long counterValueAtTheEnd = Long.parseLong(healthStatus.get(1));
                // A higher value after the wait means the peer kept updating its counter during
                // the poll period.
                if (counterValueAtTheEnd > counterValueAtTheBeginning) {
                    LOG.log(Level.SEVERE, "Race conditon restarting the server to continue as slave");
                    ConsoleOut.println("Restart the SERVER Completely");
                } else {
                    LOG.log(Level.SEVERE, "Main server stopped");
                    // Without a currentIP entry, only the peer is marked down.
                    if (Props.containsKey("currentIP")) {
                        FosUtil.updateFOSStatus(Props.getProperty("currentIP"), "serving");
                    }
                    FosUtil.updateFOSStatus(peerIP, "down");
                }
            }
        } catch (Exception ex) {
            LOG.log(Level.SEVERE, "Expection while taking over", ex);
        }
    }
}
