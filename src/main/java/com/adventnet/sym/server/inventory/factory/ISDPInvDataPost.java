/*
 * Contract for sending inventory XML to a help desk server and handling its reply. Both default
 * methods throw, so an implementation must override each method it is called through.
 */
package com.adventnet.sym.server.inventory.factory;

import java.util.HashMap;

public interface ISDPInvDataPost {
    default public String postDataToSDP(String postPath, String xmlData, String sComputerName, HashMap hsContentForPost) throws Exception {
        throw new Exception("Invalid Implementation is called");
    }
    
    default public void handleSDPDataPostResponse(String sdpResponse, boolean bDataPosted, String isDiff, HashMap hsContentForPost) throws Exception {
        throw new Exception("Invalid Implementation is called");
    }
}
