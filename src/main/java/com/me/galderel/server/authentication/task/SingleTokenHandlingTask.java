/*
 * Runs as a scheduled task that restores the active Nginx templates from the copies kept under
 * conf/AuthUpgrade, sets auth.upgrade to enable in the web server properties, calls the security
 * utility's data-source auth upgrade method with FALSE, and removes conf/ws.modtime. The template
 * swap only happens when the AuthUpgrade copy of nginx.conf.template lacks the "#AgentUpgrade"
 * marker, while the other steps run either way. All steps share one try block, so an exception at
 * any point skips the steps after it and is only logged as a warning.
 */
package com.me.galderel.server.authentication.task;

import com.me.galderel.server.util.SecurityUtil;
import com.me.devicemanagement.framework.server.fileaccess.FileAccessUtil;
import com.me.devicemanagement.framework.server.scheduler.SchedulerExecutionInterface;
import com.me.devicemanagement.onpremise.start.util.WebServerUtil;
import com.me.devicemanagement.onpremise.tools.backuprestore.util.FileUtil;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This task makes the following changes:
 * 1) Swaps the Nginx config of upgrade step 1 to normal mode
 * 2) Deletes the ws.modtime file from the conf directory.
 * 3) Enable the AuthUpgrade Task.
 * 
 */
public class SingleTokenHandlingTask implements SchedulerExecutionInterface {
    
    Logger logger = Logger.getLogger(SingleTokenHandlingTask.class.getName());

    @Override
    public void executeTask(Properties taskProps) {
        try {
            // All paths are rooted at the canonical server home, and the nginx, nginxCustom and
            // conf/AuthUpgrade directories each hold their own nginx.conf.template and
            // nginx-ssl.conf.template.
            String serverHome = WebServerUtil.getServerHomeCanonicalPath();
            String nginxConfTemplate = serverHome + File.separator + "nginx" + File.separator + "conf" + File.separator + "nginx.conf.template";
            String nginxCustomConfTemplate = serverHome + File.separator + "nginxCustom" + File.separator + "conf" + File.separator + "nginx.conf.template";
            String nginxConfExcludeTemplate = serverHome + File.separator + "conf" + File.separator + "AuthUpgrade" + File.separator + "nginx.conf.template";

            String nginxsslConfTemplate = serverHome + File.separator + "nginx" + File.separator + "conf" + File.separator + "nginx-ssl.conf.template";
            String nginxCustomsslConfTemplate = serverHome + File.separator + "nginxCustom" + File.separator + "conf" + File.separator + "nginx-ssl.conf.template";
            String nginxsslExcludeTemplate = serverHome + File.separator + "conf" + File.separator + "AuthUpgrade" + File.separator + "nginx-ssl.conf.template";

            String wsModTimeFilePath = serverHome + File.separator + "conf" + File.separator +"ws.modtime";
            // The AuthUpgrade template is read whole and decoded with the platform default
            // charset, only so it can be searched for the marker.
            String nginxExcludeFileContent =new String(FileAccessUtil.getFileAsByteArray(nginxConfExcludeTemplate));
            // Swap only when the excluded template does not contain "#AgentUpgrade"
             if(!nginxExcludeFileContent.contains("#AgentUpgrade")){
                //Reverting back to the normal Nginx config
                FileUtil.swapFiles(nginxConfExcludeTemplate, nginxConfTemplate);
                // Each swap is followed by copying the resulting active template into
                // nginxCustom/conf, so the plain and SSL templates end up matching in both
                // directories. The SSL pair rides on the plain template's marker check and has no
                // check of its own.
                FileUtil.copy(serverHome, nginxConfTemplate, nginxCustomConfTemplate, null);
                FileUtil.swapFiles(nginxsslExcludeTemplate, nginxsslConfTemplate);
                FileUtil.copy(serverHome, nginxsslConfTemplate, nginxCustomsslConfTemplate, null);

              }
            //Enabling the AuthUpgrade task
             WebServerUtil.addOrUpdateWebServerProps("auth.upgrade", "enable");

            //Setting the db strings to false
             SecurityUtil.disableDSAuthUpgrade(Boolean.FALSE);
            //Deleting the ws.modtime file
            if (Files.exists(Paths.get(wsModTimeFilePath))) {
                // The existence check matters because Files.delete throws NoSuchFileException for
                // an absent file, and that would land in the catch below.
                Files.delete(Paths.get(wsModTimeFilePath));
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception occured in AgentMstAccessBlockTask", e);                       
        }
    }    
}
