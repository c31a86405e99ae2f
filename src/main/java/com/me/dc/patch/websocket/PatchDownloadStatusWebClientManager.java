/*
 * Handles one download-status websocket client. The constructor records the client ID and socket.
 * When the socket is ready, the listener request parameter is prefixed with PDS_WS_LISTENER and
 * looked up in the shared WebSocketListenerHolder map, and the listener found is started with this
 * client's socket. Incoming text and binary messages are sent back on the same socket, while close
 * and error events are only logged.
 */
package com.me.dc.patch.websocket;

import com.adventnet.sym.server.message.WebSocketListener;
import com.me.devicemanagement.framework.server.websockets.AsyncClientManager;
import com.me.devicemanagement.framework.server.websockets.AsyncSocket;
import com.me.devicemanagement.framework.server.websockets.ClientDetails;

import java.util.logging.Level;
import java.util.logging.Logger;

public class PatchDownloadStatusWebClientManager extends AsyncClientManager {
	private String uniqueId;
	protected AsyncSocket clientSocket;
	private Long clientId ;
	protected Logger logger = Logger.getLogger("PatchDownloadStatusWSLogger");
	
	
	public PatchDownloadStatusWebClientManager(ClientDetails clientObj) {
		super(clientObj);
		// Built as client type and client ID joined by a colon, and used to prefix every log line
		// for this connection.
		uniqueId = getClientType()+":"+getClientId();
        clientSocket = (AsyncSocket) getClientSocket();
        clientId = getClientId();
        logger.log(Level.INFO, "#######################################################################");
        logger.log(Level.INFO, "PatchDownloadStatusWSManager : Client connection received : Unique ID - " + uniqueId);
	}

	public void onTextMessage(String message) {
        try {
            clientSocket.sendString(message, true);
        } catch (Exception e) {
        }
    }

    public void onBinaryMessage(byte[] bytedata) {
    	logger.log(Level.INFO,  uniqueId+" - "+"Binary data received : " + bytedata);
        try {
        	clientSocket.sendBytes(bytedata, true);
        } catch (Exception e) {
            logger.log(Level.SEVERE, uniqueId+" - "+"Exception at onBinaryMessage", e);
        }
    }

	public void onSocketReady() {
		try{
			// Validation must run first, because listenToDownloadStatus calls start on the
			// looked-up listener without a null check.
			if(isValidInitParams()){
				logger.log(Level.INFO, uniqueId + " - " + "onSocketReady");
				String downloadStatusListener=getRequestParameter("listener");
				listenToDownloadStatus(downloadStatusListener);
			} else {
				logger.log(Level.WARNING, uniqueId + " - " + "Missing mandatory parameters");
			}

		}catch(Exception ex){
			logger.log(Level.SEVERE, uniqueId+" - "+"Exception at onSocketReady", ex);
		}
	}
	 
	public void onSocketClose(String reason) {
        logger.log(Level.INFO, uniqueId+" - "+"OnSocketClose with CloseReason : "+reason);
    }

    public void onSocketError(Throwable reason) {
        logger.log(Level.INFO, uniqueId+" - "+"OnSocketError with Messagge : "+reason.getMessage());
    }

    /**
     * True only when the listener parameter is present and a listener is registered under
     * PDS_WS_LISTENER plus that value.
     */
    private boolean isValidInitParams()
    {
    	String listener=getRequestParameter("listener");
		if(listener!=null) {
			if(WebSocketListenerHolder.getInstance().listenerMap.get("PDS_WS_LISTENER"+listener)!=null) {
				return true;
			}
		}
	return false;
 }

    private void listenToDownloadStatus(String downloadStatusListener)
    {
		WebSocketListener webSocketListener=WebSocketListenerHolder.getInstance().listenerMap.get("PDS_WS_LISTENER"+downloadStatusListener);
		webSocketListener.start(clientSocket);
	}
}
