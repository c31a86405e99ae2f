/*
 * Provides the helpers behind the PAM request servlet. It saves or removes the PAM server settings
 * and integration records, writes the JSON reply, checks that the request parameters an action
 * needs are present, and queues usage events for PAMDCMetrackTask. The instance methods are
 * reached through a lazily created shared instance. The reply writer is static and closes the
 * response stream after one write.
 */
package com.me.galderel.webclient.pam.util;

import com.adventnet.sym.security.Encoder;
import com.adventnet.sym.server.mesolutions.util.SolutionUtil;
import com.me.galderel.webclient.admin.DCPAMImpl;
import com.me.galderel.webclient.pam.constants.PAMDCIntegrationConstants;
import com.me.galderel.webclient.pam.task.PAMDCMetrackTask;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class PAMDCRequestHandlerUtil {
    private static Logger logger = Logger.getLogger("SDPIntegrationLog");
    private static PAMDCRequestHandlerUtil pamdcRequestHandlerUtil = null;

    /**
     * Creates the shared instance on first use and returns it on every later call; the class keeps
     * no other instance state.
     */
    public static PAMDCRequestHandlerUtil getInstance() {
        if (pamdcRequestHandlerUtil == null) {
            pamdcRequestHandlerUtil = new PAMDCRequestHandlerUtil();
        }
        return pamdcRequestHandlerUtil;
    }


    /**
     * Stores the request's serverName, serverPort and pamAuthKey as the
     * "PrivilegedAccessManagement" server settings, with the protocol fixed to https and
     * installationType set to "PAM". It then registers the integration application and handles the
     * keystore file. The resp and action arguments are not used here.
     */
    public void addOrUpdatePAMServerDetails(HttpServletRequest req, HttpServletResponse resp, String action) throws Exception {
        String serverName= req.getParameter("serverName");
        String serverPort= req.getParameter("serverPort");
        String pamAuthKey= req.getParameter("pamAuthKey");
        Properties serverProps = new Properties();
        serverProps.put("serverName",serverName);
        serverProps.put("serverPort",serverPort);
        serverProps.put("serverProtocol","https");
        serverProps.put("sdpEnabled", Boolean.toString(Boolean.TRUE));
        serverProps.put("installationType","PAM");
        // The auth key passes through Encoder.convertToNewBase before it is stored under
        // "sdpAuthKey".
        pamAuthKey = Encoder.convertToNewBase(pamAuthKey);
        serverProps.put("sdpAuthKey",pamAuthKey);
        SolutionUtil.getInstance().addOrUpdateServerSettings("PrivilegedAccessManagement", serverProps);
        SolutionUtil.getInstance().createIntegrationApplication("PrivilegedAccessManagement", 1);
        new DCPAMImpl().handleKeyStoreFile();
        logger.log(Level.INFO,"Successfully saved the PAM360 Server settings");
    }

    /**
     * Clears the stored auth key and turns off the enabled flag while keeping the server, port and
     * protocol. It then drops the "PAM_Integration_Enabled" parameter, updates the integration
     * application record and deletes the PAM keystore file. It returns normally without doing
     * anything when no settings exist.
     */
    public void deletePamIntegration() throws Exception {
        Properties serverSettings = SolutionUtil.getInstance().getServerSettings("PrivilegedAccessManagement");
        if(serverSettings!=null){
            SolutionUtil.getInstance().updateServerDetails(serverSettings.getProperty("SERVER"),serverSettings.getProperty("PORT"),
                                                            serverSettings.getProperty("PROTOCOL"),null,Boolean.FALSE, null, "PrivilegedAccessManagement");
            SolutionUtil.getInstance().deleteIntegrationParameter("PAM_Integration_Enabled");
            SolutionUtil.getInstance().createIntegrationApplication("PrivilegedAccessManagement", 2);
            SolutionUtil.getInstance().deleteIntegKeystoreFile("PAM");
            logger.log(Level.INFO,"Successfully Removed the PAM360 Server settings");
        }
    }

    /**
     * Writes one JSON object with action, status, statusCode and message as UTF-8, for example
     * {"action":"integratePAM","status":"Success","statusCode":20000,...}. Errors while building
     * or writing are only logged, so callers never see them. Closing the writer also closes the
     * response stream.
     */
    public static void generateResponseToPAMServer(HttpServletResponse res, String action, String status, int statusCode, String message) throws IOException {
        ServletOutputStream out = null;
        OutputStreamWriter outputStreamWriter = null;
        try {
            out = res.getOutputStream();
            JSONObject response = new JSONObject();
            response.put("action", action);
            response.put("status", status);
            response.put("statusCode", statusCode);
            response.put("message", message);
            outputStreamWriter = new OutputStreamWriter(out, "UTF-8");
            outputStreamWriter.write(response.toString());
        } catch (Exception ex) {
            logger.log(Level.INFO, "generateResponseToPAMServer Exception:", ex);
        } finally {
            if (outputStreamWriter != null) {
                outputStreamWriter.flush();
                outputStreamWriter.close();
            }
        }
    }

    /**
     * Requires serverName, serverPort and pamAuthKey for integrate and modify, and userName and
     * userDomain for validate. Disable needs nothing. Every other action gives FALSE, and an empty
     * string still counts as present because only null is checked.
     */
    public Boolean isPAMDetailsPresent(HttpServletRequest req,String action){
        Boolean result = Boolean.FALSE;
        if(action.equalsIgnoreCase("integratePAM") || action.equalsIgnoreCase("modifyPAMIntegration")){
            String serverName = req.getParameter("serverName");
            String serverPort= req.getParameter("serverPort");
            String pamAuthKey= req.getParameter("pamAuthKey");
            result = serverName!=null && serverPort!=null && pamAuthKey!=null;
        }
        else if(action.equalsIgnoreCase("validatePAMUser")){
            String userName = req.getParameter("userName");
            String userDomain= req.getParameter("userDomain");
            result = userName!=null && userDomain!=null;
        }
        else if(action.equalsIgnoreCase("disablePAMIntegration")){
            result = Boolean.TRUE;
        }
        return result;
    }

    /**
     * Queues PAMDCMetrackTask to run asynchronously with taskName "PAM_IFRAME_TRACK" and the given
     * code. The code is stored as an Integer, and the task converts it back with toString and
     * parseInt.
     */
    public void addMETrackData(int errorCode){
        HashMap taskInfoMap = new HashMap();
        taskInfoMap.put("taskName", "PAM_IFRAME_TRACK");
        taskInfoMap.put("schedulerTime", System.currentTimeMillis());
        Properties taskProps = new Properties();
        taskProps.put("taskName", "PAM_IFRAME_TRACK");
        taskProps.put(PAMDCIntegrationConstants.ERROR_CODE, errorCode);
        ApiFactoryProvider.getSchedulerAPI().executeAsynchronously(PAMDCMetrackTask.class.getCanonicalName(), taskInfoMap, taskProps,null);
    }
}
