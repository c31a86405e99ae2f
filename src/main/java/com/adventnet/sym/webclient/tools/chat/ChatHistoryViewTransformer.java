/*
 * Adjusts how the chat history table shows three GatewaySession columns and decides which columns
 * appear. renderCell lets the parent render first, then overrides per column: SESSION_PATH gets a
 * PAYLOAD JSON saying whether the session file exists (in SAS mode plus IDs read from that JSON
 * file), TIME_DURATION seconds become hh:mm:ss, and CHAT_TYPE codes become localized labels.
 * checkIfColumnRendererable hides SESSION_PATH on export and shows CHAT_TYPE only to users in the
 * ToolsCall_Epr role, outside SAS also requiring the web socket gateway; other columns defer to
 * the parent.
 */
package com.adventnet.sym.webclient.tools.chat;

import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.i18n.I18N;
import com.adventnet.sym.server.tools.ToolsArchiveUtil;
import com.adventnet.sym.webclient.chat.DCChatUtil;
import com.adventnet.sym.webclient.tools.ToolsTransformer;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.start.util.WebServerUtil;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;
import org.json.simple.parser.JSONParser;

public class ChatHistoryViewTransformer extends ToolsTransformer {

    private static String sourceClass =  ChatHistoryViewTransformer.class.getSimpleName();
    
    protected Logger logger = Logger.getLogger("ChatClientLogger");
    
    @Override
    public void renderCell(TransformerContext tableContext)
    {
    	InputStream fin = null;
        try
        {   
            // The parent renders first so the VALUE and PAYLOAD entries set below overwrite its
            // output.
            super.renderCell(tableContext);
            
            ViewContext viewContext = tableContext.getViewContext();
            viewContext.getRequest();
            HashMap columnProperties = tableContext.getRenderedAttributes();
            String columnalais = tableContext.getPropertyName();
            
            if(columnalais.equals("GatewaySession.SESSION_PATH"))
        	{
            	boolean isFileExists = false;
            	String htmlFilePath = (String)tableContext.getAssociatedPropertyValue("GatewaySession.SESSION_PATH");
            	JSONObject payload = new JSONObject();
            	// In SAS mode the path is checked and read through the file access API; ENTITY_ID
            	// may be any type since it goes through toString, while CLIQ_ID and PRD_ID must be
            	// strings or the cast throws.
            	if(CustomerInfoUtil.isSAS())
            	{
            		isFileExists=ApiFactoryProvider.getFileAccessAPI().isFileExists(htmlFilePath);
            		if(isFileExists)
                	{
                		fin = ApiFactoryProvider.getFileAccessAPI().readFile(htmlFilePath);
                		JSONParser jsonParser = new JSONParser();
                		org.json.simple.JSONObject chatletHistory = (org.json.simple.JSONObject) jsonParser.parse(new InputStreamReader(fin));
                		String entityId = chatletHistory.get("ENTITY_ID").toString();
                		String cliqId = (String) chatletHistory.get("CLIQ_ID");
                		String prdId = (String) chatletHistory.get("PRD_ID");
                		payload.put("entityID", entityId);
                		payload.put("cliqID", cliqId);
                		payload.put("prdID", prdId);
                	}
            	}
            	else
            	{
            		// Outside SAS, "--" marks a session without a file; the file counts as present
            		// if either the path or its archive name exists.
            		if(htmlFilePath != null && !htmlFilePath.equals("--"))
            		{
            			String archivePath = ToolsArchiveUtil.generateArchiveName(htmlFilePath);
                        boolean isArchiveFileExists = DCChatUtil.getInstance().isHtmlFileExists(archivePath);
            			isFileExists = DCChatUtil.getInstance().isHtmlFileExists(htmlFilePath) || isArchiveFileExists;
            		}
            	}
            	// Always set, so the payload carries false when there is no path or no file.
            	payload.put("isFileExists", isFileExists);
            	columnProperties.put("PAYLOAD",payload);
        	}
        
        	if(columnalais.equals("GatewaySession.TIME_DURATION"))
        	{
        		// The value is whole seconds; e.g. 3725 gives 1 hour, remainder 125, so 2 minutes
        		// and 5 seconds, shown as 01:02:05. Hours above 99 print more digits, e.g. 360000
        		// gives 100:00:00.
        		String colValue =  tableContext.getAssociatedPropertyValue("GatewaySession.TIME_DURATION").toString();
        		Long value = Long.valueOf(colValue);
                int hours = (int) (value / 3600);
                int remainder = (int) (value % 3600);
                int minutes = remainder / 60;
                int seconds = remainder % 60;
                colValue = ""+String.format("%02d", hours) + ":" + String.format("%02d", minutes) + ":" + String.format("%02d", seconds);
                columnProperties.put("VALUE",colValue );
        	}
        	
        	if(columnalais.equals("GatewaySession.CHAT_TYPE"))
        	{
        		String colValue =  tableContext.getAssociatedPropertyValue("GatewaySession.CHAT_TYPE").toString();
        		int chatType = Integer.valueOf(colValue);
        		// Codes 1, 2 and 3 map to text, voice and video labels; any other code shows "--".
        		switch(chatType)
        		{
        			case 1:
        				colValue = I18N.getMsg("dc.chat.views.text_chat", new Object[0]);
        				break;
        			case 2:
        				colValue = I18N.getMsg("dc.chat.views.voice_call", new Object[0]);
        				break;
        			case 3:
        				colValue = I18N.getMsg("dc.chat.views.video_call", new Object[0]);
        				break;
        			default:
        				colValue = "--";
        		}
        		columnProperties.put("VALUE",colValue );
        	}
        }
        catch(Exception ex)
        {
            logger.log(Level.WARNING, "ChatHistoryViewTransformer -> Exception :  ",ex);
        }
        finally
        {
        	try 
        	{
        		// The stream is opened only in the SAS branch and is closed here even when parsing
        		// fails.
        		if(fin != null)
        		{	
        			fin.close(); 
        		}
        	} 
        	catch (Exception e) 
        	{
        		    logger.log(Level.SEVERE ,"Exception occurred on closing the FileInputStream",e);
        	}
        }
    }
    @Override
	protected boolean checkIfColumnRendererable(TransformerContext tableContext) throws Exception 
    {
    	ViewContext viewCtx = tableContext.getViewContext();
		HttpServletRequest request = viewCtx.getRequest();
		String columnalais = tableContext.getPropertyName();
		String isExport = request.getParameter("isExport");
		// Any value of isExport, even empty, hides the session path column.
		if(isExport != null && columnalais.equalsIgnoreCase("GatewaySession.SESSION_PATH"))
		{
			return false;
		}
		else if(columnalais.equalsIgnoreCase("GatewaySession.CHAT_TYPE"))
		{
			boolean isUserHasAccessToCall = false;
			if(CustomerInfoUtil.isSAS)
			{
				isUserHasAccessToCall = Boolean.valueOf(request.isUserInRole("ToolsCall_Epr")).booleanValue();
			}
			else
			{
				// Both the role and the web socket gateway check must hold outside SAS.
				isUserHasAccessToCall = Boolean.valueOf(request.isUserInRole("ToolsCall_Epr")).booleanValue() && WebServerUtil.isWebSocketGatewayEnabled();
			}
			return isUserHasAccessToCall;
		}
		
		return super.checkIfColumnRendererable(tableContext);
	} 
}
