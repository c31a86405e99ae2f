package com.me.dc.patch.websocket;

import com.adventnet.sym.server.message.WebSocketListener;

import java.util.ArrayList;
import java.util.HashMap;

public class WebSocketListenerHolder {
	public HashMap<String, WebSocketListener> listenerMap ; // listeners keyed by listener name
    public ArrayList<String> listenerList ;
    private static WebSocketListenerHolder instance = null;
    /**
     * The constructor leaves both fields null.
     */
    private WebSocketListenerHolder(){
        // Private constructor will prevent others from creating new Object
    }


    /**
     * Created on the first call and returned unchanged afterwards.
     */
    public static WebSocketListenerHolder getInstance(){
        instance = (instance == null) ? new WebSocketListenerHolder() : instance;
        return instance;
    }

}
