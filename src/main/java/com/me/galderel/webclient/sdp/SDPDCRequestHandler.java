/*
 * Serves a second servlet endpoint for integration requests, where POST is handled as GET and the
 * action comes only from the action query parameter. Two setup actions, updateSDPDetails and
 * addConfig, are forwarded before any API key check when the installation is not MSP; every
 * request then has its parameters logged and must pass validateAPIKey before the remaining actions
 * are dispatched. Private wrappers forward each action to the handler from
 * SdpFactoryProvider.getSdpDCRequestHandler() and log exceptions rather than rethrowing them. The
 * validateAPIkey action is handled inline and records the login behind the key as an integration
 * parameter.
 */
package com.me.galderel.webclient.sdp;

import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.mesolutions.util.SolutionUtil;
import com.adventnet.sym.server.sdp.SdpRequestConstants;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.me.galderel.server.apikeymgmt.validations.SDPAPIKeyValidations;
import com.me.galderel.webclient.mesolutions.DCPluginUtil;
import com.me.galderel.webclient.sdp.factory.SdpFactoryProvider;
import com.me.devicemanagement.framework.server.apikeymgmt.AuthUserDOModel;
import com.me.ems.onpremise.apikeymgmt.core.util.APIKeyMgmtUtil;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SDPDCRequestHandler extends HttpServlet implements SdpRequestConstants
{
    /**
     * logger takes the request and dispatch logs; sdpodlogger is used only for failures in the
     * inline validateAPIkey branch.
     */
    private static Logger logger = Logger.getLogger("SDPIntegrationLog");
    private static Logger sdpodlogger = Logger.getLogger("SDPODIntegrationLog");
    /**
     * Prefix added to the parameter log line in logParamsName.
     */
    private static String className = " SDPDCRequestHandler :- ";

    @Override
    public void init(ServletConfig config) throws ServletException {
        super.init(config);
    }

    /**
     * POST requests share the GET path, so parameters are read the same way for both methods.
     */
    @Override
    public void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException ,IOException
    {
        doGet(req, res);
    }

    @Override
    public void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException ,IOException
    {
        // The key is looked up in the apiKey parameter first, then in the Authorization header;
        // within this class it is only used by the validateAPIkey branch.
        String api_key = req.getParameter("apiKey");
        if(api_key == null || api_key.isEmpty())
        {
            api_key = req.getHeader("Authorization");
        }
        String action = req.getParameter("action");
        // The two pre-validation actions run only on non-MSP installations; under MSP they go
        // straight to logging, validation and the dispatch below.
        boolean isMSP = CustomerInfoUtil.getInstance().isMSP();
        if(action != null &&  action.equalsIgnoreCase("updateSDPDetails") && !isMSP)
        {
            // This call runs before validateAPIKey, so the factory handler is reached before this
            // class checks the key; execution then continues, so the same request is also logged
            // and validated afterwards.
            updateSDPDetails(req, res, action); 
        }
        
        // An action of exactly addConfig is forwarded here and, if the key then validates, again
        // to addServerConfig below; other casings reach only this call, because the later match is
        // case-sensitive.
        if(action != null &&  action.equalsIgnoreCase("addConfig") && !isMSP)
        {
            addConfig(req, res, action);
        }
        
        logParamsName(req);
        // -1 is the login id recorded when the converted key model carries none.
        Long loginId = -1L;
        // A false result or an exception in the check ends the request here, with nothing written
        // by this class.
        boolean isValidAPIKey = validateAPIKey(req, res, action);
        if(!isValidAPIKey)
        {
            return;
        }
        logger.log(Level.WARNING, "************** ACTION : {0} ****************", new Object[]{action});
        req.setAttribute("loginName", "SDP-SYSTEM-USER");
        // A missing action becomes empty, which matches no branch, so only logging and validation
        // take place.
        action = action == null ? "" : action;
        // The first six names are matched case-sensitively and the rest case-insensitively; e.g.
        // "fetchpackages" is not dispatched, while "FETCHSCRIPTS" is.
        if (action.equals("fetchPackages")) {
            sendAddedPackageDetails(req, res);
        } else if (action.equals("isServerRunning")) {
            sendDCServerStatus(req, res);
        } else if (action.equals("createConfiguration")) {
            createConfigration(req, res);
        } else if (action.equals("deleteConfiguration")) {
            deleteCollection(req, res);
        } else if (action.equals("getVersionDetails")) {
            getDCServerVersionDetails(req, res);
        } else if (action.equals("addConfig")) {
            addServerConfig(req, res);
        } else if (action.equalsIgnoreCase("fetchScripts")) {
	    sendAddedScriptsDetails(req, res);
	} else if (action.equalsIgnoreCase("fetchScriptsToCustomers")) {
            sendScriptToCustomerDetails(req, res);
        } else if (action.equalsIgnoreCase("isDCUserLimitReached")) {
            getIsDCUserLimitReachedDetails(req, res);
        } else if (action.equalsIgnoreCase("fetchPackagesToCustomers")) {
            sendPackageToCustomerDetails(req, res);
        } else if (action.equalsIgnoreCase("updateRdsPromptSettings")) {
            configureRdsPromptSettings(req, res);
        } else if (action.equalsIgnoreCase("deleteAnnouncement")) {
            deleteAnnouncement(req, res);
        } else if (action.equalsIgnoreCase("changeAnnouncementStatus")) {
            changeAnnouncementStatus(req, res);
        }else if (action.equalsIgnoreCase("validateAPIkey")) {
           try{
              // The key becomes an AuthUserDOModel, whose framework model is serialised to JSON
              // with Jackson and converted back through SDPAPIKeyValidations, giving the model the
              // login id is read from.
              AuthUserDOModel authUserDOModel = APIKeyMgmtUtil.setAuthDoModel(api_key, req);
              ObjectMapper objectMapper = new ObjectMapper();
              SDPAPIKeyValidations sdpApiKeyValidations=new SDPAPIKeyValidations();
              String dcAuthUserDOModel = objectMapper.writeValueAsString(authUserDOModel.getAuthFWDOModel());
              authUserDOModel = sdpApiKeyValidations.convertToAuthDOModel(dcAuthUserDOModel);
              if(authUserDOModel.getLoginId()!=null){
                loginId = authUserDOModel.getLoginId();
              }
              // The login id is stored as a string under SDPIntegrationKeyUser, e.g. "-1" when the
              // converted model had none, before the success response is sent.
              SolutionUtil.getInstance().updateIntegrationParameter("SDPIntegrationKeyUser", String.valueOf(loginId));
              DCPluginUtil.getInstance().sendResponse(req, res, action, "Success", "Valid API Key");
           }catch (Exception ex) {
               sdpodlogger.log(Level.WARNING, "Error while sending API Key Validating Status", ex);
           }
        }
        logger.log(Level.WARNING, "******************************* END ****************************************");
    }

    /**
     * Public like addConfig, and passes the action through to the factory handler; exceptions are
     * logged rather than thrown.
     */
    public void updateSDPDetails(HttpServletRequest request, HttpServletResponse response, String action)
    {
        try{
            SdpFactoryProvider.getSdpDCRequestHandler().updateSDPDetails(request, response, action);
        }catch (Exception e){
            logger.log(Level.WARNING,"Exception while getSDPDCApiKey",e);
        }
    }

     public void addConfig(HttpServletRequest request, HttpServletResponse response, String action)
    {
        try{
            SdpFactoryProvider.getSdpDCRequestHandler().addConfig(request, response, action);
        }catch (Exception e){
            logger.log(Level.WARNING,"Exception while getSDPDCApiKey",e);
        }
    }
     /**
      * Any exception from the factory check is treated as an invalid key.
      */
     private boolean validateAPIKey(HttpServletRequest req, HttpServletResponse res, String action)
     {
         try{
            boolean isValidAPIKey = SdpFactoryProvider.getSdpDCRequestHandler().validateAPIKey(req, res, action);
            return isValidAPIKey;
         }catch (Exception e){
             logger.log(Level.WARNING,"Exception while validateAPIKey",e);
         }
         return false;
     }

     private void getDCServerVersionDetails(HttpServletRequest request, HttpServletResponse response) throws IOException{
         try{
            SdpFactoryProvider.getSdpDCRequestHandler().getDCServerVersionDetails(request, response);
         }catch (Exception e){
             logger.log(Level.WARNING,"Exception while getDCServerVersionDetails", e);
         }
    }

     private void addServerConfig(HttpServletRequest request, HttpServletResponse response){
         try{
            SdpFactoryProvider.getSdpDCRequestHandler().addServerConfig(request, response);
         }catch (Exception e){
             logger.log(Level.WARNING,"Exception while validateAPIKey", e);
         }
    }

     /**
      * Exceptions from the package, script, status and configuration senders are logged at SEVERE,
      * while most other wrappers here log at WARNING.
      */
     private void sendAddedPackageDetails(HttpServletRequest request, HttpServletResponse response)
             throws ServletException, IOException{
         try{
            SdpFactoryProvider.getSdpDCRequestHandler().sendAddedPackageDetails(request, response);
         }catch (Exception e){
             logger.log(Level.SEVERE, "Exception while sendAddedPackageDetails", e);
         }
    }

    private void  sendPackageToCustomerDetails(HttpServletRequest request, HttpServletResponse response)
             throws ServletException, IOException{
         try{
            SdpFactoryProvider.getSdpDCRequestHandler().sendPackageToCustomerDetails(request, response);
         }catch (Exception e){
             logger.log(Level.SEVERE, "Exception while sendPackageToCustomerDetails", e);
         }
    }
    private void  sendScriptToCustomerDetails(HttpServletRequest request, HttpServletResponse response)
             throws ServletException, IOException{
         try{
            SdpFactoryProvider.getSdpDCRequestHandler().sendScriptToCustomerDetails(request, response);
         }catch (Exception e){
             logger.log(Level.SEVERE, "Exception while sendScriptToCustomerDetails", e);
         }
    }
    

private void sendAddedScriptsDetails(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
      try{
         SdpFactoryProvider.getSdpDCRequestHandler().sendAddedScriptsDetails(request, response);
      }catch (Exception e){
          logger.log(Level.SEVERE, "Exception while sendAddedScriptsDetails", e);
      }
    }

     private void sendDCServerStatus(HttpServletRequest request, HttpServletResponse response)
             throws ServletException, IOException{
         try{
            SdpFactoryProvider.getSdpDCRequestHandler().sendDCServerStatus(request, response);
         }catch (Exception e){
             logger.log(Level.SEVERE,"Exception while sendDCServerStatus", e);
         }
    }

     private void createConfigration(HttpServletRequest request, HttpServletResponse response)
             throws ServletException, IOException{
         try{
            SdpFactoryProvider.getSdpDCRequestHandler().createConfigration(request, response);
         }catch (Exception e){
             logger.log(Level.SEVERE,"Exception while sendDCServerStatus", e);
         }
    }

    private void deleteCollection(HttpServletRequest request, HttpServletResponse response){
        try{
            SdpFactoryProvider.getSdpDCRequestHandler().deleteCollection(request, response);
        }catch (Exception e){
            logger.log(Level.WARNING,"Exception while deleteCollection", e);
        }
    }

    private void deleteAnnouncement(HttpServletRequest request, HttpServletResponse response){
        try{
            SdpFactoryProvider.getSdpDCRequestHandler().deleteAnnouncement(request, response);
        }catch (Exception e){
            logger.log(Level.WARNING,"Exception while deleteAnnouncement", e);
        }
    }

    private void changeAnnouncementStatus(HttpServletRequest request, HttpServletResponse response){
        try{
            SdpFactoryProvider.getSdpDCRequestHandler().changeAnnouncementStatus(request, response);
        }catch (Exception e){
            logger.log(Level.WARNING,"Exception while deleteAnnouncement", e);
        }
    }

    /**
     * Logs the action and every query parameter except apiKey; unlike the other servlet there is
     * no key whitelist and no JSON body, so all other parameter values appear in the log.
     */
    private void logParamsName(HttpServletRequest request)
    {
        String action = request.getParameter("action");
        Map paramMap = new Hashtable();
        Enumeration paramNames = (Enumeration)request.getParameterNames();
        while (paramNames.hasMoreElements()) {
            String paramName = (String)paramNames.nextElement();
            if(paramName.equalsIgnoreCase("apiKey")){
                continue;
            }
            String[] paramValues = request.getParameterValues(paramName);
            String paramValue = "";
            // Multi-valued parameters are joined with commas, e.g. id=1&id=2 is logged as id=1,2.
            if (paramValues.length == 1) {
                paramValue = paramValues[0];
            }
            else{
                for(int i = 0; i < paramValues.length; i++)
                {
                    paramValue = paramValue + paramValues[i];
                    if(i < (paramValues.length - 1)){
                        paramValue = paramValue + ",";
                    }
                }
           }
           paramMap.put(paramName,paramValue);
        } 
        // The line is prefixed with className and logged at SEVERE, with the action and map passed
        // as message arguments.
        logger.log(Level.SEVERE, className+"SDP Requested action {0} and Params : {1}", new Object[]{action, paramMap});
    }

   private void getIsDCUserLimitReachedDetails(HttpServletRequest request, HttpServletResponse response) throws IOException{
         try{
            SdpFactoryProvider.getSdpDCRequestHandler().getIsDCUserLimitReachedDetails(request, response);
         }catch (Exception e){
             logger.log(Level.WARNING,"Exception while validateAPIKey", e);
         }
    }

    private void configureRdsPromptSettings(HttpServletRequest request, HttpServletResponse response){
        try{
            SdpFactoryProvider.getSdpDCRequestHandler().configureRdsPromptSettings(request, response);
        }catch (Exception e){
            logger.log(Level.WARNING,"Exception while configureRdsPromptSettings", e);
        }
    }
}
