/*
 * Cleans up failover settings from the command line and can load the failover modules into a
 * running server. Given the argument disableFOS, main starts a standalone persistence layer,
 * clears the failover entries and exits. loadFOSModule reads a server parameter. It either
 * rewrites the failover config and loads FOS and MonitorFailover in place, or only changes the
 * module start-stop setup. Modules loaded here are kept in a static list so stopModule can stop
 * them later.
 */
package com.me.devicemanagement.onpremise.server.fos;

import com.adventnet.mfw.ConsoleOut;
import com.adventnet.mfw.modulestartup.ModuleStartStopProcessor;
import com.adventnet.persistence.StandAlonePersistence;
import com.adventnet.persistence.fos.DBUtil;
import com.adventnet.persistence.fos.FOS;
import com.me.devicemanagement.framework.server.fileaccess.FileAccessUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.devicemanagement.onpremise.start.FOSUtil;
import com.me.devicemanagement.onpremise.start.util.DCLogUtil;
import com.me.ems.onpremise.server.core.FosServerSettingsUtil;
import com.me.ems.onpremise.server.util.MonitorFailover;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class FOSOperation extends StandAlonePersistence {

    public static Logger logger = Logger.getLogger(FOSOperation.class.getName());
    /**
     * Filled by loadModule in load order and read by stopModule. It is never cleared.
     */
    private static List<ModuleStartStopProcessor> moduleStopList = new ArrayList<ModuleStartStopProcessor>();

    public static void main(String[] args) {
        try {
            DCLogUtil.initLogger();
            // With no arguments, args[0] throws, and the catch below logs the exception.
            if (args[0].equalsIgnoreCase("disableFOS")) {
                new FOSOperation().startServer();
                FosServerSettingsUtil.cleanUpFosEntries();
                logger.log(Level.SEVERE, "FOS CleanUp Done");
                ConsoleOut.println("-------------------------------------------");
                ConsoleOut.println("FOS CleanUp Completed");
                ConsoleOut.println("-------------------------------------------");
                // Exit is reached only after cleanup returns. On any exception, main logs it and
                // returns normally.
                System.exit(0);
            } else {
                ConsoleOut.println("Invalid input");
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while Disabling FOS", ex);
        }
    }

    @Override
    public void startServer() throws Exception {
        try {
            // Start failures are logged without the exception and not rethrown, so main goes on to
            // cleanup regardless.
            super.startServer();
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Unable to start the server while Disabling FOS");
        }
    }

    public static void loadFOSModule() {
        try {
            if (FOS.isEnabled()) {
                return;
            } else {
                // Any value other than "true", ignoring case, selects the start-stop-processor
                // path instead of loading modules now.
                boolean isDynamicFosLoadingEnabled=Boolean.parseBoolean(SyMUtil.getServerParameter("isDynamicFosLoadingEnabled"));
                if (isDynamicFosLoadingEnabled) {
                    enableFos();
                    loadModule(Arrays.<ModuleStartStopProcessor>asList(new FOS(), new MonitorFailover()));
                }else{
                    FOSUtil.modifyModuleStartStopProcessor(true);
                }
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Unable to load FOS Module dynamically");
        }
    }

    private static void enableFos() throws Exception {
        String fosUserConf = System.getProperty("server.home") + File.separator + "conf" + File.separator + "fos_user.conf";
        Properties fosRewriteProps = FileAccessUtil.readProperties(fosUserConf);
        // The user settings are copied with EnableFos forced to true, and the failover config is
        // regenerated from them before the node is checked to start as failover.
        fosRewriteProps.setProperty("EnableFos", "true");
        FosServerSettingsUtil.generateFosConf(fosRewriteProps);
        FOSUtil.checkAndStartAsFos();
    }

    private static void loadModule(List<ModuleStartStopProcessor> module) throws Exception {
        for (ModuleStartStopProcessor mod : module) {
            mod.initialize();
            mod.preStartProcess();
            if (mod instanceof FOS) {
                // The FOS module's config is handed to DBUtil after pre-start and before
                // post-start runs.
                DBUtil.setConfig(((FOS) mod).getFOSConfig());
            }
            mod.postStartProcess();
            moduleStopList.add(mod);
        }
    }

    public static void stopModule() {
        try {
            // Stops modules in load order. The first failure ends the loop, and later modules are
            // left running.
            for (ModuleStartStopProcessor module : moduleStopList) {
                module.stopProcess();
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Unable to Stop Module", ex);
        }
    }
}
