/*
 * Sets up file-transfer sessions and logs their events. createFileTransferSession makes a session
 * id and two numeric client ids, registers an FTSession with the gateway session manager, gets a
 * role-specific auth ticket for each client and returns all five values in a map.
 * FileTransferInitCommand turns that map into the "FILETRANSFER INITIATE" command lines for the
 * native and viewer sides. addFTActionLogEntry fills in any missing computer, customer or argument
 * values and writes an event-log entry whose message key comes from the eventLogActions enum.
 */
package com.adventnet.sym.server.tools;

import com.adventnet.sym.server.admin.SoMUtil;
import com.adventnet.sym.server.toolsgateway.filetransfer.FTSession;
import com.me.dc.server.factory.DCApiFactoryProvider;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.eventlog.DCEventLogUtil;
import com.me.devicemanagement.framework.server.websockets.GatewaySessionManager;
import com.me.devicemanagement.framework.server.websockets.KeyGenerator;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class FTSessionHandler {
    
    private static FTSessionHandler ftSessionHandlerObj = null;
    private Logger ftLogger = Logger.getLogger("FileTransferLogger");
    
    /**
     * Each action carries the i18n key used as the event-log message for that action.
     */
    public static enum eventLogActions
    {
        FILE_TRANSFER_CONNECTED("desktopcentral.webclient.tools.filetransfer.connection_success"), 	//No I18N
        FILE_TRANSFER_SENDFILE("desktopcentral.webclient.tools.filetransfer.sendfile_success"), 	//No I18N
        FILE_TRANSFER_SENDFOLDER("desktopcentral.webclient.tools.filetransfer.sendfolder_success"), //No I18N
        FILE_TRANSFER_DISCONNECTED("desktopcentral.webclient.tools.filetransfer.connection_ended"); //No I18N
        private String i18nKey;
        eventLogActions(String i18nKey)
        {
        	this.i18nKey = i18nKey;
        }
        public String getI18nKey()
        {
        	return this.i18nKey;
        }
    }
    
    private FTSessionHandler()
    {
        
    }
    
    public static FTSessionHandler getInstance()
    {
        if(ftSessionHandlerObj == null)
        {
            ftSessionHandlerObj = new FTSessionHandler();
        }
        return ftSessionHandlerObj;
    }
    
    public Map<String, String> createFileTransferSession()
    {
        // The map is returned even when something fails; because the puts happen only after every
        // id and ticket exists, a failure leaves it empty.
        Map<String, String> ftSessionMap = new HashMap<String, String>();
        try
        {
            // Session id generated with a length argument of 20.
            String sessionId = KeyGenerator.generateSessionId(20);
            String nativeClientId = KeyGenerator.generateRandomID();
            String viewerClientId = KeyGenerator.generateRandomID();
            
            FTSession ftSession = new FTSession(sessionId);
            // The random ids must parse as numbers; otherwise Long.valueOf throws and the catch
            // below returns the empty map.
            ftSession.addGeneratedNativeClientId(Long.valueOf(nativeClientId));
            ftSession.addGeneratedWebClientId(Long.valueOf(viewerClientId));
            
            // The session is registered before the tickets are made, so a ticket failure can leave
            // a registered session behind while the caller gets an empty map.
            GatewaySessionManager.getInstance().addToSessionMap(20, ftSession);
            // Each ticket is tied to its role ("FT_NATIVE" or "FT_VIEWER") and to that client's
            // id.
            String nativeClientTicket = DCApiFactoryProvider.getDCRemoteAccessAPI().generateTicket("FT_NATIVE", "clientId", nativeClientId); //No I18N
            String viewerClientTicket = DCApiFactoryProvider.getDCRemoteAccessAPI().generateTicket("FT_VIEWER", "clientId", viewerClientId); //No I18N
            ftSessionMap.put("NATIVE_CLIENT_ID", nativeClientId);	//No I18N
            ftSessionMap.put("VIEWER_CLIENT_ID", viewerClientId);	//No I18N
            ftSessionMap.put("NATIVE_AUTH_TICKET", nativeClientTicket); //No I18N
            ftSessionMap.put("VIEWER_AUTH_TICKET", viewerClientTicket); //No I18N
            ftSessionMap.put("SESSION_ID", sessionId);	//No I18N
        }
        catch (Exception ex) {
            ftLogger.log(Level.INFO, "Exception while creating File transfer session",ex);	//No I18N
        }
        return ftSessionMap;
    }
    
    public void addFTActionLogEntry(Long resourceId, String userName, String computerName, Long customerId, String eventLogArgs, eventLogActions logType)
    {
       try
       {
           // Missing computer name and customer id are looked up from the resource id.
           if(computerName == null)
           {
               computerName = SoMUtil.getInstance().getComputerName(resourceId);
           }
           if(customerId == null)
           {
               customerId = CustomerInfoUtil.getInstance().getCustomerIDForResID(resourceId);
           }
           if(eventLogArgs == null)
           {
               eventLogArgs = "";
           }
             String eventLogMsg = "";
             // CONNECTED replaces the arguments with computer and user joined by "@@@" (e.g.
             // "PC1@@@admin"), send actions keep the caller's arguments, and DISCONNECTED replaces
             // them with the computer name looked up again from the resource id. A null logType
             // throws here and is caught below.
             switch(logType)
             {
                 case FILE_TRANSFER_CONNECTED:
                     eventLogMsg = logType.getI18nKey();	//No I18N
                     eventLogArgs = computerName+"@@@"+userName;
                     break;
                 case FILE_TRANSFER_SENDFILE:
                 case FILE_TRANSFER_SENDFOLDER:
                     eventLogMsg = logType.getI18nKey();
                     break;
                 case FILE_TRANSFER_DISCONNECTED:
                     eventLogMsg = logType.getI18nKey();
                     eventLogArgs = SoMUtil.getInstance().getComputerName(resourceId);
                     break;
             }
             
            // Event id 401 with no extra data map.
            DCEventLogUtil.getInstance().addEvent(401, userName, (HashMap) null, eventLogMsg, eventLogArgs, false, customerId);
       }
       catch(Exception ex)
       {
           ftLogger.log(Level.INFO,"Exception while adding action log viewer entry",ex); //No I18N
       }
    }
    
    /**
     * Inner, non-static class, so creating one needs an FTSessionHandler instance.
     */
    public class FileTransferInitCommand
    {
    	private Map<String,String> sessionDetailsMap;
    	public FileTransferInitCommand(Map<String,String> sessionDetailsMap)
    	{
    		this.sessionDetailsMap = sessionDetailsMap;
    	}
    	public String getNativeCommand()
    	{
    		// Yields e.g. "FILETRANSFER INITIATE <session> <nativeId> <ticket>" ending in a
    		// newline; a missing map key appears as the text "null".
    		return "FILETRANSFER"+" "+"INITIATE"+" "+sessionDetailsMap.get("SESSION_ID")+" "+sessionDetailsMap.get("NATIVE_CLIENT_ID")+" "+sessionDetailsMap.get("NATIVE_AUTH_TICKET")+"\n";
    	}
    	public String getViewerCommand()
    	{
    		return "FILETRANSFER"+" "+"INITIATE"+" "+sessionDetailsMap.get("SESSION_ID")+" "+sessionDetailsMap.get("VIEWER_CLIENT_ID")+" "+sessionDetailsMap.get("VIEWER_AUTH_TICKET")+"\n";
    	}
    }
}
