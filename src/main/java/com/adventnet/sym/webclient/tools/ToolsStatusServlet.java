/*
 * Takes status posts that agents send for remote-tools sessions and passes each one to the
 * matching live gateway session. doPost reads the body as text, URL-decodes it as UTF-8, parses it
 * as JSON, and then postAgentStatusToGateway finds the session in GatewaySessionManager by toolId
 * and sessionId. That method casts the session to the session class for that tool id and passes
 * the whole JSON object to its setSessionConnectionStatus. Each stage logs its own failures, and
 * doPost never writes to the response.
 */
package com.adventnet.sym.webclient.tools;

import com.adventnet.sym.server.toolsgateway.call.RemoteCallSession;
import com.adventnet.sym.server.toolsgateway.chat.ChatSession;
import com.adventnet.sym.server.toolsgateway.eventviewer.EVSession;
import com.adventnet.sym.server.toolsgateway.filemanager.FMSession;
import com.adventnet.sym.server.toolsgateway.rcp.RCPSession;
import com.adventnet.sym.server.toolsgateway.registry.RRSession;
import com.adventnet.sym.server.toolsgateway.systemmanager.SMSession;
import com.me.devicemanagement.framework.server.websockets.GatewaySession;
import com.me.devicemanagement.framework.server.websockets.GatewaySessionManager;
import com.me.devicemanagement.framework.webclient.common.SYMClientUtil;

