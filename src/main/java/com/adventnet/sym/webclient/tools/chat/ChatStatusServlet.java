/*
 * Receives chat status reports posted by agents and stores them. doPost takes XML from the
 * "zoho-inputstream" parameter, resolves its entities, converts it to a DataObject, collects the
 * AgentParams name/value rows into a map, fills default values for some keys and passes the map to
 * updateChatStatusInfo. readRequest reads a raw request body through an encoding-aware reader into
 * a string. doPost logs exceptions instead of sending an error response.
 */
package com.adventnet.sym.webclient.tools.chat;

import com.adventnet.iam.security.SecurityRequestWrapper;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.statusupdate.StatusUpdateUtil;
import com.adventnet.sym.webclient.chat.DCChatUtil;
import com.adventnet.sym.webclient.tools.ToolsUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.devicemanagement.framework.webclient.common.SYMClientUtil;

import java.io.IOException;
import java.io.Reader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Element;

public class ChatStatusServlet extends HttpServlet
{
    private Logger chatlogger = Logger.getLogger("ChatClientLogger");
    
    @Override
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
        chatlogger.log(Level.INFO, "######################## CHAT STATUS FROM AGENT ########################");
        String status = null;
        String sessionId = null;
        String loggedOnUsers = null;
        String activeLouName = "--";
        String loggedOnUserIdStr = null;
        try
        {
        	SecurityRequestWrapper secureRequest = SecurityRequestWrapper.getInstance(request);
        	Element element = secureRequest.getXMLParameter("zoho-inputstream");
            String strData = ToolsUtil.elementToXMLString(element);
            chatlogger.log(Level.INFO, " Received data : {0}" , strData);
            String stringXML = strData.toString();
            stringXML = StatusUpdateUtil.getXMLEntityResolvedString(stringXML);
            // An empty result after entity resolution is refused with 403 and nothing is stored.
            if (stringXML == null || stringXML.trim().isEmpty())
            {
                response.sendError(403, "Request Refused");
                chatlogger.log(Level.SEVERE,"Found XXE Attack Hence returning the response with error");
                return;
            }
            DataObject dataObject = SyMUtil.convertXMLToDO(stringXML.getBytes());
            
            Iterator iter = dataObject.getRows("AgentParams");
            HashMap errProp = new HashMap();
            // Rows without PARAM_NAME are skipped; for a repeated name the last row's value wins.
            while(iter.hasNext())
            {
                Row dataRow = (Row) iter.next();
                String paramName = (String) dataRow.get("PARAM_NAME");
                String paramValue = (String) dataRow.get("PARAM_VALUE");
                if(paramName != null)
                {
                    errProp.put(paramName, paramValue);
                }
            }
            // REMARKS is always "--", replacing any value the agent sent.
            errProp.put("REMARKS","--");
            status =  (String)errProp.get("STATUS_CODE");
            sessionId = (String)errProp.get("SESSION_ID");
            loggedOnUsers = (String)errProp.get("LOGGED_ON_USERS");
            loggedOnUserIdStr = (String)errProp.get("USER_RESID");
            activeLouName = (String)errProp.get("ACTIVE_LOGGED_ON_USERS");
            // USER_RESID is copied under USER_RESOURCE_ID and both keys stay in the map; the copy
            // is null when the agent sent none.
            errProp.put("USER_RESOURCE_ID",loggedOnUserIdStr);
            // Missing active and logged-on user lists are stored as "--".
            if(activeLouName == null)
            {
                errProp.put("ACTIVE_LOGGED_ON_USERS","--");
            }
            else
            {
                errProp.put("ACTIVE_LOGGED_ON_USERS",activeLouName);
            }
            if(loggedOnUsers == null)
            {
                errProp.put("LOGGED_ON_USERS","--");
            }
            chatlogger.log(Level.INFO, " Chat Status for the User_Resource ID {0} and Session ID {1} is {2}", new Object[]{loggedOnUserIdStr,sessionId,status});
            // The result is only logged; a false return does not change the response.
            boolean updated = DCChatUtil.getInstance().updateChatStatusInfo(errProp);
            chatlogger.log(Level.FINE, "ChatStatusInfo Table Updated : {0}",updated);
            chatlogger.log(Level.INFO, "######################## CHAT STATUS SERVLET ENDS ########################");
        }
        catch(Exception ex)
        {
            // No error is sent to the agent, so the response keeps its default status.
            chatlogger.log(Level.WARNING, "ChatStatusServlet -> Exception : ", ex);
            ex.printStackTrace();
        }
    }
    
    private String readRequest(HttpServletRequest request) throws IOException, Exception
    {
        Reader reader = null;
        try
        {
            int read =0;
            // Reads in 500-char chunks until read returns -1.
            char [] chBuf = new char[500];
            StringBuilder strBuilder = new StringBuilder();
            try
            {
                SYMClientUtil symclientUtil = new SYMClientUtil();
                // The null reader is passed in and replaced by the one the helper returns.
                reader = symclientUtil.getProperEncodedReader(request, reader);
                
                while((read = reader.read(chBuf)) > -1)
                {
                    strBuilder.append(chBuf, 0, read);
                }
            }
            catch(IOException ex)
            {
                chatlogger.log(Level.WARNING, "ChatStatusServlet::readRequest -> IOException occured while reading request : {0}" , ex);
                throw ex;
            }
            finally
            {
                // Closing happens even after a read failure, and a close failure is only logged.
                if(reader != null)
                {
                    try
                    {
                        reader.close();
                    }
                    catch(Exception ex)
                    {
                        chatlogger.log(Level.WARNING, "Exception occured while closing the reader : ", ex);
                    }
                }
            }
            return strBuilder.toString();
        }
        catch(Exception ex)
        {
            // IOExceptions are logged here a second time before being rethrown to the caller.
            chatlogger.log(Level.WARNING, "ChatStatusServlet::readRequest -> Exception occured while reading request : {0}" , ex);
            throw ex;
        }
    }
}
