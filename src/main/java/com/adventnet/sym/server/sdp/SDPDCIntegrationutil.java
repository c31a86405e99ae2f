/*
 * Records a summary of managed computer counts in two places: the server_info.props file under the
 * installation's logs directory, and the Computers integration parameter.
 */
package com.adventnet.sym.server.sdp;

import com.adventnet.sym.server.admin.SoMUtil;
import com.adventnet.sym.server.mesolutions.util.SolutionUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.fileaccess.FileAccessUtil;

import java.io.File;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SDPDCIntegrationutil {

    private static final Logger logger = Logger.getLogger("SDPIntegrationLog");

    /*
     * Updates the computers summary in server_info.props and in the integration parameters table
     */
    public static void updateComputerSummary() {
        String computersSummary = null;
        try {
            // A SyMException from either count is logged and skips both writes.
            int managedComputersCount = SoMUtil.getInstance().getManagedComputersCount(null);
            int SDPManagedComputersCount = SoMUtil.getInstance().getSDPComputersCount(false);
            // Example: 40 managed and 25 SDP-managed computers give "managedComputers -- 40 |
            // SDPManagedComputers -- 25".
            computersSummary = "managedComputers -- " + managedComputersCount + " | " + "SDPManagedComputers -- " + SDPManagedComputersCount;
            if (computersSummary != null) {
                String serverInfoLogFile = SyMUtil.getInstallationDir() + File.separator + "logs" + File.separator + "server_info.props";
                Properties serverInfoProps = new Properties();
                serverInfoProps.setProperty("Computers.Summary", computersSummary);
                // The file is written before the table, so if storing the file throws, the
                // integration parameter keeps its previous summary.
                FileAccessUtil.storeProperties(serverInfoProps, serverInfoLogFile, true);
                logger.log(Level.INFO, " Computers.Summary properties updated in SererInfo.Props");
                SolutionUtil.getInstance().updateIntegrationParameter("Computers", computersSummary);
                logger.log(Level.INFO, " Computers.Summary properties updated in Integrationparams Table");
            }
        } 
        catch (SyMException ex) 
        {
            logger.log(Level.INFO, " Exception occurs while getting managed Computers count " + ex);
        } 
        catch (Exception e) 
        {
            logger.log(Level.INFO, " Exception occurs while writing Computers.Summary properties in SererInfo.Props" + e);
        }
    }
}
