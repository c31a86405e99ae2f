/*
 * Switches the web app between demo and normal variants when the demo mode settings load. After
 * the parent's loading step, it copies either the demo or the normal index page and robots file
 * over the live ones. In demo mode it also sets the captcha-disable parameter.
 */
package com.me.galderel.server.demo;

import com.adventnet.sym.server.util.SyMUtil;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.logging.Level;

public class DemoUtil
        extends com.me.devicemanagement.onpremise.server.util.DemoUtil {

    /**
     * The parent's load runs before the two steps below, because both of them branch on
     * isDemoMode().
     */
    @Override
    public void loadDemoModeValFromConf() {
        super.loadDemoModeValFromConf();
        handleDemoSpecificFiles();
        disableCaptcha();
    }

    /**
     * Existing index.html and robots.txt are overwritten, and each copy keeps its source file's
     * attributes. Any failure, such as a missing source file, is logged and swallowed. So if the
     * first copy succeeds and the second fails, only the index page is switched.
     */
    public void handleDemoSpecificFiles() {
        try {
            String indexFileDir = System.getProperty("server.home") + File.separator + "webapps" + File.separator + "DesktopCentral" + File.separator + "html";
            String robotsFileDir = System.getProperty("server.home") + File.separator + "webapps" + File.separator + "DesktopCentral";
            String demoIndexFile = "demo_index.html";
            String normalIndexFile = "normal_index.html";
            String indexFile = "index.html";
            String demoRobotsFile = "demo_robots.txt";
            String normalRobotsFile = "normal_robots.txt";
            String robotsFile = "robots.txt";

            if(isDemoMode()) {
                Files.copy(Paths.get(indexFileDir + File.separator + demoIndexFile), Paths.get(indexFileDir + File.separator + indexFile), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
                Files.copy(Paths.get(robotsFileDir + File.separator + demoRobotsFile), Paths.get(robotsFileDir + File.separator + robotsFile), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
            } else {
                Files.copy(Paths.get(indexFileDir + File.separator + normalIndexFile), Paths.get(indexFileDir + File.separator + indexFile), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
                Files.copy(Paths.get(robotsFileDir + File.separator + normalRobotsFile), Paths.get(robotsFileDir + File.separator + robotsFile), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
            }
        } catch (Exception e) {
            logger.log(Level.WARNING,"Demo specific file handling failed.",e);
        }
    }

    /**
     * Writes the parameter only in demo mode; outside demo mode nothing is reset, so an earlier
     * true value stays.
     */
    private void disableCaptcha(){
        if(isDemoMode()) {
            SyMUtil.updateSyMParameter("disableCaptcha", "true");
        }
    }
}
