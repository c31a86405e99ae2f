/*
 * Builds the parameters a command prompt page needs: whether to show the command completion
 * message, which server port to use, and the customer's user confirmation prompt settings. The
 * method collects all three into one map, so callers get either the full map or a single
 * internal-server-error DCAPIException after the cause is logged.
 */
package com.me.dcop.tools.systemmanager.api.v1.service;

import com.adventnet.sym.server.tools.ToolsCommonUtil;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.logger.SyMLogger;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.Response;

public class CommandPromptService {

    private static String sourceClass = CommandPromptService.class.getName();
    private static Logger logger = Logger.getLogger("SystemManagerLogger");
    /**
     * Returns a map with showCmdCompMsg as a Boolean, serverPort as a String, and
     * userPromptDetails as a nested map. When isSecure is true, the SSL port is used instead of
     * the plain web server port.
     */
    public Map showCommandPrompt(Long loginId,Long customerID, boolean isSecure) throws DCAPIException 
    {
         Map pageParamsMap = new HashMap();
        String sourceMethod = "CommandPromptService::showCommandPrompt - ";
        try
        {
            logger.log(Level.INFO, "{0}Entered",sourceMethod);
            String cmdCompMessage = ToolsCommonUtil.getInstance().getToolsTechParamValue(loginId,"SHOW_CMD_COMP_MESSAGE");
            // A missing tech parameter counts as true, so the message is shown by default. The
            // check is case-sensitive, so only the exact text "true" shows it; "false" and even
            // "TRUE" both store Boolean.FALSE.
            if (cmdCompMessage==null || cmdCompMessage.equals("true")) 
            {
                pageParamsMap.put("showCmdCompMsg", Boolean.TRUE);
                
            }
            else
            {
                pageParamsMap.put("showCmdCompMsg", Boolean.FALSE);
                
            }
            int webServerPort;
            if (isSecure) {
                webServerPort = ApiFactoryProvider.getUtilAccessAPI().getSSLPort();
            } else {
                webServerPort = ApiFactoryProvider.getUtilAccessAPI().getWebServerPort();
            }
            // The port is stored as text, so a port of 8443 is put into the map as "8443".
            pageParamsMap.put("serverPort",String.valueOf(webServerPort));
                        
            // These defaults apply when the customer has no saved prompt settings. They are prompt
            // setting "0", a timeout of "30" and the message "--".
            String userPromptStr = "0";
            String userPromptTimeout = "30";
            String userPromptMessage="--";
            HashMap userPromptHash = ToolsCommonUtil.getInstance().getUserConfirmationPromptHash(customerID, 4);
            if((userPromptHash==null) || (userPromptHash.isEmpty()))
            {
               // A null result is replaced with an empty map so that the puts below always have a
               // map to write into.
               if (userPromptHash == null) {
                   userPromptHash = new HashMap();
               }
               userPromptStr = "0";
               userPromptTimeout = "30";
               userPromptMessage = "--";
            }
            else
            {
                // A non-empty map must hold PROMPT_SETTINGS, TIMEOUT and MESSAGE. A missing key
                // makes toString throw, and the catch then reports an internal error.
                userPromptStr = userPromptHash.get("PROMPT_SETTINGS").toString();
                userPromptTimeout = userPromptHash.get("TIMEOUT").toString();;
                userPromptMessage = userPromptHash.get("MESSAGE").toString();;
              
            }
            // The three values are added under new keys next to whatever entries the lookup
            // returned, and the whole map is handed on as userPromptDetails.
            userPromptHash.put("userPrompt", userPromptStr);
            userPromptHash.put("userPromptTimeout", userPromptTimeout);
            userPromptHash.put("userPromptMessage", userPromptMessage);
            pageParamsMap.put("userPromptDetails",userPromptHash);
           
        }
        catch (Exception e)
        {
            SyMLogger.error(logger, sourceClass, sourceMethod,
                            "showCommandPrompt : Exception occurred - showRemoteFileManager() :", e);
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR,
                    "dc.mdm.db.agent.location.error_msg.internal_error", new String[0]);
        }
        return pageParamsMap;
    }
    
}
