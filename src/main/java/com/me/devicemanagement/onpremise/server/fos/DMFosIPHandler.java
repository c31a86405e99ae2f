/*
 * Command-line entry that removes the failover public IP from this host. When failover is enabled,
 * it reads PublicIP from conf/fos_user.conf under server.home, runs the ipdel tool with that IP,
 * and logs the tool's exit code. Errors are logged and not rethrown.
 */
package com.me.devicemanagement.onpremise.server.fos;

import com.adventnet.persistence.fos.FOS;
import com.me.devicemanagement.framework.server.fileaccess.FileAccessUtil;
import com.me.devicemanagement.onpremise.start.util.DCLogUtil;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DMFosIPHandler {

    public static Logger logger = Logger.getLogger(DMFosIPHandler.class.getName());

    public static void main(String[] args) {
        try {
            unbindIP();
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Issue in DMFosIPHandler", ex);
        }
    }

    public static void unbindIP() {
        try {
            DCLogUtil.initLogger();
            if (FOS.isEnabled()) {
                String fosPropsFilePath = System.getProperty("server.home") + File.separator + "conf" + File.separator + "fos_user.conf";
                String publicIP = FileAccessUtil.readProperties(fosPropsFilePath).getProperty("PublicIP");
                // The tool path is relative, so it resolves against the working directory the
                // process was started in.
                Process ipdeleteProcess = new ProcessBuilder("../tools/fos/bin/ipdel.exe", publicIP).start();
                // Blocks until the tool exits.
                int exitCode = ipdeleteProcess.waitFor();
                logger.log(Level.SEVERE, "Unbinding status {0}", exitCode);
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Issue in unbinding", ex);
        }
    }

}
