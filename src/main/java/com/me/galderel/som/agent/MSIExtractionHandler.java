/*
 * Extracts the agent and distribution-server MSI packages from their self-extracting executables
 * in the server's agent folder at startup, then records whether each MSI is present. handleStartup
 * logs entry and delegates to extractAgentAndDSMsi. For each executable, that method runs it with
 * the argument "extractmsi" only when the exe exists and its MSI does not, so later startups skip
 * work already done. Its finally block writes both availability flags to the startup tracking
 * details, whether or not extraction threw.
 */
package com.me.galderel.som.agent;

import com.adventnet.sym.server.agent.AgentConstants;
import com.me.devicemanagement.onpremise.start.StartupDataHandler;
import com.me.devicemanagement.onpremise.start.util.WebServerUtil;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MSIExtractionHandler{

    private static Logger logger = Logger
            .getLogger(MSIExtractionHandler.class.getName());

    private static MSIExtractionHandler MSI_EXTRACTION_HANDLER_INSTANCE = null;

    /**
     * Built once per instance from the server.home system property; if that property is unset,
     * string concatenation yields a path beginning with "null".
     */
    private final String agentDir = System
            .getProperty("server.home")
            + File.separator
            + "webapps"
            + File.separator
            + "DesktopCentral"
            + File.separator
            + "agent";

    /**
     * Creates the shared instance on the first call and returns that same instance on later calls.
     */
    public static MSIExtractionHandler getInstance() {
        if (MSIExtractionHandler.MSI_EXTRACTION_HANDLER_INSTANCE == null) {
            MSIExtractionHandler.MSI_EXTRACTION_HANDLER_INSTANCE = new MSIExtractionHandler();
        }
        return MSIExtractionHandler.MSI_EXTRACTION_HANDLER_INSTANCE;
    }

    /**
     * Catches every exception, so a failed extraction is logged and does not propagate into the
     * startup sequence that calls it.
     */
    public void handleStartup() {
        try{
            logger
            .log(Level.INFO,"Entering into MSIExtractionHandler.handleStartup() ...!");
            extractAgentAndDSMsi();
        }
        catch(Exception e){
            logger.log(Level.SEVERE,"Exception occurred : ",e);
        }
    }


    public void extractAgentAndDSMsi() {

        try {

            // The MSI is extracted only when the exe is present and the MSI is absent, so an
            // existing MSI is never regenerated.
            if (new File(agentDir + File.separator
                    + AgentConstants.AGENTEXE).exists()) {
                if (!new File(agentDir + File.separator
                        + AgentConstants.AGENTMSI).exists()) {
                    logger.log(Level.INFO,
                            "Going to extract agent MSI from agent exe.");
                    // The command array holds the exe's canonical path followed by the single
                    // argument extractmsi.
                    WebServerUtil.executeCommand(new String[] {

                            new File(agentDir + File.separator
                                    + AgentConstants.AGENTEXE)
                            .getCanonicalPath(), "extractmsi" });

                }
            }
            // Checked separately from the agent branch, so a missing agent exe still allows DS
            // extraction; an exception thrown in the agent branch skips this branch.
            if (new File(agentDir + File.separator
                    + AgentConstants.DISTRIBUTIONSERVERAGENTEXE).exists()) {
                if (!new File(agentDir + File.separator
                        + AgentConstants.DISTRIBUTIONSERVERAGENTMSI).exists()) {
                    logger.log(Level.INFO,
                            "Going to extract DS MSI from DS exe.");
                    WebServerUtil.executeCommand(new String[] {

                            new File(agentDir + File.separator
                                    + AgentConstants.DISTRIBUTIONSERVERAGENTEXE)
                            .getCanonicalPath(), "extractmsi" });
                }
            }
            logger.log(Level.INFO,
                    " extractAgentAndDSMsi complete.");
        } catch (Exception e) {
            logger.log(Level.SEVERE,
                    "Unable to extract AGENT/DS msi from self extractor exe.", e);
        }finally{
                // Runs after success or failure, so each flag reflects what is on disk now; for
                // example, AgentMSIAvailable is "false" when extraction threw and no MSI was
                // written.
                try{
            	StartupDataHandler.addStartupTrackingDetails("AgentMSIAvailable",String.valueOf(new File(agentDir + File.separator + AgentConstants.AGENTMSI).exists()));
                StartupDataHandler.addStartupTrackingDetails("DSMSIAvailable",String.valueOf(new File(agentDir + File.separator + AgentConstants.DISTRIBUTIONSERVERAGENTMSI).exists()));
                }
                catch(Exception e){
                   // A tracking failure is only logged as a warning, so it cannot propagate out of
                   // the method.
                   logger.log(Level.WARNING,"Exception occurred while write tracking props into start props : "+e);
                }
        }

    }
}
