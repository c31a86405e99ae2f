/*
 * Decides whether to show the prompt to migrate the server to 64-bit. It reads OS and server
 * bitness from conf/serverOsArch.props under the server.home directory when that file exists, and
 * otherwise asks runtime utilities for both values. It then unhides the "MIGRATE_DC_TO_64_BIT"
 * message only for a 64-bit OS running a 32-bit server, and hides it in every other case.
 * Exceptions are logged and leave the message state unchanged.
 */
package com.me.galderel.server.task;

import com.me.devicemanagement.framework.server.fileaccess.FileAccessUtil;
import com.me.devicemanagement.framework.server.scheduler.SchedulerExecutionInterface;
import com.me.devicemanagement.onpremise.server.util.SyMUtil;
import com.me.devicemanagement.onpremise.start.StartupUtil;

import java.io.File;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DCArchValidationTask implements SchedulerExecutionInterface
{
    private Logger logger;
    /**
     * Path relative to server.home, built with the platform separator in the static block.
     */
    public static final String SERVER_OS_ARCHITECTURE_FILE;
    
    public DCArchValidationTask() {
        this.logger = Logger.getLogger("DCArchValidationTask");
    }
    
    @Override
    public void executeTask(final Properties props) {
        try {
            final String homeDir = System.getProperty("server.home");
            Properties serverOsArchPro = new Properties();
            final String osArchFile = homeDir + File.separator + DCArchValidationTask.SERVER_OS_ARCHITECTURE_FILE;
            String osArchitecture = "";
            String dcArchitecture = "";
            if (new File(osArchFile).exists()) {
                serverOsArchPro = FileAccessUtil.readProperties(osArchFile);
                // If a key is missing from the file, getProperty returns null. The trim() below
                // then throws, and the catch logs it without touching the message.
                osArchitecture = serverOsArchPro.getProperty("os.arch.bit");
                dcArchitecture = serverOsArchPro.getProperty("server.arch.bit");
            }
            else {
                osArchitecture = SyMUtil.getDCOSArchitecture();
                dcArchitecture = StartupUtil.dcProductArch();
            }
            final com.adventnet.sym.webclient.message.MessageProvider messageProvider = com.adventnet.sym.webclient.message.MessageProvider.getInstance();
            // Both comparisons trim and ignore case, so a value such as " 64-BIT " still matches.
            if (osArchitecture.trim().equalsIgnoreCase("64-bit")) {
                if (dcArchitecture.trim().equalsIgnoreCase("32-bit")) {
                    messageProvider.unhideMessage("MIGRATE_DC_TO_64_BIT");
                }
                else {
                    messageProvider.hideMessage("MIGRATE_DC_TO_64_BIT");
                }
            }
            else {
                messageProvider.hideMessage("MIGRATE_DC_TO_64_BIT");
            }
        }
        catch (final Exception e) {
            this.logger.log(Level.WARNING, "Exception in getting DC 64bit", e);
        }
    }
    
    static {
        SERVER_OS_ARCHITECTURE_FILE = "conf" + File.separator + "serverOsArch.props";
    }
}