import java.io.IOException;
import java.io.Reader;
import java.net.URLDecoder;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class ToolsStatusServlet extends HttpServlet {
    
    /**
     * Log messages go to the shared websocket framework logger, not to a logger for this class.
     */
    Logger logger = Logger.getLogger("WSFrameworkLogger");
        
    /**
     * Handles the HTTP <code>POST</code> method.
     * @param request servlet request
     * @param response servlet response
     */
    @Override
    public void doPost(HttpServletRequest request, HttpServletResponse response)  {
        
        logger.log(Level.INFO, "################### ToolsStatusServlet (Agent-Data POST) Starts ###################");
        logger.log(Level.INFO, "Received request from Agent : {0}", request.getRemoteHost());
        
        try {
            String strData = null;
            strData = readRequest(request);
            logger.log(Level.FINE, "Encoded Agent Data Received - {0}", strData);

            // URLDecoder turns "+" into a space and %XX sequences into characters, so a literal
            // "+" inside the JSON must arrive as %2B to survive.
            String decodedString = URLDecoder.decode(strData, "UTF-8");
            logger.log(Level.INFO, "Decoded Agent Data Received - {0}", decodedString);

            JSONObject jsonStatus = parseDecodedString(decodedString);
            postAgentStatusToGateway(jsonStatus);
            
            logger.log(Level.INFO, "#################### ToolsStatusServlet (Agent-Data POST) Ends ###################");
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "RemoteDesktopServlet(POST) -> Exception occured : {0}", ex);
        }
    }
    
    /**
     * Reads the whole body in 500-character chunks until read returns -1, using a reader from
     * SYMClientUtil built for the request. The reader is closed in finally, and a failure to close
     * is only logged. An IOException is logged by both the inner and the outer handler and then
     * rethrown to doPost.
     */
    private String readRequest(HttpServletRequest request) throws Exception{
        
        String sourceMethod = "ToolsStatusServlet::readRequest";
        Reader reader = null;
        try {
            int read = 0;
            char[] chBuf = new char[500];
            StringBuilder strBuilder =  new StringBuilder();
            try {
                SYMClientUtil symClientUtil = new SYMClientUtil();
                reader = symClientUtil.getProperEncodedReader(request,reader);
                while((read = reader.read(chBuf)) > -1) {
                    strBuilder.append(chBuf, 0, read);
                }
            } catch (IOException ex) {
                logger.log(Level.SEVERE,sourceMethod+ " -> IOException occured while reading request", ex);
                throw ex;
            } finally {
                if(reader != null) {
                    try {
                        reader.close();
                    } catch (Exception ex) {
                        logger.log(Level.SEVERE,sourceMethod+" -> Exception occured while closing the reader",ex);
                    }
                }
            }
            return strBuilder.toString();
        } catch(Exception ex){
            logger.log(Level.SEVERE,sourceMethod+" -> Exception occured while reading request",ex);
            throw ex;
        }
    }
    
    /**
     * Returns null after logging when the text is not valid JSON.
     */
    private JSONObject parseDecodedString(String decodedString){
        
        String sourceMethod = "ToolsStatusServlet::parseDecodedString";
        JSONObject jsonObj = null;
        try{
            jsonObj = new JSONObject(decodedString);
        } catch(Exception ex) {
            logger.log(Level.SEVERE, sourceMethod+" -> Exception occured while parsing decoded string", ex);
        }
        return jsonObj;
    }
    
    private void postAgentStatusToGateway(JSONObject jsonStatus){
    
        String sourceMethod = "ToolsStatusServlet::postAgentStatusToGateway";
        // -1 marks a missing tool id, and no session lookup happens while it stays at that value.
        int toolId = -1;
        try{
            logger.log(Level.INFO, "{0} -> Posting agent status to the gateway", sourceMethod);
            
            // The org.json get throws JSONException for a missing key, so a body without toolId or
            // sessionId ends here in the catch below.
            Object toolIdObj = jsonStatus.get("toolId");
            if(toolIdObj != null){
                // Parsing through toString accepts both 2 and "2"; a non-numeric value throws
                // NumberFormatException, which the catch below logs.
                toolId = Integer.valueOf(toolIdObj.toString());
            }
            
            // The cast requires sessionId to be a JSON string; a numeric id throws
            // ClassCastException and is logged.
            String sessionId = (String)jsonStatus.get("sessionId");
            logger.log(Level.INFO, "{0} -> TOOL ID : {1} SESSION : {2}", new Object[]{sourceMethod, toolId, sessionId});
            
            if(toolId != -1 && sessionId != null){
                
                GatewaySession session = GatewaySessionManager.getInstance().getSessionObject(toolId, sessionId);
                // If no session is registered for this tool and id pair, the status is dropped
                // without a log entry.
                if (session != null) {
                    // Tool id 3 goes to the chat handler; ids 2, 4, 9, 5 and 12 are cast to their
                    // session classes, and any other id is ignored. A session of the wrong class
                    // throws ClassCastException, which is caught and logged.
                    if (toolId == 3) {
                        handleChatStatusDataFromAgent(jsonStatus, session);
                    } else if (toolId == 2) {
                        SMSession smSession = (SMSession) session;
                        smSession.setSessionConnectionStatus(jsonStatus);
                    } else if (toolId == 4) {
                        RCPSession rcpSession = (RCPSession) session;
                        rcpSession.setSessionConnectionStatus(jsonStatus);
                    } else if (toolId == 9) {
                        RRSession registrySession = (RRSession) session;
                        registrySession.setSessionConnectionStatus(jsonStatus);
                    } else if (toolId == 5) {
                        EVSession evSession = (EVSession) session;
                        evSession.setSessionConnectionStatus(jsonStatus);
                    } else if (toolId == 12){
                        FMSession fmSession = (FMSession) session;
                        fmSession.setSessionConnectionStatus(jsonStatus);
                    }
                }
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, sourceMethod+" -> Exception while posting agent status to the gateway", ex);
        }
    }
    
    /**
     * Picks the session class for tool id 3 from toolProps.chatType, which defaults to 1 when
     * toolProps or chatType is JSON null. For example, a chatType of "2" casts the session to
     * RemoteCallSession. A missing key throws JSONException to the caller's catch.
     */
    private void handleChatStatusDataFromAgent(JSONObject jsonStatus, GatewaySession session) throws JSONException {
        
        int chatType = 1;
        Object toolPropsObj = jsonStatus.get("toolProps");
        // A toolProps value that is neither JSON null nor an object throws ClassCastException at
        // this cast.
        JSONObject toolProps = JSONObject.NULL.equals(toolPropsObj) ? null : (JSONObject)toolPropsObj;
        if(toolProps != null){
            Object chatTypeObj = toolProps.get("chatType");
            chatType = (!JSONObject.NULL.equals(chatTypeObj)) ? Integer.valueOf(chatTypeObj.toString()) : 1;
        }
        
        // chat type 1 is a text chat session, anything else is a remote call
        if (chatType == 1) {
            ChatSession chatSession = (ChatSession) session;
            chatSession.setSessionConnectionStatus(jsonStatus);
        } else {
            RemoteCallSession rcSession = (RemoteCallSession) session;
            rcSession.setSessionConnectionStatus(jsonStatus);
        }
    }
}
