/*
 * Declares the two URL-building methods of the tray icon; both default bodies always throw, so
 * only an implementation that overrides them returns a value.
 */
package com.adventnet.sym.webclient.statusupdate.factory;

public interface AgentTrayIconInterface  {
    public default java.lang.StringBuffer getServerURL() throws Exception{
    	throw new Exception("Invalid implementation is called");
    }    
    public default String getRetrieveHelpDeskURL(String videoPropsId) throws Exception{
    	throw new Exception("Invalid implementation is called");
    }
}
