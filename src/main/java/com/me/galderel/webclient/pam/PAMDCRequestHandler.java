/*
 * Serves as the HTTP endpoint that a PAM server calls to check users against this console and to
 * set up, change or remove its integration. GET and POST both go through doGet. It first refuses
 * non-standalone and MSP/SaaS setups and installs without the ACP add-on, then checks the
 * parameters the action needs before dispatching to one of four handlers. Each handler branches on
 * the "PAM_Integration_Enabled" integration parameter and answers with a JSON status through
 * PAMDCRequestHandlerUtil.generateResponseToPAMServer. Usage events are queued with
 * addMETrackData, to be counted later by a scheduled task.
 */
package com.me.galderel.webclient.pam;

import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.authentication.DCCoreUserHandler;
import com.adventnet.sym.server.mesolutions.util.SolutionUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.galderel.webclient.pam.constants.PAMDCIntegrationConstants;
import com.me.galderel.webclient.pam.util.PAMDCRequestHandlerUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;

import java.io.IOException;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class PAMDCRequestHandler extends HttpServlet {
    private static Logger logger = Logger.getLogger("SDPIntegrationLog");

    /**
     * POST just delegates, so both verbs read the same request parameters and take the same path.
     */
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        doGet(req, resp);
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        String action= req.getParameter("action");
        boolean isMSPorSAS = CustomerInfoUtil.getInstance().isMSPorSAS();
        boolean isSS =  !SyMUtil.isStandaloneInstance();
        try{
            // These setup checks come before the action is looked at, so every action, even an
            // unknown one, gets STATUS_DC_NOT_STANDALONE (10001) here.
            if(isSS ||isMSPorSAS){
                PAMDCRequestHandlerUtil.generateResponseToPAMServer(resp,action,"Failed", PAMDCIntegrationConstants.STATUS_DC_NOT_STANDALONE,"DC/ACP trying to Integrate is not standalone");
                return;
            }
            if(!CustomerInfoUtil.isACPAddonEnabled()){
                // Only validatePAMUser records the missing-ACP case for usage tracking; the other
                // actions just get the failure reply.
                if(action.equalsIgnoreCase("validatePAMUser")){
                    PAMDCRequestHandlerUtil.getInstance().addMETrackData(PAMDCIntegrationConstants.STATUS_ACP_NOT_ENABLED);
                }
                PAMDCRequestHandlerUtil.generateResponseToPAMServer(resp,action,"Failed", PAMDCIntegrationConstants.STATUS_ACP_NOT_ENABLED,"AppCtrl not enabled.");
                return ;
            }
            // Action names that isPAMDetailsPresent does not know yield false, so for example
            // action=foo is answered with STATUS_INVALID_DATA (10006) "PAM details missing" rather
            // than being dropped silently.
            if(!PAMDCRequestHandlerUtil.getInstance().isPAMDetailsPresent(req,action)){
                logger.log(Level.INFO,"PAMDC: Attached PAM details not valid");
                PAMDCRequestHandlerUtil.generateResponseToPAMServer(resp,action,"Failed",PAMDCIntegrationConstants.STATUS_INVALID_DATA,"PAM details missing");
                return ;
            }
            else{
                // Names are matched ignoring case, as in isPAMDetailsPresent, so the two lists of
                // action names have to stay in step.
                if(action.equalsIgnoreCase("validatePAMUser")){
                    validatePAMUser(req,resp,action);
                }else if(action.equalsIgnoreCase("integratePAM")){
                    integratePAM(req,resp,action);
                }
                else if(action.equalsIgnoreCase("disablePAMIntegration")){
                    deletePAMIntegration(req,resp,action);
                }
                else if(action.equalsIgnoreCase("modifyPAMIntegration")){
                    modifyPAMIntegration(req,resp,action);
                }
            }
        }
        catch (Exception ex){
            // Any exception from the checks or handlers ends here with statusCode 500, including a
            // missing action parameter once the code reaches equalsIgnoreCase.
            logger.log(Level.INFO, "PAMDC: PamdcRequestHandler Exception", ex);
            PAMDCRequestHandlerUtil.generateResponseToPAMServer(resp,action,"Failed", 500,"Error occurred during "+action);
        }
    }

    /**
     * Grants access only when the integration is on, a login exists for the user and domain pair,
     * and that login has the AppCtrl_Read role. The result is cached in the server cache map
     * "PAM_USERS" under "userName_userDomain", so user jdoe in domain corp is stored as
     * "jdoe_corp" mapped to "true" or "false".
     */
    private void validatePAMUser(HttpServletRequest req, HttpServletResponse resp, String action) throws IOException {
        String userName = req.getParameter("userName");
        String userDomain= req.getParameter("userDomain");

        if(SolutionUtil.getInstance().getIntegrationParams("PAM_Integration_Enabled")){
            // A null login id means no account exists for this user and domain pair.
            Long loginId = DCCoreUserHandler.getLoginIdForUser(userName,userDomain);
            if(loginId!=null) {
                if (DCCoreUserHandler.isUserInRole(loginId, "AppCtrl_Read")) {
                    ApiFactoryProvider.getCacheAccessAPI().getMapImpl().ServerCache.key("PAM_USERS")
                            .put(userName + "_" + userDomain, String.valueOf(Boolean.TRUE));
                    PAMDCRequestHandlerUtil.generateResponseToPAMServer(resp, action, "Success", PAMDCIntegrationConstants.STATUS_SUCCESS, "User have access to ACP");
                }
                else {
                    PAMDCRequestHandlerUtil.getInstance().addMETrackData(PAMDCIntegrationConstants.STATUS_USER_NOT_ACCESSIBLE);
                    ApiFactoryProvider.getCacheAccessAPI().getMapImpl().ServerCache.key("PAM_USERS")
                            .put(userName + "_" + userDomain, String.valueOf(Boolean.FALSE));
                    logger.log(Level.INFO, "PAMDC: User does not have access to ACP:: User:{0} Domain:{1}", new Object[]{userName, userDomain});
                    PAMDCRequestHandlerUtil.generateResponseToPAMServer(resp, action, "Failed", PAMDCIntegrationConstants.STATUS_USER_NOT_ACCESSIBLE, "User does not have access to ACP");
                }
            }
            else{
                PAMDCRequestHandlerUtil.getInstance().addMETrackData(PAMDCIntegrationConstants.STATUS_USER_NOT_AVAILABLE);
                logger.log(Level.INFO, "PAMDC: PAM user not available in EC:: User:{0} Domain:{1}", new Object[]{userName, userDomain});
                PAMDCRequestHandlerUtil.generateResponseToPAMServer(resp,action,"Failed",PAMDCIntegrationConstants.STATUS_USER_NOT_AVAILABLE,"PAM user not available in EC");
            }
        }
        else{
            logger.log(Level.INFO, "PAMDC: PAM Integration not Available");
            PAMDCRequestHandlerUtil.generateResponseToPAMServer(resp,action,"Failed",PAMDCIntegrationConstants.STATUS_NO_INTEGRATED,"PAM DC Integration not available");
        }
        // This runs after every branch above, so each validation call queues an iframe-access
        // event in addition to any error event already queued.
        PAMDCRequestHandlerUtil.getInstance().addMETrackData(PAMDCIntegrationConstants.STATUS_IFRAME_ACCESSED);
    }

    /**
     * Changes settings only when the integration is on and the given serverName matches the stored
     * SERVER value ignoring case. A different server name is answered with "Success" and
     * STATUS_INTEGRATION_NOT_MODIFIED (10003), and nothing is saved.
     */
    private void modifyPAMIntegration(HttpServletRequest req, HttpServletResponse resp, String action) throws Exception {

        if(SolutionUtil.getInstance().getIntegrationParams("PAM_Integration_Enabled")){
            String serverName = req.getParameter("serverName");
            Properties serverSettings = SolutionUtil.getInstance().getServerSettings("PrivilegedAccessManagement");
            if(serverName.equalsIgnoreCase(serverSettings.getProperty("SERVER"))){
                PAMDCRequestHandlerUtil.getInstance().addOrUpdatePAMServerDetails(req, resp, action);
                PAMDCRequestHandlerUtil.generateResponseToPAMServer(resp,action,"Success",PAMDCIntegrationConstants.STATUS_SUCCESS,"PAM DC Integration Modified Successfully");
            }else {
                PAMDCRequestHandlerUtil.generateResponseToPAMServer(resp,action,"Success",PAMDCIntegrationConstants.STATUS_INTEGRATION_NOT_MODIFIED,"PAM DC Integration not modified");
            }
        }
        else{
            logger.log(Level.INFO, "PAMDC: PAM Integration not Available");
            PAMDCRequestHandlerUtil.generateResponseToPAMServer(resp,action,"Failed",PAMDCIntegrationConstants.STATUS_NO_INTEGRATED,"PAM DC Integration not modified");
        }
    }


    /**
     * Removal is allowed only while the integration flag is set; otherwise the reply is
     * STATUS_NO_INTEGRATED (10005).
     */
    private void deletePAMIntegration(HttpServletRequest req, HttpServletResponse resp, String action) throws Exception {
        if (SolutionUtil.getInstance().getIntegrationParams("PAM_Integration_Enabled")) {
            // When no PAM server settings are stored, this call does nothing, and the success
            // reply below is still sent.
            PAMDCRequestHandlerUtil.getInstance().deletePamIntegration();
            PAMDCRequestHandlerUtil.generateResponseToPAMServer(resp, action, "Success", PAMDCIntegrationConstants.STATUS_SUCCESS, "PAM DC Integration removed Successfully");
            logger.log(Level.INFO, "PAMDC: PAM DC Integration Removed Successfully");
        } else {
            PAMDCRequestHandlerUtil.generateResponseToPAMServer(resp, action, "Failed", PAMDCIntegrationConstants.STATUS_NO_INTEGRATED, "PAM DC Integration not available");
            logger.log(Level.INFO, "PAMDC: DeletePAMIntegration : Integration not Available");
        }
    }



    /**
     * Saves the server details before setting the flag, so if saving throws, the flag stays unset
     * and the caller may try integratePAM again. A second call after success gets
     * STATUS_ALREADY_INTEGRATED (10004).
     */
    private void integratePAM(HttpServletRequest req, HttpServletResponse resp,String action) throws Exception {
        if(!SolutionUtil.getInstance().getIntegrationParams("PAM_Integration_Enabled")){
            PAMDCRequestHandlerUtil.getInstance().addOrUpdatePAMServerDetails(req, resp, action);
            SolutionUtil.getInstance().updateIntegrationParameter("PAM_Integration_Enabled", "true");
            PAMDCRequestHandlerUtil.generateResponseToPAMServer(resp, action, "Success", PAMDCIntegrationConstants.STATUS_SUCCESS, "PAM DC Integration Completed Successfully");
            logger.log(Level.INFO, "PAMDC: PAM DC Integration Completed Successfully");
        }
        else{
            logger.log(Level.INFO,"PAMDC: PAM Already Integrated");
            PAMDCRequestHandlerUtil.generateResponseToPAMServer(resp,action,"Failed",PAMDCIntegrationConstants.STATUS_ALREADY_INTEGRATED,"PAM Already Integrated");
        }
    }

}
